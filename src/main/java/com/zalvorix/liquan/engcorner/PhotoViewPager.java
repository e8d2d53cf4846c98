/*
 * A ViewPager with the two standard constructors and no added behaviour, used to hold image pages.
 */
package com.zalvorix.liquan.engcorner;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * 放置 PhotoView 页面（绘本各页）的 ViewPager。
 */
public class PhotoViewPager extends ViewPager {

    public PhotoViewPager(Context context) {
        super(context);
    }

    public PhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
