/*
 * Renders one tag as a TextView with fixed padding, centred 16 sp dark text and a background
 * drawable, all set in the constructor. The listener interface declared here is what
 * TagContainerLayout calls, with the tag's current index and text, when a tag is clicked or
 * long-clicked.
 */
package com.zalvorix.liquan.engcorner.TagView;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.zalvorix.liquan.engcorner.CacheInfoMgr;
import com.zalvorix.liquan.engcorner.R;

/**
 * TagContainerLayout 中的一个单词标签。
 */
public class TagView extends TextView {

    public interface OnTagClickListener {
        void onTagClick(int position, String text);

        void onTagLongClick(int position, String text);

        void onSelectedTagDrag(int position, String text);

        void onTagCrossClick(int position);
    }

    public TagView(Context context, String text) {
        super(context);
        int padH = CacheInfoMgr.dip2px(context, 10);
        int padV = CacheInfoMgr.dip2px(context, 6);
        setPadding(padH, padV, padH, padV);
        setGravity(Gravity.CENTER);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        setTextColor(0xff333333);
        setBackgroundResource(R.drawable.mc_tag_bg);
        setText(text);
    }
}
