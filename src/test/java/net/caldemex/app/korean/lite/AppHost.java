/*
 * Static-only test helper. start wipes the app's static state and sets up lifecycle callbacks,
 * media info and the network. launch, follow and followService create components from intents,
 * while settle and idleFor drain background work and the main looper. Tests call start first,
 * because it resets PlaybackState and registers the callback that keeps the reported top activity
 * current.
 */
package net.caldemex.app.korean.lite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import app.media.PlaybackState;
import app.media.PlayerManager;
import net.caldemex.app.korean.lite.common.BasePlayerActivity;

/**
 * The host's part that Robolectric plays for the app, and no more: it tells the app which activity
 * is on top, grants the permissions the app asks for as a user would, stands in for the audio
 * device, and follows the intents the app starts. It also resets the app's process-wide state
 * between runs, as a new process would have it.
 */
public final class AppHost {

    /**
     * Private constructor, since every member is static.
     */
    private AppHost() {
    }

    /** A new process: fresh shared state, the host's callbacks, Wi-Fi up. */
    public static void start() {
        // State is reset first, so nothing left from a previous test affects the callbacks or
        // network set up next.
        resetState();
        Application app = RuntimeEnvironment.getApplication();
        // Both the created and resumed events update the top task, so the reported top is always
        // the latest activity to appear or return; the other events leave it unchanged.
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityResumed(Activity activity) {
                setTop(activity);
            }
            public void onActivityCreated(Activity activity, Bundle state) {
                setTop(activity);
            }
            public void onActivityStarted(Activity activity) {
            }
            public void onActivityPaused(Activity activity) {
            }
            public void onActivityStopped(Activity activity) {
            }
            public void onActivitySaveInstanceState(Activity activity, Bundle state) {
            }
            public void onActivityDestroyed(Activity activity) {
            }
        });
        // Every media source reports a duration of 600_000 ms and no preparation delay, so players
        // prepare at once.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(600_000, 0));
        // By default Wi-Fi is connected and mobile is disconnected.
        network(true, false);
    }

    /** The running task's top activity, as ActivityManager reports it. */
    public static void setTop(Activity activity) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = activity.getComponentName();
        // The whole task list is replaced with a single task, so exactly one task is reported
        // after this call.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setTasks(List.of(task));
    }

    public static void network(boolean wifi, boolean mobile) {
        ShadowConnectivityManager connectivity = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class));
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, networkInfo(ConnectivityManager.TYPE_WIFI, wifi));
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, networkInfo(ConnectivityManager.TYPE_MOBILE, mobile));
        // The active network prefers Wi-Fi when both are up and is null when neither is; for
        // example, network(false, true) makes mobile the active, connected network.
        connectivity.setActiveNetworkInfo(wifi || mobile ? networkInfo(wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, true) : null);
    }

    private static NetworkInfo networkInfo(int type, boolean connected) {
        // Subtype 0 and available true are fixed; both the state and the detailed state follow
        // connected.
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    public static <T extends Activity> T launch(Class<T> screen) {
        return launch(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    public static <T extends Activity> T launch(Class<T> screen, Intent intent) {
        // setup drives the activity through create, start, post-create, resume and visible, so it
        // is fully resumed before settle runs the background work it queued.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        settle();
        return activity;
    }

    /** Opens the screen that the given one started last, or returns null when it started none. */
    public static Activity follow(Activity from) {
        // getNextStartedActivity consumes the intent, so a later call moves on to another started
        // intent, if there is one.
        Intent next = shadowOf(from).getNextStartedActivity();
        // An implicit intent without a component cannot be launched here, so it counts as none.
        if (next == null || next.getComponent() == null) {
            return null;
        }
        try {
            // The class is loaded by name and must be an Activity. The same intent is passed on so
            // the screen sees its extras.
            return launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Answers the activity's last permission request by granting all, as a user would. */
    public static boolean grantRequested(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            return false;
        }
        // The system's permission dialog intent is removed only when it is next in the queue, so a
        // later follow does not try to open it as a screen.
        Intent dialog = shadowOf(activity).peekNextStartedActivity();
        if (dialog != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(dialog.getAction())) {
            shadowOf(activity).getNextStartedActivity();
        }
        // Granting the permissions in the shadow application makes later permission checks answer
        // granted.
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        // The callback gets the original request code and one PERMISSION_GRANTED result for each
        // permission.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return true;
    }

    /** Lets the app's background tasks finish and the main thread run what they posted back. */
    public static void settle() {
        // Five rounds let work that the main thread posts start more background work and still be
        // drained; a longer chain is left pending.
        for (int round = 0; round < 5; round++) {
            try {
                // An empty task on SERIAL_EXECUTOR finishes only after every AsyncTask queued
                // before it, so get() waits for them, up to 20 seconds per round.
                new AsyncTask<Void, Void, Void>() {
                    protected Void doInBackground(Void... none) {
                        return null;
                    }
                }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR).get(20, TimeUnit.SECONDS);
            } catch (Exception e) {
                // A timeout, an interruption or a failed task fails the test.
                throw new IllegalStateException(e);
            }
            // The main looper then runs whatever those tasks posted back, such as their
            // onPostExecute.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the main thread for the given time, as the clock would. */
    public static void idleFor(long millis) {
        // Advances the paused main looper's clock and runs the messages that fall due, then
        // settles the background work they started.
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
        settle();
    }

    /** What IntroActivity sets up before the main screen: the stream URL and the download folder. */
    public static void afterIntro() {
        PlaybackState.streamUrl = "http://stream.station.example:8080/live";
        // The storage path is set first, because the download directory path copies it.
        PlaybackState.setStoragePath(app.media.AppUtils.ensureDownloadDirectory(RuntimeEnvironment.getApplication()));
        PlaybackState.setDownloadDirPath(PlaybackState.getStoragePath());
    }

    /** Runs the main thread in step with the clock until the screen starts another or shows a dialog. */
    public static void runUntilNext(Activity screen, long maxMillis) throws InterruptedException {
        // The deadline uses the wall clock, because background work runs on real threads while the
        // looper clock moves only through idleFor.
        long end = System.currentTimeMillis() + maxMillis;
        // The loop stops at whichever comes first: time runs out, a started activity is waiting,
        // or the latest dialog is showing. peek leaves the intent in place for follow.
        while (System.currentTimeMillis() < end && shadowOf(screen).peekNextStartedActivity() == null
                && (ShadowAlertDialog.getLatestAlertDialog() == null || !ShadowAlertDialog.getLatestAlertDialog().isShowing())) {
            // The sleep lets real threads make progress, then idleFor moves the looper clock by
            // the same 50 ms, so both clocks keep pace.
            Thread.sleep(50);
            idleFor(50);
        }
    }

    /** Starts the service that the app asked for last, as the system would; null when it asked for none. */
    public static Service followService() {
        // The intent is consumed from the application's queue, so each started service is created
        // only once.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (next == null || next.getComponent() == null) {
            return null;
        }
        try {
            Class<? extends Service> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
            // create followed by one startCommand with flags 0 and start id 1, as for a first
            // delivery.
            Service service = Robolectric.buildService(cls, next).create().startCommand(0, 1).get();
            settle();
            return service;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void resetState() {
        // Every static field the app keeps across screens is set back to its starting value; a
        // static field missing from this list would keep its value into the next test.
        BasePlayerActivity.appContext = null;
        PlayerManager.currentUrl = "";
        PlaybackState.streamUrl = "";
        PlaybackState.wowtalkPage = 1;
        PlaybackState.listView = null;
        PlaybackState.wowtalkList = new ArrayList<>();
        PlaybackState.listAdapter = null;
        PlaybackState.streamingPlayer = null;
        PlaybackState.previewPlayer = null;
        PlaybackState.filePlayer = null;
        PlaybackState.currentFileName = "";
        PlaybackState.pendingPosition = null;
        PlaybackState.seekBar = null;
        PlaybackState.fileType = 0;
        PlaybackState.connectivityManager = null;
        // Some starting values are not empty: headsetState -1, skipAuth "N", listPageRows "10" and
        // selectedIndex -1.
        PlaybackState.headsetState = -1;
        PlaybackState.paused = false;
        PlaybackState.mediaPlaying = false;
        PlaybackState.notificationManager = null;
        PlaybackState.notification = null;
        PlaybackState.notificationBuilder = null;
        PlaybackState.notificationShown = false;
        PlaybackState.remoteViews = null;
        // The existing mediaReceiver is kept but switched off rather than replaced.
        PlaybackState.mediaReceiver.enabled = false;
        PlaybackState.autoPlay = "";
        PlaybackState.autoMobileUse = "";
        PlaybackState.skipAuth = "N";
        PlaybackState.listPageRows = "10";
        PlaybackState.wowtalkName = null;
        PlaybackState.versionCheckTask = null;
        // Each test gets new Timer objects, each with its own thread.
        PlaybackState.versionCheckTimer = new Timer();
        PlaybackState.playerTimerTask = null;
        PlaybackState.playerTimer = new Timer();
        PlaybackState.checkPlayerTimer = false;
        PlaybackState.downloadId = null;
        PlaybackState.downloadResult = 0;
        PlaybackState.timerHour = 0;
        PlaybackState.timerMinute = 0;
        PlaybackState.selectedIndex = -1;
        PlaybackState.progressDialog = null;
        PlaybackState.artwork = null;
        PlaybackState.deviceToken = "";
    }

    /**
     * Delivers a broadcast to the receivers the app registered, handing them the activity that
     * registered them as Android does. Robolectric's activities share one base context and it hands
     * over that instead, so use this while the given activity is the one that registered them.
     */
    public static void broadcast(Activity registrant, Intent intent) {
        // Only the intent's action is matched; data, categories and type are ignored.
        for (org.robolectric.shadows.ShadowApplication.Wrapper receiver : shadowOf(registrant.getApplication()).getRegisteredReceivers()) {
            if (receiver.intentFilter.matchAction(intent.getAction())) {
                // The registrant is passed as the context, so a receiver that casts its context to
                // an activity gets the right one.
                receiver.broadcastReceiver.onReceive(registrant, intent);
            }
        }
        // Work started by the receivers finishes before the caller checks anything.
        settle();
    }
}
