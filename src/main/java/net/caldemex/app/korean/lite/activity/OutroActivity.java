package net.caldemex.app.korean.lite.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import app.media.PlaybackState;
import app.media.PlayerManager;

import net.caldemex.app.korean.lite.R;
import net.caldemex.app.korean.lite.common.ServiceClass;
import net.caldemex.app.korean.lite.common.BasePlayerActivity;

/**
 * OutroActivity
 * Intent action 에 따라 Player 종료 또는 중지 처리
 */
public class OutroActivity extends BasePlayerActivity {

    /**
     * The intent action picks the outcome. Close stops everything and kills the process, stop ends
     * playback but keeps the app alive, and anything else only shows a toast.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outro);

        //기존 App 종료처리
        String outroAction = getIntent().getAction();
        // A missing action becomes "", so the equals calls below cannot throw.
        if (outroAction == null) {
            outroAction = "";
        }

        // Both branches cancel the notification and, from API 26 where channels exist, delete the
        // channel.
        if (outroAction.equals("NOTIFY_PLAYER_CLOSE")) { //Player 종료

            //알림 해제
            PlaybackState.notificationManager.cancel(PlaybackState.notificationId);

            //Check the SDK version
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                //Delete the notification channel
                PlaybackState.notificationManager.deleteNotificationChannel("caldemex_korean_channel_id");
            }

            //서비스 중지
            Intent serviceIntent = ServiceClass.buildServiceIntent();
            appContext.stopService(serviceIntent);
            //Background Player closed
            PlayerManager.stopAllAndNotify();
            // Ends the process at once. The service stop and player stop must come before this
            // line.
            android.os.Process.killProcess(android.os.Process.myPid());

        } else if (outroAction.equals("NOTIFY_PLAYER_STOP")) { //Player 중지

            //알림 해제
            PlaybackState.notificationManager.cancel(PlaybackState.notificationId);

            //Check the SDK version
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                //Delete the notification channel
                PlaybackState.notificationManager.deleteNotificationChannel("caldemex_korean_channel_id");
            }

            //서비스 중지
            appContext.stopService(ServiceClass.buildServiceIntent());
            //Background player closed
            PlayerManager.stopAllAndNotify();
        } else {

            //앱 사용 종료
            Toast.makeText(getApplicationContext(), getString(R.string.confirm_close), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onKeyDown(int i, KeyEvent keyEvent) {
        return handleBackKey(i, keyEvent);
    }
}
