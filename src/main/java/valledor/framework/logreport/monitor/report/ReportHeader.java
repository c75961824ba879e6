/*
 * Holds the report header fields, which callers assign directly, and turns them into one JSON
 * object under the keys source, appInfo, deviceId and systemInfo.
 */
package valledor.framework.logreport.monitor.report;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportHeader implements ReportBuilder.Section {

	public String source;
	public JSONObject appInfo;
	public String deviceId;
	public JSONObject systemInfo;

	@Override
	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		// A field left null drops out of the JSON, because put with a null value removes the key
		// instead of writing null.
		json.put("source", source);
		json.put("appInfo", appInfo);
		json.put("deviceId", deviceId);
		json.put("systemInfo", systemInfo);
		return json;
	}
}
