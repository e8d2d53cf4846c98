// Stand-in for the AlertView library (com.bigkoo.alertview), which no package registry reachable
// here serves. Written from the app's callers: a list dialog (action sheet) with the title or
// message on top, one row per destructive label and then the other labels, and a cancel button.
// A row reports its position from 0; the cancel button reports -1.
package com.bigkoo.alertview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;

public class AlertView {

    public enum Style { ActionSheet }

    private final Builder builder;

    private AlertView(Builder builder) {
        this.builder = builder;
    }

    public void show() {
        ArrayList<String> items = new ArrayList<String>();
        if (builder.destructive != null) {
            for (String s : builder.destructive) items.add(s);
        }
        if (builder.others != null) {
            for (String s : builder.others) items.add(s);
        }
        AlertDialog.Builder dlg = new AlertDialog.Builder(builder.context);
        // Only one line of text heads this dialog: the title when it is set, else the message; the
        // real AlertView shows both the title and the message.
        dlg.setTitle(builder.title != null ? builder.title : builder.message);
        dlg.setItems(items.toArray(new String[0]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (builder.listener != null) builder.listener.onItemClick(AlertView.this, which);
            }
        });
        dlg.setNegativeButton(builder.cancelText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (builder.listener != null) builder.listener.onItemClick(AlertView.this, -1);
            }
        });
        dlg.show();
    }

    public static class Builder {
        private Context context;
        private Style style;
        private String title;
        private String message;
        private String cancelText;
        private String[] destructive;
        private String[] others;
        private OnItemClickListener listener;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        /**
         * The style is stored but never read, so the dialog is always a list. The real library
         * also offers an Alert style, which this enum lacks.
         */
        public Builder setStyle(Style style) {
            this.style = style;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setCancelText(String cancelText) {
            this.cancelText = cancelText;
            return this;
        }

        public Builder setDestructive(String... destructive) {
            this.destructive = destructive;
            return this;
        }

        public Builder setOthers(String[] others) {
            this.others = others;
            return this;
        }

        public Builder setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
            return this;
        }

        public AlertView build() {
            return new AlertView(this);
        }
    }
}
