/*
 * Renders the rows of the learning-task list, where each row is a string map holding a task name
 * and a completion flag. getView reuses recycled row views through a holder kept in each view's
 * tag. It then styles the row by flag: completed rows get gray text with the state image shown,
 * and other rows get blue text with the image hidden.
 */
package com.zalvorix.liquan.engcorner.LearnTaskHelper;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvorix.liquan.engcorner.R;

import java.util.ArrayList;
import java.util.HashMap;

public class LearnTaskAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    /**
     * Holds the caller's list by reference, so rows the caller clears and re-adds to that same
     * list appear on the next redraw without a new adapter.
     */
    private ArrayList<HashMap<String, String>> arrDataList = null;
    public final static  String KEY_TASK_NAME = "taskname";
    public final static  String KEY_TASK_STATE = "taskstate";
    public final static String TASK_LEARN_WORD = "完成今日学习计划";
    public final static String TASK_REVIEW_REVIEW = "完成一项复习内容";
    public final static String TASK_LINK_WORD = "玩一次连连看游戏";
    public final static String TASK_READ_TALK = "完成一篇短文阅读";
    public final static String TASK_STC_PRACTICE = "完成一次例句练习";
    /**
     * Completion flags as strings, since rows are string-to-string maps: STRING_VAL_ONE marks a
     * finished task and STRING_VAL_ZERO a pending one.
     */
    public final static String STRING_VAL_ONE = "1";
    public final static String STRING_VAL_ZERO = "0";
    private Context mContext = null;

    public LearnTaskAdapter(Context context, ArrayList<HashMap<String, String>> arrList) {
        mContext = context;
        try {
            inflater = LayoutInflater.from(this.mContext);
            arrDataList = arrList;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public int getCount() {
        if (arrDataList != null)
            return arrDataList.size();
        return 0;
    }


    @Override
    public Object getItem(int position) {
        // Returns the position rather than the row map, so click handlers must look the row up in
        // the list by position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int mi_position, View convertView, ViewGroup parent) {
        MyListHolderViewer itemViewer = null;
        // Only new views are inflated and given a holder; a recycled view already carries its
        // holder in the tag, so findViewById runs once per view.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_task, null);
            itemViewer = new MyListHolderViewer(convertView);
            convertView.setTag(itemViewer);

        } else
            itemViewer = (MyListHolderViewer) convertView.getTag();
        if (mContext == null || arrDataList == null) return convertView;
        // Out-of-range positions return the view unbound, so it keeps whatever text it last
        // showed.
        if (mi_position < 0 || mi_position >= arrDataList.size()) return convertView;
        HashMap<String, String> map = arrDataList.get(mi_position);
        try {
            itemViewer.mi_position = mi_position;
            String strName = map.get(KEY_TASK_NAME);
            // Only a flag of exactly "1" counts as done; any other value, such as "0", takes the
            // pending branch.
            if (map.get(KEY_TASK_STATE).equals(STRING_VAL_ONE)) {
                itemViewer.tv_task.setText(strName);
                itemViewer.iv_taskstate.setVisibility(View.VISIBLE);
                itemViewer.tv_task.setTextColor(Color.LTGRAY);
            }
            else {
                itemViewer.tv_task.setText(strName);
                itemViewer.iv_taskstate.setVisibility(View.INVISIBLE);
                itemViewer.tv_task.setTextColor(Color.rgb(33,150,243));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }


    /**
     * Caches the text and image children of an item_task row; mi_position records the last
     * position bound to it.
     */
    class MyListHolderViewer {
        int mi_position;
        TextView tv_task;
        ImageView iv_taskstate;

        private MyListHolderViewer(View baseView) {

            this.tv_task = (TextView) baseView
                    .findViewById(R.id.tv_task);
            this.iv_taskstate = (ImageView) baseView
                    .findViewById(R.id.iv_taskstate);
            this.mi_position = 0;

        }

    }


}
