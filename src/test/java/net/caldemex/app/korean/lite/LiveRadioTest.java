/*
 * Robolectric tests of live streaming through MainActivity, ServiceClass and the static
 * PlaybackState. They cover auto play starting the service, the foreground notification and its
 * actions, headset and media keys, call states, network checks, and the volume and SNS buttons.
 * Each test begins with AppHost.start plus the values the start screen would leave. The service is
 * built by hand from the intent the activity queued, because Robolectric only records started
 * services. tearDown clears mediaPlaying so a flag set in one test does not reach the next.
 */
package net.caldemex.app.korean.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import app.media.PlaybackState;
import app.media.PlayerManager;
import net.caldemex.app.korean.lite.activity.MainActivity;
import net.caldemex.app.korean.lite.activity.PlayerActivity;
import net.caldemex.app.korean.lite.common.ServiceClass;

/** Live radio from the main screen, its service and notification, headset, calls. */
@RunWith(RobolectricTestRunner.class)
public class LiveRadioTest {

    /**
     * The tests check this URL against the player's data source.
     */
    static final String STREAM = "http://stream.station.example:8080/live";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by runService; later steps of the same test use it to send commands to the service or
     * destroy it.
     */
    ServiceController<ServiceClass> service;

    @Before
    public void setUp() {
        AppHost.start();
        // What the start screen leaves: the connect log's stream URL and the default settings.
        PlaybackState.streamUrl = STREAM;
        PlaybackState.autoPlay = "Y";
        PlaybackState.autoMobileUse = "Y";
    }

    @After
    public void tearDown() {
        PlaybackState.mediaPlaying = false;
    }

    /** The playlist songs of the stub's data, as its on-air reply names them. */
    static List<String> songs() throws Exception {
        // Reads the playlist file from the directory named by the stub.data system property and
        // skips comment and blank lines. Each tab-separated row becomes the second column, a dash,
        // then the first column, so "A\tB" gives "B - A".
        return Files.readAllLines(Path.of(System.getProperty("stub.data"), "playlist.txt")).stream()
                .filter(l -> !l.startsWith("#") && !l.isBlank()).map(l -> l.split("\t"))
                .map(r -> r[1] + " - " + r[0]).collect(Collectors.toList());
    }

    /** Runs the service the activity started last, as the system would. */
    void runService(Activity from) {
        Intent start = shadowOf(from).getNextStartedService();
        // The test fails if the last started service is not ServiceClass, and a null intent fails
        // with an exception.
        assertEquals(ServiceClass.class.getName(), start.getComponent().getClassName());
        // The service is created and given one start with start id 1, as the system's first
        // delivery would.
        service = Robolectric.buildService(ServiceClass.class, start).create().startCommand(0, 1);
        AppHost.settle();
    }

    /** Main screen with the stream started by auto play and running in the service. */
    MainActivity playing() {
        MainActivity main = AppHost.launch(MainActivity.class);
        runService(main);
        // The auto play setting and Wi-Fi from setUp are all it takes to start the stream, with no
        // click.
        assertTrue(PlaybackState.streamingPlayer.isPlaying());
        return main;
    }

    Notification posted() {
        // Null when nothing is posted under the app's notification id, which the tests use to
        // check that the notification was removed.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(PlaybackState.notificationId);
    }

    String stoppedService() {
        Intent stopped = shadowOf(app).getNextStoppedService();
        // Consumes the stop request, so each call checks the next stop in the queue.
        return stopped == null ? null : stopped.getComponent().getClassName();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void mainScreenShowsOnAirInfoPlaysByItselfRefreshesAndStops() throws Exception {
        MainActivity main = playing();
        // Finding one of the playlist's songs in the title shows the on-air reply was read.
        assertTrue(songs().contains(text(main.getWindow().getDecorView(), R.id.tv_bottom_player_title)));
        BitmapDrawable image = (BitmapDrawable) main.findViewById(R.id.iv_broadcasting_img).getBackground();
        // A bitmap width of 120 shows the programme image was downloaded and decoded.
        assertEquals(120, image.getBitmap().getWidth());
        assertEquals(DataSource.toDataSource(STREAM), shadowOf(PlaybackState.streamingPlayer).getDataSource());
        assertEquals(main.getString(R.string.app_msg_streaming_play), text(main.getWindow().getDecorView(), R.id.tv_media_status));
        assertTrue(PlaybackState.mediaReceiver.enabled);

        ((TextView) main.findViewById(R.id.tv_bottom_player_title)).setText("");
        // The title was cleared just before this click, so only this refresh can fill it again.
        main.findViewById(R.id.btn_main_refresh).performClick();
        AppHost.settle();
        assertTrue(songs().contains(text(main.getWindow().getDecorView(), R.id.tv_bottom_player_title)));

        // Clicking the play button while playing stops the stream: the player is released, the
        // service is stopped and the notification is removed.
        main.findViewById(R.id.btn_bottom_player_play).performClick();
        AppHost.settle();
        assertNull(PlaybackState.streamingPlayer);
        assertEquals(ServiceClass.class.getName(), stoppedService());
        assertNull(posted());
        // After the service is destroyed, three minutes on the clock must not bring the
        // notification back.
        service.destroy();
        AppHost.idleFor(180_000);
        assertNull(posted());

        // Clicking the stop button now starts a new service and, with it, the stream.
        main.findViewById(R.id.btn_bottom_player_stop).performClick();
        AppHost.settle();
        runService(main);
        assertTrue(PlaybackState.streamingPlayer.isPlaying());
    }

    @Test
    public void serviceNotificationShowsOnAirSongEveryThreeMinutesAndItsStopButtonStops() throws Exception {
        MainActivity main = playing();
        // The service runs in the foreground; its notification's remote views are inflated against
        // the activity so their text can be read.
        Notification first = shadowOf(service.get()).getLastForegroundNotification();
        View view = first.contentView.apply(main, null);
        assertTrue(songs().contains(text(view, R.id.tv_notify_metainfo)));
        // The start time must read as two digits, a dash and two digits, then a time of day with
        // seconds.
        assertTrue(text(view, R.id.tv_notify_start_time).matches("\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        // Three minutes later, the service has posted a new notification object.
        AppHost.idleFor(180_000);
        assertNotSame(first, shadowOf(service.get()).getLastForegroundNotification());

        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(List.of()); // the task removed from recents
        // The stop action arrives as a second start command, with start id 2, on the running
        // service.
        service.withIntent(ServiceClass.buildServiceIntent().setAction("NOTIFY_PLAYER_STOP")).startCommand(0, 2);
        AppHost.settle();
        assertNull(PlaybackState.streamingPlayer);
        assertNull(posted());
        assertEquals(ServiceClass.class.getName(), stoppedService());
    }

    @Test
    public void notificationOpensMainOrPlayerScreenAndItsCloseButtonEndsTheApp() {
        MainActivity main = playing();
        // While the stream plays, the MAIN action opens MainActivity and the stream keeps playing.
        service.withIntent(ServiceClass.buildServiceIntent().setAction("MAIN")).startCommand(0, 2);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        AppHost.settle();
        assertTrue(PlaybackState.streamingPlayer.isPlaying());

        // The test supplies a seek bar, as the player screen would, before the podcast starts at
        // position 0.
        PlaybackState.seekBar = new SeekBar(main);
        PlayerManager.startPodcastPlayer("https://www.radio.example/podcast/files/night_20261201.mp3", 0);
        // With the preview player in use, the MAIN action opens PlayerActivity instead.
        service.withIntent(ServiceClass.buildServiceIntent().setAction("MAIN")).startCommand(0, 3);
        assertEquals(PlayerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        AppHost.settle();
        assertTrue(PlaybackState.previewPlayer.isPlaying());

        // Close releases the preview player and kills the app's process, which Robolectric records
        // rather than carries out.
        service.withIntent(ServiceClass.buildServiceIntent().setAction("NOTIFY_PLAYER_CLOSE")).startCommand(0, 4);
        assertNull(PlaybackState.previewPlayer);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void unpluggingTheHeadsetStopsPlaybackAndMediaKeysAreRecognised() {
        MainActivity main = playing();
        // A plug state of 1 leaves playback running; a state of 0 stops the stream, the service
        // and the notification.
        AppHost.broadcast(main, new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertTrue(PlaybackState.streamingPlayer.isPlaying());
        AppHost.broadcast(main, new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertNull(PlaybackState.streamingPlayer);
        assertEquals(ServiceClass.class.getName(), stoppedService());
        assertNull(posted());

        // A media button sent to the application's receivers shows a toast that names the key.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        AppHost.settle();
        assertEquals("== KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ==", ShadowToast.getTextOfLatestToast());

        // paused, resumed and paused again, a screen leaves the receiver unregistered
        for (Class<? extends Activity> screen : List.of(MainActivity.class, PlayerActivity.class)) {
            // Each screen is set up, paused, resumed and paused again; after the final pause the
            // media receiver must not be registered.
            Robolectric.buildActivity(screen).setup().pause().resume().pause();
            assertFalse(shadowOf(app).getRegisteredReceivers().stream().anyMatch(r -> r.broadcastReceiver == PlaybackState.mediaReceiver));
        }
    }

    @Test
    public void anAnsweredCallStopsTheStreamAndItsEndRestartsIt() {
        MainActivity main = playing();
        TelephonyManager phone = main.getSystemService(TelephonyManager.class);
        // Ringing alone leaves the stream playing. Answering stops it and marks it paused, and
        // going idle restarts it and clears paused.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        AppHost.settle();
        assertTrue(PlaybackState.streamingPlayer.isPlaying());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        AppHost.settle();
        assertNull(PlaybackState.streamingPlayer);
        assertTrue(PlaybackState.paused);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        AppHost.settle();
        assertTrue(PlaybackState.streamingPlayer.isPlaying());
        assertFalse(PlaybackState.paused);
    }

    /** Rules of updatePlayState, run on a main screen launched with auto play off. */
    @Test
    public void updatePlayStateStartsTheStreamOnlyWhenAutoPlayFindsNothingElsePlaying() {
        // With auto play off, the launch starts no service and the stop button is visible.
        PlaybackState.autoPlay = "N";
        MainActivity main = AppHost.launch(MainActivity.class);
        View play = main.findViewById(R.id.btn_bottom_player_play), stop = main.findViewById(R.id.btn_bottom_player_stop);
        assertNull(shadowOf(main).getNextStartedService());
        assertEquals(View.VISIBLE, stop.getVisibility());

        // A stream player that was never started counts as stopped: play shows and stop hides.
        PlaybackState.streamingPlayer = new MediaPlayer();
        main.updatePlayState();
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(View.INVISIBLE, stop.getVisibility());
        // Cleared so the later checks see no stream player.
        PlaybackState.streamingPlayer = null;

        PlaybackState.autoPlay = "Y";
        // With auto play on, a playing preview hides the play button. Once mediaPlaying is set the
        // play button shows, and still no stream service starts.
        PlaybackState.previewPlayer = startedPlayer();
        main.updatePlayState();
        assertEquals(View.INVISIBLE, play.getVisibility());
        PlaybackState.mediaPlaying = true;
        main.updatePlayState();
        assertEquals(View.VISIBLE, play.getVisibility());
        AppHost.settle();
        assertNull(shadowOf(main).getNextStartedService());

        // Once the preview is paused, updatePlayState releases it and auto play starts the stream
        // service.
        PlaybackState.previewPlayer.pause();
        main.updatePlayState();
        AppHost.settle();
        assertNull(PlaybackState.previewPlayer);
        assertEquals(ServiceClass.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
    }

    static MediaPlayer startedPlayer() {
        // Prepared and started synchronously; AppHost's media info gives the player a known
        // duration and no delay.
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource("https://www.radio.example/podcast/files/night_20261201.mp3");
            player.prepare();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        player.start();
        return player;
    }

    @Test
    public void networkChecksAnswerWifiMobileOrNoneAndMobileDataAsksFirst() {
        PlaybackState.autoPlay = "N";
        MainActivity main = AppHost.launch(MainActivity.class);
        // Per the asserts below, networkState is "W" for Wi-Fi, "M" for mobile and "N" for none.
        main.checkNetworkState(main);
        assertEquals("W", main.networkState);
        AppHost.network(false, true);
        main.checkNetworkState(main);
        assertEquals("M", main.networkState);
        // Offline as a device reports it: both networks known but disconnected.
        ShadowConnectivityManager network = shadowOf(main.getSystemService(ConnectivityManager.class));
        // No active network with both types disconnected must read as "N", and so must a missing
        // mobile entry.
        network.setActiveNetworkInfo(null);
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            network.setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
        main.checkNetworkState(main);
        assertEquals("N", main.networkState);
        network.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null); // a device without mobile radio
        main.checkNetworkState(main);
        assertEquals("N", main.networkState);

        AppHost.network(false, true);
        // With mobile use off, mobile data asks first. Yes stores "Y" for the setting and reads
        // "M"; no reads "N".
        PlaybackState.autoMobileUse = "N";
        main.checkNetworkState(main);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        assertEquals("M", main.networkState);
        assertEquals("Y", main.getPref(main.getString(R.string.setting_auto_mobile_use), "N"));
        PlaybackState.autoMobileUse = "N";
        main.checkNetworkState(main);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.settle();
        assertEquals("N", main.networkState);

        // Mobile use is still off after the no, so the stop button asks first and starts the
        // service only after yes.
        main.findViewById(R.id.btn_bottom_player_stop).performClick();
        AppHost.settle();
        assertNull(shadowOf(main).getNextStartedService());
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.confirm_network_mobile), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        assertEquals(ServiceClass.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void playStreamStopsTheSameUrlAndSwitchesToAnother() {
        String other = "http://stream.station.example:8080/other";
        // playStream toggles: a new URL switches the player and sets currentUrl, while the same
        // URL again stops it and clears currentUrl.
        PlayerManager.playStream(STREAM);
        AppHost.settle();
        assertTrue(PlaybackState.streamingPlayer.isPlaying());
        PlayerManager.playStream(other);
        AppHost.settle();
        assertTrue(PlaybackState.streamingPlayer.isPlaying());
        assertEquals(DataSource.toDataSource(other), shadowOf(PlaybackState.streamingPlayer).getDataSource());
        assertEquals(other, PlayerManager.currentUrl);
        PlayerManager.playStream(other);
        assertNull(PlaybackState.streamingPlayer);
        assertEquals("", PlayerManager.currentUrl);
    }

    @Test
    public void volumeButtonsStepByATenthAndSnsButtonsOpenChromeOrItsStorePage() {
        PlaybackState.autoPlay = "N";
        MainActivity main = AppHost.launch(MainActivity.class);
        AudioManager audio = main.getSystemService(AudioManager.class);
        // One tenth of the maximum music volume, kept as a double.
        double tenth = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 10.0;
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        main.findViewById(R.id.btn_bottom_player_volume_plus).performClick();
        // The expected value truncates after the addition. With a maximum of 15 the step is 1.5,
        // so 7 + 1.5 = 8.5 reads 8, and the minus button then gives (int) (8 - 1.5) = 6.
        int raised = (int) (7 + tenth);
        assertEquals(raised, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        main.findViewById(R.id.btn_bottom_player_volume_minus).performClick();
        assertEquals((int) (raised - tenth), audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // With no resolvable browser, the button opens the browser package's store page.
        main.findViewById(R.id.btn_main_sns_twitter).performClick();
        assertEquals("market://details?id=com.android.chrome", shadowOf(main).getNextStartedActivity().getDataString());
        // Registering a resolver for exactly this intent makes the other button open the page in
        // that browser package.
        Intent page = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/sampleradio")).setPackage("com.android.chrome");
        ResolveInfo chrome = new ResolveInfo();
        chrome.activityInfo = new ActivityInfo();
        chrome.activityInfo.packageName = "com.android.chrome";
        chrome.activityInfo.name = "Main";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(page, chrome);
        main.findViewById(R.id.btn_main_sns_facebook).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals("com.android.chrome", opened.getPackage());
        assertEquals("https://www.facebook.com/sampleradio", opened.getDataString());
    }
}
