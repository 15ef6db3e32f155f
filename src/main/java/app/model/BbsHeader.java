/*
 * Plain holder for the board notice's three fields, filled by BbsApi; setupNotice is a boxed
 * Integer and so stays null until set.
 */
package app.model;

/**
 * The board's notice.
 */
public class BbsHeader {

	private Integer setupNotice;
	private String title;
	private String content;

	public Integer getSetupNotice() {
		return setupNotice;
	}
	public void setSetupNotice(Integer setupNotice) {
		this.setupNotice = setupNotice;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
}
