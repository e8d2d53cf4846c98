/*
 * Drives the review and game screens end to end under Robolectric. Each test starts on the main
 * activity after a finished group test, clicks through the review tab, word list, quiz, spelling,
 * sentence and link-game screens, and then checks the screen text, the rows in the SQLite tables
 * and the values kept in shared preferences. Each next screen is reached by following the intent
 * the current one starts. Results are handed back to the main activity by hand with request code
 * 21, so the tab redraws its counts. The main looper is advanced by fixed times where screens act
 * on delays, and the Gallery provider supplies the file picked for a background.
 */
package com.zalvorix.liquan.engcorner;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import com.zalvorix.liquan.engcorner.SentenceUtil.SentenceUtil;
import com.zalvorix.liquan.engcorner.TagView.TagContainerLayout;
import com.zalvorix.liquan.engcorner.UserInfoUtil.UserInfoUtil;
import com.zalvorix.liquan.engcorner.sqlite.MyOpenHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Area C jobs (review and games) run as a user runs them, from the launcher, against the backend stand-in. */
public class ReviewJobsTest extends ReviewBaseTest {

    /** After a group test the Review tab counts today's 5 words for every type and shows no score yet. */
    @Test
    public void reviewTabCountsTodaysWords() {
        MainActivity main = learnedGroup();
        showReviewTab(main);
        // All four type counters are checked against the same text, so a type that counted its
        // words differently would fail here.
        for (int id : new int[]{R.id.tv_entoch, R.id.tv_chtoen, R.id.tv_hearnig, R.id.tv_pinword}) {
            assertEquals("数量：5", text(main, id));
        }
        // "--" is what a score button shows before a test of that type has stored a score; two of
        // the four are checked.
        assertEquals("--", text(main, R.id.btn_entoch1));
        assertEquals("--", text(main, R.id.btn_pinword1));
    }

    /** Unticking two words (and ticking one back by mistake) drops one word from the test and from the tab. */
    @Test
    public void reviewListUntickDropsWord() {
        MainActivity main = learnedGroup();
        showReviewTab(main);
        main.findViewById(R.id.btn_chtoen).performClick();
        Activity list = next(main, ReviewListActivity.class);
        assertEquals(5, rows(list).getAdapter().getItemCount());
        String dropped = rowText(list, 0, R.id.btn_wordtitle);
        // Row 0 is unticked once and row 1 twice, so row 1 ends ticked again and only row 0 should
        // stay in DelWordTable.
        rowView(list, 0, R.id.ibtn_chgdiystate).performClick();
        rowView(list, 1, R.id.ibtn_chgdiystate).performClick();
        rowView(list, 1, R.id.ibtn_chgdiystate).performClick();
        // The count by word and then the count of the whole table show that ticking row 1 back
        // removed its row instead of leaving a second one.
        assertEquals(1, count("select * from DelWordTable where wordname = ?", dropped));
        assertEquals(1, count("select * from DelWordTable"));
        list.findViewById(R.id.btn_startreview).performClick();
        Activity quiz = next(list, ReviewTestActivity.class);
        // With one word dropped, the quiz numbers its questions out of 4, not 5.
        assertEquals("1/4", text(quiz, R.id.tv_tiptitle));
        // Starting the test writes one ReviewLogTable row with state '0000' for each of the four
        // kept words and none for the dropped word.
        assertEquals(4, count("select * from ReviewLogTable where teststate = '0000'"));
        assertEquals(0, count("select * from ReviewLogTable where wordname = ?", dropped));
        // Delivers the list's result to the main activity by hand with request code 21; the tab
        // then recounts and shows the reduced count.
        shadowOf(main).receiveResult(list.getIntent(), 21, null);
        assertEquals("数量：4", text(main, R.id.tv_chtoen));
    }

    /** EN→CH with one wrong answer studied on the word screen, CH→EN, and listening; each writes its own state character. */
    @Test
    public void reviewQuizInThreeTypes() {
        MainActivity main = learnedGroup();
        showReviewTab(main);
        int[] buttons = {R.id.btn_entoch, R.id.btn_chtoen, R.id.btn_hearing};
        String[] tips = {"英译汉", "汉译英", "听力"};
        for (int type = 0; type < 3; type++) {
            Activity quiz = startReview(main, buttons[type], ReviewTestActivity.class);
            String title = text(quiz, R.id.btn_testtitle);
            String choice = text(quiz, R.id.btn_select1);
            boolean chineseTitle = title.matches(".*[\\u4e00-\\u9fa5].*");
            assertEquals(type == 1, chineseTitle);
            assertEquals(type == 1, !choice.matches(".*[\\u4e00-\\u9fa5].*"));
            // The voice button is visible only for the third type.
            assertEquals(type == 2, quiz.findViewById(R.id.ibtn_testvoice).getVisibility() == View.VISIBLE);
            // Only the first type gets a wrong answer, so one word keeps 0 in its first state
            // character.
            if (type == 0) answerWrong(quiz);
            Activity end = answerAll(quiz, ReviewTestEndActivity.class);
            assertEquals(tips[type] + "测试结束", text(end, R.id.btn_next));
            // Request code 21 with a list intent returns the main activity to the tab, so the next
            // type's button can be clicked.
            shadowOf(main).receiveResult(new Intent(main, ReviewListActivity.class), 21, null);
        }
        // Worked states: the four words answered right in all three types get '1110', and the word
        // answered wrong in the first type gets '0110'; the fourth character stays 0 because
        // spelling is not run.
        assertEquals(4, count("select * from ReviewLogTable where teststate = '1110'"));
        assertEquals(1, count("select * from ReviewLogTable where teststate = '0110'"));
        // The wordstate values pin how WordTable records the outcome: 80 for the word with a wrong
        // answer and 110 for the four without one.
        assertEquals(1, count("select * from WordTable where wordstate = 80"));
        assertEquals(4, count("select * from WordTable where wordstate = 110"));
    }

    /** Spell each word on the letter keys (one unticked); a wrong letter is deleted and retyped, and the result screen opens at the end. */
    @Test
    public void spellingReview() {
        MainActivity main = learnedGroup();
        showReviewTab(main);
        main.findViewById(R.id.btn_pinword).performClick();
        Activity list = next(main, ReviewListActivity.class);
        // Unticking row 0 leaves four words to spell, matching the four '0001' rows checked after
        // the test.
        rowView(list, 0, R.id.ibtn_chgdiystate).performClick();
        list.findViewById(R.id.btn_startreview).performClick();
        Activity pin = next(list, ReviewPinActivity.class);
        // Only the first word takes the wrong-letter detour.
        boolean mistake = true;
        // The loop is capped at 10 rounds so a screen that never finishes cannot hang the test; it
        // normally ends after four words, when the activity finishes.
        for (int n = 0; n < 10 && !pin.isFinishing(); n++) {
            // The word to type is recovered from the meaning text, which is all the spelling
            // screen shows.
            String word = wordOf(text(pin, R.id.tv_worddesc));
            if (mistake) {
                type(pin, "z");
                // After a wrong letter the right/wrong mark stays invisible; the delete key
                // removes that letter so the whole word can then be typed.
                assertEquals(View.INVISIBLE, pin.findViewById(R.id.iv_duicuo).getVisibility());
                pin.findViewById(R.id.ibtn_delete).performClick();
                mistake = false;
            }
            type(pin, word);
            assertEquals(word, text(pin, R.id.btn_result));
            assertEquals(View.VISIBLE, pin.findViewById(R.id.iv_duicuo).getVisibility());
            // 600 ms lets the delayed move to the next word run before the next round reads the
            // screen.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        }
        Activity end = next(pin, ReviewTestEndActivity.class);
        assertEquals("拼写测试结束", text(end, R.id.btn_next));
        // The wrong letter was deleted before the word was complete, so no word ended wrong and
        // the score is 100.
        assertEquals("测试成绩：100", text(end, R.id.tv_learninfo));
        assertEquals(4, count("select * from ReviewLogTable where teststate = '0001'"));
        // Only the unticked word is left, so starting opens no test.
        main.findViewById(R.id.btn_pinword).performClick();
        Activity left = next(main, ReviewListActivity.class);
        assertEquals(1, rows(left).getAdapter().getItemCount());
        left.findViewById(R.id.btn_startreview).performClick();
        // Gives any delayed start time to happen before checking that none did.
        settle(300);
        // String.valueOf turns a null intent into "null", so the check passes when nothing started
        // as well as when another screen did.
        assertFalse(String.valueOf(shadowOf(left).getNextStartedActivity()).contains("ReviewPinActivity"));
    }

    /** The result screen shows the score and buckets, stores it, and the Review tab shows it on return. */
    @Test
    public void reviewResultStoresScore() {
        MainActivity main = learnedGroup();
        showReviewTab(main);
        Activity quiz = startReview(main, R.id.btn_hearing, ReviewTestActivity.class);
        answerWrong(quiz);
        Activity end = answerAll(quiz, ReviewTestEndActivity.class);
        // Worked score: 4 of 5 right gives 80, and the two buckets show 1 word and 4 words.
        assertEquals("测试成绩：80", text(end, R.id.tv_learninfo));
        assertEquals("1", text(end, R.id.btn_onlyknown));
        assertEquals("4", text(end, R.id.btn_haveknown));
        // The score and today's date go to preferences; the tab reads the score back when the test
        // returns below.
        assertEquals("80", prefs(context()).getString("heartst_score", ""));
        assertEquals(today(), prefs(context()).getString("review_day_date", ""));
        end.findViewById(R.id.btn_next).performClick();
        assertTrue(end.isFinishing());
        shadowOf(main).receiveResult(new Intent(main, ReviewListActivity.class), 21, null);
        assertEquals("80", text(main, R.id.btn_hearing1));
        // Only the word answered wrong is still due for listening today, so the count falls from 5
        // to 1.
        assertEquals("数量：1", text(main, R.id.tv_hearnig));
        // The next day (today's rows moved back one day) the tab shows the stored scores and all words again.
        try (SQLiteDatabase db = new MyOpenHelper(context()).getWritableDatabase()) {
            // Moving every ReviewTable and ReviewLogTable row back one day makes them yesterday's;
            // a group from one day ago is still due, so all five words count again.
            db.execSQL("update ReviewTable set tagdate = ?", new Object[]{"" + (CacheInfoMgr.getCurDateDay() - 1)});
            db.execSQL("update ReviewLogTable set tagdate = ?", new Object[]{"" + (CacheInfoMgr.getCurDateDay() - 1)});
        }
        // Leaving to the main tab and coming back makes the review tab rebuild its counts.
        main.findViewById(R.id.ibtn_main).performClick();
        showReviewTab(main);
        assertEquals("80", text(main, R.id.btn_hearing1));
        // English to Chinese was never tested, so it still shows "--" while the stored listening
        // score shows.
        assertEquals("--", text(main, R.id.btn_entoch1));
        assertEquals("数量：5", text(main, R.id.tv_hearnig));
    }

    /** From a review row to the word screen and its spelling practice, for two words, one first misspelt, one with its meaning hidden. */
    @Test
    public void practiseSpellingOneWord() {
        MainActivity main = learnedGroup();
        showReviewTab(main);
        main.findViewById(R.id.btn_entoch).performClick();
        Activity list = next(main, ReviewListActivity.class);
        for (int row = 0; row < 2; row++) {
            String word = rowText(list, row, R.id.btn_wordtitle);
            // On row 0 the meaning is tapped first to hide it, then the title opens the word
            // screen.
            if (row == 0) rowView(list, row, R.id.btn_worddesc).performClick();
            rowView(list, row, R.id.btn_wordtitle).performClick();
            Activity study = next(list, LearnWordActivity.class);
            study.findViewById(R.id.btn_write).performClick();
            Activity pin = next(study, PinWordActivity.class);
            // The spelling screen must show the same meaning as the stored row for the word.
            assertEquals(wordDesc(word), text(pin, R.id.tv_worddesc));
            if (row == 0) {
                // Every letter but the last is right and the last is wrong: the result stays
                // empty, delete removes only the wrong letter, and typing the real last letter
                // completes the word.
                type(pin, word.substring(0, word.length() - 1) + "q");
                assertEquals("", text(pin, R.id.btn_result));
                pin.findViewById(R.id.ibtn_delete).performClick();
                type(pin, word.substring(word.length() - 1));
            } else {
                type(pin, word);
            }
            assertEquals(word, text(pin, R.id.btn_result));
            assertEquals(View.VISIBLE, pin.findViewById(R.id.iv_duicuo).getVisibility());
        }
        // A word stored with a trailing space is spelt without it.
        Activity pin = start(PinWordActivity.class, new Intent(context(), PinWordActivity.class)
                .putExtra("wordname", "apple ").putExtra("worddesc", "n. 苹果"));
        // Typing the five letters of the six-character name "apple " must still mark it right.
        type(pin, "apple");
        assertEquals(View.VISIBLE, pin.findViewById(R.id.iv_duicuo).getVisibility());
    }

    /** The spelling review opened when no review words were written shows no word and no letter cells. */
    @Test
    public void spellingReviewWithoutReviewWords() {
        // A null intent opens the screen with no extras; with no review rows written it must show
        // an empty meaning and build no letter cells.
        Activity pin = start(ReviewPinActivity.class, null);
        assertEquals("", text(pin, R.id.tv_worddesc));
        assertEquals(0, ((ViewGroup) pin.findViewById(R.id.lay_write)).getChildCount());
    }

    /** Rebuild two example sentences; the first is tapped in a wrong order and mended by dragging. */
    @Test
    public void rebuildSentences() {
        MainActivity main = learnedGroup();
        showReviewTab(main);
        // The local user score is read first, so the gain from two sentences can be checked at the
        // end.
        int before = UserInfoUtil.getUserScorefromLocal(context());
        main.findViewById(R.id.btn_sententce).performClick();
        // 500 ms lets the delayed start of the sentence screen run before it is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Activity stc = next(main, SentenceActivity.class);
        TagContainerLayout source = stc.findViewById(R.id.tag_wordsource);
        TagContainerLayout answer = stc.findViewById(R.id.tag_wordcontainer);
        for (int n = 0; n < 2; n++) {
            // Waits until the Chinese line no longer begins with "拼命", so the tags belong to the
            // sentence that has loaded.
            waitUntil(() -> !text(stc, R.id.tv_chsentence).startsWith("拼命"));
            assertEquals((n + 1) + " / 10", text(stc, R.id.tv_title));
            ArrayList<String> words = new ArrayList<>();
            // splitSentence fills words with the tokens of the English sentence in order; this
            // list is the right answer.
            SentenceUtil.splitSentence(englishOf(text(stc, R.id.tv_chsentence)), words);
            List<String> order = new ArrayList<>(words);
            // For the first sentence the second word moves to the front, e.g. [A, B, C] becomes
            // [B, A, C], so the tapped answer is wrong.
            if (n == 0) order.add(0, order.remove(1));
            for (String w : order) {
                // Each tag is found by its text in the source row and clicked, which moves it into
                // the answer row.
                source.getChildAt(source.getTags().indexOf(w)).performClick();
            }
            if (n == 0) {
                // A wrong order keeps the English sentence hidden.
                assertEquals(View.INVISIBLE, stc.findViewById(R.id.tv_ensentence).getVisibility());
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                // Dragging answer tag 0 to position 1 swaps the first two back into the right
                // order, which reveals the English line.
                drag(answer, 0, 1);
                assertEquals(words, answer.getTags());
            }
            assertEquals(View.VISIBLE, stc.findViewById(R.id.tv_ensentence).getVisibility());
            assertTrue(text(stc, R.id.tv_ensentence).startsWith(words.get(0)));
            assertEquals("下一个", text(stc, R.id.btn_go));
            stc.findViewById(R.id.btn_go).performClick();
        }
        waitUntil(() -> !text(stc, R.id.tv_chsentence).startsWith("拼命"));
        // The two sentences add 100 to the local score in total.
        assertEquals(before + 100, UserInfoUtil.getUserScorefromLocal(context()));
        assertEquals(today(), prefs(context()).getString("sentence_day_date", ""));
    }

    /** The text link game from the Review tab: one wrong pair, then the first level of two. */
    @Test
    public void textWordLinkGame() {
        MainActivity main = learnedGroup();
        Activity game = openGame(main, R.id.btn_wdlink, WordLinkActivity.class);
        // The title counts levels: level 1 of 2.
        assertEquals("1/2", text(game, R.id.tv_title));
        assertEquals("小学英语", text(game, R.id.tv_bookname));
        // One wrong pair is linked before the level is completed, which moves the game to level 2
        // of 2.
        matchLevel(game, 1);
        assertEquals("2/2", text(game, R.id.tv_title));
        // The second level shows 12 cells.
        assertEquals(12, cells(game).size());
    }

    /** The picture game: ready dialog, hearts, timer, both levels, end rating and the best score on the server. */
    @Test
    public void pictureWordLinkGame() {
        MainActivity main = learnedGroup();
        int before = UserInfoUtil.getUserScorefromLocal(context());
        Activity game = openGame(main, R.id.ibtn_tulink, WordLinkMixActivity.class);
        // The server best shown must be a number of at least 120.
        assertTrue(Integer.parseInt(text(game, R.id.tv_nettop)) >= 120);
        // Waiting for the clock to move shows that the timer runs before it is paused.
        waitUntil(() -> !text(game, R.id.tv_curtime).equals("00:00:00"));
        game.findViewById(R.id.ibtn_play).performClick();
        String paused = text(game, R.id.tv_curtime);
        // After 1.2 s paused, the clock must not have moved.
        settle(1200);
        assertEquals(paused, text(game, R.id.tv_curtime));
        game.findViewById(R.id.ibtn_play).performClick();
        matchLevel(game, 1);
        // Finishing level 1 must leave at least one child in flutteringLayout.
        assertTrue(((ViewGroup) game.findViewById(R.id.flutteringLayout)).getChildCount() > 0);
        assertEquals("2/2", text(game, R.id.tv_title));
        matchLevel(game, 0);
        RatingBar rating = ShadowDialog.getLatestDialog().findViewById(R.id.bar_score);
        // One wrong link in level 1 and none in level 2 still rate 5 stars.
        assertEquals(5.0f, rating.getRating(), 0.01f);
        int score = Integer.parseInt(text(game, R.id.tv_localtop));
        assertTrue(score > 0);
        // The game score is added to the local user score.
        assertEquals(before + score, UserInfoUtil.getUserScorefromLocal(context()));
        assertEquals(today(), prefs(context()).getString("link_day_date", ""));
        String user = prefs(context()).getString("user_key", "");
        // The leaderboard URL for this game; the test polls it until the user's record appears and
        // then checks the score field.
        String top = context().getString(R.string.get_gmtoplist_asp) + "?gametype=LINK&gameid=B001";
        waitUntil(() -> serverGet(top).contains("username=" + user + ";"));
        assertTrue(serverGet(top).contains("score=" + score + ";"));
    }

    /** The settings sheet: font sizes, the word source (cancelled once, then the review words), a gallery background and none, kept in the other game. */
    @Test
    public void linkGameSettings() {
        MainActivity main = learnedGroup();
        Activity game = openGame(main, R.id.btn_wdlink, WordLinkActivity.class);
        game.findViewById(R.id.ibtn_setting).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((RadioButton) sheet.findViewById(R.id.rbtn_big)).setChecked(true);
        ((RadioButton) sheet.findViewById(R.id.rbtn_small1)).setChecked(true);
        // Checking rbtn_big and rbtn_small1 stores word_font_size 2 and desc_font_size 0, which
        // the grid shows as 16 sp and 12 sp.
        assertEquals(2, prefs(context()).getInt("word_font_size", -1));
        assertEquals(0, prefs(context()).getInt("desc_font_size", -1));
        assertArrayEquals(new float[]{16, 12}, sizes(game), 0.01f);
        // Cancelling the confirm keeps the book words; the second time the review words are taken.
        ((RadioButton) sheet.findViewById(R.id.rbtn_reviewsrc)).setChecked(true);
        // Cancelling the confirm leaves the game on level 1 of 2, so the word source is unchanged.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dlg_cancel).performClick();
        assertEquals("1/2", text(game, R.id.tv_title));
        ((RadioButton) sheet.findViewById(R.id.rbtn_booksrc)).setChecked(true);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dlg_cancel).performClick();
        ((RadioButton) sheet.findViewById(R.id.rbtn_reviewsrc)).setChecked(true);
        // Switching to books and back makes the review radio change again, which opens a fresh
        // confirm.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(screenText(confirm.getWindow().getDecorView()).contains("换了单词内容后就要重新开始游戏哟！"));
        confirm.findViewById(R.id.btn_dlg_ok).performClick();
        // link_word_source 1 selects the review words; the restarted game has a single level of 12
        // cells.
        assertEquals(1, prefs(context()).getInt("link_word_source", -1));
        assertEquals("1/1", text(game, R.id.tv_title));
        assertEquals(12, cells(game).size());
        game.findViewById(R.id.ibtn_setting).performClick();
        sheet.findViewById(R.id.btn_gackgndset).performClick();
        // The background button starts an ACTION_PICK intent, which is answered below with a
        // content URI served by Gallery.
        Intent pick = started(game, null);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        shadowOf(game).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/1")));
        // The picked image is copied into the database directory as engbackphoto.jpg, and that
        // file name is kept in game_ground_file.
        assertTrue(new File(context().getDatabasePath("engbackphoto.jpg").getPath()).exists());
        assertEquals("engbackphoto.jpg", prefs(context()).getString("game_ground_file", ""));
        assertTrue(game.findViewById(R.id.focus).getBackground() instanceof BitmapDrawable);
        game.findViewById(R.id.ibtn_setting).performClick();
        // btn_noneback removes the bitmap background.
        sheet.findViewById(R.id.btn_noneback).performClick();
        assertFalse(game.findViewById(R.id.focus).getBackground() instanceof BitmapDrawable);
        // Ends the first game through the base class's game controller before the picture game is
        // opened.
        this.game.pause().stop().destroy();
        Activity mix = openGame(main, R.id.ibtn_tulink, WordLinkMixActivity.class);
        // The picture game reads the same preferences, so the empty background and the font sizes
        // carry over.
        assertFalse(mix.findViewById(R.id.focus).getBackground() instanceof BitmapDrawable);
        assertArrayEquals(new float[]{16, 12}, sizes(mix), 0.01f);
        // A picked file that is no picture (as on a phone, it decodes to nothing) leaves the game without a background.
        mix.findViewById(R.id.ibtn_setting).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_gackgndset).performClick();
        // With invalid image data not allowed, decoding the text file yields no bitmap, and the
        // game stores "NONE".
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        shadowOf(mix).receiveResult(started(mix, null), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/notes.txt")));
        assertFalse(mix.findViewById(R.id.focus).getBackground() instanceof BitmapDrawable);
        assertEquals("NONE", prefs(context()).getString("game_ground_file", ""));
    }

    /** The text sizes (sp) of a word cell and of a meaning cell, as the grid shows them. */
    private float[] sizes(Activity game) {
        GridView grid = game.findViewById(R.id.gv_wordlink);
        float[] sp = new float[2];
        // Each cell view is built fresh with no view to reuse; a cell whose text is one of the
        // meanings writes slot 0 and any other cell writes slot 1, so the last cell of each kind
        // sets the value.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            TextView tv = grid.getAdapter().getView(i, null, grid).findViewById(R.id.tv_type);
            // getTextSize is in pixels, and dividing by scaledDensity gives sp back, e.g. 32 px at
            // a density of 2 gives 16.
            sp[descs().containsValue(tv.getText().toString()) ? 0 : 1] = tv.getTextSize() / game.getResources().getDisplayMetrics().scaledDensity;
        }
        return sp;
    }

    /** Stands for the phone's gallery: a picked image is a small JPEG file named in the DATA column (a picked ".txt", a text file). */
    public static class Gallery extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A path ending in .txt selects the text case; any other path gets an 8×8 JPEG.
            boolean text = uri.getPath().endsWith(".txt");
            // The file lives in the provider's cache directory and is rewritten on each query.
            File jpg = new File(getContext().getCacheDir(), text ? "picked.txt" : "picked.jpg");
            try (FileOutputStream out = new FileOutputStream(jpg)) {
                if (text) out.write("not a picture".getBytes());
                else Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            } catch (IOException e) {
                // Wrapping the IOException makes the query fail, and the test with it, if the file
                // cannot be written.
                throw new RuntimeException(e);
            }
            // MatrixCursor.addRow needs as many values as there are columns, so the caller's
            // projection must name exactly one column, which gets the file path.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{jpg.getPath()});
            return cursor;
        }

        /**
         * Returning true marks the provider as loaded.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        /**
         * Nothing is stored: insert returns null, and delete and update report no rows.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** The leaderboard for this book and for all books, and a row opening the learner's page. */
    @Test
    public void linkGameLeaderboard() {
        MainActivity main = learnedGroup();
        Activity game = openGame(main, R.id.ibtn_tulink, WordLinkMixActivity.class);
        game.findViewById(R.id.tv_nettop).performClick();
        Activity top = next(game, GmUserListActivity.class);
        ListView rows = top.findViewById(R.id.lv_toplist);
        // The list fills from a server request, so the test polls until rows appear.
        waitUntil(() -> rows.getAdapter().getCount() > 0);
        assertTrue(row(rows, "小明").contains("120"));
        // The row count for this book is kept, so the all-books view can be shown to load more
        // rows.
        int thisBook = rows.getAdapter().getCount();
        top.findViewById(R.id.btn_alltype).performClick();
        waitUntil(() -> rows.getAdapter().getCount() > thisBook);
        assertTrue(row(rows, "学霸王").contains("高中英语"));
        // The learner's page opened from the row must carry that learner's name in the "username"
        // extra.
        Activity user = next(top, UserInfoActivity.class);
        assertEquals("ENGDEMO0003", user.getIntent().getStringExtra("username"));
    }
}
