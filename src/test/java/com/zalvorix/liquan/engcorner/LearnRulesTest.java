package com.zalvorix.liquan.engcorner;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zalvorix.liquan.engcorner.sqlite.MyOpenHelper;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the learning jobs rest on: mastery steps, group building, review days and the plan arithmetic. */
public class LearnRulesTest extends AppTestBase {

    @Test
    public void masteryStepsOfCardsQuizAndTest() {
        // cards: "认识" lifts to 50, then +15; "太简单" gives 100
        book("R1", "apple", 0, "eat", 60, "book", 95, "cat", 40, "dog", 100);
        Activity cards = learn(LearnMainActivity.class, "R1");
        assertEquals("1/4", text(cards, R.id.tv_tiptitle));
        for (int i = 0; i < 3; i++) cards.findViewById(R.id.btn_adddiybook).performClick();
        cards.findViewById(R.id.btn_easy).performClick();
        assertEquals(50, state("apple", "R1"));
        assertEquals(75, state("eat", "R1"));
        assertTrue(state("book", "R1") >= 100);
        assertEquals(100, state("cat", "R1"));
        assertEquals(100, state("dog", "R1"));

        // quiz: right on the first pick lifts to 70, then +15; a wrong first pick to 50 (or +15), however it ends
        book("R2", "apple", 0, "eat", 80, "book", 30, "cat", 60);
        CacheInfoMgr.setCurLearnState(context(), 0);
        CacheInfoMgr.setCurLearnWord(context(), "");
        Activity quiz = learn(LearnLearnActivity.class, "R2");
        boolean[] firstRight = {true, true, false, false};
        for (boolean right : firstRight) {
            waitUntil(() -> !text(quiz, R.id.tv_learntype).equals("学习内容准备中..."));
            if (!right) option(quiz, false).performClick();
            option(quiz, true).performClick();
        }
        assertEquals(Arrays.asList(70, 95, 50, 75), Arrays.asList(state("apple", "R2"), state("eat", "R2"), state("book", "R2"), state("cat", "R2")));

        // quiz: mastery stops at 100, picked right first or not; a word whose example has no Chinese
        // is asked by its meaning, and the right meaning counts
        book("R4", "eat", 95, "book", 95, "river", 0);
        try (SQLiteDatabase db = new MyOpenHelper(context()).getWritableDatabase()) {
            db.execSQL("insert into ExWordTable(wordname, engexample, chexample, others) values('river', 'The <strong>river</strong> is long.', NULL, '')");
        }
        CacheInfoMgr.setCurLearnState(context(), 0);
        CacheInfoMgr.setCurLearnWord(context(), "");
        Activity capped = learn(LearnLearnActivity.class, "R4");
        for (boolean right : new boolean[]{true, false, true}) {
            waitUntil(() -> !text(capped, R.id.tv_learntype).equals("学习内容准备中..."));
            if (!right) option(capped, false).performClick();
            option(capped, true).performClick();
        }
        assertEquals(Arrays.asList(100, 100, 70), Arrays.asList(state("eat", "R4"), state("book", "R4"), state("river", "R4")));

        // test: a right answer adds 15, a wrong one nothing; a word already at 100 is left out
        book("R3", "apple", 50, "eat", 95, "book", 50, "cat", 100);
        learnedGroup("R3");
        Activity test = learn(LearnTestActivity.class, "R3");
        assertEquals("1/3", text(test, R.id.tv_tiptitle));
        testOption(test, true).performClick();
        pass(600);
        testOption(test, true).performClick();
        pass(600);
        testOption(test, false).performClick();
        shadowOf(test).receiveResult(shadowOf(test).getNextStartedActivity(), 1, null);
        assertEquals(Arrays.asList(65, 110, 50, 100), Arrays.asList(state("apple", "R3"), state("eat", "R3"), state("book", "R3"), state("cat", "R3")));
    }

    @Test
    public void groupsTakeTheWordsAfterTheLastOneWrapAroundAndResume() throws Exception {
        book("G1", "apple", 0, "eat", 100, "book", 0, "cat", 20, "dog", 0, "happy", 0, "run", 0, "water", 0);
        // as Home's bundled word lists store them: no remark
        try (SQLiteDatabase db = new MyOpenHelper(context()).getWritableDatabase()) {
            db.execSQL("update WordTable set remark = NULL where bookid = 'G1'");
        }
        context().getSharedPreferences("config_file", 0).edit().putInt("wordnum_grpkey", 5).commit();
        // a new book: its first five words below 100
        learn(LearnMainActivity.class, "G1").finish();
        assertEquals(Arrays.asList("apple", "book", "cat", "dog", "happy"), groupWords());
        // after "book": the five that follow
        for (String last : new String[]{"book", "happy"}) {
            CacheInfoMgr.setCurLearnState(context(), 0);
            CacheInfoMgr.setCurLearnWord(context(), last);
            learn(LearnMainActivity.class, "G1").finish();
        }
        // after "happy" only two follow, so the group wraps round to the start
        assertEquals(Arrays.asList("run", "water", "apple", "book", "cat"), groupWords());
        // a group left half-way (state 1) is taken up again at its word, not rebuilt
        CacheInfoMgr.setCurLearnState(context(), 1);
        CacheInfoMgr.setCurLearnWord(context(), "apple");
        Activity again = learn(LearnMainActivity.class, "G1");
        assertEquals("3/5", text(again, R.id.tv_tiptitle));
        assertEquals("apple", text(again, R.id.btn_wordname));
        // read back from the group file, a word without a remark still has no article to read
        assertEquals(View.INVISIBLE, again.findViewById(R.id.btn_readarticle).getVisibility());
        assertEquals(Arrays.asList("run", "water", "apple", "book", "cat"), groupWords());
        // nor when the quiz or the high model wrote the group file
        for (Class<? extends Activity> writer : Arrays.asList(LearnLearnActivity.class, LearnMaxActivity.class)) {
            CacheInfoMgr.setCurLearnState(context(), 0);
            CacheInfoMgr.setCurLearnWord(context(), "");
            learn(writer, "G1").finish();
            CacheInfoMgr.setCurLearnState(context(), 1);
            CacheInfoMgr.setCurLearnWord(context(), "apple");
            assertEquals(View.INVISIBLE, learn(LearnMainActivity.class, "G1").findViewById(R.id.btn_readarticle).getVisibility());
        }
        // the group size is the plan's words per day
        context().getSharedPreferences("config_file", 0).edit().putInt("wordnum_grpkey", 10).commit();
        CacheInfoMgr.setCurLearnState(context(), 0);
        CacheInfoMgr.setCurLearnWord(context(), "");
        learn(LearnMainActivity.class, "G1").finish();
        assertEquals(7, groupWords().size());
    }

    @Test
    public void testWritesTodayAndReviewComesBackOnTheFixedDays() {
        book("V1", "apple", 50, "eat", 50);
        learnedGroup("V1");
        Activity test = learn(LearnTestActivity.class, "V1");
        for (int i = 0; i < 2; i++) {
            testOption(test, true).performClick();
            pass(600);
        }
        long today = System.currentTimeMillis() / 86400000L;
        assertEquals(Arrays.asList("apple@" + today, "eat@" + today), query("select wordname || '@' || tagdate from ReviewTable where bookid = 'V1'"));
        assertTrue(CacheInfoMgr.Instance().isTodayLearnFinish(context()));
        // words tagged 1, 2, 4, 7 and 15 days ago are due today; 3, 5 and 16 days ago are not
        try (SQLiteDatabase db = new MyOpenHelper(context()).getWritableDatabase()) {
            for (int back : new int[]{1, 2, 3, 4, 5, 7, 15, 16}) {
                db.execSQL("insert into ReviewTable(wordname, worddesc, bookid, tagdate) values(?,?,?,?)", new Object[]{"w" + back, "", "V2", "" + (today - back)});
            }
        }
        assertEquals(5, CacheInfoMgr.Instance().getTodayTrimReviewWordNum(context(), "V2"));
        assertEquals(2, CacheInfoMgr.Instance().getTodayTrimReviewWordNum(context(), "V1"));
    }

    @Test
    public void planDaysFollowWordsPerDay() {
        book("P1", "apple", 100, "eat", 100, "book", 100, "cat", 0, "dog", 0, "happy", 0, "run", 0, "water", 0,
                "school", 0, "friend", 0, "big", 0, "river", 0);
        CacheInfoMgr.setCurLearnBookinfo(context(), "P1", "计划");
        // Scheme lays every word of the book out by day: 10 a day (the default) then 5 a day
        Activity scheme = start(SchemeActivity.class, new Intent(context(), SchemeActivity.class));
        assertEquals("10", text(scheme, R.id.btn_todaywords));
        assertEquals("2", text(scheme, R.id.btn_schemedays));
        context().getSharedPreferences("config_file", 0).edit().putInt("wordnum_grpkey", 5).commit();
        scheme = start(SchemeActivity.class, new Intent(context(), SchemeActivity.class));
        assertEquals("3", text(scheme, R.id.btn_schemedays));
        assertEquals(5, shadowOf(scheme).getResultCode());
        // Home counts only the 9 words still to learn: 2 days at 5 a day, 1 at 10
        MainActivity main = start(MainActivity.class, new Intent(context(), MainActivity.class));
        assertEquals("2", text(main, R.id.btn_schemedays));
        assertEquals("进度：3 / 12", text(main, R.id.tv_learngress));
        context().getSharedPreferences("config_file", 0).edit().putInt("wordnum_grpkey", 10).commit();
        main.findViewById(R.id.btn_review).performClick();
        main.findViewById(R.id.btn_main).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", text(main, R.id.btn_schemedays));
        assertEquals("10", text(main, R.id.btn_todaywords));
        // another book whose id begins with this one's is not laid out with it: 12 words at 5 a day still take 3 days
        book("P10", "a1", 0, "a2", 0, "a3", 0, "a4", 0, "a5", 0);
        context().getSharedPreferences("config_file", 0).edit().putInt("wordnum_grpkey", 5).commit();
        scheme = start(SchemeActivity.class, new Intent(context(), SchemeActivity.class));
        assertEquals("3", text(scheme, R.id.btn_schemedays));
    }

    // ---------------------------------------------------------------------------------------------

    /** A book on the shelf with the given words (name, state pairs); each meaning is "释义 <name>". */
    private void book(String bookid, Object... words) {
        try (SQLiteDatabase db = new MyOpenHelper(context()).getWritableDatabase()) {
            db.execSQL("insert into BookSheet(bookname, bookid, bookface, wordnum, learnrate, booksrc) values(?,?,?,?,?,?)",
                    new Object[]{bookid, bookid, "", "" + words.length / 2, 0, 0});
            for (int i = 0; i < words.length; i += 2) {
                db.execSQL("insert into WordTable(wordname, worddesc, bookid, engvoice, amvoice, havepic, wordstate, teststate, remark, voicesrc)"
                        + " values(?,?,?,?,?,?,?,?,?,?)", new Object[]{words[i], "释义 " + words[i], bookid, "", "", "0", words[i + 1], 0, "", 0});
            }
        }
    }

    /** The book's next group written by the card screen and left for the test (learn state 3), as after a round. */
    private void learnedGroup(String bookid) {
        CacheInfoMgr.setCurLearnState(context(), 0);
        CacheInfoMgr.setCurLearnWord(context(), "");
        learn(LearnMainActivity.class, bookid).finish();
        CacheInfoMgr.setCurLearnState(context(), 3);
    }

    /** Starts a learning screen with the extra Home gives it. */
    private Activity learn(Class<? extends Activity> cls, String bookid) {
        Bundle info = new Bundle();
        info.putString("bookid", bookid);
        Activity a = start(cls, new Intent(context(), cls).putExtra("wordlist", info));
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private int state(String word, String bookid) {
        return Integer.parseInt(query("select wordstate from WordTable where wordname = '" + word + "' and bookid = '" + bookid + "'").get(0));
    }

    private List<String> query(String sql) {
        List<String> out = new ArrayList<>();
        try (SQLiteDatabase db = new MyOpenHelper(context()).getReadableDatabase(); Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) out.add(c.getString(0));
        }
        return out;
    }

    /** The words of the group file, in order. */
    private List<String> groupWords() throws Exception {
        String name = context().getString(R.string.leartable_file);
        String all = new String(Files.readAllBytes(new File(context().getDatabasePath(name).getParent(), name).toPath()), "UTF-8");
        List<String> out = new ArrayList<>();
        for (String rec : all.split("<br>")) {
            if (!rec.isEmpty()) out.add(CacheInfoMgr.getValueByKey(rec, "wordname"));
        }
        return out;
    }

    /** A shown quiz option that is (or is not) the current word or its meaning. */
    private android.view.View option(Activity a, boolean right) {
        String word = CacheInfoMgr.getCurLearnWord(context());
        for (int id : new int[]{R.id.tv_select1, R.id.tv_select2, R.id.tv_select3, R.id.tv_select4}) {
            String t = text(a, id).trim();
            if (!t.isEmpty() && (t.equals(word) || t.equals("释义 " + word)) == right) return a.findViewById(id);
        }
        throw new AssertionError("no option for " + word);
    }

    /** A test option that does (or does not) answer the question shown. */
    private android.view.View testOption(Activity a, boolean right) {
        String q = text(a, R.id.btn_testtitle);
        for (int id : new int[]{R.id.btn_select1, R.id.btn_select2, R.id.btn_select3, R.id.btn_select4}) {
            String t = text(a, id);
            if (!t.isEmpty() && (t.equals("释义 " + q) || q.equals("释义 " + t)) == right) return a.findViewById(id);
        }
        throw new AssertionError("no option for " + q);
    }
}
