/*
 * Drives AvatarWrapper's image selection inside a Robolectric BaseActivity. Each test calls a
 * static select method, answers the permission, pick, camera and crop screens the activity starts,
 * and reads what reached the script side through EngineEvents. Request codes tie each step to its
 * screen: 112 is the gallery's permission request and 111 the camera's, 123 the gallery pick, 124
 * the camera capture and 125 the crop. Every test starts from a fresh activity with FileProvider's
 * cached roots cleared, so content URIs are built from that test's directories.
 */
package com.valdanix.image.picker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.valdanix.facebook.FacebookShareLinkWrapperTest;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import org.cocos2dx.javascript.wrapper.BaseActivity;
import org.cocos2dx.lib.EngineEvents;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AvatarWrapperTest {
    /**
     * The order matters where a grant array is passed back: its first entry pairs with write
     * storage, which the denial test refuses.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
    private BaseActivity activity;

    @Before
    public void launch() throws Exception {
        // setup() takes the activity through create, start and resume before each test.
        activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // Cleared after the activity exists, so the next FileProvider lookup builds its roots from
        // this test's directories.
        forgetFileProviderRoots();
    }

    /** FileProvider keeps the roots of the first files directory it saw; each test has its own. */
    public static void forgetFileProviderRoots() throws Exception {
        // sCache is a private static field of androidx's FileProvider. If the library renames it,
        // getDeclaredField throws NoSuchFieldException.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    private void grant() {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
    }

    /**
     * Pops the next activity started for result and checks its request code. Each started intent
     * is handed out once, so calls must follow the order in which the screens were started.
     */
    private ShadowActivity.IntentForResult asked(int requestCode) {
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, asked.requestCode);
        return asked;
    }

    /** The crop screen answers with a cropped image in the app's image folder. */
    private JSONObject cropAnswers(ShadowActivity.IntentForResult crop) throws Exception {
        File cropped = new File(activity.getExternalFilesDir("image"), "cropped.png");
        FacebookShareLinkWrapperTest.png(cropped);
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(cropped)));
        JSONObject answer = EngineEvents.last("AvatarSelectEvent.OnSelectResponse");
        assertEquals(cropped.getPath(), answer.getString("path"));
        // The test requires the cropped file to be gone once its answer has arrived.
        assertFalse(cropped.exists());
        return answer;
    }

    @Test
    public void galleryAsksForPermissionsThenPicksAndCrops() throws Exception {
        AvatarWrapper.selectFromGallery(300, 300, 70, false);
        // With nothing granted, the gallery first asks for permissions under request code 112.
        assertEquals(112, shadowOf(activity).getLastRequestedPermission().requestCode);
        // The permission request also appears as a started activity for result. Consuming it here
        // lets the next asked() see the pick screen.
        asked(112); // the system's permission screen

        grant();
        // Zero is PERMISSION_GRANTED for all three permissions, so the flow moves on to the pick
        // screen under 123.
        activity.onRequestPermissionsResult(112, PERMISSIONS, new int[]{0, 0, 0});
        ShadowActivity.IntentForResult pick = asked(123);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

        Uri picked = Uri.parse("content://media/external/images/media/3");
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        ShadowActivity.IntentForResult crop = asked(125);
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(picked, crop.intent.getData());

        // The uri field carries the cropped image as Base64 with no line breaks, so decoding it to
        // a non-empty array shows its bytes were read.
        assertTrue(Base64.decode(cropAnswers(crop).getString("uri"), Base64.NO_WRAP).length > 0);
    }

    @Test
    public void cameraPhotoGoesThroughTheFileProviderToTheCrop() throws Exception {
        grant();
        AvatarWrapper.selectFromCamera(200, 200, 80, false);
        ShadowActivity.IntentForResult take = asked(124);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, take.intent.getAction());
        Uri output = take.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Only the trailing number and .jpg vary, so stripping them with the regex leaves the
        // provider authority and its image path.
        assertEquals("content://com.lorvetor.jsbridge.FileProvider/image/", output.toString().replaceAll("[0-9]+\\.jpg$", ""));

        // The camera writes to the EXTRA_OUTPUT uri, so a null result intent is enough for the
        // wrapper to go on to the crop with that uri.
        shadowOf(activity).receiveResult(take.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult crop = asked(125);
        assertEquals(output, crop.intent.getData());
        assertFalse(cropAnswers(crop).getString("uri").isEmpty());

        // a crop screen that answers with no intent still gets the script an answer
        AvatarWrapper.selectFromCamera(200, 200, 80, false);
        shadowOf(activity).receiveResult(asked(124).intent, Activity.RESULT_OK, null);
        // Here the crop also answers with no intent. The newest event must then carry an empty
        // uri, not the one from the first round.
        shadowOf(activity).receiveResult(asked(125).intent, Activity.RESULT_OK, null);
        assertEquals("", EngineEvents.last("AvatarSelectEvent.OnSelectResponse").getString("uri"));
    }

    @Test
    public void deniedPermissionsAnswerAnEmptyUriAndPath() throws Exception {
        // Nothing is granted this time, so the camera asks for permissions under request code 111.
        AvatarWrapper.selectFromCamera(200, 200, 80, false);
        assertEquals(111, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Denying only the first permission is enough to get an answer with an empty uri and an
        // empty path.
        activity.onRequestPermissionsResult(111, PERMISSIONS, new int[]{PackageManager.PERMISSION_DENIED, 0, 0});
        JSONObject denied = EngineEvents.last("AvatarSelectEvent.OnSelectResponse");
        assertEquals("", denied.getString("uri"));
        assertEquals("", denied.getString("path"));
    }

    @Test
    public void copyToClipboardSetsTheClipboard() {
        AvatarWrapper.copyToClipboard("room-5");
        // Idles the main looper first, so any work the wrapper posts there has run before the
        // clipboard is read.
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("room-5", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(clipboard.hasPrimaryClip());
    }
}
