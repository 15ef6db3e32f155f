/*
 * Shows the played-song list for one day, keyed by a yyyyMMdd string. The day changes through
 * previous/next buttons, which step 24 hours from the date shown in the label, or through a date
 * picker opened from the date button or the label. Each path updates the year/month/day fields and
 * selectedDate, then calls loadMusicList. loadMusicList refuses days later than now and falls back
 * to today; otherwise it updates the label and button through showDate and starts
 * MusicSelectionTask with a progress dialog held in PlaybackState. The fields must be set before
 * loadMusicList, because showDate writes the button text from day, not from its argument.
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

import app.screens.MusicSelectionTask;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import net.caldemex.app.korean.lite.R;
import net.caldemex.app.korean.lite.common.BasePlayerActivity;

/**
 * 선곡표 Activity
 */
public class MusicSelectionActivity extends BasePlayerActivity  {

    private ListView musicList = null;
    private Button prevButton = null;
    private Button nextButton = null;
    private Button dateButton = null;
    private TextView dateText = null;
    /**
     * Starts as the moment the activity is created; onCreate formats it as the first day to load.
     */
    private Date selectedDate = new Date();
    /**
     * Calendar-style values with month running 1 to 12, so month is shifted by one when passed to
     * or read from DatePickerDialog.
     */
    private int year = 0;
    private int month = 0;
    private int day = 0;

    /**
     * 선곡표 Load
     * @param musicSelectionDate Date
     */
    public void loadMusicList(String musicSelectionDate){

        // Parsing with this pattern gives local midnight of that day.
        SimpleDateFormat transFormat = new SimpleDateFormat("yyyyMMdd");
        Date today = new Date();

        try {
            Date parsedDate = transFormat.parse(musicSelectionDate);
            // Comparing that midnight with the current instant lets today pass and rejects any
            // later day; loading today at noon compares midnight with noon and loads.
            if (parsedDate.getTime() <= today.getTime()) {
                showDate(musicSelectionDate);
                // The same dialog is stored in PlaybackState and passed to MusicSelectionTask.
                PlaybackState.progressDialog = ProgressDialog.show(this, "", getString(R.string.app_msg_loading_server), true);
                ArrayList<NameValue> valueList = new ArrayList<>();
                Log.d("musicSelectionList", "mContext=" + appContext);
                Log.d("musicSelectionList", "lv_musicselection_list=" + musicList);
                Log.d("musicSelectionList", "dialog=" + PlaybackState.progressDialog);
                Log.d("musicSelectionList", "musicSelectionDate=" + musicSelectionDate);
                Log.d("musicSelectionList", "params=" + valueList);
                // The list given to execute is always empty; the date reaches the task through its
                // constructor.
                new MusicSelectionTask(appContext, musicList, PlaybackState.progressDialog, musicSelectionDate).execute(valueList);
            } else {
                // A future date is not loaded. A toast is shown, and the fields, labels and list
                // reset to today.
                AppUtils.showToast(appContext, getString(R.string.message_error_music_selection_today_over));

                try{
                    selectedDate = new Date();
                    // Date.getYear counts from 1900 and getMonth from 0, hence the offsets;
                    // getDate is already the day of month.
                    year = selectedDate.getYear() + 1900;
                    month = selectedDate.getMonth() + 1;
                    day = selectedDate.getDate();

                    String musicSelectionDateReplace = transFormat.format(selectedDate);
                    String musicSelectionDate2 = AppUtils.convertDateFormat(musicSelectionDateReplace, "yyyyMMdd", "yyyy년 MM월 dd일");

                    dateText.setText(musicSelectionDate2);
                    dateButton.setText(day+"");
                    // The recursion ends after one step, because today's midnight is never later
                    // than now.
                    loadMusicList(musicSelectionDateReplace);
                }catch(Exception exception){
                    exception.printStackTrace();
                }
            }
        } catch(Exception exception) {
            // An unparsable string is only logged; the label, button and list keep their previous
            // content.
            exception.printStackTrace();
        }
    }

    /**
     * 달력날짜 표시
     */
    public void showDate(String selectedDate){
        Log.d("musicselectionDate", selectedDate);
        // Produces the "yyyy년 MM월 dd일" text that onClick later parses back for the previous/next
        // steps.
        String musicSelectionDate2 = AppUtils.convertDateFormat(selectedDate, "yyyyMMdd", "yyyy년 MM월 dd일");
        Log.d("musicselectionDate", musicSelectionDate2);
        dateText = (TextView)findViewById(R.id.tv_musicselection_date);
        dateText.setText(musicSelectionDate2);
        // Uses the day field, so callers must have updated it to match the date being shown.
        dateButton.setText(day+"");
    }

    //달력 Draw
    public void showDatePicker(){
        // Snapshot of the fields, written back if the dialog is cancelled.
        final int curYear = year;
        final int curMonth = month;
        final int curDay = day;

        DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                MusicSelectionActivity.this.year = year;
                // DatePickerDialog reports months 0 to 11; adding one keeps the field 1-based, and
                // the constructor below receives month - 1 for the same reason.
                MusicSelectionActivity.this.month = monthOfYear + 1;
                MusicSelectionActivity.this.day = dayOfMonth;
                // This Date constructor takes year minus 1900 and a 0-based month, undoing the
                // field offsets.
                selectedDate = new Date(MusicSelectionActivity.this.year - 1900, MusicSelectionActivity.this.month - 1, MusicSelectionActivity.this.day);
                String selectedDateString = AppUtils.formatDate(selectedDate, "yyyyMMdd");

                // A picked future day is not loaded; loadMusicList resets everything to today.
                loadMusicList(selectedDateString);
            }
        }, year, month - 1, day);

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                MusicSelectionActivity.this.year = curYear;
                MusicSelectionActivity.this.month = curMonth;
                MusicSelectionActivity.this.day = curDay;
            }
        });

        // Date.getDay gives the weekday, 0 for Sunday through 6 for Saturday, which is what
        // getDayName receives.
        dialog.setTitle(year + "년 " + month + "월 " + day + "일 " + AppUtils.getDayName(selectedDate.getDay()));
        dialog.show();
    }

    /**
     * 선곡표 날짜 버튼 클릭 리스너
     * @param view Button view
     */
    @Override
    public void onClick(View view) {

        Intent intent = null;
        // Must match the display pattern written by showDate, or the previous/next parse fails.
        SimpleDateFormat transFormat = new SimpleDateFormat("yyyy년 MM월 dd일");

        try {
            switch (view.getId()) {
                case R.id.btn_musicselection_prev : //이전일자

                    TextView musicSelectionDate = (TextView)findViewById(R.id.tv_musicselection_date);
                    String strDate = musicSelectionDate.getText().toString();
                    // The label text, not selectedDate, is what each step starts from.
                    Date date = transFormat.parse(strDate);
                    long time = date.getTime();
                    // 24*60*1000*60 is 86,400,000 ms, one day, and fits in an int before widening.
                    long before = time - (24*60*1000*60);
                    selectedDate = new Date(before);
                    year = selectedDate.getYear() + 1900;
                    month = selectedDate.getMonth() + 1;
                    day = selectedDate.getDate();
                    String selectedDateString = AppUtils.formatDate(selectedDate, "yyyyMMdd");

                    loadMusicList(selectedDateString);
                    break;
                case R.id.btn_musicselection_date : //달력을 보여줌
                    showDatePicker();
                    break;
                // The label opens the picker too, since onCreate registers it as a click target.
                case R.id.tv_musicselection_date :   //달력을 보여줌
                    showDatePicker();
                    break;
                case R.id.btn_musicselection_next : //다음일자

                    TextView musicSelectionDate2 = (TextView)findViewById(R.id.tv_musicselection_date);
                    String strDate2 = musicSelectionDate2.getText().toString();
                    Date date2 = transFormat.parse(strDate2);
                    long time2 = date2.getTime();
                    // Stepping past today is allowed here; loadMusicList then shows the toast and
                    // reloads today.
                    long after = time2 + (24*60*1000*60);
                    selectedDate = new Date(after);
                    year = selectedDate.getYear() + 1900;
                    month = selectedDate.getMonth() + 1;
                    day = selectedDate.getDate();
                    String selectedDateString2 = AppUtils.formatDate(selectedDate, "yyyyMMdd");
                    loadMusicList(selectedDateString2);
                    break;
                default :

                    intent = resolveClickIntent(view);
                    break;
            }
        } catch (ParseException ex) {
            ex.printStackTrace();
        }
        // Only the default branch sets intent, so the date buttons never reach this start.
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(0, 0);
        }
    }

    /**
     * MusicSelectionActivity Entry point
     * @param savedInstanceState Bundle
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_selection);
        appContext = this;

        //영역 생성
        dateText = (TextView)findViewById(R.id.tv_musicselection_date);
        musicList = (ListView)findViewById(R.id.lv_musicselection_list);
        prevButton = (Button)findViewById(R.id.btn_musicselection_prev);
        nextButton = (Button)findViewById(R.id.btn_musicselection_next);
        dateButton = (Button)findViewById(R.id.btn_musicselection_date);

        //버튼에 클릭리스너 등록
        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        dateButton.setOnClickListener(this);
        dateText.setOnClickListener(this);

        //각종 화면관련 설정
        initViews();

        //날짜를 SimpleDataFormat -> String 으로 변환
        SimpleDateFormat transFormat = new SimpleDateFormat("yyyyMMdd");
        //로드된 현재 날짜 String으로 변환해서 musicSelectionDate로드
        String musicSelectionDate = transFormat.format(selectedDate);

        //yyyy, MM, dd : 달력 날짜로 사용
        Calendar c = Calendar.getInstance();
        year = c.get(Calendar.YEAR);
        // Calendar.MONTH is 0-based, so one is added to match the field convention.
        month = c.get(Calendar.MONTH)+1;
        day = c.get(Calendar.DATE);
        // The fields are assigned before this call because showDate reads day.
        loadMusicList(musicSelectionDate);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back-key handling is shared through handleBackKey; its return value decides whether the
        // event is consumed.
        return handleBackKey(keyCode, event);
    }
}
