/*
 * Start screen that checks the network, prepares shared state in PlaybackState and hands the
 * device to the next screen. When mobile or Wi-Fi is connected, a timer task runs fetchDeviceToken
 * after 2 seconds. That method asks the messaging service for a token and, 100 ms later, runs
 * ConnectLogTask. ConnectLogTask posts a connect log when a token exists, may replace the stream
 * URL from the reply, and schedules AppVersionTask one second later. AppVersionTask compares the
 * server's version with the built-in "1.36.1" number 51 and either offers an update dialog or
 * calls openNextScreen.
 */
package net.caldemex.app.korean.lite.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.util.Log;
import android.view.KeyEvent;

import com.google.firebase.messaging.FirebaseMessaging;

import app.media.AppUtils;
import app.media.DownloadHelper;
import app.media.PlaybackState;
import app.pair.NameValue;
import app.pair.impl.NameValuePair;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import org.apache.commons.lang3.StringUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import net.caldemex.app.korean.lite.R;
import net.caldemex.app.korean.lite.common.BasePlayerActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class IntroActivity extends BasePlayerActivity {
    /**
     * Log tag taken from the runtime class name.
     */
    private String tag = getClass().getName();
    private Handler handler = new Handler();
    /**
     * Posted by fetchDeviceToken, so each token fetch starts one connect-log task.
     */
    private Runnable connectLogRunnable = new Runnable() {

        @Override
        public void run() {
            new ConnectLogTask().execute();

        }

    };

    /**
     * The token listener and the 100 ms post are independent. If the token is not yet in
     * PlaybackState.deviceToken when ConnectLogTask runs, the log post is skipped, but the version
     * check still follows.
     */
    public void fetchDeviceToken() {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (!task.isSuccessful()) {
                    Log.d(tag, "getInstanceId failed.", task.getException());
                }

                // The token goes into shared state, where ConnectLogTask reads it.
                PlaybackState.deviceToken = task.getResult();

                Log.d(tag, "Device token=" + PlaybackState.deviceToken);
            }
        });
        handler.postDelayed(connectLogRunnable, 100);
    }

    /**
     * Goes to CheckPermissionActivity, or straight to MainActivity when skipAuth is "Y". It
     * finishes this screen in both cases.
     */
    public void openNextScreen() {
        Intent intent = new Intent(this, CheckPermissionActivity.class);
        if (PlaybackState.skipAuth.equals("Y"))
            intent = new Intent(this, MainActivity.class);
        Log.d(tag, "Android streaming url=" + PlaybackState.streamUrl);
        // A null or empty URL is replaced by a fixed default, so the next screen never starts with
        // an empty stream URL.
        if (PlaybackState.streamUrl == null || PlaybackState.streamUrl.equals(""))
            PlaybackState.streamUrl = "http://nsc02.saycast.com:8696/";
        startActivity(intent);
        // Zero animation resources give a transition with no animation.
        overridePendingTransition(0, 0);
        finish();
    }

    public void checkAppVersion() {
        new AppVersionTask().execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        appContext = this;

        try {
            loadSettings();


            PlaybackState.connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mobile = PlaybackState.connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo wifi = PlaybackState.connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            // Mobile is checked first and Wi-Fi only when mobile is absent or not connected;
            // either NetworkInfo may be null and is then skipped.
            boolean isNetorkConnected = false;
            if (mobile != null) {
                isNetorkConnected = mobile.isConnected();
                Log.d("Network Connect", "mobile connect=" + mobile.isConnected());
            }
            if (!isNetorkConnected && wifi != null) {
                isNetorkConnected = wifi.isConnected();
                Log.d("Network Connect", "wifi connect=" + wifi.isConnected());
            }

            if (isNetorkConnected) {
                // Runs on the player timer's thread; fetchDeviceToken hands the next step to the
                // main-thread handler.
                PlaybackState.playerTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        fetchDeviceToken();
                    }
                };
                // Runs once after 2000 ms on the shared player timer.
                PlaybackState.playerTimer.schedule(PlaybackState.playerTimerTask, 2000);

            } else {

                String messageTemp = getString(R.string.message_error_network_disconnect);
                // Falls back to the general service message when the disconnect string is empty.
                if (messageTemp == null || messageTemp.equals(""))
                    messageTemp = getString(R.string.app_msg_error_network_service_ready_temp);

                // On this branch no timer is scheduled, so no token fetch, connect log, version
                // check or navigation follows from onCreate.
                showFatalDialog(messageTemp);

            }

            // Runs on both branches. The download directory is copied from the storage path, so
            // both hold the same value.
            PlaybackState.setStoragePath(AppUtils.ensureDownloadDirectory(appContext));
            // Assigned after the network branch, so it runs whether or not the device is
            // connected.
            PlaybackState.setDownloadDirPath(PlaybackState.getStoragePath());

        } catch (Exception e) {
            e.printStackTrace();
            // Any exception in setup shows the error message and then ends the process at once.
            showFatalDialog(getString(R.string.app_msg_error_network_service_ready_temp));
            Process.killProcess(Process.myPid());
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return this.handleBackKey(keyCode, event);
    }

    /**
     * Runs on a background thread, sends the connect log, then arms the version check that leads
     * to navigation.
     */
    public class ConnectLogTask extends AsyncTask<Void, Void, Void> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... params) {

            String serverUrl = "https://app-server.example/app/api/korean/connect_log.php";

            try {

                Log.d(tag, "chat name=" + PlaybackState.wowtalkName);
                Log.d(tag, "Device token=" + PlaybackState.deviceToken);

                // With no token the log and post are skipped, but the version check below is still
                // scheduled.
                String deviceToken = AppUtils.defaultIfEmpty(PlaybackState.deviceToken, "");
                if (!deviceToken.equals("")) {
                    Log.d(tag, "Connect device log start!");

                    Log.d(tag, "---------- Device information start ----------");
                    Log.d(tag, "BOARD = " + Build.BOARD);
                    Log.d(tag, "BRAND = " + Build.BRAND);
                    Log.d(tag, "CPU_ABI = " + Build.CPU_ABI);
                    Log.d(tag, "DEVICE = " + Build.DEVICE);
                    Log.d(tag, "DISPLAY = " + Build.DISPLAY);
                    Log.d(tag, "FINGERPRINT = " + Build.FINGERPRINT);
                    Log.d(tag, "HOST = " + Build.HOST);
                    Log.d(tag, "ID = " + Build.ID);
                    Log.d(tag, "MANUFACTURER = " + Build.MANUFACTURER);
                    Log.d(tag, "MODEL = " + Build.MODEL);
                    Log.d(tag, "PRODUCT = " + Build.PRODUCT);
                    Log.d(tag, "TAGS = " + Build.TAGS);
                    Log.d(tag, "TYPE = " + Build.TYPE);
                    Log.d(tag, "USER = " + Build.USER);
                    Log.d(tag, "VERSION.RELEASE = " + Build.VERSION.RELEASE);
                    Log.d(tag, "VERSION.SDK_INT = " + Build.VERSION.SDK_INT);
                    Log.d(tag, "---------- Device information end ----------");

                    // The app version "1.36.1" and number 51 sent here are the same values
                    // AppVersionTask compares against the server's.
                    List<NameValue> nameValuePairs = new ArrayList<NameValue>();
                    nameValuePairs.add(new NameValuePair("log_type", "CONNECT"));
                    nameValuePairs.add(new NameValuePair("connect_name", "" + PlaybackState.wowtalkName));
                    nameValuePairs.add(new NameValuePair("connect_device", "" + PlaybackState.deviceToken));
                    nameValuePairs.add(new NameValuePair("send_message", "" + getString(R.string.app_msg_log_connect)));
                    nameValuePairs.add(new NameValuePair("brand", "" + Build.MANUFACTURER));
                    nameValuePairs.add(new NameValuePair("model", "" + Build.MODEL));
                    nameValuePairs.add(new NameValuePair("android_version", "" + Build.VERSION.SDK_INT));
                    nameValuePairs.add(new NameValuePair("app_version", "1.36.1"));
                    nameValuePairs.add(new NameValuePair("app_no", "51"));

                    Log.d("params", nameValuePairs.toString());

                    try {
                        // The reply must be a JSON object with all three keys; a missing key
                        // throws JSONException, which is caught below and leaves the stream URL
                        // unchanged.
                        String jsonStr = DownloadHelper.postForString(serverUrl, nameValuePairs);

                        Log.d("jsonStr", jsonStr);

                        JSONObject jobj = new JSONObject(jsonStr);
                        String resultCode = jobj.getString("result_code");
                        String resultMsg = jobj.getString("result_msg");
                        String androidStreamingUrl = jobj.getString("android_streaming_url");
                        if (resultCode == null) resultCode = "";
                        // The result code and message are only logged; nothing here branches on
                        // them.
                        resultCode = resultCode.toLowerCase();
                        Log.d(tag, "Result code=" + resultCode);
                        Log.d(tag, "Result message=" + resultMsg);
                        Log.d(tag, "Android streaming url=" + androidStreamingUrl);

                        // A URL that is blank after trimming keeps the current value, and
                        // openNextScreen later supplies a default if that is empty.
                        if (!AppUtils.orEmpty(androidStreamingUrl).trim().equals("")) {
                            Log.d(tag, "Android streaming url change");
                            PlaybackState.streamUrl = androidStreamingUrl;
                        }

                    } catch (JSONException e) {
                        // Problem with JSON
                        e.printStackTrace();
                    }


                    Log.d(tag, "Connect device log end!");

                }

                // Reached after a JSON failure too, but any other exception from the post jumps to
                // the outer catch and skips this, so neither version check nor navigation follows.
                PlaybackState.versionCheckTask = new TimerTask() {
                    @Override
                    public void run() {
                        checkAppVersion();
                    }
                };
                // Fires once after 1000 ms on the version-check timer.
                PlaybackState.versionCheckTimer.schedule(PlaybackState.versionCheckTask, 1000);


            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

    }

    public class AppVersionTask extends AsyncTask<Void, Void, Map<String, Object>> {
        /**
         * Store page address built from the package name when the task object is created.
         */
        private final String storeUrl = "https://play.google.com/store/apps/details?id=" + PlaybackState.packageName;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Map<String, Object> doInBackground(Void... params) {

            String appInfoUrl = "https://app-server.example/app/api/korean/app_info.php";
            // Filled only on a full parse; on a JSON or encoding failure it stays empty or partial
            // and is returned as is.
            Map<String, Object> resultMap = new HashMap<String, Object>();
            try {

                Log.d(tag, "AppInfoUrl=" + appInfoUrl);
                String jsonStr = DownloadHelper.postForString(appInfoUrl, null);
                Log.d(tag, jsonStr);
                JSONObject jsonObj = new JSONObject(jsonStr);

                String appVersion = jsonObj.getString("appVersion");
                // Treats the string's chars as ISO-8859-1 bytes and reads them again as UTF-8,
                // undoing a wrong decode: "Ã©" becomes "é".
                String appInfoVersion = new String(appVersion.getBytes("iso-8859-1"), "utf-8");
                String appVersionNo = jsonObj.getString("appVersionNo");
                int appInfoVersionNo = 0;
                // isNumeric accepts digits only, so an empty or signed value such as "-1" leaves
                // the number at 0.
                if (StringUtils.isNumeric(appVersionNo))
                    appInfoVersionNo = Integer.parseInt(appVersionNo);

                Log.d(tag, "appInfoVersionMarket=" + appInfoVersion);
                Log.d(tag, "appInfoVersionNoMarketStr=" + appVersionNo);
                Log.d(tag, "appInfoVersionNoMarket=" + appInfoVersionNo);

                resultMap.put("appInfoVersionMarket", appInfoVersion);
                // Stores a String under the version-name key and an Integer under the number key;
                // onPostExecute turns both back into strings.
                resultMap.put("appInfoVersionNoMarket", appInfoVersionNo);

            } catch (JSONException e) {
                // Problem with JSON
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                // Problem with Encoding
                e.printStackTrace();
            }

            return resultMap;
        }

        @Override
        protected void onPostExecute(Map<String, Object> resultMap) {

            String appInfoVersionMarketStr = "";
            // A missing name becomes "", which splits into one part and so is never treated as
            // newer.
            if (resultMap.get("appInfoVersionMarket") == null)
                appInfoVersionMarketStr = "";
            else
                appInfoVersionMarketStr = resultMap.get("appInfoVersionMarket").toString().trim();

            String appInfoVersionNoMarketStr = "";
            if (resultMap.get("appInfoVersionNoMarket") != null)
                appInfoVersionNoMarketStr = resultMap.get("appInfoVersionNoMarket").toString().trim();

            // A missing number stays 0, which is never greater than 51.
            int appInfoVersionNoMarket = 0;
            if (StringUtils.isNumeric(appInfoVersionNoMarketStr))
                appInfoVersionNoMarket = Integer.parseInt(appInfoVersionNoMarketStr);

            Log.d(tag, "App version=1.36.1");
            Log.d(tag, "Market version=" + appInfoVersionMarketStr);
            Log.d(tag, "App version no=51");
            Log.d(tag, "Market version no=" + appInfoVersionNoMarket);

            // Starts as latest, so missing data or a failed parse opens the next screen without a
            // dialog.
            boolean latestVersion = true;
            try {
                // Same name with a higher number counts as outdated: market "1.36.1" number 52
                // shows the dialog, number 51 or 0 does not.
                if (appInfoVersionMarketStr.equals("1.36.1") && appInfoVersionNoMarket > 51) {
                    latestVersion = false;
                } else if (!appInfoVersionMarketStr.equals("1.36.1")) {
                    String[] arrAppVersion = "1.36.1".split("\\.");
                    String[] arrMarketVersion = appInfoVersionMarketStr.split("\\.");
                    int arrSize = 0;
                    Log.d(tag, "arrAppVersion=" + arrAppVersion.length);
                    Log.d(tag, "arrMarketVersion=" + arrMarketVersion.length);
                    // Only the shorter length is compared, and only lengths 2 and 3 are handled; a
                    // one-part market version such as "2" leaves latest true.
                    if (arrAppVersion.length > arrMarketVersion.length)
                        arrSize = arrMarketVersion.length;
                    else
                        arrSize = arrAppVersion.length;

                    Log.d(tag, "arrSize=" + arrSize);

                    if (arrSize == 2) {
                        int appVersion1 = Integer.parseInt(arrAppVersion[0]);
                        int appVersion2 = Integer.parseInt(arrAppVersion[1]);
                        int marketVersion1 = Integer.parseInt(arrMarketVersion[0]);
                        int marketVersion2 = Integer.parseInt(arrMarketVersion[1]);
                        Log.d(tag, "appVersion1=" + appVersion1 + "\tmarketVersion1=" + marketVersion1);
                        Log.d(tag, "appVersion2=" + appVersion2 + "\tmarketVersion2=" + marketVersion2);

                        // Example "1.37": 1 equals 1 and 36 is less than 37, so outdated; "1.36"
                        // is not.
                        if ((appVersion1 == marketVersion1 && appVersion2 < marketVersion2) || appVersion1 < marketVersion1)
                            latestVersion = false;

                    } else if (arrSize == 3) {
                        int appVersion1 = Integer.parseInt(arrAppVersion[0]);
                        int appVersion2 = Integer.parseInt(arrAppVersion[1]);
                        int appVersion3 = Integer.parseInt(arrAppVersion[2]);
                        int marketVersion1 = Integer.parseInt(arrMarketVersion[0]);
                        int marketVersion2 = Integer.parseInt(arrMarketVersion[1]);
                        int marketVersion3 = Integer.parseInt(arrMarketVersion[2]);

                        Log.d(tag, "appVersion1=" + appVersion1 + "\tmarketVersion1=" + marketVersion1);
                        Log.d(tag, "appVersion2=" + appVersion2 + "\tmarketVersion2=" + marketVersion2);
                        Log.d(tag, "appVersion3=" + appVersion3 + "\tmarketVersion3=" + marketVersion3);

                        // Compares part by part from the left: "1.36.2" and "2.0.0" are outdated,
                        // "1.35.9" is not.
                        if ((appVersion1 == marketVersion1 && appVersion2 == marketVersion2 && appVersion3 < marketVersion3) || (appVersion1 == marketVersion1 && appVersion2 < marketVersion2) || appVersion1 < marketVersion1)
                            latestVersion = false;
                    }
                }
            } catch (Exception e) {
                // A non-numeric part throws NumberFormatException before latestVersion changes, so
                // the app is treated as latest.
                e.printStackTrace();
            }

            if (!latestVersion) {
                AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                // Formats the message with the market name and number, then the local "1.36.1" and
                // 51; cancelling with the back key runs neither button, so openNextScreen is not
                // called.
                builder.setMessage(getString(R.string.app_msg_error_version_lastest, appInfoVersionMarketStr, appInfoVersionNoMarket, "1.36.1", 51))
                        .setCancelable(true)
                        .setPositiveButton(getString(R.string.confirm_yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Yes opens the store page, finishes this screen and ends the
                                // process.
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.setData(Uri.parse(storeUrl));
                                startActivity(intent);
                                finish();
                                Process.killProcess(Process.myPid());
                            }
                        })
                        .setNegativeButton(getString(R.string.confirm_no), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                // No continues to the next screen with the installed version.
                                openNextScreen();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.setTitle(R.string.app_name);
                alert.show();
            } else {

                // Up-to-date or unknown versions go straight to the next screen.
                openNextScreen();
            }
            super.onPostExecute(resultMap);
        }

    }


}
