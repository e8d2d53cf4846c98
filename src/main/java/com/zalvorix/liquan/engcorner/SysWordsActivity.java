/*
 * Shows one system word book from the "bookinfo" intent bundle (cover, name, source, word count)
 * with its word list, and lets the user add the book to the local shelf. Startup builds the views,
 * sets the add-button label from the database, registers a broadcast receiver and starts loading
 * the word list. Word list downloads run on a background thread and report back through
 * SysWordActHandler messages. If the static page fails, a second query URL is tried, and either
 * success is parsed by showWordList into the list the adapter shows. Adding a book inserts a
 * BookSheet row and starts DnWordListService, and a spinning tip stays visible until that service
 * broadcasts back.
 */
package com.zalvorix.liquan.engcorner;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.zalvorix.liquan.engcorner.DialogUtil.CommomDialog;
import com.zalvorix.liquan.engcorner.sqlite.MyOpenHelper;
import com.zalvorix.liquan.engcorner.toastutil.ToastUtil;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 文 件 名: SysWordsActivity .java
 * 类 描 述: 系统词单列表Activity
 */
public class SysWordsActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageButton ibtn_back;
    private TextView tv_bookfrom, tv_bookname, tv_wordnum, tv_dnvoicetip;
    private ImageView iv_bookpic, iv_loading;
    private Button btn_addbook;
    /**
     * Also serves as the loading indicator: load_Content turns it on, and the handler turns it off
     * on final success or final failure, but not on the first failure, because that one starts a
     * second request.
     */
    private VpSwipeRefreshLayout swipe_layout;
    private ListView lv_syswordlist;
    /**
     * Each entry is a map with the keys "wordname" and "worddesc" filled by showWordList; the same
     * instance is handed to the adapter, so it is cleared and refilled in place and never
     * replaced.
     */
    private ArrayList<HashMap<String, String>> marr_WordList;
    private SysWordTableAdapter lvwordAdapter;

    /**
     * Message codes for the handler: the LOADWORDS pair reports the static page request, the
     * ACLOADWORDS pair reports the second query-string request.
     */
    private static final int MSG_ACLOADWORDS_OK = 0x3010;
    private static final int MSG_ACLOADWORDS_NOK = 0x3011;
    private static final int MSG_LOADWORDS_OK = 0x3012;
    private static final int MSG_LOADWORDS_NOK = 0x3013;

    private Handler mh_ProcessHandler;
    /**
     * Set true in onCreate and false in onDestroy; the handler drops messages while it is false,
     * because download threads can finish after the activity is gone.
     */
    private boolean mb_isActivityRun;
    private BroadcastReceiver dnwordlistReiceiver;
    // 单词数据分隔符
    static final String DATA_FLIT_KEY = "<br>";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_syswords);
        initUI();
        initAddBtnUI();
        mb_isActivityRun = true;
        // Created before load_Content runs, so the download thread finds mh_ProcessHandler set
        // when it posts its result.
        mh_ProcessHandler = new SysWordActHandler(this);
        dnwordlistReiceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                switch (action) {
                    case "com.zalvorix.liquan.engcorner.DNWORDLISTRCV":
                        // A missing extra reads as 0, and any value other than WORD_LIST_DNOK is
                        // treated as a failure.
                        int dnword_state = intent.getIntExtra("wordlist", 0);
                        // On success only a toast is shown; the download tip stays until a
                        // DNWDVOICE broadcast arrives.
                        if (dnword_state == CacheInfoMgr.WORD_LIST_DNOK) {
                            ToastUtil l_toast = new ToastUtil();
                            l_toast.Short(SysWordsActivity.this, "     单词清单同步完成     ")
                                    .setToastBackground(Color.WHITE, R.drawable.toast_radius)
                                    .show();
                        } else {
                            Toast.makeText(SysWordsActivity.this, " 网络问题，单词清单同步失败！ ", Toast.LENGTH_SHORT).show();
                            // On failure the spinning tip is hidden right away, since the later
                            // voice broadcast is not waited for here.
                            showDnVoiceEnd();
                        }
                        break;
                    case "com.zalvorix.liquan.engcorner.DNWDVOICE":
                        showDnVoiceEnd();
                        break;
                    default:
                        break;
                }
            }
        };
        IntentFilter dn_intentFilter = new IntentFilter();
        dn_intentFilter.addAction("com.zalvorix.liquan.engcorner.DNWORDLISTRCV");
        dn_intentFilter.addAction("com.zalvorix.liquan.engcorner.DNWDVOICE");
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        registerReceiver(dnwordlistReiceiver, dn_intentFilter);
        // 加载单词数据
        load_Content();
    }

    @Override
    protected void onDestroy() {
        // Cleared first so any handler message still queued is ignored from now on.
        mb_isActivityRun = false;
        if (dnwordlistReiceiver != null) {
            unregisterReceiver(dnwordlistReiceiver);
        }
        super.onDestroy();
    }

    /**
     * Null or empty input leaves the current list untouched. Otherwise the list is cleared and
     * each piece ending in "<br>" becomes one item; for "a<br>b<br>c" two items are built from "a"
     * and "b", and the trailing "c" is dropped. Non-empty input with no separator at all yields an
     * empty list.
     */
    private void showWordList(String strData) {
        if (marr_WordList == null) return;
        if (strData != null && strData.length() > 0) {
            marr_WordList.clear();
            int nPos = strData.indexOf(DATA_FLIT_KEY);
            while (nPos >= 0 && strData.length() > 0) {
                String itemdata = strData.substring(0, nPos);
                strData = strData.substring(nPos + DATA_FLIT_KEY.length());
                HashMap<String, String> map = new HashMap<>();
                String item_wordname, item_worddesc;
                // 单词名称
                item_wordname = CacheInfoMgr.getValueByKey(itemdata, "wordname");
                // 单词描述
                item_worddesc = CacheInfoMgr.getValueByKey(itemdata, "worddesc");
                map.put("wordname", item_wordname);
                map.put("worddesc", item_worddesc);
                marr_WordList.add(map);
                nPos = strData.indexOf(DATA_FLIT_KEY);
            }
            // The adapter is notified once, after the whole list has been rebuilt.
            if (lv_syswordlist != null) lvwordAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Also runs on pull-to-refresh. Without a bundle nothing is loaded and the refresh spinner is
     * not started.
     */
    private void load_Content() {
        Bundle bundles = getIntent().getBundleExtra("bookinfo");
        if (bundles != null) {
            // 书名
            String s_bookname = bundles.getString("bookname", "");
            // 书ID
            String s_bookid = bundles.getString("bookid", "");
            // 封面
            String s_bookpic = bundles.getString("bookface", "");
            // 来源
            String s_bookfrom = bundles.getString("bookfrom", "");
            // 单词量
            String s_wordnum = bundles.getString("wordnum", "");

            tv_bookname.setText(s_bookname);
            tv_bookfrom.setText(s_bookfrom);
            tv_wordnum.setText("单词量：" + s_wordnum);
            // The same load_book drawable is shown while the cover loads and if it fails.
            Glide.with(this).load(s_bookpic).asBitmap().fitCenter().placeholder(R.drawable.load_book).error(R.drawable.load_book).into(iv_bookpic);
            // 加载单词
            String strUrl = getResources().getString(R.string.ip_address) + "wordlist/" + s_bookid + ".html";
            // The result comes back as MSG_LOADWORDS_OK with the page text, or as
            // MSG_LOADWORDS_NOK, which makes the handler try the query URL.
            DownLoad_Link_String(strUrl, MSG_LOADWORDS_OK, MSG_LOADWORDS_NOK);
            if (swipe_layout != null) {
                swipe_layout.setRefreshing(true);
            }
        }

    }

    /**
     * Must run before initAddBtnUI and load_Content, since both write to the views found here.
     */
    private void initUI() {
        swipe_layout = (VpSwipeRefreshLayout) findViewById(R.id.vpswipe_layout);
        ibtn_back = (ImageButton) findViewById(R.id.ibtn_back);
        btn_addbook = (Button) findViewById(R.id.btn_addbook);

        tv_bookname = (TextView) findViewById(R.id.tv_bookname);
        tv_wordnum = (TextView) findViewById(R.id.tv_wordnum);
        tv_bookfrom = (TextView) findViewById(R.id.tv_bookfrom);
        tv_dnvoicetip = (TextView) findViewById(R.id.tv_dnvoicetip);
        iv_bookpic = (ImageView) findViewById(R.id.iv_bookpic);
        iv_loading = (ImageView) findViewById(R.id.iv_loading);
        btn_addbook.setOnClickListener(this);
        ibtn_back.setOnClickListener(this);
        lv_syswordlist = (ListView) findViewById(R.id.lv_syswordlist);
        marr_WordList = new ArrayList<>();
        lvwordAdapter = new SysWordTableAdapter(this, marr_WordList);
        lv_syswordlist.setAdapter(lvwordAdapter);
        // Tapping a word does nothing.
        lv_syswordlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        // Pull-to-refresh repeats the full load, including the second-URL retry if the first
        // request fails.
        swipe_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                load_Content();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibtn_back:
                finish();
                break;
            case R.id.btn_addbook:
                // The button label holds the added state: if it matches addbook_txt the book is
                // added, otherwise a dialog offers to open the shelf. initAddBtnUI keeps the label
                // in step with the database.
                String addtxt = btn_addbook.getText().toString();
                if (addtxt.equals(getResources().getString(R.string.addbook_txt))) {
                    // 加入书架
                    procAddSysBook();
                } else {
                    new CommomDialog(this, R.style.dialog, "您已经加入书架，是否去看看？", new CommomDialog.OnCloseListener() {
                        @Override
                        public void onClick(Dialog dialog, boolean confirm) {
                            if (confirm) {
                                Intent intent = new Intent(SysWordsActivity.this, MyBooksActivity.class);
                                startActivity(intent);
                                dialog.dismiss();
                                // The caller gets SYSBOOK_CLOSE_CMD as the result, after
                                // MyBooksActivity has been started, and this screen then closes.
                                setResult(CacheInfoMgr.SYSBOOK_CLOSE_CMD);
                                finish();
                            }
                        }
                    }).setNegativeButton("不去看了").setPositiveButton("去看看").setTitle("温馨提示").show();
                }
                break;
            default:
                break;
        }
    }

    // 初始化添加按钮显示
    private void initAddBtnUI() {
        // 是否已经加入书架
        Bundle bundles = getIntent().getBundleExtra("bookinfo");
        // Counts the BookSheet rows with this bookid, and any non-zero count means the book is on
        // the shelf. With no bundle or an empty bookid the label stays as the layout set it.
        if (bundles != null) {
            String s_bookid = bundles.getString("bookid", "");
            if (s_bookid.length() > 0) {
                MyOpenHelper sqlHelp = new MyOpenHelper(this);
                SQLiteDatabase sqLiteDB;
                int allnum = 0; // 书架中该书的记录数
                try {
                    sqLiteDB = sqlHelp.getReadableDatabase();
                    if (sqLiteDB != null) {
                        // The bookid goes in as a selection argument, not into the SQL text.
                        Cursor cursor = sqLiteDB.query("BookSheet", null, "bookid = ? ", new String[]{s_bookid}, null, null, null);
                        if (cursor != null) {
                            allnum = cursor.getCount();
                            cursor.close();
                        }
                    }
                    if (sqLiteDB != null) {
                        sqLiteDB.close();
                    }
                } catch (Exception e) {
                    // On any database error allnum stays 0, so the button offers to add the book.
                    e.printStackTrace();
                }
                if (allnum != 0) {// 已经加入书架
                    btn_addbook.setText(getResources().getString(R.string.haveaddbook_txt));
                } else {
                    btn_addbook.setText(getResources().getString(R.string.addbook_txt));
                }
            }
        }
    }

    // 加入系统书架
    private void procAddSysBook() {
        Bundle bundles = getIntent().getBundleExtra("bookinfo");
        if (bundles != null) {
            // 书名
            String s_bookname = bundles.getString("bookname", "");
            // 书ID
            String s_bookid = bundles.getString("bookid", "");
            // 封面
            String s_bookpic = bundles.getString("bookface", "");
            // 单词量
            String s_wordnum = bundles.getString("wordnum", "");
            // With an empty bookid nothing is inserted and no service starts, but the label is
            // still refreshed below.
            if (s_bookid.length() > 0) {
                MyOpenHelper sqlHelp = new MyOpenHelper(this);
                SQLiteDatabase sqLiteDB;
                try {
                    sqLiteDB = sqlHelp.getReadableDatabase();
                    if (sqLiteDB != null) {
                        ContentValues item_list = new ContentValues();
                        item_list.put("bookname", s_bookname);
                        item_list.put("bookid", s_bookid);
                        item_list.put("bookface", s_bookpic);
                        item_list.put("wordnum", s_wordnum);
                        // A new shelf entry starts with learnrate 0.
                        item_list.put("learnrate", 0);
                        item_list.put("booksrc", 0); //0,系统书籍
                        // insert reports failure through its return value, not an exception, so
                        // the label refresh below reads the table to learn whether the row exists.
                        sqLiteDB.insert("BookSheet", null, item_list);
                        sqLiteDB.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // 后台添加单词Service
                procAddSysWordsService();
            }
        }
        // Re-reads the table so the button switches to haveaddbook_txt once the row exists.
        initAddBtnUI();
    }

    // 后台添加单词
    private void procAddSysWords() {
        // Replaces the stored words of this book with the shown list: the old WordTable rows for
        // the bookid are deleted, then one row is inserted per list item. Map keys the list does
        // not hold (engvoice, amvoice, havepic, remark) come back null from get, and wordstate,
        // teststate and voicesrc start at 0.
        if (marr_WordList == null) return;
        if (marr_WordList.size() > 0) {
            Bundle bundles = getIntent().getBundleExtra("bookinfo");
            if (bundles != null) {
                // 书ID
                String s_bookid = bundles.getString("bookid", "");
                if (s_bookid.length() > 0) {
                    // Deleting first keeps a repeat run from adding each word twice.
                    clearEngWordsfromBook(s_bookid);
                    MyOpenHelper sqlHelp = new MyOpenHelper(this);
                    SQLiteDatabase sqLiteDB;
                    try {
                        sqLiteDB = sqlHelp.getReadableDatabase();
                        if (sqLiteDB != null) {
                            for (int ii = 0; ii < marr_WordList.size(); ii++) {
                                HashMap<String, String> map = marr_WordList.get(ii);
                                String s_wordname = map.get("wordname");
                                String s_worddesc = map.get("worddesc");
                                String s_engvoice = map.get("engvoice");
                                String s_amvoice = map.get("amvoice");
                                String s_pic = map.get("havepic");
                                String s_remark = map.get("remark");
                                ContentValues word_itemlist = new ContentValues();
                                word_itemlist.put("wordname", s_wordname);
                                word_itemlist.put("worddesc", s_worddesc);
                                word_itemlist.put("bookid", s_bookid);
                                word_itemlist.put("engvoice", s_engvoice);
                                word_itemlist.put("amvoice", s_amvoice);
                                word_itemlist.put("havepic", s_pic);
                                word_itemlist.put("wordstate", 0);
                                word_itemlist.put("teststate", 0);
                                word_itemlist.put("remark", s_remark);
                                word_itemlist.put("voicesrc", 0);
                                sqLiteDB.insert("WordTable", null, word_itemlist);
                            }
                            // Closed only after the loop; an exception in the loop skips this
                            // close and is printed below.
                            sqLiteDB.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    // 从具体词表中清除单词
    private void clearEngWordsfromBook(String booid) {
        // Deletes every WordTable row whose bookid equals the id.
        if (booid != null && booid.length() > 0) {
            // Opens its own helper and database. Errors are printed and not passed up, and a null
            // or empty id does nothing.
            MyOpenHelper sqlHelp = new MyOpenHelper(this);
            SQLiteDatabase sqLiteDB;
            try {
                sqLiteDB = sqlHelp.getReadableDatabase();
                if (sqLiteDB != null) {
                    sqLiteDB.delete("WordTable", "bookid = ? ", new String[]{booid});
                    sqLiteDB.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // 添加单词清单和下载单词语音service
    private void procAddSysWordsService() {
        // The whole bookinfo bundle goes to DnWordListService, which reports back through the
        // DNWORDLISTRCV and DNWDVOICE broadcasts handled in onCreate.
        Bundle bundles = getIntent().getBundleExtra("bookinfo");
        Intent intdata = new Intent(SysWordsActivity.this, DnWordListService.class);
        intdata.putExtra("bookinfo", bundles);
        startService(intdata);
        // The tip is shown as soon as the service is asked to start and stays until a broadcast
        // hides it.
        showDnVoiceStart();
    }

    // 开始下载单词语音动画
    private void showDnVoiceStart() {
        // Both views are checked so a missing view makes this a no-op instead of a crash.
        if (tv_dnvoicetip != null && iv_loading != null) {
            tv_dnvoicetip.setVisibility(View.VISIBLE);
            tv_dnvoicetip.setText("获取单词语音中....");
            iv_loading.setVisibility(View.VISIBLE);
            // 加载动画
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.view_roate);
            iv_loading.startAnimation(animation);
        }
    }

    // 单词语音下载完成
    private void showDnVoiceEnd() {
        if (tv_dnvoicetip != null && iv_loading != null) {
            tv_dnvoicetip.setText("");
            // The animation is cleared before hiding, or the rotation would keep running on the
            // invisible view.
            iv_loading.clearAnimation();
            tv_dnvoicetip.setVisibility(View.INVISIBLE);
            iv_loading.setVisibility(View.INVISIBLE);
        }
    }

    // 返回信号模块
    private static class SysWordActHandler extends Handler {
        /**
         * Held weakly so queued messages do not keep a finished activity in memory.
         */
        private final WeakReference<SysWordsActivity> mActivity;

        public SysWordActHandler(SysWordsActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Two guards: the activity may already be collected, or destroyed but still reachable.
            SysWordsActivity sysWordsActivity = mActivity.get();
            if (sysWordsActivity == null) {
                return;
            }
            // ignore message if activity is dead
            if (!sysWordsActivity.mb_isActivityRun) {
                return;
            }
            switch (msg.what) {
                case MSG_LOADWORDS_OK:
                    String response_words = (String) msg.obj;
                    sysWordsActivity.showWordList(response_words);
                    if (sysWordsActivity.swipe_layout != null) {
                        sysWordsActivity.swipe_layout.setRefreshing(false);
                    }
                    break;
                case MSG_LOADWORDS_NOK:
                    // First failure: builds ip_address + word_list_asp + "?bookid=" + bookid and
                    // requests it. The refresh spinner stays on in the meantime.
                    Bundle bundles = sysWordsActivity.getIntent().getBundleExtra("bookinfo");
                    if (bundles != null) {
                        // 书ID
                        String s_bookid = bundles.getString("bookid", "");
                        // 加载系统单词
                        String strUrl = sysWordsActivity.getResources().getString(R.string.ip_address) + sysWordsActivity.getResources().getString(R.string.word_list_asp) + "?bookid=" + s_bookid;
                        // The fallback reports with the ACLOADWORDS codes, so a second failure
                        // ends at the toast below instead of retrying again.
                        sysWordsActivity.DownLoad_Link_String(strUrl, MSG_ACLOADWORDS_OK, MSG_ACLOADWORDS_NOK);
                    }
                    break;
                case MSG_ACLOADWORDS_OK:
                    String response = (String) msg.obj;
                    sysWordsActivity.showWordList(response);
                    if (sysWordsActivity.swipe_layout != null) {
                        sysWordsActivity.swipe_layout.setRefreshing(false);
                    }
                    break;
                case MSG_ACLOADWORDS_NOK:
                    // Final failure: the list keeps whatever it showed before, and only the
                    // spinner is stopped.
                    Toast.makeText(sysWordsActivity, "加载系统单词列表失败！", Toast.LENGTH_SHORT).show();
                    if (sysWordsActivity.swipe_layout != null) {
                        sysWordsActivity.swipe_layout.setRefreshing(false);
                    }
                    break;


                default:
                    break;
            }
        }
    }

    // OKHTTP获得字符数据
    private void DownLoad_Link_String(final String strUrl, final int success, final int fail) {
        // Each call makes a new thread and a new OkHttpClient, with 15-second connect and read
        // timeouts. The result is posted to the handler with the given success or fail code.
        new Thread() {
            @Override
            public void run() {
                OkHttpClient.Builder b = new OkHttpClient.Builder();
                b.connectTimeout(15, TimeUnit.SECONDS);
                b.readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient okHttpClient = b.build();

                final Request request = new Request.Builder().get().url(strUrl).build();
                final Call call = okHttpClient.newCall(request);
                try {
                    Response response = call.execute();
                    if (response.isSuccessful()) {
                        // The body is trimmed and sent as msg.obj, which the handler casts back to
                        // String.
                        final String html_String = response.body().string().trim();
                        // Copied to a local and null-checked before a message is obtained and
                        // sent.
                        Handler mainHandler = mh_ProcessHandler;
                        if (mainHandler != null) {
                            Message update_msg = mainHandler.obtainMessage();
                            update_msg.what = success;
                            update_msg.obj = html_String;
                            mainHandler.sendMessage(update_msg);
                        }
                    } else {
                        // A non-2xx response is closed and reported with the fail code, without
                        // any body.
                        response.close();
                        mh_ProcessHandler.sendEmptyMessage(fail);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // Any IOException, including a timeout, is reported with the fail code.
                    mh_ProcessHandler.sendEmptyMessage(fail);
                }
            }
        }.start();
    }
}
