/*
 * Drives the player screen under Robolectric: an episode is started from the podcast list, the
 * player screen is opened from it, and its seek bar, time labels and pause and play buttons are
 * checked against the shared PlaybackState fields and the shadowed media player. Each test starts
 * the app host and skips the intro, and tearDown clears PlaybackState.mediaPlaying so the seek-bar
 * threads end. joinPlayerThreads waits for those threads before a test reads the labels they
 * write. A second test checks the dialog shown when no episode, or only the live stream, is
 * playing.
 */
package net.caldemex.app.korean.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.media.AppUtils;
import app.media.PlaybackState;
import app.media.PlayerManager;
import net.caldemex.app.korean.lite.activity.PlayerActivity;
import net.caldemex.app.korean.lite.activity.PodcastActivity;

/** The player screen. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * Runs before every test, so each one starts from AppHost.start followed by afterIntro, in
     * that order.
     */
    @Before
    public void setUp() {
        AppHost.start();
        AppHost.afterIntro();
    }

    /**
     * JUnit runs this even when an assertion fails, so a looping seek-bar thread cannot outlive
     * its test.
     */
    @After
    public void tearDown() {
        PlaybackState.mediaPlaying = false; // ends the player threads
    }

    /** Waits for the app's seek bar threads, which end once playback is paused. */
    static void joinPlayerThreads() throws InterruptedException {
        // The test holds no reference to the threads, so it picks them out of all live threads by
        // the end of their class name.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().endsWith("PlayerThread")) {
                // Each join is capped at ten seconds, so a thread that never ends delays the test
                // instead of hanging it; settle runs only after every join.
                thread.join(10_000);
            }
        }
        AppHost.settle();
    }

    @Test
    public void showsThePodcastsPositionAndLengthPausesSavingThePositionAndPlaysOn() throws Exception {
        // Plays the first feed row, lets 30 seconds of simulated time pass, then opens the player
        // screen from the podcast header; follow returns the activity that this click started.
        PodcastActivity podcast = AppHost.launch(PodcastActivity.class);
        PodcastTest.click(PodcastTest.row(podcast, 0), R.id.btn_feed_play);
        AppHost.idleFor(30_000);
        PodcastTest.click(podcast, R.id.btn_header_menu_player);
        PlayerActivity player = (PlayerActivity) AppHost.follow(podcast);

        // The bar's maximum and the total-time label must both come from the preview player's
        // duration, the label formatted by AppUtils.formatDuration.
        int length = PlaybackState.previewPlayer.getDuration();
        SeekBar bar = player.findViewById(R.id.sb_player);
        assertEquals(length, bar.getMax());
        assertEquals(AppUtils.formatDuration(length), ((TextView) player.findViewById(R.id.tv_player_total_time)).getText().toString());

        PodcastTest.click(player, R.id.btn_player_pause);
        assertFalse(PlaybackState.previewPlayer.isPlaying());
        // The position must be at least 30000 ms because of the idle time above, and pausing must
        // store exactly this value under PlaybackState.currentFileName.
        int saved = PlaybackState.previewPlayer.getCurrentPosition();
        assertTrue(saved >= 30_000);
        assertEquals(saved, (int) player.queryPosition(PlaybackState.currentFileName));
        assertEquals(View.VISIBLE, player.findViewById(R.id.btn_player_play).getVisibility());
        // The current-time label is written by the player threads, so they are joined before the
        // label is compared with the bar's progress.
        joinPlayerThreads();
        assertEquals(AppUtils.formatDuration(bar.getProgress()), ((TextView) player.findViewById(R.id.tv_player_time)).getText().toString());

        // play goes on from the seek bar's position
        AppHost.idleFor(10_000);
        // Play resumes from the bar's progress, not from the stored position; the one-second upper
        // bound allows for time passing during the click.
        int from = bar.getProgress();
        PodcastTest.click(player, R.id.btn_player_play);
        int position = PlaybackState.previewPlayer.getCurrentPosition();
        assertTrue(PlaybackState.previewPlayer.isPlaying());
        assertTrue(position >= from && position < from + 1_000);
        assertEquals(View.VISIBLE, player.findViewById(R.id.btn_player_pause).getVisibility());

        // the end of the bar pauses the player, and play starts it again
        shadowOf(PlaybackState.previewPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // Moving the bar to its maximum must pause playback and end the threads; the bar then goes
        // back to 1000 ms so play starts from a position inside the episode.
        bar.setProgress(bar.getMax());
        joinPlayerThreads();
        bar.setProgress(1_000);
        PodcastTest.click(player, R.id.btn_player_play);
        assertTrue(PlaybackState.previewPlayer.isPlaying());
    }

    @Test
    public void aDialogSaysWhenNothingOrOnlyTheLiveStreamPlaysAndClosesTheScreen() {
        // With nothing playing, the screen opens a dialog at once, and its positive button
        // finishes the activity.
        PlayerActivity player = AppHost.launch(PlayerActivity.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(player.getString(R.string.app_msg_error_player_not_play), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        assertTrue(player.isFinishing());

        // With the live stream playing, the screen shows a different message, so it tells stream
        // playback apart from having no playback at all.
        PlayerManager.playStream(PlaybackState.streamUrl);
        player = AppHost.launch(PlayerActivity.class);
        assertEquals(player.getString(R.string.app_msg_error_player_onair),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
