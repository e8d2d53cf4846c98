/*
 * Drives the book and word features through their screens as a user reaches them, against the
 * backend that AppTestBase starts. It checks the results in the app's SQLite tables, shared
 * preferences, broadcasts, toasts and views. Robolectric only records started services, so the
 * helpers run the download services that the screens request. Other helpers open the launcher once
 * the server config is saved, walk the catalogue, preview and add steps, and open search from the
 * overflow menu. Absolute counts such as 24 examples assume the app's storage starts empty in each
 * test.
 */
package com.zalvorix.liquan.engcorner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvorix.liquan.engcorner.sqlite.MyOpenHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The book and word jobs, run as a user reaches them from the launcher, against the backend stand-in. */
public class BookJobsTest extends AppTestBase {

    private Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Opens the preferences file by its literal name, while the app looks the name up through a
     * string resource. The two must agree, or the test reads a different file.
     */
    private SharedPreferences prefs() {
        return context().getSharedPreferences("config_file", Context.MODE_PRIVATE);
    }

    /** The launcher, once the server's config (book types, voice addresses) has arrived. */
    private MainActivity home() {
        // A null intent starts the launcher screen with no extras.
        MainActivity main = start(MainActivity.class, null);
        // A non-empty booktype_key is taken as the sign that the server config has been saved.
        waitUntil(() -> prefs().getString("booktype_key", "").length() > 0);
        return main;
    }

    /**
     * Counts the stored rows of one book; a fully fetched test book has 12.
     */
    private long words(String bookid) {
        return queryLong("select count(*) from WordTable where bookid = ?", bookid);
    }

    /** The last started service of this class (others started on the way are skipped), or null. */
    private Intent started(Class<? extends Service> cls) {
        Intent found = null;
        Intent i;
        // Drains the whole queue of started services, so a later call sees only services started
        // after this one. When a class was started more than once, the last intent wins.
        while ((i = shadowOf(app()).getNextStartedService()) != null) {
            if (i.getComponent().getClassName().equals(cls.getName())) found = i;
        }
        return found;
    }

    private <T extends Service> void run(Class<T> cls, Intent intent) {
        assertNotNull(cls.getSimpleName() + " not started", intent);
        // The service is created and given one start command with startId 1, so it does the work
        // the app only asked for.
        Robolectric.buildService(cls, intent).create().startCommand(0, 1);
    }

    private void tapRow(ListView list, String bookid) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows are matched by the bookid in the BookHolder tag, and only among rows currently
            // laid out. The click position is the first visible position plus the child index.
            if (bookid.equals(((BookTableAdapter.BookHolder) row.getTag()).mstr_bookid)) {
                list.performItemClick(row, list.getFirstVisiblePosition() + i, i);
                return;
            }
        }
        fail("no row " + bookid);
    }

    private View wordRow(RecyclerView list, String word) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows are matched by their word title text, only among rows the RecyclerView has laid
            // out.
            if (((TextView) row.findViewById(R.id.btn_wordtitle)).getText().toString().equals(word)) return row;
        }
        fail("no row " + word);
        return null;
    }

    private String text(Activity a) {
        return screenText(a.getWindow().getDecorView());
    }

    private String text(Dialog d) {
        return screenText(d.getWindow().getDecorView());
    }

    private int occurrences(String s, String part) {
        // split with limit -1 keeps trailing empty pieces, so "a已添加b已添加" splits into three parts
        // and gives 2. The part is used as a regular expression.
        return s.split(part, -1).length - 1;
    }

    /** Home › btn_syswordbook: the catalogue, once loaded. */
    private Activity catalogue(MainActivity main) {
        main.findViewById(R.id.btn_syswordbook).performClick();
        Activity sys = next(main);
        ListView list = sys.findViewById(R.id.lv_booklist);
        // Rows appear only after the catalogue request to the backend has answered.
        waitUntil(() -> list.getChildCount() > 0);
        return sys;
    }

    /** Catalogue › a book › "加入书架"; with fetch, the word-list service it starts is run to its end. */
    private void addBook(MainActivity main, String bookid, boolean fetch) {
        Activity sys = catalogue(main);
        tapRow(sys.findViewById(R.id.lv_booklist), bookid);
        Activity preview = next(sys);
        preview.findViewById(R.id.btn_addbook).performClick();
        // The queue is drained even without fetch, so later calls to started see only newer
        // services.
        Intent service = started(DnWordListService.class);
        if (fetch) {
            run(DnWordListService.class, service);
            // Each test book has 12 words, so 12 rows mean the whole list was saved.
            waitUntil(() -> words(bookid) == 12);
        }
    }

    /** ⋮ › "查单词". */
    private SearchWordActivity search(MainActivity main) {
        main.findViewById(R.id.ibtn_more).performClick();
        // Advances the main looper clock by a second, so posted work that shows the popup has run
        // before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        FrameLayout menu = (FrameLayout) shadowOf(app()).getLatestPopupWindow().getContentView();
        ((ViewGroup) menu.getChildAt(0)).getChildAt(0).performClick();
        return (SearchWordActivity) next(main);
    }

    private void lookUp(SearchWordActivity s, String word) {
        ((EditText) s.findViewById(R.id.et_searchkey)).setText(word);
        s.findViewById(R.id.ibtn_search).performClick();
    }

    @Test
    public void catalogueByTypeAndGrade() {
        // With grade index 2 stored before launch, the catalogue's default tab lists the 小学英语 book
        // only.
        prefs().edit().putInt("user_grade", 2).apply(); // 三年级
        Activity sys = catalogue(home());
        String screen = text(sys);
        assertTrue(screen, screen.contains("小学英语") && !screen.contains("初中英语") && !screen.contains("高中英语"));
        GridView tabs = sys.findViewById(R.id.gv_booktype);
        // Tab 0 is 热门. Tabs 2 and 3, used below, are chosen by position.
        assertEquals("热门", ((TextView) tabs.getChildAt(0).findViewById(R.id.tv_type)).getText().toString());
        tabs.performItemClick(tabs.getChildAt(2), 2, 2); // 初中
        // The tab switch gives the test no signal to wait on, so the looper just runs for 100 ms.
        settle(100);
        screen = text(sys);
        assertTrue(screen, screen.contains("初中英语") && !screen.contains("小学英语"));
        tabs.performItemClick(tabs.getChildAt(3), 3, 3); // 高中
        settle(100);
        screen = text(sys);
        assertTrue(screen, screen.contains("高中英语") && !screen.contains("初中英语"));
        // btn_hot goes back to the hot list, which for grade index 2 again shows the primary book.
        sys.findViewById(R.id.btn_hot).performClick();
        settle(100);
        screen = text(sys);
        assertTrue(screen, screen.contains("小学英语") && !screen.contains("高中英语"));
        // A pull to refresh keeps the hot books.
        android.support.v4.widget.SwipeRefreshLayout swipe = sys.findViewById(R.id.vpswipe_layout);
        // The spinner is set first, as a real pull would, so the wait below ends only when the
        // reload clears it.
        swipe.setRefreshing(true);
        pullToRefresh(swipe);
        waitUntil(() -> !swipe.isRefreshing());
        screen = text(sys);
        assertTrue(screen, screen.contains("小学英语") && !screen.contains("高中英语"));
    }

    @Test
    public void previewAndAddBook() {
        MainActivity main = home();
        Activity sys = catalogue(main);
        tapRow(sys.findViewById(R.id.lv_booklist), "B002");
        // Peeked before next consumes it, so the request is still at hand when the result is
        // passed back to the catalogue below.
        ShadowActivity.IntentForResult forResult = shadowOf(sys).peekNextStartedActivityForResult();
        Activity preview = next(sys);
        ListView wordList = preview.findViewById(R.id.lv_syswordlist);
        // The preview fetches the word list itself; 12 entries mean the server's list arrived.
        waitUntil(() -> wordList.getAdapter().getCount() == 12);
        settle(100);
        String screen = text(preview);
        assertTrue(screen, screen.contains("初中英语") && screen.contains("单词量：12") && screen.contains("run"));

        preview.findViewById(R.id.btn_addbook).performClick();
        // Right after the tap, the button text changes, one shelf row with booksrc 0 exists, and
        // the tip shows the voice fetch. The book does not become the current one.
        assertEquals("已加入书架", ((TextView) preview.findViewById(R.id.btn_addbook)).getText().toString());
        assertEquals(1, queryLong("select count(*) from BookSheet where bookid = 'B002' and booksrc = 0"));
        assertEquals("获取单词语音中....", ((TextView) preview.findViewById(R.id.tv_dnvoicetip)).getText().toString());
        assertFalse("not the current book", "B002".equals(CacheInfoMgr.getCurLearnBookid(context())));
        run(DnWordListService.class, started(DnWordListService.class));
        // The tip hides once the requested list service has finished.
        waitUntil(() -> preview.findViewById(R.id.tv_dnvoicetip).getVisibility() != View.VISIBLE);
        assertEquals(12, words("B002"));
        boolean toasted = false;
        // Searches every shown toast for one whose view is a TextView, as ToastUtil builds, and
        // whose text contains the completion message.
        for (Toast t : shadowOf(app()).getShownToasts()) {
            toasted |= t.getView() instanceof TextView && ((TextView) t.getView()).getText().toString().contains("单词清单同步完成");
        }
        assertTrue(toasted);

        // Adding it again only asks whether to look at the shelf.
        preview.findViewById(R.id.btn_addbook).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(text(ask).contains("您已经加入书架，是否去看看？"));
        ask.findViewById(R.id.btn_dlg_ok).performClick();
        // The second add inserts nothing; the dialog's OK leads to the shelf instead.
        assertEquals(1, queryLong("select count(*) from BookSheet where bookid = 'B002'"));
        assertTrue(next(preview) instanceof MyBooksActivity);
        // Passing the preview's result code back to the catalogue's result handler makes the
        // catalogue finish as well.
        shadowOf(sys).receiveResult(forResult.intent, shadowOf(preview).getResultCode(), null);
        assertTrue(sys.isFinishing());

        // A second book, then the catalogue marks both as added.
        addBook(main, "B003", false);
        String marked = text(catalogue(main));
        // Both B002 and B003 must be marked in the catalogue's visible text.
        assertEquals(marked, 2, occurrences(marked, "已添加"));
    }

    @Test
    public void chooseBookIncludingKeyWords() {
        MainActivity main = home();
        // B001 gets its words but B002 only a shelf entry, so choosing B002 must start the
        // word-list fetch.
        addBook(main, "B001", true);
        addBook(main, "B002", false);
        main.findViewById(R.id.btn_mywordbook).performClick();
        MyBooksActivity shelf = (MyBooksActivity) next(main);
        tapRow(shelf.findViewById(R.id.lv_booklist), "B002");
        ShadowAlertDialog sheet = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("学习这本书", sheet.getItems()[0].toString());
        // A normal book's sheet has three items: learn first, details at index 1 and remove at
        // index 2, as removeBook uses.
        assertEquals(3, sheet.getItems().length);
        sheet.clickOnItem(0);
        assertEquals("B002", CacheInfoMgr.getCurLearnBookid(context()));
        assertEquals("初中英语", CacheInfoMgr.getCurLearnBookName(context()));
        // Choosing a book resets its learning state to 0 and closes the shelf.
        assertEquals(0, CacheInfoMgr.getCurLearnState(context()));
        assertTrue(shelf.isFinishing());
        // The book had no words yet: its word list is fetched.
        Intent list = started(DnWordListService.class);
        assertEquals("B002", list.getBundleExtra("bookinfo").getString("bookid"));

        // The chosen book is on top; choosing it again changes nothing and leaves the screen open.
        main.findViewById(R.id.btn_mywordbook).performClick();
        shelf = (MyBooksActivity) next(main);
        ListView rows = shelf.findViewById(R.id.lv_booklist);
        // After the choice, the current book is listed first.
        assertEquals("B002", ((BookTableAdapter.BookHolder) rows.getChildAt(0).getTag()).mstr_bookid);
        assertTrue(text(shelf).contains("进度：0%"));
        tapRow(rows, "B002");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Choosing the book that is already current does not close the shelf.
        assertFalse(shelf.isFinishing());
        tapRow(rows, "B002");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 查看学习详情
        Intent details = shadowOf(shelf).getNextStartedActivity();
        assertEquals(MyWordsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("B002", details.getStringExtra("bookid"));
        // The details request carries the bookid and wordstate 100.
        assertEquals(100, details.getIntExtra("wordstate", 0));

        // The key-word book with no words offers the catalogue instead.
        tapRow(rows, "SYSBOOK_DIY");
        // The key-word book is on the shelf without rows, so tapping it shows a dialog instead of
        // the sheet, and OK opens the catalogue.
        Dialog empty = ShadowDialog.getLatestDialog();
        assertTrue(text(empty).contains("目前尚无重点词汇"));
        empty.findViewById(R.id.btn_dlg_ok).performClick();
        assertTrue(next(shelf) instanceof SysBooksActivity);

        // With a key word in it, it can be chosen like any book.
        HashMap<String, String> w = new HashMap<>();
        w.put("wordname", "apple");
        w.put("worddesc", "n. 苹果");
        // Adds one word through the same call the app uses, which gives the key-word book some
        // content.
        CacheInfoMgr.Instance().addWordtoDIYBook(context(), "SYSBOOK_DIY", w);
        main.findViewById(R.id.btn_mywordbook).performClick();
        shelf = (MyBooksActivity) next(main);
        tapRow(shelf.findViewById(R.id.lv_booklist), "SYSBOOK_DIY");
        sheet = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The key-word book's sheet has two items, one fewer than a normal book's.
        assertEquals(2, sheet.getItems().length);
        sheet.clickOnItem(0);
        assertEquals("SYSBOOK_DIY", CacheInfoMgr.getCurLearnBookid(context()));
        // Home updates its title on its own schedule, so the test waits for 我的生词本.
        waitUntil(() -> ((TextView) main.findViewById(R.id.btn_learntitle)).getText().toString().equals("我的生词本"));
    }

    @Test
    public void removeBook() {
        MainActivity main = home();
        addBook(main, "B001", true);
        addBook(main, "B003", true);
        // B003 is made the current book directly, without going through the sheet.
        CacheInfoMgr.setCurLearnBookinfo(context(), "B003", "高中英语");
        main.findViewById(R.id.btn_mywordbook).performClick();
        MyBooksActivity shelf = (MyBooksActivity) next(main);
        ListView rows = shelf.findViewById(R.id.lv_booklist);

        // Not the current book: removed at once.
        tapRow(rows, "B001");
        // Item 2 removes the book. For a book that is not current, no confirmation appears, and
        // both the shelf row and the words go.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        settle(50);
        assertEquals(0, queryLong("select count(*) from BookSheet where bookid = 'B001'"));
        assertEquals(0, words("B001"));
        assertFalse(text(shelf).contains("小学英语"));

        // The current book: only after "继续移除".
        tapRow(rows, "B003");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(text(confirm).contains("确定移除当前正在学习的书吗？"));
        // Cancel keeps all 12 words of B003.
        confirm.findViewById(R.id.btn_dlg_cancel).performClick();
        assertEquals(12, words("B003"));
        tapRow(rows, "B003");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dlg_ok).performClick();
        settle(50);
        assertEquals(0, queryLong("select count(*) from BookSheet where bookid = 'B003'"));
        assertEquals(0, words("B003"));
        // Removing the current book sets the current bookid to an empty string, and home then
        // shows 还没有选择单词书.
        assertEquals("", CacheInfoMgr.getCurLearnBookid(context()));
        assertFalse(text(shelf).contains("高中英语"));
        waitUntil(() -> ((TextView) main.findViewById(R.id.btn_learntitle)).getText().toString().equals("还没有选择单词书"));
    }

    @Test
    public void wordsByLearningState() {
        MainActivity main = home();
        addBook(main, "B001", true);
        CacheInfoMgr.setCurLearnBookinfo(context(), "B001", "小学英语");
        // As learning left them: apple known well, eat learnt, book met once.
        SQLiteDatabase db = new MyOpenHelper(context()).getWritableDatabase();
        db.execSQL("update WordTable set wordstate = 100 where wordname = 'apple'");
        db.execSQL("update WordTable set wordstate = 85 where wordname in ('eat', 'cat')");
        db.execSQL("update WordTable set wordstate = 30 where wordname = 'book'");
        db.close();
        main.findViewById(R.id.btn_weibei).performClick();
        Activity mine = next(main);
        settle(100);
        TextView info = mine.findViewById(R.id.tv_infoshow);
        // Of 12 words, apple, eat, cat and book have moved, leaving 8 at state 0.
        assertEquals("（未学数量：8）", info.getText().toString());
        mine.findViewById(R.id.btn_yixue).performClick();
        settle(100);
        // Only eat and cat, at 85, count as learnt; apple at 100 is counted under 掌握 instead.
        assertEquals("（已学数量：2）", info.getText().toString());
        String screen = text(mine);
        assertTrue(screen, screen.contains("eat") && screen.contains("cat") && !screen.contains("apple"));
        mine.findViewById(R.id.btn_zhangwo).performClick();
        settle(100);
        assertEquals("（掌握数量：1）", info.getText().toString());
        mine.findViewById(R.id.btn_mosheng).performClick();
        // book at 30 is listed under 陌生.
        settle(100);
        RecyclerView list = mine.findViewById(R.id.tv_mywordlist);
        View row = wordRow(list, "book");
        TextView desc = row.findViewById(R.id.btn_worddesc);
        // A meaning stays hidden until the row's description is tapped.
        assertEquals("点击查看释义", desc.getText().toString());
        desc.performClick();
        assertEquals("n. 书；v. 预订", desc.getText().toString());
        row.findViewById(R.id.btn_wordtitle).performClick();
        // Tapping the word title opens the drill screen for that word.
        Intent drill = shadowOf(mine).getNextStartedActivity();
        assertEquals(LearnWordActivity.class.getName(), drill.getComponent().getClassName());
        assertEquals("book", drill.getStringExtra("wordname"));

        // A book with no words yet: the list is fetched and the filters wait for it.
        Intent none = new Intent(context(), MyWordsActivity.class).putExtra("bookid", "B004").putExtra("wordstate", 0);
        Activity empty = start(MyWordsActivity.class, none);
        empty.findViewById(R.id.btn_zhangwo).performClick();
        // With no words stored for B004, the info line stays empty and the word-list service is
        // requested.
        assertEquals("", ((TextView) empty.findViewById(R.id.tv_infoshow)).getText().toString());
        assertEquals("B004", started(DnWordListService.class).getBundleExtra("bookinfo").getString("bookid"));
    }

    @Test
    public void starKeyWords() {
        MainActivity main = home();
        addBook(main, "B002", true);
        CacheInfoMgr.setCurLearnBookinfo(context(), "B002", "初中英语");
        main.findViewById(R.id.btn_weibei).performClick();
        Activity mine = next(main);
        settle(100);
        RecyclerView list = mine.findViewById(R.id.tv_mywordlist);
        // Each star tap copies the word into SYSBOOK_DIY and updates its wordnum; two taps give 2.
        wordRow(list, "water").findViewById(R.id.ibtn_chgdiystate).performClick();
        wordRow(list, "school").findViewById(R.id.ibtn_chgdiystate).performClick();
        assertEquals(2, words("SYSBOOK_DIY"));
        assertEquals(2, queryLong("select wordnum from BookSheet where bookid = 'SYSBOOK_DIY'"));
        // The star now shows the select drawable.
        assertEquals(R.drawable.select, shadowOf(((ImageView) wordRow(list, "water")
                .findViewById(R.id.ibtn_chgdiystate)).getDrawable()).getCreatedFromResId());
        // Tapping again takes it out.
        wordRow(list, "water").findViewById(R.id.ibtn_chgdiystate).performClick();
        assertEquals(1, queryLong("select wordnum from BookSheet where bookid = 'SYSBOOK_DIY'"));
        assertEquals(1, queryLong("select count(*) from WordTable where bookid = 'SYSBOOK_DIY' and wordname = 'school'"));

        main.findViewById(R.id.btn_mywordbook).performClick();
        String shelf = text(next(main));
        // The shelf row shows the key-word book's name and count on consecutive lines.
        assertTrue(shelf, shelf.contains("我的生词本\n单词数：1"));
    }

    @Test
    public void searchWord() {
        MainActivity main = home();
        SearchWordActivity s = search(main);
        lookUp(s, "apple");
        TextView result = s.findViewById(R.id.tv_result);
        // tv_result shows the word once the lookup has finished.
        waitUntil(() -> result.getText().toString().equals("apple"));
        String card = text(s);
        assertTrue(card, card.contains("释义：n. 苹果；苹果树") && card.contains("I eat an apple every day.") && card.contains("[ˈæpl]"));
        lookUp(s, "decide");
        waitUntil(() -> result.getText().toString().equals("decide"));
        assertTrue(text(s).contains("释义：v. 决定"));

        // A word the dictionary does not know: the offer of the web lookup, which loads the page.
        lookUp(s, "qwzx");
        // An unknown word brings a dialog containing 没有搜到. Its OK loads the server's word page
        // into a WebView added to lay_container.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && text(ShadowDialog.getLatestDialog()).contains("没有搜到"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dlg_ok).performClick();
        WebView web = (WebView) ((FrameLayout) s.findViewById(R.id.lay_container)).getChildAt(0);
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("api/word_info_page?word=qwzx&dictype=1"));

        // With the server's net search on, a search shows the web page.
        prefs().edit().putString("searchnet_key", "1").apply();
        lookUp(s, "ice cream");
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("word_info_page?word=ice%20cream&dictype=1"));
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    @Test
    public void addSearchedWordWithOwnMeaning() {
        MainActivity main = home();
        SearchWordActivity s = search(main);
        for (String word : new String[]{"cat", "river"}) {
            lookUp(s, word);
            waitUntil(() -> ((TextView) s.findViewById(R.id.tv_result)).getText().toString().equals(word));
            s.findViewById(R.id.btn_adddiybook).performClick();
            AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
            EditText meaning = add.findViewById(R.id.et_shiyi);
            // The dialog pre-fills the meaning from the dictionary result, starting with the part
            // of speech.
            assertTrue(meaning.getText().toString().startsWith("n. "));
            // A meaning of only spaces is rejected: the dialog stays open and nothing is inserted.
            meaning.setText("  ");
            add.findViewById(R.id.btn_add).performClick();
            assertTrue("an empty meaning is not added", add.isShowing());
            assertEquals(0, queryLong("select count(*) from WordTable where wordname = ?", word));
            meaning.setText("我的" + word);
            add.findViewById(R.id.btn_add).performClick();
            assertFalse(add.isShowing());
            // Success closes the dialog and shows a second alert with 单词添加成功！.
            assertEquals("单词添加成功！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            assertEquals(1, queryLong("select count(*) from WordTable where bookid = 'SYSBOOK_DIY' and wordname = ? and worddesc = ?",
                    word, "我的" + word));
        }
        // Two adds leave wordnum 2 on the key-word book.
        assertEquals(2, queryLong("select wordnum from BookSheet where bookid = 'SYSBOOK_DIY'"));
    }

    @Test
    public void wordListService() {
        home();
        for (String book : new String[]{"B003", "B004"}) {
            // Home's count button for a book whose words are not here yet starts the download.
            Intent caller = new Intent(context(), MyWordsActivity.class).putExtra("bookid", book).putExtra("wordstate", 0);
            start(MyWordsActivity.class, caller);
            // Running the service stores the book's 12 words, so a second start of the screen
            // counts them.
            run(DnWordListService.class, started(DnWordListService.class));
            waitUntil(() -> words(book) == 12);
            Activity mine = start(MyWordsActivity.class, caller);
            assertEquals("（未学数量：12）", ((TextView) mine.findViewById(R.id.tv_infoshow)).getText().toString());
        }
        // A stored row keeps the server's fields: the phonetic in engvoice, havepic '0', remark
        // 'R' and wordstate 0.
        assertEquals(1, queryLong("select count(*) from WordTable where bookid = 'B003' and wordname = 'decide' and worddesc = 'v. 决定'"
                + " and engvoice = '[dɪˈsaɪd]' and havepic = '0' and remark = 'R' and wordstate = 0"));
        // The voices come with the list, unpacked by first letter.
        File db = context().getDatabasePath("x").getParentFile();
        waitUntil(() -> new File(db, "o1/opportunity.mp3").exists() && new File(db, "h/happy.mp3").exists());
        boolean listed = false, voiced = false;
        for (Intent b : shadowOf(app()).getBroadcastIntents()) {
            // listed needs a DNWORDLISTRCV broadcast for B004 with wordlist 16; voiced needs a
            // DNWDVOICE broadcast for B003.
            listed |= b.getAction().endsWith("DNWORDLISTRCV") && "B004".equals(b.getStringExtra("bookid")) && b.getIntExtra("wordlist", 0) == 16;
            voiced |= b.getAction().endsWith("DNWDVOICE") && "B003".equals(b.getStringExtra("bookid"));
        }
        assertTrue(listed && voiced);

        // A book the server does not have: both sources fail and the failure is reported.
        Intent unknown = new Intent(context(), MyWordsActivity.class).putExtra("bookid", "B999");
        start(MyWordsActivity.class, unknown);
        // One service instance is built and kept, so the second onStartCommand below reaches the
        // same running service.
        DnWordListService service = Robolectric.buildService(DnWordListService.class).create().get();
        service.onStartCommand(started(DnWordListService.class), 0, 1);
        // failures() counts every such broadcast so far, so the second request must raise the
        // count from 1 to 2.
        waitUntil(() -> failures() == 1);
        assertEquals(0, words("B999"));
        // Asked for it again, the running service tries again and reports the failure again.
        start(MyWordsActivity.class, unknown);
        service.onStartCommand(started(DnWordListService.class), 0, 2);
        waitUntil(() -> failures() == 2);
    }

    /** The word-list service's failure reports so far. */
    private long failures() {
        return shadowOf(app()).getBroadcastIntents().stream()
                .filter(b -> b.getAction().endsWith("DNWORDLISTRCV") && b.getIntExtra("wordlist", 0) == 17).count();
    }

    /** Home with this current book: it fetches the list itself and starts the voice download. */
    private Intent homeStartsVoices(String book, String name) {
        CacheInfoMgr.setCurLearnBookinfo(context(), book, name);
        home();
        // Waits for the words and for some started service. started then drains the queue and
        // returns the voice service's intent, or null.
        waitUntil(() -> words(book) == 12 && shadowOf(app()).peekNextStartedService() != null);
        return started(DnWordVoiceService.class);
    }

    private boolean hasVoice(String word) {
        // Resolves the path where the app would read the word's voice, with the system data path
        // as the default, and checks that the file exists.
        String path = CacheInfoMgr.getWordVoicePath(context(), word, 0,
                CacheInfoMgr.Instance().getSystemDBPath(context(), word + ".mp3"));
        return new File(path).exists();
    }

    @Test
    public void wordVoiceService() {
        for (String[] book : new String[][]{{"B003", "高中英语", "knowledge"}, {"B001", "小学英语", "school"}}) {
            // No voice file exists before the download.
            assertFalse(hasVoice(book[2]));
            run(DnWordVoiceService.class, homeStartsVoices(book[0], book[1]));
            waitUntil(() -> hasVoice(book[2]));
            // The downloaded archive is kept as the bookid plus .zip in the system data folder.
            assertTrue(new File(CacheInfoMgr.Instance().getSystemDBFilePath(context(), book[0] + ".zip")).exists());
        }
        // Now the words' screens find the voices and ask for no download.
        start(MyWordsActivity.class, new Intent(context(), MyWordsActivity.class).putExtra("bookid", "B003"));
        // With B003's voices present, the words screen starts no voice service.
        assertNull(started(DnWordVoiceService.class));

        // A book the server has no voices for: the failed download leaves no zip behind.
        Bundle info = new Bundle();
        info.putString("bookid", "B999");
        run(DnWordVoiceService.class, new Intent(context(), DnWordVoiceService.class).putExtra("bookinfo", info));
        settle(300);
        // The failed download leaves no B999.zip.
        assertFalse(new File(CacheInfoMgr.Instance().getSystemDBFilePath(context(), "B999.zip")).exists());
    }

    private long examples() {
        return queryLong("select count(*) from ExWordTable");
    }

    @Test
    public void exampleListService() {
        for (String[] book : new String[][]{{"B003", "高中英语", "knowledge"}, {"B001", "小学英语", "school"}}) {
            run(DnWordVoiceService.class, homeStartsVoices(book[0], book[1]));
            waitUntil(() -> hasVoice(book[2]));
            // The next start of Home finds the book's words and voices, but no examples.
            long before = examples();
            home();
            run(DnWordExListService.class, started(DnWordExListService.class));
            waitUntil(() -> examples() == before + 12);
            home();
            // A third start of home finds the examples and requests no example service.
            assertNull(started(DnWordExListService.class));
        }
        assertEquals(1, queryLong("select count(*) from ExWordTable where wordname = 'knowledge' and engexample = '<strong>Knowledge</strong> is power.'"
                + " and chexample = '知识就是力量。'"));

        // A book the server does not know gives an empty list: nothing is added.
        Bundle info = new Bundle();
        info.putString("bookid", "B999");
        run(DnWordExListService.class, new Intent(context(), DnWordExListService.class).putExtra("bookinfo", info));
        settle(300);
        // 24 is 12 examples for each of the two books; the B999 run adds none.
        assertEquals(24, examples());
    }

    @Test
    public void exampleVoiceService() {
        MainActivity main = home();
        SearchWordActivity s = search(main);
        // Example voices are saved in an examplevoice folder inside the system data path.
        File dir = new File(CacheInfoMgr.Instance().getSystemDBPath(context(), "x"), "examplevoice");
        for (String word : new String[]{"apple", "ice cream"}) {
            lookUp(s, word);
            waitUntil(() -> ((TextView) s.findViewById(R.id.tv_result)).getText().toString().equals(word));
            s.findViewById(R.id.ibtn_playexvoice).performClick();
            Intent dn = started(DnWordExVoiceService.class);
            assertEquals(word, dn.getStringExtra("wordname"));
            run(DnWordExVoiceService.class, dn);
            // A file of non-zero length means data was written. "ice cream" keeps its space in the
            // file name.
            waitUntil(() -> new File(dir, word + ".mp3").length() > 0);
            // The next play finds the file and downloads nothing.
            s.findViewById(R.id.ibtn_playexvoice).performClick();
            // The second play finds the file and starts no download.
            assertNull(started(DnWordExVoiceService.class));
        }
        // A word the server has no example voice for: no file is kept.
        run(DnWordExVoiceService.class, new Intent(context(), DnWordExVoiceService.class).putExtra("wordname", "qwzx"));
        settle(300);
        // No file is kept when the server has no example voice for the word.
        assertFalse(new File(dir, "qwzx.mp3").exists());
    }
}
