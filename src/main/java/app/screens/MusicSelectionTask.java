/*
 * Downloads a day's song-history page, parses its table into BroadcastItem rows and shows them in
 * a ListView. doInBackground builds the page address from the requested date, reads the HTML as
 * EUC-KR with Jsoup and walks the table cells five at a time, one item per row. onPostExecute
 * binds a non-empty result through a MusicSelectionAdapter, hides the list when the result is
 * empty, and dismisses the progress dialog if one was given. A failure while fetching or parsing
 * returns the items collected so far, so the screen shows a partial or empty list.
 */
package app.screens;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import net.caldemex.app.korean.lite.R;

import app.model.BroadcastItem;
import app.pair.NameValue;
import app.ui.adapters.MusicSelectionAdapter;

public class MusicSelectionTask extends AsyncTask<List<NameValue>, Void, ArrayList<BroadcastItem>> {

    private Context context;
    private ListView listView;
    private ProgressDialog progressDialog;
    private MusicSelectionAdapter adapter;

    /**
     * Requested day as yyyyMMdd; null or empty means today, and doInBackground then overwrites it
     * with today's date.
     */
    private String date;



    public MusicSelectionTask(Context context, ListView listView, ProgressDialog progressDialog, String date) {

        this.context = context;
        this.listView = listView;
        this.progressDialog = progressDialog;

        this.date = date;



    }


    @Override
    protected ArrayList<BroadcastItem> doInBackground(List<NameValue>... nameValuePairs) {


        Log.d("MusicSelectionList","doInBackground");

        ArrayList<BroadcastItem> musicSeletionList = new ArrayList<>();

        try{

            // Today is taken from the device clock and default time zone, which decides whether
            // the date suffix is added.
            SimpleDateFormat sdfNow = new SimpleDateFormat("yyyyMMdd");
            Date nowDate = new Date();
            String nowStringDate = sdfNow.format(nowDate);

            String baseUrl = "http://history.station.example:8080/HOSTING/SongHistory/Today";

            if(this.date == null || this.date.equals("")) {
                this.date = nowStringDate;
            }

            // Today's page has no date suffix; any other day's page is the same name with its
            // yyyyMMdd date appended before .htm.
            if(!this.date.equals(nowStringDate)){
                baseUrl += this.date;
            }
            baseUrl += ".htm";

            String url = baseUrl;
            Log.d("musicSelectionUrl",url);


            InputStream input = new URL(url).openStream();

            // Selects every td inside table body rows in document order, so a cell's position
            // alone decides which field it fills.
            final ArrayList<Element> list = Jsoup.parse(input, "EUC-KR", url).select("table tbody tr td");
            Log.d("getList","contents=" + list);


            BroadcastItem broadcastItem = null;
            for(int i = 0 ; i < list.toArray().length ; i++){
                String text = "";
                String text2 = "";


                // Cells map by position within each five-cell row: 0 index, 1 time, 2 title, 3
                // artist, and the fifth cell is ignored. For example, cell 7 gives 7 % 5 = 2, the
                // title of the second row.
                switch ( i%5 ) {
                    case 0 :
                        broadcastItem = new BroadcastItem();
                        text = list.get(i).text();
                        int index = 0;
                        try {
                            // A non-numeric index cell is logged and the item keeps index 0.
                            index = Integer.parseInt(text);
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                        broadcastItem.setIndex(index);
                        break;
                    case 1 :
                        text = list.get(i).text();
                        broadcastItem.setTime(text);
                        break;
                    case 2 :
                        text = list.get(i).text();
                        broadcastItem.setTitle(text);
                        break;
                    case 3 :
                        text = list.get(i).text();
                        try {
                            byte[] b = text.getBytes();
                            text2   = new String(b, "UTF-8");
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                        broadcastItem.setArtist(text2);
                        break;
                    default:
                        break;
                }
                // Each row's item is added at its first cell and filled in by the cells that follow,
                // so every row is listed, the first and the last too.
                if( (i%5) == 0 ) {
                    musicSeletionList.add(broadcastItem);

                }

            }

        } catch (Exception e) {
            // A network or parse failure is only logged, and items added before it are still
            // returned.
            e.printStackTrace();
        }

        Log.d("MusicSelectionList","doInBackground musicSeletionList =" + musicSeletionList);



        return musicSeletionList;
    }

    @Override
    public void onPostExecute(ArrayList<BroadcastItem> musicSeletionList) {

        try{
            // doInBackground returns a list even on failure, and this guard keeps the size checks
            // below from throwing on null.
            if(musicSeletionList == null) {
                musicSeletionList = new ArrayList<>();
            }
            Log.d("MusicSelectionList","onPostExecute =" + musicSeletionList);
            Log.d("MusicSelectionList","onPostExecute size=" + musicSeletionList.size());
            if(musicSeletionList.size() > 0) {
                adapter = new MusicSelectionAdapter(this.context, R.layout.item_music_selection, musicSeletionList);
                listView.setAdapter(adapter);
                listView.setVisibility(View.VISIBLE);
            }else{
                listView.setVisibility(View.INVISIBLE);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        // A null dialog is allowed and is simply skipped.
        if(progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
