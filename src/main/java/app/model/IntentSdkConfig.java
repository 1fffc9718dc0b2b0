/*
 * Initialisation strategy that takes a LegacyPrefs instance from the container during init and
 * reports that caching is allowed.
 */
package app.model;

import app.prefs.LegacyPrefs;
import core.ObjectFactory;

import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy;

public final class IntentSdkConfig implements ObjectFactoryInitializationStrategy {
    /**
     * Stays null until init runs, so it can't be read before the container initialises this
     * object.
     */
    public LegacyPrefs service;

    @Override
    public final void init(ObjectFactory container, ObjectFactory.InitializationBundle settings) {
        this.service = container.get(LegacyPrefs.class);
    }

    @Override
    public final boolean isCachingAllowed() {
        return true;
    }
}
