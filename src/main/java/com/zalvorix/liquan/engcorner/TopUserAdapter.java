/*
 * Binds rows of user maps to one row layout, used for the ranking list and the fan and follow
 * lists. getView reuses recycled views through a holder kept in the view tag. It picks the info
 * line from the map's USERTYPE and loads the avatar through Glide, falling back to a fixed
 * drawable. The caller's list is kept by reference, not copied.
 */
package com.zalvorix.liquan.engcorner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zalvorix.liquan.engcorner.circleimgview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 排行榜和粉丝/关注列表的行：头像、名字、年级和一行信息。
 * USERTYPE 为 TYPE_LIST 时显示名次和积分；TYPE_FANS / TYPE_SCARE 显示粉丝数和打卡数，
 * TYPE_SCARE 在打卡数或粉丝数与本地保存的不同时标记“有更新”。
 */
public class TopUserAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater inflater;
    private ArrayList<HashMap<String, String>> arrDataList;

    public TopUserAdapter(Context context, ArrayList<HashMap<String, String>> list) {
        this.mContext = context;
        this.arrDataList = list;
        this.inflater = LayoutInflater.from(this.mContext);
    }

    /**
     * Holds the four child views of a row, so findViewById runs once per inflated row rather than
     * on every bind.
     */
    class UserHolder {
        CircleImageView iv_head;
        TextView tv_name;
        TextView tv_grade;
        TextView tv_info;

        public UserHolder(View base) {
            this.iv_head = (CircleImageView) base.findViewById(R.id.iv_topuser_head);
            this.tv_name = (TextView) base.findViewById(R.id.tv_topuser_name);
            this.tv_grade = (TextView) base.findViewById(R.id.tv_topuser_grade);
            this.tv_info = (TextView) base.findViewById(R.id.tv_topuser_info);
        }
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so no rows are shown.
        if (arrDataList != null) {
            return arrDataList.size();
        }
        return 0;
    }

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
        UserHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_topuser, parent, false);
            holder = new UserHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (UserHolder) convertView.getTag();
        }
        // When the context or list is missing, or the position is out of range, the row is
        // returned unbound. Its holder is already set, so the view can still be recycled.
        if (mContext == null || arrDataList == null || position < 0 || position >= arrDataList.size()) {
            return convertView;
        }
        HashMap<String, String> map = arrDataList.get(position);
        String strType = map.get("USERTYPE");
        holder.tv_name.setText(map.get("username"));
        holder.tv_grade.setText(map.get("grade"));

        String strSign = map.get("sign");
        String strFans = map.get("fansnum");
        if ("TYPE_LIST".equals(strType)) {
            // The rank comes from the row position, not from the map: position 0 reads 第 1 名.
            holder.tv_info.setText("第 " + (position + 1) + " 名    积分：" + map.get("score"));
        } else {
            String strInfo = "粉丝：" + strFans + "    打卡：" + strSign + "天";
            // String.valueOf turns a missing value into "null", and equals(null) is false, so a
            // missing local value always counts as a change. Example: sign "12", localsign "12",
            // fansnum "5", localfansnum "4" differ on fans, so the row gets [有更新].
            if ("TYPE_SCARE".equals(strType)
                    && (!String.valueOf(strSign).equals(map.get("localsign"))
                    || !String.valueOf(strFans).equals(map.get("localfansnum")))) {
                strInfo += "    [有更新]";
            }
            holder.tv_info.setText(strInfo);
        }

        String imgurl = CacheInfoMgr.getUserImgWholeURL(mContext.getResources(), map.get("imgurl"));
        if (imgurl.length() > 0) {
            Glide.with(mContext)
                    .load(imgurl)
                    .asBitmap()
                    .fitCenter()
                    .placeholder(R.drawable.bunny)
                    .error(R.drawable.bunny)
                    .into(holder.iv_head);
        } else {
            // Clearing cancels any Glide load still pending on this recycled view, so an earlier
            // row's avatar cannot replace the default image afterwards.
            Glide.clear(holder.iv_head);
            holder.iv_head.setImageResource(R.drawable.bunny);
        }
        return convertView;
    }
}
