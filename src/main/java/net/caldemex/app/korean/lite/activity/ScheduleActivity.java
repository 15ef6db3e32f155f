/*
 * Shows the broadcast schedule for one day and lets the user step a day back or forward or pick a
 * date. Every path that changes the day ends in loadSchedule, which writes the day into the header
 * text, opens a progress dialog kept in PlaybackState, and passes one "scheduleDate" parameter in
 * yyyyMMdd form to BroadcastScheduleLoader together with the list view and that dialog. The prev
 * and next buttons read the current day back from the header text, so showDate's output pattern
 * and onClick's parse pattern must stay identical. The selectedYear, selectedMonth and selectedDay
 * fields seed the date picker and the day button label.
 */
package net.caldemex.app.korean.lite.activity;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import app.media.AppUtils;
import app.media.PlaybackState;

import app.pair.NameValue;
import app.pair.impl.NameValuePair;

import app.screens.BroadcastScheduleLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.caldemex.app.korean.lite.R;
import net.caldemex.app.korean.lite.common.BasePlayerActivity;

public class ScheduleActivity extends BasePlayerActivity {

	private ListView scheduleList = null;
	private Button prevButton = null;
	private Button nextButton = null;
	private Button dateButton = null;
	private TextView dateView = null;
	/**
	 * Set when the object is built, so before any navigation it holds the creation instant. Its
	 * weekday feeds the picker title.
	 */
	private Date selectedDate = new Date();

	private int selectedYear = 0;
	/**
	 * Stored 1-based (January is 1), while Date and DatePicker use 0-based months, so every
	 * conversion adds or subtracts one.
	 */
	private int selectedMonth= 0;
	private int selectedDay = 0;

	/**
	 * Takes a yyyyMMdd string and rewrites it into the year, month and day pattern that onClick
	 * later parses with its own SimpleDateFormat.
	 */
	public void showDate(String selectedDate) {
		String date = AppUtils.convertDateFormat(selectedDate, "yyyyMMdd", "yyyy년 MM월 dd일");
	    dateView = (TextView)this.findViewById(R.id.tv_schedule_date);
		dateView.setText(date);
		// Shows only the day number, taken from selectedDay rather than from the argument, so
		// callers set selectedDay before loading.
		dateButton.setText(selectedDay + "");
	}
	
	public void loadSchedule(String selectedDate) {
		// The dialog goes into the shared PlaybackState field and is handed to the loader; nothing
		// in this class dismisses it.
		PlaybackState.progressDialog = ProgressDialog.show(this, "",
         		getString(R.string.app_msg_loading_server), true);

		List<NameValue> params = new ArrayList<NameValue>();
    	params.add(new NameValuePair("scheduleDate"
    					, selectedDate ));
    	Log.d("params", params.toString());
    	
    	// The header is updated before the request starts, so a quick second prev or next tap
    	// steps from the new day.
    	showDate(selectedDate);
    	
    	new BroadcastScheduleLoader(getApplicationContext()
    							, this.scheduleList
    							, PlaybackState.progressDialog
    			).execute(params);
	}
	/**
	 * Snapshots the three int fields so that a cancelled dialog can put them back.
	 */
	public void showDatePicker() {
		final int initYear = this.selectedYear;
		final int initMonth = this.selectedMonth;
		final int initDay = this.selectedDay;
		
		// The dialog opens on the stored day, with the month turned back to 0-based for
		// DatePicker.
		DatePickerDialog datePickerDialog = new DatePickerDialog(this
				, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						selectedYear = year;
						// DatePicker gives a 0-based month, so index 2 is stored as 3.
						selectedMonth = monthOfYear + 1;
						selectedDay = dayOfMonth;
					    // This Date constructor takes years since 1900 and a 0-based month, so a
					    // year of 2000 becomes 100 and the month is lowered again.
					    Date selectedDateValue = new Date(selectedYear - 1900, selectedMonth - 1, selectedDay);
					    selectedDate = selectedDateValue;
						// This local string shadows the Date field; it is the yyyyMMdd text passed
						// to the loader.
						String selectedDate = AppUtils.formatDate(selectedDateValue, "yyyyMMdd"); 
					    
					    loadSchedule(selectedDate);
					}
				}
				, selectedYear
				, selectedMonth - 1
				, selectedDay );
		// Cancelling restores the values captured when the dialog opened.
		datePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				selectedYear = initYear;
				selectedMonth = initMonth;
				selectedDay = initDay;
			}
		});
		
		// getDay is 0 for Sunday through 6 for Saturday; AppUtils.getDayName turns it into the
		// weekday label.
		datePickerDialog.setTitle(selectedYear + "년 " 
										+ selectedMonth + "월 "
										+ selectedDay + "일 " 
										+ AppUtils.getDayName(selectedDate.getDay()));
	   	datePickerDialog.show();
	}
	/** {@inheritDoc} */
	@Override
    public void onClick(View v) {
		Intent nextIntent = null;
		Date calcDate;

		// Must match the pattern showDate writes, because prev and next parse the header text with
		// it.
		SimpleDateFormat dataformat = new SimpleDateFormat("yyyy년 MM월 dd일");
		
		// The outer case groups the four date controls; any other view falls to
		// resolveClickIntent.
		switch (v.getId()) {
		case R.id.btn_schedule_prev:			// prev button
		case R.id.btn_schedule_next:			// next button
		case R.id.btn_schedule_date:			// date button
		case R.id.tv_schedule_date:				// date text view
			switch (v.getId()) {
			case R.id.btn_schedule_next:			// next button
				try {
					dateView = (TextView)this.findViewById(R.id.tv_schedule_date);
					String dateText = dateView.getText().toString();
					// Adds 86,400,000 ms (1000 * 60 * 60 * 24, which still fits in an int) to the
					// parsed midnight of the shown day, so the last day of a month moves to day 1
					// of the next.
					long nextDay = dataformat.parse(dateText).getTime() + (1000 * 60 * 60 * 24);
					calcDate = new Date(nextDay);
					selectedDate = calcDate;
					// getYear counts from 1900 and getMonth from 0, hence +1900 and +1.
					selectedYear = selectedDate.getYear() + 1900;
					selectedMonth= selectedDate.getMonth() + 1;
					selectedDay = selectedDate.getDate();
					String selectedDate = AppUtils.formatDate(calcDate, "yyyyMMdd"); 
					loadSchedule(selectedDate);
				} catch (ParseException e) {
					 e.printStackTrace();
				} 
				break;
			case R.id.btn_schedule_prev:			// prev button
				try {
					dateView = (TextView)this.findViewById(R.id.tv_schedule_date);
					String dateText = dateView.getText().toString();
					// Same steps as next, minus one day.
					long prevDay = dataformat.parse(dateText).getTime()- (1000 * 60 * 60 * 24);
					calcDate = new Date(prevDay);
					selectedDate = calcDate;
					selectedYear = selectedDate.getYear() + 1900;
					selectedMonth= selectedDate.getMonth() + 1;
					selectedDay = selectedDate.getDate();
					String selectedDate = AppUtils.formatDate(calcDate, "yyyyMMdd"); 
					loadSchedule(selectedDate);
				} catch (ParseException e) {
					 e.printStackTrace();
				}
				
				break;
			case R.id.btn_schedule_date:			// date button
			case R.id.tv_schedule_date:
				showDatePicker();
				break;
			}
			break;
		default:
			nextIntent = resolveClickIntent(v);
			break;
		}
		
        // Only navigation views produce an intent; it reuses an existing instance through
        // CLEAR_TOP and switches without animation.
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
        
        setContentView(R.layout.activity_schedule);
        // appContext is assigned before initServices and initViews run.
        appContext = this;

		this.dateView = (TextView)findViewById(R.id.tv_schedule_date);

        this.scheduleList = (ListView) findViewById(R.id.lv_schedule_list);
        
		this.prevButton = (Button)this.findViewById(R.id.btn_schedule_prev);
		this.nextButton = (Button)this.findViewById(R.id.btn_schedule_next);
		this.dateButton = (Button)this.findViewById(R.id.btn_schedule_date);
		
		this.prevButton.setOnClickListener(this);
		this.nextButton.setOnClickListener(this);
		this.dateButton.setOnClickListener(this);
		// Tapping the header text also opens the date picker.
		this.dateView.setOnClickListener(this);
		
        initServices();
        initViews();

        SimpleDateFormat dataformat = new SimpleDateFormat("yyyyMMdd");
		// The first load uses the construction-time date, and the int fields below are read from a
		// Calendar at nearly the same moment.
		String selectedDate = dataformat.format(this.selectedDate); 

		Calendar cal = Calendar.getInstance();
		this.selectedYear = cal.get(Calendar.YEAR);
		this.selectedMonth = cal.get(Calendar.MONTH) + 1;
		this.selectedDay = cal.get(Calendar.DATE);
		
		fetchBroadcastInfo();

    	loadSchedule(selectedDate);
    	
    }

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is handled by the shared base method.
		return(this.handleBackKey(keyCode, event));
	}
}
