package app.logging;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Logging sink keyed by merchant and order identifiers.
 */
public interface LogSink {
    void log(@NotNull String merchantId, @NotNull String orderId, @Nullable String payload);

    void log(@NotNull String orderId);

    void error(@NotNull String error);
}
