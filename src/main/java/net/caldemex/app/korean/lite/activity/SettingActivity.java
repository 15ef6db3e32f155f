/*
 * Settings screen that saves each choice with savePref and copies it into a static PlaybackState
 * field, which onCreate reads back to set the controls. Turning auto play or mobile data use on
 * asks for confirmation before saving "Y", while turning either off saves "N" at once. The sleep
 * timer turns a picked hour and minute into a delay to the next time that clock time comes round
 * and schedules a task on the shared PlaybackState timer; when it fires, stopTimer ends playback,
 * clears the notification and stops the service. The list rows and name fields save on every edit
 * and on each focus change.
 */
package net.caldemex.app.korean.lite.activity;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import app.media.AppUtils;
import app.media.PlaybackState;
import app.media.PlayerManager;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import net.caldemex.app.korean.lite.R;
import net.caldemex.app.korean.lite.common.ServiceClass;
import net.caldemex.app.korean.lite.common.BasePlayerActivity;

public class SettingActivity  extends BasePlayerActivity
									implements AdapterView.OnItemSelectedListener {
    /**
     * The timer label and time view are visible only while the timer toggle is checked.
     */
    private TextView timerLabel = null;
    private TextView timerView = null;

    private ToggleButton autoPlayToggle = null;
    private ToggleButton autoMobileUseToggle = null;
    private ToggleButton timerToggle = null;
    private EditText listPageRowsInput = null;
    private EditText wowtalkNameInput = null;
    private ToggleButton authSkipToggle = null;



	/**
	 * Turns the picked clock time into a delay in milliseconds and starts the timer with it.
	 */
	private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
    	@Override
    	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
    		// The label shows the picked time even when the delay check below later rejects it.
    		timerView.setText(getString(R.string.setting_timer_view, hourOfDay, minute));
    		
    		Calendar now  = Calendar.getInstance();
    		Date nowDate = now.getTime();
			long nowTimes = now.getTime().getTime();
    		Calendar end = Calendar.getInstance();

    		Log.d("Timer", "now : " + now.getTime());
    		Log.d("Timer", "hourOfDay : " + hourOfDay);
    		Log.d("Timer", "minute : " + minute);
			// Only hour and minute are compared. A time earlier than now goes to tomorrow: at
			// 23:50, picking 00:10 gives a 20-minute delay of 1,200,000 ms.
			if (hourOfDay < nowDate.getHours() ||
					(hourOfDay == nowDate.getHours() && minute < nowDate.getMinutes()) ) {
				// Seconds are set to zero, so picking the current minute gives a delay at or below
				// zero and no timer is started.
				end.set(nowDate.getYear() + 1900, nowDate.getMonth(), nowDate.getDate(), hourOfDay, minute, 0);
    			// Adding one DATE lets Calendar roll over month and year ends.
    			end.add(Calendar.DATE, 1);
			} else {
				end.set(nowDate.getYear() + 1900, nowDate.getMonth(), nowDate.getDate(), hourOfDay, minute, 0);
    		}
			long endTimes = end.getTimeInMillis();

			long calcTimes = endTimes - nowTimes;
			Log.d("Timer", "end : " + end.getTime());
			Log.d("Timer", "endTimes : " + endTimes);
			Log.d("Timer", "nowTimes : " + nowTimes);
			Log.d("Timer", "calcTimes : " + calcTimes);

			// Only a positive delay reaches startTimer.
			if (calcTimes > 0) {
				Log.d("Timer", "타이머 : " + calcTimes );
				startTimer(calcTimes, hourOfDay, minute);
			}
			
    	}
    };

	/**
	 * times is a delay in milliseconds. timerHour and timerMinute hold the end hour and minute
	 * so onCreate can redisplay them, and checkPlayerTimer marks a timer as pending.
	 */
	public void startTimer(Long times, int hourOfDay, int minute) {
		Log.d("timer", "timerStart times" + times);
        // Only a positive delay schedules anything.
        if (times != null & times > 0) {
	        // A cancelled Timer cannot take new tasks, and stopTimer sets the field to null, so a
	        // new one is built here on the next start.
	        if (PlaybackState.playerTimer == null) {
	            PlaybackState.playerTimer = new Timer();
	        }
	        // A newly picked time replaces the one picked before.
	        if (PlaybackState.playerTimerTask != null) {
	            PlaybackState.playerTimerTask.cancel();
	        }
	        
	        // The task runs on the Timer's own thread and calls stopTimer from there.
	        PlaybackState.playerTimerTask = new TimerTask() {
	        	public void run() {
	                Log.d("stop", "Stop");
	                stopTimer();
	            }
	        };
			PlaybackState.timerHour = hourOfDay;
			PlaybackState.timerMinute = minute;
	        // One-shot task: it runs once after the delay and is not repeated.
	        PlaybackState.playerTimer.schedule(PlaybackState.playerTimerTask, times);
        	// This flag is what onCreate checks to show the timer as active.
        	PlaybackState.checkPlayerTimer = true;
        }
	}

	/**
	 * Ends playback and cancels the timer only when a timer exists, but always clears the stored
	 * time and flag, the notification and the service. If this screen is on top, it reopens it so
	 * onCreate draws the toggle as off.
	 */
	public void stopTimer() {
    	if (PlaybackState.playerTimer != null) {
    		Log.d("STOP", "Timer streaming stop");
    		PlayerManager.stopAllAndNotify();
        	// Cancelling the Timer discards its scheduled tasks, so the pending stop cannot also
        	// fire later.
        	PlaybackState.playerTimer.cancel();
        	PlaybackState.playerTimer = null;
		}
		
		PlaybackState.timerHour = 0;
		PlaybackState.timerMinute = 0;
    	PlaybackState.checkPlayerTimer = false;
    	PlaybackState.notificationManager.cancel(PlaybackState.notificationId);
		// Notification channels exist only from API 26 (Android O), so the delete is guarded.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			PlaybackState.notificationManager.deleteNotificationChannel("caldemex_korean_channel_id");
		}

    	// Stops the service built by ServiceClass.buildServiceIntent.
    	this.stopService(ServiceClass.buildServiceIntent());

    	String topActivityName = getTopActivityName();
		// Reopening with CLEAR_TOP only when this screen is on top leaves other screens untouched.
		if (topActivityName.equals(SettingActivity.class.getName())) {
     		Intent intent = new Intent(this, SettingActivity.class);
     		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        
               startActivity(intent);
		}
	}

    /** {@inheritDoc} */
    @Override
    public void onClick(View v) {
        // Each toggle saves "Y" or "N" and mirrors it into a PlaybackState field: SkipAuth into
        // skipAuth, mobile use into autoMobileUse, auto play into autoPlay. onCreate sets the
        // toggles from those fields, so both must change together.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        Intent nextIntent = null;

        switch (v.getId()) {
        // Unlike the two confirm toggles below, skip auth is saved at once under the literal key
        // "SkipAuth".
        case R.id.btn_auth_skip:
        	Log.d("", "Skip auth.");
	        if (this.authSkipToggle.isChecked()) {
	        	savePref("SkipAuth", "Y");
	        	PlaybackState.skipAuth = "Y";
			} else {
	        	savePref("SkipAuth", "N");
	        	PlaybackState.skipAuth = "N";
			}
			break;
        case R.id.btn_auto_mobile_use:
        	Log.d("", "Network connect success");
        	
	        // Only switching on asks. The dialog cannot be cancelled, so one of the two buttons
	        // always runs and saves a value.
	        if (this.autoMobileUseToggle.isChecked()) {
                builder.setMessage(this.getString(R.string.confirm_network_mobile_setting))
                	   .setCancelable(false)
                       .setPositiveButton(this.getString(R.string.confirm_yes),
                    		   new DialogInterface.OnClickListener() {                                       
                           public void onClick(DialogInterface dialog, int id) {
    	                   		Log.d("Play", "Streaming Start (mobile)");
    	                   		savePref(   		
									SettingActivity.this.getString(R.string.setting_auto_mobile_use)
									, "Y");

    	                   		PlaybackState.autoMobileUse = "Y";
    	                   		
    	                   		AppUtils.showToast(appContext, "모바일 연결");
                           } 
                       })
                       .setNegativeButton(this.getString(R.string.confirm_no), new DialogInterface.OnClickListener() {                                  
                           public void onClick(DialogInterface dialog, int id) {
    	                   		// "No" unchecks the toggle, so the switch matches the "N" that is
    	                   		// saved.
    	                   		autoMobileUseToggle.setChecked(false);
    	                   		savePref(
									SettingActivity.this.getString(R.string.setting_auto_mobile_use)
									, "N");
								PlaybackState.autoMobileUse = "N";
                           } 
                       });
                builder.create().show();
			} else {
	        		savePref(
							this.getString(R.string.setting_auto_mobile_use)
							, "N");

	        		PlaybackState.autoMobileUse = "N";
			}

			
	        break;
        case R.id.btn_auto_play:
        	Log.d("", "Network connect success");
        	
	        // Same confirm flow as mobile use, stored under the auto play key.
	        if (this.autoPlayToggle.isChecked()) {
                builder.setMessage(this.getString(R.string.confirm_streaming_auto_play))
                	   .setCancelable(false)
                       .setPositiveButton(this.getString(R.string.confirm_yes),
                    		   new DialogInterface.OnClickListener() {                                       
                           public void onClick(DialogInterface dialog, int id) {
    	                   		Log.d("Play", "Streaming Start (mobile)");
    	                   		savePref(   		
    	                   				SettingActivity.this.getString(R.string.setting_auto_play)
    	                   				, "Y");

    	                   		PlaybackState.autoPlay = "Y";
    	                   		
    	                   		AppUtils.showToast(appContext, "자동 플레이");
                           } 
                       })
                       .setNegativeButton(this.getString(R.string.confirm_no), new DialogInterface.OnClickListener() {                                  
                           public void onClick(DialogInterface dialog, int id) {
    	                   		// Declining unchecks the toggle, so the control matches the saved
    	                   		// "N".
    	                   		autoPlayToggle.setChecked(false);
    	                   		savePref(   		
    	                   				SettingActivity.this.getString(R.string.setting_auto_play)
    	                   				, "N");

    	                   		PlaybackState.autoPlay = "N";
                           } 
                       });
                builder.create().show();
			} else {
	        		savePref(
	        				this.getString(R.string.setting_auto_play)
	        				, "N");

	        		PlaybackState.autoPlay = "N";
			}

			
	        break;
	case R.id.btn_timer_setting:
	        // Checking only reveals the time field; nothing is scheduled until a time is picked.
	        // Unchecking hides the fields and runs stopTimer.
	        if (this.timerToggle.isChecked()) {
	        	this.timerLabel.setVisibility(View.VISIBLE);
	        	this.timerView.setVisibility(View.VISIBLE);
	        } else {
	        	this.timerLabel.setVisibility(View.GONE);
	        	this.timerView.setVisibility(View.GONE);
				stopTimer();
	        }
		break;
	case R.id.tv_setting_timer_view :
		// The picker opens at now plus 10 minutes (600,000 ms), so at 9:55 it shows 10:05, in
		// 24-hour mode.
		long nowMillisMin = new Date().getTime();
		long endMillisMin = nowMillisMin + (10 * 60 * 1000);
        Date setTime = new Date(endMillisMin);
        
        TimePickerDialog builder2 = new TimePickerDialog(this
				, timeSetListener
				, setTime.getHours()
				, setTime.getMinutes()
				, true);
        
        builder2.show();
		break;
	case R.id.tv_setting_music_selection : 
			// The music selection text view is given this listener at the end of onCreate.
			nextIntent = new Intent(appContext, MusicSelectionActivity.class);
			break;
	default:
		// Any other view is resolved to a navigation intent by resolveClickIntent.
		nextIntent = resolveClickIntent(v);
		break;
        }
        
        // Only navigation sets an intent; it reuses an existing instance through CLEAR_TOP and
        // switches without animation.
        if (nextIntent != null) {
        	nextIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(nextIntent);
            overridePendingTransition(0, 0);
        }
    }
    
    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_setting);
        appContext = this;

		this.timerLabel = (TextView)findViewById(R.id.tv_setting_timer_label);
        this.timerView = (TextView)findViewById(R.id.tv_setting_timer_view);

        this.autoPlayToggle = (ToggleButton)findViewById(R.id.btn_auto_play);
        this.autoMobileUseToggle = (ToggleButton)findViewById(R.id.btn_auto_mobile_use);
        this.timerToggle = (ToggleButton)findViewById(R.id.btn_timer_setting);
        this.listPageRowsInput = (EditText)findViewById(R.id.ed_list_page_rows);
        this.wowtalkNameInput = (EditText)findViewById(R.id.ed_setting_wowtalk_name);
        this.authSkipToggle = (ToggleButton)findViewById(R.id.btn_auth_skip);
        
        
        this.autoPlayToggle.setOnClickListener(this);
        this.autoMobileUseToggle.setOnClickListener(this);
        this.timerToggle.setOnClickListener(this);
        this.authSkipToggle.setOnClickListener(this);

		this.timerView.setOnClickListener(this);
		
		// This runs on both gaining and losing focus, so the toast can show just from entering an
		// empty field.
		this.listPageRowsInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				String inputString = listPageRowsInput.getText().toString();

				// An empty value, "0" or anything below 1 is rejected with a toast on focus
				// change. The text watchers skip the same values silently. Accepted values are
				// stored as text in listPageRows.
				if (inputString.equals("") || inputString.equals("0") || Integer.parseInt(inputString) < 1) {
					
					AppUtils.showToast(appContext, getString(R.string.message_list_page_rows_error_input_number));
				} else { 
 					String savedData = inputString;
 					savePref( getString(R.string.setting_list_page_rows), savedData);
 					PlaybackState.listPageRows = savedData;
				}
			}
		});

		// afterTextChanged and onTextChanged both save, so each edit writes the same value twice.
		this.listPageRowsInput.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				String inputString = s.toString();

				// The empty and "0" checks come first, so parseInt never sees an empty string;
				// "00" gets past them but parses to 0 and is skipped.
				if (inputString.equals("") || inputString.equals("0") || Integer.parseInt(inputString) < 1) {

				} else { 
					String savedData = inputString;
					savePref( getString(R.string.setting_list_page_rows), savedData);
					PlaybackState.listPageRows = savedData;
				}
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String inputString = listPageRowsInput.getText().toString();

				if (inputString.equals("") || inputString.equals("0") || Integer.parseInt(inputString) < 1) {
					
				} else { 
 					String savedData = inputString;
 					savePref( getString(R.string.setting_list_page_rows), savedData);
 					PlaybackState.listPageRows = savedData;
				}
			}
		});
		
		// Saves on both gaining and losing focus, whatever the content.
		this.wowtalkNameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				String inputString = wowtalkNameInput.getText().toString();

				String savedData = inputString;
				savePref( getString(R.string.setting_wowtalk_name), savedData);
				PlaybackState.wowtalkName = savedData;
			}
		});

		// The name has no validation. Every change, including an empty one, is saved and copied
		// into wowtalkName.
		this.wowtalkNameInput.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				String savedData = s.toString();
				savePref( getString(R.string.setting_wowtalk_name), savedData);
				PlaybackState.wowtalkName = savedData;
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			// Reads the widget rather than the given sequence, and the content is the same.
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String inputString = wowtalkNameInput.getText().toString();

				String savedData = inputString;
				savePref( getString(R.string.setting_wowtalk_name), savedData);
				PlaybackState.wowtalkName = savedData;
			}
		});

        // The listeners are in place before initServices and initViews run.
        initServices();
        initViews();


        // Any stored value other than "Y" leaves the toggle unchecked.
        if (PlaybackState.autoPlay.equals("Y")) {
        	this.autoPlayToggle.setChecked(true);
        } else {
        	this.autoPlayToggle.setChecked(false);
		}

        if (PlaybackState.autoMobileUse.equals("Y")) {
        	this.autoMobileUseToggle.setChecked(true);
        } else {
        	this.autoMobileUseToggle.setChecked(false);
		}
        
        if (PlaybackState.skipAuth.equals("Y")) {
        	this.authSkipToggle.setChecked(true);
        } else {
        	this.authSkipToggle.setChecked(false);
		}

		// The text watchers are already attached, so this setText saves the same name back once
		// more; an empty name leaves the field alone.
		if (PlaybackState.wowtalkName != null && !PlaybackState.wowtalkName.equals("")) {
			this.wowtalkNameInput.setText(PlaybackState.wowtalkName);
		}

        // The stored hour and minute written by startTimer redraw the end time.
        if (PlaybackState.checkPlayerTimer == true) {
        	this.timerToggle.setChecked(true);
        	this.timerLabel.setVisibility(View.VISIBLE);
        	this.timerView.setVisibility(View.VISIBLE);
			this.timerView.setText(this.getString(
					R.string.setting_timer_view
					, PlaybackState.timerHour
					, PlaybackState.timerMinute));
			
		} else {
        	this.timerToggle.setChecked(false);
        	this.timerLabel.setVisibility(View.GONE);
        	this.timerView.setVisibility(View.GONE);
			// Without a timer the view shows a zero time so the picker has something to tap.
			this.timerView.setText(this.getString(R.string.setting_timer_view, 0, 0));
		}

		this.timerLabel.setText(getString(R.string.setting_timer_end_time));

		Log.d("setting", "setting_list_page_rows=" + PlaybackState.listPageRows);
		Log.d("setting", "setting_wowtalk_name=" + PlaybackState.wowtalkName);
		Log.d("setting", "ed_list_page_rows=" + this.listPageRowsInput);
		Log.d("setting", "ed_setting_wowtalk_name=" + this.wowtalkNameInput);

		TextView versionView = (TextView)this.findViewById(R.id.tv_setting_version_view);
		TextView musicSelectionView = (TextView)this.findViewById(R.id.tv_setting_music_selection);

		// The version label is fixed text here, not read from package info.
		String version = "1.36.1";
		versionView.setText(version + " (51)");

		musicSelectionView.setOnClickListener(this);
    }

	/** {@inheritDoc} */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		return(this.handleBackKey(keyCode, event));
	}

	/**
	 * Selection events do nothing on this screen.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	



}
