/*
 * Binds DownloadItem rows to a feed row showing title, date, a download button and a play button.
 * The download button's visibility depends on whether the item has an audio URL and on the size of
 * any matching file already in PlaybackState's download directory. Both buttons carry the item as
 * their tag and use the adapter's context as their click listener, so that context must implement
 * View.OnClickListener.
 */
package app.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import app.media.PlaybackState;
import app.model.DownloadItem;
import net.caldemex.app.korean.lite.R;

public class DownloadFeedAdapter extends ArrayAdapter<DownloadItem> {

	private DownloadItem currentItem = null;		
	private Context  context;	
	private int layoutResource;
	private ArrayList<DownloadItem> items;
	private String  audioUrl = "";
	
	public DownloadFeedAdapter(Context context, int layoutResource,	ArrayList<DownloadItem> objects) {
		super(context, layoutResource, objects);
		this.context = context;		
		this.layoutResource = layoutResource;	
		this.items = objects;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// A new row is inflated only when there is no recycled row to reuse; otherwise the old
		// row's views are rebound below.
		if (view == null) {
			LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = layoutInflater.inflate(layoutResource, null);
		}	
		
		currentItem = items.get(position);

		if (currentItem != null) {			
			TextView titleTextView 	  	= (TextView)view.findViewById(R.id.tv_feed_title);
			TextView subtitleTextView   = (TextView)view.findViewById(R.id.tv_feed_subtitle);
			Button downloadButton 		= (Button)view.findViewById(R.id.btn_feed_download);
			Button playButton 			= (Button)view.findViewById(R.id.btn_feed_play);
			
			// Must be non-null, because it is compared with "" below.
			audioUrl = currentItem.getUrl();						
			// Slashes become dashes so the name cannot add subdirectories, e.g. "a/b" gives
			// "CALDEMEX_a-b.mp3". getFileName() must not be null here.
			String filename = "CALDEMEX_" + currentItem.getFileName().replace("/", "-") + ".mp3";
			
			titleTextView.setText(currentItem.getFileName());
			subtitleTextView.setText(currentItem.getDate());
			titleTextView.setSelected(true);
			
			File f1;
		    f1 = new File(PlaybackState.getDownloadDirPath(), filename);			
			File f2 = new File(PlaybackState.getDownloadDirPath(), filename);
			
			/* 오디오 URL이 없으면 다운로드 버튼을 숨기고, 10MB 넘는 파일이 이미 있으면 다운로드 버튼 숨김 */
			downloadButton.setTag(currentItem);
			// With the item stored as the tag on each button, the one shared click listener can
			// tell which row was pressed.
			playButton.setTag(currentItem);
			if (audioUrl.equals("")) {				
				downloadButton.setVisibility(View.INVISIBLE);
				playButton.setVisibility(View.VISIBLE);
			} else {
				// 1024 * 1024 * 10 is 10,485,760 bytes; a file of that size or smaller still shows
				// the download button.
				if ((f1.exists() && f1.length() > (1024 * 1024 * 10)) ||
					(f2.exists() && f2.length() > (1024 * 1024 * 10))) {					
						downloadButton.setVisibility(View.INVISIBLE);
				} else {					
					downloadButton.setVisibility(View.VISIBLE);
					// The context is cast to View.OnClickListener here, so a context that does not
					// implement it throws ClassCastException.
					downloadButton.setOnClickListener((View.OnClickListener) context);
				}
			}	
			
			// The play listener is attached on every non-null row, whatever the URL or file state.
			playButton.setOnClickListener((View.OnClickListener) context);
		}		
		return view;
	}
}
