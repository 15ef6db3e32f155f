/*
 * Binds BroadcastItem rows to a row showing the broadcaster, title and start time. Rows come from
 * the list given to the constructor, which is also the list handed to ArrayAdapter, so the count
 * and the items stay in step.
 */
package app.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import app.model.BroadcastItem;
import net.caldemex.app.korean.lite.R;

public class MusicSelectionAdapter extends ArrayAdapter<BroadcastItem> {

	private BroadcastItem currentItem = null;		
	private int layoutResource;
	private List<BroadcastItem> items;
	
	public MusicSelectionAdapter(Context context, int layoutResource, List<BroadcastItem> objects) {
		super(context, layoutResource, objects);		
		this.layoutResource = layoutResource;	
		this.items = objects;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// Inflates a row only when none is recycled; reused rows just get their text replaced.
		if (view == null) {
			LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = layoutInflater.inflate(layoutResource, null);
		}	
		
		currentItem = items.get(position);

		// A null item skips binding, so a recycled row would keep showing the previous item's
		// text.
		if (currentItem != null) {
			TextView broadCasterTextView = (TextView)view.findViewById(R.id.tv_music_selection_broadcaster);
			TextView titleTextView 	 = (TextView)view.findViewById(R.id.tv_music_selection_title);
			TextView startTimeTextView = (TextView)view.findViewById(R.id.tv_music_selection_start_time);
			
			// Selecting the title lets it scroll when its layout uses marquee ellipsizing; without
			// marquee this has no visible effect.
			titleTextView.setSelected(true);			
			titleTextView.setText(currentItem.getTitle());
			// The broadcaster field is filled from getArtist().
			broadCasterTextView.setText(currentItem.getArtist());
			startTimeTextView.setText(currentItem.getTime());
		}		
		return view;
	}	  
}
