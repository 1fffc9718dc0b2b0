/*
 * PrefsStore bound to its own SharedPreferences file, kept apart from AnalyticsPrefs by the fixed
 * name below.
 */
package app.prefs;

import org.jetbrains.annotations.NotNull;

public final class LegacyPrefs extends PrefsStore {

  @Override
  @NotNull
  public final String getPrefsName() {
    return "041f5b3b-3c24-4c58-91f5-e86e66514541";
  }
}
