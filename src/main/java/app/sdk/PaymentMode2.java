/*
 * Five payment mode constants; their ordinals follow the listed order, with WEB as 0.
 */
package app.sdk;

public enum PaymentMode2 {
     WEB,
     INTENT,
     OPEN_INTENT,
     OPEN_INTENT_WEB,
    OPEN_INTENT_CUSTOM
}
