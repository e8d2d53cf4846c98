/*
 * Runs a multiple-choice vocabulary quiz over one group of words taken from a word book. A group
 * is picked from WordTable, or reused from a cache file that saveGroupData rewrites and
 * loadGroupData reads back. The cached words become msgListData, which showCurWord steps through
 * using mi_curWordPos. For each word, an example and optional word-form data come from ExWordTable
 * or from a network request. These decide whether the four answer slots show pictures or word
 * forms, and each first answer updates the word's progress in both the cache file and the
 * database. Audio runs on worker threads: a shared MediaPlayer plays the word and then its
 * example, and a SoundPool plays the right/wrong tones.
 */
package com.zalvorix.liquan.engcorner;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Screen for one learning session: it handles all clicks itself through onClick, and its fields
 * hold the current group, the current word and the selector slots shared by the methods below.
 */
public class LearnMaxActivity
        extends AppCompatActivity
        implements View.OnClickListener {
    /**
     * Carries replies from the download thread back to the main thread; the weak reference lets a
     * finished activity be collected even while a reply is still queued.
     */
    private static class LnLnActHandler extends Handler {
        private final WeakReference<LearnMaxActivity> mActivity;

        public LnLnActHandler(LearnMaxActivity activity) {
            mActivity = new WeakReference<LearnMaxActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // A null referent means the activity has already been collected, so there is nothing
            // to update.
            final LearnMaxActivity theActivity = mActivity.get();
            if (theActivity == null)
                return;
            // mb_isActivityRun is cleared first in onDestroy, so replies that arrive after
            // destruction do not touch released views or players.
            if (!theActivity.mb_isActivityRun)
                return;
            // Replies for a word the user has already left are dropped as well.
            if (msg.arg1 != theActivity.mi_curWordPos)
                return;

            // MSG_LOADWORDS_OK carries the trimmed response body in obj, which is parsed and then
            // stored in ExWordTable; MSG_LOADWORDS_NOK carries no data.
            switch (msg.what) {
                case MSG_LOADWORDS_OK:
                    theActivity.showWordExQuestion((String) msg.obj, true);
                    break;
                case MSG_LOADWORDS_NOK:
                    // An empty example and empty word forms still go through showWordExQuestion,
                    // so the quiz falls back to picking the meaning and the selectors are still
                    // drawn.
                    theActivity.showWordExQuestion("", "");
                    break;
                default:
                    break;
            }
        }
    }

    private ImageView iv_tipresult;
    private TextView tv_tiptitle;
    private TextView tv_wordstate;
    private TextView tv_learntype;
    private Button btn_easy;
    private Button btn_tip;
    private Button btn_senderror;
    private TextView tv_learnmaininfo;
    private TextView tv_learnsubinfo;
    private ImageButton ibtn_caretag;
    private ImageButton ibtn_back;
    private ImageView[] ivSelectors;
    private TextView[] tvSelectors;
    private TextView[] tvSelectorWords;
    /**
     * ivIDs, tvIDs and tvWIDs are parallel: index i of each names the image, meaning text and word
     * text of the same answer slot. The selector code assumes exactly four slots
     * (random.nextInt(4) and the four fixed selWordNames entries).
     */
    private int[] ivIDs = new int[]{
            R.id.iv_select1,
            R.id.iv_select2,
            R.id.iv_select3,
            R.id.iv_select4,
    };
    private int[] tvIDs = new int[]{
            R.id.tv_select1,
            R.id.tv_select2,
            R.id.tv_select3,
            R.id.tv_select4,
    };
    private int[] tvWIDs = new int[]{
            R.id.tv_selectword1,
            R.id.tv_selectword2,
            R.id.tv_selectword3,
            R.id.tv_selectword4,
    };
    /**
     * The current group, in order; each entry maps the WordTable column names to strings. It is
     * created empty in initUI and filled only by loadGroupData.
     */
    private ArrayList<HashMap<String, String>> msgListData;
    private String mstr_curwordname;
    private String mstr_curworddesc;
    /**
     * Holds "1" when the current word has a picture; showPictureSelectors uses it to choose
     * between image slots and tall text slots.
     */
    private String mstr_curHavePic;
    /**
     * Type of the word form being asked for, picked at random by parseWordExQuestion; an empty
     * value puts the quiz in meaning-only mode.
     */
    private String mstr_curWordOtherType;
    /**
     * The word form that the correct slot must show in LEARN_TYPE_OTHERS mode; it is written only
     * by parseWordExQuestion, so it keeps its last value between words.
     */
    private String mstr_curOtherTypeWord;

    private Handler mh_ProcessHandler;
    private boolean mb_isActivityRun;
    /**
     * Index into msgListData of the word on screen. It is also stamped into arg1 of each download
     * reply, so the handler can tell whether the reply still belongs to this word.
     */
    private int mi_curWordPos;
    private static final int MSG_LOADWORDS_OK = 12440;
    private static final int MSG_LOADWORDS_NOK = 12441;

    private MediaPlayer mplayer;
    /**
     * Set before each playback starts and read in onCompletion, so that only a finished word voice
     * chains to the example voice.
     */
    private int mi_playSrcType;
    static final int PLAY_SRCTYPE_WORD = 0;
    static final int PLAY_SRCTYPE_EXAMPLE = 1;
    private static final int WORD_SEL_NONE = 0;
    private static final int WORD_SEL_WRONG = 1;
    private static final int WORD_SEL_RIGHT = 2;
    /**
     * Records the first reaction to the current word. Only the move away from WORD_SEL_NONE
     * changes progress, so later wrong taps or a later study visit cannot lower or raise the score
     * a second time.
     */
    private int mi_curWordState;
    /**
     * Pool of meaning/word pairs that distractors are drawn from, built by createSelectors.
     */
    private ArrayList<HashMap<String, String>> selectorData;
    /**
     * Built-in fallback distractors; ARR_EN_WORDS and ARR_CH_WORDS are paired by index, and
     * createSelectors reads indexes 0 to MAX_SELECTOR_NUM - 1, so both arrays need at least that
     * many entries.
     */
    private static final String[] ARR_EN_WORDS = new String[]{
            "neck",
            "washroom",
            "jeans",
            "banana",
            "baseball",
            "France",
            "fish",
            "movie",
            "twins",
            "teacher",
            "housework",
            "mango",
            "sweets",
            "gold",
            "shadow",
            "unhappy",
            "monkey",
            "pear",
            "orange",
            "bird",
    };
    private static final String[] ARR_CH_WORDS = new String[]{
            "n.脖子",
            "n.洗手间",
            "n.牛仔裤",
            "n.香蕉",
            "n.棒球",
            "n.法国",
            "n. 鱼，鱼肉",
            "n.电影",
            "n.双胞胎",
            "n.教师",
            "n.家务",
            "n.芒果",
            "n.糖果；甜食",
            "n.金，金币",
            "n.阴影，影子",
            "adj.不幸的；不快乐的",
            "n.猴子",
            "n. 梨(树)",
            "n. 橘子，橙黄色",
            "n. 鸟，家禽",
    };
    /**
     * Created on a background thread in init_SoundPool; while it, or an entry in map_soundid, is
     * still missing, playTipVoice does nothing.
     */
    private SoundPool ms_soundpool;
    /**
     * Maps the tags "right" and "wrong" to sound ids; it is set to null if loading fails.
     */
    private Map<String, Integer> map_soundid;
    private static final int LEARN_TYPE_OTHERS = 0;
    private static final int LEARN_TYPE_SELCH = 1;
    /**
     * LEARN_TYPE_SELCH asks only for the meaning; LEARN_TYPE_OTHERS also asks for a word form, and
     * answerRight then checks both the meaning and the word text of a slot.
     */
    private int mi_curLearnType;//LEARN_TYPE_OTHERS

    /**
     * Size that the distractor pool is padded to from the built-in word arrays.
     */
    static final int MAX_SELECTOR_NUM = 20;
    /**
     * Marks the end of each word entry in the cache file; loadGroupData splits on it.
     */
    static final String DATA_FLIT_KEY = "<br>";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_learnmax);

        // The handler must exist before load_Content, because showing the first word may already
        // start a download whose reply is posted to it.
        mh_ProcessHandler = new LnLnActHandler(this);
        mb_isActivityRun = true;
        mi_curWordPos = 0;
        mi_curLearnType = LEARN_TYPE_OTHERS;
        mi_curWordState = WORD_SEL_NONE;
        mstr_curWordOtherType = "";
        mstr_curOtherTypeWord = "";

        ms_soundpool = null;
        map_soundid = new HashMap<>();
        // Sound and media players are set up before the first word is shown, because showCurWord
        // starts voice playback right away; initUI must also run first, since it creates
        // msgListData and the views that load_Content fills.
        init_SoundPool();
        initMediaPlayer();
        initUI();
        Intent intent = getIntent();
        if (intent != null) {
            // The "wordlist" bundle supplies the book id; without it load_Content returns and the
            // screen stays empty.
            Bundle bundle = intent.getBundleExtra("wordlist");
            load_Content(bundle);
        }
    }

    /**
     * Builds the group and shows the first word. A new group is read from the database and written
     * to the cache only when the stored learn state is LEARN_STATE_OVER; in every other state the
     * cached group from the last session is reused. msgListData is then always filled from the
     * cache file, so an absent or empty file leaves the list empty and show_Content reports that
     * the book is finished.
     */
    private void load_Content(Bundle bundle) {
        if (msgListData == null || bundle == null) {
            return;
        }
        ArrayList<HashMap<String, String>> temList = new ArrayList<>();

        int curlearnstate = CacheInfoMgr.getCurLearnState(this);
        //分组学习，学习进行中时采用缓存数据
        if (curlearnstate == CacheInfoMgr.LEARN_STATE_OVER) {
            procFlitGroup(bundle, temList);
            saveGroupData(temList);
        }
        loadGroupData(msgListData);
        createSelectors();
        show_Content();
    }

    /**
     * Builds selectorData from the group words whose havepic is "1", then tops it up from the
     * built-in arrays, skipping names already present, until it holds MAX_SELECTOR_NUM entries.
     * For example, 5 picture words that are not in the built-in list gain the first 15 built-in
     * pairs, giving 20. With 20 or more picture words, nothing is added and none are dropped.
     */
    private void createSelectors() {
        if (msgListData == null) {
            return;
        }
        selectorData = new ArrayList<>();
        for (int i = 0; i < msgListData.size(); i++) {
            HashMap<String, String> dataItem = msgListData.get(i);
            if (dataItem == null) {
                continue;
            }
            String wordname = dataItem.get("wordname");
            String worddesc = dataItem.get("worddesc");
            String havepic = dataItem.get("havepic");
            // Only words with pictures are kept, so any distractor drawn from the group can have
            // its image loaded in picture mode.
            if (havepic == null || !havepic.equals("1")) {
                continue;
            }
            HashMap<String, String> item = new HashMap<>();
            item.put("wordname", wordname);
            item.put("worddesc", worddesc);
            selectorData.add(item);
        }

        if (selectorData.size() < MAX_SELECTOR_NUM) {
            for (int i = 0; i < MAX_SELECTOR_NUM; i++) {
                String wordname = ARR_EN_WORDS[i];
                String worddesc = ARR_CH_WORDS[i];
                boolean has_sel = false;
                // A linear search by name stops a built-in word that is already in the pool from
                // appearing twice among the options.
                for (int j = 0; j < selectorData.size(); j++) {
                    HashMap<String, String> dataItem = selectorData.get(j);
                    if (dataItem == null) {
                        continue;
                    }
                    String tmp_wordname = dataItem.get("wordname");
                    if (wordname.equals(tmp_wordname)) {
                        has_sel = true;
                        break;
                    }
                }
                if (!has_sel) {
                    HashMap<String, String> item = new HashMap<>();
                    item.put("wordname", wordname);
                    item.put("worddesc", worddesc);
                    selectorData.add(item);
                }
                if (selectorData.size() >= MAX_SELECTOR_NUM) {
                    break;
                }
            }
        }
    }

    /**
     * Fills temList with up to getWordNumPerGroup() unmastered words from one book, starting after
     * the cached current word and wrapping round to the earliest rows when fewer remain. With a
     * group of 3, rows a,b,c,d,e and cached word b: a and b go to newList, and c,d,e fill the
     * group. With cached word e: a,b,c fill newList (capped at 3), d and e are skipped, and the
     * group is then filled from newList as a,b,c.
     */
    private void procFlitGroup(Bundle bundle, ArrayList<HashMap<String, String>> temList) {
        String bookid = bundle.getString("bookid");
        String curlearnword = CacheInfoMgr.getCurLearnWord(this);
        int wordnumgrp = getWordNumPerGroup();
        ArrayList<HashMap<String, String>> newList = new ArrayList<>();
        boolean hasNotStudy = false;
        int noStudyCnt = 0;
        // With no cached word, every row counts as "after" it, so the group simply takes the first
        // rows in query order.
        boolean bFind = curlearnword != null && curlearnword.length() > 0 ? false : true;
        MyOpenHelper db = new MyOpenHelper(this);
        // Only words below 100 are loaded, so a word that setCurWordProgress raised to 100 drops
        // out of later groups.
        String sql = "select * from WordTable where wordstate < " + CacheInfoMgr.WORD_VERY_KNOWN + " and bookid = ?" +
                " limit 1000" +
                " offset 0;";
        try {
            SQLiteDatabase readableDatabase = db.getReadableDatabase();
            if (readableDatabase != null) {
                Cursor cursor = readableDatabase.rawQuery(sql, new String[]{bookid});
                int curGrpNum = 0;
                if (cursor != null) {
                    temList.clear();
                    boolean bNext = cursor.moveToFirst();
                    while (bNext) {
                        String wordname = cursor.getString(cursor.getColumnIndex("wordname"));
                        String worddesc = cursor.getString(cursor.getColumnIndex("worddesc"));
                        String tmp_bookid = cursor.getString(cursor.getColumnIndex("bookid"));
                        String engvoice = cursor.getString(cursor.getColumnIndex("engvoice"));
                        String amvoice = cursor.getString(cursor.getColumnIndex("amvoice"));
                        String havepic = cursor.getString(cursor.getColumnIndex("havepic"));
                        String wordstate = "" + cursor.getLong(cursor.getColumnIndex("wordstate"));
                        String remark = cursor.getString(cursor.getColumnIndex("remark"));
                        String voicesrc = "" + cursor.getLong(cursor.getColumnIndex("voicesrc"));

                        // The size check comes after the columns are read but before the item is
                        // stored, so reading stops as soon as the group is full.
                        if (curGrpNum >= wordnumgrp) {
                            break;
                        }
                        HashMap<String, String> item = new HashMap<>();
                        item.put("wordname", wordname);
                        item.put("worddesc", worddesc);
                        item.put("bookid", tmp_bookid);
                        item.put("engvoice", engvoice);
                        item.put("amvoice", amvoice);
                        item.put("havepic", havepic);
                        item.put("wordstate", wordstate);
                        item.put("remark", remark);
                        item.put("voicesrc", voicesrc);
                        // The row equal to the cached word lands in newList rather than temList,
                        // because bFind becomes true only after the row has been placed.
                        if (bFind) {
                            temList.add(item);
                            curGrpNum++;
                        } else if (noStudyCnt < wordnumgrp) {
                            hasNotStudy = true;
                            newList.add(item);
                            noStudyCnt++;
                        }
                        if (wordname.equals(curlearnword)) {
                            bFind = true;
                        }
                        bNext = cursor.moveToNext();
                    }
                    cursor.close();
                }
                readableDatabase.close();
                // Wrap-around: when too few words follow the cached word, the earliest rows saved
                // in newList complete the group, in query order.
                if (curGrpNum < wordnumgrp && hasNotStudy) {
                    for (int i = 0; i < newList.size(); i++) {
                        HashMap<String, String> item = newList.get(i);
                        temList.add(item);
                        curGrpNum++;
                        if (curGrpNum >= wordnumgrp) {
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
     * Rewrites the whole file with the group: one key=value; list per word, each followed by
     * DATA_FLIT_KEY. A null remark is written empty; any other null field is appended as the text
     * "null" and comes back that way from loadGroupData. No field may contain DATA_FLIT_KEY,
     * because that string alone separates entries when reading.
     */
    private void saveGroupData(ArrayList<HashMap<String, String>> temList) {
        if (temList == null)
            return;
        StringBuilder strbuilder = new StringBuilder();
        for (int i = 0; i < temList.size(); i++) {
            HashMap<String, String> item = temList.get(i);
            String wordname = item.get("wordname");
            String worddesc = item.get("worddesc");
            String bookid = item.get("bookid");
            String engvoice = item.get("engvoice");
            String amvoice = item.get("amvoice");
            String havepic = item.get("havepic");
            String wordstate = item.get("wordstate");
            String remark = item.get("remark");
            String voicesrc = item.get("voicesrc");

            // entry format: key=value;key=value;...
            strbuilder.append("wordname").append("=").append(wordname).append(";");
            strbuilder.append("worddesc").append("=").append(worddesc).append(";");
            strbuilder.append("bookid").append("=").append(bookid).append(";");
            strbuilder.append("engvoice").append("=").append(engvoice).append(";");
            strbuilder.append("amvoice").append("=").append(amvoice).append(";");
            strbuilder.append("havepic").append("=").append(havepic).append(";");
            strbuilder.append("wordstate").append("=").append(wordstate).append(";");
            strbuilder.append("remark").append("=").append(remark == null ? "" : remark).append(";");
            strbuilder.append("voicesrc").append("=").append(voicesrc).append(";");
            strbuilder.append(DATA_FLIT_KEY);
        }

        // Both saveGroupData and loadGroupData build this same path from R.string.leartable_file,
        // which is what ties the two together.
        String newbookCacheDir = "";
        String strTableFile = getResources().getString(R.string.leartable_file);
        newbookCacheDir = CacheInfoMgr.Instance().getSystemDBPath(this, strTableFile);
        File filesavePath = new File(newbookCacheDir, strTableFile);
        try {
            // Missing parent directories are created first, because createNewFile fails when the
            // directory does not exist.
            if (!filesavePath.exists()) {
                if (!filesavePath.getParentFile().exists()) {
                    filesavePath.getParentFile().mkdirs();
                }
                filesavePath.createNewFile();
            }
            FileWriter writer = new FileWriter(filesavePath);
            writer.write(strbuilder.toString());
            writer.flush();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends the entries of the cache file to templist without clearing it first. Non-blank lines
     * are joined without line breaks, and the text is then cut at each DATA_FLIT_KEY; each piece
     * is read field by field with CacheInfoMgr.getValueByKey. For example,
     * "wordname=neck;...;<br>wordname=fish;...;<br>" gives two entries. Any text after the last
     * separator is dropped.
     */
    private void loadGroupData(ArrayList<HashMap<String, String>> templist) {
        if (templist == null)
            return;
        String newbookCacheDir = "";
        String strTableFile = getResources().getString(R.string.leartable_file);
        newbookCacheDir = CacheInfoMgr.Instance().getSystemDBPath(this, strTableFile);
        File filesavePath = new File(newbookCacheDir, strTableFile);
        if (!filesavePath.exists()) {
            return;
        }
        StringBuilder strbuilder = new StringBuilder();
        FileInputStream fis = null;
        BufferedReader br = null;
        try {
            fis = new FileInputStream(filesavePath);
            br = new BufferedReader(new InputStreamReader(fis));
            String readstr = br.readLine();
            while (readstr != null) {
                // Line breaks are thrown away, so a field that spans lines is joined back together
                // without its newline.
                if (readstr.trim().length() > 0) {
                    strbuilder.append(readstr);
                }
                readstr = br.readLine();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                br.close();
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        String strValue = strbuilder.toString();
        if (strValue == null || strValue.length() <= 0) {
            return;
        }
        int flitIndex = strValue.indexOf(DATA_FLIT_KEY);
        // Each pass removes one entry and its separator from the front of strValue, and the loop
        // ends when no separator remains.
        while (flitIndex >= 0 && strValue.length() > 0) {
            String curentry = strValue.substring(0, flitIndex);
            strValue = strValue.substring(flitIndex + DATA_FLIT_KEY.length());

            String wordname = CacheInfoMgr.getValueByKey(curentry, "wordname");
            String worddesc = CacheInfoMgr.getValueByKey(curentry, "worddesc");
            String bookid = CacheInfoMgr.getValueByKey(curentry, "bookid");
            String engvoice = CacheInfoMgr.getValueByKey(curentry, "engvoice");
            String amvoice = CacheInfoMgr.getValueByKey(curentry, "amvoice");
            String havepic = CacheInfoMgr.getValueByKey(curentry, "havepic");
            String wordstate = CacheInfoMgr.getValueByKey(curentry, "wordstate");
            String remark = CacheInfoMgr.getValueByKey(curentry, "remark");
            String voicesrc = CacheInfoMgr.getValueByKey(curentry, "voicesrc");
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
            templist.add(item);

            flitIndex = strValue.indexOf(DATA_FLIT_KEY);
        }
    }

    /**
     * Words per group come from the app's shared preferences; the default is 10 when the key is
     * unset.
     */
    private int getWordNumPerGroup() {
        String strConfigName = getResources().getString(R.string.config_file);
        String wordgrpkey = getResources().getString(R.string.wordnum_grpkey);
        return getSharedPreferences(strConfigName, 0).getInt(wordgrpkey, 10);
    }

    private void show_Content() {
        if (msgListData == null) {
            return;
        }
        // An empty group means the query or the cache produced no words; the dialog can only be
        // closed through its button, which ends the screen.
        if (msgListData.size() <= 0) {
            new AlertDialog.Builder(this)
                    .setTitle("温馨提示")
                    .setMessage("当前单词本已经学完")
                    .setNegativeButton("知道了", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).setCancelable(false).show();
        } else {
            mi_curWordPos = 0;
            int curLearnState = CacheInfoMgr.getCurLearnState(this);
            // In any state other than LEARN_STATE_OVER, the session resumes at the cached word's
            // position in the group; if that word is not found, it starts at 0.
            if (curLearnState != CacheInfoMgr.LEARN_STATE_OVER) {
                String curLearnWord = CacheInfoMgr.getCurLearnWord(this);
                for (int i = 0; i < msgListData.size(); i++) {
                    HashMap<String, String> item = msgListData.get(i);
                    if (item.get("wordname").equals(curLearnWord)) {
                        mi_curWordPos = i;
                        break;
                    }
                }
            }
            showCurWord();
        }
    }

    /**
     * Shows the word at mi_curWordPos and records it as the current word. Setting
     * LEARN_STATE_LEARN here means that the next visit reuses the cached group instead of building
     * a new one.
     */
    private void showCurWord() {
        if (msgListData == null) {
            return;
        }
        if (mi_curWordPos < 0 || mi_curWordPos >= msgListData.size()) {
            return;
        }
        HashMap<String, String> item = msgListData.get(mi_curWordPos);
        mstr_curwordname = item.get("wordname");
        mstr_curworddesc = item.get("worddesc");
        mstr_curHavePic = item.get("havepic");
        // The placeholder prompt stays until showWordExQuestion replaces it; when the example has
        // to be downloaded, that only happens once the reply arrives.
        tv_learntype.setText("学习内容准备中...");
        tryShowWordExQuestion(mstr_curwordname);
        playQuestionVoice(CacheInfoMgr.getVoiceType(this), item.get("voicesrc"));
        String wordstate = item.get("wordstate");
        tv_wordstate.setText("掌握度：" + wordstate + "%");
        int istate = 0;
        if (CacheInfoMgr.isNumeric(wordstate.trim())) {
            istate = CacheInfoMgr.parse2Int(wordstate.trim());
        }
        // The parsed progress is kept as the view's tag, and a non-numeric state is stored as 0.
        tv_wordstate.setTag(istate);
        int curpos = mi_curWordPos + 1;
        int totalnum = msgListData.size();
        tv_tiptitle.setText(curpos + "/" + totalnum);
        CacheInfoMgr.setCurLearnWord(this, mstr_curwordname);
        CacheInfoMgr.setCurLearnState(this, CacheInfoMgr.LEARN_STATE_LEARN);

        //设置收藏状态
        if (CacheInfoMgr.Instance().isWordinBook(this, "SYSBOOK_DIY", mstr_curwordname)) {
            ibtn_caretag.setImageResource(R.drawable.select);
        } else {
            ibtn_caretag.setImageResource(R.drawable.unselect);
        }
        // The result mark is hidden and the answer state reset, so that the first tap on this word
        // is the one that counts.
        iv_tipresult.setVisibility(View.INVISIBLE);
        mi_curWordState = WORD_SEL_NONE;
    }

    /**
     * Meaning-only mode shows image slots and hides the word-form text, while word-form mode does
     * the opposite; the fill methods then set the slot contents.
     */
    private void showSelectors() {
        if (mi_curLearnType == LEARN_TYPE_SELCH) {
            for (int i = 0; i < ivIDs.length; i++) {
                tvSelectorWords[i].setVisibility(View.INVISIBLE);
                ivSelectors[i].setVisibility(View.VISIBLE);
            }
            showPictureSelectors();
        } else {
            for (int i = 0; i < ivIDs.length; i++) {
                tvSelectorWords[i].setVisibility(View.VISIBLE);
                ivSelectors[i].setVisibility(View.INVISIBLE);
            }
            showWordFormSelectors();
        }
    }

    /**
     * Fills the four slots for word-form mode: one random slot gets the correct meaning and
     * mstr_curOtherTypeWord, and the others get a meaning from the pool, excluding the current
     * word, paired with a word line. A slot counts as filled once its selWordNames entry is
     * non-empty.
     */
    private void showWordFormSelectors() {
        if (msgListData == null || selectorData == null) {
            return;
        }
        String[] selWordNames = new String[tvSelectors.length];
        selWordNames[0] = "";
        selWordNames[1] = "";
        selWordNames[2] = "";
        selWordNames[3] = "";
        String curworddesc = mstr_curworddesc;
        String curwordname = mstr_curwordname;
        ArrayList<HashMap<String, String>> tmpSelData = new ArrayList<>();

        for (int i = 0; i < selectorData.size(); i++) {
            HashMap<String, String> item = selectorData.get(i);
            if (item == null) {
                continue;
            }
            String wordname = item.get("wordname");
            if (!wordname.equals(curwordname)) {
                tmpSelData.add(item);
            }
        }

        try {
            Random random = new Random();
            // randIndex picks which of the four slots holds the correct answer.
            int randIndex = random.nextInt(4);
            tvSelectors[randIndex].setText(curworddesc);
            selWordNames[randIndex] = mstr_curOtherTypeWord;
            tvSelectorWords[randIndex].setText(mstr_curOtherTypeWord);
            // With three or fewer distractors, each one fills the next empty slot in order, so
            // slots can stay with old text when the pool is short.
            if (tmpSelData.size() <= 3) {
                for (int i = 0; i < tmpSelData.size(); i++) {
                    HashMap<String, String> item = tmpSelData.get(i);
                    for (int j = 0; j < tvSelectors.length; j++) {
                        if (selWordNames[j].length() > 0) {
                            continue;
                        }
                        // j % 3 passes 0,1,2,0 for slots 0 to 3. When tryOtherTypeWord returns
                        // text, the slot shows that form of the current word next to a
                        // distractor's meaning; otherwise it shows the distractor's own name.
                        String othertypeword = CacheInfoMgr.tryOtherTypeWord(mstr_curwordname, mstr_curWordOtherType, j % 3);
                        if (othertypeword != null && othertypeword.length() > 0) {
                            selWordNames[j] = othertypeword;
                        } else {
                            selWordNames[j] = item.get("wordname");
                        }
                        tvSelectorWords[j].setText(selWordNames[j]);
                        tvSelectors[j].setText(item.get("worddesc"));
                        break;
                    }
                }
            } else {
                // The four slots take consecutive pool entries from a random start, wrapping once.
                // With 19 entries and start 17, slots 0 to 3 read entries 17, 18, 0 and 1; a
                // single subtraction is enough because j is at most 3 and this branch needs at
                // least 4 entries.
                int randindex = random.nextInt(tmpSelData.size());
                for (int j = 0; j < tvSelectors.length; j++) {
                    int nowindex = j + randindex;
                    if (nowindex >= tmpSelData.size()) {
                        nowindex -= tmpSelData.size();
                    }
                    HashMap<String, String> item = tmpSelData.get(nowindex);
                    // The correct slot is skipped, so its pool entry goes unused for that round.
                    if (selWordNames[j].length() <= 0) {
                        String othertypeword = CacheInfoMgr.tryOtherTypeWord(mstr_curwordname, mstr_curWordOtherType, j % 3);
                        if (othertypeword != null && othertypeword.length() > 0) {
                            selWordNames[j] = othertypeword;
                        } else {
                            selWordNames[j] = item.get("wordname");
                        }
                        tvSelectorWords[j].setText(selWordNames[j]);
                        tvSelectors[j].setText(item.get("worddesc"));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the four slots for meaning-only mode in the same way as showWordFormSelectors, but
     * every slot uses a name from the pool. selWordNames is kept so that each slot can load the
     * picture of the word it stands for.
     */
    private void showPictureSelectors() {
        if (msgListData == null || selectorData == null) {
            return;
        }
        String[] selWordNames = new String[tvSelectors.length];
        selWordNames[0] = "";
        selWordNames[1] = "";
        selWordNames[2] = "";
        selWordNames[3] = "";
        String curworddesc = mstr_curworddesc;
        String curwordname = mstr_curwordname;
        ArrayList<HashMap<String, String>> tmpSelData = new ArrayList<>();

        for (int i = 0; i < selectorData.size(); i++) {
            HashMap<String, String> item = selectorData.get(i);
            if (item == null) {
                continue;
            }
            String wordname = item.get("wordname");
            if (!wordname.equals(curwordname)) {
                tmpSelData.add(item);
            }
        }

        try {
            Random random = new Random();
            int randIndex = random.nextInt(4);
            tvSelectors[randIndex].setText(curworddesc);
            // The correct slot holds the current word's own name, so its picture matches the word
            // being asked.
            selWordNames[randIndex] = mstr_curwordname;
            if (tmpSelData.size() <= 3) {
                for (int i = 0; i < tmpSelData.size(); i++) {
                    HashMap<String, String> item = tmpSelData.get(i);
                    for (int j = 0; j < tvSelectors.length; j++) {
                        if (selWordNames[j].length() <= 0) {
                            selWordNames[j] = item.get("wordname");
                            tvSelectors[j].setText(item.get("worddesc"));
                            break;
                        }
                    }
                }
            } else {
                int randindex = random.nextInt(tmpSelData.size());
                for (int j = 0; j < tvSelectors.length; j++) {
                    int nowindex = j + randindex;
                    if (nowindex >= tmpSelData.size()) {
                        nowindex -= tmpSelData.size();
                    }
                    HashMap<String, String> item = tmpSelData.get(nowindex);
                    if (selWordNames[j].length() <= 0) {
                        selWordNames[j] = item.get("wordname");
                        tvSelectors[j].setText(item.get("worddesc"));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // When the current word has a picture, slot text shrinks to 20dp under the image;
        // otherwise the images are hidden and the text grows to 100dp, so the meanings alone fill
        // the slots.
        if (mstr_curHavePic.equals("1")) {
            for (int i = 0; i < tvIDs.length; i++) {
                ivSelectors[i].setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tvSelectors[i].getLayoutParams();
                params.height = CacheInfoMgr.dip2px(this, 20);
                tvSelectors[i].setLayoutParams(params);
                loadWordPicture(selWordNames[i], ivSelectors[i]);
            }
        } else {
            for (int i = 0; i < tvIDs.length; i++) {
                ivSelectors[i].setVisibility(View.INVISIBLE);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tvSelectors[i].getLayoutParams();
                params.height = CacheInfoMgr.dip2px(this, 100);
                tvSelectors[i].setLayoutParams(params);
            }
        }
    }

    /**
     * Question audio is always the current word's voice; what plays afterwards is decided in
     * onCompletion.
     */
    private void playQuestionVoice(int voicetype, String voicesrc) {
        playWordVoice(mstr_curwordname, voicetype, voicesrc);
    }

    /**
     * The same loading drawable serves as both placeholder and error image, so a failed load looks
     * like a load that has not yet finished.
     */
    private void loadWordPicture(String wordname, ImageView imageView) {
        String URL = CacheInfoMgr.getWordPictureURL(this, wordname);
        Glide.with(this)
                .load(URL)
                .asBitmap()
                .fitCenter()
                .placeholder(R.drawable.picloading)
                .error(R.drawable.picloading)
                .into(imageView);
    }

    /**
     * Looks the word up in ExWordTable and shows it at once when found. Otherwise a download is
     * started, and the question appears only when the handler receives the reply; meanwhile the
     * mode is set to meaning-only.
     */
    private void tryShowWordExQuestion(String curwordname) {
        if (curwordname == null || curwordname.length() <= 0) {
            return;
        }
        MyOpenHelper db = new MyOpenHelper(this);
        String sql = "select * from ExWordTable where wordname = ?";
        try {
            SQLiteDatabase readableDatabase = db.getReadableDatabase();
            if (readableDatabase != null) {
                Cursor cursor = readableDatabase.rawQuery(sql, new String[]{curwordname});
                if (cursor != null) {
                    boolean bFind = cursor.moveToFirst();
                    if (bFind) {
                        String engexample = cursor.getString(cursor.getColumnIndex("engexample"));
                        String others = cursor.getString(cursor.getColumnIndex("others"));
                        showWordExQuestion(engexample, others);
                    } else {
                        dnWordExInfo(curwordname);
                        mi_curLearnType = LEARN_TYPE_SELCH;
                    }
                    cursor.close();
                }
                readableDatabase.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The word name is appended to the query string exactly as given, with no encoding.
     */
    private void dnWordExInfo(String curwordname) {
        String strUrl = getResources().getString(R.string.get_wordex_info);
        strUrl += "?wordname=" + curwordname;
        DownLoad_Link_String(strUrl, MSG_LOADWORDS_OK, MSG_LOADWORDS_NOK);
    }

    /**
     * Handles a downloaded reply: it reads the wordname, engexample, chexample and others fields
     * with getValueByKey, shows the question, and then stores the row when write2db is set. The
     * next visit to this word then finds it in ExWordTable and needs no request.
     */
    private void showWordExQuestion(String retData, boolean write2db) {
        if (retData == null || retData.length() <= 0) {
            showWordExQuestion("", "");
            return;
        }
        String wordname = CacheInfoMgr.getValueByKey(retData, "wordname");
        String engexamplescore = CacheInfoMgr.getValueByKey(retData, "engexample");
        String chexamplescore = CacheInfoMgr.getValueByKey(retData, "chexample");
        String others = CacheInfoMgr.getValueByKey(retData, "others");
        showWordExQuestion(engexamplescore, others);
        // The row is inserted after the question is shown, so a failed insert does not stop the
        // quiz.
        if (write2db) {
            MyOpenHelper db = new MyOpenHelper(this);
            try {
                SQLiteDatabase readableDatabase = db.getReadableDatabase();
                if (readableDatabase != null) {
                    ContentValues values = new ContentValues();
                    values.put("wordname", wordname);
                    values.put("engexample", engexamplescore);
                    values.put("chexample", chexamplescore);
                    values.put("others", others);

                    readableDatabase.insert("ExWordTable", null, values);
                }
                readableDatabase.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Chooses the quiz mode and fills the question area. A null example returns before the
     * selectors are drawn, while an empty one still shows them. Word-form mode is used only when
     * parseWordExQuestion yields a non-empty type.
     */
    private void showWordExQuestion(String engexamplescore, String others) {
        if (engexamplescore == null)
            return;
        if (others == null) {
            others = "";
        }
        mstr_curWordOtherType = parseWordExQuestion(others);
        if (mstr_curWordOtherType != null && mstr_curWordOtherType.length() > 0) {
            mi_curLearnType = LEARN_TYPE_OTHERS;
        } else {
            mi_curLearnType = LEARN_TYPE_SELCH;
        }

        if (mi_curLearnType == LEARN_TYPE_SELCH) {
            tv_learnmaininfo.setText(mstr_curwordname);
            tv_learnmaininfo.setTextSize(24);
            tv_learnmaininfo.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            // The tag keeps the plain example text for voice playback, while the view shows the
            // HTML-rendered version.
            tv_learnsubinfo.setTag(CacheInfoMgr.getRealEngExample(engexamplescore));
            tv_learnsubinfo.setText(Html.fromHtml(engexamplescore));
            tv_learntype.setText("请选择正确释义");
        } else {
            tv_learnmaininfo.setText(mstr_curwordname);
            tv_learnmaininfo.setTextSize(24);
            tv_learnmaininfo.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            tv_learnsubinfo.setTag(CacheInfoMgr.getRealEngExample(engexamplescore));
            tv_learnsubinfo.setText(Html.fromHtml(engexamplescore));
            showOthersTypeText(mstr_curWordOtherType);
        }
        showSelectors();
    }

    /**
     * Builds the prompt from the type's display text, shown in bold next to the meaning request.
     */
    private void showOthersTypeText(String mstr_curWordOtherType) {
        if (mstr_curWordOtherType == null || mstr_curWordOtherType.length() <= 0) {
            tv_learntype.setText("请选择正确释义");
            return;
        }
        String typename = CacheInfoMgr.getWordOthersTypeText(mstr_curWordOtherType);
        tv_learntype.setText(Html.fromHtml("请选择正确释义和<strong>" + typename + "</strong>"));
    }

    /**
     * Parses the word-form list and picks one entry at random; its word becomes the required
     * answer and its type is returned. If the list is empty, it returns "", which selects
     * meaning-only mode.
     */
    private String parseWordExQuestion(String others) {
        if (others == null || others.length() <= 0) {
            return "";
        }
        String othertype = "";
        ArrayList<HashMap<String, String>> outList = new ArrayList<>();
        int listcount = CacheInfoMgr.parseWordOthersType(outList, others);
        if (listcount > 0) {
            Random random = new Random();
            int index = random.nextInt(listcount);
            HashMap<String, String> item = outList.get(index);
            if (item != null) {
                String selword = item.get("word");
                othertype = item.get("type");
                mstr_curOtherTypeWord = selword;
            }
        }
        return othertype;
    }

    /**
     * Binds the views and routes all clicks to onClick. Every slot's image, meaning and word views
     * are clickable, so a tap anywhere on a slot answers with that slot.
     */
    private void initUI() {
        iv_tipresult = (ImageView) findViewById(R.id.iv_tipresult);
        ibtn_back = (ImageButton) findViewById(R.id.ibtn_back);
        ibtn_caretag = (ImageButton) findViewById(R.id.ibtn_caretag);
        tv_tiptitle = (TextView) findViewById(R.id.tv_tiptitle);
        tv_wordstate = (TextView) findViewById(R.id.tv_wordstate);
        tv_learnmaininfo = (TextView) findViewById(R.id.tv_learnmaininfo);
        tv_learnsubinfo = (TextView) findViewById(R.id.tv_learnsubinfo);

        tv_learntype = (TextView) findViewById(R.id.tv_learntype);
        btn_easy = (Button) findViewById(R.id.btn_easy);
        btn_tip = (Button) findViewById(R.id.btn_tip);
        btn_senderror=(Button) findViewById(R.id.btn_senderror);
        ibtn_back.setOnClickListener(this);
        btn_easy.setOnClickListener(this);
        btn_tip.setOnClickListener(this);
        ibtn_caretag.setOnClickListener(this);

        tv_learnmaininfo.setOnClickListener(this);
        tv_learnsubinfo.setOnClickListener(this);
        btn_senderror.setOnClickListener(this);

        tvSelectors = new TextView[tvIDs.length];
        ivSelectors = new ImageView[tvIDs.length];
        tvSelectorWords = new TextView[tvIDs.length];
        for (int i = 0; i < tvIDs.length; i++) {
            tvSelectors[i] = (TextView) findViewById(tvIDs[i]);
            ivSelectors[i] = (ImageView) findViewById(ivIDs[i]);
            tvSelectorWords[i] = (TextView) findViewById(tvWIDs[i]);
            tvSelectors[i].setOnClickListener(this);
            ivSelectors[i].setOnClickListener(this);
            tvSelectorWords[i].setOnClickListener(this);
            // Slot text auto-sizes between 12 and 20 dip in steps of 1, so long meanings fit the
            // fixed slot size.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(tvSelectors[i], 12, 20, 1, TypedValue.COMPLEX_UNIT_DIP);
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(tvSelectorWords[i], 12, 20, 1, TypedValue.COMPLEX_UNIT_DIP);
        }

        // msgListData is created here and not in the field declaration; load_Content returns early
        // if this has not run.
        msgListData = new ArrayList<>();
    }

    @Override
    protected void onDestroy() {
        // The flag is cleared before the players are released, so handler replies that arrive
        // later are ignored.
        mb_isActivityRun = false;
        if (ms_soundpool != null) {
            ms_soundpool.release();
            ms_soundpool = null;
        }

        releaseMediaPlayer();
        super.onDestroy();
    }

    /**
     * The hardware back key reports the same result code as the on-screen back button, so the
     * caller sees the same result both ways.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(CacheInfoMgr.LEARN_FIN_CODE);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibtn_back:
                setResult(CacheInfoMgr.LEARN_FIN_CODE);
                finish();
                break;
            // "Too easy" sets progress straight to 100 and moves on without any check on the
            // answer state; the word then drops out of later groups built by procFlitGroup.
            case R.id.btn_easy://太简单
                setCurWordProgress(100, 100);
                nextWord();
                break;
            case R.id.btn_tip://学习
                toStudyWord();
                break;
            case R.id.ibtn_caretag://收藏
                chgCurWordCareState();
                break;
            // Tapping the word or its example replays the word voice, which is followed again by
            // the example.
            case R.id.tv_learnmaininfo:
            case R.id.tv_learnsubinfo:
                try {
                    HashMap<String, String> item = msgListData.get(mi_curWordPos);
                    playQuestionVoice(CacheInfoMgr.getVoiceType(this), item.get("voicesrc"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.btn_senderror:
                FeedBackWrongInfo();
                break;
            default:
                // Every other id is treated as a possible selector view; ids that match no slot
                // are ignored.
                procSelectorItemsClick(v.getId());
                break;
        }
    }

    /**
     * Opens the error-report screen with the current word and its meaning.
     */
    private void FeedBackWrongInfo() {
        if (msgListData == null || mi_curWordPos < 0 || mi_curWordPos >= msgListData.size()) {
            return;
        }
        HashMap<String, String> item = msgListData.get(mi_curWordPos);
        String strWordName = item.get("wordname");
        String strWordDesc = item.get("worddesc");
        Intent intent = new Intent(this, FeedWrongActivity.class);
        intent.putExtra("wordname", strWordName);
        intent.putExtra("worddesc", strWordDesc);
        startActivity(intent);
    }

    /**
     * Opens the study screen for the current word; its result comes back in onActivityResult.
     */
    private void toStudyWord() {
        if (msgListData == null || mi_curWordPos < 0 || mi_curWordPos >= msgListData.size()) {
            return;
        }
        HashMap<String, String> item = msgListData.get(mi_curWordPos);
        String strWordName = item.get("wordname");
        String strWordDesc = item.get("worddesc");
        Intent intent = new Intent(this, LearnWordActivity.class);
        intent.putExtra("wordname", strWordName);
        intent.putExtra("worddesc", strWordDesc);
        startActivityForResult(intent, CacheInfoMgr.LEARN_WORD_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent dataintent) {
        if (requestCode == CacheInfoMgr.LEARN_WORD_CODE) {
            // Returning from the study screen with RESULT_FIRST_USER before any answer counts as a
            // wrong first answer, so progress gets the same 50/15 update as a wrong tap.
            if (resultCode == Activity.RESULT_FIRST_USER
                    && mi_curWordState == WORD_SEL_NONE) {
                mi_curWordState = WORD_SEL_WRONG;
                setCurWordProgress(50, 15);
            }
        }
        super.onActivityResult(requestCode, resultCode, dataintent);
    }

    /**
     * Finds which slot owns the tapped view and checks that slot's trimmed texts. A right answer
     * always moves on, but only changes progress when it is the first reaction; a wrong answer
     * keeps the word on screen.
     */
    private void procSelectorItemsClick(int selviewid) {
        for (int i = 0; i < tvIDs.length; i++) {
            if (selviewid == tvIDs[i] || selviewid == ivIDs[i] || selviewid == tvWIDs[i]) {
                String strDesc = tvSelectors[i].getText().toString().trim();
                String strWord = tvSelectorWords[i].getText().toString().trim();
                boolean bAnswerRight = answerRight(strDesc, strWord);
                if (bAnswerRight) {
                    if (mi_curWordState == WORD_SEL_NONE) {
                        mi_curWordState = WORD_SEL_RIGHT;
                        setCurWordProgress(70, 15);
                    }
                    nextWord();
                } else {
                    if (mi_curWordState == WORD_SEL_NONE) {
                        mi_curWordState = WORD_SEL_WRONG;
                        setCurWordProgress(50, 15);
                    }
                }
                break;
            }
        }
    }

    /**
     * Raises the current word's progress, then writes it to the cache file and to WordTable. With
     * a floor of 50 or 70, a lower value rises to the floor, a value from the floor to 99 grows by
     * progincre, capped at 100, and a floor of 100 sets 100. For example, with (70, 15): 40
     * becomes 70, 80 becomes 95 and 90 becomes 100. Floors other than these three leave the value
     * unchanged.
     */
    private void setCurWordProgress(int minprogress, int progincre) {
        if (msgListData == null || mi_curWordPos < 0 || mi_curWordPos >= msgListData.size()) {
            return;
        }
        HashMap<String, String> item = msgListData.get(mi_curWordPos);
        String wordstate = item.get("wordstate");
        String wordname = item.get("wordname");
        String bookid = item.get("bookid");
        int istate = 0;
        // A non-numeric state starts at the floor and then takes the increment step, so (70, 15)
        // gives 85 and (50, 15) gives 65.
        if (CacheInfoMgr.isNumeric(wordstate.trim())) {
            istate = CacheInfoMgr.parse2Int(wordstate.trim());
        } else {
            istate = minprogress;
        }
        if (minprogress == 50) {
            if (istate < minprogress) {
                istate = minprogress;
            } else if (istate < 100) {
                istate = Math.min(istate + progincre, 100);
            } else {
                istate = 100;
            }
        } else if (minprogress == 100) {
            istate = 100;
        } else if (minprogress == 70) {
            if (istate < minprogress) {
                istate = minprogress;
            } else if (istate < 100) {
                istate = Math.min(istate + progincre, 100);
            } else {
                istate = 100;
            }
        }

        // The in-memory entry is updated before the cache is rewritten, so a resumed session shows
        // the new progress.
        item.put("wordstate", "" + istate);
        saveGroupData(msgListData);

        MyOpenHelper db = new MyOpenHelper(this);
        try {
            SQLiteDatabase readableDatabase = db.getReadableDatabase();
            if (readableDatabase != null) {
                ContentValues values = new ContentValues();
                values.put("wordstate", istate);
                // The row is matched on both book id and word name, so the same word in other
                // books keeps its own progress.
                readableDatabase.update("WordTable", values, "bookid = ? and wordname = ? ", new String[]{bookid, wordname});
                readableDatabase.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the right/wrong mark and tone and reports the result. Meaning-only mode compares only
     * the meaning; word-form mode also needs the slot's word text to equal mstr_curOtherTypeWord.
     */
    private boolean answerRight(String strDesc, String strWord) {
        if (strDesc == null || strWord == null) {
            return false;
        }
        if (mi_curLearnType == LEARN_TYPE_SELCH) {
            if (!strDesc.equals(mstr_curworddesc)) {
                iv_tipresult.setVisibility(View.VISIBLE);
                iv_tipresult.setImageResource(R.drawable.wrong);
                playTipVoice("wrong");
                return false;
            } else {
                iv_tipresult.setVisibility(View.VISIBLE);
                iv_tipresult.setImageResource(R.drawable.right);
                playTipVoice("right");
                return true;
            }
        } else {
            if (!strDesc.equals(mstr_curworddesc) || !strWord.equals(mstr_curOtherTypeWord)) {
                iv_tipresult.setVisibility(View.VISIBLE);
                iv_tipresult.setImageResource(R.drawable.wrong);
                playTipVoice("wrong");
                return false;
            } else {
                iv_tipresult.setVisibility(View.VISIBLE);
                iv_tipresult.setImageResource(R.drawable.right);
                playTipVoice("right");
                return true;
            }
        }
    }

    /**
     * Advances to the next word and awards points. For every word but the last, one unit of
     * SCORE_ONE_HIGLEARN is added. On the last word, a single award of the group size times
     * SCORE_ONE_HIGLEARN is added instead, so with 10 words and a unit of 2 that is 20, and the
     * group then ends.
     */
    private void nextWord() {
        if (mi_curWordPos + 1 >= msgListData.size()) {
            int rewardcount = msgListData.size() * UserInfoUtil.SCORE_ONE_HIGLEARN;
            UserInfoUtil.addUserScoreofLocal(this, UserInfoUtil.SCORE_ONE_HIGLEARN * msgListData.size(), "    奖励积分 " + rewardcount + "    ");
            procEndGroup();
        } else {
            UserInfoUtil.addUserScoreofLocal(this, UserInfoUtil.SCORE_ONE_HIGLEARN, "    奖励积分 " + UserInfoUtil.SCORE_ONE_HIGLEARN + "    ");
            mi_curWordPos++;
            int curpos = mi_curWordPos + 1;
            int totalnum = msgListData.size();
            tv_tiptitle.setText(curpos + "/" + totalnum);
            // The mode is reset, and showWordExQuestion sets it again once the next word's data is
            // known.
            mi_curLearnType = LEARN_TYPE_OTHERS;
            showCurWord();
        }
    }

    /**
     * Ends the group and chooses the next start state. If any word is still below WORD_VERY_KNOWN,
     * the state becomes LEARN_STATE_LNOVER and the first such word is stored, so the next session
     * reuses the cached group from that word. If none is left, the state becomes LEARN_STATE_OVER
     * with an empty word, and the next session builds a fresh group.
     */
    private void procEndGroup() {
        String curLearnWord = "";
        for (int i = 0; msgListData != null && i < msgListData.size(); i++) {
            HashMap<String, String> item = msgListData.get(i);
            if (item != null) {
                String wordstate = item.get("wordstate").trim();
                if (CacheInfoMgr.isNumeric(wordstate)) {
                    int istate = CacheInfoMgr.parse2Int(wordstate);
                    if (istate < CacheInfoMgr.WORD_VERY_KNOWN) {
                        curLearnWord = item.get("wordname");
                        break;
                    }
                }
            }
        }
        if (curLearnWord != null && curLearnWord.length() > 0) {
            CacheInfoMgr.setCurLearnState(this, CacheInfoMgr.LEARN_STATE_LNOVER);
        } else {
            CacheInfoMgr.setCurLearnState(this, CacheInfoMgr.LEARN_STATE_OVER);
        }
        CacheInfoMgr.setCurLearnWord(this, curLearnWord);
        showLearnEnd();
        finish();
    }

    /**
     * Opens the end screen; the caller then finishes this activity.
     */
    private void showLearnEnd() {
        Intent intent = new Intent(this, LearnEndActivity.class);
        startActivity(intent);
    }

    /**
     * Toggles the current word in the "SYSBOOK_DIY" book, refreshes that book's word count and
     * updates the icon to match.
     */
    private void chgCurWordCareState() {
        if (msgListData == null || mi_curWordPos < 0 || mi_curWordPos >= msgListData.size()) {
            return;
        }
        HashMap<String, String> item = msgListData.get(mi_curWordPos);
        String wordname = item.get("wordname");
        if (wordname == null || wordname.length() <= 0) {
            return;
        }
        if (CacheInfoMgr.Instance().isWordinBook(this, "SYSBOOK_DIY", wordname)) {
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
     * Plays the example from a local file when one exists. Otherwise it streams the example and
     * starts a service to fetch the file for next time.
     */
    private void tryPlayExampleVoice(String wordname, String engExample) {
        // The source type is switched first, so that the example's own completion does not start
        // another example.
        mi_playSrcType = PLAY_SRCTYPE_EXAMPLE;
        if (!tryPlayLocalExampleVoice(wordname)) {
            playExampleNetVoice(engExample);
            procDnExampleVoice(wordname);
        }
    }

    private void procDnExampleVoice(String wordname) {
        try {
            Intent intent = new Intent(this, DnWordExVoiceService.class);
            intent.putExtra("wordname", wordname);
            startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean tryPlayLocalExampleVoice(String wordname) {
        boolean bPlayOK = false;
        if (wordname == null || wordname.trim().length() <= 0) {
            return false;
        }

        // The typographic apostrophe becomes ASCII so the name matches how voice files are named.
        String dbWordName = wordname.replace("’", "'");
        String voicePath = CacheInfoMgr.getWordExampleVoicePath(this, dbWordName, CacheInfoMgr.Instance().getSystemDBPath(this, dbWordName + ".mp3"));
        File wfile = new File(voicePath);
        if (wfile.exists()) {
            playVoiceSource(voicePath);
            bPlayOK = true;
        }
        return bPlayOK;
    }

    /**
     * The example text itself is passed to the URL builder, with 0 as its last argument.
     */
    private void playExampleNetVoice(String engExample) {
        String URL = CacheInfoMgr.getWordVoiceBaiduURL(this, engExample, 0);
        playVoiceSource(URL);
    }

    /**
     * Loads the two tone clips on a worker thread so asset access stays off the main thread. The
     * pool allows at most 2 streams at once. Any exception leaves the map and the pool null, which
     * turns playTipVoice into a no-op.
     */
    private void init_SoundPool() {
        new Thread() {
            @Override
            public void run() {
                try {
                    // SoundPool.Builder and AudioAttributes exist only from Lollipop on; older
                    // releases use the older constructor with the music stream.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        AudioAttributes attr = new AudioAttributes.Builder()
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .setUsage(AudioAttributes.USAGE_MEDIA).build();
                        ms_soundpool = new SoundPool.Builder().setMaxStreams(2).setAudioAttributes(attr).build();
                    } else {
                        ms_soundpool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
                    }
                    AssetManager as = getAssets();
                    AssetFileDescriptor afd = as.openFd("right.mp3");
                    int soundid = ms_soundpool.load(afd, 1);
                    afd.close();
                    // SoundPool.load returns 0 when loading fails, and such a clip is left out of
                    // the map so it is never played.
                    if (soundid == 0) {
                        Log.i("soundpool load fail - ", "right.mp3");
                    } else {
                        map_soundid.put("right", soundid);
                    }
                    afd = as.openFd("wrong.mp3");
                    soundid = ms_soundpool.load(afd, 1);
                    afd.close();
                    if (soundid == 0) {
                        Log.i("soundpool load fail - ", "wrong.mp3");
                    } else {
                        map_soundid.put("wrong", soundid);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    map_soundid.clear();
                    map_soundid = null;
                    ms_soundpool = null;
                }
            }
        }.start();
    }

    /**
     * Plays a tone at 0.8 volume on both channels, with priority 1, no looping and normal rate;
     * unknown tags and clips that are not loaded yet are ignored.
     */
    private void playTipVoice(String soundtag) {
        if (soundtag == null || soundtag.length() <= 0 || map_soundid == null || ms_soundpool == null) {
            return;
        }
        Integer soundid = map_soundid.get(soundtag);
        if (soundid == null) {
            return;
        }
        ms_soundpool.play(soundid,
                0.8f,
                0.8f,
                1,
                0,
                1);
    }

    /**
     * Chooses the source for the word voice. A null voicesrc counts as "0" and a non-numeric one
     * plays nothing. "1" streams from getWordVoiceBaiduURL; any other number uses the local file
     * for the chosen voice type when it exists, and otherwise streams from getWordVoiceURL.
     */
    private void playWordVoice(String wordname, int voicetype, String voicesrc) {
        if (wordname == null || wordname.trim().length() <= 0) {
            return;
        }
        if (voicesrc == null) {
            voicesrc = "0";
        }
        if (!CacheInfoMgr.isNumeric(voicesrc)) {
            return;
        }
        // The type is set before playback starts, so onCompletion chains to the example.
        mi_playSrcType = PLAY_SRCTYPE_WORD;
        if (voicesrc.equals("1")) {
            String URL = CacheInfoMgr.getWordVoiceBaiduURL(this, wordname, CacheInfoMgr.parse2Int(voicesrc));
            playVoiceSource(URL);
        } else {
            String dbWordName = wordname.replace("’", "'");
            String voicePath = CacheInfoMgr.getWordVoicePath(this, dbWordName, voicetype, CacheInfoMgr.Instance().getSystemDBPath(this, dbWordName + ".mp3"));
            File wfile = new File(voicePath);
            if (wfile.exists()) {
                playVoiceSource(voicePath);
            } else {
                voicePath = CacheInfoMgr.getWordVoiceURL(this, dbWordName, voicetype);
                playVoiceSource(voicePath);
            }
        }
    }

    /**
     * Plays a file path or URL on a new thread, because MediaPlayer.prepare blocks while it loads
     * the source. Failures are only logged.
     */
    private void playVoiceSource(final String strSource) {
        if (strSource == null || strSource.length() <= 0) {
            return;
        }
        new Thread() {
            @Override
            public void run() {
                try {
                    // The lock stops two playback threads from running reset, setDataSource,
                    // prepare and start on the shared player at the same time; the newest request
                    // takes effect once it gets the lock.
                    synchronized (LearnMaxActivity.this) {
                        if (mplayer != null) {
                            mplayer.reset();
                            mplayer.setDataSource(strSource);
                            mplayer.prepare();
                            mplayer.start();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    private void initMediaPlayer() {
        mplayer = new MediaPlayer();
        mplayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // after the word voice, play the example sentence
                if (mi_playSrcType == PLAY_SRCTYPE_WORD) {
                    String curWordName = mstr_curwordname;
                    // The example is read back from the tag set in showWordExQuestion, so it
                    // belongs to the last question that was drawn.
                    String curExample = CacheInfoMgr.getRealEngExample((String) tv_learnsubinfo.getTag());
                    if (curExample != null && curExample.length() > 0) {
                        tryPlayExampleVoice(curWordName, curExample);
                    }
                }
            }
        });
    }

    /**
     * Stops and releases the player. Setting it to null makes later playback threads skip the
     * player instead of using a released one.
     */
    private void releaseMediaPlayer() {
        if (mplayer == null)
            return;
        mplayer.stop();
        mplayer.release();
        mplayer = null;
    }

    /**
     * Fetches a URL on a worker thread and posts okwhat with the trimmed body, or nokwhat on a
     * failed status or an IOException. Both connect and read time out after 15 seconds.
     */
    private void DownLoad_Link_String(final String strUrl, final int okwhat, final int nokwhat) {
        // arg1 of every reply carries the word position at request time.
        final int reqPos = mi_curWordPos;
        new Thread() {
            @Override
            public void run() {
                OkHttpClient.Builder _builder = new OkHttpClient.Builder();
                _builder.connectTimeout(15, TimeUnit.SECONDS);
                _builder.readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient okclient = _builder.build();
                Request request = (new Request.Builder()).get().url(strUrl).build();
                Call newCall = okclient.newCall(request);
                try {
                    Response retRsp = newCall.execute();
                    // Only a successful response carries a body to the handler; other statuses
                    // close the body and report failure.
                    if (retRsp.isSuccessful()) {
                        String retData = retRsp.body().string().trim();
                        if (mh_ProcessHandler != null) {
                            Message msg = mh_ProcessHandler.obtainMessage();
                            msg.what = okwhat;
                            msg.arg1 = reqPos;
                            msg.obj = retData;
                            mh_ProcessHandler.sendMessage(msg);
                        }
                    } else {
                        retRsp.body().close();
                        mh_ProcessHandler.sendMessage(mh_ProcessHandler.obtainMessage(nokwhat, reqPos, 0));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    mh_ProcessHandler.sendMessage(mh_ProcessHandler.obtainMessage(nokwhat, reqPos, 0));
                }
            }
        }.start();
    }
}
