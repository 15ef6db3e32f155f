/*
 * Drives the app from its intro screen to the main screen and reports what each screen shows. The
 * single test starts the host, launches the first activity and waits up to 20000 ms; if an alert
 * dialog is showing, it prints the dialog's message and stops. Otherwise it keeps asking the host
 * for the next activity started from the current one, and grants requested permissions on the
 * permission screen. It then follows the service, idles, reprints the screen, and reads the player
 * title and stream fields. show and print walk the view tree, and save renders it to a PNG.
 */
package net.caldemex.app.korean.lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import app.media.PlaybackState;
import app.media.PlayerManager;
import net.caldemex.app.korean.lite.activity.CheckPermissionActivity;
import net.caldemex.app.korean.lite.activity.IntroActivity;

/**
 * The start command (see README): the host, Robolectric, launches IntroActivity with the stub
 * server up; the app runs its own start and the host follows the screens and the service it starts,
 * printing what each screen shows, and saves the main screen as target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost.start();
        Activity screen = AppHost.launch(IntroActivity.class);
        show(screen);
        AppHost.runUntilNext(screen, 20000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A visible dialog ends the run here, so no later screen or service is followed.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + org.robolectric.Shadows.shadowOf(dialog).getMessage());
            return;
        }
        // follow is always passed the latest screen, and the loop ends the first time it returns
        // null.
        for (Activity next = AppHost.follow(screen); next != null; next = AppHost.follow(screen)) {
            screen = next;
            show(screen);
            if (screen instanceof CheckPermissionActivity) {
                AppHost.grantRequested(screen);
            }
        }
        AppHost.followService();
        // The service gets a second of idle time before the screen is printed and read again.
        AppHost.idleFor(1000);
        show(screen);
        TextView title = screen.findViewById(R.id.tv_bottom_player_title);
        System.out.println("on-air title: " + title.getText());
        System.out.println("stream URL: " + PlaybackState.streamUrl + " (playing: " + PlayerManager.currentUrl + ")");
        save(screen, new File("target/main-screen.png"));
    }

    private static void show(Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        // Returning here also skips every child, so text inside a hidden group is never printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Views without an id print with an empty name before the colon.
            String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
            System.out.println("  " + id + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void save(Activity screen, File file) throws Exception {
        View root = screen.getWindow().getDecorView();
        // 720 by 1280 pixels is the configured 360 by 640 dp at xhdpi's factor of 2, so the image
        // matches the emulated screen.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Try-with-resources closes the file even when compress throws.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file.getAbsolutePath());
    }
}
