/*
 * Shows the current book's words due for review today, and lets the user start the test type
 * chosen by the caller. onCreate builds the player, the views and the adapter, then load_Content
 * fills msgListData. In that list, cancelled words are flagged "N" and words already finished
 * today for this test type are removed. The start button runs a background thread that seeds
 * ReviewLogTable for today if it is empty and reports progress through ReviewListHandler. The
 * handler then calls doStartReview on the main thread, which writes the review file and opens the
 * test screen. Returning from that screen closes this one.
 */
package com.zalvorix.liquan.engcorner;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvorix.liquan.engcorner.Fragments.ReviewFragment;
import com.zalvorix.liquan.engcorner.sqlite.MyOpenHelper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 显示需要复习的单词，并初始化复习测试表
 */
public class ReviewListActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Message codes sent from the seeding thread to ReviewListHandler; their values only need to
     * differ from each other.
     */
    private static final int MSG_START_REVIEW = 777;
    private static final int MSG_PROGRESS_VAL = 825;
    /**
     * Separator written after each word record in the review file, so a reader in this package can
     * split the file back into records.
     */
    static final String DATA_FLIT_KEY = "<br>";
    /**
     * Set true in onCreate and false in onDestroy; the handler drops any message that arrives
     * after the activity is destroyed.
     */
    private boolean mb_isActivityRun;

    private ImageButton ibtn_back;
    private TextView tv_title;
    private TextView tv_infoshow;
    private ProgressBar pb_initprogress;
    private Button btn_hearing;
    private Button btn_entoch;
    private Button btn_chtoen;
    private Button btn_pinword;
    private Button btn_startreview;
    private RecyclerView lv_mywordlist;
    /**
     * The list shown in the RecyclerView; the same list is also the source for the database rows
     * and the review file, so filtering it changes all three.
     */
    private ArrayList<HashMap<String, String>> msgListData;
    private ReviewTableAdapter reviewTableAdapter;
    private MediaPlayer mplayer;


    /**
     * Today's review-test history for the current book, filled by load_Content and later read by
     * getWordTestState.
     */
    private ArrayList<HashMap<String, String>> m_reviewData;
    private Handler mh_Handler;

    /**
     * Test type from the launching intent: 0 English to Chinese, 1 Chinese to English, 2
     * listening, 3 word spelling; it picks the title and the screen doStartReview opens.
     */
    private int mi_curTestType;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reviewlist);

        // 当前Activity是否处于运行状态
        mb_isActivityRun = true;

        // The handler must exist before load_Content or the seeding thread can post to it.
        mh_Handler = new ReviewListHandler(this);

        // 初始化媒体播放器
        initMediaPlayer();

        // Created before load_Content, which fills it with today's history.
        m_reviewData = new ArrayList<HashMap<String, String>>();

        init_UI();

        load_Content();
    }

    private void init_UI() {
        ibtn_back = (ImageButton)findViewById(R.id.ibtn_back);
        tv_infoshow = (TextView)findViewById(R.id.tv_infoshow);
        btn_hearing = (Button)findViewById(R.id.btn_hearing);
        btn_entoch = (Button)findViewById(R.id.btn_entoch);
        btn_chtoen = (Button)findViewById(R.id.btn_chtoen);
        btn_pinword = (Button)findViewById(R.id.btn_pinword);
        btn_startreview = (Button)findViewById(R.id.btn_startreview);
        lv_mywordlist = (RecyclerView) findViewById(R.id.tv_mywordlist);
        tv_title = (TextView) findViewById(R.id.tv_title);
        pb_initprogress = (ProgressBar) findViewById(R.id.pb_initprogress);

        tv_infoshow.setText("如某个单词先不复习测试，可以取消选择");

        ibtn_back.setOnClickListener(this);
        btn_hearing.setOnClickListener(this);
        btn_entoch.setOnClickListener(this);
        btn_chtoen.setOnClickListener(this);
        btn_pinword.setOnClickListener(this);
        btn_startreview.setOnClickListener(this);

        //LinearLayoutManager:可以实现 水平滚动或者垂直滚动列表，默认是垂直滚动的，可以通过setOrientation进行配置滚动方向
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        lv_mywordlist.setLayoutManager(linearLayoutManager);

        msgListData = new ArrayList();
        reviewTableAdapter = new ReviewTableAdapter(this, msgListData);
        // The adapter shares this activity's player, so mplayer must be created before init_UI
        // runs.
        reviewTableAdapter.setMplayer(mplayer);
        //给recyclerView绑定适配器
        lv_mywordlist.setAdapter(reviewTableAdapter);

        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra defaults to 0, the English-to-Chinese test; values outside 0 to 3
            // leave the title unset.
            mi_curTestType = intent.getIntExtra("reviewtype", 0);
            if (mi_curTestType == 0) {
                tv_title.setText(getResources().getString(R.string.entoch_txt));
            }
            else if (mi_curTestType == 1) {
                tv_title.setText(getResources().getString(R.string.chtoen_txt));
            }
            else if (mi_curTestType == 2) {
                tv_title.setText(getResources().getString(R.string.hearing_txt));
            }
            else if (mi_curTestType == 3) {
                tv_title.setText(getResources().getString(R.string.pinword_txt));
            }

            // 设置返回结果码
            setResult(ReviewFragment.REVIEW_FIN_CODE);
        }
    }

    // 加载复习内容
    private void load_Content() {
        String lsc_curLearnBookid = CacheInfoMgr.getCurLearnBookid(this);
        // 获取今日复习单词
        CacheInfoMgr.Instance().getTodayReviewWords(this, lsc_curLearnBookid, msgListData);

        // 获取已经从复习测试列表中移除的单词
        ArrayList<HashMap<String, String>> lsr_tmpData = new ArrayList<HashMap<String, String>>();
        // Words the user removed from review are not dropped from the list; they are flagged
        // "diyornot"="N", so they are skipped later when rows and the file are written.
        CacheInfoMgr.Instance().getCancelLearnWords(this, lsr_tmpData);
        for (int i=0; i<msgListData.size(); i++) {
            HashMap<String, String> lsc_item = msgListData.get(i);
            if (lsc_item == null) continue;
            String lsc_wordname = lsc_item.get("wordname");
            for (int j=0; j<lsr_tmpData.size(); j++) {
                HashMap<String, String> lsc_item_another = lsr_tmpData.get(j);
                if (lsc_item_another == null) continue;
                String lsc_anotherwordname = lsc_item_another.get("wordname");
                // The inner loop keeps scanning after a match, but repeated matches only set the
                // same flag again.
                if (lsc_anotherwordname.equals(lsc_wordname)) {
                    // 这部分单词不添加到今日待复习表中
                    lsc_item.put("diyornot", "N");
                }
            }
        }

        // 查询当天的复习测试历史记录
        String lsc_curtime = ""+CacheInfoMgr.getCurDateDay();
        // Loads today's history for this book. If it is empty, the removal pass below stops at
        // once and the list stays as loaded.
        CacheInfoMgr.Instance().loadReviewTestLog(this, lsc_curtime, lsc_curLearnBookid, m_reviewData);

        // 根据历史复习列表中完成复习（测试）的单词做进一步过滤，使不会出现在下一个测试列表中
        for (int k=msgListData.size()-1; k>=0; k--) {
            if (m_reviewData.size() <= 0) {
                // 历史复习列表没有相关信息时，就只使用原复习列表信息
                break;
            }
            HashMap<String, String> lsc_Item = msgListData.get(k);
            String lsc_worditem_name = lsc_Item.get("wordname");
            if (lsc_worditem_name == null) {
                lsc_worditem_name = "";
            }
            for (int t=0; t<m_reviewData.size(); t++) {
                HashMap<String, String> lsc_reviewhis_item = m_reviewData.get(t);
                String lsc_reviewhisitem_time = lsc_reviewhis_item.get("markday");
                if (lsc_reviewhisitem_time == null) {
                    lsc_reviewhisitem_time = "";
                }
                String lsc_reviewhisitem_name = lsc_reviewhis_item.get("wordname");
                if (lsc_reviewhisitem_name == null) {
                    lsc_reviewhisitem_name = "";
                }
                String lsc_reviewhisitem_teststate = lsc_reviewhis_item.get("teststate");
                // 如果是当天的复习历史表项目里，有和当前单词一样的，并且该测试类型不再需要复习，那么在此复习测试列表中剔除该单词
                if (lsc_curtime.equals(lsc_reviewhisitem_time)
                        && lsc_worditem_name.equals(lsc_reviewhisitem_name)) {
                    // Only the first history entry for today with the same word name is
                    // considered, because of the break below. The word is removed when that
                    // entry's test state says this test type needs no more review.
                    if (!CacheInfoMgr.NeedReview(mi_curTestType, lsc_reviewhisitem_teststate)) {
                        msgListData.remove(k);
                    }
                    break;
                }
            }
        }
        reviewTableAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibtn_back:
                ReviewListActivity.this.finish();
                break;
            case R.id.btn_startreview:
                // 需要先初始化复习测试日志表
                tryStartReviewWithInitReviewLogTbl();
                break;
        }
    }

    private void  tryStartReviewWithInitReviewLogTbl() {
        if (null == msgListData) {
            return;
        }

        // The bar's maximum is the list size, while the thread reports the 0-based index i, so
        // with 5 words the last progress value is 4.
        pb_initprogress.setMax(msgListData.size());

        // 耗时操作，开始一个新的线程来操作
        new Thread(new Runnable() {
            @Override
            public void run() {
                String curtime = ""+CacheInfoMgr.getCurDateDay();
                String lsc_curLearnBookid = CacheInfoMgr.getCurLearnBookid(ReviewListActivity.this);

                MyOpenHelper myOpenHelper;
                SQLiteDatabase sqdb = null;

                myOpenHelper = new MyOpenHelper(ReviewListActivity.this);

                try {
                    // 查询复习测试日志表
                    sqdb = myOpenHelper.getReadableDatabase();
                    if (null != sqdb) {
                        String sqlStr = "bookid = ? and tagdate = ?";
                        String[] value = new String[]{lsc_curLearnBookid, curtime};
                        boolean lsb_isExist = false;
                        Cursor cursor = sqdb.query("ReviewLogTable", null, sqlStr, value, null, null, null);
                        if (null != cursor) {// 游标不为null
                            // Any row for this book and date means today's log was already seeded,
                            // so nothing is inserted again; the log is seeded at most once per
                            // book per day.
                            lsb_isExist = cursor.moveToFirst(); // 使游标指向第一个数据
                            cursor.close();
                        }

                        // 如果没有初始化，就把列表添加到复习测试历史表
                        if (!lsb_isExist) {
                            for (int i=0; i<msgListData.size(); i++) {
                                Map<String, String> lsc_item = msgListData.get(i);
                                if (null != lsc_item) {
                                    // 数据库存储时也需要过滤N-不用复习的单词
                                    String diyornot = lsc_item.get("diyornot");
                                    // Words with no flag count as selected; only "N" words are
                                    // kept out of the log.
                                    if (null == diyornot
                                            || diyornot.equals("Y")) {
                                        String lsc_wordname = lsc_item.get("wordname");
                                        // The state is copied from today's history when one
                                        // exists, otherwise "0000" is stored.
                                        String lsc_teststate = getWordTestState(lsc_wordname);

                                        ContentValues values = new ContentValues();
                                        values.put("bookid", lsc_curLearnBookid);
                                        values.put("wordname", lsc_wordname);
                                        values.put("tagdate", curtime);
                                        values.put("teststate", lsc_teststate);
                                        values.put("remark", "");
                                        sqdb.insert("ReviewLogTable", null, values);
                                    }
                                }

                                // A progress message is sent for every index, including skipped
                                // and null entries, so the bar still advances to the end.
                                if (null != ReviewListActivity.this.mh_Handler) {
                                    Message lsc_msg = ReviewListActivity.this.mh_Handler.obtainMessage();
                                    lsc_msg.what = MSG_PROGRESS_VAL;
                                    lsc_msg.obj = i;
                                    ReviewListActivity.this.mh_Handler.sendMessage(lsc_msg);
                                }
                            }
                        }

                        sqdb.close();
                    }
                } catch (Exception sqle) {
                    sqle.printStackTrace();
                    if (null != sqdb && sqdb.isOpen()) {
                        sqdb.close();
                    }
                }

                if (null != ReviewListActivity.this.mh_Handler) {
                    // Sent even after a database exception, so the test still starts when seeding
                    // fails.
                    ReviewListActivity.this.mh_Handler.sendEmptyMessage(MSG_START_REVIEW);
                }
            }
        }).start();
    }

    /**
     * Runs on the main thread via MSG_START_REVIEW; any type other than 0 to 3 starts nothing.
     */
    private void doStartReview() {
        switch (mi_curTestType) {
            case 0:
                doReviewEntoCh();
                break;
            case 1:
                doReviewChtoEn();
                break;
            case 2:
                doReviewHearing();
                break;
            case 3:
                doReviewPinWord();
                break;
        }
    }

    private boolean createReviewFile() {
        boolean ret = false;
        // An empty list returns false, so the caller does not open a test screen.
        if (null == msgListData || msgListData.size() <= 0) {
            return ret;
        }

        StringBuilder sb = new StringBuilder();
        String curdate = ""+CacheInfoMgr.getCurDateDay();
        for (int i=0; null != msgListData && i<msgListData.size(); i++) {
            Map item = msgListData.get(i);
            if (null == item) {
                continue;
            }

            // 只保留未标记或标记为Y的单词
            String diyornot = (String)item.get("diyornot");
            if (null != diyornot && !diyornot.equals("Y")) {
                continue;
            }

            String name = (String) item.get("wordname");
            String desc = (String) item.get("worddesc");
            String bookid = (String)item.get("bookid");
            // Each record looks like
            // "wordname=apple;worddesc=…;bookid=3;teststate=0000;markday=<today>;" followed by
            // DATA_FLIT_KEY. Values are appended raw, so a ";" or "=" inside a description is not
            // escaped.
            String wordteststate = getWordTestState(name);

            sb.append("wordname");
            sb.append("=");
            sb.append(name);
            sb.append(";");

            sb.append("worddesc");
            sb.append("=");
            sb.append(desc);
            sb.append(";");

            sb.append("bookid");
            sb.append("=");
            sb.append(bookid);
            sb.append(";");

            sb.append("teststate");
            sb.append("=");
            sb.append(wordteststate);
            sb.append(";");

            sb.append("markday");
            sb.append("=");
            sb.append(curdate);
            sb.append(";");

            sb.append(DATA_FLIT_KEY);
        }

        // Parent directories and the file are created when missing, and FileWriter then replaces
        // any earlier contents.
        String lsc_gamefilepath = CacheInfoMgr.getStoryWordPathFile(this, getResources().getString(R.string.reviewword_file));
        File lsr_file = new File(lsc_gamefilepath);

        FileWriter lsr_fw = null;
        try {
            if (!lsr_file.exists()) {
                if (!lsr_file.getParentFile().exists()) {
                    lsr_file.getParentFile().mkdirs();
                }

                lsr_file.createNewFile();
            }

            lsr_fw = new FileWriter(lsr_file);
            lsr_fw.write(sb.toString());
            lsr_fw.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (null != lsr_fw) {
                try {
                    lsr_fw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // 写入了记录时，即使写文件失败也返回 true
        ret = sb.length() > 0;
        return ret;
    }

    // 查询指定单词的测试状态
    private String getWordTestState(String wordname) {
        // Fallback state for a word with no usable history entry; any stored state shorter than
        // this string is also replaced by it, so "01" becomes "0000".
        String lsc_defaultretstate = "0000";
        if (null == m_reviewData || null == wordname || wordname.length() <= 0) {
            return lsc_defaultretstate;
        }

        for (int i=0; i<m_reviewData.size(); i++) {
            HashMap<String, String> lsr_item = m_reviewData.get(i);
            if (null == lsr_item) {
                continue;
            }

            String lsc_previewwordname = lsr_item.get("wordname");
            if (null == lsc_previewwordname) lsc_previewwordname = "";
            // 找到指定单词测试状态
            if (lsc_previewwordname.equals(wordname)) {
                String lsc_retvalue = lsr_item.get("teststate");
                if (null == lsc_retvalue || lsc_retvalue.length() < lsc_defaultretstate.length()) {
                    return lsc_defaultretstate;
                }
                return lsc_retvalue;
            }
        }

        return lsc_defaultretstate;
    }

    private void doReviewHearing() {
        if (createReviewFile()) {
            // 跳转到复习测试页面
            Intent lsr_intent = new Intent(ReviewListActivity.this, ReviewTestActivity.class);
            // 点中译单方式是 0；听写模式是 2
            lsr_intent.putExtra("testtype", 2);
            // All four test screens use LEARN_FIN_CODE as the request code, so onActivityResult
            // closes this list after any of them returns.
            startActivityForResult(lsr_intent, CacheInfoMgr.LEARN_FIN_CODE);
        }
    }

    private void doReviewEntoCh() {
        if (createReviewFile()) {
            // 跳转到复习测试页面
            Intent lsr_intent = new Intent(ReviewListActivity.this, ReviewTestActivity.class);
            // 点中译单方式是 0；听写模式是 2
            lsr_intent.putExtra("testtype", 0);
            startActivityForResult(lsr_intent, CacheInfoMgr.LEARN_FIN_CODE);
        }

    }

    private void doReviewChtoEn() {
        if (createReviewFile()) {
            // 跳转到复习测试页面
            Intent lsr_intent = new Intent(ReviewListActivity.this, ReviewTestActivity.class);
            // 中译英方式是 1；听写模式是 2
            lsr_intent.putExtra("testtype", 1);
            startActivityForResult(lsr_intent, CacheInfoMgr.LEARN_FIN_CODE);
        }
    }

    private void doReviewPinWord() {
        if (createReviewFile()) {
            // 跳转到拼单词测试页面
            Intent lsr_intent = new Intent(ReviewListActivity.this, ReviewPinActivity.class);
            startActivityForResult(lsr_intent, CacheInfoMgr.LEARN_FIN_CODE);
        }
    }

    /**
     * 从复习测试返回时关闭复习列表界面
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // The result code is ignored; returning from any test closes the list.
        if (CacheInfoMgr.LEARN_FIN_CODE == requestCode) {
            ReviewListActivity.this.finish();
        }
    }

    @Override
    protected void onDestroy() {
        releaseMediaPlayer();
        // Cleared before super.onDestroy so that pending handler messages are ignored from now on.
        this.mb_isActivityRun = false;
        super.onDestroy();
    }

    // 实例化一个音频播放器
    private void initMediaPlayer() {
        mplayer = new MediaPlayer();
    }

    /**
     * 释放申请的音频播放的资源
     */
    private void releaseMediaPlayer() {
        // Locks on the adapter while its player reference is cleared before the player is stopped
        // and released, so the adapter is not left holding a released player.
        synchronized (reviewTableAdapter) {
            reviewTableAdapter.setMplayer(null);
            if (mplayer != null) {
                mplayer.stop();
                mplayer.release();
                mplayer = null;
            }
        }
    }

    /**
     * Static with a weak reference, so a message still queued after the user leaves does not keep
     * the activity in memory.
     */
    private static class ReviewListHandler extends Handler {
        //WeakReference弱引用修饰Activity
        private final WeakReference<ReviewListActivity> mActivity;

        //将Activity当参数传进来
        public ReviewListHandler(ReviewListActivity activity) {
            mActivity = new WeakReference<ReviewListActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (mActivity.get() != null && mActivity.get().mb_isActivityRun) {
                int what = msg.what;
                switch (what) {
                    case MSG_PROGRESS_VAL:
                        // The obj set by the seeding thread is a boxed Integer index, unboxed
                        // here.
                        int lsc_curprogress = (int)msg.obj;
                        mActivity.get().pb_initprogress.setProgress(lsc_curprogress);
                        break;
                    case MSG_START_REVIEW:
                        mActivity.get().doStartReview();
                        break;
                }
            }
        }
    }
}
