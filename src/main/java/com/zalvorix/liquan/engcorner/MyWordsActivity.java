/*
 * Shows the words of one book that fall in a chosen learning-state band, in a RecyclerView, with
 * four filter buttons and a back button. onCreate reads the "wordstate" and "bookid" extras and
 * calls TryLoadContent. TryLoadContent counts the book's rows in WordTable. If there are none, it
 * starts DnWordListService and leaves the filter buttons inactive. Otherwise it loads the list and
 * checks for voice files, either unzipping an existing archive or starting DnWordVoiceService.
 * loadContent refills the list shared with the adapter from the query that createSQLWhere builds
 * for mi_dataType, flags words that also belong to the SYSBOOK_DIY book, and updates the button
 * colours and the count label.
 */
package com.zalvorix.liquan.engcorner;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalvorix.liquan.engcorner.sqlite.MyOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class MyWordsActivity extends AppCompatActivity implements View.OnClickListener {

    private Button btn_yixue;
    private Button btn_zhangwo;
    private Button btn_mosheng;
    private Button btn_weixue;

    /**
     * Created before initUI so that setMplayer hands the adapter a live player; onDestroy stops,
     * releases and nulls it.
     */
    private MediaPlayer mplayer;
    private RecyclerView lv_mywordlist;
    /**
     * The same list object is given to WordTableAdapter in initUI; loadContent clears and refills
     * it in place, then calls notifyDataSetChanged.
     */
    private ArrayList<HashMap<String, String>>  msgListData;
    private WordTableAdapter wordTableAdapter;

    private TextView tv_infoshow;

    private ImageButton ibtn_back;

    /**
     * Holds one of the CacheInfoMgr word-state constants and decides both the wordstate range that
     * createSQLWhere queries and the button that initBtnUI highlights.
     */
    private int mi_dataType;//0:未学 100:掌握

    /**
     * Becomes true only when TryLoadContent finds at least one row for the book; while it is
     * false, the four filter buttons are ignored.
     */
    private boolean mb_havewordtable;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mywords);

        initMediaPlayer();
        initUI();

        mb_havewordtable = false;

        // Used when there is no launching intent; getIntExtra falls back to the same constant when
        // the "wordstate" extra is absent.
        mi_dataType = CacheInfoMgr.WORD_VERY_KNOWN;

        Intent  curIntent = getIntent();
        if (curIntent != null)
        {
            mi_dataType = curIntent.getIntExtra("wordstate", CacheInfoMgr.WORD_VERY_KNOWN);

            String bookId = curIntent.getStringExtra("bookid");
            TryLoadContent(bookId);
        }
    }

    /**
     * Checks mi_dataType against each of the four constants in turn, giving the matching button
     * the green colour and the rest the dark one. Returns the matching button's text for the count
     * label, or an empty string when mi_dataType matches none of them.
     */
    private String initBtnUI()
    {
        String btnCapStr = "";

        if (mi_dataType == CacheInfoMgr.WORD_ONLY_KNOWN) {
            btn_mosheng.setBackgroundColor(getResources().getColor(R.color.colorGreenLight));
            btnCapStr = btn_mosheng.getText().toString();
        }
        else {
            btn_mosheng.setBackgroundColor(getResources().getColor(R.color.colorDarkLight));
        }

        if (mi_dataType == CacheInfoMgr.WORD_HAVE_KNOWN) {
            btn_yixue.setBackgroundColor(getResources().getColor(R.color.colorGreenLight));
            btnCapStr = btn_yixue.getText().toString();
        }
        else {
            btn_yixue.setBackgroundColor(getResources().getColor(R.color.colorDarkLight));
        }

        if (mi_dataType == CacheInfoMgr.WORD_NOT_KNOWN) {
            btn_weixue.setBackgroundColor(getResources().getColor(R.color.colorGreenLight));
            btnCapStr = btn_weixue.getText().toString();
        }
        else {
            btn_weixue.setBackgroundColor(getResources().getColor(R.color.colorDarkLight));
        }

        if (mi_dataType == CacheInfoMgr.WORD_VERY_KNOWN) {
            btn_zhangwo.setBackgroundColor(getResources().getColor(R.color.colorGreenLight));
            btnCapStr = btn_zhangwo.getText().toString();
        }
        else {
            btn_zhangwo.setBackgroundColor(getResources().getColor(R.color.colorDarkLight));
        }

        return btnCapStr;
    }

    /**
     * Rebuilds the list for the current filter, one String map per WordTable row. For example,
     * with WORD_HAVE_KNOWN selected and 35 matching rows, the list ends with 35 maps, each
     * carrying showtag "0". The button colours and the label are updated even when the query
     * throws.
     */
    private void loadContent()
    {
        // Guards against a call before initUI has created the list.
        if (msgListData == null) return;

        int id = 0;

        Set<String> diyWordSet = new HashSet<>();
        // Collects the words of the SYSBOOK_DIY book so that matching rows can be flagged below.
        CacheInfoMgr.Instance().loadWordfromBook(this, "SYSBOOK_DIY", diyWordSet);

        MyOpenHelper myOpenHelper = new MyOpenHelper(this);
        String sql = createSQLWhere();
        try {
            SQLiteDatabase db = myOpenHelper.getReadableDatabase();
            if (db != null) {

                // The bookid is read again from the launching intent and bound to the single ? in
                // the SQL.
                Cursor cursor = db.rawQuery(sql, new String[]{getIntent().getStringExtra("bookid")});
                if (cursor != null) {

                    // The list is cleared only once a cursor exists, so a failure to open the
                    // database or run the query leaves the previous rows in place.
                    msgListData.clear();

                    for (boolean ret = cursor.moveToFirst(); ret ; ret = cursor.moveToNext())
                    {
                        String wordname = cursor.getString(cursor.getColumnIndex("wordname"));
                        String worddesc = cursor.getString(cursor.getColumnIndex("worddesc"));
                        String bookid = cursor.getString(cursor.getColumnIndex("bookid"));
                        String engvoice = cursor.getString(cursor.getColumnIndex("engvoice"));
                        String amvoice = cursor.getString(cursor.getColumnIndex("amvoice"));
                        String havepic = cursor.getString(cursor.getColumnIndex("havepic"));
                        // wordstate and voicesrc are read as integers and prefixed with "" so that
                        // they become decimal strings, matching the map's String values.
                        String wordstate = ""+cursor.getLong(cursor.getColumnIndex("wordstate"));
                        String remark = cursor.getString(cursor.getColumnIndex("remark"));
                        String voicesrc = ""+cursor.getLong(cursor.getColumnIndex("voicesrc"));

                        HashMap<String,String> row = new HashMap<>();
                        row.put("wordname", wordname);
                        row.put("worddesc", worddesc);
                        row.put("bookid", bookid);
                        row.put("engvoice", engvoice);
                        row.put("amvoice", amvoice);
                        row.put("havepic", havepic);
                        row.put("wordstate", wordstate);
                        row.put("remark", remark);
                        row.put("voicesrc",voicesrc);

                        row.put("showtag", "0");

                        // Linear scan of the DIY set. A match adds diyornot = "Y"; rows with no
                        // match get no diyornot key at all.
                        for (String diyWord : diyWordSet) {
                            if (diyWord.equals(wordname)) {
                                row.put("diyornot", "Y");
                                break;
                            }
                        }

                        msgListData.add(row);

                        // Counts loaded rows for the label; it stays 0 when the query fails or
                        // matches nothing.
                        ++id;
                    }

                    cursor.close();
                }

                // The maps already hold plain strings, so the database can be closed before the
                // adapter is told to redraw.
                db.close();

                wordTableAdapter.notifyDataSetChanged();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        String btnCapStr = initBtnUI();
        // Combines the highlighted button's caption with the row count inside full-width
        // parentheses; 12 rows give the caption followed by 数量：12.
        tv_infoshow.setText("（"+btnCapStr+"数量："+id+"）");
    }

    // The bookid pattern is bound as the single query argument
    private String createSQLWhere()
    {
        StringBuilder  strBuilder = new StringBuilder();

        // Maps each state to a wordstate range. WORD_VERY_KNOWN takes values >= WORD_VERY_KNOWN.
        // WORD_HAVE_KNOWN takes values from WORD_HAVE_KNOWN up to, but not including,
        // WORD_VERY_KNOWN. WORD_ONLY_KNOWN takes values strictly between WORD_NOT_KNOWN and
        // WORD_HAVE_KNOWN. Each query matches the exact bookid and returns at most 2000 rows.
        if (mi_dataType == CacheInfoMgr.WORD_VERY_KNOWN) {
            strBuilder.append("select * from WordTable where wordstate >= ").append(CacheInfoMgr.WORD_VERY_KNOWN);
            strBuilder.append(" and bookid = ?");
            strBuilder.append(" limit 2000 offset 0;");
        }
        else if (mi_dataType == CacheInfoMgr.WORD_HAVE_KNOWN) {
            strBuilder.append("select * from WordTable where wordstate >= ").append(CacheInfoMgr.WORD_HAVE_KNOWN)
                    .append(" and wordstate < ").append(CacheInfoMgr.WORD_VERY_KNOWN);
            strBuilder.append(" and bookid = ?");
            strBuilder.append(" limit 2000 offset 0;");
        }
        else if (mi_dataType == CacheInfoMgr.WORD_ONLY_KNOWN) {
            strBuilder.append("select * from WordTable where wordstate > ").append(CacheInfoMgr.WORD_NOT_KNOWN)
                    .append(" and wordstate < ").append(CacheInfoMgr.WORD_HAVE_KNOWN);
            strBuilder.append(" and bookid = ?");
            strBuilder.append(" limit 2000 offset 0;");
        }
        else {
            strBuilder.append("select * from WordTable where wordstate <= ").append(CacheInfoMgr.WORD_NOT_KNOWN);
            strBuilder.append(" and bookid = ?");
            strBuilder.append(" limit 2000 offset 0;");
        }

        String sql = strBuilder.toString();

        return sql;
    }

    /**
     * Binds the views, routes all five clicks to onClick, and builds the adapter over msgListData.
     * It reads mplayer, so initMediaPlayer must run first.
     */
    private void initUI()
    {
        ibtn_back = (ImageButton) findViewById(R.id.ibtn_back);
        tv_infoshow = (TextView) findViewById(R.id.tv_infoshow);

        btn_yixue = (Button) findViewById(R.id.btn_yixue);
        btn_zhangwo = (Button) findViewById(R.id.btn_zhangwo);
        btn_mosheng = (Button) findViewById(R.id.btn_mosheng);
        btn_weixue = (Button) findViewById(R.id.btn_weixue);

        lv_mywordlist = (RecyclerView) findViewById(R.id.tv_mywordlist);

        ibtn_back.setOnClickListener(this);

        btn_yixue.setOnClickListener(this);
        btn_zhangwo.setOnClickListener(this);
        btn_mosheng.setOnClickListener(this);
        btn_weixue.setOnClickListener(this);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        lv_mywordlist.setLayoutManager(layoutManager);

        msgListData = new ArrayList<>();
        wordTableAdapter = new WordTableAdapter(this, msgListData);
        wordTableAdapter.setMplayer(mplayer);
        wordTableAdapter.setDataState(17);

        lv_mywordlist.setAdapter(wordTableAdapter);
    }

    @Override
    protected void onDestroy() {

        // Frees the player shared with the adapter; after this, mplayer is null.
        releaseMediaPlayer();
        super.onDestroy();
    }

    @Override
    public void onClick(View v)
    {
        // Each filter button sets mi_dataType and reloads, but only once mb_havewordtable is true;
        // until then a tap has no effect.
        switch (v.getId()) {

            case R.id.btn_mosheng :
            {
                if (mb_havewordtable) {
                    mi_dataType = CacheInfoMgr.WORD_ONLY_KNOWN;
                    loadContent();
                }
            }
                break;
            case R.id.btn_weixue :
            {
                if (mb_havewordtable) {
                    mi_dataType = CacheInfoMgr.WORD_NOT_KNOWN;
                    loadContent();
                }
            }
                break;
            case R.id.btn_yixue :
            {
                if (mb_havewordtable) {
                    mi_dataType = CacheInfoMgr.WORD_HAVE_KNOWN;
                    loadContent();
                }
            }
                break;
            case R.id.btn_zhangwo :
            {
                if (mb_havewordtable) {
                    mi_dataType = CacheInfoMgr.WORD_VERY_KNOWN;
                    loadContent();
                }
            }
                break;
            case R.id.ibtn_back :
            {
                finish();
            }
                break;
        }
    }

    /**
     * Chooses between fetching the book and showing it. A count of zero or less, which includes a
     * failed count, starts DnWordListService with the bookid wrapped in a "bookinfo" bundle.
     * Otherwise the list is shown at once. Then, if the sampled voice file is missing, an existing
     * <bookId>.zip is unzipped; if that zip is also absent, the voice download is started.
     */
    private void TryLoadContent(String bookId)
    {
        int iRealWordNum = getRealWordNum(bookId);
        if (iRealWordNum <= 0) {

            Bundle bookInfo = new Bundle();
            bookInfo.putString("bookid", bookId);

            Intent tarIntent = new Intent(this, DnWordListService.class);
            tarIntent.putExtra("bookinfo", bookInfo);

            startService(tarIntent);
        }
        else {

             // Set before loadContent so the filter buttons respond from now on.
             mb_havewordtable = true;

             loadContent();

             boolean haveWordVoice = bookHaveWordVoice(bookId);
             if (!haveWordVoice)
             {
                 boolean haveVoiceZip = bookHaveVoiceZip(bookId);
                 if (haveVoiceZip)
                 {
                     // The archive is read from the getSystemDBFilePath location and extracted to
                     // the path that getSystemDBPath gives for the same file name.
                     String zipFileDNPath = CacheInfoMgr.Instance().getSystemDBFilePath(this,bookId+".zip");
                     CacheInfoMgr.upZipFile(zipFileDNPath,CacheInfoMgr.Instance().getSystemDBPath(this,
                             bookId+".zip"));
                 }
                 else {
                     startDnVoiceZip(bookId);
                 }
             }
        }
    }

    /**
     * Counts rows with exactly this bookid. Returns 0 when the database cannot be opened or the
     * query throws, which TryLoadContent treats the same as an empty book.
     */
    private int getRealWordNum(String bookId)
    {
        int realWordNum = 0;
        MyOpenHelper myOpenHelper = new MyOpenHelper(this);
        String sql = "select count(*) as c from WordTable where bookid = ?";
        try {
            SQLiteDatabase db = myOpenHelper.getReadableDatabase();
            if (db != null) {

                Cursor cursor = db.rawQuery(sql, new String[]{bookId});
                if (cursor != null) {

                    if (cursor.moveToFirst())
                    {
                        realWordNum =(int) cursor.getLong(cursor.getColumnIndex("c"));
                    }

                    cursor.close();
                }

                db.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return realWordNum;
    }

    /**
     * Samples only the first row of the book and reports whether that word's voice file exists,
     * using the path getWordVoicePath builds with argument 0. Returns false when the book has no
     * rows or the query fails. A null or empty bookId returns true, so no unzip or download
     * follows.
     */
    private boolean bookHaveWordVoice(String bookId)
    {
        if (bookId == null || bookId.length() <= 0) {
            return true;
        }

        MyOpenHelper myOpenHelper = new MyOpenHelper(this);
        String sql = "select * from WordTable where bookid = ? limit 10 offset 0;";

        boolean haveVoiceFile = false;

        try {
            SQLiteDatabase db = myOpenHelper.getReadableDatabase();
            if (db != null) {

                Cursor cursor = db.rawQuery(sql, new String[]{bookId});
                if (cursor != null) {

                    for (boolean ret = cursor.moveToFirst(); ret ; ret = cursor.moveToNext()) {

                        String wordname = cursor.getString(cursor.getColumnIndex("wordname"));

                        String wordEngVPath = CacheInfoMgr.getWordVoicePath(this, wordname,
                                0, CacheInfoMgr.Instance().getSystemDBPath(this, wordname + ".mp3"));
                        File file = new File(wordEngVPath);
                        if (file.exists()) {
                            haveVoiceFile = true;
                        }

                        // Stops after the first row, so the limit of 10 only caps what the query
                        // fetches.
                        break;
                    }

                    cursor.close();
                }

                db.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return  haveVoiceFile;
    }

    /**
     * True when <bookId>.zip already exists at the download path. Also true for a null or empty
     * bookId, which steers TryLoadContent toward unzipping rather than downloading.
     */
    private boolean bookHaveVoiceZip(String bookId)
    {
        if (bookId == null || bookId.length() <= 0) {
            return true;
        }

        String zipFileDNPath = CacheInfoMgr.Instance().getSystemDBFilePath(this,bookId+".zip");

        File zipFile = new File(zipFileDNPath);
        if (zipFile.exists()) {
            return true;
        }

        return false;
    }

    /**
     * Passes the bookid to DnWordVoiceService in a "bookinfo" bundle, the same shape that
     * TryLoadContent sends to DnWordListService.
     */
    private void startDnVoiceZip(String bookId)
    {
        Bundle bookInfo = new Bundle();
        bookInfo.putString("bookid", bookId);

        Intent tarIntent = new Intent(this, DnWordVoiceService.class);
        tarIntent.putExtra("bookinfo", bookInfo);

        startService(tarIntent);
    }

    private void initMediaPlayer()
    {
        mplayer = new MediaPlayer();
    }

    /**
     * The null check makes a repeated call do nothing.
     */
    private void releaseMediaPlayer()
    {
        if (mplayer != null) {

            mplayer.stop();
            mplayer.release();
            mplayer = null;
        }
    }
}
