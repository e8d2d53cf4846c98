/*
 * Feeds the list of maps filled by SchemeActivity into rows that show a word and its day label.
 * `getView` reuses row views through a holder stored in the view's tag, and it reads each row's
 * map again every time it is called, so changes made to the shared list appear after
 * `notifyDataSetChanged`.
 */
package com.zalvorix.liquan.engcorner;

import android.content.Context;
import android.support.v4.widget.TextViewCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class SchemeWordAdapter extends BaseAdapter {
    public static final String KEY_WORD_NAME = "wordname";
    public static final String KEY_WORD_SCHEME = "wordscheme";

    private Context mContext;
    private LayoutInflater inflater;
    /**
     * This is the caller's list itself, not a copy. Each map is read through `KEY_WORD_NAME` and
     * `KEY_WORD_SCHEME`.
     */
    private ArrayList<HashMap<String,String>> arrDataList;

    public SchemeWordAdapter(Context context, ArrayList<HashMap<String,String>> wordinfoAttrs) {
        mContext = context;
        try {
            inflater = LayoutInflater.from(mContext);
            arrDataList = wordinfoAttrs;
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    @Override
    public int getCount() {
        if(arrDataList != null){
            return arrDataList.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the map.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Holds the two text views of a row, so a recycled view skips the `findViewById` lookups.
     */
    class SchemeWordHolderViewer{
        TextView tv_wordname;
        TextView tv_schemeday;
        public SchemeWordHolderViewer(View item){
            tv_wordname = (TextView)item.findViewById(R.id.tv_wordname);
            tv_schemeday = (TextView)item.findViewById(R.id.tv_schemeday);

            // Text in both views shrinks or grows between 10 and 18 dp, in 1 dp steps, to fit the
            // view.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                    tv_wordname,10,18,1, TypedValue.COMPLEX_UNIT_DIP);
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                    tv_schemeday,10,18,1, TypedValue.COMPLEX_UNIT_DIP);
        }
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        SchemeWordHolderViewer holderViewer;
        // A new row is inflated only when there is no recycled view, and its holder is stored in
        // the tag that the else branch reads back.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_schemword, null);
            holderViewer = new SchemeWordHolderViewer(convertView);
            convertView.setTag(holderViewer);
        }else{
            holderViewer = (SchemeWordHolderViewer)convertView.getTag();
        }

        // When the position is outside the list, the view is returned without binding, so a
        // recycled view keeps its old text.
        if (null == mContext || null == arrDataList || position < 0 || position >= arrDataList.size()) {
            return convertView;
        }

        HashMap<String,String> wordinfo =  arrDataList.get(position);
        //获取单词信息
        try {
            String wordname =  wordinfo.get(KEY_WORD_NAME);
            String wordscheme = wordinfo.get(KEY_WORD_SCHEME);


            // 单词
            holderViewer.tv_wordname.setText(wordname);
            // 学习天数
            holderViewer.tv_schemeday.setText(wordscheme);

        }catch (Exception e){
            e.printStackTrace();
        }

        return convertView;
    }

}
