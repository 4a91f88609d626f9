/*
 * Chained builders for the JSONObject and JSONArray values that JsApi sends to the scripts; each
 * builder fills one object and build() returns that same object.
 */
package org.cocos2dx.javascript.wrapper.js;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Builders for the JSON that JsApi sends to the scripts. */
public final class Json {
    private Json() {
    }

    public static ObjectBuilder newObject() {
        return new ObjectBuilder();
    }

    public static final class ObjectBuilder {
        private final JSONObject object = new JSONObject();

        public ObjectBuilder put(String key, Object value) {
            try {
                // A null value is stored as JSON null, because a plain put of null in org.json
                // removes the key instead of keeping it.
                object.put(key, value == null ? JSONObject.NULL : value);
            } catch (JSONException e) {
                // org.json rejects, for example, NaN or infinite numbers; the failure is rethrown
                // unchecked with the key as its message.
                throw new IllegalArgumentException(key, e);
            }
            return this;
        }

        public JSONObject build() {
            // Returns the live object, so any later put on this builder also changes what was
            // returned.
            return object;
        }
    }

    public static final class ArrayBuilder {
        private final JSONArray array = new JSONArray();

        public ArrayBuilder put(Object value) {
            // Unlike ObjectBuilder, a null value goes to JSONArray.put unchanged.
            array.put(value);
            return this;
        }

        public JSONArray build() {
            return array;
        }
    }
}
