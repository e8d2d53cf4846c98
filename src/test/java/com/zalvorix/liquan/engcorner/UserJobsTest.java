/*
 * Runs each user and social job end to end against the test backend. The jobs are registering,
 * recovering and backing up an account, avatars, ranks, follows and fans, private messages,
 * feedback, the VIP page, sharing and the image viewer. Each test drives the screens through the
 * UserBaseTest steps, then checks three places: the views, the app's config_file prefs, and what
 * the backend reports through api. A second user is either made on the server with otherUser, or
 * registered on the same phone after the first user's prefs are saved for useLogin to restore
 * later.
 */
package com.zalvorix.liquan.engcorner;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The user and social jobs, each run as a user runs it, from the launcher where it is reached from
 * there, against the backend stand-in. Two users on one phone: the app's prefs are cleared between them.
 */
public class UserJobsTest extends UserBaseTest {

    @Test
    public void rankAndTopLearnersWithPaging() throws Exception {
        // The first page holds 20 rows (checked below), so 21 extra learners force at least one
        // further load.
        for (int i = 0; i < 21; i++) otherUser("列表" + i, "初一");  // more than one page of learners
        TextView rank = listTab(launch()).findViewById(R.id.tv_myrank);
        waitUntil(() -> rank.getText().toString().contains("还没有积分"));   // no score yet: no rank asked

        // The new account's 1000-point bonus is what gives it a place in the ranking.
        String me = register("排名" + (++counter), 2);
        MainActivity main = launch();
        waitUntil(() -> api("get_userinfo?username=" + me).contains("score=1000"));  // the bonus reached the server
        listTab(main);
        ListView lv = main.findViewById(R.id.lv_top_list);
        TextView rank2 = main.findViewById(R.id.tv_myrank);
        // Both the rank sentence and a full first page of 20 rows must arrive before paging
        // starts.
        waitUntil(() -> rank2.getText().toString().matches("我排名 \\d+ 位，继续加油哟！") && count(lv) == 20);
        assertEquals("》》 向上滑动加载 《《", footer(lv));
        // Each pass scrolls to the end and waits for either more rows or the end-of-list footer,
        // so the loop stops once the server has nothing more.
        while (!footer(lv).contains("没有更多了")) {
            int n = count(lv);
            scrollToEnd(lv);
            waitUntil(() -> count(lv) > n || footer(lv).contains("没有更多了"));
        }
        List<String> rows = rows(lv);
        int mine = -1;
        for (int i = 0; i < rows.size(); i++) {
            // Rows are numbered from 1 in order, and each score is no higher than the one above
            // it.
            assertTrue(rows.get(i), rows.get(i).contains("第 " + (i + 1) + " 名"));
            if (i > 0) assertTrue(score(rows.get(i)) <= score(rows.get(i - 1)));
            // The own row is found by its name, which ends the row's first line.
            if (rows.get(i).startsWith("排名" + counter + "\n")) mine = i;
        }
        assertTrue(rows.get(mine).contains("积分：1000"));
        // The list has no header view, so the row index is also the item position.
        lv.performItemClick(null, mine, mine);
        Activity info = next(main);
        assertTrue(info instanceof UserInfoActivity);
        // The learner page opens for the tapped learner's id.
        assertEquals(me, info.getIntent().getStringExtra("username"));
    }

    @Test
    public void registerAndChangeNameAndGrade() throws Exception {
        Activity me = openMe(launch());
        me.findViewById(R.id.tv_netname).performClick();
        RegUserActivity reg = (RegUserActivity) next(me);
        // An empty name is refused with the required-field message.
        assertTrue(save(reg, "", 0).contains("请填写用户名(必填)"));
        // This name is twenty characters long and is refused for length.
        assertTrue(save(reg, "一二三四五六七八九十一二三四五六七八九十", 0).contains("用户名长度不能超出20字符"));
        // Neither refusal creates an account.
        assertEquals("", pref("user_key"));

        String first = "新人" + (++counter);
        assertTrue(save(reg, first, 3).contains("用户信息保存成功！"));
        String id = pref("user_key");
        // The new id starts with ENG, and the first save books the 1000-point bonus.
        assertTrue(id.startsWith("ENG"));
        assertEquals("1000", pref("user_score_key"));
        String second = "改名" + counter;
        // Saving again updates the same account; grade position 9 is stored as "9".
        assertTrue(save(reg, second, 9).contains("用户信息保存成功！"));
        assertEquals(second, pref("net_name"));
        assertEquals("9", pref("user_grade"));
        // The bonus is not paid a second time.
        assertEquals("1000", pref("user_score_key"));

        // register clears the phone and signs in a different learner, who then opens the first
        // learner's page.
        register("旁人" + counter, 0);                       // another learner sees the new name and grade
        // The extras carry the old name and grade, so the page must replace them with what the
        // server now holds, grade position 9 showing 高一.
        UserInfoActivity info = start(UserInfoActivity.class, infoIntent(id, first, "四年级"));
        waitUntil(() -> screenText(info.getWindow().getDecorView()).contains("高一    积分："));
        assertEquals(second, text(info, R.id.tv_netname));
    }

    @Test
    public void recoverAccountFromUserAddInfo() throws Exception {
        // Grade position 4 is shown as 五年级 further down.
        String idA = register("找回" + (++counter), 4);
        newInstall();
        Activity me = openMe(launch());
        me.findViewById(R.id.tv_netname).performClick();
        RegUserActivity reg = (RegUserActivity) next(me);
        reg.findViewById(R.id.btn_setgetuser).performClick();
        // The intent is peeked rather than consumed, so it can be answered to reg later while next
        // still returns the new screen.
        Intent addIntent = shadowOf(reg).peekNextStartedActivityForResult().intent;
        UserAddInfoActivity add = (UserAddInfoActivity) next(reg);
        // After a fresh install there is no id yet.
        assertTrue(text(add, R.id.tv_userid).contains("尚未生成"));
        // Blank and unknown ids each give their message and sign nobody in.
        assertTrue(recover(add, "").contains("请输入要找回的用户ID"));
        assertTrue(recover(add, "ENGNOBODY").contains("没有找到该用户"));
        assertEquals("", pref("user_key"));

        // A recovered account reports its name and grade, with position 4 reading 五年级.
        assertEquals("已找回用户：找回" + counter + "  五年级", recover(add, idA));
        assertEquals("我的用户ID：" + idA, text(add, R.id.tv_userid));
        // Even a cancelled result makes the registration screen reload name and grade from prefs.
        shadowOf(reg).receiveResult(addIntent, Activity.RESULT_CANCELED, null);
        assertEquals("找回" + counter, text(reg, R.id.et_net_name));
        assertEquals(4, ((Spinner) reg.findViewById(R.id.spinner_user_grade)).getSelectedItemPosition());

        // The previous learner's score, sign-ins, sign day and VIP tag are not carried onto the recovered account.
        prefs().edit().putInt("user_score_key", 5000).putInt("user_sign_key", 40).putString("sign_day_date", "2026-01-01").putString("vip_tag", "1").commit();
        // The seed account's server record is read first so it can be compared after the next
        // launch.
        String server = api("get_ta_userinfo?username=ENGDEMO0003");
        assertEquals("已找回用户：学霸王  高一", recover(add, "ENGDEMO0003"));
        shadowOf(reg).receiveResult(addIntent, Activity.RESULT_CANCELED, null);
        assertEquals("学霸王", text(reg, R.id.et_net_name));
        assertEquals(9, ((Spinner) reg.findViewById(R.id.spinner_user_grade)).getSelectedItemPosition());
        // Score and sign-in count are taken from the server record, replacing the 5000 and 40 put
        // there just before.
        assertEquals(CacheInfoMgr.getValueByKey(server, "score") + "/" + CacheInfoMgr.getValueByKey(server, "sign"),
                pref("user_score_key") + "/" + pref("user_sign_key"));
        // The sign day and VIP tag end up empty rather than kept from the previous learner.
        assertEquals("", pref("sign_day_date") + pref("vip_tag"));
        // A later launch must not push the phone's values back to the recovered account: the
        // server record stays as it was.
        launch();
        settle(500);
        assertEquals(server, api("get_ta_userinfo?username=ENGDEMO0003"));
    }

    @Test
    public void uploadAvatar() throws Exception {
        Activity me = openMe(launch());
        me.findViewById(R.id.tv_netname).performClick();
        RegUserActivity reg = (RegUserActivity) next(me);
        ((EditText) reg.findViewById(R.id.et_net_name)).setText("头像" + (++counter));
        reg.findViewById(R.id.iv_user_img).performClick();
        // Changing the avatar needs a saved account first.
        assertTrue(dialogText().contains("请先保存用户基本信息！"));
        assertTrue(save(reg, "头像" + counter, 0).contains("成功"));
        String id = pref("user_key");

        // Two uploads: the first earns the reward and the second must not.
        for (int round = 1; round <= 2; round++) {
            reg.findViewById(R.id.iv_user_img).performClick();
            // Peeked so the result can be handed back to reg after the upload screen finishes.
            Intent upIntent = shadowOf(reg).peekNextStartedActivityForResult().intent;
            UploadPhotoActivity up = (UploadPhotoActivity) next(reg);
            if (round == 1) {
                up.findViewById(R.id.btn_upload).performClick();
                // Uploading with no picture chosen only shows a tip.
                assertEquals("头像图片未选择！", text(up, R.id.tv_load_tip));
            }
            choosePicture(up);
            // The reward dialog is recognised as a dialog that is new since the upload tap.
            Dialog before = ShadowDialog.getLatestDialog();
            up.findViewById(R.id.btn_upload).performClick();
            if (round == 1) {
                waitUntil(() -> ShadowDialog.getLatestDialog() != before);
                assertTrue(dialogText().contains("奖励积分： 100，上传完成！"));
                // Tapping OK lets the upload screen close.
                tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK");
            }
            waitUntil(up::isFinishing);
            // 1000 from registration plus 100 from the first upload; after round two it is still
            // 1100.
            assertEquals(1100, prefs().getInt("user_score_key", 0));   // the +100 comes once
            // Result code 16 is what reg is given after each upload here.
            shadowOf(reg).receiveResult(upIntent, 16, null);
        }
        // The photo's file name in prefs is used for both copies: one in the app's database folder
        // and one in EngCorner on external storage.
        String photo = pref("user_photo_file");
        assertTrue(new File(context().getDatabasePath(photo).getPath()).isFile());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "EngCorner/" + photo).isFile());
        // The server keeps the image name in the user's imgurl field; it starts with u, ends with
        // .jpg, and is served under userimg/.
        String img = api("get_userinfo?username=" + id).replaceAll(".*imgurl=([^;]*);.*", "$1");
        assertTrue(img.startsWith("u") && img.endsWith(".jpg"));
        HttpURLConnection c = (HttpURLConnection) new URL(BackendServer.BASE + "userimg/" + img).openConnection();
        assertEquals(200, c.getResponseCode());
        ImageView head = openMe(launch()).findViewById(R.id.iv_userhead);   // Me shows the uploaded avatar
        // A BitmapDrawable on the head view means the downloaded image was set.
        waitUntil(() -> head.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
    }

    @Test
    public void myPageCountersAndRedDot() throws Exception {
        Activity me = openMe(launch());
        // An unregistered Me shows the not-registered text.
        assertEquals("当前还没有注册", text(me, R.id.tv_netname));
        me.findViewById(R.id.btn_notice).performClick();
        assertTrue(dialogText().contains("需要先注册，是否注册？"));
        // OK on the register prompt opens the registration screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dlg_ok).performClick();   // registered from the prompt: Me shows the name
        RegUserActivity reg = (RegUserActivity) next(me);
        assertTrue(save(reg, "提示" + (++counter), 0).contains("成功"));
        // The registration result is handed back to Me, which then shows the saved name.
        shadowOf(me).receiveResult(reg.getIntent(), shadowOf(reg).getResultCode(), null);
        assertEquals("提示" + counter, text(me, R.id.tv_netname));

        // Grade position 7 shows as 初二.
        String id = register("我的" + (++counter), 7);
        MainActivity main = launch();
        View dot = main.findViewById(R.id.iv_point);
        // The dot is polled because its state depends on requests made after launch.
        waitUntil(() -> dot.getVisibility() == View.VISIBLE);   // welcome messages and a first fan
        me = openMe(main);
        // Opening Me hides the dot (INVISIBLE, not GONE).
        assertEquals(View.INVISIBLE, dot.getVisibility());
        assertEquals("我的" + counter, text(me, R.id.tv_netname));
        assertEquals("初二", text(me, R.id.tv_grade));
        assertEquals("点击打卡", text(me, R.id.tv_cardstate));
        // Two unread messages and one new fan before anything is opened.
        assertEquals("(2)", text(me, R.id.tv_notice));
        assertEquals("新粉丝：1", text(me, R.id.tv_myfans));
        // Opening fans and messages marks them seen: the fans line switches to the total, and the
        // unread count clears.
        me.findViewById(R.id.btn_myfans).performClick();
        me.findViewById(R.id.btn_notice).performClick();
        assertEquals("粉丝数：1", text(me, R.id.tv_myfans));
        assertEquals("", text(me, R.id.tv_notice));

        // Only a new message (no new fan): the red dot lights again.
        api("save_sixin?sendusername=ENGDEMO0003&sendnetname=" + enc("学霸王") + "&recvusername=" + id
                + "&recvnetname=x&title=hi&content=hello");
        // After one message is sent on the server and the app relaunches, the dot shows again with
        // a single unread message.
        main = launch();
        View dot2 = main.findViewById(R.id.iv_point);
        waitUntil(() -> dot2.getVisibility() == View.VISIBLE);
        assertEquals("(1)", text(openMe(main), R.id.tv_notice));
    }

    @Test
    public void followsAndFansListsWithUnfollow() throws Exception {
        String idB = register("被关注" + (++counter), 0);
        // A getAll snapshot of B's prefs, replayed later by useLogin to act as B.
        Map<String, ?> phoneB = prefs().getAll();
        // register clears the phone, so A is now the learner signed in.
        String idA = register("关注者" + counter, 0);
        String idC = otherUser("丙" + counter, "初三");
        follow(idB, "被关注" + counter);
        follow(idC, "丙" + counter);

        Activity me = openMe(launch());
        me.findViewById(R.id.btn_mycare).performClick();
        ConFansListActivity care = (ConFansListActivity) next(me);
        ListView lv = care.findViewById(R.id.lv_fans_list);
        // The follows list holds B and C.
        waitUntil(() -> count(lv) == 2);
        // The latest follow comes first: C, followed last, tops the list.
        assertTrue(rows(lv).get(0).startsWith("丙" + counter + "\n"));
        assertTrue(rows(lv).get(1).startsWith("被关注" + counter + "\n"));
        lv.performItemClick(null, 0, 0);                       // 取消关注TA, then 关闭: nothing changes
        sheet("取消关注TA");
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "关闭");
        assertEquals(2, count(lv));
        lv.performItemClick(null, 0, 0);
        sheet("取消关注TA");
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
        // Confirming removes the row.
        waitUntil(() -> count(lv) == 1);
        // On the server, C no longer lists A as a fan.
        assertFalse(api("get_fanslist?page=1&usertype=1&userid=" + idC).contains(idA));
        // Only B is left, at position 0.
        lv.performItemClick(null, 0, 0);
        sheet("查看TA信息");
        assertEquals(idB, next(care).getIntent().getStringExtra("username"));

        useLogin(phoneB);                                      // on B's phone: A is a new fan
        me = openMe(launch());
        me.findViewById(R.id.btn_myfans).performClick();
        ConFansListActivity fans = (ConFansListActivity) next(me);
        ListView lf = fans.findViewById(R.id.lv_fans_list);
        // B has two fans: A and the welcome follower the new account started with.
        waitUntil(() -> count(lf) == 2);
        // Both are tagged as new fans, with A first as the latest.
        assertTrue(rows(lf).get(0).startsWith("[新粉]关注者" + counter + "\n"));
        assertTrue(rows(lf).get(1).startsWith("[新粉]小明\n"));
        lf.performItemClick(null, 0, 0);
        assertEquals(idA, next(fans).getIntent().getStringExtra("username"));
    }

    @Test
    public void anotherLearnersPageFollowAndUnfollow() throws Exception {
        String idB = otherUser("乙" + (++counter), "高二");
        String idC = otherUser("丙" + counter, "高三");
        String idA = register("甲" + counter, 0);
        UserInfoActivity own = start(UserInfoActivity.class, infoIntent(idA, "甲" + counter, "一年级"));
        own.findViewById(R.id.btn_careuser).performClick();
        // Following oneself is refused with a dialog.
        assertTrue(dialogText().contains("亲，不可以关注自己的"));

        for (String id : new String[]{idB, idC}) {
            UserInfoActivity info = start(UserInfoActivity.class, infoIntent(id, "?", "?"));
            // Waiting for the fans count also waits for the page's server load.
            waitUntil(() -> text(info, R.id.tv_grade).endsWith("粉丝：1"));   // the welcome follower
            // The line shows grade, score, sign-in days and fans, separated by four spaces.
            assertTrue(text(info, R.id.tv_grade).matches("高[二三]    积分：0    打卡：0天    粉丝：1"));
            assertEquals("+关注", text(info, R.id.btn_careuser));
            info.findViewById(R.id.btn_careuser).performClick();
            // The button flips straight after the tap, before the server confirms.
            assertEquals("已关注", text(info, R.id.btn_careuser));
            // The follow is confirmed when A appears on the server's list of id's fans
            // (usertype=1).
            waitUntil(() -> api("get_fanslist?page=1&usertype=1&userid=" + id).contains(idA));
        }
        UserInfoActivity again = start(UserInfoActivity.class, infoIntent(idB, "乙" + counter, "高二"));
        // Revisiting shows the follow state at once, and the fans count rises to 2 once loaded.
        assertEquals("已关注", text(again, R.id.btn_careuser));
        waitUntil(() -> text(again, R.id.tv_grade).endsWith("粉丝：2"));
        again.findViewById(R.id.btn_careuser).performClick();
        assertEquals("+关注", text(again, R.id.btn_careuser));
        // Unfollowing removes A from B's fans on the server.
        waitUntil(() -> !api("get_fanslist?page=1&usertype=1&userid=" + idB).contains(idA));
    }

    @Test
    public void sendThatLearnerAMessage() throws Exception {
        String idB = register("收信" + (++counter), 0);
        Map<String, ?> phoneB = prefs().getAll();
        String idA = register("寄信" + counter, 0);
        UserInfoActivity own = start(UserInfoActivity.class, infoIntent(idA, "寄信" + counter, "一年级"));
        own.findViewById(R.id.btn_notice).performClick();
        // Messaging oneself is refused.
        assertTrue(dialogText().contains("不可以给自己发私信"));

        UserInfoActivity info = start(UserInfoActivity.class, infoIntent(idB, "收信" + counter, "一年级"));
        // Both answers to the follow question lead to the write screen; only +关注 also follows.
        for (String answer : new String[]{"不关注", "+关注"}) {
            info.findViewById(R.id.btn_notice).performClick();
            assertTrue(dialogText().contains("是否关注？"));
            tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), answer);
            Activity talk = next(info);
            assertTrue(talk instanceof TalkCenterActivity);
            // The talk centre opens the write screen at once and finishes itself.
            SixinWriteActivity write = (SixinWriteActivity) next(talk);
            assertTrue(talk.isFinishing());
            assertEquals("To : 收信" + counter, text(write, R.id.tv_to));
            assertEquals("私信发送成功！", send(write, "问候" + answer, "你好"));
        }
        // The second round's +关注 answer left B followed.
        assertEquals("已关注", text(info, R.id.btn_careuser));

        useLogin(phoneB);
        TalkCenterActivity centre = start(TalkCenterActivity.class, new Intent());
        ListView lv = centre.findViewById(R.id.lv_sixin);
        // B's centre has the two new messages plus the two a new account starts with.
        waitUntil(() -> count(lv) == 4);
        // Newest first.
        assertTrue(rows(lv).get(0).startsWith("问候+关注\n来自 : 寄信" + counter));
        assertTrue(rows(lv).get(1).startsWith("问候不关注\n来自 : 寄信" + counter));
    }

    @Test
    public void myMessageCentre() throws Exception {
        Activity me = openMe(launch());
        me.findViewById(R.id.btn_notice).performClick();
        assertTrue(dialogText().contains("需要先注册"));
        // Without an account, the prompt opens nothing.
        assertNull(shadowOf(me).getNextStartedActivity());

        String id = register("信箱" + (++counter), 0);
        api("save_sixin?sendusername=ENGDEMO0003&sendnetname=" + enc("学霸王") + "&recvusername=" + id
                + "&recvnetname=x&title=" + enc("加油") + "&content=ok");
        MainActivity main = launch();
        // The two starting messages plus the one just sent make 3; the app's count is polled until
        // the launch has fetched them.
        waitUntil(() -> CacheInfoMgr.Instance().getSixinCount() == 3);
        me = openMe(main);
        assertEquals("(3)", text(me, R.id.tv_notice));
        me.findViewById(R.id.btn_notice).performClick();
        Activity centre = next(me);
        assertTrue(centre instanceof TalkCenterActivity);
        // The centre is opened in its all-messages mode.
        assertEquals("all", centre.getIntent().getStringExtra("talk_cennter_type"));
        // Opening the centre stores the count seen.
        assertEquals(3, prefs().getInt("sixin_num", 0));
        ListView lv = centre.findViewById(R.id.lv_sixin);
        waitUntil(() -> count(lv) == 3);
        // Newest first: the sent message, then the starting messages, with the system one last.
        assertTrue(rows(lv).get(0).startsWith("加油\n来自 : 学霸王 ( "));
        assertTrue(rows(lv).get(1).startsWith("你好\n来自 : Lily ( "));
        assertTrue(rows(lv).get(2).startsWith("欢迎\n来自 : 系统消息 ( "));
    }

    @Test
    public void readReplyAndDeleteAMessage() throws Exception {
        String id = register("读信" + (++counter), 0);
        for (String t : new String[]{"第一封", "第二封"})
            api("save_sixin?sendusername=ENGDEMO0003&sendnetname=" + enc("学霸王") + "&recvusername=" + id
                    + "&recvnetname=" + enc("读信" + counter) + "&title=" + enc(t) + "&content=" + enc(t + "内容"));
        TalkCenterActivity centre = start(TalkCenterActivity.class, new Intent());
        ListView lv = centre.findViewById(R.id.lv_sixin);
        // Two sent messages plus the two starting ones.
        waitUntil(() -> count(lv) == 4);
        lv.performItemClick(null, 3, 3);                        // the system welcome: no reply
        SixinCntActivity sys = (SixinCntActivity) next(centre);
        waitUntil(() -> text(sys, R.id.tv_title).equals("欢迎"));
        sys.findViewById(R.id.btn_writesixin).performClick();
        // The system message cannot be answered.
        assertTrue(dialogText().contains("系统消息，无需回复"));

        lv.performItemClick(null, 0, 0);
        // Peeked so the delete result can be passed back to the centre.
        Intent cntIntent = shadowOf(centre).peekNextStartedActivityForResult().intent;
        SixinCntActivity cnt = (SixinCntActivity) next(centre);
        ListView others = cnt.findViewById(R.id.lv_sixin);
        // The side list holds both messages from this sender.
        waitUntil(() -> count(others) == 2);
        assertEquals("第二封", text(cnt, R.id.tv_title));
        assertEquals("From : 学霸王", text(cnt, R.id.tv_from));
        assertEquals("To : 读信" + counter, text(cnt, R.id.tv_to));
        // The body is followed by a line break and a bracketed part.
        assertTrue(text(cnt, R.id.tv_content).startsWith("第二封内容\r\n ( "));
        others.performItemClick(null, 1, 1);                    // the sender's other message
        waitUntil(() -> text(cnt, R.id.tv_title).equals("第一封"));

        cnt.findViewById(R.id.btn_writesixin).performClick();
        // Reply opens the write screen addressed to the sender by id and name.
        Intent reply = shadowOf(cnt).getNextStartedActivity();
        assertEquals("ENGDEMO0003", reply.getStringExtra("username"));
        assertEquals("学霸王", reply.getStringExtra("netname"));
        cnt.findViewById(R.id.ibtn_user).performClick();
        // The user button opens the sender's page.
        assertEquals("ENGDEMO0003", shadowOf(cnt).getNextStartedActivity().getStringExtra("username"));

        cnt.findViewById(R.id.btn_delete).performClick();
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定删除");
        // After deleting, the content area shows the success line and the screen sets result 1.
        waitUntil(() -> text(cnt, R.id.tv_content).equals("私信删除成功！"));
        assertEquals(1, shadowOf(cnt).getResultCode());
        // Result 1 makes the centre reload, and the deleted message is gone from its 3 rows.
        shadowOf(centre).receiveResult(cntIntent, 1, null);
        waitUntil(() -> count(lv) == 3);
        assertFalse(String.join("|", rows(lv)).contains("第一封"));

        // The others deleted one by one: once the last is gone the centre shows none.
        for (int left = 2; left >= 0; left--) {
            lv.performItemClick(null, 0, 0);
            Intent open = shadowOf(centre).peekNextStartedActivityForResult().intent;
            SixinCntActivity msg = (SixinCntActivity) next(centre);
            waitUntil(() -> text(msg, R.id.tv_title).length() > 0);
            msg.findViewById(R.id.btn_delete).performClick();
            tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定删除");
            waitUntil(() -> text(msg, R.id.tv_content).equals("私信删除成功！"));
            shadowOf(centre).receiveResult(open, 1, null);
            // Copied to an effectively final local so the lambda can use it.
            int n = left;
            waitUntil(() -> count(lv) == n);
        }
    }

    @Test
    public void writeAMessage() throws Exception {
        String idB = register("回信" + (++counter), 0);
        Map<String, ?> phoneB = prefs().getAll();
        String idA = register("来信" + counter, 0);
        Intent toB = new Intent(context(), SixinWriteActivity.class).putExtra("username", idB).putExtra("netname", "回信" + counter);
        SixinWriteActivity write = start(SixinWriteActivity.class, toB);
        // The sender line shows the signed-in learner's name.
        assertEquals("From : 来信" + counter, text(write, R.id.tv_from));
        // A title made only of spaces counts as empty.
        assertTrue(sendDialog(write, "  ", "内容").contains("标题不可以是空哟！"));
        // 151 characters of content are too many.
        assertTrue(sendDialog(write, "长", new String(new char[151]).replace('\0', '字')).contains("私信内容字数超出限制！"));
        assertEquals("私信发送成功！", send(write, "第一句", "你好"));
        // After sending, the send button becomes a close button, and tapping it finishes the
        // screen.
        assertEquals("关闭", text(write, R.id.btn_send));
        write.findViewById(R.id.btn_send).performClick();
        assertTrue(write.isFinishing());
        // A fresh write screen sends a second message.
        assertEquals("私信发送成功！", send(start(SixinWriteActivity.class, toB), "第二句", "再见"));

        useLogin(phoneB);
        TalkCenterActivity centre = start(TalkCenterActivity.class, new Intent());
        ListView lv = centre.findViewById(R.id.lv_sixin);
        // The two starting messages plus the two sent.
        waitUntil(() -> count(lv) == 4);
        assertTrue(rows(lv).get(0).startsWith("第二句\n来自 : 来信" + counter));
        assertTrue(rows(lv).get(1).startsWith("第一句\n来自 : 来信" + counter));
        // The server's list filtered by sender holds the first message.
        assertTrue(api("get_sixinlist?username=" + idB + "&sendname=" + idA).contains("title=第一句"));
        // Written to a learner known by id only (no name given), the message goes as well.
        SixinWriteActivity reply = start(SixinWriteActivity.class, new Intent(context(), SixinWriteActivity.class).putExtra("username", idA));
        // The send succeeds without a netname extra.
        assertEquals("私信发送成功！", send(reply, "回复", "收到"));
    }

    @Test
    public void feedback() throws Exception {
        register("反馈" + (++counter), 0);
        Activity me = openMe(launch());
        // Two rounds; only the first also tries sending without a title.
        for (String title : new String[]{"建议" + counter, "求助" + counter}) {
            me.findViewById(R.id.btn_feedback).performClick();
            FeedBackActivity fb = (FeedBackActivity) next(me);
            if (title.startsWith("建议")) {
                ((EditText) fb.findViewById(R.id.et_feed_content)).setText("没有标题");
                fb.findViewById(R.id.btn_feed_content).performClick();
                // Without a title, the feedback is refused before sending.
                assertTrue(dialogText().contains("标题不可以是空哟！"));
            }
            ((EditText) fb.findViewById(R.id.et_feed_title)).setText(title);
            ((EditText) fb.findViewById(R.id.et_feed_content)).setText(title + "的内容");
            Dialog before = ShadowDialog.getLatestDialog();
            fb.findViewById(R.id.btn_feed_content).performClick();
            // The thanks dialog appears once the server has the feedback.
            waitUntil(() -> ShadowDialog.getLatestDialog() != before);
            assertTrue(dialogText().contains("非常感谢您的宝贵意见"));
            tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "关闭");
            // Closing the dialog also finishes the feedback screen.
            assertTrue(fb.isFinishing());
            // The backend writes its state under the temp folder, in a directory named with this
            // JVM's pid. Each feedback line there is title, tab, content and "(1.0)".
            String state = new String(Files.readAllBytes(Paths.get(System.getProperty("java.io.tmpdir"),
                    "engcorner-backend-" + ProcessHandle.current().pid(), "state.txt")), StandardCharsets.UTF_8);
            assertTrue(state.contains(title + "\t" + title + "的内容(1.0)"));
        }
    }

    @Test
    public void vipPage() throws Exception {
        VipUserActivity none = start(VipUserActivity.class, new Intent());
        settle(200);
        // Without an account, the page says no user info is available.
        assertEquals("暂未获取用户信息！", text(none, R.id.tv_vipinfo));
        none.findViewById(R.id.btn_toask).performClick();
        // The ask button needs an app that is not installed, so only a toast shows.
        assertEquals("您需要安装QQ客户端", ShadowToast.getTextOfLatestToast());

        register("会员" + (++counter), 0);
        Activity me = openMe(launch());
        me.findViewById(R.id.btn_vip).performClick();
        Activity vip = next(me);
        // A newly registered learner is an ordinary user.
        waitUntil(() -> text(vip, R.id.tv_vipinfo).contains("普通用户"));

        newInstall();                                          // the tests' VIP learner, recovered by id
        UserAddInfoActivity add = start(UserAddInfoActivity.class, new Intent());
        recover(add, "ENGDEMO0002");
        Activity vip2 = start(VipUserActivity.class, new Intent());
        // The VIP page now reports VIP membership.
        waitUntil(() -> text(vip2, R.id.tv_vipinfo).contains("VIP会员"));
    }

    @Test
    public void qqShareReportsCancelAndGivesNoReward() throws Exception {
        ClickCardActivity card = openCard();
        card.findViewById(R.id.ibtn_qqshare).performClick();
        // With the app missing, the share is refused with a toast.
        assertEquals("您的手机未安装QQ，不能分享QQ好友", ShadowToast.getTextOfLatestToast());
        // Installing the package lets the share go ahead.
        install("com.tencent.mobileqq");
        for (int i = 0; i < 2; i++) {
            card.findViewById(R.id.ibtn_qqshare).performClick();
            // The share's result is delivered by reflection with request code 10103 and RESULT_OK.
            ReflectionHelpers.callInstanceMethod(card, "onActivityResult", ReflectionHelpers.ClassParameter.from(int.class, 10103),
                    ReflectionHelpers.ClassParameter.from(int.class, Activity.RESULT_OK), ReflectionHelpers.ClassParameter.from(Intent.class, null));
            // Neither round pays points or records a share day.
            assertEquals(0, prefs().getInt("user_score_key", 0));
            assertEquals("", pref("qqshare_day_date"));
        }
        // The card screen starts nothing else.
        assertNull(shadowOf(card).getNextStartedActivity());
    }

    @Test
    public void shareCardImageToWechatMoments() throws Exception {
        ClickCardActivity card = openCard();
        card.findViewById(R.id.ibtn_quanzishare).performClick();
        assertEquals("您的手机未安装微信，不能分享朋友圈", ShadowToast.getTextOfLatestToast());
        install("com.tencent.mm");
        // The shared image is written to EngCorner/engcorner_share.jpg on external storage.
        File img = new File(Environment.getExternalStorageDirectory(), "EngCorner/engcorner_share.jpg");
        for (int i = 0; i < 2; i++) {
            // Deleted before each round, so a length above zero shows the image was written again.
            img.delete();
            card.findViewById(R.id.ibtn_quanzishare).performClick();
            Intent share = shadowOf(card).getNextStartedActivity();
            // The share goes to the named timeline screen with a content URI from the app's
            // FileProvider.
            assertEquals("com.tencent.mm.ui.tools.ShareToTimeLineUI", share.getComponent().getClassName());
            Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals("com.hm.retrofitrxjavademo.fileprovider", uri.getAuthority());
            // The URI path maps the external file through the provider's external_files root.
            assertEquals("/external_files/EngCorner/engcorner_share.jpg", uri.getPath());
            assertTrue(img.length() > 0);
        }
        // Two shares pay 500 only once.
        assertEquals(500, prefs().getInt("user_score_key", 0));
        // The card screen shows the new score.
        assertEquals("500", text(card, R.id.tv_score));
    }

    @Test
    public void shareCheckInTextToWechat() throws Exception {
        ClickCardActivity card = openCard();
        card.findViewById(R.id.ibtn_weixinshare).performClick();
        assertEquals("您的手机未安装微信，不能分享微信好友", ShadowToast.getTextOfLatestToast());
        install("com.tencent.mm");
        card.findViewById(R.id.btn_card).performClick();        // signed once: 1 day, +500
        for (int i = 0; i < 2; i++) {
            card.findViewById(R.id.ibtn_weixinshare).performClick();
            Intent share = shadowOf(card).getNextStartedActivity();
            assertEquals("com.tencent.mm", share.getPackage());
            assertEquals("英语角约您来打卡", share.getStringExtra(Intent.EXTRA_SUBJECT));
            String text = share.getStringExtra(Intent.EXTRA_TEXT);
            // The text reports the one signed day.
            assertTrue(text, text.startsWith("（分享：英语角）我已打卡1天，学习单词"));
            assertTrue(text.endsWith("快来下载英语角一起学习吧！"));
        }
        // 500 from signing plus 500 for sharing, paid once over two shares.
        assertEquals(1000, prefs().getInt("user_score_key", 0));
    }

    @Test
    public void accountKeptInExternalBackup() throws Exception {
        // The backup lives on external storage, which must read as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File backup = new File(Environment.getExternalStorageDirectory(), "engcorner_user.txt");
        // The file uses the same key=value; form as the backup the app writes, but its user_key is
        // empty.
        Files.write(backup.toPath(), "user_key=;net_name=无主;".getBytes(StandardCharsets.UTF_8));
        launch();                                               // a backup without an id is not restored
        // No name is restored from it.
        assertEquals("", pref("net_name"));

        String id = register("备份" + (++counter), 5);
        launch();                                               // a launch writes the backup
        // The backup is one line of key=value; fields in a fixed order: id, name, grade, score and
        // sign-ins.
        assertEquals("user_key=" + id + ";net_name=备份" + counter + ";user_grade=5;user_score_key=1000;user_sign_key=0;",
                new String(Files.readAllBytes(backup.toPath()), StandardCharsets.UTF_8));
        newInstall();                                           // reinstall: the next launch restores it
        Activity me = openMe(launch());
        // The restored prefs carry the id and score, and Me shows the name and grade position 5 as
        // 六年级.
        assertEquals(id, pref("user_key"));
        assertEquals("1000", pref("user_score_key"));
        assertEquals("备份" + counter, text(me, R.id.tv_netname));
        assertEquals("六年级", text(me, R.id.tv_grade));
    }

    @Test
    public void imageViewerShowsTheImage() throws Exception {
        // Two bundled demo images load, while an unknown name falls back to the blank image.
        for (String name : new String[]{"demo1.jpg", "demo3.jpg", "nothing.jpg"}) {
            ImgShowActivity show = start(ImgShowActivity.class, new Intent().putExtra("imgUrl", name));
            ImageView pv = show.findViewById(R.id.pv_image);
            if (name.startsWith("demo")) {
                // A Glide bitmap drawable shows the image has loaded.
                waitUntil(() -> pv.getDrawable() instanceof com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable);
            } else {
                settle(300);
                // The blank drawable is set from its resource.
                assertEquals(R.drawable.imgblank, shadowOf(pv.getDrawable()).getCreatedFromResId());
            }
            // Tapping the image closes the viewer.
            pv.performClick();
            assertTrue(show.isFinishing());
        }
    }
}
