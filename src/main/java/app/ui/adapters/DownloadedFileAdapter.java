/*
 * Binds downloaded DownloadItem rows to a row showing the title, a delete button and a play
 * button. The delete button is shown only when a file exists at the item's path. Both buttons
 * carry the item as their tag and use the adapter's context, cast to View.OnClickListener, as
 * their click listener.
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

import app.model.DownloadItem;
import net.caldemex.app.korean.lite.R;

public class DownloadedFileAdapter extends ArrayAdapter<DownloadItem> {

	private DownloadItem currentItem = null;		
	private Context  context;	
	private int layoutResource;
	private ArrayList<DownloadItem> items;
	
	public DownloadedFileAdapter(Context context, int layoutResource,	ArrayList<DownloadItem> objects) {
		super(context, layoutResource, objects);
		this.context = context;		
		this.layoutResource = layoutResource;	
		this.items = objects;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// Inflates a new row only when no recycled row is passed in; otherwise the existing views
		// are reused and rebound.
		if (view == null) {
			LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = layoutInflater.inflate(layoutResource, null);
		}	
		
		currentItem = items.get(position);		

		if (currentItem != null) {			
			TextView titleTextView 	  	= (TextView)view.findViewById(R.id.tv_feed_title);
			Button fileDeleteButton 		= (Button)view.findViewById(R.id.btn_feed_file_delete);
			Button playButton 			= (Button)view.findViewById(R.id.btn_feed_play);
			 
			titleTextView.setText(currentItem.getFileName());
			titleTextView.setSelected(true);
			
			// getFilePath() is used as a full file path. File's constructor throws NullPointerException if
			// it is null.
			File f1 = new File(currentItem.getFilePath());			
			
			/* 파일이 없으면 삭제 버튼 숨김 */
			fileDeleteButton.setTag(currentItem);
			// Tagging both buttons with the item lets the shared listener know which row's file to
			// act on.
			playButton.setTag(currentItem);
			// Both listeners are attached only when the file exists; for a missing file this pass
			// sets no listener on either button.
			if (!f1.exists()) {				
				fileDeleteButton.setVisibility(View.INVISIBLE);
			} else {
					fileDeleteButton.setVisibility(View.VISIBLE);
					// The cast requires the context to implement View.OnClickListener, or
					// ClassCastException is thrown.
					fileDeleteButton.setOnClickListener((View.OnClickListener) context);
					playButton.setOnClickListener((View.OnClickListener) context);
			}	
		}		
		return view;
	}
}
