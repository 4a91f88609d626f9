/*
 * Launcher activity built on the engine's activity. It stores itself in Instance, registers the
 * Facebook callbacks on create, and passes every activity result and permission answer on to the
 * login and avatar wrappers that ask for them.
 */
package org.cocos2dx.javascript.wrapper;

import android.content.Intent;
import android.os.Bundle;

import com.valdanix.facebook.FacebookLoginWrapper;
import com.valdanix.google.login.GoogleLoginWrapper;
import com.valdanix.image.picker.AvatarWrapper;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The launcher activity, on the engine's activity. It readies the Facebook callbacks and hands
 * activity results and permission answers to the wrappers that asked for them.
 */
public class BaseActivity extends Cocos2dxActivity {
    public static BaseActivity Instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set after the engine's onCreate, so code that reads Instance finds an activity the
        // engine has already set up.
        Instance = this;
        FacebookLoginWrapper.register();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to all three wrappers whatever its request code, so each wrapper has
        // to ignore codes it did not use.
        GoogleLoginWrapper.onActivityResult(requestCode, resultCode, data);
        FacebookLoginWrapper.onActivityResult(requestCode, resultCode, data);
        AvatarWrapper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the avatar wrapper receives permission answers, so a permission request from any
        // other wrapper never reaches that wrapper through here.
        AvatarWrapper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        // Google sign-in is cleaned up before the engine tears down the activity.
        GoogleLoginWrapper.onDestroy();
        super.onDestroy();
    }
}
