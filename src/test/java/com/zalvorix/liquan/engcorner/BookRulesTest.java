package com.zalvorix.liquan.engcorner;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvorix.liquan.engcorner.sqlite.MyOpenHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the book jobs rest on: the catalogue's type and grade filter, the word-list records, the key-word book's count. */
public class BookRulesTest extends AppTestBase {

    /** The catalogue as Home opens it, for the given server book types and grade index; returns the books listed. */
    private String catalogue(String types, int grade) {
        context().getSharedPreferences("config_file", Context.MODE_PRIVATE).edit()
                .putString("booktype_key", types).putInt("user_grade", grade).apply();
        Activity sys = start(SysBooksActivity.class, new Intent(context(), SysBooksActivity.class));
        ListView list = sys.findViewById(R.id.lv_booklist);
        waitUntil(() -> list.getChildCount() > 0);
        StringBuilder sb = new StringBuilder();
        GridView tabs = sys.findViewById(R.id.gv_booktype);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            sb.append(((TextView) tabs.getChildAt(i).findViewById(R.id.tv_type)).getText()).append(' ');
        }
        sb.append('|');
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            sb.append(' ').append(((BookTableAdapter.BookHolder) list.getAdapter().getView(i, null, list).getTag()).mstr_bookid);
        }
        return sb.toString();
    }

    @Test
    public void bookTypeAndGradeFilter() {
        // Tabs: hot first, then the server's types in the app's own order; the hot tab keeps the user's grade.
        assertEquals("热门 小学 高中 | B003", catalogue("高中,小学", 9)); // 高一
        assertEquals("热门 | B002", catalogue("", 7)); // 初二
        assertEquals("热门 小学 初中 高中 大学 | B004", catalogue("小学,初中,高中,大学", 12)); // 大学
        // No grade, or one outside the list: every book is hot.
        assertEquals("热门 | B001 B002 B003 B004", catalogue("", -1));
        assertEquals("热门 | B001 B002 B003 B004", catalogue("", 40));
    }

    @Test
    public void wordListRecords() throws Exception {
        DnWordListService service = Robolectric.buildService(DnWordListService.class).create().get();
        Method insert = DnWordListService.class.getDeclaredMethod("insertWordList", String.class);
        insert.setAccessible(true);
        // Records end in <br>; a field missing from a record is stored empty; text after the last <br> is no record.
        insert.invoke(service, "wordname=ox;worddesc=n. 牛=公牛;bookid=Q1;engvoice=[ɒks];amvoice=[ɑks];havepic=1;remark=S;<br>"
                + "wordname=owl;bookid=Q1;worddesc=n. 猫头鹰;<br>wordname=oak;worddesc=n. 橡树;bookid=Q1;");
        assertEquals(2, queryLong("select count(*) from WordTable where bookid = 'Q1'"));
        assertEquals(1, queryLong("select count(*) from WordTable where wordname = 'ox' and worddesc = 'n. 牛=公牛' and engvoice = '[ɒks]'"
                + " and amvoice = '[ɑks]' and havepic = '1' and remark = 'S' and wordstate = 0 and voicesrc = 0"));
        assertEquals(1, queryLong("select count(*) from WordTable where wordname = 'owl' and worddesc = 'n. 猫头鹰' and engvoice = ''"
                + " and remark = ''"));
        // The book is named by its first record; records without a book id report a failed list.
        insert.invoke(service, "wordname=elk;worddesc=n. 麋鹿;<br>");
        Application app = RuntimeEnvironment.getApplication();
        int ok = 0, failed = 0;
        for (Intent b : shadowOf(app).getBroadcastIntents()) {
            if (!b.getAction().endsWith("DNWORDLISTRCV")) continue;
            if ("Q1".equals(b.getStringExtra("bookid")) && b.getIntExtra("wordlist", 0) == 16) ok++;
            if ("".equals(b.getStringExtra("bookid")) && b.getIntExtra("wordlist", 0) == 17) failed++;
        }
        assertEquals(1, ok);
        assertEquals(1, failed);
        // The key/value reading the records rest on.
        assertEquals("n. 猫头鹰", CacheInfoMgr.getValueByKey("wordname=owl;worddesc=n. 猫头鹰;", "worddesc"));
        assertEquals("", CacheInfoMgr.getValueByKey("wordname=owl;worddesc=n. 猫头鹰", "worddesc"));
        assertEquals("", CacheInfoMgr.getValueByKey("wordname=owl;", "remark"));
    }

    private String shelfRow(String bookid) {
        Activity shelf = start(MyBooksActivity.class, new Intent(context(), MyBooksActivity.class));
        ListView rows = shelf.findViewById(R.id.lv_booklist);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (bookid.equals(((BookTableAdapter.BookHolder) rows.getChildAt(i).getTag()).mstr_bookid)) {
                return screenText(rows.getChildAt(i));
            }
        }
        return "";
    }

    private HashMap<String, String> word(String name, String desc) {
        HashMap<String, String> w = new HashMap<>();
        w.put("wordname", name);
        w.put("worddesc", desc);
        return w;
    }

    @Test
    public void keyWordBookCount() {
        CacheInfoMgr mgr = CacheInfoMgr.Instance();
        // Opening the shelf twice makes one key-word book.
        shelfRow("SYSBOOK_DIY");
        assertEquals("我的生词本\n单词数：0\n来源：个人学习中重点标记的单词\n", shelfRow("SYSBOOK_DIY"));
        assertEquals(1, queryLong("select count(*) from BookSheet where bookid = 'SYSBOOK_DIY'"));
        // The same word twice counts once; a word of another book does not count.
        SQLiteDatabase db = new MyOpenHelper(context()).getWritableDatabase();
        db.execSQL("insert into WordTable(wordname, worddesc, bookid, wordstate) values('apple', 'n. 苹果', 'B001', 0)");
        db.close();
        mgr.addWordtoDIYBook(context(), "SYSBOOK_DIY", word("apple", "n. 苹果"));
        mgr.addWordtoDIYBook(context(), "SYSBOOK_DIY", word("apple", "苹果"));
        mgr.addWordtoDIYBook(context(), "SYSBOOK_DIY", word("pear", "n. 梨"));
        mgr.addWordtoDIYBook(context(), "SYSBOOK_DIY", word("", "空"));
        mgr.updateWordNumofBook(context(), "SYSBOOK_DIY");
        assertEquals(2, mgr.getWordNumofBook(context(), "SYSBOOK_DIY"));
        assertTrue(shelfRow("SYSBOOK_DIY").contains("单词数：2"));
        // Taking a word out leaves the other book's word alone.
        mgr.delWordfromDIYBook(context(), "SYSBOOK_DIY", "apple");
        mgr.updateWordNumofBook(context(), "SYSBOOK_DIY");
        assertTrue(shelfRow("SYSBOOK_DIY").contains("单词数：1"));
        assertEquals(1, queryLong("select count(*) from WordTable where bookid = 'B001' and wordname = 'apple'"));
    }
}
