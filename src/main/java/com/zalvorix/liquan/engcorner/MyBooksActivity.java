/*
 * Shows the user's own word books in a list and lets them pick, inspect or remove one. onCreate
 * builds the views first and then fills the list from the BookSheet table, because load_Content
 * needs the list and adapter that initUI creates. Tapping a row opens an action sheet whose
 * choices lead to procSetCurLearnBook, procShowLearnTable or tryDelMyBook. Choosing a new current
 * book saves it through CacheInfoMgr, sends the SETCURBOOK broadcast and starts background
 * services for any word list, audio or extra meanings still missing on the device. Each database
 * helper opens its own connection and closes it before returning.
 */
package com.zalvorix.liquan.engcorner;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.zalvorix.liquan.engcorner.DialogUtil.CommomDialog;
import com.zalvorix.liquan.engcorner.sqlite.MyOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class MyBooksActivity extends AppCompatActivity implements View.OnClickListener {

    private ListView lv_booklist;
    private BookTableAdapter lvbookAdapter;
    /**
     * Backing list handed to the adapter by reference, so clearing or adding to it and then
     * calling notifyDataSetChanged is how the list view is refreshed.
     */
    private ArrayList<HashMap<String, String>> marr_BookList;
    private ImageButton ibtn_back;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mybooks);

        initUI();
        load_Content();

        // Runs after the list has been loaded, so the list on screen is built from whatever
        // BookSheet held before this call.
        CacheInfoMgr.Instance().tryAddSysDIYBooktoDB(this, getResources().getString(R.string.ownbook_name_txt), "SYSBOOK_DIY");
    }

    /**
     * Rebuilds the whole list from scratch: every BookSheet row becomes one map, and a fixed
     * add-book entry is appended at the end. It returns early if initUI has not yet created the
     * list.
     */
    private void load_Content() {
        if(marr_BookList == null)
            return;

        MyOpenHelper myOpenHelper = new MyOpenHelper(this);
        SQLiteDatabase db = myOpenHelper.getReadableDatabase();
        if(db != null){
            Cursor cursor = null;
            cursor = db.query("BookSheet",null,null,null,null,null,null);
            if(cursor != null){
                // The list is cleared only once the query has returned, so if the database cannot
                // be opened the old rows stay and another add-book entry is appended after them.
                marr_BookList.clear();

                String _curid = CacheInfoMgr.getCurLearnBookid(this);

                for(boolean isrec = cursor.moveToFirst(); isrec; isrec = cursor.moveToNext()){
                    String bn = cursor.getString(cursor.getColumnIndex("bookname"));
                    String bookid = cursor.getString(cursor.getColumnIndex("bookid"));
                    String bf = cursor.getString(cursor.getColumnIndex("bookface"));
                    String wn = cursor.getString(cursor.getColumnIndex("wordnum"));
                    // The progress is read through the same open connection, before db.close
                    // below.
                    String lernrate = getBookLearnRate(db,bookid,wn);

                    HashMap<String,String> map = new HashMap<String, String>();
                    map.put("bookname",bn);
                    map.put("booktype","none");
                    map.put("bookface",bf);
                    map.put("bookid", bookid);
                    map.put("wordnum", wn);
                    // The personal book shows where its words come from in place of a progress
                    // figure.
                    if(bookid.equals("SYSBOOK_DIY")){
                        map.put("bookfrom","来源：个人学习中重点标记的单词");
                    }else {
                        map.put("bookfrom","进度："+lernrate+"%");
                    }
                    // The book currently being learned is inserted at index 0, so it is always
                    // shown first; every other book keeps its query order.
                    if(bookid.equals(_curid)){
                        marr_BookList.add(0, map);
                    }else{
                        marr_BookList.add(map);
                    }
                }
                cursor.close();
            }
            db.close();
        }

        // This entry has the type ADDBOOK, which the click handler checks to open the system book
        // list in place of an action sheet.
        HashMap<String,String> map = new HashMap<String, String>();
        map.put("bookname","添加单词书");
        map.put("booktype","ADDBOOK");
        map.put("bookface","none");
        map.put("bookid", "none");
        map.put("wordnum", "...");
        map.put("bookfrom","去系统单词库选择单词书");
        marr_BookList.add(map);
        lvbookAdapter.notifyDataSetChanged();
    }

    /**
     * Returns progress as a whole-number string from 0 to 100. It sums wordstate over the book's
     * words in WordTable and divides the sum by the word count from BookSheet. If the word count
     * is not numeric or is zero or less, it returns "0".
     */
    private String getBookLearnRate(SQLiteDatabase db,String bookid,String strWn){
        String lernrate = "0";
        if(db == null)
            return lernrate;

        if(CacheInfoMgr.isNumeric(strWn.trim())){
            int wnTmp = CacheInfoMgr.parse2Int(strWn.trim());
            if(wnTmp <= 0)
                return lernrate;

            int totalstate = 0;
            try {
                String sql = "select sum(wordstate) as c from WordTable where bookid = ?";
                Cursor cursor_a = db.rawQuery(sql, new String[]{bookid});
                if(cursor_a != null){
                    if(cursor_a.moveToFirst()){
                        // The sum is cast down to int, so a very large total would wrap around.
                        totalstate = (int)(cursor_a.getLong(cursor_a.getColumnIndex("c")));
                    }
                    cursor_a.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The float division is truncated toward zero and then capped at 100. For example, a
            // wordstate sum of 250 over 100 words gives 2.5 and so shows 2, while a sum of 12000
            // over 100 words gives 120 and shows 100.
            int tmp = (int)((float)totalstate/wnTmp);
            lernrate = ""+(tmp > 100 ? 100 : tmp);
        }
        return lernrate;
    }

    private void initUI() {
        ibtn_back = (ImageButton) findViewById(R.id.ibtn_back);
        lv_booklist = (ListView) findViewById(R.id.lv_booklist);

        ibtn_back.setOnClickListener(this);

        // The list and the adapter have to exist before load_Content runs, since it returns at
        // once while the list is null.
        marr_BookList = new ArrayList<HashMap<String,String>>();
        lvbookAdapter = new BookTableAdapter(this,marr_BookList);
        lv_booklist.setAdapter(lvbookAdapter);

        lv_booklist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(view!= null){
                    // The row's tag is cast to a BookHolder, which carries the type, id and name
                    // used to choose what happens next.
                    final BookTableAdapter.BookHolder holder = (BookTableAdapter.BookHolder)(view.getTag());

                    // The add-book row opens the system book list and closes this screen, so the
                    // user comes back to a new instance with a freshly loaded list.
                    if (holder.mstr_booktype != null && holder.mstr_booktype.equals("ADDBOOK")) {
                        Intent intent = new Intent(MyBooksActivity.this, SysBooksActivity.class);
                        startActivity(intent);
                        finish();
                    }else if(holder.mstr_bookid.equals("SYSBOOK_DIY")){
                        long wnNumTotal = CacheInfoMgr.Instance().getWordNumofBook(MyBooksActivity.this,holder.mstr_bookid);
                        // With no words yet, learning the personal book makes no sense, so a
                        // dialog offers to go to the system books instead. Declining only leaves
                        // the dialog to close on its own.
                        if(wnNumTotal <= 0){
                            //弹框提示
                            new CommomDialog(MyBooksActivity.this, R.style.dialog, "目前尚无重点词汇，是否添加系统单词书学习？", new CommomDialog.OnCloseListener() {
                                @Override
                                public void onClick(Dialog dialog, boolean confirm) {
                                    if (confirm) {
                                        dialog.dismiss();
                                        Intent intent = new Intent(MyBooksActivity.this, SysBooksActivity.class);
                                        startActivity(intent);
                                        finish();
                                    }
                                }
                            }).setNegativeButton("取消").setPositiveButton("添加单词书").setTitle("温馨提示").show();
                            return;
                        }

                        AlertView mAlertView = new AlertView.Builder()
                                .setContext(MyBooksActivity.this)
                                .setStyle(AlertView.Style.ActionSheet)
                                .setTitle(null)
                                .setMessage(holder.mstr_bookname)
                                .setCancelText("取消")
                                .setDestructive("学习这本书","查看学习详情")
                                .setOthers(null)
                                .setOnItemClickListener(new OnItemClickListener() {
                                    @Override
                                    public void onItemClick(Object o, int position) {
                                        // Positions follow the order of the labels passed to
                                        // setDestructive: 0 sets the book as current and 1 opens
                                        // its details. Any other position, such as cancel, does
                                        // nothing.
                                        switch (position) {
                                            case 0:
                                                procSetCurLearnBook(holder.mstr_bookid, holder.mstr_bookname);
                                                break;
                                            case 1:
                                                procShowLearnTable(holder.mstr_bookid);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }).build();
                        mAlertView.show();
                    }else{
                        AlertView mAlertView = new AlertView.Builder()
                                .setContext(MyBooksActivity.this)
                                .setStyle(AlertView.Style.ActionSheet)
                                .setTitle(null)
                                .setMessage(holder.mstr_bookname)
                                .setCancelText("取消")
                                .setDestructive("学习这本书","查看学习详情","从书架中移除")
                                .setOthers(null)
                                .setOnItemClickListener(new OnItemClickListener() {
                                    @Override
                                    public void onItemClick(Object o, int position) {
                                        // Same mapping as for the personal book, with position 2
                                        // added for removing the book from the shelf.
                                        switch (position) {
                                            case 0:
                                                procSetCurLearnBook(holder.mstr_bookid, holder.mstr_bookname);
                                                break;
                                            case 1:
                                                procShowLearnTable(holder.mstr_bookid);
                                                break;
                                            case 2:
                                                tryDelMyBook(holder.mstr_bookid);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }).build();
                        mAlertView.show();
                    }
                }
            }
        });
    }

    /**
     * Opens the word list for one book, filtered to the WORD_VERY_KNOWN state.
     */
    private void procShowLearnTable(String bookId) {
        Intent intent = new Intent(MyBooksActivity.this,MyWordsActivity.class);
        intent.putExtra("wordstate",CacheInfoMgr.WORD_VERY_KNOWN);
        intent.putExtra("bookid",bookId);
        startActivity(intent);
    }

    /**
     * Removing the book now being learned needs a confirmation, and then also clears the saved
     * current book and current word and broadcasts an empty bookid so that listeners drop it. Any
     * other book is deleted straight away. Either way the list is reloaded afterwards. A null or
     * empty id does nothing.
     */
    private void tryDelMyBook(final String strbookid) {
        if(strbookid != null && strbookid.length() > 0){
            String strcurbookid = CacheInfoMgr.getCurLearnBookid(this);
            if(strcurbookid.equals(strbookid)){
                new CommomDialog(MyBooksActivity.this, R.style.dialog, "确定移除当前正在学习的书吗？", new CommomDialog.OnCloseListener() {
                    @Override
                    public void onClick(Dialog dialog, boolean confirm) {
                        if (confirm) {
                            doDelMyBook(strbookid);
                            CacheInfoMgr.setCurLearnBookinfo(MyBooksActivity.this,"","");
                            CacheInfoMgr.setCurLearnWord(MyBooksActivity.this,"");

                            Intent intent = new Intent("com.zalvorix.liquan.engcorner.SETCURBOOK");
                            if(intent != null){
                                intent.putExtra("bookid","");
                                sendBroadcast(intent);
                            }

                            // The list is reloaded after the saved current id has been cleared, so
                            // no row is moved to the top.
                            load_Content();
                            dialog.dismiss();
                        }
                    }
                }).setNegativeButton("不移除了").setPositiveButton("继续移除").setTitle("温馨提示").show();
            }else{
                doDelMyBook(strbookid);
                load_Content();
            }
        }
    }

    /**
     * Deletes the book row and its words in one go.
     */
    private void doDelMyBook(String strbookid){
        // The book row is deleted first and then its words, each as a separate delete, and both
        // use the same bookid. Any exception is only printed, so the caller reloads the list no
        // matter what.
        if(strbookid != null && strbookid.length() > 0) {
            MyOpenHelper myOpenHelper = new MyOpenHelper(this);
            try {
                SQLiteDatabase db = myOpenHelper.getReadableDatabase();
                if (db != null) {
                    db.delete("BookSheet", "bookid = ? ", new String[]{strbookid});
                    db.delete("WordTable", "bookid = ? ", new String[]{strbookid});
                    db.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Picking the book that is already current returns without doing anything and keeps the screen
     * open. Otherwise it stores the new id and name, clears the current word and sets the learn
     * state to LEARN_STATE_OVER, so learning starts fresh on the new book. It then broadcasts the
     * new id, starts any downloads that are needed and closes the screen.
     */
    private void procSetCurLearnBook(String strbookid, String strbookname) {
        String strcurbook_old = CacheInfoMgr.getCurLearnBookid(MyBooksActivity.this);
        if(strbookid.equals(strcurbook_old))
            return;

        CacheInfoMgr.setCurLearnBookinfo(MyBooksActivity.this,strbookid,strbookname);
        CacheInfoMgr.setCurLearnWord(MyBooksActivity.this,"");
        CacheInfoMgr.setCurLearnState(MyBooksActivity.this,CacheInfoMgr.LEARN_STATE_OVER);

        Intent intent = new Intent("com.zalvorix.liquan.engcorner.SETCURBOOK");
        if(intent != null){
            intent.putExtra("bookid",strbookid);
            sendBroadcast(intent);
        }

        TryGetVoiceInfo(strbookid);
        finish();
    }

    /**
     * Decides which background work the chosen book still needs. With no words stored yet, only
     * the word-list download starts and the method returns, so the audio and extra-meaning checks
     * wait for a later selection. With words present, missing audio is unzipped from a local zip
     * if one exists and downloaded otherwise, and then extra meanings are downloaded if none are
     * stored for the book's words.
     */
    private void TryGetVoiceInfo(String strbookid) {
        int realWordNum = getRealWordNum(strbookid);
        if(realWordNum <= 0){
            // 本地尚无单词列表，后台下载
            Bundle bundle = new Bundle();
            bundle.putString("bookid", strbookid);
            Intent intent = new Intent(this, DnWordListService.class);
            intent.putExtra("bookinfo", bundle);
            startService(intent);
            return;
        }

        if(!bookHaveWordVoice(strbookid)) {
            if(bookHaveVoiceZip(strbookid))
            {
                //判断并尝试解压zip压缩包
                CacheInfoMgr.upZipFile(CacheInfoMgr.Instance().getSystemDBFilePath(this,strbookid + ".zip"),
                        CacheInfoMgr.Instance().getSystemDBPath(this,strbookid + ".zip"));
            }
            else {
                startDnVoiceZip(strbookid);
            }
        }

        int wnExNum = getRealWordExNum(strbookid);
        if(wnExNum <=0)
            startDnWordExList(strbookid);
    }

    /**
     * Counts the ExWordTable rows whose wordname matches a word in this book, and returns 0 if the
     * query fails.
     */
    private int getRealWordExNum(String strbookid) {
        int retnum = 0;
        MyOpenHelper myOpenHelper = new MyOpenHelper(this);
        try {
            SQLiteDatabase db = myOpenHelper.getReadableDatabase();
            if(db != null){
                // The subquery matches on word names rather than on bookid, so extra meanings
                // already stored for the same word from another book count too.
                String strsql = "select count(*) as c from ExWordTable where wordname in ( " +
                        "select wordname from WordTable where bookid = ? )";
                Cursor cursor = null;
                cursor = db.rawQuery(strsql,new String[]{strbookid});
                if(cursor != null){
                    if(cursor.moveToFirst())
                    {
                        retnum = (int)(cursor.getLong(cursor.getColumnIndex("c")));
                    }
                    cursor.close();
                }
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retnum;
    }

    /**
     * Counts this book's rows in WordTable. Any failure gives 0, which makes TryGetVoiceInfo start
     * a word-list download.
     */
    private int getRealWordNum(String strbookid) {
        int retnum = 0;
        MyOpenHelper myOpenHelper = new MyOpenHelper(this);
        try {
            SQLiteDatabase db = myOpenHelper.getReadableDatabase();
            if(db != null){
                String strsql = "select count(*) as c from WordTable where bookid = ?";
                Cursor cursor = null;
                cursor = db.rawQuery(strsql,new String[]{strbookid});
                if(cursor != null){
                    if(cursor.moveToFirst())
                    {
                        retnum = (int)(cursor.getLong(cursor.getColumnIndex("c")));
                    }
                    cursor.close();
                }
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retnum;
    }

    /**
     * Up to ten rows are fetched, but only the first word's audio file is checked. If that one
     * file exists, the whole book is treated as having audio.
     */
    private boolean bookHaveWordVoice(String strbookid) {
        // An empty or null id counts as having audio, so no unzip or download is started for it.
        if(strbookid == null || strbookid.length() <= 0){
            return true;
        }
        //检查是否有少量的单词存在单词音频，如果存在，则认为整个单词书的音频都已经存在
        MyOpenHelper myOpenHelper = new MyOpenHelper(this);
        String strquery = "select * from WordTable where bookid = ? limit 10 offset 0;";
        boolean bHave = false;
        try {
            SQLiteDatabase db = myOpenHelper.getReadableDatabase();
            if(db != null){
                Cursor cursor = db.rawQuery(strquery,new String[]{strbookid});
                if(cursor != null){
                    if(cursor.moveToFirst()){
                        String strWordName = cursor.getString(cursor.getColumnIndex("wordname"));
                        String strLocalVoiceFilePath = CacheInfoMgr.getWordVoicePath(this,strWordName,0,
                                CacheInfoMgr.Instance().getSystemDBPath(this,strWordName + ".mp3"));
                        File file = new File(strLocalVoiceFilePath);
                        if(file.exists())
                            bHave = true;
                    }
                    cursor.close();
                }
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bHave;
    }

    /**
     * Reports whether the book's zip file exists at the path CacheInfoMgr gives for the book id
     * plus .zip. A null or empty id also returns true.
     */
    private boolean bookHaveVoiceZip(String strbookid) {
        if(strbookid == null || strbookid.length() <= 0){
            return true;
        }
        String systemDBFilePath = CacheInfoMgr.Instance().getSystemDBFilePath(this,strbookid + ".zip");
        File file = new File(systemDBFilePath);
        if(file.exists())
            return true;
        return false;
    }

    /**
     * Each download service gets the book id inside a Bundle stored under the extra "bookinfo".
     */
    private void startDnVoiceZip(String strbookid) {
        //启动服务，后台下载zip音频
        Bundle bundle = new Bundle();
        bundle.putString("bookid", strbookid);
        Intent intent = new Intent(this, DnWordVoiceService.class);
        intent.putExtra("bookinfo", bundle);
        startService(intent);
    }

    private void startDnWordExList(String strbookid) {
        //启动服务，后台下载附加词义
        Bundle bundle = new Bundle();
        bundle.putString("bookid", strbookid);
        Intent intent = new Intent(this, DnWordExListService.class);
        intent.putExtra("bookinfo", bundle);
        startService(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Only the back button is registered with this listener, and it just closes the screen.
        switch (v.getId()) {
            case R.id.ibtn_back:
                finish();
                break;
            default:
                break;
        }
    }
}
