/*
 * A plain holder for one row of the crash table, with every field as a string. id is the row id
 * read back as text and stays null on a record built only for insert.
 */
package valledor.framework.logreport.monitor.model;

public class CrashRecord {

	private String id;
	private String type;
	private String timeStamp;
	private String detail;
	private String content;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
