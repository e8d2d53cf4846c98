/*
 * Runs the app's home screen: it shows per-book word counts for the current book, dispatches taps
 * to the learning, review, search and book screens, and keeps the local account record in step
 * with a file on external storage. On start it runs an asynchronous chain in which each stage
 * fetches text on a worker thread and posts an OK or NOK message to MainActHandler, which then
 * starts the next stage on the main thread. The chain runs from system configuration to user info
 * to the current book's word list, and ends with a refresh of the counts. Counts come from SQLite
 * through MyOpenHelper, and the count buttons keep their numbers as Integer tags that doStartLearn
 * later sums. A broadcast receiver lets other screens change the current book, start learning or
 * report a finished word-list download.
 */
package com.zalvorix.liquan.engcorner;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.zalvorix.liquan.engcorner.DialogUtil.CommomDialog;
import com.zalvorix.liquan.engcorner.DownloadUtil.DownloadUtil;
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
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Every clickable view registers this activity as its listener, so all taps arrive in the single
 * onClick method and are told apart only by view id.
 */
public class MainActivity_baktodel extends AppCompatActivity implements View.OnClickListener {

    /**
     * Kept in a field so that onDestroy can unregister the same instance that onCreate registered
     * for the three custom actions.
     */
    private BroadcastReceiver dnwordlistReiceiver;
    /**
     * Message codes in OK/NOK pairs, one pair per loading stage; DownLoad_Link_String posts them
     * and MainActHandler switches on them, so the six values must stay distinct from each other.
     */
    private static final int MSG_LOADCFG_OK = 4114;
    private static final int MSG_LOADCFG_NOK = 4115;
    private static final int MSG_LOADUSER_OK = 4117;
    private static final int MSG_LOADCNT_OK = 4370;
    private static final int MSG_LOADCNT_NOK = 4371;
    private static final int MSG_LOADUSER_NOK = 4373;

    private ImageButton ibtn_enlnk;
    private ImageButton ibtn_draw;
    private ImageButton ibtn_readonly; //听理解
    private ImageButton ibtn_user;  //用户
    private ImageButton ibtn_search; //搜索

    private Button btn_mywordbook; //我的单词书按钮
    private Button btn_syswordbook; //系统单词书按钮
    private Button btn_yibei; //已背
    private Button btn_weibei; //未背
    private Button btn_shulian; //熟练
    private Button btn_shengshu; //生疏
    private Button btn_startreview; //开始复习按钮
    private Button btn_startlearn; //开始学习按钮
    private Button btn_learnusers;
    private Button btn_learntitle;
    private ImageButton ibtn_talk;
    private ImageButton ibtn_read;
    private ImageButton ibtn_write;
    private Button btn_write;
    private Button btn_write1;

    private ImageView iv_point;                 //用户提示
    private ImageView iv_viptag; //用户等级

    /**
     * Hidden in initUI and made visible only while a word-list download reports progress below
     * 100.
     */
    private ProgressBar pb_loadprogress;
    /**
     * Created in onCreate on the main thread, so messages posted by worker threads are handled on
     * the UI thread, where views can be touched.
     */
    private Handler mh_ProcessHandler;
    /**
     * Set true in onCreate and false in onDestroy; MainActHandler drops every message while it is
     * false, so late network replies never touch a destroyed activity.
     */
    private boolean mb_isActivityRun = false;

    /**
     * Record separator in the downloaded word-list text; insertWordList cuts the text at each
     * occurrence and inserts one word per piece.
     */
    static final String DATA_FLIT_KEY = "<br>";

    /**
     * Static and holding only a weak reference, so a message still queued after the activity
     * closes does not keep the activity alive; each stage's handler calls the next loader, which
     * makes the whole start-up sequence run in a fixed order.
     */
    private static class MainActHandler extends Handler {
        private final WeakReference<MainActivity_baktodel> mActivity;

        public MainActHandler(MainActivity_baktodel activity) {
            mActivity = new WeakReference<>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            // May be null once the activity has been garbage-collected; the message is then
            // ignored.
            MainActivity_baktodel msa = mActivity.get();
            if(msa != null && msa.mb_isActivityRun) {
                switch(msg.what) {
                    // The config stage hands its parsed reply on and then moves to the user-info
                    // stage.
                    case MSG_LOADCFG_OK:{
                        msa.initSysConfig((String) msg.obj);
                        msa.load_UserInfo();
                        break;
                    }
                    // A config failure only shows a toast; the chain still goes on to user info,
                    // so a bad config server does not block word loading.
                    case MSG_LOADCFG_NOK:{
                        Toast.makeText(msa, "加载系统配置失败！", Toast.LENGTH_SHORT).show();
                        msa.load_UserInfo();
                        break;
                    }
                    case MSG_LOADUSER_OK:{
                        msa.refreshUserState((String) msg.obj);
                        msa.load_MainContent();
                        break;
                    }
                    // Without user info, the sixin and vip indicators keep their current state,
                    // but the word content still loads.
                    case MSG_LOADUSER_NOK:{
                        msa.load_MainContent();
                        break;
                    }
                    case MSG_LOADCNT_OK:{
                        msa.initMainContent();
                        break;
                    }
                    // Last stage of the chain; nothing follows a content failure except the toast.
                    case MSG_LOADCNT_NOK:{
                        Toast.makeText(msa, "加载主要内容失败！", Toast.LENGTH_SHORT).show();
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initUI, because every findViewById there looks up views in
        // this layout.
        setContentView(R.layout.activity_main);

        initUI();
        // The flag is set before the handler exists and before any network thread starts, so the
        // first reply cannot arrive while the flag is still false and be dropped.
        mb_isActivityRun = true;
        mh_ProcessHandler = new MainActHandler(this);

        dnwordlistReiceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                switch(intent.getAction()){
                    case "com.zalvorix.liquan.engcorner.SETCURBOOK": {
                        String bookid = intent.getStringExtra("bookid");
                        // An empty or missing bookid extra falls back to the stored current book,
                        // so SETCURBOOK with no extra simply refreshes the counts.
                        if(bookid == null || bookid.length() <= 0) {
                            bookid = CacheInfoMgr.getCurLearnBookid(MainActivity_baktodel.this);
                        }
                        init_CurLearnState(bookid);
                        break;
                    }
                    case "com.zalvorix.liquan.engcorner.TOLEARN": {
                        procStartLearn();
                        break;
                    }
                    case "com.zalvorix.liquan.engcorner.DNWORDLISTRCV": {
                        String bookid = intent.getStringExtra("bookid");
                        String curBookId = CacheInfoMgr.getCurLearnBookid(MainActivity_baktodel.this);
                        // Download notices for other books are ignored; a null extra never
                        // matches, because of the null check.
                        if (bookid != null && bookid.equals(curBookId)) {
                            init_CurLearnState(bookid);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        };

        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("com.zalvorix.liquan.engcorner.SETCURBOOK");
        mFilter.addAction("com.zalvorix.liquan.engcorner.TOLEARN");
        mFilter.addAction("com.zalvorix.liquan.engcorner.DNWORDLISTRCV");
        // Registered here for the activity's lifetime and unregistered in onDestroy.
        registerReceiver(dnwordlistReiceiver,mFilter);

        // Makes sure the DIY book row exists under the id "SYSBOOK_DIY", which is the same id
        // load_MainContent excludes from downloading.
        CacheInfoMgr.Instance().tryAddSysDIYBooktoDB(this, getResources().getString(R.string.ownbook_name_txt), "SYSBOOK_DIY");
        // Counts and tags are filled before the asynchronous chain starts, so the Integer tags
        // that doStartLearn reads are in place before the first tap.
        init_CurLearnState(CacheInfoMgr.getCurLearnBookid(this));
        start_LoadContent();
        initPersonalInfo();
    }

    /**
     * Refreshes the title and the four count buttons for one book, storing each count both as
     * button text and as an Integer tag. An empty id shows a placeholder title and zeros, so that
     * doStartLearn's sum of the tags comes to 0.
     */
    private void init_CurLearnState(String bookid) {
        if (bookid == null || bookid.length() <= 0) {
            btn_learntitle.setText("还没有选择单词书");
            btn_yibei.setText("0");
            btn_weibei.setText("0");
            btn_shulian.setText("0");
            btn_shengshu.setText("0");
            btn_yibei.setTag(0);
            btn_weibei.setTag(0);
            btn_shulian.setTag(0);
            btn_shengshu.setTag(0);
            return;
        }
        MyOpenHelper dbHelper = new MyOpenHelper(this);
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            if (db != null) {
                // The id is wrapped in % wildcards, so LIKE matches every bookid that contains it;
                // for example "B1" would also count rows of "B12".
                String[] likeArgs = new String[]{"%" + bookid + "%"};
                // Only the first matching BookSheet row sets the title; with no match the title
                // keeps its previous text.
                Cursor cursor = db.rawQuery("select * from BookSheet where bookid like ?", likeArgs);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        String bookname = cursor.getString(cursor.getColumnIndex("bookname"));
                        btn_learntitle.setText(bookname);
                    }
                    cursor.close();
                }

                // The four queries split wordstate into ranges that cover every integer exactly
                // once: at most 0 goes to weibei, 1 to 69 to shengshu, 70 to 99 to yibei and 100
                // and up to shulian; a word with state 85, for example, is counted only under
                // yibei.
                cursor = db.rawQuery("select count(*) as c from WordTable where wordstate > 0 and wordstate < 70 and bookid like ?", likeArgs);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        long ltmp = cursor.getLong(cursor.getColumnIndex("c"));
                        btn_shengshu.setText("" + ltmp);
                        // count(*) is read as a long and cast to int for the tag, because
                        // doStartLearn unboxes the tags as Integer.
                        btn_shengshu.setTag((int)ltmp);
                    }
                    cursor.close();
                }

                cursor = db.rawQuery("select count(*) as c from WordTable where wordstate <= 0 and bookid like ?", likeArgs);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        long ltmp = cursor.getLong(cursor.getColumnIndex("c"));
                        btn_weibei.setText("" + ltmp);
                        btn_weibei.setTag((int)ltmp);
                    }
                    cursor.close();
                }

                cursor = db.rawQuery("select count(*) as c from WordTable where wordstate >= 100 and bookid like ?", likeArgs);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        long ltmp = cursor.getLong(cursor.getColumnIndex("c"));
                        btn_shulian.setText("" + ltmp);
                        btn_shulian.setTag((int)ltmp);
                    }
                    cursor.close();
                }
                cursor = db.rawQuery("select count(*) as c from WordTable where wordstate >= 70 and wordstate < 100 and bookid like ?", likeArgs);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        long ltmp = cursor.getLong(cursor.getColumnIndex("c"));
                        btn_yibei.setText("" + ltmp);
                        btn_yibei.setTag((int)ltmp);
                    }
                    cursor.close();
                }
                // Each refresh opens its own helper and closes the database at the end.
                db.close();
            }
        }catch(Exception e) {
            // On an exception, the buttons keep whatever text and tags they had before.
            e.printStackTrace();
        }
    }

    /**
     * First stage of the start-up chain; the later stages start from MainActHandler.
     */
    private void start_LoadContent() {
        load_SysConfig();
    }

    private void load_SysConfig() {
        // The full URL is the server address resource followed by the config path resource.
        String whole_link = this.getResources().getString(R.string.ip_address) + this.getResources().getString(R.string.config_link);
        DownLoad_Link_String(whole_link, MSG_LOADCFG_OK, MSG_LOADCFG_NOK);
    }

    /**
     * Reads the config reply with CacheInfoMgr.getValueByKey and stores the values in the config
     * SharedPreferences. An empty reply returns early and leaves the stored values unchanged.
     */
    private void initSysConfig(String stmsg) {

        if (stmsg == null || stmsg.length() <= 0) return;
        //书籍类型
        String booktype_str = CacheInfoMgr.getValueByKey(stmsg, "booktype");

        //服务器版本
        String serversion_str = CacheInfoMgr.getValueByKey(stmsg, "serversion");

        //广告标志
        String adtype_str = CacheInfoMgr.getValueByKey(stmsg, "adtype");
        String enad_str = CacheInfoMgr.getValueByKey(stmsg, "enaddress");
        String amad_str = CacheInfoMgr.getValueByKey(stmsg, "amenaddress");
        String sounet_str = CacheInfoMgr.getValueByKey(stmsg, "sounetword");


        String cur_version_name = CacheInfoMgr.getVerName(this);
        float cur_version = 1.0f;
        float new_version = 1.0f;
        // Both versions default to 1.0 when parsing fails: with "abc" from the server both stay at
        // 1.0, and since 1.0 is not less than 1.0 the received ad type is kept.
        try {
            cur_version = Float.parseFloat(cur_version_name);
            new_version = Float.parseFloat(serversion_str);
        } catch(NumberFormatException e) {
            cur_version = 1.0f;
        }
        // When the server's version is older than the app's, for example 1.2 against 1.5, the ad
        // type is forced to "0" before being stored.
        if (new_version < cur_version) {
            adtype_str = "0";
        } else {
            Log.i("zlq-new ver checkok", serversion_str);
        }

        SharedPreferences preferences = this.getSharedPreferences(this.getResources().getString(R.string.config_file),this.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(this.getResources().getString(R.string.booktype_key), booktype_str);
        editor.putString(this.getResources().getString(R.string.adverse_type), adtype_str);
        // The server version is stored as a float, not as the raw string, so readers of this key
        // must use getFloat.
        editor.putFloat(this.getResources().getString(R.string.new_serv_version), new_version);
        editor.putString(this.getResources().getString(R.string.enaddress_key), enad_str);
        editor.putString(this.getResources().getString(R.string.amaddress_key), amad_str);
        editor.putString(this.getResources().getString(R.string.searchnet_key), sounet_str);
        // commit writes synchronously, so the values are on disk before load_UserInfo runs next.
        editor.commit();

    }

    /**
     * Third stage: it starts the word download for the current book. The built-in DIY book is
     * skipped because it has no server list, and MSG_LOADCNT_OK is then never sent for it.
     */
    private void load_MainContent() {
        String stcur_learn_bookid = CacheInfoMgr.getCurLearnBookid(this);
        if (!stcur_learn_bookid.equals("SYSBOOK_DIY")) {
            procDnLoadWords(stcur_learn_bookid);
        }
    }

    private void initMainContent() {
        init_CurLearnState(CacheInfoMgr.getCurLearnBookid(this));
    }

    /**
     * With no stored username the network request is skipped and load_MainContent is called
     * directly, so the chain still reaches word loading for users who are not registered.
     */
    private void load_UserInfo() {
        String config_file = this.getResources().getString(R.string.config_file);
        String user_key = this.getResources().getString(R.string.user_key);
        SharedPreferences preferences = this.getSharedPreferences(config_file, this.MODE_PRIVATE);
        String username = preferences.getString(user_key, "");
        if(username.length() <= 0) {
            load_MainContent();
            return;
        }
        // The username is appended as a query parameter to the user-info URL resource; the reply
        // comes back as MSG_LOADUSER_OK or MSG_LOADUSER_NOK.
        String whole_link = this.getResources().getString(R.string.get_userinfo_asp) + "?username=" + username;
        DownLoad_Link_String(whole_link, MSG_LOADUSER_OK, MSG_LOADUSER_NOK);
    }

    /**
     * Applies the user-info reply. It stores the sixin count in CacheInfoMgr, sets the new-item
     * dot by comparing that count with the count saved under sixin_num, and saves the vip tag.
     */
    private void refreshUserState(String sttrgtips) {
        if(sttrgtips == null || sttrgtips.length() <= 0) return;
        String numstr = CacheInfoMgr.getValueByKey(sttrgtips, "sixincount");
        int sixincount = 0;
        // A value that is missing or not numeric gives a count of 0.
        if(CacheInfoMgr.isNumeric(numstr)) sixincount = CacheInfoMgr.parse2Int(numstr);
        CacheInfoMgr.Instance().setSixinCount(sixincount);
        String config_file = this.getResources().getString(R.string.config_file);
        String sixin_num = this.getResources().getString(R.string.sixin_num);
        SharedPreferences preferences = this.getSharedPreferences(config_file, this.MODE_PRIVATE);
        int oldsixincnt = preferences.getInt(sixin_num, 0);
        // The dot shows only when the server count is above the saved one: saved 3 and received 5
        // shows it, while received 3 hides it.
        if(sixincount > oldsixincnt){
            iv_point.setVisibility(View.VISIBLE);
        } else {
            iv_point.setVisibility(View.INVISIBLE);
        }

        String stviptag = CacheInfoMgr.getValueByKey(sttrgtips, "viptag");
        // A missing vip tag is stored as "0".
        if(stviptag == null) stviptag = "0";
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(getResources().getString(R.string.vip_tag), stviptag);
        editor.commit();
        // The vip badge is only ever made visible here; a value other than "1" leaves its current
        // visibility unchanged.
        if(stviptag.equals("1")){
            iv_viptag.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Looks up every view and attaches this activity as the click listener; it must run before any
     * method that writes to the buttons.
     */
    private void initUI() {
        ibtn_enlnk = (ImageButton) findViewById(R.id.ibtn_enlnk);
        ibtn_draw = (ImageButton) findViewById(R.id.ibtn_draw);
        ibtn_user = (ImageButton) findViewById(R.id.ibtn_user);
        ibtn_search = (ImageButton) findViewById(R.id.ibtn_search);

        btn_mywordbook = (Button) findViewById(R.id.btn_mywordbook);
        btn_syswordbook = (Button) findViewById(R.id.btn_syswordbook);
        btn_yibei = (Button) findViewById(R.id.btn_yibei);
        btn_weibei = (Button) findViewById(R.id.btn_weibei);
        btn_shulian = (Button) findViewById(R.id.btn_shulian);
        btn_shengshu = (Button) findViewById(R.id.btn_shengshu);
        btn_startlearn = (Button) findViewById(R.id.btn_startlearn);
        btn_startreview = (Button) findViewById(R.id.btn_startreview);
        btn_learnusers = (Button) findViewById(R.id.btn_learnusers);
        btn_learntitle = (Button) findViewById(R.id.btn_learntitle);

        ibtn_readonly = (ImageButton) findViewById(R.id.ibtn_readonly) ;
        ibtn_talk = (ImageButton) findViewById(R.id.ibtn_talk);
        ibtn_read = (ImageButton) findViewById(R.id.ibtn_read);
        ibtn_write = (ImageButton) findViewById(R.id.ibtn_write);
        btn_write = (Button) findViewById(R.id.btn_write);
        btn_write1 = (Button) findViewById(R.id.btn_write1);

        iv_point = (ImageView)findViewById(R.id.iv_point);
        iv_viptag =(ImageView)findViewById(R.id.iv_viptag);

        pb_loadprogress = (ProgressBar)findViewById(R.id.pb_loadprogress); //下载进度
        // The progress bar stays hidden until procDnLoadWords' download callback reports progress.
        pb_loadprogress.setVisibility(View.INVISIBLE);

        ibtn_user.setOnClickListener(this);
        ibtn_search.setOnClickListener(this);
        btn_mywordbook.setOnClickListener(this);
        btn_syswordbook.setOnClickListener(this);

        btn_yibei.setOnClickListener(this);
        btn_weibei.setOnClickListener(this);
        btn_shulian.setOnClickListener(this);
        btn_shengshu.setOnClickListener(this);

        btn_startlearn.setOnClickListener(this);
        btn_learnusers.setOnClickListener(this);
        btn_learntitle.setOnClickListener(this);

        ibtn_write.setOnClickListener(this);

        btn_write.setOnClickListener(this);
        btn_write1.setOnClickListener(this);

        ibtn_enlnk.setOnClickListener(this);
        ibtn_talk.setOnClickListener(this);
        ibtn_read.setOnClickListener(this);
        btn_startreview.setOnClickListener(this);

        ibtn_readonly.setOnClickListener(this);
        ibtn_draw.setOnClickListener(this);
    }

    /**
     * Routes each tap by view id. The reading, listening and link-game entries first pass
     * CanStartLearn, which shows a registration prompt and blocks the action for users who are not
     * registered.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_read:
            case R.id.ibtn_read:
            case R.id.btn_read1:
                if( !CanStartLearn()) {
                    break;
                }
                // All three reading entries open ReadTalkActivity and differ only in the storytype
                // extra: "S", "L" or "R".
                Intent rdintent = new Intent(this, ReadTalkActivity.class);
                rdintent.putExtra("storytype", "S");
                startActivity(rdintent);
                break;
            case R.id.btn_talk:
            case R.id.ibtn_talk:
            case R.id.btn_talk1:
                if( !CanStartLearn()) {
                    break;
                }
                Intent intent = new Intent(this, ReadTalkActivity.class);
                intent.putExtra("storytype", "L");
                startActivity(intent);
                break;
            case R.id.ibtn_readonly://听理解
                if( !CanStartLearn()) {
                    break;
                }
                Intent rintent = new Intent(this, ReadTalkActivity.class);
                rintent.putExtra("storytype", "R");
                startActivity(rintent);
                break;
            case R.id.ibtn_enlnk:
                procStartLinkGame();
                break;
            case R.id.ibtn_user://用户
                Intent uintent = new Intent(this, UserCenterActivity.class);
                startActivity(uintent);
                break;
            case R.id.ibtn_search://搜索
                Intent sintent = new Intent(this, SearchWordActivity.class);
                startActivity(sintent);
                break;
            case R.id.ibtn_draw: {
                startActivity(new Intent(this, DrawListActivity.class));
                break;
            }

            // The book-list button and the current-book title both open the user's book list.
            case R.id.btn_mywordbook:
            case R.id.btn_learntitle:{
                startActivity(new Intent(this, MyBooksActivity.class));
                break;
            }
            case R.id.btn_learnusers: {
                startActivity(new Intent(this, LnHistoryActivity.class));
                break;
            }
            case R.id.btn_syswordbook:{
                startActivity(new Intent(this, SysBooksActivity.class));
                break;
            }
            case R.id.btn_startlearn://开始学习
                procStartLearn();
                break;
            case R.id.btn_startreview://开始复习
                procStartReview();
                break;
            // Each count button opens MyWordsActivity for the current book and passes a wordstate
            // value: 50, 100, 70 or 0.
            case R.id.btn_shengshu://生疏
            {
                Intent wdintent = new Intent(this, MyWordsActivity.class);
                wdintent.putExtra("bookid", CacheInfoMgr.getCurLearnBookid(this));
                wdintent.putExtra("wordstate", 50);
                startActivity(wdintent);
                break;
            }
            case R.id.btn_shulian: //熟练
            {
                Intent wdintent = new Intent(this, MyWordsActivity.class);
                wdintent.putExtra("bookid", CacheInfoMgr.getCurLearnBookid(this));
                wdintent.putExtra("wordstate", 100);
                startActivity(wdintent);
                break;
            }
            case R.id.btn_yibei: //已背
            {
                Intent wdintent = new Intent(this, MyWordsActivity.class);
                wdintent.putExtra("bookid", CacheInfoMgr.getCurLearnBookid(this));
                wdintent.putExtra("wordstate", 70);
                startActivity(wdintent);
                break;
            }
            case R.id.btn_weibei: //未背
            {
                Intent wdintent = new Intent(this, MyWordsActivity.class);
                wdintent.putExtra("bookid", CacheInfoMgr.getCurLearnBookid(this));
                wdintent.putExtra("wordstate", 0);
                startActivity(wdintent);
                break;
            }
        }
    }

    /**
     * Opens the word-link game after two checks: the user must be registered, and a current book
     * must be set, otherwise a dialog offers to go to book selection.
     */
    private void procStartLinkGame() {
        if( !CanStartLearn()) {
            return;
        }
        String curlearn_bookid = CacheInfoMgr.getCurLearnBookid(this);
        if(curlearn_bookid == null || curlearn_bookid.length() <= 0) {
            CommomDialog commomDialog = new CommomDialog(this, R.style.dialog, "您还没有选择要学习的单词书", new CommomDialog.OnCloseListener() {
                @Override
                public void onClick(Dialog dialog, boolean confirm) {
                    if (confirm) {
                        Intent wdintent = new Intent(MainActivity_baktodel.this, MyBooksActivity.class);
                        startActivity(wdintent);
                        dialog.dismiss();
                    }
                }
            }).setNegativeButton("取消").setPositiveButton("去选书").setTitle("温馨提示");
            commomDialog.show();
            return;
        }

        Intent wdintent = new Intent(this, WordLinkActivity.class);
        // The game receives the title button's current text, so it gets whatever
        // init_CurLearnState last showed.
        wdintent.putExtra("bookinfo", btn_learntitle.getText().toString());
        startActivity(wdintent);
    }

    /**
     * Opens the review list only if CacheInfoMgr reports review words for today; otherwise a
     * dialog suggests learning, and confirming calls procStartLearn.
     */
    private void procStartReview() {
        if( !CanStartLearn()) {
            return;
        }
        long tr_wordnum = CacheInfoMgr.Instance().getTodayReviewWordNum(this);
        if(tr_wordnum <= 0) {
            CommomDialog commomDialog = new CommomDialog(this, R.style.dialog, "今天没有复习内容，建议先学习单词", new CommomDialog.OnCloseListener() {
                @Override
                public void onClick(Dialog dialog, boolean confirm) {
                    if (confirm) {
                        dialog.dismiss();
                        procStartLearn();
                    }
                }
            }).setNegativeButton("取消").setPositiveButton("开始学习").setTitle("温馨提示");
            commomDialog.show();
            return;
        } else {
            doStartReview();
        }
    }

    private void doStartReview() {
        Intent intent = new Intent(this, ReviewListActivity.class);
        startActivity(intent);
    }

    /**
     * Starts learning after a registration check and a current-book check. If today's target is
     * already met, the user chooses between going on (doStartLearn) and reviewing
     * (procStartReview).
     */
    private void procStartLearn() {
        if( !CanStartLearn()) {
            return;
        }
        // Declared final so that the dialog's anonymous listener can capture it.
        final String strBookId = CacheInfoMgr.getCurLearnBookid(this);
        if(strBookId == null || strBookId.length() <= 0) {
            CommomDialog commomDialog = new CommomDialog(this, R.style.dialog, "您还没有选择要学习的单词书", new CommomDialog.OnCloseListener() {
                @Override
                public void onClick(Dialog dialog, boolean confirm) {
                    if (confirm) {
                        Intent wdintent = new Intent(MainActivity_baktodel.this, MyBooksActivity.class);
                        startActivity(wdintent);
                        dialog.dismiss();
                    }
                }
            }).setNegativeButton("取消").setPositiveButton("去选书").setTitle("温馨提示");
            commomDialog.show();
            return;
        }else {
            if (CacheInfoMgr.Instance().isTodayLearnFinish(this)) {
                CommomDialog commomDialog = new CommomDialog(this, R.style.dialog, "您今日已学完，继续学习吗？", new CommomDialog.OnCloseListener() {
                    @Override
                    public void onClick(Dialog dialog, boolean confirm) {
                        if (confirm) {
                            dialog.dismiss();
                            doStartLearn(strBookId);
                        } else {
                            dialog.dismiss();
                            procStartReview();
                        }
                    }
                }).setNegativeButton("复习一下").setPositiveButton("继续学习").setTitle("温馨提示");
                commomDialog.show();
            } else
                doStartLearn(strBookId);
        }
    }

    /**
     * Returns true only when both the stored username and the stored net name are non-empty;
     * otherwise it shows a prompt whose confirm button opens registration, and returns false.
     */
    private boolean CanStartLearn(){
        String config_file = this.getResources().getString(R.string.config_file);
        String user_key = this.getResources().getString(R.string.user_key);
        String netname_key = this.getResources().getString(R.string.net_name);
        SharedPreferences preferences = this.getSharedPreferences(config_file, this.MODE_PRIVATE);
        String username = preferences.getString(user_key, "");
        String netname = preferences.getString(netname_key, "");
        if(username == null || username.length() <= 0 || netname == null || netname.length() <= 0) {
            CommomDialog commomDialog = new CommomDialog(MainActivity_baktodel.this, R.style.dialog, "注册后方可学习，是否注册？", new CommomDialog.OnCloseListener() {
                @Override
                public void onClick(Dialog dialog, boolean confirm) {
                    if (confirm) {
                        Intent ctintent = new Intent(MainActivity_baktodel.this, RegUserActivity.class);
                        startActivity(ctintent);
                        dialog.dismiss();
                    }
                }
            }).setNegativeButton("取消").setPositiveButton("去注册").setTitle("温馨提示");
            commomDialog.show();
            return false;
        }
        return true;
    }

    /**
     * Chooses the learning screen for a book, or offers to restart the book or pick another one
     * when nothing is left to learn.
     */
    private void doStartLearn(String bookid) {
        if (bookid != null && bookid.length() > 0) {
            Bundle arguments = new Bundle();
            arguments.putString("bookid", bookid);
            // Mastered (shulian) words are not counted: with tags weibei 0, shengshu 2, yibei 0
            // the sum is 2 and learning starts, but a book with only mastered words gives 0 and
            // the dialog appears.
            int wstate = (int) btn_weibei.getTag() + (int) btn_shengshu.getTag() + (int) btn_yibei.getTag();
            if (wstate > 0) {
                int cur_learnstate = CacheInfoMgr.getCurLearnState(MainActivity_baktodel.this);
                // A stored learn state of 0 or 1 opens the main learning screen; any other value
                // opens the test screen.
                if (cur_learnstate == 0 || cur_learnstate == 1) {
                    Intent wtintent = new Intent(MainActivity_baktodel.this, LearnMainActivity.class);
                    wtintent.putExtra("wordlist", arguments);
                    // Request code 32 is the value onActivityResult checks to refresh the counts
                    // after learning.
                    startActivityForResult(wtintent, 32);
                } else {
                    Intent wtintent = new Intent(MainActivity_baktodel.this, LearnTestActivity.class);
                    wtintent.putExtra("wordlist", arguments);
                    startActivityForResult(wtintent, 32);
                }
            } else {
                CommomDialog commomDialog = new CommomDialog(this, R.style.dialog, "当前单词书已经学完，可以选择另一本学习", new CommomDialog.OnCloseListener() {
                    @Override
                    public void onClick(Dialog dialog, boolean confirm) {
                        if (confirm) {
                            Intent wdintent = new Intent(MainActivity_baktodel.this, MyBooksActivity.class);
                            startActivity(wdintent);
                            dialog.dismiss();
                        } else {
                            dialog.dismiss();
                            // Choosing to restart wipes progress and calls doStartLearn again.
                            restartLearn();
                        }
                    }
                }).setNegativeButton("重新学习").setPositiveButton("选择单词书").setTitle("温馨提示");
                commomDialog.show();

            }
        }
    }

    /**
     * Resets the current book's learn rate and every word's wordstate and teststate to 0,
     * refreshes the counts and starts learning again.
     */
    private void restartLearn(){
        String cur_bookid = CacheInfoMgr.getCurLearnBookid(MainActivity_baktodel.this);
        if (cur_bookid == null || cur_bookid.length() <= 0) {
            return;
        }
        MyOpenHelper dbHelper = new MyOpenHelper(this);
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            if(db != null) {
                // execSQL takes Object[] bind arguments; the same wildcard pattern is used for
                // both updates.
                Object[] likeArgs = new Object[]{"%" + cur_bookid + "%"};
                String stSQL = "update BookSheet set learnrate = 0 where bookid like ?";
                if (db != null) {
                    db.execSQL(stSQL, likeArgs);
                }
                // After this update every word has state 0 and falls in the weibei range, so the
                // following doStartLearn sees a positive sum unless the book has no words.
                stSQL = "update WordTable set wordstate = 0, teststate = 0 where bookid like ?";
                if(db != null) {
                    db.execSQL(stSQL, likeArgs);
                }
                db.close();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        // The counts must be refreshed before doStartLearn, because doStartLearn reads the tags
        // that this call rewrites.
        init_CurLearnState(cur_bookid);
        doStartLearn(cur_bookid);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only returns from the learning screens, launched with code 32, trigger a count refresh.
        if (requestCode == 32) {
            init_CurLearnState(CacheInfoMgr.getCurLearnBookid(this));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // The flag is cleared first so that any message still on its way from a worker thread is
        // ignored from this point on.
        mb_isActivityRun = false;
        if (dnwordlistReiceiver != null) {
            unregisterReceiver(dnwordlistReiceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation; cancelling leaves the activity open.
        CommomDialog commomDialog = new CommomDialog(MainActivity_baktodel.this, R.style.dialog, "确定要退出吗？", new CommomDialog.OnCloseListener() {
            @Override
            public void onClick(Dialog dialog, boolean confirm) {
                if (confirm) {
                    dialog.dismiss();
                    // The outer class's super.onBackPressed is called directly; calling this
                    // override again would only show the dialog again.
                    MainActivity_baktodel.super.onBackPressed();
                }
            }
        }).setNegativeButton("取消").setPositiveButton("退出").setTitle("温馨提示");
        commomDialog.show();
    }

    /**
     * Makes sure the book's words and voice files are present locally. A book that already has
     * words only needs voices, taken from a local zip if it exists or downloaded by
     * DnWordVoiceService. A book with no words gets its word list downloaded and inserted first,
     * and then its voices are requested.
     */
    private void procDnLoadWords(String bookid) {
        if(bookid == null || bookid.length() <= 0) {
            return;
        }
        if(getRealWordNum(bookid) > 0) {
            if( !bookHaveWordVoice(bookid)) {
                if(bookHaveVoiceZip(bookid)) {
                    // The zip is unpacked into the directory that getSystemDBPath gives for the
                    // same zip name.
                    String zipath = CacheInfoMgr.Instance().getSystemDBFilePath(MainActivity_baktodel.this, bookid + ".zip");
                    CacheInfoMgr.upZipFile(zipath, CacheInfoMgr.Instance().getSystemDBPath(MainActivity_baktodel.this, bookid + ".zip"));
                } else {
                    startDnVoiceZip(bookid);
                }
            }
        } else {
            // The word list is fetched from the server as "<bookid>-all.html" under the wordlist
            // path and saved as "<bookid>.html".
            String path = getResources().getString(R.string.ip_address) + "wordlist/" + bookid + "-all.html";
            final String desdir = CacheInfoMgr.Instance().getSystemDBPath(MainActivity_baktodel.this, bookid + ".html");
            final String fname = bookid + ".html";
            DownloadUtil.get().download(path, desdir, fname, new DownloadUtil.OnDownloadListener() {
                @Override
                public void onDownloadSuccess(File file) {
                    // 下载成功后执行插入数据库动作
                    WordListFileToDb(file);
                    if(mh_ProcessHandler != null)
                        mh_ProcessHandler.sendEmptyMessage(MSG_LOADCNT_OK);
                    // Voice files are requested only after the word rows exist.
                    startDnVoiceZip(bookid);
                    pb_loadprogress.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onDownloading(int progress) {
                    pb_loadprogress.setProgress(progress);
                    // A report of 100 or more hides the bar; anything lower shows it with that
                    // progress.
                    if(progress >= 100){
                        pb_loadprogress.setVisibility(View.INVISIBLE);
                    } else {
                        pb_loadprogress.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onDownloadFailed(Exception e) {
                    Toast.makeText(MainActivity_baktodel.this, "下载单词失败", Toast.LENGTH_SHORT).show();
                    pb_loadprogress.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    /**
     * Reads the downloaded file into one string and passes it to insertWordList. Blank lines are
     * dropped and the remaining lines are joined without any separator, so only the separator text
     * marks record boundaries.
     */
    private void WordListFileToDb(File file) {
        if(file == null || !file.exists()) {
            return;
        }
        StringBuilder responseStrBuilder = new StringBuilder();
        InputStream inputStream = null;
        BufferedReader in = null;
        try {
            inputStream = new FileInputStream(file);
            in=new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = in.readLine()) != null) {
                if(line.trim().length() > 0) {
                    responseStrBuilder.append(line);
                }
            }
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        }finally {
            try{
                in.close();
                inputStream.close();
            }catch (IOException e3){
                e3.printStackTrace();
            }
        }
        // Runs even when reading failed part way, with whatever text was read; empty text makes
        // insertWordList return at once.
        insertWordList(responseStrBuilder.toString());
    }

    /**
     * Splits the text at each separator and inserts one WordTable row per record, all in one
     * transaction. Text after the last separator is not inserted: "a<br>b<br>c" inserts a and b
     * and leaves c out.
     */
    private void insertWordList(String listcont) {
        if(listcont == null || listcont.length() <= 0) {
            return;
        }
        SQLiteDatabase db = null;
        String bookid = "";

        try {
            MyOpenHelper dbHelper = new MyOpenHelper(this);
            db = dbHelper.getReadableDatabase();
            // The insert is compiled once and rebound for each record, which avoids parsing the
            // SQL again for every word.
            SQLiteStatement ss = db.compileStatement("insert into WordTable(wordname, worddesc, bookid, engvoice, amvoice, havepic, wordstate, teststate) " +
                    "values(?,?,?,?,?,?,?,?)");
            db.beginTransaction();
            int nflageidx = 0;
            nflageidx = listcont.indexOf(DATA_FLIT_KEY);
            // Each pass takes the text before the next separator as one record and keeps only the
            // text after it.
            while (nflageidx >= 0 && listcont.length() > 0){
                String tmptxt = listcont.substring(0, nflageidx);
                listcont = listcont.substring(nflageidx + DATA_FLIT_KEY.length());

                // Each field of a record is read by key with CacheInfoMgr.getValueByKey.
                String wordname = CacheInfoMgr.getValueByKey(tmptxt, "wordname");
                String worddesc = CacheInfoMgr.getValueByKey(tmptxt, "worddesc");
                String tmpbookid = CacheInfoMgr.getValueByKey(tmptxt, "bookid");
                String engvoice = CacheInfoMgr.getValueByKey(tmptxt, "engvoice");
                String amvoice = CacheInfoMgr.getValueByKey(tmptxt, "amvoice");
                String havepic = CacheInfoMgr.getValueByKey(tmptxt, "havepic");

                if(bookid.length() <= 0) bookid = tmpbookid;
                ss.bindString(1, wordname);
                ss.bindString(2, worddesc);
                ss.bindString(3, tmpbookid);
                ss.bindString(4, engvoice);
                ss.bindString(5, amvoice);
                ss.bindString(6, havepic);
                // New words start with wordstate and teststate 0, so they are counted under
                // weibei.
                ss.bindLong(7, 0);
                ss.bindLong(8, 0);

                long li = ss.executeInsert();
                // A negative row id means the insert failed; returning skips
                // setTransactionSuccessful, so endTransaction in finally rolls back every row
                // inserted in this call.
                if (li < 0) {
                    Log.i("insert word fail : ", wordname);
                    return;
                }
                nflageidx = listcont.indexOf(DATA_FLIT_KEY);
            }
            // The batch is committed only when every record was inserted.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(db != null) {
                try {
                    db.endTransaction();
                    db.close();
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Counts WordTable rows whose bookid contains the given id; an exception or a null database
     * gives 0, and procDnLoadWords then downloads the list.
     */
    private int getRealWordNum(String _bookid) {
        MyOpenHelper dbHelper = new MyOpenHelper(this);
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            if (db != null) {
                Cursor cursor = db.rawQuery("select count(*) as c from WordTable where bookid like ?", new String[]{"%" + _bookid + "%"});
                long ltmp = 0;
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        ltmp = cursor.getLong(cursor.getColumnIndex("c"));
                    }
                    cursor.close();
                }
                db.close();
                return (int)ltmp;
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Checks the book's voices by sampling: it looks at up to the first 10 words and returns false
     * as soon as one has no mp3 on disk. An empty id, a book with no words, or an exception all
     * give true, so no voice download is started for them.
     */
    private boolean bookHaveWordVoice(String _bookid) {
        if (_bookid == null || _bookid.length() <= 0) return true;
        boolean bHaveVoice = true;
        MyOpenHelper dbHelper = new MyOpenHelper(this);
        String sql = "select * from WordTable where bookid like ? limit 10 offset 0;";
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            if (db != null) {
                Cursor cursor = db.rawQuery(sql, new String[]{"%" + _bookid + "%"});
                if(cursor != null) {
                    boolean hasRecord = cursor.moveToFirst();
                    while (hasRecord) {
                        String stTmp = cursor.getString(cursor.getColumnIndex("wordname"));
                        // Each word's voice path comes from CacheInfoMgr.getWordVoicePath with
                        // mode 0 and a fallback path in the system DB directory.
                        String mpfilePath = CacheInfoMgr.getWordVoicePath(this, stTmp, 0, CacheInfoMgr.Instance().getSystemDBPath(MainActivity_baktodel.this, stTmp + ".mp3"));
                        File fmp = new File(mpfilePath);
                        if (!fmp.exists()) {
                            bHaveVoice = false;
                            break;
                        }
                        hasRecord = cursor.moveToNext();
                    }
                    cursor.close();
                }
                db.close();
            }
        }catch(Exception e) { e.printStackTrace(); }
        return bHaveVoice;
    }

    /**
     * True when the book's voice zip exists in the system DB directory; an empty id also gives
     * true.
     */
    private boolean bookHaveVoiceZip(String _bookid) {
        if (_bookid == null || _bookid.length() <= 0) return true;
        String zippath = CacheInfoMgr.Instance().getSystemDBFilePath(MainActivity_baktodel.this, _bookid + ".zip");
        File fmp = new File(zippath);
        if (!fmp.exists()) return false;
        return true;
    }

    /**
     * The book id is nested in a Bundle under "bookinfo"; the service must unpack it the same way.
     */
    private void startDnVoiceZip(String _bookid) {
        Bundle arguments = new Bundle();
        arguments.putString("bookid", _bookid);
        Intent wdintent = new Intent(MainActivity_baktodel.this, DnWordVoiceService.class);
        wdintent.putExtra("bookinfo", arguments);
        startService(wdintent);
    }

    /**
     * Fetches a URL on a new thread and reports the result through mh_ProcessHandler: msg_ok with
     * the trimmed body as obj, or msg_nok on a non-2xx reply or an IOException.
     */
    private void DownLoad_Link_String(final String strUrl, final int msg_ok, final int msg_nok) {
        new Thread() {
            @Override
            public void run() {
                OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();
                // Connect and read each time out after 15 seconds, and either one ends as msg_nok
                // through the IOException branch.
                httpBuilder.connectTimeout(15, TimeUnit.SECONDS);
                httpBuilder.readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient okClient = httpBuilder.build();

                Request request = new Request.Builder().get().url(strUrl).build();
                Call call = okClient.newCall(request);
                try {
                    Response response = call.execute();
                    if (response.isSuccessful()) {
                        // Trimmed so that surrounding whitespace or newlines in the reply do not
                        // reach the key parsers.
                        String repstr = response.body().string().trim();//读取服务器返回的字符串
                        if (mh_ProcessHandler != null) {
                            Message msg = mh_ProcessHandler.obtainMessage();
                            msg.what = msg_ok;
                            msg.obj = repstr;
                            mh_ProcessHandler.sendMessage(msg);
                        }
                    } else {
                        response.close();
                        mh_ProcessHandler.sendEmptyMessage(msg_nok);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    mh_ProcessHandler.sendEmptyMessage(msg_nok);
                }
            }
        }.start();
    }

    /**
     * Keeps the account record in step with the external file. With no local username, a file that
     * holds a username is copied into local storage; with a local username, the local values are
     * written out to the file.
     */
    private void initPersonalInfo(){
        String config_file = this.getResources().getString(R.string.config_file);
        String user_key = this.getResources().getString(R.string.user_key);

        boolean bExistExStorage = false;
        SharedPreferences preferences = this.getSharedPreferences(config_file, this.MODE_PRIVATE);
        String username = preferences.getString(user_key, "");
        if (username.isEmpty()) {
            try {
                bExistExStorage = ExStorageHaveUserInfo();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (bExistExStorage) {
                try {
                    SyncExStorageToLocal();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        } else {
            try {
                SyncLocalToExStorage();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * True only when external storage is mounted, the user-info file exists, and the joined
     * non-blank lines yield a non-empty username under the user_key resource.
     */
    private boolean ExStorageHaveUserInfo() throws IOException {
        String state = Environment.getExternalStorageState();
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            return false; //SDCard暂时不可用
        }
        String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + this.getResources().getString(R.string.exfile_user_info);
        File file = new File(filePath);
        boolean bGetInfo = false;
        StringBuilder responseStrBuilder = new StringBuilder();
        if (file.exists()) {
            InputStream inputStream = new FileInputStream(file);
            BufferedReader in=new BufferedReader(new InputStreamReader(inputStream));
            try {
                String line;
                while ((line = in.readLine()) != null) {
                    if(line.trim().length() > 0) {
                        responseStrBuilder.append(line);
                    }
                }
            } finally {
                in.close();
                inputStream.close();
            }
            String username = CacheInfoMgr.getValueByKey(responseStrBuilder.toString(), this.getResources().getString(R.string.user_key));
            if(username != null && username.length() > 0) {
                bGetInfo = true;
            }
        }
        return bGetInfo;
    }

    /**
     * Copies username, net name and grade from the external file into SharedPreferences and
     * returns the username; it returns "" when storage is not mounted, and nothing is written when
     * the file has no username.
     */
    private String SyncExStorageToLocal() throws IOException {
        String state = Environment.getExternalStorageState();
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            return ""; //SDCard暂时不可用
        }
        String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + this.getResources().getString(R.string.exfile_user_info);
        File file = new File(filePath);
        String username = "";
        StringBuilder responseStrBuilder = new StringBuilder();
        if (file.exists()) {
            InputStream inputStream = new FileInputStream(file);

            BufferedReader in=new BufferedReader(new InputStreamReader(inputStream));
            try {
                String line;
                while ((line = in.readLine()) != null) {
                    if(line.trim().length() > 0) {
                        responseStrBuilder.append(line);
                    }
                }
            } finally {
                in.close();
                inputStream.close();
            }
            String usrinfo = responseStrBuilder.toString();
            username = CacheInfoMgr.getValueByKey(usrinfo, this.getResources().getString(R.string.user_key));
            String netname = CacheInfoMgr.getValueByKey(usrinfo, this.getResources().getString(R.string.net_name));
            String usergrade = CacheInfoMgr.getValueByKey(usrinfo, this.getResources().getString(R.string.user_grade));
            if(username != null && username.length() > 0) {
                String config_file = this.getResources().getString(R.string.config_file);
                String user_key = this.getResources().getString(R.string.user_key);
                SharedPreferences preferences = this.getSharedPreferences(config_file, this.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(user_key, username);
                editor.putString(this.getResources().getString(R.string.net_name), netname);
                int igrade = 0;
                // A grade that is missing or not numeric is stored as 0.
                if(CacheInfoMgr.isNumeric(usergrade)){
                    igrade = Integer.parseInt(usergrade);
                }
                editor.putInt(this.getResources().getString(R.string.user_grade), igrade);
                editor.commit();
            }
        }
        return username;
    }

    /**
     * Writes the local username, net name and grade to the external file as key=value pairs ended
     * by semicolons, using the resource strings as keys, and returns the username; "" means
     * storage was not mounted.
     */
    private String SyncLocalToExStorage() throws IOException {
        String state = Environment.getExternalStorageState();
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            return ""; //SDCard暂时不可用
        }
        String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + this.getResources().getString(R.string.exfile_user_info);

        File file = new File(filePath);
        if(!file.exists()) file.createNewFile();

        String config_file = this.getResources().getString(R.string.config_file);
        String user_key = this.getResources().getString(R.string.user_key);
        SharedPreferences preferences = this.getSharedPreferences(config_file, this.MODE_PRIVATE);
        String stusername = preferences.getString(user_key, "");
        String netname_key = this.getResources().getString(R.string.net_name);
        String stnetname = preferences.getString(netname_key, "");
        String usergrade = this.getResources().getString(R.string.user_grade);
        int igradetmp = preferences.getInt(usergrade, 0);
        // The keys are the same resource strings that SyncExStorageToLocal reads with
        // getValueByKey, so the two methods must agree on this format.
        String usrinfo = user_key + "=" + stusername + ";" + netname_key + "=" + stnetname + ";" + usergrade + "=" + igradetmp + ";";

        // FileWriter without the append flag replaces the file's contents each time.
        FileWriter fwrite = new FileWriter(file);
        try {
            fwrite.write(usrinfo);
            fwrite.flush();
        } finally {
            fwrite.close();
        }

        return stusername;
    }

}
