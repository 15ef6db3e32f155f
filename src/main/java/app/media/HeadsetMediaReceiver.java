/*
 * Reacts to headset-plug and media-button broadcasts. Plug events record the connection state in
 * the static PlaybackState.headsetState. An unplug during playback tears playback down: it cancels
 * the notification, deletes its channel on newer Android versions, stops the background service
 * and stops all players through PlayerManager. Media-button key-down events show a toast that
 * names the pressed key. All state is shared with the rest of the app through PlaybackState's
 * static fields.
 */
package app.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;

import net.caldemex.app.korean.lite.activity.MainActivity;
import net.caldemex.app.korean.lite.common.ServiceClass;

public class HeadsetMediaReceiver extends BroadcastReceiver {

	public boolean enabled = false;
	
	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();
		// getAction() can return null; mapping null to "" lets the equals checks below run without
		// a separate null check.
		if (action == null)	action = "";
		 
		/**
		 * 이어폰 연결 상태 확인용 INTENT -> 이어폰 연결 해지시 재생 중지.
		 */
		if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
			// -1 is returned when the extra is missing, which falls to the default case and marks
			// the state as unknown.
			int state = intent.getIntExtra("state", -1);
			
			switch (state) {
			case 0:
				Log.d("이어폰", "Disconnected");
				// Teardown runs only while media plays, when the receiving context is MainActivity
				// and the state goes from 1 to 0. A repeated unplug does nothing because
				// the state is already 0.
				if (PlaybackState.mediaPlaying && context.getClass().equals(MainActivity.class)) {
					if(PlaybackState.headsetState == 1){
						/* 연결되어 있던 이어폰이 빠지면 알림과 백그라운드 서비스 종료 */
						PlaybackState.notificationManager.cancel(PlaybackState.notificationId);
						// Notification channels exist only from API 26 (O), so the channel delete
						// is guarded and skipped on older devices.
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
							PlaybackState.notificationManager.deleteNotificationChannel("caldemex_korean_channel_id");
						
						context.stopService(ServiceClass.buildServiceIntent());
						PlayerManager.stopAllAndNotify();
					}
				}
				
				// Written only after the teardown check, so that check still reads the previous
				// state; writing 0 first would make the == 1 test fail on every unplug.
				PlaybackState.headsetState = 0;
			break;
			case 1:
				Log.d("이어폰", "Connected");				
				PlaybackState.headsetState = 1;			
			break;
			default:
				Log.d("이어폰", "확인 필요");
				PlaybackState.headsetState = -1;
			}
		} 
		/*
		 *  미디어 버튼 이벤트 처리 루틴
		 */
		else if (action.equals(Intent.ACTION_MEDIA_BUTTON)) {			
			KeyEvent keyEvent = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
			String status = "";
            // Only key-down is handled, so one press produces one toast instead of one for down
            // and one for up.
            if (keyEvent.getAction() != KeyEvent.ACTION_DOWN)
            	return;
            
            switch (keyEvent.getKeyCode()) {
            // This case has no break: a hook press shows its own toast, then falls into the
            // play/pause case and shows a second toast with that status.
            case KeyEvent.KEYCODE_HEADSETHOOK:
            	Log.d("MediaButton", "KEYCODE_HEADSETHOOK");
                AppUtils.showToast(context, "== KeyEvent.KEYCODE_HEADSETHOOK ==");
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            	Log.d("MediaButton", "KEYCODE_MEDIA_PLAY_PAUSE");
              status = "== KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ==";
              break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
            	Log.d("MediaButton", "KEYCODE_MEDIA_STOP");
              status = "== KeyEvent.KEYCODE_MEDIA_STOP ==";
              break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            	Log.d("MediaButton", "KEYCODE_MEDIA_NEXT");
                status = "== KeyEvent.KEYCODE_MEDIA_NEXT ==";
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:  
            	Log.d("MediaButton", "KEYCODE_MEDIA_PREVIOUS");
                status = "== KeyEvent.KEYCODE_MEDIA_PREVIOUS ==";
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            	Log.d("MediaButton", "KEYCODE_MEDIA_PLAY");
                status = "== KeyEvent.KEYCODE_MEDIA_PLAY ==";
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            	Log.d("MediaButton", "KEYCODE_MEDIA_PAUSE");
            	status = "== KeyEvent.KEYCODE_MEDIA_PAUSE ==";
            	break;
            // Any other key code returns before the toast, so unlisted buttons produce no message.
            default:
				return;
            }
            
            AppUtils.showToast(context, status);
		}
	}
}
