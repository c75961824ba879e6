/*
 * Takes its report out of MonitorUtil when constructed, builds JSON from it in the background, and
 * hands the string to onCollected on the UI thread. The timestamp must match a report still held
 * by MonitorUtil.
 */
package valledor.framework.logreport.monitor.report;

import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import valledor.framework.logreport.monitor.MonitorUtil;

public abstract class CrashReportTask extends AsyncTask<Void, Void, String> {

	private final CrashReport report;

	public CrashReportTask(String timeStamp) {
		// Taking the report removes it from the map, so a second task for the same timestamp gets
		// none.
		report = MonitorUtil.takeCrashReport(timeStamp);
	}

	@Override
	protected String doInBackground(Void... params) {
		JSONObject json = new JSONObject();
		try {
			// put with a null value drops the key, so a report without detail sends no detail
			// field.
			json.put("type", report.type);
			json.put("time", report.crashTime);
			json.put("detail", report.detail);
			json.put("timeStamp", report.timeStamp);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	@Override
	protected void onPostExecute(String json) {
		onCollected(json);
	}

	public abstract void onCollected(String json);
}
