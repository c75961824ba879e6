package com.altavio.iPay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.altavio.data.LSCustomerData;
import com.altavio.data.LSPlatformData;

import mm.purchasesdk.Purchase;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * A game's calls into LSPlatform on the main thread, answered through its callback once the main
 * looper runs. LSbridge is a singleton bound to the main looper of the first test, which stays the
 * same for all tests of this class. The payment bridge runs in a game's app, so a plain
 * Application stands in for the manifest's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LSPlatformTest {

    /** The game's callback: records every answer. */
    private static class Recorder implements LSDispatcherCallback {
        final List<String> results = new ArrayList<String>();

        @Override
        public void onFinish(String result) {
            results.add(result);
        }
    }

    private Activity activity;

    @Before
    public void setUp() {
        Purchase.payForTest(false);
        LSPlatformData.platformStatus = 0;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        Purchase.payForTest(false);
    }

    private static void runMainLooper() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void initPlatform() {
        Recorder init = new Recorder();
        LSPlatform.init(activity, false, init);
        runMainLooper();
        assertEquals(1, init.results.size());
    }

    private static Intent payIntent(String goodId, int total) {
        Intent intent = new Intent("Pay");
        intent.putExtra("goodID", goodId);
        intent.putExtra("total", total);
        intent.putExtra("PAY_UID", "user7");
        intent.putExtra("PRODUCTID", "prod3");
        intent.putExtra("CHANNELID", "ch9");
        return intent;
    }

    private static JSONObject only(Recorder recorder) throws Exception {
        assertEquals(recorder.results.toString(), 1, recorder.results.size());
        return new JSONObject(recorder.results.get(0));
    }

    @Test
    public void initAnswersOnceTheMainLooperRuns() throws Exception {
        Recorder callback = new Recorder();

        LSPlatform.init(activity, true, callback);

        assertSame(activity, LSCustomerData.getInstance().getActivity());
        assertTrue(LSCustomerData.getInstance().isLandScape());
        assertEquals(1, LSPlatformData.platformStatus);
        assertTrue("answered before the looper ran", callback.results.isEmpty());

        runMainLooper();

        JSONObject answer = only(callback);
        assertEquals(3, answer.length());
        assertEquals(1000, answer.getInt("node"));
        assertEquals(0, answer.getInt("status"));
        assertEquals(0, answer.getInt("state"));
    }

    @Test
    public void payIsAnsweredUnpaidByTheStandIn() throws Exception {
        initPlatform();

        Recorder executed = new Recorder();
        LSPlatform.execute(activity, payIntent("1", 100), executed);
        runMainLooper();

        Recorder invoked = new Recorder();
        LSPlatform.invokeActivity(activity, payIntent("2", 500), invoked);
        runMainLooper();

        for (Recorder callback : new Recorder[] {executed, invoked}) {
            JSONObject answer = only(callback);
            assertEquals(5, answer.length());
            assertEquals(2002, answer.getInt("node"));
            assertEquals(1, answer.getInt("status"));
            assertEquals("0", answer.getString("order"));
            assertEquals(0, answer.getInt("money"));
            assertEquals(0, answer.getInt("state"));
        }
    }

    @Test
    public void payIsAnsweredPaidOnceTheTestMakesTheStandInPay() throws Exception {
        initPlatform();
        Purchase.payForTest(true);

        Recorder first = new Recorder();
        LSPlatform.execute(activity, payIntent("2", 500), first);
        runMainLooper();

        Recorder second = new Recorder();
        LSPlatform.invokeActivity(activity, payIntent("1", 100), second);
        runMainLooper();

        JSONObject a = only(first);
        assertEquals(2002, a.getInt("node"));
        assertEquals(0, a.getInt("status"));
        assertEquals(500, a.getInt("money"));
        assertEquals(0, a.getInt("state"));
        String orderA = a.getString("order");
        assertFalse(orderA.isEmpty());
        assertNotEquals("0", orderA);

        JSONObject b = only(second);
        assertEquals(0, b.getInt("status"));
        assertEquals(100, b.getInt("money"));
        // each order gets its own trade id from the billing SDK
        assertNotEquals(orderA, b.getString("order"));
        assertNotEquals("0", b.getString("order"));
    }

    @Test
    public void destroySetsTheStatusAndAnswersNothing() throws Exception {
        Recorder init = new Recorder();
        LSPlatform.init(activity, false, init);
        runMainLooper();

        LSPlatform.destroy(activity);

        assertEquals(2, LSPlatformData.platformStatus);
        runMainLooper();
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
        assertEquals(1, init.results.size());
    }
}
