/*
 * Builds a drop-down menu from MenuItem rows and shows it in a PopupWindow anchored to a view,
 * optionally dimming the host activity's window while open. Settings are collected through chained
 * setters, but the popup is built only once, on the first showAsDropDown, from the items and
 * settings present then. Setter calls after that do not change the built popup. The dim is undone
 * in the popup's dismiss listener, so it is restored however the menu closes.
 */
package com.zalvorix.liquan.engcorner.FrameMenuUtil;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalvorix.liquan.engcorner.CacheInfoMgr;
import com.zalvorix.liquan.engcorner.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 右上角弹出菜单（PopupWindow）。点击某行后先关闭菜单，再回调 onMenuItemClick(position)。
 */
public class TopRightMenu {

    public interface OnMenuItemClickListener {
        void onMenuItemClick(int position);
    }

    private static final float DIM_ALPHA = 0.7f;

    private Activity mContext;
    private PopupWindow mPopupWindow;
    private List<MenuItem> menuItems = new ArrayList<>();
    private OnMenuItemClickListener onMenuItemClickListener;
    private int mi_height = ViewGroup.LayoutParams.WRAP_CONTENT;
    private boolean mb_showIcon = true;
    private boolean mb_dimBackground = true;
    private boolean mb_needAnimationStyle = true;
    /**
     * -1 means no custom animation, and the popup keeps its default style.
     */
    private int mi_animationStyle = -1;

    public TopRightMenu(Activity activity) {
        mContext = activity;
    }

    public TopRightMenu setHeight(int height) {
        mi_height = height;
        return this;
    }

    public TopRightMenu showIcon(boolean show) {
        mb_showIcon = show;
        return this;
    }

    public TopRightMenu dimBackground(boolean dim) {
        mb_dimBackground = dim;
        return this;
    }

    public TopRightMenu needAnimationStyle(boolean need) {
        mb_needAnimationStyle = need;
        return this;
    }

    public TopRightMenu setAnimationStyle(int styleResId) {
        mi_animationStyle = styleResId;
        return this;
    }

    public TopRightMenu addMenuList(List<MenuItem> items) {
        // Items are appended, so two calls before the first show yield both lists in order.
        menuItems.addAll(items);
        return this;
    }

    public TopRightMenu setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        onMenuItemClickListener = listener;
        return this;
    }

    public TopRightMenu showAsDropDown(View anchor, int xoff, int yoff) {
        if (mPopupWindow == null) {
            mPopupWindow = createPopupWindow();
        }
        // A call while the menu is already showing does nothing, so the dim is never applied
        // twice.
        if (!mPopupWindow.isShowing()) {
            mPopupWindow.showAsDropDown(anchor, xoff, yoff);
            if (mb_dimBackground) {
                setBackgroundAlpha(DIM_ALPHA);
            }
        }
        return this;
    }

    private void dismiss() {
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
    }

    private PopupWindow createPopupWindow() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        LinearLayout lay_items = new LinearLayout(mContext);
        lay_items.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < menuItems.size(); i++) {
            // Copied into a final local so that each row's listener reports its own index.
            final int position = i;
            MenuItem item = menuItems.get(i);
            View row = inflater.inflate(R.layout.item_trmenu, lay_items, false);
            ImageView iv_icon = (ImageView) row.findViewById(R.id.iv_trm_icon);
            TextView tv_text = (TextView) row.findViewById(R.id.tv_trm_text);
            if (mb_showIcon) {
                iv_icon.setImageResource(item.getIcon());
            } else {
                iv_icon.setVisibility(View.GONE);
            }
            tv_text.setText(item.getText());
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closing first restores the window alpha before the listener runs, for
                    // example before it opens another screen.
                    dismiss();
                    if (onMenuItemClickListener != null) {
                        onMenuItemClickListener.onMenuItemClick(position);
                    }
                }
            });
            lay_items.addView(row);
        }
        ScrollView content = new ScrollView(mContext);
        content.setBackgroundResource(R.drawable.dialog_bg);
        content.addView(lay_items);

        // Width is fixed at 160 dp, and height is WRAP_CONTENT unless setHeight changed it; the
        // ScrollView lets a taller list scroll, and focusable true gives the popup key events such
        // as back.
        PopupWindow popup = new PopupWindow(content, CacheInfoMgr.dip2px(mContext, 160), mi_height, true);
        // A transparent background together with outside-touchable makes a tap outside the menu
        // close it.
        popup.setBackgroundDrawable(new ColorDrawable(0x00000000));
        popup.setOutsideTouchable(true);
        if (mb_needAnimationStyle && mi_animationStyle != -1) {
            popup.setAnimationStyle(mi_animationStyle);
        }
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (mb_dimBackground) {
                    setBackgroundAlpha(1f);
                }
            }
        });
        return popup;
    }

    private void setBackgroundAlpha(float alpha) {
        // Changes the alpha of the whole activity window: 0.7 while the menu is open and 1 after
        // it closes.
        WindowManager.LayoutParams lp = mContext.getWindow().getAttributes();
        lp.alpha = alpha;
        mContext.getWindow().setAttributes(lp);
    }
}
