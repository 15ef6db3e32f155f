/*
 * Holds process-wide mutable state as public static fields, shared by receivers, adapters and
 * other components without any synchronization. It covers storage paths, the talk list data and
 * its adapter, the media players, headset and playback flags, notification objects, the receiver
 * instance, settings strings, timers and download tracking. Only the two path fields are private,
 * behind plain getters and setters. Every value lives as long as the process and starts from the
 * defaults written here.
 */
package app.media;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.model.BbsItem;
import app.ui.adapters.WapTalkAdapter;

public class PlaybackState {
	
	/**
	 * Both paths start as "" and stay "" until their setters run, so code that builds file paths
	 * from them must run after the setters.
	 */
	private static String storagePath = "";
	private static String downloadDirPath = "";
	
	public static String getStoragePath() {
		return storagePath;
	}
	public static String getDownloadDirPath() {
		return downloadDirPath;
	}
	public static void setStoragePath(String path) {	
		storagePath = path;
	}
	public static void setDownloadDirPath(String path) {
		downloadDirPath = path;
	}
	
	
	
	public static String streamUrl = "";
	public static int wowtalkPage = 1; 
	public static ListView listView;
	
	/**
	 * WapTalkAdapter.getView reads rows from this list by position, so it must hold at least as
	 * many items as that adapter's own list.
	 */
	public static List<BbsItem> wowtalkList = new ArrayList<BbsItem>(); 		// 와우톡 목록 데이터
	public static WapTalkAdapter listAdapter = null; 			// 와우톡 목록 어댑터
	
	public static MediaPlayer streamingPlayer = null;  
	public static MediaPlayer previewPlayer = null;
	public static MediaPlayer filePlayer = null;
	
	public static String currentFileName ="";
	public static Integer pendingPosition = null;
	public static SeekBar seekBar = null;
	public static int fileType = 0;	
		
	
	public static ConnectivityManager connectivityManager = null;
		
	// 이어폰 연결 상태: 1 연결, 0 해제, -1 확인 필요
	public static int headsetState = -1;
	public static boolean paused = false;
	/**
	 * HeadsetMediaReceiver tears down playback on unplug only while this flag is true.
	 */
	public static boolean mediaPlaying = false;
	
	// 노티피케이션 전용 
	public static NotificationManager notificationManager = null;
	public static Notification notification = null;	
	public static Notification.Builder notificationBuilder = null;
	public static boolean notificationShown = false;
	/**
	 * HeadsetMediaReceiver cancels the notification with this id, so it must match the id the
	 * notification was posted with.
	 */
	public static int notificationId = 303;
	public static RemoteViews remoteViews = null;
		
	// 이어폰 / 미디어 버튼 리시버
	public static HeadsetMediaReceiver mediaReceiver = new HeadsetMediaReceiver();
	
	public static String autoPlay = "";
	public static String autoMobileUse = "";
	public static String skipAuth = "N";
	public static String listPageRows = "10";
	public static String wowtalkName = null;
	
	
	public static TimerTask versionCheckTask = null;
	/**
	 * java.util.Timer starts its own background thread when constructed, so this timer and
	 * playerTimer each start a thread when the class loads.
	 */
	public static Timer versionCheckTimer = new Timer();
	public static TimerTask playerTimerTask = null;
	public static Timer playerTimer = new Timer();		
	
	/** 다운로드 체크	 */
	public static boolean 	checkPlayerTimer = false;
	public static Long 		downloadId    = null;
	public static int 		downloadResult = 0;
	public static int 		timerHour = 0;
	public static int 		timerMinute = 0;
	
	
	public static int selectedIndex=-1;
	public static ProgressDialog progressDialog = null; 		// 진행창
	
	
	
	public static String packageName = "net.caldemex.app.korean.lite";      //Application package name
	public static int refreshSeconds = 180;
	
	public static Drawable artwork = null;
	public static String deviceToken = "";
	public static Long startTime = 0L;
}
