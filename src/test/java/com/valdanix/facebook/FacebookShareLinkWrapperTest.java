/*
 * Checks how FacebookShareLinkWrapper turns an image path into a share: pauseBase64 encodes only
 * files that decode as images, while sharePhoto and shareWithAppPackage save the image to the
 * media store and send it to the named app. Outcomes come back as a ShareResponseEvent, code 1
 * when the image was sent and code 0 with a message when the app is missing, the file isn't an
 * image or the save fails.
 */
package com.valdanix.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.File;
import java.nio.file.Files;

import org.cocos2dx.javascript.wrapper.BaseActivity;
import org.cocos2dx.lib.EngineEvents;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

@RunWith(RobolectricTestRunner.class)
public class FacebookShareLinkWrapperTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private BaseActivity activity;
    private String photo;

    /** A real 1x1 PNG file. */
    public static String png(File file) throws Exception {
        // Writes the decoded bytes and returns the path, so the file decodes as a real bitmap.
        Files.write(file.toPath(), Base64.decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==", Base64.DEFAULT));
        return file.getPath();
    }

    @Before
    public void launch() throws Exception {
        activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        photo = png(folder.newFile("photo.png"));
        // checkActivities(true) makes startActivity throw when no registered activity matches, so
        // a share to an absent app fails as it would on a device.
        shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
        // Without this the test bitmap decoder accepts any bytes, and the text file would pass as
        // an image.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
    }

    @Test
    public void pauseBase64EncodesImagesOnly() throws Exception {
        assertTrue(Base64.decode(FacebookShareLinkWrapper.pauseBase64(photo), Base64.DEFAULT).length > 0);
        // A file that doesn't decode as an image gives an empty string, not an error.
        assertEquals("", FacebookShareLinkWrapper.pauseBase64(folder.newFile("notes.txt").getPath()));
    }

    @Test
    public void sharePhotoSavesItAndSendsItToTheApp() throws Exception {
        ComponentName facebook = new ComponentName("com.facebook.katana", "com.facebook.katana.Share");
        // Registers an activity under the package the wrapper targets that accepts ACTION_SEND of
        // image/png, so the send resolves.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(facebook);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/png");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(facebook, filter);

        FacebookShareLinkWrapper.sharePhoto(photo);

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.facebook.katana", sent.getPackage());
        // The image was inserted into the media store first, and the intent carries that content
        // uri rather than the file path.
        assertTrue(sent.getParcelableExtra(Intent.EXTRA_STREAM).toString().startsWith("content://media/"));
        assertEquals(1, EngineEvents.last("FacebookShareLinkWrapper.ShareResponseEvent").getInt("code"));
    }

    @Test
    public void aMissingAppOrANonImageAnswersCode0() throws Exception {
        // This package has no registered activity, so the send finds nothing and answers code 0
        // with the package named in the message.
        FacebookShareLinkWrapper.shareWithAppPackage("com.whatsapp", photo, "look");
        JSONObject missing = EngineEvents.last("FacebookShareLinkWrapper.ShareResponseEvent");
        assertEquals(0, missing.getInt("code"));
        assertEquals("com.whatsapp is not installed", missing.getString("msg"));

        String text = folder.newFile("notes.txt").getPath();
        FacebookShareLinkWrapper.shareWithAppPackage("com.whatsapp", text, "look");
        assertEquals(text + " is not a valid image file", EngineEvents.last("FacebookShareLinkWrapper.ShareResponseEvent").getString("msg"));

        // Swaps in a provider whose insert returns null, so a valid image that can't be saved gets
        // its own message.
        Robolectric.setupContentProvider(FullMediaStore.class, MediaStore.AUTHORITY);
        FacebookShareLinkWrapper.shareWithAppPackage("com.whatsapp", photo, "look");
        assertEquals(photo + " could not be saved", EngineEvents.last("FacebookShareLinkWrapper.ShareResponseEvent").getString("msg"));
    }

    /** A media store that takes no more images. */
    public static class FullMediaStore extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }
}
