/*
 * Maps a flow name to its version number: exactly "V1" gives 1 and "V2" gives 2, matched
 * case-sensitively. Any other name throws IllegalArgumentException, and null throws
 * NullPointerException.
 */
package app.flow;

public final class FlowVersion {
    public static int parse(String name) {
        if (name != null) {
            switch (name) {
                case "V1": return 1;
                case "V2": return 2;
                default:
                    throw new IllegalArgumentException("No enum constant com.valdano.intent.sdk.ui.b2bPg.models.enums.B2bPgFlow." + name);
            }
        }
        throw new NullPointerException("Name is null");
    }
}
