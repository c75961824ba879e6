/*
 * Runs the app's own network clients against a Python stub server started in a child process.
 * startServer picks a free port, launches the script on it, waits for its first printed line, and
 * points the JVM's HTTP proxy at it, so requests to any host name reach the stub. query and post
 * turn the asynchronous UpdateManager and HttpPostTask callbacks into return values through
 * one-slot queues. The test finally reads the stub's printed output to confirm what it received.
 * stopServer clears the proxy properties and kills the process, so later tests are not routed to a
 * dead proxy.
 */
package valledor.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import valledor.framework.common.ServerUrls;
import valledor.framework.data.PluginInfo;
import valledor.framework.logreport.monitor.net.HttpPostTask;

/** The app's own calls against stubs/server.py, started as the README says. */
@RunWith(RobolectricTestRunner.class)
public class StubServerTest {
	private Process server;
	private BufferedReader output;

	@Before
	public void startServer() throws Exception {
		int port;
		// Binding port 0 lets the OS choose a free port. The socket is closed right away so the
		// script can bind that port itself.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		server = new ProcessBuilder("python3", "stubs/server.py", String.valueOf(port))
				.redirectErrorStream(true).start();
		output = new BufferedReader(new InputStreamReader(server.getInputStream(), "UTF-8"));
		// readLine blocks until the script prints something. A first line starting with "serving
		// on" means it is ready to accept requests.
		assertTrue(output.readLine().startsWith("serving on"));
		// HttpURLConnection reads http.proxyHost and http.proxyPort, so every plain-HTTP request
		// goes to the stub whatever host its URL names.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	@After
	public void stopServer() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.destroy();
	}

	private static Object[] query(boolean auth, String pkg) throws Exception {
		// Capacity 1. A second callback would make add throw, because the queue is already full.
		final BlockingQueue<Object[]> answers = new ArrayBlockingQueue<Object[]>(1);
		UpdateManager.UpdateCallback callback = new UpdateManager.UpdateCallback() {
			public void onUpdateResult(String type, ArrayList plugins) {
				// The type and the plugin list are packed into one array. onError uses "error" as
				// the type so that both outcomes fit the same shape.
				answers.add(new Object[] {type, plugins});
			}

			public void onError(String errorMsg) {
				answers.add(new Object[] {"error", errorMsg});
			}
		};
		UpdateManager manager = new UpdateManager(RuntimeEnvironment.getApplication());
		if (auth) {
			manager.queryApkAuthUpdate(pkg, callback);
		} else {
			manager.queryAllUpdates(callback);
		}
		// Polls for up to about 5 seconds (250 × 20 ms) and idles the main looper on each pass, so
		// callbacks posted to it can run.
		for (int i = 0; i < 250 && answers.isEmpty(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Returns null if no answer came within the loop.
		return answers.poll();
	}

	private static String post(String url, String body) throws Exception {
		final BlockingQueue<String> answers = new ArrayBlockingQueue<String>(1);
		new HttpPostTask(url, body, new HttpPostTask.HttpCallback() {
			public void onResponse(String response) {
				answers.add(response);
			}

			public void onError(String msg) {
				answers.add("error " + msg);
			}
		}).execute();
		// Waits up to 5 seconds and returns null on timeout. An error comes back as "error "
		// followed by its message.
		return answers.poll(5, TimeUnit.SECONDS);
	}

	@Test
	public void answersReportUpdateAuthAndFeedback() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo weather = new PackageInfo();
		weather.packageName = "valledor.plugin.weather";
		weather.versionCode = 1;
		// Installs a version-1 package whose service answers ACTION_FRAMEWORK_SERVICE, so
		// UpdateManager counts it as an installed plugin to ask about.
		shadowOf(app.getPackageManager()).installPackage(weather);
		ComponentName service = new ComponentName(weather.packageName, "valledor.plugin.weather.Service");
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
		shadowOf(app.getPackageManager()).addIntentFilterForService(service,
				new IntentFilter(ServerUrls.ACTION_FRAMEWORK_SERVICE));

		Object[] update = query(false, null);
		// The stub answers one plugin at version 3 and gives its checksum.
		assertEquals(UpdateManager.TYPE_ALL, update[0]);
		PluginInfo newer = (PluginInfo) ((ArrayList) update[1]).get(0);
		assertEquals(1, ((ArrayList) update[1]).size());
		assertEquals(3, newer.getVersion());
		assertEquals("5d41402abc4b2a76b9719d911017c592", newer.getChecksum());

		// The auth query names a different package than the installed one, and the stub returns
		// its verifyInfo.
		Object[] auth = query(true, "valledor.plugin.news");
		assertEquals("92eb5ffee6ae2fec3ad71c777531578f",
				((PluginInfo) ((ArrayList) auth[1]).get(0)).getVerifyInfo());

		String report = "http://report.example/SAFUpgradeServer/devlog";
		// A well-formed DeviceLog body gets "result: OK", and anything else gets "result: ERROR".
		assertEquals("result: OK", post(report, "DeviceLog={log:{CrashLog:bnBlIDEyIGJvb20g}}"));
		assertEquals("result: ERROR", post(report, "junk"));
		// The feedback answer is a bare "OK", unlike the report answers.
		assertEquals("OK", post("http://feedback.example/SAFUpgradeServer/feedback",
				"age=20&sex=&content=hello"));

		String printed = "";
		String line;
		// Collects the stub's output up to its feedback line. The feedback post is made last, so
		// the crash-log and auth-query lines have already been printed by then.
		while ((line = output.readLine()) != null && !line.startsWith("feedback:")) {
			printed += line + "\n";
		}
		assertEquals("feedback: age='20' sex='' content='hello'", line);
		// The collected output is passed as the assertion message, so a failure shows everything
		// the stub printed.
		assertTrue(printed, printed.contains("crash log: npe 12 boom"));
		assertTrue(printed, printed.contains("auth query: ['valledor.plugin.news']"));
	}
}
