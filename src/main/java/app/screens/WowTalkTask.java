package app.screens;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import net.caldemex.app.korean.lite.R;
import net.caldemex.app.korean.lite.common.BasePlayerActivity;

import app.media.PlaybackState;
import app.model.BbsApi;
import app.model.BbsHeader;
import app.model.BbsItem;
import app.model.BbsResult;
import app.pair.NameValue;
import app.ui.adapters.WapTalkAdapter;

public class WowTalkTask extends AsyncTask< List<NameValue>, Void, BbsResult > {

    private Context context;

    private ProgressDialog progressDialog;




    public WowTalkTask(Context context, ProgressDialog progressDialog) {

        this.context = context;

        this.progressDialog = progressDialog;

    }



    @Override
    protected BbsResult doInBackground(List<NameValue>... nameValuePairs) {
        Log.d("WaplTalkWrite","doInBackground");

        BbsResult bbsResult = null;

        String url = "https://www.station.example/app/api/korean/bbs_list.php";
        bbsResult = BbsApi.getBbsResult(url,nameValuePairs[0]);


        return bbsResult;
    }

    @Override
    public void onPostExecute(BbsResult bbsResult) {

        // appContext must be the Activity that holds the notice views.
        Activity activity = ( Activity ) BasePlayerActivity.appContext;

        // Assumes a non-null result; a null result throws before the dialog is dismissed.
        BbsHeader bbsHeader = bbsResult.getHeader();
        if(bbsHeader != null) {
            Integer setupNotice = bbsHeader.getSetupNotice();
            String noticeTitle = bbsHeader.getTitle();
            String noticeContent = bbsHeader.getContent();
            if (setupNotice != null && setupNotice == 1) {

            }

            // A blank or missing title falls back to the default notice string.
            if (noticeTitle == null || noticeTitle.trim().length() == 0) {
                noticeTitle = context.getString(R.string.app_msg_wowtalk_notice);
            }

            if (noticeContent == null) {
                noticeContent = "";
            } else {
                Log.d("content", noticeContent);
            }
            TextView tv_title = ( TextView ) activity.findViewById(R.id.tv_wowtalk_notice);
            TextView tv_content = ( TextView ) activity.findViewById(R.id.tv_wowtalk_notice_content);

            tv_title.setText(noticeTitle);
            tv_content.setText(noticeContent);
        }


        if (bbsResult.getItems() != null && bbsResult.getItems().size() > 0) {

            // A wowtalkPage of 1 or less starts a fresh list; higher values append to the existing
            // list.
            if (PlaybackState.wowtalkPage <= 1 && PlaybackState.wowtalkList != null) {
                PlaybackState.wowtalkList.clear();
            }

            for (BbsItem item : bbsResult.getItems()) {
                // The list must be non-null here even when it was not cleared.
                PlaybackState.wowtalkList.add(item);
            }

            // A new adapter is built over the shared list on every load.
            PlaybackState.listAdapter = new WapTalkAdapter(context, R.layout.item_wapl, PlaybackState.wowtalkList);

            PlaybackState.listAdapter.notifyDataSetChanged();
            PlaybackState.listView.setAdapter(PlaybackState.listAdapter);
            PlaybackState.listView.setVisibility(View.VISIBLE);

            // 다음게시글을 보여주기
            int pageSize = Integer.parseInt(PlaybackState.listPageRows);
            int perPage = (PlaybackState.wowtalkPage - 1) * pageSize;
            // Scrolls to the first item of the latest page: wowtalkPage 3 with a page size of 10
            // selects position 20.
            PlaybackState.listView.setSelection(perPage);
        } else if (PlaybackState.wowtalkPage <= 1 || PlaybackState.wowtalkList.isEmpty()) {
            // With nothing to show the list is hidden, but notice text already set stays shown. An
            // empty later page leaves the posts already listed.
            PlaybackState.listView.setVisibility(View.INVISIBLE);
        }

        progressDialog.dismiss();

    }

}
