/*
 * Deserializes and serializes JSON with Gson for the bridge, and turns server replies into ResInfo
 * and SceneConfigInfo objects. getGson builds one shared Gson on first use; fromJson,
 * fromJsonElement and toJson all use it. The two nested deserializer classes each own a second
 * Gson with a custom adapter registered. Those adapters read status and msg by hand and map each
 * element of "data" to a Data object through the shared Gson. When "data" arrives as a string, it
 * is first passed through CryptoHelper.decryptAes and the result is parsed as a JSON array.
 */
package app.jsbridge;

import kotlin.jvm.internal.Intrinsics;

import android.util.Log;

import com.lorvetor.jsbridge.JsKit;
import com.lorvetor.jsbridge.config.JsBridgeConfig;
import com.lorvetor.jsbridge.model.ResInfo;
import com.lorvetor.jsbridge.model.SceneConfigInfo;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;

import java.io.StringReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class GsonHelper
{
    public static final GsonHelper INSTANCE = new GsonHelper();

    /**
     * Built once, on the first getValue call, with serializeNulls. Every caller of getGson gets
     * this same instance.
     */
    public static final Lazy gsonLazy = LazyKt.lazy(() -> {
        return new GsonBuilder().serializeNulls().create();
    });

    public final Gson getGson()
    {
        Object value = gsonLazy.getValue();
        Intrinsics.checkNotNullExpressionValue(value, "<get-gson>(...)");
        return (Gson) value;
    }

    /**
     * Returns null instead of throwing when Gson fails, after printing the stack trace, so callers
     * must handle a null result.
     */
    public final <T> T fromJsonElement(JsonElement element, Class<T> clazz)
    {
        Intrinsics.checkNotNullParameter(element, "element");
        Intrinsics.checkNotNullParameter(clazz, "clazz");
        T t = null;
        try
        {
            t = getGson().fromJson(element, clazz);
            return t;
        } catch (Exception e)
        {
            e.printStackTrace();
            return t;
        }
    }

    /**
     * Same contract as fromJsonElement but for raw text: malformed input such as "{" logs the
     * exception and yields null.
     */
    public final <T> T fromJson(String json, Class<T> clazz)
    {
        Intrinsics.checkNotNullParameter(json, "json");
        Intrinsics.checkNotNullParameter(clazz, "clazz");
        T t = null;
        try
        {
            t = getGson().fromJson(json, clazz);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return t;
    }

    /**
     * With serializeNulls, a null field is written as "name":null rather than left out.
     */
    public final String toJson(Object obj)
    {
        Intrinsics.checkNotNullParameter(obj, "obj");
        String json = getGson().toJson(obj);
        Intrinsics.checkNotNullExpressionValue(json, "gson.toJson(obj)");
        return json;
    }

    /**
     * Holds a Gson whose ResInfo adapter is parseResInfo, so parseResInfoString goes through the
     * hand-written parsing below.
     */
    public static final class ResInfoDeserializer
    {
        public static final ResInfoDeserializer INSTANCE = new ResInfoDeserializer();

        public static final Gson gson = new GsonBuilder().serializeNulls().registerTypeAdapter(ResInfo.class, (JsonDeserializer<ResInfo>) ResInfoDeserializer::parseResInfo).create();

        /**
         * Builds a ResInfo from the reply object, or returns null if any step throws, because the
         * single catch covers the whole body.
         */
        public static final ResInfo parseResInfo(JsonElement json, Type type, JsonDeserializationContext context)
        {
            String msg = null;
            Intrinsics.checkNotNullParameter(json, "json");
            ResInfo obj = null;
            try
            {
                JsonObject jsonObj = json.getAsJsonObject();
                // status and msg are required: if either is missing, get returns null and the call
                // on it throws, so the method returns null.
                int status = jsonObj.get("status").getAsInt();
                msg = jsonObj.get("msg").getAsString();
                long lastTime = 0;
                // lasttime is optional and falls back to 0 when absent.
                JsonElement lasttime = jsonObj.get("lasttime");
                if (lasttime != null)
                {
                    lastTime = lasttime.getAsLong();
                }
                // An absent "data" leaves the list null. An array is mapped directly and a
                // primitive is decrypted first. Any other shape, such as an object, also leaves
                // the list null.
                JsonElement jsonData = jsonObj.get("data");
                ArrayList dataList = null;
                if (jsonData != null)
                {
                    if (jsonData.isJsonArray())
                    {
                        dataList = new ArrayList();
                        Iterable iterable = jsonData.getAsJsonArray();
                        Intrinsics.checkNotNullExpressionValue(iterable, "jsonData.asJsonArray");
                        Iterator iterator = iterable.iterator();
                        while (iterator.hasNext())
                        {
                            JsonElement element = (JsonElement) iterator.next();
                            GsonHelper gsonHelper = GsonHelper.INSTANCE;
                            Intrinsics.checkNotNullExpressionValue(element, "element");
                            // The shared Gson has no custom adapters, so Data elements do not
                            // re-enter this method. A null result makes checkNotNull throw, which
                            // fails the whole ResInfo.
                            Object data = gsonHelper.fromJsonElement(element, ResInfo.Data.class);
                            Intrinsics.checkNotNull(data);
                            dataList.add(data);
                        }
                    } else if (jsonData.isJsonPrimitive())
                    {
                        // A primitive "data" holds an encoded string that contains the array
                        String encrypted = jsonData.getAsString();
                        CryptoHelper cryptoHelper = CryptoHelper.INSTANCE;
                        Intrinsics.checkNotNullExpressionValue(encrypted, "str");
                        // The decrypted text must itself be a JSON array of Data objects.
                        String decrypt = cryptoHelper.decryptAes(encrypted);
                        dataList = new ArrayList();
                        String jsonDataObj = decrypt;
                        StringBuilder sb = new StringBuilder();
                        sb.append("parse json data=");
                        sb.append(jsonDataObj);
                        String message = sb.toString();
                        JsBridgeConfig config = JsKit.INSTANCE.getBridgeConfig();
                        boolean value = false;
                        // The decrypted payload is logged only when a bridge config exists and has
                        // debug on. A null config means no log.
                        if (config != null && config.isDebug())
                        {
                            value = true;
                        }
                        if (value)
                        {
                            Log.v("JsBridge", message);
                        }
                        JsonReader jsonReader = new JsonReader(new StringReader(jsonDataObj));
                        // Lenient mode lets the decrypted text use relaxed JSON syntax that a
                        // strict reader would reject.
                        jsonReader.setLenient(true);
                        // If the decrypted text is not an array, getAsJsonArray throws and the
                        // method returns null.
                        Iterable iterable = JsonParser.parseReader(jsonReader).getAsJsonArray();
                        Intrinsics.checkNotNullExpressionValue(iterable, "parseReader(jsonReader).asJsonArray");
                        Iterator iterator = iterable.iterator();
                        while (iterator.hasNext())
                        {
                            JsonElement element = (JsonElement) iterator.next();
                            GsonHelper gsonHelper = GsonHelper.INSTANCE;
                            Intrinsics.checkNotNullExpressionValue(element, "element");
                            Object data = gsonHelper.fromJsonElement(element, ResInfo.Data.class);
                            Intrinsics.checkNotNull(data);
                            dataList.add(data);
                        }
                    }
                }
                Intrinsics.checkNotNullExpressionValue(msg, "msg");
                // For example, {"status":0,"msg":"ok","data":[{},{}]} gives ResInfo(0, "ok", 0, a
                // list of two Data).
                obj = new ResInfo(status, msg, lastTime, dataList);
            } catch (Exception e)
            {
                Log.e("JsBridge", "parse res info error", e);
                obj = null;
            }
            return obj;
        }

        /**
         * Runs the registered adapter on the text. An adapter failure already comes back as null,
         * so a null result can mean bad content as well as bad syntax.
         */
        public final ResInfo parseResInfoString(String json)
        {
            Intrinsics.checkNotNullParameter(json, "json");
            ResInfo obj = null;
            try
            {
                obj = gson.fromJson(json, ResInfo.class);
            } catch (JsonSyntaxException e)
            {
                StringBuilder sb = new StringBuilder();
                sb.append("gson toBean parse error:");
                sb.append(e);
                String message = sb.toString();
                Log.e("JsBridge", message, (Throwable) null);
            }
            return obj;
        }
    }

    /**
     * Holds a Gson whose SceneConfigInfo adapter is parseSceneConfigInfo.
     */
    public static final class SceneConfigInfoDeserializer
    {
        public static final SceneConfigInfoDeserializer INSTANCE = new SceneConfigInfoDeserializer();
        public static final Gson gson = new GsonBuilder().serializeNulls().registerTypeAdapter(SceneConfigInfo.class, (JsonDeserializer<SceneConfigInfo>) SceneConfigInfoDeserializer::parseSceneConfigInfo).create();

        /**
         * Mirrors parseResInfo without a lasttime field, and returns null if any step throws.
         */
        public static final SceneConfigInfo parseSceneConfigInfo(JsonElement json, Type type, JsonDeserializationContext context)
        {
            String msg = null;
            Intrinsics.checkNotNullParameter(json, "json");
            SceneConfigInfo obj = null;
            try
            {
                JsonObject jsonObj = json.getAsJsonObject();
                int status = jsonObj.get("status").getAsInt();
                msg = jsonObj.get("msg").getAsString();
                ArrayList dataList = null;
                JsonElement jsonData = jsonObj.get("data");
                if (jsonData != null)
                {
                    // Here "data" is always read as an encrypted string, unlike ResInfo, which
                    // also accepts a plain array.
                    String encrypted = jsonData.getAsString();
                    CryptoHelper cryptoHelper = CryptoHelper.INSTANCE;
                    Intrinsics.checkNotNullExpressionValue(encrypted, "str");
                    String decrypt = cryptoHelper.decryptAes(encrypted);
                    dataList = new ArrayList();
                    String jsonDataObj = decrypt;
                    StringBuilder sb = new StringBuilder();
                    sb.append("parse json data=");
                    sb.append(jsonDataObj);
                    String message = sb.toString();
                    JsBridgeConfig config = JsKit.INSTANCE.getBridgeConfig();
                    boolean value = false;
                    if (config != null && config.isDebug())
                    {
                        value = true;
                    }
                    if (value)
                    {
                        Log.v("JsBridge", message);
                    }
                    JsonReader jsonReader = new JsonReader(new StringReader(jsonDataObj));
                    jsonReader.setLenient(true);
                    Iterable iterable = JsonParser.parseReader(jsonReader).getAsJsonArray();
                    Intrinsics.checkNotNullExpressionValue(iterable, "parseReader(jsonReader).asJsonArray");
                    Iterator iterator = iterable.iterator();
                    while (iterator.hasNext())
                    {
                        JsonElement element = (JsonElement) iterator.next();
                        GsonHelper gsonHelper = GsonHelper.INSTANCE;
                        Intrinsics.checkNotNullExpressionValue(element, "element");
                        Object data = gsonHelper.fromJsonElement(element, SceneConfigInfo.Data.class);
                        Intrinsics.checkNotNull(data);
                        dataList.add(data);
                    }
                }
                Intrinsics.checkNotNullExpressionValue(msg, "msg");
                // An absent "data" gives a SceneConfigInfo with a null list.
                obj = new SceneConfigInfo(status, msg, dataList);
            } catch (Exception e)
            {
                Log.e("JsBridge", "parse scene config info error", e);
                obj = null;
            }
            return obj;
        }
    }
}
