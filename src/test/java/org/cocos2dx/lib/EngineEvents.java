package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/** Reads back the events the app handed to the engine's script side. */
public final class EngineEvents {
    private static final Pattern EVENT = Pattern.compile("JsApi\\.onNativeEvent\\((\"(?:[^\"\\\\]|\\\\.)*\"), (.*)\\);", Pattern.DOTALL);

    private EngineEvents() {
    }

    /** The json of every event of that name, oldest first. */
    public static List<JSONObject> all(String name) {
        List<JSONObject> found = new ArrayList<>();
        for (String script : Cocos2dxJavascriptJavaBridge.scripts()) {
            Matcher m = EVENT.matcher(script);
            try {
                if (m.matches() && new org.json.JSONArray("[" + m.group(1) + "]").getString(0).equals(name)) {
                    found.add(new JSONObject(m.group(2)));
                }
            } catch (JSONException e) {
                throw new AssertionError(script, e);
            }
        }
        return found;
    }

    /** The json of the newest event of that name, or null. */
    public static JSONObject last(String name) {
        List<JSONObject> found = all(name);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    /** How many events have been handed over in all, to tell later ones apart. */
    public static int count() {
        return Cocos2dxJavascriptJavaBridge.scripts().size();
    }
}
