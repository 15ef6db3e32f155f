/*
 * A base Activity that app screens can extend to share a header menu, a bottom player bar, stored
 * settings, network checks and a SQLite table of podcast playback positions. Playback state lives
 * in static fields of PlaybackState, which most methods here read and write, so every screen sees
 * the same players, flags, dialog and notification. Clicks go through resolveClickIntent, which
 * either returns an Intent for a screen to open or acts at once: it can start streaming after a
 * network check, stop all players, change volume or refresh on-air info. Streaming start runs in
 * StreamingStartTask. BroadcastInfoTask fetches on-air info off the main thread, then updates the
 * title, the buttons and the notification.
 */
package net.caldemex.app.korean.lite.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.util.List;

import app.media.AppUtils;
import app.media.PlaybackState;
import app.media.PlayerManager;
import app.info.BroadcastInfo;
import app.screens.BitmapLoadTask;
import app.storage.PodcastPositionDatabase;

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

public class BasePlayerActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener{
	/**
	 * Static, so it is shared by every instance. Intents, toasts, two of the dialogs, the progress
	 * dialog and the connectivity lookup use it instead of this, and this class never assigns it,
	 * so it must be set before those paths run.
	 */
	public static Context appContext = null;
	/**
	 * Assigned by loadSettings and again by savePref. getPref reads it, so one of those two must
	 * run before getPref.
	 */
	public SharedPreferences settingPrefs = null;
	public SharedPreferences.Editor settingEditor = null;
	/**
	 * Created in initServices. Its callbacks stop streaming when a call goes off-hook and restart
	 * it when the line is idle again.
	 */
	public CallStateListener phoneStateListener = null;
	/**
	 * Matches headset plug broadcasts. registerHeadsetReceiver registers
	 * PlaybackState.mediaReceiver against this filter.
	 */
	public IntentFilter headsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
	public static final ComponentName mediaButtonReceiver = null;
	public AudioManager audioManager = null;
	public AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
			// AUDIOFOCUS_GAIN shares its branch with default, so a focus gain and any code not
			// listed here do nothing.
			switch (focusChange) {

				case AudioManager.AUDIOFOCUS_GAIN:
				default:
					break;
				case AudioManager.AUDIOFOCUS_LOSS:
					// Lost focus for an unbounded amount of time: give up the media buttons and the focus
					audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
					// Passing the same listener object releases the focus request that was made
					// with it.
					audioManager.abandonAudioFocus(audioFocusListener);
					break;

				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
					// Short losses are ignored
					break;
			}
		}
	};
	public AlertDialog dialog = null;
	public TextView statusText = null;
	public TextView playerTitle = null;
	public Button playButton = null;
	public Button stopButton = null;
	public Button volumePlusButton = null;
	public Button volumeMinusButton = null;
	/**
	 * Set by checkNetworkState: "W" for Wi-Fi, "M" for mobile data that may be used, "N" for no
	 * connection or a refusal. It stays empty until the first check.
	 */
	public String networkState  = "";
	private String  dbLogTag = "SQLite";
	/**
	 * Created lazily by the position methods, or replaced by openDatabase. database holds
	 * whichever handle was opened last.
	 */
	public PodcastPositionDatabase dbHelper = null;
	public SQLiteDatabase database = null;
	/**
	 * The five menu icons are used without null checks, so the layout must contain them, while
	 * each player control is wired only if it is found. Each icon's on or off drawable is chosen
	 * by comparing its class name with the top task activity. For example, with PodcastActivity on
	 * top only the repeat icon gets its on drawable.
	 */
	public void initBottomBar() {
		ImageView onairBtn = (ImageView)findViewById(R.id.btn_bottom_menu_onair);
		ImageView repeatBtn = (ImageView)findViewById(R.id.btn_bottom_menu_repeat);
		ImageView wowtalkBtn = (ImageView)findViewById(R.id.btn_bottom_menu_wowtalk);
		ImageView scheduleBtn = (ImageView)findViewById(R.id.btn_bottom_menu_schedule);
		ImageView supportBtn = (ImageView)findViewById(R.id.btn_bottom_menu_support);
		playButton = (Button)findViewById(R.id.btn_bottom_player_play);
		stopButton = (Button)findViewById(R.id.btn_bottom_player_stop);
		volumePlusButton = (Button)findViewById(R.id.btn_bottom_player_volume_plus);
		volumeMinusButton = (Button)findViewById(R.id.btn_bottom_player_volume_minus);
		playerTitle = (TextView)findViewById(R.id.tv_bottom_player_title);
		onairBtn.setOnClickListener(this);
		repeatBtn.setOnClickListener(this);
		wowtalkBtn.setOnClickListener(this);
		scheduleBtn.setOnClickListener(this);
		supportBtn.setOnClickListener(this);
		if (playButton != null) playButton.setOnClickListener(this);
		if (stopButton != null) stopButton.setOnClickListener(this);
		if (volumePlusButton != null) volumePlusButton.setOnClickListener(this);
		if (volumeMinusButton != null) volumeMinusButton.setOnClickListener(this);
		if (playerTitle != null) playerTitle.setOnClickListener(this);
		// Reset the shared selection when the current context is not the main screen
		if (appContext != null) if (!appContext.getClass().equals(MainActivity.class)) PlaybackState.selectedIndex = -1;
		String topActivity = getTopActivityName();
		onairBtn.setBackgroundResource(topActivity.equals(MainActivity.class.getName()) ? R.drawable.btn_menu_onair_on : R.drawable.btn_menu_onair_off);
		repeatBtn.setBackgroundResource(topActivity.equals(PodcastActivity.class.getName()) ? R.drawable.btn_menu_repeat_on : R.drawable.btn_menu_repeat_off);
		wowtalkBtn.setBackgroundResource(topActivity.equals(WowTalkActivity.class.getName()) ? R.drawable.btn_menu_wowtalk_on : R.drawable.btn_menu_wowtalk_off);
		scheduleBtn.setBackgroundResource(topActivity.equals(ScheduleActivity.class.getName()) ? R.drawable.btn_menu_schedule_on : R.drawable.btn_menu_schedule_off);
		supportBtn.setBackgroundResource(topActivity.equals(SupportDonationActivity.class.getName()) ? R.drawable.btn_menu_support_on : R.drawable.btn_menu_support_off);
	}
	// Opens the address in Chrome, or its store page when Chrome is not installed
	public void openInChrome(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setPackage("com.android.chrome");
		intent.setData(Uri.parse(url));
		// A count of zero means no Chrome activity can take the view intent, so the store page for
		// Chrome is opened instead.
		if (getPackageManager().queryIntentActivities(intent, -1).size() > 0) {
			startActivity(intent);
		} else {
			Intent marketIntent = new Intent(Intent.ACTION_VIEW);
			marketIntent.setData(Uri.parse("market://details?id=" + "com.android.chrome"));
			marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(marketIntent);
		}
	}
	/**
	 * Opens the private preferences file and copies five settings into PlaybackState. A missing
	 * key falls back to its default: on a first run autoPlay becomes "Y", skipAuth becomes "N" and
	 * wowtalkName is empty.
	 */
	public void loadSettings() {
		settingPrefs = getSharedPreferences("CALDEMEX_KOREAN_LITE", Activity.MODE_PRIVATE);
		settingEditor = settingPrefs.edit();
		PlaybackState.autoPlay = getPref(getString(R.string.setting_auto_play),"Y");
		// The network checks read "Y" in autoMobileUse as "stream over mobile data without asking".
		PlaybackState.autoMobileUse = getPref(getString(R.string.setting_auto_mobile_use),"Y");
		PlaybackState.listPageRows = getPref(getString(R.string.setting_list_page_rows),getString(R.string.setting_list_page_rows_default));
		PlaybackState.wowtalkName = getPref(getString(R.string.setting_wowtalk_name), "");
		PlaybackState.skipAuth = getPref("SkipAuth", "N");
	}
	/**
	 * Picks networkState from the current connections, checking Wi-Fi first. The
	 * ConnectivityManager is cached in PlaybackState on the first call. On mobile data with
	 * autoMobileUse not "Y", a non-cancelable dialog built on context asks the user. "Yes" stores
	 * "Y" in both the preferences and PlaybackState, so later checks skip the question. The method
	 * returns before any answer, so a caller reading networkState straight away sees its earlier
	 * value.
	 */
	public void checkNetworkState(Context context) {
		if (PlaybackState.connectivityManager == null) {
			PlaybackState.connectivityManager = (ConnectivityManager)appContext.getSystemService(CONNECTIVITY_SERVICE);
		}
		NetworkInfo mobile  = PlaybackState.connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifi    = PlaybackState.connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (wifi.isConnected()) {
			Log.d("Connect", "wipi");
			networkState = "W";
		} else if (mobile != null && mobile.isConnected()) {
			Log.d("Connect", "mobile");
			Log.d("", "Network connect success");
			if (PlaybackState.autoMobileUse.equals("Y")) {
				Log.d("Play", "Streaming Start (mobile)-auto");
				AppUtils.showToast(appContext, "모바일 연결");
				networkState = "M";
			} else {
				AlertDialog.Builder alert_confirm = new AlertDialog.Builder(context);
				alert_confirm.setMessage(getString(R.string.confirm_network_mobile)).setCancelable(false).setPositiveButton(getString(R.string.confirm_yes),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Log.d("Play", "Streaming Start (mobile)");
								savePref(getString(R.string.setting_auto_mobile_use), "Y");
								PlaybackState.autoMobileUse = "Y";
								networkState = "M";
							}
						}).setNegativeButton(getString(R.string.confirm_no),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								networkState = "N";
							}
						});
				AlertDialog alert = alert_confirm.create();
				alert.show();
			}
		} else {
			networkState = "N";
			Log.d("", "Network connect fail");
		}
	}
	/**
	 * Each call starts a new BroadcastInfoTask. The result arrives later on the main thread
	 * through that task's onPostExecute.
	 */
	public void fetchBroadcastInfo() {
		new BroadcastInfoTask().execute();
	}
	/**
	 * Returns the stored string, or defaultValue when the key is absent. settingPrefs must already
	 * be set by loadSettings or savePref.
	 */
	public String getPref(String key, String defaultValue) {
		String value = "";
		try {
			Log.d("getPropValueString", "settingPref="+settingPrefs);
			value = settingPrefs.getString(key,defaultValue);
			Log.d("getPropValueString", key + "=" + value);
		} catch (Exception e) {
			Log.d("getPropValueString", e.getMessage());
		}
		return value;
	}
	/**
	 * Wires the three header buttons, which must exist in the layout. It also caches the
	 * NotificationManager in PlaybackState, where the stop branch of resolveClickIntent and
	 * BroadcastInfoTask use it.
	 */
	public void initServices() {
		Button homeBtn = (Button)findViewById(R.id.btn_header_menu_home);
		Button playerBtn = (Button)findViewById(R.id.btn_header_menu_player);
		Button configBtn = (Button)findViewById(R.id.btn_header_menu_config);
		homeBtn.setOnClickListener(this);
		playerBtn.setOnClickListener(this);
		configBtn.setOnClickListener(this);
		PlaybackState.notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		phoneStateListener = new CallStateListener(this);
	}
	/**
	 * Both steps use findViewById, so the content view must already be set. The header is wired
	 * before the bottom bar.
	 */
	public void initViews() {
		initServices();
		initBottomBar();
	}
	/**
	 * Adds a new row on every call without looking for an existing one. savePlaybackPosition
	 * queries first and calls this only when no row matches. Any failure is logged and swallowed.
	 */
	public void insertPosition(String fileName, int position) {
		try {
			Log.d("insert", fileName);
			if (dbHelper == null) dbHelper = new PodcastPositionDatabase(BasePlayerActivity.this);
			database = dbHelper.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("filename", fileName);
			cv.put("position", position);
			database.insert("podcastpostion", null, cv);
			Log.d("db", fileName + " [" + position + "] 정상적으로 추가 되었습니다.");
		} catch (Exception e) {
			Log.d("db", fileName + " 정상적으로 추가되지 않았습니다.");
		}
	}
	/**
	 * Reopens the preferences and commits synchronously, so the value is stored when the method
	 * returns. It also refreshes settingPrefs and settingEditor, so getPref works after this even
	 * if loadSettings never ran.
	 */
	public void savePref(String key, String value) {
		settingPrefs = getSharedPreferences("CALDEMEX_KOREAN_LITE", Activity.MODE_PRIVATE);
		settingEditor = settingPrefs.edit();
		settingEditor.putString(key, value);
		settingEditor.commit();
	}
	/**
	 * Shows the connecting text and stops any file or preview playback. It shows a spinner if none
	 * is visible, then passes the rest to StreamingStartTask. The spinner stays in
	 * PlaybackState.progressDialog until that task's onPostExecute dismisses it.
	 */
	public void startStreaming() {
		if (playerTitle != null) playerTitle.setText(getString(R.string.app_msg_streaming_connect));
		Log.d("mediaStreamingStart", "filePlayer=" + PlaybackState.filePlayer);
		if (PlaybackState.filePlayer != null) {
			PlayerManager.stopPlayback();
		}
		// The two checks are independent, so when both a file player and a preview player exist,
		// both stop calls run.
		if (PlaybackState.previewPlayer != null) {
			PlayerManager.stopAllPlayers();
		}
		// No second spinner is created while one is already showing, so repeated taps do not stack
		// dialogs.
		if (PlaybackState.progressDialog == null || !PlaybackState.progressDialog.isShowing()) {
			PlaybackState.progressDialog = ProgressDialog.show(BasePlayerActivity.appContext, "", getString(R.string.app_msg_streaming_connect), true);
		}
		new StreamingStartTask().execute();
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	/**
	 * Maps the back key by top activity. Main opens Outro, music selection opens Settings, and
	 * intro ends the process. Any other screen, WowTalk included, goes to Main. Outro is handled
	 * in its own branch. CLEAR_TOP removes the activities above the target if it is already in the
	 * task. Other keys go to Activity.onKeyDown. The method returns true whenever back is handled.
	 */
	public boolean handleBackKey(int keyCode, KeyEvent event) {
		String topActivity = getTopActivityName();
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = null;
			if (topActivity.equals(MainActivity.class.getName())) {
				intent = new Intent(appContext, OutroActivity.class);
				intent.putExtra("ACTIVITY_TITLE", getString(R.string.app_name));
			} else if (topActivity.equals(MusicSelectionActivity.class.getName())) {
				intent = new Intent(appContext, SettingActivity.class);
				intent.putExtra("ACTIVITY_TITLE", getString(R.string.app_name));
			} else if (topActivity.equals(IntroActivity.class.getName())) {
				Log.d("App", "Kill Process");
				// The task is sent to the background first and then the process is killed, so no
				// later lifecycle callbacks run and any state not yet saved is lost.
				moveTaskToBack(true);
				android.os.Process.killProcess(android.os.Process.myPid());
				return true;
			} else {
				if (topActivity.equals(WowTalkActivity.class.getName())) {
					intent = new Intent(appContext, MainActivity.class);
				} else if (topActivity.equals(OutroActivity.class.getName())) {
					// With PlaybackState.mediaPlaying false, back on the outro screen ends
					// the process. Otherwise MainActivity is started and the task is sent to the
					// background, so the process stays alive.
					if (!PlaybackState.mediaPlaying) {
						Log.d("App", "Kill Process");
						moveTaskToBack(true);
						android.os.Process.killProcess(android.os.Process.myPid());
						return true;
					} else {
						intent = new Intent(appContext, MainActivity.class);
						startActivity(intent);
						moveTaskToBack(true);
						return true;
					}
				} else {
					intent = new Intent(appContext, MainActivity.class);
				}
				// Only this branch sets the backKey extra. The Outro and Settings targets receive
				// just the title.
				intent.putExtra("ACTIVITY_TITLE", getString(R.string.app_name));
				intent.putExtra("backKey", true);
			}
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * A zero for both transitions suppresses the closing animation. The override is called after
	 * finish so that it applies to this close.
	 */
	public void finishNoAnim() {
		finish();
		overridePendingTransition(0, 0);
	}
	/**
	 * Replaces any existing helper. If the database cannot be opened, the activity finishes and
	 * database keeps its previous value.
	 */
	public void openDatabase() {
		dbHelper = new PodcastPositionDatabase(this);
		try{
			database = dbHelper.getWritableDatabase();
		} catch (SQLiteException e) {
			e.printStackTrace();
			Log.d(dbLogTag, "데이터베이스를 얻어올 수 없음");
			finish();
		}
	}
	/**
	 * Starts at position 0. Both this and startPlaybackAt pass sound type 0 to onPlaybackStart.
	 */
	public void startPlayback(String filename) {
		startPlaybackAt(filename,0);
	}
	public void startPlaybackAt(final String filename, final int pos) {
		onPlaybackStart(filename, pos, 0);
	}
	/**
	 * Empty in this class, so startPlayback, startPlaybackAt and PlayerThread's call only have an
	 * effect in a subclass that overrides it. PlayerThread calls it with pos 1 and
	 * PlaybackState.fileType.
	 */
	public void onPlaybackStart(String filename, int pos, int soundType) {

	}
	/**
	 * Saves the paused player's position under PlaybackState.currentFileName, not under filename.
	 * It updates when a row exists (query result >= 0) and inserts otherwise, so each name keeps
	 * one row. pos then becomes the pending resume position.
	 */
	public void savePlaybackPosition(String filename, int pos) {
		if (PlaybackState.filePlayer != null) {
			int currentPosition = PlaybackState.filePlayer.getCurrentPosition();
			PlaybackState.filePlayer.pause();

			// queryPosition returns -1 when no row exists, which sends the flow to insert.
			// pendingPosition is borrowed for the lookup and then overwritten with pos. For
			// example, with a row holding 5000 and the player at 12000, the row is updated to
			// 12000.
			PlaybackState.pendingPosition = queryPosition(PlaybackState.currentFileName);
			if (PlaybackState.pendingPosition != null && PlaybackState.pendingPosition >=0) {
				updatePosition(PlaybackState.currentFileName, currentPosition);
			} else {
				insertPosition(PlaybackState.currentFileName, currentPosition);
			}
			PlaybackState.pendingPosition = pos;
		}
		// If both a file player and a streaming player exist, both blocks run under the same
		// currentFileName. The second block finds the row the first one wrote and overwrites it
		// with the streaming position.
		if (PlaybackState.streamingPlayer != null) {
			int currentPosition = PlaybackState.streamingPlayer.getCurrentPosition();
			PlaybackState.streamingPlayer.pause();

			PlaybackState.pendingPosition = queryPosition(PlaybackState.currentFileName);
			if (PlaybackState.pendingPosition != null && PlaybackState.pendingPosition >=0) {
				updatePosition(PlaybackState.currentFileName, currentPosition);
			} else {
				insertPosition(PlaybackState.currentFileName, currentPosition);
			}
			PlaybackState.pendingPosition = pos;
		}
	}
	/**
	 * Returns the position from the first row matching filename, or -1 when there is none. The
	 * result is never null despite the Integer type. Each call reopens a readable database and
	 * keeps it in database. For example, a name that was never saved yields -1.
	 */
	public Integer queryPosition(String filename) {
		Integer position = -1;
		Log.d("selectPosition", filename);
		if (dbHelper == null) dbHelper = new PodcastPositionDatabase(this);
		database = dbHelper.getReadableDatabase();
		String selection = "filename" + "=?";
		Cursor cursor = database.query("podcastpostion", null, selection, new String[] { filename }, null, null, null);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			position = cursor.getInt(cursor.getColumnIndex("position"));
			cursor.close();
			return position;
		}
		if (cursor != null) cursor.close();
		return position;
	}
	/**
	 * When the enabled flag shows the receiver is registered, it is unregistered first, so
	 * repeated calls never register it twice. The flag then records the new registration.
	 * Exceptions, including those from a null mediaReceiver, are printed and swallowed.
	 */
	public void registerHeadsetReceiver() {
		try {
			if (PlaybackState.mediaReceiver != null && PlaybackState.mediaReceiver.enabled) {
				try {
					unregisterReceiver(PlaybackState.mediaReceiver);
				} catch (Exception e) {
					e.printStackTrace();
				}
				PlaybackState.mediaReceiver.enabled = false;
			}
			registerReceiver(PlaybackState.mediaReceiver, headsetFilter);
			PlaybackState.mediaReceiver.enabled = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Empty in this class, so the onClick calls made by updatePlayState do nothing unless a
	 * subclass overrides this method.
	 */
	@Override
	public void onClick(View v) {

	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	}
	// Keeps the seek bar in step with the active player while playback runs
	public class PlayerThread extends Thread {
		@Override
		public void run() {
			Log.d("PlayerThread", "isPlaying=" + PlaybackState.mediaPlaying);
			// The hook runs once, with pos 1, before the loop starts.
			onPlaybackStart(PlaybackState.currentFileName, 1, PlaybackState.fileType);
			try {
				// Loops with no pause until mediaPlaying becomes false. fileType 1 follows the
				// preview player, 2 follows the file player, and any other value follows the
				// streaming player.
				while (PlaybackState.mediaPlaying) {
					if (PlaybackState.fileType == 1) {
						if (PlaybackState.previewPlayer != null && PlaybackState.seekBar != null) {
							PlaybackState.seekBar.setProgress(PlaybackState.previewPlayer.getCurrentPosition());
						}
					} else if (PlaybackState.fileType == 2) {
						if (PlaybackState.filePlayer != null && PlaybackState.seekBar != null) {
							PlaybackState.seekBar.setProgress(PlaybackState.filePlayer.getCurrentPosition());
						}
					} else {
						if (PlaybackState.streamingPlayer != null && PlaybackState.seekBar != null) {
							PlaybackState.seekBar.setProgress(PlaybackState.streamingPlayer.getCurrentPosition());
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * Runs only the bottom-bar logic. With a streaming player present, it shows the play button
	 * and refreshes info. Without one, it either sets the button pair or fires the stop-button
	 * click, which is the start path in resolveClickIntent. Example: autoPlay "Y", nothing
	 * playing, no timer and no other player leads to the else branch. The click fires, stop is
	 * shown, and the method returns without refreshing info.
	 */
	public void updatePlayState() {
		Log.d("mediaPlaying", "setting_auto_play="+PlaybackState.autoPlay);
		Log.d("mediaPlaying", "mediaPlaying="+PlaybackState.mediaPlaying);
		Log.d("mediaPlaying", "checkPlayerTimer="+PlaybackState.checkPlayerTimer);
		Log.d("mediaPlaying", "streamingPlayer="+PlaybackState.streamingPlayer);
		Log.d("mediaPlaying", "podcastPlayer="+PlaybackState.previewPlayer);
		Log.d("mediaPlaying", "filePlayer="+PlaybackState.filePlayer);

		if (PlaybackState.streamingPlayer == null) {
			// This branch is entered when auto play is off, media is already playing, or the timer
			// check flag is set.
			if (!(PlaybackState.autoPlay.equals("Y")) || PlaybackState.mediaPlaying || PlaybackState.checkPlayerTimer) {
				Log.d("mediaPlaying", "setting_auto_play="+PlaybackState.autoPlay);
				boolean boolPlay = (PlaybackState.autoPlay.equals("Y"))?true:false;
				// With auto play on, start streaming when any existing player is not playing
				if(boolPlay && (PlaybackState.previewPlayer != null||PlaybackState.filePlayer != null)){
					boolPlay=false;
					if(PlaybackState.previewPlayer != null)
						if (!PlaybackState.previewPlayer.isPlaying()) boolPlay=true;
					if(PlaybackState.filePlayer != null)
						if (!PlaybackState.filePlayer.isPlaying()) boolPlay=true;
				}
				Log.d("mediaPlaying", "boolPlay="+boolPlay);
				// When not starting, the pair follows mediaPlaying. Nothing playing shows the stop
				// view, which starts streaming. Playing shows the play view, which stops it.
				if(!boolPlay){
					if (!PlaybackState.mediaPlaying) {
						playButton.setVisibility(View.INVISIBLE);
						stopButton.setVisibility(View.VISIBLE);
					} else {
						playButton.setVisibility(View.VISIBLE);
						stopButton.setVisibility(View.INVISIBLE);
					}
				}else{
					onClick(findViewById(R.id.btn_bottom_player_stop));
				}
			} else {
				// The click fires when neither player exists, when the preview player exists but
				// is paused, or when the preview player is absent or playing and the file player
				// exists but is paused. Example: preview playing and no file player means no
				// click.
				if(PlaybackState.previewPlayer != null || PlaybackState.filePlayer != null) {
					if(PlaybackState.previewPlayer == null || PlaybackState.previewPlayer.isPlaying()) {
						if(PlaybackState.filePlayer != null && !PlaybackState.filePlayer.isPlaying())
							onClick(findViewById(R.id.btn_bottom_player_stop));
					} else
						onClick(findViewById(R.id.btn_bottom_player_stop));
				} else
					onClick(findViewById(R.id.btn_bottom_player_stop));
				playButton.setVisibility(View.INVISIBLE);
				stopButton.setVisibility(View.VISIBLE);
				// Returning here skips the fetchBroadcastInfo call at the end of the method.
				return;
			}
		} else {
			playButton.setVisibility(View.VISIBLE);
			stopButton.setVisibility(View.INVISIBLE);
		}
	//알림창 업데이트
		fetchBroadcastInfo();
	}
	/**
	 * The only button kills the process, and setCancelable(false) blocks dismissal with back, so
	 * acknowledging the message ends the app. The dialog is built on appContext.
	 */
	public void showFatalDialog(String message) {
		AlertDialog.Builder alert_confirm = new AlertDialog.Builder(BasePlayerActivity.appContext);
		alert_confirm.setMessage(message).setCancelable(false).setPositiveButton(getString(R.string.confirm_yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
		AlertDialog alert = alert_confirm.create();
		alert.show();
	}
	/**
	 * Sets the position on every row whose filename matches. With no match, nothing changes and no
	 * error arises, so a new name needs insertPosition.
	 */
	public void updatePosition(String filename, int position) {
		try {
			Log.d("update", filename);
			if (dbHelper == null) dbHelper = new PodcastPositionDatabase(BasePlayerActivity.this);
			database = dbHelper.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("position", position);
			String whereClause = "filename" + "=?";
			database.update("podcastpostion", cv, whereClause, new String[] { filename });
			Log.d("db", filename + " [" + position + "]정상적으로 수정 되었습니다.");
		} catch (Exception e) {
			Log.d("db", filename + " 정상적으로 수정되지 않았습니다.");
		}
	}
	/**
	 * Off-hook stops all players through PlayerManager and sets paused, but only when media was
	 * playing and not already paused. Idle restarts the stream at PlaybackState.streamUrl only
	 * when paused is true and nothing plays, then clears paused. Ringing and any other state fall
	 * to default and do nothing.
	 */
	public class CallStateListener extends PhoneStateListener {

		public CallStateListener(BasePlayerActivity streamingActivity) {
		}

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
				case TelephonyManager.CALL_STATE_IDLE:

					if (!PlaybackState.mediaPlaying && PlaybackState.paused) {
						PlayerManager.startStreamPlayer(PlaybackState.streamUrl);
						PlaybackState.paused = false;
					}
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
					if (PlaybackState.mediaPlaying && !PlaybackState.paused) {
						PlayerManager.stopAllAndNotify();
						PlaybackState.paused = true;
					}
					break;
				default:
					break;
			}
		}
	}
	/**
	 * Adds a tenth of the maximum volume and truncates the sum. Example: with max 15 and volume 7,
	 * 7 + 1.5 = 8.5 becomes 8.
	 */
	public void raiseVolume(Context context) {
		AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int)((double)volume+(double)max*0.1), AudioManager.FLAG_PLAY_SOUND);
	}
	/**
	 * Subtracts a tenth of the maximum volume and truncates the result. Example: with max 15 and
	 * volume 7, 7 - 1.5 = 5.5 becomes 5.
	 */
	public void lowerVolume(Context context) {
		AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int)((double)volume-(double)max*0.1), AudioManager.FLAG_PLAY_SOUND);
	}
	// Returns the screen to open for the clicked view, or null when the click is handled here
	public Intent resolveClickIntent(View v){
		Intent intent = null;
		String topActivity = getTopActivityName();
		Log.d("click", "activity="+v.getId());
		try{
			// Menu ids return an Intent, while player ids act here and return null. Config returns
			// null when Settings is already on top, so it is not opened again. An exception in any
			// branch is printed and the intent built so far is returned.
			switch(v.getId()){
				case R.id.btn_header_menu_player :
					intent = new Intent(appContext, PlayerActivity.class);
				break;
				case R.id.btn_header_menu_config :
					if (!topActivity.equals(SettingActivity.class.getName())) {
						intent = new Intent(appContext, SettingActivity.class);
					}
				break;
				case R.id.btn_header_menu_home :
				case R.id.btn_bottom_menu_onair :
					intent = new Intent(appContext, MainActivity.class);
				break;
				case R.id.btn_bottom_menu_wowtalk :
					intent = new Intent(appContext, WowTalkActivity.class);
				break;

				case R.id.btn_bottom_player_play :

					Log.d("Stop", "Streaming Stop");
					// As the stop-button branch notes, this view is the one shown while streaming,
					// so tapping it stops playback. The bar swaps to the start view, the service
					// is stopped, and all players stop.
					playButton.setVisibility(View.INVISIBLE);
					stopButton.setVisibility(View.VISIBLE);
					playerTitle.setText(getString(R.string.app_msg_streaming_stop));
					stopService(ServiceClass.buildServiceIntent());

					// cancel removes only the notification posted under
					// PlaybackState.notificationId. On API 26 and later, the channel with this id
					// is deleted as well.
					PlaybackState.notificationManager.cancel(PlaybackState.notificationId);
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
						PlaybackState.notificationManager.deleteNotificationChannel("caldemex_korean_channel_id");
					}
					PlayerManager.stopAllAndNotify();

					break;
				case R.id.btn_bottom_menu_repeat :
					intent = new Intent(appContext, PodcastActivity.class);
				break;
				case R.id.btn_bottom_menu_support :
					intent = new Intent(appContext, SupportDonationActivity.class);
				break;
				case R.id.btn_bottom_menu_schedule :
					intent = new Intent(appContext, ScheduleActivity.class);
				break;

				// This is the button shown while nothing streams, so tapping it starts the stream.
				// Any file or preview position is saved first, before currentFileName is cleared
				// below.
				case R.id.btn_bottom_player_stop:
					if(PlaybackState.connectivityManager==null) PlaybackState.connectivityManager = (ConnectivityManager)appContext.getSystemService(CONNECTIVITY_SERVICE);
					NetworkInfo mobile  = PlaybackState.connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
					NetworkInfo wifi    = PlaybackState.connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					if(PlaybackState.previewPlayer != null || PlaybackState.filePlayer != null ){
						savePlaybackPosition("",0);
					}
					// Only the mobile path clears currentFileName. On Wi-Fi the name keeps its
					// value, which StreamingStartTask passes to startPlayback when no file or
					// preview player exists.
					if (wifi.isConnected()) {
						Log.d("Play", "Streaming Start (wipi)");
						AppUtils.showToast(appContext, getString(R.string.app_msg_network_wifi));
						startStreaming();
						fetchBroadcastInfo();
					} else if (mobile.isConnected()) {
						Log.d("", "Network connect success");
						PlaybackState.currentFileName = "";
						if (PlaybackState.autoMobileUse.equals("Y")) {
							Log.d("Play", "Streaming Start (mobile)-auto");
							AppUtils.showToast(appContext, getString(R.string.app_msg_network_mobile));
							startStreaming();
							fetchBroadcastInfo();
						} else {
							AlertDialog.Builder alert_confirm = new AlertDialog.Builder(appContext);
							alert_confirm.setMessage(getString(R.string.confirm_network_mobile)).setCancelable(false).setPositiveButton(getString(R.string.confirm_yes),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											Log.d("Play", "Streaming Start (mobile)");
											savePref(getString(R.string.setting_auto_mobile_use), "Y");
											PlaybackState.autoMobileUse = "Y";
											AppUtils.showToast(appContext, getString(R.string.app_msg_network_mobile));
											startStreaming();
											fetchBroadcastInfo();
										}
									}).setNegativeButton(getString(R.string.confirm_no),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											playButton.setVisibility(View.INVISIBLE);
											stopButton.setVisibility(View.VISIBLE);
										}
									});
							AlertDialog alert = alert_confirm.create();
							alert.show();
						}
						// The buttons swap at once, even while the mobile-data dialog is still
						// waiting for an answer; "No" swaps them back.
						playButton.setVisibility(View.VISIBLE);
						stopButton.setVisibility(View.INVISIBLE);
					} else {
						// With no connection, the attempt is only logged, and the buttons and the
						// saved position stay as they are.
						Log.d("", "Network connect fail");
					}
				break;
				case R.id.btn_bottom_player_volume_plus :
					raiseVolume(this);
				break;
				case R.id.btn_bottom_player_volume_minus :
					lowerVolume(this);
				break;
				case R.id.btn_main_refresh:
				case R.id.tv_bottom_player_title:
				// The refresh button and the title text both just re-fetch on-air info.
				fetchBroadcastInfo();
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return intent;
	}
	/**
	 * getRunningTasks(1) returns at most one task, the top one. On newer platform versions it
	 * reports only the caller's own tasks, so names of other apps' activities do not appear.
	 */
	public String getTopActivityName() {
		ActivityManager activityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);
		ComponentName topActivity = taskInfo.get(0).topActivity;
		return topActivity.getClassName();
	}
	/**
	 * doInBackground registers the headset receiver. It calls startPlayback for currentFileName
	 * when no file or preview player exists. When no streaming player exists, it starts
	 * ServiceClass, using a foreground start on API 26 and later. Each stage has its own try, so a
	 * receiver failure does not block the start.
	 */
	public class StreamingStartTask extends AsyncTask<Void, Void, Void> {
		@Override
		@SuppressLint("NewApi")
		protected Void doInBackground(Void... args) {
			try {
				registerHeadsetReceiver();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				Log.d(this.getClass().getName(), "podcastPlayer="+PlaybackState.previewPlayer);
				Log.d(this.getClass().getName(), "filePlayer="+PlaybackState.filePlayer);
				Log.d(this.getClass().getName(), "streamingPlayer="+PlaybackState.streamingPlayer);
				if(PlaybackState.previewPlayer == null && PlaybackState.filePlayer == null){
					Log.d(this.getClass().getName(), "filePlayerFileName="+PlaybackState.currentFileName);
					startPlayback(PlaybackState.currentFileName);
				}
				if(PlaybackState.streamingPlayer == null){

					Intent svcIntent = ServiceClass.buildServiceIntent();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						startForegroundService(svcIntent);
					} else {
						startService(svcIntent);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		@Override
		public void onPostExecute(Void result) {
			String topActivity = getTopActivityName();
			// Runs on the main thread. statusText is used without a null check when MainActivity
			// is on top, so it must be assigned by then.
			if (topActivity.equals(MainActivity.class.getName())) statusText.setText(getString(R.string.app_msg_streaming_play));
			// startStreaming ensures a dialog exists before this task starts, and this is where it
			// is dismissed.
			PlaybackState.progressDialog.dismiss();
		}
	}
	/**
	 * doInBackground logs any fetch error and returns the null info. onPostExecute swallows every
	 * exception, including those from null info, so a failed fetch leaves the bar unchanged.
	 */
	public class BroadcastInfoTask extends AsyncTask<Void, Void, BroadcastInfo> {
		protected BroadcastInfo info;
		public BroadcastInfoTask() {
		}
		@Override
		protected BroadcastInfo doInBackground(Void... arg0) {
			try {
				info = PlayerManager.fetchOnAirInfo();
			} catch (Exception e) {
				Log.d(BroadcastInfoTask.class.toString(), e.getMessage());
			}
			return info;
		}
		@Override
		protected void onPostExecute(BroadcastInfo onairInfo) {
			try {
				// Built from the image path, but the image is loaded only when MainActivity is on
				// top and the path is neither null nor empty.
				String imgURL     = "https://www.radio.example/cast/" + onairInfo.getImagePath();
				String programTitle = onairInfo.getSong();
				TextView metaInfoView = (TextView)findViewById(R.id.tv_bottom_player_title);

				// The play view, which stops streaming, is shown only while a streaming player
				// exists and media is playing. Otherwise the start view is shown.
				if (PlaybackState.streamingPlayer != null && PlaybackState.mediaPlaying) {
					playButton.setVisibility(View.VISIBLE);
					stopButton.setVisibility(View.INVISIBLE);
				} else {
					playButton.setVisibility(View.INVISIBLE);
					stopButton.setVisibility(View.VISIBLE);
				}
				metaInfoView.setSelected(true);
				metaInfoView.setText(programTitle);
					String topActivity = getTopActivityName();
					if (topActivity.equals(MainActivity.class.getName())) {
						ImageView imageView = (ImageView)findViewById(R.id.iv_broadcasting_img);
						if (onairInfo.getImagePath() != null && !onairInfo.getImagePath().equals("")) new BitmapLoadTask(appContext, imageView).execute(imgURL);
					}
				// The notification is touched only when neither a file player nor a preview player
				// exists.
				if (PlaybackState.previewPlayer == null && PlaybackState.filePlayer == null) {

					RemoteViews notifyView = null;
					// API 29 and later use the notify_service_30 layout, and older versions use
					// notify_service.
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
						notifyView = new RemoteViews(getPackageName(), R.layout.notify_service_30);
					} else {
						notifyView = new RemoteViews(getPackageName(), R.layout.notify_service);
					}

					Log.d("ServiceClass", "mediaPlaying=" + PlaybackState.mediaPlaying);
					Log.d("ServiceClass", "notifyShow=" + PlaybackState.notificationShown);
					// Posted only while playing, so the refresh that follows a stop does not bring
					// back the notification the stop cancelled.
					if (PlaybackState.mediaPlaying && !PlaybackState.notificationShown) {
						notifyView.setTextViewText(R.id.tv_notify_title, getString(R.string.app_name));
						notifyView.setTextViewText(R.id.tv_notify_metainfo, programTitle);
						PlaybackState.notification.contentView = notifyView;
						PlaybackState.notificationManager.notify(PlaybackState.notificationId, PlaybackState.notification);
						PlaybackState.notificationShown = true;
					} else if (PlaybackState.mediaPlaying && PlaybackState.notificationShown) {
						notifyView.setTextViewText(R.id.tv_notify_title, getString(R.string.app_name));
						notifyView.setTextViewText(R.id.tv_notify_metainfo, programTitle);
						PlaybackState.notification.contentView = notifyView;
						PlaybackState.notificationShown = false;
					}

				}
			} catch (Exception e) {

			}
		}
	}
}
