/*
 * Shows the signed-in user's VIP details, read from a server. onCreate reads the stored user name
 * from shared preferences and builds a query URL from it. DownLoad_Link_String fetches that URL on
 * a background thread and posts a success or failure message to VipUserActHandler. The handler
 * runs on the main thread and either renders the reply as HTML in tv_vipinfo or shows a fallback
 * text. The handler holds the activity only weakly, and it ignores messages once onDestroy has
 * cleared mb_isActivityRun. The back button closes the screen, and the ask button opens an
 * external chat link.
 */
package com.zalvorix.liquan.engcorner;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class VipUserActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageButton ibtn_back;
    private Button btn_toask;
    private TextView tv_vipinfo;

    private Handler mh_ProcessHandler;
    /**
     * Message codes posted by the download thread; they must match the cases in
     * VipUserActHandler.handleMessage, or the reply is silently dropped.
     */
    private static final int MSG_LOADVIPCNT_OK = 22120;
    private static final int MSG_LOADVIPCNT_NOK = 22119;
    /**
     * Set true in onCreate and false in onDestroy; the handler checks it so a reply that arrives
     * after the screen closes never touches its views.
     */
    private boolean mb_isActivityRun;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vipuser);

        mb_isActivityRun = true;
        // Created before load_Content starts the thread that posts to it. The implicit Handler()
        // constructor binds it to the main thread's looper, so handleMessage may update views.
        mh_ProcessHandler = new VipUserActHandler(VipUserActivity.this);

        initUI();
        load_Content();
    }

    private void load_Content() {
        String ls_Settings = getResources().getString(R.string.config_file);
        String ls_userkey = getResources().getString(R.string.user_key);
        SharedPreferences localPS = getSharedPreferences(ls_Settings, Context.MODE_PRIVATE);
        // The default "" stands for "no user saved", and that case sends no request.
        String ls_UserName = localPS.getString(ls_userkey, "");
        // With no user name the text view keeps whatever text the layout gave it.
        if(ls_UserName.length() > 0){
            // Uri.encode escapes the name so it cannot break the query string; for example "a b"
            // becomes "a%20b".
            String ls_url = getResources().getString(R.string.get_vipinfo_asp) + "?username=" + Uri.encode(ls_UserName);
            DownLoad_Link_String(ls_url, MSG_LOADVIPCNT_OK, MSG_LOADVIPCNT_NOK);
            return;
        }
    }

    private void initUI() {
        ibtn_back=(ImageButton)findViewById(R.id.ibtn_back);
        btn_toask=(Button)findViewById(R.id.btn_toask);
        tv_vipinfo=(TextView)findViewById(R.id.tv_vipinfo);
        ibtn_back.setOnClickListener(this);
        btn_toask.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        mb_isActivityRun = false;
        // Drops replies already queued. Replies the still-running thread posts later are stopped
        // by the mb_isActivityRun check instead.
        mh_ProcessHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibtn_back:
                finish();
                break;
            case R.id.btn_toask:
                doToAsk();
                break;
        }
    }

    private void doToAsk() {
        // The chat link is only started when CacheInfoMgr reports the package as installed,
        // because startActivity throws ActivityNotFoundException when nothing handles the URI.
        if(CacheInfoMgr.isInstallApp(VipUserActivity.this, "com.tencent.mobileqq")){
            String url="mqqwpa://im/chat?chat_type=wpa&uin=" + "123456789";//uin是发送过去的qq号码
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }else{
            Toast.makeText(VipUserActivity.this, "您需要安装QQ客户端", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs a blocking GET on a new thread, since network calls on the main thread are rejected. It
     * posts successid with the trimmed body as msg.obj, or posts failid on a non-2xx status or an
     * IOException. Each call builds its own client with 15-second connect and read timeouts.
     */
    private void DownLoad_Link_String(final String aURL, final int successid, final int failid){
        new Thread() {
            @Override
            public void run() {
                OkHttpClient client;
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.connectTimeout(15, TimeUnit.SECONDS);
                builder.readTimeout(15, TimeUnit.SECONDS);
                client = builder.build();

                Request.Builder reqBuilder = new Request.Builder().get().url(aURL);
                Call call = client.newCall(reqBuilder.build());
                try {
                    Response response = call.execute();
                    // isSuccessful is true only for 2xx status codes.
                    if (response.isSuccessful() == true) {
                        // string() reads the whole body and closes it; trim removes surrounding
                        // whitespace before the text is shown as HTML.
                        String result = response.body().string().trim();

                        if (mh_ProcessHandler != null) {
                            Message msg = mh_ProcessHandler.obtainMessage();
                            msg.what = successid;
                            msg.obj = result;
                            mh_ProcessHandler.sendMessage(msg);
                        }
                    }
                    else {
                        // The body is not read on this path, so the response is closed here to
                        // release the connection.
                        response.close();
                        //设置取消息状态
                        mh_ProcessHandler.sendEmptyMessage(failid);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    //设置取消息状态
                    mh_ProcessHandler.sendEmptyMessage(failid);
                }
            }
        }.start();
    }

    /**
     * Static with a WeakReference, so a message still waiting in the queue does not keep a
     * destroyed activity in memory.
     */
    private static class VipUserActHandler extends Handler {
        private final WeakReference<VipUserActivity> mActivity;
        public VipUserActHandler(VipUserActivity anActivity){
            mActivity = new WeakReference<>(anActivity);
        }
        @Override
        public void handleMessage(Message msg){
            String ls_Message;
            VipUserActivity theActivity = mActivity.get();
            if(theActivity == null || theActivity.mb_isActivityRun == false){
                return;
            }
            switch (msg.what){
                case MSG_LOADVIPCNT_OK:
                    ls_Message = (String) msg.obj;
                    // The reply is parsed as HTML, so the server can send markup such as bold tags
                    // or line breaks.
                    theActivity.tv_vipinfo.setText(Html.fromHtml(ls_Message));
                    break;
                case MSG_LOADVIPCNT_NOK:
                    theActivity.tv_vipinfo.setText("暂未获取用户信息！");
                    break;
                default:
                    break;
            }
        }
    }

}
