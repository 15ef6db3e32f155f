/*
 * Shows a paged message board inside a player screen. A background task fetches each page from a
 * server, and a second task sends new posts. The current page number is kept in the shared
 * PlaybackState.wowtalkPage. The prev, next, refresh, jump-to-page and scroll-to-end handlers
 * change that number before calling loadPage. onCreate registers this activity as the click and
 * scroll listener of every control and then loads page 1. A successful post also resets to page 1
 * and reloads.
 */
package net.caldemex.app.korean.lite.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.media.AppUtils;
import app.media.PlaybackState;

import app.pair.NameValue;
import app.pair.impl.NameValuePair;

import app.screens.WowTalkTask;

import app.model.BbsApi;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import net.caldemex.app.korean.lite.R;
import net.caldemex.app.korean.lite.common.BasePlayerActivity;

/**
 * Acts as the list's scroll listener so that stopping at the end of the list can fetch another
 * page.
 */
public class WowTalkActivity extends BasePlayerActivity implements
		AbsListView.OnScrollListener {

	private Button pagePrevButton = null;
	private Button pageNextButton = null;
	private Button writeButton = null;
	private ImageView writeRegImage = null;
	private Button refreshButton = null;
	private TextView pageTitle = null;
	private RelativeLayout mainLayout = null;
	private RelativeLayout writeLayout = null;
	private EditText nameEdit = null;
	private EditText contentsEdit = null;
	private EditText movePageEdit = null;
	
	/**
	 * Set by onScroll whenever the last item is visible and read by onScrollStateChanged when
	 * scrolling stops.
	 */
	private boolean scrolledToEnd = false;
	/**
	 * Fetched in onCreate, and hideKeyboard depends on it, so hideKeyboard must not run before
	 * onCreate.
	 */
	private InputMethodManager inputMethodManager = null;
	private TextView noticeTitle = null;
	private TextView noticeContent = null;

	/**
	 * Passing 0 as flags closes the soft keyboard of the window that holds the given field.
	 */
	public void hideKeyboard(EditText editText) {
		inputMethodManager.hideSoftInputFromWindow(
				editText.getApplicationWindowToken(), 0);
	}

	/**
	 * Looks the title view up again on each call, then writes, for page 3, "3 " followed by the
	 * page word.
	 */
	public void updatePageTitle(int page) {
		pageTitle = (TextView) findViewById(R.id.tv_page_title);
		pageTitle.setText(page + " " + getString(R.string.message_page));
	}
	
	/**
	 * Every page load goes through here, whether a button or scrolling started it.
	 */
	public void loadPage(int page) {
		
		int listPageRows;
		// ProgressDialog.show with indeterminate true gives a non-cancellable spinner. It is
		// stored in shared state and also passed to the task, so each later load replaces the
		// stored reference.
		PlaybackState.progressDialog = ProgressDialog.show(this, "",
				getString(R.string.app_msg_loading_server), true);
		
		try {
			// The row count per page comes from PlaybackState.listPageRows. If that cannot be
			// parsed as an int, the default from resources is used.
			listPageRows = Integer.parseInt(PlaybackState.listPageRows);
		} catch (Exception e) {
			// The default resource string must itself be numeric, or this parse throws.
			listPageRows = Integer.parseInt(getString(R.string.setting_list_page_rows_default));
		}
		
		List<NameValue> params = new ArrayList<NameValue>();
		params.add(new NameValuePair("tb_name", "wapl_memo"));
		// Numbers are sent as strings, so page 2 with 20 rows sends page=2 and list_page_rows=20.
		params.add(new NameValuePair("page", page + ""));
		params.add(new NameValuePair("list_page_rows", listPageRows + ""));
		
		Log.d("params", params.toString());
		// The title changes before the request finishes, so it shows the requested page even if
		// the load fails.
		updatePageTitle(page);
		new WowTalkTask(appContext, PlaybackState.progressDialog).execute(params);
	}

	/**
	 * Blank input is rejected in onClick before this method is called.
	 */
	public void writePost(String name, String contents) {

		PlaybackState.progressDialog = ProgressDialog.show(this, "",
				getString(R.string.app_msg_loading_server), true);

		List<NameValue> params = new ArrayList<NameValue>();
		// WriteTask.doInBackground reads the table name from index 0 of this list, so this pair
		// must stay first.
		params.add(new NameValuePair("tb_name", "wapl_memo"));

		try {
			// Encoding the values here means a name such as "a b" is sent as "a+b".
			params.add(new NameValuePair("app_client", URLEncoder.encode(getString(R.string.app_name), "UTF-8")));
			params.add(new NameValuePair("write_name", URLEncoder.encode(name, "UTF-8")));
			params.add(new NameValuePair("write_contents", URLEncoder.encode(
					contents, "UTF-8")));

			Log.d("params", params.toString());
			new WriteTask(getApplicationContext(), PlaybackState.progressDialog,
					mainLayout, writeLayout).execute(params);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts the message off the UI thread. On success it clears the form and reloads from page 1,
	 * reaching the activity's fields and loadPage directly because it is an inner class.
	 */
	public class WriteTask extends AsyncTask<List<NameValue>, Void, List<String>> {

		public Context context;
		public ProgressDialog progressDialog;
		public RelativeLayout layout;

		public WriteTask(Context context, ProgressDialog progressDialog,
				RelativeLayout layout, RelativeLayout writeLayout) {
			this.context = context;
			this.progressDialog = progressDialog;
			this.layout = layout;
		}

		@Override
		protected List<String> doInBackground(List<NameValue>... params) {

			Log.d("WaplTalkWrite", "doInBackground");

			// Takes the table name from the first pair, here wapl_memo, and passes it to
			// BbsApi.post together with the full list.
			String tbName = params[0].get(0).getValue();
			String uri = "https://board.example/app/api/korean/bbs_write.php";

			return BbsApi.post(tbName, uri, params[0]);
		}

		@Override
		public void onPostExecute(List<String> result) {

			// The dialog is dismissed before the result is read, so it closes on both outcomes.
			progressDialog.dismiss();
			// Only a first element equal to "success" counts as success; any other value shows the
			// input error toast.
			if (result.get(0).equals("success")) {
				// The name field is refilled from PlaybackState.wowtalkName rather than cleared.
				nameEdit.setText(PlaybackState.wowtalkName);
				contentsEdit.setText("");
				PlaybackState.wowtalkPage = 1;
				loadPage(PlaybackState.wowtalkPage);
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(contentsEdit.getWindowToken(), 0);
				// Moving focus to the main layout takes it away from the text fields.
				layout.requestFocus();
			} else {
				AppUtils.showToast(context, context.getString(R.string.message_error_wowtalk_input));
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_wowtalk_page_next:
			// PlaybackState.wowtalkPage holds the current page number for every handler in this
			// class.
			PlaybackState.wowtalkPage = PlaybackState.wowtalkPage + 1;
			loadPage(PlaybackState.wowtalkPage);
			break;
		case R.id.btn_wowtalk_page_prev:
			// If the page drops below 1 it is set back to 1 without a reload, so pressing prev on
			// page 1 makes no request.
			PlaybackState.wowtalkPage = PlaybackState.wowtalkPage - 1;

			if (PlaybackState.wowtalkPage < 1) {
				PlaybackState.wowtalkPage = 1;
			} else {
				loadPage(PlaybackState.wowtalkPage);
			}

			break;
		case R.id.btn_wowtalk_write_reg: {
			String name = nameEdit.getText().toString();
			String contents = contentsEdit.getText().toString();
			if (name == null)
				name = "";
			if (contents == null)
				contents = "";

			// Whitespace-only input counts as empty, so a name of three spaces is rejected with a
			// toast.
			if (name.trim().equals("") || contents.trim().equals("")) {
				AppUtils.showToast(appContext, getString(R.string.message_error_wowtalk_input));
			} else {
				writePost(name, contents);
			}
		}

			break;
		case R.id.btn_wowtalk_refresh:
			// Refresh returns to page 1 instead of reloading the current page.
			PlaybackState.wowtalkPage = 1;
			loadPage(PlaybackState.wowtalkPage);
			break;
		case R.id.tv_page_title: {
			LayoutInflater layoutInflater = (LayoutInflater) getApplicationContext()
					.getSystemService(LAYOUT_INFLATER_SERVICE);
			// The popup is inflated on each tap of the title, so each tap builds a new dialog and
			// rebinds movePageEdit to its field.
			View layout = layoutInflater.inflate(R.layout.popup_move_page,
					(ViewGroup) findViewById(R.id.layout_popup_move_page));

			AlertDialog.Builder aDialog = new AlertDialog.Builder(this);
			aDialog.setView(layout);

			Button closeButton = (Button) layout
					.findViewById(R.id.btn_popup_move_page);
			movePageEdit = (EditText) layout.findViewById(R.id.ed_popup_move_page);
			
			closeButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String page = movePageEdit.getText().toString();
					
					// The empty and digits checks run first, so parseInt only gets up to nine
					// digits. Pages below 1 are rejected.
					if(page.equals("") || !page.matches("[0-9]{1,9}") || Integer.parseInt(page) < 1) {
						// Input such as "0", "abc" or a ten-digit number ends here, and the popup
						// stays open for another try.
						AppUtils.showToast(appContext,getString(R.string.message_error_wowtalk_move_page));
					} else {
						// Only a valid jump updates the shared page and closes the popup.
						int pageNo = Integer.parseInt(page);
						PlaybackState.wowtalkPage = pageNo;
						loadPage(PlaybackState.wowtalkPage);
						// The dialog field is reassigned each time a popup opens, so this closes
						// whichever dialog the field holds at click time.
						dialog.dismiss();
					}
				}
			});

			dialog = aDialog.create();
			dialog.show();
		}
			break;
		case R.id.tv_wowtalk_notice: {

			LayoutInflater layoutInflater = (LayoutInflater) getApplicationContext()
					.getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = layoutInflater.inflate(R.layout.popup_notice_content,
					(ViewGroup) findViewById(R.id.layout_popup_notice));

			AlertDialog.Builder aDialog = new AlertDialog.Builder(this);
			aDialog.setView(layout);
			TextView title = (TextView) layout
					.findViewById(R.id.tv_popup_notice_title);
			TextView content = (TextView) layout
					.findViewById(R.id.tv_popup_notice_content);

			// The popup shows copies of the texts currently in the notice views on the main
			// screen.
			String titleString = String.valueOf(noticeTitle.getText());
			String contentString = String.valueOf(noticeContent.getText());

			title.setText(titleString);
			content.setText(contentString);
			content.setSelected(true);

			Button closeButton = (Button) layout
					.findViewById(R.id.btn_popup_notice_close);
			closeButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			WebView webView = (WebView) layout
					.findViewById(R.id.weview_popup_notice_content);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setDefaultTextEncodingName("UTF-8");
			// The same content string is also rendered as HTML in the WebView, with JavaScript
			// enabled.
			webView.loadData(contentString, "text/html; charset=utf-8;", null);
			webView.setWebViewClient(new WebViewClient());

			dialog = aDialog.create();
			dialog.show();
		}
			break;
		default:
			// Unlisted ids, btn_wowtalk_write among them, are mapped to an Intent. CLEAR_TOP
			// reuses an existing instance of the target in the back stack, and the zero
			// transitions switch screens without animation.
			Intent intent = resolveClickIntent(v);
			if (intent != null) {
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				overridePendingTransition(0, 0);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_wowtalk);

		// appContext is set before the first load because loadPage and the toasts use it.
		appContext = this;

		inputMethodManager = ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));

		noticeTitle = (TextView) findViewById(R.id.tv_wowtalk_notice);
		noticeContent = (TextView) findViewById(R.id.tv_wowtalk_notice_content);
		pageTitle = (TextView) findViewById(R.id.tv_page_title);
		// The list view is kept in shared PlaybackState rather than in a field of this class.
		PlaybackState.listView = (ListView) findViewById(R.id.lv_wowtalk_list);
		pagePrevButton = (Button) findViewById(R.id.btn_wowtalk_page_prev);
		pageNextButton = (Button) findViewById(R.id.btn_wowtalk_page_next);
		writeButton = (Button) findViewById(R.id.btn_wowtalk_write);
		writeRegImage = (ImageView) findViewById(R.id.btn_wowtalk_write_reg);
		refreshButton = (Button) findViewById(R.id.btn_wowtalk_refresh);
		mainLayout = (RelativeLayout) findViewById(R.id.layout_main);
		writeLayout = (RelativeLayout) findViewById(R.id.layout_write);
		nameEdit = (EditText) findViewById(R.id.ed_write_name);
		contentsEdit = (EditText) findViewById(R.id.ed_write_contents);

		noticeTitle.setOnClickListener(this);
		noticeContent.setOnClickListener(this);
		pageTitle.setOnClickListener(this);
		pagePrevButton.setOnClickListener(this);
		pageNextButton.setOnClickListener(this);
		writeButton.setOnClickListener(this);
		writeRegImage.setOnClickListener(this);
		refreshButton.setOnClickListener(this);
		PlaybackState.listView.setOnScrollListener(this);

		// Views are bound and listeners registered before the first load, so the page title and
		// list exist when loadPage runs.
		initViews();
		fetchBroadcastInfo();

		// Opening the screen starts at page 1, whatever page was left in shared state.
		PlaybackState.wowtalkPage = 1;
		loadPage(PlaybackState.wowtalkPage);

		// 최근 글쓰기에 사용한 이름 불러오기
		nameEdit.setText(PlaybackState.wowtalkName);
	}

	@Override
	public void onDestroy() {
		// The timer reference in shared state is cleared before the base class tears down.
		PlaybackState.playerTimer = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key press, not just back, is passed to handleBackKey, and its result decides
		// whether the event is consumed.
		return handleBackKey(keyCode, event);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// With 20 items, first visible 15 and 5 visible, 15 + 5 >= 20 sets the flag; an empty list
		// never sets it.
		scrolledToEnd = totalItemCount > 0
				&& (firstVisibleItem + visibleItemCount >= totalItemCount);

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Both conditions are needed so a page loads once scrolling settles at the end, not on
		// every scroll frame.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& scrolledToEnd) {
			// Reaching the end of the list and stopping there asks for the next page. Each such
			// stop requests one more page, so wowtalkPage keeps counting upward.
			PlaybackState.wowtalkPage++;
			loadPage(PlaybackState.wowtalkPage);
		}

		if(!nameEdit.hasFocus())
			hideKeyboard(nameEdit);
		else if(!contentsEdit.hasFocus())
			hideKeyboard(contentsEdit);
	}

}
