/*
 * Exercises GoogleBillingWrapper against the billing client the tests run with, reading each
 * answer as the last engine event under the name the caller passed. Calls that reach the client
 * answer after the main looper runs, while argument checks and an already-ready connection answer
 * at once. The store helper calls members of BillingClient by reflection to lose the service or
 * make the next purchase paid, and the tests use it to reach the disconnected and paid paths.
 */
package com.valdanix.google.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;

import org.cocos2dx.lib.EngineEvents;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoogleBillingWrapperTest {

    @Before
    public void launch() {
        // The wrapper needs a live BaseActivity; endConnection drops any connection a previous
        // test left, so startConnection starts fresh.
        Robolectric.buildActivity(org.cocos2dx.javascript.wrapper.BaseActivity.class).setup();
        GoogleBillingWrapper.endConnection();
    }

    /**
     * Runs what the client posted to the main looper, then reads the event it produced.
     */
    private static JSONObject answer(String event) {
        shadowOf(Looper.getMainLooper()).idle();
        return EngineEvents.last(event);
    }

    /** The test's own call to the store stand-in, whose test-only members no script can reach. */
    private static void store(String action) throws Exception {
        // Looks up a declared static method by name and calls it with no arguments, opening access
        // first since it need not be public.
        java.lang.reflect.Method method = BillingClient.class.getDeclaredMethod(action);
        method.setAccessible(true);
        method.invoke(null);
    }

    private static void connect() throws Exception {
        GoogleBillingWrapper.startConnection("connected");
        assertTrue(answer("connected").getBoolean("success"));
    }

    @Test
    public void startConnectionAnswersOnceReadyAndAtOnceWhenAlreadyReady() throws Exception {
        GoogleBillingWrapper.startConnection("start");
        JSONObject setup = answer("start");
        assertTrue(setup.getBoolean("success"));
        assertEquals(0, setup.getInt("code"));
        assertTrue(GoogleBillingWrapper.isConnectionReady());

        // Already ready: the answer comes at once, without idling, and carries only success.
        GoogleBillingWrapper.startConnection("again");
        assertEquals("{\"success\":true}", EngineEvents.last("again").toString());

        // An empty event name answers false at once.
        GoogleBillingWrapper.startConnection("");
        assertFalse(EngineEvents.last("").getBoolean("success"));
    }

    @Test
    public void aLostServiceAnswersFalse() throws Exception {
        GoogleBillingWrapper.startConnection("lost");
        // Losing the service right after startConnection answers false on the same event and
        // leaves the connection not ready.
        store("loseService");
        assertEquals("{\"success\":false}", answer("lost").toString());
        assertFalse(GoogleBillingWrapper.isConnectionReady());
    }

    @Test
    public void querySkusGivesTheDetailsOfEachProduct() throws Exception {
        connect();
        // A number such as 42 is turned into a string; each id gives one entry, in the order
        // asked.
        GoogleBillingWrapper.querySkus("skus", "{\"skuType\":\"inapp\",\"productIds\":[\"gems_100\",42]}");
        JSONObject skus = answer("skus");
        assertEquals(0, skus.getInt("code"));
        assertEquals("gems_100", skus.getJSONArray("skus").getJSONObject(0).getString("productId"));
        assertEquals("inapp", skus.getJSONArray("skus").getJSONObject(0).getString("type"));
        assertEquals("42", skus.getJSONArray("skus").getJSONObject(1).getString("productId"));
    }

    @Test
    public void badArgumentsAnswerCode6() throws Exception {
        connect();
        // Missing skuType, missing productIds, an empty list and text that isn't JSON each answer
        // exactly code 6.
        String[] bad = {"{\"productIds\":[\"a\"]}", "{\"skuType\":\"inapp\"}", "{\"skuType\":\"inapp\",\"productIds\":[]}", "not json"};
        for (String args : bad) {
            GoogleBillingWrapper.querySkus("bad", args);
            assertEquals(args, "{\"code\":6}", EngineEvents.last("bad").toString());
        }
        // An empty event name, purchases queried with no skuType and a consume with an empty token
        // add one code-6 event each, three in all.
        int before = EngineEvents.count();
        GoogleBillingWrapper.querySkus("", "{\"skuType\":\"inapp\",\"productIds\":[\"a\"]}");
        assertEquals(6, EngineEvents.last("").getInt("code"));
        GoogleBillingWrapper.queryPurchases("badPurchases", "{}");
        assertEquals(6, EngineEvents.last("badPurchases").getInt("code"));
        GoogleBillingWrapper.consume("badConsume", "{\"purchaseToken\":\"\"}");
        assertEquals(6, EngineEvents.last("badConsume").getInt("code"));
        assertEquals(before + 3, EngineEvents.count());
    }

    @Test
    public void theStoreAnswersUnpaidUnlessATestPaysAndAPaidPurchaseCanBeConsumed() throws Exception {
        connect();
        GoogleBillingWrapper.launchBillingFlow("{\"sku\":\"never_queried\"}");
        shadowOf(Looper.getMainLooper()).idle();
        // Counted after the unqueried launch has run; querying the sku must then add no purchase
        // update.
        int before = EngineEvents.all("GoogleBillingEvent.OnPurchaseUpdated").size();
        GoogleBillingWrapper.querySkus("skus", "{\"skuType\":\"inapp\",\"productIds\":[\"gems_100\"]}");
        answer("skus");
        assertEquals(before, EngineEvents.all("GoogleBillingEvent.OnPurchaseUpdated").size());

        // Without payNextPurchase the flow answers code 1 with no purchases list, and nothing
        // becomes owned.
        GoogleBillingWrapper.launchBillingFlow("{\"sku\":\"gems_100\"}");
        JSONObject cancelled = answer("GoogleBillingEvent.OnPurchaseUpdated");
        assertEquals(1, cancelled.getInt("code"));
        assertFalse(cancelled.has("purchases"));
        GoogleBillingWrapper.queryPurchases("owned", "{\"skuType\":\"inapp\"}");
        assertEquals(0, answer("owned").getJSONArray("purchases").length());

        // Makes the next flow paid: its token then shows up among the owned purchases.
        store("payNextPurchase");
        GoogleBillingWrapper.launchBillingFlow("{\"sku\":\"gems_100\"}");
        JSONObject paid = answer("GoogleBillingEvent.OnPurchaseUpdated");
        assertEquals(0, paid.getInt("code"));
        String token = paid.getJSONArray("purchases").getJSONObject(0).getString("purchaseToken");
        GoogleBillingWrapper.queryPurchases("owned", "{\"skuType\":\"inapp\"}");
        assertEquals(token, answer("owned").getJSONArray("purchases").getJSONObject(0).getString("purchaseToken"));

        GoogleBillingWrapper.consume("consumed", "{\"purchaseToken\":\"" + token + "\"}");
        assertEquals(0, answer("consumed").getInt("code"));
        // Consuming the same token again answers 8, and the purchase is no longer owned.
        GoogleBillingWrapper.consume("consumed", "{\"purchaseToken\":\"" + token + "\"}");
        assertEquals(8, answer("consumed").getInt("code"));
        GoogleBillingWrapper.queryPurchases("owned", "{\"skuType\":\"inapp\"}");
        assertEquals(0, answer("owned").getJSONArray("purchases").length());
    }

    @Test
    public void aClientThatIsNotReadyAnswersServiceDisconnected() throws Exception {
        connect();
        // Once the service is lost, querySkus and consume answer -1 instead of reaching the store.
        store("loseService");
        shadowOf(Looper.getMainLooper()).idle();
        GoogleBillingWrapper.querySkus("skus", "{\"skuType\":\"subs\",\"productIds\":[\"vip\"]}");
        assertEquals(-1, answer("skus").getInt("code"));
        GoogleBillingWrapper.consume("consume", "{\"purchaseToken\":\"t\"}");
        assertEquals(-1, answer("consume").getInt("code"));
    }
}
