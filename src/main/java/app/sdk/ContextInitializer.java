/*
 * Factory-initialised holder of the application context and the IntentSdkConfig, plus static
 * helpers for the device manufacturer and API level. init copies the static
 * ObjectFactory.appContext and asks the given factory for the config, so appContext should be set
 * before init runs; getContext falls back to the static context when init has not run.
 */
package app.sdk;

import android.content.Context;
import android.os.Build;

import app.model.IntentSdkConfig;
import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy;

import core.ObjectFactory;

public class ContextInitializer implements ObjectFactoryInitializationStrategy {
    public ObjectFactory objectFactory;
    public IntentSdkConfig intentSdkConfig;
    public Context context;

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getSdkVersion() {
        // Example: on API level 33 this returns the string "33".
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    public final Context getContext() {
        if (context == null) {
            context = ObjectFactory.appContext;
        }

        return context;
    }

    @Override
    public final void init(ObjectFactory objectFactory, ObjectFactory.InitializationBundle initializationBundle) {
        this.context = ObjectFactory.appContext;

        // The config is fetched from the factory given here, so init needs a factory that can
        // supply IntentSdkConfig.
        this.intentSdkConfig = objectFactory.get(IntentSdkConfig.class);

        this.objectFactory = objectFactory;
    }

    @Override
    public final boolean isCachingAllowed() {
        return true;
    }
}
