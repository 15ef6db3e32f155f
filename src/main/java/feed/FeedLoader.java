/*
 * Downloads the podcast RSS and parses it with jsoup's XML parser, mapping each item element to a
 * DownloadItem in document order.
 */
package feed;

import android.util.Log;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

import app.model.DownloadItem;

/**
 * Reads the station's podcast RSS feed: one DownloadItem per item, named after its title, dated by
 * its pubDate, with the enclosure's URL.
 */
public class FeedLoader {

	public static final String FEED_URL = "https://www.radio.example/podcast/rss.xml";

	/**
	 * A feed that can't be read gives the items read so far, or none.
	 */
	public ArrayList<DownloadItem> load() {
		ArrayList<DownloadItem> items = new ArrayList<DownloadItem>();
		// try-with-resources closes the stream whether parsing succeeds or fails.
		try (InputStream input = new URL(FEED_URL).openStream()) {
			for (Element entry : Jsoup.parse(input, "UTF-8", FEED_URL, Parser.xmlParser()).select("item")) {
				DownloadItem item = new DownloadItem();
				// The size is read before the add, so indexes run 0, 1, 2 in feed order.
				item.setIndex(items.size());
				item.setTitle(entry.select("title").text());
				item.setFileName(item.getTitle());
				item.setDate(entry.select("pubDate").text());
				// attr gives an empty string when there is no enclosure or it has no url
				// attribute.
				item.setUrl(entry.select("enclosure").attr("url"));
				items.add(item);
			}
		} catch (Exception e) {
			Log.d("FeedLoader", "" + e.getMessage());
		}
		return items;
	}
}
