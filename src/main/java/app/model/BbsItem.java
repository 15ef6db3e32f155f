/*
 * Plain holder for one board post's four strings. BbsApi fills each one with optString, so a
 * missing key gives an empty string rather than null.
 */
package app.model;

/**
 * One post of the message board; type is the writer's device code.
 */
public class BbsItem {

	private String contents;
	private String date;
	private String name;
	private String type;

	public String getContents() {
		return contents;
	}
	public void setContents(String contents) {
		this.contents = contents;
	}
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
}
