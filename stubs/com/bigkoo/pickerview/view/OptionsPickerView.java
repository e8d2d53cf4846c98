// Stand-in for the Android-PickerView library (com.bigkoo.pickerview), which no package registry
// reachable here serves. Written from the app's caller: a dialog with a single-choice list of the
// items it is given and submit/cancel buttons; submit reports the chosen index, cancel nothing.
package com.bigkoo.pickerview.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.bigkoo.pickerview.listener.OnOptionsSelectListener;

import java.util.List;

public class OptionsPickerView {

    private final Context context;
    private final OnOptionsSelectListener listener;
    private final String titleText;
    private final String cancelText;
    private final String submitText;
    private List<?> items;
    private int selected;

    public OptionsPickerView(Context context, OnOptionsSelectListener listener,
                             String titleText, String cancelText, String submitText) {
        this.context = context;
        this.listener = listener;
        this.titleText = titleText;
        this.cancelText = cancelText;
        this.submitText = submitText;
    }

    public void setPicker(List<?> items) {
        this.items = items;
    }

    public void setSelectOptions(int option) {
        this.selected = option;
    }

    public void show() {
        int count = items == null ? 0 : items.size();
        String[] labels = new String[count];
        for (int i = 0; i < count; i++) {
            labels[i] = String.valueOf(items.get(i));
        }
        // An index outside the list is clamped to its ends.
        selected = Math.max(0, Math.min(selected, count - 1));
        new AlertDialog.Builder(context)
                .setTitle(titleText)
                .setSingleChoiceItems(labels, selected, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selected = which;
                    }
                })
                .setPositiveButton(submitText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null && selected < labels.length) {
                            listener.onOptionsSelect(selected, 0, 0, null);
                        }
                    }
                })
                .setNegativeButton(cancelText, null)
                .show();
    }
}
