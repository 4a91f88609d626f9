/*
 * Gives wrapper code the engine's current context through one shared instance; the context is read
 * from Cocos2dxActivity on each call and is not cached here.
 */
package org.cocos2dx.javascript;

import android.content.Context;

import org.cocos2dx.lib.Cocos2dxActivity;

/** Gives the wrappers the engine's running activity. */
public final class SDKWrapper {
    private static final SDKWrapper INSTANCE = new SDKWrapper();

    private SDKWrapper() {
    }

    public static SDKWrapper getInstance() {
        return INSTANCE;
    }

    public Context getContext() {
        return Cocos2dxActivity.getContext();
    }
}
