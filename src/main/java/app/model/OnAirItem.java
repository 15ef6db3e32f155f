/*
 * Plain holder for one schedule row as ScheduleApi reads it; each field holds the reply's string
 * as given, which is empty when its key is missing.
 */
package app.model;

/**
 * One programme of the day's schedule; onAir is "Y" while it is on air.
 */
public class OnAirItem {

	private String title;
	private String cast;
	private String onAir;

	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getCast() {
		return cast;
	}
	public void setCast(String cast) {
		this.cast = cast;
	}
	public String getOnAir() {
		return onAir;
	}
	public void setOnAir(String onAir) {
		this.onAir = onAir;
	}
}
