/*
 * Base for stores that write into a SharedPreferences file whose name each subclass supplies
 * through getPrefsName. Each write looks the file up again through the static app context and uses
 * apply(), so the value is visible in memory at once while the disk write happens later; init only
 * records the factory.
 */
package app.prefs;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy;

import core.ObjectFactory;

public abstract class PrefsStore implements ObjectFactoryInitializationStrategy {

    public ObjectFactory objectFactory;

    public abstract String getPrefsName();

    @Override
    public final void init(ObjectFactory objectFactory, ObjectFactory.InitializationBundle initializationBundle) {
        this.objectFactory = objectFactory;
    }

    @Override
    public boolean isCachingAllowed() {
        return true;
    }

    public final void setBatchSize(int batchSize) {
        this.getPreferences().edit().putInt("event_batching_batch_size_int", batchSize).apply();
    }

    public final void putLong(@NonNull String key, long value) {
        this.getPreferences().edit().putLong(key, value).apply();
    }

    public final void putString(@NonNull String key, String value) {
        this.getPreferences().edit().putString(key, value).apply();
    }

    /**
     * The argument order is value then key, the reverse of putLong and putString.
     */
    public final void putBoolean(boolean value, @NonNull String key) {
        this.getPreferences().edit().putBoolean(key, value).apply();
    }

    public final SharedPreferences getPreferences() {
        // Mode 0 is Context.MODE_PRIVATE; ObjectFactory.appContext must already be set before any
        // read or write.
        return ObjectFactory.appContext.getSharedPreferences(this.getPrefsName(), 0);
    }
}
