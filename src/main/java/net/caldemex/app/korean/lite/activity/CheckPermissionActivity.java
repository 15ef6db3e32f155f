/*
 * Waits on a start screen while asking for storage, phone-state and network permissions, then
 * opens MainActivity. A delayed runnable opens MainActivity and finishes this screen after 3
 * seconds when the CHECK extra is 1, or after 5 seconds otherwise. startMain cancels that runnable
 * and opens MainActivity at once. The permission result, or a skipAuth value of "Y", decides when
 * startMain runs before the delay ends.
 */
package net.caldemex.app.korean.lite.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.media.PlaybackState;

import java.util.ArrayList;
import java.util.List;

import net.caldemex.app.korean.lite.R;
import net.caldemex.app.korean.lite.common.BasePlayerActivity;

public class CheckPermissionActivity extends BasePlayerActivity {
	Handler handler = new Handler();
	/**
	 * Fallback for when the delay ends before startMain is called; unlike startMain it also
	 * finishes this activity.
	 */
	Runnable startMainRunnable = new Runnable() {

		@Override
		public void run() {
			Intent intent = new Intent(getApplicationContext(), MainActivity.class);
			startActivity(intent);
			finish();
		}
	};

	private void checkPermissions() {
		// Below API 23 permissions are granted at install time, so nothing is requested and only
		// the delayed runnable moves on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			int getRead = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
			int setWrite = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			int readPhoneState = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
			int setInternet = ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET);
			int setInternetState = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE);

			List<String> permissionList = new ArrayList<>();

			if (getRead != PackageManager.PERMISSION_GRANTED) {
				permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			}
			if (setWrite != PackageManager.PERMISSION_GRANTED) {
				permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
			if (readPhoneState != PackageManager.PERMISSION_GRANTED) {
				permissionList.add(Manifest.permission.READ_PHONE_STATE);
			}
			if (setInternet != PackageManager.PERMISSION_GRANTED) {
				permissionList.add(Manifest.permission.INTERNET);
			}
			if (setInternetState != PackageManager.PERMISSION_GRANTED) {
				permissionList.add(Manifest.permission.ACCESS_NETWORK_STATE);
			}

			// A request is made only when something is missing; code 1000 is the value
			// onRequestPermissionsResult matches. When everything is already granted, no callback
			// comes and the delayed runnable opens MainActivity.
			if (permissionList.size() > 0) {
				ActivityCompat.requestPermissions(this, permissionList.toArray(new String[permissionList.size()]), 1000);
			}
		}
	}

	public void startMain() {

		// Removing the pending runnable keeps MainActivity from opening a second time when the
		// delay ends.
		handler.removeCallbacks(startMainRunnable);
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		// Zero animation resources give a transition with no animation.
		overridePendingTransition(0, 0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_check_permission);

		appContext = this;

		try {
			int intro = 0;
			// Without extras, or without a CHECK key, intro stays 0 and the 5-second path is
			// taken.
			if (getIntent().getExtras() != null)
				intro = getIntent().getExtras().getInt("CHECK");
			if (intro == 1)
				handler.postDelayed(startMainRunnable, 3000);
			else {
				handler.postDelayed(startMainRunnable, 5000);
				// With skipAuth "Y", MainActivity opens at once and no permissions are
				// requested; startMain removes the delayed runnable.
				if (PlaybackState.skipAuth.equals("Y")) {
					startMain();
					return;
				}
			}
			checkPermissions();

		} catch (Exception e) {
			// Any exception during setup shows the error message and then ends the process.
			showFatalDialog(getString(R.string.app_msg_error_network_service_ready_temp));
			Process.killProcess(Process.myPid());
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return this.handleBackKey(keyCode, event);
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// With skipAuth "Y", startMain has already run in onCreate, so the result is ignored.
		if (PlaybackState.skipAuth.equals("Y")) {
			return;
		}
		switch (requestCode) {
			case 1000:
				// An empty result array, as when the request is interrupted, closes this screen
				// and cancels the fallback, so MainActivity is not opened.
				if (grantResults.length < 1) {
					Toast.makeText(this, "Failed get permission", Toast.LENGTH_SHORT).show();
					handler.removeCallbacks(startMainRunnable);
					finish();
					return;
				}
				// Any non-empty result moves on, whether or not each permission was granted; for
				// example {DENIED} still calls startMain.
				startMain();
				break;
		}

	}
}
