/*
 * Plain holder for one song-history row: its position, time, title and artist, all strings except
 * the int index, which is zero until set.
 */
package app.model;

/**
 * One song of the song history.
 */
public class BroadcastItem {

	private int index;
	private String time;
	private String title;
	private String artist;

	public int getIndex() {
		return index;
	}
	public void setIndex(int index) {
		this.index = index;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getArtist() {
		return artist;
	}
	public void setArtist(String artist) {
		this.artist = artist;
	}
}
