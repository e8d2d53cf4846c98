package com.zalvorix.liquan.engcorner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvorix.liquan.engcorner.TagView.TagContainerLayout;
import com.zalvorix.liquan.engcorner.sqlite.MyOpenHelper;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/** The steps the review tests share: a learned and tested group, and the taps a user makes on the review screens. */
public abstract class ReviewBaseTest extends AppTestBase {

    protected static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("config_file", Context.MODE_PRIVATE);
    }

    protected static String today() {
        return "" + CacheInfoMgr.getCurDateDay();
    }

    /** A registered user learns a group of 5 words of 小学英语 and passes its group test. */
    protected MainActivity learnedGroup() {
        String user = "ENGREV" + System.nanoTime();
        prefs(context()).edit().putString("user_key", user).putString("net_name", "复习" + user.substring(user.length() - 5))
                .putInt("wordnum_grpkey", 5).putInt("learnmodel_key", 0).commit();
        CacheInfoMgr.setCurLearnBookinfo(context(), "B001", "小学英语");
        MainActivity main = start(MainActivity.class, null);
        waitUntil(() -> !"0".equals(text(main, R.id.btn_weibei)));
        main.findViewById(R.id.btn_startlearn).performClick();
        Activity learn = next(main, LearnMainActivity.class);
        for (int i = 0; i < 5; i++) {
            learn.findViewById(R.id.btn_adddiybook).performClick();
        }
        main.findViewById(R.id.btn_startlearn).performClick();
        answerAll(next(main, LearnTestActivity.class), LearnEndActivity.class);
        return main;
    }

    protected void showReviewTab(MainActivity main) {
        main.findViewById(R.id.ibtn_review).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Review tab › a type button › today's list › start. */
    protected Activity startReview(MainActivity main, int button, Class<? extends Activity> screen) {
        main.findViewById(button).performClick();
        Activity list = next(main, ReviewListActivity.class);
        list.findViewById(R.id.btn_startreview).performClick();
        return next(list, screen);
    }

    /** Picks the right choice for every remaining word; returns the end screen the test opened. */
    protected Activity answerAll(Activity quiz, Class<? extends Activity> end) {
        for (int n = 0; n < 30 && !quiz.isFinishing(); n++) {
            for (int id : new int[]{R.id.btn_select1, R.id.btn_select2, R.id.btn_select3, R.id.btn_select4}) {
                Button b = quiz.findViewById(id);
                if (Integer.valueOf(1).equals(b.getTag())) {
                    b.performClick();
                    break;
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        }
        return next(quiz, end);
    }

    /** Picks a wrong choice, studies the word on the word screen and comes back with "studied" (result 1). */
    protected void answerWrong(Activity quiz) {
        for (int id : new int[]{R.id.btn_select1, R.id.btn_select2, R.id.btn_select3, R.id.btn_select4}) {
            Button b = quiz.findViewById(id);
            if (Integer.valueOf(0).equals(b.getTag())) {
                b.performClick();
                break;
            }
        }
        Activity word = next(quiz, LearnWordActivity.class);
        word.findViewById(R.id.btn_adddiybook).performClick();
        shadowOf(quiz).receiveResult(word.getIntent(), shadowOf(word).getResultCode(), null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the letter keys (lower case) for the letters of the text. */
    protected void type(Activity pin, String letters) {
        for (char c : letters.toCharArray()) {
            if (c < 'a' || c > 'z') continue;
            int id = pin.getResources().getIdentifier("btn_char" + (c - 'a' + 1), "id", pin.getPackageName());
            pin.findViewById(id).performClick();
        }
    }

    /** The game screen's controller, so that a test can leave the game as the system would. */
    protected ActivityController<? extends Activity> game;

    /** A game left open would keep its timer thread posting to the next test's main looper. */
    @After
    public void leaveGame() {
        if (game != null && !game.get().isDestroyed()) game.pause().stop().destroy();
    }

    /** Review tab › a game button; the ready dialog's start button, then the 2 s count-in. */
    protected Activity openGame(MainActivity main, int button, Class<? extends Activity> screen) {
        showReviewTab(main);
        main.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        game = Robolectric.buildActivity(screen, started(main, screen)).setup();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dlg_ok).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        // The net best score arrives from the stand-in; it must not land in the next test.
        waitUntil(() -> text(game.get(), R.id.tv_nettop).matches("\\d+"));
        return game.get();
    }

    /** The texts of the game cells, as the grid shows them. */
    protected List<String> cells(Activity game) {
        GridView grid = game.findViewById(R.id.gv_wordlink);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            TextView tv = cell.findViewById(R.id.tv_type);
            texts.add(tv.getVisibility() == View.VISIBLE ? tv.getText().toString() : "");
        }
        return texts;
    }

    /** Links every word cell of the level to its meaning cell; the first words are linked to the next word cell first. */
    protected void matchLevel(Activity game, int mistakes) {
        GridView grid = game.findViewById(R.id.gv_wordlink);
        List<String> texts = cells(game);
        Map<String, String> descs = descs();
        for (int i = 0; i < texts.size(); i++) {
            if (!descs.containsValue(texts.get(i))) continue;
            int meaning = -1, other = -1;
            for (int j = texts.size() - 1; j >= 0; j--) {
                if (texts.get(i).equals(descs.get(texts.get(j)))) meaning = j;
                else if (j > i && descs.containsValue(texts.get(j))) other = j;
            }
            if (mistakes-- > 0) {
                grid.performItemClick(null, i, i);
                grid.performItemClick(null, other, other);
            }
            grid.performItemClick(null, i, i);
            grid.performItemClick(null, meaning, meaning);
        }
    }

    /** Word name by meaning, for the book's words in WordTable. */
    protected Map<String, String> descs() {
        Map<String, String> map = new HashMap<>();
        try (SQLiteDatabase db = new MyOpenHelper(context()).getReadableDatabase();
             Cursor c = db.rawQuery("select wordname, worddesc from WordTable", null)) {
            while (c.moveToNext()) map.put(c.getString(1), c.getString(0));
        }
        return map;
    }

    protected String wordOf(String desc) {
        return descs().get(desc);
    }

    protected String wordDesc(String word) {
        for (Map.Entry<String, String> e : descs().entrySet()) if (e.getValue().equals(word)) return e.getKey();
        return null;
    }

    /** The English example whose Chinese is shown, from the stand-in's seed (field 8 = Chinese, 7 = English). */
    protected static String englishOf(String chinese) {
        try {
            for (String line : Files.readAllLines(new File("stubs/backend/seed.txt").toPath(), StandardCharsets.UTF_8)) {
                String[] f = line.split("\\|");
                if (f[0].equals("word") && f[8].equals(chinese)) return f[7];
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        throw new AssertionError(chinese);
    }

    /** Drags the tag at one place onto another place, as a finger would. */
    protected void drag(TagContainerLayout tags, int from, int to) {
        View a = tags.getChildAt(from), b = tags.getChildAt(to);
        float x = a.getLeft() + a.getWidth() / 2f, y = a.getTop() + a.getHeight() / 2f;
        float dx = b.getLeft() - a.getLeft(), dy = b.getTop() - a.getTop();
        long t = SystemClock.uptimeMillis();
        tags.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The first move past the touch slop hands the touch to the container, the next one drags.
        tags.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        tags.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        tags.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    /** The text of the first leaderboard row of that learner, after tapping the row as a user opening that learner would. */
    protected String row(ListView rows, String netname) {
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            String t = screenText(rows.getAdapter().getView(i, null, rows));
            if (t.contains(netname)) {
                rows.performItemClick(null, i, i);
                return t;
            }
        }
        throw new AssertionError(netname);
    }

    protected RecyclerView rows(Activity list) {
        RecyclerView rv = list.findViewById(R.id.tv_mywordlist);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        return rv;
    }

    protected View rowView(Activity list, int row, int id) {
        return rows(list).getChildAt(row).findViewById(id);
    }

    protected String rowText(Activity list, int row, int id) {
        return ((TextView) rowView(list, row, id)).getText().toString();
    }

    protected int count(String sql, String... args) {
        try (SQLiteDatabase db = new MyOpenHelper(context()).getReadableDatabase();
             Cursor c = db.rawQuery(sql, args)) {
            return c.getCount();
        }
    }

    protected static String serverGet(String path) {
        try (java.io.InputStream in = new java.net.URL(path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits until the given screen (any, for null) is the one started last, and takes its intent. */
    protected Intent started(Activity from, Class<?> cls) {
        waitUntil(() -> {
            Intent last = shadowOf(from).peekNextStartedActivity();
            return last != null && (cls == null || last.getComponent() != null && last.getComponent().getClassName().equals(cls.getName()));
        });
        return shadowOf(from).getNextStartedActivity();
    }

    /** Waits until the given screen is the one started last, then builds it. */
    protected Activity next(Activity from, Class<? extends Activity> cls) {
        return Robolectric.buildActivity(cls, started(from, cls)).setup().get();
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
