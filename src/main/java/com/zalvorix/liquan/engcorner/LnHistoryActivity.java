/*
 * Shows a learning-history list fetched over HTTP, filtered by a user name when the launching
 * Intent carries one. onCreate creates the handler, wires the list and refresh gesture in initUI,
 * then starts the first load. load_Content, also run on pull-to-refresh, starts a background GET
 * whose body or failure is posted to LnHisActHandler on the main thread. The handler parses the
 * body into marr_LearnList, the list the adapter displays, and stops the refresh spinner. Tapping
 * a row opens UserInfoActivity, but only when no user name was passed in.
 */
package com.zalvorix.liquan.engcorner;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class LnHistoryActivity
        extends AppCompatActivity implements View.OnClickListener{
    /**
     * Record separator in the response body: each record is the text before one occurrence of this
     * marker.
     */
    static final String DATA_FLIT_KEY = "<br>";

    /**
     * Set true in onCreate and false in onDestroy; the handler checks it so replies arriving after
     * destruction do not touch the views.
     */
    private boolean mb_isActivityRun = false;

    private ListView lv_lnhistory = null;
    /**
     * The same instance is handed to the adapter, so showLearnList clears and refills it in place
     * rather than replacing it.
     */
    private ArrayList<HashMap<String, String>> marr_LearnList = null;// 学习历程列表
    private SysWordTableAdapter lvlearnAdapter = null;

    private Handler mh_ProcessHandler;

    /**
     * Message codes the download thread posts and LnHisActHandler switches on; the two values must
     * stay distinct.
     */
    private final static int MSG_LOADLEARN_OK = 338;
    private final static int MSG_LOADLEARN_NOK = 339;

    private ImageButton ibtn_back;

    private VpSwipeRefreshLayout swipe_layout;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lnhistory);

        mb_isActivityRun = true;
        // Created before load_Content runs, because the download thread posts its result to this
        // handler.
        mh_ProcessHandler = new LnHisActHandler(this);

        initUI();
        load_Content();
    }

    private void initUI() {
        lv_lnhistory = (ListView) findViewById(R.id.lv_lnhistory);
        ibtn_back = (ImageButton) findViewById(R.id.ibtn_back);
        swipe_layout = (VpSwipeRefreshLayout)findViewById(R.id.vpswipe_layout);

        ibtn_back.setOnClickListener(this);

        marr_LearnList = new ArrayList<HashMap<String, String>>();
        lvlearnAdapter = new SysWordTableAdapter(this, marr_LearnList);
        lv_lnhistory.setAdapter(lvlearnAdapter);

        lv_lnhistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                if (marr_LearnList == null) return;
                // A click can arrive with a position outside the current list, e.g. after a
                // refresh cleared it, so out-of-range rows are ignored.
                if (position < 0 || position >= marr_LearnList.size()) {
                    return;
                }

                String userName = "";
                Intent iIntent = getIntent();
                if (iIntent != null) {
                    userName = iIntent.getStringExtra(getResources().getString(R.string.user_key));
                    if (userName == null){
                        userName = "";
                    }
                }

                // 仅在查看全部历程（未指定用户）时才跳转到用户信息
                if (userName != null && userName.trim().length() > 0) {
                    return;
                }

                // Reached only for the all-users view; the keys read here are the ones
                // showLearnList stores for each record.
                HashMap<String, String> sRec = marr_LearnList.get(position);
                String username = sRec.get("username");
                String netname = sRec.get("netname");
                String grade = sRec.get("grade");

                Intent intent = new Intent(LnHistoryActivity.this, UserInfoActivity.class);
                intent.putExtra("username", username);
                intent.putExtra("netname", netname);
                intent.putExtra("grade", grade);
                startActivity(intent);
            }
        });

        swipe_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                load_Content();
            }
        });
    }

    private void load_Content() {
        String userName = "";
        Intent iIntent = getIntent();
        if (iIntent != null) {
            userName = iIntent.getStringExtra(getResources().getString(R.string.user_key));
            if (userName == null){
                userName = "";
            }
        }

        // With no user extra the query ends in "?username=" with an empty value, which is the
        // all-users case the click handler relies on.
        DownLoad_Link_String(getResources().getString(R.string.get_lnhistory_asp) + "?username=" + userName, MSG_LOADLEARN_OK, MSG_LOADLEARN_NOK);
        if (swipe_layout != null) {
            // Turned on for every load and turned off by the handler on both the success and
            // failure messages.
            swipe_layout.setRefreshing(true);
        }
    }

    @Override
    protected void onDestroy() {
        mb_isActivityRun = false;
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ibtn_back) {
            finish();
        }
    }

    /**
     * Splits the body on DATA_FLIT_KEY, reads named fields from each record through
     * CacheInfoMgr.getValueByKey, and rebuilds the list. A null or empty body leaves the old rows
     * untouched because the list is cleared only inside the check. Text after the last separator
     * is dropped. For example, "r1<br>r2<br>" gives two rows, while "r1<br>r2" gives only r1.
     */
    private void showLearnList(String sWordListStr) {
        if (marr_LearnList == null) return;

        if (sWordListStr != null && sWordListStr.length() > 0) {
            marr_LearnList.clear();
            int dataEindex = sWordListStr.indexOf(DATA_FLIT_KEY);
            String subRd = "";// 一条记录
            // Each pass cuts off one record plus its separator, then searches the shortened string
            // again. The loop ends when no separator remains.
            while (dataEindex >= 0 && sWordListStr.length() > 0) {
                subRd = sWordListStr.substring(0, dataEindex);
                sWordListStr = sWordListStr.substring(dataEindex + DATA_FLIT_KEY.length());
                HashMap<String, String> hashRec = new HashMap<String, String>();

                String bookname = CacheInfoMgr.getValueByKey(subRd, "bookname");
                String username = CacheInfoMgr.getValueByKey(subRd, "username");
                String netname = CacheInfoMgr.getValueByKey(subRd, "netname");
                hashRec.put("wordname", bookname);
                hashRec.put("username", username);
                hashRec.put("netname", netname);

                String lntype = CacheInfoMgr.getValueByKey(subRd, "lntype");

                String lntime = CacheInfoMgr.getValueByKey(subRd, "lntime");
                String bookid = CacheInfoMgr.getValueByKey(subRd, "bookid");
                String score = CacheInfoMgr.getValueByKey(subRd, "score");
                String grade = CacheInfoMgr.getValueByKey(subRd, "grade");
                hashRec.put("grade", grade);

                // Second display line, e.g. netname "Tom", grade "3", lntime "t" gives " [ Tom(3)
                // ]  — t"; a missing field appears as "null" through string concatenation.
                hashRec.put("worddesc", " [ " + netname + "(" + grade + ") ]  " + "— " + lntime);
                hashRec.put("bookid", bookid);

                marr_LearnList.add(hashRec);
                dataEindex = sWordListStr.indexOf(DATA_FLIT_KEY);
            }

            // The list is redrawn only when the ListView exists; rows are already stored either
            // way.
            if (lv_lnhistory != null) {
                lvlearnAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Runs one blocking GET on a new thread with a fresh client and 15-second connect and read
     * timeouts. It posts okWhat with the trimmed body on a 2xx response. It posts failWhat on any
     * other status or on an IOException.
     */
    private void DownLoad_Link_String(final String strUrl, final int okWhat, final int failWhat) {
        new Thread() {
            @Override
            public void run() {
                // 1）创建OKHttpClient对象
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.connectTimeout(15, TimeUnit.SECONDS); // 连接超时
                builder.readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient client = builder.build();

                // 2）通过Request.Builder()创建Get形式的请求
                Request.Builder requestBuilder = new Request.Builder().get().url(strUrl);
                Request okhttprequest = requestBuilder.build();

                // 3）将Request封装为Call
                Call call = client.newCall(okhttprequest);
                try {
                    // execute blocks this worker thread, not the UI thread; the result reaches the
                    // UI only through the handler.
                    Response response = call.execute();
                    if (response.isSuccessful()) {// 连接服务器成功
                        // 4）获取返回的结果
                        String sbodyStr = response.body().string().trim();

                        if (mh_ProcessHandler != null) {
                            Message msg = mh_ProcessHandler.obtainMessage();
                            msg.what = okWhat;
                            msg.obj = sbodyStr;
                            mh_ProcessHandler.sendMessage(msg);
                        }
                    } else {
                        // The unsuccessful response is closed here because its body is never read.
                        response.close();
                        mh_ProcessHandler.sendEmptyMessage(failWhat);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    mh_ProcessHandler.sendEmptyMessage(failWhat);
                }
            }
        }.start();
    }

    /**
     * Static and holding only a weak reference, so queued messages do not keep a finished activity
     * from being collected.
     */
    private static class LnHisActHandler extends Handler {
        private final WeakReference<LnHistoryActivity> mActivity;

        //构造这个handler的时候我们需要一个Acticity对象。这里必须使用弱引用
        public LnHisActHandler(LnHistoryActivity activity) {
            mActivity = new WeakReference<LnHistoryActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            LnHistoryActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }
            // Activity未运行时不更新界面
            if (!activity.mb_isActivityRun) {
                return;
            }

            // Any other message code is ignored. Both handled cases stop the spinner so a failed
            // load does not leave it spinning.
            switch (msg.what) {
                case MSG_LOADLEARN_OK:
                    // msg.obj is the trimmed String body posted by DownLoad_Link_String.
                    activity.showLearnList((String)(msg.obj));
                    if (activity.swipe_layout != null) {
                        activity.swipe_layout.setRefreshing(false);
                    }
                    break;
                case MSG_LOADLEARN_NOK:
                    Toast.makeText(activity, "加载学习历程信息失败！", Toast.LENGTH_SHORT).show();
                    if (activity.swipe_layout != null) {
                        activity.swipe_layout.setRefreshing(false);
                    }
                    break;
            }
        }
    }
}
