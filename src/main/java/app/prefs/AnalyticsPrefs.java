/*
 * PrefsStore whose SharedPreferences file is named by the fixed identifier that getPrefsName
 * returns.
 */
package app.prefs;

import org.jetbrains.annotations.NotNull;

public final class AnalyticsPrefs extends PrefsStore {

    @Override
    @NotNull
    public final String getPrefsName() {
        return "1bca992e-c98b-4ab7-a789-737ec20fd436-2";
    }
}
