/*
 * Talks to the message board with POST requests through DownloadHelper. getBbsResult turns a JSON
 * page into a BbsResult holding an optional header and the rows in reply order. post sends a
 * message and splits the plain-text reply into lines. Both methods reread the reply's bytes as
 * UTF-8 before using it.
 */
package app.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.media.DownloadHelper;
import app.pair.NameValue;

/**
 * The message board API. A page reads as
 * {"header":{"setup_notice","title","content"},"list":[{"name","contents","date","type"}, ...]};
 * a post answers plain lines, "success" first when it was stored.
 */
public class BbsApi {

	/**
	 * A reply that can't be read gives an empty result.
	 */
	public static BbsResult getBbsResult(String url, List<NameValue> params) {
		BbsResult result = new BbsResult();
		try {
			String reply = DownloadHelper.postForString(url, params);
			// The reply arrives one char per byte; its bytes are turned back into UTF-8 text.
			JSONObject json = new JSONObject(new String(reply.getBytes("iso-8859-1"), "utf-8"));
			JSONObject notice = json.optJSONObject("header");
			// The header is optional; when it is absent, the result's header stays null.
			if (notice != null) {
				BbsHeader header = new BbsHeader();
				header.setSetupNotice(notice.optInt("setup_notice"));
				header.setTitle(notice.optString("title"));
				header.setContent(notice.optString("content"));
				result.setHeader(header);
			}
			// A missing "list" throws here, after any header was already stored, so such a reply
			// gives the header with no items.
			JSONArray list = json.getJSONArray("list");
			for (int i = 0; i < list.length(); i++) {
				JSONObject row = list.getJSONObject(i);
				BbsItem item = new BbsItem();
				item.setName(row.optString("name"));
				item.setContents(row.optString("contents"));
				item.setDate(row.optString("date"));
				item.setType(row.optString("type"));
				result.getItems().add(item);
			}
		} catch (Exception e) {
			Log.d("BbsApi", "" + e.getMessage());
		}
		return result;
	}

	/**
	 * Posts to the given table and gives the reply's lines; an empty reply gives one empty line.
	 */
	public static List<String> post(String tbName, String url, List<NameValue> params) {
		Log.d("BbsApi", "post tb_name=" + tbName);
		String reply = DownloadHelper.postForString(url, params);
		try {
			reply = new String(reply.getBytes("iso-8859-1"), "utf-8");
		} catch (Exception e) {
			// Any failure, including a null reply whose getBytes call throws, becomes the empty
			// string.
			reply = "";
		}
		// split drops trailing empty strings, so "success\n" gives ["success"], while an empty
		// reply still gives one empty element.
		return new ArrayList<String>(Arrays.asList(reply.split("\n")));
	}
}
