/*
 * Binds a list of string maps to grid cells that each hold one TextView. A cell shows either the
 * word name in bold or its description, depending on the showtype value. It is hidden when
 * resulttag is "1", and its background switches between a selected and a normal drawable when
 * selstate is "1". Font sizes are set as indexes into FontSizeArr; the default of -1 keeps the
 * size from the layout, which each holder records when the view is first inflated so that recycled
 * cells can be restored.
 */
package com.zalvorix.liquan.engcorner;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class WordLinkAdapter extends BaseAdapter {

    /**
     * Keys into each row map. Their values are only compared with STRING_VAL_ONE, so any other
     * value, "0" included, takes the other branch.
     */
    public static final String KEY_SHOW_TYPE = "showtype";//String
    public static final String KEY_WORD_NAME = "wordname";//String
    public static final String KEY_WORD_DESC = "worddesc";//String
    public static final String KEY_SEL_STATE = "selstate";//String
    public static final String KEY_RESULT_TAG = "resulttag";//String

    public static final String STRING_VAL_ZERO = "0";
    public static final String STRING_VAL_ONE = "1";

    /**
     * Sizes in sp, because setTextSize(float) uses scaled pixels; the valid indexes are 0 to 2.
     */
    public static final float FontSizeArr[] = {12, 14, 16};

    private Context mContext;
    //当前LayoutInflater
    private LayoutInflater inflater;
    private ArrayList<HashMap<String, String>> arrDataList;

    /**
     * Both start at -1, which applyFontSize treats as "use the layout's size".
     */
    private int mi_wordnameFontSize;
    private int mi_worddescFontSize;
    public void setWordNameFontSize(int sizeIndex){
        mi_wordnameFontSize = sizeIndex;
    }
    public void setWordDescFontSize(int sizeIndex){
        mi_worddescFontSize = sizeIndex;
    }

    /** Sets FontSizeArr[sizeIndex] for a valid index, else the size the cell had from its layout. */
    static void applyFontSize(TextView tv, int sizeIndex, float layoutTextSize){
        // For example, index 1 gives 14sp, while -1 or 3 falls back to layoutTextSize.
        if(sizeIndex >= 0 && sizeIndex < FontSizeArr.length){
            tv.setTextSize(FontSizeArr[sizeIndex]);
        }else{
            // The pixel unit is needed because getTextSize returns pixels; passing the value as sp
            // would scale it a second time.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, layoutTextSize);
        }
    }

    public WordLinkAdapter(Context context, ArrayList<HashMap<String, String>> datas) {
        mContext = context;
        try{
            inflater = LayoutInflater.from(mContext);
            arrDataList = datas;

            mi_wordnameFontSize = -1;
            mi_worddescFontSize = -1;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getCount() {
        if (arrDataList != null){
            return arrDataList.size();
        }
        return 0;
    }


    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the row map.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(int mi_position, View convertView, ViewGroup parent) {
        MyGridHolderViewer holder;
        // New views get a holder stored in their tag, and recycled views reuse it, so findViewById
        // runs only once per view.
        if(convertView==null){
            convertView=inflater.inflate(R.layout.item_linkword, null);
            holder=new MyGridHolderViewer(convertView);
            convertView.setTag(holder);
        }else{
            holder=(MyGridHolderViewer) convertView.getTag();
        }
        if(mContext != null){
            if (arrDataList != null){
                // A null list or an out-of-range position returns the view unchanged, so a
                // recycled view keeps the previous row's content.
                if (mi_position >= 0 && mi_position < arrDataList.size()) {
                    HashMap<String, String> itemMap;
                    String ls_wordname, ls_worddesc, ls_showtype, ls_resulttag, ls_selstate;
                    ls_wordname = ls_worddesc = ls_showtype = ls_resulttag = ls_selstate = "";

                    // Each row map must contain showtype, resulttag and selstate; a missing one
                    // makes equals throw here, and the rest of the cell keeps its earlier state.
                    try{
                        itemMap = arrDataList.get(mi_position);
                        holder.mi_position = mi_position;
                        ls_wordname = itemMap.get(KEY_WORD_NAME);
                        ls_worddesc = itemMap.get(KEY_WORD_DESC);
                        ls_showtype = itemMap.get(KEY_SHOW_TYPE);
                        ls_resulttag = itemMap.get(KEY_RESULT_TAG);
                        ls_selstate = itemMap.get(KEY_SEL_STATE);

                        if(ls_showtype.equals(STRING_VAL_ONE)){
                            holder.tv_type.setText(ls_worddesc);
                            // Bold is set on both branches because a recycled view may still carry
                            // the other row type's setting.
                            holder.tv_type.getPaint().setFakeBoldText(false);
                            applyFontSize(holder.tv_type, mi_worddescFontSize, holder.mf_layoutTextSize);
                        }else{
                            holder.tv_type.setText(ls_wordname);
                            holder.tv_type.getPaint().setFakeBoldText(true);
                            applyFontSize(holder.tv_type, mi_wordnameFontSize, holder.mf_layoutTextSize);
                        }
                        if(ls_resulttag.equals(STRING_VAL_ONE)){
                            // INVISIBLE rather than GONE keeps the cell's space, so the other grid
                            // cells do not shift.
                            holder.tv_type.setVisibility(View.INVISIBLE);
                        }else{
                            holder.tv_type.setVisibility(View.VISIBLE);
                        }
                        if(ls_selstate.equals(STRING_VAL_ONE)){
                            holder.tv_type.setBackgroundResource(R.drawable.background_itemsel);
                        }else{
                            holder.tv_type.setBackgroundResource(R.drawable.background_itemnor);
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return convertView;
    }

    class MyGridHolderViewer{
        TextView tv_type;

        //当前View索引值
        int mi_position;

        /**
         * The layout's original text size in pixels, captured before any override so applyFontSize
         * can restore it after recycling.
         */
        float mf_layoutTextSize;

        public MyGridHolderViewer(View view) {
            tv_type=(TextView)view.findViewById(R.id.tv_type);
            mf_layoutTextSize = tv_type.getTextSize();

            mi_position = 0;
        }
    }
}
