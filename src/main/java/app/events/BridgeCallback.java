package app.events;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What the web checkout's page asks of the activity; every argument may be null except the intent URL.
 */
public interface BridgeCallback {
    /**
     * Every argument comes straight from page JavaScript, so any may be null.
     */
    void invokeWebCallback(@Nullable String callback, @Nullable String object, @Nullable String object2, @Nullable String context, @Nullable String command);

    void handleWebViewResult(@Nullable String result);

    void onPaymentEvent(@Nullable String name, @Nullable String value, @Nullable String details);

    void onPaymentError(@Nullable String name, @Nullable String value, @Nullable String details);

    /**
     * intentUrl is the only required argument; the app to open and the JS callback to answer may
     * be absent.
     */
    void startWebIntent(@Nullable String context, @NotNull String intentUrl, @Nullable String packageName, @Nullable String callback);
}
