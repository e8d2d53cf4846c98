/*
 * Turns the shared list of title maps into rows showing the English title, the Chinese title and a
 * VIP icon. The activity passes in its own list object and rebuilds it in place, then calls
 * notifyDataSetChanged, so the adapter reads the activity's current rows directly. The KEY_
 * constants are the map keys both classes use for each field.
 */
package com.zalvorix.liquan.engcorner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class ReadTalkAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater inflater;
    private ArrayList<HashMap<String,String>> arrDataList;
    public static final String KEY_KEY_TITLE = "keytitle";
    public static final String KEY_EN_TITLE = "entitle";
    public static final String KEY_CH_TITLE = "chtitle";
    public static final String KEY_WORD_TAG = "wordtag";
    public static final String KEY_VIP_TAG = "viptag";
    /**
     * Flags are stored as strings; only "1" in the VIP field shows the icon.
     */
    public static final String VIP_TAG_YES = "1";
    public static final String VIP_TAG_NO = "0";

    /**
     * Recycles row views: a view is inflated only when none is passed in, and its ReadTalkHolder
     * is kept in the view tag so later calls skip findViewById.
     */
    public View getView(int i, View view, ViewGroup viewGroup) {
        ReadTalkHolder holder;
        if(view==null){
            view=inflater.inflate(R.layout.item_sysword,null);
            holder = new ReadTalkHolder(view);
            view.setTag(holder);
        }else{
            holder = (ReadTalkHolder)view.getTag();
        }
        // For an out-of-range position the recycled view is returned unchanged and may still show
        // an older row.
        if(mContext!=null&&arrDataList!=null&&i>=0&&i<arrDataList.size()){
            HashMap<String,String> datainfo = arrDataList.get(i);
            try {
                holder.mstr_title = datainfo.get(KEY_EN_TITLE);
                holder.tv_title.setText(holder.mstr_title);

                holder.mstr_desc = datainfo.get(KEY_CH_TITLE);
                holder.tv_desc.setText(holder.mstr_desc);

                holder.mstr_keytitle = datainfo.get(KEY_KEY_TITLE);
                holder.mstr_wordtag = datainfo.get(KEY_WORD_TAG);
                holder.mstr_viptag = datainfo.get(KEY_VIP_TAG);
                if (holder.mstr_viptag != null && holder.mstr_viptag.equals(VIP_TAG_YES)) {
                    holder.iv_viptag.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE rather than GONE keeps the icon's space in the row layout.
                    holder.iv_viptag.setVisibility(View.INVISIBLE);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return view;
    }

    public long getItemId(int i) {
        return i;
    }

    public int getCount() {
        if ( arrDataList != null ) {
            return arrDataList.size();
        }
        return 0;
    }

    public Object getItem(int i) {
        // Returns the position as a boxed Integer, not the row's map.
        return i;
    }

    public ReadTalkAdapter(Context execontext, ArrayList<HashMap<String,String>> arrUserLists) {
        mContext = execontext;
        arrDataList = arrUserLists;
        inflater = LayoutInflater.from(mContext);
    }

    /**
     * Caches a row's views and the strings last bound to it; the VIP flag defaults to off until
     * getView binds a row.
     */
    class ReadTalkHolder {
        TextView tv_title;
        TextView tv_desc;
        ImageView iv_viptag;
        String mstr_title;
        String mstr_desc;
        String mstr_keytitle;
        String mstr_wordtag;
        String mstr_viptag;
        public ReadTalkHolder(View view) {
            tv_title = (TextView) view.findViewById(R.id.tv_title);
            tv_desc = (TextView) view.findViewById(R.id.tv_desc);
            iv_viptag = (ImageView) view.findViewById(R.id.iv_viptag);
            mstr_title = "";
            mstr_desc = "";
            mstr_keytitle = "";
            mstr_wordtag = "";
            mstr_viptag = VIP_TAG_NO;
        }
    }
}
