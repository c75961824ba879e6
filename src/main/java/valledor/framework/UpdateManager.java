/*
 * Asks a remote server about framework, plugin and package-authorisation updates, and works out
 * which installed plugins need a newer download. Each query method builds an UpdateCheckTask with
 * a type and the matching extra data. The task's onPreExecute chooses which request parameter to
 * send from that type. handleResult then parses the JSON array reply into PluginInfo objects,
 * stores each checksum in the shared PluginDatabase and returns the list through the caller's
 * callback. pickPluginsUpdate is used separately: it compares server results with local plugins,
 * records newer versions in the database and starts a download service.
 */
package valledor.framework;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import valledor.framework.ipc.task.TaskBase;
import valledor.framework.ipc.util.FrameworkHelper;
import valledor.framework.data.PluginDatabase;
import valledor.framework.data.PluginInfo;
import valledor.framework.common.Logger;
import valledor.framework.common.ServerUrls;

public class UpdateManager {
	private static String TAG = "UpdateManager";
	
	/**
	 * Receives exactly one call per task: onUpdateResult with the parsed list, or onError if
	 * parsing failed.
	 */
	public interface UpdateCallback {
		void onUpdateResult(String type, ArrayList plugins);
		void onError(String errorMsg);
	}
	
	public static String TYPE_FRAMEWORK = "framework";
	public static String TYPE_PLUGINS = "plugins";
	public static String TYPE_ALL = "all";
	public static String TYPE_AUTH_FRAMEWORK = "auth_framework";
	public static String TYPE_AUTH_PLUGINS = "auth_plugins";
	public static String TYPE_AUTH_APK = "auth_apk";

	private static Logger logger = Logger.getLogger(UpdateManager.class.getSimpleName());
	private PluginDatabase pluginDatabase;
	private Context context;
	
	public UpdateManager(Context context) {
		logger.info("UpdateManager() ----------------");
		this.context = context;
		this.pluginDatabase = PluginDatabase.getInstance(context);
	}

	public void queryAllUpdates(UpdateCallback callback) {
		logger.info("startQueryAllUpdateTask...start");
		new UpdateCheckTask(TYPE_ALL, callback).execute(ServerUrls.UPDATE_URL);
	}
	
	/**
	 * If authType is empty the method returns at once and the callback is never called.
	 */
	public void queryAuthUpdates(String authType, List authList, UpdateCallback callback) {
		logger.info("startQueryAuthTask...start");
		if(TextUtils.isEmpty(authType)) {
			return;
		}
		new UpdateCheckTask(authType, authList, callback).execute(ServerUrls.AUTH_URL);
	}
	
	/**
	 * An empty package name likewise returns without a callback.
	 */
	public void queryApkAuthUpdate(String pkgName, UpdateCallback callback) {
		logger.info("startQueryApkAuthTask...start, pkgName: "+pkgName);
		if(TextUtils.isEmpty(pkgName)) {
			return;
		}
		new UpdateCheckTask(TYPE_AUTH_APK, pkgName, callback).execute(ServerUrls.AUTH_URL);
	}
	
	private class UpdateCheckTask extends TaskBase {
		/**
		 * Every constructor overwrites this default with the type it is given.
		 */
		private String actionType = TYPE_FRAMEWORK;
		private UpdateCallback callback = null;
		private String mPkgName = null;
		private List mAuthList;
		
		UpdateCheckTask(String type, UpdateCallback callback) {
			super("CheckUpdate", UpdateManager.this.context);
			actionType = type;
			this.callback = callback;
		}
		
		UpdateCheckTask(String type, String pkgName, UpdateCallback callback) {
			super("CheckApkUpdateTask...start", UpdateManager.this.context);
			actionType = type;
			this.callback = callback;
			mPkgName = pkgName;
		}
		
		UpdateCheckTask(String type, List authList, UpdateCallback callback) {
			super("CheckApkUpdateTask...start", UpdateManager.this.context);
			actionType = type;
			this.callback = callback;
			mAuthList = authList;
		}
		
		/**
		 * Types that match no branch send no request parameter. Types that build JSON also skip
		 * the parameter when the JSON string is empty.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			logger.info("CheckApkUpdateTask.onPreExecute");
			if (TextUtils.equals(TYPE_FRAMEWORK, actionType)) {
				String param = FrameworkHelper.getFrameworkInfo(context);
				logger.info("pre exec for framework.json:" + param);
				putParam("avp", param);
			} else if (TextUtils.equals(TYPE_PLUGINS, actionType)) {
				List plugins = SafFrameworkManager.getInstalledPlugins(context);
				String param = PluginInfo.toJsonString(context, plugins);
				logger.info("pre exec for plugin.json:" + param);
				if (!TextUtils.isEmpty(param)) {
					putParam("avp", param);
				}
			} else if (TextUtils.equals(TYPE_ALL, actionType)) {
				List plugins = SafFrameworkManager.getInstalledPlugins(context);
				String param = PluginInfo.toJsonString(context, plugins);
				logger.info("pre exec for all.json:" + param);
				if (!TextUtils.isEmpty(param)) {
					putParam("avp", param);
				}
			} else if (TextUtils.equals(TYPE_AUTH_FRAMEWORK, actionType)) {
				String param = PluginInfo.toJsonString(mAuthList);
				logger.info("pre exec for auth framework.json: " + param);
				if (!TextUtils.isEmpty(param)) {
					putParam("packages", param);
				}
			} else if (TextUtils.equals(TYPE_AUTH_APK, actionType)) {
				logger.info("mPkgName: "+mPkgName);
				if (!TextUtils.isEmpty(mPkgName)) {
					// Wraps the single name in brackets, so "com.example" is sent as
					// "[com.example]".
					putParam("packages", "["+mPkgName+"]");
				}
			} else if (TextUtils.equals(TYPE_AUTH_PLUGINS, actionType)) {
				List plugins = FrameworkHelper.getAuthPluginList(context, actionType);
				String param = PluginInfo.toJsonString(plugins);
				logger.info("pre exec for auth plugins.json:" + param);
				if (!TextUtils.isEmpty(param)) {
					putParam("packages", param);
				}
			} 

		}
	
		/**
		 * An empty or null result is not an error: the callback still gets onUpdateResult with an
		 * empty list.
		 */
		protected void handleResult(String result) {
			logger.info("onPostExecute....result: " + result);
			ArrayList plugins = new ArrayList();
			if (!TextUtils.isEmpty(result)) {
				try {
					// Parsing starts at the first bracket, so any text before the array is
					// skipped. With no bracket, indexOf gives -1, substring throws, and the catch
					// reports onError.
					int start = result.indexOf("[");
					PluginDatabase pdb = PluginDatabase.getInstance(context);
			    	JSONArray pluginsList = new JSONArray(result.substring(start));
					for (int i = 0; i < pluginsList.length(); i++) {
						JSONObject obj = pluginsList.getJSONObject(i);
						PluginInfo plugin = PluginInfo.fromJson(obj);
			    		// Checksums are only stored for entries that have a package name, but
			    		// every parsed entry is still returned.
			    		if (!TextUtils.isEmpty(plugin.getPackageName())) {
				    		pdb.updateChecksum(plugin.getPackageName(), plugin.getChecksum());
			    		}
						plugins.add(plugin);
					}
				} catch (Exception e) {
					Log.e(TAG, "SAF-A Exception:530001");
					e.printStackTrace();
					if (callback != null) {
						callback.onError(e.getMessage());
					}
					// The superclass's post-execute still runs on the error path before the early
					// return.
					super.onPostExecute(result);
					return;
			    }
			}
			if (callback != null) {
				callback.onUpdateResult(actionType, plugins);
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onPostExecute(Object result) {
			handleResult((String) result);
		}
	
	}
	
	/**
	 * Matches each server entry to a local plugin by action name. It records an update only when
	 * the server version is higher, and returns the local objects whose update row was written.
	 * Example: local version 3, latest 4, server 5 gives a row, a download request and latest set
	 * to 5. With server 4 instead, a download starts only if the local plugin says it needs one.
	 */
	public static List pickPluginsUpdate(Context context, Map localplugins,
			List updateplugins) {
		logger.info("pickPluginsUpdate...start");
		List changeplugins = new ArrayList();
		// Never changed in this method, so the status checks below hold on every pass.
		int status = 20000;
		PluginDatabase pdb = PluginDatabase.getInstance(context);
		Iterator it = updateplugins.iterator();
		while (it.hasNext()) {
			PluginInfo plugin = (PluginInfo) it.next();
			// Server entries with no matching local plugin are skipped.
			PluginInfo lplugin = (PluginInfo) localplugins.get(plugin.getActionName());
			if (lplugin != null && (plugin.getVersion() > lplugin.getVersion())) {
				long id = pdb.recordUpdate(plugin.getType(), plugin.getActionName(),
						plugin.getPackageName(), lplugin.getVersion(), plugin.getVersion(),
						plugin.isSilent()?1:0, plugin.getDescription(),
						plugin.getDownloadUrl(), plugin.getChecksum(), plugin.getFileSize(), plugin.getFileName());

				logger.info("after update database, affected rows:" + id + ",ActionName:" +plugin.getActionName());
				// Only a positive id from the database counts as a recorded update, and only then
				// is the plugin reported as changed.
				if (id > 0) {
					if (plugin.getVersion() > lplugin.getLatestVersion()) {
						// Newer than the recorded latest version: request a download and record it.
						if(20000 == status) {
							// build intent with download info		
							startDownload(context, plugin.getVersion(), plugin.getActionName());
						}
						// Raising the latest version here means a later check with the same server
						// version takes the else branch.
						lplugin.setLatestVersion(plugin.getVersion());
						logger.info("localInfo setlatest version:" + plugin.getVersion());
					} else {
						// local latestVersion >= update version
						if (lplugin.isNeedDownload()
								&& 20000 == status) {
							// build intent with download info		
							startDownload(context, plugin.getVersion(), plugin.getActionName());
						}
					}
					changeplugins.add(lplugin);
				}

			}
		}
		return changeplugins;
	}
	/**
	 * Sends an intent with this action name to start a service, carrying the version and the
	 * plugin name as extras.
	 */
	private static void startDownload(Context context, int version, String pluginName) {
		Intent intent = new Intent("valledor.framework.ACTION_START_DOWNLOAD");            
        intent.putExtra("version", version);
        intent.putExtra("pluginname", pluginName);
        context.startService(intent);		
	}
}
