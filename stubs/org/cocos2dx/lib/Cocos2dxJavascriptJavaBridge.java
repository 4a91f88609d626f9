// Stand-in for the Cocos engine's script side (the game's scripts are not here): every script the
// app hands to the engine is kept, in order, and printed.
package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.List;

public final class Cocos2dxJavascriptJavaBridge {
    private static final List<String> scripts = new ArrayList<>();

    private Cocos2dxJavascriptJavaBridge() {
    }

    public static synchronized void evalString(String script) {
        scripts.add(script);
        System.out.println("[engine] " + script);
    }

    /** The scripts handed over so far, oldest first. */
    public static synchronized List<String> scripts() {
        return new ArrayList<>(scripts);
    }
}
