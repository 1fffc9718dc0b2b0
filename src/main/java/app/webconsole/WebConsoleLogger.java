/*
 * Logging contract with two groups: log methods taking a tag, a message and an optional exception,
 * and on-message callbacks taking console text, its line number and its source id, each of which
 * may be null. ConsoleMessageFormatter joins those three console fields into one line.
 */
package app.webconsole;

import androidx.annotation.CallSuper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface WebConsoleLogger {

    void logError(@NotNull String tag, @NotNull String message, @Nullable Exception exception);

    void logWarn(@NotNull String tag, @NotNull String message, @Nullable Exception exception);

    void logInfo(@NotNull String tag, @NotNull String message, @Nullable Exception exception);

    void logDebug(@NotNull String tag, @NotNull String message, @Nullable Exception exception);

    /**
     * CallSuper asks any implementation that overrides this to call the inherited version too,
     * which lint checks.
     */
    @CallSuper
    void logVerbose(@NotNull String tag, @NotNull String message, @Nullable Exception exception);

    @CallSuper
    void onVerboseMessage(@NotNull String tag, @Nullable String message, @Nullable Integer lineNumber, @Nullable String sourceId);

    @CallSuper
    void onDebugMessage(@NotNull String tag, @Nullable String message, @Nullable Integer lineNumber, @Nullable String sourceId);

    @CallSuper
    void onInfoMessage(@NotNull String tag, @Nullable String message, @Nullable Integer lineNumber, @Nullable String sourceId);

    @CallSuper
    void onWarnMessage(@NotNull String tag, @Nullable String message, @Nullable Integer lineNumber, @Nullable String sourceId);

    @CallSuper
    void onErrorMessage(@NotNull String tag, @Nullable String message, @Nullable Integer lineNumber, @Nullable String sourceId);

    final class ConsoleMessageFormatter {
        public static String formatConsoleMessage(String message, Integer lineNumber, String sourceId) {
            // Nulls print as "null"; for example ("x", 5, "a.js") gives "WV: Message : x,
            // LineNumber : 5, SourceId : a.js".
            return "WV: Message : " + message + ", LineNumber : " + lineNumber + ", SourceId : " + sourceId;
        }
    }
}
