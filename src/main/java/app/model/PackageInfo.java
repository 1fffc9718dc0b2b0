/*
 * Reads the "packageName" entry and casts it to String, so a non-String value throws
 * ClassCastException.
 */
package app.model;

public final class PackageInfo extends BaseModel {
    public final String getPackageName() {
        return (String) get("packageName");
    }
}
