package app.model;

import app.device.DeviceInfo;
import com.valdano.intent.sdk.api.models.SDKType;
import core.ObjectFactory;

/**
 * What the SDK tells the server and the web page about itself and the device.
 */
public final class SdkContext extends BaseModel {
    @Override
    public void init(ObjectFactory objectFactory, ObjectFactory.InitializationBundle initializationBundle) {
        super.init(objectFactory, initializationBundle);
        // Filled at init, so every context from the factory carries the SDK type, the merchant's
        // package and device details.
        put("sdkType", SDKType.NATIVE.name());
        put("merchantAppId", ObjectFactory.appContext.getPackageName());
        put("deviceContext", DeviceInfo.deviceJson);
    }
}
