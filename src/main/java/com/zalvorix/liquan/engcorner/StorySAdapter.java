/*
 * RecyclerView adapter over the same list of maps and the same row layout as the container class.
 * onBindViewHolder fills a recycled holder with the map's "ENTXT" text as a plain title and its
 * "CHTXT" text as the description, with visibility taken from the "shiyi" entry, and it colours
 * the selected row red. setCurselPos only stores the index, so colours change when rows are next
 * bound after the caller notifies the adapter. The replay button reports the bound position to the
 * OnItemClickListener.
 */
package com.zalvorix.liquan.engcorner;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class StorySAdapter extends RecyclerView.Adapter<StorySAdapter.StoryItemHolder>{

	public static final String KEY_SHOW_SHIYI = "shiyi";
	public static final String SHIYI_SHOW = "show";
	public static final String SHIYI_HIDE = "hide";

	private ArrayList<HashMap<String, String>> arrDataList;
	private Context mContext;
	private LayoutInflater inflater;
	private int mi_currentpos;
	private OnItemClickListener listener;

	public interface OnItemClickListener {
		void onClick(int pos);
	}

	public void setCurselPos(int pos){
		this.mi_currentpos = pos;
	}

	public StorySAdapter(Context context, ArrayList<HashMap<String, String>> arrDataList) {
		this.mContext = context;
		this.arrDataList = arrDataList;

		inflater = LayoutInflater.from(mContext);
		mi_currentpos = -1;
	}
	public void setOnItemClickListener(OnItemClickListener listener){
		this.listener = listener;
	}

	@Override
	public StoryItemHolder onCreateViewHolder(ViewGroup parent, int viewType){
		// Passing the parent with attachToRoot false applies the row's layout params and leaves
		// attaching to the RecyclerView.
		View convertView = inflater.inflate(R.layout.item_storyitem, parent, false);
		StoryItemHolder holder = new StoryItemHolder(convertView);
		return holder;
	}

	@Override
	public void onBindViewHolder(final StoryItemHolder holder, final int position) {
		final HashMap<String, String> map;
		// The map is assigned inside the condition so that null is checked in the same guard. On
		// an early return a recycled holder keeps whatever it showed for its previous position.
		if (mContext == null || arrDataList == null || position < 0 || position >= arrDataList.size() ||
				(map = arrDataList.get(position)) == null){
			return;
		}
		try {
			holder.mstr_title = map.get("ENTXT");
			holder.tv_title.setText(holder.mstr_title);
			holder.mstr_desc = map.get("CHTXT");
			holder.tv_desc.setText(holder.mstr_desc);
			holder.ibtn_shiyi.setTag(position);
			String s_show_shiyi = map.get(KEY_SHOW_SHIYI);
			if(s_show_shiyi == null || s_show_shiyi.equals(SHIYI_HIDE)){
				holder.tv_desc.setVisibility(View.GONE);
			}else{
				holder.tv_desc.setVisibility(View.VISIBLE);
			}

			if(position == mi_currentpos){
				holder.tv_title.setTextColor(Color.RED);
			}else{
				holder.tv_title.setTextColor(Color.BLACK);
			}

			// Captures the position at bind time. Because each bind replaces the listener, a
			// recycled row reports its current position.
			holder.ibtn_replay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(listener != null){
						listener.onClick(position);
					}
				}
			});
		}
		catch (Exception ex){
			ex.printStackTrace();
		}
	}

	@Override
	public int getItemCount() {
		if (arrDataList != null)
			return arrDataList.size();
		else
			return 0;
	}

	class StoryItemHolder extends RecyclerView.ViewHolder {
		TextView tv_title;
		TextView tv_desc;
		ImageButton ibtn_shiyi;
		ImageButton ibtn_replay;
		String mstr_title;
		String mstr_desc;

		public StoryItemHolder(View view) {
			super(view);
			tv_title = (TextView)view.findViewById(R.id.tv_title);
			tv_desc = (TextView)view.findViewById(R.id.tv_desc);
			ibtn_shiyi = (ImageButton)view.findViewById(R.id.ibtn_shiyi);
			ibtn_replay = (ImageButton)view.findViewById(R.id.ibtn_replay);
			ibtn_shiyi.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The toggle writes its state into the map because onBindViewHolder reads it
					// back; without this, a recycled row would lose the state when scrolled back
					// into view.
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
