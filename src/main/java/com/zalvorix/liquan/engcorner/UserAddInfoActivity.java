/*
 * Shows the stored user ID and lets the user adopt another one. The entered ID is fetched on a
 * worker thread, and the reply goes to the main thread through a handler that holds the activity
 * weakly. On success, the name, score, sign count and grade index are written to the shared
 * config. The fetch button stays disabled while a request is in flight, and the handler re-enables
 * it on both outcomes. Replies that arrive after onDestroy are dropped.
 */
package com.zalvorix.liquan.engcorner;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalvorix.liquan.engcorner.UserInfoUtil.UserInfoUtil;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 用户其他信息：显示本机的用户ID，并可以输入已有的用户ID找回该用户，
 * 把服务器上的用户名、年级、积分和签到次数保存到 RegUserActivity 读取的配置中。
 */
public class UserAddInfoActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * These are the worker's result codes. OK carries the trimmed response body in obj; NOK
     * carries nothing.
     */
    private static final int MSG_GET_USERINFO_OK = 0x1020;
    private static final int MSG_GET_USERINFO_NOK = 0x1021;

    private TextView tv_userid;
    private EditText edt_userid;
    private Button btn_getuser;
    private TextView tv_info;

    /**
     * procUserInfo reads this when the reply arrives, so it must still be the ID that was sent.
     * The disabled button stops a second request from overwriting it in between.
     */
    private String mstr_getUserId;      //正在找回的用户ID
    private Handler mh_ProcessHandler;
    /**
     * Set to false in onDestroy. The handler checks it so that it does not touch the views of a
     * destroyed screen.
     */
    private boolean mb_isActivityRun;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_useraddinfo);
        mb_isActivityRun = true;
        mh_ProcessHandler = new UserAddInfoHandler(this);

        ImageButton ibtn_back = (ImageButton) findViewById(R.id.ibtn_back);
        tv_userid = (TextView) findViewById(R.id.tv_userid);
        edt_userid = (EditText) findViewById(R.id.edt_userid);
        btn_getuser = (Button) findViewById(R.id.btn_getuser);
        tv_info = (TextView) findViewById(R.id.tv_info);
        ibtn_back.setOnClickListener(this);
        btn_getuser.setOnClickListener(this);

        showUserId();
    }

    @Override
    protected void onDestroy() {
        mb_isActivityRun = false;
        super.onDestroy();
    }

    private SharedPreferences getConfig() {
        return getSharedPreferences(getResources().getString(R.string.config_file), MODE_PRIVATE);
    }

    private void showUserId() {
        String strUserId = getConfig().getString(getResources().getString(R.string.user_key), "");
        if (strUserId.length() > 0) {
            tv_userid.setText("我的用户ID：" + strUserId);
        } else {
            tv_userid.setText("我的用户ID：尚未生成（保存用户信息后生成）");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibtn_back:
                finish();
                break;
            case R.id.btn_getuser:
                // The input is trimmed, so surrounding spaces are ignored. An empty ID sends no
                // request and leaves the config unchanged.
                mstr_getUserId = edt_userid.getText().toString().trim();
                if (mstr_getUserId.length() <= 0) {
                    tv_info.setText("请输入要找回的用户ID，用户信息没有改变");
                    break;
                }
                btn_getuser.setEnabled(false);
                tv_info.setText("正在获取用户信息......");
                // The ID is URL-encoded and appended to the base address from resources, so an ID
                // "ab c" is sent as "ab%20c".
                String strLink = getResources().getString(R.string.get_ta_userinfo_asp) + Uri.encode(mstr_getUserId);
                DownLoad_Link_String(strLink, MSG_GET_USERINFO_OK, MSG_GET_USERINFO_NOK);
                break;
        }
    }

    // 服务器返回：netname=...;grade=...;...  未知用户返回空内容
    private void procUserInfo(String strInfo) {
        // Only netname decides success. When it is empty nothing is written, even if the reply has
        // other keys.
        String strNetName = CacheInfoMgr.getValueByKey(strInfo, "netname");
        String strGrade = CacheInfoMgr.getValueByKey(strInfo, "grade");
        if (strNetName.length() <= 0) {
            tv_info.setText("没有找到该用户，用户信息没有改变");
            return;
        }

        // The ID, name, removed keys and grade are staged in this one editor and reach the file
        // together at commit below.
        SharedPreferences.Editor editor = getConfig().edit();
        editor.putString(getResources().getString(R.string.user_key), mstr_getUserId);
        editor.putString(getResources().getString(R.string.net_name), strNetName);
        // 积分和签到次数取找回用户的；签到日期和VIP标志清空，下次启动时从服务器取
        UserInfoUtil.saveUserScoretoLocal(this, CacheInfoMgr.parse2Int(CacheInfoMgr.getValueByKey(strInfo, "score")));
        UserInfoUtil.saveUserSigntoLocal(this, CacheInfoMgr.parse2Int(CacheInfoMgr.getValueByKey(strInfo, "sign")));
        editor.remove(getResources().getString(R.string.sign_day_date));
        editor.remove(getResources().getString(R.string.vip_tag));
        // 年级保存为 grade_items 中的序号，找不到时保留原来的年级
        String[] strGradeItems = getResources().getStringArray(R.array.grade_items);
        // Example: if the reply's grade equals grade_items[1], user_grade becomes 1. If entries
        // repeat, the first match wins.
        for (int i = 0; i < strGradeItems.length; i++) {
            if (strGradeItems[i].equals(strGrade)) {
                editor.putInt(getResources().getString(R.string.user_grade), i);
                break;
            }
        }
        // commit writes synchronously, so showUserId right after it already reads the new ID.
        editor.commit();

        showUserId();
        tv_info.setText("已找回用户：" + strNetName + "  " + strGrade);
    }

    private void DownLoad_Link_String(final String strUrl, final int iHandlerCode, final int iErrorCode) {
        new Thread() {
            @Override
            public void run() {
                // A new client is built for each request, with 15-second connect and read limits.
                // A timeout surfaces as an IOException and is reported as NOK.
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.connectTimeout(15L, TimeUnit.SECONDS);
                builder.readTimeout(15L, TimeUnit.SECONDS);
                OkHttpClient httpClient = builder.build();

                Request.Builder request = new Request.Builder().get().url(strUrl);
                Call newCall = httpClient.newCall(request.build());
                try {
                    Response reponse = newCall.execute();
                    // A response that is not successful is closed and reported as NOK. A
                    // successful body is read in full here, on the worker thread, because string()
                    // blocks on the network.
                    if (reponse.isSuccessful()) {
                        Message message = mh_ProcessHandler.obtainMessage();
                        message.what = iHandlerCode;
                        message.obj = reponse.body().string().trim();
                        mh_ProcessHandler.sendMessage(message);
                    } else {
                        reponse.close();
                        mh_ProcessHandler.sendEmptyMessage(iErrorCode);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    mh_ProcessHandler.sendEmptyMessage(iErrorCode);
                }
            }
        }.start();
    }

    /**
     * The handler is static and holds the activity through a weak reference, so a message still
     * queued does not keep a closed activity alive.
     */
    private static class UserAddInfoHandler extends Handler {
        private final WeakReference<UserAddInfoActivity> mActivity;

        public UserAddInfoHandler(UserAddInfoActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            UserAddInfoActivity activity = mActivity.get();
            if (activity == null || !activity.mb_isActivityRun) {
                return;
            }
            // The button is re-enabled before the switch, so success, failure and any other code
            // all leave it usable.
            activity.btn_getuser.setEnabled(true);
            switch (msg.what) {
                case MSG_GET_USERINFO_OK:
                    activity.procUserInfo((String) msg.obj);
                    break;
                case MSG_GET_USERINFO_NOK:
                    activity.tv_info.setText("网络问题，获取用户信息失败，用户信息没有改变");
                    break;
            }
        }
    }
}
