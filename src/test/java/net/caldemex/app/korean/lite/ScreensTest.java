/*
 * Covers the schedule, song history, board, settings, sleep timer, support page, back-key routing,
 * outro actions, push notifications and small helpers, each against the stub server's data files.
 * appStarted sets the PlaybackState fields that IntroActivity would have loaded, and stopTimers
 * cancels the shared sleep timer after each test. Helpers read tab-separated stub files, click and
 * then settle, open the activity a click starts, answer the latest dialog and build list rows
 * straight from adapters. assertSchedule and assertSongs recompute from the data files what a
 * screen must list, so expected values follow the data rather than being written out.
 */
package net.caldemex.app.korean.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import com.google.firebase.messaging.FirebaseMessagingService;

import app.media.AppUtils;
import app.media.DownloadHelper;
import app.media.PlaybackState;
import app.model.BbsItem;
import app.pair.impl.NameValuePair;
import net.caldemex.app.korean.lite.activity.IntroActivity;
import net.caldemex.app.korean.lite.activity.MainActivity;
import net.caldemex.app.korean.lite.activity.MusicSelectionActivity;
import net.caldemex.app.korean.lite.activity.OutroActivity;
import net.caldemex.app.korean.lite.activity.ScheduleActivity;
import net.caldemex.app.korean.lite.activity.SettingActivity;
import net.caldemex.app.korean.lite.activity.SupportDonationActivity;
import net.caldemex.app.korean.lite.activity.WowTalkActivity;
import net.caldemex.app.korean.lite.common.ServiceClass;
import net.caldemex.app.korean.lite.common.ServiceNoticeMessage;

/** The other screens and the rules they rest on, against the stub server's data. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * The date label format shared by the schedule and song history screens.
     */
    static final DateTimeFormatter LABEL = DateTimeFormatter.ofPattern("yyyy년 MM월 dd일");
    /**
     * The app's notification manager, read by shown() to count the notifications on screen.
     */
    final NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);

    /** As IntroActivity leaves it: settings loaded (auto play off), the stream URL from the connect log. */
    @Before
    public void appStarted() {
        AppHost.start();
        PlaybackState.streamUrl = "http://stream.station.example:8080/live";
        PlaybackState.autoPlay = "N";
        PlaybackState.autoMobileUse = "Y";
        PlaybackState.wowtalkName = "";
        PlaybackState.skipAuth = "Y";
    }

    @After
    public void stopTimers() {
        // Cancelling the shared Timer keeps a sleep-timer task set in one test from firing during
        // a later one.
        if (PlaybackState.playerTimer != null) PlaybackState.playerTimer.cancel();
    }

    /**
     * Same skipping rules as the podcast stub reader, but the field limit is chosen per file and
     * rows keep the file's order.
     */
    static List<String[]> data(String file, int fields) throws Exception {
        return Files.readAllLines(Path.of(System.getProperty("stub.data"), file)).stream()
                .filter(l -> !l.isBlank() && !l.startsWith("#")).map(l -> l.split("\t", fields)).collect(Collectors.toList());
    }

    static String text(Object screen, int id) {
        // Accepts an activity or a view, so list rows and inflated notification views can be read
        // the same way.
        View view = screen instanceof Activity ? ((Activity) screen).findViewById(id) : ((View) screen).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Activity from, int id) {
        from.findViewById(id).performClick();
        return (T) AppHost.follow(from);
    }

    static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        AppHost.settle();
    }

    /**
     * DatePickerDialog counts months from zero, hence the minus one; the positive button then
     * applies the date.
     */
    static void pickDate(Activity screen, int id, LocalDate date) {
        screen.findViewById(id).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        answer(AlertDialog.BUTTON_POSITIVE);
    }

    static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        AppHost.settle();
    }

    /**
     * Builds the row from the adapter instead of reading the list's children, so positions that
     * are off screen can be checked too.
     */
    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** The programmes of schedule.txt for that weekday, the badge on the one on air now. */
    static void assertSchedule(ScheduleActivity screen, LocalDate day) throws Exception {
        // The label shows the full date while the day button shows only the day of the month; both
        // must match the day.
        assertEquals(LABEL.format(day) + " " + day.getDayOfMonth(), text(screen, R.id.tv_schedule_date) + " " + text(screen, R.id.btn_schedule_date));
        // weekday is the first three letters of the DayOfWeek name, e.g. MONDAY gives MON; now is
        // LocalTime.toString, compared as a string with the start and end columns.
        String order = "MON TUE WED THU FRI SAT SUN", weekday = day.getDayOfWeek().name().substring(0, 3), now = LocalTime.now().toString();
        // Column 0 holds comma-separated days or ranges; 'MON-FRI' matches when the weekday's
        // place in order lies between MON and FRI, and a single 'SAT' matches only itself since
        // both ends are the same. Matches are then sorted by start time.
        List<String[]> expected = data("schedule.txt", 6).stream().filter(r -> List.of(r[0].split(",")).stream().anyMatch(part ->
                order.indexOf(part.split("-")[0]) <= order.indexOf(weekday) && order.indexOf(weekday) <= order.indexOf(part.replaceAll(".*-", ""))))
                .sorted(Comparator.comparing((String[] r) -> r[1])).collect(Collectors.toList());
        ListView list = screen.findViewById(R.id.lv_schedule_list);
        assertEquals(expected.size(), list.getAdapter().getCount());
        for (int i = 0; i < expected.size(); i++) {
            String[] p = expected.get(i);
            // The on-air badge appears only on today, with start <= now < end, e.g. a 09:00 to
            // 11:00 programme at 10:15.
            boolean onAir = day.equals(LocalDate.now()) && p[1].compareTo(now) <= 0 && now.compareTo(p[2]) < 0;
            // Each row must show the title, 'With : ' plus the cast, and the badge exactly where
            // onAir holds.
            assertEquals(p[3] + "/With : " + p[4] + "/" + onAir, text(row(list, i), R.id.tv_broadcasting_title) + "/"
                    + text(row(list, i), R.id.tv_broadcasting_cast) + "/" + (row(list, i).findViewById(R.id.img_broadcasting_onair).getVisibility() == View.VISIBLE));
        }
    }

    /** A past day lists the songs of playlist.txt looped from midnight to midnight. */
    static void assertSongs(MusicSelectionActivity screen, LocalDate day) throws Exception {
        assertEquals(LABEL.format(day), text(screen, R.id.tv_musicselection_date));
        List<String[]> songs = data("playlist.txt", 3);
        // Walks the playlist from second 0, adding each song's length in seconds from column 2 and
        // wrapping round the list, while the start is still within the day's last second, 86399. i
        // ends as the number of songs started that day and last as the label of the final one,
        // e.g. 3600-second songs give 24 rows, the last at 23:00:00.
        int t = 0, i = 0;
        String last = null;
        for (; t <= 86399; t += Integer.parseInt(songs.get(i % songs.size())[2].strip()), i++) {
            // Seconds become hh:mm:ss, e.g. 3725 gives 01:02:05.
            last = String.format("%02d:%02d:%02d ", t / 3600, t / 60 % 60, t % 60) + songs.get(i % songs.size())[0];
        }
        ListView list = screen.findViewById(R.id.lv_musicselection_list);
        int count = list.getAdapter().getCount();
        // Count, first row and last row are compared in one string, so a failure shows all three
        // at once.
        assertEquals(i + " 00:00:00 " + songs.get(0)[0] + " " + last, count + " " + song(list, 0) + " " + song(list, count - 1));
    }

    static String song(ListView list, int position) {
        return text(row(list, position), R.id.tv_music_selection_start_time) + " " + text(row(list, position), R.id.tv_music_selection_title);
    }

    static List<String> names() {
        // Names come from the shared wowtalkList, in the board's list order.
        return PlaybackState.wowtalkList.stream().map(BbsItem::getName).collect(Collectors.toList());
    }

    /** The play button, then the service it starts. */
    static void play(MainActivity main) {
        // The click only asks for ServiceClass; Robolectric doesn't run started services, so the
        // test builds it from the started intent, sends a start command and gives playback 100 ms.
        main.findViewById(R.id.btn_bottom_player_stop).performClick();
        AppHost.settle();
        Robolectric.buildService(ServiceClass.class, shadowOf(main).getNextStartedService()).create().startCommand(0, 1);
        AppHost.idleFor(100);
        assertTrue(PlaybackState.streamingPlayer.isPlaying());
    }

    /** Android shows no notification on a deleted channel. */
    long shown() {
        // A stop that deletes the notification channel therefore counts as zero notifications
        // here.
        return shadowOf(notifications).getAllNotifications().stream().filter(n -> !shadowOf(notifications).isChannelDeleted(n.getChannelId())).count();
    }

    /**
     * Stopped means the streaming player field is null, no notification shows and ServiceClass was
     * stopped.
     */
    void assertStopped(Activity screen) {
        assertNull(PlaybackState.streamingPlayer);
        assertEquals(0, shown());
        assertEquals(ServiceClass.class.getName(), shadowOf(screen).getNextStoppedService().getComponent().getClassName());
    }

    static void back(Activity screen) {
        // Marks the screen as the one on top before the key goes in; only the down event is sent.
        AppHost.setTop(screen);
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    static String started(Activity screen) {
        // Each call takes the next started activity off the shadow's queue, so consecutive calls
        // see successive starts.
        return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
    }

    static boolean checked(Activity screen, int id) {
        return ((ToggleButton) screen.findViewById(id)).isChecked();
    }

    /** Picks a time for the sleep timer; gives its next occurrence. */
    static long pickTime(SettingActivity settings, int minutesFromNow) {
        // Picks the hour and minute minutesFromNow away and checks the label shows them without
        // zero padding, e.g. 9:5.
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, minutesFromNow);
        settings.findViewById(R.id.tv_setting_timer_view).performClick();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(at.get(Calendar.HOUR_OF_DAY) + ":" + at.get(Calendar.MINUTE), text(settings, R.id.tv_setting_timer_view));
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        // A time not in the future moves to the next day, e.g. picking one minute ago schedules
        // that clock time tomorrow; the task must be scheduled within 2 s of it.
        if (at.getTimeInMillis() <= System.currentTimeMillis()) at.add(Calendar.DATE, 1);
        assertTrue(Math.abs(at.getTimeInMillis() - PlaybackState.playerTimerTask.scheduledExecutionTime()) < 2000);
        return at.getTimeInMillis();
    }

    @Test
    public void scheduleShowsTheDayWithTheProgrammeOnAir() throws Exception {
        // Checks today, the next day, back again, and a day picked three days ahead.
        ScheduleActivity schedule = open(AppHost.launch(MainActivity.class), R.id.btn_bottom_menu_schedule);
        LocalDate today = LocalDate.now();
        assertSchedule(schedule, today);
        click(schedule, R.id.btn_schedule_next);
        assertSchedule(schedule, today.plusDays(1));
        click(schedule, R.id.btn_schedule_prev);
        assertSchedule(schedule, today);
        pickDate(schedule, R.id.btn_schedule_date, today.plusDays(3));
        assertSchedule(schedule, today.plusDays(3));
    }

    @Test
    public void songHistoryShowsTheDaysSongsAndRefusesLaterDays() throws Exception {
        // Song history is reached from the settings screen.
        MusicSelectionActivity history = open(open(AppHost.launch(MainActivity.class), R.id.btn_header_menu_config), R.id.tv_setting_music_selection);
        LocalDate today = LocalDate.now();
        assertEquals(LABEL.format(today), text(history, R.id.tv_musicselection_date));
        // Today's list also starts at midnight.
        assertTrue(song(history.findViewById(R.id.lv_musicselection_list), 0).startsWith("00:00:00 "));
        // Back a day, then forward twice: the first step returns to today, the second is refused
        // with a toast and the date stays on today.
        click(history, R.id.btn_musicselection_prev);
        assertSongs(history, today.minusDays(1));
        click(history, R.id.btn_musicselection_next);
        click(history, R.id.btn_musicselection_next);
        assertEquals(history.getString(R.string.message_error_music_selection_today_over), ShadowToast.getTextOfLatestToast());
        assertEquals(LABEL.format(today) + " " + today.getDayOfMonth(), text(history, R.id.tv_musicselection_date) + " " + text(history, R.id.btn_musicselection_date));
        pickDate(history, R.id.btn_musicselection_date, today.minusDays(9));
        assertSongs(history, today.minusDays(9));
        pickDate(history, R.id.btn_musicselection_date, today.plusDays(1)); // refused: today's songs, none after now
        ListView list = history.findViewById(R.id.lv_musicselection_list);
        assertEquals(LABEL.format(today), text(history, R.id.tv_musicselection_date));
        // The last row's start, its first eight characters, is not later than now compared as
        // strings.
        assertTrue(song(list, list.getAdapter().getCount() - 1).substring(0, 8).compareTo(LocalTime.now().toString()) <= 0);
    }

    @Test
    public void dayStepsCrossMonthAndYearEnds() throws Exception {
        // Next from the last day of a year must land on the first day of the following year, and
        // previous from the first of March of a leap year on the leap day.
        ScheduleActivity schedule = AppHost.launch(ScheduleActivity.class);
        pickDate(schedule, R.id.btn_schedule_date, LocalDate.of(2024, 12, 31));
        click(schedule, R.id.btn_schedule_next);
        assertSchedule(schedule, LocalDate.of(2025, 1, 1));
        pickDate(schedule, R.id.btn_schedule_date, LocalDate.of(2024, 3, 1));
        click(schedule, R.id.btn_schedule_prev);
        assertSchedule(schedule, LocalDate.of(2024, 2, 29));
        MusicSelectionActivity history = AppHost.launch(MusicSelectionActivity.class);
        // Previous from this year's first day must cross into last year's final day, listing that
        // day's full loop of songs.
        LocalDate newYear = LocalDate.now().withDayOfYear(1);
        pickDate(history, R.id.btn_musicselection_date, newYear);
        click(history, R.id.btn_musicselection_prev);
        assertSongs(history, newYear.minusDays(1));
    }

    @Test
    public void boardShowsNoticeAndPostsAndWrites() throws Exception {
        // The name typed on the settings screen must carry over to the board's write form.
        SettingActivity settings = open(AppHost.launch(MainActivity.class), R.id.btn_header_menu_config);
        ((EditText) settings.findViewById(R.id.ed_setting_wowtalk_name)).setText("청취자");
        WowTalkActivity board = open(settings, R.id.btn_bottom_menu_wowtalk);
        // The notice file's first line is the title; the remaining lines, joined and stripped, are
        // the body.
        List<String> notice = Files.readAllLines(Path.of(System.getProperty("stub.data"), "bbs_notice.txt"));
        assertEquals(notice.get(0) + "|" + String.join("\n", notice.subList(1, notice.size())).strip(),
                text(board, R.id.tv_wowtalk_notice) + "|" + text(board, R.id.tv_wowtalk_notice_content));
        // The first page holds the 10 newest posts, ordered by column 0 descending as strings, and
        // names are read from column 2.
        assertEquals(data("bbs_wapl_memo.txt", 4).stream().sorted(Comparator.comparing((String[] r) -> r[0]).reversed())
                .limit(10).map(r -> r[2]).collect(Collectors.toList()), names());
        // Page 1, 10 rows as the default row count, and the writer name already filled in.
        assertEquals("1 페이지 10 청취자", text(board, R.id.tv_page_title) + " " + PlaybackState.listView.getAdapter().getCount() + " " + text(board, R.id.ed_write_name));

        board.findViewById(R.id.tv_wowtalk_notice).performClick();
        AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(notice.get(0), ((TextView) popup.findViewById(R.id.tv_popup_notice_title)).getText().toString());
        popup.findViewById(R.id.btn_popup_notice_close).performClick();
        assertFalse(popup.isShowing());

        ((EditText) board.findViewById(R.id.ed_write_contents)).setText(" ");
        click(board, R.id.btn_wowtalk_write_reg);
        assertEquals(board.getString(R.string.message_error_wowtalk_input), ShadowToast.getTextOfLatestToast());
        // Posting while on page 2 puts the board back on page 1 with the new post first and its
        // type at 2; quotes, ampersand and percent must survive the round trip.
        click(board, R.id.btn_wowtalk_page_next);
        ((EditText) board.findViewById(R.id.ed_write_contents)).setText("\"첫눈이 오면\" 신청해요 & 100% 감사!");
        click(board, R.id.btn_wowtalk_write_reg);
        BbsItem mine = PlaybackState.wowtalkList.get(0);
        assertEquals("1 페이지 10 청취자/\"첫눈이 오면\" 신청해요 & 100% 감사!/2", text(board, R.id.tv_page_title) + " "
                + PlaybackState.listView.getAdapter().getCount() + " " + mine.getName() + "/" + mine.getContents() + "/" + mine.getType());
        // After posting, the content field is cleared and the name kept.
        assertEquals("|청취자", text(board, R.id.ed_write_contents) + "|" + text(board, R.id.ed_write_name));
        // a later request that can't reach the server answers "", not the earlier reply
        assertEquals("", DownloadHelper.postForString("https://board.example:1/app/api/korean/bbs_write.php", null));
    }

    @Test
    public void boardPagesAddUpAndGoToPageRefusesBadPages() throws Exception {
        // Four rows per page makes paging visible with the stub's posts.
        PlaybackState.listPageRows = "4";
        WowTalkActivity board = AppHost.launch(WowTalkActivity.class);
        ListView list = PlaybackState.listView;
        List<String> pageOne = names();
        // Next appends page 2, so the first four names stay in place and the selection moves to
        // position 4, the first row of the new page.
        click(board, R.id.btn_wowtalk_page_next);
        assertEquals(pageOne, names().subList(0, 4));
        assertEquals("2 페이지 8 4", text(board, R.id.tv_page_title) + " " + list.getAdapter().getCount() + " " + list.getSelectedItemPosition());
        // After both passes exactly one more page has loaded, 8 to 12 rows; the second pass is the
        // one whose last visible row, 4 + 4 = 8, reaches the list's end.
        for (int first : new int[] {0, 4}) {
            board.onScroll(list, first, 4, 8);
            board.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            AppHost.settle();
        }
        assertEquals("3 페이지 12 8", text(board, R.id.tv_page_title) + " " + list.getAdapter().getCount() + " " + list.getSelectedItemPosition());
        // Prev twice goes from page 3 back to page 1 showing only page one's names, and a further
        // prev keeps page 1.
        click(board, R.id.btn_wowtalk_page_prev);
        click(board, R.id.btn_wowtalk_page_prev);
        assertEquals(pageOne, names());
        click(board, R.id.btn_wowtalk_page_prev);
        assertEquals("1 페이지 1", text(board, R.id.tv_page_title) + " " + PlaybackState.wowtalkPage);

        board.findViewById(R.id.tv_page_title).performClick();
        AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
        // Empty, zero and an eleven-digit number beyond int range each show the error toast; '3'
        // shows no toast and closes the popup.
        for (String page : new String[] {"", "0", "99999999999", "3"}) {
            ShadowToast.reset();
            ((EditText) popup.findViewById(R.id.ed_popup_move_page)).setText(page);
            popup.findViewById(R.id.btn_popup_move_page).performClick();
            AppHost.settle();
            assertEquals(page.equals("3") ? null : board.getString(R.string.message_error_wowtalk_move_page), ShadowToast.getTextOfLatestToast());
        }
        assertFalse(popup.isShowing());
        assertEquals("3 페이지", text(board, R.id.tv_page_title));

        // scrolled on past the last page, the empty page after it leaves the posts listed
        int pages = (data("bbs_wapl_memo.txt", 4).size() + 3) / 4;
        // Each round scrolls to the bottom and goes idle until the page counter passes the last
        // page; the title then reads pages + 1 and the list stays visible.
        while (PlaybackState.wowtalkPage <= pages) {
            int count = list.getAdapter().getCount();
            board.onScroll(list, count - 4, 4, count);
            board.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            AppHost.settle();
        }
        assertEquals((pages + 1) + " 페이지 " + View.VISIBLE, text(board, R.id.tv_page_title) + " " + list.getVisibility());
    }

    @Test
    public void settingsAreSavedAndReadBack() {
        SettingActivity settings = open(AppHost.launch(MainActivity.class), R.id.btn_header_menu_config);
        assertEquals("1.36.1 (51)", text(settings, R.id.tv_setting_version_view));
        // Auto play asks for confirmation, accepted here, and goes from N to Y; the mobile-use and
        // auth-skip toggles go from Y to N.
        settings.findViewById(R.id.btn_auto_play).performClick();
        assertEquals(settings.getString(R.string.confirm_streaming_auto_play), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        answer(AlertDialog.BUTTON_POSITIVE);
        settings.findViewById(R.id.btn_auto_mobile_use).performClick();
        settings.findViewById(R.id.btn_auth_skip).performClick();
        ((EditText) settings.findViewById(R.id.ed_list_page_rows)).setText("3");
        ((EditText) settings.findViewById(R.id.ed_setting_wowtalk_name)).setText("새벽별");
        // Every change is already in the preferences file, including the two typed fields, without
        // any save step.
        SharedPreferences prefs = settings.getSharedPreferences("CALDEMEX_KOREAN_LITE", Activity.MODE_PRIVATE);
        assertEquals("Y N N 3 새벽별", prefs.getString("setting_auto_play", "") + " " + prefs.getString("setting_auto_mobile_use", "") + " "
                + prefs.getString("SkipAuth", "") + " " + prefs.getString("setting_list_page_rows", "") + " " + prefs.getString("setting_wowtalk_name", ""));
        assertEquals(MusicSelectionActivity.class, open(settings, R.id.tv_setting_music_selection).getClass());

        // A fresh start through IntroActivity must read the values back; the intro leaves a timer
        // in PlaybackState, which is cancelled here.
        AppHost.start();
        AppHost.launch(IntroActivity.class);
        PlaybackState.playerTimer.cancel();
        SettingActivity again = AppHost.launch(SettingActivity.class);
        assertEquals("true false false", checked(again, R.id.btn_auto_play) + " " + checked(again, R.id.btn_auto_mobile_use) + " " + checked(again, R.id.btn_auth_skip));
        WowTalkActivity board = AppHost.launch(WowTalkActivity.class);
        assertEquals("3 새벽별", PlaybackState.listView.getAdapter().getCount() + " " + text(board, R.id.ed_write_name));
        // With auto play now on, launching MainActivity starts ServiceClass.
        assertEquals(ServiceClass.class.getName(), shadowOf(AppHost.launch(MainActivity.class)).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void settingsRefuseOnNoAndBadRowCounts() {
        SettingActivity settings = AppHost.launch(SettingActivity.class);
        // Saying no to auto play leaves it off; turning mobile use off and then on asks for
        // confirmation, and saying no leaves it off, so both end as N.
        settings.findViewById(R.id.btn_auto_play).performClick();
        answer(AlertDialog.BUTTON_NEGATIVE);
        settings.findViewById(R.id.btn_auto_mobile_use).performClick();
        settings.findViewById(R.id.btn_auto_mobile_use).performClick();
        assertEquals(settings.getString(R.string.confirm_network_mobile_setting), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("false false N N", checked(settings, R.id.btn_auto_play) + " " + checked(settings, R.id.btn_auto_mobile_use)
                + " " + PlaybackState.autoPlay + " " + PlaybackState.autoMobileUse);
        EditText rows = settings.findViewById(R.id.ed_list_page_rows);
        // Each bad value is checked when focus leaves the field: empty, zero and negative all show
        // the toast and keep the row count at 10.
        for (String bad : new String[] {"", "0", "-3"}) {
            ShadowToast.reset();
            rows.requestFocus();
            rows.setText(bad);
            settings.findViewById(R.id.ed_setting_wowtalk_name).requestFocus();
            assertEquals(settings.getString(R.string.message_list_page_rows_error_input_number), ShadowToast.getTextOfLatestToast());
            assertEquals("10", PlaybackState.listPageRows);
        }
    }

    @Test
    public void sleepTimerStopsPlaybackAtThePickedTime() throws Exception {
        MainActivity main = AppHost.launch(MainActivity.class);
        play(main);
        assertEquals(1, shown());
        SettingActivity settings = open(main, R.id.btn_header_menu_config);
        settings.findViewById(R.id.btn_timer_setting).performClick();
        pickTime(settings, -1);
        // Runs the scheduled task on its own thread instead of waiting for the Timer, joins it,
        // then checks that playback stopped and that the screen the task opened shows the timer
        // toggle off.
        Thread timer = new Thread(PlaybackState.playerTimerTask);
        timer.start();
        timer.join();
        AppHost.settle();
        assertStopped(settings);
        assertFalse(checked(AppHost.follow(settings), R.id.btn_timer_setting));
    }

    @Test
    public void sleepTimerKeepsALaterTimeTodayAndOffCancels() {
        SettingActivity settings = AppHost.launch(SettingActivity.class);
        settings.findViewById(R.id.btn_timer_setting).performClick();
        // Two minutes ahead stays on today, so the delay is under 120000 ms.
        assertTrue(pickTime(settings, 2) - System.currentTimeMillis() < 120_000);
        TimerTask first = PlaybackState.playerTimerTask;
        pickTime(settings, 3);
        // cancel returns false for a task already cancelled, which picking a second time did.
        assertFalse(first.cancel()); // the time picked first no longer runs
        Timer timer = PlaybackState.playerTimer;
        // Turning the toggle off clears the flag and cancels the Timer itself, and scheduling on a
        // cancelled Timer throws IllegalStateException.
        settings.findViewById(R.id.btn_timer_setting).performClick();
        assertFalse(PlaybackState.checkPlayerTimer);
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            public void run() {
            }
        }, 0));
    }

    @Test
    public void supportPageLoadsAndShowsAlertsAsDialogs() throws Exception {
        SupportDonationActivity support = open(AppHost.launch(MainActivity.class), R.id.btn_bottom_menu_support);
        WebView page = support.findViewById(R.id.wv_support_donation_content);
        // The page loads asynchronously, so this polls up to 50 times, 100 ms apart, for a loaded
        // URL.
        for (int i = 0; i < 50 && shadowOf(page).getLastLoadedUrl() == null; i++) {
            Thread.sleep(100);
            AppHost.settle();
        }
        assertEquals("https://support.example/donation true", shadowOf(page).getLastLoadedUrl() + " " + page.getSettings().getJavaScriptEnabled());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, page.getSettings().getMixedContentMode());
        AtomicBoolean confirmed = new AtomicBoolean();
        // onJsAlert returns true when the app shows the alert itself; the JsResult callback
        // records whether it was confirmed.
        assertTrue(shadowOf(page).getWebChromeClient().onJsAlert(page, "", "감사합니다", new JsResult(done -> confirmed.set(done.getResult()))));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(support.getString(R.string.title_support) + " 감사합니다", shadowOf(alert).getTitle() + " " + shadowOf(alert).getMessage());
        // The positive button confirms the JavaScript result, which the callback records as true.
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(confirmed.get());

        // With no app able to open that link, the button starts the store listing for the browser
        // package instead.
        support.findViewById(R.id.btn_main_sns_kakaotalk).performClick();
        assertEquals("market://details?id=com.android.chrome", shadowOf(support).getNextStartedActivity().getDataString());
        // Once the browser package can resolve the link, the button opens it in that package.
        Intent chrome = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/exampleradio")).setPackage("com.android.chrome");
        shadowOf(support.getPackageManager()).addResolveInfoForIntent(chrome, new ResolveInfo());
        support.findViewById(R.id.btn_main_sns_facebook).performClick();
        Intent opened = shadowOf(support).getNextStartedActivity();
        assertEquals(chrome.getPackage() + chrome.getData(), opened.getPackage() + opened.getData());
    }

    @Test
    public void backKeyLeadsUpAndEndsTheAppOnIntroAndOutro() {
        // Back on the main screen starts the outro; from the board, schedule and history it starts
        // the screen they were opened from, the board marking its intent with backKey true.
        MainActivity main = AppHost.launch(MainActivity.class);
        back(main);
        assertEquals(OutroActivity.class.getName(), started(main));
        WowTalkActivity board = open(main, R.id.btn_bottom_menu_wowtalk);
        back(board);
        assertTrue(shadowOf(board).peekNextStartedActivity().getBooleanExtra("backKey", false));
        assertEquals(MainActivity.class.getName(), started(board));
        ScheduleActivity schedule = open(main, R.id.btn_bottom_menu_schedule);
        back(schedule);
        assertEquals(MainActivity.class.getName(), started(schedule));
        MusicSelectionActivity history = open(open(main, R.id.btn_header_menu_config), R.id.tv_setting_music_selection);
        back(history);
        assertEquals(SettingActivity.class.getName(), started(history));

        // While the stream plays, opening the outro shows a toast and back returns to the main
        // screen without killing the process; after a click on the main screen's player button,
        // the same back kills it.
        play(main);
        OutroActivity outro = AppHost.launch(OutroActivity.class);
        assertEquals(outro.getString(R.string.confirm_close), ShadowToast.getTextOfLatestToast());
        back(outro);
        assertEquals(MainActivity.class.getName(), started(outro));
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
        main.findViewById(R.id.btn_bottom_player_play).performClick();
        back(outro);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        ShadowProcess.reset();
        // Back on the intro kills the process as well; the timer the intro leaves is cancelled
        // first.
        IntroActivity intro = AppHost.launch(IntroActivity.class);
        PlaybackState.playerTimer.cancel();
        back(intro);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void outroActionsEndPlayback() {
        MainActivity main = AppHost.launch(MainActivity.class);
        // NOTIFY_PLAYER_STOP stops playback and keeps the process; NOTIFY_PLAYER_CLOSE stops it
        // and kills the process.
        play(main);
        assertStopped(AppHost.launch(OutroActivity.class, new Intent(main, OutroActivity.class).setAction("NOTIFY_PLAYER_STOP")));
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
        play(main);
        assertEquals(1, shown());
        assertStopped(AppHost.launch(OutroActivity.class, new Intent(main, OutroActivity.class).setAction("NOTIFY_PLAYER_CLOSE")));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void pushMessagesAreNotifiedAndTokensLogged() {
        // The first push carries title and message extras, the second the notification.title and
        // notification.body keys, and the third is a token refresh.
        Intent[] pushes = {new Intent().putExtra("title", "오늘의 공지").putExtra("message", "본문"),
                new Intent().putExtra("notification.title", "특집 방송").putExtra("notification.body", "안내"),
                new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "token-42")};
        // Both pushes use notification id 0 with the title in the custom view and a tap intent for
        // MainActivity, so only one notification shows after each.
        for (int i = 0; i < 2; i++) {
            Robolectric.buildService(ServiceNoticeMessage.class, pushes[i]).create().startCommand(0, 1);
            Notification notice = shadowOf(notifications).getNotification(0);
            View view = notice.contentView.apply(RuntimeEnvironment.getApplication(), null);
            assertEquals(i == 0 ? "오늘의 공지" : "특집 방송", text(view, R.id.tv_notify_content));
            assertEquals(MainActivity.class.getName(), shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
            assertEquals(1, shown());
        }
        Robolectric.buildService(ServiceNoticeMessage.class, pushes[2]).create().startCommand(0, 1);
        // The new token is only logged, with the service's class name as the tag.
        assertTrue(ShadowLog.getLogsForTag(ServiceNoticeMessage.class.getName()).stream().anyMatch(l -> l.msg.equals("Refreshed token=token-42")));
    }

    @Test
    public void datesConvertBetweenPatternsAndWeekdaysAreNamedFromSunday() {
        // Text that doesn't fit the pattern gives an empty string rather than an exception.
        assertEquals("2024년 02월 29일", AppUtils.convertDateFormat("20240229", "yyyyMMdd", "yyyy년 MM월 dd일"));
        assertEquals("", AppUtils.convertDateFormat("오늘", "yyyyMMdd", "yyyy년 MM월 dd일"));
        // Day names count from Sunday at 0, and 7 gives an empty name.
        assertEquals("일요일 월요일 토요일 ", AppUtils.getDayName(0) + " " + AppUtils.getDayName(1) + " " + AppUtils.getDayName(6) + " " + AppUtils.getDayName(7));
    }

    @Test
    public void requestPairsCompareByNameAndValueAndJoinIntoAQueryString() {
        // Equality and hashCode use both name and value; a null value is allowed and prints as the
        // bare name, while a null name is refused.
        NameValuePair page = new NameValuePair("page", "2");
        assertEquals(page, new NameValuePair("page", "2"));
        assertEquals(page.hashCode(), new NameValuePair("page", "2").hashCode());
        assertNotEquals(page, new NameValuePair("page", "3"));
        assertNotEquals(page, new NameValuePair("rows", "2"));
        assertEquals(new NameValuePair("flag", null), new NameValuePair("flag", null));
        assertEquals("page=2 flag", page + " " + new NameValuePair("flag", null));
        assertThrows(IllegalArgumentException.class, () -> new NameValuePair(null, "2"));
        List<app.pair.NameValue> params = List.of(new NameValuePair("tb_name", "wapl_memo"), page);
        // '?' is added only when the URL doesn't already end with it, and null params give ''.
        assertEquals("?tb_name=wapl_memo&page=2", DownloadHelper.buildQueryString("https://board.example/list.php", params));
        assertEquals("tb_name=wapl_memo&page=2", DownloadHelper.buildQueryString("https://board.example/list.php?", params));
        assertEquals("", DownloadHelper.buildQueryString("https://board.example/list.php", null));
        // Values are form-encoded as UTF-8: space becomes '+', '&' becomes %26, '=' becomes %3D,
        // and non-ASCII text becomes its percent-encoded UTF-8 bytes.
        assertEquals("?q=A+%26+B%3D%EC%98%A4", DownloadHelper.buildQueryString("https://board.example/list.php", List.of(new NameValuePair("q", "A & B=오"))));
    }
}
