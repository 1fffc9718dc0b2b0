/*
 * Holds one JSONObject that put, get and the serialisers all read and write; init only records the
 * factory. It is parcelled as its JSON text and rebuilt from that text. Because isCachingAllowed
 * is false, the factory returns a fresh, separately initialised model on each get.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy;

import org.json.JSONException;
import org.json.JSONObject;

import core.ObjectFactory;

/**
 * A model backed by one JSON object; the factory creates a new one each time.
 */
public class BaseModel implements ObjectFactoryInitializationStrategy, Parcelable {
    public ObjectFactory objectFactory;
    /**
     * Starts empty and can be replaced by setJson or by the parcel constructor.
     */
    private JSONObject json = new JSONObject();

    public static final Parcelable.Creator<BaseModel> CREATOR = new Parcelable.Creator<BaseModel>() {
        @Override
        public BaseModel createFromParcel(Parcel source) {
            return new BaseModel(source);
        }

        @Override
        public BaseModel[] newArray(int size) {
            return new BaseModel[size];
        }
    };

    public BaseModel() {
    }

    public BaseModel(Parcel parcel) {
        // Reads back the text writeToParcel wrote; parse turns unreadable or null text into null.
        json = parse(parcel.readString());
    }

    /**
     * Returns null instead of throwing, both for malformed text and for a null argument.
     */
    protected static JSONObject parse(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }

    /** Replaces the model's JSON, as BaseEvent.fromJsonString does with parsed text. */
    public final void setJson(JSONObject json) {
        this.json = json;
    }

    @Override
    public void init(ObjectFactory objectFactory, ObjectFactory.InitializationBundle initializationBundle) {
        this.objectFactory = objectFactory;
    }

    @Override
    public boolean isCachingAllowed() {
        // False, so the factory builds and initialises a new model on every get.
        return false;
    }

    public void put(String key, Object value) {
        try {
            // Null becomes JSONObject.NULL so the key is kept; wrap converts collections, maps and
            // arrays into their JSON forms.
            json.put(key, value == null ? JSONObject.NULL : JSONObject.wrap(value));
        } catch (JSONException e) {
            // A JSONException, such as one for a NaN number, surfaces as an unchecked
            // IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * The stored value, or null when the key is missing or holds JSON null.
     */
    public Object get(String key) {
        Object value = json.opt(key);
        return value == JSONObject.NULL ? null : value;
    }

    public String toJsonString() {
        return json.toString();
    }

    public JSONObject toJsonObject() {
        // Returns the live object, not a copy, so changes to it change the model.
        return json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Only the JSON text is parcelled, not the factory, so a model rebuilt from a parcel has
        // no factory until init runs.
        parcel.writeString(json.toString());
    }
}
