package app.jsbridge;

import app.support.j_2;

import android.util.Log;

import com.lorvetor.jsbridge.JsKit;
import com.lorvetor.jsbridge.config.JsBridgeConfig;
import com.lorvetor.jsbridge.model.ResInfo;
import com.lorvetor.jsbridge.model.SceneConfigInfo;

import f7.e_2;
import f7.f_2;

import java.io.StringReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;

import o8.h_2;

/**
 * Holds one shared instance used by all helper methods. The two nested classes below each build
 * their own instance, with their parse method attached.
 */
public final class GsonHelper
{
    public static final GsonHelper INSTANCE = new GsonHelper();

    public static final h_2 gsonLazy = o8.i_2.a(() -> {
        return new f_2().e().b();
    });

    public final e_2 getGson()
    {
        Object value = gsonLazy.getValue();
        j_2.d(value, "<get-gson>(...)");
        return (e_2) value;
    }

    /**
     * Any exception while mapping is printed and yields null, so callers must handle a null
     * result.
     */
    public final <T> T fromJsonElement(f7.k_2 element, Class<T> clazz)
    {
        j_2.e(element, "element");
        j_2.e(clazz, "clazz");
        T t = null;
        try
        {
            t = getGson().g(element, clazz);
            return t;
        } catch (Exception e)
        {
            e.printStackTrace();
            return t;
        }
    }

    /**
     * Same contract as fromJsonElement: failure prints the stack trace and returns null instead of
     * throwing.
     */
    public final <T> T fromJson(String json, Class<T> clazz)
    {
        j_2.e(json, "json");
        j_2.e(clazz, "clazz");
        T t = null;
        try
        {
            t = getGson().j(json, clazz);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return t;
    }

    /**
     * Unlike the readers above, nothing is caught here, so a serialization exception reaches the
     * caller.
     */
    public final String toJson(Object obj)
    {
        j_2.e(obj, "obj");
        String json = getGson().t(obj);
        j_2.d(json, "gson.toJson(obj)");
        return json;
    }

    public static final class ResInfoDeserializer
    {
        public static final ResInfoDeserializer INSTANCE = new ResInfoDeserializer();

        public static final e_2 gson = new f_2().e().c(ResInfo.class, (f7.j_2<ResInfo>) ResInfoDeserializer::parseResInfo).b();

        /**
         * Any exception while reading status, msg, lasttime or data, or while decrypting, is
         * logged and returns null. A partially filled ResInfo is never returned.
         */
        public static final ResInfo parseResInfo(f7.k_2 json, Type type, f7.i_2 context)
        {
            String msg = null;
            j_2.e(json, "json");
            ResInfo obj = null;
            try
            {
                f7.n_2 jsonObj = json.h();
                int status = jsonObj.x("status").d();
                msg = jsonObj.x("msg").n();
                // lasttime is optional and defaults to 0 when absent.
                long lastTime = 0;
                f7.k_2 lasttime = jsonObj.x("lasttime");
                if (lasttime != null)
                {
                    lastTime = lasttime.k();
                }
                f7.k_2 jsonData = jsonObj.x("data");
                // dataList stays null when data is absent, or when it is neither of the two shapes
                // handled below.
                ArrayList dataList = null;
                if (jsonData != null)
                {
                    if (jsonData.o())
                    {
                        dataList = new ArrayList();
                        Iterable iterable = jsonData.g();
                        j_2.d(iterable, "jsonData.asJsonArray");
                        Iterator iterator = iterable.iterator();
                        while (iterator.hasNext())
                        {
                            f7.k_2 it = (f7.k_2) iterator.next();
                            GsonHelper gsonHelper = GsonHelper.INSTANCE;
                            j_2.d(it, "it");
                            Object data = gsonHelper.fromJsonElement(it, ResInfo.Data.class);
                            j_2.c(data);
                            dataList.add(data);
                        }
                    } else if (jsonData.s())
                    {
                        // A primitive "data" holds an encoded string that contains the array
                        String spl = jsonData.n();
                        CryptoHelper cryptoHelper = CryptoHelper.INSTANCE;
                        j_2.d(spl, "str");
                        String decrypt = cryptoHelper.decryptAes(spl);
                        dataList = new ArrayList();
                        String jsonDataObj = decrypt;
                        StringBuilder sb = new StringBuilder();
                        sb.append("parse json data=");
                        sb.append(jsonDataObj);
                        String message = sb.toString();
                        j_2.e("JsBridge", "tag");
                        j_2.e(message, "message");
                        // The decrypted payload is logged only when a bridge config exists and
                        // reports debug.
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
                        // The decrypted text must itself be a JSON array. Anything else throws and
                        // the whole result becomes null.
                        m7.a_2 jsonReader = new m7.a_2(new StringReader(jsonDataObj));
                        jsonReader.f0(true);
                        Iterable iterable = f7.p_2.c(jsonReader).g();
                        j_2.d(iterable, "parseReader(jsonReader).asJsonArray");
                        Iterator it2 = iterable.iterator();
                        while (it2.hasNext())
                        {
                            f7.k_2 it3 = (f7.k_2) it2.next();
                            GsonHelper gsonHelper3 = GsonHelper.INSTANCE;
                            j_2.d(it3, "it");
                            Object data = gsonHelper3.fromJsonElement(it3, ResInfo.Data.class);
                            j_2.c(data);
                            dataList.add(data);
                        }
                    }
                }
                j_2.d(msg, "msg");
                obj = new ResInfo(status, msg, lastTime, dataList);
            } catch (Exception e)
            {
                j_2.e("JsBridge", "tag");
                j_2.e("parse res info error", "message");
                Log.e("JsBridge", "parse res info error", e);
                obj = null;
            }
            return obj;
        }

        /**
         * Only the exception type caught here is turned into a null result with a log line; other
         * exceptions propagate.
         */
        public final ResInfo parseResInfoString(String json)
        {
            j_2.e(json, "json");
            ResInfo obj = null;
            try
            {
                obj = gson.j(json, ResInfo.class);
            } catch (f7.t_2 e)
            {
                StringBuilder sb = new StringBuilder();
                sb.append("gson toBean parse error:");
                sb.append(e);
                String message = sb.toString();
                j_2.e("JsBridge", "tag");
                j_2.e(message, "message");
                Log.e("JsBridge", message, (Throwable) null);
            }
            return obj;
        }
    }

    public static final class SceneConfigInfoDeserializer
    {
        public static final SceneConfigInfoDeserializer INSTANCE = new SceneConfigInfoDeserializer();
        public static final e_2 gson = new f_2().e().c(SceneConfigInfo.class, (f7.j_2<SceneConfigInfo>) SceneConfigInfoDeserializer::parseSceneConfigInfo).b();

        /**
         * Unlike ResInfo, any present data is always treated as an encrypted string, and there is
         * no lasttime field.
         */
        public static final SceneConfigInfo parseSceneConfigInfo(f7.k_2 json, Type type, f7.i_2 context)
        {
            String msg = null;
            j_2.e(json, "json");
            SceneConfigInfo obj = null;
            try
            {
                f7.n_2 jsonObj = json.h();
                int status = jsonObj.x("status").d();
                msg = jsonObj.x("msg").n();
                ArrayList dataList = null;
                f7.k_2 jsonData = jsonObj.x("data");
                // With no data, the result carries a null list rather than an empty one.
                if (jsonData != null)
                {
                    String spl = jsonData.n();
                    CryptoHelper cryptoHelper = CryptoHelper.INSTANCE;
                    j_2.d(spl, "str");
                    String decrypt = cryptoHelper.decryptAes(spl);
                    dataList = new ArrayList();
                    String jsonDataObj = decrypt;
                    StringBuilder sb = new StringBuilder();
                    sb.append("parse json data=");
                    sb.append(jsonDataObj);
                    String message = sb.toString();
                    j_2.e("JsBridge", "tag");
                    j_2.e(message, "message");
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
                    m7.a_2 jsonReader = new m7.a_2(new StringReader(jsonDataObj));
                    jsonReader.f0(true);
                    Iterable iterable = f7.p_2.c(jsonReader).g();
                    j_2.d(iterable, "parseReader(jsonReader).asJsonArray");
                    Iterator iterator = iterable.iterator();
                    while (iterator.hasNext())
                    {
                        f7.k_2 it = (f7.k_2) iterator.next();
                        GsonHelper gsonHelper = GsonHelper.INSTANCE;
                        j_2.d(it, "it");
                        Object data = gsonHelper.fromJsonElement(it, SceneConfigInfo.Data.class);
                        j_2.c(data);
                        dataList.add(data);
                    }
                }
                j_2.d(msg, "msg");
                obj = new SceneConfigInfo(status, msg, dataList);
            } catch (Exception e)
            {
                j_2.e("JsBridge", "tag");
                j_2.e("parse scene config info error", "message");
                Log.e("JsBridge", "parse scene config info error", e);
                obj = null;
            }
            return obj;
        }
    }
}
