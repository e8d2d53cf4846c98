/*
 * Drives the home and learning screens end to end under Robolectric, as a user would. Each test
 * starts activities, clicks views, and answers dialogs and popups. It then checks screen text, the
 * shared preferences in the config file, rows of the app's SQLite tables, and replies of the
 * backend at BackendServer.BASE. The private helpers at the end build the common setups: register
 * makes a user, chooseBook shelves and picks a system book, and learner combines both and waits on
 * Home. The lower helpers drive the main looper and read the latest dialog or popup and the
 * started-activity and started-service queues. Robolectric's getNextStartedActivity and
 * getNextStartedService remove what they return, so the order of these reads in a test matters.
 */
package com.zalvorix.liquan.engcorner;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalvorix.liquan.engcorner.sqlite.MyOpenHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Area A of the jobs (home and learning), run from the launcher as a user would, the backend stand-in answering. */
public class HomeJobsTest extends AppTestBase {

    /**
     * Runs three starts in turn: one with nothing stored, then one for each of two accounts
     * restored from a file on external storage.
     */
    @Test
    public void openingRestoresTheBackedUpAccountAndLoadsConfigAndUserInfo() throws Exception {
        // nothing stored: the config loads, no user info is asked for
        MainActivity main = home();
        // Waiting on enaddress_key first means the empty vip_tag is read only after the config
        // request has been answered.
        waitUntil(() -> prefs().getString("enaddress_key", "").contains("/tts?"));
        assertEquals("", prefs().getString("vip_tag", ""));
        main.finish();
        // the tests' VIP learner's backup on the SD card: restored, badge shown, counts and score taken
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each pair holds a user key and the vip_tag expected for it: ENGDEMO0002 must come back
        // as "1" and ENGDEMO0001 as "0". The badge visibility is checked against the same value.
        for (String[] u : new String[][]{{"ENGDEMO0002", "1"}, {"ENGDEMO0001", "0"}}) {
            // The synchronous commit empties the preferences before Home starts, so the account
            // can only come from the file and not from the previous round's user_key.
            prefs().edit().clear().commit();
            // The file name comes from the exfile_user_info resource, so the test writes the file
            // the app reads. Its body uses the key=value; shape that CacheInfoMgr.getValueByKey
            // parses.
            try (FileWriter w = new FileWriter(new File(Environment.getExternalStorageDirectory(), context().getString(R.string.exfile_user_info)))) {
                // The file carries score 5, yet the check below compares the stored score with the
                // server's, so user_score_key must be taken from get_userinfo.
                w.write("user_key=" + u[0] + ";net_name=x;user_grade=0;user_score_key=5;user_sign_key=0;");
            }
            main = home();
            // vip_tag is the value awaited. The user_key and score checks after it assume those
            // were written by the time vip_tag matches.
            waitUntil(() -> prefs().getString("vip_tag", "").equals(u[1]));
            assertEquals(u[0], prefs().getString("user_key", ""));
            assertEquals(u[1].equals("1"), main.findViewById(R.id.iv_viptag).getVisibility() == View.VISIBLE);
            // The server reply is parsed with the app's own getValueByKey. The int preference is
            // turned into text with "" + so both sides compare as strings.
            assertEquals(CacheInfoMgr.getValueByKey(server("api/get_userinfo?username=" + u[0]), "score"), "" + prefs().getInt("user_score_key", 0));
            assertEquals(View.VISIBLE, main.findViewById(R.id.iv_point).getVisibility());
            main.finish();
        }
    }

    @Test
    public void tabsSwitchAndColourTheChosenOne() {
        MainActivity main = home();
        // Each pair is a clickable view and the tab index it must select; ibtn_list and btn_list
        // both lead to index 3. The last pair returns to index 0, so btn_startlearn is shown at
        // the end.
        int[][] tabs = {{R.id.btn_review, 1}, {R.id.ibtn_list, 3}, {R.id.btn_list, 3}, {R.id.btn_main, 0}};
        // The order matches shownTab's fragment array, so labels[i] belongs to tab i.
        int[] labels = {R.id.btn_main, R.id.btn_review, R.id.btn_find, R.id.btn_list};
        for (int[] t : tabs) {
            main.findViewById(t[0]).performClick();
            idle();
            for (int i = 0; i < labels.length; i++) {
                TextView label = main.findViewById(labels[i]);
                // Only the label of the chosen tab may have the colour 0xFF2196F3; every other
                // label must differ from it.
                assertEquals(i == t[1], label.getCurrentTextColor() == 0xFF2196F3);
            }
            assertEquals(t[1], shownTab(main));
        }
        assertTrue(main.findViewById(R.id.btn_startlearn).isShown());
    }

    @Test
    public void backAsksBeforeLeaving() {
        MainActivity main = home();
        main.onBackPressed();
        assertEquals("确定要退出吗？", dialogText(R.id.tv_dlg_content));
        // Cancel must leave the activity running. The second back press raises the dialog again,
        // and OK then finishes it.
        clickDialog(R.id.btn_dlg_cancel);
        assertFalse(main.isFinishing());
        main.onBackPressed();
        clickDialog(R.id.btn_dlg_ok);
        assertTrue(main.isFinishing());
    }

    @Test
    public void learnModelIsChosenFromTheMenu() {
        MainActivity main = home();
        // Middle must store learnmodel_key 1 and high must store 2. The cancelled low pick
        // afterwards must leave it at 2.
        for (int[] m : new int[][]{{R.id.rbtn_model_middle, 1}, {R.id.rbtn_model_high, 2}}) {
            // Menu row 2 opens the model dialog. getLatestDialog is read right after, so no other
            // dialog may come up in between.
            clickMenu(main, 2);
            Dialog dlg = ShadowDialog.getLatestDialog();
            dlg.findViewById(m[0]).performClick();
            clickDialog(R.id.btn_dlg_ok);
            assertEquals(m[1], prefs().getInt("learnmodel_key", -1));
        }
        // cancelled: the model stays
        clickMenu(main, 2);
        ShadowDialog.getLatestDialog().findViewById(R.id.rbtn_model_low).performClick();
        clickDialog(R.id.btn_dlg_cancel);
        assertEquals(2, prefs().getInt("learnmodel_key", -1));
    }

    @Test
    public void todaysTasksOpenTheirScreens() {
        // The nanosecond clock modulo 100000 makes each test's name differ from names registered
        // earlier, with high likelihood.
        register("任务" + System.nanoTime() % 100000);
        chooseBook("B001", "小学英语");
        MainActivity main = home();
        // btn_weibei reading "12" means B001's twelve words are in, so the task rows are only
        // tapped after that.
        waitUntil(() -> text(main, R.id.btn_weibei).equals("12"));
        // the learn row (TOLEARN) starts learning: the model is asked for, then its screen opens
        clickTask(main, 0);
        // The model dialog comes before the learn screen; the low model leads to
        // LearnMainActivity.
        chooseModel(R.id.rbtn_model_low);
        assertEquals(LearnMainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // the sentence row opens the sentence practice of the current book
        clickTask(main, 4);
        Intent sentence = shadowOf(main).getNextStartedActivity();
        assertEquals(SentenceActivity.class.getName(), sentence.getComponent().getClassName());
        assertEquals(1, sentence.getIntExtra("STCTYPE", 0));
        // the link-game and reading rows open one of their screens
        clickTask(main, 2);
        Intent link = shadowOf(main).getNextStartedActivity();
        // Either WordLinkActivity or WordLinkMixActivity is accepted.
        assertTrue(link.getComponent().getClassName().matches(".*\\.WordLink(Mix)?Activity"));
        assertEquals("小学英语", link.getStringExtra("bookinfo"));
        clickTask(main, 3);
        Intent read = shadowOf(main).getNextStartedActivity();
        // Because && binds tighter than ||, the storytype check applies only to ReadTalkActivity,
        // where the extra must be a substring of "LSR".
        assertTrue(read.getComponent().getClassName().endsWith(".DrawListActivity")
                || read.getComponent().getClassName().endsWith(".ReadTalkActivity") && "LSR".contains(read.getStringExtra("storytype")));
        // once today's learning is done its row is greyed and a tap only closes the list, while Home's
        // "看看任务" (SHOWTASK) brings the list up again
        writeReviewRow("apple", "B001", CacheInfoMgr.getCurDateDay());
        // No task list may be open here. taskList runs 500 ms of looper time before searching.
        assertNull(taskList(main));
        // Start-learn now asks whether to go on. After the cancel, the list must be up and contain
        // the completion row.
        main.findViewById(R.id.btn_startlearn).performClick();
        assertEquals("您今日已学完，继续学习吗？", dialogText(R.id.tv_dlg_content));
        clickDialog(R.id.btn_dlg_cancel);
        ListView tasks = taskList(main);
        assertTrue(tasks != null && screenText(tasks).contains("完成今日学习计划"));
        // This tap passes child index and position 1 without adding header views. It must start no
        // activity.
        tasks.performItemClick(tasks.getChildAt(1), 1, 0);
        idle();
        assertNull(shadowOf(main).getNextStartedActivity());
        // with words to review, the review row opens the review list
        clickTask(main, 1);
        Intent review = shadowOf(main).getNextStartedActivity();
        assertEquals(ReviewListActivity.class.getName(), review.getComponent().getClassName());
        // reviewtype only has to lie in 0 to 3; the default of -1 makes a missing extra fail.
        assertTrue(Arrays.asList(0, 1, 2, 3).contains(review.getIntExtra("reviewtype", -1)));
        // a Home that is closed, or rebuilt on rotation, no longer listens for SHOWTASK
        Intent showTask = new Intent(CacheInfoMgr.FILTER_CAST_SHOWTASK);
        // Counts the SHOWTASK receivers, then builds, recreates and destroys a separate
        // MainActivity. The count must be unchanged, so neither instance may leave a receiver
        // registered.
        int listening = shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(showTask).size();
        Robolectric.buildActivity(MainActivity.class, new Intent(context(), MainActivity.class)).setup().recreate().pause().stop().destroy();
        assertEquals(listening, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(showTask).size());
    }

    @Test
    public void homeShowsTheChosenBookAndFetchesItsWords() throws Exception {
        MainActivity main = home();
        assertEquals("还没有选择单词书", text(main, R.id.btn_learntitle));
        assertEquals("进度：0 / 0", text(main, R.id.tv_learngress));
        // a book chosen while Home is open (SETCURBOOK), then its list downloaded by the service (DNWORDLISTRCV)
        chooseBook("B002", "初中英语");
        idle();
        assertEquals("初中英语", text(main, R.id.btn_learntitle));
        // Runs the last DnWordListService start; the counts below come from the list it downloads.
        runService(DnWordListService.class);
        waitUntil(() -> text(main, R.id.btn_weibei).equals("12"));
        assertEquals("进度：0 / 12", text(main, R.id.tv_learngress));
        // With 12 words at the 10 a day that Scheme shows before any change, the plan is 2 days,
        // which is 12 / 10 rounded up.
        assertEquals("2", text(main, R.id.btn_schemedays));
        main.finish();
        // a chosen book without words: Home fetches them on first sight, then asks for the voices
        chooseBook("B003", "高中英语");
        // Emptying the service queue first means runService below must find a start made by this
        // new Home, not an earlier one.
        clearStartedServices();
        MainActivity main2 = home();
        waitUntil(() -> text(main2, R.id.btn_weibei).equals("12"));
        assertEquals("高中英语", text(main2, R.id.btn_learntitle));
        assertEquals("0", text(main2, R.id.btn_shulian));
        // runService asserts that Home started the voice service; nothing afterwards checks the
        // voices.
        runService(DnWordVoiceService.class);
        main2.finish();
        // seen again with its words in place: the examples of the book are fetched
        home();
        runService(DnWordExListService.class);
        // exampleCount counts ExWordTable rows whose word belongs to B003; all 12 must arrive.
        waitUntil(() -> exampleCount() == 12);
    }

    @Test
    public void lowModelLearnsAGroupWithFlashCards() {
        MainActivity main = home();
        // not registered: a prompt, no learning
        main.findViewById(R.id.btn_startlearn).performClick();
        assertEquals("注册后方可学习，是否注册？", dialogText(R.id.tv_dlg_content));
        clickDialog(R.id.btn_dlg_cancel);
        main.finish();
        MainActivity main2 = learner();
        // the first start asks for the model
        main2.findViewById(R.id.btn_startlearn).performClick();
        chooseModel(R.id.rbtn_model_low);
        LearnMainActivity learn = (LearnMainActivity) next(main2);
        // The example arrives after the word, so the test waits on it before reading the 1/10
        // counter.
        waitUntil(() -> !text(learn, R.id.tv_engexample).isEmpty());
        assertEquals("1/10", text(learn, R.id.tv_tiptitle));
        assertEquals("apple", text(learn, R.id.btn_wordname));
        assertEquals("I eat an apple every day.", text(learn, R.id.tv_engexample));
        // "太简单" on apple moves straight to eat.
        learn.findViewById(R.id.btn_easy).performClick();
        assertEquals("eat", text(learn, R.id.btn_wordname));
        // left before its example arrives: the late example is kept, but not shown under the next word
        try (SQLiteDatabase db = new MyOpenHelper(context()).getWritableDatabase()) {
            // The example for book is inserted locally, so the third card has one without a
            // request.
            db.execSQL("insert into ExWordTable(wordname, engexample, chexample, others) values('book', 'A <strong>book</strong>.', '一本书。', '')");
        }
        learn.findViewById(R.id.btn_adddiybook).performClick();
        // Waiting for eat's row proves the late reply was stored. The card still shows book's
        // example, with the <strong> tags dropped: "A <strong>book</strong>." is shown as "A
        // book.".
        waitUntil(() -> queryLong("select count(*) from ExWordTable where wordname = 'eat'") == 1);
        assertEquals("A book.", text(learn, R.id.tv_engexample));
        // Presses 2 to 9 end the group of 10 cards.
        for (int i = 2; i < 10; i++) learn.findViewById(R.id.btn_adddiybook).performClick();
        assertTrue(learn.isFinishing());
        assertEquals(LearnEndActivity.class.getName(), shadowOf(learn).getNextStartedActivity().getComponent().getClassName());
        // The easy card gets wordstate 100 and a known card gets 50.
        assertEquals(100, wordState("apple", "B001"));
        assertEquals(50, wordState("eat", "B001"));
        assertEquals(3, prefs().getInt("learnstate_key", -1));
        assertEquals("eat", prefs().getString("curword_key", ""));
        // The total is written as 1000 + 9 * 5 + 50 = 1095: 5 for each of the 9 cards after the
        // first, plus 50.
        assertEquals(1000 + 9 * 5 + 50, prefs().getInt("user_score_key", 0));
    }

    @Test
    public void middleModelQuizzesEachWord() {
        MainActivity main = learner();
        main.findViewById(R.id.btn_startlearn).performClick();
        chooseModel(R.id.rbtn_model_middle);
        LearnLearnActivity learn = (LearnLearnActivity) next(main);
        answerRound(learn);
        // In the middle model, apple, answered wrong once, ends at 50. eat, right at once, ends at
        // 70.
        assertEquals(50, wordState("apple", "B001"));
        assertEquals(70, wordState("eat", "B001"));
        // The expected score is 1000 + 9 * 10 + 100 = 1190.
        assertEquals(1000 + 9 * 10 + 100, prefs().getInt("user_score_key", 0));
        assertEquals(3, prefs().getInt("learnstate_key", -1));
        assertEquals(LearnEndActivity.class.getName(), shadowOf(learn).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void highModelAsksForMeaningAndWordForm() {
        MainActivity main = learner();
        main.findViewById(R.id.btn_startlearn).performClick();
        chooseModel(R.id.rbtn_model_high);
        LearnMaxActivity learn = (LearnMaxActivity) next(main);
        // "apple" has a plural: the meaning is asked for together with the word form
        waitUntil(() -> !text(learn, R.id.tv_learntype).equals("学习内容准备中..."));
        // The prompt is built from getWordOthersTypeText("MULT_STYLE"), so the check follows
        // whatever label the app gives that type.
        assertEquals("请选择正确释义和" + CacheInfoMgr.getWordOthersTypeText("MULT_STYLE"), text(learn, R.id.tv_learntype));
        // screenText over the decor view must contain the plural somewhere among the options.
        assertTrue(screenText(learn.getWindow().getDecorView()).contains("apples"));
        answerRound(learn);
        assertEquals(50, wordState("apple", "B001"));
        assertEquals(70, wordState("friend", "B001"));
        assertEquals(1000 + 9 * 10 + 100, prefs().getInt("user_score_key", 0));
        assertEquals(LearnEndActivity.class.getName(), shadowOf(learn).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void groupTestRaisesMasteryAndWritesTodaysReviewWords() {
        MainActivity main = learner();
        // A full low round runs first and its LearnEnd is closed; the day is not finished until
        // the group test is done.
        lowRound(main).finish();
        assertFalse(CacheInfoMgr.Instance().isTodayLearnFinish(context()));
        main.findViewById(R.id.btn_startlearn).performClick();
        // The second start opens the test, which asks about 9 words.
        LearnTestActivity test = (LearnTestActivity) next(main);
        assertEquals("1/9", text(test, R.id.tv_tiptitle));
        // a wrong answer opens the word's study page; back from it "studied", the word counts as failed
        testOption(test, false).performClick();
        Intent study = shadowOf(test).getNextStartedActivity();
        assertEquals("eat", study.getStringExtra("wordname"));
        shadowOf(test).receiveResult(study, 1, null);
        for (int i = 1; i < 9; i++) {
            assertEquals((i + 1) + "/9", text(test, R.id.tv_tiptitle));
            testOption(test, true).performClick();
            // 600 ms of looper time lets the delayed move to the next question run before the
            // counter is read again.
            pass(600);
        }
        assertEquals(50, wordState("eat", "B001"));
        // eat, failed once, stays at 50; friend, answered right, goes from 50 to 65.
        assertEquals(65, wordState("friend", "B001"));
        assertEquals(0, prefs().getInt("learnstate_key", -1));
        assertTrue(CacheInfoMgr.Instance().isTodayLearnFinish(context()));
        // One trimmed review word is written for each of the 9 tested words.
        assertEquals(9, CacheInfoMgr.Instance().getTodayTrimReviewWordNum(context(), "B001"));
        Activity end = next(test);
        // 88 matches 8 right answers out of 9: 8 / 9 is about 88.9, shown as 88.
        assertEquals("测试成绩：88", text(end, R.id.tv_learninfo));
        assertEquals("0", text(end, R.id.btn_veryknown));
    }

    @Test
    public void finishedBookStartsAgainOrLeadsToTheShelf() {
        MainActivity main = learner();
        // 15 words a day (Scheme) make one group of all 12; "太简单" on each masters the book
        main.findViewById(R.id.btn_todaywords).performClick();
        Activity scheme = next(main);
        // Row 2 of the picker gives one group holding all 12 words.
        pickWordsPerDay(scheme, 2, true);
        main.findViewById(R.id.btn_startlearn).performClick();
        chooseModel(R.id.rbtn_model_low);
        Activity learn = next(main);
        for (int i = 0; i < 12; i++) learn.findViewById(R.id.btn_easy).performClick();
        MainActivity main2 = home();
        // The same dialog is answered twice, first OK and then cancel, and the activities they
        // start are read back in that order.
        for (int choice : new int[]{R.id.btn_dlg_ok, R.id.btn_dlg_cancel}) {
            main2.findViewById(R.id.btn_startlearn).performClick();
            assertEquals("当前单词书已经学完，可以选择另一本学习", dialogText(R.id.tv_dlg_content));
            clickDialog(choice);
        }
        // "重新学习" cleared the book and started a new group, "选择单词书" had opened the shelf
        assertEquals(LearnMainActivity.class.getName(), shadowOf(main2).getNextStartedActivity().getComponent().getClassName());
        assertEquals(MyBooksActivity.class.getName(), shadowOf(main2).getNextStartedActivity().getComponent().getClassName());
        // apple back at wordstate 0 and 12 words to learn again show that restarting reset the
        // book's words.
        assertEquals(0, wordState("apple", "B001"));
        assertEquals("12", text(main2, R.id.btn_weibei));
    }

    @Test
    public void roundSummaryShowsUploadsAndContinues() {
        // opened without a round: nothing to show or upload
        Activity empty = start(LearnEndActivity.class, new Intent(context(), LearnEndActivity.class));
        // LearnEnd started without extras shows empty text.
        assertEquals("", text(empty, R.id.tv_learninfo));
        MainActivity main = learner();
        String me = prefs().getString("user_key", "");
        Activity end = lowRound(main);
        // 9 known words at 50 and one easy word at 100 give 550 over 10 words, which is 55 on
        // average.
        assertEquals("掌握程度：55%", text(end, R.id.tv_learninfo));
        assertEquals("9", text(end, R.id.btn_onlyknown));
        assertEquals("0", text(end, R.id.btn_haveknown));
        assertEquals("1", text(end, R.id.btn_veryknown));
        // The history upload is asynchronous, so the test polls get_lnhistory until a row for this
        // user and book appears.
        waitUntil(() -> server("api/get_lnhistory?username=" + me).contains("bookname=小学英语;username=" + me));
        String row = server("api/get_lnhistory?username=" + me);
        assertTrue(row, row.contains("lntype=学习;") && row.contains("score=55;"));
        // "continue" (TOLEARN) goes on to the test of the group
        end.findViewById(R.id.btn_next).performClick();
        idle();
        assertTrue(end.isFinishing());
        // Continuing must finish LearnEnd and start LearnTestActivity from Home.
        assertEquals(LearnTestActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void roundWordsAreListedByMastery() {
        Activity end = lowRound(learner());
        end.findViewById(R.id.btn_onlyknown).performClick();
        Activity words = next(end);
        // The adapter is read once and recounted after each button, so each button must change
        // this adapter's data rather than swap in a new adapter.
        android.support.v7.widget.RecyclerView.Adapter<?> list = ((android.support.v7.widget.RecyclerView) words.findViewById(R.id.tv_mywordlist)).getAdapter();
        assertTrue(text(words, R.id.tv_infoshow).endsWith("数量：9）"));
        assertEquals(9, list.getItemCount());
        // btn_zhangwo switches to the 1 word marked easy; btn_yixue below shows none.
        words.findViewById(R.id.btn_zhangwo).performClick();
        assertTrue(text(words, R.id.tv_infoshow).endsWith("数量：1）"));
        assertEquals(1, list.getItemCount());
        words.findViewById(R.id.btn_yixue).performClick();
        assertEquals(0, list.getItemCount());
    }

    @Test
    public void studyOneWordAsTextCardOrWebPage() {
        MainActivity main = learner();
        main.findViewById(R.id.btn_startlearn).performClick();
        chooseModel(R.id.rbtn_model_low);
        LearnMainActivity learn = (LearnMainActivity) next(main);
        learn.findViewById(R.id.btn_unknown).performClick();
        // peekNextStartedActivity leaves the intent queued, so next can still open the word
        // screen. The peeked intent is reused to deliver the result.
        Intent open = shadowOf(learn).peekNextStartedActivity();
        LearnWordActivity word = (LearnWordActivity) next(learn);
        // The description is fetched, so the test waits for it before checking the example and
        // voices.
        waitUntil(() -> text(word, R.id.tv_worddesc).equals("释义：n. 苹果；苹果树"));
        assertTrue(text(word, R.id.tv_example).startsWith("I eat an apple every day."));
        // The two phonetic forms are joined by three spaces.
        assertEquals("[ˈæpl]   [ˈæpəl]", text(word, R.id.tv_voice));
        word.findViewById(R.id.btn_more).performClick();
        // The word page is loaded into the web view at lay_container, with the word and dictype=1
        // in the query.
        assertEquals(BASE_WORD_PAGE + "?word=apple&dictype=1", shadowOf(webView(word)).getLastLoadedUrl());
        // "studied" returns 1 and the card moves on to the next word
        word.findViewById(R.id.btn_adddiybook).performClick();
        assertEquals(1, shadowOf(word).getResultCode());
        // Robolectric does not pass the word screen's result on by itself, so receiveResult hands
        // it to the learn screen.
        shadowOf(learn).receiveResult(open, 1, null);
        assertEquals("eat", text(learn, R.id.btn_wordname));
        // a second word, with a space in it; then one the server does not know: the web dictionary is searched
        LearnWordActivity unknown = start(LearnWordActivity.class, new Intent(context(), LearnWordActivity.class).putExtra("wordname", "ice cream"));
        waitUntil(() -> text(unknown, R.id.tv_worddesc).equals("释义：n. 冰淇淋"));
        LearnWordActivity none = start(LearnWordActivity.class, new Intent(context(), LearnWordActivity.class).putExtra("wordname", "qwzx"));
        // For an unknown word, the wait is on the web view's loaded URL, not on a description.
        waitUntil(() -> shadowOf(webView(none)).getLastLoadedUrl() != null);
        assertEquals(BASE_WORD_PAGE + "?word=qwzx&dictype=1", shadowOf(webView(none)).getLastLoadedUrl());
    }

    @Test
    public void wrongWordEntryIsReported() throws Exception {
        MainActivity main = learner();
        main.findViewById(R.id.btn_startlearn).performClick();
        chooseModel(R.id.rbtn_model_low);
        LearnMainActivity learn = (LearnMainActivity) next(main);
        learn.findViewById(R.id.btn_senderror).performClick();
        FeedWrongActivity feed = (FeedWrongActivity) next(learn);
        // nothing ticked: the send button is off
        assertFalse(feed.findViewById(R.id.btn_feedback).isEnabled());
        ((android.widget.CheckBox) feed.findViewById(R.id.cb_errordesc)).setChecked(true);
        ((android.widget.CheckBox) feed.findViewById(R.id.cb_errorpic)).setChecked(true);
        // Ticking at least one box must enable the send button.
        assertTrue(feed.findViewById(R.id.btn_feedback).isEnabled());
        feed.findViewById(R.id.btn_feedback).performClick();
        android.app.AlertDialog thanks = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("感谢您的纠错，我们将尽快纠正及补充！", shadowOf(thanks).getMessage().toString());
        // Pressing the positive button of the thanks dialog must finish the screen.
        thanks.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(feed.isFinishing());
        String me = prefs().getString("user_key", "");
        String desc = ((android.widget.CheckBox) feed.findViewById(R.id.cb_errordesc)).getText().toString();
        String pic = ((android.widget.CheckBox) feed.findViewById(R.id.cb_errorpic)).getText().toString();
        // The expected record is one tab-separated line: feed, worderror, the user key, a title,
        // and a body naming the word and each ticked label, each ended by a full-width semicolon,
        // then the word and a trailing tab.
        String line = "feed\tworderror\t" + me + "\t单词纠错反馈\t单词：apple；" + desc + "；" + pic + "；\tapple\t";
        // serverState reads the backend's state file directly, so the test polls until the line is
        // written.
        waitUntil(() -> serverState().contains(line));
    }

    @Test
    public void dailyPlanSetsTheWordsPerDay() {
        MainActivity main = learner();
        main.findViewById(R.id.btn_schemedays).performClick();
        Intent open = shadowOf(main).peekNextStartedActivity();
        Activity scheme = next(main);
        assertEquals("小学英语", text(scheme, R.id.tv_title));
        assertEquals("2", text(scheme, R.id.btn_schemedays));
        // dayLabels reads rows 0, 9 and 10. At 10 words a day, row 9 is still day 1 and row 10
        // starts day 2.
        assertEquals(java.util.Arrays.asList("第 1 天", "第 1 天", "第 2 天"), dayLabels(scheme, 0, 9, 10));
        // cancelled: nothing changes
        pickWordsPerDay(scheme, 3, false);
        assertEquals("10", text(scheme, R.id.btn_todaywords));
        // Row 0 of the picker gives 5 words a day. 12 words then need 3 days, which is 12 / 5
        // rounded up, so rows 4, 5 and 11 fall on days 1, 2 and 3.
        pickWordsPerDay(scheme, 0, true);
        assertEquals(5, prefs().getInt("wordnum_grpkey", 0));
        assertEquals("3", text(scheme, R.id.btn_schemedays));
        assertEquals(java.util.Arrays.asList("第 1 天", "第 2 天", "第 3 天"), dayLabels(scheme, 4, 5, 11));
        // back on Home the plan numbers follow
        shadowOf(main).receiveResult(open, shadowOf(scheme).getResultCode(), null);
        assertEquals("5", text(main, R.id.btn_todaywords));
        assertEquals("3", text(main, R.id.btn_schemedays));
    }

    @Test
    public void dailySignInOncePerDay() {
        MainActivity main = learner();
        String me = prefs().getString("user_key", "");
        clickMenu(main, 1);
        Activity card = next(main);
        assertEquals("点击打卡", text(card, R.id.btn_card));
        card.findViewById(R.id.btn_card).performClick();
        // today is formatted as yyyy-MM-dd from the JVM clock, the form the signday field is
        // compared in.
        String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
        assertEquals("今日已打卡", text(card, R.id.btn_card));
        assertEquals("累计打卡：1 天，累计学习：0 词", text(card, R.id.tv_cardtip));
        assertEquals(1500, prefs().getInt("user_score_key", 0));
        // One sign-in adds one child view to layout_sunstars.
        assertEquals(1, ((ViewGroup) card.findViewById(R.id.layout_sunstars)).getChildCount());
        waitUntil(() -> server("api/get_userinfo?username=" + me).contains("score=1500;sign=1;signday=" + today + ";"));
        // a second tap the same day, and the card opened again: no second sign-in
        card.findViewById(R.id.btn_card).performClick();
        assertEquals(1500, prefs().getInt("user_score_key", 0));
        // A fresh card screen must also show the signed state, so the sign-in is taken from
        // storage, with user_sign_key at 1.
        Activity again = start(ClickCardActivity.class, new Intent(context(), ClickCardActivity.class));
        again.findViewById(R.id.btn_card).performClick();
        assertEquals("今日已打卡", text(again, R.id.btn_card));
        assertEquals(1, prefs().getInt("user_sign_key", 0));
        assertEquals(1500, prefs().getInt("user_score_key", 0));
    }

    // ---------------------------------------------------------------------------------------------

    /** A reply of the backend stand-in, as the app would read it. */
    private static String server(String path) {
        // Each call builds a new OkHttpClient and blocks on execute. try-with-resources closes the
        // response after the body is read.
        try (okhttp3.Response r = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder().url(backend.BackendServer.BASE + path).build()).execute()) {
            return r.body().string();
        } catch (java.io.IOException e) {
            // An IOException is rethrown unchecked, so the test fails at the call.
            throw new RuntimeException(e);
        }
    }

    private static final String BASE_WORD_PAGE = backend.BackendServer.BASE + "api/word_info_page";

    /** A newly registered user with book B001 chosen, on Home once its words and the config are in. */
    private MainActivity learner() {
        // The name is 学 plus a time-based number, like the names in the task test.
        register("学" + System.nanoTime() % 100000);
        chooseBook("B001", "小学英语");
        MainActivity main = home();
        // Waits for both the 12 words and searchnet_key equal to "0", the latter being the
        // config's sign in the preferences.
        waitUntil(() -> text(main, R.id.btn_weibei).equals("12") && prefs().getString("searchnet_key", "").equals("0"));
        return main;
    }

    /** Picks a model in the learn-model dialog when it is up and confirms it. */
    private void chooseModel(int radio) {
        Dialog dlg = ShadowDialog.getLatestDialog();
        // The latest dialog must be the app's LearnModelDialog and be showing; otherwise the start
        // did not ask for a model.
        assertTrue(dlg instanceof com.zalvorix.liquan.engcorner.DialogUtil.LearnModelDialog && dlg.isShowing());
        dlg.findViewById(radio).performClick();
        clickDialog(R.id.btn_dlg_ok);
    }

    /** One low-model group of 10 as a user learns it ("太简单" on the first card, "认识" on the rest); returns LearnEnd. */
    private Activity lowRound(MainActivity main) {
        main.findViewById(R.id.btn_startlearn).performClick();
        chooseModel(R.id.rbtn_model_low);
        Activity learn = next(main);
        learn.findViewById(R.id.btn_easy).performClick();
        // Cards 2 to 10 are marked "认识", giving the 9 known words the end screen reports.
        for (int i = 1; i < 10; i++) learn.findViewById(R.id.btn_adddiybook).performClick();
        return next(learn);
    }

    /** A quiz round (middle or high model): a wrong pick on the first word, then the right one on every word. */
    private void answerRound(Activity learn) {
        // Each word waits for its content, and the counter must read i+1 of 10 before an answer.
        for (int i = 0; i < 10; i++) {
            waitUntil(() -> !text(learn, R.id.tv_learntype).equals("学习内容准备中..."));
            assertEquals((i + 1) + "/10", text(learn, R.id.tv_tiptitle));
            // A wrong first pick must leave the counter at 1/10, so the same word is asked again
            // and then answered right.
            if (i == 0) {
                quizOption(learn, false).performClick();
                assertEquals("1/10", text(learn, R.id.tv_tiptitle));
            }
            quizOption(learn, true).performClick();
        }
    }

    /** A shown option of the quiz that is (or is not) the current word or its meaning. */
    private View quizOption(Activity a, boolean right) {
        // The current word comes from curword_key and its meaning from WordTable; an option is
        // right when its trimmed text equals either.
        String word = prefs().getString("curword_key", "");
        String desc = desc(word);
        for (int id : new int[]{R.id.tv_select1, R.id.tv_select2, R.id.tv_select3, R.id.tv_select4}) {
            String t = text(a, id).trim();
            // Empty options are skipped. With right false, the first filled option that is neither
            // the word nor its meaning is taken.
            if (!t.isEmpty() && (t.equals(word) || t.equals(desc)) == right) return a.findViewById(id);
        }
        throw new AssertionError("no " + (right ? "right" : "wrong") + " option for " + word);
    }

    /** An option of the test screen that does (or does not) answer the question shown. */
    private View testOption(Activity a, boolean right) {
        // An option answers the question when it is the title's meaning or the word whose meaning
        // is the title, so both directions of question are covered.
        String q = text(a, R.id.btn_testtitle);
        for (int id : new int[]{R.id.btn_select1, R.id.btn_select2, R.id.btn_select3, R.id.btn_select4}) {
            String t = text(a, id);
            // desc gives null for text that is not a word in WordTable, which makes the equals
            // calls false.
            if (!t.isEmpty() && (t.equals(desc(q)) || q.equals(desc(t))) == right) return a.findViewById(id);
        }
        throw new AssertionError("no option for " + q);
    }

    private String desc(String word) {
        try (android.database.sqlite.SQLiteDatabase db = new com.zalvorix.liquan.engcorner.sqlite.MyOpenHelper(context()).getReadableDatabase();
             android.database.Cursor c = db.rawQuery("select worddesc from WordTable where wordname = ?", new String[]{word})) {
            // Returns null when no row matches; when several books hold the word, it uses
            // whichever row the query returns first.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** Opens Scheme's picker, picks the row and confirms or cancels. */
    private void pickWordsPerDay(Activity scheme, int row, boolean confirm) {
        scheme.findViewById(R.id.btn_todaywords).performClick();
        android.app.AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // clickOnItem only selects the row; nothing is stored until the positive button, as the
        // cancel case shows.
        shadowOf(picker).clickOnItem(row);
        picker.getButton(confirm ? android.app.AlertDialog.BUTTON_POSITIVE : android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
    }

    @SuppressWarnings("unchecked")
    private static java.util.List<String> dayLabels(Activity scheme, int... rows) {
        ListView list = scheme.findViewById(R.id.lv_scheme);
        java.util.List<String> out = new java.util.ArrayList<>();
        for (int r : rows) {
            // Each row is built by the adapter with no recycled view, so rows off screen can be
            // read too.
            out.add(((TextView) list.getAdapter().getView(r, null, list).findViewById(R.id.tv_schemeday)).getText().toString());
        }
        return out;
    }

    private static android.webkit.WebView webView(Activity a) {
        // The web view is taken as the first child of lay_container.
        return (android.webkit.WebView) ((ViewGroup) a.findViewById(R.id.lay_container)).getChildAt(0);
    }

    /** What the backend stand-in has stored (its state file). */
    private static String serverState() {
        try {
            // The file is state.txt in a directory under java.io.tmpdir named after this process's
            // pid, so only a backend in the same JVM is read.
            return new String(java.nio.file.Files.readAllBytes(new File(new File(System.getProperty("java.io.tmpdir"),
                    "engcorner-backend-" + ProcessHandle.current().pid()), "state.txt").toPath()), "UTF-8");
        } catch (java.io.IOException e) {
            // A missing or unreadable file reads as empty text, which makes the polling waits keep
            // going.
            return "";
        }
    }

    /** Registers as a user does on RegUser (the name and the first grade); returns the new user id. */
    private String register(String name) {
        RegUserActivity reg = start(RegUserActivity.class, new Intent(context(), RegUserActivity.class));
        ((EditText) reg.findViewById(R.id.et_net_name)).setText(name);
        reg.findViewById(R.id.btn_save_reguser).performClick();
        // Saving is awaited through net_name, and user_key is read only after that.
        waitUntil(() -> prefs().getString("net_name", "").equals(name));
        reg.finish();
        return prefs().getString("user_key", "");
    }

    /** Adds a system book to the shelf (SysWords) and picks it on MyBooks' "学习这本书". */
    private void chooseBook(String bookid, String bookname) {
        // The bundle gives the system book's id, name, a cover file named after the id, and a word
        // count of 12 as text.
        Bundle info = new Bundle();
        info.putString("bookid", bookid);
        info.putString("bookname", bookname);
        info.putString("bookface", bookid + ".jpg");
        info.putString("wordnum", "12");
        SysWordsActivity sys = start(SysWordsActivity.class, new Intent(context(), SysWordsActivity.class).putExtra("bookinfo", info));
        sys.findViewById(R.id.btn_addbook).performClick();
        sys.finish();
        MyBooksActivity books = start(MyBooksActivity.class, new Intent(context(), MyBooksActivity.class));
        ListView list = books.findViewById(R.id.lv_booklist);
        // Rows are built through the adapter and matched on the holder's book id. A match is
        // tapped and the first item of the resulting choice dialog is picked.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (bookid.equals(((BookTableAdapter.BookHolder) row.getTag()).mstr_bookid)) {
                list.performItemClick(row, i, i);
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            }
        }
        idle();
        // The chosen book must end up in curbookid_key, or the helper fails at once.
        assertEquals(bookid, prefs().getString("curbookid_key", ""));
    }

    /** Runs the last started service of the class as the system would, and drops the ones started before it. */
    private void runService(Class<? extends android.app.Service> cls) {
        // Drains the whole queue and keeps the last intent whose component is cls; earlier starts
        // of any class are dropped.
        Intent found = null;
        for (Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(); i != null;
                i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) {
            if (i.getComponent().getClassName().equals(cls.getName())) found = i;
        }
        assertTrue(cls.getSimpleName() + " not started", found != null);
        // A new service built from that intent is created and gets onStartCommand with flags 0 and
        // start id 1.
        org.robolectric.Robolectric.buildService(cls, found).create().startCommand(0, 1);
    }

    private void clearStartedServices() {
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private int wordState(String word, String bookid) {
        try (android.database.sqlite.SQLiteDatabase db = new com.zalvorix.liquan.engcorner.sqlite.MyOpenHelper(context()).getReadableDatabase();
             android.database.Cursor c = db.rawQuery("select wordstate from WordTable where wordname = ? and bookid = ?", new String[]{word, bookid})) {
            // A row must exist for the word in that book. Its wordstate is the value compared with
            // 0, 50, 65, 70 and 100 above.
            assertTrue(c.moveToFirst());
            return c.getInt(0);
        }
    }

    private int exampleCount() {
        try (android.database.sqlite.SQLiteDatabase db = new com.zalvorix.liquan.engcorner.sqlite.MyOpenHelper(context()).getReadableDatabase();
             android.database.Cursor c = db.rawQuery("select count(*) from ExWordTable where wordname in (select wordname from WordTable where bookid = 'B003')", null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    private void writeReviewRow(String word, String bookid, long day) {
        try (android.database.sqlite.SQLiteDatabase db = new com.zalvorix.liquan.engcorner.sqlite.MyOpenHelper(context()).getWritableDatabase()) {
            // tagdate is stored as the text of the day number, and worddesc is left empty.
            db.execSQL("insert into ReviewTable(wordname, worddesc, bookid, tagdate) values(?,?,?,?)", new Object[]{word, "", bookid, "" + day});
        }
    }

    /** Opens today's tasks from the menu and taps the row at the given position. */
    private void clickTask(MainActivity main, int position) {
        clickMenu(main, 3);
        ListView tasks = taskList(main);
        assertTrue("no task list shown", tasks != null);
        // The header count is added to both the child index and the position, so position 0 is the
        // first task row.
        tasks.performItemClick(tasks.getChildAt(position + tasks.getHeaderViewsCount()), position + tasks.getHeaderViewsCount(), 0);
        idle();
    }

    /** The list of the task dialog (DialogPlus) shown on the activity, or null. */
    private ListView taskList(Activity a) {
        // 500 ms of looper time runs delayed posts and animations, so the dialog is shown before
        // the view tree is searched.
        pass(500);
        java.util.ArrayDeque<View> views = new java.util.ArrayDeque<>();
        views.add(a.getWindow().getDecorView());
        while (!views.isEmpty()) {
            View v = views.poll();
            // Breadth-first search of the decor view for a shown ListView whose
            // HeaderViewListAdapter wraps LearnTaskAdapter.
            if (v instanceof ListView && v.isShown() && ((ListView) v).getAdapter() instanceof android.widget.HeaderViewListAdapter
                    && ((android.widget.HeaderViewListAdapter) ((ListView) v).getAdapter()).getWrappedAdapter()
                    instanceof com.zalvorix.liquan.engcorner.LearnTaskHelper.LearnTaskAdapter) return (ListView) v;
            if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views.add(((ViewGroup) v).getChildAt(i));
        }
        return null;
    }

    private SharedPreferences prefs() {
        // The same file the app uses, named by the config_file resource; mode 0 is MODE_PRIVATE.
        return context().getSharedPreferences(context().getString(R.string.config_file), 0);
    }

    private void idle() {
        // Runs only the tasks already due on the main looper, without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper's clock run on (delayed posts and animations). */
    private void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private MainActivity home() {
        MainActivity main = start(MainActivity.class, new Intent(context(), MainActivity.class));
        idle();
        return main;
    }

    /** The index of the one tab fragment shown, -1 if none or several. */
    private static int shownTab(MainActivity main) {
        // The array order gives the indices that the tabs test expects.
        Class<?>[] tabs = {com.zalvorix.liquan.engcorner.Fragments.MainFragment.class, com.zalvorix.liquan.engcorner.Fragments.ReviewFragment.class,
                com.zalvorix.liquan.engcorner.Fragments.FindFragment.class, com.zalvorix.liquan.engcorner.Fragments.ListFragment.class};
        int shown = -1;
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            for (int i = 0; i < tabs.length; i++) {
                // A second visible match sets shown to -2, and later matches keep it at -2.
                if (f.getClass() == tabs[i] && !f.isHidden()) shown = shown == -1 ? i : -2;
            }
        }
        return shown;
    }

    /** Taps ⋮ and then the menu row at the given position. */
    private void clickMenu(MainActivity main, int position) {
        main.findViewById(R.id.ibtn_more).performClick();
        // 1000 ms of looper time lets the popup appear before it is read.
        pass(1000);
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The rows sit in the first child of the popup's content view.
        ViewGroup rows = (ViewGroup) ((ViewGroup) menu.getContentView()).getChildAt(0);
        rows.getChildAt(position).performClick();
        idle();
    }

    private static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private void clickDialog(int id) {
        // idle after the click runs what the click posted before the test reads the result.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        idle();
    }
}
