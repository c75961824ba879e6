/*
 * Tests LogreportHandler, the service that posts stored crash records to the report URL and stops
 * returning a record from queryRecords once the server answers "result: OK". broadcast acts the
 * way the host does: it sends the intent, lets the manifest receiver start the service, then
 * builds that service and calls onStart. LocalServer plays the report server. next, unsentBecomes
 * and idleBecomes poll because posting runs off the test thread, and crashLog extracts the Base64
 * CrashLog value from a posted body. A record stays stored after any other answer, after a failed
 * report build, or when the server cannot be reached, and a later onStart sends it again.
 */
package valledor.framework.logreport.monitor.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.net.InetAddress;
import java.net.ServerSocket;

import valledor.framework.logreport.monitor.db.CrashDbManager;
import valledor.framework.logreport.monitor.model.CrashRecord;
import valledor.framework.testutil.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class LogreportHandlerTest {

    private static final String CRASH = "saf.framework.logreport.action.SERVICE_MONITOR_CRASH_ERROR";
    private static final String SENDREPORT = "saf.framework.logreport.monitor.handler.ACTION_SENDREPORT";

    private Application app;
    private LogreportHandler service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted so that building the report can read phone state.
        // failedReportBuildLeavesTheRecordForNextTime revokes it through the telephony shadow.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    @Test
    public void crashBroadcastPostsTheCrashAndMarksItSent() throws Exception {
        try (LocalServer server = new LocalServer("result: OK")) {
            // The ERROR extra holds the type, the time and the detail, separated by '-'.
            broadcast(new Intent(CRASH).putExtra("ERROR", "NullPointerException-20240101120000-at Foo.bar"));

            LocalServer.Request post = next(server);
            assertEquals("http://report.example/SAFUpgradeServer/devlog", post.uri);
            // The posted body uses unquoted keys and starts with the head section.
            assertTrue(post.body, post.body.startsWith("DeviceLog={head:{source:client"));
            String crash = crashLog(post.body);
            // The crash log decodes to JSON that holds the three parts split from the extra.
            assertTrue(crash, crash.contains("\"type\":\"NullPointerException\"")
                    && crash.contains("\"time\":\"20240101120000\"")
                    && crash.contains("\"detail\":\"at Foo.bar\""));
            assertTrue(unsentBecomes(0));
        }
    }

    @Test
    public void sendReportSendsEveryStoredRecord() throws Exception {
        store("{\"crash\":1}");
        store("{\"crash\":2}");
        try (LocalServer server = new LocalServer("result: OK")) {
            broadcast(new Intent(SENDREPORT));

            // Each record goes out in its own request, in the order the records were inserted.
            assertEquals("{\"crash\":1}", crashLog(next(server).body));
            assertEquals("{\"crash\":2}", crashLog(next(server).body));
            assertTrue(unsentBecomes(0));
        }
    }

    @Test
    public void otherAnswerLeavesTheRecordForNextTime() throws Exception {
        store("{\"crash\":1}");
        try (LocalServer server = new LocalServer("result: FAIL")) {
            broadcast(new Intent(SENDREPORT));
            assertNotNull(next(server));
            // Waits for the service to go idle, so the record count reflects a finished attempt.
            assertTrue(idleBecomes());
            assertEquals(1, CrashDbManager.getInstance(app).queryRecords().size());

            // The server's answer can be changed while it runs, so the same record can now be
            // accepted.
            server.answer = "result: OK";
            // Restarting the same service instance with a new start id sends whatever is still
            // stored.
            service.onStart(new Intent(SENDREPORT), 2);
            assertEquals("{\"crash\":1}", crashLog(next(server).body));
            assertTrue(unsentBecomes(0));
        }
    }

    @Test
    public void failedReportBuildLeavesTheRecordForNextTime() throws Exception {
        store("{\"crash\":1}");
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        try (LocalServer server = new LocalServer("result: OK")) {
            // Without the permission the report cannot be built, so nothing is posted and the
            // record stays.
            phone.setReadPhoneStatePermission(false);
            broadcast(new Intent(SENDREPORT));
            assertNull(server.take(1));

            phone.setReadPhoneStatePermission(true);
            service.onStart(new Intent(SENDREPORT), 2);
            assertEquals("{\"crash\":1}", crashLog(next(server).body));
            assertTrue(unsentBecomes(0));
        }
    }

    @Test
    public void malformedExtraStoresAndSendsNothing() throws Exception {
        try (LocalServer server = new LocalServer("result: OK")) {
            // The extra has no '-' separators, so nothing is stored and nothing is posted.
            broadcast(new Intent(CRASH).putExtra("ERROR", "malformed extra"));
            shadowOf(Looper.getMainLooper()).idle();

            assertNull(server.take(1));
            assertEquals(0, CrashDbManager.getInstance(app).queryRecords().size());
        }
    }

    @Test
    public void unreachableServerIsTriedOnce() throws Exception {
        store("{\"crash\":1}");
        int port;
        // Binds a loopback port and closes it at once. The proxy is then aimed at a port where
        // nothing listens, so every connection is refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        try {
            broadcast(new Intent(SENDREPORT));
            assertTrue(idleBecomes());
            // An extra pause gives any retry time to log before the count is taken.
            Thread.sleep(500);

            // Each failed attempt logs a message starting with "msg --> ". A count of 1 means the
            // post was tried once.
            long errors = ShadowLog.getLogsForTag("LogreportHandler").stream()
                    .filter(log -> log.msg.startsWith("msg --> ")).count();
            assertEquals(1, errors);
            assertEquals(1, CrashDbManager.getInstance(app).queryRecords().size());
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    // as the host does: the manifest's ListenerLogreport gets the broadcast and starts the service
    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // The manifest receiver passed this intent to startService, and Robolectric only records
        // it, so the test builds and starts the service itself.
        Intent started = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(LogreportHandler.class, started).create().get();
        service.onStart(started, 1);
    }

    private void store(String content) {
        CrashRecord record = new CrashRecord();
        record.setContent(content);
        CrashDbManager.getInstance(app).insert(record);
    }

    private LocalServer.Request next(LocalServer server) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // take(0) checks without waiting. The loop idles the main looper between checks, for
            // up to about 5 seconds.
            LocalServer.Request request = server.take(0);
            if (request != null) return request;
            Thread.sleep(50);
        }
        throw new AssertionError("no post");
    }

    private boolean unsentBecomes(int count) throws InterruptedException {
        // Waits up to about 3 seconds for the stored count to reach the expected value.
        for (int i = 0; i < 60 && CrashDbManager.getInstance(app).queryRecords().size() != count; i++) {
            Thread.sleep(50);
        }
        return CrashDbManager.getInstance(app).queryRecords().size() == count;
    }

    private boolean idleBecomes() throws InterruptedException {
        // busy is read while the service works on another thread. The wait gives up after about 3
        // seconds.
        for (int i = 0; i < 60 && service.busy; i++) {
            Thread.sleep(50);
        }
        return !service.busy;
    }

    // as the server reads it: up to the next ',' or '}', '*' back to '/'
    private static String crashLog(String body) {
        // For a body ending in "CrashLog:ab*c},x" the split keeps "ab*c", which becomes "ab/c"
        // before decoding. The decoded text uses the platform charset and is trimmed of
        // surrounding whitespace.
        String log = body.substring(body.indexOf("CrashLog:") + "CrashLog:".length()).split("[,}]")[0];
        return new String(Base64.decode(log.replace('*', '/'), Base64.DEFAULT)).trim();
    }
}
