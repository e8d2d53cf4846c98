/*
 * Checks the SQLite database that MyOpenHelper creates and upgrades, and the CacheInfoMgr helpers
 * that read records and pick the review words. The schema tests compare the set of user tables
 * with V3_TABLES. The upgrade test builds an older schema by hand, sets its version and lets the
 * helper bring it to 3. The parsing tests pin what each helper returns on empty, null, signed and
 * mixed input, and the last test writes ReviewTable rows across several days to check which of
 * them are due today.
 */
package com.zalvorix.liquan.engcorner;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalvorix.liquan.engcorner.sqlite.MyOpenHelper;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The local database (MyOpenHelper) and the record and review-day rules of CacheInfoMgr. */
public class StorageRulesTest extends AppTestBase {
    /**
     * The tables of the version 3 schema, compared as a sorted set so that their order does not
     * matter.
     */
    private static final String[] V3_TABLES = {"BlackUser", "BookSheet", "DelWordTable", "ExWordTable", "FansUser",
            "GameScore", "ReviewLogTable", "ReviewTable", "SchemeTable", "WordTable"};

    @Test
    public void newInstallHasVersion3Schema() {
        // A fresh helper runs its create path, which must give version 3 and exactly these tables.
        SQLiteDatabase db = new MyOpenHelper(context()).getWritableDatabase();
        assertEquals(3, db.getVersion());
        assertEquals(new TreeSet<>(Arrays.asList(V3_TABLES)), tables(db));
        db.close();
    }

    @Test
    public void upgradeFromVersions1And2KeepsRows() {
        for (int version = 1; version <= 2; version++) {
            File file = context().getDatabasePath("EngConfig.db");
            // Deleting the file makes each pass start from a new old-version database instead of
            // the one the previous pass upgraded.
            SQLiteDatabase.deleteDatabase(file);
            // openOrCreateDatabase needs the database directory to exist.
            file.getParentFile().mkdirs();
            // The schema the old version's onCreate made: the four first tables, and GameScore from version 2 on.
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
            old.execSQL("create table BookSheet(_id integer primary key autoincrement, bookname, bookid, bookface, wordnum, learnrate,booksrc)");
            old.execSQL("create table WordTable(_id integer primary key autoincrement, wordname, worddesc, bookid, engvoice, amvoice, havepic, wordstate, teststate, remark, voicesrc)");
            old.execSQL("create table SchemeTable(_id integer primary key autoincrement, learnstate, reviewstate, tagdate)");
            old.execSQL("create table ReviewTable(_id integer primary key autoincrement, wordname, worddesc, bookid, tagdate)");
            old.execSQL("insert into BookSheet(bookname, bookid) values('Book One', 'B1')");
            old.execSQL("insert into WordTable(wordname, bookid, wordstate) values('apple', 'B1', '70')");
            old.execSQL("insert into ReviewTable(wordname, bookid, tagdate) values('apple', 'B1', '20000')");
            if (version == 2) {
                old.execSQL("create table GameScore(_id integer primary key autoincrement, gameid, gametype, score)");
                old.execSQL("insert into GameScore(gameid, gametype, score) values('G1', 'LINK', '90')");
            }
            // With this version set, the helper runs its upgrade from it to 3 when it opens the
            // file.
            old.setVersion(version);
            old.close();

            // Opening through the helper upgrades the file; the rows written before must survive,
            // and the missing tables must be added.
            SQLiteDatabase db = new MyOpenHelper(context()).getWritableDatabase();
            String v = "from version " + version;
            assertEquals(v, 3, db.getVersion());
            assertEquals(v, new TreeSet<>(Arrays.asList(V3_TABLES)), tables(db));
            assertEquals(v, "Book One", one(db, "select bookname from BookSheet where bookid = 'B1'"));
            assertEquals(v, "70", one(db, "select wordstate from WordTable where wordname = 'apple'"));
            assertEquals(v, "20000", one(db, "select tagdate from ReviewTable where wordname = 'apple'"));
            // GameScore exists only from version 2, so its row is expected only then; after an
            // upgrade from version 1 the table is empty and one returns null.
            assertEquals(v, version == 2 ? "90" : null, one(db, "select score from GameScore where gameid = 'G1'"));
            db.close();
            // The tables the upgrade added take the rows the app writes into them.
            CacheInfoMgr.Instance().addCancelLearnWord(context(), "apple", "");
            db = new MyOpenHelper(context()).getReadableDatabase();
            assertEquals(v, "apple", one(db, "select wordname from DelWordTable"));
            db.close();
        }
    }

    @Test
    public void recordReading() {
        // A record is a list of key=value pairs, each ended by ';'.
        String record = "username=u1;netname=Tom;grade=3;score=120;signday=;";
        assertEquals("Tom", CacheInfoMgr.getValueByKey(record, "netname"));
        assertEquals("120", CacheInfoMgr.getValueByKey(record, "score"));
        assertEquals("", CacheInfoMgr.getValueByKey(record, "signday"));
        assertEquals("", CacheInfoMgr.getValueByKey(record, "viptag"));
        // Without a closing ';' the value is not found, so even a present key gives "".
        assertEquals("", CacheInfoMgr.getValueByKey("username=u1", "username"));
        assertEquals("", CacheInfoMgr.getValueByKey(null, "score"));
        assertEquals("", CacheInfoMgr.getValueByKey(record, ""));

        // isNumeric accepts digits only: leading zeros pass, while empty, null, a sign, a decimal
        // point or a space fail.
        assertTrue(CacheInfoMgr.isNumeric("007"));
        assertFalse(CacheInfoMgr.isNumeric(""));
        assertFalse(CacheInfoMgr.isNumeric(null));
        assertFalse(CacheInfoMgr.isNumeric("-5"));
        assertFalse(CacheInfoMgr.isNumeric("1.5"));
        assertFalse(CacheInfoMgr.isNumeric(" 1"));

        // For each input tested here, parse2Int gives 0 where isNumeric rejects the text, e.g.
        // "12a" and "-5", and gives the number otherwise, "007" giving 7.
        assertEquals(120, CacheInfoMgr.parse2Int(CacheInfoMgr.getValueByKey(record, "score")));
        assertEquals(7, CacheInfoMgr.parse2Int("007"));
        assertEquals(0, CacheInfoMgr.parse2Int(""));
        assertEquals(0, CacheInfoMgr.parse2Int(null));
        assertEquals(0, CacheInfoMgr.parse2Int("12a"));
        assertEquals(0, CacheInfoMgr.parse2Int("-5"));
    }

    @Test
    public void needReviewReadsOneSlotPerDay() {
        // NeedReview(i, state) is false only when character i of state is '1'; an index outside
        // the string, a null state or an empty state counts as still due, and index 3 of "111x" is
        // 'x', so it gives true.
        assertFalse(CacheInfoMgr.NeedReview(1, "0100"));
        assertTrue(CacheInfoMgr.NeedReview(0, "0100"));
        assertTrue(CacheInfoMgr.NeedReview(2, "0100"));
        assertFalse(CacheInfoMgr.NeedReview(3, "1111"));
        assertTrue(CacheInfoMgr.NeedReview(3, "111x"));
        assertTrue(CacheInfoMgr.NeedReview(4, "1111"));
        assertTrue(CacheInfoMgr.NeedReview(-1, "1111"));
        assertTrue(CacheInfoMgr.NeedReview(0, null));
        assertTrue(CacheInfoMgr.NeedReview(0, ""));
    }

    @Test
    public void todaysReviewWordsAreThoseOfTheReviewDays() {
        // tagdate holds this day number, so today - d is d days ago.
        long today = CacheInfoMgr.getCurDateDay();
        SQLiteDatabase db = new MyOpenHelper(context()).getWritableDatabase();
        // Due: learnt today or 1, 2, 4, 7 or 15 days ago; "w0" is also due a second time.
        int[] due = {0, 1, 2, 4, 7, 15};
        // One row per due offset, named after it; w7, for example, is tagged seven days back.
        for (int d : due) review(db, "w" + d, "B1", today - d);
        // A second w0 row, one day back, is also due: the list keeps one entry per name, but the
        // count counts rows, giving 6 and 7.
        review(db, "w0", "B1", today - 1);
        // Offsets -1, 3, 5, 8, 14 and 16 fall between or outside the review days and must not
        // appear.
        for (int d : new int[]{-1, 3, 5, 8, 14, 16}) review(db, "n" + d, "B1", today - d);
        // A row of book B2 is left out by the book filter.
        review(db, "other", "B2", today);
        // A due row whose word is then put into DelWordTable is left out of both the list and the
        // count.
        review(db, "dropped", "B1", today);
        db.close();
        CacheInfoMgr.Instance().addCancelLearnWord(context(), "dropped", "");

        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        CacheInfoMgr.Instance().getTodayTrimReviewWords(context(), "B1", list);
        Set<String> names = new TreeSet<>();
        for (HashMap<String, String> map : list) {
            names.add(map.get("wordname"));
            assertEquals("B1", map.get("bookid"));
            // Each entry carries the row's bookid and worddesc under their column names.
            assertEquals("desc of " + map.get("wordname"), map.get("worddesc"));
        }
        assertEquals(new TreeSet<>(Arrays.asList("w0", "w1", "w2", "w4", "w7", "w15")), names);
        assertEquals(6, list.size());
        assertEquals(7, CacheInfoMgr.Instance().getTodayTrimReviewWordNum(context(), "B1"));

        ArrayList<HashMap<String, String>> none = new ArrayList<>();
        // An empty book id matches no row, giving an empty list and a count of 0.
        CacheInfoMgr.Instance().getTodayTrimReviewWords(context(), "", none);
        assertTrue(none.isEmpty());
        assertEquals(0, CacheInfoMgr.Instance().getTodayTrimReviewWordNum(context(), ""));
    }

    /** A ReviewTable row as the end of a group test writes it. */
    private static void review(SQLiteDatabase db, String word, String bookid, long day) {
        ContentValues cv = new ContentValues();
        cv.put("wordname", word);
        cv.put("worddesc", "desc of " + word);
        cv.put("bookid", bookid);
        // tagdate is written as a string of the day number.
        cv.put("tagdate", "" + day);
        db.insert("ReviewTable", null, cv);
    }

    private static Set<String> tables(SQLiteDatabase db) {
        Set<String> names = new TreeSet<>();
        // Leaves out SQLite's own tables and android_metadata, so only the tables the helper made
        // are compared.
        Cursor c = db.rawQuery("select name from sqlite_master where type = 'table' and name not like 'sqlite_%'"
                + " and name != 'android_metadata'", null);
        while (c.moveToNext()) names.add(c.getString(0));
        c.close();
        return names;
    }

    private static String one(SQLiteDatabase db, String sql) {
        Cursor c = db.rawQuery(sql, null);
        // Gives the first column of the first row, or null when the query finds no row.
        String value = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return value;
    }
}
