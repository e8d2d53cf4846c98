/*
 * Shows a ranking list for the "LINK" game type, filtered either to the current book id or to all
 * games. Each load builds a GET URL and fetches it on a background thread. The result is posted as
 * a Message to a static handler, which checks that the activity is alive and that the reply
 * belongs to the latest request before parsing it. Parsing turns the "<br>"-separated reply into
 * row maps for SysWordTableAdapter. Tapping a row opens UserInfoActivity with that player's name,
 * nickname and grade.
 */
package com.zalvorix.liquan.engcorner;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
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

/***
 * 游戏成绩排名
 */
public class GmUserListActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * On success, the message carries the response body in obj and the request number in arg1. The
     * failure message carries neither.
     */
    private static final int MSG_DNUSERLST_OK = 6434;
    private static final int MSG_DNUSERLST_NOK = 6435;

    private TextView tv_title;
    private ImageButton ibtn_back;
    private VpSwipeRefreshLayout swipe_layout;
    private Button btn_curtype,btn_alltype;

    private ListView lv_toplist;
    private SysWordTableAdapter lvlearnAdapter;
    private ArrayList<HashMap<String, String>> marr_LearnList;


    //当前游戏ID
    private String mstr_curGameId;

    private Handler mh_ProcessHandler;
    // Number of the latest ranking request; only its result is shown.
    private int mi_loadSeq = 0;
    /**
     * Set in onCreate and cleared in onDestroy; the handler drops every message while this is
     * false.
     */
    private boolean mb_isActivityRun=false;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gmuserlist);
        mb_isActivityRun =true;
        mh_ProcessHandler = new GmUserListActHandler(this);
        initUI();
        refreshUI();
        load_Content();
    }

    /**
     * On the first call mstr_curGameId is null and takes the current book id. An empty id means
     * all games, so the gameid parameter is left off. For example, user "u1" with book "b7" gives
     * "<base>?username=u1&gametype=LINK&gameid=b7". The refresh spinner is switched on here and
     * switched off only by the handler.
     */
    private void load_Content(){
        if(mstr_curGameId == null)
            mstr_curGameId = CacheInfoMgr.getCurLearnBookid(this);
        StringBuilder sb_url = new StringBuilder(getResources().getString(R.string.get_gmtoplist_asp));
        sb_url.append("?username="); sb_url.append(getCurrentUserID());
        sb_url.append("&gametype="); sb_url.append("LINK");
        if(mstr_curGameId.length() > 0) {
            sb_url.append("&gameid=");sb_url.append(mstr_curGameId);
        }
        DownLoad_Link_String(sb_url.toString(), MSG_DNUSERLST_OK, MSG_DNUSERLST_NOK);
        if(swipe_layout != null) swipe_layout.setRefreshing(true);
    }

    private void refreshUI(){
        // Both null (before the first load) and a non-empty id highlight the "current" button.
        // Only the empty string, set by btn_alltype, highlights "all".
        if(mstr_curGameId == null || mstr_curGameId.length() > 0) {
            btn_curtype.setBackgroundColor(getResources().getColor(R.color.colorGreenLight));
            btn_alltype.setBackgroundColor(getResources().getColor(R.color.colorGreenLess));
            btn_curtype.setTextColor(Color.BLUE);
            btn_alltype.setTextColor(Color.BLACK);
        }else {
            btn_curtype.setBackgroundColor(getResources().getColor(R.color.colorGreenLess));
            btn_alltype.setBackgroundColor(getResources().getColor(R.color.colorGreenLight));
            btn_curtype.setTextColor(Color.BLACK);
            btn_alltype.setTextColor(Color.BLUE);
        }
    }

    private void initUI(){
        ibtn_back = (ImageButton) this.findViewById(R.id.ibtn_back);
        tv_title = (TextView) this.findViewById(R.id.tv_title);
        btn_curtype =(Button)this.findViewById(R.id.btn_curtype);
        btn_alltype =(Button)this.findViewById(R.id.btn_alltype);
        swipe_layout = (VpSwipeRefreshLayout)this.findViewById(R.id.vpswipe_layout);
        tv_title.setText("成绩排名");

        ibtn_back.setOnClickListener(this);
        btn_alltype.setOnClickListener(this);
        btn_curtype.setOnClickListener(this);

        lv_toplist = (ListView) this.findViewById(R.id.lv_toplist);
        marr_LearnList = new ArrayList<HashMap<String, String>>();
        lvlearnAdapter = new SysWordTableAdapter(GmUserListActivity.this, marr_LearnList);
        lv_toplist.setAdapter(lvlearnAdapter);
        lv_toplist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is bounds-checked against the backing list before the row map is
                // read.
                if(marr_LearnList != null && position >=0 && position < marr_LearnList.size()){
                    HashMap<String,String> map= marr_LearnList.get(position);
                    String username=map.get("username");
                    String netname=map.get("netname");
                    String grade=map.get("grade");
                    //username,netname,grade
                    Intent intent=new Intent(GmUserListActivity.this,UserInfoActivity.class);
                    intent.putExtra("username",username);
                    intent.putExtra("netname",netname);
                    intent.putExtra("grade",grade);
                    startActivity(intent);
                }
            }
        });

        // Pull-to-refresh reloads with whichever filter is currently selected.
        swipe_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                load_Content();
            }
        });
    }
    /**
     * Record separator in the ranking reply.
     */
    static final String DATA_FLIT_KEY = "<br>";

    /**
     * A null or empty reply leaves the shown list untouched. Otherwise the list is cleared and
     * each text segment that ends in "<br>" becomes one row, so text after the last separator is
     * not parsed. For example, "A<br>B<br>" yields rows A and B, while "A<br>B" yields only A.
     * Each row shows netname as its title and "gamename (score)" with the score in red HTML. The
     * grade is fixed to "---", and gameid is stored under "bookid".
     */
    private void showDataList(String s_source){
        if (marr_LearnList == null) return;

        //按<br>分行解析排名数据
        if(s_source != null && s_source.length() > 0){
            marr_LearnList.clear();

            int start_indx = s_source.indexOf(DATA_FLIT_KEY);
            while (start_indx >= 0 && s_source.length() > 0){
                String sline = s_source.substring(0,start_indx);
                s_source = s_source.substring(start_indx + DATA_FLIT_KEY.length()); //前移
                HashMap<String, String> map = new HashMap<String, String>();

                String username,netname ;String score;String gameid;String grade ;String gamename;

                username= CacheInfoMgr.getValueByKey(sline,"username");
                netname =CacheInfoMgr.getValueByKey(sline,"netname");

                map.put("wordname", netname);
                map.put("username", username);
                map.put("netname", netname);

                gameid= CacheInfoMgr.getValueByKey(sline,"gameid");
                score = CacheInfoMgr.getValueByKey(sline,"score");
                gamename = CacheInfoMgr.getValueByKey(sline,"gamename");
                grade = "---";
                map.put("grade", grade);
                map.put("worddesc", gamename+" （<font color='red'> " + score + "</font> ） ");

                map.put("bookid", gameid);
                marr_LearnList.add(map);
                start_indx = s_source.indexOf(DATA_FLIT_KEY);
            }
            // The adapter is refreshed only if the list view exists.
            if (lv_toplist != null)
                lvlearnAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        mb_isActivityRun = false;
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id){
            case R.id.btn_curtype:
                // Switching the filter updates the id before load_Content, so the new URL and the
                // button highlight both follow the choice.
                mstr_curGameId = CacheInfoMgr.getCurLearnBookid(this);
                load_Content();
                refreshUI();
                break;
            case R.id.btn_alltype:
                mstr_curGameId = "";
                load_Content();
                refreshUI();
                break;
            case R.id.ibtn_back:
                finish();
                break;
        }
    }

    /**
     * Returns the stored user id from the configured preferences file, or "" when none has been
     * saved.
     */
    private String getCurrentUserID()  {
        String file_name = getResources().getString(R.string.config_file);
        String key = getResources().getString(R.string.user_key);
        SharedPreferences pref = getSharedPreferences(file_name, MODE_PRIVATE);
        return pref.getString(key, "");
    }
    //下载文件
    private void DownLoad_Link_String(final String s_strUrl,final int s_MsgOK,final int s_MsgFail){
        // The counter is bumped on the UI thread before the worker starts, so any later request
        // makes this one stale. For example, if the "all" tap starts request 2 while request 1 is
        // still running, the reply tagged 1 is ignored.
        final int seq = ++mi_loadSeq;
        new Thread(){
            @Override
            public void run(){
                OkHttpClient.Builder builder=new OkHttpClient.Builder();
                builder.connectTimeout(15, TimeUnit.SECONDS);
                builder.readTimeout(15,TimeUnit.SECONDS);
                OkHttpClient mOkHttpClient=builder.build();

                Request request = new Request.Builder().get().url(s_strUrl).build();
                Call call = mOkHttpClient.newCall(request);
                try {
                    Response response=call.execute();
                    if(response.isSuccessful()){
                        String result=response.body().string().trim();
                        // The success path checks the handler for null, but the failure paths send
                        // to it directly.
                        if(mh_ProcessHandler != null){
                            Message msg = mh_ProcessHandler.obtainMessage();
                            msg.what = s_MsgOK;
                            msg.obj = result;
                            msg.arg1 = seq;
                            mh_ProcessHandler.sendMessage(msg);
                        }
                    }else{
                        response.close();
                        mh_ProcessHandler.sendEmptyMessage(s_MsgFail);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    mh_ProcessHandler.sendEmptyMessage(s_MsgFail);
                }
            }
        }.start();
    }
    //消息处理handle,通过弱引用避免内存泄漏
    private static class GmUserListActHandler extends Handler {
        private final WeakReference<GmUserListActivity> mActivity;

        public GmUserListActHandler(GmUserListActivity activity) {
            mActivity = new WeakReference<GmUserListActivity>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            // A message is dropped when the weak reference is cleared or the activity has passed
            // onDestroy.
            GmUserListActivity act = mActivity.get();
            if (act != null && act.mb_isActivityRun) {
                switch (msg.what){
                    case MSG_DNUSERLST_OK:
                        // A stale success is discarded without touching the spinner, which stays
                        // on until the latest request answers. Failure messages carry no request
                        // number, so they always show the toast.
                        if (msg.arg1 != act.mi_loadSeq) break;
                        act.showDataList((String)msg.obj);
                        if(act.swipe_layout != null) act.swipe_layout.setRefreshing(false);
                        break;
                    case MSG_DNUSERLST_NOK:
                        Toast.makeText(act,"加载失败！",Toast.LENGTH_SHORT).show();
                        if(act.swipe_layout != null) act.swipe_layout.setRefreshing(false);
                        break;
                }
            }
        }
    }
}
