/*
 * Plain holder shared by feed episodes and downloaded files. FeedLoader sets index, date and url,
 * and copies the title into fileName. It never sets filePath, so that stays null for feed items.
 */
package app.model;

/**
 * One podcast episode of the feed, or one downloaded file.
 */
public class DownloadItem {

	/**
	 * Zero-based position in the list the item was built for.
	 */
	private int index;
	private String fileName;
	private String title;
	private String date;
	private String filePath;
	private String url;

	public int getIndex() {
		return index;
	}
	public void setIndex(int index) {
		this.index = index;
	}
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public String getFilePath() {
		return filePath;
	}
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
}
