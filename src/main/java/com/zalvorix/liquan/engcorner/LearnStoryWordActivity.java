/*
 * Runs a screen that steps through a story's word list one word at a time. The list is read from a
 * per-story text file into string maps, and each word is shown with its phonetic text, an optional
 * picture, a definition that starts hidden, and example sentences. Examples come from the local
 * ExWordTable or, when missing, from a download whose reply returns through a handler. The rating
 * buttons update the word's mastery percent, rewrite the whole file and move on. After the last
 * word, the story learn state is set and an end screen opens. Audio plays on worker threads
 * through one shared MediaPlayer, guarded by a lock and a sequence number, and the end of a word's
 * audio chains into its example audio.
 */
package com.zalvorix.liquan.engcorner;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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
import com.zalvorix.liquan.engcorner.sqlite.MyOpenHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Every clickable view registers this activity as its listener, so onClick dispatches on the view
 * id.
 */
public class LearnStoryWordActivity extends AppCompatActivity implements View.OnClickListener{


    private ImageButton ibtn_back;
    private ImageButton ibtn_playvoice;
    private TextView tv_tiptitle;
    private TextView tv_wordstate;
    private Button btn_wordname;
    private TextView tv_voice;
    private ImageView iv_wordpic;
    private TextView tv_worddesc;
    private Button btn_easy;
    private Button btn_known;
    private Button btn_unknown;
    private ImageButton ibtn_easy;
    private ImageButton ibtn_known;
    private ImageButton ibtn_unknown;

    private ImageButton ibtn_caretag;

    private ImageButton ibtn_playexvoice;
    private TextView tv_engexample;
    private TextView tv_chexample;
    private TextView tv_others;

    private Button btn_readarticle;
    private Button btn_senderror;

    /**
     * LnStoryActHandler reads this flag before touching the UI and drops the message while it is
     * false.
     */
    private boolean mb_isActivityRun;

    //消息
    private Handler mh_ProcessHandler;
    /**
     * These two ids tag the result of the example-sentence download; DownLoad_Link_String posts
     * them and LnStoryActHandler switches on them.
     */
    private static final int MSG_LOADWORDS_OK = 12904;
    private static final int MSG_LOADWORDS_NOK = 12905;

    /**
     * Holds one map per word with string values under wordname, worddesc, bookid, engvoice,
     * amvoice, havepic, wordstate, remark, teststate and voicesrc; wordstate is a mastery percent
     * kept as text.
     */
    private ArrayList<java.util.HashMap<String, String>> msgListData;
    /**
     * Shared between the UI thread and the worker threads; every reset, prepare, start and release
     * of it happens inside mPlayerLock.
     */
    private MediaPlayer mplayer;
    private boolean mb_prepared;
    private final Object mPlayerLock = new Object();
    /**
     * Each play request takes the next number, and a worker plays only if its number is still the
     * latest, so a burst of requests ends with just the newest one playing. It is volatile so the
     * worker threads see increments made on the UI thread.
     */
    private volatile int mi_playSeq;

    /**
     * Index into msgListData of the word on screen; each handler bounds-checks it before use.
     */
    private int mi_curWordPos;
    /**
     * Set before each play; the completion listener reads it to decide whether to chain the
     * example audio.
     */
    private int mi_playSrcType;
    static final int PLAY_SRCTYPE_WORD = 0;
    static final int PLAY_SRCTYPE_EXAMPLE = 1;
    /**
     * Record separator in the saved word file: each record is key=value; pairs ended by this tag.
     */
    static final String DATA_FLIT_KEY = "<br>";

    /**
     * The story key names the word file (key + ".txt") and is passed on to the end screen along
     * with the story info.
     */
    private String mstr_storykeytitle = "";
    private String mstr_storytitle = "";

    @Override
    //Activity创建事件响应
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_learn);

        mi_curWordPos = 0;
        mb_prepared = false;
        mh_ProcessHandler = new LnStoryActHandler(this);
        mb_isActivityRun = true;

        // The player and its completion listener must exist before showCurWord, which starts
        // playback through load_Content.
        initMediaPlayer();

        // initUI must run before load_Content, because it creates msgListData; with the list null,
        // load_Content does nothing.
        initUI();

        Intent intentIn = getIntent();
        if (intentIn != null) {
            // Without the "wordlist" bundle nothing is loaded and the screen stays empty.
            Bundle bundle = intentIn.getBundleExtra("wordlist");
            if (bundle != null) {
                mstr_storykeytitle = bundle.getString("bookid");
                mstr_storytitle = bundle.getString("storyinfo");

                // Marks the story as in progress; procEndGroup later replaces this with 3 or 0.
                CacheInfoMgr.Instance().setStoryLearnState(1);
                load_Content(bundle);
            }
        }
    }


    //加载UI
    private void initUI() {
        ibtn_back = (ImageButton)findViewById(R.id.ibtn_back);
        ibtn_playvoice = (ImageButton)findViewById(R.id.ibtn_playvoice);
        tv_tiptitle = (TextView)findViewById(R.id.tv_tiptitle);
        tv_wordstate = (TextView)findViewById(R.id.tv_wordstate);
        btn_wordname = (Button)findViewById(R.id.btn_wordname);
        tv_voice = (TextView)findViewById(R.id.tv_voice);
        tv_worddesc = (TextView)findViewById(R.id.tv_worddesc);
        btn_easy = (Button)findViewById(R.id.btn_easy);
        // The "known" button is bound to the btn_adddiybook id, and onClick matches that id for
        // the known action.
        btn_known = (Button)findViewById(R.id.btn_adddiybook);
        btn_unknown = (Button)findViewById(R.id.btn_unknown);
        iv_wordpic = (ImageView)findViewById(R.id.iv_wordpic);

        ibtn_easy = (ImageButton)findViewById(R.id.ibtn_easy);
        ibtn_known = (ImageButton)findViewById(R.id.ibtn_known);
        ibtn_unknown = (ImageButton)findViewById(R.id.ibtn_unknown);

        ibtn_caretag = (ImageButton)findViewById(R.id.ibtn_caretag);

        ibtn_playexvoice = (ImageButton)findViewById(R.id.ibtn_playexvoice);
        tv_engexample = (TextView)findViewById(R.id.tv_engexample);
        tv_chexample = (TextView)findViewById(R.id.tv_chexample);
        tv_others = (TextView)findViewById(R.id.tv_others);

        btn_readarticle = (Button)findViewById(R.id.btn_readarticle);
        btn_readarticle.setVisibility(View.INVISIBLE);
        btn_senderror = (Button)findViewById(R.id.btn_senderror);

        //按钮监听事件
        ibtn_back.setOnClickListener(this);
        ibtn_playvoice.setOnClickListener(this);
        btn_wordname.setOnClickListener(this);
        btn_easy.setOnClickListener(this);
        btn_known.setOnClickListener(this);
        btn_unknown.setOnClickListener(this);

        ibtn_easy.setOnClickListener(this);
        ibtn_known.setOnClickListener(this);
        ibtn_unknown.setOnClickListener(this);

        ibtn_caretag.setOnClickListener(this);

        ibtn_playexvoice.setOnClickListener(this);

        btn_senderror.setOnClickListener(this);
        //数据
        msgListData = new ArrayList<java.util.HashMap<String, String>>();
    }

    //加载内容
    private void load_Content(Bundle bundle) {
        // The bundle is only null-checked here; the words themselves come from the local file
        // named by the story key.
        if (msgListData != null && bundle != null) {
            {
                // loadGroupData appends to the list, so a second call would duplicate every word.
                this.loadGroupData(msgListData);
            }
            this.show_Content();
        }
    }

    //保存组数据
    private void saveGroupData(ArrayList<java.util.HashMap<String, String>> list) {
        // Serializes every word into one string, for example
        // "wordname=apple;worddesc=...;wordstate=65;...;voicesrc=0;<br>" per word. A key missing
        // from a map is appended as the text null.
        if (list == null) return;
        if (1 == 1) {
            StringBuilder strBuilder = new StringBuilder();
            for (int i=0;i<list.size();i++) {
                HashMap<String, String> aMap = list.get(i);
                String wordName = aMap.get("wordname");
                String wordDesc = aMap.get("worddesc");
                String bookID = aMap.get("bookid");
                String engVoiceName = aMap.get("engvoice");
                String amVoiceName = aMap.get("amvoice");
                String bHavePic = aMap.get("havepic");
                String wordState = aMap.get("wordstate");
                String wordRemark = aMap.get("remark");
                String testState = aMap.get("teststate");
                strBuilder.append("wordname").append("=");
                strBuilder.append(wordName).append(";");
                strBuilder.append("worddesc").append("=");
                strBuilder.append(wordDesc).append(";");
                strBuilder.append("bookid").append("=");
                strBuilder.append(bookID).append(";");
                strBuilder.append("engvoice").append("=");
                strBuilder.append(engVoiceName).append(";");
                strBuilder.append("amvoice").append("=");
                strBuilder.append(amVoiceName).append(";");
                strBuilder.append("havepic").append("=");
                strBuilder.append(bHavePic).append(";");
                strBuilder.append("wordstate").append("=");
                strBuilder.append(wordState).append(";");
                strBuilder.append("remark").append("=");
                strBuilder.append(wordRemark).append(";");
                strBuilder.append("teststate").append("=");
                strBuilder.append(testState).append(";");
                strBuilder.append("voicesrc").append("=");
                // voicesrc is written as 0 whatever the map holds, matching what loadGroupData
                // sets on reload.
                strBuilder.append("0").append(";");
                strBuilder.append(DATA_FLIT_KEY);
            }
            // The whole list is written on each save, so the file holds the current state of every
            // word.
            this.saveWordListLocal(strBuilder.toString());
        }
    }

    //保存单词列表数据
    private void saveWordListLocal(String strData) {
        // Writes nothing when there is no data or no story key, leaving any earlier file in place.
        if (strData==null ||strData.length()<=0) return;
        if (mstr_storykeytitle==null ||mstr_storykeytitle.length()<=0) return;

        // Uses the same path that loadGroupData reads, so a saved state is picked up the next time
        // this story opens.
        String strFile = CacheInfoMgr.getStoryWordPathFile(this,
                mstr_storykeytitle + ".txt");
        File file = new File(strFile);
        try {
            if (!file.exists()) {
                // The parent folders are created first, because createNewFile fails when the
                // folder is missing.
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                file.createNewFile();
            }
            // FileWriter without the append flag replaces the old content; an IOException is
            // printed and the in-memory list keeps its new state.
            FileWriter filer = new FileWriter(file);
            filer.write(strData);
            filer.flush();
            filer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //加载从这个本地文件中的内容
    private void loadGroupData(ArrayList<java.util.HashMap<String, String>> list) {
        // With no story key or no file, the list stays empty and show_Content then shows the
        // finished dialog.
        if (list == null) return;
        if (mstr_storykeytitle==null ||mstr_storykeytitle.length()<=0) return;

        String strFile = CacheInfoMgr.getStoryWordPathFile(this,
                mstr_storykeytitle + ".txt");
        File file = new File(strFile);
        if (!file.exists()) return;
        //得到文件内容
        if (1 == 1) {
            StringBuilder bulider = new StringBuilder();
            InputStream in = null;
            BufferedReader br = null;
            try {
                in = new FileInputStream(file);
                br = new BufferedReader(new InputStreamReader(in));
                // Lines are joined with no separator and blank lines are skipped, so only the <br>
                // tag marks where a record ends.
                String line = br.readLine();//读取行
                while (line != null) {
                    if (line.trim().length()>0) {
                        bulider.append(line);
                    }
                    line = br.readLine();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    //关闭流
                    if (br != null) br.close();
                    if (in != null) in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            //加工解析内容
            {
                String strData = bulider.toString();
                if (strData!=null && strData.length()>0) {
                    // Each pass cuts the text before the next separator as one record and drops
                    // that record plus the tag. For "a=1;<br>b=2;<br>x" this gives two records,
                    // and the trailing "x" with no tag is ignored.
                    int ipos = strData.indexOf(DATA_FLIT_KEY);
                    while (ipos>=0 && strData.length()>0) {
                        String strFlit = strData.substring(0, ipos);
                        strData = strData.substring(ipos+DATA_FLIT_KEY.length());
                        // 分解内容
                        String wordname = CacheInfoMgr.getValueByKey(strFlit, "wordname");
                        String worddesc = CacheInfoMgr.getValueByKey(strFlit, "worddesc");
                        String bookid = CacheInfoMgr.getValueByKey(strFlit, "bookid");
                        String engvoice = CacheInfoMgr.getValueByKey(strFlit, "engvoice");
                        String amvoice = CacheInfoMgr.getValueByKey(strFlit, "amvoice");
                        String bhavepic = CacheInfoMgr.getValueByKey(strFlit, "havepic");
                        String wordstate = CacheInfoMgr.getValueByKey(strFlit, "wordstate");
                        String wordremark = CacheInfoMgr.getValueByKey(strFlit, "remark");
                        String teststate = CacheInfoMgr.getValueByKey(strFlit, "teststate");
                        // Missing states default to 0 for wordstate and 1 for teststate, so later
                        // trim() and parse calls on wordstate get a value.
                        if (wordstate==null || wordstate.length()<=0) wordstate = "0";
                        if (teststate==null || teststate.length()<=0) teststate = "1";
                        java.util.HashMap<String, String> aMap =
                                new java.util.HashMap<String, String>();
                        aMap.put("wordname", wordname);
                        aMap.put("worddesc", worddesc);
                        aMap.put("bookid", bookid);
                        aMap.put("engvoice", engvoice);
                        aMap.put("amvoice", amvoice);
                        aMap.put("havepic", bhavepic);
                        aMap.put("wordstate", wordstate);
                        aMap.put("remark", wordremark);
                        aMap.put("teststate", teststate);
                        aMap.put("voicesrc", "0");
                        list.add(aMap);
                        ipos = strData.indexOf(DATA_FLIT_KEY);
                    }
                }
            }
        }
    }

    //显示加载的类别与单词内容数据
    private void show_Content() {
        if (msgListData == null) return;
        // An empty list, including a missing file, ends in a dialog saying the word book is
        // finished.
        if (msgListData.size() <= 0) {
            new AlertDialog.Builder(this)
                    .setTitle("温馨提示")
                    .setMessage("当前单词本已经学完")
                    .setNegativeButton("知道了", null)
                    .show();
        } else {
            mi_curWordPos = 0;
            this.showCurWord();
        }
    }

    //显示当前单词
    private void showCurWord() {
        if (msgListData == null || mi_curWordPos < 0
                || mi_curWordPos >= msgListData.size()) return;
        HashMap<String, String> aMap = msgListData.get(mi_curWordPos);
        String wordName = aMap.get("wordname");
        String wordDesc = aMap.get("worddesc");

        //声音
        int ivoicetype = CacheInfoMgr.getVoiceType(this);
        if (ivoicetype == 0) {
            tv_voice.setText(aMap.get("engvoice"));
        } else {
            tv_voice.setText(aMap.get("amvoice"));
        }

        // 显示单词例句信息
        {
            // Example texts are filled or cleared before audio starts, so the completion listener
            // later reads this word's example. While a download is pending, the text is empty and
            // no example audio follows.
            this.tryShowWordExInfo(wordName);
        }

        //播放声音
        {
            this.mb_prepared = false;
            this.playVoice(wordName, ivoicetype);
        }
        //显示单词与释义
        {
            // The download reply is handled through the message queue, so it runs after this
            // method has set the button text that showWordExInfo compares against.
            this.btn_wordname.setText(wordName);
            this.tv_worddesc.setText(wordDesc);
            String wordState = aMap.get("wordstate");
            tv_wordstate.setText("掌握程度："+wordState +"%");

            int iwordstate = 0;
            // Non-numeric state text leaves the tag at 0.
            if (CacheInfoMgr.isNumeric(wordState.trim())) {
                iwordstate = CacheInfoMgr.parse2Int(wordState.trim());
            }
            tv_wordstate.setTag(iwordstate);
        }

        //显示tips
        {
            int isize = mi_curWordPos + 1;
            int icount = msgListData.size();
            // For position 2 in a list of 10 this shows "3/10".
            tv_tiptitle.setText(isize + "/" + icount);
        }

        //显示图片
        if (aMap.get("havepic").trim().equals("1")) {
            this.loadWordPicture(wordName);
            iv_wordpic.setVisibility(View.VISIBLE);
        } else {
            iv_wordpic.setVisibility(View.GONE);
        }

        // Each new word starts with its definition hidden; tapping the word name in
        // procWordNameClick reveals it.
        this.tv_worddesc.setVisibility(View.INVISIBLE);// 初始隐藏释义
        this.tv_chexample.setVisibility(View.INVISIBLE);// 初始隐藏中文例句

        //是否在生词簿里
        if(CacheInfoMgr.Instance().isWordinBook(this, "SYSBOOK_DIY", wordName)){
            ibtn_caretag.setImageResource(R.drawable.select);
        }else{
            ibtn_caretag.setImageResource(R.drawable.unselect);
        }
    }

    //加载图片
    private void loadWordPicture(String strWord) {
        // The same drawable serves as the placeholder while loading and as the image on error.
        String strurl = CacheInfoMgr.getWordPictureURL(this, strWord);
        Glide.with(this)
                .load(strurl)
                .asBitmap()
                .fitCenter()
                .placeholder(R.drawable.picloading)
                .error(R.drawable.picloading)
                .into(iv_wordpic);
    }

    // 尝试显示单词例句等信息
    private void tryShowWordExInfo(String strWord) {
        // An empty word hides the play button and returns before the old example texts are
        // cleared.
        if (strWord == null || strWord.length() <= 0) {
            ibtn_playexvoice.setVisibility(View.INVISIBLE);
            return;
        }
        // Clearing first keeps the previous word's examples off screen while a lookup or download
        // is pending.
        ibtn_playexvoice.setVisibility(View.INVISIBLE);
        tv_chexample.setText("");
        tv_engexample.setText("");
        tv_others.setText("");
        // 尝试加载单词例句数据
        MyOpenHelper dbhelper = new MyOpenHelper(this);
        String sql = "select * from ExWordTable where wordname = ?";
        //加载数据
        try {
            SQLiteDatabase bookDB = dbhelper.getReadableDatabase();
            if (bookDB != null) {
                // The word is passed as a bound argument rather than spliced into the SQL text.
                Cursor cs = bookDB.rawQuery(sql, new String[]{strWord});
                if (cs != null) {
                    // Only the first matching row is used, so duplicate rows for a word make no
                    // difference here.
                    if (cs.moveToFirst()) { //当有数据是显示例句内容
                        String strEngExample = cs.getString(cs.getColumnIndex("engexample"));
                        String strChExample = cs.getString(cs.getColumnIndex("chexample"));
                        String strOthers = cs.getString(cs.getColumnIndex("others"));
                        tv_engexample.setText(Html.fromHtml(strEngExample));// 支持HTML
                        tv_chexample.setText(strChExample);
                        tv_others.setText(CacheInfoMgr.convertWordOthers(strOthers));
                        ibtn_playexvoice.setVisibility(View.VISIBLE);
                    } else {//没有数据就加载下查询
                        // The result arrives later through MSG_LOADWORDS_OK. By then the user may
                        // have moved to another word, and a reply for another word is not shown.
                        this.dnWordExInfo(strWord);
                    }
                    cs.close();
                }
                // The database is closed right after the lookup; showWordExInfo opens its own when
                // it saves a reply.
                bookDB.close();//关闭数据库
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //下载单词例句
    private void dnWordExInfo(String strWord) {
        // The word is URL encoded before it is appended; a space goes as %20, as the app's
        // other word lookups send it.
        String strurl;
        try {
            // The base address comes from the get_wordex_info string resource.
            strurl = getResources().getString(R.string.get_wordex_info)
                    + "?wordname=" + URLEncoder.encode(strWord, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }

        // The reply arrives on the handler as MSG_LOADWORDS_OK with the trimmed body, or as
        // MSG_LOADWORDS_NOK on failure.
        this.DownLoad_Link_String(strurl, MSG_LOADWORDS_OK, MSG_LOADWORDS_NOK);

    }

    /**
     * dataPack uses the same key=value; text as the word file and is read with getValueByKey.
     */
    private void showWordExInfo(String dataPack, boolean bSaveLocal) {
        if (dataPack == null || dataPack.length() <= 0) return;
        String strwordname = CacheInfoMgr.getValueByKey(dataPack, "wordname");
        String strengexample = CacheInfoMgr.getValueByKey(dataPack, "engexample");
        String strchexample = CacheInfoMgr.getValueByKey(dataPack, "chexample");
        String strothers = CacheInfoMgr.getValueByKey(dataPack, "others");
        // 显示
        if (strwordname != null && strwordname.equals(btn_wordname.getText().toString())) {
            tv_engexample.setText(Html.fromHtml(strengexample));// 支持HTML
            tv_chexample.setText(strchexample);
            tv_others.setText(CacheInfoMgr.convertWordOthers(strothers));
            ibtn_playexvoice.setVisibility(View.VISIBLE);
        }
        // 本地保存
        if (bSaveLocal) {
            MyOpenHelper dbhelper = new MyOpenHelper(this);
            try {
                SQLiteDatabase bookDB = dbhelper.getReadableDatabase();
                if (bookDB != null) {
                    ContentValues values = new ContentValues();
                    values.put("wordname", strwordname);
                    values.put("engexample", strengexample);
                    values.put("chexample", strchexample);
                    values.put("others", strothers);
                    bookDB.insert("ExWordTable", null, values);
                    bookDB.close();//关闭数据库
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    //Activity按钮单击事件响应
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Both this button and the back key set LEARN_FIN_CODE as the result before the screen
            // closes.
            case R.id.ibtn_back: {
                this.setResult(CacheInfoMgr.LEARN_FIN_CODE);
                finish();
            }
            break;
            case R.id.ibtn_playvoice:
            {
                if (msgListData == null || mi_curWordPos < 0
                        || mi_curWordPos >= msgListData.size()) return;
                HashMap<String, String> aMap = msgListData.get(mi_curWordPos);
                String wordName = aMap.get("wordname");
                // Replay reads the voice setting again, so a change made elsewhere takes effect.
                this.playVoice(wordName, CacheInfoMgr.getVoiceType(this));
            }
            break;
            case R.id.btn_wordname: {
                this.procWordNameClick();
            }
            break;
            case R.id.ibtn_playexvoice:
                // The example text is taken from the view and passed through getRealEngExample
                // before playback.
                this.tryPlayExampleVoice(btn_wordname.getText().toString(), CacheInfoMgr.getRealEngExample(tv_engexample.getText().toString()));
                break;
            case R.id.btn_senderror:
                this.FeedBackWrongInfo();
                break;
            case R.id.btn_easy://简单，跳过
            case R.id.ibtn_easy:
                // Easy jumps the word straight to 100 before moving on.
                this.setCurWordState(100, 100);
                this.nextWord();
                break;
            case R.id.btn_adddiybook://记住
            case R.id.ibtn_known:
                // Known applies the type 50 rule with a step of 15; setCurWordState traces the
                // numbers.
                this.setCurWordState(50, 15);
                this.nextWord();
                break;
            case R.id.btn_unknown://不会查词，去学习单词
            case R.id.ibtn_unknown:
                // Unknown does not advance; onActivityResult moves on only when LearnWordActivity
                // returns RESULT_FIRST_USER.
                this.toStudyWord();
                break;
            case R.id.ibtn_caretag://生词标记
                this.chgCurWordCareState();
                break;
        }
    }

    //反馈错误信息
    private void FeedBackWrongInfo() {
        if (msgListData == null || mi_curWordPos < 0
                || mi_curWordPos >= msgListData.size()) return;
        HashMap<String, String> aMap = msgListData.get(mi_curWordPos);
        String wordName = aMap.get("wordname");
        String wordDesc = aMap.get("worddesc");

        // The feedback screen receives the current word and its definition.
        Intent intent = new Intent(LearnStoryWordActivity.this, FeedWrongActivity.class);

        intent.putExtra("wordname", wordName);
        intent.putExtra("worddesc", wordDesc);
        startActivity(intent);
    }

    //处理单词单击事件
    private void procWordNameClick() {
        if (msgListData == null || mi_curWordPos < 0
                || mi_curWordPos >= msgListData.size()) return;

        HashMap<String, String> aMap = msgListData.get(mi_curWordPos);
        String bHavePic = aMap.get("havepic").trim();

        // When visible, the definition and picture are both set to GONE. Otherwise the definition
        // shows and the picture follows havepic. The picture is already visible after showCurWord,
        // so the first tap only adds the definition.
        if (this.tv_worddesc.getVisibility() == View.VISIBLE) {
            this.tv_worddesc.setVisibility(View.GONE);
            iv_wordpic.setVisibility(View.GONE);
        } else {
            this.tv_worddesc.setVisibility(View.VISIBLE);
            if (bHavePic.equals("1")) {
                iv_wordpic.setVisibility(View.VISIBLE);
            } else {
                iv_wordpic.setVisibility(View.GONE);
            }
        }
    }

    //学习这个单词
    private void toStudyWord() {
        if (msgListData == null || mi_curWordPos < 0
                || mi_curWordPos >= msgListData.size()) return;

        HashMap<String, String> aMap = msgListData.get(mi_curWordPos);
        String wordName = aMap.get("wordname");
        String wordDesc = aMap.get("worddesc");

        Intent intent = new Intent(LearnStoryWordActivity.this, LearnWordActivity.class);

        intent.putExtra("wordname", wordName);
        intent.putExtra("worddesc", wordDesc);
        startActivityForResult(intent, CacheInfoMgr.LEARN_WORD_CODE);
    }

    //去下一个单词学习
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result leaves the current word on screen.
        if (requestCode==CacheInfoMgr.LEARN_WORD_CODE && resultCode==Activity.RESULT_FIRST_USER) {
            this.nextWord();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //转到下一个单词学习
    private void nextWord() {
        // Past the last word, the group ends instead of advancing.
        if (mi_curWordPos + 1 >= msgListData.size()) {
            this.procEndGroup();
        } else {
            mi_curWordPos++;
            //显示tips
            {
                int isize = mi_curWordPos + 1;
                int icount = msgListData.size();
                tv_tiptitle.setText(isize + "/" + icount);
            }
            this.showCurWord();
        }
    }

    //处理最后一组
    private void procEndGroup() {
        //检查一下还有无剩余单词，据此设置故事学习状态
        String unlearn = "";
        // Looks for the first word whose numeric state is below WORD_VERY_KNOWN. Non-numeric
        // states are skipped, so they count as learned.
        for (int i=0;msgListData!=null && i<msgListData.size(); i++) {
            HashMap<String, String> aMap = msgListData.get(i);
            if (aMap != null) {
                String wordState = aMap.get("wordstate").trim();
                if (CacheInfoMgr.isNumeric(wordState)) {
                    int igStage = CacheInfoMgr.parse2Int(wordState);
                    if (igStage < CacheInfoMgr.WORD_VERY_KNOWN) {
                        unlearn = aMap.get("wordname");
                        break;
                    }
                }
            }
        }
        // Any unlearned word sets the story state to 3; otherwise it is set to 0.
        if (unlearn!=null && unlearn.length()>0) {
            CacheInfoMgr.Instance().setStoryLearnState(3);
        } else {
            CacheInfoMgr.Instance().setStoryLearnState(0);
        }

        // The end screen is started before finish so that it replaces this activity.
        this.showLearnEnd();
        this.finish();
    }

    //显示学习结束
    private void showLearnEnd() {
        Intent intent = new Intent(LearnStoryWordActivity.this,
                LearnStEndActivity.class);
        intent.putExtra("bookid", mstr_storykeytitle);
        intent.putExtra("storyinfo", mstr_storytitle);
        startActivity(intent);
    }

    //改变当前单词的标记状态
    private void chgCurWordCareState() {
        if (msgListData == null || mi_curWordPos < 0
                || mi_curWordPos >= msgListData.size()) return;
        HashMap<String, String> aMap = msgListData.get(mi_curWordPos);
        String strWord = aMap.get("wordname");
        if (strWord == null || strWord.length() <= 0) return;
        //检测单词是否在生词簿里，并处理
        if(CacheInfoMgr.Instance().isWordinBook(this, "SYSBOOK_DIY", strWord)){
            //从diy中删除单词
            CacheInfoMgr.Instance().delWordfromDIYBook(this, "SYSBOOK_DIY", strWord);
            //更新单词本中单词数量
            CacheInfoMgr.Instance().updateWordNumofBook(this, "SYSBOOK_DIY");
            //切换ui为取消
            ibtn_caretag.setImageResource(R.drawable.unselect);
        }else{
            //将单词存入diy中
            CacheInfoMgr.Instance().addWordtoDIYBook(this, "SYSBOOK_DIY", aMap);
            //更新单词本中单词数量
            CacheInfoMgr.Instance().updateWordNumofBook(this, "SYSBOOK_DIY");
            //切换ui为选择
            ibtn_caretag.setImageResource(R.drawable.select);
        }
    }

    //设置当前单词学习的学习状态
    private void setCurWordState(int type, int plus) {
        // Rules for type 50 with a step of 15: below 50 the state becomes 50; from 50 to 99 it
        // adds 15 unless that reaches 100 (50→65, 80→95, 90 stays 90); 100 or above becomes 100.
        // Type 100 sets 100.
        if (msgListData == null || mi_curWordPos < 0
                || mi_curWordPos >= msgListData.size()) return;
        HashMap<String, String> aMap = msgListData.get(mi_curWordPos);
        String wordState = aMap.get("wordstate");
        // Non-numeric text starts from the type value, so type 50 gives 50 and then 65 through the
        // step rule.
        int iwordstate = type;
        if (CacheInfoMgr.isNumeric(wordState.trim())) {
            iwordstate = CacheInfoMgr.parse2Int(wordState.trim());
        }
        //处理
        if (type == 50) {
            if (iwordstate < 50) {
                iwordstate = 50;
            } else if (iwordstate < 100) {
                // 加上增量后达到100则保持原值
                if (iwordstate + plus < 100) {
                    iwordstate += plus;
                }
            } else {
                iwordstate = 100;
            }
        } else if (type == 100) {
            iwordstate = 100;
        }
        //保存
        aMap.put("wordstate", ""+iwordstate);
        // Every rating is written to the file at once, so progress survives leaving mid-list.
        this.saveGroupData(msgListData);
    }

    //按键按下事件
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Sets the same result code as the back button; the default handling then closes the
        // screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.setResult(CacheInfoMgr.LEARN_FIN_CODE);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Release runs on a worker thread under the player lock, so it waits for any prepare in
        // progress.
        this.releaseMediaPlayer();
        super.onDestroy();
    }

    private void tryPlayExampleVoice(String strWord, String strExample) {
        // Marked as example audio before playing, so the completion listener does not chain again.
        mi_playSrcType = PLAY_SRCTYPE_EXAMPLE;
        // A local mp3 is preferred. Otherwise the sentence streams from the network while a
        // service fetches the file for later visits.
        if (!this.tryPlayLocalExampleVoice(strWord)) {
            this.playExampleNetVoice(strExample);
            this.procDnExampleVoice(strWord);
        }
    }

    // 启动下载例句发音服务
    private void procDnExampleVoice(String strWord) {
        try {
            Intent serIntent = new Intent(this,
                    DnWordExVoiceService.class);
            serIntent.putExtra("wordname", strWord);
            startService(serIntent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private boolean tryPlayLocalExampleVoice(String strWord) {
        boolean playok = false;
        if (strWord == null || strWord.trim().length() <= 0) return false;
        // Curly apostrophes become straight ones so the file name matches.
        strWord = strWord.replace("’", "'");
        String strMp3File = CacheInfoMgr.getWordExampleVoicePath(this, strWord,
                CacheInfoMgr.Instance().getSystemDBPath(this, strWord + ".mp3"));
        File f = new File(strMp3File);
        if (f.exists()) {
            this.playVoiceSource(strMp3File);
            playok = true;
        }
        return playok;
    }

    // 播放网络例句发音
    private void playExampleNetVoice(String strWord) {
        // Receives the example sentence, not the word, and asks for voice type 0.
        this.playVoiceSource(CacheInfoMgr.getWordVoiceBaiduURL(
                this, strWord, 0));
    }

    // 开始播放单词的发音
    private void playVoice(String strWord, int iVoiceType) {
        if (strWord == null || strWord.trim().length() <= 0) return;
        strWord = strWord.replace("’", "'");
        String strMp3File = CacheInfoMgr.getWordVoicePath(this, strWord, iVoiceType,
                CacheInfoMgr.Instance().getSystemDBPath(this, strWord + ".mp3"));
        File f = new File(strMp3File);
        // Marks word audio so that the end of playback chains into the example.
        this.mi_playSrcType = PLAY_SRCTYPE_WORD;// 音源类型
        if (f.exists()) {
            this.playVoiceSource(strMp3File);
        } else {
            // Without a local mp3, the word streams from a URL built for the chosen voice type.
            String strurl = CacheInfoMgr.getWordVoiceURL(this, strWord, iVoiceType);
            this.playVoiceSource(strurl);
        }
    }

    // 播放发音
    private void playVoiceSource(final String strSource) {
        if (strSource == null || strSource.length() <= 0) return;
        // The number is taken on the caller's thread. If two taps give 5 and 6 before worker 5
        // gets the lock, worker 5 finds 6 current and skips.
        final int iseq = ++mi_playSeq;
        // 在子线程中准备并播放音源
        new Thread() {
            @Override
            public void run() {
                try {
                    synchronized (mPlayerLock) {
                        if (mplayer != null && iseq == mi_playSeq) {
                            mplayer.reset();
                            mplayer.setDataSource(strSource);
                            // prepare blocks until the source is ready, and a network source can
                            // take a while, which is why this runs off the UI thread.
                            mplayer.prepare();
                            mb_prepared = true;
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
        // 初始化player
        mplayer = new MediaPlayer();
        // The player is created on the main thread, so this callback runs there and can read the
        // views.
        mplayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // 单词发音结束后接着播放例句发音
                if (mi_playSrcType == PLAY_SRCTYPE_WORD) {
                    String strWord = btn_wordname.getText().toString();
                    String strExample = tv_engexample.getText().toString();
                    strExample = CacheInfoMgr.getRealEngExample(strExample);
                    if (strExample.length() > 0) {
                        tryPlayExampleVoice(strWord, strExample);
                    }
                }
            }
        });
    }

    // 释放掉系统资源
    private void releaseMediaPlayer() {
        // Bumping the number makes any queued worker skip before it touches the player.
        mi_playSeq++;
        new Thread() {
            @Override
            public void run() {
                synchronized (mPlayerLock) {
                    if (mplayer != null) {
                        try {
                            // stop throws IllegalStateException when the player was never started;
                            // that is caught so release still runs.
                            mplayer.stop();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                        mplayer.release();
                        // Cleared so that later workers see null and skip.
                        mplayer = null;
                    }
                }
            }
        }.start();
    }

    //下载
    private void DownLoad_Link_String(final String url, final int sccmsgid,
                                      final int failmsgid) {
        new Thread() {//开一个子线程去下载
            @Override
            public void run() {
                // 创建请求
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                // A fresh client is built per request, with 15-second connect and read timeouts.
                builder.connectTimeout(15, TimeUnit.SECONDS);
                builder.readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient httpClient = builder.build();

                Request.Builder builder2 = new Request.Builder();
                Request request = builder2.get().url(url).build();
                //执行请求
                Call call = httpClient.newCall(request);
                try {
                    Response response = call.execute();
                    //返回数据
                    String strBody = "";
                    // A successful body is trimmed and sent as the message object; a failed status
                    // or an IOException sends only the fail id.
                    if (response.isSuccessful()) {
                        strBody = response.body().string();
                        strBody = strBody.trim();
                        if (mh_ProcessHandler != null) {
                            Message amsg = mh_ProcessHandler.obtainMessage();
                            amsg.what = sccmsgid;
                            amsg.obj = strBody;
                            mh_ProcessHandler.sendMessage(amsg);
                        }
                    } else {
                        response.body().close();
                        mh_ProcessHandler.sendEmptyMessage(failmsgid);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    mh_ProcessHandler.sendEmptyMessage(failmsgid);
                }
            }
        }.start();
    }

    /**
     * Static and holding a weak reference, so queued messages do not keep a finished activity
     * alive.
     */
    private static class LnStoryActHandler extends Handler {
        private final WeakReference<LearnStoryWordActivity> mActivity;

        public LnStoryActHandler(LearnStoryWordActivity activity) {
            mActivity = new WeakReference<LearnStoryWordActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            LearnStoryWordActivity theActivity = mActivity.get();
            // Drops messages once the activity is gone or its run flag is false.
            if (theActivity == null || theActivity.mb_isActivityRun == false) return;
            switch (msg.what) {
                case MSG_LOADWORDS_OK: {
                    String obj = (String) msg.obj;
                    theActivity.showWordExInfo(obj, true);
                }
                break;
                case MSG_LOADWORDS_NOK: {
                    // A failed download is only logged; the example area stays empty.
                    Log.i("zlq-getwordex-", "failed-learnmainactivity.");
                }
                break;
            }
        }
    }
}
