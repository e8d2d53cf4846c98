/*
 * Shows a single-button ready prompt; a non-empty message replaces the layout's text, and the
 * button press goes to a listener.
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
 * 连连看开始前的“准备好了吗”对话框，只有一个开始按钮，点击后回调 onClick(dialog, true)。
 * 按返回键关闭时不回调，游戏保持暂停。
 */
public class ReadyDialog extends Dialog {

    public interface OnCloseListener {
        void onClick(Dialog dialog, boolean confirm);
    }

    private String mstr_content;
    private OnCloseListener mListener;

    public ReadyDialog(Context context, int themeResId, String content, OnCloseListener listener) {
        super(context, themeResId);
        mstr_content = content;
        mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_ready);
        setCanceledOnTouchOutside(false);

        TextView tv_content = (TextView) findViewById(R.id.tv_dlg_content);
        // A null or empty message keeps the text defined in the layout.
        if (mstr_content != null && mstr_content.length() > 0) {
            tv_content.setText(mstr_content);
        }
        Button btn_ok = (Button) findViewById(R.id.btn_dlg_ok);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // The dialog is not dismissed here, so the listener must close it, and a
                    // second tap before that calls the listener again.
                    mListener.onClick(ReadyDialog.this, true);
                }
            }
        });
    }
}
