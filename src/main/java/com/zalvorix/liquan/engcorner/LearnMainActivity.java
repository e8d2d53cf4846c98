/*
 * Runs one study session over a group of vocabulary words. When the saved learn state is
 * LEARN_STATE_OVER, a new group is picked from WordTable and written to a group file as key=value
 * records; in every case the group is then read back from that file into msgListData, and display
 * resumes at the saved current word. The rating buttons change a word's wordstate in memory, in
 * the group file and in WordTable, award local score, and advance. After the last word,
 * procEndGroup stores the next learn state and opens LearnEndActivity. Example sentences come from
 * ExWordTable or from a background download answered through LnMainActHandler, and all audio goes
 * through one shared MediaPlayer, where finishing a word's sound chains into its example sound.
 */
package com.zalvorix.liquan.engcorner;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zalvorix.liquan.engcorner.UserInfoUtil.UserInfoUtil;
import com.zalvorix.liquan.engcorner.sqlite.MyOpenHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class LearnMainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Record separator in the group file. saveGroupData writes it after each word and
     * loadGroupData splits on it, so both sides must use this same value.
     */
    static final String DATA_FLIT_KEY = "<br>";

    private ImageButton ibtn_back;
    private ImageButton ibtn_playvoice;
    private TextView tv_tiptitle;
    private TextView tv_wordstate;
    private Button btn_wordname;
    private TextView tv_voice;
    private TextView tv_worddesc;
    private Button btn_easy;
    private Button btn_known;
    private Button btn_unknown;
    private ImageView iv_wordpic;
    private ImageButton ibtn_easy;
    private ImageButton ibtn_known;
    private ImageButton ibtn_unknown;
    private Button btn_readarticle;
    private ImageButton ibtn_caretag;
    private ImageButton ibtn_playexvoice;
    private TextView tv_engexample;
    private TextView tv_chexample;
    private TextView tv_others;
    private Button btn_senderror;

    /**
     * The current group, one map per word with the string keys wordname, worddesc, bookid,
     * engvoice, amvoice, havepic, wordstate, remark and voicesrc. It is created in initUI and
     * filled once by load_Content; setCurWordState edits entries in place and rewrites the file
     * from this list.
     */
    private ArrayList<HashMap<String, String>> msgListData;
    private int mi_curWordPos;  // 当前单词在列表中的位置
    /**
     * One player shared by every playback thread. releaseMediaPlayer sets it to null, which is why
     * playVoiceSource and the play button check it first.
     */
    private MediaPlayer mplayer;
    /**
     * Created in onCreate on the main thread, so download replies posted from worker threads are
     * handled there and may touch views.
     */
    private Handler mh_ProcessHandler;
    /**
     * Cleared in onDestroy so that LnMainActHandler drops replies arriving after the activity is
     * gone.
     */
    private boolean mb_isActivityRun;


    /**
     * Message codes for the outcome of the example download; any two distinct values would do.
     */
    private static final int MSG_LOADWORDS_OK = 12392;
    private static final int MSG_LOADWORDS_NOK = 12393;


    /**
     * Kinds of sound stored in mi_playSrcType. The completion listener chains an example sound
     * only after a word sound, so an example sound ends the chain.
     */
    static final int PLAY_SRCTYPE_WORD = 0;
    static final int PLAY_SRCTYPE_EXAMPLE = 1;

    /**
     * Set just before each playback starts and read when playback completes. It only tells the
     * most recent kind, not which sound actually finished.
     */
    private int mi_playSrcType;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_learn);

        mi_curWordPos = 0;

        mh_ProcessHandler = new LnMainActHandler(this);
        mb_isActivityRun = true;

        initMediaPlayer();

        initUI();

        Intent  lt_intent = getIntent();
        if(lt_intent != null) {
            // The "wordlist" bundle carries the "bookid" read by procFlitGroup. Without the
            // bundle, load_Content returns and nothing is shown.
            Bundle  lt_bundle = lt_intent.getBundleExtra("wordlist");
            load_Content(lt_bundle);
        }
    }

    private void initUI() {
        ibtn_back = (ImageButton)findViewById(R.id.ibtn_back);
        ibtn_playvoice = (ImageButton)findViewById(R.id.ibtn_playvoice);
        tv_tiptitle = (TextView)findViewById(R.id.tv_tiptitle);
        tv_wordstate = (TextView)findViewById(R.id.tv_wordstate);
        btn_wordname = (Button)findViewById(R.id.btn_wordname);
        tv_voice = (TextView)findViewById(R.id.tv_voice);
        tv_worddesc = (TextView)findViewById(R.id.tv_worddesc);
        btn_easy = (Button)findViewById(R.id.btn_easy);
        // This button is bound to the btn_adddiybook id, which onClick handles with the "known"
        // rating together with ibtn_known.
        btn_known = (Button)findViewById(R.id.btn_adddiybook);
        btn_unknown = (Button)findViewById(R.id.btn_unknown);
        iv_wordpic = (ImageView)findViewById(R.id.iv_wordpic);
        ibtn_easy = (ImageButton)findViewById(R.id.ibtn_easy);
        ibtn_known = (ImageButton)findViewById(R.id.ibtn_known);
        ibtn_unknown = (ImageButton)findViewById(R.id.ibtn_unknown);
        btn_readarticle = (Button)findViewById(R.id.btn_readarticle);
        ibtn_caretag = (ImageButton)findViewById(R.id.ibtn_caretag);
        ibtn_playexvoice = (ImageButton)findViewById(R.id.ibtn_playexvoice);
        tv_engexample = (TextView)findViewById(R.id.tv_engexample);
        tv_chexample = (TextView)findViewById(R.id.tv_chexample);
        tv_others = (TextView)findViewById(R.id.tv_others);
        btn_senderror = (Button)findViewById(R.id.btn_senderror);

        ibtn_back.setOnClickListener(this);
        ibtn_playvoice.setOnClickListener(this);

        btn_wordname.setOnClickListener(this);
        tv_worddesc.setOnClickListener(this);

        btn_easy.setOnClickListener(this);
        btn_known.setOnClickListener(this);
        btn_unknown.setOnClickListener(this);
        ibtn_easy.setOnClickListener(this);
        ibtn_known.setOnClickListener(this);
        ibtn_unknown.setOnClickListener(this);

        btn_readarticle.setOnClickListener(this);

        ibtn_caretag.setOnClickListener(this);
        ibtn_playexvoice.setOnClickListener(this);

        btn_senderror.setOnClickListener(this);

        msgListData = new ArrayList<>();
    }

    /**
     * Without a bundle nothing loads, even when a group file from an earlier session exists.
     */
    private void load_Content(Bundle bundle) {
        if(msgListData == null || bundle == null) {
            return ;
        }

        ArrayList<HashMap<String, String>> flitgrp_list = new ArrayList<>();

        // Only when the previous group has ended is a new group built and written. Otherwise the
        // existing file is reused, so a group left part-way resumes where it stopped.
        if(CacheInfoMgr.getCurLearnState(this) == CacheInfoMgr.LEARN_STATE_OVER) {
            // 新起一组单词
            procFlitGroup(bundle, flitgrp_list);

            // 写文件
            saveGroupData(flitgrp_list);
        }

        // Reads the group back from the file even right after writing it, so the file is the
        // single source of msgListData.
        loadGroupData(msgListData);

        show_Content();
    }


    /**
     * Builds the next group of at most getWordNumPerGroup() words with wordstate below 100. Only
     * the first 1000 matching rows are read. Rows after the
     * saved learned word go straight into destlist. Rows up to and including it are kept in
     * books_list and used only to top up a short group, so the book wraps around to its start.
     */
    private void procFlitGroup(Bundle bundle, ArrayList<HashMap<String, String>> destlist) {
        String bookid = bundle.getString("bookid");
        // The word the user last reached. An empty value makes every row eligible for the group
        // straight away, so the group starts at the beginning of the book.
        String learned = CacheInfoMgr.getCurLearnWord(this);
        int maxgrpwn = getWordNumPerGroup();
        ArrayList<HashMap<String, String>> books_list =  new ArrayList<>();
        int readbooki = 0, grpcnt = 0;
        boolean btenable = false;

        if(learned == null || learned.length() <= 0) {
            btenable = true;
        }

        MyOpenHelper hlper = new MyOpenHelper(this);
        // Rows are scanned in the order this query returns them, and that order is taken as book
        // order. Words at state 100 or above are skipped.
        String sql = "select * from WordTable where wordstate < 100 and bookid = ? limit 1000 offset 0;";
        try{
            SQLiteDatabase db = hlper.getReadableDatabase();
            if(db != null) {
                Cursor cursor = db.rawQuery(sql, new String[]{bookid});
                if(cursor != null) {
                    destlist.clear();
                    boolean bret = cursor.moveToFirst();
                    while (bret) {
                        String wname = cursor.getString(cursor.getColumnIndex("wordname"));
                        String wdesc = cursor.getString(cursor.getColumnIndex("worddesc"));
                        String bkid = cursor.getString(cursor.getColumnIndex("bookid"));
                        String engvoice = cursor.getString(cursor.getColumnIndex("engvoice"));
                        String amvoice = cursor.getString(cursor.getColumnIndex("amvoice"));
                        String havepic = cursor.getString(cursor.getColumnIndex("havepic"));
                        // wordstate and voicesrc are stored as text of their integer column
                        // values, e.g. "50" and "0".
                        String wordstate = "" + cursor.getLong(cursor.getColumnIndex("wordstate"));
                        String remark = cursor.getString(cursor.getColumnIndex("remark"));
                        String addval = "" + cursor.getLong(cursor.getColumnIndex("voicesrc"));

                        // Checked after the row is read but before it is kept, so the scan stops
                        // once the group is full.
                        if(grpcnt >= maxgrpwn) {
                            break;
                        }

                        HashMap<String, String> item = new HashMap<>();
                        item.put("wordname", wname);
                        item.put("worddesc", wdesc);
                        item.put("bookid", bkid);
                        item.put("engvoice", engvoice);
                        item.put("amvoice", amvoice);
                        item.put("havepic", havepic);
                        item.put("wordstate", wordstate);
                        item.put("remark", remark);
                        item.put("voicesrc", addval);

                        // Example with a group size of 3, rows a,b,c,d,e and learned = b: a and b
                        // go to books_list, then c, d and e fill destlist. With learned = d: a, b
                        // and c go to books_list (capped at 3), d is dropped, e goes to destlist,
                        // and the top-up gives [e,a,b].
                        if(btenable) {
                            destlist.add(item);
                            grpcnt ++;
                        } else {
                            if(readbooki < maxgrpwn) {
                                books_list.add(item);
                                readbooki ++;
                            }
                        }

                        // The check runs after the row is placed, so the learned word itself only
                        // re-enters the group through the top-up. If the learned word is not among
                        // the rows, btenable never turns true and the whole group comes from the
                        // top-up, starting at the book's first rows.
                        if(wname.equals(learned)) {
                            btenable = true;
                        }

                        bret = cursor.moveToNext();
                    }
                    cursor.close();
                }

                db.close();
                // Runs only when fewer than a full group of words followed the marker and rows
                // were held back before it. Held-back rows are appended in book order until the
                // group is full.
                if (grpcnt < maxgrpwn && readbooki > 0) {
                    for (int i = 0; i < books_list.size(); i++) {
                        destlist.add(books_list.get(i));
                        grpcnt++;
                        if (grpcnt >= maxgrpwn) {
                            break;
                        }
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes every row of LearnTable and leaves the table itself in place. A failure is only
     * printed.
     */
    private void clearLearnTable() {
        MyOpenHelper hlper = new MyOpenHelper(this);
        try{
            SQLiteDatabase db = hlper.getReadableDatabase();
            if(db != null) {
                db.delete("LearnTable", null, null);
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Overwrites the group file with one record per word, all on one line, e.g.
     * wordname=apple;worddesc=...;voicesrc=0;<br>. A null remark is written empty; StringBuilder
     * writes any other null value as the text "null". A value containing DATA_FLIT_KEY would split
     * its record when it is read back. An empty list leaves an empty file, which later brings up
     * the "finished" dialog.
     */
    private void saveGroupData(ArrayList<HashMap<String, String>> srclist) {
        // A null list leaves the existing file untouched.
        if(srclist == null)
            return;

        StringBuilder dn_datas = new StringBuilder();
        for(int i = 0; i < srclist.size(); i ++) {
            HashMap<String, String> item = srclist.get(i);
            String wordname = item.get("wordname");
            String worddesc = item.get("worddesc");
            String bookid = item.get("bookid");
            String engvoice = item.get("engvoice");
            String amvoice = item.get("amvoice");
            String havepic = item.get("havepic");
            String sstate = item.get("wordstate");
            String remark = item.get("remark");
            String voicesrc = item.get("voicesrc");

            dn_datas.append("wordname");
            dn_datas.append("=");
            dn_datas.append(wordname);
            dn_datas.append(";");

            dn_datas.append("worddesc");
            dn_datas.append("=");
            dn_datas.append(worddesc);
            dn_datas.append(";");

            dn_datas.append("bookid");
            dn_datas.append("=");
            dn_datas.append(bookid);
            dn_datas.append(";");

            dn_datas.append("engvoice");
            dn_datas.append("=");
            dn_datas.append(engvoice);
            dn_datas.append(";");

            dn_datas.append("amvoice");
            dn_datas.append("=");
            dn_datas.append(amvoice);
            dn_datas.append(";");

            dn_datas.append("havepic");
            dn_datas.append("=");
            dn_datas.append(havepic);
            dn_datas.append(";");

            dn_datas.append("wordstate");
            dn_datas.append("=");
            dn_datas.append(sstate);
            dn_datas.append(";");

            dn_datas.append("remark");
            dn_datas.append("=");
            dn_datas.append(remark == null ? "" : remark);
            dn_datas.append(";");

            dn_datas.append("voicesrc");
            dn_datas.append("=");
            dn_datas.append(voicesrc);
            dn_datas.append(";");

            dn_datas.append(DATA_FLIT_KEY);
        }

        String srcName = getResources().getString(R.string.leartable_file);
        String dirPath = CacheInfoMgr.Instance().getSystemDBPath(this, srcName);
        File    dstfile = new File(dirPath, srcName);

        try {
            // Creates the parent folders and the file on first use. FileWriter then replaces any
            // earlier contents.
            if (!dstfile.exists()) {
                if (!dstfile.getParentFile().exists()) {
                    dstfile.getParentFile().mkdirs();
                }
                dstfile.createNewFile();
            }

            FileWriter      fileWriter = new FileWriter(dstfile);
            fileWriter.write(dn_datas.toString());
            fileWriter.flush();
            fileWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the group into LearnTable instead of the file, after emptying the table. All inserts
     * share one transaction, which is marked successful even after the loop stops at a failed
     * insert, so rows inserted before the failure are kept. remark and voicesrc are not stored.
     */
    private void saveGroupData_bak(ArrayList<HashMap<String, String>> srclist) {
        if(srclist == null)
            return;

        clearLearnTable();

        SQLiteDatabase db = null;

        try {
            String sql = "insert into LearnTable(wordname, worddesc, bookid, engvoice, amvoice, havepic, wordstate) values(?,?,?,?,?,?,?)";
            MyOpenHelper hlper = new MyOpenHelper(this);
            db = hlper.getReadableDatabase();

            SQLiteStatement stmt = db.compileStatement(sql);
            db.beginTransaction();
            for(int i = 0; i < srclist.size(); i ++ ) {
                HashMap<String, String> item = srclist.get(i);
                String wname = item.get("wordname");
                String wdesc = item.get("worddesc");
                String bkid = item.get("bookid");
                String engvoice = item.get("engvoice");
                String amvoice = item.get("amvoice");
                String havepic = item.get("havepic");
                String wordstate = item.get("wordstate");

                int istate = 0;
                // A wordstate that is not numeric is stored as 0.
                if(CacheInfoMgr.isNumeric(wordstate)) {
                    istate = CacheInfoMgr.parse2Int(wordstate);
                }

                stmt.bindString(1, wname);
                stmt.bindString(2, wdesc);
                stmt.bindString(3, bkid);
                stmt.bindString(4, engvoice);
                stmt.bindString(5, amvoice);
                stmt.bindString(6, havepic);
                stmt.bindLong(7, istate);
                long ret = stmt.executeInsert();
                if(ret < 0) {
                    Log.i("insert word fail : ", wname);
                    break;
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if(db != null) {
                    db.endTransaction();
                    db.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Appends to destlist without clearing it. A missing file returns with the list unchanged, and
     * show_Content then shows the finished dialog.
     */
    private void loadGroupData(ArrayList<HashMap<String, String>> destlist) {
        if(destlist == null) {
            return;
        }

        String srcName = getResources().getString(R.string.leartable_file);
        String dirPath = CacheInfoMgr.Instance().getSystemDBPath(this, srcName);
        File    srcfile = new File(dirPath, srcName);
        if(!srcfile.exists()) {
            return ;
        }

        StringBuilder   srcdata = new StringBuilder();
        InputStream is = null;
        BufferedReader reader = null;
        try {
            is = new FileInputStream(srcfile);
            reader = new BufferedReader(new InputStreamReader(is));
            String line = reader.readLine();
            while (line != null) {
                // Non-blank lines are joined with no separator, so a line break inside a value is
                // lost and blank lines disappear.
                if(line.trim().length() > 0) {
                    srcdata.append(line);
                }
                line = reader.readLine();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                reader.close();
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        String exstr = srcdata.toString();
        if(exstr == null || exstr.length() <= 0) {
            return ;
        }

        // Example: "wordname=a;…;<br>wordname=b;…;<br>" yields the record for a, then the record
        // for b, then an empty remainder, which ends the loop. Text after the last separator is
        // ignored.
        int posf = exstr.indexOf(DATA_FLIT_KEY);
        while(posf >= 0 && exstr.length() > 0) {
            String mystr = exstr.substring(0, posf);
            exstr = exstr.substring(posf + DATA_FLIT_KEY.length());

            String wordname = CacheInfoMgr.getValueByKey(mystr, "wordname");
            String worddesc = CacheInfoMgr.getValueByKey(mystr, "worddesc");
            String bookid = CacheInfoMgr.getValueByKey(mystr, "bookid");
            String engvoice = CacheInfoMgr.getValueByKey(mystr, "engvoice");
            String amvoice = CacheInfoMgr.getValueByKey(mystr, "amvoice");
            String havepic = CacheInfoMgr.getValueByKey(mystr, "havepic");
            String wordstate = CacheInfoMgr.getValueByKey(mystr, "wordstate");
            String remark = CacheInfoMgr.getValueByKey(mystr, "remark");
            String voicesrc = CacheInfoMgr.getValueByKey(mystr, "voicesrc");

            HashMap<String, String> item = new HashMap<>();
            item.put("wordname", wordname);
            item.put("worddesc", worddesc);
            item.put("bookid", bookid);
            item.put("engvoice", engvoice);
            item.put("amvoice", amvoice);
            item.put("havepic", havepic);
            item.put("wordstate", wordstate);
            item.put("remark", remark);
            item.put("voicesrc", voicesrc);
            destlist.add(item);

            posf = exstr.indexOf(DATA_FLIT_KEY);
        }
    }

    /**
     * LearnTable counterpart of loadGroupData. It clears destlist and maps the cursor columns into
     * items with the same keys, without remark and voicesrc.
     */
    private void loadGroupData_bak(ArrayList<HashMap<String, String>> destlist) {
        if(destlist == null) {
            return;
        }

        MyOpenHelper hlper = new MyOpenHelper(this);
        try{
            SQLiteDatabase db = hlper.getReadableDatabase();
            if(db != null) {
                Cursor cursor = db.rawQuery("select * from LearnTable", null);
                if(cursor != null) {
                    destlist.clear();
                    boolean bret = cursor.moveToFirst();
                    while (bret) {
                        String wname = cursor.getString(cursor.getColumnIndex("wordname"));
                        String wdesc = cursor.getString(cursor.getColumnIndex("worddesc"));
                        String bkid = cursor.getString(cursor.getColumnIndex("bookid"));
                        String engvoice = cursor.getString(cursor.getColumnIndex("engvoice"));
                        String amvoice = cursor.getString(cursor.getColumnIndex("amvoice"));
                        String havepic = cursor.getString(cursor.getColumnIndex("havepic"));
                        String wordstate = "" + cursor.getLong(cursor.getColumnIndex("wordstate"));

                        HashMap<String, String> item = new HashMap<>();
                        item.put("wordname", wname);
                        item.put("worddesc", wdesc);
                        item.put("bookid", bkid);
                        item.put("engvoice", engvoice);
                        item.put("amvoice", amvoice);
                        item.put("havepic", havepic);
                        item.put("wordstate", wordstate);

                        destlist.add(item);
                    }
                    cursor.moveToNext();
                }
                cursor.close();
            }
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The group size comes from the config preferences file, with CacheInfoMgr.WORD_NUM_PERGRP as
     * the default when no value has been stored.
     */
    private int getWordNumPerGroup() {
        SharedPreferences sharedPreferences = getSharedPreferences(getResources().getString(R.string.config_file), Context.MODE_PRIVATE);
        int wordnum = sharedPreferences.getInt(getResources().getString(R.string.wordnum_grpkey), CacheInfoMgr.WORD_NUM_PERGRP);
        return wordnum;
    }

    /**
     * An empty group shows a dialog that cannot be cancelled and whose only button closes the
     * activity.
     */
    private void show_Content() {
        if(msgListData == null)
            return;

        int listsize = msgListData.size();
        if(listsize <= 0) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle("温馨提示");
            dialog.setMessage("当前单词本已经学完");
            dialog.setNegativeButton("知道了", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            dialog.setCancelable(false);
            dialog.show();
            return;
        }

        mi_curWordPos = 0;

        // While a group is in progress, resume at the saved current word. The first matching name
        // wins, and if the name is not found the first word is shown.
        if(CacheInfoMgr.getCurLearnState(this) != CacheInfoMgr.LEARN_STATE_OVER) {
            String curwn = CacheInfoMgr.getCurLearnWord(this);
            for(int i = 0; i < msgListData.size(); i ++) {
                HashMap<String, String> item = msgListData.get(i);
                String mywn = item.get("wordname");
                if(mywn.equals(curwn)) {
                    mi_curWordPos = i;
                    break;
                }
            }
        }

        showCurWord();
    }

    /**
     * Each call persists this word as the current word with the LEARN state, so a restart resumes
     * here. It also hides the meaning and the Chinese example until the word button is tapped.
     */
    private void showCurWord() {
        if(msgListData == null || mi_curWordPos < 0 || mi_curWordPos >= msgListData.size())
            return;

        HashMap<String, String> item = msgListData.get(mi_curWordPos);
        String wname = item.get("wordname");
        String wdesc = item.get("worddesc");
        String remark = item.get("remark");
        if(remark != null && remark.trim().length() > 0) {
            btn_readarticle.setVisibility(View.VISIBLE);
        } else {
            btn_readarticle.setVisibility(View.INVISIBLE);
        }

        // May start a download whose reply is matched against mi_curWordPos as it stands now.
        tryShowWordExInfo(wname);

        int voicetype = CacheInfoMgr.getVoiceType(this);
        String strVoice = "";
        // Voice type 0 selects the engvoice phonetic; any other value selects amvoice.
        if(voicetype == 0) {
            strVoice = item.get("engvoice");
        } else {
            strVoice = item.get("amvoice");
        }

        tv_voice.setText(strVoice);
        String voiceSrc = item.get("voicesrc");
        // Playback is asynchronous. The completion listener reads the word and example text from
        // the views when playback ends, not at this point.
        playWordVoice(wname, voicetype, voiceSrc);

        btn_wordname.setText(wname);
        tv_worddesc.setText(wdesc);

        String sstate = item.get("wordstate");
        tv_wordstate.setText("掌握度：" + sstate + "%");
        int istate = 0;
        // A non-numeric state is tagged as 0 while its raw text is still displayed.
        if(CacheInfoMgr.isNumeric(sstate.trim())) {
            istate = CacheInfoMgr.parse2Int(sstate.trim());
        }
        tv_wordstate.setTag(Integer.valueOf(istate));

        // The position is shown 1-based, e.g. index 0 in a group of 10 shows "1/10".
        int iwordpos = 1 + mi_curWordPos;
        int iwordnc = msgListData.size();
        tv_tiptitle.setText(iwordpos + "/" + iwordnc);

        String  havpic = item.get("havepic");
        havpic = havpic.trim();
        if(havpic.equals("1")) {
            loadWordPicture(wname);
            iv_wordpic.setVisibility(View.VISIBLE);
        } else {
            iv_wordpic.setVisibility(View.GONE);
        }

        tv_worddesc.setVisibility(View.INVISIBLE);
        tv_chexample.setVisibility(View.INVISIBLE);

        CacheInfoMgr.setCurLearnWord(this, wname);
        CacheInfoMgr.setCurLearnState(this, CacheInfoMgr.LEARN_STATE_LEARN);

        // The care icon reflects whether the word is in the SYSBOOK_DIY book.
        boolean bCared = CacheInfoMgr.Instance().isWordinBook(this, "SYSBOOK_DIY", wname);
        if(bCared) {
            ibtn_caretag.setImageResource(R.drawable.select);
        } else {
            ibtn_caretag.setImageResource(R.drawable.unselect);
        }
    }

    private void loadWordPicture(String wordname) {
        String purl = CacheInfoMgr.getWordPictureURL(this, wordname);
        // The loading image also serves as the error image, so a failed load looks the same as a
        // pending one.
        Glide.with(this).load(purl).asBitmap().fitCenter()
                .placeholder(R.drawable.picloading)
                .error(R.drawable.picloading)
                .into(iv_wordpic);
    }

    /**
     * Clears the example views and hides the example play button first, so text from the previous
     * word is not left showing. Only the first matching ExWordTable row is used; when there is
     * none, the data is downloaded.
     */
    private void tryShowWordExInfo(String wordname) {
        if(wordname == null || wordname.length() <= 0) {
            ibtn_playexvoice.setVisibility(View.INVISIBLE);
            return ;
        }

        ibtn_playexvoice.setVisibility(View.INVISIBLE);

        tv_chexample.setText("");
        tv_engexample.setText("");
        tv_others.setText("");

        MyOpenHelper hlper = new MyOpenHelper(this);
        String sql = "select * from ExWordTable where wordname = ?";
        try{
            SQLiteDatabase db = hlper.getReadableDatabase();
            if(db != null) {
                Cursor cursor = db.rawQuery(sql, new String[]{wordname});
                if(cursor != null) {
                    boolean bret = cursor.moveToFirst();
                    if(bret) {
                        String engexp = cursor.getString(cursor.getColumnIndex("engexample"));
                        String chexp = cursor.getString(cursor.getColumnIndex("chexample"));
                        String others = cursor.getString(cursor.getColumnIndex("others"));

                        // The English example is rendered as HTML. getRealEngExample later
                        // extracts the plain sentence from the displayed text for playback.
                        tv_engexample.setText(Html.fromHtml(engexp));
                        tv_chexample.setText(chexp);
                        others = CacheInfoMgr.convertWordOthers(others);
                        tv_others.setText(others);

                        ibtn_playexvoice.setVisibility(View.VISIBLE);
                    } else {
                        dnWordExInfo(wordname);
                    }
                    cursor.close();
                }
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dnWordExInfo(String wordname) {
        // The word is appended as the wordname query parameter of the URL taken from a resource
        // string.
        String  purl = getResources().getString(R.string.get_wordex_info) + "?wordname=" + wordname;
        DownLoad_Link_String(purl, MSG_LOADWORDS_OK, MSG_LOADWORDS_NOK);
    }

    /**
     * Parses a key=value response and, with bshow true, fills the example views. With bsave true it
     * also inserts the row into ExWordTable, so later lookups skip the download.
     */
    private void showWordExInfo(String dndata, boolean bsave, boolean bshow) {
        // An empty reply neither changes the views nor saves anything.
        if(dndata == null || dndata.length() <= 0)
            return ;

        String wordname = CacheInfoMgr.getValueByKey(dndata, "wordname");
        String engexample = CacheInfoMgr.getValueByKey(dndata, "engexample");
        String chexample = CacheInfoMgr.getValueByKey(dndata, "chexample");
        String others = CacheInfoMgr.getValueByKey(dndata, "others");

        if(bshow) {
            tv_engexample.setText(Html.fromHtml(engexample));
            tv_chexample.setText(chexample);
            tv_others.setText(CacheInfoMgr.convertWordOthers(others));

            ibtn_playexvoice.setVisibility(View.VISIBLE);
        }

        // The row is inserted whether or not it was shown, so a reply for a word the user has
        // already left still fills the cache.
        if(bsave) {
            MyOpenHelper hlper = new MyOpenHelper(this);
            try {
                SQLiteDatabase db = hlper.getReadableDatabase();
                if(db != null) {
                    ContentValues content = new ContentValues();
                    content.put("wordname", wordname);
                    content.put("engexample", engexample);
                    content.put("chexample", chexample);
                    content.put("others", others);
                    db.insert("ExWordTable", null, content);
                }
                db.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibtn_back: {
                // Same result code as the hardware back key in onKeyDown, so the caller sees one
                // outcome for both ways out.
                setResult(CacheInfoMgr.LEARN_FIN_CODE);
                finish();
                break;
            }

            case R.id.btn_wordname: {
                procWordNameClick();
                break;
            }

            case R.id.ibtn_caretag: {
                chgCurWordCareState();
                break;
            }

            case R.id.btn_readarticle: {
                toShowArticle();
                break;
            }

            case R.id.btn_unknown:
            case R.id.ibtn_unknown: {
                toStudyWord();
                break;
            }

            case R.id.ibtn_known:
            case R.id.btn_adddiybook: {
                setCurWordState(50, 15);
                nextWord();
                break;
            }

            case R.id.btn_easy:
            case R.id.ibtn_easy: {
                setCurWordState(100, 100);
                nextWord();
                break;
            }

            case R.id.ibtn_playvoice: {
                // mplayer is null after onDestroy, and the position check guards an empty group.
                if(mplayer != null && msgListData != null && mi_curWordPos >= 0 && mi_curWordPos < msgListData.size()) {
                    HashMap<String, String> item = msgListData.get(mi_curWordPos);
                    String wname = item.get("wordname");
                    String voiceSrc = item.get("voicesrc");
                     playWordVoice(wname, CacheInfoMgr.getVoiceType(this), voiceSrc);
                }
                break;
            }

            case R.id.ibtn_playexvoice: {
                // Both values are taken from the views, so this plays whatever word and example
                // are currently displayed.
                String wordname = btn_wordname.getText().toString();
                String engexamp = CacheInfoMgr.getRealEngExample(tv_engexample.getText().toString());
                tryPlayExampleVoice(wordname, engexamp);
                break;
            }

            case R.id.btn_senderror: {
                FeedBackWrongInfo();
                break;
            }
        }    // switch
    }

    /**
     * Opens FeedWrongActivity with the current word and its meaning. The range check makes this a
     * no-op when no word is shown.
     */
    private void FeedBackWrongInfo() {

        if(msgListData == null || mi_curWordPos < 0 || mi_curWordPos >= msgListData.size())
            return;

        HashMap<String, String> item = msgListData.get(mi_curWordPos);
        String wordname = item.get("wordname");
        String worddesc = item.get("worddesc");

        // 跳转活动
        Intent  ft_intent = new Intent(this, FeedWrongActivity.class);
        ft_intent.putExtra("wordname", wordname);
        ft_intent.putExtra("worddesc", worddesc);
        startActivity(ft_intent);
    }

    /**
     * Opens ReadTalkActivity with the word's remark as "storytype". Nothing happens when the
     * remark is empty, matching the hidden read button.
     */
    private void toShowArticle() {
        if(msgListData == null || mi_curWordPos < 0 || mi_curWordPos >= msgListData.size())
            return;

        HashMap<String, String> item = msgListData.get(mi_curWordPos);
        String remark = item.get("remark");
        if(remark == null || remark.length() <= 0)
            return ;

        // 跳转活动
        Intent  ft_intent = new Intent(this, ReadTalkActivity.class);
        ft_intent.putExtra("storytype", remark);
        startActivity(ft_intent);
    }

    /**
     * Shows or hides the meaning and the Chinese example together, and reapplies the picture
     * visibility from havepic.
     */
    private void procWordNameClick() {
        if(msgListData == null || mi_curWordPos < 0 || mi_curWordPos >= msgListData.size())
            return;

        HashMap<String, String> item = msgListData.get(mi_curWordPos);
        String  havpic = item.get("havepic");
        havpic = havpic.trim();

        if(tv_worddesc.getVisibility() == View.VISIBLE) {
            tv_worddesc.setVisibility(View.INVISIBLE);
            tv_chexample.setVisibility(View.INVISIBLE);
        } else {
            tv_worddesc.setVisibility(View.VISIBLE);
            tv_chexample.setVisibility(View.VISIBLE);
        }

        if(havpic.equals("1")) {
            iv_wordpic.setVisibility(View.VISIBLE);
        } else {
            iv_wordpic.setVisibility(View.GONE);
        }
    }

    /**
     * Started for a result so that onActivityResult can advance past this word when the study
     * screen reports it is done.
     */
    private void toStudyWord() {
        if(msgListData == null || mi_curWordPos < 0 || mi_curWordPos >= msgListData.size())
            return;

        HashMap<String, String> item = msgListData.get(mi_curWordPos);
        String wname = item.get("wordname");
        String wdesc = item.get("worddesc");

        Intent  word_intent = new Intent(this, LearnWordActivity.class);
        word_intent.putExtra("wordname", wname);
        word_intent.putExtra("worddesc", wdesc);
        startActivityForResult(word_intent, CacheInfoMgr.LEARN_WORD_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_FIRST_USER advances; any other result leaves the same word on screen.
        if(requestCode == CacheInfoMgr.LEARN_WORD_CODE && resultCode == Activity.RESULT_FIRST_USER) {
            nextWord();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Assumes msgListData is non-null. Each word reached awards SCORE_ONE_LOWLEARN, and the last
     * one instead awards that amount times the group size; with 10 words, that is 10 ×
     * SCORE_ONE_LOWLEARN.
     */
    private void nextWord() {
        boolean bOver = false;
        if(mi_curWordPos + 1 >= msgListData.size()) {
            bOver = true;
        }

        if(bOver) {
            int addscore = UserInfoUtil.SCORE_ONE_LOWLEARN * msgListData.size();
            UserInfoUtil.addUserScoreofLocal(this, addscore,"    奖励积分 " + addscore + "    ");
            procEndGroup();
        } else {
            int addscore = UserInfoUtil.SCORE_ONE_LOWLEARN;
            UserInfoUtil.addUserScoreofLocal(this, addscore,"    奖励积分 " + addscore + "    ");

            mi_curWordPos ++;
            int iwordpos = 1 + mi_curWordPos;
            int iwordnc = msgListData.size();
            tv_tiptitle.setText(iwordpos + "/" + iwordnc);
            showCurWord();
        }
    }

    /**
     * Finds the first word still below WORD_VERY_KNOWN. If one exists, the state becomes LNOVER
     * and that word is saved, so the next launch reuses the same file and starts at it. Otherwise
     * the state becomes OVER with an empty word, so the next group starts from the book's
     * beginning among the rows still under 100.
     */
    private void procEndGroup() {
        String firword = "";
        for(int i = 0; msgListData != null && i < msgListData.size(); i ++) {
            HashMap<String, String> item = msgListData.get(i);
            if(item == null)
                continue;

            // A non-numeric state counts as known here, so it never keeps the group open.
            String state = item.get("wordstate").trim();
            boolean bfind = false;
            if(CacheInfoMgr.isNumeric(state)) {
                int istate = CacheInfoMgr.parse2Int(state);
                if(istate < CacheInfoMgr.WORD_VERY_KNOWN) {
                    bfind = true;
                }
            }

            if(bfind) {
                firword = item.get("wordname");
                break;
            }
        }

        if(firword != null && firword.length() > 0) {
            CacheInfoMgr.setCurLearnState(this, CacheInfoMgr.LEARN_STATE_LNOVER);
        } else {
            CacheInfoMgr.setCurLearnState(this, CacheInfoMgr.LEARN_STATE_OVER);
        }

        CacheInfoMgr.setCurLearnWord(this, firword);

        // The end screen is started before this activity finishes, so it replaces this one.
        showLearnEnd();

        finish();
    }

    private void showLearnEnd() {
        Intent  lintent = new Intent(this, LearnEndActivity.class);
        startActivity(lintent);
    }

    /**
     * Adds the word to SYSBOOK_DIY or removes it from that book, refreshes the book's word count,
     * and flips the icon to match.
     */
    private void chgCurWordCareState() {
        if(msgListData == null || mi_curWordPos < 0 || mi_curWordPos >= msgListData.size())
            return;

        HashMap<String, String> item = msgListData.get(mi_curWordPos);
        String wordname = item.get("wordname");
        if(wordname == null || wordname.length() <= 0)
            return ;

        boolean bCared = CacheInfoMgr.Instance().isWordinBook(this, "SYSBOOK_DIY", wordname);
        if(bCared) {
            CacheInfoMgr.Instance().delWordfromDIYBook(this, "SYSBOOK_DIY", wordname);
            CacheInfoMgr.Instance().updateWordNumofBook(this, "SYSBOOK_DIY");
            ibtn_caretag.setImageResource(R.drawable.unselect);
        } else {
            CacheInfoMgr.Instance().addWordtoDIYBook(this, "SYSBOOK_DIY", item);
            CacheInfoMgr.Instance().updateWordNumofBook(this, "SYSBOOK_DIY");
            ibtn_caretag.setImageResource(R.drawable.select);
        }
    }

    /**
     * With istate 50, a state below 50 becomes 50, a state from 50 to 99 grows by addval (60
     * becomes 75, 90 becomes 105), and 100 or more becomes 100. With istate 100 the result is
     * always 100, and any other istate leaves the state unchanged. A non-numeric old state is
     * treated as istate.
     */
    private void setCurWordState(int istate, int addval) {
        if(msgListData == null || mi_curWordPos < 0 || mi_curWordPos >= msgListData.size())
            return;

        HashMap<String, String> item = msgListData.get(mi_curWordPos);
        String wordstate = item.get("wordstate");
        String wordname = item.get("wordname");
        String bookid = item.get("bookid");
        int oldstate = 0;

        if(CacheInfoMgr.isNumeric(wordstate.trim())) {
            oldstate = CacheInfoMgr.parse2Int(wordstate.trim());
        } else {
            oldstate = istate;
        }

        int newstate = oldstate;
        if(istate == 50) {
            if(oldstate < 50) {
                newstate = 50;
            } else if(oldstate < 100) {
                newstate = newstate + addval;
            } else {
                newstate = 100;
            }
        } else if(istate == 100) {
            newstate = 100;
        }

        // The in-memory item and the group file are both updated, so a resumed group shows the new
        // state, e.g. to procEndGroup.
        item.put("wordstate", "" + newstate);

        saveGroupData(msgListData);

        MyOpenHelper hlper = new MyOpenHelper(this);
        try{
            SQLiteDatabase db = hlper.getReadableDatabase();
            if(db != null) {
                ContentValues content = new ContentValues();
                content.put("wordstate", newstate);
                // The WordTable row is matched on bookid and wordname together, so the same word
                // in another book keeps its own state.
                db.update("WordTable", content, "bookid = ? and wordname = ? ", new String[]{bookid, wordname});
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns the same result as the on-screen back button; the key is still passed on, so
        // default back handling follows.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(CacheInfoMgr.LEARN_FIN_CODE);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Cleared before the player is released, so late download replies are dropped by the
        // handler.
        mb_isActivityRun = false;
        releaseMediaPlayer();

        super.onDestroy();
    }

    /**
     * Marks the playback as an example so that its completion does not chain again. If no local
     * file exists, the network voice plays now and a service is started with the word to fetch it
     * for later.
     */
    private void tryPlayExampleVoice(String wordname, String example) {
        mi_playSrcType = PLAY_SRCTYPE_EXAMPLE;

        if(!tryPlayLocalExampleVoice(wordname)) {
            playExampleNetVoice(example);

            procDnExampleVoice(wordname);
        }
    }

    private void procDnExampleVoice(String wordname) {
        try {
            Intent myIntents = new Intent(this, DnWordExVoiceService.class);
            myIntents.putExtra("wordname", wordname);
            startService(myIntents);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean tryPlayLocalExampleVoice(String wordname) {
        if (wordname != null && wordname.trim().length() > 0) {
            // Curly apostrophes are turned into straight ones before the file name is built, and
            // playWordVoice does the same.
            wordname = wordname.replace("’", "'");
            String voidefile = wordname + ".mp3";
            String dirpath = CacheInfoMgr.Instance().getSystemDBPath(this, voidefile);

            String bddpath = CacheInfoMgr.getWordExampleVoicePath(this, wordname, dirpath);
            File vfile = new File(bddpath);
            if (vfile.exists()) {
                playVoiceSource(bddpath);
                return true;
            }
        }
        return false;
    }

    private void playExampleNetVoice(String example) {
        String bddurl = CacheInfoMgr.getWordVoiceBaiduURL(this, example, 0);
        playVoiceSource(bddurl);
    }

    /**
     * A null voiceSrc counts as "0" and a non-numeric one plays nothing. "1" plays from a network
     * URL built with source 1; any other number tries the local file for the chosen voice type and
     * falls back to a network URL.
     */
    private void playWordVoice(String wordname, int vtype, String voiceSrc) {
        if(wordname == null || wordname.trim().length() <= 0)
            return;

        if(voiceSrc == null) {
            voiceSrc = "0";
        }

        if(!CacheInfoMgr.isNumeric(voiceSrc)) {
            return ;
        }

        mi_playSrcType = PLAY_SRCTYPE_WORD;
        if(voiceSrc.equals("1")) {
            int insrc = CacheInfoMgr.parse2Int(voiceSrc);
            String bddurl = CacheInfoMgr.getWordVoiceBaiduURL(this, wordname, insrc);
            playVoiceSource(bddurl);
        } else {
            wordname = wordname.replace("’", "'");
            String voidefile = wordname + ".mp3";
            String dirpath = CacheInfoMgr.Instance().getSystemDBPath(this, voidefile);

            String bddpath = CacheInfoMgr.getWordVoicePath(this, wordname, vtype, dirpath);
            File vfile = new File(bddpath);
            if(vfile.exists()) {
                playVoiceSource(bddpath);
            } else {
                String bddurl = CacheInfoMgr.getWordVoiceURL(this, wordname, vtype);
                playVoiceSource(bddurl);
            }
        }
    }

    /**
     * Each call starts its own thread that resets the shared player and prepares it synchronously,
     * so buffering blocks that thread instead of the UI. Failures are only printed.
     */
    private void playVoiceSource(final String strSource) {
        if(strSource == null || strSource.length() <= 0)
            return ;

        new Thread(){
            @Override
            public void run() {
                try {
                    if(mplayer != null) {
                        mplayer.reset();
                        mplayer.setDataSource(strSource);
                        mplayer.prepare();
                        mplayer.start();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * The completion listener chains a word's sound into its example sound when an example is
     * displayed.
     */
    private void initMediaPlayer() {
        mplayer = new MediaPlayer();
        mplayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // 判断是否播放完成后，播放例句
                if(mi_playSrcType == PLAY_SRCTYPE_WORD) {
                    String wordname = btn_wordname.getText().toString();
                    String example = CacheInfoMgr.getRealEngExample(tv_engexample.getText().toString());
                    if(example.length() > 0) {
                        tryPlayExampleVoice(wordname, example);
                    }
                }
            }
        });
    }

    /**
     * Stops and releases the player, then sets it to null so that later playback requests are
     * ignored.
     */
    private void releaseMediaPlayer() {
        if(mplayer != null) {
            mplayer.stop();
            mplayer.release();
            mplayer = null;
        }
    }

    /**
     * Builds a new client for each call, with 15-second connect and read timeouts, and runs the
     * request synchronously on its own thread. A success posts the trimmed body with what and the
     * position; a non-success status or an IOException posts failcode.
     */
    private void DownLoad_Link_String(final String strUrl, final int what, final int failcode) {
        // arg1 of the reply carries the word position at request time.
        final int reqPos = mi_curWordPos;
        new Thread() {
            @Override
            public void run() {
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.connectTimeout(15, TimeUnit.SECONDS);
                builder.readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient client = builder.build();
                Request request = new Request.Builder()
                        .get()
                        .url(strUrl)
                        .build();
                Call call = client.newCall(request);
                try{
                    Response response = call.execute();
                    if(response.isSuccessful()){
                        String getdata = response.body().string().trim();
                        if(mh_ProcessHandler != null) {
                            Message msg = mh_ProcessHandler.obtainMessage();
                            msg.what = what;
                            msg.arg1 = reqPos;
                            msg.obj = getdata;
                            mh_ProcessHandler.sendMessage(msg);
                        }
                    } else {
                        response.close();
                        mh_ProcessHandler.sendEmptyMessage(failcode);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    mh_ProcessHandler.sendEmptyMessage(failcode);
                }
            }
        }.start();
    }

    /**
     * Static and holding only a weak reference, so queued messages do not keep a finished activity
     * alive.
     */
    private static class LnMainActHandler extends android.os.Handler {

        private final WeakReference<LearnMainActivity> mActivity;

        public LnMainActHandler(LearnMainActivity activity) {
            mActivity = new WeakReference<LearnMainActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final LearnMainActivity activity = mActivity.get();
            // Messages are ignored once the activity has been collected or destroyed.
            if(activity != null && activity.mb_isActivityRun) {
                switch (msg.what) {
                    case MSG_LOADWORDS_OK: {
                        String getdata = (String)msg.obj;
                        // A reply for a word the user has already left is stored, not shown.
                        activity.showWordExInfo(getdata, true, msg.arg1 == activity.mi_curWordPos);
                        break;
                    }

                    // A failed download is only logged, so the example views stay empty for this
                    // word.
                    case MSG_LOADWORDS_NOK: {
                        Log.i("zlq-getwordex-", "failed-learnmainactivity." );
                        break;
                    }
                }
            }
        }
    }
}
