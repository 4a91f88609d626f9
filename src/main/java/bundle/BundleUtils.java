package bundle;

import android.os.Bundle;
import android.util.Log;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/** Turns the scripts' JSON parameters into a Bundle. */
public final class BundleUtils {
    private BundleUtils() {
    }

    /**
     * Strings, booleans and numbers keep their type (whole numbers as int or long, others as
     * double); nested objects and arrays are kept as their JSON text. Text that is not a JSON
     * object gives an empty Bundle.
     */
    public static Bundle toBundle(String json) {
        Bundle bundle = new Bundle();
        if (json == null || json.isEmpty()) {
            return bundle;
        }
        try {
            JSONObject object = new JSONObject(json);
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = object.get(key);
                if (value instanceof String) {
                    bundle.putString(key, (String) value);
                } else if (value instanceof Boolean) {
                    bundle.putBoolean(key, (Boolean) value);
                } else if (value instanceof Integer) {
                    bundle.putInt(key, (Integer) value);
                } else if (value instanceof Long) {
                    bundle.putLong(key, (Long) value);
                } else if (value instanceof Number) {
                    bundle.putDouble(key, ((Number) value).doubleValue());
                } else if (value != JSONObject.NULL) {
                    bundle.putString(key, value.toString());
                }
            }
        } catch (JSONException e) {
            Log.e("BundleUtils", "not a json object: " + json, e);
        }
        return bundle;
    }
}
