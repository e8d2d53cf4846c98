/*
 * Grid adapter like WordLinkAdapter, and it reuses that class's keys, "0"/"1" values and
 * applyFontSize, but each cell also holds a frame with an image. A description cell whose optional
 * "havepic" value is "1" shrinks its text to 15dp and loads the word's picture through Glide.
 * Every other cell has 70dp of text and a hidden image. The hidden and selected states are applied
 * to both the text and the frame. Heights, visibility and backgrounds are set on every bind
 * because views are recycled.
 */
package com.zalvorix.liquan.engcorner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;

public class WordLinkMixAdapter extends BaseAdapter {

    private Context mContext;
    //当前LayoutInflater
    private LayoutInflater inflater;
    private ArrayList<HashMap<String, String>> arrDataList;

    /**
     * Indexes into WordLinkAdapter.FontSizeArr; -1 keeps the layout's size.
     */
    private int mi_wordnameFontSize;
    private int mi_worddescFontSize;
    public void setWordNameFontSize(int sizeIndex){
        mi_wordnameFontSize = sizeIndex;
    }
    public void setWordDescFontSize(int sizeIndex){
        mi_worddescFontSize = sizeIndex;
    }

    public WordLinkMixAdapter(Context context, ArrayList<HashMap<String, String>> datas) {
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
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(int mi_position, View convertView, ViewGroup parent) {
        MyGridHolderViewer holder;
        if(convertView==null){
            convertView=inflater.inflate(R.layout.item_linkwordmix, null);
            holder=new MyGridHolderViewer(convertView);
            convertView.setTag(holder);
        }else{
            holder=(MyGridHolderViewer) convertView.getTag();
        }
        if(mContext != null){
            if (arrDataList != null){
                // A null list or an out-of-range position leaves a recycled view showing the
                // previous row.
                if (mi_position >= 0 && mi_position < arrDataList.size()) {
                    HashMap<String, String> itemMap;
                    String ls_wordname, ls_worddesc, ls_showtype, ls_resulttag, ls_selstate, ls_havepic;
                    ls_wordname = ls_worddesc = ls_showtype = ls_resulttag = ls_selstate = "";

                    // The showtype, resulttag and selstate keys are required; a missing one throws
                    // inside this try and leaves the rest of the cell unbound.
                    try{
                        itemMap = arrDataList.get(mi_position);
                        holder.mi_position = mi_position;
                        ls_wordname = itemMap.get(WordLinkAdapter.KEY_WORD_NAME);
                        ls_worddesc = itemMap.get(WordLinkAdapter.KEY_WORD_DESC);
                        ls_showtype = itemMap.get(WordLinkAdapter.KEY_SHOW_TYPE);
                        ls_resulttag = itemMap.get(WordLinkAdapter.KEY_RESULT_TAG);
                        ls_selstate = itemMap.get(WordLinkAdapter.KEY_SEL_STATE);
                        // "havepic" is optional; a missing value becomes "0", so it cannot throw
                        // the way the other keys can.
                        ls_havepic = itemMap.get("havepic");
                        if(ls_havepic == null){
                            ls_havepic = WordLinkAdapter.STRING_VAL_ZERO;
                        }
                        if(ls_showtype.equals(WordLinkAdapter.STRING_VAL_ONE)){
                            // The cast requires tv_type's parent in item_linkwordmix to be a
                            // FrameLayout.
                            FrameLayout.LayoutParams p_type = (FrameLayout.LayoutParams)holder.tv_type.getLayoutParams();
                            if(ls_havepic.equals(WordLinkAdapter.STRING_VAL_ONE)){
                                holder.iv_type.setVisibility(View.VISIBLE);
                                // The text is cut to 15dp to leave room for the picture;
                                // CacheInfoMgr.dip2px converts the dp value to pixels.
                                p_type.height = CacheInfoMgr.dip2px(mContext, 15.0f);
                                loadWordPicture(ls_wordname, holder.iv_type);
                            }else{
                                holder.iv_type.setVisibility(View.INVISIBLE);
                                // A description without a picture gets the full 70dp, the same
                                // height as a word-name cell.
                                p_type.height = CacheInfoMgr.dip2px(mContext, 70.0f);
                            }
                            holder.tv_type.setLayoutParams(p_type);
                            holder.tv_type.setText(ls_worddesc);
                            holder.tv_type.getPaint().setFakeBoldText(false);
                            WordLinkAdapter.applyFontSize(holder.tv_type, mi_worddescFontSize, holder.mf_layoutTextSize);
                        }else{
                            FrameLayout.LayoutParams p_type = (FrameLayout.LayoutParams)holder.tv_type.getLayoutParams();
                            p_type.height = CacheInfoMgr.dip2px(mContext, 70.0f);
                            holder.tv_type.setLayoutParams(p_type);
                            holder.iv_type.setVisibility(View.INVISIBLE);
                            holder.tv_type.setText(ls_wordname);
                            holder.tv_type.getPaint().setFakeBoldText(true);
                            WordLinkAdapter.applyFontSize(holder.tv_type, mi_wordnameFontSize, holder.mf_layoutTextSize);
                        }
                        if(ls_resulttag.equals(WordLinkAdapter.STRING_VAL_ONE)){
                            holder.tv_type.setVisibility(View.INVISIBLE);
                            // The frame is hidden as well, so its image and background disappear
                            // with the text.
                            holder.lay_type.setVisibility(View.INVISIBLE);
                        }else{
                            holder.tv_type.setVisibility(View.VISIBLE);
                            holder.lay_type.setVisibility(View.VISIBLE);
                        }
                        if(ls_selstate.equals(WordLinkAdapter.STRING_VAL_ONE)){
                            holder.tv_type.setBackgroundResource(R.drawable.background_itemsel);
                            holder.lay_type.setBackgroundResource(R.drawable.background_itemsel);
                        }else{
                            holder.tv_type.setBackgroundResource(R.drawable.background_itemnor);
                            holder.lay_type.setBackgroundResource(R.drawable.background_itemnor);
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

    /**
     * Builds the picture URL for the word through CacheInfoMgr and loads it with Glide, fitted to
     * the center. The picloading drawable is shown while loading and also on error. Glide replaces
     * any earlier request on the same ImageView, so a recycled cell does not end up with the
     * previous row's picture.
     */
    private void loadWordPicture(String aWordName, ImageView aImageView){
        if(aWordName == null || aImageView == null){
            return;
        }
        String ls_picURL = CacheInfoMgr.getWordPictureURL(mContext, aWordName);
        Glide.with(mContext)
                .load(ls_picURL)
                .asBitmap()
                .fitCenter()
                .placeholder(R.drawable.picloading)
                .error(R.drawable.picloading)
                .into(aImageView);
    }

    /**
     * Caches the cell's three views, so each is looked up only once per inflated view.
     */
    class MyGridHolderViewer{
        TextView tv_type;
        FrameLayout lay_type;
        ImageView iv_type;

        //当前View索引值
        int mi_position;

        /**
         * Pixel size from the layout, read before any override, used as the fallback in
         * applyFontSize.
         */
        float mf_layoutTextSize;

        public MyGridHolderViewer(View view) {
            tv_type=(TextView)view.findViewById(R.id.tv_type);
            mf_layoutTextSize = tv_type.getTextSize();
            lay_type=(FrameLayout)view.findViewById(R.id.lay_type);
            iv_type = (ImageView)view.findViewById(R.id.iv_type);
            mi_position = 0;
        }
    }
}
