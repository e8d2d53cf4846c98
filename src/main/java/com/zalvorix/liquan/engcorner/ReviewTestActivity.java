/*
 * Runs a review quiz over a word group read from a text file. onCreate takes the test type from
 * the launching intent, loadTestGroup parses the file into msgListData, createSelectors builds a
 * distractor pool, and procCurWordTest lays out one question at a time. Types 0 and 2 offer four
 * descriptions, type 1 four word names, and type 3 asks the user to rebuild the word from shuffled
 * pieces. Each answer rewrites the whole file, adjusts WordTable and logs the review; a right
 * answer advances after 500 ms, while a wrong one opens LearnWordActivity and advances only when
 * it returns RESULT_FIRST_USER.
 */
package com.zalvorix.liquan.engcorner;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.sqlite.SQLiteDatabase;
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

public class ReviewTestActivity extends AppCompatActivity implements View.OnClickListener  {
    /**
     * Plays word audio; created in onCreate, and used and released only while holding mplayerLock,
     * so a worker thread never prepares a released player.
     */
    private MediaPlayer mplayer;
    /**
     * Maps the tip names "right" and "wrong" to SoundPool sample ids; a name is absent when its
     * load returned 0, and the whole map is set to null if loading throws.
     */
    private Map<String, Integer> map_soundid;
    private SoundPool ms_soundpool;
    /**
     * Cleared before each playVoiceSource thread starts and set only after prepare() succeeds, so
     * the voice button replays the prepared source rather than reloading it.
     */
    private boolean mb_prepared;
    /**
     * Set in onDestroy under the activity monitor; init_SoundPool checks it under the same monitor
     * so it never builds a pool after the activity is gone.
     */
    private boolean mb_destroyed;
    private final Object mplayerLock = new Object();

    /**
     * Test type from the intent extra "testtype": 0 shows the word and offers descriptions, 1
     * shows the description and offers words, 2 plays the word and offers descriptions, any other
     * value uses the write layout in showSelectors.
     */
    private int mi_curTestType;
    /**
     * Index into msgListData of the word now being tested; every reader checks it against the list
     * size before use.
     */
    private int mi_curWordPos;

    /**
     * View id of the select button that holds the right answer, stored by showEngSelectors or
     * showChinaSelectors and compared by checkAnswer.
     */
    private int mi_curRightId;
    /**
     * True once the current question has been answered; it turns later clicks into "open the learn
     * screen" and is reset by showTestUI for each new question.
     */
    private boolean mb_havecheck;
    /**
     * Result of the last check, 1 for right and 0 for wrong, written by checkAnswer and
     * checkWrite.
     */
    private int mi_curteststate;

    /**
     * One map per word in the test group with the keys wordname, worddesc, bookid and teststate;
     * the order matches the file, and saveGroupData writes it back in that order.
     */
    private ArrayList<HashMap<String, String>> msgListData;
    /**
     * Pool of wordname/worddesc pairs that distractor choices are drawn from; it holds the group's
     * own words first, then built-in words as padding.
     */
    private ArrayList<HashMap<String, String>> selectorData;
    /**
     * The four write slots of type 3; each shows blank_txt when empty and, once filled, carries as
     * its tag the select button the piece came from.
     */
    private Button btn_write1;
    private Button btn_write2;
    private Button btn_write3;
    private Button btn_write4;
    /**
     * The four answer buttons; in type 3 they hold the word pieces instead, and an empty text
     * there marks a piece already moved to a slot.
     */
    private Button btn_select1;
    private Button btn_select2;
    private Button btn_select3;
    private Button btn_select4;
    private ImageButton ibtn_testvoice;

    private ImageButton ibtn_back;
    private ImageButton ibtn_setting;
    /**
     * Result text, cleared by showTestUI for every new question.
     */
    private Button tv_result;
    private ViewGroup layout_write;
    private TextView tv_testtip;
    private Button btn_testtitle;
    private Button tv_tiptitle;

    private ImageView iv_select1;
    private ImageView iv_select2;
    private ImageView iv_select3;
    private ImageView iv_select4;

    private ImageView iv_write;
    /**
     * layout_pwrite holds the pieces and slots while the user writes, and layout_rwrite shows the
     * joined answer with a right or wrong mark; checkWrite swaps one for the other.
     */
    private ViewGroup layout_rwrite;
    private ViewGroup layout_pwrite;
    private Button btn_write;

    /**
     * Separator that ends each word record in the review file; loadTestGroup splits on it and
     * saveGroupData writes it after every record.
     */
    static final String DATA_FLIT_KEY = "<br>";

    /**
     * Target size of selectorData; createSelectors pads the group's own words with built-in ones
     * up to this count.
     */
    static final int MAX_SELECTOR_NUM  = 20;
    /**
     * Built-in padding words, read in parallel with ARR_CH_WORDS by index, so entry i of one array
     * pairs with entry i of the other.
     */
    private static final String[] ARR_EN_WORDS ={ "neck", "washroom", "jeans", "easy", "baseball",
            "France",   "add", "movie", "twins", "once",
            "housework", "example", "hold", "daddy", "mango",
            "sweets",   "practise", "difficult", "nothing", "surprise",
            "n.金，金币", "shadow", "confuse", "vain", "unhappy", "cripple"};
    private static final String[] ARR_CH_WORDS = {"n.脖子", "n.洗手间", "n.牛仔裤",
            "adj.容易的", "n.棒球", "n.法国", "vt.增加", "n.电影",
            "n.双胞胎", "adv.曾经", "n.家务", "n.榜样，例子", "vi.拿着，支持；",
            "n.爸爸", "n.芒果", "n.糖果；甜食", "vt.实践，练习", "adj.困难的，艰难的",
            "adv.毫不；", "n.惊奇；adj.令人惊讶的", "", "n.阴影，影子", "vt.混淆；使困惑",
            "adj. 徒劳的；无用的", "adj. 不幸的；不凑巧的", "n.跛子"} ;

    /**
     * Resets the question state before building the UI, then starts the sound setup before loading
     * content, so audio playback for a type 2 test finds mplayer already created. setResult runs
     * right after loading so the caller gets LEARN_FIN_CODE however the activity finishes; with no
     * intent, nothing is loaded.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_learntest);
        msgListData = new ArrayList<HashMap<String, String>>();
        selectorData = new ArrayList<HashMap<String, String>>();
        mi_curWordPos = 0;
        mi_curRightId = 0;
        mb_havecheck = false;
        mi_curteststate = 1;

        initUI();

        ms_soundpool = null;
        map_soundid = new HashMap<>();
        init_SoundPool();
        initMediaPlayer();

        Intent intent = getIntent();
        if(intent != null){
            mi_curTestType = intent.getIntExtra("testtype", 0);
            load_Content();
            setResult(CacheInfoMgr.LEARN_FIN_CODE);
        }
    }

    /**
     * Fixed order: the group must be loaded before selectors can copy it, the position is reset to
     * the first word, and only then can the first question be shown.
     */
    private void load_Content(){
        if(msgListData == null){
            return;
        }

        loadTestGroup();
        createSelectors();
        procTestPosition("");

        procCurWordTest();
    }

    /**
     * Rebuilds selectorData from scratch. For example, a group of 5 words that share no name with
     * the built-in list gets the first 15 built-in pairs added, making 20; a built-in word whose
     * name is already present is skipped. Only the first MAX_SELECTOR_NUM built-in entries are
     * visited, so with many name matches the pool can end below 20.
     */
    private void createSelectors(){
        if(selectorData == null || msgListData == null){
            return;
        }

        selectorData.clear();
        for(int idx = 0; idx < msgListData.size(); idx++){
            HashMap<String, String> content = msgListData.get(idx);
            if(content != null){
                String wordname = content.get("wordname");
                String worddesc = content.get("worddesc");

                String selectWord = wordname;
                String selectChina = worddesc;

                HashMap<String, String> mapWord = new HashMap<String, String>();
                mapWord.put("wordname", selectWord);
                mapWord.put("worddesc", selectChina);
                selectorData.add(mapWord);
            }
        }

        // Padding runs only when the group itself is smaller than the target; a group of 20 or
        // more words is used as it is.
        if(selectorData.size() < MAX_SELECTOR_NUM){
            for(int idx = 0; idx < MAX_SELECTOR_NUM; idx++){
                boolean bexist = false;
                String selectWord = ARR_EN_WORDS[idx];
                String selectChina = ARR_CH_WORDS[idx];

                for(int i = 0; i < selectorData.size(); i++){
                    HashMap<String, String> mapWord = selectorData.get(i);
                    if(mapWord != null){
                        if(selectWord.equals(mapWord.get("wordname"))){
                            bexist = true;
                            break;
                        }
                    }
                }

                if(!bexist){
                    HashMap<String, String> mapWord = new HashMap<String, String>();
                    mapWord.put("wordname", selectWord);
                    mapWord.put("worddesc", selectChina);
                    selectorData.add(mapWord);
                }

                if(selectorData.size() >= MAX_SELECTOR_NUM){
                    break;
                }
            }
        }
    }

    /**
     * With a non-empty name, moves the position to the first record whose wordname matches and
     * leaves it unchanged when there is no match; with null or "" it restarts at index 0, which is
     * how load_Content uses it.
     */
    private void procTestPosition(String curWord){
        if(msgListData == null){
            return;
        }

        if(curWord != null && curWord.length() > 0){
            for(int idx = 0; idx < msgListData.size(); idx++) {
                HashMap<String, String> content = msgListData.get(idx);
                if(content != null){
                    String wordname = content.get("wordname");
                    if(wordname.equals(curWord)){
                        mi_curWordPos = idx;
                        return;
                    }
                }
            }
        } else {
            mi_curWordPos = 0;
        }
    }

    /**
     * Resets the question UI first, then fills the prompt according to the test type; the voice
     * button's tag always gets the word name, whatever the prompt shows. Type 2 starts playback at
     * once because its title button is hidden.
     */
    private void procCurWordTest(){
        if(msgListData == null){
            return;
        }

        showTestUI();

        if(mi_curWordPos >= 0 && mi_curWordPos < msgListData.size()){
            HashMap<String, String> content = msgListData.get(mi_curWordPos);
            if(content != null){
                String wordname = content.get("wordname");
                String worddesc = content.get("worddesc");

                switch (mi_curTestType){
                    case 0:
                        btn_testtitle.setText(wordname);
                        ibtn_testvoice.setTag(wordname);
                        break;
                    case 1:
                        btn_testtitle.setText(worddesc);
                        ibtn_testvoice.setTag(wordname);
                        break;
                    case 2:
                        btn_testtitle.setText(wordname);
                        ibtn_testvoice.setTag(wordname);
                        playVoice(wordname, CacheInfoMgr.getVoiceType(this));
                        break;
                    case 3:
                        btn_testtitle.setText(worddesc);
                        ibtn_testvoice.setTag(wordname);
                        break;
                }
            }
        }

        showSelectors();
    }

    /**
     * Types 0 and 2 share the description choices; every value other than 0, 1 and 2 falls through
     * to the write pieces.
     */
    private void showSelectors(){
        if(mi_curTestType == 0){
            showChinaSelectors();
        } else if(mi_curTestType == 2) {
            showChinaSelectors();
        } else if(mi_curTestType == 1) {
            showEngSelectors();
        } else {
            showWriteSelectors();
        }
    }

    /**
     * Cuts the current word into up to four pieces and scatters them over the select buttons. A
     * piece length is a quarter of the word, rounded down; the last piece takes the rest.
     */
    private void showWriteSelectors(){
        if(msgListData == null || selectorData == null){
            return;
        }

        Button[] btnArr = new Button[]{btn_select1, btn_select2, btn_select3, btn_select4};
        String[] selectArr=new String[]{"", "", "", ""};
        String wordname = "";

        if(mi_curWordPos >= 0 && mi_curWordPos < msgListData.size()){
            HashMap<String, String> content = msgListData.get(mi_curWordPos);
            if(content != null){
                wordname = content.get("wordname");
            } else {
                Toast.makeText(this, "当前测试信息获取失败", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // Worked cases: "baseball" (8) gives 2, so the pieces are "ba", "se", "ba" and the
        // remainder "ll"; "twins" (5) gives 1, so "t", "w", "i" and "ns"; "add" (3) gives 0, so
        // the loop is skipped and the whole word becomes the single piece at index 0.
        int splitOff = (int)(wordname.length() / 4.0f);
        int nlen = 0;
        int idx = 0;
        for(; idx < 3 && splitOff > 0; idx++){
            if(nlen + splitOff < wordname.length()) {
                selectArr[idx] = wordname.substring(nlen, nlen+splitOff);
            } else if(nlen < wordname.length()) {
                selectArr[idx] = wordname.substring(nlen);
                break;
            } else {
                break;
            }
            nlen += splitOff;
        }

        // idx is where the loop stopped, normally 3, or 0 when no split was made, so the remainder
        // lands in the last slot that is still unused.
        if(nlen < wordname.length()){
            selectArr[idx] = wordname.substring(nlen);
        }

        // Marks which buttons have received a piece; empty pieces are placed too, which leaves
        // some buttons blank for short words.
        int[] seled = new int[]{0, 0, 0, 0};
        for(int i = 0; i < 4; i++) {
            btnArr[i].setText("");
        }

        Random random = new Random();
        // Each piece picks a random button; if that button is taken, it walks forward with
        // wraparound to the next free one. Because four pieces fill four buttons, a free button is
        // always found.
        for(int i = 0; i < 4; i++){
            int startPos = random.nextInt(4);
            if(seled[startPos] != 0){
                for(int x = 0; x < 4; x++){
                    startPos = startPos+1>=4?0:startPos+1;
                    if(seled[startPos] == 0){
                        btnArr[startPos].setText(selectArr[i]);
                        seled[startPos] = 1;
                        break;
                    }
                }
            } else {
                btnArr[startPos].setText(selectArr[i]);
                seled[startPos] = 1;
            }
        }
    }

    /**
     * Same layout as showChinaSelectors but the buttons show word names: the right word goes on a
     * random button tagged 1, and the others are filled from selectorData minus the current word.
     */
    private void showEngSelectors(){
        if(msgListData == null || selectorData == null){
            return;
        }

        Button[] btnArr = new Button[]{btn_select1, btn_select2, btn_select3, btn_select4};
        String[] selectArr = new String[]{"", "", "", ""};
        String wordname = "";
        String worddesc = "";

        if(mi_curWordPos >= 0 && mi_curWordPos < msgListData.size()){
            HashMap<String, String> content = msgListData.get(mi_curWordPos);
            if(content != null){
                worddesc = content.get("worddesc");
                wordname = content.get("wordname");
            } else {
                Toast.makeText(this, "当前测试信息获取失败", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // Removing the current word by name keeps the right answer from appearing twice among the
        // choices.
        ArrayList<HashMap<String, String>> listTmp = new ArrayList<HashMap<String, String>>();
        for(int i = 0; i < selectorData.size(); i++){
            HashMap<String, String> mapWord = selectorData.get(i);
            if (mapWord != null) {
                if(!mapWord.get("wordname").equals(wordname)){
                    listTmp.add(mapWord);
                }
            }
        }

        try{
            Random random = new Random();

            int rightPos = random.nextInt(4);
            selectArr[rightPos] = worddesc;
            btnArr[rightPos].setTag(1);
            btnArr[rightPos].setText(wordname);

            // Only the button id is kept for checking; checkAnswer compares the clicked id to it,
            // not the text.
            mi_curRightId = btnArr[rightPos].getId();

            // With three or fewer distractors, they are placed in list order into the empty
            // buttons, skipping the one that holds the right answer.
            if(listTmp.size() <= 3){
                for(int idx = 0; idx < listTmp.size(); idx++){
                    HashMap<String, String> mapWord = listTmp.get(idx);
                    for(int i = 0; i < 4; i++){
                        if(selectArr[i].length() <= 0){
                            selectArr[i] = mapWord.get("wordname");
                            btnArr[i].setTag(0);
                            btnArr[i].setText(selectArr[i]);
                            break;
                        }
                    }
                }
            } else {
                //listTmp.size() > 3
                int startPos = random.nextInt(listTmp.size());
                // Takes up to four consecutive pool entries from a random start, wrapping once
                // past the end; the entry for the right-answer slot is skipped rather than moved.
                // For example, with 19 entries, start 17 and the right answer at 1: slot 0 gets
                // entry 17, slot 1 is kept, slot 2 wraps to entry 0 and slot 3 gets entry 1.
                for(int i = 0; i < 4; i++){
                    int pos = i + startPos;
                    if(pos >= listTmp.size()){
                        pos -= listTmp.size();
                    }

                    HashMap<String, String> mapWord = listTmp.get(pos);
                    if(selectArr[i].length() <= 0){
                        selectArr[i] = mapWord.get("wordname");
                        btnArr[i].setText(selectArr[i]);
                        btnArr[i].setTag(0);
                    }
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Builds the four choices for types 0 and 2: the current description on a random button tagged
     * 1, and other words' descriptions on the rest, using the same placement rules as
     * showEngSelectors.
     */
    private void showChinaSelectors(){
        if(msgListData == null || selectorData == null){
            return;
        }

        Button[] btnArr = new Button[]{btn_select1, btn_select2, btn_select3, btn_select4};
        String[] selectArr = new String[]{"", "", "", ""};
        String wordname = "";
        String worddesc = "";

        if(mi_curWordPos >= 0 && mi_curWordPos < msgListData.size()){
            HashMap<String, String> content = msgListData.get(mi_curWordPos);
            if(content != null){
                worddesc = content.get("worddesc");
                wordname = content.get("wordname");
            } else {
                Toast.makeText(this, "当前测试信息获取失败", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // Distractors are excluded by word name, so another word with the same description text
        // could still show up as a choice.
        ArrayList<HashMap<String, String>> listTmp = new ArrayList<HashMap<String, String>>();
        for(int i = 0; i < selectorData.size(); i++){
            HashMap<String, String> mapWord = selectorData.get(i);
            if (mapWord != null) {
                if(!mapWord.get("wordname").equals(wordname)){
                    listTmp.add(mapWord);
                }
            }
        }

        try{
            Random random = new Random();

            int rightPos = random.nextInt(4);
            selectArr[rightPos] = worddesc;
            btnArr[rightPos].setTag(1);
            btnArr[rightPos].setText(worddesc);

            mi_curRightId = btnArr[rightPos].getId();

            // Three or fewer distractors are placed in list order into the first empty buttons.
            if(listTmp.size() <= 3){
                for(int idx = 0; idx < listTmp.size(); idx++){
                    HashMap<String, String> mapWord = listTmp.get(idx);
                    for(int i = 0; i < 4; i++){
                        if(selectArr[i].length() <= 0){
                            selectArr[i] = mapWord.get("worddesc");
                            btnArr[i].setTag(0);
                            btnArr[i].setText(selectArr[i]);
                            break;
                        }
                    }
                }
            } else {
                //listTmp.size() > 3
                int startPos = random.nextInt(listTmp.size());
                // Wraps the start index once, so pos stays inside listTmp because startPos is
                // below its size and i is at most 3 while the size is above 3.
                for(int i = 0; i < 4; i++){
                    int pos = i + startPos;
                    if(pos >= listTmp.size()){
                        pos -= listTmp.size();
                    }

                    HashMap<String, String> mapWord = listTmp.get(pos);
                    if(selectArr[i].length() <= 0){
                        selectArr[i] = mapWord.get("worddesc");
                        btnArr[i].setText(selectArr[i]);
                        btnArr[i].setTag(0);
                    }
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Resets the screen for a new question: the counter shows the one-based position, for example
     * "1/5" at index 0 of five words, the layout is switched for the test type, and the answered
     * flag, backgrounds and right/wrong marks are cleared.
     */
    private void showTestUI(){
        int curpos = mi_curWordPos + 1;
        int total = msgListData.size();

        tv_tiptitle.setText(curpos+"/"+total);
        switch (mi_curTestType){
            case 0:
                ibtn_testvoice.setVisibility(View.GONE);
                btn_testtitle.setVisibility(View.VISIBLE);
                layout_write.setVisibility(View.GONE);
                tv_testtip.setText(getResources().getString(R.string.engtochina_txt));
                break;
            case 1:
                ibtn_testvoice.setVisibility(View.GONE);
                btn_testtitle.setVisibility(View.VISIBLE);
                layout_write.setVisibility(View.GONE);
                tv_testtip.setText(getResources().getString(R.string.chiantoeng_txt));
                break;
            case 2:
                ibtn_testvoice.setVisibility(View.VISIBLE);
                btn_testtitle.setVisibility(View.GONE);
                layout_write.setVisibility(View.GONE);
                tv_testtip.setText(getResources().getString(R.string.engtochina_txt));
                break;
            // The write test shows the piece layout and puts blank_txt in every slot; procSelWrite
            // and procClickWrite detect empty slots by comparing with this text.
            case 3:
                ibtn_testvoice.setVisibility(View.GONE);
                btn_testtitle.setVisibility(View.VISIBLE);
                layout_write.setVisibility(View.VISIBLE);
                layout_pwrite.setVisibility(View.VISIBLE);
                layout_rwrite.setVisibility(View.GONE);

                String bstxt = getResources().getString(R.string.blank_txt);
                btn_write1.setText(bstxt);
                btn_write2.setText(bstxt);
                btn_write3.setText(bstxt);
                btn_write4.setText(bstxt);
                tv_testtip.setText(getResources().getString(R.string.wordwrite_txt));
                break;
        }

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

    //get one group words
    private void loadTestGroup(){
        // Reads the review file and concatenates its non-blank lines without separators, so a
        // record may span several lines. Records end at each "<br>"; text after the last separator
        // is ignored. When the file is missing or empty, msgListData keeps whatever it held.
        if(msgListData == null){
            return;
        }

        String storyFullFile = CacheInfoMgr.getStoryWordPathFile(this,
                getResources().getString(R.string.reviewword_file));
        File fileSave = new File(storyFullFile);
        if(!fileSave.exists()) {
            return;
        }

        StringBuilder dataSB = new StringBuilder();
        BufferedReader bread= null;
        InputStream inputRead = null;
        try {
            inputRead = new FileInputStream(fileSave);
            bread = new BufferedReader(new InputStreamReader(inputRead));
            String strLine = bread.readLine();
            while (strLine != null){
                if(strLine.trim().length() > 0){
                    dataSB.append(strLine);
                }
                strLine = bread.readLine();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            try {
                if(bread != null) bread.close();
                if(inputRead != null) inputRead.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        String readGroupAll = dataSB.toString();
        // Returning here before clear() means a read failure leaves the previous list in place
        // instead of emptying it.
        if(readGroupAll == null || readGroupAll.length() <= 0){
            return;
        }

        msgListData.clear();
        int idx = readGroupAll.indexOf(DATA_FLIT_KEY);
        while (idx >= 0) {
            if(readGroupAll.length() <= 0){
                break;
            }

            // Cuts off the text before the separator as one record and continues with the rest, so
            // every pass consumes exactly one record.
            String removeBeforeStr = readGroupAll.substring(0, idx);
            readGroupAll = readGroupAll.substring(idx + DATA_FLIT_KEY.length());

            //format data to wordinfo
            String wordname = CacheInfoMgr.getValueByKey(removeBeforeStr, "wordname");
            String worddesc = CacheInfoMgr.getValueByKey(removeBeforeStr, "worddesc");
            String bookid = CacheInfoMgr.getValueByKey(removeBeforeStr, "bookid");
            String teststate = CacheInfoMgr.getValueByKey(removeBeforeStr, "teststate");
            // A record without a test state gets "0000", the value later passed to
            // composeTestState as the base.
            if(teststate == null || teststate.length() <= 0){
                teststate = "0000";
            }

            //add to cache list
            HashMap<String, String> mapContent = new HashMap<String, String>();
            mapContent.put("wordname", wordname);
            mapContent.put("worddesc", worddesc);
            mapContent.put("bookid", bookid);
            mapContent.put("teststate", teststate);
            msgListData.add(mapContent);

            idx = readGroupAll.indexOf(DATA_FLIT_KEY);
        }
    }

    /**
     * Binds every view and routes all clickable ones to this activity's onClick, which switches on
     * the view id.
     */
    private void initUI(){
        btn_testtitle = (Button)findViewById(R.id.btn_testtitle);
        tv_tiptitle = (Button)findViewById(R.id.tv_tiptitle);

        btn_write1 = (Button)findViewById(R.id.btn_write1);
        btn_write2 = (Button)findViewById(R.id.btn_write2);
        btn_write3 = (Button)findViewById(R.id.btn_write3);
        btn_write4 = (Button)findViewById(R.id.btn_write4);

        btn_select1 = (Button)findViewById(R.id.btn_select1);
        btn_select2 = (Button)findViewById(R.id.btn_select2);
        btn_select3 = (Button)findViewById(R.id.btn_select3);
        btn_select4 = (Button)findViewById(R.id.btn_select4);

        ibtn_testvoice = (ImageButton)findViewById(R.id.ibtn_testvoice);
        ibtn_back = (ImageButton)findViewById(R.id.ibtn_back);
        ibtn_setting = (ImageButton)findViewById(R.id.ibtn_setting);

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

    /**
     * The pool is released under the activity monitor, the same one init_SoundPool and
     * playTipVoice hold, so a pool still being loaded or played is not released midway. The media
     * player is released afterwards under its own lock.
     */
    @Override
    protected void onDestroy() {
        synchronized (this) {
            mb_destroyed = true;
            if(ms_soundpool != null) {
                ms_soundpool.release();
                ms_soundpool = null;
            }
        }
        releaseMediaPlayer();
        super.onDestroy();
    }

    /**
     * Dispatches every click by view id. In type 3 a select button moves a piece into a write
     * slot; in the other types it submits an answer.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ibtn_back:{
                setResult(CacheInfoMgr.LEARN_FIN_CODE);
                finish();
                break;
            }
            case R.id.ibtn_testvoice:{
                if(mplayer != null){
                    // Once the latest source has prepared, this replays it instead of
                    // fetching the current word again.
                    if(mb_prepared) {
                        if(!mplayer.isPlaying()) {
                            mplayer.start();
                        }
                    } else {
                        // Before the first source finishes preparing, a tap starts loading the
                        // current word's audio again.
                        if(msgListData != null && mi_curWordPos >= 0 && mi_curWordPos < msgListData.size()) {
                            HashMap<String, String> content = msgListData.get(mi_curWordPos);
                            String wordname = content.get("wordname");
                            playVoice(wordname, CacheInfoMgr.getVoiceType(this));
                        }
                    }
                }
                break;
            }
            case R.id.btn_select1:{
                if(mi_curTestType == 3)
                    procSelWrite(btn_select1);
                else
                    procSelAnswer(btn_select1);
                break;
            }
            case R.id.btn_select2:{
                if(mi_curTestType == 3)
                    procSelWrite(btn_select2);
                else
                    procSelAnswer(btn_select2);
                break;
            }
            case R.id.btn_select3:{
                if(mi_curTestType == 3)
                    procSelWrite(btn_select3);
                else
                    procSelAnswer(btn_select3);
                break;
            }
            case R.id.btn_select4:{
                if(mi_curTestType == 3)
                    procSelWrite(btn_select4);
                else
                    procSelAnswer(btn_select4);
                break;
            }
            // The joined answer button only works after a check, and then opens the learn screen
            // for the current word whether the answer was right or wrong.
            case R.id.btn_write:{
                if(mb_havecheck) {
                    if(mi_curWordPos >= 0 && mi_curWordPos < msgListData.size()){
                        HashMap<String, String> content = msgListData.get(mi_curWordPos);
                        if(content != null){
                            String wordname = content.get("wordname");
                            String worddesc = content.get("worddesc");

                            Intent intent = new Intent(this, LearnWordActivity.class);
                            intent.putExtra("wordname", wordname);
                            intent.putExtra("worddesc", worddesc);
                            startActivityForResult(intent, CacheInfoMgr.LEARN_WORD_CODE);
                        }
                    }
                }
                break;
            }
            case R.id.btn_write1:{
                procClickWrite(btn_write1);
                break;
            }
            case R.id.btn_write2:{
                procClickWrite(btn_write2);
                break;
            }
            case R.id.btn_write3:{
                procClickWrite(btn_write3);
                break;
            }
            case R.id.btn_write4:{
                procClickWrite(btn_write4);
                break;
            }
        }
    }

    /**
     * Undoes one slot: the piece goes back to the select button recorded in the slot's tag, or,
     * with no tag, into the first select button with empty text. The slot then shows blank_txt
     * again. Clicking an empty slot does nothing.
     */
    private void procClickWrite(Button btnwrite){
        String txt = btnwrite.getText().toString();
        String bstxt = getResources().getString(R.string.blank_txt);
        if(txt.equals(bstxt)) {
            return;
        }

        Button[] btnwArr = new Button[]{btn_select1, btn_select2, btn_select3, btn_select4};
        Button btnTag = (Button)btnwrite.getTag();
        if(btnTag == null){
            for(int idx = 0; idx < 4; idx++){
                String ntext = btnwArr[idx].getText().toString();
                if(ntext == null || ntext.length() <= 0) {
                    btnwArr[idx].setText(txt);
                    break;
                }
            }

            btnwrite.setTag(null);
            btnwrite.setText(bstxt);
        } else {
            btnTag.setText(txt);
            btnwrite.setText(bstxt);
            btnwrite.setTag(null);
        }
    }

    /**
     * Moves the clicked piece into the first slot showing blank_txt, tags the slot with the source
     * button and empties that button, so procClickWrite can send it back. Clicks on emptied
     * buttons are ignored.
     */
    private void procSelWrite(Button btnsel){
        if(msgListData == null || selectorData == null){
            return;
        }

        String txt = btnsel.getText().toString();
        if(txt == null || txt.length() <= 0) {
            return;
        }

        Button[] btnwArr = new Button[]{btn_write1, btn_write2, btn_write3, btn_write4};
        String bstxt = getResources().getString(R.string.blank_txt);
        int i = 0;
        for(; i < 4; i++){
            String ntext = btnwArr[i].getText().toString();
            if(ntext.equals(bstxt)) {
                btnwArr[i].setText(btnsel.getText().toString());
                btnwArr[i].setTag(btnsel);
                btnsel.setText("");
                break;
            }
        }

        // The answer is checked once all four slots are filled or no piece remains; for "add",
        // whose only piece is the whole word, the first move triggers the check.
        boolean ball = true;
        for(i = 0; i < 4; i++){
            String ntext = btnwArr[i].getText().toString();
            if(ntext.equals(bstxt)) {
                ball = false;
                break;
            }
        }
        if(!ball){
            ball = true;
            for(Button b : new Button[]{btn_select1, btn_select2, btn_select3, btn_select4}){
                if(b.getText().length() > 0) {
                    ball = false;
                    break;
                }
            }
        }

        // The answer is checked once no write slot shows the blank text or no piece is left.
        if(ball){
            String wordname = "";
            String worddesc = "";

            //check
            if(mi_curWordPos >= 0 && mi_curWordPos < msgListData.size()){
                HashMap<String, String> content = msgListData.get(mi_curWordPos);
                if(content != null){
                    worddesc = content.get("worddesc");
                    wordname = content.get("wordname");
                } else {
                    Toast.makeText(this, "当前测试信息获取失败", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            int righttype = checkWrite(wordname);

            //save result
            saveCurTestState(righttype);
            // A right answer moves on after 500 ms so the mark and sound can be noticed; a wrong
            // one opens the learn screen, and onActivityResult advances when it returns.
            if(righttype == 1) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        nextWordTest();
                    }
                }, 500);
            } else {
                Intent intent = new Intent(this, LearnWordActivity.class);
                intent.putExtra("wordname", wordname);
                intent.putExtra("worddesc", worddesc);
                startActivityForResult(intent, CacheInfoMgr.LEARN_WORD_CODE);
            }
        }
    }

    /**
     * Used by the write test and after the learn screen returns: merges the result into teststate
     * for the current test type, rewrites the whole file, updates WordTable and logs the review
     * for today. A missing bookid falls back to the current learning book.
     */
    private void saveCurTestState(int curSate){
        if(mi_curWordPos >= 0 && mi_curWordPos < msgListData.size()) {
            HashMap<String, String> content = msgListData.get(mi_curWordPos);
            if(content != null){
                String teststate = CacheInfoMgr.composeTestState(content.get("teststate"),
                        curSate + "", mi_curTestType);
                content.put("teststate", teststate);

                saveGroupData(msgListData);

                String wordname = content.get("wordname");
                String bookid = content.get("bookid");
                if(wordname != null && wordname.length() > 0) {
                    if(bookid == null || bookid.length() <= 0) {
                        bookid = CacheInfoMgr.getCurLearnBookid(this);
                    }
                    updateWordState(wordname, bookid, curSate);
                }

                String markday = CacheInfoMgr.getCurDateDay() + "";
                CacheInfoMgr.Instance().tryAddReviewTestLog(this, markday, bookid, wordname, teststate);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_FIRST_USER from the learn screen records a wrong result and advances; any
        // other result leaves the answered question on screen, where a further tap reopens the
        // learn screen.
        if(requestCode == CacheInfoMgr.LEARN_WORD_CODE && resultCode == Activity.RESULT_FIRST_USER){
            saveCurTestState(0);

            nextWordTest();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Joins the filled write slots in order and compares the result to the word exactly, so letter
     * case counts. Sets mb_havecheck so btn_write can later open the learn screen.
     */
    private int checkWrite(String wordname){
        // The result is kept in mi_curteststate and returned, so the callers can save it and
        // choose between advancing and learning.
        mb_havecheck = true;
        int curState = 1;
        Button[] btnwArr = new Button[]{btn_write1, btn_write2, btn_write3, btn_write4};
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < 4; i++){
            String ntext = btnwArr[i].getText().toString();
            if(!ntext.equals(getResources().getString(R.string.blank_txt))) {
                sb.append(ntext);
            }
        }
        String writeStr = sb.toString();

        layout_pwrite.setVisibility(View.GONE);
        layout_rwrite.setVisibility(View.VISIBLE);
        btn_write.setText(writeStr);

        // Pieces are joined in slot order, so for "twins" the slots "t", "w", "i", "ns" pass and
        // any other order fails.
        if(writeStr.equals(wordname)) {
            playTipVoice("right");
            iv_write.setImageResource(R.drawable.dui);
            curState = 1;
        } else {
            playTipVoice("wrong");
            iv_write.setImageResource(R.drawable.cuo);
            curState = 0;
        }

        iv_write.setVisibility(View.VISIBLE);
        mi_curteststate=curState;
        return curState;
    }

    /**
     * Handles a choice in types 0 to 2. A second tap after a wrong answer reopens the learn screen
     * and a second tap after a right one does nothing. A first tap checks the answer, stores the
     * new teststate, rewrites the file, updates WordTable, and then advances or opens the learn
     * screen.
     */
    private void procSelAnswer(Button btnsel){
        if(msgListData == null || selectorData == null){
            return;
        }
        Button[] btnArr = new Button[]{btn_select1, btn_select2, btn_select3, btn_select4};

        String strClick = btnsel.getText().toString();
        if(strClick == null || strClick.length() <= 0){
            return;
        }

        if(mi_curWordPos >= 0 && mi_curWordPos < msgListData.size()){
            HashMap<String, String> content = msgListData.get(mi_curWordPos);
            if(content != null){
                String worddesc = content.get("worddesc");
                String wordname = content.get("wordname");
                String bookid = content.get("bookid");

                if(mb_havecheck) {
                    if(mi_curteststate==0) {
                        Intent intent = new Intent(this, LearnWordActivity.class);
                        intent.putExtra("wordname", wordname);
                        intent.putExtra("worddesc", worddesc);
                        startActivityForResult(intent, CacheInfoMgr.LEARN_WORD_CODE);
                    }
                    return;
                }

                //check
                int curState = checkAnswer(btnsel);
                // The merged state goes into the map before saveGroupData, because the save writes
                // the map contents to the file.
                String teststate = CacheInfoMgr.composeTestState(content.get("teststate"),
                        curState + "", mi_curTestType);
                content.put("teststate", teststate);

                //保存新设置的内容
                saveGroupData(msgListData);

                if(wordname != null && wordname.length() > 0) {
                    if(bookid == null || bookid.length() <= 0) {
                        bookid = CacheInfoMgr.getCurLearnBookid(this);
                    }
                    updateWordState(wordname, bookid, curState);
                }

                // Unlike saveCurTestState, this path logs the review only for a right answer.
                if(curState == 1) {
                    String markday = CacheInfoMgr.getCurDateDay() + "";
                    CacheInfoMgr.Instance().tryAddReviewTestLog(this, markday, bookid, wordname, teststate);
                }

                if(curState == 1) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            nextWordTest();
                        }
                    }, 500);
                } else {
                    Intent intent = new Intent(this, LearnWordActivity.class);
                    intent.putExtra("wordname", wordname);
                    intent.putExtra("worddesc", worddesc);
                    startActivityForResult(intent, CacheInfoMgr.LEARN_WORD_CODE);
                }
            }else{
                Toast.makeText(this, "当前测试信息获取失败", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * A right answer adds 15 to wordstate; a wrong one sets it to 50. Both values are bound as
     * parameters, so quotes in a word name cannot break the statement. Nothing runs when the name
     * or the bookid is null or empty, and any database error is printed and then ignored.
     */
    private void updateWordState(String wordname, String bookid, int curState){
        if(wordname != null && wordname.length() > 0 && bookid != null && bookid.length() > 0) {
            SQLiteDatabase db;
            MyOpenHelper myhelp = null;
            try{
                myhelp= new MyOpenHelper(this);
                db=myhelp.getReadableDatabase();

                if(db != null) {
                    StringBuilder sb = new StringBuilder();
                    if(curState == 1) {
                        sb.append("update WordTable set ").
                                append("wordstate = wordstate + ").
                                append(15).
                                append(" where ").
                                append("bookid = ? ").
                                append(" and wordname = ? ;");
                    } else {
                        sb.append("update WordTable set ").
                                append("wordstate = ").
                                append(50).
                                append(" where ").
                                append("bookid = ? ").
                                append(" and wordname = ? ;");
                    }

                    db.execSQL(sb.toString(), new Object[]{bookid, wordname});
                    db.close();
                }
            }catch (Exception ex){
                ex.printStackTrace();
            } finally {
                if(myhelp != null) {
                    myhelp.close();
                }
            }
        }
    }

    /**
     * Compares button ids, not texts. A right click gets a right background and mark; a wrong
     * click marks it wrong and also highlights the button found through mi_curRightId.
     */
    private int checkAnswer(Button btnsel){
        int curState = 1;
        mb_havecheck = true;
        if(btnsel.getId() == mi_curRightId) {
            playTipVoice("right");
            btnsel.setBackgroundResource(R.drawable.background_rectdui);
            curState = 1;

            showRightImgbyBtn(btnsel);
        }else{
            playTipVoice("wrong");
            curState = 0;
            Button btnRight = (Button) findViewById(mi_curRightId);
            try{
                btnsel.setBackgroundResource(R.drawable.background_rectcuo);
                btnRight.setBackgroundResource(R.drawable.background_rectdui);

                showRightImgbyBtn(btnRight);
                showWrongImgbyBtn(btnsel);
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }

        mi_curteststate=curState;
        return curState;
    }

    /**
     * Select buttons and mark images are paired by array position, so the mark shown is the one
     * beside the matched button.
     */
    private void showWrongImgbyBtn(Button btnsel){
        Button[] btnArr = new Button[]{btn_select1, btn_select2, btn_select3, btn_select4};
        ImageView[] imgArr = new ImageView[] {iv_select1, iv_select2, iv_select3, iv_select4};
        for(int i = 0; i < 4; i++){
            if(btnArr[i].getId() == btnsel.getId()) {
                imgArr[i].setImageResource(R.drawable.cuo);
                imgArr[i].setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    /**
     * Same pairing as showWrongImgbyBtn, with the right mark.
     */
    private void showRightImgbyBtn(Button btnsel){
        Button[] btnArr = new Button[]{btn_select1, btn_select2, btn_select3, btn_select4};
        ImageView[] imgArr = new ImageView[] {iv_select1, iv_select2, iv_select3, iv_select4};
        for(int i = 0; i < 4; i++){
            if(btnArr[i].getId() == btnsel.getId()) {
                imgArr[i].setImageResource(R.drawable.dui);
                imgArr[i].setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    //保存生词信息
    private void saveGroupData(ArrayList<HashMap<String, String>> listData){
        // Rewrites the whole file from the list as key=value; pairs followed by "<br>", using the
        // key names that loadTestGroup reads, and stamps every record with today's day. Earlier
        // records are not merged, so the list must hold the complete group.
        if(listData == null){
            return;
        }

        String markday = CacheInfoMgr.getCurDateDay() + "";

        StringBuilder fmtSB = new StringBuilder();
        for(int idx = 0; idx < listData.size(); idx++) {
            HashMap<String, String> curcontent = listData.get(idx);
            String curwordname = curcontent.get("wordname");
            String curworddesc = curcontent.get("worddesc");
            String curbookid = curcontent.get("bookid");
            String curteststate = curcontent.get("teststate");

            //format
            fmtSB.append("wordname").append("=").append(curwordname).append(";");
            fmtSB.append("worddesc").append("=").append(curworddesc).append(";");
            fmtSB.append("bookid").append("=").append(curbookid).append(";");
            fmtSB.append("teststate").append("=").append(curteststate).append(";");
            fmtSB.append("markday").append("=").append(markday).append(";");
            fmtSB.append(DATA_FLIT_KEY);
        }

        String storyFullFile = CacheInfoMgr.getStoryWordPathFile(this,
                getResources().getString(R.string.reviewword_file));
        File fileSave = new File(storyFullFile);
        try{
            // Missing parent folders are created before the file, so the first save also works on
            // a fresh install.
            if(!fileSave.exists()){
                if(!fileSave.getParentFile().exists()){
                    fileSave.getParentFile().mkdirs();
                }

                fileSave.createNewFile();
            }

            FileWriter fw=new FileWriter(fileSave);
            try {
                fw.write(fmtSB.toString());
                fw.flush();
            } finally {
                fw.close();
            }
        } catch(IOException ex){
            ex.printStackTrace();
        }
    }

    /**
     * Awards 10 points and shows the next word while one remains; on the last word it awards 10
     * points per word in the group, for example 50 for five words, and ends the group.
     */
    private void nextWordTest(){
        if(mi_curWordPos < 0){
            return;
        }

        if(mi_curWordPos < (msgListData.size() - 1)){
            int score=10;
            UserInfoUtil.addUserScoreofLocal(ReviewTestActivity.this,score,"    奖励积分 "+score+"    ");
            mi_curWordPos++;
            HashMap<String, String> content = msgListData.get(mi_curWordPos);
            if(content != null) {
                String wordname = content.get("wordname");

                procCurWordTest();
            }
        } else {
            int score=10*msgListData.size();
            UserInfoUtil.addUserScoreofLocal(ReviewTestActivity.this,score,"    奖励积分 "+score+"    ");
            procEndGroup();
        }
    }

    /**
     * The review date is saved before the end screen opens; finish() then closes this quiz, so
     * going back from the end screen does not return here.
     */
    private void procEndGroup(){
        UserInfoUtil.saveReviewDateDay(this);

        showLearnEnd();
        finish();
    }

    /**
     * Passes the test type on so the end screen knows which kind of review was run.
     */
    private void showLearnEnd(){
        Intent intent = new Intent(this, ReviewTestEndActivity.class);
        intent.putExtra("testtype", mi_curTestType);
        startActivity(intent);
    }

    /**
     * Builds the tip-sound pool off the main thread, using the builder from Lollipop on and the
     * older constructor below it. The whole setup holds the activity monitor, so a tip played
     * meanwhile waits for it. An exception drops both the map and the pool, which turns
     * playTipVoice into a no-op.
     */
    private void init_SoundPool(){
        new Thread(){
            @Override
            public void run() {
                synchronized (ReviewTestActivity.this) {
                if(mb_destroyed) {
                    return;
                }
                try{
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        AudioAttributes attributes = new AudioAttributes.Builder()
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .build();
                        ms_soundpool = new SoundPool.Builder()
                                .setMaxStreams(2)
                                .setAudioAttributes(attributes)
                                .build();
                    }
                    else{
                        ms_soundpool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
                    }
                    AssetFileDescriptor afd = getAssets().openFd("right.mp3");
                    // The code treats a returned id of 0 as a failed load and leaves that tip out
                    // of the map, so it never plays.
                    int right = ms_soundpool.load(afd, 1);
                    afd.close();
                    if (right== 0) {
                        Log.i("soundpool load fail - ", "right.mp3");
                    }
                    else {
                        map_soundid.put("right", right);
                    }

                    afd = getAssets().openFd("wrong.mp3");
                    int wrong = ms_soundpool.load(afd, 1);
                    afd.close();
                    if (wrong== 0) {
                        Log.i("soundpool load fail - ", "wrong.mp3");
                    }
                    else {
                        map_soundid.put("wrong", wrong);
                    }

                }catch (Exception e){
                    e.printStackTrace();

                    map_soundid.clear();
                    map_soundid = null;
                    ms_soundpool = null;
                }
                }
            }
        }.start();
    }

    /**
     * Synchronized on the activity, like init_SoundPool and onDestroy, so it never plays on a pool
     * being built or released. Unknown names and a missing pool are skipped without error.
     */
    private synchronized void playTipVoice(String tipname){
        if(tipname != null && tipname.length() > 0) {
            if(map_soundid != null && ms_soundpool != null){
                Integer INTsoundid = map_soundid.get(tipname);
                if(INTsoundid != null){
                    ms_soundpool.play(INTsoundid, 0.8f, 0.8f, 1, 0, 1.0f);
                }
            }
        }
    }

    /**
     * Normalizes the typographic apostrophe to a plain one for file and URL lookup, then prefers
     * the local voice file and falls back to the URL from getWordVoiceURL. Blank words are
     * ignored.
     */
    private void playVoice(final String wordname, final int voicetype){
        if(wordname != null && wordname.trim().length() > 0) {
            String findKey = wordname.replace("’","'");
            String fileName = findKey + ".mp3";
            String voicePathFile = CacheInfoMgr.getWordVoicePath(this, findKey, voicetype,
                    CacheInfoMgr.Instance().getSystemDBPath(this, fileName));
            File fVoice = new File(voicePathFile);
            if(fVoice.exists()){
                playVoiceSource(voicePathFile);
            } else {
                final String strSource = CacheInfoMgr.getWordVoiceURL(this, findKey, voicetype);
                playVoiceSource(strSource);
            }
        }
    }

    /**
     * prepare() blocks, possibly on a network source, so it runs on a new thread. Holding
     * mplayerLock serializes taps, so a later request resets the player only after the earlier one
     * has finished preparing. Failures are printed and leave mb_prepared false.
     */
    private void playVoiceSource(final String strSource){
        if(strSource != null && strSource.length() > 0) {
            mb_prepared = false;
            new Thread() {
                @Override
                public void run() {
                    try{
                        synchronized (mplayerLock) {
                        if(mplayer != null) {
                            mplayer.reset();
                            mplayer.setDataSource(strSource);
                            mplayer.prepare();
                            mb_prepared = true;
                            mplayer.start();
                        }
                        }
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                }
            }.start();
        }
    }

    private void initMediaPlayer(){
        mplayer = new MediaPlayer();
    }

    /**
     * Takes the same lock as playVoiceSource, so it waits for a prepare in progress; once mplayer
     * is null, later playback threads do nothing.
     */
    private void releaseMediaPlayer(){
        synchronized (mplayerLock) {
        if(mplayer != null){
            mplayer.stop();

            mplayer.release();
            mplayer = null;
        }
        }
    }
}
