/*
 * Runs one study group of vocabulary quiz screens. onCreate starts sound and player setup, binds
 * the views, then load_Content either picks a fresh group from the WordTable database and writes
 * it to a group file, or reuses that file, and always reads the group back from the file into
 * msgListData. showCurWord drives each question: it loads or downloads an example sentence, which
 * decides whether the user picks the English word for a blanked example (LEARN_TYPE_SELENG) or the
 * meaning for a shown word (LEARN_TYPE_SELCH), then showSelectors fills four options. An option
 * click grades the answer, records mastery in the group file and the database, and nextWord moves
 * on, ending the group with procEndGroup. The current position, question mode and expected answer
 * live in fields shared by these steps, and downloads report back to the main thread through
 * LnLnActHandler tagged with the position they were made for.
 */
package com.zalvorix.liquan.engcorner;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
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
import android.text.Spanned;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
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

public class LearnLearnActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Fallback distractor words, paired index by index with ARR_CH_WORDS. createSelectors reads
     * entries 0 to MAX_SELECTOR_NUM - 1 from both arrays, so each array must keep at least
     * MAX_SELECTOR_NUM (20) entries and stay aligned.
     */
    private static final String[] ARR_EN_WORDS = {
            "neck", "washroom", "jeans", "banana", "baseball", "France", "fish", "movie", "twins", "teacher", "housework", "mango", "sweets",
            "gold", "shadow", "unhappy", "monkey", "pear", "orange", "bird"
    };
    /**
     * Meaning for the English word at the same index in ARR_EN_WORDS; it becomes the option text
     * when the question asks for a meaning.
     */
    private static final String[] ARR_CH_WORDS = {
            "n.脖子", "n.洗手间", "n.牛仔裤", "n.香蕉", "n.棒球", "n.法国", "n. 鱼，鱼肉", "n.电影", "n.双胞胎", "n.教师", "n.家务", "n.芒果",
            "n.糖果；甜食", "n.金，金币", "n.阴影，影子", "adj.不幸的；不快乐的", "n.猴子", "n. 梨(树)",
            "n. 橘子，橙黄色", "n. 鸟，家禽"
    };

    /**
     * Mode where the question shows the Chinese example sentence plus the English one with its
     * bold words blanked, and the options show English words.
     */
    private static final int LEARN_TYPE_SELENG = 0;
    /**
     * Mode where the question shows the English word and its example, and the options show
     * meanings.
     */
    private static final int LEARN_TYPE_SELCH = 1;
    /**
     * Highest mode value; nextWord wraps the incremented mode back to LEARN_TYPE_SELENG once it
     * passes this, so it must track the last mode added.
     */
    private static final int LEARN_TYPE_MAXID = LEARN_TYPE_SELCH;

    /**
     * Created on the main thread in onCreate, so download results sent from worker threads are
     * handled on the main thread.
     */
    private Handler mh_ProcessHandler;

    private ImageButton ibtn_back;
    private ImageButton ibtn_caretag;
    private TextView tv_tiptitle;
    private TextView tv_wordstate;
    private TextView tv_learntype;
    private TextView tv_learnmaininfo;
    private TextView tv_learnsubinfo;
    /**
     * Right or wrong mark shown after an option is picked; showCurWord hides it again for each new
     * word.
     */
    private ImageView iv_tipresult;
    private Button btn_senderror;
    private Button btn_easy;
    private Button btn_tip;
    /**
     * Four option text slots; slot i pairs with ivSelectors[i], and procSelectorItemsClick treats
     * a click on either view as a pick of slot i.
     */
    private TextView[] tvSelectors;
    private ImageView[] ivSelectors;
    /**
     * Picture view ids, index-aligned with tvIDs.
     */
    private int[] ivIDs = {
            R.id.iv_select1, R.id.iv_select2, R.id.iv_select3, R.id.iv_select4,
    };

    /**
     * Option text view ids; showSelectors assumes exactly four slots (its answer array has four
     * entries and the answer slot comes from nextInt(4)).
     */
    private int[] tvIDs = {
            R.id.tv_select1, R.id.tv_select2, R.id.tv_select3, R.id.tv_select4,
    };

    /**
     * Current group, one map per word with the string keys wordname, worddesc, bookid, engvoice,
     * amvoice, havepic, wordstate, remark and voicesrc. It is filled only from the group file and
     * written back to it whenever a mastery value changes.
     */
    private ArrayList<HashMap<String, String>> msgListData;
    /**
     * Distractor pool built by createSelectors; its maps hold only wordname and worddesc.
     */
    private ArrayList<HashMap<String, String>> selectorData;
    /**
     * Cleared in onDestroy while holding the activity lock. The sound pool thread checks it under
     * the same lock before publishing, and the handler ignores messages once it is false.
     */
    private boolean mb_isActivityRun;
    /**
     * Index into msgListData of the word on screen; also stamped into each download reply so stale
     * replies can be dropped.
     */
    private int mi_curWordPos;
    /**
     * Question mode for the current word. It alternates in nextWord, but tryShowWordExQuestion and
     * showWordExQuestion can force LEARN_TYPE_SELCH for a word.
     */
    private int mi_curLearnType;
    /**
     * Outcome of the first answer for the current word. Mastery changes only while it is
     * WORD_SEL_NONE, so only the first pick or tip counts.
     */
    private int mi_curWordState;
    private String mstr_curwordname;
    private String mstr_curworddesc;
    private String mstr_curhavepic;
    /**
     * Text an option must equal exactly to count as right: the bold text of the example in word
     * mode, otherwise the meaning.
     */
    private String mstr_curRightWord;

    /**
     * Published by the init_SoundPool thread under the activity lock and released in onDestroy
     * under the same lock.
     */
    private SoundPool ms_soundpool;
    private Map<String, Integer> map_soundid;
    /**
     * Guarded by mo_playerLock in playVoiceSource, where each playback thread resets and restarts
     * this single player.
     */
    private MediaPlayer mplayer;
    private final Object mo_playerLock = new Object();
    /**
     * Kind of the last source started. The completion listener chains the example audio only after
     * a word finishes, which keeps the example from re-triggering itself.
     */
    private int mi_playSrcType;

    private static final int WORD_SEL_NONE = 0;
    private static final int WORD_SEL_WRONG = 1;
    private static final int WORD_SEL_RIGHT = 2;

    /**
     * Message codes for download replies; they only need to be distinct and match the cases in
     * LnLnActHandler.
     */
    private static final int MSG_LOADWORDS_OK = 12424;
    private static final int MSG_LOADWORDS_NOK = 12425;
    static final int PLAY_SRCTYPE_WORD = 0;
    static final int PLAY_SRCTYPE_EXAMPLE = 1;
    /**
     * Target size of the distractor pool, and the number of fallback entries createSelectors may
     * read.
     */
    static final int MAX_SELECTOR_NUM = 20;
    /**
     * Record terminator in the group file. loadGroupData splits on it, so a record's text must not
     * contain it.
     */
    static final String DATA_FLIT_KEY = "<br>";
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_learnlearn);
        // The handler must exist before load_Content, which can start a download that replies
        // through it.
        mh_ProcessHandler = new LnLnActHandler(this);
        // Set before init_SoundPool starts its thread, because that thread publishes the pool only
        // while this flag is true.
        mb_isActivityRun = true;
        mi_curWordPos = 0;
        mi_curLearnType = LEARN_TYPE_SELENG;
        mi_curWordState = WORD_SEL_NONE;
        ms_soundpool = null;
        map_soundid = new HashMap<String, Integer>();

        // load_Content must come after initUI, because it needs the views and the non-null
        // msgListData created there.
        init_SoundPool();
        initMediaPlayer();
        initUI();

        Intent intent = getIntent();
        // The bundle extra supplies the book id used only when a new group has to be chosen.
        if (intent != null)
            load_Content(intent.getBundleExtra("wordlist"));
    }

    /**
     * Static with a weak reference, so a message still queued after the screen closes does not
     * keep the activity alive.
     */
    private static class LnLnActHandler extends Handler {
        private final WeakReference<LearnLearnActivity> mActivity;

        public LnLnActHandler(LearnLearnActivity activity) {
            mActivity = new WeakReference<LearnLearnActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            LearnLearnActivity activity = mActivity.get();
            if (activity != null) {
                // Drops download results that arrive after onDestroy, and those for a word the
                // user has already left.
                if (activity.mb_isActivityRun && msg.arg1 == activity.mi_curWordPos) {
                    // Both outcomes end in showWordExQuestion, which redraws the question and
                    // options for the still-current word.
                    switch (msg.what) {
                        case MSG_LOADWORDS_OK:
                            String strword = (String) msg.obj;
                            activity.showWordExQuestion(strword, true);
                            break;
                        case MSG_LOADWORDS_NOK:
                            // Empty but non-null strings take the example branch with zero bold
                            // words. Since tryShowWordExQuestion already forced LEARN_TYPE_SELCH
                            // before downloading, the word is shown and the meaning becomes the
                            // answer.
                            activity.showWordExQuestion("", "");
                            break;
                    }
                }
            }
        }
    }

    /**
     * Does nothing until initUI has created msgListData, or when there is no bundle.
     */
    private void load_Content(Bundle bundle) {
        if (msgListData != null && bundle != null) {
            ArrayList<HashMap<String, String>> grouplist = new ArrayList<HashMap<String, String>>();
            int curLearnState = CacheInfoMgr.getCurLearnState(this);
            // 准备本组单词数据
            if (curLearnState == CacheInfoMgr.LEARN_STATE_OVER) {
                // A new group is chosen and written only after the previous group finished
                // (LEARN_STATE_OVER). In any other state the existing group file is reused, so an
                // interrupted group resumes unchanged.
                procFlitGroup(bundle, grouplist);
                saveGroupData(grouplist);
            }

            // The group is always read back from the file, even right after saving, so msgListData
            // matches the file. If the file is missing the list stays empty and show_Content
            // reports that the book is finished.
            loadGroupData(msgListData);
            createSelectors();
            show_Content();
        }
    }

    /**
     * Builds the distractor pool: group words whose havepic is "1" come first, then fallback words
     * until the pool holds MAX_SELECTOR_NUM. For example, 3 pictured group words plus the first 17
     * fallback words not already present gives 20. A group with 20 or more pictured words adds no
     * fallbacks and can exceed 20.
     */
    private void createSelectors() {
        if (msgListData == null)
            return;

        int i;
        selectorData = new ArrayList<HashMap<String,String>>();
        for (i = 0; i < msgListData.size(); i++) {
            HashMap<String, String> map = msgListData.get(i);
            if (map != null) {
                String strenword = map.get("wordname");
                String strchword = map.get("worddesc");
                String strHavePic = map.get("havepic");
                // Words without a picture never become distractors.
                if (strHavePic != null && strHavePic.equals("1")) {
                    HashMap<String, String> mapnew = new HashMap<String, String>();
                    mapnew.put("wordname", strenword);
                    mapnew.put("worddesc", strchword);
                    selectorData.add(mapnew);
                }
            }
        }

        // Fallbacks are scanned in array order and only while the pool is short.
        if (selectorData.size() < MAX_SELECTOR_NUM) {
            for (i = 0; i < MAX_SELECTOR_NUM; i++) {
                String strenword = ARR_EN_WORDS[i];
                String strchword = ARR_CH_WORDS[i];

                // Skips a fallback whose English word is already in the pool, so the same word
                // cannot appear twice as an option.
                boolean bInBook = false;
                for (int k = 0; k < selectorData.size(); k++) {
                    HashMap<String, String> map = selectorData.get(k);
                    if (map != null) {
                        String wordname = map.get("wordname");
                        if (strenword.equals(wordname)) {
                            bInBook = true;
                            break;
                        }
                    }
                }

                if (!bInBook) {
                    HashMap<String, String> mapnew = new HashMap<String, String>();
                    mapnew.put("wordname", strenword);
                    mapnew.put("worddesc", strchword);
                    selectorData.add(mapnew);
                }

                if (selectorData.size() >= MAX_SELECTOR_NUM)
                    break;
            }
        }
    }

    /**
     * Picks up to getWordNumofGroup() unmastered words (wordstate below 100) of the book in cursor
     * order, continuing after the saved current word. Rows up to and including that word go to
     * freeList and top up a short group. Example with size 3, saved word c and rows a b c d e: a,
     * b and c go to freeList, d and e to the group, then a fills the last slot, giving d, e, a.
     * With no saved word the group is simply the first rows.
     */
    private void procFlitGroup(Bundle bundle, ArrayList<HashMap<String, String>> grouplist) {
        String bookid = bundle.getString("bookid");
        String strCurLearnWord = CacheInfoMgr.getCurLearnWord(this);
        int wordnumofGroup = getWordNumofGroup();

        ArrayList<HashMap<String, String>> freeList = new ArrayList<HashMap<String, String>>();
        boolean bAddFree = false;
        // An empty or missing saved word means every row goes straight into the group.
        if (strCurLearnWord != null && strCurLearnWord.length() > 0)
            bAddFree = false;
        else
            bAddFree = true;

        MyOpenHelper helper = new MyOpenHelper(this);
        // The scan covers at most 1000 rows of the book.
        String sql = "select * from WordTable where wordstate < 100 and bookid = ? limit 1000 offset 0;";
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            if (db != null) {
                Cursor cursor = db.rawQuery(sql, new String[] {bookid});
                int groupnum = 0;
                int freenum = 0;
                if (cursor != null) {
                    // The caller's list is cleared only once a cursor is obtained.
                    grouplist.clear();
                    boolean bFlag = cursor.moveToFirst();
                    while (bFlag) {
                        String wordname = cursor.getString(cursor.getColumnIndex("wordname"));
                        String worddesc = cursor.getString(cursor.getColumnIndex("worddesc"));
                        String strbookid = cursor.getString(cursor.getColumnIndex("bookid"));
                        String engvoice = cursor.getString(cursor.getColumnIndex("engvoice"));
                        String amvoice = cursor.getString(cursor.getColumnIndex("amvoice"));
                        String havepic = cursor.getString(cursor.getColumnIndex("havepic"));
                        long longwordstate = cursor.getLong(cursor.getColumnIndex("wordstate"));
                        String wordstate = "" + longwordstate;
                        String remark = cursor.getString(cursor.getColumnIndex("remark"));
                        long longvoicesrc = cursor.getLong(cursor.getColumnIndex("voicesrc"));
                        String strvoicesrc = "" + longvoicesrc;
                        // Stops reading as soon as the group is full, before the row is turned
                        // into a map.
                        if (groupnum >= wordnumofGroup)
                            break;

                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("wordname", wordname);
                        map.put("worddesc", worddesc);
                        map.put("bookid", strbookid);
                        map.put("engvoice", engvoice);
                        map.put("amvoice", amvoice);
                        map.put("havepic", havepic);
                        map.put("wordstate", wordstate);
                        map.put("remark", remark);
                        map.put("voicesrc", strvoicesrc);

                        if (bAddFree) {
                            grouplist.add(map);
                            groupnum++;
                        }
                        else if (freenum < wordnumofGroup) {
                            freeList.add(map);
                            freenum++;
                        }

                        // The switch happens after the row is placed, so the saved word itself
                        // lands in freeList and is reused last.
                        if (wordname.equals(strCurLearnWord))
                            bAddFree = true;

                        bFlag = cursor.moveToNext();
                    }

                    cursor.close();
                }

                db.close();

                // A saved word that was never found leaves every row in freeList, and the group
                // then becomes the first rows, as with no saved word.
                if (groupnum < wordnumofGroup) {
                    if (freenum > 0) {
                        for (int k = 0; k < freeList.size(); k++) {
                            HashMap<String, String> map = freeList.get(k);
                            grouplist.add(map);
                            groupnum++;

                            if (groupnum >= wordnumofGroup)
                                break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // On a database error the list may be partly filled; it is still saved and loaded by
            // load_Content.
            e.printStackTrace();
        }
    }

    /**
     * Serializes each word as key=value; pairs followed by DATA_FLIT_KEY and overwrites the whole
     * group file, since FileWriter without append truncates it. StringBuilder writes a null value
     * as the text "null", so only remark is mapped to an empty string.
     */
    private void saveGroupData(ArrayList<HashMap<String, String>> grouplist) {
        if (grouplist == null)
            return;

        StringBuilder strData = new StringBuilder();
        for (int i = 0; i < grouplist.size(); i++) {
            HashMap<String, String> map = grouplist.get(i);
            String wordname = map.get("wordname");
            String worddesc = map.get("worddesc");
            String bookid = map.get("bookid");
            String engvoice = map.get("engvoice");
            String amvoice = map.get("amvoice");
            String havepic = map.get("havepic");
            String wordstate = map.get("wordstate");
            String remark = map.get("remark");
            String strvoicesrc = map.get("voicesrc");
            strData.append("wordname").append("=").append(wordname).append(";");
            strData.append("worddesc").append("=").append(worddesc).append(";");
            strData.append("bookid").append("=").append(bookid).append(";");
            strData.append("engvoice").append("=").append(engvoice).append(";");
            strData.append("amvoice").append("=").append(amvoice).append(";");
            strData.append("havepic").append("=").append(havepic).append(";");
            strData.append("wordstate").append("=").append(wordstate).append(";");
            strData.append("remark").append("=").append(remark == null ? "" : remark).append(";");
            strData.append("voicesrc").append("=").append(strvoicesrc).append(";");
            strData.append(DATA_FLIT_KEY);
        }


        String strfile = getResources().getString(R.string.leartable_file);
        // Same file name and path lookup as loadGroupData; both must stay identical or saved
        // progress is never read back.
        String path = CacheInfoMgr.Instance().getSystemDBPath(this, strfile);
        File file = new File(path, strfile);

        try {
            // Creates missing parent folders first, since createNewFile fails without them.
            if (!file.exists()) {
                if (!file.getParentFile().exists())
                    file.getParentFile().mkdirs();
                file.createNewFile();
            }

            FileWriter fw = new FileWriter(file);
            fw.write(strData.toString());
            fw.flush();
            fw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends the records of the group file to the given list without clearing it; a missing file
     * leaves the list as it was.
     */
    private void loadGroupData(ArrayList<HashMap<String, String>> grouplist) {
        if (grouplist == null)
            return;

        String strfile = getResources().getString(R.string.leartable_file);
        String path = CacheInfoMgr.Instance().getSystemDBPath(this, strfile);
        File file = new File(path, strfile);
        if (!file.exists())
            return;

        StringBuilder strData = new StringBuilder();
        FileInputStream fis = null;
        BufferedReader br = null;
        try {
            fis = new FileInputStream(file);
            br = new BufferedReader(new InputStreamReader(fis));

            String strline = br.readLine();
            while (strline != null) {
                // Blank lines are skipped and the rest are joined without line breaks, so a record
                // split across lines is joined back together.
                if (strline.trim().length() > 0)
                    strData.append(strline);
                strline = br.readLine();
            }
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            try {
                br.close();
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        String strValueData = strData.toString();
        if (strValueData != null && strValueData.length() > 0) {
            int idx = strValueData.indexOf(DATA_FLIT_KEY);
            // Each pass cuts one record ending at the separator. Text after the last separator is
            // dropped, so "a=1;<br>b=2;<br>" gives two records and a trailing "c=3;" with no
            // separator gives none.
            while (idx >= 0 && strValueData.length() > 0) {
                String str = strValueData.substring(0, idx);
                strValueData = strValueData.substring(idx + DATA_FLIT_KEY.length());
                String wordname = CacheInfoMgr.getValueByKey(str, "wordname");
                String worddesc = CacheInfoMgr.getValueByKey(str, "worddesc");
                String bookid = CacheInfoMgr.getValueByKey(str, "bookid");
                String engvoice = CacheInfoMgr.getValueByKey(str, "engvoice");
                String amvoice = CacheInfoMgr.getValueByKey(str, "amvoice");
                String havepic = CacheInfoMgr.getValueByKey(str, "havepic");
                String wordstate = CacheInfoMgr.getValueByKey(str, "wordstate");
                String remark = CacheInfoMgr.getValueByKey(str, "remark");
                String strvoicesrc = CacheInfoMgr.getValueByKey(str, "voicesrc");
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("wordname", wordname);
                map.put("worddesc", worddesc);
                map.put("bookid", bookid);
                map.put("engvoice", engvoice);
                map.put("amvoice", amvoice);
                map.put("havepic", havepic);
                map.put("wordstate", wordstate);
                map.put("remark", remark);
                map.put("voicesrc", strvoicesrc);
                grouplist.add(map);
                idx = strValueData.indexOf(DATA_FLIT_KEY);
            }
        }
    }

    /**
     * Group size from the config preferences (mode 0, private), defaulting to
     * CacheInfoMgr.WORD_NUM_PERGRP when never set.
     */
    private int getWordNumofGroup() {
        SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.config_file), 0);
        int wordnum_groupkey = settings.getInt(getResources().getString(R.string.wordnum_grpkey), CacheInfoMgr.WORD_NUM_PERGRP);
        return wordnum_groupkey;
    }

    private void show_Content() {
        if (msgListData == null)
            return;

        // Empty group: a dialog that cannot be dismissed without its button, which closes the
        // screen.
        if (msgListData.size() <= 0) {
            // 提示没有单词了
            new AlertDialog.Builder(this).setTitle("温馨提示")
                    .setMessage("当前单词本已经学完")
                    .setNegativeButton("知道了", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).setCancelable(false)
                    .show();
        }
        else {
            // 确定开始位置
            mi_curWordPos = 0;
            // When a group is being resumed, starts at the saved word; if that word is not in the
            // group the start stays at the first word.
            if (CacheInfoMgr.getCurLearnState(this) != CacheInfoMgr.LEARN_STATE_OVER) {
                // 继续上次状态的学习
                String strCurLearnWord = CacheInfoMgr.getCurLearnWord(this);
                for (int i = 0; i < msgListData.size(); i++) {
                    HashMap<String, String> map = msgListData.get(i);
                    String strwordname = map.get("wordname");
                    if (strwordname.equals(strCurLearnWord)) {
                        mi_curWordPos = i;
                        break;
                    }
                }
            }

            showCurWord();
        }
    }

    /**
     * Loads the current word into the shared fields and starts its question. mstr_curRightWord
     * starts as the word itself and may be replaced while the example is parsed.
     */
    private void showCurWord() {
        if (msgListData == null)
            return;

        if (mi_curWordPos >= 0 && mi_curWordPos < msgListData.size()) {
            HashMap<String, String> map =  msgListData.get(mi_curWordPos);
            mstr_curwordname = map.get("wordname");
            mstr_curworddesc = map.get("worddesc");
            mstr_curhavepic = map.get("havepic");
            mstr_curRightWord = mstr_curwordname;

            // Placeholder text shown while the example is looked up or downloaded.
            tv_learntype.setText("学习内容准备中...");
            // Must run before playQuestionVoice: it may switch the mode to LEARN_TYPE_SELCH and
            // sets the example tag that word mode plays.
            tryShowWordExQuestion(mstr_curwordname);
            int nVoiceType = CacheInfoMgr.getVoiceType(this);
            String strvoicesrc = map.get("voicesrc");
            playQuestionVoice(nVoiceType, strvoicesrc);

            String strwordstate = map.get("wordstate");
            tv_wordstate.setText("掌握度：" + strwordstate + "%");
            int wordstate = 0;
            // A non-numeric mastery value is treated as 0 for the tag while the raw text is still
            // displayed.
            if (CacheInfoMgr.isNumeric(strwordstate.trim()))
                wordstate = CacheInfoMgr.parse2Int(strwordstate.trim());
            tv_wordstate.setTag(wordstate);
            // The title counts from 1, so the third word of ten shows 3/10.
            int posnum = mi_curWordPos + 1;
            int maxcount = msgListData.size();
            String strTitle = "" + posnum + "/" + maxcount;
            tv_tiptitle.setText(strTitle);

            // Saves the word and LEARN_STATE_LEARN at once, so reopening the screen resumes at
            // this word instead of choosing a new group.
            CacheInfoMgr.setCurLearnWord(this, mstr_curwordname);
            CacheInfoMgr.setCurLearnState(this, CacheInfoMgr.LEARN_STATE_LEARN);

            // The star reflects whether the word is already in the SYSBOOK_DIY book.
            if (CacheInfoMgr.Instance().isWordinBook(this, "SYSBOOK_DIY", mstr_curwordname))
                ibtn_caretag.setImageResource(R.drawable.select);
            else
                ibtn_caretag.setImageResource(R.drawable.unselect);

            iv_tipresult.setVisibility(View.INVISIBLE);
            // Opens the word to a fresh first answer.
            mi_curWordState = WORD_SEL_NONE;
        }
    }

    /**
     * Fills the four options: the expected answer goes into a random slot, and the other slots
     * take pool words other than the current one. In word mode the slots show English words; in
     * meaning mode they show meanings.
     */
    private void showSelectors() {
        if (msgListData == null || selectorData == null)
            return;

        String strRightWord = mstr_curworddesc;
        String strRightEngword = mstr_curwordname;
        ArrayList<HashMap<String, String>> tmpselectorData = new ArrayList<HashMap<String,String>>();
        // Removes the current word from the candidates, so the answer cannot also appear as a
        // distractor.
        for (int i = 0; i < selectorData.size(); i++) {
            HashMap<String, String> map = selectorData.get(i);
            if (map != null) {
                String wordname = map.get("wordname");
                if (!wordname.equals(strRightEngword))
                    tmpselectorData.add(map);
            }
        }

        // English word per slot, used for the pictures. An empty string marks a slot that is still
        // free.
        String [] wordlist = new String[4];
        wordlist[0] = "";
        wordlist[1] = "";
        wordlist[2] = "";
        wordlist[3] = "";
        try {
            Random ran = new Random();
            int anspos = ran.nextInt(4);
            // In word mode the answer text is mstr_curRightWord, the bold text of the example,
            // which can differ from the head word; in meaning mode it is the meaning.
            if (mi_curLearnType == LEARN_TYPE_SELENG)
                tvSelectors[anspos].setText(mstr_curRightWord);
            else
                tvSelectors[anspos].setText(strRightWord);
            wordlist[anspos] = mstr_curwordname;

            // With three or fewer candidates, each fills the next free slot in order.
            if (tmpselectorData.size() <= 3) {
                for (int i = 0; i < tmpselectorData.size(); i++) {
                    HashMap<String, String> selmap = tmpselectorData.get(i);

                    for (int k = 0; k < wordlist.length; k++) {
                        if (wordlist[k].length() <= 0) {
                            wordlist[k] = selmap.get("wordname");

                            if (mi_curLearnType == LEARN_TYPE_SELENG)
                                tvSelectors[k].setText(wordlist[k]);
                            else
                                tvSelectors[k].setText(selmap.get("worddesc"));
                            break;
                        }
                    }
                }
            }
            else {
                // With more candidates, four consecutive pool entries are taken from a random
                // start, wrapping at the end, and the entry that falls on the answer slot is
                // skipped. Example: pool size 10, start 8, answer slot 1: slot 0 gets entry 8,
                // entry 9 is skipped, slot 2 gets entry 0 and slot 3 gets entry 1.
                int startidx = ran.nextInt(tmpselectorData.size());
                for (int i = 0; i < 4; i++) {
                    int idx = i + startidx;
                    if (idx >= tmpselectorData.size())
                        idx -= tmpselectorData.size();
                    HashMap<String, String> selmap = tmpselectorData.get(idx);

                    if (wordlist[i].length() <= 0) {
                        wordlist[i] = selmap.get("wordname");

                        if (mi_curLearnType == LEARN_TYPE_SELENG)
                            tvSelectors[i].setText(wordlist[i]);
                        else
                            tvSelectors[i].setText(selmap.get("worddesc"));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The current word's havepic decides the layout: with pictures the option text shrinks to
        // 20dp tall under each picture, otherwise the pictures are hidden and the text takes
        // 100dp.
        if (mstr_curhavepic.equals("1")) {
            for (int i = 0; i < tvIDs.length; i++) {
                ivSelectors[i].setVisibility(View.VISIBLE);
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) tvSelectors[i].getLayoutParams();
                lp.height = CacheInfoMgr.dip2px(this, 20);
                tvSelectors[i].setLayoutParams(lp);

                // Each picture is loaded from the slot's English word, so a meaning-mode option
                // still shows its word's picture.
                loadWordPicture(wordlist[i], ivSelectors[i]);
            }
        }
        else {
            for (int i = 0; i < tvIDs.length; i++) {
                ivSelectors[i].setVisibility(View.INVISIBLE);
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) tvSelectors[i].getLayoutParams();
                lp.height = CacheInfoMgr.dip2px(this, 100);
                tvSelectors[i].setLayoutParams(lp);
            }
        }
    }

    /**
     * Word mode plays the example sentence stored in the sub-info tag. Meaning mode plays the
     * word, and the player's completion listener then chains the example.
     */
    private void playQuestionVoice(int voicetype, String voicesrc) {
        if (mi_curLearnType == LEARN_TYPE_SELENG)
            tryPlayExampleVoice(mstr_curwordname, (String)tv_learnsubinfo.getTag());
        else
            playWordVoice(mstr_curwordname, voicetype, voicesrc);
    }

    /**
     * Glide loads the URL built by CacheInfoMgr for the word and shows the loading image both
     * while waiting and on error.
     */
    private void loadWordPicture(String strword, ImageView iv) {
        String strUrl = CacheInfoMgr.getWordPictureURL(this, strword);
        Glide.with(this)
                .load(strUrl)
                .asBitmap()
                .fitCenter()
                .placeholder(R.drawable.picloading)
                .error(R.drawable.picloading)
                .into(iv);
    }



    /**
     * Looks up the example in the ExWordTable cache. On a hit the question is drawn now. On a miss
     * a download starts and the mode is forced to LEARN_TYPE_SELCH; the question and options are
     * redrawn only when the handler receives the reply, which arrives after this method has
     * returned.
     */
    private void tryShowWordExQuestion(String wordname) {
        if (wordname == null || wordname.length() <= 0)
            return;

        MyOpenHelper helper = new MyOpenHelper(this);
        String sql = "select * from ExWordTable where wordname = ?";
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            if (db != null) {
                Cursor cursor = db.rawQuery(sql, new String[] {wordname});
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        String strengexample = cursor.getString(cursor.getColumnIndex("engexample"));
                        String strchexample = cursor.getString(cursor.getColumnIndex("chexample"));
                        showWordExQuestion(strengexample, strchexample);
                    }
                    else {
                        dnWordExInfo(wordname);
                        mi_curLearnType = LEARN_TYPE_SELCH;
                    }

                    cursor.close();
                }

                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The reply is tagged with the current position by DownLoad_Link_String and handled as
     * MSG_LOADWORDS_OK or MSG_LOADWORDS_NOK.
     */
    private void dnWordExInfo(String wordname) {
        String strUrl = getResources().getString(R.string.get_wordex_info);
        strUrl += ("?wordname=" + wordname);
        DownLoad_Link_String(strUrl, MSG_LOADWORDS_OK, MSG_LOADWORDS_NOK);
    }

    /**
     * Parses a downloaded reply of keyed values, draws it, and with bLocalSave stores it in
     * ExWordTable so the next visit to this word is served from the cache. An empty reply is drawn
     * the same way as a failed download.
     */
    private void showWordExQuestion(String wordinfo, boolean bLocalSave) {
        if (wordinfo == null || wordinfo.length() <= 0) {
            showWordExQuestion("", "");
            return;
        }

        String wordname = CacheInfoMgr.getValueByKey(wordinfo, "wordname");
        String engexample = CacheInfoMgr.getValueByKey(wordinfo, "engexample");
        String chexample = CacheInfoMgr.getValueByKey(wordinfo, "chexample");
        String others = CacheInfoMgr.getValueByKey(wordinfo, "others");
        showWordExQuestion(engexample, chexample);

        if (bLocalSave) {
            MyOpenHelper helper = new MyOpenHelper(this);
            try {
                SQLiteDatabase db = helper.getReadableDatabase();
                if (db != null) {
                    ContentValues values = new ContentValues();
                    values.put("wordname", wordname);
                    values.put("engexample", engexample);
                    values.put("chexample", chexample);
                    values.put("others", others);
                    db.insert("ExWordTable", null, values);
                }

                db.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Draws the question for the current mode. A null example forces meaning mode with the word
     * alone. An example with more than one bold segment also forces meaning mode.
     * parseWordExQuestion sets the expected answer as a side effect, so it must run before
     * showSelectors.
     */
    private void showWordExQuestion(String strengexample, String strchexample) {
        if (strchexample == null || strengexample == null) {
            mi_curLearnType = LEARN_TYPE_SELCH;
            tv_learnmaininfo.setText(mstr_curwordname);
            tv_learnmaininfo.setTextSize(24);
            tv_learnmaininfo.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            tv_learntype.setText("请选择正确释义");
            mstr_curRightWord = mstr_curworddesc;
        }
        else {
            // 判断例句与学习类型
            int nCount = parseWordExQuestion(strengexample);
            if (nCount > 1)
                mi_curLearnType = LEARN_TYPE_SELCH;
            if (mi_curLearnType == LEARN_TYPE_SELCH) {
                tv_learnmaininfo.setText(mstr_curwordname);
                tv_learnmaininfo.setTextSize(24);
                tv_learnmaininfo.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                // The tag keeps the example text returned by getRealEngExample; the audio code
                // reads it to play the sentence.
                tv_learnsubinfo.setTag(CacheInfoMgr.getRealEngExample(strengexample));
                Spanned span = Html.fromHtml(strengexample);
                tv_learnsubinfo.setText(span);
                tv_learntype.setText("请选择正确释义");
            }
            else {
                // Word mode: the Chinese example is the main text at a smaller normal font, and
                // the English example below it has its bold words blanked.
                tv_learnmaininfo.setText(strchexample);
                tv_learnmaininfo.setTextSize(16);
                tv_learnmaininfo.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                tv_learnsubinfo.setTag(CacheInfoMgr.getRealEngExample(strengexample));
                strengexample = replacBoldWordwithBlank(strengexample);
                Spanned span = Html.fromHtml(strengexample);
                tv_learnsubinfo.setText(span);
                tv_learntype.setText("请选择正确单词");
            }
        }

        // Options are always rebuilt last, once the mode and expected answer are final.
        showSelectors();
    }

    private String replacBoldWordwithBlank(String strengexample) {
        if (strengexample == null)
            return "";

        int startflag = strengexample.indexOf("<strong>");
        ArrayList<String> boldWords = new ArrayList<String>();
        while (startflag >= 0) {
            int nextflag = strengexample.indexOf("</strong>", startflag + "<strong>".length());
            if (nextflag <= 0)
                break;

            String str = strengexample.substring(startflag + "<strong>".length(), nextflag);
            boldWords.add(str);
            startflag = strengexample.indexOf("<strong>", nextflag + "</strong>".length());
        }

        for (int i = 0; i < boldWords.size(); i++) {
            String str = boldWords.get(i);
            strengexample = strengexample.replace(str, "_____");
        }

        return strengexample;
    }

    /**
     * Counts bold segments and sets mstr_curRightWord. With more than one, or in meaning mode, the
     * answer is the meaning. With one in word mode it is the trimmed bold text. Example:
     * "<strong>ran</strong> fast" in word mode makes "ran" the answer.
     */
    private int parseWordExQuestion(String strengexample) {
        if (strengexample == null)
            return 0;

        int startflag = strengexample.indexOf("<strong>");
        String strBoldWords = "";
        int nCount = 0;
        while (startflag >= 0) {
            int nextflag = strengexample.indexOf("</strong>", startflag + "<strong>".length());
            if (nextflag <= 0)
                break;

            nCount++;
            String str = strengexample.substring(startflag + "<strong>".length(), nextflag);
            // Segments are joined with spaces, so several would be compared as one phrase; that
            // case is routed to the meaning instead.
            strBoldWords += " " + str;
            startflag = strengexample.indexOf("<strong>", nextflag + "</strong>".length());
        }

        if (nCount > 1)
            mstr_curRightWord = mstr_curworddesc;
        else {
            if (mi_curLearnType == LEARN_TYPE_SELENG)
                mstr_curRightWord = strBoldWords.trim();
            else
                mstr_curRightWord = mstr_curworddesc;
        }

        return nCount;
    }

    /**
     * Binds every view and click target, sets option text to auto-size between 12 and 20dp, and
     * creates msgListData, which load_Content requires.
     */
    private void initUI() {
        ibtn_back = (ImageButton)this.findViewById(R.id.ibtn_back);
        ibtn_caretag = (ImageButton)this.findViewById(R.id.ibtn_caretag);
        tv_tiptitle = (TextView)this.findViewById(R.id.tv_tiptitle);
        tv_wordstate = (TextView)this.findViewById(R.id.tv_wordstate);
        tv_learnmaininfo = (TextView)this.findViewById(R.id.tv_learnmaininfo);
        tv_learnsubinfo = (TextView)this.findViewById(R.id.tv_learnsubinfo);
        iv_tipresult = (ImageView)this.findViewById(R.id.iv_tipresult);
        tv_learntype = (TextView)this.findViewById(R.id.tv_learntype);
        btn_senderror = (Button)this.findViewById(R.id.btn_senderror);
        btn_easy = (Button)this.findViewById(R.id.btn_easy);
        btn_tip = (Button)this.findViewById(R.id.btn_tip);

        ibtn_back.setOnClickListener(this);
        btn_easy.setOnClickListener(this);
        btn_tip.setOnClickListener(this);
        ibtn_caretag.setOnClickListener(this);
        tv_learnmaininfo.setOnClickListener(this);
        tv_learnsubinfo.setOnClickListener(this);
        btn_senderror.setOnClickListener(this);

        tvSelectors = new TextView[tvIDs.length];
        ivSelectors = new ImageView[tvIDs.length];
        for (int i = 0; i < tvIDs.length; i++) {
            tvSelectors[i] = (TextView)this.findViewById(tvIDs[i]);
            ivSelectors[i] = (ImageView)this.findViewById(ivIDs[i]);

            tvSelectors[i].setOnClickListener(this);
            ivSelectors[i].setOnClickListener(this);

            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(tvSelectors[i], 12, 20, 1, TypedValue.COMPLEX_UNIT_DIP);
        }

        msgListData = new ArrayList<HashMap<String, String>>();
    }

    @Override
    protected void onDestroy() {
        // The init_SoundPool thread checks the flag under this same lock, so either it published
        // the pool first and it is released here, or it sees the flag cleared and releases its own
        // pool.
        synchronized (this) {
            mb_isActivityRun = false;

            if (ms_soundpool != null) {
                ms_soundpool.release();
                ms_soundpool = null;
            }
        }

        // After this the player field is null, so playback threads still waiting skip playing.
        releaseMediaPlayer();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back ends with the same result code as the back button, so the caller can tell the study
        // screen was left.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            setResult(CacheInfoMgr.LEARN_FIN_CODE);
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibtn_back:    //返回
                setResult(CacheInfoMgr.LEARN_FIN_CODE);
                finish();
                break;
            case R.id.ibtn_caretag:// 星标
                chgCurWordCareState();
                break;
            // Tapping the question replays its audio; the try guards against a position outside
            // the group.
            case R.id.tv_learnmaininfo:
            case R.id.tv_learnsubinfo:
                try {
                    HashMap<String, String> map = msgListData.get(mi_curWordPos);
                    int nVoiceType = CacheInfoMgr.getVoiceType(this);
                    String strvoicesrc = map.get("voicesrc");
                    playQuestionVoice(nVoiceType, strvoicesrc);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.btn_senderror:    // 反馈
                FeedBackWrongInfo();
                break;
            case R.id.btn_easy:     // 熟悉
                // Easy marks the word fully known no matter what was answered before, then moves
                // on.
                setCurWordState(100, 100);
                nextWord();
                break;
            case R.id.btn_tip:  // 生词
                // Opens the word-study screen; its result is handled in onActivityResult.
                toStudyWord();
                break;
            default:
                // Any other click is treated as a possible option pick.
                procSelectorItemsClick(v.getId());
                break;
        }
    }

    /**
     * Opens the feedback screen with the current word and meaning.
     */
    private void FeedBackWrongInfo() {
        if (msgListData != null && mi_curWordPos >= 0 && mi_curWordPos < msgListData.size()) {
            HashMap<String, String> map = msgListData.get(mi_curWordPos);
            String strenword = map.get("wordname");
            String strchword = map.get("worddesc");
            Intent intent = new Intent(this, FeedWrongActivity.class);
            intent.putExtra("wordname", strenword);
            intent.putExtra("worddesc", strchword);
            startActivity(intent);
        }
    }

    /**
     * Opens the word-study screen for the current word, expecting a result under LEARN_WORD_CODE.
     */
    private void toStudyWord() {
        if (msgListData != null && mi_curWordPos >= 0 && mi_curWordPos < msgListData.size()) {
            HashMap<String, String> map = msgListData.get(mi_curWordPos);
            String strenword = map.get("wordname");
            String strchword = map.get("worddesc");
            Intent intent = new Intent(this, LearnWordActivity.class);
            intent.putExtra("wordname", strenword);
            intent.putExtra("worddesc", strchword);
            startActivityForResult(intent, CacheInfoMgr.LEARN_WORD_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_FIRST_USER from the study screen counts as a first wrong answer, but only if the
        // word was not answered yet.
        if (requestCode == CacheInfoMgr.LEARN_WORD_CODE && resultCode == Activity.RESULT_FIRST_USER) {
            if (mi_curWordState == WORD_SEL_NONE) {
                mi_curWordState = WORD_SEL_WRONG;
                setCurWordState(50, 15);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Compares the picked option's trimmed text with the expected answer. A right first pick
     * raises mastery under the 70 rule, and any right pick moves on. A wrong first pick applies
     * the 50 rule and stays on the word so the user can try again; later picks do not change
     * mastery.
     */
    private void procSelectorItemsClick(int id) {
        for (int i = 0; i < tvIDs.length; i++) {
            if (id == tvIDs[i] || id == ivIDs[i]) {
                String selAnswer = tvSelectors[i].getText().toString().trim();
                if (answerRight(selAnswer)) {
                    if (mi_curWordState == WORD_SEL_NONE) {
                        mi_curWordState = WORD_SEL_RIGHT;
                        setCurWordState(70, 15);
                    }

                    nextWord();
                }
                else {
                    if (mi_curWordState == WORD_SEL_NONE) {
                        mi_curWordState = WORD_SEL_WRONG;
                        setCurWordState(50, 15);
                    }
                }
                break;
            }
        }
    }

    /**
     * Adjusts mastery for the current word. For 50 (wrong) and 70 (right): a value below the
     * target is raised to it; otherwise it gains baseup, and stops at 100. 100
     * (easy) sets it directly. Example: a
     * right answer takes 40 to 70 and 80 to 95. A non-numeric stored value starts at the target,
     * so a right answer gives 70 + 15 = 85.
     */
    private void setCurWordState(int destwordstate, int baseup) {
        if (msgListData == null)
            return;

        if (mi_curWordPos >= 0 && mi_curWordPos < msgListData.size()) {
            HashMap<String, String> map = msgListData.get(mi_curWordPos);
            String wordstate = map.get("wordstate");
            String wordname = map.get("wordname");
            String bookid = map.get("bookid");
            int nStateValue = 0;
            if (CacheInfoMgr.isNumeric(wordstate.trim()))
                nStateValue = CacheInfoMgr.parse2Int(wordstate.trim());
            else
                nStateValue = destwordstate;

            // With baseup 15 under the 50 rule: 30 becomes 50, 60 becomes 75 and 95 becomes 100.
            if (destwordstate == 50) {
                if (nStateValue < 50)
                    nStateValue = 50;
                else {
                    if (nStateValue < 100)
                        nStateValue = Math.min(nStateValue + baseup, 100);
                    else
                        nStateValue = 100;
                }
            }
            else if (destwordstate == 100)
                nStateValue = 100;
            else if (destwordstate == 70) {
                if (nStateValue < 70)
                    nStateValue = 70;
                else {
                    if (nStateValue < 100)
                        nStateValue = Math.min(nStateValue + baseup, 100);
                    else
                        nStateValue = 100;
                }
            }

            // Updates the in-memory map and rewrites the whole group file, so a resumed group
            // keeps the new value; the database row for this book and word gets the same number.
            map.put("wordstate", "" + nStateValue);
            saveGroupData(msgListData);

            try {
                MyOpenHelper helper = new MyOpenHelper(this);
                SQLiteDatabase db = helper.getReadableDatabase();
                if (db != null) {
                    ContentValues values = new ContentValues();
                    values.put("wordstate", nStateValue);
                    db.update("WordTable", values, "bookid = ? and wordname = ? ", new String[] {bookid, wordname});
                    db.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the right or wrong mark and plays the matching tip sound either way; only an exact
     * match with mstr_curRightWord counts.
     */
    private boolean answerRight(String selAnswer) {
        if (selAnswer == null)
            return false;

        boolean bRight = false;
        if (selAnswer.equals(mstr_curRightWord)) {
            bRight = true;
            iv_tipresult.setVisibility(View.VISIBLE);
            iv_tipresult.setImageResource(R.drawable.right);
            playTipVoice("right");
        }
        else {
            iv_tipresult.setVisibility(View.VISIBLE);
            iv_tipresult.setImageResource(R.drawable.wrong);
            playTipVoice("wrong");
        }

        return bRight;
    }

    /**
     * On the last word the group reward is SCORE_ONE_MIDLEARN times the group size, for example
     * ten times for a ten-word group, and the group ends. Otherwise one unit is awarded and the
     * next word is shown.
     */
    private void nextWord() {
        if (mi_curWordPos + 1 >= msgListData.size()) {  // 本组学习完成
            int score = UserInfoUtil.SCORE_ONE_MIDLEARN * msgListData.size();
            UserInfoUtil.addUserScoreofLocal(this, UserInfoUtil.SCORE_ONE_MIDLEARN * msgListData.size(), "    奖励积分 " + score + "    ");
            procEndGroup();
        }
        else {
            UserInfoUtil.addUserScoreofLocal(this, UserInfoUtil.SCORE_ONE_MIDLEARN, "    奖励积分 " + UserInfoUtil.SCORE_ONE_MIDLEARN + "    ");

            mi_curWordPos++;
            int posnum = mi_curWordPos + 1;
            int maxcount = msgListData.size();
            String strTitle = "" + posnum + "/" + maxcount;
            tv_tiptitle.setText(strTitle);

            // Alternates the mode between words: 0 becomes 1, and 1 goes to 2, which is above
            // LEARN_TYPE_MAXID and wraps back to 0.
            mi_curLearnType++;
            if (mi_curLearnType > LEARN_TYPE_MAXID)
                mi_curLearnType = LEARN_TYPE_SELENG;

            showCurWord();
        }
    }

    /**
     * Finds the first word whose numeric mastery is below CacheInfoMgr.WORD_VERY_KNOWN. If one
     * exists the state becomes LEARN_STATE_LNOVER with that word saved, so the next visit reuses
     * this group from that word. Otherwise it becomes LEARN_STATE_OVER with an empty word, so the
     * next visit picks a new group from the start of the book's unmastered words.
     */
    private void procEndGroup() {
        String strEndWord = "";
        for (int i = 0; msgListData != null && i < msgListData.size(); i++) {
            HashMap<String, String> map = msgListData.get(i);
            if (map != null) {
                String strState = map.get("wordstate").trim();
                if (CacheInfoMgr.isNumeric(strState)) {
                    int nState = CacheInfoMgr.parse2Int(strState);
                    if (nState < CacheInfoMgr.WORD_VERY_KNOWN) {
                        strEndWord = map.get("wordname");
                        break;
                    }
                }
            }
        }

        if (strEndWord != null && strEndWord.length() > 0)
            CacheInfoMgr.setCurLearnState(this, CacheInfoMgr.LEARN_STATE_LNOVER);
        else
            CacheInfoMgr.setCurLearnState(this, CacheInfoMgr.LEARN_STATE_OVER);
        CacheInfoMgr.setCurLearnWord(this, strEndWord);

        // The end screen is started before this one finishes, so it takes over the display.
        showLearnEnd();
        finish();
    }

    private void showLearnEnd() {
        Intent intent = new Intent(this, LearnEndActivity.class);
        startActivity(intent);
    }

    /**
     * Toggles the current word in the SYSBOOK_DIY book, refreshes that book's word count and flips
     * the star icon.
     */
    private void chgCurWordCareState() {
        if (msgListData == null || mi_curWordPos < 0 || mi_curWordPos >= msgListData.size())
            return;
        HashMap<String, String> map = msgListData.get(mi_curWordPos);
        String wordname = map.get("wordname");
        if (wordname == null || wordname.length() <= 0)
            return;

        if (CacheInfoMgr.Instance().isWordinBook(this, "SYSBOOK_DIY", wordname)) {
            CacheInfoMgr.Instance().delWordfromDIYBook(this, "SYSBOOK_DIY", wordname);
            CacheInfoMgr.Instance().updateWordNumofBook(this, "SYSBOOK_DIY");
            ibtn_caretag.setImageResource(R.drawable.unselect);
        } else {
            CacheInfoMgr.Instance().addWordtoDIYBook(this, "SYSBOOK_DIY", map);
            CacheInfoMgr.Instance().updateWordNumofBook(this, "SYSBOOK_DIY");
            ibtn_caretag.setImageResource(R.drawable.select);
        }
    }

    /**
     * Sets the source kind to example first, so its completion does not chain again. It plays the
     * local file if there is one; otherwise it streams the sentence from a URL and starts a
     * service to download the audio for next time.
     */
    private void tryPlayExampleVoice(String wordname, String strengexample) {
        mi_playSrcType = PLAY_SRCTYPE_EXAMPLE;
        boolean bFlag = tryPlayLocalExampleVoice(wordname);
        if (!bFlag) {
            playExampleNetVoice(strengexample);
            procDnExampleVoice(wordname);
        }
    }

    /**
     * The service receives the word name. A failure to start it is only logged.
     */
    private void procDnExampleVoice(String wordname) {
        try {
            Intent intent = new Intent(this, DnWordExVoiceService.class);
            intent.putExtra("wordname", wordname);
            startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts typographic apostrophes to ASCII ones to match stored file names, then resolves the
     * example audio path. It returns true only when the file exists and playback was queued.
     */
    private boolean tryPlayLocalExampleVoice(String wordname) {
        boolean bLocalVoice = false;
        if (wordname != null && wordname.trim().length() > 0) {
            wordname = wordname.replace("’", "'");
            String strfile = wordname + ".mp3";
            String path = CacheInfoMgr.Instance().getSystemDBPath(this, strfile);
            path = CacheInfoMgr.getWordExampleVoicePath(this, wordname, path);
            File file = new File(path);
            if (file.exists()) {
                playVoiceSource(path);
                bLocalVoice = true;
            }
        }

        return bLocalVoice;
    }

    /**
     * The URL is built from the example text itself, with 0 as the source argument.
     */
    private void playExampleNetVoice(String strengexample) {
        String strVoiceUrl = CacheInfoMgr.getWordVoiceBaiduURL(this, strengexample, 0);
        playVoiceSource(strVoiceUrl);
    }

    /**
     * Loads the right and wrong tip sounds from assets off the main thread, into a pool of at most
     * two streams. It uses SoundPool.Builder on Lollipop and later and the older constructor
     * before that. A load result of 0 is treated as failure and that sound is left out of the map.
     */
    private void init_SoundPool() {
        new Thread() {
            public void run() {
                SoundPool pool = null;
                Map<String, Integer> soundids = new HashMap<String, Integer>();
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        AudioAttributes attr = new AudioAttributes.Builder()
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .build();
                        pool = new SoundPool.Builder().setMaxStreams(2).setAudioAttributes(attr).build();
                    }
                    else
                        pool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);

                    AssetFileDescriptor afd = getAssets().openFd("right.mp3");
                    int nSoundid = pool.load(afd, 1);
                    afd.close();
                    if (nSoundid == 0)
                        Log.i("soundpool load fail - ", "right.mp3");
                    else
                        soundids.put("right", nSoundid);

                    afd = getAssets().openFd("wrong.mp3");
                    nSoundid = pool.load(afd, 1);
                    afd.close();
                    if (nSoundid == 0)
                        Log.i("soundpool load fail - ", "wrong.mp3");
                    else
                        soundids.put("wrong", nSoundid);

                    // Publishes only while the activity is running; otherwise the pool stays local
                    // and is released below.
                    synchronized (LearnLearnActivity.this) {
                        if (mb_isActivityRun) {
                            map_soundid.putAll(soundids);
                            ms_soundpool = pool;
                            pool = null;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    // On any error the map and pool are cleared, so playTipVoice stays silent
                    // instead of using a partly loaded pool.
                    synchronized (LearnLearnActivity.this) {
                        map_soundid.clear();
                        map_soundid = null;
                        ms_soundpool = null;
                    }
                }

                if (pool != null)
                    pool.release();
            }
        }.start();
    }

    /**
     * Synchronized on the activity, the same lock used for publishing and releasing the pool, so
     * it never sees a released pool. It plays at 0.8 volume on both channels, once, at normal
     * rate.
     */
    private synchronized void playTipVoice(String name) {
        if (name != null && name.length() > 0 && map_soundid != null && ms_soundpool != null) {
            Integer nSoundid = map_soundid.get(name);
            if (nSoundid != null)
                ms_soundpool.play(nSoundid, 0.8f, 0.8f, 1, 0, 1.0f);
        }
    }

    /**
     * A missing voicesrc counts as "0", and a non-numeric one plays nothing. "1" streams from an
     * online URL. Any other number plays the local file for the chosen voice type if it exists,
     * otherwise the voice URL. The source kind is set to word so the example follows when it ends.
     */
    private void playWordVoice(String wordname, int nVoiceType, String strvoicesrc) {
        if (wordname == null || wordname.trim().length() <= 0)  // 单词不合法
            return;

        if (strvoicesrc == null)
            strvoicesrc = "0";
        if (!CacheInfoMgr.isNumeric(strvoicesrc))
            return;

        mi_playSrcType = PLAY_SRCTYPE_WORD;

        if (strvoicesrc.equals("1")) { // 播放在线语音
            String strVoiceUrl = CacheInfoMgr.getWordVoiceBaiduURL(this, wordname, CacheInfoMgr.parse2Int(strvoicesrc));
            playVoiceSource(strVoiceUrl);
        }
        else {  // 播放本地或网络语音
            wordname = wordname.replace("’", "'");

            String strfile = wordname + ".mp3";
            String path = CacheInfoMgr.Instance().getSystemDBPath(this, strfile);
            path = CacheInfoMgr.getWordVoicePath(this, wordname, nVoiceType, path);
            File file = new File(path);
            if (file.exists()) {
                playVoiceSource(path);
            }
            else {
                String strVoiceUrl = CacheInfoMgr.getWordVoiceURL(this, wordname, nVoiceType);
                playVoiceSource(strVoiceUrl);
            }
        }
    }

    /**
     * Each call starts a thread that holds mo_playerLock while resetting, preparing and starting
     * the player, so prepare blocks only that thread. Calls run one at a time, and the latest
     * source replaces whatever was playing.
     */
    private void playVoiceSource(String strSource) {
        if (strSource != null && strSource.length() > 0) {
            new Thread() {
                public void run() {
                    try {
                        synchronized (mo_playerLock) {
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
                };
            }.start();
        }
    }

    /**
     * The listener is attached once; MediaPlayer delivers completion on the looper of the creating
     * thread, which is the main thread here.
     */
    private void initMediaPlayer() {
        mplayer = new MediaPlayer();
        mplayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // 单词读完后接着播放例句
                if (mi_playSrcType == PLAY_SRCTYPE_WORD) {
                    String wordname = mstr_curwordname;
                    // The tag was set by showWordExQuestion for the current word; with no example
                    // nothing more plays.
                    String strengexamp = (String)tv_learnsubinfo.getTag();
                    strengexamp = CacheInfoMgr.getRealEngExample(strengexamp);
                    if (strengexamp != null && strengexamp.length() > 0)
                        tryPlayExampleVoice(wordname, strengexamp);
                }
            }
        });
    }

    /**
     * Stops and releases the player; nulling the field makes queued playback threads skip playing.
     */
    private void releaseMediaPlayer() {
        if (mplayer != null) {
            mplayer.stop();
            mplayer.release();
            mplayer = null;
        }
    }

    private void DownLoad_Link_String(final String strUrl, final int msg_success, final int msg_failed) {
        // arg1 of every reply carries the word position at request time.
        final int reqPos = mi_curWordPos;
        // Fetches the URL on a new thread with 15-second connect and read timeouts. A success
        // sends the trimmed body as the message object; a non-success status or an IOException
        // sends the failure code. Both carry reqPos in arg1.
        new Thread() {
            public void run() {
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.connectTimeout(15, TimeUnit.SECONDS);
                builder.readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient client = builder.build();
                Request request = new Request.Builder().get().url(strUrl).build();
                final Call call = client.newCall(request);
                try {
                    Response response = call.execute();
                    if (response.isSuccessful()) {
                        String strContent = response.body().string();
                        strContent = strContent.trim();
                        if (mh_ProcessHandler != null) {
                            Message msg = mh_ProcessHandler.obtainMessage();
                            msg.what = msg_success;
                            msg.arg1 = reqPos;
                            msg.obj = strContent;
                            mh_ProcessHandler.sendMessage(msg);
                        }
                    }
                    else {
                        // The body is closed here because string() is not called on this path.
                        response.body().close();
                        mh_ProcessHandler.sendMessage(mh_ProcessHandler.obtainMessage(msg_failed, reqPos, 0));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    mh_ProcessHandler.sendMessage(mh_ProcessHandler.obtainMessage(msg_failed, reqPos, 0));
                }
            };
        }.start();
    }
}
