/*
 * Answers WebView file-chooser requests for images by opening a system chooser that offers a
 * gallery or file picker plus a camera capture into a fresh app-owned file. The activity comes
 * from jsContext, which must be set before either method runs. onShowFileChooser keeps the WebView
 * callback and the camera target URI in fields for whoever handles the result, and scanMediaFile
 * broadcasts a media scan of that same URI.
 */
package app.jsbridge;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.text.format.DateFormat;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;

public final class FileChooserChromeClient extends WebChromeClient {

    /**
     * Content URI of the file the camera writes to. It is reassigned on each chooser request
     * before the activity check, so it changes even when no chooser opens.
     */
    public Uri pendingImageUri;
    public ValueCallback<Uri[]> filePathCallback;
    public JsContext jsContext;

    /**
     * Throws UninitializedPropertyAccessException when jsContext was never set; a missing or
     * collected activity makes the call a silent no-op.
     */
    public final void scanMediaFile() {
        JsContext context = this.jsContext;
        if (context == null) {
            Intrinsics.throwUninitializedPropertyAccessException("jsContext");
        }
        WeakReference<Activity> activityRef = context.activityRef;
        if (activityRef != null) {
            Activity activity = activityRef.get();
            if (activity != null) {
                Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                scanIntent.setData(this.pendingImageUri);
                activity.sendBroadcast(scanIntent);
            }
        }
    }

    @Override
    public boolean onShowFileChooser(WebView webView,
                                     ValueCallback<Uri[]> valueCallback,
                                     WebChromeClient.FileChooserParams fileChooserParams) {
        Intrinsics.checkNotNullParameter(webView, "webView");
        Intrinsics.checkNotNullParameter(valueCallback, "valueCallback");
        Intrinsics.checkNotNullParameter(fileChooserParams, "fileChooserParams");
        // Returning true below tells WebView this chooser is handled, so this callback has to be
        // invoked exactly once later; false leaves it to WebView.
        this.filePathCallback = valueCallback;

        // The photo goes to the app's Pictures folder, handed to the camera through the app's
        // FileProvider, as another app may not be given a file URI.
        String dirPath = webView.getContext().getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES)
            + java.io.File.separator;
        // The name is IMG_ followed by the current date and time as yyyyMMdd_HHmmss and then .jpg,
        // so two requests within the same second reuse one file name.
        CharSequence timestamp = DateFormat.format("yyyyMMdd_HHmmss", Calendar.getInstance(Locale.CHINA));
        String fileName = "IMG_" + timestamp + ".jpg";
        String filePath = dirPath + fileName;
        // The authority is the package name plus .FileProvider. It must match a FileProvider the
        // app declares for this path, or getUriForFile throws.
        this.pendingImageUri = FileProvider.getUriForFile(webView.getContext(), webView.getContext().getPackageName() + ".FileProvider", new java.io.File(filePath));

        Intent takePictureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        takePictureIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, this.pendingImageUri);

        String action = Intent.ACTION_PICK;
        if (fileChooserParams != null) {
            String[] acceptTypes = fileChooserParams.getAcceptTypes();
            Intrinsics.checkNotNullExpressionValue(acceptTypes, "acceptTypes");
            String matched = null;
            for (String type : acceptTypes) {
                if (Intrinsics.areEqual(type, "image/*")) {
                    matched = type;
                    break;
                }
            }
            if (matched == null) {
                action = Intent.ACTION_GET_CONTENT;
            }
        }
        Intent pickIntent = new Intent(action, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        String chooserTitle = "Image Chooser";
        Intent chooser = Intent.createChooser(pickIntent, chooserTitle);
        // Adding the camera intent as an initial intent makes it appear alongside the picker apps
        // in the same chooser.
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{takePictureIntent});

        JsContext context = this.jsContext;
        if (context == null) {
            Intrinsics.throwUninitializedPropertyAccessException("jsContext");
        }
        WeakReference<Activity> activityRef = context.activityRef;
        if (activityRef != null) {
            Activity activity = activityRef.get();
            if (activity != null) {
                // Request code 1001 identifies this chooser's result. If the activity is gone
                // nothing starts, and the request goes back to WebView.
                ActivityCompat.startActivityForResult(activity, chooser, 1001, null);
                return true;
            }
        }
        // Clearing the stored callback on the false path keeps a callback that WebView now handles
        // itself from being answered here later.
        this.filePathCallback = null;
        return false;
    }
}
