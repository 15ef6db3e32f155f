/*
 * Main screen: onCreate binds a refresh button, a status label and three social-link buttons to
 * one shared click handler. It then shows either the playback state already recorded (when
 * reopened with the "backKey" extra) or a fresh one. Social buttons open a web page through
 * openInChrome; every other click goes to resolveClickIntent, and any Intent it returns is started
 * as a top-cleared activity with no transition. The headset receiver held in PlaybackState is
 * registered in onResume and unregistered in onPause, and its enabled flag records which of the
 * two it is in.
 */
package net.caldemex.app.korean.lite.activity;

import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.media.PlaybackState;

import net.caldemex.app.korean.lite.R;
import net.caldemex.app.korean.lite.common.BasePlayerActivity;

public class MainActivity extends BasePlayerActivity {

    private Button refreshButton	    = null;
    private Button twitterButton        = null;
    private Button  facebookButton      = null;
    private Button kakaotalkButton      = null;

    /**
     * 버튼 클릭 리스너
     * @param view Button view
     */
    @Override
    public void onClick(View view) {
        // Stays null for the three social buttons, so only the default branch, which also serves
        // the refresh button, can start an activity.
        Intent intent = null;
        try {
            switch (view.getId()) {

                case R.id.btn_main_sns_twitter     :
                    openInChrome("https://twitter.com/sampleradio");
                    break;
                case R.id.btn_main_sns_facebook     :
                    openInChrome("https://www.facebook.com/sampleradio");
                    break;
                case R.id.btn_main_sns_kakaotalk     :
                    openInChrome("https://goto.kakao.com/@sampleradio");
                    break;

                default :
                    intent = resolveClickIntent(view);
                    break;
            }
            if (intent != null) {
                // FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance of the target screen and
                // drops those above it instead of stacking another copy;
                // overridePendingTransition(0, 0) suppresses the switch animation.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        } catch (Exception ex) {
            // A failure while opening a page or starting the activity is only logged; the screen
            // stays as it is.
            ex.printStackTrace();
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        appContext = this;

        //영역 선언
        refreshButton	    = (Button)findViewById(R.id.btn_main_refresh);
        statusText = (TextView)findViewById(R.id.tv_media_status);
        twitterButton = (Button)findViewById(R.id.btn_main_sns_twitter);
        facebookButton      = (Button)findViewById(R.id.btn_main_sns_facebook);
        kakaotalkButton      = (Button)findViewById(R.id.btn_main_sns_kakaotalk);

        //버튼 클릭 리스너 설정
        refreshButton.setOnClickListener(this);
        twitterButton.setOnClickListener(this);
        facebookButton.setOnClickListener(this);
        kakaotalkButton.setOnClickListener(this);

        //각종 화면관련 초기화
        initViews();

        //backKey 로 복귀한 경우
        Intent intent = getIntent();
        // getBooleanExtra defaults to false, so an intent without the extra takes the first-start
        // branch.
        if (intent.getBooleanExtra("backKey", false)) {

            //방송 정보 표시
            fetchBroadcastInfo();

            //mediaPlaying 상태인 경우, Play button만 표시
            if (PlaybackState.mediaPlaying) {
                // Visibility follows the PlaybackState.mediaPlaying flag as already set, rather
                // than asking a player.
                playButton.setVisibility(View.VISIBLE);
                stopButton.setVisibility(View.INVISIBLE);

            //mediaPlaying 상태가 아닌 경우, Stop button만 표시
            } else {
                playButton.setVisibility(View.INVISIBLE);
                stopButton.setVisibility(View.VISIBLE);
            }

        //첫 시작인 경우
        } else {

            //미디어 상태정보 표시
            updatePlayState();

            //SkipAuth 설정 저장
            if (!PlaybackState.skipAuth.equals("Y")) {
                // Runs only while the flag is not "Y"; storing it in both preferences and
                // PlaybackState stops later starts from writing again.
                savePref("SkipAuth", "Y");
                PlaybackState.skipAuth = "Y";
            }
        }

        //통화 상태 Listener 등록
        TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        //헤드셋 상태 초기화
        PlaybackState.headsetState = -1;
    }

    @Override
    public void onPause() {
        super.onPause();

        //리시버가 false 상태가 아니면
        if (PlaybackState.mediaReceiver != null && PlaybackState.mediaReceiver.enabled) {
            try {

                //리시버 해제
                unregisterReceiver(PlaybackState.mediaReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Cleared even when unregisterReceiver throws, so onResume will register again.
            PlaybackState.mediaReceiver.enabled = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        //리시버 다시 등록
        registerReceiver(PlaybackState.mediaReceiver, headsetFilter);
        // The flag is what lets onPause skip unregistering a receiver that is not registered.
        PlaybackState.mediaReceiver.enabled = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back-key handling is shared through handleBackKey; its return value decides whether the
        // event is consumed.
        return handleBackKey(keyCode, event);
    }
}
