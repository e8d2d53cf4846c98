/*
 * Drives the launcher screen the way a user would: it taps the tab bar and the five more-button
 * menu items, then checks what each tap shows or opens. After each tap the main looper is idled,
 * so posted fragment changes, dialogs and popup actions run before the assertions. The three
 * arrays are indexed by tab number, and assertShown reads all of them together. The menu helpers
 * find the popup by comparing Robolectric's latest popup before and after the more-button tap.
 */
package com.zalvorix.liquan.engcorner;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalvorix.liquan.engcorner.DialogUtil.CommomDialog;
import com.zalvorix.liquan.engcorner.DialogUtil.LearnModelDialog;
import com.zalvorix.liquan.engcorner.Fragments.FindFragment;
import com.zalvorix.liquan.engcorner.Fragments.ListFragment;
import com.zalvorix.liquan.engcorner.Fragments.MainFragment;
import com.zalvorix.liquan.engcorner.Fragments.ReviewFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher: its four tabs and the five items of the more-button menu. */
public class LauncherTabsTest extends AppTestBase {
    /**
     * Parallel arrays: index i is one tab's fragment, icon and label, in the same order
     * everywhere. Fragments are looked up by using their class name as the tag.
     */
    private static final Class<?>[] PAGES = {MainFragment.class, ReviewFragment.class, FindFragment.class, ListFragment.class};
    private static final int[] ICONS = {R.id.ibtn_main, R.id.ibtn_review, R.id.ibtn_find, R.id.ibtn_list};
    private static final int[] LABELS = {R.id.btn_main, R.id.btn_review, R.id.btn_find, R.id.btn_list};

    @Test
    public void tabsShowTheirFragments() {
        MainActivity main = launch();
        assertShown(main, 0);
        // Tap each tab, by its icon or by its label; tapping the shown tab again keeps it shown.
        for (int i : new int[]{1, 2, 3, 0, 2, 2}) {
            // Even tabs are tapped by icon and odd tabs by label, so both views get exercised:
            // 1,2,3,0,2,2 taps label 1, icon 2, label 3, icon 0, then icon 2 twice.
            main.findViewById(i % 2 == 0 ? ICONS[i] : LABELS[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertShown(main, i);
        }
    }

    @Test
    public void menuItemsOpenWhatTheyName() {
        MainActivity main = launch();
        // screenText puts a newline after each item, and this order gives the positions that
        // tapMenuItem uses: 0 search, 1 check-in, 2 learn model, 3 today's tasks, 4 feedback.
        assertEquals("查单词\n去打卡\n学习模式\n今日任务\n咨询反馈\n", screenText(openMenu(main).getContentView()));

        tapMenuItem(main, 0);
        assertTrue(next(main) instanceof SearchWordActivity);
        tapMenuItem(main, 1);
        assertTrue(next(main) instanceof ClickCardActivity);

        tapMenuItem(main, 2);
        Dialog model = ShadowDialog.getLatestDialog();
        assertTrue(model instanceof LearnModelDialog);
        assertTrue(screenText(model.getWindow().getDecorView()).contains("选择一种学习模式吧"));
        model.findViewById(R.id.rbtn_model_high).performClick();
        model.findViewById(R.id.btn_dlg_ok).performClick();
        assertFalse(model.isShowing());
        // Choosing the high radio button and confirming stores that model in CacheInfoMgr, where
        // the assertion reads it back.
        assertEquals(CacheInfoMgr.LEARN_MODEL_HIGH, CacheInfoMgr.getCurLearnModel(main));

        tapMenuItem(main, 3);
        View taskDialog = main.findViewById(com.orhanobut.dialogplus.R.id.dialogplus_outmost_container);
        assertNotNull(taskDialog);
        ListView tasks = (ListView) taskDialog.findViewById(com.orhanobut.dialogplus.R.id.dialogplus_list);
        // Header and footer views are subtracted so that only the task rows are counted.
        assertEquals(5, tasks.getCount() - tasks.getHeaderViewsCount() - tasks.getFooterViewsCount());
        assertTrue(screenText(taskDialog).contains("完成今日学习计划"));

        // Feedback wants a registered user: without one the register prompt comes instead.
        tapMenuItem(main, 4);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt instanceof CommomDialog);
        assertTrue(screenText(prompt.getWindow().getDecorView()).contains("需要先注册，是否注册？"));
        // Only the register prompt appears; no screen has been started.
        assertNull(shadowOf(main).getNextStartedActivity());
        prompt.dismiss();
        // A user key and a net name in the config preferences make the user count as registered.
        // commit writes them synchronously, before the second tap.
        context().getSharedPreferences(context().getString(R.string.config_file), 0).edit()
                .putString(context().getString(R.string.user_key), "u" + System.nanoTime())
                .putString(context().getString(R.string.net_name), "小明").commit();
        tapMenuItem(main, 4);
        assertTrue(next(main) instanceof FeedBackActivity);
    }

    private MainActivity launch() {
        return start(MainActivity.class, new Intent(context(), MainActivity.class));
    }

    /** Only the tab's own fragment is shown, and only its label has the selected colour. */
    private static void assertShown(MainActivity main, int tab) {
        for (int i = 0; i < PAGES.length; i++) {
            // A missing fragment is accepted for a tab that is not shown, because that tab has not
            // been added yet.
            Fragment f = main.getSupportFragmentManager().findFragmentByTag(PAGES[i].getName());
            int color = ((TextView) main.findViewById(LABELS[i])).getCurrentTextColor();
            if (i == tab) {
                assertTrue("tab " + i, f != null && f.isVisible());
                assertEquals(CacheInfoMgr.COLOR_FRAME_SELECT(), color);
            } else {
                assertTrue("tab " + i, f == null || f.isHidden());
                assertEquals(CacheInfoMgr.COLOR_FRAME_NORMAL(), color);
            }
        }
    }

    /** Taps the more-button; its action runs when the button's scale animation ends. */
    private PopupWindow openMenu(MainActivity main) {
        // The earlier popup is kept so the assertion proves that this tap opened a new popup,
        // rather than an old one still being the latest.
        PopupWindow before = shadowOf(main.getApplication()).getLatestPopupWindow();
        main.findViewById(R.id.ibtn_more).performClick();
        // One simulated second lets the scale animation end. A plain idle() would not advance the
        // clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        PopupWindow menu = shadowOf(main.getApplication()).getLatestPopupWindow();
        assertTrue(menu != before && menu.isShowing());
        return menu;
    }

    private void tapMenuItem(MainActivity main, int position) {
        PopupWindow menu = openMenu(main);
        // The rows sit inside the content view's first child, and position counts them from the
        // top.
        View rows = ((ViewGroup) menu.getContentView()).getChildAt(0);
        ((ViewGroup) rows).getChildAt(position).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping an item should also dismiss the menu.
        assertFalse(menu.isShowing());
    }
}
