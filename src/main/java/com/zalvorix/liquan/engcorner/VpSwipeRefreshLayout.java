/*
 * Wraps a pull-to-refresh layout so that a mostly horizontal drag is left to the child views
 * instead of being taken as a refresh pull. Each gesture is judged from its start point at
 * ACTION_DOWN. Once a move has gone farther sideways than the touch slop, and farther sideways
 * than down, the layout stops intercepting for the rest of that gesture. The judgement is reset on
 * ACTION_UP or ACTION_CANCEL.
 */
package com.zalvorix.liquan.engcorner;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class VpSwipeRefreshLayout extends SwipeRefreshLayout {

    /**
     * The system's minimum drag distance in pixels, scaled for the device's density.
     */
    private final int mTouchSlop;
    private float startY;
    private float startX;
    /**
     * True once the current gesture has been judged horizontal; it stays true until up or cancel.
     */
    private boolean mIsVpDragger;
    public VpSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startY = ev.getY();
                startX = ev.getX();
                mIsVpDragger = false;// 初始化标记
                break;
            case MotionEvent.ACTION_MOVE:
                // Once the gesture is flagged, every later move is passed on without checking
                // again, so a drag that turns vertical cannot start a refresh.
                if (mIsVpDragger) {
                    return false;
                }
                float endY = ev.getY();
                float endX = ev.getX();
                float distanceX = Math.abs(endX - startX);
                float distanceY = Math.abs(endY - startY);
                // For example, with a slop of 16 px, a move of 20 px across and 5 px down counts
                // as horizontal, while 20 px across and 30 px down is left to the refresh layout.
                if (distanceX > mTouchSlop&& distanceX>distanceY) {
                    mIsVpDragger = true;
                    return false;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                mIsVpDragger = false;
                break;
        }
        // 执行以外的所有操作
        return super.onInterceptTouchEvent(ev);
    }
}
