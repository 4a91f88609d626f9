package com.lorvetor.jsbridge.sharepopup;

import androidx.annotation.Keep;

/**
 * A share scene; its id is the scene_id of the server's scene config.
 */
@Keep
public enum ShareScene {
    MAIN("main");

    private final String id;

    ShareScene(String id) {
        this.id = id;
    }

    public final String getId() {
        return this.id;
    }
}
