/*
 * Gathers context for crash reporting: app and device details as JSON, and a holding area for
 * reports. createCrashReport parks a CrashReport under a fresh timestamp, and CrashReportTask
 * later removes it with takeCrashReport. appContext is a public slot that any caller may set.
 */
package valledor.framework.logreport.monitor;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import valledor.framework.data.DateUtils;
import valledor.framework.logreport.monitor.model.CrashRecord;
import valledor.framework.logreport.monitor.report.CrashReport;

public class MonitorUtil {

	private static final String TAG = "MonitorUtil";

	public static Context appContext;

	// reports made by createCrashReport, until their CrashReportTask takes them
	private static final Map<String, CrashReport> reports = new HashMap<String, CrashReport>();

	public static JSONObject getAppInfo(Context context) {
		JSONObject info = new JSONObject();
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			info.put("packageName", pi.packageName);
			info.put("versionName", pi.versionName);
			info.put("versionCode", pi.versionCode);
		} catch (NameNotFoundException | JSONException e) {
			e.printStackTrace();
		}
		return info;
	}

	public static JSONObject getSystemInfo() {
		JSONObject info = new JSONObject();
		try {
			info.put("model", Build.MODEL);
			info.put("release", Build.VERSION.RELEASE);
			info.put("sdk", Build.VERSION.SDK_INT);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return info;
	}

	public static CrashReport createCrashReport(CrashRecord record) {
		CrashReport report = new CrashReport(record);
		report.timeStamp = DateUtils.getCurrentTimestamp();
		// Keyed by the new timestamp, so two reports stamped with the same value leave only the
		// later one in the map.
		reports.put(report.timeStamp, report);
		return report;
	}

	public static CrashReport takeCrashReport(String timeStamp) {
		// remove hands a report out only once. A second call, or an unknown key, gives null.
		return reports.remove(timeStamp);
	}

	public static void dump(String text, String name) {
		// Logs at VERBOSE under the class tag, with name as a prefix.
		Log.v(TAG, name + ": " + text);
	}
}
