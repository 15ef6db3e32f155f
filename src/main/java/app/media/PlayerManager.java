/*
 * Starts and stops audio on the three shared players and keeps the related state in step:
 * currentUrl, fileType, mediaPlaying, notificationShown and the seek bar. The play methods compare
 * the requested URL with currentUrl to decide between toggling the current source off and
 * switching to a new one. The start methods then release the other players, build a fresh player,
 * prepare it and start it. Of the three stop methods, only stopAllAndNotify clears currentUrl and
 * asks the activity to refresh broadcast info. fetchOnAirInfo posts through DownloadHelper and
 * maps the JSON reply into a BroadcastInfo.
 */
package app.media;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import app.info.BroadcastInfo;
import net.caldemex.app.korean.lite.common.BasePlayerActivity;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

/**
 * Manages three static players in PlaybackState. filePlayer plays local files, previewPlayer
 * plays podcasts, and streamingPlayer plays live streams. Each start path releases the other two
 * first.
 */
public class PlayerManager {
    /**
     * Source last started by a start method; "" means none. The play methods compare against it to
     * toggle. Only stopAllAndNotify resets it to "", while stopPlayback and stopAllPlayers leave
     * it unchanged.
     */
    public static String currentUrl = "";

    /**
     * Plays a local file from position milliseconds. The prepare is synchronous, so the call
     * blocks until the file is ready. Unlike the podcast and stream starts, it leaves mediaPlaying
     * and the progress dialog as they were.
     */
    public static void playFile(Context appContext, String filePath, int position) {
        try {

            // stopAllPlayers also releases and nulls filePlayer, so the branch below then
            // always takes the new-player path.
            if (PlaybackState.previewPlayer != null) {
                stopAllPlayers();
            }
            // A live stream is stopped through stopAllAndNotify, which also resets currentUrl and
            // triggers the broadcast-info refresh.
            if (PlaybackState.streamingPlayer != null) {
                stopAllAndNotify();
            }

            if (PlaybackState.filePlayer == null) {
                PlaybackState.filePlayer = new MediaPlayer();
            } else {
                PlaybackState.filePlayer.release();
                PlaybackState.filePlayer = new MediaPlayer();
            }

            Uri fileUri = Uri.fromFile(new File(filePath));

            // AudioAttributes exists from API 21; older versions set the stream type instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build();
                PlaybackState.filePlayer.setAudioAttributes(audioAttributes);
            } else {
                PlaybackState.filePlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }
            PlaybackState.filePlayer.setDataSource(appContext, fileUri);
            PlaybackState.filePlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    PlaybackState.filePlayer.start();
                }
            });
            PlaybackState.filePlayer.prepare(); // might take long! (for buffering, etc)
            PlaybackState.filePlayer.setLooping(false);
            // The seek comes after prepare because MediaPlayer accepts seekTo only once it is
            // prepared.
            PlaybackState.filePlayer.seekTo(position);

            int playerDuration = PlaybackState.filePlayer.getDuration();
            // The seek bar uses milliseconds like the player. For example, a 180000 ms file
            // started at 30000 gets max 180000 and progress 30000, which puts the thumb a sixth of
            // the way along.
            PlaybackState.seekBar.setMax(playerDuration);

            PlaybackState.seekBar.setProgress(position);
            PlaybackState.filePlayer.start();
            currentUrl = filePath;
            // Mode codes in fileType: 0 after a stream start, 1 after a podcast start, 2 after a
            // file start.
            PlaybackState.fileType = 2;

        } catch (SecurityException e) {
            // Each failure is logged and swallowed, so the caller gets no sign of it, and the
            // players released above stay released.
            Log.d("SecurityException", "" + e.getMessage());
            e.printStackTrace();
        } catch (IllegalStateException e) {
            Log.d("IllegalStateException", "" + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            Log.d("IOException", "" + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            Log.d("Exception", "" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Releases whichever players exist and clears the playing and notification flags. currentUrl
     * and fileType keep their values, so a later play call with the same URL starts that source
     * again rather than switching.
     */
    public static void stopPlayback() {
        try {
            if (PlaybackState.previewPlayer != null) {
                PlaybackState.previewPlayer.release();
                PlaybackState.previewPlayer = null;
            }
            if (PlaybackState.streamingPlayer != null) {
                PlaybackState.streamingPlayer.release();
                PlaybackState.streamingPlayer = null;
            }
            if (PlaybackState.filePlayer != null) {
                PlaybackState.filePlayer.release();
                PlaybackState.filePlayer = null;
            }

            Log.d("Player Stop", "fileType=" + PlaybackState.fileType);
            PlaybackState.notificationShown = false;
            PlaybackState.mediaPlaying = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends no parameters of its own (postForString still adds app_client_type) and reads four
     * string fields from the JSON reply. An empty reply, bad JSON or a missing key is only
     * printed. The result then has none of its setters called, because the setters run only after
     * all four fields are read.
     */
    public static BroadcastInfo fetchOnAirInfo() {
        BroadcastInfo broadInfo = new BroadcastInfo();

        try {
            String httpApiUrl = "https://www.radio.example/app/api/korean/onair_info.php";
            Log.d("StreamingMetadataInfo", "streamingPlayerControl=" + httpApiUrl);

            String jsonStr = DownloadHelper.postForString(httpApiUrl, null);
            Log.d("jsonStr", jsonStr);

            JSONObject jsonObject = new JSONObject(jsonStr);

            String broadcaster = jsonObject.getString("broadcaster");
            // The reply was decoded as ISO-8859-1, so getBytes with that charset gives back the
            // original bytes, which are then decoded as UTF-8 to get the server's text.
            broadcaster = new String(broadcaster.getBytes("iso-8859-1"), "utf-8");
            String dj = jsonObject.getString("dj");
            dj = new String(dj.getBytes("iso-8859-1"), "utf-8");
            String song = jsonObject.getString("song");
            song = new String(song.getBytes("iso-8859-1"), "utf-8");
            String imagePath = jsonObject.getString("image_path");
            imagePath = new String(imagePath.getBytes("iso-8859-1"), "utf-8");

            Log.d("StreamingMetadataInfo", "broadcaster=" + broadcaster);
            Log.d("StreamingMetadataInfo", "dj=" + dj);
            Log.d("StreamingMetadataInfo", "song=" + song);

            broadInfo.setBroadcaster(broadcaster);
            broadInfo.setDj(dj);
            broadInfo.setSong(song);
            broadInfo.setImagePath(imagePath);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return broadInfo;
    }

    /**
     * Toggle entry for podcasts. If currentUrl is "" or equals streamingUrl, a playing
     * previewPlayer is stopped and nothing starts; otherwise playback starts at 0. A different URL
     * stops everything first. For example, with currentUrl "A", playPodcast("A") while playing
     * stops it, and playPodcast("B") starts B from 0.
     */
    public static void playPodcast(String streamingUrl) {
        if (currentUrl.equals("") || currentUrl.equals(streamingUrl)) {
            if ((PlaybackState.previewPlayer != null) && PlaybackState.previewPlayer.isPlaying()) {
                Log.d("Playing", "Streaming Playing");
                stopAllPlayers();
                return;
            } else {
                Log.d("Start", "Streaming Start");
            }
        } else {
            Log.d("Not Equals", "Streaming Playing");
            stopAllPlayers();

            Log.d("Not Equals", "Streaming New Start");
            // startPodcastPlayer releases and replaces this player again, so only the stop above
            // has an effect.
            PlaybackState.previewPlayer = new MediaPlayer();
        }

        // playPodcastAt repeats the same check. stopAllPlayers keeps currentUrl, so a switch takes
        // the different-URL branch there too and ends the same way.
        playPodcastAt(streamingUrl, 0);
    }

    /**
     * Same toggle rule as playPodcast, but a start begins at startTime milliseconds instead of 0.
     */
    public static void playPodcastAt(String streamingUrl, int startTime) {
        if (currentUrl.equals("") || currentUrl.equals(streamingUrl)) {
            if ((PlaybackState.previewPlayer != null) && PlaybackState.previewPlayer.isPlaying()) {
                Log.d("Playing", "Streaming Playing");
                stopAllPlayers();
                return;
            } else {
                Log.d("Start", "Streaming Start");
            }
        } else {
            Log.d("Not Equals", "Streaming Playing");
            stopAllPlayers();

            Log.d("Not Equals", "Streaming New Start");
            PlaybackState.previewPlayer = new MediaPlayer();
        }

        startPodcastPlayer(streamingUrl, startTime);


    }

    /**
     * Starts previewPlayer at position milliseconds with a blocking prepare, then sets the seek
     * bar, currentUrl, mediaPlaying and fileType 1. When a step throws, nothing after it runs, so
     * those fields keep their old values.
     */
    public static void startPodcastPlayer(String url, int position) {
        try {
            Log.d("podcastStreamingStart", "filePlayer=" + PlaybackState.filePlayer);
            Log.d("podcastStreamingStart", "streamingPlayer=" + PlaybackState.streamingPlayer);
            Log.d("podcastStreamingStart", "podcastPlayer=" + PlaybackState.previewPlayer);

            // stopPlayback releases all three players, so previewPlayer is null afterwards and a
            // new one is created below.
            if (PlaybackState.filePlayer != null) {
                stopPlayback();
            }
            if (PlaybackState.streamingPlayer != null) {
                stopAllAndNotify();
            }
            if (PlaybackState.previewPlayer == null) {
                PlaybackState.previewPlayer = new MediaPlayer();
            } else {
                PlaybackState.previewPlayer.release();
                PlaybackState.previewPlayer = new MediaPlayer();
            }

            Log.d("podcastStreamingStart", "url=" + url);
            Log.d("podcastStreamingStart", "position=" + position);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build();
                PlaybackState.previewPlayer.setAudioAttributes(audioAttributes);
            } else {
                PlaybackState.previewPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }

            PlaybackState.previewPlayer.setDataSource(url);
            PlaybackState.previewPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    PlaybackState.previewPlayer.start();
                }
            });
            // Returning true marks the error as handled, so MediaPlayer does not go on to call the
            // completion listener. stopAllAndNotify releases everything and clears currentUrl.
            PlaybackState.previewPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    stopAllAndNotify();
                    return true;
                }
            });
            PlaybackState.previewPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // The check skips the stop when another path has already released and cleared
                    // the player.
                    if (PlaybackState.previewPlayer != null) {
                        stopAllAndNotify();
                    }
                }
            });
            PlaybackState.previewPlayer.prepare(); // might take long! (for buffering, etc)

            PlaybackState.previewPlayer.seekTo(position);

            int playerDuration = PlaybackState.previewPlayer.getDuration();
            Log.d("podcastStreamingStart", "maxTime=" + playerDuration);
            PlaybackState.seekBar.setMax(playerDuration);

            PlaybackState.seekBar.setProgress(position);
            PlaybackState.previewPlayer.start();
            currentUrl = url;

            if (PlaybackState.progressDialog.isShowing()) {
                PlaybackState.progressDialog.dismiss();
            }

            PlaybackState.mediaPlaying = true;
            PlaybackState.fileType = 1;
        } catch (SecurityException e) {
            Log.d("SecurityException", "" + e.getMessage());
            e.printStackTrace();
        } catch (IllegalStateException e) {
            Log.d("IllegalStateException", "" + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            Log.d("IOException", "" + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            Log.d("Exception", "" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Same releases and flag resets as stopPlayback. Unlike stopAllAndNotify, it keeps currentUrl
     * and does not refresh broadcast info.
     */
    public static void stopAllPlayers() {
        try {
            Log.d("Player Stop", "Podcast Player Stop");

            if (PlaybackState.streamingPlayer != null) {
                PlaybackState.streamingPlayer.release();
                PlaybackState.streamingPlayer = null;
            }
            if (PlaybackState.filePlayer != null) {
                PlaybackState.filePlayer.release();
                PlaybackState.filePlayer = null;
            }
            if (PlaybackState.previewPlayer != null) {
                PlaybackState.previewPlayer.release();
                PlaybackState.previewPlayer = null;
            }

            Log.d("Player Stop", "fileType=" + PlaybackState.fileType);
            PlaybackState.notificationShown = false;
            PlaybackState.mediaPlaying = false;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same toggle rule as playPodcast, applied to streamingPlayer. On a switch, currentUrl is set
     * before starting.
     */
    public static void playStream(String streamingUrl) {
        if (currentUrl.equals("") || currentUrl.equals(streamingUrl)) {
            if ((PlaybackState.streamingPlayer != null) && PlaybackState.streamingPlayer.isPlaying()) {
                Log.d("Playing", "Streaming Playing");
                stopAllAndNotify();
                return;
            } else {
                Log.d("Start", "Streaming Start");
            }
        } else {
            Log.d("Not Equals", "Streaming Playing");
            stopAllAndNotify();
            currentUrl = streamingUrl;

            Log.d("Not Equals", "Streaming New Start");
            // startStreamPlayer releases and replaces this player again.
            PlaybackState.streamingPlayer = new MediaPlayer();
        }

        startStreamPlayer(streamingUrl);
    }

    /**
     * Uses prepareAsync, so this returns at once and start runs in onPrepared. currentUrl and
     * fileType 0 are set before the stream is ready.
     */
    public static void startStreamPlayer(String url) {
        try {
            // stopPlayback and stopAllPlayers release every player, streamingPlayer included, so
            // after either one a new streamingPlayer is created below. Neither of them clears
            // currentUrl.
            if (PlaybackState.filePlayer != null) {
                Log.d("streamingPlayerStart", "filePlayer Stop");
                stopPlayback();
            }
            if (PlaybackState.previewPlayer != null) {
                Log.d("streamingPlayerStart", "podcastPlayer Stop");
                stopAllPlayers();
            }
            if (PlaybackState.streamingPlayer == null) {
                Log.d("streamingPlayerStart", "new MediaPlayer");
                PlaybackState.streamingPlayer = new MediaPlayer();
            } else {
                PlaybackState.streamingPlayer.release();
                PlaybackState.streamingPlayer = new MediaPlayer();
            }

            Log.d("streamingPlayerStart", "---- 1 ----");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build();
                PlaybackState.streamingPlayer.setAudioAttributes(audioAttributes);
            } else {
                PlaybackState.streamingPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }

            Log.d("streamingPlayerStart", "---- 2 ----");
            Log.d("streamingPlayerStart", "url=" + url);
            PlaybackState.streamingPlayer.setDataSource(url);

            Uri uri = Uri.parse(url);

            PlaybackState.streamingPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    Log.d("streamingPlayer", "==== start before ====");
                    PlaybackState.streamingPlayer.start();
                    Log.d("streamingPlayer", "==== start after ====");
                }
            });

            // As with the podcast player, returning true means no completion callback follows the
            // error.
            PlaybackState.streamingPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    stopAllAndNotify();
                    return true;
                }
            });

            PlaybackState.streamingPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    if (PlaybackState.streamingPlayer != null) {
                        stopAllAndNotify();
                    }
                }
            });

            // Returns at once. start happens in onPrepared, and an error during preparation goes
            // to the error listener above.
            PlaybackState.streamingPlayer.prepareAsync();

            currentUrl = url;
            PlaybackState.fileType = 0;
            // The dialog is dismissed as soon as preparation is queued, before any audio plays.
            if ((PlaybackState.progressDialog != null) && PlaybackState.progressDialog.isShowing()) {
                PlaybackState.progressDialog.dismiss();
            }
            PlaybackState.mediaPlaying = true;
        } catch (SecurityException e) {
            Log.d("SecurityException", "" + e.getMessage());
            e.printStackTrace();
        } catch (IllegalStateException e) {
            Log.d("IllegalStateException", "" + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            Log.d("IOException", "" + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            Log.d("Exception", "" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Full stop used for stream toggles and for errors and completions on both network players. It
     * releases every player, clears currentUrl and the flags, then asks the activity to refresh
     * broadcast info. The players are released before the cast to BasePlayerActivity, so if
     * appContext is some other Context, the ClassCastException only skips the refresh.
     */
    public static void stopAllAndNotify() {
        try {
            Log.d("Player Stop", "Streaming Player Stop");

            if (PlaybackState.previewPlayer != null) {
                PlaybackState.previewPlayer.release();
                PlaybackState.previewPlayer = null;
            }
            if (PlaybackState.filePlayer != null) {
                PlaybackState.filePlayer.release();
                PlaybackState.filePlayer = null;
            }
            if (PlaybackState.streamingPlayer != null) {
                PlaybackState.streamingPlayer.release();
                PlaybackState.streamingPlayer = null;
            }

            Log.d("Player Stop", "fileType=" + PlaybackState.fileType);
            currentUrl = "";
            PlaybackState.notificationShown = false;
            PlaybackState.mediaPlaying = false;

            Log.d("CommonActivity", "CommonActivity streamingStatus start");
            ((BasePlayerActivity) (BasePlayerActivity.appContext)).fetchBroadcastInfo();
            Log.d("CommonActivity", "CommonActivity streamingStatus end");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
