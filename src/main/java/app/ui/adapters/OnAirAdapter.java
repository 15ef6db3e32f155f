/*
 * Binds OnAirItem rows to a row showing the title, the cast line and an on-air badge. Rows come
 * from the list given to the constructor, the same list handed to ArrayAdapter. The cast text gets
 * a "With : " prefix only when it has content, and the badge shows only when the item's on-air
 * flag is exactly "Y".
 */
package app.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import app.model.OnAirItem;
import net.caldemex.app.korean.lite.R;

public class OnAirAdapter extends ArrayAdapter<OnAirItem> {

	private List<OnAirItem> items = null;
	private int layoutResource = 0;
	private OnAirItem currentItem = null;		
	
	public OnAirAdapter(Context context, int resource, List<OnAirItem> objects) {
		super(context, resource, objects);
		this.layoutResource = resource;
		this.items = objects; 
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// Inflates a row only when no recycled row is passed in; a reused row has its title, cast
		// and badge overwritten.
		if (view == null) {
			LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = layoutInflater.inflate(layoutResource, null);
		}	
		
		currentItem = items.get(position);

		// A null item skips binding entirely, leaving a recycled row's previous content on screen.
		if (currentItem != null) {
			ImageView onAir = (ImageView)view.findViewById(R.id.img_broadcasting_onair);
			TextView titleTextView = (TextView)view.findViewById(R.id.tv_broadcasting_title);
			TextView cast = (TextView)view.findViewById(R.id.tv_broadcasting_cast);

			titleTextView.setText(currentItem.getTitle());
			
			String castInfo = currentItem.getCast();
			// Null or empty cast text is shown unchanged, so no bare "With : " appears; a cast of
			// "A" becomes "With : A".
			if (castInfo == null || castInfo.equals(""))
			{
				castInfo = currentItem.getCast();
			}
			else {
				castInfo = "With : " + currentItem.getCast();
			}
			// TextView.setText treats null as empty text, so a null cast shows a blank line.
			cast.setText(castInfo);			
			// getOnAir() must be non-null, and only the exact string "Y" shows the badge. INVISIBLE keeps
			// the badge's space so rows stay aligned.
			onAir.setVisibility(currentItem.getOnAir().equals("Y") ? View.VISIBLE : View.INVISIBLE);
		}		
		return view;
	}	
}
