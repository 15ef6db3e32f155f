/*
 * Loads the broadcast schedule in the background and fills a ListView with it. doInBackground
 * sends the first parameter list to a fixed schedule endpoint through ScheduleApi.getScheduleList.
 * onPostExecute, on the main thread, wraps a non-empty result in an OnAirAdapter and shows the
 * list, or hides the list when the result is empty. It then dismisses the progress dialog the
 * caller passed in.
 */
package app.screens;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import net.caldemex.app.korean.lite.R;

import app.model.OnAirItem;
import app.model.ScheduleApi;
import app.pair.NameValue;
import app.ui.adapters.OnAirAdapter;

public class BroadcastScheduleLoader extends AsyncTask< List<NameValue>, Void, ArrayList<OnAirItem> > {

    private Context context;
    private ListView listView;
    private ProgressDialog progressDialog;
    private OnAirAdapter adapter;

    public BroadcastScheduleLoader(Context context, ListView listView, ProgressDialog progressDialog ) {
        this.context = context;
        this.listView = listView;
        this.progressDialog = progressDialog;


    }


    @Override
    protected ArrayList<OnAirItem> doInBackground(List<NameValue>... nameValuePairs) {
        Log.d("BroadcastingScheduleList","doInBackground");

        ArrayList<OnAirItem> scheduleList = null;

        String url = "https://www.station.example/app/api/korean/schedule_list.php";
        // Only the first list given to execute is sent as request parameters.
        scheduleList = ScheduleApi.getScheduleList(url,nameValuePairs[0]);


        return scheduleList;
    }
    @Override
    public void onPostExecute(ArrayList<OnAirItem> scheduleList) {
        Log.d("BroadcastingScheduleList","onPostExecute size=" + scheduleList.size());



        // An empty schedule hides the list instead of binding an empty adapter; INVISIBLE keeps
        // the list's layout space.
        if(scheduleList.size() > 0) {
            adapter = new OnAirAdapter(context, R.layout.item_schedule, scheduleList);
            listView.setAdapter(adapter);
            listView.setVisibility(View.VISIBLE);
        }else{
            listView.setVisibility(View.INVISIBLE);
        }

        progressDialog.dismiss();
    }
}
