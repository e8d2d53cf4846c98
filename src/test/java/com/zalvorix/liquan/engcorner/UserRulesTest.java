/*
 * Checks the user rules through the running app and the backend's HTTP API: paged fan and top
 * lists, the new-fan and followed-update marks, and the once-a-day sign and share rewards. Each
 * test adds the shared counter to its users' names so that runs do not collide. It seeds follows
 * and scores with api calls, then drives the activities and waits on list rows, footers, stored
 * preferences and server replies. The private helpers open a fan list and wait until its last page
 * is in, then reduce its rows to their first lines or read the local score.
 */
package com.zalvorix.liquan.engcorner;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvorix.liquan.engcorner.UserInfoUtil.UserInfoUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the user and social jobs rest on: record and page parsing, the new-fans and update marks, the once-a-day rewards. */
public class UserRulesTest extends UserBaseTest {

    @Test
    public void fanPagesParseRecordsAndStopAtEndtag() throws Exception {
        String idB = register("多粉" + (++counter), 0);
        String fan = null;
        // fan ends as the last of the 22 users made, 粉21, which is the newest follower and so the
        // first row.
        for (int i = 0; i < 22; i++) api("save_user_fans?fansuser=" + (fan = otherUser("粉" + i, "初一")) + "&conuser=" + idB);
        // Gives 粉21 four sign days so that the first row's 打卡：4天 can be checked.
        api("save_userscoresign?username=" + fan + "&score=0&sign=4&signday=2024-05-06");

        Activity me = openMe(launch());
        me.findViewById(R.id.btn_myfans).performClick();
        ConFansListActivity fans = (ConFansListActivity) next(me);
        ListView lv = fans.findViewById(R.id.lv_fans_list);
        // The first page holds 20 of the 23 followers.
        waitUntil(() -> count(lv) == 20);
        assertEquals("》》 向上滑动加载 《《", footer(lv));
        assertTrue(rows(lv).get(0).startsWith("[新粉]粉21\n初一\n粉丝：1    打卡：4天"));
        scrollToEnd(lv);
        waitUntil(() -> count(lv) == 23);                 // 22 and the welcome follower; the last page has endtag
        assertEquals("》》 没有更多了 《《", footer(lv));
        // The welcome follower was added when B registered, so it is the oldest and comes last in
        // the newest-first list.
        assertTrue(rows(lv).get(22).startsWith("[新粉]小明\n三年级\n粉丝："));
        scrollToEnd(lv);                                        // after the last page nothing more is asked
        // Gives a stray page request time to land before the count is checked again.
        settle(200);
        assertEquals(23, count(lv));
        pullToRefresh(fans.findViewById(R.id.swipe_layout));
        waitUntil(() -> count(lv) == 20);                 // a refresh starts again at page 1, not appended
        settle(200);
        assertEquals(20, count(lv));
        // The marks show only the first time a fan is seen, so after the refresh 粉21 is no longer
        // marked.
        assertFalse(rows(lv).get(0).contains("[新粉]"));

        ListView top = listTab(launch()).findViewById(R.id.lv_top_list);   // the top list: refresh replaces the rows too
        waitUntil(() -> count(top) == 20);
        pullToRefresh(((Activity) top.getContext()).findViewById(R.id.swipe_layout));
        // Right after the pull the list is empty, which shows that the old rows are dropped before
        // page 1 comes back.
        assertEquals(0, count(top));
        waitUntil(() -> count(top) == 20);
        settle(200);
        assertEquals(20, count(top));
    }

    @Test
    public void newFansAndFollowedUpdatesAreMarkedOnce() throws Exception {
        String idC = otherUser("被追" + (++counter), "高一");
        String idB = register("粉主" + counter, 0);
        String a1 = otherUser("新一" + counter, "初一");
        api("save_user_fans?fansuser=" + a1 + "&conuser=" + idB);
        follow(idC, "被追" + counter);                            // stored with C's counts at that moment

        MainActivity main = launch();
        // B's fans are a1 and the welcome follower, and B follows only C, which gives the 2 and
        // the 1.
        waitUntil(() -> CacheInfoMgr.Instance().getFansCount() == 2 && CacheInfoMgr.Instance().getScareInfoCount() == 1);
        Activity me = openMe(main);
        assertEquals("新粉丝：2", text(me, R.id.tv_myfans));
        assertEquals("+", text(me, R.id.tv_myscare));
        assertEquals("[新粉]新一" + counter + "|[新粉]小明", names(openList(me, R.id.btn_myfans)));
        // Opening the fan list clears the new-fan count, so the label switches to the total.
        assertEquals("粉丝数：2", text(me, R.id.tv_myfans));
        assertEquals("新一" + counter + "|小明", names(openList(me, R.id.btn_myfans)));   // seen once: no marks

        String a2 = otherUser("新二" + counter, "初二");
        api("save_user_fans?fansuser=" + a2 + "&conuser=" + idB);
        // Only a2 arrived since the last look, so it alone is marked.
        assertEquals("[新粉]新二" + counter + "|新一" + counter + "|小明", names(openList(me, R.id.btn_myfans)));
        String stored = new String(Files.readAllBytes(new File(context().getDatabasePath("fansinfo.txt").getPath()).toPath()));
        // The seen fans are kept as userid records joined by <br>, and this file is what lets a2
        // be the only one marked.
        assertEquals("userid=" + a2 + ";<br>userid=ENGDEMO0001;<br>userid=" + a1 + ";<br>", stored);

        List<String> care = rowsOf(openList(me, R.id.btn_mycare));
        // Opening the followed list clears the + that was on its label.
        assertEquals("", text(me, R.id.tv_myscare));
        assertTrue(care.get(0), care.get(0).contains("粉丝：2    打卡：0天    [有更新]"));   // B is a new fan of C
        care = rowsOf(openList(me, R.id.btn_mycare));
        // Viewing the list refreshed the stored counts, so the same row is no longer marked.
        assertFalse(care.get(0).contains("[有更新]"));
        api("save_userscoresign?username=" + idC + "&score=500&sign=1&signday=2024-05-06");
        care = rowsOf(openList(me, R.id.btn_mycare));
        // C's sign count went from 0 to 1 and now differs from the stored value, so C is marked
        // again.
        assertTrue(care.get(0).contains("打卡：1天    [有更新]"));
    }

    @Test
    public void rewardsComeOncePerDayAndReachTheServer() throws Exception {
        String id = register("奖励" + (++counter), 0);
        // Both share apps are installed before the card opens so that the QQ and WeChat buttons
        // have an app to hand off to.
        install("com.tencent.mm");
        install("com.tencent.mobileqq");
        ClickCardActivity card = openCard();
        waitUntil(() -> api("get_userinfo?username=" + id).contains("score=1000;"));   // the launch sent the bonus
        assertEquals(1000, score());
        card.findViewById(R.id.btn_card).performClick();
        card.findViewById(R.id.btn_card).performClick();        // one sign a day
        // 1000 from the launch plus 500 for the sign; the second click added nothing.
        assertEquals(1500, score());
        assertEquals(1, prefs().getInt("user_sign_key", 0));
        waitUntil(() -> api("get_userinfo?username=" + id).contains("score=1500;sign=1;"));
        card.findViewById(R.id.ibtn_qqshare).performClick();     // QQ reports cancel: nothing
        assertEquals(1500, score());
        card.findViewById(R.id.ibtn_weixinshare).performClick();
        // 1500 plus 500 for the first completed share of the day.
        assertEquals(2000, score());
        card.findViewById(R.id.ibtn_quanzishare).performClick();  // the same day's reward, shared by all channels
        card.findViewById(R.id.ibtn_weixinshare).performClick();
        assertEquals(2000, score());

        // Moving both stored dates to a past day makes the next open count as a new day for
        // signing and for sharing.
        prefs().edit().putString("qqshare_day_date", "2000-01-01").putString("sign_day_date", "2000-01-01").commit();
        card = openCard();                                     // the next day: once more each
        waitUntil(() -> api("get_userinfo?username=" + id).contains("score=2000;"));
        card.findViewById(R.id.btn_card).performClick();
        card.findViewById(R.id.ibtn_quanzishare).performClick();
        card.findViewById(R.id.ibtn_weixinshare).performClick();
        // 2000 plus 500 for the sign and 500 for the 朋友圈 share; the WeChat share after it adds
        // nothing.
        assertEquals(3000, score());
        assertEquals(2, prefs().getInt("user_sign_key", 0));
        assertEquals("3000", text(card, R.id.tv_score));
        // The server got the sign while the local score was 2500, before the share added its 500,
        // so it trails the 3000 shown.
        waitUntil(() -> api("get_userinfo?username=" + id).contains("score=2500;sign=2;"));
        // a reward counted on a worker thread shows its toast on the main thread
        Throwable[] failed = new Throwable[1];
        // Any throwable is kept in the array because an exception on the worker thread would not
        // fail the test by itself.
        Thread worker = new Thread(() -> {
            try {
                UserInfoUtil.addUserScoreofLocal(context(), 5, "奖励积分 5");
            } catch (Throwable t) {
                failed[0] = t;
            }
        });
        worker.start();
        worker.join();
        // Runs what the worker posted to the main looper, the toast included.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(failed[0]);
        assertEquals("奖励积分 5", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
    }

    private ConFansListActivity openList(Activity me, int button) {
        me.findViewById(button).performClick();
        ConFansListActivity list = (ConFansListActivity) next(me);
        ListView lv = list.findViewById(R.id.lv_fans_list);
        // Waits for the last-page footer so that callers see every row.
        waitUntil(() -> footer(lv).contains("没有更多了"));
        return list;
    }

    private List<String> rowsOf(ConFansListActivity list) {
        return rows(list.findViewById(R.id.lv_fans_list));
    }

    private String names(ConFansListActivity list) {
        StringBuilder sb = new StringBuilder();
        // Keeps each row's first line, which is the name with any [新粉] mark.
        for (String r : rowsOf(list)) sb.append(sb.length() > 0 ? "|" : "").append(r.substring(0, r.indexOf('\n')));
        return sb.toString();
    }

    private int score() {
        // This is the locally stored score, not the server's.
        return prefs().getInt("user_score_key", 0);
    }
}
