/*
 * Lets the user pick one of three learning modes from a radio group and reports the choice to a
 * listener as a mode number. The mode number and the index into ModelRadioId are the same value.
 * Opening checks the button at the current mode's index, and either button maps the checked button
 * back to its index. Title and labels are applied in onCreate, so they must be set before the
 * first show.
 */
package com.zalvorix.liquan.engcorner.DialogUtil;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zalvorix.liquan.engcorner.CacheInfoMgr;
import com.zalvorix.liquan.engcorner.R;

/**
 * 选择学习模式的对话框（LEARN_MODEL_LOW / MIDDLE / HIGH），打开时选中当前模式。
 * 没有选择时回调的模式为 LEARN_MODEL_NONE。取消按钮回调后自行关闭。
 */
public class LearnModelDialog extends Dialog implements View.OnClickListener {

    public interface OnCloseListener {
        void onClick(Dialog dialog, int nSelModel, boolean confirm);
    }

    // 与 LEARN_MODEL_LOW, LEARN_MODEL_MIDDLE, LEARN_MODEL_HIGH 一一对应
    private static final int[] ModelRadioId = {R.id.rbtn_model_low, R.id.rbtn_model_middle, R.id.rbtn_model_high};

    private int mi_curModel;
    private String mstr_title;
    private String mstr_positive = "确定";
    private String mstr_negative = "取消";
    private OnCloseListener mListener;
    private RadioGroup rd_model;

    public LearnModelDialog(Context context, int themeResId, int curModel, OnCloseListener listener) {
        super(context, themeResId);
        mi_curModel = curModel;
        mListener = listener;
    }

    public LearnModelDialog setTitle(String title) {
        mstr_title = title;
        return this;
    }

    public LearnModelDialog setPositiveButton(String name) {
        mstr_positive = name;
        return this;
    }

    public LearnModelDialog setNegativeButton(String name) {
        mstr_negative = name;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_learnmodel);
        setCanceledOnTouchOutside(false);

        TextView tv_title = (TextView) findViewById(R.id.tv_dlg_title);
        rd_model = (RadioGroup) findViewById(R.id.rd_model);
        Button btn_ok = (Button) findViewById(R.id.btn_dlg_ok);
        Button btn_cancel = (Button) findViewById(R.id.btn_dlg_cancel);

        // Unlike CommomDialog, the title view stays visible with its layout text when no title was
        // set.
        if (mstr_title != null) {
            tv_title.setText(mstr_title);
        }
        // A current mode outside 0 to 2 leaves no button checked; for example, 1 checks
        // rbtn_model_middle.
        if (mi_curModel >= 0 && mi_curModel < ModelRadioId.length) {
            rd_model.check(ModelRadioId[mi_curModel]);
        }
        btn_ok.setText(mstr_positive);
        btn_cancel.setText(mstr_negative);
        btn_ok.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);
    }

    /**
     * Reverse lookup of the table: with nothing checked the radio group returns -1, which matches
     * no id, so the result is LEARN_MODEL_NONE.
     */
    private int getSelModel() {
        int id = rd_model.getCheckedRadioButtonId();
        for (int i = 0; i < ModelRadioId.length; i++) {
            if (ModelRadioId[i] == id) {
                return i;
            }
        }
        return CacheInfoMgr.LEARN_MODEL_NONE;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_dlg_ok:
                if (mListener != null) {
                    mListener.onClick(this, getSelModel(), true);
                }
                break;
            case R.id.btn_dlg_cancel:
                if (mListener != null) {
                    // Cancel also reports the current selection, with confirm false, before the
                    // dialog closes itself.
                    mListener.onClick(this, getSelModel(), false);
                }
                dismiss();
                break;
        }
    }
}
