/*
 * Lists the current user's private messages, fetched from a server. load_Content reads the saved
 * user id, builds the list URL and starts a background OkHttp GET. The worker thread posts either
 * the trimmed body or a failure code to SixinLstActHandler, which runs on the main thread. On
 * success the handler parses the body into the list through showSixinList; on failure it shows a
 * toast; in both cases it stops the refresh spinner. Pull-to-refresh and a result code of 1 from
 * the message screen trigger reloads, and mb_isActivityRun lets the handler ignore replies that
 * arrive after onDestroy.
 */
package com.zalvorix.liquan.engcorner;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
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

/*++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
类名：MySixinListActivity
描述：该类为我的私信列表界面
++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++*/
public class MySixinListActivity extends AppCompatActivity implements View.OnClickListener {
    //定义常量
    static final String DATA_FLIT_KEY = "<br>";

    /**
     * Request code for the message screen opened on an item tap; onActivityResult reloads only
     * when this code comes back with REQ_RESULT_OK.
     */
    public static final int REQ_SIXINLST_CODE=12;
    public static final int REQ_RESULT_OK=1;
    //下载私信列表的消息常量
    private static final int MSG_LOADSIXIN_OK=0x1112;
    private static final int MSG_LOADSIXIN_NOK=0x1113;
    //处理消息的handler
    private Handler mh_ProcessHandler;
    /**
     * Set true in onCreate and false in onDestroy; the handler checks it before touching any view.
     */
    private boolean mb_isActivityRun;           //Activity是否在运行

    //定义函数变量
    private ImageButton ibtn_back;
    private ListView lv_sixin;

    private ArrayList<HashMap<String, String>> marr_SixinList; //消息列表数据
    private SysWordTableAdapter lvsixinAdapter; //私信列表
    private VpSwipeRefreshLayout swipe_layout; //下拉刷新

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sixinlist);

        mb_isActivityRun=true;
        // Created on the main thread in onCreate, so its messages are handled there and the list
        // and spinner may be changed from handleMessage.
        mh_ProcessHandler=new MySixinListActivity.SixinLstActHandler(this);

        initUI();
        // initUI must run first, since load_Content uses swipe_layout and showSixinList needs
        // marr_SixinList and the adapter.
        load_Content();
    }
    //初始化UI
    private void initUI(){
        lv_sixin= findViewById(R.id.lv_sixin);
        ibtn_back=findViewById(R.id.ibtn_back);
        swipe_layout= findViewById(R.id.swipe_layout);

        ibtn_back.setOnClickListener(this);

        marr_SixinList=new ArrayList<>();
        lvsixinAdapter=new SysWordTableAdapter(this, marr_SixinList);
        lv_sixin.setAdapter(lvsixinAdapter);
        lv_sixin.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ignores positions outside the current list.
                if(marr_SixinList==null||position<0||position>=marr_SixinList.size()) return;
                HashMap<String, String> map=marr_SixinList.get(position);

                Intent itent=new Intent(MySixinListActivity.this,SixinCntActivity.class);
                // Passes only the message id taken from the parsed record.
                itent.putExtra("id",map.get("id"));
                startActivityForResult(itent,REQ_SIXINLST_CODE);
            }//endof onItemClick
        });
        //联动
        swipe_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){

            @Override
            public void onRefresh() {
                // 重新获取数据
                load_Content();
            }
        });
    }
    //显示私信列表
    private void showSixinList(String sixininfo){
        // Replaces rather than appends: the list is cleared and the adapter notified first, so a
        // null or empty body leaves an empty list.
        if(marr_SixinList==null) return;
        //一次性读取完所有内容，现在进行分解为单条私信
        marr_SixinList.clear();
        if(lv_sixin!=null) lvsixinAdapter.notifyDataSetChanged();
        if(sixininfo!=null && sixininfo.length()>0){
            int pos=sixininfo.indexOf(DATA_FLIT_KEY);
            // Text before each "<br>" is one record, and anything after the last marker is
            // dropped, so "x<br>y" yields only the record "x".
            while(pos>=0 && sixininfo.length()>0){
                //取得一段私信的数据
                String strRecord=sixininfo.substring(0,pos);
                //保留剩余的数据
                sixininfo=sixininfo.substring(pos+DATA_FLIT_KEY.length());
                //从标签分解数据
                String title=CacheInfoMgr.getValueByKey(strRecord,"title");
                String sendusername=CacheInfoMgr.getValueByKey(strRecord,"sendusername");;
                String sendnetname=CacheInfoMgr.getValueByKey(strRecord,"sendnetname");
                String sixindate=CacheInfoMgr.getValueByKey(strRecord,"sixindate");
                String id=CacheInfoMgr.getValueByKey(strRecord,"id");

                HashMap<String, String> map = new HashMap<>();
                //放入相关私信的信息
                map.put("wordname",title);
                map.put("worddesc","来自 : "+sendnetname+" ( "+sixindate+" )");
                map.put("id",id);
                map.put("username",sendusername);
                //添加到列表中
                marr_SixinList.add(map);
                //查找下一个符号
                pos=sixininfo.indexOf(DATA_FLIT_KEY);
            }//end of while
            //刷新列表
            if(lv_sixin!=null) lvsixinAdapter.notifyDataSetChanged();
        }//end of
    }//endof showSixinList

    //加载私信列表
    private void load_Content(){
        //检测是否有登陆，没登录就不加载
        String cur_userid=getCurrentUserID();
        // An empty id, which is the default when nothing is saved, means the user is not logged
        // in: no request is made and the spinner is stopped.
        if(cur_userid.length()<=0){
            //没有登录过
            if(swipe_layout!=null) swipe_layout.setRefreshing(false);
            return;
        }
        String requrl=getResources().getString(R.string.get_sixinlist_asp);
        // The user id is URL-encoded so characters such as spaces or & cannot break the query
        // string.
        requrl+="?username="+Uri.encode(cur_userid);
        // Replies are handled on the main thread, so none can be processed before
        // setRefreshing(true) below runs.
        DownLoad_Link_String(requrl, MSG_LOADSIXIN_OK, MSG_LOADSIXIN_NOK);

        //联动
        if(swipe_layout!=null) swipe_layout.setRefreshing(true);
    }

    //得到当前的用户
    private String getCurrentUserID(){
        // Reads the user key from the private preferences file, returning "" when it is absent.
        SharedPreferences sharedPreferences;
        String config_file = getResources().getString(R.string.config_file);
        String user_key = getResources().getString(R.string.user_key);
        sharedPreferences = getSharedPreferences(config_file, MODE_PRIVATE);
        //在创建的SP中读取保存的用户数据
        return sharedPreferences.getString(user_key, "");
    }
    //输入回调参数被调用
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //接受返回页面参数的消息
        if(requestCode==REQ_SIXINLST_CODE){
            if (resultCode == REQ_RESULT_OK) {
                //重新加载私信列表
                load_Content();
            }
        }//endof REQ_SIXINLST_CODE
        super.onActivityResult(requestCode, resultCode, data);
    }//endof onActivityResult

    //退出时标记Activity已停止
    @Override
    protected void onDestroy() {
        // Cleared before the super call so that any reply still in flight is dropped by the
        // handler instead of updating a destroyed screen.
        mb_isActivityRun=false;
        super.onDestroy();
    }

    //点击事件
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibtn_back:
                finish();
                break;
            default:
                break;
        }
    }
    /*
    通过开启线程来访问网络,如果成功就把得到的消息反馈到handler
     */
    private void DownLoad_Link_String(final String strUrl, final int msgok, final int msgfail) {
        // A new client with 15-second connect and read timeouts is built for each call; a timeout
        // surfaces as an IOException and is reported as msgfail.
        final OkHttpClient.Builder b=new OkHttpClient.Builder();
        b.connectTimeout(15, TimeUnit.SECONDS);
        b.readTimeout(15, TimeUnit.SECONDS);
        final OkHttpClient client =b.build();           //创建OkHttpClient
        new Thread() {
            public void run() {
                Request request = new Request.Builder().get().url(strUrl).build();
                Call call=client.newCall(request);
                try {
                    //执行请求
                    Response respon = call.execute();
                    // Responses that are not successful are closed and reported as failure; a
                    // successful body is read whole and trimmed before being posted.
                    if(respon.isSuccessful()) {
                        //取得请求的字符串
                        String body = respon.body().string().trim();
                        if(mh_ProcessHandler!=null) {
                            Message msg = mh_ProcessHandler.obtainMessage();
                            msg.what = msgok;
                            msg.obj =body;
                            mh_ProcessHandler.sendMessage(msg);
                        }
                    }else{
                        respon.close();
                        mh_ProcessHandler.sendEmptyMessage(msgfail);
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                    mh_ProcessHandler.sendEmptyMessage(msgfail);
                }
            }
        }.start();
    }
    /* 处理界面的变化 */
    private static class SixinLstActHandler extends Handler {
        /**
         * The weak reference lets the activity be collected while messages are still queued;
         * handleMessage checks it for null first.
         */
        private final WeakReference<MySixinListActivity> mActivity;

        public SixinLstActHandler(MySixinListActivity activity) {
            mActivity = new WeakReference<MySixinListActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MySixinListActivity activity = mActivity.get();
            if (activity == null) return;
            if(!activity.mb_isActivityRun) return;  //如果Activity已经退出，不继续操作
            switch (msg.what) {
                case MSG_LOADSIXIN_OK: //私信列表加载成功
                    String sixininfo=(String)msg.obj;
                    activity.showSixinList(sixininfo);
                    // The spinner is stopped on both outcomes, so a failed load never leaves it
                    // spinning.
                    if(activity.swipe_layout!=null) activity.swipe_layout.setRefreshing(false);
                    break;
                case MSG_LOADSIXIN_NOK:  //私信列表加载失败
                    Toast.makeText(activity, "加载私信列表失败！", Toast.LENGTH_SHORT).show();
                    if(activity.swipe_layout!=null) activity.swipe_layout.setRefreshing(false);
                    break;
            }//endof
        }//endof handleMessage
    }//endof SixinLstActHandler
}//endof class MySixinListActivity
