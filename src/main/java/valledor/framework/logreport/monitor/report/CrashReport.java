/*
 * A snapshot of a record's type, time and detail for sending. MonitorUtil sets timeStamp, which
 * keys the report while it is parked.
 */
package valledor.framework.logreport.monitor.report;

import valledor.framework.logreport.monitor.model.CrashRecord;

public class CrashReport {

	public String timeStamp;

	/**
	 * Package-private so CrashReportTask can read them.
	 */
	final String type;
	final String crashTime;
	final String detail;

	public CrashReport(CrashRecord record) {
		type = record.getType();
		crashTime = record.getTimeStamp();
		detail = record.getDetail();
	}
}
