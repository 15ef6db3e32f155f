package app.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import app.media.PlaybackState;
import app.model.BbsItem;
import net.caldemex.app.korean.lite.R;

/**
 * Rows read from PlaybackState.wowtalkList, not from the constructor's list. The count comes from the
 * constructor's list, so wowtalkList must hold at least that many items.
 */
public class WapTalkAdapter extends ArrayAdapter<BbsItem> {

	private BbsItem currentItem = null;		
	private int layoutResource;
	private Context context;
	
	public WapTalkAdapter(Context context, int layoutResource, List<BbsItem> objects) {
		super(context, layoutResource, objects);		
		this.context = context;
		this.layoutResource = layoutResource;	
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = layoutInflater.inflate(layoutResource, null);
		}	
		
		currentItem = PlaybackState.wowtalkList.get(position);

		if (currentItem != null) {
			TextView nameTextView = (TextView)view.findViewById(R.id.tv_wapl_name);
			TextView dateTextView = (TextView)view.findViewById(R.id.tv_wapl_date);
			TextView contentTextView 	 = (TextView)view.findViewById(R.id.tv_wapl_content);
			ImageView typeImageView = (ImageView)view.findViewById(R.id.iv_wapl_type);
			
			// The blank check trims, so a whitespace-only value counts as blank. setName(...) is then
			// called with the localized no-name string before binding.
			if (currentItem.getName() == null || currentItem.getName().trim().equals(""))
				currentItem.setName(context.getResources().getString(R.string.wowtalk_no_name));
			
			nameTextView.setText(currentItem.getName());			
			dateTextView.setText(currentItem.getDate());
			contentTextView.setText(currentItem.getContents());
			
			/* 
			 * 타입 
			 * 2: 모바일, 3: MAC, 4: iPhone, 5: iPad, 그 외: WEB
			 */
			String wowType = currentItem.getType() == null ? "" : currentItem.getType();
			// A null getType() becomes "", which falls to the web icon. So does any code other than 2 to
			// 5.
			if (wowType.equals("2")) // 모바일 기기
			{
				typeImageView.setImageResource(R.drawable.btn_wowtalk_type_android);
				// The content description is set with each icon so screen readers announce the
				// device type.
				typeImageView.setContentDescription(context.getString(R.string.title_wowtalk_type_mobile));				
			}
			else if (wowType.equals("3")) //MAC
			{
				typeImageView.setImageResource(R.drawable.btn_wowtalk_type_mac);
				typeImageView.setContentDescription(context.getString(R.string.title_wowtalk_type_mac));
			}
			else if (wowType.equals("4")) // iPhone
			{
				typeImageView.setImageResource(R.drawable.btn_wowtalk_type_iphone);			
				typeImageView.setContentDescription(context.getString(R.string.title_wowtalk_type_iphone));				
			}
			else if (wowType.equals("5")) // iPad
			{
				typeImageView.setImageResource(R.drawable.btn_wowtalk_type_ipad);
				typeImageView.setContentDescription(context.getString(R.string.title_wowtalk_type_ipad));				
			}
			else // Web
			{
				typeImageView.setImageResource(R.drawable.btn_wowtalk_type_web_2020);
				typeImageView.setContentDescription(context.getString(R.string.title_wowtalk_type_web));
			}		
		}		
		return view;
	}		
}
