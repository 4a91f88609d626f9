/*
 * Starts the app under Robolectric as Android would: it finds the manifest's launcher activity,
 * runs a script one line at a time, and prints how the app reacts. After each action, idle() runs
 * the queued main-thread work and report() drains the activities the app started. Those answers
 * are filed by request code in pendingResults or pendingPermissions, and page activities are added
 * to activities, so later "result" and "permissions" lines can answer them and later page actions
 * can find them. Because of this shared state, the order of lines matters: "send" and "finish"
 * need an earlier open, share or debugshare. "loaded", "page" and "chooser" need an open page, and
 * an answer needs its request to have been reported first.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.lorvetor.jsbridge.JsKit;
import com.lorvetor.jsbridge.R;
import com.lorvetor.jsbridge.config.JsBridgeConfig;
import com.lorvetor.jsbridge.config.JsRemoteConfig;
import com.lorvetor.jsbridge.sharepopup.ShareScene;
import com.lorvetor.jsbridge.view.JSWebView;
import com.lorvetor.jsbridge.view.JSWebViewActivity;

import app.jsbridge.WebViewContainer;

import bundle.BundleUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jsbridge.backend.JsBridgeBackend;

import kotlin.Unit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;

/**
 * The app's start: launches the app as Android does (its Application, then the launcher activity
 * of the manifest) and performs the host actions of a script, one a line, printing what the app
 * does in return. Run with: mvn -q test -Dtest=AppStart -Dscript=FILE (see README).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppStart.MediaStoreImages.class)
public class AppStart {
    /**
     * All output goes here, each script line echoed with "> " before it.
     */
    private final PrintStream out;
    private final Activity launcher;
    /**
     * Begins with the launcher, then gains each JSWebViewActivity as report() builds it; entries
     * are never removed, and front() skips the ones that are finishing.
     */
    private final List<Activity> activities = new ArrayList<>();
    /**
     * Maps a request code to {asking activity, started intent}; a request with the same code
     * replaces the older one, and an answer removes its entry.
     */
    private final Map<Integer, Object[]> pendingResults = new HashMap<>();
    private final Map<Integer, Object[]> pendingPermissions = new HashMap<>();
    /**
     * The last script seen per web view, so that report() prints a script only when it differs
     * from the one before; the same script evaluated twice in a row is printed once.
     */
    private final Map<WebView, String> scriptsSeen = new HashMap<>();
    /**
     * The builder made by the latest newPage, used by "send" and "finish".
     */
    private JsKit.Builder page;
    private JsBridgeBackend backend;

    /**
     * JUnit needs this public no-argument constructor; it prints to standard output.
     */
    public AppStart() {
        this(System.out);
    }

    AppStart(PrintStream out) {
        this.out = out;
        ShadowBitmapFactory.setAllowInvalidImageData(false); // undecodable data is no picture, as on a device
        if (Boolean.getBoolean("debug")) { // a debug build, as its ApplicationInfo says
            RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        }
        // Limiting the launcher intent to the app's own package resolves the manifest's launcher
        // activity; when there is none, found.get(0) throws.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(found.get(0).activityInfo.name);
            // setup() takes the activity through create, start and resume to visible, and
            // Robolectric has already created the Application by this point.
            launcher = Robolectric.buildActivity(cls, main).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        activities.add(launcher);
        out.println("started " + RuntimeEnvironment.getApplication().getClass().getName() + " and " + launcher.getClass().getName());
    }

    @Test
    public void run() throws Exception {
        String script = System.getProperty("script");
        if (script == null) {
            throw new IllegalArgumentException("give the script file: -Dscript=FILE");
        }
        // Lines run in file order and the first one that throws ends the run; the finally block
        // still stops the backend if it was started.
        try {
            for (String line : Files.readAllLines(new File(script).toPath(), StandardCharsets.UTF_8)) {
                perform(line);
            }
        } finally {
            if (backend != null) {
                backend.stop();
            }
        }
    }

    /** Performs one line of a script and prints what the app did in return. */
    void perform(String line) throws Exception {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        out.println("> " + line);
        // The first space separates the verb from the rest: "send hi there 5" gives the verb
        // "send" and the rest "hi there 5", and a verb with no rest gets "".
        String[] words = line.split(" ", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "call": call(rest); break;
            case "result": result(rest); break;
            case "permissions": permissions(rest); break;
            case "service": service(rest); break;
            case "open": open(rest); break;
            case "share": {
                // A scene is chosen by matching the rest against each scene id; when no id
                // matches, null is passed to startShareView.
                ShareScene scene = null;
                for (ShareScene s : ShareScene.values()) {
                    if (s.getId().equals(rest)) {
                        scene = s;
                    }
                }
                out.println("startShareView: " + newPage("").startShareView(scene));
                break;
            }
            // The rest serves both as the page url and as the debugShareView argument.
            case "debugshare": out.println("debugShareView: " + newPage(rest).debugShareView(rest)); break;
            case "send": {
                // The last space separates the data from the numeric code: "hi there 5" sends "hi
                // there" with code 5. A rest with no space fails in substring, and no earlier page
                // fails on the null builder.
                int last = rest.lastIndexOf(' ');
                page.sendDataToWeb(rest.substring(0, last), Integer.parseInt(rest.substring(last + 1)));
                break;
            }
            case "finish": page.finishWebView(); break;
            case "loaded": {
                JSWebView web = webView();
                // Calls the page's WebViewClient directly with the last url it loaded, as if that
                // load had just finished.
                shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
                break;
            }
            case "page": {
                // The first word is the function, the last word is the code, and everything in
                // between is the data: "f {\"a\": 1} 7" calls f with {"a": 1} and 7, so at least
                // two spaces are needed.
                int first = rest.indexOf(' ');
                int last = rest.lastIndexOf(' ');
                webView().jsContext.handler.callAppFunc(rest.substring(0, first), rest.substring(first + 1, last),
                        Integer.parseInt(rest.substring(last + 1)));
                break;
            }
            case "chooser": chooser(rest.isEmpty() ? new String[0] : rest.split(" ")); break;
            case "idle": idle(1000); break;
            default: throw new IllegalArgumentException("unknown action: " + line);
        }
        // Each action is followed by 100 ms of idling, so whatever it set off is printed under
        // that action's line.
        idle(100);
    }

    /** call Class.method [args]: a static call as the game's script makes it through the engine. */
    private void call(String rest) throws Exception {
        String[] parts = rest.split(" ", 2);
        String target = parts[0];
        // Arguments are a JSON array, for example call com.x.Foo.bar ["a", 2]; leaving it out
        // means no arguments.
        JSONArray args = new JSONArray(parts.length > 1 ? parts[1] : "[]");
        // The class name is everything before the last dot and the method name everything after
        // it.
        Class<?> cls = Class.forName(target.substring(0, target.lastIndexOf('.')));
        String name = target.substring(target.lastIndexOf('.') + 1);
        // The first public method in getMethods order whose name, parameter count and types fit is
        // chosen; that order is not specified, so overloads with the same count are ambiguous.
        for (Method method : cls.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length() && scriptCallable(method)) {
                Class<?>[] types = method.getParameterTypes();
                Object[] values = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    // A Context parameter gets the launcher but still uses up its slot, so the
                    // array needs a placeholder there: m(Context, String) is called with [null,
                    // "x"]. JSON null becomes a null String.
                    values[i] = types[i] == int.class ? args.getInt(i) : types[i] == long.class ? args.getLong(i)
                            : types[i] == boolean.class ? args.getBoolean(i) : types[i] == double.class ? args.getDouble(i)
                            : Context.class.isAssignableFrom(types[i]) ? launcher : args.isNull(i) ? null : args.getString(i);
                }
                // It is invoked with no receiver, so only static methods work; an instance method
                // throws.
                Object returned = method.invoke(null, values);
                if (method.getReturnType() != void.class) {
                    out.println("returned: " + returned);
                }
                return;
            }
        }
        throw new IllegalArgumentException("no static " + name + " with " + args.length() + " arguments in " + cls.getName());
    }

    /** Whether a script can call it: String, int, long, boolean and double parameters (and a Context). */
    private static boolean scriptCallable(Method method) {
        // Any other parameter type rules the method out, because no JSON value can be converted
        // into it.
        for (Class<?> type : method.getParameterTypes()) {
            if (type != String.class && type != int.class && type != long.class && type != boolean.class
                    && type != double.class && !Context.class.isAssignableFrom(type)) {
                return false;
            }
        }
        return true;
    }

    /** result requestCode resultCode [json]: Android answering the activity that asked. */
    private void result(String rest) throws Exception {
        String[] parts = rest.split(" ", 3);
        // Removing the entry means each request can be answered only once.
        Object[] asked = pendingResults.remove(Integer.parseInt(parts[0]));
        if (asked == null) {
            throw new IllegalArgumentException("no activity asked for a result with code " + parts[0]);
        }
        // Without JSON the activity gets a null data intent, which is what a cancelled screen
        // usually returns.
        Intent data = null;
        if (parts.length > 2) {
            JSONObject json = new JSONObject(parts[2]);
            data = new Intent();
            if (json.has("data")) {
                data.setData(Uri.parse(json.getString("data")));
            }
            JSONObject extras = json.optJSONObject("extras");
            if (extras != null) {
                // Extras go through BundleUtils, so numbers and booleans keep their types in the
                // intent.
                data.putExtras(BundleUtils.toBundle(extras.toString()));
            }
            if (json.has("output")) {
                // The picture is written before the result is delivered, so the app's
                // onActivityResult finds it already at the output uri.
                writeOutput((Intent) asked[1], Files.readAllBytes(new File(json.getString("output")).toPath()));
            }
        }
        // The asking intent is passed back, which lets Robolectric match the answer to the
        // original request and call that activity's onActivityResult.
        shadowOf((Activity) asked[0]).receiveResult((Intent) asked[1], Integer.parseInt(parts[1]), data);
    }

    /**
     * A camera or crop screen's picture, written where the asking intent's EXTRA_OUTPUT points: a
     * file or the app's FileProvider through the resolver; a MediaStore row keeps it for reading.
     */
    private void writeOutput(Intent asked, byte[] picture) throws IOException {
        // Only intents that name an EXTRA_OUTPUT, as camera and crop intents do, can take an
        // output file.
        Uri target = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (target == null) {
            throw new IllegalArgumentException("the asking intent names no output: " + asked.toUri(0));
        }
        ContentResolver resolver = launcher.getContentResolver();
        // A MediaStore uri is not written through an output stream; the bytes are registered for
        // reading instead, and MediaStoreImages.getBitmap reads them back from there.
        if (MediaStore.AUTHORITY.equals(target.getAuthority())) {
            shadowOf(resolver).registerInputStream(target, new ByteArrayInputStream(picture));
        } else {
            try (OutputStream to = resolver.openOutputStream(target)) {
                to.write(picture);
            }
        }
        out.println("output written to " + target);
    }

    /** MediaStore's picture of a row, read from what was written to it (Robolectric's is a blank one). */
    @Implements(MediaStore.Images.Media.class)
    public static class MediaStoreImages {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    /** permissions requestCode granted|denied: Android answering the permission request, through its intent. */
    private void permissions(String rest) {
        // Any word other than "granted" counts as denied, and every name in the request gets the
        // same answer.
        String[] parts = rest.split(" ");
        Object[] asked = pendingPermissions.remove(Integer.parseInt(parts[0]));
        if (asked == null) {
            throw new IllegalArgumentException("no permission request with code " + parts[0]);
        }
        Intent request = (Intent) asked[1];
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        boolean granted = parts[1].equals("granted");
        for (int i = 0; i < names.length; i++) {
            results[i] = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // Granting changes the app's permission state, so later checkSelfPermission calls return
        // granted; a denial leaves any earlier grant in place.
        if (granted) {
            shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(names);
        }
        // The answer carries the names and one result per name in the extras Android uses for a
        // permission reply, and is delivered against the request intent.
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf((Activity) asked[0]).receiveResult(request, Activity.RESULT_OK, answer);
    }

    /** service class action [json]: Android starting that service of the manifest (create, then onStartCommand). */
    @SuppressWarnings("unchecked")
    private void service(String rest) throws Exception {
        String[] parts = rest.split(" ", 3);
        // "service com.x.Svc com.x.ACTION {\"k\": 1}" becomes an intent with that action and that
        // explicit class, with the JSON fields added as extras.
        Intent intent = new Intent(parts[1]).setClassName(launcher, parts[0]);
        if (parts.length > 2) {
            intent.putExtras(BundleUtils.toBundle(parts[2]));
        }
        // A service the manifest does not declare is rejected here instead of being built anyway.
        if (launcher.getPackageManager().resolveService(intent, 0) == null) {
            throw new IllegalArgumentException("no service " + parts[0] + " in the manifest");
        }
        // onCreate runs before onStartCommand, which gets flags 0 and start id 1.
        Robolectric.buildService((Class<? extends Service>) Class.forName(parts[0]), intent).create().startCommand(0, 1);
    }

    /** JsKit.init with the share hosts of the -D settings (or of the backend stand-in). */
    private JsKit.Builder newPage(String url) throws Exception {
        // The backend is started once, on the first page, and only when -Dbackend gives a folder;
        // its port and scene list come from -DbackendPort and -DsceneList.
        if (backend == null && System.getProperty("backend") != null) {
            backend = new JsBridgeBackend(Integer.getInteger("backendPort", 0), new File(System.getProperty("backend")),
                    System.getProperty("sceneList", "[]")).start();
            out.println("backend at " + backend.url());
        }
        // Without a backend, every host defaults to null unless a -D setting gives one; with a
        // backend, the settings still take precedence over its url.
        String base = backend == null ? null : backend.url();
        JsRemoteConfig.Builder remote = new JsRemoteConfig.Builder();
        remote.setShareHost(System.getProperty("shareHost", base));
        remote.setShareConfigHost(System.getProperty("shareConfigHost", base));
        remote.setResFetchUrl(System.getProperty("resFetchUrl", base == null ? null : base + "/resinfo.json"));
        remote.setAesKey(System.getProperty("aesKey", base == null ? null : JsBridgeBackend.AES_KEY));
        // JsKit is initialised again on every new page, with the debug flag taken from -Ddebug.
        JsKit.INSTANCE.init(new JsBridgeConfig.Builder(launcher.getApplication(), Boolean.getBoolean("debug")).build(), remote.build());
        // Callbacks are printed as code and message; the lambda returns Unit because the listener
        // is a Kotlin function type.
        page = new JsKit.Builder(launcher, url).setJsBridgeName("JsBridge").setCallBackListener((code, msg) -> {
            out.println("callback: " + code + " " + msg);
            return Unit.INSTANCE;
        });
        return page;
    }

    /** open url [translucent] [fullscreen] */
    private void open(String rest) throws Exception {
        String[] parts = rest.split(" ");
        JsKit.Builder builder = newPage(parts[0]);
        // Words after the url turn on translucent or fullscreen, and any other word is ignored.
        for (int i = 1; i < parts.length; i++) {
            if (parts[i].equals("translucent")) {
                builder.setIsTranslucent(true);
            } else if (parts[i].equals("fullscreen")) {
                builder.setIsFullScreen(true);
            }
        }
        // The page appears either as a JSWebViewActivity, which report() then builds, or as a
        // WebViewContainer overlay on the launcher, which webView() finds.
        builder.startWebView();
    }

    /** chooser [acceptType...]: the user taps the page's file input; the WebView asks its chrome client. */
    private void chooser(String[] acceptTypes) {
        JSWebView web = webView();
        // Prints whatever the app hands back to the page; a cancelled choice prints null.
        ValueCallback<Uri[]> got = uris -> out.println("page file chooser got: " + (uris == null ? null : Arrays.toString(uris)));
        // Acts like a single-file chooser with no camera capture; the app gets null from
        // createIntent and has to build its own intent.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, got, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return acceptTypes; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        });
    }

    /** The activity in front: the newest page activity that isn't finishing, else the launcher. */
    private Activity front() {
        // Searched from newest to oldest, so the page opened last wins.
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i);
            if (activity instanceof JSWebViewActivity && !activity.isFinishing()) {
                return activity;
            }
        }
        return launcher;
    }

    /** The activity whose last permission request is this one (newest first), else the one in front. */
    private Activity permissionAsker(int requestCode, String[] names) {
        for (int i = activities.size() - 1; i >= 0; i--) {
            ShadowActivity.PermissionsRequest last = shadowOf(activities.get(i)).getLastRequestedPermission();
            // Names must match exactly and in the same order; when no activity's last request
            // matches, the front activity is taken to be the asker.
            if (last != null && last.requestCode == requestCode && Arrays.equals(last.requestedPermissions, names)) {
                return activities.get(i);
            }
        }
        return front();
    }

    /** The web view of the page on top: the newest page activity, or an overlay on the launcher. */
    private JSWebView webView() {
        Activity front = front();
        // A page activity holds its web view under R.id.webView; otherwise the launcher's content
        // is searched for an overlay.
        if (front != launcher) {
            return front.findViewById(R.id.webView);
        }
        android.view.ViewGroup content = launcher.findViewById(android.R.id.content);
        // The topmost overlay, the last child, wins, and its first child is taken to be the page's
        // web view.
        for (int i = content.getChildCount() - 1; i >= 0; i--) {
            if (content.getChildAt(i) instanceof WebViewContainer) {
                return (JSWebView) ((WebViewContainer) content.getChildAt(i)).getChildAt(0);
            }
        }
        throw new IllegalStateException("no page is open");
    }

    /** Lets queued main-thread and background work run, then prints what the app did. */
    private void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Runs at least once even for 0 ms; each pass runs the main looper's queued tasks,
        // reports, then sleeps 20 ms so background threads can post their work, about five passes
        // for 100 ms.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            report();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    private void report() {
        // every start of the whole app is in one list, a plain one with request code -1; each is filed
        // under the activity that asked
        for (ShadowActivity.IntentForResult asked; (asked = shadowOf(launcher).getNextStartedActivityForResult()) != null; ) {
            Intent started = asked.intent;
            // Permission requests are stored for a later "permissions" line and not printed as
            // intents.
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) {
                String[] names = started.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                out.println("permissions asked " + asked.requestCode + ": " + String.join(",", names));
                pendingPermissions.put(asked.requestCode, new Object[]{permissionAsker(asked.requestCode, names), started});
                continue;
            }
            Intent inner = started.getParcelableExtra(Intent.EXTRA_INTENT); // a chooser's choice
            // A chooser intent is shown together with the intent it offers, for example a picker
            // inside a chooser.
            String shown = started.toUri(0) + (inner == null ? "" : " choosing " + inner.toUri(0));
            if (asked.requestCode < 0) {
                out.println("intent: " + shown);
            } else {
                out.println("intent for result " + asked.requestCode + ": " + shown);
                // The activity in front at report time is recorded as the one that asked, and a
                // later "result" answers that activity.
                pendingResults.put(asked.requestCode, new Object[]{front(), started});
            }
            if (started.getComponent() != null && started.getComponent().getClassName().equals(JSWebViewActivity.class.getName())) {
                // A started page activity is built for real and added last, so it becomes the
                // front activity for the lines that follow.
                activities.add(Robolectric.buildActivity(JSWebViewActivity.class, started).setup().get());
            }
        }
        for (Activity activity : activities) {
            WebView web = activity instanceof JSWebViewActivity ? activity.findViewById(R.id.webView) : null;
            if (web != null) {
                String js = shadowOf(web).getLastEvaluatedJavascript();
                // put returns the previous script, so a script is printed only when it differs
                // from the last one seen for that web view.
                if (js != null && !js.equals(scriptsSeen.put(web, js))) {
                    out.println("page script: " + js);
                }
            }
        }
        // Overlay pages on the launcher are scanned the same way as page activities.
        android.view.ViewGroup content = launcher.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof WebViewContainer) {
                WebView web = (WebView) ((WebViewContainer) content.getChildAt(i)).getChildAt(0);
                String js = web == null ? null : shadowOf(web).getLastEvaluatedJavascript();
                if (js != null && !js.equals(scriptsSeen.put(web, js))) {
                    out.println("page script: " + js);
                }
            }
        }
    }
}
