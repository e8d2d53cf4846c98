/*
 * Backs a word list for a story: each row shows a word, its description, a mastery label and a
 * toggle that puts the word in or takes it out of the "SYSBOOK_DIY" book. Rows are recycled
 * through a holder kept in the view's tag. The holder's click listener reads the row index stored
 * at bind time, so the same listener always acts on the word currently shown. The toggle writes
 * the new "diyornot" flag back into the row's map, so redrawing the row keeps the choice.
 */
package com.zalvorix.liquan.engcorner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class StoryWordAdapter extends BaseAdapter {
    private ArrayList<HashMap<String, String>> arrDataList;
    private Context mContext;
    private LayoutInflater inflater;

    public StoryWordAdapter(Context context, ArrayList<HashMap<String, String>> list) {
        mContext = context;
        this.arrDataList = list;
        inflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        if (arrDataList != null) {
            return arrDataList.size();
        } else {
            return 0;
        }
    }

    /**
     * Returns the index itself rather than the row's map.
     */
    @Override
    public Object getItem(int i) {
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        StoryWordHolder holder;
        // A new row is inflated only when there is no view to reuse; a reused row gets its holder
        // back from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_storyword, null);
            holder = new StoryWordHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (StoryWordHolder) convertView.getTag();
        }
        if (mContext == null || arrDataList == null) return convertView;
        if (i < 0 || i >= arrDataList.size()) return convertView;
        HashMap<String, String> map = arrDataList.get(i);
        try {
            // Updated on every bind because a recycled holder's listener was built for its first
            // row and must now act on this one.
            holder.mi_position = i;
            holder.mstr_title = map.get("wordname");
            holder.tv_title.setText(holder.mstr_title);
            holder.mstr_desc = map.get("worddesc");
            holder.tv_desc.setText(holder.mstr_desc);
            String maybe = map.get("wordstate");
            // A missing or empty state is treated as 0, so it gets the first label.
            if (maybe == null || maybe.length() <= 0) {
                maybe = "0";
            }
            // A non-numeric state leaves tv_state as it was. Bands: 0 or below, 1 to 69, 100 and
            // up, and 70 to 99 falls to the last branch, so 85 shows the yibei_txt string.
            if (CacheInfoMgr.isNumeric(maybe)) {
                int state = CacheInfoMgr.parse2Int(maybe);
                if (state <= 0) {
                    holder.tv_state.setText(mContext.getResources().getString(R.string.weibei_txt));
                } else if (state > 0 && state < 70) {
                    holder.tv_state.setText(mContext.getResources().getString(R.string.shengshu_txt));
                } else if (state >= 100) {
                    holder.tv_state.setText(mContext.getResources().getString(R.string.shulian_txt));
                } else {
                    holder.tv_state.setText(mContext.getResources().getString(R.string.yibei_txt));
                }
            }
            String is_diywordenum = map.get("diyornot");
            // Only a missing value or "N" shows unselected; any other value shows selected.
            if (is_diywordenum == null || is_diywordenum.equals("N")) {
                holder.ibtn_chgdiystate.setImageResource(R.drawable.unselect);
            } else {
                holder.ibtn_chgdiystate.setImageResource(R.drawable.select);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    // 封装的支持类
    class StoryWordHolder {
        TextView tv_title;
        TextView tv_desc;
        TextView tv_state;
        ImageButton ibtn_chgdiystate;
        String mstr_title;
        String mstr_desc;
        String mstr_state;
        int mi_position;

        public StoryWordHolder(View convertView) {
            tv_title = (TextView) convertView.findViewById(R.id.tv_title);
            tv_desc = (TextView) convertView.findViewById(R.id.tv_desc);
            tv_state = (TextView) convertView.findViewById(R.id.tv_state);
            ibtn_chgdiystate = (ImageButton) convertView.findViewById(R.id.ibtn_chgdiystate);
            // ====== Event here!!! ======
            ibtn_chgdiystate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = mi_position;
                    if (mContext == null || arrDataList == null || position < 0 ||
                            position >= arrDataList.size()) {
                        return;
                    }
                    HashMap<String, String> map = arrDataList.get(position);
                    // Flips the word's "diyornot" flag: adding passes the whole map to the DIY
                    // book, removing passes the word shown in tv_title. Either way the book's word
                    // count is updated, and the new flag is saved into the map even when the title
                    // text is empty.
                    if (map == null) return;
                    String is_diywordenum = map.get("diyornot");
                    if (is_diywordenum == null || is_diywordenum.equals("N")) {
                        // 扩展添加到收藏本
                        is_diywordenum = "Y";
                        ibtn_chgdiystate.setImageResource(R.drawable.select);
                        String searchwordeng = tv_title.getText().toString();
                        if (searchwordeng != null && searchwordeng.length() > 0) {
                            CacheInfoMgr.Instance().addWordtoDIYBook(mContext,
                                    "SYSBOOK_DIY", map);
                            // 更新汇总数据
                            CacheInfoMgr.Instance().updateWordNumofBook(mContext, "SYSBOOK_DIY");
                        }
                    } else {
                        is_diywordenum = "N";
                        ibtn_chgdiystate.setImageResource(R.drawable.unselect);
                        String searchwordeng = tv_title.getText().toString();
                        if (searchwordeng != null && searchwordeng.length() > 0) {
                            CacheInfoMgr.Instance().delWordfromDIYBook(mContext,
                                    "SYSBOOK_DIY", searchwordeng);
                            // 更新汇总数据
                            CacheInfoMgr.Instance().updateWordNumofBook(mContext, "SYSBOOK_DIY");
                        }
                    }
                    map.put("diyornot", is_diywordenum);
                }
            });
            // ====== Event end ===========
        }
    }
}
