/*
 * Runs a vocabulary quiz over the words saved for one story. It reads the words from a text file,
 * asks about one word at a time, and writes each answer's result back to the same file. onCreate
 * loads the list into msgListData, builds a pool of distractor words in selectorData and shows the
 * first word. Each answer either schedules nextWordTest after half a second or opens
 * LearnWordActivity, whose result also advances the quiz. The question type rotates per word among
 * picking a meaning, picking an English word, picking a meaning after hearing the word, and
 * assembling the word from four shuffled pieces. Tip sounds come from a SoundPool built on a
 * background thread, and word audio comes from one MediaPlayer guarded by mplayerLock.
 */
package com.zalvorix.liquan.engcorner;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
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

/**
 * Implements View.OnClickListener: initUI registers the activity itself on every interactive
 * button, and onClick dispatches on the view id.
 */
public class LearnStoryTestActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Container of the spelling area, made visible by showTestUI only when the current question is
     * TEST_WORD_WRITE.
     */
    private ViewGroup layout_write;
    /**
     * Progress label showing the one-based position over the word count, set in showTestUI.
     */
    private Button tv_tiptitle;
    /**
     * Shows the prompt, which is the English word or its description depending on the test type;
     * it is hidden in the listening test.
     */
    private Button btn_testtitle;
    /**
     * btn_write1 to btn_write4 are the four answer slots of the spelling test. An empty slot
     * carries the blank_txt string, and a filled slot's tag points back at the choice button its
     * piece came from. btn_write shows the assembled answer after checking and, once checked,
     * opens the learning page when tapped.
     */
    private Button btn_write1, btn_write2, btn_write3, btn_write4, btn_write;
    /**
     * The four choice buttons are shared by all test types. In the choice tests their ids are
     * compared against mi_curRightId. In the spelling test their text holds the pieces still to be
     * placed, and empty text means the piece has been moved into a slot.
     */
    private Button btn_select1, btn_select2, btn_select3, btn_select4;
    private ImageButton ibtn_testvoice, ibtn_back, ibtn_setting;
    private Button tv_result;
    private TextView tv_testtip;
    /**
     * Tick or cross markers, one per choice button at the same array index, hidden again for each
     * new question.
     */
    private ImageView iv_select1, iv_select2, iv_select3, iv_select4;
    private ImageView iv_write;

    /**
     * Result row of the spelling test, which checkWrite shows in place of layout_pwrite;
     * layout_pwrite holds the four slots while the user is answering.
     */
    private ViewGroup layout_rwrite;
    private ViewGroup layout_pwrite;

    /**
     * Record separator of the word file; loadTestGroup splits on it and saveGroupData writes the
     * same literal after each record.
     */
    static final String DATA_FLIT_KEY = "<br>";
    /**
     * Target size of selectorData; built-in words are added only while the story supplies fewer
     * words than this.
     */
    static final int MAX_SELECTOR_NUM = 20;

    /**
     * Null until the loader thread in init_SoundPool finishes, and set back to null in onDestroy;
     * playTipVoice stays silent while it is null.
     */
    private SoundPool ms_soundpool;
    /**
     * Guarded by the activity's monitor together with ms_soundpool, so the loader thread and
     * onDestroy agree on which of them releases the pool.
     */
    private boolean mb_destroyed;
    /**
     * Maps the tip names "right" and "wrong" to SoundPool sample ids; it is filled from the loader
     * thread.
     */
    private Map<String, Integer> map_soundid;

    /**
     * Fallback distractors, parallel to ARR_CH_WORDS: the description at index i belongs to the
     * word at index i. createSelectors reads both arrays up to MAX_SELECTOR_NUM, so each needs at
     * least that many entries.
     */
    private static final String[] ARR_EN_WORDS = {

            "neck","washroom","jeans","banana","baseball",
            "France","fish","movie","twins","teacher",
            "housework","mango","sweets","gold","shadow",
            "unhappy","monkey","pear","orange","bird"
    };

    private static final String[] ARR_CH_WORDS = {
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
            "n. 鸟，家禽"
    };

    /**
     * Holds the "bookid" extra. It names the word file (the key plus ".txt") and must be non-empty
     * for anything to load or save.
     */
    private String mstr_storykeytitle = "";
    /**
     * Holds the "storyinfo" extra, which is only passed on to the end screen.
     */
    private String mstr_storytitle = "";
    /**
     * One map per story word, with keys such as wordname, worddesc, wordstate and teststate; this
     * is the list that is quizzed, updated and written back.
     */
    private ArrayList<HashMap<String, String>> msgListData;
    /**
     * Distractor pool holding only wordname and worddesc, built by createSelectors from
     * msgListData plus built-in words.
     */
    private ArrayList<HashMap<String, String>> selectorData;

    /**
     * Index into msgListData of the word being tested.
     */
    private int mi_curWordPos;
    /**
     * View id of the choice button that holds the correct answer, set when the choices are drawn.
     */
    private int mi_curRightId;
    /**
     * True once the current question has been checked. showTestUI clears it; while it is set it
     * blocks re-scoring and enables the btn_write shortcut.
     */
    private boolean mb_havecheck;
    // 测试结果：1 正确，0 错误
    private int mi_curteststate;
    // 测试类型：0 英译中，1 中译英，2 听音选义，3 拼写单词
    private int mi_curTestType;

    /**
     * Resets the quiz state before initUI and the audio setup, then loads content only when an
     * intent is present; the first question uses TEST_ENG_CHINA.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_learntest);

        msgListData = new ArrayList<>();
        selectorData = new ArrayList<>();
        mi_curWordPos = 0;
        mi_curRightId = 0;
        mb_havecheck = false;
        mi_curteststate = 1;
        mi_curTestType = CacheInfoMgr.TEST_ENG_CHINA;

        initUI();

        // Cleared before the loader thread starts, so playTipVoice sees no pool until loading
        // completes.
        ms_soundpool = null;
        map_soundid = new HashMap<>();
        init_SoundPool();

        initMediaPlayer();

        Intent intent = getIntent();
        if (intent != null)
        {
            // Either extra may be null; for a null or empty key load_Content returns early and the
            // quiz stays empty.
            mstr_storykeytitle = intent.getStringExtra("bookid");
            mstr_storytitle = intent.getStringExtra("storyinfo");
            load_Content();
        }
    }

    /**
     * Order matters: the word list must be loaded before createSelectors copies it, and the
     * position must be set before procCurWordTest draws the question.
     */
    private void load_Content()
    {
        if (msgListData == null) return;
        if (mstr_storykeytitle == null || mstr_storykeytitle.length() <= 0) return;

        // Passing false keeps every word regardless of its learning level.
        loadTestGroup(false);
        createSelectors();
        procTestPosition("");
        procCurWordTest();
    }

    /**
     * Copies every story word, then pads the pool with built-in words not already present by
     * English name until it reaches MAX_SELECTOR_NUM. For a story of 5 words, up to 15 built-ins
     * are appended, skipping any whose name matches one of the 5; a story with 20 or more words
     * gets no padding.
     */
    private void createSelectors()
    {
        if (selectorData == null || msgListData == null) return;

        selectorData.clear();

        for (int pos = 0; pos < msgListData.size(); pos++)
        {
            HashMap<String, String> map = msgListData.get(pos);
            if (map == null) continue;
            String strname = map.get("wordname");
            String strdesc = map.get("worddesc");

            HashMap<String, String> mapsel = new HashMap<>();
            mapsel.put("wordname", strname);
            mapsel.put("worddesc", strdesc);
            selectorData.add(mapsel);
        }

        // The duplicate scan compares only wordname, so a built-in word spelled like a story word
        // is never added a second time.
        if (selectorData.size() < MAX_SELECTOR_NUM)
        {
            for (int i = 0; i < MAX_SELECTOR_NUM; i++)
            {
                String strname = ARR_EN_WORDS[i];
                String strdesc = ARR_CH_WORDS[i];
                boolean isexist = false;
                for (int pos = 0; pos < selectorData.size(); pos++)
                {
                    HashMap<String, String> map = selectorData.get(pos);
                    if (map == null) continue;
                    String existname = map.get("wordname");
                    if (strname.equals(existname))
                    {
                        isexist = true;
                        break;
                    }
                }
                if (!isexist)
                {
                    HashMap<String, String> mapsel = new HashMap<>();
                    mapsel.put("wordname", strname);
                    mapsel.put("worddesc", strdesc);
                    selectorData.add(mapsel);
                }

                if (selectorData.size() >= MAX_SELECTOR_NUM)
                    break;
            }
        }
    }

    /**
     * Moves to the first entry whose wordname equals strword. A null or empty argument resets to
     * the first word, and an unmatched word leaves the position unchanged.
     */
    private void procTestPosition(String strword)
    {
        if (msgListData == null) return;
        if (strword != null && strword.length() > 0)
        {
            for (int pos = 0; pos < msgListData.size(); pos++)
            {
                HashMap<String,String> map = msgListData.get(pos);
                if (map == null) continue;
                if (map.get("wordname").equals(strword))
                {
                    mi_curWordPos = pos;
                    break;
                }
            }
        }
        else {
            mi_curWordPos = 0;
        }
    }

    /**
     * Refreshes the screen for the current test type, fills the prompt and the voice button's tag
     * from the current word, then lays out the four answers. Only the listening test plays audio
     * here; the other types play only when the voice button is tapped.
     */
    private void procCurWordTest()
    {
        if (msgListData == null) return;
        showTestUI();
        if (mi_curWordPos >= 0 && mi_curWordPos < msgListData.size()) {
            HashMap<String, String> map = msgListData.get(mi_curWordPos);
            if (map != null) {
                String strname = map.get("wordname");
                String strdesc = map.get("worddesc");
                switch (mi_curTestType) {
                    case CacheInfoMgr.TEST_ENG_CHINA:
                        btn_testtitle.setText(strname);
                        ibtn_testvoice.setTag(strname);
                        break;
                    case CacheInfoMgr.TEST_CHINA_ENG:
                        btn_testtitle.setText(strdesc);
                        ibtn_testvoice.setTag(strname);
                        break;
                    case CacheInfoMgr.TEST_VOICE_CHINA:
                        btn_testtitle.setText(strname);
                        ibtn_testvoice.setTag(strname);
                        // The voice type comes from stored settings and selects which recording
                        // playVoice looks up.
                        int vtype = CacheInfoMgr.getVoiceType(LearnStoryTestActivity.this);
                        playVoice(strname, vtype);
                        break;
                    case CacheInfoMgr.TEST_WORD_WRITE:
                        btn_testtitle.setText(strdesc);
                        ibtn_testvoice.setTag(strname);
                        break;
                    default:
                        break;
                }
            }
        }

        showSelectors();
    }

    /**
     * TEST_ENG_CHINA and TEST_VOICE_CHINA both answer with descriptions and TEST_CHINA_ENG answers
     * with English words. Any other type falls through to the spelling pieces.
     */
    private void showSelectors()
    {
        if (mi_curTestType == CacheInfoMgr.TEST_ENG_CHINA) {
            showChinaSelectors();
        } else if (mi_curTestType == CacheInfoMgr.TEST_VOICE_CHINA) {
            showChinaSelectors();
        } else if (mi_curTestType == CacheInfoMgr.TEST_CHINA_ENG) {
            showEngSelectors();
        }  else {
            showWriteSelectors();
        }
    }

    /**
     * Cuts the current word into four pieces and spreads them over the choice buttons at random.
     * Each piece is floor(length / 4) letters and the last piece takes the remainder, so
     * "housework" (9 letters) gives "ho", "us", "ew", "ork". A word shorter than four letters
     * yields one piece holding the whole word and three empty ones.
     */
    private void showWriteSelectors()
    {
        if (msgListData == null || selectorData == null)
            return;

        Button[] btnarr = new Button[]{btn_select1, btn_select2, btn_select3, btn_select4};
        String[] sarr = new String[]{"", "", "", ""};

        String strname = "";
        if (mi_curWordPos >= 0 && mi_curWordPos < msgListData.size()) {
            HashMap<String, String> map = msgListData.get(mi_curWordPos);
            if (map == null) {
                Toast.makeText(LearnStoryTestActivity.this, "当前测试信息获取失败", Toast.LENGTH_SHORT).show();
                return;
            }
            strname = map.get("wordname");
        }

        // 将单词切成四段，最后一段包含余下的字母
        float n = ((float)strname.length()) / (float)sarr.length;
        int num = (int)n;
        int pos = 0;
        int i = 0;
        // Fills at most the first three pieces and leaves i on the slot that receives the
        // remainder.
        for (i = 0; i < sarr.length - 1; i++) {
            if (num <= 0) break;
            if (pos + num < strname.length()) {
                sarr[i] = strname.substring(pos, pos + num);
                pos = pos + num;
            } else {
                if (pos < strname.length()) {
                    sarr[i] = strname.substring(pos);
                    pos = strname.length();
                } else {
                    break;
                }
            }
        }

        // Appends whatever the loop did not consume; for "washroom", pos is 6 here and sarr[3]
        // becomes "om".
        if (pos < strname.length()) {
            sarr[i] = strname.substring(pos);
        }

        // Marks occupied buttons: 0 means free and 1 means taken.
        int[] rndarr = new int[]{0,0,0,0};
        // Clears all four buttons first, so an empty piece ends up as a blank button, which
        // procSelWrite ignores.
        for (i = 0; i < btnarr.length; i++) {
            btnarr[i].setText("");
        }

        // 随机分配到四个按钮上，位置已占用时顺延到下一个空位
        Random rand = new Random();
        // Each piece gets a random button; if that button is taken, the index walks forward
        // cyclically to the next free one. With four pieces and four buttons, every button gets
        // exactly one piece. For example, with buttons 2 and 3 taken, a roll of 2 moves on to 3
        // and then wraps to 0.
        for (i = 0; i < sarr.length; i++)
        {
            int index = rand.nextInt(4);
            if (rndarr[index] != 0) {
                for (int k = 0; k < 4; k++) {
                    index++; if (index >= 4) index = 0;
                    if (rndarr[index] == 0) {
                        btnarr[index].setText(sarr[i]);
                        rndarr[index] = 1;
                        break;
                    }
                }
            } else {
                btnarr[index].setText(sarr[i]);
                rndarr[index] = 1;
            }
        }
    }

    /**
     * Puts the current English word on a random button, gives it tag 1 and records its id in
     * mi_curRightId. It then fills the other buttons with other entries' English words from
     * selectorData and gives them tag 0. sarr tracks which slots are taken; the correct slot holds
     * the description there only as an occupied marker.
     */
    private void showEngSelectors()
    {
        if (msgListData == null || selectorData == null)
            return;

        Button[] btnarr = new Button[]{btn_select1, btn_select2, btn_select3, btn_select4};
        String[] sarr = new String[]{"", "", "", ""};

        String strname = "";
        String strdesc = "";
        if (mi_curWordPos >= 0 && mi_curWordPos < msgListData.size()) {
            HashMap<String, String> map = msgListData.get(mi_curWordPos);
            if (map == null) {
                Toast.makeText(LearnStoryTestActivity.this, "当前测试信息获取失败", Toast.LENGTH_SHORT).show();
                return;
            }
            strdesc = map.get("worddesc");
            strname = map.get("wordname");
        }

        // Candidates exclude any entry spelled the same as the current word, so the right answer
        // cannot appear twice.
        ArrayList<HashMap<String, String>> temp_selector = new ArrayList<>();
        for (int i = 0; i < selectorData.size(); i++)
        {
            HashMap<String, String> map = selectorData.get(i);
            if (map == null) continue;
            if (map.get("wordname").equals(strname)) continue;

            temp_selector.add(map);
        }

        try {
            int index = 0;
            Random rand = null;
            rand = new Random();
            index = rand.nextInt(sarr.length);
            sarr[index] = strdesc;
            btnarr[index].setTag(1);
            btnarr[index].setText(strname);
            mi_curRightId = btnarr[index].getId();

            // With three or fewer candidates, each one goes into the next empty slot in order.
            // Otherwise a random start picks four consecutive candidates, wrapping past the end of
            // the list.
            if (temp_selector.size() <= sarr.length - 1) {
                for (int i = 0; i < temp_selector.size(); i++) {
                    HashMap<String, String> map = temp_selector.get(i);
                    for (int k = 0; k < sarr.length; k++) {
                        if (sarr[k].length() <= 0) {
                            sarr[k] = map.get("wordname");
                            btnarr[k].setTag(0);
                            btnarr[k].setText(sarr[k]);
                            break;
                        }
                    }
                }
            } else {
                // Example: with 19 candidates and a start of 17, candidates 17, 18, 0 and 1 map to
                // slots 0 to 3. The candidate that maps to the correct slot is consumed without
                // being shown.
                int beginindex = rand.nextInt(temp_selector.size());
                for (int i = 0; i < sarr.length; i++) {
                    int tmpindex = i + beginindex;
                    if (tmpindex >= temp_selector.size()) {
                        tmpindex = tmpindex - temp_selector.size();
                    }
                    HashMap<String, String> map = temp_selector.get(tmpindex);
                    if (sarr[i].length() <= 0) {
                        sarr[i] = map.get("wordname");
                        btnarr[i].setText(sarr[i]);
                        btnarr[i].setTag(0);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same layout as showEngSelectors, but every button shows a description: the current word's
     * worddesc is the right answer and the distractors are other entries' worddesc values.
     */
    private void showChinaSelectors()
    {
        if (msgListData == null || selectorData == null)
            return;

        Button[] btnarr = new Button[]{btn_select1, btn_select2, btn_select3, btn_select4};
        String[] sarr = new String[]{"", "", "", ""};

        String strname = "";
        String strdesc = "";
        if (mi_curWordPos >= 0 && mi_curWordPos < msgListData.size()) {
            HashMap<String, String> map = msgListData.get(mi_curWordPos);
            if (map == null) {
                Toast.makeText(LearnStoryTestActivity.this, "当前测试信息获取失败", Toast.LENGTH_SHORT).show();
                return;
            }
            strdesc = map.get("worddesc");
            strname = map.get("wordname");
        }

        ArrayList<HashMap<String, String>> temp_selector = new ArrayList<>();
        for (int i = 0; i < selectorData.size(); i++)
        {
            HashMap<String, String> map = selectorData.get(i);
            if (map == null) continue;
            if (map.get("wordname").equals(strname)) continue;

            temp_selector.add(map);
        }

        try {
            int index = 0;
            Random rand = null;
            rand = new Random();
            index = rand.nextInt(sarr.length);
            sarr[index] = strdesc;
            btnarr[index].setTag(1);
            btnarr[index].setText(strdesc);
            mi_curRightId = btnarr[index].getId();

            if (temp_selector.size() <= sarr.length - 1) {
                for (int i = 0; i < temp_selector.size(); i++) {
                    HashMap<String, String> map = temp_selector.get(i);
                    for (int k = 0; k < sarr.length; k++) {
                        if (sarr[k].length() <= 0) {
                            sarr[k] = map.get("worddesc");
                            btnarr[k].setTag(0);
                            btnarr[k].setText(sarr[k]);
                            break;
                        }
                    }
                }
            } else {
                // A single subtraction is enough to wrap, because with four or more candidates i +
                // beginindex stays below twice the candidate count.
                int beginindex = rand.nextInt(temp_selector.size());
                for (int i = 0; i < sarr.length; i++) {
                    int tmpindex = i + beginindex;
                    if (tmpindex >= temp_selector.size()) {
                        tmpindex = tmpindex - temp_selector.size();
                    }
                    HashMap<String, String> map = temp_selector.get(tmpindex);
                    if (sarr[i].length() <= 0) {
                        sarr[i] = map.get("worddesc");
                        btnarr[i].setText(sarr[i]);
                        btnarr[i].setTag(0);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets the screen for a new question: the progress label, which prompt views are visible for
     * the test type, the result text, the checked flag, and all answer backgrounds and markers.
     * Position 0 of a 12-word list shows "1/12".
     */
    private void showTestUI()
    {
        int num = mi_curWordPos + 1;
        int total = msgListData.size();

        String strtitle = num + "/" + total;
        tv_tiptitle.setText(strtitle);

        switch (mi_curTestType) {
            case CacheInfoMgr.TEST_ENG_CHINA:
                ibtn_testvoice.setVisibility(View.GONE);
                btn_testtitle.setVisibility(View.VISIBLE);
                layout_write.setVisibility(View.GONE);
                tv_testtip.setText(getResources().getString(R.string.engtochina_txt));
                break;
            case CacheInfoMgr.TEST_CHINA_ENG:
                ibtn_testvoice.setVisibility(View.GONE);
                btn_testtitle.setVisibility(View.VISIBLE);
                layout_write.setVisibility(View.GONE);
                tv_testtip.setText(getResources().getString(R.string.chiantoeng_txt));
                break;
            case CacheInfoMgr.TEST_VOICE_CHINA:
                ibtn_testvoice.setVisibility(View.VISIBLE);
                btn_testtitle.setVisibility(View.GONE);
                layout_write.setVisibility(View.GONE);
                tv_testtip.setText(getResources().getString(R.string.engtochina_txt));
                break;
            case CacheInfoMgr.TEST_WORD_WRITE:
                ibtn_testvoice.setVisibility(View.GONE);
                btn_testtitle.setVisibility(View.VISIBLE);
                // Spelling mode shows the slot row and hides the result row left over from the
                // previous check.
                layout_write.setVisibility(View.VISIBLE);
                layout_pwrite.setVisibility(View.VISIBLE);
                layout_rwrite.setVisibility(View.GONE);

                // blank_txt is the empty-slot marker that procSelWrite and procClickWrite compare
                // against, so the slots must be reset to exactly this string.
                String strwrite = getResources().getString(R.string.blank_txt);
                btn_write1.setText(strwrite);
                btn_write2.setText(strwrite);
                btn_write3.setText(strwrite);
                btn_write4.setText(strwrite);

                tv_testtip.setText(getResources().getString(R.string.wordwrite_txt));
                break;
            default:
                break;
        }

        tv_result.setText("");
        // Reopens answering; checkAnswer and checkWrite set the flag again.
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
     * Reads the story's word file, joins its non-blank lines without separators, and splits the
     * result into records at each "<br>"; any text after the last separator is dropped. Each
     * record is parsed into a map by key. With testflag true, only words whose numeric wordstate
     * is below WORD_VERY_KNOWN are kept, and a non-numeric level counts as 50. A missing file
     * leaves msgListData untouched.
     */
    private void loadTestGroup(boolean testflag)
    {
        if (msgListData == null || mstr_storykeytitle == null || mstr_storykeytitle.length() <= 0)
            return;

        String strpath = CacheInfoMgr.getStoryWordPathFile(LearnStoryTestActivity.this, mstr_storykeytitle + ".txt");
        File file = new File(strpath);
        if (!file.exists()) return;

        StringBuilder tempsb = new StringBuilder();
        InputStream inStream = null;
        BufferedReader reader = null;
        try {
            inStream = new FileInputStream(file);
            reader = new BufferedReader(new InputStreamReader(inStream));

            // Lines are concatenated directly, so a record may span several lines but fields
            // cannot rely on a line break to separate them.
            String str = reader.readLine();
            while (str != null) {
                if (str.trim().length() > 0)
                    tempsb.append(str);
                str = reader.readLine();
            }
        }catch (FileNotFoundException e) {
            e.printStackTrace();
        }catch (IOException e) {
            e.printStackTrace();
        }finally {
            try {
                reader.close();
                inStream.close();
            }catch (IOException e) {
                e.printStackTrace();
            }
        }

        String strdata = tempsb.toString();
        if (strdata != null && strdata.length() > 0)
        {
            // The old list is cleared only once there is data, so an empty file keeps whatever was
            // loaded before.
            msgListData.clear();
            int index = strdata.indexOf(DATA_FLIT_KEY);
            String strunit = "";
            while (index >= 0 && strdata.length() > 0) {
                strunit = strdata.substring(0, index);
                strdata = strdata.substring(index + DATA_FLIT_KEY.length());

                String str_wordname = CacheInfoMgr.getValueByKey(strunit, "wordname");
                String str_worddesc = CacheInfoMgr.getValueByKey(strunit, "worddesc");
                String str_bookid = CacheInfoMgr.getValueByKey(strunit, "bookid");
                String str_engvoice = CacheInfoMgr.getValueByKey(strunit, "engvoice");
                String str_amvoice = CacheInfoMgr.getValueByKey(strunit, "amvoice");
                String str_havepic = CacheInfoMgr.getValueByKey(strunit, "havepic");
                String str_state = CacheInfoMgr.getValueByKey(strunit, "wordstate");
                String str_remark = CacheInfoMgr.getValueByKey(strunit, "remark");
                String str_teststate = CacheInfoMgr.getValueByKey(strunit, "teststate");
                String str_voicesrc = CacheInfoMgr.getValueByKey(strunit, "voicesrc");

                // A word never tested counts as passed ("1").
                if (str_teststate == null || str_teststate.length() <= 0) {
                    str_teststate = "1";
                }

                // The unfiltered branch also keeps remark and voicesrc; the filtered branch stores
                // neither.
                if (!testflag) {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("wordname", str_wordname);
                    map.put("worddesc", str_worddesc);
                    map.put("bookid", str_bookid);
                    map.put("engvoice", str_engvoice);
                    map.put("amvoice", str_amvoice);
                    map.put("havepic", str_havepic);
                    map.put("wordstate", str_state);
                    map.put("remark", str_remark);
                    map.put("teststate", str_teststate);
                    map.put("voicesrc", str_voicesrc);

                    msgListData.add(map);
                } else {
                    int n = 50;
                    if (CacheInfoMgr.isNumeric(str_state))
                    {
                        n = CacheInfoMgr.parse2Int(str_state);
                    }

                    if (n < CacheInfoMgr.WORD_VERY_KNOWN) {
                        HashMap<String, String> map = new HashMap<>();
                        map.put("wordname", str_wordname);
                        map.put("worddesc", str_worddesc);
                        map.put("bookid", str_bookid);
                        map.put("engvoice", str_engvoice);
                        map.put("amvoice", str_amvoice);
                        map.put("havepic", str_havepic);
                        map.put("wordstate", str_state);
                        map.put("teststate", str_teststate);

                        msgListData.add(map);
                    }
                }

                index = strdata.indexOf(DATA_FLIT_KEY);
            }
        }
    }

    /**
     * Looks up every view and registers this activity as the click listener. It must run after
     * setContentView and before any method touches the view fields.
     */
    private void initUI()
    {
        btn_testtitle = findViewById(R.id.btn_testtitle);
        tv_tiptitle = findViewById(R.id.tv_tiptitle);

        btn_write1 = findViewById(R.id.btn_write1);
        btn_write2 = findViewById(R.id.btn_write2);
        btn_write3 = findViewById(R.id.btn_write3);
        btn_write4 = findViewById(R.id.btn_write4);

        btn_select1 = findViewById(R.id.btn_select1);
        btn_select2 = findViewById(R.id.btn_select2);
        btn_select3 = findViewById(R.id.btn_select3);
        btn_select4 = findViewById(R.id.btn_select4);

        ibtn_testvoice = findViewById(R.id.ibtn_testvoice);
        ibtn_back = findViewById(R.id.ibtn_back);
        ibtn_setting = findViewById(R.id.ibtn_setting);

        tv_result = findViewById(R.id.tv_result);
        layout_write = findViewById(R.id.layout_write);
        tv_testtip = findViewById(R.id.tv_testtip);

        iv_select1 = findViewById(R.id.iv_select1);
        iv_select2 = findViewById(R.id.iv_select2);
        iv_select3 = findViewById(R.id.iv_select3);
        iv_select4 = findViewById(R.id.iv_select4);
        iv_write = findViewById(R.id.iv_write);
        layout_rwrite = findViewById(R.id.layout_rwrite);
        layout_pwrite = findViewById(R.id.layout_pwrite);
        btn_write = findViewById(R.id.btn_write);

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
        // The sound pool is released, and the media player's release is started, before the
        // activity is destroyed.
        synchronized (this) {
            // Setting the flag under the same lock as the loader thread's hand-off means a pool
            // that finishes loading after this point is released by that thread, not stored in a
            // destroyed activity.
            mb_destroyed = true;
            if (ms_soundpool != null) {
                ms_soundpool.release();
                ms_soundpool = null;
            }
        }

        // releaseMediaPlayer nulls mplayer right away on this thread, so onClick's check on
        // mplayer fails for any later tap on the voice button.
        releaseMediaPlayer();

        super.onDestroy();
    }

    /**
     * Dispatches by view id. In the spelling test, the choice buttons move pieces into slots and
     * the slot buttons move them back; in the other tests, a tapped choice button is scored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.ibtn_back:
                // Returns LEARN_FIN_CODE to the caller before closing.
                setResult(CacheInfoMgr.LEARN_FIN_CODE);
                finish();
                break;
            case R.id.ibtn_testvoice:
                // Replays the current word; this needs a live player, so it does nothing once
                // releaseMediaPlayer has run.
                if (mplayer != null && msgListData != null && mi_curWordPos >= 0 && mi_curWordPos < msgListData.size()) {
                    HashMap<String, String> map = msgListData.get(mi_curWordPos);
                    String strvoice = map.get("wordname");
                    int vtype = CacheInfoMgr.getVoiceType(LearnStoryTestActivity.this);
                    playVoice(strvoice, vtype);
                }
                break;
            case R.id.btn_select1:
                if (mi_curTestType == CacheInfoMgr.TEST_WORD_WRITE) {
                    procSelWrite(btn_select1);
                }
                else {
                    procSelAnswer(btn_select1);
                }
                break;
            case R.id.btn_select2:
                if (mi_curTestType == CacheInfoMgr.TEST_WORD_WRITE) {
                    procSelWrite(btn_select2);
                }
                else {
                    procSelAnswer(btn_select2);
                }
                break;
            case R.id.btn_select3:
                if (mi_curTestType == CacheInfoMgr.TEST_WORD_WRITE) {
                    procSelWrite(btn_select3);
                }
                else {
                    procSelAnswer(btn_select3);
                }
                break;
            case R.id.btn_select4:
                if (mi_curTestType == CacheInfoMgr.TEST_WORD_WRITE) {
                    procSelWrite(btn_select4);
                }
                else {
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
                // Only after a spelling check does tapping the result row open the learning page
                // for the current word.
                if (mb_havecheck && mi_curWordPos >= 0 && mi_curWordPos < msgListData.size()) {
                    HashMap<String, String> map = msgListData.get(mi_curWordPos);
                    if (map == null) {
                        return;
                    }
                    String strname = map.get("wordname");
                    String strdesc = map.get("worddesc");
                    Intent intent = new Intent(LearnStoryTestActivity.this, LearnWordActivity.class);
                    intent.putExtra("wordname", strname);
                    intent.putExtra("worddesc", strdesc);
                    startActivityForResult(intent, CacheInfoMgr.LEARN_WORD_CODE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns a piece from a slot. If the slot remembers its source button, the text goes back
     * there; otherwise it goes into the first choice button with empty text. The slot is then
     * reset to blank_txt with no tag, and tapping an already empty slot does nothing.
     */
    private void procClickWrite(Button btn) {
        String strname = btn.getText().toString();
        String strwrited = getResources().getString(R.string.blank_txt);
        if (strname.equals(strwrited)) {
            return;
        }

        Button[] arrbtn = new Button[]{btn_select1, btn_select2, btn_select3, btn_select4};
        Button btnselect = (Button) btn.getTag();
        if (btnselect == null) {
            for (int i = 0; i < arrbtn.length; i++) {
                String sval = arrbtn[i].getText().toString();
                if (sval == null || sval.length() <= 0) {
                    arrbtn[i].setText(strname);
                    break;
                }
            }

            btn.setTag(null);
            btn.setText(strwrited);
        } else {
            btnselect.setText(strname);
            btn.setText(strwrited);
            btn.setTag(null);
        }
    }

    /**
     * Moves the tapped piece into the first blank slot, stores the source button in that slot's
     * tag and empties the source. Once no slot holds blank_txt, the word is checked and saved: a
     * correct answer moves on after 500 ms, and a wrong one opens LearnWordActivity.
     */
    private void procSelWrite(Button btn) {
        if (msgListData == null || selectorData == null)
            return;

        String strname = btn.getText().toString();
        // Empty choice buttons are pieces already placed, so tapping them does nothing.
        if (strname == null || strname.length() <= 0) return;

        Button[] arrbtn = new Button[]{btn_write1, btn_write2, btn_write3, btn_write4};
        String strwrited = getResources().getString(R.string.blank_txt);
        for (int i = 0; i < arrbtn.length; i++) {
            String sval = arrbtn[i].getText().toString();
            if (sval.equals(strwrited)) {
                arrbtn[i].setText(btn.getText().toString());
                arrbtn[i].setTag(btn);
                btn.setText("");
                break;
            }
        }

        boolean iswrited = true;
        for (int i = 0; i < arrbtn.length; i++) {
            String sval = arrbtn[i].getText().toString();
            if (sval.equals(strwrited)) {
                iswrited = false;
                break;
            }
        }

        if (iswrited) {
            String strname1 = "";
            String strdesc = "";
            if (mi_curWordPos >= 0 && mi_curWordPos < msgListData.size()) {
                HashMap<String, String> map = msgListData.get(mi_curWordPos);
                if (map == null) {
                    Toast.makeText(LearnStoryTestActivity.this, "当前测试信息获取失败", Toast.LENGTH_SHORT).show();
                    return;
                }
                strdesc = map.get("worddesc");
                strname1 = map.get("wordname");
            }

            // The check compares the concatenated slot texts with the word, so pieces placed in a
            // different order fail.
            int state = checkWrite(strname1);
            saveCurTestState(state);
            if (state == 1) {
                // The Handler is created on the main thread here, so nextWordTest runs there; the
                // delay leaves time to see the result.
                Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        nextWordTest();
                    }
                };
                handler.postDelayed(runnable, 500);
            } else { // 打开单词学习界面
                Intent intent = new Intent(LearnStoryTestActivity.this, LearnWordActivity.class);
                intent.putExtra("wordname", strname1);
                intent.putExtra("worddesc", strdesc);
                startActivityForResult(intent, CacheInfoMgr.LEARN_WORD_CODE);
            }
        }
    }

    /**
     * Records state as teststate and raises the learning level by 15 on a correct answer. A
     * non-numeric level counts as 50, and a level already at 100 or above is stored as 100: 95
     * becomes 110 on a correct answer, and the next correct answer turns that into 100. It expects
     * mi_curWordPos to index msgListData, and it rewrites the whole file.
     */
    private void saveCurTestState(int state)
    {
        String strname = "";
        HashMap<String, String> map = null;
        if (mi_curWordPos >= 0 && mi_curWordPos < msgListData.size()) {
            map = msgListData.get(mi_curWordPos);
            if (map == null) {
                return;
            }
            strname = map.get("wordname");
        }
        map.put("teststate", "" + state);
        String wordstate = map.get("wordstate");
        String bookid = map.get("bookid");
        int n = 50;
        if (CacheInfoMgr.isNumeric(wordstate.trim())) {
            n = CacheInfoMgr.parse2Int(wordstate.trim());
        }
        if (n >= 100) {
            n = 100;
        } else {
            if (state == 1)
                n += 15;
        }
        map.put("wordstate", "" + n);
        // Writes the full list, not just the changed word, so the file mirrors msgListData after
        // every answer.
        saveGroupData(msgListData);
    }

    /**
     * When the learning page returns RESULT_FIRST_USER, the word is recorded as failed without
     * changing its level and the quiz moves on. Any other result leaves the quiz on the same word.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CacheInfoMgr.LEARN_WORD_CODE && resultCode == Activity.RESULT_FIRST_USER)
        {
            saveCurTestState(0);
            nextWordTest();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Joins the four slot texts, shows them on btn_write with a tick or cross, and plays the tip
     * sound. It returns 1 for an exact, case-sensitive match with the word and 0 otherwise, and
     * also sets mb_havecheck and mi_curteststate.
     */
    private int checkWrite(String strname)
    {
        mb_havecheck = true;

        Button[] arrbtn = new Button[]{btn_write1, btn_write2, btn_write3, btn_write4};
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < arrbtn.length; i++) {
            sb.append(arrbtn[i].getText().toString());
        }

        String strwrite = sb.toString();

        int iret = 0;
        layout_rwrite.setVisibility(View.VISIBLE);
        layout_pwrite.setVisibility(View.GONE);
        btn_write.setText(strwrite);
        if (strwrite.equals(strname)) {
            playTipVoice("right");
            iret = 1;
            iv_write.setImageResource(R.drawable.dui);
        } else {
            playTipVoice("wrong");
            iv_write.setImageResource(R.drawable.cuo);
        }

        iv_write.setVisibility(View.VISIBLE);

        mi_curteststate = iret;

        return iret;
    }

    /**
     * Scores a choice-test tap once per question. A further tap after a wrong answer reopens the
     * learning page; after a right answer it is ignored while the delayed move to the next word is
     * pending. Scoring updates teststate and the level by the same rule as saveCurTestState and
     * saves the file, then either advances after 500 ms or opens LearnWordActivity.
     */
    private void procSelAnswer(Button btn) {
        if (msgListData == null || selectorData == null)
            return;

        Button[] arrbtn = new Button[]{btn_select1, btn_select2, btn_select3, btn_select4};

        String strname = btn.getText().toString();
        if (strname == null || strname.length() <= 0) return;

        String strname1 = "";
        String strdesc = "";
        HashMap<String, String> map = null;
        if (mi_curWordPos >= 0 && mi_curWordPos < msgListData.size()) {
            map = msgListData.get(mi_curWordPos);
            if (map == null) {
                Toast.makeText(LearnStoryTestActivity.this, "当前测试信息获取失败", Toast.LENGTH_SHORT).show();
                return;
            }
            strdesc = map.get("worddesc");
            strname1 = map.get("wordname");
        }

        if (mb_havecheck) { // 已经检测，如果错误，打开单词学习界面
            if (mi_curteststate == 0) {
                Intent intent = new Intent(LearnStoryTestActivity.this, LearnWordActivity.class);
                intent.putExtra("wordname", strname1);
                intent.putExtra("worddesc", strdesc);
                startActivityForResult(intent, CacheInfoMgr.LEARN_WORD_CODE);
            }
            return;
        }

        // When mi_curWordPos is out of range no map is found, and the tap is not scored.
        if (map == null) return;
        int state = checkAnswer(btn);
        map.put("teststate", "" + state);
        String wordstate = map.get("wordstate");
        String bookid = map.get("bookid");
        int n = 50;
        if (CacheInfoMgr.isNumeric(wordstate.trim()))
        {
            n = CacheInfoMgr.parse2Int(wordstate.trim());
        }

        if (n >= 100) {
            n = 100;
        } else {
            if (state == 1)
                n += 15;
        }

        map.put("wordstate", "" + n);
        saveGroupData(msgListData);

        if (state == 1) {
            Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    nextWordTest();
                }
            };
            handler.postDelayed(runnable, 500);
        } else { // 打开单词学习界面
            Intent intent = new Intent(LearnStoryTestActivity.this, LearnWordActivity.class);
            intent.putExtra("wordname", strname1);
            intent.putExtra("worddesc", strdesc);
            startActivityForResult(intent, CacheInfoMgr.LEARN_WORD_CODE);
        }
    }

    /**
     * An answer is right when the tapped button's id equals mi_curRightId. On a miss, the tapped
     * button gets the cuo background and marker and the right button gets the dui ones, so the
     * correct answer is shown either way.
     */
    private int checkAnswer(Button btn)
    {
        int selectid = btn.getId();
        int iret = 1;

        mb_havecheck = true;

        if (selectid == mi_curRightId) {
            playTipVoice("right"); // 测试选中正确音效
            btn.setBackgroundResource(R.drawable.background_rectdui); // 设置按钮正确
            showRightImgbyBtn(btn);
        } else {
            iret = 0;
            playTipVoice("wrong"); // 测试选中错误
            Button btn_right = findViewById(mi_curRightId);
            try {
                btn.setBackgroundResource(R.drawable.background_rectcuo); // 设置选中按钮错误
                btn_right.setBackgroundResource(R.drawable.background_rectdui); // 设置正确按钮正确
                showRightImgbyBtn(btn_right);
                showWrongImgbyBtn(btn);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        mi_curteststate = iret;

        return iret;
    }

    /**
     * Finds the tapped button's position among the four choices and shows the cross marker at the
     * same index; a button outside the four leaves every marker hidden.
     */
    private void showWrongImgbyBtn(Button btn)
    {
        Button[] arrbtn = new Button[]{btn_select1, btn_select2, btn_select3, btn_select4};
        ImageView[] arriv = new ImageView[]{iv_select1, iv_select2, iv_select3, iv_select4};
        for (int i = 0; i < arrbtn.length; i++)
        {
            if (arrbtn[i].getId() == btn.getId())
            {
                arriv[i].setImageResource(R.drawable.cuo);
                arriv[i].setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    /**
     * Uses the same lookup as showWrongImgbyBtn but shows the tick image.
     */
    private void showRightImgbyBtn(Button btn)
    {
        Button[] arrbtn = new Button[]{btn_select1, btn_select2, btn_select3, btn_select4};
        ImageView[] arriv = new ImageView[]{iv_select1, iv_select2, iv_select3, iv_select4};
        for (int i = 0; i < arrbtn.length; i++)
        {
            if (arrbtn[i].getId() == btn.getId())
            {
                arriv[i].setImageResource(R.drawable.dui);
                arriv[i].setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    /**
     * Serializes every word as key=value pairs, each ended by ";", with "<br>" after each record;
     * this is the format loadTestGroup parses back. Only these eight keys are written, and remark
     * and voicesrc are not among them. The file and its parent directories are created when
     * absent, and FileWriter replaces any previous content.
     */
    private void saveGroupData(ArrayList<HashMap<String, String>> msgArrData)
    {
        if (msgArrData == null) return;

        if (mstr_storykeytitle == null || mstr_storykeytitle.length() <= 0) return;

        StringBuilder sb = new StringBuilder();
        HashMap<String, String> map;
        for (int i = 0; i < msgArrData.size(); i++)
        {
            map = msgArrData.get(i);
            String str_wordname = map.get("wordname");
            String str_worddesc = map.get("worddesc");
            String str_bookid = map.get("bookid");
            String str_engvoice = map.get("engvoice");
            String str_amvoice = map.get("amvoice");
            String str_havepic = map.get("havepic");
            String str_state = map.get("wordstate");
            String str_teststate = map.get("teststate");
            // StringBuilder appends a null value as the text "null", which then reads back as that
            // string.
            sb.append("wordname");
            sb.append("=");
            sb.append(str_wordname);
            sb.append(";");
            sb.append("worddesc");
            sb.append("=");
            sb.append(str_worddesc);
            sb.append(";");
            sb.append("bookid");
            sb.append("=");
            sb.append(str_bookid);
            sb.append(";");
            sb.append("engvoice");
            sb.append("=");
            sb.append(str_engvoice);
            sb.append(";");
            sb.append("amvoice");
            sb.append("=");
            sb.append(str_amvoice);
            sb.append(";");
            sb.append("havepic");
            sb.append("=");
            sb.append(str_havepic);
            sb.append(";");
            sb.append("wordstate");
            sb.append("=");
            sb.append(str_state);
            sb.append(";");
            sb.append("teststate");
            sb.append("=");
            sb.append(str_teststate);
            sb.append(";");
            sb.append("<br>");
        }

        String strpath = CacheInfoMgr.getStoryWordPathFile(LearnStoryTestActivity.this, mstr_storykeytitle + ".txt");
        File file = new File(strpath);
        try {
            if (!file.exists()) {
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                file.createNewFile();
            }
            FileWriter writer = new FileWriter(file);
            writer.write(sb.toString());
            writer.flush();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Advances to the next word and the next test type, or ends the group after the last word. The
     * type wraps back to TEST_ENG_CHINA after 3, and the spelling test is swapped for
     * TEST_ENG_CHINA when the word has 7 or fewer letters. So "washroom" (8 letters) can be
     * spelled, but "banana" (6) cannot.
     */
    private void nextWordTest()
    {
        if (mi_curWordPos < 0) {
            return;
        }

        if (mi_curWordPos < msgListData.size() - 1)
        {
            mi_curWordPos++;
            HashMap<String, String> map = msgListData.get(mi_curWordPos);
            if (map == null) {
                return;
            }
            String strname = map.get("wordname");
            mi_curTestType++;
            if (mi_curTestType > 3) {
                mi_curTestType = CacheInfoMgr.TEST_ENG_CHINA;
            }

            // 只有较长的单词才做拼写测试
            if (strname.length() <= 7 && mi_curTestType == CacheInfoMgr.TEST_WORD_WRITE)
                mi_curTestType = CacheInfoMgr.TEST_ENG_CHINA;

            procCurWordTest();

            // Marks the story as mid-test in the shared cache manager; procEndGroup sets the state
            // back to 0.
            CacheInfoMgr.Instance().setStoryLearnState(2);
        }
        else
        {
            procEndGroup();
        }
    }

    /**
     * Closes the group: it clears the shared learn state, opens the end screen and finishes this
     * activity.
     */
    private void procEndGroup() {
        String wordstate;
        String wordname;

        for (int i = 0; msgListData != null && i < msgListData.size(); i++)
        {
            HashMap<String, String> map = msgListData.get(i);
            if (map == null) continue;
            wordstate = map.get("wordstate").trim();
            if (CacheInfoMgr.isNumeric(wordstate)) {
                int n = CacheInfoMgr.parse2Int(wordstate);
                if (n < CacheInfoMgr.WORD_VERY_KNOWN) {
                    wordname = map.get("wordname");
                }
            }
        }

        CacheInfoMgr.Instance().setStoryLearnState(0);
        // The end screen is started before finish, so it follows directly once this activity
        // closes.
        showLearnEnd();
        finish();
    }

    /**
     * Passes the story key and title on under the same extra names that onCreate reads.
     */
    private void showLearnEnd()
    {
        Intent intent = new Intent(LearnStoryTestActivity.this, LearnStEndActivity.class);
        intent.putExtra("storyinfo", mstr_storytitle);
        intent.putExtra("bookid", mstr_storykeytitle);

        startActivity(intent);
    }

    /**
     * Builds a two-stream SoundPool off the main thread, using AudioAttributes on API 21 and later
     * and the stream-type constructor before that, then loads right.mp3 and wrong.mp3 from assets.
     * A sample id of 0 means the load failed and is only logged. The pool is published under the
     * activity's monitor unless onDestroy ran first, in which case it is released here.
     */
    private void init_SoundPool()
    {
        new Thread() {
            @Override
            public void run() {
                try {
                    SoundPool pool;
                    if(Build.VERSION.SDK_INT >= 21) {
                        AudioAttributes audioAttributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).setUsage(AudioAttributes.USAGE_MEDIA).build();
                        pool = new SoundPool.Builder().setMaxStreams(2).setAudioAttributes(audioAttributes).build();
                    }else {
                        pool = new SoundPool(2, AudioManager.STREAM_MUSIC,0);
                    }

                    AssetFileDescriptor afd = LearnStoryTestActivity.this.getAssets().openFd("right.mp3");
                    int sid = pool.load(afd, 1);
                    afd.close();
                    if (sid == 0) {
                        Log.i("soundpool load fail - ","right.mp3");
                    } else
                        map_soundid.put("right", Integer.valueOf(sid));

                    afd = LearnStoryTestActivity.this.getAssets().openFd("wrong.mp3");
                    sid = pool.load(afd, 1);
                    afd.close();
                    if (sid == 0) {
                        Log.i("soundpool load fail - ","wrong.mp3");
                    } else
                        map_soundid.put("wrong", Integer.valueOf(sid));

                    // Pairs with the block in onDestroy: whichever of the two runs second releases
                    // the pool, so it is released once.
                    synchronized (LearnStoryTestActivity.this) {
                        if (mb_destroyed) {
                            pool.release();
                        } else {
                            ms_soundpool = pool;
                        }
                    }

                } catch (Exception e) {
                    // On any failure the sound map is dropped, which makes playTipVoice return
                    // early for the rest of the activity's life.
                    e.printStackTrace();
                    map_soundid.clear();
                    map_soundid = null;
                    ms_soundpool = null;
                }
            }
        }.start();
    }

    /**
     * Plays the named tip sample once, at 0.8 volume on both channels and normal rate. An unknown
     * name, a missing map or a pool that has not finished loading all leave it silent.
     */
    private void playTipVoice(String state) {
        if (state != null && state.length() > 0) {

        } else {
            return;
        }

        if (map_soundid == null || ms_soundpool == null) return;

        Integer local_id = map_soundid.get(state);
        if (local_id != null)
            ms_soundpool.play(local_id.intValue(),
                    0.8f, //float leftVolume 播放音效左声道音量。
                    0.8f, //float rightVolume 播放音效右声道音量。
                    1,//int priority 声音的优先级。
                    0,//int loop 循环次数。0 不循环。
                    1f);// float rate 回放的比率。1.0 为正常速率。
    }

    /**
     * Prefers a local recording for the chosen voice type and streams from a URL otherwise. The
     * curly apostrophe is first replaced by a straight one, so a name like "don’t" matches the
     * same file names and URLs as "don't".
     */
    private void playVoice(String strname, int curtype)
    {
        if (strname == null || strname.trim().length() <= 0)
        {
            return;
        }

        strname = strname.replace("’", "'");
        String strpath = CacheInfoMgr.getWordVoicePath(LearnStoryTestActivity.this,
                strname, curtype, CacheInfoMgr.Instance().getSystemDBPath(LearnStoryTestActivity.this,
                        strname + ".mp3"));

        File file = new File(strpath);

        if (file.exists()) { // 声音文件正常
            playVoiceSource(strpath);
        } else { // 播放线上声音
            String strurl = CacheInfoMgr.getWordVoiceURL(LearnStoryTestActivity.this,
                    strname, curtype);
            playVoiceSource(strurl);
        }
    }

    /**
     * Runs each playback on a new thread because prepare blocks, possibly while fetching a network
     * stream. The lock serializes these threads with each other and with releaseMediaPlayer, and
     * reset drops whatever was playing, so the request that takes the lock last is the one heard.
     */
    private void playVoiceSource(final String strSource) {
        if (strSource == null || strSource.length() <= 0) {
            return;
        }

        Thread th = new Thread() {
            @Override
            public void run() {
                try {
                    synchronized (mplayerLock) {
                        if (mplayer != null) {
                            // reset returns the player to the idle state, which setDataSource
                            // requires after an earlier playback.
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

        th.start();
    }

    /**
     * A single player shared by all playback threads; it is null once releaseMediaPlayer has run.
     */
    private MediaPlayer mplayer;
    /**
     * Serializes reset, prepare and start against stop and release on the same player.
     */
    private final Object mplayerLock = new Object();
    private boolean mb_prepared;
    private void initMediaPlayer()
    {
        mplayer = new MediaPlayer();
    }

    /**
     * Clears the field first so no new playback starts on this player, then stops and releases it
     * on a separate thread that waits for mplayerLock, so a prepare already in progress finishes
     * before release. stop can throw IllegalStateException when the player never started; that is
     * caught so release still runs.
     */
    private void releaseMediaPlayer()
    {
        final MediaPlayer player = mplayer;
        if (player != null)
        {
            mplayer = null;
            new Thread() {
                @Override
                public void run() {
                    synchronized (mplayerLock) {
                        try {
                            player.stop();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                        player.release();
                    }
                }
            }.start();
        }
    }
}
