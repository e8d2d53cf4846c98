/*
 * Builds a list of story rows directly inside a LinearLayout, without recycling.
 * notifyDataSetChanged inflates one item_storyitem row for each non-null map in arrDataList, keeps
 * a StoryConHolder per row in ls_childHolder, and adds the rows to the container in list order.
 * Each row shows the map's "ENTXT" value as an HTML title and its "CHTXT" value as a description
 * whose visibility follows the map's "shiyi" entry. setCurselPos recolours rows that already
 * exist, while selecting a word in a title plays audio through the MediaPlayer given to
 * setMplayer. The replay button reports the row's position to the OnItemClickListener.
 */
package com.zalvorix.liquan.engcorner;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.text.Html;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class StorySAContainer {

	public static final String KEY_SHOW_SHIYI = "shiyi";
	public static final String SHIYI_SHOW = "show";
	public static final String SHIYI_HIDE = "hide";

	private ArrayList<HashMap<String, String>> arrDataList;
	private Context mContext;
	private LayoutInflater inflater;
	private int mi_currentpos;
	private MediaPlayer mplayer;
	private volatile int mi_playSeq;
	private ArrayList<StoryConHolder> ls_childHolder;
	private OnItemClickListener listener;
	private LinearLayout ll_Container;

	public interface OnItemClickListener {
		void onClick(int pos);
	}

	/**
	 * Matches on holder.position, the data index, rather than on the holder's place in
	 * ls_childHolder; with pos 3 only the row built from map 3 turns red, and with -1 (the initial
	 * value) every row is black. No rows are rebuilt.
	 */
	public void setCurselPos(int pos){
		this.mi_currentpos = pos;
		if(ls_childHolder != null){
			for(int i=0; i<ls_childHolder.size(); i++){
				StoryConHolder holder = ls_childHolder.get(i);
				if(holder != null){
					if(holder.position == mi_currentpos){
						holder.tv_title.setTextColor(Color.RED);
					}else{
						holder.tv_title.setTextColor(Color.BLACK);
					}
				}
			}
		}
	}

	public StorySAContainer(Context context, LinearLayout ll_Container, ArrayList<HashMap<String, String>> arrDataList) {
		this.mContext = context;
		this.arrDataList = arrDataList;
		this.ll_Container = ll_Container;

		inflater = LayoutInflater.from(mContext);
		ls_childHolder = new ArrayList<>();
		mi_currentpos = -1;
	}

	public void setMplayer(MediaPlayer mplayer) {
		this.mplayer = mplayer;
	}
	public void setOnItemClickListener(OnItemClickListener listener){
		this.listener = listener;
	}
	/**
	 * Indexes ls_childHolder, which skips null maps, so when map 1 is null getItem(1) returns the
	 * holder whose position is 2.
	 */
	public StoryConHolder getItem(int i){
		if (ls_childHolder != null && i>=0 && i<ls_childHolder.size()){
			return ls_childHolder.get(i);
		}else{
			return null;
		}
	}

	/**
	 * Removing the views and clearing the holders first means that repeated calls replace the rows
	 * rather than adding more. The loop condition re-checks mContext and arrDataList on every
	 * pass, so if either is null the container is left empty. An exception stops the loop, and the
	 * rows already added stay in place.
	 */
	public void notifyDataSetChanged(){
		ll_Container.removeAllViews();
		ls_childHolder.clear();

		try {
			for(int i=0; mContext != null && arrDataList != null && i<arrDataList.size(); i++){
				final HashMap<String, String> map = arrDataList.get(i);
				if(map == null)
					continue;

				View convertView = inflater.inflate(R.layout.item_storyitem, null);
				final StoryConHolder holder = new StoryConHolder(convertView);
				holder.position = i;
				holder.mstr_title = map.get("ENTXT");
				holder.tv_title.setText(Html.fromHtml(holder.mstr_title));
				holder.mstr_desc = map.get("CHTXT");
				holder.tv_desc.setText(holder.mstr_desc);
				// The tag stores the data index that the description toggle in StoryConHolder uses
				// to find this row's map.
				holder.ibtn_shiyi.setTag(i);
				String s_show_shiyi = map.get(KEY_SHOW_SHIYI);
				// Only a missing value or "hide" hides the description; "show" or any other value
				// shows it.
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

				// Reads holder.position when the click happens, which is the index i assigned
				// above.
				holder.ibtn_replay.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(listener != null){
							listener.onClick(holder.position);
						}
					}
				});

				ls_childHolder.add(holder);
				ll_Container.addView(convertView);
			}
		}
		catch (Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Curly apostrophes become straight ones before the file name is built, so "don’t" looks for
	 * "don't.mp3". When no file exists at the path that CacheInfoMgr returns, the URL from
	 * getWordVoiceURL is played instead.
	 */
	private void playVoice(String word, int voiceTYpe) {
		if (word == null || word.trim().length() <= 0 || mContext == null)
			return;

		word = word.replace("’", "'");
		String fileName = word + ".mp3";
		String fullPath = CacheInfoMgr.Instance().getSystemDBPath(mContext, fileName);
		String strSource = CacheInfoMgr.getWordVoicePath(mContext, word, voiceTYpe, fullPath);
		File f = new File(strSource);
		if (f.exists()) {
			playVoiceSource(strSource);
		} else {
			playVoiceSource(CacheInfoMgr.getWordVoiceURL(mContext, word,
					voiceTYpe));
		}

	}

	private void playVoiceSource(final String strSource) {
		if (strSource == null || strSource.length() <= 0)
			return;

		// prepare() is synchronous, so playback is started off the calling thread. Every call
		// starts a new thread on the one shared mplayer; the threads take turns, and only the
		// latest request plays.
		final int seq = ++mi_playSeq;
		// For example, with three quick calls taking seq 1, 2 and 3 while thread 1 still holds the
		// lock, threads 2 and 3 wait; thread 2 then sees that mi_playSeq is 3 and returns, and
		// thread 3 plays. With a null mplayer nothing plays.
		Thread t = new Thread() {
			public void run() {
				synchronized (StorySAContainer.this) {
					if (seq != mi_playSeq)
						return;
					try {
						if (mplayer != null) {
							// The player is reset before each new source, because setDataSource
							// needs a player in its idle state.
							mplayer.reset();
							mplayer.setDataSource(strSource);
							mplayer.prepare();
							mplayer.start();
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		};
		t.start();
	}

	/**
	 * One holder per built row. Its toggle listener works from the button's tag rather than from
	 * position, and its selection callback feeds playVoice.
	 */
	public class StoryConHolder {

		View holdView;
		TextView tv_title;
		TextView tv_desc;
		ImageButton ibtn_shiyi;
		ImageButton ibtn_replay;
		int position;
		String mstr_title;
		String mstr_desc;

		public StoryConHolder(View inview) {
			holdView = inview;
			// Stays -1 until notifyDataSetChanged assigns the data index.
			position = -1;

			tv_title = (TextView)holdView.findViewById(R.id.tv_title);
			tv_desc = (TextView)holdView.findViewById(R.id.tv_desc);
			ibtn_shiyi = (ImageButton)holdView.findViewById(R.id.ibtn_shiyi);
			ibtn_replay = (ImageButton)holdView.findViewById(R.id.ibtn_replay);
			ibtn_shiyi.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(ibtn_shiyi != null && tv_desc != null && arrDataList != null){
						int tag = (int)ibtn_shiyi.getTag();
						// The new state is written back into the shared map, so the next
						// notifyDataSetChanged rebuilds the row as it was left; a null map just
						// hides the description.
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
			// Selecting a single word in the title plays its pronunciation
			tv_title.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
				@Override
				public boolean onCreateActionMode(ActionMode mode, Menu menu) {
					int start = tv_title.getSelectionStart();
					int end = tv_title.getSelectionEnd();
					// Takes the plain text between the selection bounds, without HTML styling.
					// Trimming and the space test limit playback to a selection of a single word.
					CharSequence szWord = tv_title.getText().toString().substring(start, end);
					String szPlayWord = szWord.toString().trim();
					if (szPlayWord != null && szPlayWord.length() > 0 && !szPlayWord.contains(" ")) {
						int i_voicetype = CacheInfoMgr.getVoiceType(mContext);
						playVoice(szPlayWord, i_voicetype);
					}

					// Returning true lets the selection action mode start as usual.
					return true;
				}

				@Override
				public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
					return false;
				}

				@Override
				public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
					return false;
				}

				@Override
				public void onDestroyActionMode(ActionMode mode) {
				}
			});
		}
	}
}
