/*
 * Runs a timed word-matching game: each level places up to six words on a grid twice, and the
 * player taps two cells with the same word name to clear them. onCreate loads sounds on a worker
 * thread, builds the grid around one shared list that the adapter reads, restores any saved level
 * and score for the current book, and then waits for the ready dialog before the once-a-second
 * timer starts counting. Clearing a grid turns the elapsed seconds into points and draws the next
 * level until the word pool is used up. At that point a rating dialog appears, and a score that is
 * not below any locally stored one is posted to the server and stored in SQLite. Network calls run
 * on plain threads and report back through a handler that drops messages once onDestroy has run,
 * and onDestroy also saves progress for the next visit.
 */
package com.zalvorix.liquan.engcorner;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.king.view.flutteringlayout.FlutteringLayout;
import com.zalvorix.liquan.engcorner.DialogUtil.CommomDialog;
import com.zalvorix.liquan.engcorner.DialogUtil.ReadyDialog;
import com.zalvorix.liquan.engcorner.UserInfoUtil.UserInfoUtil;
import com.zalvorix.liquan.engcorner.sqlite.MyOpenHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class WordLinkMixActivity extends AppCompatActivity implements View.OnClickListener
{
    /**
     * Static, with a weak reference to the activity, so a queued message does not keep a finished
     * activity reachable. It is created in onCreate on the main thread, so the timer and network
     * threads post here to get their results onto the UI thread.
     */
    private static class WordLinkActHandler extends Handler
    {
        private final WeakReference<WordLinkMixActivity> mActivity;
        public WordLinkActHandler(WordLinkMixActivity act)
        {
            mActivity = new WeakReference<WordLinkMixActivity>(act);
        }

        @Override
        public void handleMessage(Message msg)
        {
            WordLinkMixActivity ma_service = mActivity.get();
            if (null != ma_service)
            {
                // A message is dropped if the activity has been collected or if onDestroy has
                // already cleared mb_isActivityRun, so late network replies and timer ticks do not
                // touch views after teardown.
                if (! ma_service.mb_isActivityRun)return;
            }
            else return;
            switch (msg.what)
            {
                case MSG_REFRESH_TIME:
                    ma_service.refreshTimeShow();
                    break;
                case MSG_DNSCORE_OK://获取网络最高分
                    // The object is the trimmed response body that DownLoad_Link_String fetched
                    // for the dnload_maxScore request.
                    String ss_ret = (String) msg.obj;
                    ma_service.showNetMaxScore(ss_ret);
                    break;
                case MSG_DNSCORE_NOK:
                    ma_service.tv_nettop.setText("---");
                    break;
                // The upload reply is only logged and changes nothing on screen.
                case MSG_UPLDSCORE_OK://上传游戏成绩
                    String ss_upret = (String) msg.obj;
                    Log.i("dev-upldscore-", ss_upret);
                    break;
                case MSG_UPLDSCORE_NOK:
                    Log.i("dev-upldscore-","MSG_UPLDSCORE_NOK");
                    break;
            }
        }
    }

    /**
     * Codes for WordLinkActHandler. The OK/NOK pairs are handed to DownLoad_Link_String or sent by
     * doSaveNetScore, so every code must stay distinct.
     */
    private static final int MSG_REFRESH_TIME = 2322;
    private static final int MSG_DNSCORE_OK = 2338;
    private static final int MSG_DNSCORE_NOK = 2339;
    private static final int MSG_UPLDSCORE_OK = 2355;
    private static final int MSG_UPLDSCORE_NOK = 2356;

    /**
     * Numerator of the per-level reward in calcLevelScore, so fewer seconds per level give more
     * points.
     */
    private static final int MAX_SCORE = 4000;
    private static final int PHOTO_REQUEST_GALLERY = 2;
    private ImageButton ibtn_back;
    private ImageButton ibtn_setting;
    private BottomSheetDialog sheetDialog;
    private View popView = null;
    private View focus;
    /**
     * File name of the JPEG saved from the gallery. It is also the preference value that means a
     * custom background is set.
     */
    private static final String BACKPHOTOFILE = "engbackphoto.jpg";
    /**
     * Preference value under game_ground_file that init_BackGround treats as a plain white
     * background. It is also the default when nothing is stored.
     */
    private static final String NOBACKHOTO = "NONE";
    private TextView tv_title;
    private TextView tv_curtime;
    private TextView tv_localtop;
    private TextView tv_nettop;
    private ImageButton ibtn_play;
    private GridView gv_wordlink;

    private WordLinkMixAdapter ma_wordLinkAdapter;
    /**
     * Grid cells read by the adapter. Each map holds wordname, worddesc, havepic, showtype ("0" or
     * "1" for the two copies of a word), selstate ("1" while tapped) and resulttag ("1" once
     * matched); the list is cleared and refilled in place on every level.
     */
    private ArrayList<HashMap<String, String>> arrDataList;

    private static final int GAME_START = 1;
    private static final int GAME_FINISH = 2;
    /**
     * Words per level. The grid holds twice this many cells, and calcMaxLevel divides the pool
     * size by it.
     */
    private static final int LNWORD_MAX_NUM = 6;

    /**
     * Stays GAME_START until procGameEnd sets GAME_FINISH. The play button refuses to resume a
     * finished game, and restartLinkGame sets it back.
     */
    private int mi_gamestate;
    /**
     * Word pool for the whole game. selstate "1" marks a word already dealt in an earlier level so
     * that selectOneWordCanLink prefers the unused ones.
     */
    private ArrayList<HashMap<String, String>> arrWordSource;
    /**
     * False before the ready dialog confirms, while paused and after the game ends. The timer
     * thread reads it to decide whether to count, and the grid listener reads it to decide whether
     * a tap counts.
     */
    private boolean mb_gameStarted;

    private int mi_curLevel;
    private int mi_maxLevel;
    private int mi_curScore;
    /**
     * Seconds spent on the current level. It is incremented on the Timer thread, reset by
     * restartTimeTick, and turned into points by calcLevelScore.
     */
    private int mi_TimeTick;
    private TextView tv_bookname;

    private Button btn_gackgndset;
    private Button btn_noneback;
    private int mi_netMaxScore;
    private Handler mh_ProcessHandler;
    private Timer timer;
    private TimerTask timerTask;

    private SoundPool ms_soundpool;
    private Map<String, Integer> map_soundid;
    private RadioGroup rd_wordsize;
    public static final int[] NameSizeRadioId = {R.id.rbtn_small, R.id.rbtn_middle, R.id.rbtn_big};
    public static final int[] DescSizeRadioId = {R.id.rbtn_small1, R.id.rbtn_middle1, R.id.rbtn_big1};
    private RadioGroup rd_descsize;
    private RadioGroup rd_wordsource;
    private boolean mb_isActivityRun;
    /**
     * Holds word names rather than taps, so repeated misses on one word count once in the end
     * rating. restartLinkGame clears it.
     */
    private Set<String> mset_errorwords;//错误选择
    /**
     * The values 0 and 1 are what setWordSourceType stores under link_word_source and what
     * initWordSource branches on.
     */
    private int WORD_SRC_BOOK = 0;//cihui benshu
    private int WORD_SRC_REVIEW = 1;//fu xi ci hui
    private int mi_wordsource;//ci hui laiyuan
    FlutteringLayout flutteringLayout;//piaohuatu

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wordlink);
        
        mb_isActivityRun = true;
        mh_ProcessHandler = new WordLinkActHandler(this);
        mi_curLevel = 0;
        mi_maxLevel = 0;
        mi_curScore = 0;
        mi_TimeTick = 0;
        mi_netMaxScore = 0;
        mi_gamestate = GAME_START;
        mb_gameStarted = false;
        ms_soundpool = null;
        map_soundid = new HashMap<>();
        mset_errorwords = new HashSet<>();
        // Order matters here. initUI must create arrWordSource and the adapter before
        // startLinkGame fills them, and the timer starts last but counts only once mb_gameStarted
        // is set by the ready dialog or the play button.
        init_SoundPool();
        initUI();
        init_BackGround();
        load_Content();//加载最高网络分数
        startLinkGame();
        init_Timer();
    }

    private void init_Timer()
    {
        timer = new Timer();
        // Runs on the Timer's own thread. It bumps the tick directly and posts MSG_REFRESH_TIME so
        // that the label is updated on the main thread.
        timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            if (mb_gameStarted) {
                                mi_TimeTick++;
                                mh_ProcessHandler.sendEmptyMessage(MSG_REFRESH_TIME);
                            }
                        }
                    };
        // Fires at once and then every 1000 ms for the life of the activity. Pausing stops the
        // counting but does not stop the timer; only onDestroy cancels it.
        timer.schedule(timerTask, 0, 1000);
    }

    private void refreshTimeShow()
    {
        // A zero tick, as right after a level reset, leaves the previous time on screen until the
        // next second arrives.
        if (mi_TimeTick > 0)
        {
            String ss_time = CacheInfoMgr.getTimeString(mi_TimeTick);
            tv_curtime.setText(ss_time);
        }
    }

    private void initUI()
    {
        focus = findViewById(R.id.focus);
        flutteringLayout = (FlutteringLayout) findViewById(R.id.flutteringLayout);
        ibtn_back = (ImageButton) findViewById(R.id.ibtn_back);
        ibtn_setting = (ImageButton) findViewById(R.id.ibtn_setting);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_curtime = (TextView) findViewById(R.id.tv_curtime);
        tv_localtop = (TextView) findViewById(R.id.tv_localtop);
        tv_nettop = (TextView) findViewById(R.id.tv_nettop);
        ibtn_play = (ImageButton) findViewById(R.id.ibtn_play);
        tv_bookname = (TextView) findViewById(R.id.tv_bookname);

        // The "bookinfo" extra becomes the book label, and doSaveNetScore later reads that label
        // back as the gamename form field.
        Intent it_getinfo = getIntent();
        if (it_getinfo != null)
        {
            String ss_bookname = it_getinfo.getStringExtra("bookinfo");
            if (ss_bookname != null)
            {
                tv_bookname.setText(ss_bookname);
            }
        }
        tv_localtop.setText("0");
        tv_curtime.setText("00:00:00");
        CacheInfoMgr.setTextAutoSize(tv_localtop, 14, 20);
        CacheInfoMgr.setTextAutoSize(tv_curtime, 14, 20);
        CacheInfoMgr.setTextAutoSize(tv_nettop, 14, 20);
        ibtn_back.setOnClickListener(this);
        ibtn_setting.setOnClickListener(this);
        tv_nettop.setOnClickListener(this);
        ibtn_play.setOnClickListener(this);
        gv_wordlink = (GridView) findViewById(R.id.gv_wordlink);
        // Taps before the ready dialog is confirmed, while paused or after the game has ended are
        // ignored here.
        gv_wordlink.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                    {
                        if (mb_gameStarted)
                        {
                            procWordItemClick(position);
                        }
                    }
                }
        );
        arrDataList = new ArrayList<>();
        // The adapter keeps this list object for good. Later code only clears and refills it and
        // then calls notifyDataSetChanged.
        ma_wordLinkAdapter = createWordLinkAdapter(arrDataList);
        // Both sizes come from SharedPreferences with default index 1, the middle size.
        ma_wordLinkAdapter.setWordDescFontSize(getWordDescFontSize());
        ma_wordLinkAdapter.setWordNameFontSize(getWordNameFontSize());
        gv_wordlink.setAdapter(ma_wordLinkAdapter);
        arrWordSource = new ArrayList<>();
    }

    // 子类（WordLinkActivity）覆盖此方法换用自己的格子适配器
    protected WordLinkMixAdapter createWordLinkAdapter(ArrayList<HashMap<String, String>> datas)
    {
        // Called once from initUI. The returned adapter also receives the font-size settings and
        // every later notifyDataSetChanged.
        return new WordLinkMixAdapter(this, datas);
    }

//从网络中读取信息
    private void load_Content()
    {
        dnload_maxScore();
    }
//下载最高分
    private void dnload_maxScore()
    {
        String ss_bookid = CacheInfoMgr.getCurLearnBookid(this);
        // The SYSBOOK_DIY book has no server ranking, so the label shows "---" and no request is
        // made.
        if (ss_bookid.equals("SYSBOOK_DIY"))
        {
            tv_nettop.setText("---");
        }
        else
        {
            // The request becomes the get_maxgmscore_asp string resource plus
            // "?gametype=LINK&gameid=" and the current book id. The reply comes back as
            // MSG_DNSCORE_OK with the body, or as MSG_DNSCORE_NOK.
            StringBuilder sb_url = new StringBuilder(getResources().getString(R.string.get_maxgmscore_asp));
            sb_url.append("?gametype=");
            sb_url.append("LINK");
            sb_url.append("&gameid=");
            sb_url.append(CacheInfoMgr.getCurLearnBookid(this));
            String ss_url = sb_url.toString();
            DownLoad_Link_String(ss_url, MSG_DNSCORE_OK, MSG_DNSCORE_NOK);
        }
    }
//显示历史最高分
    private void showNetMaxScore(String resbody)
    {
        if (resbody == null || resbody.length() <= 0)tv_nettop.setText("---");
        // The "score" value is pulled out of the body with getValueByKey. Only a numeric value is
        // shown and kept in mi_netMaxScore; anything else shows "---".
        String ss_score = CacheInfoMgr.getValueByKey(resbody, "score");
        if(CacheInfoMgr.isNumeric(ss_score.trim()))
        {
            tv_nettop.setText(ss_score);
            mi_netMaxScore = CacheInfoMgr.parse2Int(ss_score.trim());
        }
        else
        {
            tv_nettop.setText("---");
        }
    }
//上传最高分
    private void upload_maxScore()
    {
        String ss_bookid = CacheInfoMgr.getCurLearnBookid(this);
        if (ss_bookid.equals("SYSBOOK_DIY"))return;
        // Both steps run only when the current score is not below any stored LINK score for this
        // book. A tie therefore passes and adds another row. saveLocalScore runs on this thread
        // right after the upload thread starts.
        if (checkScoreMax(ss_bookid))
        {
            doSaveNetScore(ss_bookid);
            saveLocalScore(ss_bookid);
        }
    }

    private void doSaveNetScore(final String strbookid)
    {
        if (strbookid == null || strbookid.length() <= 0)return;
        final String strUserName = getCurrentUserID();
        // Without a stored user key nothing is uploaded. The local score is still inserted by
        // upload_maxScore.
        if (strUserName == null || strUserName.length() <= 0)return;
        SharedPreferences sp_info = getSharedPreferences(getResources().getString(R.string.config_file), MODE_PRIVATE);
        // The display name falls back to the built-in anonymous-user string when none is saved.
        final String strNetName = sp_info.getString(getResources().getString(R.string.net_name), "匿名用户");//网名
        final String strbookname = tv_bookname.getText().toString();

        new Thread()
        {
            @Override
            public void run() {
                String ss_url = getResources().getString(R.string.save_maxgmscore_asp);
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.connectTimeout(15, TimeUnit.SECONDS);
                builder.readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient httpClient = builder.build();

                // mi_curScore is read when the worker thread builds the form, not when
                // doSaveNetScore is called.
                FormBody requestBody = new FormBody.Builder()
                        .add("username", strUserName)
                        .add("netname", strNetName)
                        .add("gameid", strbookid)
                        .add("gametype", "LINK")
                        .add("score", "" + mi_curScore)
                        .add("gamename", strbookname)
                        .build();

                Request request= new Request.Builder().post(requestBody).url(ss_url).build();
                Call call = httpClient.newCall(request);
                try
                {
                    // This is a blocking call on the worker thread, and both the connect and read
                    // timeouts are 15 seconds.
                    Response response = call.execute();
                    if (response.isSuccessful())
                    {
                        String ss_body = response.body().string().trim();
                        Log.i("dev-result", ss_body);
                        Message msg = mh_ProcessHandler.obtainMessage();
                        msg.what = MSG_UPLDSCORE_OK;
                        msg.obj = ss_body;
                        mh_ProcessHandler.sendMessage(msg);
                    }
                    else
                    {
                        // An unsuccessful HTTP status and an IOException both end in
                        // MSG_UPLDSCORE_NOK, which the handler only logs.
                        response.close();
                        mh_ProcessHandler.sendEmptyMessage(MSG_UPLDSCORE_NOK);
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    mh_ProcessHandler.sendEmptyMessage(MSG_UPLDSCORE_NOK);
                }
            }
        }.start();
    }
//获取当前用户
    private String getCurrentUserID()
    {
        String configFile = getResources().getString(R.string.config_file);
        SharedPreferences sp_config = getSharedPreferences(configFile, MODE_PRIVATE);
        String userKeyName = getResources().getString(R.string.user_key);
        String userkey = sp_config.getString(userKeyName, "");
        return userkey;
    }

    /**
     * Inserts one new GameScore row per call with no check for existing rows, using the current
     * mi_curScore. Exceptions are printed and ignored.
     */
    private void saveLocalScore(String ss_bookid)
    {
        if (ss_bookid == null || ss_bookid.length() <= 0)return;
        MyOpenHelper moHelper = new MyOpenHelper(this);
        try
        {
            SQLiteDatabase sqLiteDatabase = moHelper.getReadableDatabase();
            if (sqLiteDatabase != null)
            {
                ContentValues value = new ContentValues();
                value.put("gameid", ss_bookid);
                value.put("gametype", "LINK");
                value.put("score", mi_curScore);
                sqLiteDatabase.insert("GameScore", null, value);
                sqLiteDatabase.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns false as soon as any stored row for this book, with a gametype containing LINK, has
     * a higher score. For stored scores 300 and 500, a current 500 returns true and 499 returns
     * false. An empty id or a database exception leaves the result true.
     */
    private boolean checkScoreMax(String ss_bookid)
    {
        boolean ret = true;
        if (ss_bookid == null || ss_bookid.length() <= 0)
        {
            return (true);
        }
        MyOpenHelper moHelper = new MyOpenHelper(this);
        try
        {
            SQLiteDatabase sqLiteDatabase = moHelper.getReadableDatabase();
            if (sqLiteDatabase != null) {
                Cursor cursor = sqLiteDatabase.query("GameScore", null, "gameid = ? and gametype like ? ",
                        new String[]{ss_bookid, "%LINK%"}, null, null, null);
                if (cursor != null) {
                    for (boolean b = cursor.moveToFirst(); b; b = cursor.moveToNext()) {
                        int score = cursor.getInt(cursor.getColumnIndex("score"));
                        if (score > mi_curScore) {
                            ret = false;
                            break;
                        }
                    }
                    cursor.close();
                }
                sqLiteDatabase.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return ret;
    }

    private void procWordItemClick(int position)
    {
        if(arrDataList == null || position < 0 || position >= arrDataList.size())return;
        Map<String, String> map_data = arrDataList.get(position);
        if (map_data != null)
        {
            // Cells already matched react to nothing, not even the click sound.
            String ss_tag = map_data.get("resulttag");
            if (ss_tag != null && ss_tag.equals("1"))
            {
                //已匹配
                return;
            }
        }
        playTipVoice("click");//播放点击声音
        int i_sel = getCurSelectedItem();
        // With nothing selected the tap selects this cell. Tapping the selected cell again keeps
        // it selected instead of toggling it off.
        if (i_sel < 0 || i_sel == position)
        {
            setSelectedWordItem(position);
        }
        else
        {
            // The pair matches when both cells carry the same wordname, whichever of the two
            // display forms each cell shows.
            boolean b_ret = checkLinkWords(i_sel, position);
            if (b_ret)
            {
                playTipVoice("right");//播放正确声音
                invisableLinkWords(i_sel, position);
                showFluterHeart();
            }
            else
            {
                playTipVoice("wrong");//播放错误声音
                // Only the word of the second tapped cell is recorded as an error.
                String ss_word = arrDataList.get(position).get("wordname");
                mset_errorwords.add(ss_word);//记录错误单词
            }
            // After any pair attempt, right or wrong, no cell stays selected. This keeps
            // getCurSelectedItem to at most one selected cell.
            clearSelStateAll();
        }
        ma_wordLinkAdapter.notifyDataSetChanged();
        // When the last pair is cleared, the level is scored with the current tick before
        // nextLevel resets it.
        if (checkAllLinkOK())
        {
            calcLevelScore();
            nextLevel();
        }
    }
//播放桃心图
    private void showFluterHeart()
    {
        flutteringLayout.addHeart();
    }

    /**
     * Only a resulttag of "0" counts as unmatched, so cells without the key count as done.
     */
    private boolean checkAllLinkOK()
    {
        if (arrDataList == null)return false;
        for (int i = 0; i < arrDataList.size(); i++)
        {
            String ss_resulttag = arrDataList.get(i).get("resulttag");
            if (ss_resulttag != null && ss_resulttag.equals("0"))
            {
                return (false);
            }
        }
        return (true);
    }
//计算奖励积分,奖励积分为4000除以用的时间（秒）再加上余数
    private void calcLevelScore()
    {
        int ii_score = 0;
        if (mi_TimeTick > 0)
        {
            // For 30 seconds this gives 4000/30 = 133 plus 4000%30 = 10, which is 143. For 7
            // seconds it gives 571 + 3 = 574. A zero tick, possible when the board is cleared
            // before the first timer tick, scores nothing.
            ii_score = (MAX_SCORE / mi_TimeTick) + (MAX_SCORE % mi_TimeTick);
        }
        mi_curScore += ii_score;
        tv_localtop.setText("" + mi_curScore);
        // The same reward is also added to the user's local total through UserInfoUtil, with a
        // label string that contains the points.
        UserInfoUtil.addUserScoreofLocal(this, ii_score, "    奖励积分 " + ii_score + "    ");
    }

    private void nextLevel()
    {
        // The level is incremented first so that showWordLinkData can see the pool is exhausted
        // and end the game. The tick is reset afterwards so the next board starts from zero.
        mi_curLevel++;
        showWordLinkData();
        restartTimeTick();
    }

    private void restartTimeTick()
    {
        mi_TimeTick = 0;
    }

    private boolean checkLinkWords(int i_sel, int position)
    {
        boolean ret = false;
        // Indexes out of range, or a null name on either side, never count as a match.
        if (arrDataList == null || i_sel < 0 || i_sel >= arrDataList.size() ||
                position < 0 || position >= arrDataList.size())
        {
            return (false);
        }
        String ss_wordname1 = arrDataList.get(i_sel).get("wordname");
        String ss_wordname2 = arrDataList.get(position).get("wordname");
        if (ss_wordname1 != null && ss_wordname2 != null &&
                ss_wordname1.equals(ss_wordname2))
        {
            ret = true;
        }

        return (ret);
    }
//连线成功，将两个已连单词标记为已匹配
    private void invisableLinkWords(int i_sel, int position)
    {
        if (arrDataList == null)return;
        if(i_sel >= 0 && i_sel < arrDataList.size())
        {
            arrDataList.get(i_sel).put("resulttag", "1");
        }
        if(position >= 0 && position < arrDataList.size())
        {
            arrDataList.get(position).put("resulttag", "1");
        }
    }

    private void clearSelStateAll()
    {
        if (arrDataList == null)return;
        for(int i = 0; i < arrDataList.size(); i++)
        {
            arrDataList.get(i).put("selstate", "0");
        }
    }

    private void setSelectedWordItem(int position)
    {
        if (arrDataList == null || position < 0 || position >= arrDataList.size())return;
        arrDataList.get(position).put("selstate", "1");
        ma_wordLinkAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the first cell whose selstate is "1", or -1. Because every pair attempt clears all
     * selections, at most one cell is selected here.
     */
    private int getCurSelectedItem()
    {
        int ret = -1;
        for(int i = 0; i < arrDataList.size(); i++)
        {
            String ss_sel = arrDataList.get(i).get("selstate");
            if (ss_sel != null && ss_sel.equals("1"))
            {
                return (i);
            }
        }
        return (ret);
    }

    private void startLinkGame()
    {
        // The source type must be read before initWordSource, which branches on mi_wordsource.
        mi_wordsource = getWordSourceType();//单词来源
        String ss_bookid = CacheInfoMgr.getCurLearnBookid(this);
        if(ss_bookid == null || ss_bookid.length() <= 0)
        {
            // With no book chosen the board stays empty and no ready dialog appears, although
            // init_Timer still runs afterwards.
            Toast.makeText(this, "还没有选择的单词书，请先选定单词书！", Toast.LENGTH_SHORT).show();
            return;
        }
        initWordSource(ss_bookid);
        // Must follow initWordSource, because calcMaxLevel inside it counts the freshly loaded
        // pool.
        initGameInfo(ss_bookid);
        showWordLinkData();
        // The game stays paused until the player confirms this dialog or presses play.
        showStartGameTip();
    }

    /**
     * Unlike startLinkGame, this ignores saved progress and shows no ready dialog. mb_gameStarted
     * is left as it is, so a running game continues on the new board at once.
     */
    private void restartLinkGame()
    {
        String ss_bookid = CacheInfoMgr.getCurLearnBookid(this);
        if(ss_bookid == null || ss_bookid.length() <= 0)
        {
            Toast.makeText(this, "还没有选择的单词书，请先选定单词书！", Toast.LENGTH_SHORT).show();
            return;
        }
        initWordSource(ss_bookid);
        mset_errorwords.clear();
        mi_maxLevel = calcMaxLevel();
        mi_curLevel = 0;
        mi_curScore = 0;
        mi_gamestate = GAME_START;
        showWordLinkData();
        restartTimeTick();
    }

    /**
     * Reads a preference string such as "GAMEID=b1;GMLEVEL=2;GMSCORE=350;". If b1 is the current
     * book and the pool allows more than two levels, play resumes at level 2 with 350 points. A
     * different book id leaves level and score at zero.
     */
    private void initGameInfo(String ss_bookid)
    {
        try
        {
            mi_maxLevel = calcMaxLevel();
            SharedPreferences pf_gameinfo = getSharedPreferences(getResources().getString(R.string.config_file), MODE_PRIVATE);
            String gameinfo = pf_gameinfo.getString(getResources().getString(R.string.link_game_info), "").trim();
            if (gameinfo.length() <= 0)return;
            String ss_gameid = CacheInfoMgr.getValueByKey(gameinfo, "GAMEID");
            if (ss_gameid.equals(ss_bookid))
            {
                String ss_piontstr = "";
                try
                {
                    ss_piontstr = CacheInfoMgr.getValueByKey(gameinfo, "GMLEVEL");
                    if(CacheInfoMgr.isNumeric(ss_piontstr))
                    {
                        mi_curLevel = CacheInfoMgr.parse2Int(ss_piontstr);
                        // A saved level at or beyond the current level count, for example after
                        // the pool shrank, starts the game over at level 0.
                        if (mi_curLevel >= mi_maxLevel)mi_curLevel = 0;
                    }
                    // The score is restored only alongside a level above 0, so a game saved as
                    // finished starts again from zero points.
                    if (mi_curLevel > 0)
                    {
                        ss_piontstr = CacheInfoMgr.getValueByKey(gameinfo, "GMSCORE");
                        if (CacheInfoMgr.isNumeric(ss_piontstr))
                        {
                            mi_curScore = CacheInfoMgr.parse2Int(ss_piontstr);
                        }
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    private void saveGameInfo()
    {
        String ss_bookid = CacheInfoMgr.getCurLearnBookid(this);
        // A finished game is saved with level 0 so the next launch starts fresh. Its score is
        // written but initGameInfo ignores it.
        if (mi_gamestate == GAME_FINISH)mi_curLevel = 0;
        int ii_level = mi_curLevel;
        int ii_score = mi_curScore;
        //save
        SharedPreferences pf_gameinfo = getSharedPreferences(getResources().getString(R.string.config_file), MODE_PRIVATE);
        String gamepreinfo = getResources().getString(R.string.link_game_info);
        SharedPreferences.Editor editor = pf_gameinfo.edit();
        StringBuilder sb_info = new StringBuilder("GAMEID=");
        sb_info.append(ss_bookid);
        sb_info.append(";");
        sb_info.append("GMLEVEL=");
        sb_info.append(ii_level);
        sb_info.append(";");
        sb_info.append("GMSCORE=");
        sb_info.append(ii_score);
        sb_info.append(";");
        editor.putString(gamepreinfo, sb_info.toString());
        // apply writes the preferences asynchronously, which lets this run from onDestroy without
        // blocking.
        editor.apply();
    }

    private void showStartGameTip()
    {
        ReadyDialog dialog = new ReadyDialog(this, R.style.dialog, "", new ReadyDialog.OnCloseListener()
        {
            @Override
            public void onClick(Dialog dialog, boolean confirm)
            {
                if (confirm)
                {
                    dialog.dismiss();
                    playTipVoice("ready");
                    //2秒后开始
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            //execute the task
                            mb_gameStarted = true;
                            ibtn_play.setImageResource(R.drawable.storypause);
                        }
                    }, 2000);
                }
            }
        });
        dialog.show();
    }

    private void showWordLinkData()
    {
        // With an empty pool nothing is drawn. This also guarantees that selectLinkWordstoShow
        // never calls nextInt with a bound of zero.
        if(mi_maxLevel <= 0)return;
        if (mi_curLevel >= mi_maxLevel)
        {
            procGameEnd();
            return;
        }
        // The title is 1-based, for example "1/4" on the first of four levels.
        int ii_show = mi_curLevel + 1;
        tv_title.setText(ii_show + "/" + mi_maxLevel);
        tv_localtop.setText("" + mi_curScore);
        selectLinkWordstoShow();
    }
//游戏结束
    private void procGameEnd()
    {
        // Stops taps and counting, and marks the game finished so that the play button will not
        // resume it.
        mb_gameStarted = false;
        mi_gamestate = GAME_FINISH;
        if(ibtn_play != null)ibtn_play.setImageResource(R.drawable.playstory);
        playTipVoice("over");
        final AlertDialog.Builder ad_dialog = new AlertDialog.Builder(this);
        AlertDialog dialog = ad_dialog.create();
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alertend_dialog);
        RatingBar rb_rating = (RatingBar) window.findViewById(R.id.bar_score);
        int ii_worksize = arrWordSource.size();
        int i_worderr = mset_errorwords.size();
        float ff_rating = 5.0f;
        // The share of words never missed, times 50 and truncated, gives the stars. For 20 words
        // with 3 misses: 0.85*50 = 42, 42%10 = 2 is non-zero, so 4.2+0.5 = 4.7. With no misses it
        // is 50, which gives 5.0. An empty pool, or more misses than words, keeps 5.0.
        if (ii_worksize > 0 && ii_worksize >= i_worderr)
        {
            float ff_rate = (float)(ii_worksize - i_worderr) / (float)ii_worksize;
            int ii_irate = (int)(ff_rate * 50);
            if (ii_irate % 10 > 0)
            {
                ff_rating = (ii_irate / 10.0F) + 0.5F;
            }
            else
            {
                ff_rating = ii_irate / 10.0F;
            }
        }
        rb_rating.setRating(ff_rating);
        //上传最高分
        upload_maxScore();
        //保存连线游戏日期
        UserInfoUtil.saveLinkDateDay(this);
    }
//选择单词显示-
    private void selectLinkWordstoShow()
    {
        // Draws up to six words, each from a random start in the pool, letting
        // selectOneWordCanLink move on to an unused word. Near the end, when fewer than six unused
        // words remain, its fallback returns used ones, so a board can repeat words.
        if(arrWordSource == null)return;
        int ii_size = arrWordSource.size();
        Random rd_select = new Random();
        ArrayList<HashMap<String, String>> arr_selWords = new ArrayList<>();
        for(int i = 0; i < LNWORD_MAX_NUM; i++)
        {
            int ii_sel = rd_select.nextInt(ii_size);
            HashMap<String, String> map_selword = selectOneWordCanLink(ii_sel);
            if(map_selword != null)
            {
                arr_selWords.add(map_selword);
            }
        }
        // Cell pairs come from i/2, and showtype alternates "0","1". For six words that means
        // twelve cells, and cells 0 and 1 both carry word 0.
        int i_num = arr_selWords.size() * 2;//每个单词占两个格子
        // Every cell is first filled with an empty wordname, which putWordInfotoDataList treats as
        // a free slot.
        arrDataList.clear();
        for(int i = 0; i < i_num; i++)
        {
            HashMap<String, String> map_selword = new HashMap<>();
            map_selword.put("wordname", "");
            arrDataList.add(map_selword);
        }
        for(int i = 0; i < i_num; i++)
        {
            HashMap<String, String> tmpword = arr_selWords.get(i / 2);
            String showtype = "" + (i % 2);
            // The random target may already be taken, in which case putWordInfotoDataList probes
            // forward to the next free cell.
            int ii_sel = rd_select.nextInt(i_num);
            putWordInfotoDataList(tmpword, ii_sel, showtype);
        }
        ma_wordLinkAdapter.notifyDataSetChanged();
    }

    private void putWordInfotoDataList(HashMap<String, String> tmpword, int i_index, String showtype)
    {
        if(tmpword == null || i_index < 0 || i_index >= arrDataList.size())return;
        String wordname = tmpword.get("wordname");
        String worddesc = tmpword.get("worddesc");
        String havepic = tmpword.get("havepic");
        HashMap<String, String> map_item = arrDataList.get(i_index);
        String ss_itemname = map_item.get("wordname");
        // When the target is occupied, the search steps forward and wraps around. For example,
        // with 12 cells and a target of 11 occupied, it tries 0, then 1, and so on. There are as
        // many placements as cells, so a free slot is always found.
        if(ss_itemname != null && ss_itemname.length() > 0)
        {
            //位置已占用，向后查找空位
            int iend = -1;
            for(int i = 0; i < arrDataList.size(); i++)
            {
                i_index++;
                if(i_index >= arrDataList.size())
                {
                    i_index = 0;
                }
                map_item = arrDataList.get(i_index);
                ss_itemname = map_item.get("wordname");
                if(ss_itemname == null || ss_itemname.length() <= 0)
                {
                    iend = i_index;
                    break;
                }
            }
            if (iend < 0)return;
            map_item = arrDataList.get(iend);
        }
        map_item.put("wordname", wordname);
        map_item.put("worddesc", worddesc);
        map_item.put("showtype", showtype);
        map_item.put("havepic", havepic);
        // Each placed cell starts unselected and unmatched, which is what checkAllLinkOK and
        // getCurSelectedItem rely on.
        map_item.put("selstate", "0");
        map_item.put("resulttag", "0");
    }

    /**
     * Returns a copy of the name, description and havepic of a chosen pool word, and marks that
     * pool entry used. It returns null on a bad index or on an exception such as a missing
     * selstate.
     */
    private HashMap<String, String> selectOneWordCanLink(int ii_sel)
    {
        HashMap<String, String> ret = new HashMap<>();
        if(arrWordSource == null)return null;
        if ( ii_sel < 0 || ii_sel >= arrWordSource.size())return null;
        try
        {
            HashMap<String, String> map_tmp = arrWordSource.get(ii_sel);
            String selState = map_tmp.get("selstate");
            boolean b_isok = false;
            if (selState.equals("0"))
            {
                b_isok = true;
            }
            else
            {
                // Starting after ii_sel, the loop visits each entry once, wrapping to 0, and stops
                // at the first entry still marked "0".
                for (int i = 0; !b_isok && i < arrWordSource.size(); i++)
                {
                    ii_sel++;
                    if (ii_sel >= arrWordSource.size())ii_sel = 0;
                    HashMap<String, String> nextMap = arrWordSource.get(ii_sel);
                    String nextSelState = nextMap.get("selstate");
                    if (nextSelState.equals("0"))
                    {
                        b_isok = true;
                        map_tmp = nextMap;
                    }
                }
            }
            if (b_isok)
            {
                String wordname = map_tmp.get("wordname");
                String worddesc = map_tmp.get("worddesc");
                String havepic = map_tmp.get("havepic");
                ret.put("wordname", wordname);
                ret.put("worddesc", worddesc);
                ret.put("havepic", havepic);
                map_tmp.put("selstate", "1");
            }
            else
            {
                // When every entry is already marked, the entry where the scan ended is copied and
                // returned anyway.
                String wordname = map_tmp.get("wordname");
                String worddesc = map_tmp.get("worddesc");
                String havepic = map_tmp.get("havepic");
                ret.put("wordname", wordname);
                ret.put("worddesc", worddesc);
                ret.put("havepic", havepic);
                map_tmp.put("selstate", "1");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            ret = null;
        }
        return ret;
    }

    /**
     * This is a ceiling division. For example, 20 words give 20/6 = 3 with remainder 2, so 4
     * levels, and 0 words give 0 levels.
     */
    private int calcMaxLevel()
    {
        int ret = 0;
        try
        {
            if(arrWordSource != null)
            {
                int i_num = arrWordSource.size();
                ret = i_num / LNWORD_MAX_NUM;
                if (i_num % LNWORD_MAX_NUM > 0)ret += 1;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            ret = 0;
        }
        return ret;
    }

    private void initWordSource(String bookId)
    {
        if (bookId == null || bookId.length() <= 0)return;
        // A value of -1 from a failed preference read is not WORD_SRC_BOOK, so it takes the review
        // branch.
        if (mi_wordsource == WORD_SRC_BOOK)
        {
            initWordSourceBook(bookId);
        }
        else
        {
            initWordSourceReview(bookId);
        }
    }

    private void initWordSourceReview(String bookId)
    {
        arrWordSource.clear();
        // Each review word gets selstate "0" so that selectOneWordCanLink can deal it.
        CacheInfoMgr.Instance().getTodayMixReviewWords(this, bookId, arrWordSource);
        if (arrWordSource.size() > 0)
        {
            for(int i = 0; i < arrWordSource.size(); i++)
            {
                HashMap<String, String> map_tmp = arrWordSource.get(i);
                if(map_tmp != null)map_tmp.put("selstate", "0");
            }
        }
        else
        {
            // The switch to whole-book words happens only in memory. The stored preference still
            // says review, so the next launch tries review words again.
            mi_wordsource = WORD_SRC_BOOK;
            Toast.makeText(this, "当前没有复习单词内容，使用全本单词！", Toast.LENGTH_SHORT).show();
            initWordSourceBook(bookId);
        }
    }

    private void initWordSourceBook(String bookId)
    {
        if(bookId == null || bookId.length() <= 0)return;
        MyOpenHelper moHelper = new MyOpenHelper(this);
        // Every word of the book becomes one pool entry with selstate "0". If the query fails, the
        // pool keeps whatever it held before.
        String ss_sql = "select * from WordTable where bookid = ?;";
        try
        {
            SQLiteDatabase sqLiteDatabase = moHelper.getReadableDatabase();
            if (sqLiteDatabase != null)
            {
                Cursor cursor = sqLiteDatabase.rawQuery(ss_sql, new String[]{bookId});
                if (cursor != null)
                {
                    arrWordSource.clear();
                    for (boolean b = cursor.moveToFirst(); b; b = cursor.moveToNext())
                    {
                        String wordname = cursor.getString(cursor.getColumnIndex("wordname"));
                        String worddesc = cursor.getString(cursor.getColumnIndex("worddesc"));
                        String havepic = cursor.getString(cursor.getColumnIndex("havepic"));
                        HashMap<String, String> map_item = new HashMap<>();
                        map_item.put("wordname", wordname);
                        map_item.put("worddesc", worddesc);
                        map_item.put("havepic", havepic);
                        map_item.put("selstate", "0");
                        arrWordSource.add(map_item);
                    }
                    cursor.close();
                }
                sqLiteDatabase.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Loading runs off the main thread. Until it finishes, ms_soundpool or the map entries may be
     * missing and playTipVoice stays silent.
     */
    private void init_SoundPool()
    {
        new Thread(){
            public void run()
            {
                try
                {
                    // API 21 and later use SoundPool.Builder with media attributes and up to 3
                    // streams. Older releases use the legacy constructor with 2 streams.
                    if (android.os.Build.VERSION.SDK_INT >= 21)
                    {
                        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .build();
                        ms_soundpool = new SoundPool.Builder()
                                .setMaxStreams(3)
                                .setAudioAttributes(audioAttributes)
                                .build();
                    }
                    else
                    {
                        ms_soundpool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
                    }
                    AssetFileDescriptor afd = getAssets().openFd("click.mp3");
                    int i_id = ms_soundpool.load(afd, 1);
                    afd.close();
                    // SoundPool.load returns 0 on failure, in which case the key is left out of
                    // map_soundid and that sound is skipped later.
                    if (i_id == 0)
                    {
                        //点击
                        Log.i("soundpool load fail - ", "click.mp3");
                    }
                    else
                    {
                        map_soundid.put("click", i_id);
                    }
                    afd = getAssets().openFd("selright.mp3");
                    i_id = ms_soundpool.load(afd, 1);
                    afd.close();
                    if (i_id == 0)
                    {
                        //正确
                        Log.i("soundpool load fail - ", "selright.mp3");
                    }
                    else
                    {
                        map_soundid.put("right", i_id);
                    }
                    afd = getAssets().openFd("selwrong.mp3");
                    i_id = ms_soundpool.load(afd, 1);
                    afd.close();
                    if (i_id == 0)
                    {
                        //错误
                        Log.i("soundpool load fail - ", "selwrong.mp3");
                    }
                    else
                    {
                        map_soundid.put("wrong", i_id);
                    }
                    afd = getAssets().openFd("readygo.mp3");
                    i_id = ms_soundpool.load(afd, 1);
                    afd.close();
                    if (i_id == 0)
                    {
                        //准备
                        Log.i("soundpool load fail - ", "readygo.mp3");
                    }
                    else
                    {
                        map_soundid.put("ready", i_id);
                    }
                    afd = getAssets().openFd("gameover.mp3");
                    i_id = ms_soundpool.load(afd, 1);
                    afd.close();
                    if (i_id == 0)
                    {
                        //结束
                        Log.i("soundpool load fail - ", "gameover.mp3");
                    }
                    else
                    {
                        map_soundid.put("over", i_id);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    // Any exception disables all sounds: with a null map and a null pool,
                    // playTipVoice returns at once.
                    map_soundid.clear();
                    map_soundid = null;
                    ms_soundpool = null;
                }
            }
        }.start();
    }

    private void playTipVoice(String ss_playType)
    {
        if(ss_playType == null || ss_playType.length() <= 0 )return;
        // Unknown keys and sounds that are not loaded are skipped silently.
        if(map_soundid == null || ms_soundpool == null)return;
        Integer ii_playType = map_soundid.get(ss_playType);
        if (ii_playType != null)
        {
            // Plays at 0.8 volume on both channels, with priority 1, no loop and normal rate.
            ms_soundpool.play(ii_playType, 0.8f, 0.8f, 1, 0, 1.0f);
        }
    }

    @Override
    protected void onDestroy()
    {
        // The flag is cleared first so that handler messages still queued are dropped. The timer
        // is then cancelled and the pool released, and progress is saved before super.onDestroy.
        mb_isActivityRun = false;
        if (timer != null)
        {
            timer.cancel();//关闭计时器
        }
        if (ms_soundpool != null)
        {
            ms_soundpool.release();
            ms_soundpool = null;
        }
        saveGameInfo();
        super.onDestroy();
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.ibtn_back:
                finish();
                break;
            case R.id.ibtn_setting:
                showPopSettings();
                break;
            case R.id.tv_nettop:
                showGameUserList();
                break;
            case R.id.ibtn_play:
                // Toggles pause. Resuming works only while the game is in GAME_START; a finished
                // game shows a notice instead.
                if (mb_gameStarted)
                {
                    mb_gameStarted = false;
                    ibtn_play.setImageResource(R.drawable.playstory);
                }
                else
                {
                    if (mi_gamestate == GAME_START)
                    {
                        mb_gameStarted = true;
                        ibtn_play.setImageResource(R.drawable.storypause);
                    }
                    else
                    {
                        new android.app.AlertDialog.Builder(this).setTitle("温馨提示")
                                .setMessage("本次游戏已经结束！")
                                .setPositiveButton("知道了", null)
                                .show();
                    }
                }
                break;
        }
    }

    private void showGameUserList()
    {
        String bookId = CacheInfoMgr.getCurLearnBookid(this);
        // No ranking list opens for an empty book id or for SYSBOOK_DIY, matching the "---" shown
        // for those in dnload_maxScore.
        if(bookId == null || bookId.length() <= 0 || bookId.equals("SYSBOOK_DIY"))
        {
            return;
        }
        Intent it_st = new Intent(this, GmUserListActivity.class);
        startActivity(it_st);
    }

    private void showPopSettings()
    {
        popView = LayoutInflater.from(this).inflate(R.layout.dialog_gameset, null);
        // The sheet and its listeners are built once and reused, so the radio buttons are set from
        // the stored preferences only on the first opening.
        if (sheetDialog == null)
        {
            sheetDialog = new BottomSheetDialog(this);
            sheetDialog.setContentView(popView);
            btn_gackgndset = (Button) sheetDialog.findViewById(R.id.btn_gackgndset);
            btn_gackgndset.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    if (sheetDialog != null)
                    {
                        sheetDialog.dismiss();
                        if (focus != null)
                        {
                            procSelBakGround();
                        }
                    }
                }
            });
            btn_noneback = (Button) sheetDialog.findViewById(R.id.btn_noneback);
            btn_noneback.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    if (sheetDialog != null) {
                        sheetDialog.dismiss();
                        if (focus != null)
                        {
                            focus.setBackgroundColor(0xffffffff);
                        }
                        setBackGround(false);
                    }
                }
            });
            rd_wordsource = (RadioGroup) sheetDialog.findViewById(R.id.rd_wordsource);
            // The initial check is set before the listener is attached, so opening the sheet does
            // not fire the restart dialog.
            if (mi_wordsource == WORD_SRC_REVIEW)
            {
                rd_wordsource.check(R.id.rbtn_reviewsrc);
            }
            else
            {
                rd_wordsource.check(R.id.rbtn_booksrc);
            }
            rd_wordsource.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(RadioGroup group, int id)
                {
                    switch (id)
                    {
                        case R.id.rbtn_booksrc:
                            sheetDialog.dismiss();
                            procWordSrcChange(WORD_SRC_BOOK);
                            break;
                        case R.id.rbtn_reviewsrc:
                            sheetDialog.dismiss();
                            procWordSrcChange(WORD_SRC_REVIEW);
                            break;
                    }
                }
            });
            rd_wordsize = (RadioGroup) sheetDialog.findViewById(R.id.rd_wordsize);
            int i_sizstat = getWordNameFontSize();
            // A stored size outside 0..2 leaves the group with no button checked.
            if (i_sizstat < 0 || i_sizstat >= NameSizeRadioId.length)
            {
                rd_wordsize.check(-1);
            }
            else
            {
                rd_wordsize.check(NameSizeRadioId[i_sizstat]);
            }
            rd_wordsize.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId)
                {
                    switch (checkedId)
                    {
                        case R.id.rbtn_small:
                            // Each choice is both saved to preferences and pushed to the adapter,
                            // so it applies now and on the next launch.
                            setWordNameFontSize(0);
                            ma_wordLinkAdapter.setWordNameFontSize(0);
                            ma_wordLinkAdapter.notifyDataSetChanged();
                            break;
                        case R.id.rbtn_middle:
                            setWordNameFontSize(1);
                            ma_wordLinkAdapter.setWordNameFontSize(1);
                            ma_wordLinkAdapter.notifyDataSetChanged();
                            break;
                        case R.id.rbtn_big:
                            setWordNameFontSize(2);
                            ma_wordLinkAdapter.setWordNameFontSize(2);
                            ma_wordLinkAdapter.notifyDataSetChanged();
                            break;
                    }
                }
            });
            rd_descsize = (RadioGroup) sheetDialog.findViewById(R.id.rd_descsize);
            int i_dessstat = getWordDescFontSize();
            if (i_dessstat < 0 || i_dessstat >= DescSizeRadioId.length)
            {
                rd_descsize.check(-1);
            }
            else
            {
                rd_descsize.check(DescSizeRadioId[i_dessstat]);
            }
            rd_descsize.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId)
                {
                    switch (checkedId)
                    {
                        case R.id.rbtn_small1:
                            setWordDescFontSize(0);
                            ma_wordLinkAdapter.setWordDescFontSize(0);
                            ma_wordLinkAdapter.notifyDataSetChanged();
                            break;
                        case R.id.rbtn_middle1:
                            setWordDescFontSize(1);
                            ma_wordLinkAdapter.setWordDescFontSize(1);
                            ma_wordLinkAdapter.notifyDataSetChanged();
                            break;
                        case R.id.rbtn_big1:
                            setWordDescFontSize(2);
                            ma_wordLinkAdapter.setWordDescFontSize(2);
                            ma_wordLinkAdapter.notifyDataSetChanged();
                            break;
                    }
                }
            });
        }
        sheetDialog.show();
    }

    private void procWordSrcChange(final int wordsourcetype)
    {
        // Confirming saves the new source and restarts the game from level 0 with zero points.
        // Cancelling only closes the dialog.
        new CommomDialog(this, R.style.dialog, "换了单词内容后就要重新开始游戏哟！", new CommomDialog.OnCloseListener() {
            @Override
            public void onClick(Dialog dialog, boolean confirm)
            {
                if (confirm)
                {
                    setWordSourceType(wordsourcetype);
                    restartLinkGame();
                    dialog.dismiss();
                }
                else
                {
                    dialog.dismiss();
                }
            }
        }).setNegativeButton("取消").setPositiveButton("重新开始").setTitle("温馨提示").show();
    }

    private int getWordSourceType()
    {
        // Returns the stored type, WORD_SRC_BOOK when none is stored, and -1 only if reading
        // throws.
        int ret = -1;
        try
        {
            SharedPreferences pf_gameinfo = getSharedPreferences(getResources().getString(R.string.config_file), MODE_PRIVATE);
            String gamepreinfo = getResources().getString(R.string.link_word_source);
            ret = pf_gameinfo.getInt(gamepreinfo, WORD_SRC_BOOK);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return ret;
    }

    private void setWordSourceType(int wordsourcetype)
    {
        try
        {
            SharedPreferences pf_gameinfo = getSharedPreferences(getResources().getString(R.string.config_file), MODE_PRIVATE);
            String gamepreinfo = getResources().getString(R.string.link_word_source);
            SharedPreferences.Editor editor = pf_gameinfo.edit();
            editor.putInt(gamepreinfo, wordsourcetype);
            editor.apply();
            mi_wordsource = wordsourcetype;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private int getWordDescFontSize()
    {
        int ret = -1;
        try
        {
            SharedPreferences pf_gameinfo = getSharedPreferences(getResources().getString(R.string.config_file), MODE_PRIVATE);
            String gamepreinfo = getResources().getString(R.string.desc_font_size);
            // The default 1 is the middle entry of NameSizeRadioId and DescSizeRadioId.
            ret = pf_gameinfo.getInt(gamepreinfo, 1);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return ret;
    }

    private int getWordNameFontSize()
    {
        int ret = -1;
        try
        {
            SharedPreferences pf_gameinfo = getSharedPreferences(getResources().getString(R.string.config_file), MODE_PRIVATE);
            String gamepreinfo = getResources().getString(R.string.word_font_size);
            ret = pf_gameinfo.getInt(gamepreinfo, 1);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return ret;
    }

    private void setWordDescFontSize(int desc_fontsize)
    {
        try
        {
            SharedPreferences pf_gameinfo = getSharedPreferences(getResources().getString(R.string.config_file), MODE_PRIVATE);
            String gamepreinfo = getResources().getString(R.string.desc_font_size);
            SharedPreferences.Editor editor = pf_gameinfo.edit();
            editor.putInt(gamepreinfo, desc_fontsize);
            editor.apply();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void setWordNameFontSize(int word_fontsize)
    {
        try
        {
            SharedPreferences pf_gameinfo = getSharedPreferences(getResources().getString(R.string.config_file), MODE_PRIVATE);
            String gamepreinfo = getResources().getString(R.string.word_font_size);
            SharedPreferences.Editor editor = pf_gameinfo.edit();
            editor.putInt(gamepreinfo, word_fontsize);
            editor.apply();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void procSelBakGround()
    {
        Intent intentFromGallery = new Intent(Intent.ACTION_PICK);
        intentFromGallery.setType("image/*");
        // The picked image comes back in onActivityResult under PHOTO_REQUEST_GALLERY.
        startActivityForResult(intentFromGallery, PHOTO_REQUEST_GALLERY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Uri imgUri = null;
        if (requestCode == PHOTO_REQUEST_GALLERY) {
            if (data != null)
            {
                // 得到图片的全路径
                imgUri = data.getData();
                // The file path is taken from the MediaStore DATA column of the returned uri and
                // decoded from disk.
                String[] proj = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(imgUri, proj, null, null, null);
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(proj[0]);
                String picturePath = cursor.getString(columnIndex);
                cursor.close();
                final Bitmap bitmap = BitmapFactory.decodeFile(picturePath);
                // If the file cannot be decoded, nothing is saved and the background stays as it
                // was.
                if (bitmap == null)
                {
                    super.onActivityResult(requestCode, resultCode, data);
                    return;
                }
                // The path from getSystemDBPath is created as a directory when missing, and the
                // photo is written inside it as BACKPHOTOFILE.
                File afile = new File(CacheInfoMgr.Instance().getSystemDBPath(this, BACKPHOTOFILE));
                if (!afile.exists())afile.mkdir();
                afile = new File(afile, BACKPHOTOFILE);
                try {
                    FileOutputStream pathOutputStream = new FileOutputStream(afile);
                    // Re-encoded as JPEG at quality 85, replacing any earlier background photo.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 85, pathOutputStream);
                    pathOutputStream.flush();
                    pathOutputStream.close();
                    // The preference is marked first, then init_BackGround re-reads it and shows
                    // the new photo.
                    setBackGround(true);
                    init_BackGround();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setBackGround(boolean ifsetBackGroup)
    {

        SharedPreferences sp = getSharedPreferences(getResources().getString(R.string.config_file), MODE_PRIVATE);
        String nameKey = getResources().getString(R.string.game_ground_file);
        SharedPreferences.Editor editor = sp.edit();
        if(ifsetBackGroup == false)
        {
            editor.putString(nameKey, NOBACKHOTO);
        }
        else
        {
            editor.putString(nameKey, BACKPHOTOFILE);
        }
        // commit writes synchronously, so the value is stored before onActivityResult calls
        // init_BackGround.
        editor.commit();
    }

    private void init_BackGround()
    {
        SharedPreferences sp = getSharedPreferences(getResources().getString(R.string.config_file), MODE_PRIVATE);
        String nameKey = getResources().getString(R.string.game_ground_file);
        String groundName = sp.getString(nameKey, NOBACKHOTO);
        if (groundName.equals(NOBACKHOTO))
        {
            focus.setBackgroundColor(0xffffffff);
        }
        else
        {
            // Any stored name other than NOBACKHOTO is resolved through getSystemDBFilePath. A
            // missing file leaves the background as it is.
            String strBackPhoto = CacheInfoMgr.Instance().getSystemDBFilePath(this, groundName);
            File photofile = new File(strBackPhoto);
            if (photofile.exists())
            {
                try
                {
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(BitmapFactory.decodeFile(strBackPhoto));
                    // Below API 16 the decoded photo is not applied.
                    if (android.os.Build.VERSION.SDK_INT >= 16)
                    {
                        focus.setBackground(bitmapDrawable);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Fetches strUrl with a GET on a new thread, using 15-second timeouts. The trimmed body is
     * sent as message ifOK; an unsuccessful status or an IOException sends noK with no body.
     */
    private void DownLoad_Link_String(final String strUrl, final int ifOK, final int noK) {
        new Thread() {
            @Override
            public void run() {
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.connectTimeout(15, TimeUnit.SECONDS);
                builder.readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient httpClient = builder.build();
                Request request = new Request.Builder()
                        .get()
                        .url(strUrl)
                        .build();
                Call call = httpClient.newCall(request);
                try
                {
                    Response response = call.execute();
                    if (response.isSuccessful())
                    {
                        String ss_body = response.body().string().trim();
                        if (mh_ProcessHandler != null)
                        {
                            Message msg = mh_ProcessHandler.obtainMessage();
                            msg.what = ifOK;
                            msg.obj = ss_body;
                            mh_ProcessHandler.sendMessage(msg);
                        }
                    }
                    else
                    {
                        response.close();
                        mh_ProcessHandler.sendEmptyMessage(noK);
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    mh_ProcessHandler.sendEmptyMessage(noK);
                }
            }
        }.start();
    }
}
