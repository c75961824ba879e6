/*
 * Supplies a report section that holds one "CrashLog" key bound to an empty JSON array, for
 * ReportBuilder.put to nest under the key the caller picks.
 */
package valledor.framework.logreport.monitor.report;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogSection implements ReportBuilder.Section {

	// an empty CrashLog, filled in by the sender once quotes are stripped
	@Override
	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("CrashLog", new JSONArray());
		return json;
	}
}
