/*
 * Shows one private message, lists the other messages from the same sender, and lets the user
 * reply, open the sender's user page or delete the message. Every request goes through
 * DownLoad_Link_String, which runs on its own background thread and posts either the trimmed body
 * or a failure code to SixinCntActHandler. That handler updates the views on the main thread, but
 * only while mb_isActivityRun is true. The list query needs the sender name that showSixinContent
 * extracts, so the list is first requested only after a successful content load. Server replies
 * are records separated by DATA_FLIT_KEY, and each field is read through
 * CacheInfoMgr.getValueByKey.
 */
package com.zalvorix.liquan.engcorner;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvorix.liquan.engcorner.DialogUtil.CommomDialog;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class SixinCntActivity extends AppCompatActivity implements View.OnClickListener
{
    /**
     * Separator between records in server replies. Text after the last separator is never parsed,
     * and a reply with no separator shows nothing.
     */
    static final String DATA_FLIT_KEY = "<br>";

    /**
     * Values for Message.what. Each request passes its own success/failure pair to
     * DownLoad_Link_String, and the handler switches on them.
     */
    private static final int MSG_LOADSIXIN_OK = 0x1212;
    private static final int MSG_LOADSIXIN_NOK = 0x1213;
    private static final int MSG_DELSIXIN_OK = 0x1216;
    private static final int MSG_DELSIXIN_NOK = 0x1217;

    private static final int MSG_LOADSIXINLST_OK = 0x1235;
    private static final int MSG_LOADSIXINLST_NOK = 0x1237;

    private VpSwipeRefreshLayout swipe_layout;
    private ListView lv_sixin;
    private TextView tv_to;
    private TextView tv_from;
    private TextView tv_title;
    private TextView tv_content;
    private ImageButton ibtn_back;
    private ImageButton ibtn_user;
    private Button btn_writesixin;
    private Button btn_delete;
    private View focus;

    /**
     * Id of the message on screen. It comes from the intent, is replaced when a list row is
     * clicked, and is the id that delete sends.
     */
    private String mstr_curRecordID;
    private Handler mh_ProcessHandler;
    /**
     * Cleared in onDestroy so the handler ignores results that arrive after the activity is gone.
     */
    private boolean mb_isActivityRun;
    private SysWordTableAdapter lvsixinAdapter;
    /**
     * Stays true until the first successful content load requests the list. After that, clicking a
     * row reloads only the content.
     */
    private boolean mb_needLoadList;

    /**
     * Backing list shared with the adapter; each item has the keys wordname, worddesc, id and
     * username. It is cleared and refilled in place, so the adapter keeps seeing the same
     * instance.
     */
    private ArrayList<HashMap<String, String>> marr_SixinList;
    /**
     * Sender of the shown message. It is null until content loads, which makes load_SixinList stop
     * early.
     */
    private String mstr_FromUserName;
    private String mstr_FromNetName;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sixincnt);

        mb_isActivityRun = true;
        mb_needLoadList = true;

        mh_ProcessHandler = new SixinCntActHandler(this);
        Intent it = getIntent();
        // May be null; load_Content then returns without a request.
        mstr_curRecordID = it.getStringExtra("id");

        initUI();
        // Runs after initUI because load_Content writes to tv_content.
        load_Content();
    }

    private void initUI()
    {
        focus = findViewById(R.id.focus);
        ibtn_back = (ImageButton)findViewById(R.id.ibtn_back);
        btn_delete = (Button)findViewById(R.id.btn_delete);

        tv_from = (TextView)findViewById(R.id.tv_from);
        tv_to = (TextView)findViewById(R.id.tv_to);
        tv_content = (TextView)findViewById(R.id.tv_content);
        tv_title = (TextView)findViewById(R.id.tv_title);
        btn_writesixin = (Button)findViewById(R.id.btn_writesixin);

        swipe_layout = (VpSwipeRefreshLayout)findViewById(R.id.swipe_layout);
        lv_sixin = (ListView)findViewById(R.id.lv_sixin);
        ibtn_user = (ImageButton)findViewById(R.id.ibtn_user);

        ibtn_back.setOnClickListener(this);
        btn_delete.setOnClickListener(this);
        btn_writesixin.setOnClickListener(this);
        ibtn_user.setOnClickListener(this);

        marr_SixinList = new ArrayList<>();
        lvsixinAdapter = new SysWordTableAdapter(this,marr_SixinList);
        lv_sixin.setAdapter(lvsixinAdapter);

        lv_sixin.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Guards against a stale position if the list was cleared by a refresh in the
                // meantime.
                if( marr_SixinList != null && position >=0 && position < marr_SixinList.size()){
                    HashMap<String,String> map = marr_SixinList.get(position);
                    mstr_curRecordID = map.get("id");
                    // Loads the clicked message. The list is not reloaded, because mb_needLoadList
                    // is already false by then.
                    load_Content();
                }
            }
        });

        swipe_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // Pull-to-refresh reloads only the list, not the shown message.
                load_SixinList();
            }
        });
    }

    private void showSixinContent(String rawStr)
    {
        if(rawStr == null || rawStr.length() <= 0){
            return;
        }

        // Only the first record is used. For "r1<br>r2" just "r1" is parsed, and a reply without a
        // separator leaves the views unchanged.
        int pos = rawStr.indexOf(DATA_FLIT_KEY);
        if( pos < 0 || rawStr.length() <=0){
            return;
        }

        String curStr = rawStr.substring(0,pos);
        String curTitle = CacheInfoMgr.getValueByKey(curStr,"title");
        tv_title.setText(curTitle);

        // Both names are kept for replying, for the user page and for the list query.
        mstr_FromUserName = CacheInfoMgr.getValueByKey(curStr,"sendusername");
        mstr_FromNetName = CacheInfoMgr.getValueByKey(curStr,"sendnetname");
        tv_from.setText("From : " + mstr_FromNetName);

        String recvName = CacheInfoMgr.getValueByKey(curStr,"recvnetname");
        tv_to.setText("To : " + recvName);


        String curContent = CacheInfoMgr.getValueByKey(curStr,"content");
        String sixinDate = CacheInfoMgr.getValueByKey(curStr,"sixindate");

        tv_content.setText(curContent + "\r\n ( " + sixinDate + " )");
    }

    /**
     * Rebuilds marr_SixinList from a reply. Each segment that ends in a separator becomes one row,
     * so "r1<br>r2<br>x" gives two rows and "x" is dropped.
     */
    private void showSixinList(String rawStr)
    {
        if(marr_SixinList == null){
            return;
        }

        // Clears and notifies before parsing, so an empty reply shows an empty list instead of old
        // rows.
        marr_SixinList.clear();
        if(lv_sixin != null){
            lvsixinAdapter.notifyDataSetChanged();
        }
        if(rawStr == null || rawStr.length() <= 0){
            return;
        }

        int pos = rawStr.indexOf(DATA_FLIT_KEY);
        while(pos >=0 && rawStr.length() >0)
        {
            String curStr = rawStr.substring(0,pos);
            // Moves past the separator; the loop ends when no separator is left.
            rawStr = rawStr.substring(pos + DATA_FLIT_KEY.length());

            HashMap<String,String> item_map = new HashMap<String,String>();
            String curTitle = CacheInfoMgr.getValueByKey(curStr,"title");
            item_map.put("wordname",curTitle);

            String senduser = CacheInfoMgr.getValueByKey(curStr,"sendusername");
            String senddate = CacheInfoMgr.getValueByKey(curStr,"sixindate");
            String sendfrom = CacheInfoMgr.getValueByKey(curStr,"sendnetname");
            // Row subtitle that joins the sender's net name and the message date.
            item_map.put("worddesc","来自 : " + sendfrom + " ( " + senddate  + " )");

            item_map.put("id",CacheInfoMgr.getValueByKey(curStr,"id"));
            item_map.put("username",senduser);

            marr_SixinList.add(item_map);
            pos = rawStr.indexOf(DATA_FLIT_KEY);
        }

        if(lv_sixin != null){
            lvsixinAdapter.notifyDataSetChanged();
        }
    }

    private void load_SixinList()
    {
        // getCurrentUserID returns "" when no user is stored. In that case, or before any content
        // has loaded, the spinner is stopped and nothing is requested.
        String curUserName = getCurrentUserID();
        if(curUserName.length() <= 0 || mstr_FromUserName == null){
            if(swipe_layout != null){
                swipe_layout.setRefreshing(false);
            }
            return ;
        }

        Resources resource = getResources();
        // Query made from the logged-in user and the shown message's sender user name.
        String url = resource.getString(R.string.get_sixinlist_asp)+"?username="+curUserName + "&sendname=" + mstr_FromUserName;
        DownLoad_Link_String(url,MSG_LOADSIXINLST_OK, MSG_LOADSIXINLST_NOK);

        if(swipe_layout != null){
            // Either list result in the handler turns the spinner off again.
            swipe_layout.setRefreshing(true);
        }
    }

    private void load_Content()
    {
        if(mstr_curRecordID == null || mstr_curRecordID.length() <= 0){
            return;
        }

        // Placeholder text that the handler replaces with the message or with a failure text.
        tv_content.setText("拼命加载中....");

        Resources resource = getResources();
        String url = resource.getString(R.string.get_sixincnt_asp);
        url += "?id=" + mstr_curRecordID;
        DownLoad_Link_String(url,MSG_LOADSIXIN_OK,MSG_LOADSIXIN_NOK);
    }

    /**
     * Reads the stored user id from the private preferences file named in resources, defaulting to
     * "".
     */
    private String getCurrentUserID(){
        Resources resource = getResources();
        String configfile = resource.getString(R.string.config_file);
        String userid = resource.getString(R.string.user_key);
        SharedPreferences sharepre = getSharedPreferences(configfile, MODE_PRIVATE);
        String curUserId = sharepre.getString(userid,"");
        return curUserId;
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.ibtn_back:
            {
                finish();
            }
            break;

            case R.id.btn_writesixin:
            {
                // Senders whose user name contains "system" get an info dialog instead of the
                // compose screen. While the sender is still null, the compose screen opens with
                // null extras.
                if( (mstr_FromUserName != null) && mstr_FromUserName.contains("system")){
                    new AlertDialog.Builder(this)
                            .setTitle("温馨提示")
                            .setMessage("系统消息，无需回复")
                            .setNegativeButton("知道了",null)
                            .show();
                }
                else {
                    Intent it = new Intent(this, SixinWriteActivity.class);
                    it.putExtra("username", mstr_FromUserName);
                    it.putExtra("netname", mstr_FromNetName);
                    startActivity(it);
                }
            }
            break;

            case R.id.ibtn_user:
            {
                showSiXinUser();
            }
            break;

            case R.id.btn_delete:{
                  procDeleteMsg();
            }
            break;
        }
    }

    private void showSiXinUser()
    {
        // Opens the user page for the current sender; both name extras are null until content has
        // loaded.
        Intent it = new Intent(SixinCntActivity.this,UserInfoActivity.class);
        it.putExtra("username", mstr_FromUserName);
        it.putExtra("netname", mstr_FromNetName);
        it.putExtra("grade", "---");
        startActivity(it);
    }



    private void procDeleteMsg()
    {
        if(mstr_curRecordID == null || mstr_curRecordID.length() <=0){
            return;
        }
        // Captures the id now, so a confirmed delete removes the message that was shown when the
        // dialog opened, even if another row is clicked first.
        final String strId = mstr_curRecordID;

         new CommomDialog(this, R.style.dialog, "您确定要删除这条私信吗？", new CommomDialog.OnCloseListener()
         {
            @Override
            public void onClick(Dialog dialog, boolean confirm)
            {
                if(confirm)
                {
                    dialog.dismiss();
                    tv_content.setText("正在删除中....");
                    Resources resource = getResources();
                    String url = resource.getString(R.string.del_sixin_asp);
                    url += "?id=" + strId;
                    DownLoad_Link_String(url, MSG_DELSIXIN_OK,MSG_DELSIXIN_NOK);
                    // Stays disabled until the handler receives either delete result, which blocks
                    // repeat deletes.
                    btn_delete.setEnabled(false);
                }
            }
        }).setNegativeButton("取消").setPositiveButton("确定删除").setTitle("温馨提示").show();
    }

    @Override
    protected void onDestroy()
    {
        // Set before super so pending handler messages are dropped from now on.
        mb_isActivityRun = false;
        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Gives focus to the focus view on every resume, so no other view holds it when the screen
        // returns.
        focus.setFocusable(true);
        focus.setFocusableInTouchMode(true);
        focus.requestFocus();
    }

    /**
     * Starts one thread per call that issues a GET with 15-second connect and read timeouts. A
     * success posts the trimmed body as msg.obj with successcode. A non-2xx status or an
     * IOException posts failcode with no obj. Concurrent calls can finish in any order.
     */
    private void DownLoad_Link_String(String url,final int successcode, final int failcode)
    {
        final String strUrl = url;
        Thread thread = new Thread()
        {
            @Override
            public void run()
            {
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.connectTimeout(15, TimeUnit.SECONDS);
                builder.readTimeout(15,TimeUnit.SECONDS);
                OkHttpClient client = builder.build();

                // step 2：创建一个请求
                Request request = new Request.Builder().get().url(strUrl).build();
                //  Step 3：创建 Call 对象
                Call call = client.newCall(request);
                // Step 4: 开始同步请求
                try
                {
                    Response response = call.execute();
                    if(response.isSuccessful()){
                        // The trimmed body is what the parsers split on DATA_FLIT_KEY.
                        String rawString = response.body().string().trim();
                        if(mh_ProcessHandler != null){
                            Message msg = mh_ProcessHandler.obtainMessage();
                            msg.what = successcode;
                            msg.obj = rawString;
                            mh_ProcessHandler.sendMessage(msg);
                        }
                    }
                    else {
                        response.close();
                        mh_ProcessHandler.sendEmptyMessage(failcode);
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    mh_ProcessHandler.sendEmptyMessage(failcode);
                }
            }
        };
        thread.start();
    }

    /**
     * Static, holding only a weak reference, so queued messages do not keep a finished activity in
     * memory.
     */
    private static class SixinCntActHandler extends Handler
    {
        private final WeakReference<SixinCntActivity> mActivity;
        public SixinCntActHandler(SixinCntActivity activity)
        {
            mActivity = new WeakReference<SixinCntActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            final SixinCntActivity activity = mActivity.get();
            // Results for an activity that is collected or destroyed are discarded.
            if (activity != null && activity.mb_isActivityRun) {
                String s;
                switch (msg.what)
                {
                    case MSG_LOADSIXIN_OK:
                    {
                        s = (String)msg.obj;
                        activity.showSixinContent(s);
                        // The first content load triggers the list load, because load_SixinList
                        // needs mstr_FromUserName, which showSixinContent has just set.
                        if(activity.mb_needLoadList){
                            activity.load_SixinList();
                            activity.mb_needLoadList = false;
                        }
                    }
                    break;

                    case MSG_LOADSIXIN_NOK:
                    {
                        activity.tv_content.setText("加载私信失败！");
                    }
                    break;

                    case MSG_DELSIXIN_OK:
                    {
                        // Tells the launching screen a message was deleted, using
                        // MySixinListActivity's result code.
                        activity.setResult(MySixinListActivity.REQ_RESULT_OK);
                        // Refreshes the list so the deleted row disappears. The content area then
                        // shows the delete result instead of another message.
                        activity.load_SixinList();
                        activity.mb_needLoadList = false;

                        if(activity.tv_content != null){
                            activity.tv_content.setText("私信删除成功！");
                        }
                        CacheInfoMgr.showToast(activity,"    私信删除成功！    ");
                        if(activity.btn_delete != null){
                            activity.btn_delete.setEnabled(true);
                        }
                    }
                    break;

                    // Re-enables delete so the user can try again.
                    case MSG_DELSIXIN_NOK:{
                        if(activity.tv_content != null){
                            activity.tv_content.setText("删除失败，请重试！");
                        }
                        if(activity.btn_delete != null){
                            activity.btn_delete.setEnabled(true);
                        }
                    }
                    break;

                    case MSG_LOADSIXINLST_OK:
                    {
                        s = (String)msg.obj;
                        // Parses the list reply; the spinner is stopped even if the reply yields
                        // no rows.
                        activity.showSixinList(s);
                        if(activity.swipe_layout != null){
                            activity.swipe_layout.setRefreshing(false);
                        }
                    }
                    break;

                    case MSG_LOADSIXINLST_NOK:
                    {
                        Toast.makeText(activity,"加载私信列表失败！",Toast.LENGTH_SHORT).show();
                        if(activity.swipe_layout != null){
                            activity.swipe_layout.setRefreshing(false);
                        }
                    }
                    break;
                }
            }
        }
    }

}
