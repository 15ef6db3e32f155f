/*
 * Network helpers for the player: queue and cancel a file download through the system
 * DownloadManager, fetch a bitmap, build URL query strings and send form POSTs. postForString
 * turns a name/value list into a map, adds the client type, sends it through openPostStream and
 * reads the reply into a String. startDownload builds its URL with buildQueryString and stores the
 * queued id in PlaybackState.downloadId, which cancelDownload reads. Failures are printed or
 * logged and come back as null, "" or no change rather than being thrown.
 */
package app.media;

import android.app.DownloadManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import app.pair.NameValue;
import net.caldemex.app.korean.lite.common.BasePlayerActivity;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DownloadHelper {

    /**
     * Body of the running postForString call once read through to the end. Each call first sets
     * it to "", so a call that fails returns "", never an earlier call's reply.
     */
    private static String lastResponse;

    /**
     * Acts only on the id startDownload last stored and does nothing when none is held; the id is
     * left in PlaybackState.downloadId afterwards.
     */
    public static void cancelDownload() {
        if (PlaybackState.downloadId != null) {
            DownloadManager manager = (DownloadManager) (BasePlayerActivity.appContext.getSystemService(Context.DOWNLOAD_SERVICE));
            manager.remove(PlaybackState.downloadId);
        }
    }

    /**
     * Fetches the URL with a plain GET and decodes the body. It returns null when connecting or
     * reading fails, because exceptions are only printed, and also when BitmapFactory.decodeStream
     * cannot decode the data.
     */
    public static Bitmap loadBitmap(String url) {
        Bitmap bm = null;
        InputStream is = null;
        BufferedInputStream bis = null;
        HttpURLConnection conn = null;
        try {
            URL aURL = new URL(url);
            conn = (HttpURLConnection) aURL.openConnection();
            conn.connect();
            int length = conn.getContentLength();
            is = conn.getInputStream();
            // content length is unknown (-1) or zero for some responses
            bis = length > 0 ? new BufferedInputStream(is, length) : new BufferedInputStream(is);
            bm = BitmapFactory.decodeStream(bis);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Closing the buffered stream also closes the connection stream it wraps; disconnect
            // then releases the connection.
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }

        return bm;
    }

    public static String buildQueryString(String serverurl, List<NameValue> params) {
        StringBuffer data = new StringBuffer();

        try {
            if (params != null) {
                for (int i = 0; i < params.size(); i++) {
                    if (i == 0) {
                        // serverurl is only checked here, never changed; when it already contains
                        // "?" the first pair is written with no separator in front.
                        if (serverurl.indexOf("?") < 0) {
                            data.append("?");
                        }
                    } else {
                        data.append("&");
                    }
                    data.append(URLEncoder.encode(params.get(i).getName(), "UTF-8"));
                    data.append("=");
                    data.append(URLEncoder.encode(String.valueOf(params.get(i).getValue()), "UTF-8"));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

        return data.toString();
    }

    /**
     * Queues the file into the public Downloads directory as "CALDEMEX_" + fileName and stores the
     * id in PlaybackState.downloadId. Failures are printed and never thrown.
     */
    public static void startDownload(String serverurl, List<NameValue> params, String fileName) {

        try {
            PlaybackState.downloadId = null;
            String url = serverurl + buildQueryString(serverurl, params);
            String downloadDirPath = PlaybackState.getDownloadDirPath();
            String localFileName = "CALDEMEX_" + fileName;
            Log.d("Download", "----------");
            Log.d("Download", "downloadDirPath=" + downloadDirPath);
            Log.d("Download", "fileName=" + localFileName);
            Log.d("Download", "----------");
            PlaybackState.connectivityManager = (ConnectivityManager) BasePlayerActivity.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Mobile is checked first, so with both networks connected the mobile branch wins and
            // metered networks are allowed. With Wi-Fi alone the download is limited to Wi-Fi.
            // With neither connected the throw lands in the catch below.
            NetworkInfo mbi = PlaybackState.connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo wifi = PlaybackState.connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            DownloadManager.Request request;
            if (mbi != null && mbi.isConnected()) {
                // setAllowedOverMetered needs API 16, so older devices on mobile data are refused
                // by throwing instead of building the request.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {  // API 16  JELLY_BEAN
                    throw new Exception("Mobile network is disconnected (android version < JELLY_BEAN)");
                }
                request = new DownloadManager.Request(Uri.parse(url))
                        .setAllowedOverRoaming(false)
                        .setAllowedOverMetered(true)
                        .setTitle(localFileName);
            } else if (wifi != null && wifi.isConnected()) {
                request = new DownloadManager.Request(Uri.parse(url))
                        .setAllowedOverRoaming(false)
                        .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI)
                        .setTitle(localFileName);
            } else {
                throw new Exception("Network is disconnected");
            }
            // Removes ".mp3" wherever it appears, e.g. "CALDEMEX_show.mp3" becomes "CALDEMEX_show".
            request = request.setDescription(localFileName.replace(".mp3", ""));
            Long downloadId;
            if (request != null) {
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, localFileName);
                DownloadManager manager = (DownloadManager) (BasePlayerActivity.appContext.getSystemService(Context.DOWNLOAD_SERVICE));
                downloadId = manager.enqueue(request);
            } else {
                downloadId = -1L;
            }
            PlaybackState.downloadId = downloadId;
        } catch (Exception e) {
            // The id is cleared first and stored only after enqueue succeeds, so this never
            // removes a download queued by an earlier call.
            cancelDownload();
            e.printStackTrace();
        }
    }

    /**
     * Sends params as a form POST and returns the response body stream, or null on any exception.
     * Pairs are joined as key=value with "&" in the map's iteration order and written as given,
     * with no encoding, so {"a":"1","b":"2"} becomes "a=1&b=2" or "b=2&a=1". postForString reads
     * and closes the stream.
     */
    public static InputStream openPostStream(String serverUrl, Map<String, String> params) {
        InputStream httpInputStream;

        try {
            URLConnection conn = null;
            HttpURLConnection httpconn = null;
            URL url;

            Log.d("Call url= ", serverUrl);

            url = new URL(serverUrl);
            conn = url.openConnection();

            conn.setRequestProperty("content-type", "application/x-www-form-urlencoded");
            httpconn = (HttpURLConnection) conn;
            httpconn.setRequestMethod("POST");
            httpconn.setDoInput(true);
            httpconn.setDoOutput(true);
            httpconn.setUseCaches(false);
            httpconn.setConnectTimeout(15 * 1000);  // 15 seconds

            OutputStreamWriter opstream = new OutputStreamWriter(httpconn.getOutputStream());

            StringBuffer data = new StringBuffer();
            Iterator itr = params.keySet().iterator();

            // moreElements is false only on the first pass, so "&" goes between pairs and never
            // before the first one.
            for (boolean moreElements = false; itr.hasNext(); moreElements = true) {
                if (moreElements) {
                    data.append("&");
                }
                String key = (String) itr.next();
                data.append(key);
                data.append("=");
                data.append(params.get(key));
            }

            opstream.write(data.toString());
            opstream.flush();
            opstream.close();

            int responseCode = httpconn.getResponseCode();
            // Only 200 and 201 select the normal stream; for any other code the error stream is
            // returned and read like a normal body, and it can be null when the server sent none.
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) {
                httpInputStream = httpconn.getInputStream();
            } else {
                httpInputStream = httpconn.getErrorStream();
            }

            return httpInputStream;
        } catch (ConnectException e) {
            Log.d("httpPostIs", "ConnectException");
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Posts params to url and returns the whole reply as one String, or "" on any failure. Each
     * pair goes into a HashMap, so a later duplicate name replaces an earlier one and the list
     * order is not kept.
     */
    public static String postForString(String url, List<NameValue> params) {
        InputStream httpInputStream = null;
        Map<String, String> param = null;

        param = new HashMap();
        lastResponse = "";

        try {
            if (params != null) {
                for (int i = 0; i < params.size(); i++) {
                    param.put(params.get(i).getName(), params.get(i).getValue());
                }
            }

            // Screen size LARGE or XLARGE counts as a tablet. The key is put after the caller's
            // pairs, so it replaces any app_client_type the caller passed.
            boolean isTablet = (BasePlayerActivity.appContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
            if (isTablet) {
                param.put("app_client_type", "androidTablet");
            } else {
                param.put("app_client_type", "android");
            }

            // When openPostStream returns null, building the reader throws; the generic catch logs
            // it and "" is returned.
            httpInputStream = DownloadHelper.openPostStream(url, param);
            // ISO-8859-1 maps each byte to one char of the same value, so the raw bytes can be
            // recovered with getBytes("iso-8859-1") and decoded as UTF-8, as fetchOnAirInfo does.
            BufferedReader replybuf = new BufferedReader(new InputStreamReader(httpInputStream, "iso-8859-1"));

            // Every line, including the last, gets "\n" appended; an empty body gives "".
            String line = replybuf.readLine();
            line = line == null ? "" : line + "\n";
            StringBuilder result = new StringBuilder();

            while (true) {
                result.append(line);
                String next = replybuf.readLine();
                if (next == null) {
                    break;
                }
                line = next + "\n";
            }

            // Set only after the full read, so any exception leaves "" in place.
            lastResponse = result.toString();
            replybuf.close();

        } catch (IOException ex3) {
            String LOG_TAG = "httpPostJson";
            String msg = ex3.getLocalizedMessage();
            Log.d(LOG_TAG, "" + msg);
        } catch (Exception e) {
            String LOG_TAG = "httpPostJson Exception";
            String msg = e.getLocalizedMessage();
            Log.d(LOG_TAG, "" + msg);
        }


        return lastResponse;
    }
}
