package net.caldemex.app.korean.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import app.media.PlaybackState;
import net.caldemex.app.korean.lite.activity.CheckPermissionActivity;
import net.caldemex.app.korean.lite.activity.IntroActivity;
import net.caldemex.app.korean.lite.activity.MainActivity;

/** The start screen and the permission screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private static final Path APP_INFO = Paths.get(System.getProperty("stub.data"), "app_info.properties");

    @Before
    public void setUp() {
        AppHost.start();
    }

    private static Properties appInfo() throws IOException {
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(APP_INFO.toFile())) {
            properties.load(in);
        }
        return properties;
    }

    /** Offers the given version from the stub's data while the runnable runs. */
    private static void offering(String version, String number, Runnable run) throws IOException {
        byte[] shipped = Files.readAllBytes(APP_INFO);
        Properties offered = appInfo();
        offered.setProperty("appVersion", version);
        offered.setProperty("appVersionNo", number);
        try (FileOutputStream out = new FileOutputStream(APP_INFO.toFile())) {
            offered.store(out, null);
        }
        try {
            run.run();
        } finally {
            Files.write(APP_INFO, shipped);
        }
    }

    private static String nextScreen(android.app.Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        return next == null || next.getComponent() == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void startTakesTheStreamUrlFromTheConnectLogAndOpensThePermissionScreen() throws Exception {
        IntroActivity intro = AppHost.launch(IntroActivity.class);
        AppHost.runUntilNext(intro, 15000);
        assertEquals(CheckPermissionActivity.class.getName(), nextScreen(intro));
        assertEquals(appInfo().getProperty("streamUrl"), PlaybackState.streamUrl);
        assertFalse(PlaybackState.deviceToken.isEmpty());
    }

    @Test
    public void skipAuthGoesStraightToTheMainScreen() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("CALDEMEX_KOREAN_LITE", Context.MODE_PRIVATE)
                .edit().putString("SkipAuth", "Y").commit();
        IntroActivity intro = AppHost.launch(IntroActivity.class);
        AppHost.runUntilNext(intro, 15000);
        assertEquals(MainActivity.class.getName(), nextScreen(intro));
    }

    @Test
    public void aNewerVersionInTheStoreOffersTheUpdateAndNoGoesOn() throws Exception {
        IntroActivity intro = AppHost.launch(IntroActivity.class);
        offering("1.36.1", "52", () -> {
            intro.checkAppVersion();
            AppHost.settle();
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("52"));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.settle();
        assertEquals(CheckPermissionActivity.class.getName(), nextScreen(intro));
    }

    /** Which store versions count as newer, and Yes on the update dialog. */
    @Test
    public void versionCheckComparesNameThenNumberAndYesOpensTheStore() throws Exception {
        IntroActivity intro = AppHost.launch(IntroActivity.class);
        String[][] cases = {
            {"1.36.1", "51", "current"}, {"1.36.0", "99", "current"}, {"1.36", "60", "current"},
            {"", "", "current"}, {"1.x.1", "60", "current"},
            {"1.36.2", "1", "newer"}, {"1.37", "1", "newer"}, {"2.0.0", "1", "newer"},
        };
        for (String[] c : cases) {
            offering(c[0], c[1], () -> {
                intro.checkAppVersion();
                AppHost.settle();
            });
            boolean offered = ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing();
            assertEquals(Arrays.toString(c), c[2].equals("newer"), offered);
            if (offered) {
                ShadowAlertDialog.getLatestAlertDialog().dismiss();
                ShadowAlertDialog.reset();
            }
            assertEquals(Arrays.toString(c), offered ? null : CheckPermissionActivity.class.getName(), nextScreen(intro));
        }
        offering("1.40.0", "60", () -> {
            intro.checkAppVersion();
            AppHost.settle();
        });
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        Intent store = shadowOf(intro).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=net.caldemex.app.korean.lite", store.getDataString());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void withoutNetworkTheIntroShowsADialogThatEndsTheApp() {
        AppHost.network(false, false);
        AppHost.launch(IntroActivity.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.message_error_network_disconnect),
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void thePermissionScreenAsksForWhatIsMissingThenOpensTheMainScreen() {
        CheckPermissionActivity screen = AppHost.launch(CheckPermissionActivity.class);
        List<String> asked = Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        assertTrue(asked.containsAll(List.of(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE)));
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(screen).peekNextStartedActivity().getAction());
        AppHost.grantRequested(screen);
        assertEquals(MainActivity.class.getName(), nextScreen(screen));
        AppHost.idleFor(5000); // the main screen opens once, not again after the delay
        assertEquals(null, nextScreen(screen));

        PlaybackState.skipAuth = "Y";
        screen = AppHost.launch(CheckPermissionActivity.class);
        assertEquals(MainActivity.class.getName(), nextScreen(screen));
        AppHost.idleFor(5000);
        assertEquals(null, nextScreen(screen));

        PlaybackState.skipAuth = "N"; // an interrupted request ends the screen and opens nothing
        screen = AppHost.launch(CheckPermissionActivity.class);
        screen.onRequestPermissionsResult(1000, new String[0], new int[0]);
        AppHost.idleFor(5000);
        assertTrue(screen.isFinishing());
        assertEquals(null, nextScreen(screen));
    }
}
