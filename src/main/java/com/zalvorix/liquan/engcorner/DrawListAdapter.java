/*
 * Binds a list of story maps to grid cells. Each cell shows the Chinese title, a cover loaded by
 * Glide from the map's cover URL, and a badge that appears only when the vip tag equals "1". The
 * adapter reads the caller's list by reference, so the caller changes that list and then calls
 * notifyDataSetChanged. The key constants are the ones DrawListActivity uses when it builds each
 * map.
 */
package com.zalvorix.liquan.engcorner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;

public class DrawListAdapter extends BaseAdapter {

    /**
     * Only an exact "1" shows the badge. Any other value, including a missing entry, hides it.
     */
    public static final String VIP_TAG_YES = "1";
    public static final String VIP_TAG_NO = "0";

    /**
     * DrawListActivity stores entries under these keys and also uses them as the field names it
     * looks up in each downloaded record.
     */
    public static final String KEY_KEY_TITLE = "keytitle";
    public static final String KEY_EN_TITLE = "entitle";
    public static final String KEY_CH_TITLE = "chtitle";
    public static final String KEY_BOOK_FACE = "bookface";
    public static final String KEY_VIP_TAG = "viptag";
    public static final String KEY_WORD_TAG = "wordtag";


    private Context mContext;
    private LayoutInflater inflater;
    private ArrayList<HashMap<String, String>> arrDataList;

    public DrawListAdapter(Context context, ArrayList<HashMap<String, String>> arr) {
        this.mContext = context;
        this.arrDataList = arr;
        this.inflater = LayoutInflater.from(this.mContext);
    }

    /**
     * Caches the three child views of a cell in the cell's tag, so a recycled view skips the
     * findViewById calls. The string fields hold the values of the position the cell last showed.
     */
    class MyGridHolderViewer {
        TextView tv_title;
        ImageView iv_bookpic;
        ImageView iv_viptag;

        String mstr_title;
        String mstr_keytitle;
        String mstr_bookface;
        String mstr_wordtag;
        String mstr_viptag;

        public MyGridHolderViewer(View base) {
            this.tv_title = (TextView) base.findViewById(R.id.tv_title);
            this.iv_bookpic = (ImageView) base.findViewById(R.id.iv_bookpic);
            this.iv_viptag = (ImageView) base.findViewById(R.id.iv_viptag);
        }
    }

    @Override
    public int getCount() {
        if (arrDataList != null) {
            return arrDataList.size();
        }
        return 0;
    }

    /**
     * Returns the position rather than the map. Code that needs the data indexes the list itself,
     * as showStoryContent does.
     */
    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MyGridHolderViewer holder;
        float fWidth;
        float fHeight;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_draw, null);
            if (mContext != null) {
                // Three columns across the screen, cover height 1.5x the width
                fWidth = mContext.getResources().getDisplayMetrics().widthPixels;
                fWidth /= 3.0;
                fHeight = (float) (fWidth * 1.5);
                // For example, a screen 1080 px wide gives cells 360 px wide and 540 px tall; the
                // int casts drop any fraction. The size is set only when a view is inflated, and
                // recycled views keep it.
                convertView.setLayoutParams(new AbsListView.LayoutParams((int) fWidth, (int) fHeight));
            }
            holder = new MyGridHolderViewer(convertView);
            convertView.setTag(holder);
        } else {
            holder = (MyGridHolderViewer) convertView.getTag();
        }
        // When this check fails, a recycled view is returned still showing its previous content.
        if (mContext != null && arrDataList != null && position >= 0 && position < arrDataList.size()) {

            HashMap<String, String> map = arrDataList.get(position);
            try {
                holder.mstr_title = map.get(KEY_CH_TITLE);
                holder.tv_title.setText(holder.mstr_title);
                holder.mstr_keytitle = map.get(KEY_KEY_TITLE);
                holder.mstr_wordtag = map.get(KEY_WORD_TAG);
                holder.mstr_viptag = map.get(KEY_VIP_TAG);

                if (holder.mstr_viptag != null && holder.mstr_viptag.equals(VIP_TAG_YES)) {
                    holder.iv_viptag.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE keeps the badge's space in the layout, so cells line up whether or
                    // not the badge shows.
                    holder.iv_viptag.setVisibility(View.INVISIBLE);
                }

                holder.mstr_bookface = map.get(KEY_BOOK_FACE);
                // The same drawable is shown while the cover loads and if loading fails, so a bad
                // URL leaves the default cover in place.
                Glide.with(mContext)
                        .load(holder.mstr_bookface)
                        .asBitmap()
                        .fitCenter()
                        .placeholder(R.drawable.load_book)
                        .error(R.drawable.load_book)
                        .into(holder.iv_bookpic);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return convertView;
    }
}
