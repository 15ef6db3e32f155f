/*
 * Runs stream playback as a started service that keeps an ongoing notification showing a title, a
 * time, a track line, artwork and three tap targets (logo, close, stop). onCreate builds and posts
 * the first notification. A plain start reaches onStart, which begins the stream and arms a
 * repeating timer whose ticks call refreshNotifyView. That method renews the RemoteViews and runs
 * NotifyInfoTask, which fetches on-air info off the main thread and passes it to
 * updateNotification. Taps come back to this same service as intents, and their action picks the
 * branch in onStartCommand. The notification objects, players and settings are static fields of
 * PlaybackState, shared with the activities.
 */
package net.caldemex.app.korean.lite.common;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import app.media.PlaybackState;
import app.media.PlayerManager;

import app.info.BroadcastInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import net.caldemex.app.korean.lite.R;
import net.caldemex.app.korean.lite.activity.IntroActivity;
import net.caldemex.app.korean.lite.activity.MainActivity;
import net.caldemex.app.korean.lite.activity.MusicSelectionActivity;
import net.caldemex.app.korean.lite.activity.OutroActivity;
import net.caldemex.app.korean.lite.activity.PlayerActivity;
import net.caldemex.app.korean.lite.activity.PodcastActivity;
import net.caldemex.app.korean.lite.activity.ScheduleActivity;
import net.caldemex.app.korean.lite.activity.SettingActivity;
import net.caldemex.app.korean.lite.activity.SupportDonationActivity;
import net.caldemex.app.korean.lite.activity.WowTalkActivity;

public class ServiceClass extends Service {
	/** Refreshes the notification until the service is destroyed. */
	private CountDownTimer refreshTimer;
	
	/**
	 * Builds the explicit intent for this service, using the package name as both action and
	 * package. Callers swap the action for MAIN, NOTIFY_PLAYER_CLOSE or NOTIFY_PLAYER_STOP to make
	 * the tap targets. An unchanged action marks a plain start in onStartCommand.
	 * BasePlayerActivity.appContext must already be set.
	 */
	public static Intent buildServiceIntent() {
		Intent intent = new Intent ( PlaybackState.packageName );
		intent.setClass ( BasePlayerActivity.appContext, ServiceClass.class );
		intent.setPackage ( PlaybackState.packageName );
		intent.setAction ( PlaybackState.packageName );
		return intent;
	}
	
	/**
	 * Returns true when the fully qualified class name matches one of the ten activity classes
	 * checked below, and false for any other name. A null name makes the first equals call throw;
	 * the catch prints it and false is returned.
	 */
	public boolean isAppActivity ( String activityName ) {
		boolean flag = false;
		try {
			if ( activityName.equals ( IntroActivity.class.getName () ) ) {
				flag = true;
			}
			if ( activityName.equals ( MainActivity.class.getName () ) ) {
				flag = true;
			}
			if ( activityName.equals ( OutroActivity.class.getName () ) ) {
				flag = true;
			}
			if ( activityName.equals ( ScheduleActivity.class.getName () ) ) {
				flag = true;
			}
			if ( activityName.equals ( SettingActivity.class.getName () ) ) {
				flag = true;
			}
			if ( activityName.equals ( SupportDonationActivity.class.getName () ) ) {
				flag = true;
			}
			if ( activityName.equals ( WowTalkActivity.class.getName () ) ) {
				flag = true;
			}
			if ( activityName.equals ( PlayerActivity.class.getName () ) ) {
				flag = true;
			}
			if ( activityName.equals ( MusicSelectionActivity.class.getName () ) ) {
				flag = true;
			}
			if ( activityName.equals ( PodcastActivity.class.getName () ) ) {
				flag = true;
			}
		} catch ( Exception ex ) {
			ex.printStackTrace ();
		}
		return flag;
	}
	
	/**
	 * Swapping in a fresh RemoteViews drops every text, image and click setting applied to the old
	 * one, so each refresh starts from the bare layout before the fetched info is written in.
	 */
	public void refreshNotifyView () {
		try {
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) {
				PlaybackState.remoteViews = new RemoteViews ( BasePlayerActivity.appContext.getPackageName (), R.layout.notify_service_30 );
			}
			else {
				PlaybackState.remoteViews = new RemoteViews ( BasePlayerActivity.appContext.getPackageName (), R.layout.notify_service );
				// updateNotification sets the buttons only on Q and above, so below Q the fresh views
				// get onCreate's here.
				PlaybackState.remoteViews.setOnClickPendingIntent ( R.id.img_notify_logo, PendingIntent.getService ( this, 0, buildServiceIntent ().setAction ( "MAIN" ).setFlags ( 0 ), 0 ) );
				PlaybackState.remoteViews.setOnClickPendingIntent ( R.id.img_notify_close, PendingIntent.getService ( this, 1, buildServiceIntent ().setAction ( "NOTIFY_PLAYER_CLOSE" ).setFlags ( 1 ), 1 ) );
				PlaybackState.remoteViews.setOnClickPendingIntent ( R.id.img_notify_stop, PendingIntent.getService ( this, 2, buildServiceIntent ().setAction ( "NOTIFY_PLAYER_STOP" ).setFlags ( 2 ), 2 ) );
			}
			Log.d ( "setServiceContentView", "notifyRemoteView=" + PlaybackState.remoteViews );
			if ( PlaybackState.remoteViews != null ) {
				// An AsyncTask instance can be executed only once, so every refresh creates a new
				// task.
				NotifyInfoTask task = new NotifyInfoTask ();
				task.execute ();
			}
		} catch ( Exception ex ) {
			ex.printStackTrace ();
		}
	}
	
	/**
	 * Writes the fetched info into the shared views and reposts the notification under
	 * notificationId. The time field shows when this refresh ran (month-day hour:minute:second),
	 * not when playback began. A failed fetch passes null; the first getBroadcaster call then
	 * throws, and the catch skips the whole update, so the notification stays as last posted.
	 */
	public void updateNotification ( BroadcastInfo info ) {
		try {
			if ( PlaybackState.remoteViews != null ) {
				Date todayDate = new Date ();
				SimpleDateFormat sdf = new SimpleDateFormat ( "MM-dd HH:mm:ss" );
				
				PlaybackState.remoteViews.setTextViewText ( R.id.tv_notify_title, BasePlayerActivity.appContext.getString ( R.string.app_name ) );
				PlaybackState.remoteViews.setTextViewText ( R.id.tv_notify_start_time, sdf.format ( todayDate ) );
				Log.d ( "setServiceContentView", "Testing_" + sdf.format ( todayDate ) );
				Log.d ( "setServiceContentView", "Broadcaster=[" + info.getBroadcaster () + "]" );
				Log.d ( "setServiceContentView", "Song=[" + info.getSong () + "]" );
				
				// The broadcaster replaces the app-name title only when the info carries a DJ
				// value; the song line is written in every case.
				if ( info.getDj () != null ) {
					PlaybackState.remoteViews.setTextViewText ( R.id.tv_notify_title, info.getBroadcaster () );
				}
				PlaybackState.remoteViews.setTextViewText ( R.id.tv_notify_metainfo, info.getSong () );
				
				// Artwork is used only when it is a BitmapDrawable. Any other drawable fails the
				// cast, which is logged, and the layout's own logo image is kept.
				if ( PlaybackState.artwork != null ) {
					try {
						Bitmap bitmap = ( ( BitmapDrawable ) PlaybackState.artwork ).getBitmap ();
						PlaybackState.remoteViews.setImageViewBitmap ( R.id.img_notify_logo, bitmap );
					} catch ( Exception ex ) {
						Log.d ( "setServiceContentView", ex.getLocalizedMessage () );
					}
				}
				
				// Below Q this assignment is what carries the new views, because the same
				// notification object is posted again further down.
				PlaybackState.notification.contentView = PlaybackState.remoteViews;
				
				// From Q on, the click targets are set here too. A new compat notification then
				// wraps the views in the decorated style and becomes the shared notification.
				if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) {
					Intent main = this.buildServiceIntent ().setAction ( "MAIN" ).setFlags ( 0 );
					Intent close = this.buildServiceIntent ().setAction ( "NOTIFY_PLAYER_CLOSE" ).setFlags ( 1 );
					Intent stop = this.buildServiceIntent ().setAction ( "NOTIFY_PLAYER_STOP" ).setFlags ( 2 );
					
					final PendingIntent openIntent = PendingIntent.getService ( this, 0, main, 0 );
					final PendingIntent closeIntent = PendingIntent.getService ( this, 1, close, 1 );
					final PendingIntent stopIntent = PendingIntent.getService ( this, 2, stop, 2 );
					
					PlaybackState.remoteViews.setOnClickPendingIntent ( R.id.img_notify_logo, openIntent );
					PlaybackState.remoteViews.setOnClickPendingIntent ( R.id.img_notify_close, closeIntent );
					PlaybackState.remoteViews.setOnClickPendingIntent ( R.id.img_notify_stop, stopIntent );
					
					String replyLabel = getResources ().getString ( R.string.app_msg_comingsoon );
					RemoteInput r = new RemoteInput.Builder ( "key_text_reply" ).setLabel ( replyLabel ).build ();
					
					new NotificationCompat.Action.Builder ( R.drawable.ic_service,
							getString ( R.string.app_msg_loading ), closeIntent ).addRemoteInput ( r ).build ();
					// The shared views serve as both the collapsed and the expanded content. This
					// replaces the notification built by onCreate or by the previous refresh.
					PlaybackState.notification = new NotificationCompat.Builder ( BasePlayerActivity.appContext ).setChannelId ( "caldemex_korean_channel_id" )
							.setSmallIcon ( R.drawable.ic_service )
							.setStyle ( new NotificationCompat.DecoratedCustomViewStyle () )
							.setCustomContentView ( PlaybackState.remoteViews )
							.setCustomBigContentView ( PlaybackState.remoteViews )
							.build ();
					
					PlaybackState.notificationBuilder.setSmallIcon ( R.drawable.ic_service );
					if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
						PlaybackState.notificationBuilder.setVisibility ( Notification.VISIBILITY_PRIVATE );
					}
					if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ) {
						PlaybackState.notificationBuilder.setShowWhen ( true );
					}
					PlaybackState.notificationBuilder.setOnlyAlertOnce ( true );
					// Assigning flags after build replaces every flag the builder set with the
					// ongoing flag alone.
					PlaybackState.notification.flags = Notification.FLAG_ONGOING_EVENT;
					PlaybackState.notificationBuilder.setCustomContentView ( PlaybackState.remoteViews );
					PlaybackState.notificationBuilder.setCustomBigContentView ( PlaybackState.remoteViews );
					this.startForeground ( PlaybackState.notificationId, PlaybackState.notification );
				}
				
				// From O on, the notification is posted through startForeground, which keeps the
				// service in the foreground. Below O the notification manager posts it under the
				// same id, replacing the earlier one.
				if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
					startForeground ( PlaybackState.notificationId, PlaybackState.notification );
				}
				else {
					PlaybackState.notificationManager.notify ( PlaybackState.notificationId, PlaybackState.notification );
				}
			}
		} catch ( Exception ex ) {
			ex.printStackTrace ();
		}
	}
	
	/**
	 * Cancels the notification, stops this service through the shared app context, then stops
	 * whichever players exist (streaming, preview, file), each with its own PlayerManager call.
	 * When flag is true it goes on to the home screen and kills the process, so nothing after that
	 * call runs.
	 */
	public void stopPlayback ( Intent intent, String activityName, boolean flag ) {
		try {
			PlaybackState.notificationManager.cancel ( PlaybackState.notificationId );
			BasePlayerActivity.appContext.stopService ( buildServiceIntent () );
			
			if ( PlaybackState.streamingPlayer != null ) {
				PlayerManager.stopAllAndNotify ();
			}
			if ( PlaybackState.previewPlayer != null ) {
				PlayerManager.stopAllPlayers ();
			}
			if ( PlaybackState.filePlayer != null ) {
				PlayerManager.stopPlayback ();
			}
			
			if ( flag ) {
				// Starting the home screen before killProcess moves the app's task to the
				// background. Killing this process then ends every activity in it as well.
				Intent i = new Intent ( Intent.ACTION_MAIN );
				i.addCategory ( Intent.CATEGORY_HOME );
				i.setFlags ( Intent.FLAG_ACTIVITY_NEW_TASK );
				this.startActivity ( i );
				android.os.Process.killProcess ( android.os.Process.myPid () );
			}
		} catch ( Exception ex ) {
			ex.printStackTrace ();
		}
	}
	
	/**
	 * Returning null means the service can only be started, never bound.
	 */
	@Override
	public IBinder onBind ( Intent intent ) {
		return null;
	}
	
	@Override
	public void onCreate () {
		super.onCreate ();
		try {
			PlaybackState.notificationBuilder = new Notification.Builder ( this );
			PlaybackState.notificationBuilder.setSmallIcon ( R.drawable.ic_service );
			PlaybackState.notificationBuilder.setTicker ( getString ( R.string.app_name ) );
			PlaybackState.notificationBuilder.setOnlyAlertOnce ( true );
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
				PlaybackState.notificationBuilder.setVisibility ( Notification.VISIBILITY_PRIVATE );
			}
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ) {
				PlaybackState.notificationBuilder.setShowWhen ( true );
			}
			Intent main = this.buildServiceIntent ().setAction ( "MAIN" ).setFlags ( 0 );
			Intent close = this.buildServiceIntent ().setAction ( "NOTIFY_PLAYER_CLOSE" ).setFlags ( 1 );
			Intent stop = this.buildServiceIntent ().setAction ( "NOTIFY_PLAYER_STOP" ).setFlags ( 2 );
			
			final PendingIntent openIntent = PendingIntent.getService ( this, 0, main, 0 );
			final PendingIntent closeIntent = PendingIntent.getService ( this, 1, close, 1 );
			final PendingIntent stopIntent = PendingIntent.getService ( this, 2, stop, 2 );
			PendingIntent.getActivity ( this, 0, this.buildServiceIntent (),
					PendingIntent.FLAG_UPDATE_CURRENT );
			
			PlaybackState.notification = null;
			// The branches differ only in how the framework notification is built: O and above
			// attach the channel id, older releases build without one, and releases before Jelly
			// Bean use getNotification.
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) {
				String channelName = getString ( R.string.app_name );
				int importance = NotificationManager.IMPORTANCE_LOW;
				NotificationChannel mChannel = new NotificationChannel ( "caldemex_korean_channel_id", channelName, importance );
				mChannel.enableLights ( true );
				mChannel.setLightColor ( Color.RED );
				mChannel.enableVibration ( true );
				PlaybackState.notificationManager.createNotificationChannel ( mChannel );
				PlaybackState.notification = PlaybackState.notificationBuilder.setChannelId ( "caldemex_korean_channel_id" ).build ();
			}
			else if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
				String channelName = getString ( R.string.app_name );
				int importance = NotificationManager.IMPORTANCE_LOW;
				NotificationChannel mChannel = new NotificationChannel ( "caldemex_korean_channel_id", channelName, importance );
				mChannel.enableLights ( true );
				mChannel.setLightColor ( Color.RED );
				mChannel.enableVibration ( true );
				PlaybackState.notificationManager.createNotificationChannel ( mChannel );
				PlaybackState.notification = PlaybackState.notificationBuilder.setChannelId ( "caldemex_korean_channel_id" ).build ();
			}
			else if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
				PlaybackState.notification = PlaybackState.notificationBuilder.build ();
			}
			else if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
				PlaybackState.notification = PlaybackState.notificationBuilder.build ();
			}
			else {
				PlaybackState.notification = PlaybackState.notificationBuilder.getNotification ();
			}
			
			Date todayDate = new Date ();
			// This start time includes the year, unlike the shorter month-day pattern that
			// updateNotification writes on each refresh.
			SimpleDateFormat sdf = new SimpleDateFormat ( "yyyy-MM-dd HH:mm:ss" );
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) {
				PlaybackState.remoteViews = new RemoteViews ( BasePlayerActivity.appContext.getPackageName (), R.layout.notify_service_30 );
			}
			else {
				PlaybackState.remoteViews = new RemoteViews ( BasePlayerActivity.appContext.getPackageName (), R.layout.notify_service );
			}
			PlaybackState.remoteViews.setTextViewText ( R.id.tv_notify_title, getString ( R.string.app_name ) );
			PlaybackState.remoteViews.setTextViewText ( R.id.tv_notify_start_time, sdf.format ( todayDate ) );
			PlaybackState.remoteViews.setOnClickPendingIntent ( R.id.img_notify_logo, openIntent );
			PlaybackState.remoteViews.setOnClickPendingIntent ( R.id.img_notify_close, closeIntent );
			PlaybackState.remoteViews.setOnClickPendingIntent ( R.id.img_notify_stop, stopIntent );
			
			PlaybackState.notification.contentView = PlaybackState.remoteViews;
			PlaybackState.notification.flags = Notification.FLAG_ONGOING_EVENT;
			// On Q and above the notification is rebuilt from the NotificationCompat builder, so the contentView
			// and flags set just above only reach the posted notification below Q.
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
				if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) {
					// On Q the first notification is low priority, ongoing and has only the
					// collapsed custom view. The expanded view is added on the first refresh in
					// updateNotification.
					PlaybackState.notification = new NotificationCompat.Builder ( BasePlayerActivity.appContext ).setChannelId ( "caldemex_korean_channel_id" ).setSmallIcon (
							R.drawable.ic_service ).setStyle ( new NotificationCompat.DecoratedCustomViewStyle () ).setCustomContentView ( PlaybackState.remoteViews ).setPriority ( NotificationCompat.PRIORITY_LOW ).setOngoing ( true ).build ();
				}
				this.startForeground ( PlaybackState.notificationId, PlaybackState.notification );
			}
			else {
				PlaybackState.notificationManager.notify ( PlaybackState.notificationId, PlaybackState.notification );
			}
		} catch ( Exception ex ) {
			ex.printStackTrace ();
		}
	}
	
	/**
	 * Cancelling the timer means no later tick calls refreshNotifyView once the service is gone.
	 */
	@Override
	public void onDestroy () {
		try {
			Log.d ( "streamingService", "onDestroy()" );
			// Players are stopped on destroy only while media is marked as playing.
			if ( PlaybackState.mediaPlaying ) {
				PlayerManager.stopAllAndNotify ();
			}
		} catch ( Exception ex ) {
			ex.printStackTrace ();
		}
		if ( refreshTimer != null ) {
			refreshTimer.cancel ();
		}
		super.onDestroy ();
	}
	
	/**
	 * Reached only through the base onStartCommand, so only for plain starts. If starting the
	 * stream or the timer throws, the catch looks up the notification manager itself, cancels the
	 * notification and, on O and above, deletes the channel. A failed start therefore leaves no
	 * playback notification behind, and the next onCreate creates the channel again.
	 */
	@Override
	public void onStart ( Intent intent, int startId ) {
		super.onStart ( intent, startId );
		try {
			Log.d ( "streamingService", "onStart()-[" + startId + "]" );
			Log.d ( "streamingService", "connectManager=[" + PlaybackState.connectivityManager + "]" );
			PlayerManager.playStream ( PlaybackState.streamUrl );
			// Refreshes the notification every interval and restarts itself when finished; a start
			// while the service runs replaces the running timer
			if ( refreshTimer != null ) {
				refreshTimer.cancel ();
			}
			// Length and interval are both refreshSeconds in milliseconds; for example,
			// refreshSeconds 10 gives 10000 and 10000. The timer runs for one interval, and
			// onFinish restarts it, so it keeps cycling while the service lives.
			refreshTimer = new CountDownTimer ( PlaybackState.refreshSeconds * 1000, PlaybackState.refreshSeconds * 1000 ) {
				@Override
				public void onTick ( long millisUntilFinished ) {
					refreshNotifyView ();
				}
				
				@Override
				public void onFinish () {
					Log.d ( "PlayingInfo", "Playing Info End" );
					// Here this is the timer itself, so the restart reuses the object held in
					// refreshTimer, and the cancel calls in onStart and onDestroy still reach it.
					this.start ();
				}
			};
			refreshTimer.start ();
		} catch ( Exception ex ) {
			PlaybackState.notificationManager = ( NotificationManager ) getSystemService ( Context.NOTIFICATION_SERVICE );
			PlaybackState.notificationManager.cancel ( PlaybackState.notificationId );
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
				PlaybackState.notificationManager.deleteNotificationChannel ( "caldemex_korean_channel_id" );
			}
			Log.d ( "Service", "앱이 강제 종료되었습니다." );
			ex.printStackTrace ();
		}
	}
	
	@SuppressLint ( "WrongConstant" )
	@Override
	public int onStartCommand ( Intent intent, int flags, int startId ) {
		// The base onStartCommand calls onStart, which starts the stream and adds a timer, so only
		// a plain start (the package name as action) goes there; notification taps are handled
		// below and leave the playing stream or podcast alone. Its return value is discarded, and
		// the method always answers START_NOT_STICKY, so the system does not recreate the service
		// after killing it.
		if ( PlaybackState.packageName.equals ( intent.getAction () ) ) {
			super.onStartCommand ( intent, Service.START_NOT_STICKY, startId );
		}
		try {
			// startId rises with each start since the service was created and begins at 1. The
			// start that created the service (startId 1 < 2) therefore returns here, and only
			// later starts, such as a notification tap with startId 2 or more, reach the action
			// handling.
			int from = 2;
			Log.d ( "onStartCommand flags", "" + flags );
			Log.d ( "onStartCommand startId", "" + startId );
			
			if ( startId < from ) {
				return Service.START_NOT_STICKY;
			}
			
			String action = intent.getAction ();
			if ( action == null ) {
				action = "";
			}
			Log.d ( "onStartCommand action", action );
			
			// Asking for one task returns at most the topmost; on newer releases this call reports
			// only this app's own tasks.
			ActivityManager activityManager = ( ActivityManager ) getSystemService ( Context.ACTIVITY_SERVICE );
			// An empty list, as after the task was removed from recents, leaves the name null, which
			// isAppActivity reads as no app screen.
			List < ActivityManager.RunningTaskInfo > taskInfo = activityManager.getRunningTasks ( 1 );
			String topActivityName = taskInfo.isEmpty () ? null : taskInfo.get ( 0 ).topActivity.getClassName ();
			
			// Close halts playback and then kills the process, whichever screen is on top. Stop
			// only halts playback and leaves the app running.
			if ( action.equals ( "NOTIFY_PLAYER_CLOSE" ) ) {
				this.stopPlayback ( intent, topActivityName, false );
				android.os.Process.killProcess ( android.os.Process.myPid () );
			}
			else if ( action.equals ( "NOTIFY_PLAYER_STOP" ) ) {
				this.stopPlayback ( intent, topActivityName, false );
			}
			else if ( action.equals ( "MAIN" ) ) {
				// Opens the player screen while a preview or file player exists, otherwise
				// the main screen. A Service context needs FLAG_ACTIVITY_NEW_TASK to start an
				// activity.
				if ( PlaybackState.previewPlayer == null && PlaybackState.filePlayer == null ) {
					intent.setClass ( BasePlayerActivity.appContext, MainActivity.class );
					intent.addFlags ( Intent.FLAG_ACTIVITY_NEW_TASK );
				}
				else {
					intent.setClass ( BasePlayerActivity.appContext, PlayerActivity.class );
					intent.addFlags ( Intent.FLAG_ACTIVITY_NEW_TASK );
				}
				startActivity ( intent );
			}
			else if ( action.equals ( PlaybackState.packageName ) ) {}
			else if ( this.isAppActivity ( topActivityName ) ) {
				this.stopPlayback ( intent, topActivityName, true );
				return Service.START_NOT_STICKY;
			}
			
			Log.d ( "streamingService", "onStartCommand()" );
			Log.d ( "streamingService", "flag / startId = " + flags + " / " + startId );
		} catch ( Exception ex ) {
			ex.printStackTrace ();
		}
		return Service.START_NOT_STICKY;
	}
	
	/**
	 * Fetches on-air info in the background, then applies it on the main thread, where the views
	 * and startForeground are used. A fetch that throws leaves info null, and updateNotification
	 * then skips its work. notificationShown is set true either way, because updateNotification
	 * catches its own exceptions.
	 */
	public class NotifyInfoTask extends AsyncTask < Void, Void, BroadcastInfo > {
		protected BroadcastInfo info;
		
		@Override
		protected BroadcastInfo doInBackground ( Void... param ) {
			try {
				info = PlayerManager.fetchOnAirInfo ();
			} catch ( Exception e ) {
				Log.d ( BasePlayerActivity.BroadcastInfoTask.class.toString (), e.getMessage () );
			}
			return info;
		}
		
		@Override
		protected void onPostExecute ( BroadcastInfo result ) {
			try {
				updateNotification ( result );
				PlaybackState.notificationShown = true;
			} catch ( Exception e ) {
				Log.d ( NotifyInfoTask.class.getName (), e.getMessage () );
			}
		}
	}
}
