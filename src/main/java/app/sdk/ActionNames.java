/*
 * Maps the numeric event codes 1 through 9 to fixed event name strings; any other code ends in an
 * exception.
 */
package app.sdk;

public final class ActionNames {

    public final static String getEventName(int eventCode) {
        if (eventCode == 1) {
            return "ON_BACK_PRESSED";
        } else if (eventCode == 2) {
            return "ON_BACK_PRESS_CONFIRM";
        } else if (eventCode == 3) {
            return "ON_BACK_PRESS_CANCELLED";
        } else if (eventCode == 4) {
            return "ON_RETRY_PRESSED";
        } else if (eventCode == 5) {
            return "ON_DEBIT_API_SUCCESS";
        } else if (eventCode == 6) {
            return "ON_DEBIT_API_FAILURE";
        } else if (eventCode == 7) {
            return "SHOW_RETRY";
        } else if (eventCode == 8) {
            return "ON_PAGE_LOAD_START";
        } else if (eventCode == 9) {
            return "ON_PAGE_LOAD_FINISHED";
        }
        // throw null raises a NullPointerException, so a code outside 1 to 9, such as 0 or 10,
        // never yields a name.
        throw null;
    }

}
