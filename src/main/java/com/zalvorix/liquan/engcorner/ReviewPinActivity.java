/*
 * Runs a spelling review of a saved list of words. The activity shows each word's description and
 * one blank per letter, and the user fills the blanks from a 26-letter on-screen keyboard.
 * onCreate starts a background SoundPool loader and creates the MediaPlayer, wires the views, then
 * parses the review file into msgListData. It starts at position 0, plays the word's pronunciation
 * and lays out its blanks. Each letter tap fills the first blank and re-checks the answer; a
 * correct one raises the word's state in the database, logs the test, plays a tone and moves on
 * 500 ms later. After the last word it records the review date and opens the end screen.
 */
package com.zalvorix.liquan.engcorner;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvorix.liquan.engcorner.Fragments.ReviewFragment;
import com.zalvorix.liquan.engcorner.UserInfoUtil.UserInfoUtil;
import com.zalvorix.liquan.engcorner.sqlite.MyOpenHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * One onClick handler serves the back, case-toggle, delete, voice and all 26 letter buttons.
 */
public class ReviewPinActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Separator between word records in the review file, matched after all non-blank lines have
     * been joined with no newline between them.
     */
    static final String DATA_FLIT_KEY = "<br>";

    /**
     * Entry i here and entry i of minNormalChars are the same letter in two cases; both arrays
     * must stay at 26 entries, because refreshBtnCharTxt and isNormalChar loop a fixed 26 times.
     */
    private static final String [] maxNormalChars = {"A", "B", "C", "D", "E", "F", "G", "H"
            , "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R"
            , "S", "T", "U", "V", "W", "X", "Y", "Z"};

    private static final String [] minNormalChars = {"a", "b", "c", "d", "e", "f", "g", "h"
            , "i", "j", "k", "l", "m", "n", "o", "p", "q", "r"
            , "s", "t", "u", "v", "w", "x", "y", "z"};

    /**
     * Button i shows letter i of the two letter arrays; procBtnCharClick maps a clicked id back to
     * this index.
     */
    private static final int [] btnCharIds = {R.id.btn_char1, R.id.btn_char2
            , R.id.btn_char3, R.id.btn_char4, R.id.btn_char5,  R.id.btn_char6, R.id.btn_char7, R.id.btn_char8
            , R.id.btn_char9, R.id.btn_char10, R.id.btn_char11, R.id.btn_char12, R.id.btn_char13
            , R.id.btn_char14, R.id.btn_char15, R.id.btn_char16, R.id.btn_char17, R.id.btn_char18
            , R.id.btn_char19, R.id.btn_char20, R.id.btn_char21, R.id.btn_char22, R.id.btn_char23
            , R.id.btn_char24, R.id.btn_char25, R.id.btn_char26};

    private ImageButton ibtn_back, ibtn_charchg, ibtn_delete, ibtn_playvoice, iv_duicuo;

    private LinearLayout lay_write;

    private Button btn_result;

    /**
     * One map per word with the keys wordname, worddesc, bookid and teststate, in file order.
     */
    private ArrayList<HashMap<String, String>> msgListData;

    /**
     * Index of the word under test; it is reset by procTestPosition and advanced by nextWordTest.
     */
    private int mi_curWordPos;
    private String mstr_curwordname;
    private String mstr_curworddesc;
    /**
     * Stored test state of the current word, combined with the new result in checkResult.
     */
    private String mstr_curallstate;


    /**
     * One cell per character of the trimmed word, in order; each holds the blank text, a typed
     * letter, or a non-letter shown as is.
     */
    private ArrayList<TextView> arrTvChar;
    private ArrayList<Button> arrBtnChar;

    private TextView tv_worddesc;

    /**
     * True means the keyboard shows uppercase. The answer is compared exactly, so letters must be
     * typed in the word's own case.
     */
    private boolean mb_isMaxChar;

    /**
     * Maps "right" and "wrong" to SoundPool sample ids; it is filled on the loader thread and only
     * holds samples that loaded.
     */
    private Map<String, Integer> map_soundid;
    private SoundPool ms_soundpool;

    private MediaPlayer mplayer;
    /**
     * Serializes every use of mplayer between the playback threads and releaseMediaPlayer.
     */
    private final Object mplayerLock = new Object();

    /**
     * Set while a correct answer's 500 ms delay is pending, so the same answer is not scored and
     * logged twice.
     */
    private boolean mb_waitnext;
    /**
     * Read under the activity's monitor by the SoundPool loader thread, so a pool finished after
     * destruction is released rather than kept.
     */
    private boolean mb_destroyed;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pinword);
        mb_isMaxChar = false;

        msgListData = new ArrayList<>();

        ms_soundpool = null;
        map_soundid = new HashMap<>();

        // The player must exist before load_Content, because procCurWordTest only plays the
        // pronunciation when mplayer is non-null.
        init_SoundPool();
        initMediaPlayer();

        initUI();

        load_Content();

        // The result code is set up front, so the caller receives it however the activity ends.
        setResult(ReviewFragment.REVIEW_FIN_CODE);
    }

    private void load_Content() {

        if (msgListData == null) {
            return;
        }

        // Order matters: the list must be parsed before a position can be chosen and the word
        // shown.
        loadTestGroup();
        procTestPosition("");
        procCurWordTest();
    }

    private void procTestPosition(String strEnName) {

        if (msgListData == null) {
            return;
        }

        // With a name, the first matching entry is selected and mi_curWordPos stays unchanged if
        // none matches; with a null or empty name the test starts at 0.
        if (strEnName != null && strEnName.length() > 0) {

            for (int i = 0; i < msgListData.size(); ++i) {
                HashMap<String, String> wordmap = msgListData.get(i);

                if (wordmap != null && wordmap.get("wordname").equals(strEnName)) {
                    mi_curWordPos = i;
                    break;
                }
            }
        } else {
            mi_curWordPos = 0;
        }
    }

    private void procCurWordTest() {

        if (msgListData == null) {
            return;
        }

        // An out-of-range position keeps the previous word's fields; with an empty list they stay
        // null and showTestUI returns without drawing.
        if (mi_curWordPos >= 0 && mi_curWordPos < msgListData.size()) {
            //加载当前单词
            HashMap<String, String> wordmap = msgListData.get(mi_curWordPos);
            if (wordmap != null) {
                mstr_curwordname = wordmap.get("wordname");
                mstr_curworddesc = wordmap.get("worddesc");

                mstr_curallstate = wordmap.get("teststate");

                if (mplayer != null) {
                    int nvoicetype = CacheInfoMgr.getVoiceType(ReviewPinActivity.this);
                    playVoice(mstr_curwordname, nvoicetype, "0");
                }
            }
        }

        showTestUI();
    }

    private void loadTestGroup() {
        if (msgListData == null) {
            return;
        }

        // If the file does not exist the list stays as it is, which is empty at creation, and no
        // word is shown.
        String strgroupfile = CacheInfoMgr.getStoryWordPathFile(ReviewPinActivity.this, getResources().getString(R.string.reviewword_file));

        File file = new File(strgroupfile);
        if (!file.exists()) {
            return;
        }

        StringBuilder  builder = new StringBuilder();

        InputStream inputStream = null;
        BufferedReader reader = null;
        try {

            inputStream = new FileInputStream(file);
            reader = new BufferedReader(new InputStreamReader(inputStream));
            String tempString ;
            while ((tempString = reader.readLine()) != null) {

                // Blank lines are dropped and the others are joined with nothing between them, so
                // records depend only on the "<br>" separator.
                if (tempString.trim().length() > 0) {
                    builder.append(tempString);
                }
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        } finally {

            try {
                if (reader != null) reader.close();
                if (inputStream != null) inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        String strdata = builder.toString();
        if (strdata == null) {
            return;
        }

        if (strdata.length() > 0) {
            // The list is only cleared when the file had content.
            msgListData.clear();
            int ncurpos = strdata.indexOf(DATA_FLIT_KEY);
            // Example: data "A<br>B<br>C" gives records "A" and "B"; the loop ends when "C" has no
            // separator after it, so a trailing record without "<br>" is dropped.
            while (ncurpos >= 0 && strdata.length() > 0) {
                //添加到记忆表
                String strdesc = strdata.substring(0, ncurpos);
                strdata = strdata.substring(ncurpos + DATA_FLIT_KEY.length());

                String wordname = CacheInfoMgr.getValueByKey(strdesc, "wordname");
                String worddesc = CacheInfoMgr.getValueByKey(strdesc, "worddesc");
                String bookid = CacheInfoMgr.getValueByKey(strdesc, "bookid");
                String teststate = CacheInfoMgr.getValueByKey(strdesc, "teststate");

                // A record without a test state counts as state "1".
                if (teststate == null || teststate.length() <= 0) {
                    teststate = "1";
                }

                HashMap<String, String> wordmap = new HashMap<>();
                wordmap.put("wordname", wordname);
                wordmap.put("worddesc", worddesc);
                wordmap.put("bookid", bookid);
                wordmap.put("teststate", teststate);

                msgListData.add(wordmap);

                ncurpos = strdata.indexOf(DATA_FLIT_KEY);
            }
        }
    }

    private void initUI() {

        lay_write = (LinearLayout) findViewById(R.id.lay_write);
        btn_result = (Button) findViewById(R.id.btn_result);
        iv_duicuo = (ImageButton) findViewById(R.id.iv_duicuo);
        ibtn_delete = (ImageButton) findViewById(R.id.ibtn_delete);
        ibtn_charchg = (ImageButton) findViewById(R.id.ibtn_charchg);
        ibtn_back = (ImageButton) findViewById(R.id.ibtn_back);

        tv_worddesc = (TextView) findViewById(R.id.tv_worddesc);

        ibtn_playvoice = (ImageButton) findViewById(R.id.ibtn_playvoice);

        arrTvChar = new ArrayList<>();

        ibtn_back.setOnClickListener(this);
        ibtn_charchg.setOnClickListener(this);
        ibtn_delete.setOnClickListener(this);
        ibtn_playvoice.setOnClickListener(this);

        arrBtnChar = new ArrayList<>();

        // If any lookup or cast throws, the exception is caught and the remaining buttons are not
        // added.
        try {

            for (int i = 0; i < btnCharIds.length; ++i) {

                Button btnChar = (Button) findViewById(btnCharIds[i]);
                btnChar.setOnClickListener(this);

                arrBtnChar.add(btnChar);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Applies the initial lowercase labels and the matching toggle icon.
        refreshBtnCharTxt();

    }

    private void showTestUI() {

        if (arrTvChar == null) {
            return;
        }

        if (mstr_curwordname == null) {
            return;
        }

        String strname = mstr_curwordname.trim();
        if (strname.length() <= 0) {
            return;
        }

        // Removes the previous word's cells before building new ones.
        arrTvChar.clear();
        lay_write.removeAllViews();

        tv_worddesc.setText(mstr_curworddesc);

        String strblank = getResources().getString(R.string.blank_txt);

        for (int i = 0; i < strname.length(); ++i) {
            TextView tvchar = new TextView(this);

            lay_write.addView(tvchar);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tvchar.getLayoutParams();
            params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            // The margins are in pixels, while the text size below is in sp.
            params.setMargins(4, 4, 4, 4);
            tvchar.setLayoutParams(params);
            tvchar.setTextColor(Color.BLACK);
            tvchar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

            String strchar = strname.substring(i, i + 1);
            // Only ASCII letters become blanks. For "it's" the cells are blank, blank, "'", blank,
            // and the apostrophe can never be typed or deleted.
            if (isNormalChar(strchar)) {
                tvchar.setText(strblank);
            } else {
                tvchar.setText(strchar);
            }

            arrTvChar.add(tvchar);
        }
    }

    //刷新大小写按钮
    private void refreshBtnCharTxt() {

        try {

            // Assumes all 26 buttons were found in initUI; a shorter list throws here and is
            // caught, leaving the labels partly set.
            for (int i = 0; i < 26; ++i) {

                if (mb_isMaxChar) {
                    arrBtnChar.get(i).setText(maxNormalChars[i]);
                } else {
                    arrBtnChar.get(i).setText(minNormalChars[i]);
                }
            }

            if (mb_isMaxChar) {
                ibtn_charchg.setImageResource(R.drawable.capyes);
            } else {
                ibtn_charchg.setImageResource(R.drawable.capno);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //检测是否是正常的按钮字符
    private boolean isNormalChar(String strchar) {
        // True only for a one-character string that is an ASCII letter in either case; any other
        // string gives false.
        boolean bresult = false;
        for (int i = 0; i < 26; ++i) {

            if (minNormalChars[i].equals(strchar) || maxNormalChars[i].equals(strchar)) {
                bresult = true;
                break;
            }
        }

        return bresult;
    }

    @Override
    protected void onDestroy() {
        // Uses the same monitor as the SoundPool loader thread, so the pool is released either
        // here or by that thread once it sees mb_destroyed.
        synchronized (this) {
            mb_destroyed = true;
            if (ms_soundpool != null) {
                ms_soundpool.release();
                ms_soundpool = null;
            }
        }

        // Runs under mplayerLock and waits for a playback thread that is still preparing.
        releaseMediaPlayer();

        super.onDestroy();
    }

    //------------------------------------------------------------
    //Msg
    //------------------------------------------------------------

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ibtn_back:
                finish();
                break;
            case R.id.ibtn_charchg:

                mb_isMaxChar = !mb_isMaxChar;
                refreshBtnCharTxt();
                break;
            case R.id.ibtn_delete:

                //删除单个字符
                procDeleteChar();

                break;
            case R.id.ibtn_playvoice:
                if (mplayer != null) {
                    int nvoicetype = CacheInfoMgr.getVoiceType(ReviewPinActivity.this);
                    playVoice(mstr_curwordname, nvoicetype, "0");
                }
                break;
            // Any other id is treated as a letter button; procBtnCharClick ignores ids not in
            // btnCharIds.
            default:

                //按钮选择
                procBtnCharClick(view.getId());
                break;
        }
    }

    private void procDeleteChar() {

        String strblank = getResources().getString(R.string.blank_txt);

        try {

            // Clears the last cell that holds a letter, skipping fixed non-letter cells. Typing
            // fills the first blank and this clears the last letter, so typed letters always form
            // a prefix of the letter cells.
            for (int i = arrTvChar.size() - 1; i >= 0; --i) {

                String strchar = arrTvChar.get(i).getText().toString();
                if (isNormalChar(strchar)) {

                    arrTvChar.get(i).setText(strblank);
                    break;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void procBtnCharClick(int nbtnid) {

        for (int i = 0; i < btnCharIds.length; ++i) {

            if (btnCharIds[i] == nbtnid) {

                try {
                    // Uses the button's current label, so the typed case follows mb_isMaxChar.
                    String strpinchar = arrBtnChar.get(i).getText().toString();
                    procPinWord(strpinchar);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            }
        }
    }

    private void procPinWord(String strpinchar) {

        String strblank = getResources().getString(R.string.blank_txt);

        try {

            // Fills the first blank from the left; once no blank is left the tap changes nothing
            // and checkResult is not called.
            for (int i = 0; i < arrTvChar.size(); ++i) {

                String strtxt = arrTvChar.get(i).getText().toString();

                if (strtxt.equals(strblank)) {

                    arrTvChar.get(i).setText(strpinchar);

                    checkResult();
                    break;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //检测答案是否正确
    private void checkResult() {

        String strblank = getResources().getString(R.string.blank_txt);

        StringBuilder builder = new StringBuilder();

        try {

            // Joins the cells up to the first blank, fixed non-letter cells included. For "it's"
            // with i, t and s typed this yields "it's".
            for (int i = 0; i < arrTvChar.size(); ++i) {

                String strtxt = arrTvChar.get(i).getText().toString();

                if (!strtxt.equals(strblank)) {

                    builder.append(arrTvChar.get(i).getText());
                } else {
                    break;
                }
            }

            String stranswer = builder.toString();

            // An exact, case-sensitive comparison; a partial or wrong answer clears the result
            // display.
            if (stranswer.equals(mstr_curwordname)) {
                // A repeated match during the 500 ms wait returns here without scoring the word
                // again.
                if (mb_waitnext) {
                    return;
                }
                mb_waitnext = true;

                btn_result.setText(mstr_curwordname);

                iv_duicuo.setVisibility(View.VISIBLE);

                playTipVoice("right");

                String strbookid = CacheInfoMgr.getCurLearnBookid(ReviewPinActivity.this);
                if (mstr_curwordname != null && mstr_curwordname.length() > 0) {
                    //修改单词状态（15）
                    updateWordState(mstr_curwordname, strbookid, 1);

                    //计算测试状态  全部正确
                    String today = CacheInfoMgr.getCurDateDay() + "";
                    // Combines the stored state with a result of "1"; the same value is logged
                    // under today's day and the current book id.
                    String teststate = CacheInfoMgr.composeTestState(mstr_curallstate, "1", 3);

                    //记录测试结果
                    CacheInfoMgr.Instance().tryAddReviewTestLog(ReviewPinActivity.this, today, strbookid, mstr_curwordname, teststate);
                }

                // checkResult runs from onClick on the main thread, so this Handler runs the
                // advance on the main thread 500 ms later, after the result has been shown.
                android.os.Handler handler = new android.os.Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        btn_result.setText("");

                        iv_duicuo.setVisibility(View.INVISIBLE);

                        mb_waitnext = false;

                        //下一个测试单词
                        nextWordTest();

                    }
                }, 500);

            } else {
                btn_result.setText("");
                iv_duicuo.setVisibility(View.INVISIBLE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //更新单词状态
    private void updateWordState(String strword, String strbookid, int nflag) {

        // Skips the update when either key is null or empty; the book id comes from the cache and
        // may be missing.
        if (strword == null || strword.length() <= 0) {
            return;
        }

        if (strbookid == null || strbookid.length() <= 0) {
            return;
        }

        //1:答对
        //其他：答错
        MyOpenHelper helper = null;
        try {
            helper = new MyOpenHelper(ReviewPinActivity.this);
            SQLiteDatabase db = helper.getReadableDatabase();
            if (db != null) {

                StringBuilder sqlbuilder = new StringBuilder();

                // Flag 1 adds 15 to wordstate; any other flag sets it to 50. Book id and word are
                // bound as SQL parameters.
                if (nflag == 1) {

                    sqlbuilder.append("update WordTable set wordstate = wordstate + ")
                            .append(15)
                            .append(" where bookid = ? ")
                            .append(" and wordname = ? ;");

                } else {
                    sqlbuilder.append("update WordTable set wordstate = ")
                            .append(50)
                            .append(" where bookid = ? ")
                            .append(" and wordname = ? ;");

                }

                db.execSQL(sqlbuilder.toString(), new Object[]{strbookid, strword});
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (helper != null) {
                // The helper is closed in the finally block even if the update throws.
                helper.close();
            }
        }
    }

    private void nextWordTest() {

        if (mi_curWordPos < 0) {
            return;
        }

        // Example: with 3 words, positions 0 and 1 advance to the next word, and a correct answer
        // at position 2 ends the group.
        if (mi_curWordPos < msgListData.size() - 1) {
            mi_curWordPos+=1;

            procCurWordTest();
        } else {
            procEndGroup();
        }
    }

    private void procEndGroup() {

        //更新复习时间标志
        UserInfoUtil.saveReviewDateDay(ReviewPinActivity.this);

        // The end screen is started before finish, so it replaces this activity in the back stack.
        showLearnEnd();
        finish();
    }

    //显示当前单词组记忆结束界面
    private void showLearnEnd() {

        Intent intent = new Intent(ReviewPinActivity.this, ReviewTestEndActivity.class);
        intent.putExtra("testtype", 3);
        startActivity(intent);
    }

    private void init_SoundPool() {
        new Thread() {
            @Override
            public void run() {
                try {
                    // From API 21 the builder is used with media audio attributes, below it the
                    // legacy constructor; both allow 2 streams at once.
                    if (Build.VERSION.SDK_INT >= 21) {

                        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .setUsage(AudioAttributes.USAGE_MEDIA).build();

                        ms_soundpool = new SoundPool.Builder().setMaxStreams(2)
                                .setAudioAttributes(audioAttributes).build();

                    } else {
                        //最大并发的声音数目，当前设置最大可以有2个声音同时响起
                        ms_soundpool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
                    }

                    // The pool is built outside the lock, so this check catches an onDestroy that
                    // ran while it was being built.
                    synchronized (ReviewPinActivity.this) {
                        if (mb_destroyed) {
                            if (ms_soundpool != null) {
                                ms_soundpool.release();
                                ms_soundpool = null;
                            }
                            return;
                        }
                    }

                    //获取assets的资源管理器
                    AssetManager manager = getAssets();

                    AssetFileDescriptor afd = manager.openFd("right.mp3");
                    // load returns 0 on failure; only nonzero ids are stored, so playTipVoice
                    // silently skips a sample that failed.
                    int rightvoiceid = ms_soundpool.load(afd, 1);
                    afd.close();
                    if (rightvoiceid != 0) {
                        map_soundid.put("right", rightvoiceid);
                    } else {
                        Log.i("soundpool load fail - ", "right.mp3");
                    }

                    afd = manager.openFd("wrong.mp3");
                    int wrongvoiceid = ms_soundpool.load(afd, 1);
                    afd.close();
                    if (wrongvoiceid != 0) {
                        map_soundid.put("wrong", wrongvoiceid);
                    } else {
                        Log.i("soundpool load fail - ", "wrong.mp3");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // After any failure the map and pool are set to null, and playTipVoice then
                    // returns early on every call.
                    map_soundid.clear();
                    map_soundid = null;
                    ms_soundpool = null;
                }
            }
        }.start();
    }

    private void playTipVoice(String strvoiceid) {
        if (strvoiceid == null || strvoiceid.length() <= 0) {
            return;
        }

        if (map_soundid == null || ms_soundpool == null) {
            return;
        }

        //播放
        Integer id = map_soundid.get(strvoiceid);
        if (id != null) {
            // Plays at 0.8 volume on both channels, priority 1, no loop, normal rate.
            ms_soundpool.play(id, 0.8f, 0.8f,
                    1, 0, 1.0f);
        }
    }

    //播放word的声音文件
    private void playVoice(String strword, int nvoicetype, String strsource) {
        if (strword == null || strword.trim().length() <= 0) {
            return;
        }

        // Source "1" plays from the online URL; any other numeric value prefers a local file.
        // Callers here always pass "0".
        if (strsource == null) {
            strsource = "0";
        }

        if (!CacheInfoMgr.isNumeric(strsource)) {
            return;
        }

        if (strsource.equals("1")) {
            //百度
            String strurl = CacheInfoMgr.getWordVoiceBaiduURL(ReviewPinActivity.this, strword, CacheInfoMgr.parse2Int(strsource));
            playVoiceSource(strurl);
        } else {
            // Maps the typographic right quote to a plain apostrophe, so both spellings of a word
            // resolve to the same file name.
            strword = strword.replace("\u2019", "'");

            String strVoicePath = CacheInfoMgr.getWordVoicePath(ReviewPinActivity.this, strword, nvoicetype, CacheInfoMgr.Instance().getSystemDBPath(ReviewPinActivity.this, strword + ".mp3"));

            File voicefile = new File(strVoicePath);
            // A local file is preferred; without one the word's URL is streamed instead.
            if (voicefile.exists()) {
                playVoiceSource(strVoicePath);
            } else {

                String strurl = CacheInfoMgr.getWordVoiceURL(ReviewPinActivity.this, strword, nvoicetype);

                playVoiceSource(strurl);
            }
        }

    }

    private void playVoiceSource(final String strSource) {
        if (strSource == null || strSource.length() <= 0) {
            return;
        }

        // prepare() blocks until the source is ready, which can mean a network fetch, so it runs
        // off the main thread. The lock lets one thread use the player at a time, and reset drops
        // any earlier playback.
        new Thread() {
            @Override
            public void run() {
                try {

                    synchronized (mplayerLock) {
                    // Once releaseMediaPlayer has set mplayer to null, pending threads do nothing.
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
    }

    private void releaseMediaPlayer() {
        // Taking the lock first means no playback thread is inside reset or prepare when the
        // player is stopped and released.
        synchronized (mplayerLock) {
            if (mplayer != null) {
                mplayer.stop();
                mplayer.release();
                mplayer = null;
            }
        }
    }
}
