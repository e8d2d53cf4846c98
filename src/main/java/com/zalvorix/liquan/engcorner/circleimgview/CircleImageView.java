/*
 * Sets up a circular image view by overriding the base class's configuration hook. It turns off
 * default styling, fills the circle, draws no border, and gives text a transparent background and
 * the accent color.
 */
package com.zalvorix.liquan.engcorner.circleimgview;

import android.content.Context;
import android.util.AttributeSet;

import com.zalvorix.liquan.engcorner.R;

public class CircleImageView extends CircleImageViewBase {

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initConfig() {
        setUseDefaultStyle(false); //取消默认设置
        setIsFill(true);
        setBorderWidth(0);
        setTextBackgroundColorRes(R.color.trans_color);
        setTextColorRes(R.color.colorAccent);
    }

}
