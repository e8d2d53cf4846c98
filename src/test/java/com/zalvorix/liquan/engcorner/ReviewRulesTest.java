package com.zalvorix.liquan.engcorner;

import android.app.Activity;
import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.widget.RadioButton;
import android.widget.RatingBar;

import com.zalvorix.liquan.engcorner.UserInfoUtil.UserInfoUtil;
import com.zalvorix.liquan.engcorner.sqlite.MyOpenHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the review jobs rest on: the review days, the per-type test state, and the link game's scoring and rating. */
public class ReviewRulesTest extends ReviewBaseTest {

    /** A group tested k days ago is due on days 0, 1, 2, 4, 7 and 15 only (the test's rows are moved back k days). */
    @Test
    public void wordsAreDueOnTheReviewDays() {
        MainActivity main = learnedGroup();
        long today = CacheInfoMgr.getCurDateDay();
        for (int k = 0; k <= 16; k++) {
            try (SQLiteDatabase db = new MyOpenHelper(context()).getWritableDatabase()) {
                db.execSQL("update ReviewTable set tagdate = ?", new Object[]{"" + (today - k)});
            }
            main.findViewById(R.id.ibtn_main).performClick();
            showReviewTab(main);
            boolean due = k == 0 || k == 1 || k == 2 || k == 4 || k == 7 || k == 15;
            assertEquals("day " + k, due ? "数量：5" : "数量：0", text(main, R.id.tv_entoch));
        }
    }

    /** Each review type owns one character of the state; a done type leaves that type's list and counts, not the others. */
    @Test
    public void testStateHasOneCharacterPerType() {
        assertEquals("0010", CacheInfoMgr.composeTestState("0000", "1", 2));
        assertEquals("0001", CacheInfoMgr.composeTestState(null, "1", 3));
        assertEquals("1000", CacheInfoMgr.composeTestState("01", "1", 0));
        assertEquals("0100", CacheInfoMgr.composeTestState("1100", "", 0));
        assertFalse(CacheInfoMgr.NeedReview(1, "0100"));
        assertTrue(CacheInfoMgr.NeedReview(2, "0100"));
        assertTrue(CacheInfoMgr.NeedReview(0, "2000"));
        assertTrue(CacheInfoMgr.NeedReview(0, null));
        assertTrue(CacheInfoMgr.NeedReview(4, "1111"));

        MainActivity main = learnedGroup();
        showReviewTab(main);
        answerAll(startReview(main, R.id.btn_chtoen, ReviewTestActivity.class), ReviewTestEndActivity.class);
        main.findViewById(R.id.ibtn_main).performClick();
        showReviewTab(main);
        assertEquals("数量：5", text(main, R.id.tv_entoch));
        assertEquals("数量：0", text(main, R.id.tv_chtoen));
        assertEquals("0", text(main, R.id.btn_entoch1));
        assertEquals("100", text(main, R.id.btn_chtoen1));
        assertEquals(5, count("select * from ReviewLogTable where teststate = '0100'"));
        main.findViewById(R.id.btn_chtoen).performClick();
        assertEquals(0, rows(next(main, ReviewListActivity.class)).getAdapter().getItemCount());
        main.findViewById(R.id.btn_pinword).performClick();
        assertEquals(5, rows(next(main, ReviewListActivity.class)).getAdapter().getItemCount());
    }

    /** A level scores 4000 / t + 4000 % t for t seconds; leaving keeps the level and score, and the next visit resumes there. */
    @Test
    public void linkLevelScoreIsKeptWhenLeaving() {
        MainActivity main = learnedGroup();
        Activity first = openGame(main, R.id.btn_wdlink, WordLinkActivity.class);
        int before = UserInfoUtil.getUserScorefromLocal(context());
        waitUntil(() -> text(first, R.id.tv_curtime).equals("00:00:03"));
        matchLevel(first, 0);
        int score = Integer.parseInt(text(first, R.id.tv_localtop));
        assertTrue("" + score, score == 4000 / 3 + 4000 % 3 || score == 4000 / 4);
        assertEquals(before + score, UserInfoUtil.getUserScorefromLocal(context()));
        game.pause().stop().destroy();
        assertEquals("GAMEID=B001;GMLEVEL=1;GMSCORE=" + score + ";", prefs(context()).getString("link_game_info", ""));

        Activity again = openGame(main, R.id.btn_wdlink, WordLinkActivity.class);
        assertEquals("2/2", text(again, R.id.tv_title));
        assertEquals("" + score, text(again, R.id.tv_localtop));
    }

    /** The end rating counts the distinct wrongly linked words: 3 of 12 give 4 stars; a finished game cannot be resumed, but a new word source starts a new one. */
    @Test
    public void linkRatingCountsWrongWords() {
        MainActivity main = learnedGroup();
        Activity play = openGame(main, R.id.ibtn_tulink, WordLinkMixActivity.class);
        matchLevel(play, 3);
        matchLevel(play, 0);
        Dialog end = ShadowDialog.getLatestDialog();
        assertEquals(4.0f, ((RatingBar) end.findViewById(R.id.bar_score)).getRating(), 0.01f);
        play.findViewById(R.id.ibtn_play).performClick();
        assertTrue(screenText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("本次游戏已经结束！"));
        play.findViewById(R.id.ibtn_setting).performClick();
        ((RadioButton) ShadowDialog.getLatestDialog().findViewById(R.id.rbtn_reviewsrc)).setChecked(true);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dlg_ok).performClick();
        play.findViewById(R.id.ibtn_play).performClick();
        matchLevel(play, 0);
        assertTrue(cells(play).contains(""));   // linked pairs leave the board
        game.pause().stop().destroy();
        assertTrue(prefs(context()).getString("link_game_info", "").startsWith("GAMEID=B001;GMLEVEL=0;"));
    }

    /** A game started anew (the word source changed and changed back) is rated on its own links only: none wrong gives 5 stars. */
    @Test
    public void linkRatingOfANewGameForgetsTheOldMistakes() {
        MainActivity main = learnedGroup();
        Activity play = openGame(main, R.id.ibtn_tulink, WordLinkMixActivity.class);
        matchLevel(play, 3);
        for (int source : new int[]{R.id.rbtn_reviewsrc, R.id.rbtn_booksrc}) {
            play.findViewById(R.id.ibtn_setting).performClick();
            ((RadioButton) ShadowDialog.getLatestDialog().findViewById(source)).setChecked(true);
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_dlg_ok).performClick();
        }
        assertEquals("1/2", text(play, R.id.tv_title));
        matchLevel(play, 0);
        matchLevel(play, 0);
        assertEquals(5.0f, ((RatingBar) ShadowDialog.getLatestDialog().findViewById(R.id.bar_score)).getRating(), 0.01f);
    }
}
