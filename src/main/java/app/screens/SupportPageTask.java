/*
 * Sets up a WebView to show a support page once an empty background step finishes. doInBackground
 * does no work, so onPostExecute does everything on the main thread. At API level M and later, it
 * turns on JavaScript and zoom, shows page alerts as native dialogs and loads a fixed page. On
 * older levels, it shows a dialog whose close button opens CheckPermissionActivity and finishes
 * the current activity. The shared progress dialog in PlaybackState is dismissed at the end.
 */
package app.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;

import net.caldemex.app.korean.lite.R;
import net.caldemex.app.korean.lite.activity.CheckPermissionActivity;
import net.caldemex.app.korean.lite.common.BasePlayerActivity;

import app.media.PlaybackState;
import app.pair.NameValue;

public class SupportPageTask extends AsyncTask< List<NameValue>, Void, String > {

    private String tag = "SupportDonataionWrite";
    private Context context;
    private WebView webView;


    public SupportPageTask(Context context, WebView webView) {
        this.context = context;
        this.webView = webView;
    }



    @Override
    protected String doInBackground(List<NameValue>... nameValuePairs) {
        Log.d(this.tag,"doInBackground");



        // The result carries no data and only hands control to onPostExecute on the main thread.
        String resultString = "";


        return resultString;
    }

    @Override
    public void onPostExecute(String msg) {

        try {

            if ( android.os.Build.VERSION.SDK_INT  >= android.os.Build.VERSION_CODES.M) {

                Log.d(this.tag,msg);

                // Page alerts become a non-cancelable dialog. The page waits until OK calls
                // result.confirm, and returning true tells the WebView the alert was handled.
                webView.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                        new AlertDialog.Builder(context)
                            .setTitle(context.getString(R.string.title_support))
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, new  DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    result.confirm();
                                }
                            })
                            .setCancelable(false)
                            .create()
                            .show();

                        return true;
                    }
                });

                webView.getSettings().setLoadWithOverviewMode(true);
                webView.goBack();
                webView.getSettings().setDisplayZoomControls(false);
                webView.getSettings().setBuiltInZoomControls(true);

                // 화면 확대 기능,축소 기능
                webView.getSettings().setSupportZoom(true);
                WebSettings mWebSettings = webView.getSettings();
                mWebSettings.setJavaScriptEnabled(true);

                String initUrl = "https://support.example/donation";
                // The page starts loading before the WebViewClient is set below; after that, links
                // followed inside the page stay in this WebView.
                webView.loadUrl(initUrl);



                webView.setWebViewClient(new WebViewClient());
            }else {
                Log.d(this.tag,"안드로이드 버전이 지원하지 않습니다.");
                // The dialog is built on BasePlayerActivity.appContext rather than the task's
                // context, and that value must be an Activity because the close handler casts it.
                AlertDialog.Builder builder = new AlertDialog.Builder(BasePlayerActivity.appContext);
                builder.setTitle(R.string.title_support).setMessage(BasePlayerActivity.appContext.getString(R.string.app_msg_error_brower_min_sdk)).setPositiveButton(R.string.btn_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Log.d(tag,"생방송으로 이동");
                        Activity activity = (Activity) BasePlayerActivity.appContext;
                        Intent intent = new Intent(activity, CheckPermissionActivity.class);
                        activity.startActivity(intent);
                        // Passing zero for both animations makes the switch to the permission
                        // screen immediate.
                        activity.overridePendingTransition(0,0);
                        activity.finish();
                    }
                });
                AlertDialog baseAlert = builder.create();
                baseAlert.show();
            }
        }catch (Exception e) {
            Log.d(this.tag,e.getMessage());
            e.printStackTrace();
        }
        // Runs after either branch and after a caught exception, so PlaybackState.progressDialog
        // must be set before this task executes.
        PlaybackState.progressDialog.dismiss();

    }
}
