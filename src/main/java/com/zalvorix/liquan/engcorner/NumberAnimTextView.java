/*
 * Animates integer text from one value to another over one second with a ValueAnimator, and shows
 * the target as plain text when either string is not an integer.
 */
package com.zalvorix.liquan.engcorner;

import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * 数字从 from 滚动到 to 的 TextView，结束时显示的正是 to。不是整数时直接显示 to。
 */
public class NumberAnimTextView extends AppCompatTextView {

    private static final long DURATION = 1000;
    private ValueAnimator mAnimator;

    public NumberAnimTextView(Context context) {
        super(context);
    }

    public NumberAnimTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NumberAnimTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setNumberString(String from, final String to) {
        if (mAnimator != null) {
            // Cancelling the running animation first keeps two animators from writing the text at
            // once.
            mAnimator.cancel();
        }
        int nFrom;
        int nTo;
        try {
            nFrom = Integer.parseInt(from.trim());
            nTo = Integer.parseInt(to.trim());
        } catch (Exception e) {
            setText(to);
            return;
        }
        mAnimator = ValueAnimator.ofInt(nFrom, nTo);
        mAnimator.setDuration(DURATION);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The last frame shows the to string unchanged, so " 120" keeps its space instead
                // of becoming the parsed number.
                if (animation.getAnimatedFraction() >= 1f) {
                    setText(to);
                } else {
                    setText(String.valueOf(animation.getAnimatedValue()));
                }
            }
        });
        mAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mAnimator != null && mAnimator.isRunning()) {
            // end() jumps to the final frame, so a view detached mid-animation is left showing to.
            mAnimator.end();
        }
        super.onDetachedFromWindow();
    }
}
