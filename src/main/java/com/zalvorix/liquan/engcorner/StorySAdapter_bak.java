/*
 * ListView-style BaseAdapter over the list of maps with the same row layout, but its holder has no
 * replay button and the adapter takes no click listener. getView inflates a row and stores a
 * StoryItemHolder in the view's tag only when no convertView is given, and otherwise reuses the
 * holder from the tag. It then fills the title and description from "ENTXT" and "CHTXT", sets
 * visibility from the "shiyi" entry, and colours the row at mi_currentpos red.
 */
package com.zalvorix.liquan.engcorner;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class StorySAdapter_bak extends BaseAdapter {

	public static final String KEY_SHOW_SHIYI = "shiyi";
	public static final String SHIYI_SHOW = "show";
	public static final String SHIYI_HIDE = "hide";

	private ArrayList<HashMap<String, String>> arrDataList;
	private Context mContext;
	private LayoutInflater inflater;
	private int mi_currentpos;

	public void setCurselPos(int pos){
		this.mi_currentpos = pos;
	}

	public StorySAdapter_bak(Context context, ArrayList<HashMap<String, String>> arrDataList) {
		this.mContext = context;
		this.arrDataList = arrDataList;

		inflater = LayoutInflater.from(mContext);
		mi_currentpos = -1;
	}

	@Override
	public int getCount() {
		if (arrDataList != null)
			return arrDataList.size();
		else
			return 0;
	}

	@Override
	public Object getItem(int i) {
		return i;
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int i, View convertView, ViewGroup parent) {
		StoryItemHolder holder;
		if(convertView==null){
			convertView = inflater.inflate(R.layout.item_storyitem, null);
			holder = new StoryItemHolder(convertView);
			convertView.setTag(holder);
		}else{
			holder = (StoryItemHolder)convertView.getTag();
		}

		// This guard comes after the holder is set up, so even an out-of-range index still returns
		// a usable view, showing its previous contents.
		if (mContext == null || arrDataList == null || i < 0 || i >= arrDataList.size())
			return convertView;

		final HashMap<String, String> map = arrDataList.get(i);
		// A null map makes map.get throw inside this try; the exception is printed, and the row
		// keeps what it showed before.
		try {
			holder.mstr_title = map.get("ENTXT");
			holder.tv_title.setText(holder.mstr_title);
			holder.mstr_desc = map.get("CHTXT");
			holder.tv_desc.setText(holder.mstr_desc);
			holder.ibtn_shiyi.setTag(i);
			String s_show_shiyi = map.get(KEY_SHOW_SHIYI);
			if(s_show_shiyi == null || s_show_shiyi.equals(SHIYI_HIDE)){
				holder.tv_desc.setVisibility(View.GONE);
			}else{
				holder.tv_desc.setVisibility(View.VISIBLE);
			}

			if(i == mi_currentpos){
				holder.tv_title.setTextColor(Color.RED);
			}else{
				holder.tv_title.setTextColor(Color.BLACK);
			}
		}
		catch (Exception ex){
			ex.printStackTrace();
		}
		return convertView;
	}

	class StoryItemHolder {
		TextView tv_title;
		TextView tv_desc;
		ImageButton ibtn_shiyi;
		String mstr_title;
		String mstr_desc;

		public StoryItemHolder(View view) {
			tv_title = (TextView)view.findViewById(R.id.tv_title);
			tv_desc = (TextView)view.findViewById(R.id.tv_desc);
			ibtn_shiyi = (ImageButton)view.findViewById(R.id.ibtn_shiyi);
			ibtn_shiyi.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tag is read on each click, so a reused view toggles the map of the index
					// it was last bound to, and getView later restores the stored state.
					if(ibtn_shiyi != null && tv_desc != null && arrDataList != null){
						int tag = (int)ibtn_shiyi.getTag();
						HashMap<String, String> map = arrDataList.get(tag);
						if(map != null){
							if(tv_desc.getVisibility() == View.VISIBLE){
								tv_desc.setVisibility(View.GONE);
								map.put(KEY_SHOW_SHIYI, SHIYI_HIDE);
							}else{
								tv_desc.setVisibility(View.VISIBLE);
								map.put(KEY_SHOW_SHIYI, SHIYI_SHOW);
							}
						}
						else{
							tv_desc.setVisibility(View.GONE);
						}
					}
				}
			});
		}
	}
}
