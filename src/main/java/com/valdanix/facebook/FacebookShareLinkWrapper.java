/*
 * Helpers the script layer calls to encode a photo file as Base64, store it in the device gallery,
 * and share it to another app through an ACTION_SEND intent. shareWithAppPackage calls savePhoto
 * to get a MediaStore URI, aims the intent at one package, and reports on the
 * FacebookShareLinkWrapper.ShareResponseEvent event: code 1 when the activity starts and 0
 * otherwise. init and handleActivityResult are empty hooks that FacebookLoginWrapper calls.
 */
package com.valdanix.facebook;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.annotation.Keep;

import log.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.cocos2dx.javascript.wrapper.BaseActivity;
import org.cocos2dx.javascript.wrapper.js.JsApi;
import org.cocos2dx.javascript.wrapper.js.Json;

public class FacebookShareLinkWrapper {

    public static void init() {
    }


    public static void handleActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Keep
    public static String pauseBase64(String photoFilePath) {
        String encodeBase64 = "";
        // A path that cannot be decoded as an image yields an empty string, not an exception.
        Bitmap bitmap = BitmapFactory.decodeFile(photoFilePath);
        if (bitmap == null) {
            return encodeBase64;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The image is re-encoded as JPEG at quality 80 whatever its original format, so the
        // result is not the file's raw bytes.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
        byte[] imageBytes = baos.toByteArray();
        encodeBase64 = android.util.Base64.encodeToString(imageBytes, android.util.Base64.DEFAULT);
        return encodeBase64;
    }

    @Keep
    @SuppressLint("LongLogTag")
    public static String savePhoto(String photoFilePath) {
        String stringUrl = "";
        final String TAG = "FacebookShareLinkWrapper";
        Bitmap bitmap = BitmapFactory.decodeFile(photoFilePath);
        if (bitmap != null) {
            // The media scanner broadcast asks the system to index the file at its current path,
            // apart from the copy inserted below.
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE); //Broadcast the Intent.
            File photoFile = new File(photoFilePath);
            mediaScanIntent.setData(Uri.fromFile(photoFile));
            BaseActivity.Instance.sendBroadcast(mediaScanIntent);
            // insertImage stores a copy of the bitmap and returns its content URI as a string, or
            // null when the insert fails, which shareWithAppPackage treats as a failure.
            stringUrl = MediaStore.Images.Media.insertImage(BaseActivity.Instance.getContentResolver(), bitmap, photoFile.getName(), "");
            LogUtils.info(TAG, "sharePhoto success：" + stringUrl);
        }        
        return stringUrl;
    }

    @Keep
    @SuppressLint("LongLogTag")
    public static void sharePhoto(String photoFilePath) {
        final String pkg = "com.facebook.katana";
        shareWithAppPackage(pkg, photoFilePath, "");
    }

    @Keep
    public static void shareWithAppPackage(String pkg, String photoFilePath, String caption) {
        String stringUrl = savePhoto(photoFilePath);
        // The file is decoded again, although savePhoto already did so, so the reply can tell an
        // unreadable image apart from a failed gallery insert.
        Bitmap bitmap = BitmapFactory.decodeFile(photoFilePath);
        // A photo the gallery could not store (stringUrl null) is answered as a failure too.
        if (bitmap != null && stringUrl != null) {
            Uri mUri = Uri.parse(stringUrl);

            Intent mShareIntent = new Intent();
            mShareIntent.setAction(Intent.ACTION_SEND);
            mShareIntent.putExtra(Intent.EXTRA_TEXT, caption);
            mShareIntent.setType("image/png");


            mShareIntent.putExtra(Intent.EXTRA_STREAM, mUri);
            mShareIntent.setPackage(pkg);
            try {
                // Any exception from startActivity, such as no activity in the target package to
                // handle the intent, is reported as the package not being installed.
                BaseActivity.Instance.startActivity(mShareIntent);
                JsApi.callBackEvent(
                    "FacebookShareLinkWrapper.ShareResponseEvent",
                    Json.newObject()
                        .put("code", 1)
                        .put("msg", String.format("share with %s success", pkg))
                        .build());
            } catch (Exception e) {
                JsApi.callBackEvent(
                    "FacebookShareLinkWrapper.ShareResponseEvent",
                    Json.newObject()
                        .put("code", 0)
                        .put("msg", String.format("%s is not installed", pkg))
                        .build());
            }
        } else {
            JsApi.callBackEvent(
                "FacebookShareLinkWrapper.ShareResponseEvent",
                Json.newObject()
                    .put("code", 0)
                    .put("msg", String.format(bitmap == null ? "%s is not a valid image file" : "%s could not be saved", photoFilePath))
                    .build());
        }
    }
}
