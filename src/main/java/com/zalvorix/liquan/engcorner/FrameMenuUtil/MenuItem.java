/*
 * Holds one menu row's icon resource id and label, fixed at construction and read when
 * TopRightMenu builds its rows.
 */
package com.zalvorix.liquan.engcorner.FrameMenuUtil;

/**
 * TopRightMenu 中的一行：图标资源和文字。
 */
public class MenuItem {
    private int icon;
    private String text;

    public MenuItem(int iconResId, String text) {
        this.icon = iconResId;
        this.text = text;
    }

    public int getIcon() {
        return icon;
    }

    public String getText() {
        return text;
    }
}
