/*
 * Shows a two-tab list, the remote feed (tab 0) and the downloaded mp3 files (tab 1), and drives
 * shared media players from it. Nearly all playback state lives in static fields of PlaybackState,
 * so the click handlers, the seek-bar listeners and the two polling threads read and write the
 * same players, seek bar, current file name and mediaPlaying flag. Feed loading and downloads run
 * in AsyncTasks that close the progress dialog stored in PlaybackState.progressDialog when they
 * finish. Play and pause read and store a position per file through the inherited queryPosition,
 * insertPosition and updatePosition, keyed by currentFileName.
 */
package net.caldemex.app.korean.lite.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.adapters.DownloadFeedAdapter;
import app.ui.adapters.DownloadedFileAdapter;

import app.media.AppUtils;
import app.media.DownloadHelper;
import app.media.PlaybackState;
import app.media.PlayerManager;
import app.media.StorageUtil;
import app.model.DownloadItem;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import feed.FeedLoader;
import feed.FeedRepository;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.caldemex.app.korean.lite.R;
import net.caldemex.app.korean.lite.common.BasePlayerActivity;
import net.caldemex.app.korean.lite.common.ServiceClass;

/**
 * Registers itself in onCreate as the list's item-click listener and as the click listener of
 * every button, so onItemClick and onClick dispatch on currentTab and the view id.
 */
public class PodcastActivity extends BasePlayerActivity {
    /**
     * Replaced on each successful feed load; reloadFeed clears the old instance and reattaches it
     * to the list while the new feed loads.
     */
    private DownloadFeedAdapter feedAdapter = null;     //피드 Adapter
    /**
     * Rebuilt by reloadDownloads only when at least one matching file is found; otherwise the
     * previous instance stays attached but cleared.
     */
    private DownloadedFileAdapter downloadAdapter = null;     //다운로드 파일 Adapter
    /**
     * Set only by playDownloadedFile, just before PlayerManager.playFile; startPlayback uses it as
     * the data source when it has to build a new player.
     */
    private String playingFilePath = null;           //플레이어를 통해 실행중인 파일의 Path (전체)
    /**
     * Scratch value for the pause handler: the active player's position is read into it before
     * pausing, then stored with insertPosition or updatePosition and copied into pendingPosition.
     */
    private int playPosition = 0;             //플레이어 실행위치

    private Button playerPlayButton = null;              //재생화면(play) 버튼
    private Button pauseButton = null;              //재생화면(pause) 버튼
    private Button playerVolumePlusButton = null;        //볼륨조정화면(플러스) 버튼
    private Button playerVolumeMinusButton = null;       //볼륨조정화면(마이너스) 버튼

    /**
     * Filled when a delete button is tapped and read later by the confirmation dialog's positive
     * handler, so a second delete tap before confirming replaces the path the dialog will remove.
     */
    private String deleteFilePath = null;        //삭제할 파일 Path (전체)
    /**
     * Made visible when playback starts and set to GONE on pause; the tab buttons recompute its
     * visibility from mediaPlaying and which players exist.
     */
    private RelativeLayout playerLayout = null;     //플레이어 영역의 컨테이너 Layout
    private ListView listView = null;               //피드 정보 리스트

    private TextView noListText = null;             //자료없음 메시지 텍스트
    private TextView playerTimeText = null;

    /**
     * Changed only by the two tab buttons; onClick appends ".mp3" to item names only while it is
     * 0.
     */
    private int currentTab = 0;                     //현재 View 활성화 Tab (0:피드, 1:다운로드)

    /*
     * 피드를 초기화 한다.
     * - FeedLoadTask를 실행한다. (LoaderTask에서 arryList로 추출)
     */
    public void reloadFeed() {
        // The dialog stored here is closed by FeedLoadTask.onPostExecute, not by this method.
        PlaybackState.progressDialog = ProgressDialog.show(this, "", getString(R.string.app_msg_loading_server), true);

        if (feedAdapter != null) {
            feedAdapter.clear();
        }

        // onCreate calls this method before listView is looked up, so on that first call the check
        // skips the attach and FeedLoadTask.onPostExecute attaches the loaded adapter later.
        if (listView != null) {
            listView.setAdapter(feedAdapter);
        }

        // Work continues in FeedLoadTask: doInBackground fetches the items and onPostExecute swaps
        // in a new adapter and toggles the empty-list text.
        new PodcastActivity.FeedLoadTask().execute();
    }

    /*
     * 다운로드 폴더의 파일 목록을 읽어 리스트에 표시한다.
     */
    public void reloadDownloads() {
        // Unlike reloadFeed, this method runs entirely on the UI thread, and the dialog shown here
        // is closed at the end of this same method.
        PlaybackState.progressDialog = ProgressDialog.show(this, "", getString(R.string.app_msg_loading_server), true);

        //플레이어 영역을 보여주는 것으로 설정한다.
        if (PlaybackState.mediaPlaying && PlaybackState.filePlayer != null) {
            playerLayout.setVisibility(View.VISIBLE);
        }

        if (downloadAdapter != null) {
            downloadAdapter.clear();
        }

        if (listView != null) {
            listView.setAdapter(downloadAdapter);
        }

        // Downloads are looked up in the directory returned by getDownloadDirPath(). The same
        // directory is used in playDownloadedFile and in onClick.
        String downloadDirPath = PlaybackState.getDownloadDirPath();

        File downloadDir = new File(downloadDirPath);
        // listFiles returns null when the path is not a readable directory; the null check below
        // turns that case into an empty list and the no-list message.
        File[] files = downloadDir.listFiles();
        String fileName = "";
        ArrayList<DownloadItem> downloadFileList = new ArrayList<DownloadItem>();

        Log.d("Podcast download", "----------");
        Log.d("Podcast download", "downloadDirPath=" + PlaybackState.getDownloadDirPath());
        Log.d("Podcast download", "----------");

        if (null != files) {
            // Files are ordered by AppUtils.sortFiles with mode 1 before filtering, so the list
            // rows keep that order.
            File[] filesWithSort = AppUtils.sortFiles(files, 1);

            for (File file : filesWithSort) {
                // A null array slot yields an empty name, which fails the prefix test and is
                // skipped.
                fileName = (file == null) ? "" : file.getName();

                // Only prefixed mp3 files are listed, and the extension check ignores case. For
                // example, "CALDEMEX_ep1.MP3" is listed as "ep1.MP3", while "ep1.mp3" and
                // "CALDEMEX_ep1.m4a" are skipped.
                if (fileName.startsWith("CALDEMEX_") && fileName.toLowerCase().endsWith(".mp3")) {
                    DownloadItem item = new DownloadItem();
                    // The stored name is what onClick later receives; playDownloadedFile puts the
                    // prefix back on to find the file again.
                    item.setFileName(fileName.replace("CALDEMEX_", ""));
                    item.setTitle("");
                    item.setDate("");
                    // The full path is kept for the delete button, which deletes by this path
                    // instead of rebuilding it from the name.
                    item.setFilePath(file.getPath());
                    item.setUrl("");
                    downloadFileList.add(item);

                    Log.d("Podcast download", "downloadFilePath=" + file.getPath());
                }
            }

            Log.d("Podcast download", "----------");
        }

        // An empty result keeps the cleared adapter in place and shows the no-list text in place
        // of the list.
        if (downloadFileList.size() > 0) {
            downloadAdapter = new DownloadedFileAdapter(appContext, R.layout.item_file_download, downloadFileList);
            listView.setAdapter(downloadAdapter);
            noListText.setVisibility(View.INVISIBLE);
            listView.setVisibility(View.VISIBLE);
        } else {
            noListText.setText(getString(R.string.message_no_list));
            noListText.setVisibility(View.VISIBLE);
            listView.setVisibility(View.INVISIBLE);
        }

        PlaybackState.progressDialog.dismiss();
    }

    /*
     * 다운로드된 파일을 내장플레이어를 통해 실행한다.
     */
    public void playDownloadedFile(String fileName, int selectTime) {
        // Names arrive without the prefix that the download list strips, so it is added back here.
        // For example, "ep1.mp3" becomes "CALDEMEX_ep1.mp3" inside the download directory.
        String playFileName = "CALDEMEX_" + fileName;
        // The path is built from the same directory reloadDownloads lists, so every listed item
        // maps back to its file.
        File playFile = new File(PlaybackState.getDownloadDirPath(), playFileName);

        Log.d("Play Download File", "PlayFilePath = " + playFile.getPath());

        // Any streaming player is released and dropped before local playback starts; the preview
        // player is not touched in this method.
        if (PlaybackState.streamingPlayer != null) {
            PlaybackState.streamingPlayer.release();
            PlaybackState.streamingPlayer = null;
        }

        // The file player is kept only when the requested name equals currentFileName, so the same
        // file continues. For any other file, its position is saved first and then it is released.
        // currentFileName must be non-null here.
        if (PlaybackState.filePlayer != null && !PlaybackState.currentFileName.equals(playFileName)) {
            // The saved entry is keyed by the requested file name, with selectTime as its value.
            savePlaybackPosition(playFileName, selectTime);
            PlaybackState.filePlayer.release();
            PlaybackState.filePlayer = null;
        }

        // A missing file only shows a toast; mediaPlaying and the players keep their state apart
        // from the releases above.
        if (playFile.exists()) {
            try {
                playingFilePath = playFile.getPath();
                // selectTime is in the same units as MediaPlayer.getCurrentPosition, which the
                // pause handler stores; an exception from this call or from starting the thread is
                // reported as a toast.
                PlayerManager.playFile(appContext, playFile.getPath(), selectTime);

                // The polling thread keeps the seek bar in step with the file player until
                // mediaPlaying turns false.
                new PodcastActivity.FilePlayerThread().start();
                // This flag keeps FilePlayerThread's loop running; pause, a seek-bar drag and the
                // end-of-track branch clear it.
                PlaybackState.mediaPlaying = true;
            } catch (Exception e) {
                AppUtils.showToast(this, getString(R.string.message_error_player_no_file));
                Log.d("Play", "Download file playing exception");
                e.printStackTrace();
            }
        } else {
            AppUtils.showToast(this, getString(R.string.message_error_player_play_fail));
            Log.d("Play", "Download file playing fail");
        }
    }

    /*
     * 플레이어를 시작한다.
     */
    public void startPlayback(MediaPlayer player) {
        // Called from both seek-bar stop handlers with the player they just resumed; there
        // mediaPlaying is already true, so only the seek, start and thread launch below take
        // effect.
        try {
            // When mediaPlaying is false, a fresh player
            // is built from playingFilePath.
            if (!PlaybackState.mediaPlaying) {
                PlaybackState.mediaPlaying = true;
                player = new MediaPlayer();
                player.setDataSource(playingFilePath);
                player.prepareAsync();
            }

            // The bar's progress is the target position, on the same scale the polling threads
            // write into it from getCurrentPosition.
            int progress = PlaybackState.seekBar.getProgress();
            Log.d("playSeekBarChange", "progress=" + progress);
            player.seekTo(progress);
            player.setLooping(false);
            player.start();

            // MediaPlayer keeps Object's identity equals, so a thread starts only for the exact
            // instance held in PlaybackState.filePlayer or previewPlayer; a player created just
            // above matches neither.
            if (player.equals(PlaybackState.filePlayer)) {
                new PodcastActivity.FilePlayerThread().start();
            }

            if (player.equals(PlaybackState.previewPlayer)) {
                new PodcastActivity.StreamPlayerThread().start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * 파일 실행 시 SeekBnar를 바인딩한다.
     */
    public void bindFilePlayerSeekBar() {
        // Both bind methods attach to the same seek bar view, so whichever ran last decides which
        // player the bar controls.
        PlaybackState.seekBar = ((SeekBar) findViewById(R.id.sb_file_player));

        PlaybackState.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                try {
                    // The flag is set before the thread starts so that its polling loop does not
                    // exit at once.
                    PlaybackState.mediaPlaying = true;

                    // Releasing the thumb seeks the file player to the chosen point and resumes
                    // it; the catch blocks absorb a null filePlayer or a player not in a playable
                    // state.
                    int progress = PlaybackState.seekBar.getProgress();
                    PlaybackState.filePlayer.seekTo(progress);
                    PlaybackState.filePlayer.start();

                    new FilePlayerThread().start();

                    playerPlayButton.setVisibility(View.INVISIBLE);
                    pauseButton.setVisibility(View.VISIBLE);
                    startPlayback(PlaybackState.filePlayer);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Log.d("onStartTrackingTouch", "Pause");
                // Clearing mediaPlaying ends any polling loop so it stops moving the bar while the
                // user drags.
                PlaybackState.mediaPlaying = false;
                PlaybackState.filePlayer.pause();
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // User drags and the polling threads' setProgress calls both arrive here. Below
                // the maximum only the time label changes; reaching it counts as the end of the
                // track. For example, with a max of 180000, progress 179999 shows the formatted
                // time and 180000 stops the file player and ends polling.
                if (progress < seekBar.getMax()) {
                    PlaybackState.seekBar.setProgress(progress);
                    playerTimeText.setText(AppUtils.formatDuration(progress));
                } else {
                    PlaybackState.mediaPlaying = false;
                    PlaybackState.filePlayer.stop();
                }

            }
        });
    }

    /*
     * 피드 Adapter를 초기화한다.
     */
    public void bindFeedAdapter(ArrayList<DownloadItem> dataList) {
        // Called from FeedLoadTask.doInBackground; onPostExecute builds a second adapter from the
        // same list, and that second one is the one attached to the view.
        feedAdapter = new DownloadFeedAdapter(appContext, R.layout.item_feed, dataList);
    }

    /*
     * 피드 실행 시 SeekBnar를 바인딩한다.
     */
    public void bindStreamSeekBar() {
        // Same bar as the file version, but these listeners drive previewPlayer and start
        // StreamPlayerThread.
        PlaybackState.seekBar = ((SeekBar) findViewById(R.id.sb_file_player));

        PlaybackState.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                try {
                    PlaybackState.mediaPlaying = true;

                    int progress = PlaybackState.seekBar.getProgress();
                    PlaybackState.previewPlayer.seekTo(progress);
                    PlaybackState.previewPlayer.start();

                    new PodcastActivity.StreamPlayerThread().start();

                    playerPlayButton.setVisibility(View.INVISIBLE);
                    pauseButton.setVisibility(View.VISIBLE);
                    startPlayback(PlaybackState.previewPlayer);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Log.d("onStartTrackingTouch", "Pause");
                PlaybackState.mediaPlaying = false;

                // Pause is wrapped here, so a missing preview player during a drag only prints a
                // trace.
                try {
                    PlaybackState.previewPlayer.pause();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // At the maximum the preview player is paused rather than stopped; a paused
                // MediaPlayer can be started again without being prepared.
                if (progress < seekBar.getMax()) {
                    PlaybackState.seekBar.setProgress(progress);
                    playerTimeText.setText(AppUtils.formatDuration(progress));
                } else {
                    PlaybackState.mediaPlaying = false;
                    PlaybackState.previewPlayer.pause();
                }

            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_podcast);

        // appContext is set first so the adapters, toasts, dialogs and permission requests built
        // later use this activity.
        appContext = this;
        ArrayList<DownloadItem> dataList = new ArrayList<DownloadItem>();

        //view 요소 초기화
        initViews();

        // 데이터베이스 연걀
        openDatabase();

        //Rss 로더를 생성한다.
        FeedRepository.loader = new FeedLoader();
        // reloadFeed runs before the views below are looked up; its null check on listView keeps
        // this order from failing, and the feed is attached when FeedLoadTask finishes.
        reloadFeed();

        playerLayout = (RelativeLayout) findViewById(R.id.layout_player);
        listView = (ListView) findViewById(R.id.lst_podcast_item);

        noListText = (TextView) findViewById(R.id.tv_title_no_list);
        playerTimeText = (TextView) findViewById(R.id.tv_player_time);

        Button podcastButton = (Button) findViewById(R.id.btn_tab_podcast);   //파드캐스트 탭 버튼
        Button downloadButton = (Button) findViewById(R.id.btn_tab_download);  //다운로드 탭 버튼
        playerPlayButton = (Button) findViewById(R.id.btn_file_player_play);       //재생버튼
        pauseButton = (Button) findViewById(R.id.btn_file_player_pause);      //일시멈춤버튼
        playerVolumePlusButton = (Button) findViewById(R.id.btn_file_player_volume_plus);  //볼륨조절버튼
        playerVolumeMinusButton = (Button) findViewById(R.id.btn_file_player_volume_minus);//볼륨조절버튼

        //Adapter - OnItemcilck 설정
        listView.setOnItemClickListener(this);

        //탭 버튼 클릭이벤트 설정
        downloadButton.setOnClickListener(this);
        podcastButton.setOnClickListener(this);

        //재생화면 버튼 클릭이벤트 설정
        playerPlayButton.setOnClickListener(this);     //재생버튼
        pauseButton.setOnClickListener(this);     //일시멈춤버튼
        playerVolumePlusButton.setOnClickListener(this);     //볼륨조절버튼
        playerVolumeMinusButton.setOnClickListener(this);    //볼륨조절버튼


        // 백그라운드로 이동된 경우 플레이바를 동기화한다.
        if (PlaybackState.mediaPlaying) {
            // This default stays only when no live player is found below; otherwise it is replaced
            // by the saved position.
            playerTimeText.setText(getString(R.string.player_timer_default));
            PlaybackState.pendingPosition = queryPosition(PlaybackState.currentFileName);
            boolean isPlayerAlive = false;
            int maxProgress = 0;

            // A preview player that exists but is not playing is cleared from the shared state, so
            // only a playing player stays referenced after recreation.
            if (PlaybackState.previewPlayer != null && PlaybackState.previewPlayer.isPlaying()) {
                //피드 플레이어 바인딩
                bindStreamSeekBar();
                maxProgress = PlaybackState.previewPlayer.getDuration();
                isPlayerAlive = true;
            } else {
                PlaybackState.previewPlayer = null;
            }

            // The file player is checked second, so if both players are playing the bar ends up
            // bound to the file player and takes its duration.
            if (PlaybackState.filePlayer != null && PlaybackState.filePlayer.isPlaying()) {
                //파일 플레이어 바인딩
                bindFilePlayerSeekBar();
                maxProgress = PlaybackState.filePlayer.getDuration();
                isPlayerAlive = true;
            } else {
                PlaybackState.filePlayer = null;
            }

            // With no live player nothing in the view is changed here, although mediaPlaying stays
            // true.
            if (isPlayerAlive) {
                //플레이 바 동기화
                PlaybackState.seekBar.setMax(maxProgress);
                //pendingPosition 갱신
                PlaybackState.seekBar.setProgress(PlaybackState.pendingPosition);
                playerTimeText.setText(AppUtils.formatDuration(PlaybackState.pendingPosition));

                //재생/일시멈춤 버튼 동기화
                playerPlayButton.setVisibility(View.INVISIBLE);
                pauseButton.setVisibility(View.VISIBLE);

                //요소행동조정 설정
                playerLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long arg3) {
        // onItemClick handles taps on a whole row; the row buttons are also wired to onClick,
        // which handles taps on the buttons themselves.
        Log.d("position", "position=" + position);
        // The URL is read from the tapped list's own item, whatever tab is active.
        String feedDownloadUrl = ((DownloadItem) adapter.getItemAtPosition(position)).getUrl();
        Log.d("podcast", "feedDownUrl=" + feedDownloadUrl);

        View contentView;

        try {
            // Any failure to treat the item as a View is caught and leaves contentView null, which
            // skips all handling below.
            contentView = (View) adapter.getItemAtPosition(position);
        } catch (Exception e) {
            e.printStackTrace();
            contentView = null;
        }

        if (contentView != null) {
            if (currentTab == 0) {
                View downloadButton = contentView.findViewById(R.id.btn_feed_download);
                View streamingButton = contentView.findViewById(R.id.btn_feed_play);
                // checkNetworkState refreshes the inherited networkState string; only the values
                // "W" and "M" allow the download or stream actions.
                checkNetworkState(PodcastActivity.this);

                if (networkState.equals("W") || networkState.equals("M")) {
                    if (view.getId() == downloadButton.getId()) {
                        long memorySize = StorageUtil.getAvailableBytes();
                        Log.d("available", "memorySize=" + memorySize);

                        // Downloads need more than 1073741824 bytes (1 GiB) free; for example, 900
                        // MB free shows the memory-size toast and starts nothing.
                        if (memorySize > 1073741824L) {
                            Log.d("download", "Downloading");

                            String fileName = feedDownloadUrl.substring(feedDownloadUrl.lastIndexOf("/"));
                            PlaybackState.currentFileName = fileName;
                            HashMap<String, String> param = new HashMap<String, String>();
                            param.put("feedDownloadUrl", feedDownloadUrl);
                            param.put("downloadFileName", PlaybackState.currentFileName);

                            // This path shows no new progress dialog before the task starts,
                            // unlike the download button in onClick.
                            new PodcastActivity.FeedDownloadTask().execute(param);
                        } else {
                            AppUtils.showToast(appContext, getString(R.string.app_msg_error_memory_size));
                        }
                    } else if (view.getId() == streamingButton.getId()) {
                        Log.d("streaming", "Streaming");
                        // Streaming here starts from the beginning; no saved position is read on
                        // this path.
                        PlayerManager.playPodcast(feedDownloadUrl);
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Row buttons carry their DownloadItem as the view tag; a view without a tag gives a null
        // item and an empty fileName.
        DownloadItem item = (DownloadItem) view.getTag();
        // Slashes become dashes so the name stays one path segment; for example "Ep 1/2" becomes
        // "Ep 1-2".
        String fileName = (item != null) ? item.getFileName().replace("/", "-") : "";
        Intent intent = null;

        // Feed item names get ".mp3" so they match downloaded file names; for example a feed name
        // "ep1" becomes "ep1.mp3", while downloaded items already end in .mp3 after their prefix
        // was stripped.
        if (item != null && currentTab == 0) {
            fileName += ".mp3";
        }

        switch (view.getId()) {
            case R.id.btn_feed_download:          //다운로드 버튼 클릭
                Log.d("Feed Download", "Download");

                checkNetworkState(PodcastActivity.this);

                if (networkState.equals("W") || networkState.equals("M")) {
                    Log.d("download", "Downloading Click");

                    if (item != null) {
                        long memorySize = StorageUtil.getAvailableBytes();
                        Log.d("available", "memorySize=" + memorySize);

                        // Same free-space rule as in onItemClick: more than 1073741824 bytes must
                        // be available.
                        if (memorySize > 1073741824L) {
                            //다운로드
                            Log.d("Index", "Index=" + item.getIndex());
                            Log.d("URL", "Download Url=" + item.getUrl());
                            String feedDownloadUrl = item.getUrl();
                            feedDownloadUrl.lastIndexOf("/");
                            // Here the download is named after the item's name plus .mp3, not
                            // after the URL as in onItemClick.
                            PlaybackState.currentFileName = fileName;

                            HashMap<String, String> param = new HashMap<String, String>();
                            param.put("feedDownloadUrl", feedDownloadUrl);
                            param.put("downloadFileName", PlaybackState.currentFileName);

                            // This dialog is closed by FeedDownloadTask.onPostExecute.
                            PlaybackState.progressDialog = ProgressDialog.show(this, "", getString(R.string.app_msg_loading_download), true);
                            new PodcastActivity.FeedDownloadTask().execute(param);
                        } else {
                            AppUtils.showToast(appContext, getString(R.string.app_msg_error_memory_size));
                        }
                    }
                } else {
                    Log.d("Download", "Stop");
                }

                break;

            case R.id.btn_feed_play:           //플레이 버튼 클릭
                Log.d("Feed play", "Play");

                // The label, bar and player area are reset before any player starts; the branches
                // below then pick the source.
                playerTimeText.setText("00:00:00");
                PlaybackState.seekBar = ((SeekBar) findViewById(R.id.sb_file_player));
                playerLayout.setVisibility(View.VISIBLE);

                //재생/일시멈춤 버튼 동기화
                playerPlayButton.setVisibility(View.INVISIBLE);
                pauseButton.setVisibility(View.VISIBLE);
                // If nothing is marked playing, the item simply starts; otherwise the active
                // players are stopped or released first and then the new item starts.
                if (!PlaybackState.mediaPlaying) {
                    if (currentTab == 0) {
                        //피드 실행
                        bindStreamSeekBar();
                        checkNetworkState(PodcastActivity.this);
                        // This lookup still uses the previous currentFileName; it is repeated
                        // below once the new name has been stored.
                        PlaybackState.pendingPosition = queryPosition(PlaybackState.currentFileName);

                        if (item != null) {
                            PlaybackState.currentFileName = fileName;
                            // A missing or negative saved position is clamped to 0 so playback
                            // starts from the top.
                            if (null == PlaybackState.pendingPosition || PlaybackState.pendingPosition < 0) {
                                PlaybackState.pendingPosition = 0;
                            }

                            // A local copy in the download directory is preferred. The item is
                            // streamed only when no such file exists.
                            File playFile = new File(PlaybackState.getDownloadDirPath(), "CALDEMEX_" + PlaybackState.currentFileName);
                            Log.d("Play File", "PlayFilePath = " + playFile.getPath());

                            if (playFile.exists()) {
                                try {
                                    bindFilePlayerSeekBar();
                                    PlaybackState.pendingPosition = queryPosition(PlaybackState.currentFileName);
                                    Log.d("filePlayer", "selectTime=" + PlaybackState.pendingPosition);
                                    if (null == PlaybackState.pendingPosition || PlaybackState.pendingPosition < 0) {
                                        PlaybackState.pendingPosition = 0;
                                    }
                                    playDownloadedFile(PlaybackState.currentFileName, PlaybackState.pendingPosition);
                                    // selectedIndex records which source started: 1 for a local
                                    // file here, 0 for streaming below.
                                    PlaybackState.selectedIndex = 1;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                PlaybackState.selectedIndex = 0;

                                Log.d("feedUrl", "feedUrl");

                                if (networkState.equals("W") || networkState.equals("M")) {
                                    Log.d("Play", "Streaming Click");
                                    // mediaPlaying is set before the stream starts so
                                    // StreamPlayerThread's loop runs.
                                    PlaybackState.mediaPlaying = true;

                                    String feedDownloadUrl = item.getUrl();

                                    PlaybackState.pendingPosition = queryPosition(PlaybackState.currentFileName);

                                    // A positive saved position resumes there: playPodcastAt
                                    // receives it and the preview player and bar are moved to it
                                    // as well; zero or no saved value starts from the beginning.
                                    if (PlaybackState.pendingPosition != null && PlaybackState.pendingPosition > 0) {
                                        PlayerManager.playPodcastAt(feedDownloadUrl, PlaybackState.pendingPosition);
                                        PlaybackState.previewPlayer.seekTo(PlaybackState.pendingPosition);
                                        PlaybackState.seekBar.setProgress(PlaybackState.pendingPosition);
                                    } else {
                                        PlayerManager.playPodcast(feedDownloadUrl);
                                    }

                                    new PodcastActivity.StreamPlayerThread().start();
                                } else {
                                    Log.d("Streaming", "Stop");
                                }
                            }
                        }
                    } else if (currentTab == 1) {
                        // In the downloads tab the item's name already ends in .mp3, so it is used
                        // as it is to find the file and its saved position.
                        bindFilePlayerSeekBar();
                        PlaybackState.currentFileName = fileName;
                        PlaybackState.pendingPosition = queryPosition(PlaybackState.currentFileName);
                        Log.d("filePlayer", "selectTime=" + PlaybackState.pendingPosition);
                        if (null == PlaybackState.pendingPosition || PlaybackState.pendingPosition < 0) {
                            PlaybackState.pendingPosition = 0;
                        }
                        playDownloadedFile(PlaybackState.currentFileName, PlaybackState.pendingPosition);
                    }
                } else {
                    // In this branch each active player saves an entry for the new name with value
                    // 0 before it is released or stopped.
                    if (currentTab == 0) {
                        //피드 실행
                        if (PlaybackState.mediaPlaying) {
                            // In the feed tab a player is only released or stopped when it is
                            // actually playing.
                            if (PlaybackState.filePlayer != null && PlaybackState.filePlayer.isPlaying()) {
                                savePlaybackPosition(fileName, 0);
                                PlaybackState.filePlayer.release();
                                PlaybackState.filePlayer = null;
                            }

                            if (PlaybackState.previewPlayer != null && PlaybackState.previewPlayer.isPlaying()) {
                                savePlaybackPosition(fileName, 0);
                                PlaybackState.previewPlayer.release();
                                PlaybackState.previewPlayer = null;
                            }

                            if (PlaybackState.streamingPlayer != null && PlaybackState.streamingPlayer.isPlaying()) {
                                savePlaybackPosition(fileName, 0);
                                PlaybackState.streamingPlayer.stop();
                            }
                        }

                        PlaybackState.selectedIndex = 0;
                        bindStreamSeekBar();
                        // Precondition: the tapped view carries its DownloadItem tag, since item
                        // is used here without a null check.
                        String feedDownloadUrl = item.getUrl();
                        Log.d("feedUrl", "feedUrl=" + feedDownloadUrl);

                        Log.d("Play", "Streaming Click");

                        // In this branch the feed always streams, even if a downloaded copy
                        // exists; only the not-playing branch above checks for a local file.
                        int playerPosition = queryPosition(fileName);
                        if (playerPosition < 0) {
                            playerPosition = 0;
                        }

                        Log.d("getPosition", "playerPosition=" + playerPosition);
                        // The clamped saved position is passed to the player and also shown as the
                        // start time in the label.
                        PlayerManager.playPodcastAt(feedDownloadUrl, playerPosition);
                        PlaybackState.currentFileName = fileName;
                        PlaybackState.pendingPosition = playerPosition;
                        playerTimeText.setText(AppUtils.formatDuration(PlaybackState.pendingPosition));
                        new PodcastActivity.StreamPlayerThread().start();
                        PlaybackState.mediaPlaying = true;
                    } else if (currentTab == 1) {
                        // In the downloads tab every existing player is stopped or released
                        // whether or not it is playing, as long as mediaPlaying is true.
                        if (PlaybackState.mediaPlaying && PlaybackState.streamingPlayer != null) {
                            savePlaybackPosition(fileName, 0);
                            PlaybackState.streamingPlayer.stop();
                        }

                        if (PlaybackState.mediaPlaying && PlaybackState.previewPlayer != null) {
                            savePlaybackPosition(fileName, 0);
                            PlaybackState.previewPlayer.release();
                            PlaybackState.previewPlayer = null;
                        }

                        if (PlaybackState.mediaPlaying && PlaybackState.filePlayer != null) {
                            savePlaybackPosition(fileName, 0);
                            PlaybackState.filePlayer.release();
                            PlaybackState.filePlayer = null;
                        }

                        PlaybackState.selectedIndex = 0;
                        bindFilePlayerSeekBar();
                        PlaybackState.currentFileName = fileName;
                        PlaybackState.pendingPosition = queryPosition(PlaybackState.currentFileName);
                        Log.d("filePlayer", "selectTime=" + PlaybackState.pendingPosition);
                        if (null == PlaybackState.pendingPosition || PlaybackState.pendingPosition < 0) {
                            PlaybackState.pendingPosition = 0;
                        }

                        playDownloadedFile(PlaybackState.currentFileName, PlaybackState.pendingPosition);
                    }
                }

                break;

            case R.id.btn_feed_file_delete:      //삭제 버튼 클릭
                // Precondition: only row views carry a tag, so item is non-null here. The path
                // goes into a field because the dialog's handler runs later.
                deleteFilePath = item.getFilePath();
                String downFileName = (item.getFileName() != null) ? item.getFileName() : "";
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(appContext);
                // The bare file name is formatted into the confirmation text resource.
                alertDialog.setMessage(getString(R.string.confirm_delete_download_file, downFileName))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.confirm_yes), new DialogInterface.OnClickListener() {
                            // After a deletion the downloads list is rebuilt from disk, so the
                            // removed file drops out of the list.
                            public void onClick(DialogInterface dialog, int id) {
                                File deleteFile = new File(deleteFilePath);

                                if (deleteFile.exists()) {
                                    Log.d("Feed delete", "Downloaded file exists");
                                    deleteFile.delete();
                                    reloadDownloads();
                                } else {
                                    Log.d("Feed delete", "Downloaded file not exists");
                                }
                            }
                        })
                        .setNegativeButton(getString(R.string.confirm_no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                //Do Nothing
                            }
                        });

                AlertDialog alert = alertDialog.create();
                alert.show();
                break;

            case R.id.btn_file_player_play:      //메인화면의 플레이어 play 클릭
                Log.d("Player", "Play");

                // Pressing play while already marked playing does nothing.
                if (!PlaybackState.mediaPlaying) {
                    playerPlayButton.setVisibility(View.INVISIBLE);
                    pauseButton.setVisibility(View.VISIBLE);

                    PlaybackState.pendingPosition = queryPosition(PlaybackState.currentFileName);
                    if (PlaybackState.pendingPosition == null || PlaybackState.pendingPosition < 0) {
                        PlaybackState.pendingPosition = 0;
                    }

                    startPlaybackAt(PlaybackState.currentFileName, 1);
                    // Players are resumed in a fixed order: the streaming player first, then the stream
                    // player, then the file player. The file player is restarted from the saved
                    // position rather than resumed.
                    if (PlaybackState.streamingPlayer != null) {
                        bindStreamSeekBar();
                        PlaybackState.streamingPlayer.start();
                    } else if (PlaybackState.previewPlayer != null) {
                        bindStreamSeekBar();
                        PlaybackState.previewPlayer.start();
                    } else if (PlaybackState.filePlayer != null) {
                        bindFilePlayerSeekBar();
                        // playDownloadedFile reuses the existing file player when the name matches
                        // and plays from pendingPosition.
                        playDownloadedFile(PlaybackState.currentFileName, PlaybackState.pendingPosition);
                    }

                    PlaybackState.mediaPlaying = true;
                }

                break;

            case R.id.btn_file_player_pause:      //메인화면의 플레이어 멈춤 클릭
                Log.d("Player", "Pause");
                if (PlaybackState.mediaPlaying) {
                    try {
                        // The notification and its channel are removed and the service stopped
                        // before pausing; errors here are printed and do not block the pause.
                        // deleteNotificationChannel exists only from Android O (API 26), hence the
                        // version check.
                        PlaybackState.notificationManager.cancel(PlaybackState.notificationId);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            PlaybackState.notificationManager.deleteNotificationChannel("caldemex_korean_channel_id");
                        }

                        appContext.stopService(ServiceClass.buildServiceIntent());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    playerPlayButton.setVisibility(View.VISIBLE);
                    pauseButton.setVisibility(View.INVISIBLE);

                    // Only one player is paused: the streaming player if present, otherwise the
                    // preview player, otherwise the file player.
                    if (PlaybackState.streamingPlayer != null) {
                        PlaybackState.mediaPlaying = false;
                        playerLayout.setVisibility(View.GONE);
                        // The position is read before pausing so the stored value is where
                        // listening stopped.
                        playPosition = PlaybackState.streamingPlayer == null ? 0 : PlaybackState.streamingPlayer.getCurrentPosition();
                        PlaybackState.streamingPlayer.pause();

                        // The lookup picks insert or update: a null or negative saved value
                        // inserts a new row, otherwise the row is updated. For example, pausing a
                        // new file at 95000 inserts 95000; pausing it again at 120000 updates the
                        // row to 120000.
                        PlaybackState.pendingPosition = queryPosition(PlaybackState.currentFileName);
                        if (PlaybackState.pendingPosition == null || PlaybackState.pendingPosition < 0) {
                            PlaybackState.pendingPosition = 0;
                            insertPosition(PlaybackState.currentFileName, playPosition);
                        } else {
                            updatePosition(PlaybackState.currentFileName, playPosition);
                        }

                        // pendingPosition ends up as the live position, so a later play starts
                        // from it.
                        PlaybackState.pendingPosition = playPosition;
                    } else if (PlaybackState.previewPlayer != null) {
                        PlaybackState.mediaPlaying = false;
                        playerLayout.setVisibility(View.GONE);
                        playPosition = PlaybackState.previewPlayer == null ? 0 : PlaybackState.previewPlayer.getCurrentPosition();
                        PlaybackState.previewPlayer.pause();

                        PlaybackState.pendingPosition = queryPosition(PlaybackState.currentFileName);
                        if (PlaybackState.pendingPosition == null || PlaybackState.pendingPosition < 0) {
                            PlaybackState.pendingPosition = 0;
                            insertPosition(PlaybackState.currentFileName, playPosition);
                        } else {
                            updatePosition(PlaybackState.currentFileName, playPosition);
                        }

                        PlaybackState.pendingPosition = playPosition;
                    } else {
                        // 실행중인 플레이어가 없으면 상태를 바꾸지 않는다.
                        if (PlaybackState.filePlayer == null) {
                            // Breaking out here also skips the selectedIndex reset below.
                            break;
                        }

                        PlaybackState.mediaPlaying = false;
                        playerLayout.setVisibility(View.GONE);
                        playPosition = PlaybackState.filePlayer == null ? 0 : PlaybackState.filePlayer.getCurrentPosition();
                        PlaybackState.filePlayer.pause();

                        PlaybackState.pendingPosition = queryPosition(PlaybackState.currentFileName);
                        if (PlaybackState.pendingPosition == null || PlaybackState.pendingPosition < 0) {
                            PlaybackState.pendingPosition = 0;
                            insertPosition(PlaybackState.currentFileName, playPosition);
                        } else {
                            updatePosition(PlaybackState.currentFileName, playPosition);
                        }

                        PlaybackState.pendingPosition = playPosition;
                    }

                    // selectedIndex returns to 0 after every pause that reached a player.
                    PlaybackState.selectedIndex = 0;
                }

                break;

            case R.id.btn_file_player_volume_minus:  //메인화면의 플레이어 볼륨조절(-) 클릭
                Log.d("Volume down", "Minus");
                // Volume changes are delegated to the inherited helpers; no playback state changes
                // here.
                lowerVolume(PodcastActivity.this);
                break;

            case R.id.btn_file_player_volume_plus:  //메인화면의 플레이어 볼륨조절(+) 클릭
                Log.d("Volume up", "Plus");
                raiseVolume(PodcastActivity.this);
                break;

            case R.id.btn_tab_download:          //다운로드 탭 클릭
                // A selectedIndex of -1 leaves the player area as it is; otherwise the area is
                // shown only when something is marked playing with a preview or file player, and a
                // streaming player alone does not count.
                if (PlaybackState.selectedIndex != -1) {
                    if ((PlaybackState.mediaPlaying && PlaybackState.previewPlayer != null) ||
                            (PlaybackState.mediaPlaying && PlaybackState.filePlayer != null))
                        playerLayout.setVisibility(View.VISIBLE);
                    else
                        playerLayout.setVisibility(View.GONE);
                }

                // currentTab is switched before the reload so taps on the new rows follow the
                // download-tab rules.
                currentTab = 1;

                reloadDownloads();
                break;

            case R.id.btn_tab_podcast:          //파드캐스트 탭 클릭
                if (PlaybackState.selectedIndex != -1) {
                    if ((PlaybackState.mediaPlaying && PlaybackState.previewPlayer != null) ||
                            (PlaybackState.mediaPlaying && PlaybackState.filePlayer != null))
                        playerLayout.setVisibility(View.VISIBLE);
                    else
                        playerLayout.setVisibility(View.GONE);
                }

                // Switching back to the feed reloads it from the server each time.
                currentTab = 0;
                reloadFeed();
                break;

            default:
                // Any other view id is mapped to an Intent by the inherited resolveClickIntent; a
                // non-null result is opened below.
                intent = resolveClickIntent(view);
                break;
        }

        if (null != intent) {
            // FLAG_ACTIVITY_CLEAR_TOP reuses an instance of the target already on the back stack
            // and closes the activities above it; overridePendingTransition(0, 0) turns off the
            // switch animation.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(0, 0);
        }
    }

    /**
     * 키보드 이벤트 listener
     */
    @Override
    public boolean onKeyDown(int keycode, KeyEvent event) {
        // Key handling is delegated to the inherited handleBackKey, whose result decides whether
        // the event is consumed.
        return handleBackKey(keycode, event);
    }

    /*
     * 다운로드 작업을 위한 AsyncTask
     */
    public class FeedDownloadTask extends AsyncTask<HashMap<String, String>, Void, String> {
        /**
         * True only when this task actually started a download; onPostExecute uses it to decide
         * whether to show the toast.
         */
        boolean downloadSync = false;

        @Override
        protected void onPreExecute() {
            Log.d("FeedDownload", "---- onPreExecute start ----");
            Log.d("FeedDownload", "---- onPreExecute end ----");
        }

        @Override
        protected String doInBackground(HashMap<String, String>... params) {

            Log.d("FeedDownload", "---- doInBackground start ----");

            try {
                // Only the first map is read; both callers pass exactly one, with the keys
                // feedDownloadUrl and downloadFileName.
                HashMap<String, String> param = params[0];
                String feedDownloadUrl = param.get("feedDownloadUrl");    //Download URL
                // The file name is written to the shared currentFileName again on the worker
                // thread. It is the same value the caller stored there.
                PlaybackState.currentFileName = param.get("downloadFileName");       //다운로드 Title

                Log.d("FeedDownload", "권한 확인 1");

                try {
                    Log.d("FeedDownload", "권한 확인 2 start");
                    // SDK 23부터는 권한 지정을 다시 확인하도록 되어 있다.
                    int currentapiVersion = android.os.Build.VERSION.SDK_INT;
                    // From Android 6.0 (M) on, permissions are checked at runtime; if any of the
                    // four is missing, a request with code 1000 is sent and no download starts in
                    // this run.
                    if (currentapiVersion >= android.os.Build.VERSION_CODES.M) {
                        //다운로드 기능이 필요한 경우 권한을 조사한다.
                        int readExt = ContextCompat.checkSelfPermission(appContext, Manifest.permission.READ_EXTERNAL_STORAGE);
                        List<String> lackPermissions = new ArrayList<String>();

                        // 다운로드, 네트워크 연결여부 조사에 필요한 권한을 추가한다.
                        if (readExt != PackageManager.PERMISSION_GRANTED) {
                            Log.d("FeedDownload", "권한 확인 2-1");
                            lackPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                        }

                        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            Log.d("FeedDownload", "권한 확인 2-2");
                            lackPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        }

                        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
                            Log.d("FeedDownload", "권한 확인 2-3");
                            lackPermissions.add(Manifest.permission.INTERNET);
                        }

                        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
                            Log.d("FeedDownload", "권한 확인 2-4");
                            lackPermissions.add(Manifest.permission.ACCESS_NETWORK_STATE);
                        }

                        if (lackPermissions.size() <= 0) {
                            downloadSync = true;
                            // DownloadHelper.startDownload receives null as its second argument
                            // and the shared file name as its third.
                            DownloadHelper.startDownload(feedDownloadUrl, null, PlaybackState.currentFileName);
                            Log.d("Download", "Feed Download (Android version >= M) End");
                        } else {
                            String[] deniedPermissions = lackPermissions.toArray(new String[lackPermissions.size()]);
                            ActivityCompat.requestPermissions((Activity) appContext, deniedPermissions, 1000);
                        }

                        Log.d("FeedDownload", "권한 확인 2 size end");
                    } else {
                        downloadSync = true;
                        DownloadHelper.startDownload(feedDownloadUrl, null, PlaybackState.currentFileName);
                        Log.d("Download", "Feed Download (Android version < M) End");
                    }

                    Log.d("FeedDownload", "권한 확인 2 end");
                } catch (Exception e) {
                    // A failure in this inner block sets the result to -1, so onPostExecute skips
                    // the feed reload and then resets it to 0.
                    PlaybackState.downloadResult = -1;
                    e.printStackTrace();
                }
            } catch (Exception e) {
                Log.d("PodcastDownload", "error cause=" + e.getLocalizedMessage());
                e.printStackTrace();
            }

            Log.d("FeedDownload", "---- doInBackground end ----");
            // The returned string is not used; onPostExecute reads downloadSync and
            // PlaybackState.downloadResult instead.
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            // onPostExecute runs on the UI thread after doInBackground, so closing the dialog and
            // showing a toast are done here.
            PlaybackState.progressDialog.dismiss();

            if (downloadSync) {
                //down load file complete toast
                Toast.makeText(appContext.getApplicationContext(), R.string.app_msg_loading_download, Toast.LENGTH_SHORT).show();
            }

            // Only a positive downloadResult triggers a feed reload; the value is reset to 0 so
            // the next task starts from a neutral state.
            if (PlaybackState.downloadResult > 0) {
                reloadFeed();
            }

            //정적변수 초기화
            PlaybackState.downloadResult = 0;
        }
    }

    /*
     * 피드내용을 초기화 하기 위한 AsyncTask
     */
    public class FeedLoadTask extends AsyncTask<Void, Void, ArrayList<DownloadItem>> {
        @Override
        protected ArrayList<DownloadItem> doInBackground(Void... voids) {
            // doInBackground runs off the UI thread, so fetching the feed does not block the
            // screen.
            ArrayList<DownloadItem> feedList = FeedRepository.loadItems();    //피드Task를 실행한다.

            bindFeedAdapter(feedList);              //피드 Adapter를 데이터 소스로 초기화한다.

            return feedList;
        }

        @Override
        public void onPostExecute(ArrayList<DownloadItem> feedList) {
            try {
                // A null list throws here and is caught by the outer handler, which shows the
                // play-fail toast; the dialog is still closed afterwards.
                if (feedList.size() > 0) {
                    try {
                        feedAdapter = new DownloadFeedAdapter(appContext, R.layout.item_feed, feedList);
                        listView.setAdapter(feedAdapter);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The no-list text is emptied as well as hidden, so it shows nothing if it is
                    // made visible again later.
                    noListText.setText("");
                    noListText.setVisibility(View.INVISIBLE);
                    listView.setVisibility(View.VISIBLE);
                } else {
                    noListText.setText(getString(R.string.message_no_list));
                    noListText.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.INVISIBLE);
                }
            } catch (Exception e) {
                AppUtils.showToast(appContext, getString(R.string.message_error_player_play_fail));
                e.printStackTrace();
            }

            // Closed outside the try, so the loading dialog from reloadFeed goes away on every
            // path.
            PlaybackState.progressDialog.dismiss();
        }
    }

    /*
     * 파일 재생을 위한 쓰레드
     */
    class FilePlayerThread extends Thread {
        @Override
        public void run() {
            try {
                Log.d("FilePlayerThread", "isPlaying=" + PlaybackState.mediaPlaying);

                // startPlaybackAt runs on this worker thread, before polling begins.
                startPlaybackAt(PlaybackState.currentFileName, 1);

                // Polls without pause until mediaPlaying is cleared by pause, a seek-bar drag or
                // the end-of-track branch; a null file player keeps the loop running without
                // moving the bar.
                while (PlaybackState.mediaPlaying) {
                    if (PlaybackState.filePlayer != null) {
                        //자동으로 플레이된 시간만큼 플레이바를 동기화 시킨다.
                        if (PlaybackState.seekBar != null) {
                            // Each pass copies the player's position into the bar, which feeds
                            // onProgressChanged and so the time label and the end-of-track check.
                            int playPosition = PlaybackState.filePlayer.getCurrentPosition();
                            PlaybackState.seekBar.setProgress(playPosition);
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception ends the thread and shows the play-fail toast.
                AppUtils.showToast(appContext, getString(R.string.message_error_player_play_fail));
                e.printStackTrace();
            }
        }
    }

    /*
     * 피드스트림을 위한 쓰레드
     */
    class StreamPlayerThread extends Thread {
        @Override
        public void run() {
            try {
                Log.d("FilePlayerThread", "isPlaying=" + PlaybackState.mediaPlaying);

                // Same start-up step as FilePlayerThread, done before the loop below.
                startPlaybackAt(PlaybackState.currentFileName, 1);

                // The loop ends only when mediaPlaying is cleared. A null stream player
                // keeps it spinning without updating the bar.
                while (PlaybackState.mediaPlaying) {
                    if (PlaybackState.previewPlayer != null) {
                        //자동으로 플레이된 시간만큼 플레이바를 동기화 시킨다.
                        if (PlaybackState.seekBar != null) {
                            // The preview player's position drives the bar as in FilePlayerThread;
                            // this loop never reads the streaming player.
                            int playPosition = PlaybackState.previewPlayer.getCurrentPosition();
                            PlaybackState.seekBar.setProgress(playPosition);
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception ends the thread and shows the play-fail toast.
                AppUtils.showToast(appContext, getString(R.string.message_error_player_play_fail));
                e.printStackTrace();
            }
        }
    }
}
