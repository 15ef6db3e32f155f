/*
 * Static slot for the shared FeedLoader. loadItems calls load synchronously, so every call
 * downloads and parses the feed again.
 */
package feed;

import java.util.ArrayList;

import app.model.DownloadItem;

/**
 * Holds the podcast feed loader that PodcastActivity sets up.
 */
public class FeedRepository {

	public static FeedLoader loader = null;

	/**
	 * The episodes of the feed; empty while no loader is set.
	 */
	public static ArrayList<DownloadItem> loadItems() {
		return loader == null ? new ArrayList<DownloadItem>() : loader.load();
	}
}
