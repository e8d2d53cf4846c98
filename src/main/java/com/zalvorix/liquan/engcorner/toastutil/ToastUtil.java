/*
 * Builds a short toast around its own TextView. Short creates and styles the view,
 * setToastBackground paints its background, and show wraps it in a new Toast on the main thread.
 * Each Short call replaces the view, so the calls on one instance go in that order.
 */
package com.zalvorix.liquan.engcorner.toastutil;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvorix.liquan.engcorner.CacheInfoMgr;

/**
 * 自定义背景的短提示：Short(...) 准备内容，setToastBackground(color, drawable) 设置背景，show() 显示。
 */
public class ToastUtil {

    private Toast mToast;
    private TextView mTextView;

    public ToastUtil() {
    }

    public ToastUtil Short(Context context, String message) {
        mTextView = new TextView(context);
        // Ten dp of padding on each side, converted to pixels for the device density.
        int pad = CacheInfoMgr.dip2px(context, 10);
        mTextView.setPadding(pad, pad, pad, pad);
        mTextView.setGravity(Gravity.CENTER);
        mTextView.setTextColor(0xff333333);
        mTextView.setText(message);
        return this;
    }

    // backgroundDrawableRes 是背景形状，color 为其填充色
    public ToastUtil setToastBackground(int color, int backgroundDrawableRes) {
        // Before Short there is no view yet, and this call does nothing.
        if (mTextView != null) {
            mTextView.setBackgroundResource(backgroundDrawableRes);
            Drawable bg = mTextView.getBackground();
            if (bg instanceof GradientDrawable) {
                ((GradientDrawable) bg.mutate()).setColor(color);
            }
        }
        return this;
    }

    // The toast needs a looper, so it is made on the main thread, also when show() is called from a worker.
    public void show() {
        // Without a previous Short there is nothing to show.
        if (mTextView == null) {
            return;
        }
        Runnable showToast = new Runnable() {
            @Override
            public void run() {
                mToast = new Toast(mTextView.getContext());
                mToast.setDuration(Toast.LENGTH_SHORT);
                mToast.setView(mTextView);
                mToast.show();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showToast.run();
        } else {
            new Handler(Looper.getMainLooper()).post(showToast);
        }
    }
}
