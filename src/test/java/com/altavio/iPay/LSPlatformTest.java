/*
 * Checks LSPlatform's init, pay and destroy entry points under Robolectric by comparing the JSON
 * strings handed to recording callbacks. setUp calls init with a new activity and its own
 * recorder. Each test then idles the main looper so that answers queued on it are delivered. The
 * pay helper builds one fixed "Pay" intent, sends it through either execute or invokeActivity, and
 * requires exactly one answer. Purchase.payForTest decides whether a payment succeeds, and
 * tearDown sets it back to false so one test's setting never carries into the next.
 */
package com.altavio.iPay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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

import java.util.ArrayList;
import java.util.List;

/** A game's calls into LSPlatform on the main thread, answered once the main looper runs. */
@RunWith(RobolectricTestRunner.class)
public class LSPlatformTest {

    /** The game's callback: records every answer. */
    private static class Recorder implements LSDispatcherCallback {
        /**
         * Answers are kept in arrival order, and the tests read the first one.
         */
        final List<String> results = new ArrayList<String>();

        @Override
        public void onFinish(String result) {
            results.add(result);
        }
    }

    private Activity activity;
    private final Recorder init = new Recorder();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The second argument is the flag that initAnswersOnceTheMainLooperRuns reads back through
        // isLandScape.
        LSPlatform.init(activity, true, init);
    }

    @After
    public void tearDown() {
        // Purchase.payForTest is static state, so it is reset after every test, including tests
        // that never change it.
        Purchase.payForTest(false);
    }

    private static void runMainLooper() {
        // Runs every task already posted to the main looper before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONObject pay(boolean execute) throws Exception {
        Intent intent = new Intent("Pay");
        intent.putExtra("goodID", "2");
        intent.putExtra("total", 500);
        intent.putExtra("PAY_UID", "user7");
        intent.putExtra("PRODUCTID", "prod3");
        intent.putExtra("CHANNELID", "ch9");
        Recorder callback = new Recorder();
        // Delivers whatever init queued first, so the looper pass after the call can only carry
        // this payment's answer.
        runMainLooper();
        if (execute) {
            LSPlatform.execute(activity, intent, callback);
        } else {
            LSPlatform.invokeActivity(activity, intent, callback);
        }
        runMainLooper();
        // A payment must be answered exactly once. A missing answer or a second one fails here.
        assertEquals(1, callback.results.size());
        return new JSONObject(callback.results.get(0));
    }

    @Test
    public void initAnswersOnceTheMainLooperRuns() throws Exception {
        assertSame(activity, LSCustomerData.getInstance().getActivity());
        assertTrue(LSCustomerData.getInstance().isLandScape());
        assertTrue("answered before the looper ran", init.results.isEmpty());
        runMainLooper();
        // After one looper pass, init gives node 1000 with status 0 and state 0.
        assertEquals("{\"node\":1000,\"status\":0,\"state\":0}", init.results.get(0));
    }

    @Test
    public void payIsAnsweredUnpaidByTheStandIn() throws Exception {
        // An unpaid answer has node 2002, status 1, order "0" and money 0. The test also requires
        // execute and invokeActivity to produce the identical string.
        String unpaid = "{\"node\":2002,\"status\":1,\"order\":\"0\",\"money\":0,\"state\":0}";
        assertEquals(unpaid, pay(true).toString());
        assertEquals(unpaid, pay(false).toString());
    }

    @Test
    public void payIsAnsweredPaidOnceTheTestMakesTheStandInPay() throws Exception {
        Purchase.payForTest(true);
        JSONObject answer = pay(true);
        // A paid answer has status 0 and money equal to the intent's total of 500. Its order is
        // not "0", and two payments get different orders.
        assertEquals(0, answer.getInt("status"));
        assertEquals(500, answer.getInt("money"));
        assertNotEquals("0", answer.getString("order"));
        assertNotEquals(answer.getString("order"), pay(false).getString("order"));
    }

    @Test
    public void destroySetsTheStatusAndAnswersNothing() throws Exception {
        // Drains init's answer before destroy, so the count checked afterwards covers only what
        // destroy adds.
        runMainLooper();
        LSPlatform.destroy(activity);
        // destroy sets platformStatus to 2 before any looper pass.
        assertEquals(2, LSPlatformData.platformStatus);
        runMainLooper();
        // init's recorder still holds only its own answer, which shows that destroy posts nothing
        // to it.
        assertEquals(1, init.results.size());
    }
}
