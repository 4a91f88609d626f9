/*
 * Checks an analytics bridge against recording versions of AppMeasurementSdk and AppEventsLogger,
 * each of which keeps the events it received as strings in arrival order. Events reach it through
 * AnalysisWrapper, FacebookAnalysisWrapper and Analytics.get(). Because the recorders keep state
 * across calls, the helpers read the newest entry, and the filtering test compares list sizes
 * taken before and after its calls.
 */
package analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.cocos.game.analysis.AnalysisWrapper;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.measurement.api.AppMeasurementSdk;
import com.google.firebase.FirebaseApp;
import com.valdanix.facebook.FacebookAnalysisWrapper;

import java.util.List;

import org.cocos2dx.javascript.wrapper.BaseApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /**
     * All-null arguments are enough here, because the test only reads the recorded event strings
     * from the returned instance.
     */
    private static List<String> measured() {
        return AppMeasurementSdk.getInstance(null, null, null, null, null).events();
    }

    /**
     * Needs a non-empty list; on an empty one get(-1) throws IndexOutOfBoundsException.
     */
    private static String last(List<String> events) {
        return events.get(events.size() - 1);
    }

    @Test
    public void analysisWrapperReportsToAnalyticsAndFacebook() {
        // The JSON string is spread into separate parameters, so the recorded event carries
        // hero=ann and level=3 after the "app:" origin prefix.
        AnalysisWrapper.logEvent("level_up", "{\"level\":3,\"hero\":\"ann\"}");
        String event = last(measured());
        assertTrue(event, event.startsWith("app:level_up ") && event.contains("hero=ann") && event.contains("level=3"));
        assertTrue(last(AppEventsLogger.newLogger(BaseApplication.Instance).events()).startsWith("level_up Bundle["));

        AnalysisWrapper.logEvent("tutorial_done");
        assertTrue(last(measured()).startsWith("app:tutorial_done "));
        // With no parameters, the Facebook recorder stores the bare event name, with no Bundle
        // text.
        assertEquals("tutorial_done", last(AppEventsLogger.newLogger(BaseApplication.Instance).events()));

        Bundle params = new Bundle();
        params.putInt("coins", 5);
        AnalysisWrapper.logEvent("shop", params);
        assertTrue(last(measured()).contains("coins=5"));
        assertEquals("shop Bundle[{coins=5}]", last(AppEventsLogger.newLogger(BaseApplication.Instance).events()));
    }

    @Test
    public void facebookEventParamsComeFromJson() {
        FacebookAnalysisWrapper.logEvent("purchase", "{\"value\":2.5,\"paid\":true,\"item\":{\"id\":1}}");
        String event = last(AppEventsLogger.newLogger(BaseApplication.Instance).events());
        // Scalars keep their types, while a nested object is passed on as its JSON text.
        assertTrue(event, event.contains("value=2.5") && event.contains("paid=true") && event.contains("item={\"id\":1}"));
        FacebookAnalysisWrapper.logEvent("broken", "not json");
        // Params that are not valid JSON still log the event, with an empty Bundle.
        assertEquals("broken Bundle[{}]", last(AppEventsLogger.newLogger(BaseApplication.Instance).events()));
    }

    @Test
    public void rejectedOriginsAndNamesAreDroppedAndCollectionCanBeSwitchedOff() {
        Analytics bridge = Analytics.get();
        int before = measured().size();
        // Each of these four origin and name pairs must be dropped, so the measured count stays at
        // its earlier value.
        bridge.logEvent("ads", "click", null);
        bridge.logEvent("app", "firebase_open", null);
        bridge.logEvent("app", "9lives", null);
        bridge.logEvent("fcm", "install_app", null);
        assertEquals(before, measured().size());
        // The google_-prefixed property is dropped, so only tier is stored and the count is 1.
        bridge.setUserProperty("app", "google_x", "v");
        bridge.setUserProperty("app", "tier", "gold");
        assertEquals(1, AppMeasurementSdk.getInstance(null, null, null, null, null).userProperties().size());

        FirebaseApp app = FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        // With default data collection off, even an accepted fcm event is discarded; turning it
        // back on lets exactly one through.
        app.setDataCollectionDefaultEnabled(false);
        bridge.logEvent("fcm", "notification_open", null);
        assertEquals(before, measured().size());
        app.setDataCollectionDefaultEnabled(true);
        bridge.logEvent("fcm", "notification_open", null);
        assertEquals(before + 1, measured().size());
    }
}
