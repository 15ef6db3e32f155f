/*
 * Fetches the schedule with a POST through DownloadHelper, rereads the reply as UTF-8, and turns
 * each row of its list into an OnAirItem in reply order.
 */
package app.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.media.DownloadHelper;
import app.pair.NameValue;

/**
 * Reads the day's programmes from the schedule API: {"list":[{"title","cast","onair"}, ...]}.
 */
public class ScheduleApi {

	/**
	 * A reply that can't be read gives an empty list.
	 */
	public static ArrayList<OnAirItem> getScheduleList(String url, List<NameValue> params) {
		ArrayList<OnAirItem> scheduleList = new ArrayList<OnAirItem>();
		try {
			String reply = DownloadHelper.postForString(url, params);
			// The reply arrives one char per byte; its bytes are turned back into UTF-8 text.
			JSONArray list = new JSONObject(new String(reply.getBytes("iso-8859-1"), "utf-8")).getJSONArray("list");
			for (int i = 0; i < list.length(); i++) {
				JSONObject row = list.getJSONObject(i);
				OnAirItem item = new OnAirItem();
				item.setTitle(row.optString("title"));
				item.setCast(row.optString("cast"));
				item.setOnAir(row.optString("onair"));
				scheduleList.add(item);
			}
		} catch (Exception e) {
			// Rows added before a failing row are kept, because the list is returned exactly as
			// built so far.
			Log.d("ScheduleApi", "" + e.getMessage());
		}
		return scheduleList;
	}
}
