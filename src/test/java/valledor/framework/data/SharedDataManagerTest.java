/*
 * Tests SharedDataManager in two ways: reading named files from the app's files folder, and a
 * socket exchange in which receiveSharedData opens a listening port and sendSharedData connects to
 * it. runningPeer makes this JVM look like a running, signed app of package PEER with the
 * framework service, so the receiver can trace the connection back to that package. LocalServer
 * plays the auth server. Data reaches DataCallback.writeData only when the returned verifyInfo
 * equals the MD5 of the peer's signature. Because the exchange runs on background threads and
 * posts to the main looper, the tests poll with sleeps and looper idles.
 */
package valledor.framework.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.time.Duration;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowProcess;

import valledor.framework.common.ServerUrls;
import valledor.framework.testutil.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class SharedDataManagerTest
{
    private static final String PEER = "valledor.peer.demo";
    // hex MD5 of the peer's signature bytes {1, 2, 3, 4}
    private static final String PEER_MD5 = "08d6c05a21512a79a1dfeb9d2a8f262f";

    private Application app;
    private SharedDataManager manager;

    /** Records what reaches the DataCallback. */
    private static class Received implements SharedDataManager.DataCallback
    {
        /**
         * The fields are volatile because the manager's threads write them while the test thread
         * polls them.
         */
        volatile String name;
        volatile byte[] data;
        volatile boolean timedOut;

        public int writeData(String dataName, byte[] dataBytes)
        {
            name = dataName;
            data = dataBytes;
            return 0;
        }

        /**
         * A call to getStatus is taken as the timer having fired.
         */
        public int getStatus()
        {
            timedOut = true;
            return 0;
        }
    }

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        manager = new SharedDataManager(app);
    }

    /**
     * The sender is this JVM process: a running app of package PEER with a signature and the
     * framework service. /proc/<pid>/net/tcp6 is the real one of this JVM.
     */
    private void runningPeer()
    {
        int pid = (int) ProcessHandle.current().pid();
        // Makes the app's own pid match the real pid that owns this JVM's sockets.
        ShadowProcess.setPid(pid);
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // Reports exactly one running process, PEER, under that pid, so the pid resolves to the
        // peer's package.
        shadowOf(am).setProcesses(Collections.singletonList(
                new ActivityManager.RunningAppProcessInfo(PEER, pid, null)));
        PackageInfo info = new PackageInfo();
        info.packageName = PEER;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PEER;
        // These are the signature bytes whose MD5 is PEER_MD5.
        info.signatures = new Signature[] {new Signature(new byte[] {1, 2, 3, 4})};
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.installPackage(info);
        ComponentName service = new ComponentName(PEER, PEER + ".FrameworkService");
        pm.addServiceIfNotPresent(service);
        pm.addIntentFilterForService(service, new IntentFilter(ServerUrls.ACTION_FRAMEWORK_SERVICE));
    }

    /**
     * True while something accepts connections on the port. The tests use it to see when the
     * listener has closed.
     */
    private static boolean connects(int port)
    {
        try (Socket socket = new Socket("127.0.0.1", port))
        {
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    private static boolean logged(String msg)
    {
        // Requires an exact match with a message logged under the SharedDataManager tag.
        return ShadowLog.getLogsForTag("SharedDataManager").stream().anyMatch(l -> msg.equals(l.msg));
    }

    @Test
    public void getDataByNameReadsFilesFolderOrGivesNull() throws Exception
    {
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "cfg")))
        {
            out.write("hello".getBytes("UTF-8"));
        }
        assertEquals("hello", manager.getDataByName("cfg"));
        // A name with no file in the folder gives null.
        assertNull(manager.getDataByName("missing"));
    }

    @Test
    public void sharedDataFromVerifiedPeerReachesWriteData() throws Exception
    {
        runningPeer();
        try (LocalServer server = new LocalServer(
                "[{\"packageName\":\"" + PEER + "\",\"verifyInfo\":\"" + PEER_MD5 + "\"}]"))
        {
            Received received = new Received();
            int port = manager.receiveSharedData(received);
            manager.sendSharedData(port, "some data");
            // Waits up to about 5 seconds for writeData, idling the main looper so posted steps
            // can run.
            for (int i = 0; i < 250 && received.data == null; i++)
            {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Accepted data arrives under the name "suc".
            assertEquals("suc", received.name);
            assertEquals("some data", new String(received.data, "UTF-8"));

            // the timer sends "end", which stops the listening
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            assertTrue(received.timedOut);
            // Closing happens on another thread, so the test waits up to about 2 seconds for
            // connections to start failing.
            for (int i = 0; i < 100 && connects(port); i++)
            {
                Thread.sleep(20);
            }
            assertFalse(connects(port));
        }
    }

    @Test
    public void unverifiedPeerOrBadHeaderGetsNothingWritten() throws Exception
    {
        runningPeer();
        // the auth entry's verifyInfo is not the MD5 of the peer's signature
        try (LocalServer server = new LocalServer(
                "[{\"packageName\":\"" + PEER + "\",\"verifyInfo\":\"0123456789abcdef0123456789abcdef\"}]"))
        {
            Received received = new Received();
            int port = manager.receiveSharedData(received);
            // a header that is no hex pid is dropped
            try (Socket socket = new Socket("127.0.0.1", port))
            {
                // The first bytes are not a hex pid, so the receiver drops the message and only
                // logs it.
                socket.getOutputStream().write("no pid in hex!!!some data".getBytes("UTF-8"));
            }
            String dropped = "received message: no pid in hex!!!some data";
            // Waits for the drop to be logged before sending real data, so the two connections are
            // handled one after the other.
            for (int i = 0; i < 250 && !logged(dropped); i++)
            {
                Thread.sleep(20);
            }
            shadowOf(Looper.getMainLooper()).idle();
            manager.sendSharedData(port, "some data");
            // the result only shows in the log
            String done = "check shared data seeker, result: 2000";
            for (int i = 0; i < 250 && !logged(done); i++)
            {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(logged(done));
            // The auth server was asked, so the rejection came from comparing its answer, not from
            // skipping the lookup.
            assertNotNull("the auth server was asked", server.take(1));
            assertNull(received.data);
        }
    }
}
