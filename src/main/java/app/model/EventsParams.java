package app.model;

import app.core.Container;

import org.json.JSONArray;

public final class EventsParams extends BaseModel {
    @Override
    public final void init(Container container, Container.Settings settings) {
        super.init(container, settings);
        put("events", new JSONArray());
        put("merchantId", (String) Container.getValue("com.valdano.android.sdk.MerchantId"));
        put("source", "APP_SDK");
    }
}
