/*
 * Turns incoming push messages into visible notifications that open MainActivity when tapped.
 * onMessageReceived takes a title and message from the data payload and, separately, from the
 * notification payload, calling sendNotification for each one present. A message carrying both
 * payloads is therefore posted twice. sendNotification uses a custom view on Jelly Bean and above,
 * plain title and text before that, creates a high-importance channel on O and above, and always
 * posts under id 0, so each new notice replaces the one before.
 */
package net.caldemex.app.korean.lite.common;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import androidx.core.app.NotificationCompat;

import net.caldemex.app.korean.lite.R;
import net.caldemex.app.korean.lite.activity.MainActivity;

public class ServiceNoticeMessage extends FirebaseMessagingService {
	/**
	 * Inflates the notification layout from this app's package and writes the title into its
	 * content text field.
	 */
	private RemoteViews buildCustomView ( final String title, final String message ) {
		final String packageName = this.getApplicationContext ().getPackageName ();
		RemoteViews mContentView;
		mContentView = new RemoteViews ( packageName, R.layout.notification );
		mContentView.setTextViewText ( R.id.tv_notify_content, title );
		return mContentView;
	}
	
	private void sendNotification ( String title, String message ) {
		Intent intent = new Intent ( this, MainActivity.class );
		intent.addFlags ( Intent.FLAG_ACTIVITY_CLEAR_TOP );
		// FLAG_ONE_SHOT lets the tap fire only once. CLEAR_TOP closes any activities above an
		// existing MainActivity so it comes to the top.
		PendingIntent pendingIntent = PendingIntent.getActivity ( this, 0, intent, PendingIntent.FLAG_ONE_SHOT );
		
		// The vibration pattern alternates off and on times in milliseconds. Five entries of 1000
		// mean: wait 1 s, vibrate 1 s, pause 1 s, vibrate 1 s, pause 1 s.
		final int pointNumber = 1000;
		Uri defaultSoundUri = RingtoneManager.getDefaultUri ( RingtoneManager.TYPE_NOTIFICATION );
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder ( this.getApplicationContext (), "channel" ).setSmallIcon (
				R.drawable.ic_service ).setSound ( defaultSoundUri ).setAutoCancel ( true ).setVibrate ( new long[] {
				1 * pointNumber,
				1 * pointNumber,
				1 * pointNumber,
				1 * pointNumber,
				1 * pointNumber
		} ).setOnlyAlertOnce ( true ).setContentIntent ( pendingIntent );
		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ) {
			notificationBuilder.setContentTitle ( title ).setContentText ( message ).setSmallIcon ( R.drawable.ic_service );
		}
		else {
			notificationBuilder.setContent ( buildCustomView ( title, message ) );
		}
		NotificationManager notificationManager = ( NotificationManager ) getSystemService ( Context.NOTIFICATION_SERVICE );
		// For Android Oreo 8.0 or high
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
			NotificationChannel notificationChannel = new NotificationChannel ( "channel", this.getString ( R.string.app_name ),
					NotificationManager.IMPORTANCE_HIGH );
			notificationChannel.setSound ( defaultSoundUri, null );
			notificationManager.createNotificationChannel ( notificationChannel );
		}
		notificationManager.notify ( 0, notificationBuilder.build () );
	}
	
	@Override
	public void onNewToken ( final String token ) {
		Log.d ( getClass ().getName (), "Refreshed token=" + token );
	}
	
	@Override
	public void onMessageReceived ( final RemoteMessage remoteMessage ) {
		/**
		 * 플래시 메세지 이므로 data객체에, 일반 메세지의 경우엔 notification객체에 데이터가 담깁니다.
		 */
		if ( remoteMessage.getData ().size () > 0 ) {
			sendNotification ( remoteMessage.getData ().get ( "title" ), remoteMessage.getData ().get ( "message" ) );
			
		}
		if ( remoteMessage.getNotification () != null ) {
			sendNotification ( remoteMessage.getNotification ().getTitle (), remoteMessage.getNotification ().getBody () );
		}
		
	}
}
