/*
 * Mutable holder of four on-air strings, each read and written through a plain getter and setter
 * pair with no checks. Fields that are never set stay null.
 */
package app.info;

/**
 * On-air information of the live stream: the programme, its host, the song playing and the
 * programme's image path.
 */
public class BroadcastInfo {

	private String broadcaster;
	private String dj;
	private String song;
	/**
	 * Kept as given; nothing here checks that the path exists.
	 */
	private String imagePath;

	public String getBroadcaster() {
		return broadcaster;
	}
	public void setBroadcaster(String broadcaster) {
		this.broadcaster = broadcaster;
	}
	public String getDj() {
		return dj;
	}
	public void setDj(String dj) {
		this.dj = dj;
	}
	public String getSong() {
		return song;
	}
	public void setSong(String song) {
		this.song = song;
	}
	public String getImagePath() {
		return imagePath;
	}
	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}
}
