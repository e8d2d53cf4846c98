/*
 * Shows a modal prompt with an optional title, a message and two buttons whose labels can be
 * replaced through chained setters. The stored values reach the views in onCreate, which the
 * platform runs on the first show, so setter calls made after that change nothing on screen. Both
 * buttons share one onClick that tells the listener which button was pressed.
 */
package com.zalvorix.liquan.engcorner.DialogUtil;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalvorix.liquan.engcorner.R;

/**
 * 通用提示对话框：标题、内容和两个按钮。确定按钮回调 onClick(dialog, true)，由调用者关闭；
 * 取消按钮回调 onClick(dialog, false) 后自行关闭。
 */
public class CommomDialog extends Dialog implements View.OnClickListener {

    public interface OnCloseListener {
        void onClick(Dialog dialog, boolean confirm);
    }

    private String mstr_content;
    private String mstr_title;
    private String mstr_positive = "确定";
    private String mstr_negative = "取消";
    private OnCloseListener mListener;

    public CommomDialog(Context context, int themeResId, String content, OnCloseListener listener) {
        super(context, themeResId);
        mstr_content = content;
        mListener = listener;
    }

    // String 参数的重载，返回 CommomDialog 以便链式调用（Dialog.setTitle(CharSequence) 返回 void）
    public CommomDialog setTitle(String title) {
        mstr_title = title;
        return this;
    }

    public CommomDialog setPositiveButton(String name) {
        mstr_positive = name;
        return this;
    }

    public CommomDialog setNegativeButton(String name) {
        mstr_negative = name;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_commom);
        // Outside taps do not close it, but the back key still cancels it by default, and that
        // path calls no listener.
        setCanceledOnTouchOutside(false);

        TextView tv_title = (TextView) findViewById(R.id.tv_dlg_title);
        TextView tv_content = (TextView) findViewById(R.id.tv_dlg_content);
        Button btn_ok = (Button) findViewById(R.id.btn_dlg_ok);
        Button btn_cancel = (Button) findViewById(R.id.btn_dlg_cancel);

        // A null title hides the title view instead of leaving an empty line.
        if (mstr_title != null) {
            tv_title.setText(mstr_title);
        } else {
            tv_title.setVisibility(View.GONE);
        }
        tv_content.setText(mstr_content);
        btn_ok.setText(mstr_positive);
        btn_cancel.setText(mstr_negative);
        btn_ok.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Confirm leaves the dialog open, so the listener must call dismiss itself.
            case R.id.btn_dlg_ok:
                if (mListener != null) {
                    mListener.onClick(this, true);
                }
                break;
            case R.id.btn_dlg_cancel:
                if (mListener != null) {
                    mListener.onClick(this, false);
                }
                // Dismissed after the callback, so the listener still sees the dialog open.
                dismiss();
                break;
        }
    }
}
