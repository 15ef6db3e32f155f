/*
 * Exercises the podcast screen end to end against a stub feed read from the stub.data directory:
 * the feed list, streaming with pause and resume at a saved position, queuing downloads through
 * the shadowed DownloadManager, playing and deleting downloaded files, and the storage and size
 * rules behind the download button. Helpers read the stub's episode table, format dates the way
 * the list shows them, find list rows, click and then settle, set the free space StatFs reports,
 * and grant the storage and network permissions. Saved positions live in the activity's database
 * and are read back with queryPosition. tearDown stops the player threads through
 * PlaybackState.mediaPlaying.
 */
package net.caldemex.app.korean.lite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import app.media.AppUtils;
import app.media.DownloadHelper;
import app.media.PlaybackState;
import app.model.DownloadItem;
import feed.FeedLoader;
import net.caldemex.app.korean.lite.activity.MainActivity;
import net.caldemex.app.korean.lite.activity.PodcastActivity;
import net.caldemex.app.korean.lite.common.ServiceClass;

/** Podcasts (feed, stream, download, downloaded files, delete) and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class PodcastTest {

    /**
     * Base of every episode URL; the third column of an episode row is appended to it, both in the
     * feed and in the download request.
     */
    static final String FILES = "https://www.radio.example/podcast/files/";
    /**
     * Number of StatFs blocks in one GiB, e.g. 1073741824 / 4096 = 262144 for 4096-byte blocks;
     * the free-space tests count in these units.
     */
    static final int GIB_BLOCKS = (1 << 30) / ShadowStatFs.BLOCK_SIZE;

    @Before
    public void setUp() {
        AppHost.start();
        AppHost.afterIntro();
        // Reports external storage as mounted for every test, so the download directory under it
        // is usable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * JUnit runs this even when an assertion fails, so a looping player thread cannot leak into
     * the next test.
     */
    @After
    public void tearDown() {
        PlaybackState.mediaPlaying = false; // ends the player threads
    }

    /** The stub's episodes (title, date, file), newest first as its feed lists them. */
    static List<String[]> episodes() throws Exception {
        // Skips blank lines and lines starting with '#'. Each row is split into at most three
        // tab-separated fields, so any tab after the second one stays in the file column.
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(Path.of(System.getProperty("stub.data"), "podcast.txt"), StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                rows.add(line.split("\t", 3));
            }
        }
        // Sorts descending by the date column as plain strings; this gives newest first because
        // the dates are in the ISO form that day() parses.
        rows.sort(Comparator.comparing((String[] r) -> r[1]).reversed());
        return rows;
    }

    static String day(String date) {
        // Turns an ISO date into the form the list shows: a two-digit day, the US-English month
        // abbreviation and a four-digit year.
        return LocalDate.parse(date).format(DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.US));
    }

    static View row(Activity screen, int index) {
        // Settles first so the list has laid out its rows; getChildAt counts the rows on screen,
        // which matches the adapter position only while the list is scrolled to the top.
        AppHost.settle();
        return ((ListView) screen.findViewById(R.id.lst_podcast_item)).getChildAt(index);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Every click is followed by settle, so the assertions after it see what the click handler and
     * anything it queued have done.
     */
    static void click(View parent, int id) {
        parent.findViewById(id).performClick();
        AppHost.settle();
    }

    /**
     * Searches the whole window's decor view, so views outside the activity's content area are
     * found too.
     */
    static void click(Activity screen, int id) {
        click(screen.getWindow().getDecorView(), id);
    }

    /**
     * Total space is always four GiB, and free and available are both set to the given count, e.g.
     * freeBlocks(GIB_BLOCKS) leaves exactly one GiB free.
     */
    static void freeBlocks(int blocks) {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 4 * GIB_BLOCKS, blocks, blocks);
    }

    /**
     * Grants the permissions up front, so the download button goes straight to the storage check
     * without the permission request seen in the first test.
     */
    static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
    }

    @Test
    public void feedStreamPauseResumeDownloadThenPlayAndDeleteTheFile() throws Exception {
        // Reaches the podcast screen the way a user does, from the main screen's bottom menu.
        MainActivity main = AppHost.launch(MainActivity.class);
        main.findViewById(R.id.btn_bottom_menu_repeat).performClick();
        PodcastActivity podcast = (PodcastActivity) AppHost.follow(main);
        View bar = podcast.findViewById(R.id.layout_player);

        // the feed: every episode, newest first, with its title and date
        String[] episode = episodes().get(0);
        assertEquals(episodes().size(), ((ListView) podcast.findViewById(R.id.lst_podcast_item)).getCount());
        View row = row(podcast, 0);
        assertEquals(episode[0], text(row, R.id.tv_feed_title));
        assertTrue(text(row, R.id.tv_feed_subtitle).contains(day(episode[1])));

        // play streams it and shows the player bar; pause saves the position; play resumes there
        click(row, R.id.btn_feed_play);
        // Streaming uses the preview player, with the episode's remote URL as its data source.
        assertEquals(DataSource.toDataSource(FILES + episode[2]), shadowOf(PlaybackState.previewPlayer).getDataSource());
        assertTrue(PlaybackState.previewPlayer.isPlaying());
        assertEquals(View.VISIBLE, bar.getVisibility());
        // After 60 seconds of simulated playback, pause must stop ServiceClass and store at least
        // 60000 ms under the title plus '.mp3'.
        AppHost.idleFor(60_000);
        click(podcast, R.id.btn_file_player_pause);
        assertFalse(PlaybackState.previewPlayer.isPlaying());
        assertEquals(ServiceClass.class.getName(), shadowOf(podcast.getApplication()).getNextStoppedService().getComponent().getClassName());
        int saved = podcast.queryPosition(episode[0] + ".mp3");
        assertTrue(saved >= 60_000);
        // Playing the same row again resumes at or after the stored position rather than from
        // zero.
        click(row, R.id.btn_feed_play);
        assertTrue(PlaybackState.previewPlayer.isPlaying());
        assertTrue(PlaybackState.previewPlayer.getCurrentPosition() >= saved);
        click(podcast, R.id.btn_tab_download); // the tabs keep the bar of a playing episode
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Pausing while on the downloads tab still stores a position; back on the feed tab the bar
        // is gone because nothing plays any more.
        click(podcast, R.id.btn_file_player_pause);
        saved = podcast.queryPosition(episode[0] + ".mp3");
        click(podcast, R.id.btn_tab_podcast);
        assertEquals(View.GONE, bar.getVisibility());

        // download asks for the permissions, then queues the episode into the Downloads folder
        freeBlocks(2 * GIB_BLOCKS);
        row = row(podcast, 0);
        // The first tap only asks for permissions; grantRequested answers the pending request, so
        // the second tap actually queues the download.
        click(row, R.id.btn_feed_download);
        assertTrue(AppHost.grantRequested(podcast));
        click(row, R.id.btn_feed_download);
        // The request is looked up by the id kept in PlaybackState.downloadId; its destination is
        // the download directory plus 'CALDEMEX_', the title and '.mp3'.
        DownloadManager.Request request = shadowOf(podcast.getSystemService(DownloadManager.class)).getRequest(PlaybackState.downloadId);
        File file = new File(PlaybackState.getDownloadDirPath(), "CALDEMEX_" + episode[0] + ".mp3");
        assertEquals(Uri.parse(FILES + episode[2]), shadowOf(request).getUri());
        assertEquals(file.getPath(), shadowOf(request).getDestination().getPath());
        // The shadow manager never fetches anything, so the test copies the stub file to the place
        // the request pointed at.
        try (InputStream in = new URL(FILES + episode[2]).openStream()) { // the download manager's part
            Files.copy(in, file.toPath());
        }

        // after another episode, the feed tab plays the downloaded copy from that episode's own saved position
        click(row(podcast, 1), R.id.btn_feed_play);
        click(podcast, R.id.btn_file_player_pause);
        click(row(podcast, 0), R.id.btn_feed_play);
        assertEquals(DataSource.toDataSource(podcast, Uri.fromFile(file)), shadowOf(PlaybackState.filePlayer).getDataSource());
        assertTrue(PlaybackState.filePlayer.getCurrentPosition() >= saved);
        click(podcast, R.id.btn_file_player_pause);

        // the downloads tab lists the file; play starts it from the saved position; delete asks first
        click(podcast, R.id.btn_tab_download);
        // Only the one copy is in the folder, listed under its name without the 'CALDEMEX_'
        // prefix.
        assertEquals(1, ((ListView) podcast.findViewById(R.id.lst_podcast_item)).getCount());
        row = row(podcast, 0);
        assertEquals(episode[0] + ".mp3", text(row, R.id.tv_feed_title));
        click(row, R.id.btn_feed_play);
        assertEquals(DataSource.toDataSource(podcast, Uri.fromFile(file)), shadowOf(PlaybackState.filePlayer).getDataSource());
        assertTrue(PlaybackState.filePlayer.isPlaying());
        assertTrue(PlaybackState.filePlayer.getCurrentPosition() >= saved);
        click(podcast, R.id.btn_file_player_pause);
        // Delete opens a confirmation that names the file; confirming removes it and, with the
        // folder now empty, the no-list message appears.
        click(row, R.id.btn_feed_file_delete);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(podcast.getString(R.string.confirm_delete_download_file, episode[0] + ".mp3"), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        assertFalse(file.exists());
        assertEquals(podcast.getString(R.string.message_no_list), text(podcast.getWindow().getDecorView(), R.id.tv_title_no_list));
    }

    @Test
    public void positionsAreInsertedUpdatedOrMinusOneAndAFilePlaysFromItsOwn() throws Exception {
        // Only the name matters here: the downloads tab lists this file as 'ep.mp3', the key its
        // position is stored under.
        Files.write(new File(PlaybackState.getDownloadDirPath(), "CALDEMEX_ep.mp3").toPath(), new byte[417]);
        PodcastActivity podcast = AppHost.launch(PodcastActivity.class);
        // A name with no stored row reads back as -1.
        assertEquals(-1, (int) podcast.queryPosition("ep.mp3"));
        // With 42000 stored, playing the file seeks there; the one-second window allows for time
        // passing before the read.
        podcast.insertPosition("ep.mp3", 42_000);
        click(podcast, R.id.btn_tab_download);
        click(row(podcast, 0), R.id.btn_feed_play);
        int position = PlaybackState.filePlayer.getCurrentPosition();
        assertTrue(position >= 42_000 && position < 43_000);

        // savePlaybackPosition updates the playing file's row, or inserts one for a new name
        AppHost.idleFor(5_000);
        // The playing file's name comes from PlaybackState.currentFileName rather than the empty
        // first argument, and the second argument ends up in PlaybackState.pendingPosition.
        podcast.savePlaybackPosition("", 7);
        assertEquals(PlaybackState.filePlayer.getCurrentPosition(), (int) podcast.queryPosition("ep.mp3"));
        assertEquals(7, (int) PlaybackState.pendingPosition);
        // Querying the table directly shows one row for the name, so a second save for it updated
        // the row instead of inserting another.
        try (Cursor rows = podcast.database.rawQuery("select * from podcastpostion where filename = ?", new String[] { "ep.mp3" })) {
            assertEquals(1, rows.getCount());
        }
        // A name with no row yet gets one inserted, holding the file player's current position.
        PlaybackState.currentFileName = "other.mp3";
        podcast.savePlaybackPosition("", 0);
        assertEquals(PlaybackState.filePlayer.getCurrentPosition(), (int) podcast.queryPosition("other.mp3"));
    }

    @Test
    public void aRowTapOnTheDownloadsTabPastTheFeedsLengthDoesNotCrash() throws Exception {
        // One more file than the feed has episodes, so the last position on the downloads tab has
        // no feed row of the same index; tapping it must not throw.
        int files = episodes().size() + 1;
        for (int i = 0; i < files; i++) {
            Files.write(new File(PlaybackState.getDownloadDirPath(), "CALDEMEX_" + i + ".mp3").toPath(), new byte[1]);
        }
        PodcastActivity podcast = AppHost.launch(PodcastActivity.class);
        click(podcast, R.id.btn_tab_download);
        ListView list = podcast.findViewById(R.id.lst_podcast_item);
        assertEquals(files, list.getCount());
        list.performItemClick(null, files - 1, files - 1);
    }

    @Test
    public void downloadNeedsMoreThanOneGibFreeAndIsOfferedUntilAFileOverTenMibIsThere() throws Exception {
        // With exactly one GiB free the download is refused with a toast and no request; one block
        // more is accepted, so the rule is strictly more than one GiB.
        grantStorage();
        PodcastActivity podcast = AppHost.launch(PodcastActivity.class);
        DownloadManager manager = podcast.getSystemService(DownloadManager.class);
        freeBlocks(GIB_BLOCKS);
        click(row(podcast, 0), R.id.btn_feed_download);
        assertEquals(podcast.getString(R.string.app_msg_error_memory_size), ShadowToast.getTextOfLatestToast());
        assertEquals(0, shadowOf(manager).getRequestCount());
        freeBlocks(GIB_BLOCKS + 1);
        click(row(podcast, 0), R.id.btn_feed_download);
        assertEquals(podcast.getString(R.string.app_msg_loading_download), ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(manager).getRequestCount());
        // With the network reported down, startDownload adds no request; the network is reported
        // up again afterwards for the rest of the test.
        AppHost.network(false, false); // a later download that fails leaves the queued one alone
        DownloadHelper.startDownload(FILES + "later.mp3", null, "later.mp3");
        assertEquals(1, shadowOf(manager).getRequestCount());
        AppHost.network(true, false);

        // the download button hides once a copy of more than 10 MiB is in the folder
        List<String[]> episodes = episodes();
        // Episode 0's copy is 10 MiB + 1 = 10485761 bytes and episode 1's exactly 10485760; only
        // the first hides its button, so the limit is strictly greater than 10 MiB.
        for (int i = 0; i < 2; i++) {
            try (RandomAccessFile copy = new RandomAccessFile(new File(PlaybackState.getDownloadDirPath(), "CALDEMEX_" + episodes.get(i)[0] + ".mp3"), "rw")) {
                copy.setLength(10 * 1024 * 1024 + 1 - i);
            }
        }
        click(podcast, R.id.btn_tab_podcast);
        assertEquals(View.INVISIBLE, row(podcast, 0).findViewById(R.id.btn_feed_download).getVisibility());
        assertEquals(View.VISIBLE, row(podcast, 1).findViewById(R.id.btn_feed_download).getVisibility());
    }

    @Test
    public void theFeedLoaderReadsEveryItemOfTheRss() throws Exception {
        // The loader must return one item per episode in the same newest-first order, each with
        // its position as index.
        List<DownloadItem> items = new FeedLoader().load();
        List<String[]> episodes = episodes();
        assertEquals(episodes.size(), items.size());
        for (int i = 0; i < items.size(); i++) {
            DownloadItem item = items.get(i);
            assertEquals(i, item.getIndex());
            // Title and file name are both the episode's title, and the URL is the files base plus
            // the episode's file column.
            assertEquals(episodes.get(i)[0], item.getTitle());
            assertEquals(episodes.get(i)[0], item.getFileName());
            assertTrue(item.getDate().contains(day(episodes.get(i)[1])));
            assertEquals(FILES + episodes.get(i)[2], item.getUrl());
        }
    }

    @Test
    public void filesSortNewestOrLastNameFirstAndDurationsPrintAsHoursMinutesSeconds() throws Exception {
        // Three one-byte files whose modified times are one second apart: a newest, then c, then
        // b.
        File dir = new File(PlaybackState.getDownloadDirPath());
        File a = new File(dir, "a"), b = new File(dir, "b"), c = new File(dir, "c");
        long t = 1_700_000_000_000L;
        for (File f : new File[] { a, b, c }) {
            Files.write(f.toPath(), new byte[1]);
        }
        a.setLastModified(t + 2000);
        b.setLastModified(t);
        c.setLastModified(t + 1000);
        // Mode 1 orders by modified time, newest first; mode 0 gives c, b, a, so it orders by
        // name, last first.
        assertArrayEquals(new File[] { a, c, b }, AppUtils.sortFiles(new File[] { b, a, c }, 1));
        assertArrayEquals(new File[] { c, b, a }, AppUtils.sortFiles(new File[] { b, a, c }, 0));
        // Milliseconds are truncated to whole seconds: 59999 ms is 59 s, and 7770500 ms is 7770 s
        // = 2 h 9 min 30 s.
        assertEquals("00:00:59", AppUtils.formatDuration(59_999));
        assertEquals("00:01:05", AppUtils.formatDuration(65_000));
        assertEquals("02:09:30", AppUtils.formatDuration(7_770_500));
    }
}
