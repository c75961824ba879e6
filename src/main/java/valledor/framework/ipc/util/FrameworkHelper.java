/*
 * Package-manager queries about the framework and its plugins. They give the framework's installed
 * versionCode, a small JSON summary of it, the installed plugin list, and a check that a package's
 * first signing certificate has an expected MD5.
 */
package valledor.framework.ipc.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.security.MessageDigest;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import valledor.framework.SafFrameworkApplication;
import valledor.framework.SafFrameworkManager;
import valledor.framework.data.PluginInfo;

public class FrameworkHelper {

	// versionCode of the framework package, 0 when it is not found
	public static int getFrameworkVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(
					SafFrameworkApplication.frameworkPackage, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * A missing framework package still yields an object, with version 0.
	 */
	public static String getFrameworkInfo(Context context) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("packageName", SafFrameworkApplication.frameworkPackage);
			obj.put("version", getFrameworkVersion(context));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj.toString();
	}

	/**
	 * type is ignored, and every installed plugin is returned.
	 */
	public static List<PluginInfo> getAuthPluginList(Context context, String type) {
		return SafFrameworkManager.getInstalledPlugins(context);
	}

	// true when verifyInfo is the MD5 of the package's first signature
	public static boolean verifyPackage(Context context, String pkgName, String verifyInfo) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(pkgName,
					PackageManager.GET_SIGNATURES);
			// Only signatures[0] is hashed, so a package with several signers is judged by the
			// first one alone.
			byte[] digest = MessageDigest.getInstance("MD5").digest(info.signatures[0].toByteArray());
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff maps a negative byte into 0..255, so each byte prints as
				// exactly two lowercase hex digits, e.g. -1 becomes "ff".
				sb.append(String.format("%02x", b & 0xff));
			}
			// Case is ignored and a null verifyInfo compares false. Any lookup or hashing failure
			// also answers false through the catch.
			return sb.toString().equalsIgnoreCase(verifyInfo);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
