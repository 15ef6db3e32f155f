package net.caldemex.app.korean.lite.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.media.AppUtils;
import app.media.PlaybackState;

import net.caldemex.app.korean.lite.R;
import net.caldemex.app.korean.lite.common.BasePlayerActivity;

/**
 * PlayerActivity
 * 재생중인 곡의 진행바 표시 및 재생/일시정지/볼륨 조절
 */
public class PlayerActivity extends BasePlayerActivity {

    /**
     * mediaPlayer is the player the seek bar controls. onAir is set when only the streaming player
     * exists.
     */
    private MediaPlayer mediaPlayer = null;
    private TextView timeText = null;
    private TextView totalTimeText = null;
    private Button playerPlayButton = null;
    private Button pauseButton = null;
    private Button playerVolumeMinusButton = null;
    private Button playerVolumePlusButton = null;
    private boolean onAir = false;

    /**
     * 진행바(Progress Bar) 갱신 작업
     */
    private void updateProgress() {

        // PlaybackState.fileType picks the source: 1 preview, 2 file, anything else the streaming
        // player. The streaming player leaves duration at 0, so the seek bar is left alone and only
        // onAir is set.
        int current = 0;
        int duration = 0;

        switch (PlaybackState.fileType) {

            case 1      : //미리듣기

                if (PlaybackState.previewPlayer != null) {
                    duration = PlaybackState.previewPlayer.getDuration();
                    current = PlaybackState.previewPlayer.getCurrentPosition();
                }
                break;
            case 2   : //이어듣기

                if (PlaybackState.filePlayer != null) {
                    duration = PlaybackState.filePlayer.getDuration();
                    current = PlaybackState.filePlayer.getCurrentPosition();
                }
                break;
            default :

                if (PlaybackState.streamingPlayer != null) {
                    onAir = true;
                }
                break;
        }

        //재생 길이가 있는 경우
        if (duration > 0) {

            //진행바(ProgressBar) 갱신
            PlaybackState.seekBar.setMax(duration);
            PlaybackState.seekBar.setProgress(current);
            totalTimeText.setText(AppUtils.formatDuration(duration));
            timeText.setText(AppUtils.formatDuration(current));
            onAir = false;

            // Binds the player and the seek bar listener before the update thread starts.
            setFileType(PlaybackState.fileType);

            new PlayerThread().start();
        }
    }

    /**
     * 재생 대상 MediaPlayer 설정 및 진행바(SeekBar) 리스너 등록
     */
    public void setFileType(int fileType) {

        // Defaults to the streaming player; only 1 and 2 replace it.
        mediaPlayer = PlaybackState.streamingPlayer;

        if (fileType == 1) {
            mediaPlayer = PlaybackState.previewPlayer;
        } else if (fileType == 2) {
            mediaPlayer = PlaybackState.filePlayer;
        }

        PlaybackState.fileType = fileType;
        // Looked up again on each call, and the new listener replaces any earlier one.
        PlaybackState.seekBar = (SeekBar) findViewById(R.id.sb_player);
        PlaybackState.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // fromUser is ignored, so reaching max through playback also counts as the end.
                // pause(), unlike stop(), leaves the player able to start again from play.
                if (progress < seekBar.getMax()) {
                    PlaybackState.seekBar.setProgress(progress);
                    timeText.setText(AppUtils.formatDuration(progress));

                //끝에 도달하면 일시정지
                } else {
                    PlaybackState.mediaPlaying = false;
                    mediaPlayer.pause();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Log.d("onStartTrackingTouch", "Pause");
                // Dragging pauses; release seeks to the new position and resumes.
                PlaybackState.mediaPlaying = false;
                mediaPlayer.pause();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // If seekTo or start throws, the exception is printed and the buttons keep their
                // old state.
                try {
                    PlaybackState.mediaPlaying = true;
                    int progress = PlaybackState.seekBar.getProgress();
                    mediaPlayer.seekTo(progress);
                    mediaPlayer.start();

                    //진행바(ProgressBar) 갱신 작업용 Thread Start
                    new PlayerThread().start();
                    playerPlayButton.setVisibility(View.INVISIBLE);
                    pauseButton.setVisibility(View.VISIBLE);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 버튼 클릭 리스너
     * @param view Button view
     */
    @Override
    public void onClick(View view) {
        Intent intent = null;
        // Play resumes from the seek bar position, not from the player's own position.
        int progress = PlaybackState.seekBar.getProgress();
        // Set for every click, including volume and navigation; the pause cases clear it again.
        PlaybackState.mediaPlaying = true;  //재생 중 flag 설정

        switch (view.getId()) {

            case R.id.btn_player_play       : //재생

                switch (PlaybackState.fileType) {
                    case 1      : //미리듣기
                        PlaybackState.previewPlayer.seekTo(progress);
                        PlaybackState.previewPlayer.start();
                        break;
                    case 2   : //이어듣기
                        PlaybackState.filePlayer.seekTo(progress);
                        PlaybackState.filePlayer.start();
                        break;
                    // For the streaming player, play does nothing: no thread, no button change, no
                    // navigation.
                    default :
                        return;
                }
                //진행바(ProgressBar) 갱신 작업용 Thread Start
                new PlayerThread().start();
                playerPlayButton.setVisibility(View.INVISIBLE);
                pauseButton.setVisibility(View.VISIBLE);
                break;
            case R.id.btn_player_pause      : //일시정지

                Log.d("onClick", "fileType="+PlaybackState.fileType);
                int playTime = 0;
                //현재 Play 중인 seekBar 위치 기억
                switch (PlaybackState.fileType) {
                    case 1      : //미리듣기
                        if (PlaybackState.previewPlayer != null) PlaybackState.previewPlayer.pause();
                        PlaybackState.mediaPlaying = false;  //재생 중 flag 설정
                        if (PlaybackState.previewPlayer != null) {
                            playTime = PlaybackState.previewPlayer.getCurrentPosition();
                            PlaybackState.previewPlayer.pause();

                            //현재 Play 중인 seekBar Position 저장
                            PlaybackState.pendingPosition = queryPosition(PlaybackState.currentFileName);
                            // Null or negative means no saved row, so a row is inserted; otherwise
                            // the row is updated. Afterwards pendingPosition holds the new play time.
                            if (PlaybackState.pendingPosition == null || PlaybackState.pendingPosition < 0) {
                                PlaybackState.pendingPosition = 0;
                                insertPosition(PlaybackState.currentFileName, playTime);
                            } else {
                                updatePosition(PlaybackState.currentFileName, playTime);
                            }
                            PlaybackState.pendingPosition = playTime;
                        }
                        PlaybackState.selectedIndex = 0;
                        break;
                    case 2   : //이어듣기
                        PlaybackState.mediaPlaying = false;  //재생 중 flag 설정
                        if (PlaybackState.filePlayer != null) {
                            playTime = PlaybackState.filePlayer.getCurrentPosition();
                            PlaybackState.filePlayer.pause();

                            //현재 Play 중인 seekBar Position 저장
                            PlaybackState.pendingPosition = queryPosition(PlaybackState.currentFileName);
                            if (PlaybackState.pendingPosition == null || PlaybackState.pendingPosition < 0) {
                                PlaybackState.pendingPosition = 0;
                                insertPosition(PlaybackState.currentFileName, playTime);
                            } else {
                                updatePosition(PlaybackState.currentFileName, playTime);
                            }
                            PlaybackState.pendingPosition = playTime;
                        }
                        PlaybackState.selectedIndex = 0;
                        break;
                }
                // The buttons swap even when fileType is neither 1 nor 2.
                playerPlayButton.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.INVISIBLE);
                break;
            case R.id.btn_player_volume_minus       : //볼륨 내리기

                lowerVolume(this);
                break;
            case R.id.btn_player_volume_plus        : //볼륨 올리기

                raiseVolume(this);
                break;
            default :

                intent = resolveClickIntent(view);
                break;
        }
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(0, 0);
        }
    }

    /**
     * PlayerActivity Entry point
     * @param savedInstanceState Bundle
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here. Views are found before updateProgress writes the time labels, and
        // the dialog choice below reads the onAir it sets.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        appContext = this;

        //레이어 생성
        ImageView broadcastLogo = (ImageView)findViewById(R.id.iv_broadcasting_img);
        timeText = (TextView) findViewById(R.id.tv_player_time);
        totalTimeText = (TextView) findViewById(R.id.tv_player_total_time);
        playerPlayButton = (Button) findViewById(R.id.btn_player_play);
        pauseButton = (Button) findViewById(R.id.btn_player_pause);
        playerVolumeMinusButton = (Button) findViewById(R.id.btn_player_volume_minus);
        playerVolumePlusButton = (Button) findViewById(R.id.btn_player_volume_plus);
        PlaybackState.seekBar = (SeekBar) findViewById(R.id.sb_player);

        //버튼에 클릭리스너 등록
        playerPlayButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
        playerVolumeMinusButton.setOnClickListener(this);
        playerVolumePlusButton.setOnClickListener(this);

        //각종 화면관련 설정
        initViews();

        //seekBar 에 대한 이동
        updateProgress();
        //DB Open
        openDatabase();

        //메시지
        String message= "";

        //onAir 상태이면
        if (onAir) {

            //On Air 재생중
            message = getString(R.string.app_msg_error_player_onair);

        } else {

            //previewPlayer 와 filePlayer 가 모두 null 이면
            if (PlaybackState.previewPlayer == null && PlaybackState.filePlayer == null) {

                //아무 음악재생도 안됨
                message = getString(R.string.app_msg_error_player_not_play);
            } else {

                //둘 다 Not Play 상태이면 Dialog
                if (PlaybackState.previewPlayer != null && !PlaybackState.previewPlayer.isPlaying()
                        && PlaybackState.filePlayer != null && !PlaybackState.filePlayer.isPlaying()) {

                    //아무 음악재생도 안됨
                    message = getString(R.string.app_msg_error_player_not_play);
                } else if (PlaybackState.mediaPlaying) {

                    //mediaPlaying 상태이면 이하 처리 안함
                    message = "";
                } else {

                    //아무 음악재생도 안됨
                    message = getString(R.string.app_msg_error_player_not_play);
                }
            }
        }

        //메시지가 있을 경우 Dialog
        if (!message.equals("")) {
            // A message means nothing usable is playing: live only, no player, both players
            // present and stopped, or mediaPlaying false. The dialog cannot be cancelled,
            // so OK is the only exit, and it closes the screen.
            AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
            builder.setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.confirm_yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int id) {
                            finishNoAnim();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return handleBackKey(keyCode, event);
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
            PlaybackState.mediaReceiver.enabled = false;
        }
    }

    /**
     * Registers on every resume, pairing with the unregister in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();

        //리시버 다시 등록
        registerReceiver(PlaybackState.mediaReceiver, headsetFilter);
        PlaybackState.mediaReceiver.enabled = true;
    }

}
