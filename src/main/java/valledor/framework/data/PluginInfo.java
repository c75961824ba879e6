/*
 * Describes one plugin, built in one of two ways. The three-field constructor comes from package
 * scanning. fromJson reads a server answer and fills every field it finds. The two toJsonString
 * overloads serialise a list for requests: one as objects of package, action and version, the
 * other as a bare array of package names. latestVersion is the only field that can change after
 * construction.
 */
package valledor.framework.data;

import android.content.Context;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginInfo {
	private String packageName;
	private String actionName;
	private int version;
	private int latestVersion;
	private String type;
	private boolean silent;
	private String description;
	private String downloadUrl;
	private String checksum;
	private long fileSize;
	private String fileName;
	private boolean needDownload;
	private String verifyInfo;

	/**
	 * Private so that only fromJson builds an instance that starts with no fields set.
	 */
	private PluginInfo() {
	}

	public PluginInfo(String packageName, String actionName, int version) {
		this.packageName = packageName;
		this.actionName = actionName;
		this.version = version;
	}

	public static PluginInfo fromJson(JSONObject obj) {
		PluginInfo plugin = new PluginInfo();
		// Missing string keys stay null instead of becoming empty strings. The numeric and boolean
		// lookups below fall back to 0 and false, so an absent version reads as 0.
		plugin.packageName = obj.optString("packageName", null);
		plugin.actionName = obj.optString("actionName", null);
		plugin.version = obj.optInt("version");
		plugin.latestVersion = obj.optInt("latestVersion");
		plugin.type = obj.optString("type", null);
		plugin.silent = obj.optBoolean("silent");
		plugin.description = obj.optString("description", null);
		plugin.downloadUrl = obj.optString("downloadUrl", null);
		plugin.checksum = obj.optString("checksum", null);
		plugin.fileSize = obj.optLong("fileSize");
		plugin.fileName = obj.optString("fileName", null);
		plugin.needDownload = obj.optBoolean("needDownload");
		plugin.verifyInfo = obj.optString("verifyInfo", null);
		return plugin;
	}

	// avp: package, action and version of each plugin; "" when there are none
	public static String toJsonString(Context context, List<PluginInfo> plugins) {
		// Answers "" rather than "[]" for a null or empty list. The context parameter is not used.
		if (plugins == null || plugins.isEmpty()) {
			return "";
		}
		JSONArray array = new JSONArray();
		try {
			for (PluginInfo plugin : plugins) {
				JSONObject obj = new JSONObject();
				// JSONObject.put with a null value removes the key, so a plugin with a null
				// actionName is sent without that field.
				obj.put("packageName", plugin.packageName);
				obj.put("actionName", plugin.actionName);
				obj.put("version", plugin.version);
				array.put(obj);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return "";
		}
		return array.toString();
	}

	// packages: the package names; "" when there are none
	public static String toJsonString(List<PluginInfo> plugins) {
		if (plugins == null || plugins.isEmpty()) {
			return "";
		}
		JSONArray array = new JSONArray();
		for (PluginInfo plugin : plugins) {
			array.put(plugin.packageName);
		}
		return array.toString();
	}

	public String getPackageName() {
		return packageName;
	}

	public String getActionName() {
		return actionName;
	}

	public int getVersion() {
		return version;
	}

	public int getLatestVersion() {
		return latestVersion;
	}

	public void setLatestVersion(int latestVersion) {
		this.latestVersion = latestVersion;
	}

	public String getType() {
		return type;
	}

	public boolean isSilent() {
		return silent;
	}

	public String getDescription() {
		return description;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public String getChecksum() {
		return checksum;
	}

	public long getFileSize() {
		return fileSize;
	}

	public String getFileName() {
		return fileName;
	}

	public boolean isNeedDownload() {
		return needDownload;
	}

	public String getVerifyInfo() {
		return verifyInfo;
	}
}
