/*
 * Lets JavaScript obtain a square avatar from the camera or the gallery and receive it as
 * base64-encoded JPEG. selectFromCamera and selectFromGallery store the quality and flag, check
 * permissions, then launch a capture or pick activity. The host activity forwards the results to
 * onActivityResult, which sends the picture through a 1:1 system crop activity, then decodes the
 * crop output, compresses it and answers on AvatarSelectEvent.OnSelectResponse. The steps share
 * state through static fields, outPutUri as the capture target and tempPutUri as the crop output,
 * so a second selection started before the first ends overwrites them. Denied permissions and
 * failed decodes answer with an empty uri.
 */
package com.valdanix.image.picker;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.core.content.FileProvider;

import com.lll.utils.PermissionUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.cocos2dx.javascript.wrapper.BaseActivity;
import org.cocos2dx.javascript.wrapper.js.JsApi;
import org.cocos2dx.javascript.wrapper.js.Json;

@Keep
public class AvatarWrapper {

    /**
     * Every answer to JavaScript, whether success or failure, goes out on this event.
     */
    private static final String CallbackEventName = "AvatarSelectEvent.OnSelectResponse";
    private static final String TAG = "AvatarWrapper";
    /**
     * Request codes for permission and activity results; onRequestPermissionsResult and
     * onActivityResult dispatch on them, and SELECT_ORIGINAL_PIC is handled the same as
     * SELECT_PIC.
     */
    private static final int PERMISSION_REQUEST_OPEN_CAMERA_CODE = 111;
    private static final int PERMISSION_REQUEST_OPEN_GALLERY_CODE = 112;
    private static final int TAKE_PIC = 124;
    private static final int CROP_PIC = 125;
    private static final int SELECT_ORIGINAL_PIC = 126;
    /**
     * All three permissions are checked together for both the camera path and the gallery path.
     */
    private static final String[] PERMISSIONS = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
    private static final int SELECT_PIC = 123;
    /**
     * Set by createImageFile on Android 11 and later to the content URI of the MediaStore row it
     * inserts.
     */
    public static Uri uri;

    /**
     * Together with WIDTH, this is sent to the crop activity as the output size, 200 by 200
     * pixels.
     */
    private static int HEIGHT = 200;
    /**
     * Stored by both select methods so that onRequestPermissionsResult can pass it back when it
     * restarts a selection.
     */
    private static boolean IGNORE;
    /**
     * The JPEG quality, 0 to 100, used by bitmapToBase64; each select call overwrites the default
     * of 80.
     */
    private static int QUALITY = 80;
    /**
     * The crop activity's output target; it is also the fallback decode source when the crop
     * result's own URI cannot be decoded.
     */
    private static Uri tempPutUri;
    private static int WIDTH = 200;
    /**
     * The capture target handed to the camera; it is also the fallback source when a gallery pick
     * or crop result gives no URI.
     */
    private static Uri outPutUri;

    @Keep
    private static void CreateDirs(File file) {
        // A plain file sitting at the path is deleted first, so that mkdirs can create the
        // directory in its place.
        if (!file.isDirectory()) {
            file.delete();
        }
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    @Keep
    public static byte[] bitmapToBase64(Bitmap bitmap) {
        byte[] result = null;
        if (bitmap != null) {
            ByteArrayOutputStream baos = null;
            try {
                baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, baos);
                baos.flush();
                // Closing a ByteArrayOutputStream has no effect, so toByteArray still returns the
                // compressed data after close.
                baos.close();

                result = baos.toByteArray();
            } catch (IOException e) {
                e.printStackTrace();
                Log.i("pickImg", "io exception111");
            } finally {
                if (baos != null) {
                    try {
                        baos.flush();
                        baos.close();
                    } catch (IOException e) {
                        Log.i("pickImg", "io exception222");
                        e.printStackTrace();
                    }
                }
            }
        }
        return result;
    }

    /**
     * A false result stops a selection; a later permission result carrying the same request code
     * restarts it through onRequestPermissionsResult.
     */
    private static boolean checkPermission(int requestCode) {
        return PermissionUtil.checkPermission(BaseActivity.Instance, PERMISSIONS, requestCode);
    }

    @Keep
    public static void copyToClipboard(String text) {
        // The clipboard is set on the UI thread; text is captured from the enclosing call.
        BaseActivity.Instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ClipboardManager clipboard = (ClipboardManager) BaseActivity.Instance.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Label", text);
                clipboard.setPrimaryClip(clip);
            }
        });
    }

    /**
     * Builds a name from the current time in milliseconds, with a _CROP suffix when b is true, and
     * returns only a File path; no file is created on disk. Any exception yields null.
     */
    public static File createImageFile(final Context mContext, boolean b) {
        try {
            String timeStamp = System.currentTimeMillis() + "";
            String imageFileName;
            if (b) {
                imageFileName = "IMG_" + timeStamp + "_CROP.jpg";
            } else {
                imageFileName = "IMG_" + timeStamp + ".jpg";
            }

            File image;
            // The capture directory is always created, but only devices before Android 11 place
            // the image in it.
            String userSaveDir = getAppRootDirPath() + File.separator + "capture";
            File saveDir = new File(userSaveDir);
            if (!saveDir.exists()) {
                saveDir.mkdirs();
            }

            // On Android 11 and later, the path sits directly in the app's "image" directory, a
            // MediaStore row pointing at it is inserted, and its URI is kept in the static uri
            // field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                String savePath = BaseActivity.Instance.getApplicationContext().getExternalFilesDir("image") + File.separator + imageFileName;
                File saveFile = new File(savePath);
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.ImageColumns.DATA, saveFile.getAbsolutePath());
                values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, imageFileName);
                values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
                Uri contentUri = mContext.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                uri = contentUri;
                image = saveFile;

            } else {
                image = new File(saveDir.getAbsolutePath() + File.separator + imageFileName);
            }
            return image;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    // Crops the bitmap to a centered square.
    private static final Bitmap cropBitmap(Bitmap bitmap) {
        float scale = (float) bitmap.getHeight() / bitmap.getWidth();
        final double NEAR_ONE = 1e-05;
        if (Math.abs(1 - scale) < NEAR_ONE) {
            return bitmap;
        }
        int targetWidth, targetHeight;
        int offsetX, offsetY;
        if (1 < scale) {
            float delta = bitmap.getHeight() - bitmap.getWidth() / 1f;
            offsetX = 0;
            offsetY = (int) (delta / 2);
            targetWidth = bitmap.getWidth();
            targetHeight = (int) (bitmap.getHeight() - delta);
        } else {
            float delta = bitmap.getWidth() - bitmap.getHeight() * 1f;
            offsetX = (int) (delta / 2);
            offsetY = 0;
            targetWidth = (int) (bitmap.getWidth() - delta);
            targetHeight = bitmap.getHeight();
        }
        return Bitmap.createBitmap(bitmap, offsetX, offsetY, targetWidth, targetHeight);
    }

    @Keep
    private static void cropFromGallery() {
        if (!checkPermission(PERMISSION_REQUEST_OPEN_GALLERY_CODE)) {
            return;
        }
        // If creating the URI fails, outPutUri keeps its previous value, which the pick result may
        // later fall back on.
        try {
            outPutUri = initImageUri();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        BaseActivity.Instance.startActivityForResult(intent, SELECT_PIC);
    }

    @Keep
    private static void cropFromTake() {
        if (!checkPermission(PERMISSION_REQUEST_OPEN_CAMERA_CODE)) {
            return;
        }
        // The camera writes its photo into outPutUri, a FileProvider URI on Android 7 and later,
        // which is why the read grant flag is added.
        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            outPutUri = initImageUri();
        } catch (IOException e) {
            e.printStackTrace();
        }
        takePhotoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Log.d(TAG, "cropFromTake() called:" + outPutUri);

        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, outPutUri);
        BaseActivity.Instance.startActivityForResult(takePhotoIntent, TAKE_PIC);

    }

    @Keep
    private static void cropImageUri(int outputX, int outputY, Uri originalUri) {
        // Requests a 1:1 crop sized WIDTH by HEIGHT; with return-data false, the cropped image
        // goes to EXTRA_OUTPUT instead of into the result intent.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(originalUri, "image/*");
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", WIDTH);
        intent.putExtra("outputY", HEIGHT);
        intent.putExtra("return-data", false);
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        String imageFileName = "unheadimage" + System.currentTimeMillis() + ".jpg";
        Uri externalUri;
        // On Android 11 and later, the output is a new MediaStore row; earlier versions use a file
        // URI in the public Pictures directory. The result is kept in tempPutUri for the CROP_PIC
        // step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            File saveFile = new File(BaseActivity.Instance.getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES) + File.separator + imageFileName);
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, saveFile.getName());
            values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
            externalUri = BaseActivity.Instance.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        } else {
            externalUri = Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), imageFileName));
        }
        tempPutUri = externalUri;
        intent.putExtra(MediaStore.EXTRA_OUTPUT, tempPutUri);
        BaseActivity.Instance.startActivityForResult(intent, CROP_PIC);
    }

    /**
     * Returns the app-specific external "image" directory; createImageFile nests its "capture"
     * folder under it.
     */
    public static File getAppRootDirPath() {
        return BaseActivity.Instance.getExternalFilesDir("image").getAbsoluteFile();
    }

    @Keep
    private static String getImageFormat(File imageSourceFile) {
        String filePath = imageSourceFile.getName();
        Bitmap.CompressFormat format;
        if (filePath.endsWith(".png")) {
            format = Bitmap.CompressFormat.PNG;
        } else if (filePath.endsWith(".jpeg") || filePath.endsWith(".jpg")) {
            format = Bitmap.CompressFormat.JPEG;
        } else if (filePath.endsWith(".webp")) {
            format = Bitmap.CompressFormat.WEBP;
        } else {
            format = Bitmap.CompressFormat.JPEG;
        }

        return format.toString().toLowerCase(Locale.ROOT);
    }

    @Keep
    public static Uri initImageUri() throws IOException {
        Context context = BaseActivity.Instance.getApplicationContext();
        File dir = context.getExternalFilesDir("image");
        File file = new File(dir, System.currentTimeMillis() + ".jpg");
        if (!file.exists()) {
            file.createNewFile();
        }
        Uri fileuri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String authority = BaseActivity.Instance.getApplicationContext().getPackageName() + ".FileProvider";
            fileuri = FileProvider.getUriForFile(BaseActivity.Instance.getApplicationContext(), authority, file);
        } else {
            fileuri = Uri.fromFile(file);
        }

        return fileuri;
    }

    @Keep
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e(TAG, "onActivityResult=====: " + requestCode + "   resultCode: " + resultCode);
        // A result other than RESULT_OK sends nothing back to JavaScript for any of these request
        // codes.
        switch (requestCode) {
            case TAKE_PIC:
                if (resultCode == Activity.RESULT_OK) {
                    Log.e(TAG, "onActivityResult: 拍照回调============outPutUri:" + outPutUri);
                    // The camera has written into outPutUri, so that URI is what gets cropped.
                    cropImageUri(WIDTH, HEIGHT, outPutUri);
                }
                break;

            case SELECT_PIC:
            case SELECT_ORIGINAL_PIC:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        // If data is null, the resulting exception sends the prepared outPutUri to
                        // the crop instead.
                        cropImageUri(WIDTH, HEIGHT, data.getData());
                    } catch (Exception e) {
                        // Fall back to the prepared output uri
                        cropImageUri(WIDTH, HEIGHT, outPutUri);
                    }
                }
                break;

            case CROP_PIC:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        Log.e(TAG, "onActivityResult: 截取回调============");
                        Uri uri = data.getData();
                        // When the crop intent carries no data URI, its action string is parsed as
                        // one; failing that, outPutUri is used.
                        if (uri == null) {
                            if (data.getAction() != null) {
                                uri = Uri.parse(data.getAction());
                            } else {
                                uri = outPutUri;
                            }
                        }
                        BitmapFactory.Options factory = new BitmapFactory.Options();
                        factory.inPreferredConfig = Bitmap.Config.RGB_565;
                        // inSampleSize 2 halves each dimension and RGB_565 uses 2 bytes per pixel,
                        // so a 200×200 crop decodes to 100×100.
                        factory.inSampleSize = 2;
                        boolean inAppDir = isInAppDir(uri.getPath());
                        // Only paths inside the app's own directories are decoded directly from
                        // the file; otherwise decoding starts from tempPutUri.
                        Bitmap bitmap = inAppDir ? BitmapFactory.decodeFile(uri.getPath(), factory) : null;
                        if (bitmap == null) {
                            bitmap = BitmapFactory.decodeFile(tempPutUri.getPath(), factory);
                        }

                        if (bitmap == null) {
                            // The last fallback reads tempPutUri through the content resolver,
                            // which handles the MediaStore content URIs created on Android 11 and
                            // later.
                            bitmap = MediaStore.Images.Media.getBitmap(BaseActivity.Instance.getContentResolver(), tempPutUri);
                        }
                        if (bitmap == null) {
                            JsApi.callBackEvent(CallbackEventName, Json
                                    .newObject()
                                    .put("uri", "")
                                    .put("path", uri.getPath())
                                    .build()
                            );
                            return;
                        }
                        // NO_WRAP keeps the base64 on one line, so it fits in a single JSON
                        // string.
                        byte[] bytes = bitmapToBase64(bitmap);
                        JsApi.callBackEvent(CallbackEventName, Json
                                .newObject()
                                .put("uri", Base64.encodeToString(bytes, Base64.NO_WRAP))
                                .put("path", uri.getPath())
                                .build()
                        );
                        // Only files inside the app's directories are deleted, and only after
                        // JavaScript has been answered.
                        if (inAppDir) {
                            File file = new File(uri.getPath());
                            if (file.exists()) {
                                file.delete();
                            }
                        }
                    } catch (Exception e) {
                        // Any exception ends here after logging, and JS receives the empty answer.
                        e.printStackTrace();
                        JsApi.callBackEvent(CallbackEventName, Json.newObject().put("uri", "").put("path", "").build());
                    }
                }
                break;
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. A path matches if it
     * equals tempPutUri's file path or lies under the app's image or Pictures directories. The
     * appended separator keeps a sibling such as "image2" from matching "image"; an IOException
     * gives false.
     */
    private static boolean isInAppDir(String path) {
        if (path == null) {
            return false;
        }
        try {
            String target = new File(path).getCanonicalPath();
            if (tempPutUri != null && "file".equals(tempPutUri.getScheme()) && tempPutUri.getPath() != null
                    && target.equals(new File(tempPutUri.getPath()).getCanonicalPath())) {
                return true;
            }
            Context context = BaseActivity.Instance.getApplicationContext();
            File[] dirs = {context.getExternalFilesDir("image"), context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)};
            for (File dir : dirs) {
                if (dir == null) {
                    continue;
                }
                if (target.startsWith(dir.getCanonicalPath() + File.separator)) {
                    return true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Keep
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_OPEN_CAMERA_CODE || requestCode == PERMISSION_REQUEST_OPEN_GALLERY_CODE) {
            // Only the first grant result is checked; when granted, the matching selection
            // restarts with the stored WIDTH, HEIGHT, QUALITY and IGNORE.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (requestCode == PERMISSION_REQUEST_OPEN_GALLERY_CODE) {
                    selectFromGallery(WIDTH, HEIGHT, QUALITY, IGNORE);
                } else if (requestCode == PERMISSION_REQUEST_OPEN_CAMERA_CODE) {
                    selectFromCamera(WIDTH, HEIGHT, QUALITY, IGNORE);
                }
            } else {
                // A denial or an empty result array answers with an empty uri and an empty path;
                // request codes not listed above are ignored.
                JsApi.callBackEvent(CallbackEventName, Json
                        .newObject()
                        .put("uri", "")
                        .put("path", "")
                        .build()
                );
            }
        }
    }

    @Keep
    public static void register() {
        // Does nothing beyond logging the current outPutUri.
        Log.d(TAG, "register() called,outPutUri:" + outPutUri);
    }

    @Keep
    public static void selectFromCamera(int width, int height, int quality, boolean ignore) {
        Log.d(TAG, "selectFromCamera() called with: width = [" + width + "], height = [" + height + "], quality = [" + quality + "]");

        // Quality and the flag are stored before the permission check, so a restart after a
        // permission prompt reuses them.
        QUALITY = quality;
        IGNORE = ignore;
        cropFromTake();
    }

    @Keep
    public static void selectFromGallery(int width, int height, int quality, boolean ignore) {
        Log.d(TAG, "selectFromGallery() called with: width = [" + width + "], height = [" + height + "], quality = [" + quality + "]");

        // Stored for the same reason as in selectFromCamera; the gallery flow then runs through
        // SELECT_PIC and CROP_PIC.
        QUALITY = quality;
        IGNORE = ignore;
        cropFromGallery();
    }


}
