/*
 * Collects report sections into one JSON object. Each put stores the section's toJson result under
 * a key and returns the builder so calls can chain, and build serializes everything stored so far.
 */
package valledor.framework.logreport.monitor.report;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportBuilder {

	public interface Section {
		JSONObject toJson() throws JSONException;
	}

	private final JSONObject report = new JSONObject();

	public ReportBuilder put(String key, Section section) throws JSONException {
		// A key that is put twice keeps only the later section, because JSONObject.put replaces
		// the earlier value. If toJson throws, nothing is stored.
		report.put(key, section.toJson());
		return this;
	}

	public String build() {
		return report.toString();
	}
}
