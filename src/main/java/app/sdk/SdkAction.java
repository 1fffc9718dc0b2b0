/*
 * Thirteen SDK action constants; ordinals follow declaration order, so inserting one shifts every
 * later ordinal.
 */
package app.sdk;

public enum SdkAction {
     INIT,
     DEBIT,
    DEBIT_OPEN_INTENT,
    DEBIT_OPEN_INTENT_WITH_APP,
     PG_PAY,
     PG_PAY_DIRECT,
     PG_PAY_V2,
     PG_PAY_V2_SIMPLE,
     IS_UPI_ACCOUNT_REGISTERED,
     IS_MANDATE_SUPPORTED,
    CHECK_AVAILABILITY,
        VALIDATE_USER,
        GET_UPI_APPS

}
