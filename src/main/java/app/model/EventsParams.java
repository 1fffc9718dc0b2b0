/*
 * Initialises an events payload with an empty JSON array, a merchant id looked up statically
 * through ObjectFactory, and the fixed source "APP_SDK".
 */
package app.model;

import core.ObjectFactory;

import org.json.JSONArray;

public final class EventsParams extends BaseModel {
    @Override
    public final void init(ObjectFactory container, ObjectFactory.InitializationBundle settings) {
        super.init(container, settings);
        put("events", new JSONArray());
        put("merchantId", (String) ObjectFactory.get("com.valdano.android.sdk.MerchantId"));
        put("source", "APP_SDK");
    }
}
