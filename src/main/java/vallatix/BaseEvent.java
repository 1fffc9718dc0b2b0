package vallatix;

import org.json.JSONException;
import org.json.JSONObject;

import app.model.BaseModel;
import core.ObjectFactory;

/**
 * Common parent for the event models in this package.
 */
public class BaseEvent extends BaseModel {

    /**
     * A model of the given type made by the factory and holding the parsed JSON, or null when the
     * text is not a JSON object.
     */
    public static <T extends BaseModel> T fromJsonString(String json, ObjectFactory objectFactory, Class<T> type) {
        JSONObject parsed = parse(json);
        if (parsed == null) {
            return null;
        }
        T model = objectFactory.get(type);
        model.setJson(parsed);
        return model;
    }

    public static Object getOrNull(JSONObject json, String key) {
        if (json == null || json.isNull(key)) {
            return null;
        }
        return json.opt(key);
    }

    public static void put(JSONObject json, ObjectFactory objectFactory, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
