/*
 * Shows a support and donation page in a WebView, plus three social buttons that open fixed
 * external pages through openInChrome. onCreate shows a progress dialog stored in PlaybackState,
 * then starts SupportPageTask with the web view. A background thread posts that start to a Handler
 * made on the main thread, so the task is created and started on the main thread. Other clicks go
 * to resolveClickIntent for navigation.
 */
package net.caldemex.app.korean.lite.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.media.PlaybackState;

import app.screens.SupportPageTask;

import java.util.List;

import net.caldemex.app.korean.lite.R;
import net.caldemex.app.korean.lite.common.BasePlayerActivity;

public class SupportDonationActivity extends BasePlayerActivity {

	private WebView webView = null;
	private Handler handler = null;

	/** {@inheritDoc} */
    @Override
    public void onClick(View v) {
        Intent nextIntent = null;
        
        String targetURL = null;
        
        // The social buttons leave nextIntent null, so only navigation views start an activity.
        switch (v.getId()) {
        case R.id.btn_main_sns_facebook:
            targetURL = "https://www.facebook.com/exampleradio";
            openInChrome(targetURL);
        	break;
        case R.id.btn_main_sns_twitter:
            targetURL = "https://twitter.com/exampleradio";
            openInChrome(targetURL);
        	break;
        case R.id.btn_main_sns_kakaotalk:
            targetURL = "https://goto.kakao.com/@exampleradio";
            openInChrome(targetURL);
        	break;
        default:
        	nextIntent = resolveClickIntent(v);
        	break;
        }
        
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
        
        setContentView(R.layout.activity_support_donation);
		// The shared static context is set before initViews runs.
		BasePlayerActivity.appContext = this;
        initViews();
        
        this.webView = (WebView) findViewById(R.id.wv_support_donation_content);

		// setMixedContentMode exists only from API 21. It keeps the https page from loading http
		// resources.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		}

		// Handler() binds to the Looper of the thread that builds it, which is the main thread
		// inside onCreate.
		handler = new Handler();
        // The dialog is kept in the shared PlaybackState field; nothing in this class dismisses
        // it.
        PlaybackState.progressDialog = ProgressDialog.show(SupportDonationActivity.this, "",
				getString(R.string.app_msg_loading_server), true);
       	new Thread(new Runnable() {
       	    public void run() {
       	        handler.post(new Runnable() {
       	            public void run() {
       	            	SupportPageTask spt = new SupportPageTask(appContext, webView);
       	    			// The task is started with an empty List array as its parameters.
       	    			spt.execute(new List[0]);
       	            }
       	        });            
           	}
       	}).start();
    }


    /** {@inheritDoc} */
    @Override
	public void onDestroy() {
		// The lifecycle overrides only call their super methods.
		super.onDestroy();
	}

    /** {@inheritDoc} */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		return(this.handleBackKey(keyCode, event));
	}

    /** {@inheritDoc} */
    @Override
	public void onPause() {
		super.onPause();
	}

    /** {@inheritDoc} */
    @Override
    public void onResume() {
        super.onResume();
    }

}
