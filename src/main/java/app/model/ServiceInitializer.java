package app.model;

import app.core.Container;
import app.prefs.PrefsAccess;

import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy;

/**
 * Obtains the shared preferences service from the container during setup.
 */
public final class ServiceInitializer implements ObjectFactoryInitializationStrategy {
    public PrefsAccess prefsAccess;

    @Override
    public final void init(Container container, Container.Settings settings) {
        this.prefsAccess = container.getService(PrefsAccess.class);
    }

    @Override
    public final boolean isCachingAllowed() {
        return true;
    }
}
