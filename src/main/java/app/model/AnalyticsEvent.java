/*
 * Stores event parameters inside a nested eventData object made at init, while setField writes
 * top-level keys through the superclass's put.
 */
package app.model;

import org.json.JSONObject;

import core.ObjectFactory;
import vallatix.BaseEvent;

/**
 * An analytics event: its parameters go into the "eventData" object, setField writes beside it.
 */
public final class AnalyticsEvent extends BaseEvent {

    public static AnalyticsEvent fromJson(ObjectFactory objectFactory, String json) {
        return BaseEvent.fromJsonString(json, objectFactory, AnalyticsEvent.class);
    }

    @Override
    public void init(ObjectFactory objectFactory, ObjectFactory.InitializationBundle initializationBundle) {
        super.init(objectFactory, initializationBundle);
        // put casts this field, so it must exist before any parameter is added; init is where the
        // factory creates it.
        setField("eventData", new JSONObject());
    }

    @Override
    public void put(String key, Object value) {
        // A null value is stored as JSON null, so the key stays present in eventData.
        BaseEvent.put((JSONObject) get("eventData"), objectFactory, key, value == null ? JSONObject.NULL : JSONObject.wrap(value));
    }

    public void setField(String key, Object value) {
        super.put(key, value);
    }
}
