/*
 * Tests UpdateManager against a LocalServer that answers every request with one fixed string and
 * records each request it receives. installPlugin registers PKG at version 3 with a service for
 * ACTION_FRAMEWORK_SERVICE, so the manager finds exactly one installed plugin. The tests check the
 * POST URL and form body of the all-updates and auth queries, the parsing of the JSON answer into
 * PluginInfo, the checksum that PluginDatabase keeps, the error path for a non-JSON answer, and
 * pickPluginsUpdate recording an update and starting a download.
 */
package valledor.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Looper;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import valledor.framework.common.ServerUrls;
import valledor.framework.data.PluginDatabase;
import valledor.framework.data.PluginInfo;
import valledor.framework.testutil.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
	private static final String PKG = "valledor.plugin.demo";
	private static final String SERVICE = "valledor.plugin.demo.DemoService";

	private Application app;

	/** Records what the UpdateManager hands to its callback. */
	private static class Result implements UpdateManager.UpdateCallback {
		/**
		 * The fields are volatile so that the polling loop in await sees writes made on any
		 * thread.
		 */
		volatile String type;
		volatile ArrayList plugins;
		volatile String error;
		volatile boolean done;

		public void onUpdateResult(String type, ArrayList plugins) {
			this.type = type;
			this.plugins = plugins;
			// done is written last. Once the loop sees it set, the earlier field writes are
			// visible too, through volatile ordering.
			done = true;
		}

		public void onError(String errorMsg) {
			error = errorMsg;
			done = true;
		}

		void await() throws InterruptedException {
			// Waits up to about 5 seconds (250 × 20 ms) and idles the main looper each pass, so
			// callbacks posted there can run.
			for (int i = 0; i < 250 && !done; i++) {
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertTrue("no callback", done);
		}
	}

	@Before
	public void installPlugin() throws Exception {
		app = RuntimeEnvironment.getApplication();
		PackageInfo info = new PackageInfo();
		info.packageName = PKG;
		info.versionCode = 3;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = PKG;
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		pm.installPackage(info);
		ComponentName service = new ComponentName(PKG, SERVICE);
		pm.addServiceIfNotPresent(service);
		pm.addIntentFilterForService(service, new IntentFilter(ServerUrls.ACTION_FRAMEWORK_SERVICE));
	}

	private String checksumOf(String pkg) {
		// Reads the checksum row for one package from the checksums table. It gives null when no
		// row exists.
		Cursor c = PluginDatabase.getInstance(app).getReadableDatabase().query("checksums",
				new String[] {"checksum"}, "packageName=?", new String[] {pkg}, null, null, null);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	@Test
	public void queryAllUpdatesPostsInstalledPluginsAndStoresChecksums() throws Exception {
		// The server offers version 4 of the installed plugin (installed is 3) with checksum
		// c0ffee.
		try (LocalServer server = new LocalServer("[{\"packageName\":\"" + PKG + "\",\"actionName\":\""
				+ SERVICE + "\",\"version\":4,\"checksum\":\"c0ffee\"}]")) {
			Result result = new Result();
			new UpdateManager(app).queryAllUpdates(result);
			LocalServer.Request request = server.take(5);
			assertEquals(ServerUrls.UPDATE_URL, request.uri);
			// The body arrives URL-encoded and is decoded here so the checks can match plain JSON.
			// It should hold avp= followed by an array that lists the installed plugin at version
			// 3.
			String body = URLDecoder.decode(request.body, "UTF-8");
			assertTrue(body, body.startsWith("avp=["));
			assertTrue(body, body.contains("\"packageName\":\"" + PKG + "\""));
			assertTrue(body, body.contains("\"actionName\":\"" + SERVICE + "\""));
			assertTrue(body, body.contains("\"version\":3"));
			// The request is checked first. Waiting for the callback afterwards covers parsing and
			// storing the answer.
			result.await();
			assertEquals(UpdateManager.TYPE_ALL, result.type);
			assertEquals(1, result.plugins.size());
			assertEquals(4, ((PluginInfo) result.plugins.get(0)).getVersion());
			// The checksum from the answer has been written to PluginDatabase under the plugin's
			// package name.
			assertEquals("c0ffee", checksumOf(PKG));
		}
	}

	@Test
	public void junkAnswerGivesOnError() throws Exception {
		// A non-JSON answer ends in onError, and onUpdateResult is never called, so plugins stays
		// null.
		try (LocalServer server = new LocalServer("error [not json")) {
			Result result = new Result();
			new UpdateManager(app).queryAllUpdates(result);
			result.await();
			assertNotNull(result.error);
			assertNull(result.plugins);
		}
	}

	@Test
	public void queryApkAuthUpdatePostsPackageToAuthUrl() throws Exception {
		try (LocalServer server = new LocalServer(
				"[{\"packageName\":\"" + PKG + "\",\"verifyInfo\":\"ABCDEF\"}]")) {
			Result result = new Result();
			new UpdateManager(app).queryApkAuthUpdate(PKG, result);
			LocalServer.Request request = server.take(5);
			assertEquals(ServerUrls.AUTH_URL, request.uri);
			// The auth query posts the package name inside brackets to AUTH_URL.
			assertEquals("packages=[" + PKG + "]", URLDecoder.decode(request.body, "UTF-8"));
			result.await();
			assertEquals(UpdateManager.TYPE_AUTH_APK, result.type);
			assertEquals("ABCDEF", ((PluginInfo) result.plugins.get(0)).getVerifyInfo());
		}
	}

	@Test
	public void emptyPackageNameSendsNothing() throws Exception {
		try (LocalServer server = new LocalServer("[]")) {
			// An empty package name sends no request at all. take(1) returning null shows that
			// nothing arrived.
			new UpdateManager(app).queryApkAuthUpdate("", new Result());
			assertNull(server.take(1));
		}
	}

	@Test
	public void pickPluginsUpdateRecordsAndStartsDownload() throws Exception {
		// The local plugin is at version 3 and keyed by its action name, which is the key the map
		// passed to pickPluginsUpdate is expected to use.
		PluginInfo local = new PluginInfo(PKG, SERVICE, 3);
		Map localPlugins = new HashMap();
		localPlugins.put(SERVICE, local);
		// The update raises the same plugin to version 5 and gives a file size of 1024.
		PluginInfo update = PluginInfo.fromJson(new JSONObject("{\"packageName\":\"" + PKG
				+ "\",\"actionName\":\"" + SERVICE + "\",\"version\":5,\"fileSize\":1024}"));

		// Robolectric refuses implicit service intents at any targetSdk (the app targets 19)
		final List<Intent> started = new ArrayList<Intent>();
		ContextWrapper context = new ContextWrapper(app) {
			@Override
			public ComponentName startService(Intent service) {
				started.add(service);
				return null;
			}
		};

		// The result is a list of local entries that have an update. Here it is the same local
		// instance, with its latest version set to 5.
		List changed = UpdateManager.pickPluginsUpdate(context, localPlugins,
				Collections.singletonList(update));

		assertEquals(Collections.singletonList(local), changed);
		assertEquals(5, local.getLatestVersion());
		// The updates row records both the installed version 3 and the offered version 5.
		Cursor c = PluginDatabase.getInstance(app).getReadableDatabase().query("updates",
				new String[] {"localVersion", "version"}, "packageName=?", new String[] {PKG},
				null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals(3, c.getInt(0));
		assertEquals(5, c.getInt(1));
		c.close();
		assertEquals(1, started.size());
		Intent download = started.get(0);
		// The download intent carries the new version and the plugin's action name as pluginname.
		assertEquals("valledor.framework.ACTION_START_DOWNLOAD", download.getAction());
		assertEquals(5, download.getIntExtra("version", 0));
		assertEquals(SERVICE, download.getStringExtra("pluginname"));
	}
}
