/*
 * Quizzes the learner on a saved group of words, one word at a time, rotating between several
 * question styles: pick the meaning, pick the spelling, listen and pick the meaning, and rebuild
 * the word from four shuffled fragments. onCreate reads the group from a text file of key=value
 * records separated by "<br>", builds a pool of wrong answers (topped up from WordTable), resumes
 * at the word remembered by CacheInfoMgr, and renders the first question. Each graded answer
 * updates the word's teststate and wordstate in memory, rewrites the whole group file and updates
 * WordTable. A right answer advances after 500 ms; a wrong one opens LearnWordActivity, whose
 * RESULT_FIRST_USER return records a failure and advances. After the last word, points are
 * awarded, the group is copied into ReviewTable and LearnEndActivity is shown, while feedback
 * sounds come from a SoundPool built on a background thread and pronunciations from one
 * MediaPlayer guarded by mplayerLock.
 */
package com.zalvorix.liquan.engcorner;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class LearnTestActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * The group under test, one map per word with string values for wordname, worddesc, bookid,
     * engvoice, amvoice, havepic, wordstate and teststate; mi_curWordPos indexes into it and
     * saveGroupData writes it back in the same key order that loadTestGroup reads.
     */
    private ArrayList<HashMap<String, String>>          msgListData;
    /**
     * Pool of wordname/worddesc pairs that supplies the wrong answers; createSelectors fills it
     * once per load, and each selector builder filters the current word out of it before choosing.
     */
    private ArrayList<HashMap<String, String>>          selectorData;
    /**
     * Question style of the current word; it starts at TEST_ENG_CHINA and nextWordTest advances it
     * by one per word, wrapping around.
     */
    private int     mi_curTestType;
    /**
     * Outcome of the last grading, 1 for right and 0 for wrong; procSelAnswer reads it after
     * grading to decide whether another tap reopens LearnWordActivity.
     */
    private int     mi_curteststate;
    private int     mi_curWordPos;
    /**
     * Set only by showEngSelectors and showChinaSelectors; checkAnswer compares the tapped
     * button's id with it and uses it with findViewById to highlight the right button after a
     * miss.
     */
    private int     mi_curRightId;          // 当前正确答案的按钮id
    /**
     * True once the current question has been graded; showTestUI clears it for each new question,
     * and while it is true procSelAnswer does not grade again and btn_write is allowed to open
     * LearnWordActivity.
     */
    private boolean mb_havecheck;

    private Button  btn_testtitle;
    private TextView tv_testtip;
    private Button  btn_select1;
    private Button  btn_select2;
    private Button  btn_select3;
    private Button  btn_select4;
    private ImageView   iv_select1;
    private ImageView   iv_select2;
    private ImageView   iv_select3;
    private ImageView   iv_select4;
    private ImageButton ibtn_testvoice;
    private ImageButton ibtn_back;
    private ImageButton ibtn_setting;
    private Button      btn_write1;
    private Button      btn_write2;
    private Button      btn_write3;
    private Button      btn_write4;
    private Button      btn_write;
    private Button      tv_result;
    private ViewGroup   layout_write;
    private ViewGroup   layout_pwrite;
    private ViewGroup   layout_rwrite;
    private ImageView   iv_write;
    private Button      tv_tiptitle;
    private boolean     mb_prepared;

    /**
     * createSelectors stops adding database words once the pool reaches this size; words from the
     * group itself are all added first, so a larger group can leave the pool above it.
     */
    static final int MAX_SELECTOR_NUM = 20;
    /**
     * Record terminator in the group file; saveGroupData writes it after every record, and
     * loadTestGroup ignores any text after the last occurrence.
     */
    static final String DATA_FLIT_KEY = "<br>";

    /**
     * Built on a background thread by init_SoundPool, so it stays null until that thread assigns
     * it, and again after a load failure or onDestroy; playTipVoice checks for null first.
     */
    private SoundPool ms_soundpool;
    /**
     * Maps "right" and "wrong" to SoundPool sample ids; a key is present only when its sample
     * loaded, and the whole map becomes null if loading throws.
     */
    private Map<String, Integer> map_soundid;
    /**
     * Single player reused for every pronunciation; playback threads reset and reload it, and
     * releaseMediaPlayer sets it to null so later threads skip it.
     */
    private MediaPlayer mplayer;
    /**
     * Held by both the playback thread and releaseMediaPlayer, so the player is never released
     * while a thread is in reset, setDataSource, prepare or start.
     */
    private final Object mplayerLock = new Object();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_learntest);
        msgListData = new ArrayList<>();
        selectorData = new ArrayList<>();
        mi_curWordPos = 0;
        mi_curRightId = 0;
        mb_havecheck = false;
        // Starts as "right" so a stale 0 cannot trigger the LearnWordActivity branch in
        // procSelAnswer before anything has been graded.
        mi_curteststate = 1;
        // The first question always uses the English-to-meaning style; the other styles are
        // reached only through nextWordTest.
        mi_curTestType = CacheInfoMgr.TEST_ENG_CHINA;
        initUI();
        // Cleared before the loader thread starts so playTipVoice stays silent until the thread
        // has built the pool.
        ms_soundpool = null;
        map_soundid = new HashMap<>();
        init_SoundPool();
        initMediaPlayer();
        Intent activityIntent = getIntent();
        if(activityIntent != null) {
            // Without a "wordlist" extra the group is never loaded and no question is drawn.
            Bundle extraInfo = activityIntent.getBundleExtra("wordlist");
            load_Content(extraInfo);
        }
    }

    /**
     * 从缓存加载数据
     * @param groupInfo 单词组信息
     */
    private void load_Content(Bundle groupInfo){
        // A null bundle means no group was handed in, so nothing is loaded.
        if(msgListData == null || groupInfo == null) {
            return;
        }
        String curword = CacheInfoMgr.getCurLearnWord(this);
        int curstate = CacheInfoMgr.getCurLearnState(this);
        boolean firstload = true;
        String lastword = curword;
        // Resumes only when a word was remembered and the saved state is not LEARN_STATE_LNOVER;
        // otherwise lastword becomes empty, which makes procTestPosition start at index 0.
        if(curword != null && curword.length() > 0 && curstate != CacheInfoMgr.LEARN_STATE_LNOVER) {
            firstload = false;
        } else {
            lastword = "";
        }
        // The call order matters: the group must be loaded before createSelectors copies it and
        // before procTestPosition searches it for lastword. With firstload true, words whose
        // wordstate is already 100 or more are dropped; a resumed load keeps every record so the
        // saved word can still be found.
        loadTestGroup(firstload);           // 普通加载
        createSelectors();                  // 预生成选择器，避免每次生成随机选择
        procTestPosition(lastword);         // 填写上次测试的位置
        procCurWordTest();                  // 测试当前单词
    }

    /**
     * 建立选择器List
     */
    private void createSelectors() {
        // The book id is read again from the launching intent so the database top-up draws wrong
        // answers from the same book as the group.
        Intent intent = getIntent();
        if(intent == null) return;
        Bundle wordinfo = intent.getBundleExtra("wordlist");
        if(wordinfo == null) return;
        // Defaults to an empty id when the bundle has none, which is then bound into the WordTable
        // query unchanged.
        String first_bookid = wordinfo.getString("bookid", "");
        if(selectorData == null || msgListData == null) return;
        selectorData.clear();
        // Every group word goes into the pool first, without a duplicate check, so the group's own
        // words are the preferred wrong answers.
        for(int i=0; i<msgListData.size(); i++) {
            HashMap<String, String> curmap = msgListData.get(i);
            if(curmap != null) {
                String wname = curmap.get("wordname");
                String wdesc = curmap.get("worddesc");

                HashMap<String, String> newmap = new HashMap<>();
                newmap.put("wordname", wname);
                newmap.put("worddesc", wdesc);
                selectorData.add(newmap);
            }

        }
        // Queries the database only when the group alone gives fewer than 20 entries; for example
        // a 12-word group can gain up to 8 more distinct words from the same book.
        if(selectorData.size() < MAX_SELECTOR_NUM) {    // 不足20个，从数据库读取
            MyOpenHelper dbhelp = new MyOpenHelper(this);
            String sql = "select * from WordTable where bookid = ? limit 1000 offset 0;";
            try {
                SQLiteDatabase db = dbhelp.getReadableDatabase();
                if (db != null) {
                    // Capped at the first 1000 rows.
                    Cursor mCursor = db.rawQuery(sql, new String[] {first_bookid});
                    if(mCursor != null) {
                        boolean result = mCursor.moveToFirst();
                        while (result) {
                            String wordname = mCursor.getString(mCursor.getColumnIndex("wordname"));
                            String worddesc = mCursor.getString(mCursor.getColumnIndex("worddesc"));
                            // Linear scan of the pool by wordname, so a database word that is
                            // already present (usually a group word) is not added twice.
                            boolean inlist = false;
                            for(int i=0; i<selectorData.size(); i++) {
                                HashMap<String, String> curmap = selectorData.get(i);
                                if(curmap != null && wordname.equals(curmap.get("wordname"))) {
                                    inlist = true;
                                    break;
                                }
                            }
                            if(!inlist) {
                                HashMap<String, String> newmap = new HashMap<>();
                                newmap.put("wordname", wordname);
                                newmap.put("worddesc", worddesc);
                                selectorData.add(newmap);
                            }
                            // Stops reading the cursor as soon as the pool is full, leaving the
                            // remaining rows unread.
                            if(selectorData.size() >= MAX_SELECTOR_NUM) {
                                break;
                            }
                            result = mCursor.moveToNext();
                        }
                        mCursor.close();
                    }
                    db.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 测试新单词之前，首先计算出当前所在单词位置
     * @param lastword 上次测试的单词
     */
    private void procTestPosition(String lastword) {
        if(msgListData == null) {
            return;
        }
        // No remembered word means the test starts at the first word.
        if(lastword == null || lastword.length() <= 0) {
            mi_curWordPos = 0;
            return;
        }
        // Takes the first map whose wordname matches; if none matches, mi_curWordPos keeps its
        // previous value, which is 0 on a fresh activity.
        for(int i=0; i<msgListData.size(); i++) {
            HashMap<String, String> curmap = msgListData.get(i);
            if(curmap != null && curmap.get("wordname").equals(lastword)) {
                mi_curWordPos = i;
                break;
            }
        }
    }

    /**
     * 测试当前单词，设置测试项和测试内容
     */
    private void procCurWordTest() {
        if(msgListData == null) {
            return;
        }
        // Resets the per-question visuals (counter, hints, highlights, write slots) before the new
        // word's content is filled in.
        showTestUI();
        String wdesc = "";
        String wname = "";
        // An out-of-range position leaves the title unchanged, but showSelectors still runs and
        // then works with empty strings.
        if(mi_curWordPos >= 0 && mi_curWordPos < msgListData.size()) {
            HashMap<String, String> curinfo = msgListData.get(mi_curWordPos);
            if (curinfo != null) {
                wname = curinfo.get("wordname");
                wdesc = curinfo.get("worddesc");
                switch (mi_curTestType) {
                    case CacheInfoMgr.TEST_ENG_CHINA:         // 英文->中文
                        btn_testtitle.setText(wname);
                        // In every style the voice button's tag carries the English word, though
                        // onClick reads the word from msgListData rather than from this tag.
                        ibtn_testvoice.setTag(wname);
                        break;
                    case CacheInfoMgr.TEST_CHINA_ENG:         // 中文->英文
                        btn_testtitle.setText(wdesc);
                        ibtn_testvoice.setTag(wname);
                        break;
                    case CacheInfoMgr.TEST_VOICE_CHINA:         // 听力
                        btn_testtitle.setText(wname);
                        ibtn_testvoice.setTag(wname);
                        // The listening style plays the pronunciation as soon as the question
                        // appears, because showTestUI hides the title text in that mode.
                        playVoice(wname, CacheInfoMgr.getVoiceType(this));
                        break;
                    case CacheInfoMgr.TEST_WORD_WRITE:         // 单词手写
                        btn_testtitle.setText(wdesc);
                        ibtn_testvoice.setTag(wname);
                        break;
                }
            }
        }
        showSelectors();
    }

    /**
     * 显示答案选择列表
     */
    private void showSelectors() {
        // The listening style reuses the meaning choices; any type not matched here falls through
        // to the fragment-building view.
        if(mi_curTestType == CacheInfoMgr.TEST_ENG_CHINA) {       // 英文->中文
            showChinaSelectors();
        } else if (mi_curTestType == CacheInfoMgr.TEST_VOICE_CHINA) {   // 听力
            showChinaSelectors();
        } else if(mi_curTestType == CacheInfoMgr.TEST_CHINA_ENG) {    // 中文->英文
            showEngSelectors();
        } else {                            // 手写
            showWriteSelectors();
        }
    }

    /**
     * Splits the current word into four fragments and places them on the four select buttons in
     * random order; no right-button id is set here because checkWrite grades by comparing the
     * assembled text.
     */
    private void showWriteSelectors() {
        if(msgListData == null || selectorData == null) {
            return;
        }
        Button[] tmpbtnary = {btn_select1, btn_select2,btn_select3, btn_select4};
        String[] tmpstrary = {"", "", "", ""};
        String wname = "";
        if(mi_curWordPos >= 0 && mi_curWordPos < msgListData.size()) {
            HashMap<String, String> curinfo = msgListData.get(mi_curWordPos);
            if (curinfo == null) {
                Toast.makeText(this, "当前测试信息获取失败", Toast.LENGTH_SHORT).show();
                return;
            }
            wname = curinfo.get("wordname");
        }
        // The fragment size is the length divided by 4, truncated: "elephant" (8 letters) gives
        // size 2 and fragments "el", "ep", "ha", "nt"; "beautiful" (9) gives "be", "au", "ti",
        // "ful", so any remainder ends up in the last fragment.
        int curlen = wname.length();
        float onelen = (float)curlen/4f;
        int intonelen = (int)onelen;
        int partidx = 0;
        int pos = 0;
        // 前三段按等长切分
        while(partidx < 3 && intonelen > 0) {
            int endpos = pos + intonelen;
            if(endpos < curlen) {
                tmpstrary[partidx] = wname.substring(pos, endpos);
            } else {
                if(pos >= curlen) break;
                tmpstrary[partidx] = wname.substring(pos);
            }
            partidx++;
            pos = endpos;
        }
        // Whatever remains after the equal-sized pieces becomes the next fragment.
        if(pos < curlen) {      // 最后一个包含多余的字母
            tmpstrary[partidx] = wname.substring(pos);
        }

        // tmpary marks which buttons are already used. Each fragment picks a random button and, on
        // a collision, probes forward cyclically to the next free one, so the four fragments
        // always land on four different buttons. For example, if fragment 0 takes button 2 and
        // fragment 1 also draws 2, it moves on to button 3.
        int[] tmpary = {0, 0, 0, 0};    // 随机显示
        for(int i=0; i<4; i++) {
            // Clears all four buttons first so fragments from the previous word cannot remain.
            tmpbtnary[i].setText("");
        }
        Random random = new Random();
        for(int i=0; i<4; i++) {
            int pairpos = random.nextInt(4);
            if(tmpary[pairpos] != 0) {
                for(int j=0; j<4; j++) {
                    pairpos++;
                    if(pairpos >= 4) pairpos = 0;
                    if(tmpary[pairpos] == 0) {
                        tmpbtnary[pairpos].setText(tmpstrary[i]);
                        tmpary[pairpos] = 1;
                        break;
                    }
                }
            } else {
                tmpbtnary[pairpos].setText(tmpstrary[i]);
                tmpary[pairpos] = 1;
            }
        }
    }

    /**
     * Spelling-choice question: the current word's English spelling goes on a random button tagged
     * 1, and up to three other spellings from the pool go on the rest, tagged 0.
     */
    private void showEngSelectors() {
        if(msgListData == null || selectorData == null) {
            return;
        }
        Button[] tmpbtnary = {btn_select1, btn_select2,btn_select3, btn_select4};
        String[] tmpstrary = {"", "", "", ""};
        String wdesc = "";
        String wname = "";
        if(mi_curWordPos >= 0 && mi_curWordPos < msgListData.size()) {
            HashMap<String, String> curinfo = msgListData.get(mi_curWordPos);
            if (curinfo == null) {
                Toast.makeText(this, "当前测试信息获取失败", Toast.LENGTH_SHORT).show();
                return;
            }
            wdesc = curinfo.get("worddesc");
            wname = curinfo.get("wordname");
        }

        // Removes every pool entry with the same wordname as the current word, so a group word can
        // never appear as its own wrong answer.
        ArrayList<HashMap<String, String>> tmplist = new ArrayList<>();
        for(int i=0; i<selectorData.size(); i++) {
            HashMap<String, String> curinfo = selectorData.get(i);
            if(curinfo == null) continue;
            if(!curinfo.get("wordname").equals(wname)) {
                tmplist.add(curinfo);
            }
        }

        try {
            Random random = new Random();
            for(int i=0; i<4; i++) tmpbtnary[i].setText("");
            // The right answer's button is chosen first; tmpstrary records which slots already
            // hold text so the filling loops below skip it.
            int pos = random.nextInt(4);    // 正确答案随机生成一个选择
            tmpstrary[pos] = wdesc;
            tmpbtnary[pos].setTag(1);
            tmpbtnary[pos].setText(wname);
            mi_curRightId = tmpbtnary[pos].getId();
            // With at most three wrong answers, each goes into the first empty slot from the left
            // and any leftover buttons stay blank. For example, with 2 wrong answers and the right
            // one at slot 0, they fill slots 1 and 2 and slot 3 stays empty; procSelAnswer ignores
            // taps on empty buttons.
            if(tmplist.size() <= 3) {       // 只有3个以内的错误答案
                for(int i=0; i< tmplist.size(); i++) {
                    HashMap<String, String> curmap = tmplist.get(i);
                    for(int j=0; j<4; j++) {
                        if(tmpstrary[j].length() <= 0) {
                            tmpstrary[j] = curmap.get("wordname");
                            tmpbtnary[j].setTag(0);
                            tmpbtnary[j].setText(tmpstrary[j]);
                            break;
                        }
                    }
                }
            } else {                        // 超过3个错误答案
                // With more than three wrong answers, a random start offset picks consecutive pool
                // entries, wrapping past the end. For example, with 10 entries, an offset of 8 and
                // the right answer at slot 1: slot 0 gets entry 8, slot 2 gets entry 0 (10 wraps
                // to 0) and slot 3 gets entry 1. One subtraction is enough because i plus the
                // offset stays below twice the list size.
                int selforder = random.nextInt(tmplist.size());
                for(int i=0; i<4; i++) {
                    int tmppos = i + selforder;     // 错误答案随机生成排列次序
                    if(tmppos >= tmplist.size()) tmppos = tmppos - tmplist.size();
                    HashMap<String, String> curmap = tmplist.get(tmppos);
                    if(tmpstrary[i].length() <= 0) {
                        tmpstrary[i] = curmap.get("wordname");
                        tmpbtnary[i].setText(tmpstrary[i]);
                        tmpbtnary[i].setTag(0);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示中文选择器
     */
    private void showChinaSelectors() {
        if(msgListData == null || selectorData == null) {
            return;
        }
        Button[] tmpbtnary = {btn_select1, btn_select2,btn_select3, btn_select4};
        String[] tmpstrary = {"", "", "", ""};
        String wdesc = "";
        String wname = "";
        if(mi_curWordPos >= 0 && mi_curWordPos < msgListData.size()) {
            HashMap<String, String> curinfo = msgListData.get(mi_curWordPos);
            if (curinfo == null) {
                Toast.makeText(this, "当前测试信息获取失败", Toast.LENGTH_SHORT).show();
                return;
            }
            wdesc = curinfo.get("worddesc");
            wname = curinfo.get("wordname");
        }

        // Wrong answers are still matched by wordname, so another word with an identical meaning
        // could appear beside the right one.
        ArrayList<HashMap<String, String>> tmplist = new ArrayList<>();
        for(int i=0; i<selectorData.size(); i++) {
            HashMap<String, String> curinfo = selectorData.get(i);
            if(curinfo == null) continue;
            if(!curinfo.get("wordname").equals(wname)) {
                tmplist.add(curinfo);
            }
        }

        try {
            Random random = new Random();
            for(int i=0; i<4; i++) tmpbtnary[i].setText("");
            int pos = random.nextInt(4);    // 正确答案随机生成一个选择
            tmpstrary[pos] = wdesc;
            tmpbtnary[pos].setTag(1);
            tmpbtnary[pos].setText(wdesc);
            mi_curRightId = tmpbtnary[pos].getId();
            if(tmplist.size() <= 3) {       // 只有3个以内的错误答案
                for(int i=0; i< tmplist.size(); i++) {
                    HashMap<String, String> curmap = tmplist.get(i);
                    for(int j=0; j<4; j++) {
                        if(tmpstrary[j].length() <= 0) {
                            tmpstrary[j] = curmap.get("worddesc");
                            tmpbtnary[j].setTag(0);
                            tmpbtnary[j].setText(tmpstrary[j]);
                            break;
                        }
                    }
                }
            } else {                        // 超过3个错误答案
                // Same wrap-around selection as showEngSelectors, here filling the slots with
                // meanings.
                int selforder = random.nextInt(tmplist.size());
                for(int i=0; i<4; i++) {
                    int tmppos = i + selforder;     // 错误答案随机生成排列次序
                    if(tmppos >= tmplist.size()) tmppos = tmppos - tmplist.size();
                    HashMap<String, String> curmap = tmplist.get(tmppos);
                    if(tmpstrary[i].length() <= 0) {
                        tmpstrary[i] = curmap.get("worddesc");
                        tmpbtnary[i].setText(tmpstrary[i]);
                        tmpbtnary[i].setTag(0);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示测试UI
     */
    private void showTestUI() {
        // The counter is 1-based; for example, index 2 in a 20-word group shows "3/20".
        int curpos = mi_curWordPos + 1;
        int curcount = msgListData.size();
        tv_tiptitle.setText("" + curpos + "/" + curcount);
        switch (mi_curTestType){
            case CacheInfoMgr.TEST_ENG_CHINA:         // 英文->中文
                ibtn_testvoice.setVisibility(View.GONE);
                btn_testtitle.setVisibility(View.VISIBLE);
                // The fragment area is hidden in the choice styles so only the four select buttons
                // remain.
                layout_write.setVisibility(View.GONE);
                tv_testtip.setText(getResources().getString(R.string.engtochina_txt));
                break;
            case CacheInfoMgr.TEST_CHINA_ENG:         // 中文->英文
                ibtn_testvoice.setVisibility(View.GONE);
                btn_testtitle.setVisibility(View.VISIBLE);
                layout_write.setVisibility(View.GONE);
                tv_testtip.setText(getResources().getString(R.string.chiantoeng_txt));
                break;
            case CacheInfoMgr.TEST_VOICE_CHINA:         // 听力
                ibtn_testvoice.setVisibility(View.VISIBLE);
                // The listening style hides the word and shows only the voice button, so the
                // learner must rely on the sound.
                btn_testtitle.setVisibility(View.GONE);
                layout_write.setVisibility(View.GONE);
                tv_testtip.setText(getResources().getString(R.string.engtochina_txt));
                break;
            case CacheInfoMgr.TEST_WORD_WRITE:         // 手写
                ibtn_testvoice.setVisibility(View.GONE);
                btn_testtitle.setVisibility(View.VISIBLE);
                layout_write.setVisibility(View.VISIBLE);
                // Shows the fragment slots and hides the result row that checkWrite reveals.
                layout_pwrite.setVisibility(View.VISIBLE);
                layout_rwrite.setVisibility(View.GONE);
                // The four write slots are reset to the blank_txt string, which procSelWrite and
                // procClickWrite treat as the "empty slot" marker.
                String blank = getResources().getString(R.string.blank_txt);
                btn_write1.setText(blank);
                btn_write2.setText(blank);
                btn_write3.setText(blank);
                btn_write4.setText(blank);
                tv_testtip.setText(getResources().getString(R.string.wordwrite_txt));
                break;
        }
        // Clears the previous question's feedback: result text, grading flag, red or green
        // backgrounds and tick or cross icons.
        tv_result.setText("");
        mb_havecheck = false;
        btn_select1.setBackgroundResource(R.drawable.btnrect_selector);
        btn_select2.setBackgroundResource(R.drawable.btnrect_selector);
        btn_select3.setBackgroundResource(R.drawable.btnrect_selector);
        btn_select4.setBackgroundResource(R.drawable.btnrect_selector);
        iv_select1.setVisibility(View.INVISIBLE);
        iv_select2.setVisibility(View.INVISIBLE);
        iv_select3.setVisibility(View.INVISIBLE);
        iv_select4.setVisibility(View.INVISIBLE);
    }

    /**
     * 加载一组单词
     * @param firstload  是不是首次加载
     */
    private void loadTestGroup(boolean firstload) {
        if(msgListData == null) {
            return;
        }
        // The group file's name comes from a string resource, and its directory is resolved by
        // CacheInfoMgr.
        String readfile = getResources().getString(R.string.leartable_file);
        String systemdbpath = CacheInfoMgr.Instance().getSystemDBPath(this, readfile);
        File infofile = new File(systemdbpath, readfile);
        // A missing file leaves msgListData untouched.
        if(!infofile.exists()) {
            return;
        }
        BufferedReader reader = null;
        InputStream in = null;
        StringBuilder readstrings = new StringBuilder();
        try {
            in = new FileInputStream(infofile);
            reader = new BufferedReader(new InputStreamReader(in));
            String tmpstring = reader.readLine();
            while (tmpstring != null) {
                // Non-blank lines are concatenated without line breaks, so a record may span
                // several lines; only "<br>" separates records.
                if(tmpstring.trim().length() > 0) {
                    readstrings.append(tmpstring);
                }
                tmpstring = reader.readLine();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                reader.close();
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        String fullstr = readstrings.toString();
        // An empty file also leaves the existing list unchanged; the list is cleared only once
        // there is content to parse.
        if(fullstr == null || fullstr.length() <= 0) {
            return;
        }
        msgListData.clear();
        int spacepos = fullstr.indexOf(DATA_FLIT_KEY);
        // Each pass cuts off the text before the next "<br>" as one record and keeps the rest;
        // "wordname=a;...;<br>wordname=b;...;<br>" yields two records and leaves an empty
        // remainder.
        while(spacepos >= 0 && fullstr.length() > 0) {
            String onestr = fullstr.substring(0, spacepos);
            fullstr = fullstr.substring(spacepos + DATA_FLIT_KEY.length());
            String wname = CacheInfoMgr.getValueByKey(onestr,       "wordname");
            String wdesc = CacheInfoMgr.getValueByKey(onestr,       "worddesc");
            String bookid = CacheInfoMgr.getValueByKey(onestr,      "bookid");
            String engvoicepath = CacheInfoMgr.getValueByKey(onestr,"engvoice");
            String amvoicepath = CacheInfoMgr.getValueByKey(onestr, "amvoice");
            String havepic =  CacheInfoMgr.getValueByKey(onestr,    "havepic");
            String wordstate = CacheInfoMgr.getValueByKey(onestr,   "wordstate");
            String curstate = CacheInfoMgr.getValueByKey(onestr,   "teststate");
            // A record without teststate is treated as passed ("1").
            if(curstate == null || curstate.length() <= 0) curstate = "1";
            // A resumed load keeps every record. A fresh load keeps only words whose wordstate is
            // below 100, and a non-numeric wordstate counts as 50, so it is kept.
            if(!firstload) {
                HashMap<String, String> wordmsg = new HashMap<>();
                wordmsg.put("wordname", wname);
                wordmsg.put("worddesc", wdesc);
                wordmsg.put("bookid",   bookid);
                wordmsg.put("engvoice", engvoicepath);
                wordmsg.put("amvoice",  amvoicepath);
                wordmsg.put("havepic",  havepic);
                wordmsg.put("wordstate", wordstate);
                wordmsg.put("teststate",  curstate);
                msgListData.add(wordmsg);
            } else {
                int learnstate = 50;
                if(CacheInfoMgr.isNumeric(wordstate)) {
                    learnstate = CacheInfoMgr.parse2Int(wordstate);
                }
                if(learnstate < 100) {
                    HashMap<String, String> wordmsg = new HashMap<>();
                    wordmsg.put("wordname", wname);
                    wordmsg.put("worddesc", wdesc);
                    wordmsg.put("bookid",   bookid);
                    wordmsg.put("engvoice", engvoicepath);
                    wordmsg.put("amvoice",  amvoicepath);
                    wordmsg.put("havepic",  havepic);
                    wordmsg.put("wordstate", wordstate);
                    wordmsg.put("teststate",  curstate);
                    msgListData.add(wordmsg);
                }
            }

            spacepos = fullstr.indexOf(DATA_FLIT_KEY);
        }
    }

    /**
     * 加载按钮
     */
    private void initUI(){
        btn_testtitle = (Button) findViewById(R.id.btn_testtitle);
        // The counter and the result display are declared as buttons and are cast as buttons.
        tv_tiptitle = (Button) findViewById(R.id.tv_tiptitle);
        btn_write1 = (Button) findViewById(R.id.btn_write1);
        btn_write2 = (Button) findViewById(R.id.btn_write2);
        btn_write3 = (Button) findViewById(R.id.btn_write3);
        btn_write4 = (Button) findViewById(R.id.btn_write4);
        btn_select1 = (Button) findViewById(R.id.btn_select1);
        btn_select2 = (Button) findViewById(R.id.btn_select2);
        btn_select3 = (Button) findViewById(R.id.btn_select3);
        btn_select4 = (Button) findViewById(R.id.btn_select4);
        ibtn_testvoice = (ImageButton) findViewById(R.id.ibtn_testvoice);
        ibtn_back = (ImageButton) findViewById(R.id.ibtn_back);
        ibtn_setting = (ImageButton) findViewById(R.id.ibtn_setting);
        tv_result = (Button) findViewById(R.id.tv_result);
        layout_write = (ViewGroup) findViewById(R.id.layout_write);
        tv_testtip = (TextView) findViewById(R.id.tv_testtip);
        iv_select1 = (ImageView) findViewById(R.id.iv_select1);
        iv_select2 = (ImageView) findViewById(R.id.iv_select2);
        iv_select3 = (ImageView) findViewById(R.id.iv_select3);
        iv_select4 = (ImageView) findViewById(R.id.iv_select4);
        iv_write = (ImageView) findViewById(R.id.iv_write);
        layout_rwrite = (ViewGroup) findViewById(R.id.layout_rwrite);
        layout_pwrite = (ViewGroup) findViewById(R.id.layout_pwrite);
        btn_write = (Button) findViewById(R.id.btn_write);

        // Every clickable view shares this activity as its listener; onClick dispatches on the
        // view id.
        btn_write1.setOnClickListener(this);
        btn_write2.setOnClickListener(this);
        btn_write3.setOnClickListener(this);
        btn_write4.setOnClickListener(this);
        btn_select1.setOnClickListener(this);
        btn_select2.setOnClickListener(this);
        btn_select3.setOnClickListener(this);
        btn_select4.setOnClickListener(this);
        ibtn_testvoice.setOnClickListener(this);
        ibtn_back.setOnClickListener(this);
        ibtn_setting.setOnClickListener(this);
        btn_write.setOnClickListener(this);
        tv_result.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        // Releasing the pool and nulling it makes any later playTipVoice call return early.
        if(ms_soundpool != null) {
            ms_soundpool.release();
            ms_soundpool = null;
        }
        releaseMediaPlayer();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibtn_testvoice:       // 播放测试发音
                // Replays the current word from the list, guarded against an empty list or an
                // out-of-range position.
                if(msgListData != null && mi_curWordPos >= 0 && mi_curWordPos < msgListData.size()) {
                    HashMap<String, String> curWord = msgListData.get(mi_curWordPos);
                    playVoice(curWord.get("wordname"), CacheInfoMgr.getVoiceType(this));
                }
                break;
            case R.id.btn_select1:
                // In the fragment style the select buttons hold word pieces to move into slots; in
                // the other styles they are graded answers.
                if(mi_curTestType == CacheInfoMgr.TEST_WORD_WRITE) {
                    procSelWrite(btn_select1);
                } else {
                    procSelAnswer(btn_select1);
                }
                break;
            case R.id.btn_select2:
                if(mi_curTestType == CacheInfoMgr.TEST_WORD_WRITE) {
                    procSelWrite(btn_select2);
                } else {
                    procSelAnswer(btn_select2);
                }
                break;
            case R.id.btn_select3:
                if(mi_curTestType == CacheInfoMgr.TEST_WORD_WRITE) {
                    procSelWrite(btn_select3);
                } else {
                    procSelAnswer(btn_select3);
                }
                break;
            case R.id.btn_select4:
                if(mi_curTestType == CacheInfoMgr.TEST_WORD_WRITE) {
                    procSelWrite(btn_select4);
                } else {
                    procSelAnswer(btn_select4);
                }
                break;
            case R.id.btn_write1:
                procClickWrite(btn_write1);
                break;
            case R.id.btn_write2:
                procClickWrite(btn_write2);
                break;
            case R.id.btn_write3:
                procClickWrite(btn_write3);
                break;
            case R.id.btn_write4:
                procClickWrite(btn_write4);
                break;
            case R.id.btn_write:
                // The write button reacts only after a spelling has been graded, and then opens
                // LearnWordActivity for the current word.
                if(!mb_havecheck) {
                    break;
                }
                if(mi_curWordPos < 0 || mi_curWordPos >= msgListData.size()) {
                    break;
                }
                HashMap<String, String> wordInfo = msgListData.get(mi_curWordPos);
                if(wordInfo == null) break;
                String wordname = wordInfo.get("wordname");
                String worddesc = wordInfo.get("worddesc");
                Intent writeintent = new Intent(this, LearnWordActivity.class);
                writeintent.putExtra("wordname", wordname);
                writeintent.putExtra("worddesc", worddesc);
                // The result comes back through onActivityResult, which advances only on
                // RESULT_FIRST_USER.
                startActivityForResult(writeintent,CacheInfoMgr.LEARN_WORD_CODE);
                break;
            case R.id.ibtn_back:
                // Reports LEARN_FIN_CODE to the caller before closing.
                setResult(CacheInfoMgr.LEARN_FIN_CODE);
                finish();
                break;
        }
    }

    /**
     * 处理已经选择的
     * @param clickbtn
     */
    private void procClickWrite(Button clickbtn) {
        // Tapping a filled write slot sends its fragment back to a select button and blanks the
        // slot.
        String clickword = clickbtn.getText().toString();
        String blankword = getResources().getString(R.string.blank_txt);
        // Tapping a slot that still shows the blank marker does nothing.
        if(clickword.equals(blankword)) return;
        Button[] btnary = new Button[4];
        btnary[0] = btn_select1;
        btnary[1] = btn_select2;
        btnary[2] = btn_select3;
        btnary[3] = btn_select4;
        // The tag is the select button the fragment came from, set by procSelWrite.
        Button preBtn = (Button) clickbtn.getTag();       // 获取之前填写的按钮
        // Without a source button, the fragment goes into the first select button whose text is
        // empty.
        if(preBtn == null) {                                // 之前没有填过，填入一个位置
            for(int i=0; i<4; i++) {
                String btnword = btnary[i].getText().toString();
                if(btnword == null || btnword.length() <= 0) {
                    btnary[i].setText(clickword);
                    break;
                }
            }
            clickbtn.setTag(null);
            clickbtn.setText(blankword);
        } else {
            preBtn.setText(clickword);
            clickbtn.setText(blankword);
            clickbtn.setTag(null);
        }
    }

    /**
     * 写单词选择
     * @param selBtn
     */
    private void procSelWrite(Button selBtn) {
        // Moves the tapped fragment into the first blank write slot, remembers its source button
        // in the slot's tag and empties the source button.
        if(msgListData == null || selectorData == null) {
            return;
        }
        String curword = selBtn.getText().toString();
        // An emptied select button (its fragment already placed) is ignored.
        if(curword == null || curword.length() <= 0) {
            return;
        }
        Button[] tmpbtnary  = {btn_write1, btn_write2,btn_write3, btn_write4};

        String blankword = getResources().getString(R.string.blank_txt);
        // If every slot is already filled, nothing moves.
        for(int i=0; i<4; i++) {
            String btnword = tmpbtnary[i].getText().toString();
            if(btnword.equals(blankword)) {
                tmpbtnary[i].setText(selBtn.getText().toString());
                tmpbtnary[i].setTag(selBtn);
                selBtn.setText("");
                break;
            }
        }
        // 判断是否已经填写满
        boolean fillfull = true;
        for(int i=0; i<4; i++) {
            String btnword = tmpbtnary[i].getText().toString();
            if(btnword.equals(blankword)) {
                fillfull = false;
                break;
            }
        }
        if(fillfull) {
            String wdesc = "";
            String wname = "";
            if(mi_curWordPos >= 0 && mi_curWordPos < msgListData.size()) {
                HashMap<String, String> curinfo = msgListData.get(mi_curWordPos);
                if (curinfo == null) {
                    Toast.makeText(this, "当前测试信息获取失败", Toast.LENGTH_SHORT).show();
                    return;
                }
                wdesc = curinfo.get("worddesc");
                wname = curinfo.get("wordname");
            }
            // checkWrite shows the result, and saveCurTestState persists it before the follow-up
            // step is chosen.
            int states = checkWrite(wname);
            saveCurTestState(states);
            // A right spelling advances after 500 ms so the tick and sound can be seen; a wrong
            // one opens LearnWordActivity for the word.
            if(states == 1) {
                // 延时加载下一个单词，制作延迟效果
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        nextWordTest();
                    }
                }, 500);
            } else {
                Intent writeintent = new Intent(this, LearnWordActivity.class);
                writeintent.putExtra("wordname", wname);
                writeintent.putExtra("worddesc", wdesc);
                startActivityForResult(writeintent,CacheInfoMgr.LEARN_WORD_CODE);
            }
        }
    }

    /**
     * 保存当前测试状态,修改原有数据,保持原有单词学习状态(本组)
     * @param states
     */
    private void saveCurTestState(int states) {
        // Persists a grading result for the current word to memory, the group file and WordTable;
        // procSelAnswer applies the same rules inline for choice questions.
        String wname = "";
        HashMap<String, String> wordmap = null;
        if(mi_curWordPos >= 0 && mi_curWordPos < msgListData.size()) {
            wordmap = msgListData.get(mi_curWordPos);
            if (wordmap == null) {
                return;
            } else {
                wname = wordmap.get("wordname");
            }
        }
        // 修改当前测试结果状态
        wordmap.put("teststate", "" + states);
        // 修改单词学习状态
        String curstatestr = wordmap.get("wordstate");  // 当前保存的学习状态
        String curbookid = wordmap.get("bookid");
        // A non-numeric wordstate is treated as 50.
        int curstate = 50;
        if(CacheInfoMgr.isNumeric(curstatestr.trim())) {
            curstate = CacheInfoMgr.parse2Int(curstatestr.trim());
        }
        // A state of 100 or more is clamped to 100; a pass adds 15 and a failure leaves it
        // unchanged. For example, "85" plus a pass gives 100, and "95" plus a pass stores 110,
        // which is clamped to 100 on the next grading and excluded by the next fresh load.
        if(curstate >= 100) {   // 已经学习完成了
            curstate = 100;
        } else if(states == 1) {   // 测试成功，学习状态增加15分，测试失败不增加状态
            curstate += 15;
        }
        wordmap.put("wordstate", "" + curstate);
        // The whole group file is rewritten on every grading so a restart resumes with current
        // states.
        saveGroupData(msgListData);     // 修改到文件
        // 修改到数据库
        try {
            MyOpenHelper dbhelp = new MyOpenHelper(this);
            SQLiteDatabase db = dbhelp.getReadableDatabase();
            if(db != null) {
                ContentValues cv = new ContentValues();
                cv.put("wordstate", curstate);
                cv.put("teststate", states);
                // The row is matched by book id and wordname, the same pair used to build the
                // pool.
                db.update("WordTable", cv, "bookid = ? and wordname = ? ", new String[] {curbookid, wname});
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_FIRST_USER return from LearnWordActivity counts: the word is recorded as
        // failed and the test advances. Saving 0 again after a missed choice leaves wordstate
        // unchanged, because a failure adds nothing; any other result keeps the current question
        // on screen.
        if(requestCode == CacheInfoMgr.LEARN_WORD_CODE && resultCode == Activity.RESULT_FIRST_USER) {  // 学习界面返回，直接标记为未测试成功，进入下一个测试
            saveCurTestState(0);
            nextWordTest();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 检查拼写
     * @param wname
     * @return
     */
    private int checkWrite(String wname) {
        // Concatenates the four slot texts in order and compares them exactly, case included, with
        // the word.
        int tresult = 1;    // 默认正确
        // Setting the flag allows btn_write to open LearnWordActivity from now on.
        mb_havecheck = true;
        Button[] tmpbtnary  = {btn_write1, btn_write2,btn_write3, btn_write4};
        StringBuilder sbdentry = new StringBuilder();
        for(int i=0; i<4; i++) {
            String btnword = tmpbtnary[i].getText().toString();
            sbdentry.append(btnword);
        }
        String dentry = sbdentry.toString();
        // Switches from the slot row to the result row, which shows the assembled text next to a
        // tick or cross.
        layout_rwrite.setVisibility(View.VISIBLE);
        layout_pwrite.setVisibility(View.GONE);
        btn_write.setText(dentry);
        if(dentry.equals(wname)) { // 选择正确
            tresult = 1;
            playTipVoice("right");
            iv_write.setImageResource(R.drawable.dui);
        } else {                // 选错
            tresult = 0;
            playTipVoice("wrong");
            iv_write.setImageResource(R.drawable.cuo);
        }
        iv_write.setVisibility(View.VISIBLE);
        mi_curteststate = tresult;
        return tresult;
    }

    /**
     * 处理答案选择
     * @param selBtn
     */
    private void procSelAnswer(Button selBtn){
        // Grades a tapped choice once, persists the result and then advances or opens
        // LearnWordActivity.
        if(msgListData == null || selectorData == null) {
            return;
        }
        Button[] tmpbtnary  = {btn_select1, btn_select2,btn_select3, btn_select4};
        String curword = selBtn.getText().toString();
        // Blank buttons, left when fewer than three wrong answers exist, are ignored.
        if(curword == null || curword.length() <= 0) {
            return;
        }
        String wdesc = "";
        String wname = "";
        HashMap<String, String> wordmap = null;
        if(mi_curWordPos >= 0 && mi_curWordPos < msgListData.size()) {
            wordmap = msgListData.get(mi_curWordPos);
            if (wordmap == null) {
                Toast.makeText(this, "当前测试信息获取失败", Toast.LENGTH_SHORT).show();
                return;
            }
            wdesc = wordmap.get("worddesc");
            wname = wordmap.get("wordname");
        }
        // After grading, further taps do nothing if the answer was right (the delayed advance is
        // pending); if it was wrong, they reopen LearnWordActivity.
        if(mb_havecheck) {      // 如果已经检测过，不在检测
            if(mi_curteststate == 0) {
                Intent writeintent = new Intent(this, LearnWordActivity.class);
                writeintent.putExtra("wordname", wname);
                writeintent.putExtra("worddesc", wdesc);
                startActivityForResult(writeintent,CacheInfoMgr.LEARN_WORD_CODE);
            }
            return;
        }
        int testresult = checkAnswer(selBtn);
        // 修改当前测试结果状态
        wordmap.put("teststate", "" + testresult);
        // 修改单词学习状态
        String curstatestr = wordmap.get("wordstate");  // 当前保存的学习状态
        String curbookid = wordmap.get("bookid");
        // Same scoring as saveCurTestState: non-numeric counts as 50, 100 or more is clamped to
        // 100, and a pass adds 15.
        int curstate = 50;
        if(CacheInfoMgr.isNumeric(curstatestr.trim())) {
            curstate = CacheInfoMgr.parse2Int(curstatestr.trim());
        }
        if(curstate >= 100) {   // 已经学习完成了
            curstate = 100;
        } else if(testresult == 1) {   // 测试成功，学习状态增加15分，测试失败不增加状态
            curstate += 15;
        }
        wordmap.put("wordstate", "" + curstate);
        // The file is rewritten before the database update, so the file is saved even if the
        // database update fails.
        saveGroupData(msgListData); // 修改到文件

        // 修改到数据库
        try {
            MyOpenHelper dbhelp = new MyOpenHelper(this);
            SQLiteDatabase db = dbhelp.getReadableDatabase();
            if(db != null) {
                ContentValues cv = new ContentValues();
                cv.put("wordstate", curstate);
                cv.put("teststate", testresult);
                db.update("WordTable", cv, "bookid = ? and wordname = ? ", new String[] {curbookid, wname});
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 进入下一个单词测试
        if(testresult == 1) {
            // 延时加载下一个单词，制作延迟效果
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    nextWordTest();
                }
            }, 500);
        } else {
            Intent writeintent = new Intent(this, LearnWordActivity.class);
            writeintent.putExtra("wordname", wname);
            writeintent.putExtra("worddesc", wdesc);
            startActivityForResult(writeintent,CacheInfoMgr.LEARN_WORD_CODE);
        }
    }

    /**
     * 检测答案是不是正确
     * @param selbtn
     * @return
     */
    private int checkAnswer(Button selbtn) {
        // Grades by button id against mi_curRightId, then plays the matching sound and colours the
        // buttons.
        int tresult = 1;    // 默认正确
        int selbtnid = selbtn.getId();
        mb_havecheck = true;
        if(selbtnid == mi_curRightId) { // 选择正确
            tresult = 1;
            playTipVoice("right");
            selbtn.setBackgroundResource(R.drawable.background_rectdui);
            showRightImgbyBtn(selbtn);
        } else {                // 选择错误，标记正确的那个答案
            tresult = 0;
            playTipVoice("wrong");
            // On a miss the right button is located by its stored id so it can be highlighted as
            // well as the wrong one.
            Button rightbtn = (Button) findViewById(mi_curRightId);
            try {
                selbtn.setBackgroundResource(R.drawable.background_rectcuo);
                rightbtn.setBackgroundResource(R.drawable.background_rectdui);
                showRightImgbyBtn(rightbtn);
                showWrongImgbyBtn(selbtn);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mi_curteststate = tresult;
        return tresult;
    }

    /**
     * 标注错误选项
     * @param selbtn
     */
    private void showWrongImgbyBtn(Button selbtn){
        // Buttons and icons are paired by array index, so the cross appears beside the tapped
        // button.
        Button[] tmpbtnary  = {btn_select1, btn_select2, btn_select3, btn_select4};
        ImageView[] tmpivary= {iv_select1, iv_select2, iv_select3, iv_select4};
        for(int i=0; i<4; i++) {
            if(tmpbtnary[i].getId() == selbtn.getId()) {
                tmpivary[i].setImageResource(R.drawable.cuo);
                tmpivary[i].setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    /**
     * 标注正确选项
     * @param rightbtn
     */
    private void showRightImgbyBtn(Button rightbtn){
        // Same index pairing as showWrongImgbyBtn, placing a tick beside the given button.
        Button[] tmpbtnary  = {btn_select1, btn_select2, btn_select3, btn_select4};
        ImageView[] tmpivary= {iv_select1, iv_select2, iv_select3, iv_select4};
        for(int i=0; i<4; i++) {
            if(tmpbtnary[i].getId() == rightbtn.getId()) {
                tmpivary[i].setImageResource(R.drawable.dui);
                tmpivary[i].setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    /**
     * 将单词状态的更改保存，当下次进入单词学习时，恢复学习
     * @param grouplist
     */
    private void saveGroupData(ArrayList<HashMap<String, String>> grouplist){
        // Writes every map as "key=value;" pairs followed by "<br>", for example
        // "wordname=apple;worddesc=...;...;teststate=1;<br>", in the order loadTestGroup parses. A
        // missing value is appended by StringBuilder as the text "null".
        if(grouplist == null) {
            return;
        }
        StringBuilder sbdentry = new StringBuilder();
        for(int i=0; i< grouplist.size(); i++) {
            HashMap<String, String> curmap = grouplist.get(i);
            String wname = curmap.get("wordname");
            String wdesc = curmap.get("worddesc");
            String bookid = curmap.get("bookid");
            String engvoicepath = curmap.get("engvoice");
            String amvoicepath = curmap.get("amvoice");
            String havepic = curmap.get("havepic");
            String wordstate = curmap.get("wordstate");
            String teststate = curmap.get("teststate");
            sbdentry.append("wordname");
            sbdentry.append("=");
            sbdentry.append(wname);
            sbdentry.append(";");
            sbdentry.append("worddesc");
            sbdentry.append("=");
            sbdentry.append(wdesc);
            sbdentry.append(";");
            sbdentry.append("bookid");
            sbdentry.append("=");
            sbdentry.append(bookid);
            sbdentry.append(";");
            sbdentry.append("engvoice");
            sbdentry.append("=");
            sbdentry.append(engvoicepath);
            sbdentry.append(";");
            sbdentry.append("amvoice");
            sbdentry.append("=");
            sbdentry.append(amvoicepath);
            sbdentry.append(";");
            sbdentry.append("havepic");
            sbdentry.append("=");
            sbdentry.append(havepic);
            sbdentry.append(";");
            sbdentry.append("wordstate");
            sbdentry.append("=");
            sbdentry.append(wordstate);
            sbdentry.append(";");
            sbdentry.append("teststate");
            sbdentry.append("=");
            sbdentry.append(teststate);
            sbdentry.append(";");
            sbdentry.append(DATA_FLIT_KEY);
        }
        String readfile = getResources().getString(R.string.leartable_file);
        String systemdbpath = CacheInfoMgr.Instance().getSystemDBPath(this, readfile);
        File viewfile = new File(systemdbpath, readfile);
        try {
            // Creates the directory and the file if they are missing.
            if(!viewfile.exists()){
                if(!viewfile.getParentFile().exists()){
                    viewfile.getParentFile().mkdirs();
                }
                viewfile.createNewFile();
            }
            // FileWriter opened without append mode replaces the previous contents, so the file
            // always holds exactly the current group.
            FileWriter fw = new FileWriter(viewfile);
            fw.write(sbdentry.toString());
            fw.flush();
            fw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 下一个单词测试
     */
    private void nextWordTest(){
        // Each advance awards SCORE_ONE_TSTLEARN points; after the last word, the group size times
        // that amount is awarded and the group ends.
        if(mi_curWordPos < 0) return;
        int eachscore = UserInfoUtil.SCORE_ONE_TSTLEARN;
        // Before the last word: award points, move forward and remember the new word in
        // CacheInfoMgr so a restart resumes on it.
        if(mi_curWordPos < msgListData.size() - 1) {
            UserInfoUtil.addUserScoreofLocal(this, eachscore, "    奖励积分 " + eachscore + "    ");
            mi_curWordPos++;
            HashMap<String, String> curmap = msgListData.get(mi_curWordPos);
            if(curmap != null) {
                String curword = curmap.get("wordname");
                CacheInfoMgr.setCurLearnWord(this, curword);
                // Cycles the question style one step per word and wraps to TEST_ENG_CHINA once the
                // counter passes 3.
                mi_curTestType++;
                if (mi_curTestType > 3) {
                    mi_curTestType = CacheInfoMgr.TEST_ENG_CHINA;
                }
                // The fragment style is replaced by TEST_ENG_CHINA for words of 7 or fewer
                // characters; at 7 characters the split would give three single letters and a
                // 4-letter tail, while 8 characters gives four 2-letter pieces.
                if (curword.length() <= 7 && mi_curTestType == CacheInfoMgr.TEST_WORD_WRITE) { // 单词长度不超过7，不能手写
                    mi_curTestType = CacheInfoMgr.TEST_ENG_CHINA;
                }
                // 测试当前单词
                procCurWordTest();
                // The learn state is set to testing only after the new question is shown.
                CacheInfoMgr.setCurLearnState(this, CacheInfoMgr.LEARN_STATE_TEST);    //正在测试
            }
        } else {
            // Example: a 20-word group awards 20 × SCORE_ONE_TSTLEARN on completion.
            int endgivescore = eachscore * msgListData.size();
            UserInfoUtil.addUserScoreofLocal(this, eachscore * msgListData.size(), "    奖励积分 " + endgivescore + "    ");
            procEndGroup();         // 全部测试完毕 -> 进入下一个学习
        }
    }

    /**
     * 测试结束一组,重新计算,
     */
    private void procEndGroup(){
        // Finds the last word, in list order, whose numeric wordstate is still below
        // WORD_VERY_KNOWN; it stays empty when every word has reached that level or no state is
        // numeric.
        String lastword = "";
        for(int i=0; msgListData != null && i<msgListData.size(); i++) {
            HashMap<String, String> curitem = msgListData.get(i);
            if(curitem == null) continue;
            String curstate = curitem.get("wordstate").trim(); // 当前保存的学习状态
            if(CacheInfoMgr.isNumeric(curstate)) {
                int cstate = CacheInfoMgr.parse2Int(curstate);
                if(cstate < CacheInfoMgr.WORD_VERY_KNOWN) lastword = curitem.get("wordname");    // 未完成，设置为最后一个学习的单词
            }
        }

        // Marks the session over and stores the unfinished word, then copies the group to the
        // review table before showing the end screen and closing.
        CacheInfoMgr.setCurLearnState(this, CacheInfoMgr.LEARN_STATE_OVER);        //清空学习状态
        CacheInfoMgr.setCurLearnWord(this, lastword);   // 设置为未完成单词
        saveLearnInfoToday();           // 保存当前学习信息到今天

        showLearnEnd();
        finish();       // 关闭自己
    }

    /**
     * 保存当前的学习到今天，方便复习
     */
    private void saveLearnInfoToday() {
        if(msgListData == null) {
            return;
            }
        // Every row inserted in this call shares the same date tag from
        // CacheInfoMgr.getCurDateDay.
        String datestring = "" + CacheInfoMgr.getCurDateDay();
        // One compiled insert statement is rebound per word inside one transaction, adding one
        // ReviewTable row per word.
        String sql = "insert into ReviewTable(wordname, worddesc, bookid, tagdate) values(?,?,?,?)";
        SQLiteDatabase db = null;
        try {
            MyOpenHelper dbhelp = new MyOpenHelper(this);
            db = dbhelp.getReadableDatabase();
            SQLiteStatement sqlinsert = db.compileStatement(sql);
            db.beginTransaction();

            for(int i=0; msgListData != null && i<msgListData.size(); i++) {
                HashMap<String, String> curmap = msgListData.get(i);
                if(curmap == null) continue;
                String wordname = curmap.get("wordname").trim();
                String worddesc = curmap.get("worddesc").trim();
                String bookid   = curmap.get("bookid").trim();

                sqlinsert.bindString(1, wordname);
                sqlinsert.bindString(2, worddesc);
                sqlinsert.bindString(3, bookid);
                sqlinsert.bindString(4, datestring);

                // executeInsert returns -1 on failure; the loop stops there, but the transaction
                // is still marked successful, so rows inserted before the failure are committed.
                long icount = sqlinsert.executeInsert();
                if(icount < 0) {
                    Log.i("review insert fail : ", wordname);
                    break;
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // endTransaction commits only if setTransactionSuccessful was reached; an exception
            // before that rolls back every insert.
            if(db != null) {
                try {
                    db.endTransaction();
                    db.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 显示结束界面
     */
    private void showLearnEnd(){
        Intent intent = new Intent(this, LearnEndActivity.class);
        startActivity(intent);
    }

    /**
     * 启动SoundPool线程
     */
    private void init_SoundPool(){
        // Builds a two-stream pool (with AudioAttributes from API 21 on, the older constructor
        // otherwise) and loads the right and wrong sounds from assets, off the UI thread.
        Thread loadooundsthread = new Thread(){
            public void run() {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        AudioAttributes attributes = new AudioAttributes.Builder()
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .build();
                        ms_soundpool = new SoundPool.Builder()
                                .setMaxStreams(2)
                                .setAudioAttributes(attributes)
                                .build();
                    } else {
                        ms_soundpool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
                    }
                    AssetFileDescriptor afd = getAssets().openFd("right.mp3");
                    int soundid = ms_soundpool.load(afd, 1);
                    afd.close();
                    // SoundPool.load returns 0 on failure; the key is then left out of the map and
                    // playTipVoice stays silent for it.
                    if(soundid == 0) {
                        Log.i("soundpool load fail - ", "right.mp3");
                    } else {
                        map_soundid.put("right", soundid);
                    }
                    afd = getAssets().openFd("wrong.mp3");
                    soundid = ms_soundpool.load(afd, 1);
                    afd.close();
                    if(soundid == 0) {
                        Log.i("soundpool load fail - ", "wrong.mp3");
                    } else {
                        map_soundid.put("wrong", soundid);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // On any exception the map and pool are set to null, making playTipVoice a
                    // no-op for the rest of the activity.
                    map_soundid.clear();
                    map_soundid = null;
                    ms_soundpool = null;
                }
            }
        };
        loadooundsthread.start();
    }

    /**
     * 播放发音
     * @param word
     */
    private void playTipVoice(String word){
        // Silent when the key is empty, loading failed or the pool is not ready yet.
        if(word == null || word.length() <= 0 || map_soundid == null || ms_soundpool == null) return;
        Integer soundid = map_soundid.get(word);
        if(soundid != null) {
            // Plays at volume 0.8 on both channels, priority 1, with no loop and normal speed.
            ms_soundpool.play(soundid, 0.8f, 0.8f, 1, 0, 1.0f);
        }
    }

    /**
     *  播放显示网络资源
     * @param word
     * @param voicetype
     */
    private void playVoice(String word, int voicetype) {
        // Typographic apostrophes are replaced with ASCII ones before the word is used in a path
        // or URL.
        if(word == null || word.trim().length() <= 0) {
            return;
        }
        if (word.contains("’")) {
            word = word.replace("’", "'");
        }
        // A locally stored MP3 is preferred; otherwise the remote URL from CacheInfoMgr is
        // streamed.
        String voicepath = CacheInfoMgr.getWordVoicePath(this, word, voicetype
                , CacheInfoMgr.Instance().getSystemDBPath(this, word + ".mp3"));
        if(new File(voicepath).exists()) {
            playVoiceSource(voicepath);
        } else {
            voicepath = CacheInfoMgr.getWordVoiceURL(this, word, voicetype);
            playVoiceSource(voicepath);
        }
    }

    /**
     *  播放显示
     * @param strSource
     */
    private void playVoiceSource(final String strSource) {
        if(strSource == null || strSource.length() <= 0) {
            return;
        }
        // A new thread is started for each request because prepare() blocks; the lock makes
        // overlapping requests run one after another on the shared player.
        Thread playthread = new Thread(){
            public void run() {
                try {
                    synchronized (mplayerLock) {
                        if(mplayer != null) {
                            // reset returns the player to its idle state, which setDataSource
                            // requires when the player has been used before.
                            mplayer.reset();
                            mplayer.setDataSource(strSource);
                            mplayer.prepare();
                            mb_prepared = true;
                            mplayer.start();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        playthread.start();     //启动播放线程
    }

    /**
     * 初始化播放器
     */
    private void initMediaPlayer(){
        // Created once per activity; it is null after releaseMediaPlayer, and playback threads
        // skip a null player.
        mplayer = new MediaPlayer();
    }

    /**
     * 销毁播放器
     */
    private void releaseMediaPlayer(){
        // Holding the lock waits for any playback thread that is inside prepare or start before
        // stopping and releasing the player.
        synchronized (mplayerLock) {
            if(mplayer != null) {
                mplayer.stop();
                mplayer.release();
                mplayer = null;
            }
        }
    }
}
