/*
 * Holds one shared JSON object describing the device, built once at class load with deviceOS set
 * to ANDROID.
 */
package app.device;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceInfo {
  @NotNull
  public static final DeviceInfo instance = new DeviceInfo();
  
  @NotNull
  public static final JSONObject deviceJson = new JSONObject();

  static {
    try {
      deviceJson.put("deviceOS", "ANDROID");
    } catch (JSONException e) {
      // A static block cannot throw the checked JSONException, so it is rethrown unchecked.
      throw new IllegalStateException(e);
    }
  }

  @NotNull
  public JSONObject getDeviceJson() {
    // Every caller gets the same mutable object, so a change made by one is seen by all.
    return deviceJson;
  }
}
