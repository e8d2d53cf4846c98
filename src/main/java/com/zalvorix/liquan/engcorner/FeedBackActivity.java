/*
 * Collects a feedback title and content, checks them, posts them as a form together with a
 * per-install user id, and reports the result in dialogs. A second button opens a chat client
 * through a custom URI when that app is installed. The post runs on a background thread and sends
 * a result code to FeedBackHandler on the main thread. The submit button stays disabled from the
 * moment of sending until the handler enables it again.
 */
package com.zalvorix.liquan.engcorner;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class FeedBackActivity extends AppCompatActivity implements View.OnClickListener {


    /**
     * Codes the send thread posts to FeedBackHandler: the first for an HTTP 2xx reply, the second
     * for a non-2xx reply or an I/O error.
     */
    private static final int PUSH_CONTENT_OK = 530;
    private static final int PUSH_CONTENT_FAIL = 531;

    private ImageButton ibtn_back;
    private Button btn_feed_content;
    private Button btn_feedqq;

    private TextView tv_feedtitle;
    private EditText et_feed_title;
    private EditText et_feed_content;

    private TextView tv_head;
    private TextView tv_description;

    /**
     * Cleared in onDestroy so that the handler shows no dialogs after the activity has gone.
     */
    private boolean mb_isActivityRun;

    private Handler msgHandler;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        mb_isActivityRun = true;
        msgHandler = new FeedBackHandler(this);
        init_UI();
    }

    @Override
    protected void onDestroy() {
        mb_isActivityRun = false;
        super.onDestroy();
    }


    private void init_UI() {
        ibtn_back = (ImageButton) findViewById(R.id.ibtn_back);
        btn_feed_content = (Button) findViewById(R.id.btn_feed_content);
        btn_feedqq = (Button) findViewById(R.id.btn_feedqq);
        et_feed_content = (EditText) findViewById(R.id.et_feed_content);
        et_feed_title = (EditText) findViewById(R.id.et_feed_title);
        tv_feedtitle = (TextView) findViewById(R.id.tv_feedtitle);
        tv_head = (TextView) findViewById(R.id.tv_head);
        tv_description = (TextView) findViewById(R.id.tv_description);

        ibtn_back.setOnClickListener(this);
        btn_feed_content.setOnClickListener(this);
        btn_feedqq.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibtn_back:
                finish();
                break;
            case R.id.btn_feed_content:
                if (canDoFeedContent()) {
                    doFeedContent();
                }
                break;
            case R.id.btn_feedqq:
                // The chat URI is opened only when CacheInfoMgr.isInstallApp reports the package
                // as installed. Otherwise a long toast is shown.
                if (CacheInfoMgr.isInstallApp(this, "com.tencent.mobileqq")) {
                    String url = "mqqwpa://im/chat?chat_type=wpa&uin=" + "123456789";
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } else {
                    Toast.makeText(this, "您需要安装QQ客户端", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Reads the id from the private preferences file named by config_file, under the user_key
     * entry. On first use, when the entry is missing or empty, it creates an id with
     * CacheInfoMgr.createUserId and stores it with commit, which writes synchronously, so later
     * calls return the same id.
     */
    private String getCurrentUserID() {
        String strUserID;
        String strConfigFileName = getResources().getString(R.string.config_file);
        String strUserKey = getResources().getString(R.string.user_key);
        SharedPreferences sp = getSharedPreferences(strConfigFileName,
                Context.MODE_PRIVATE);
        strUserID = sp.getString(strUserKey, "");
        if (strUserID == null || strUserID.length() <= 0) {
            strUserID = CacheInfoMgr.createUserId();
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(strUserKey, strUserID);
            editor.commit();
        }
        return strUserID;
    }

    /**
     * The text fields and the user id are read on the main thread before the worker starts. The
     * version name is appended in parentheses, so content "abc" with version v is sent as
     * "abc(v)". Disabling the button stops repeat taps from sending the same feedback twice.
     */
    private void doFeedContent() {
        String verName = "(" + CacheInfoMgr.getVerName(this) + ")";
        final String strFeedTitle = et_feed_title.getText().toString();
        final String strFeedContent = et_feed_content.getText().toString() + verName;
        final String strUserName = getCurrentUserID();

        btn_feed_content.setEnabled(false);

        new Thread() {
            @Override
            public void run() {
                // The URL is the resource value itself. Unlike the story list, no base address is
                // put in front of it.
                String strUrl = getResources().getString(R.string.savefeed_back_asp);

                OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
                clientBuilder.connectTimeout(15, TimeUnit.SECONDS);
                clientBuilder.readTimeout(15, TimeUnit.SECONDS);

                OkHttpClient client = clientBuilder.build();

                FormBody.Builder bodyBuilder = new FormBody.Builder()
                        .add("username", strUserName)
                        .add("title", strFeedTitle)
                        .add("content", strFeedContent);

                FormBody body = bodyBuilder.build();

                Call call = client.newCall(new Request.Builder().post(body).url(strUrl).build());
                try {
                    Response response = call.execute();
                    // This branch means only that the HTTP status was 2xx. Whether the server
                    // accepted the feedback is decided later by the handler's check for "success".
                    if (response.isSuccessful()) {
                        String result = response.body().string();
                        result = result.trim();
                        Log.i("fb-result", result);
                        if (msgHandler != null) {
                            Message msg = msgHandler.obtainMessage();
                            msg.what = PUSH_CONTENT_OK;
                            msg.obj = result;
                            msgHandler.sendMessage(msg);
                        }
                    } else {
                        response.close();
                        if (msgHandler != null) {
                            msgHandler.sendEmptyMessage(PUSH_CONTENT_FAIL);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (msgHandler != null) {
                        msgHandler.sendEmptyMessage(PUSH_CONTENT_FAIL);
                    }
                }
            }
        }.start();
    }

    /**
     * The title must be non-blank after trimming. The content may be up to 150 characters as
     * typed, before the version suffix is added, so 150 passes and 151 fails; empty content is
     * allowed. The length is checked only after the title passes, so at most one dialog appears.
     */
    private boolean canDoFeedContent() {
        String strTmp = et_feed_title.getText().toString().trim();
        boolean bResult = true;
        if (strTmp.length() <= 0) {
            bResult = false;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("温馨提示").setMessage("标题不可以是空哟！");
            builder.setNegativeButton("知道了", null).show();
        }

        strTmp = et_feed_content.getText().toString();
        if (bResult) {
            if (strTmp.length() > 150) {
                bResult = false;
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("温馨提示").setMessage("你填写的内容超长了哟！");
                builder.setNegativeButton("知道了", null).show();
            }
        }
        return bResult;
    }

    /**
     * Holds the activity through a WeakReference and ignores messages once the activity has been
     * collected or its run flag is false.
     */
    private static class FeedBackHandler extends Handler {
        private final WeakReference<FeedBackActivity> mActivity;

        public FeedBackHandler(FeedBackActivity activity) {
            mActivity = new WeakReference<FeedBackActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final FeedBackActivity activity = mActivity.get();
            if (activity != null && activity.mb_isActivityRun) {
                switch (msg.what) {
                    case PUSH_CONTENT_OK:
                        String strResult = (String) msg.obj;
                        // Any reply body that contains "success" anywhere counts as accepted. That
                        // dialog cannot be cancelled, and closing it finishes the activity.
                        if (strResult.contains("success")) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setTitle("温馨提示").setMessage("亲，非常感谢您的宝贵意见！\r\n我们必将全力改进！")
                                    .setCancelable(false).setNegativeButton("关闭", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    activity.finish();
                                }
                            }).show();
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setTitle("温馨提示").setMessage("Sorry！反馈失败，可能网络或者服务器故障！");
                            builder.setNegativeButton("OK", null).show();
                        }
                        // The button is enabled again whichever way the reply went, so a rejected
                        // send can be retried.
                        if (activity.btn_feed_content != null) {
                            activity.btn_feed_content.setEnabled(true);
                        }
                        break;
                    // Covers both a non-2xx reply and an I/O error on the send thread.
                    case PUSH_CONTENT_FAIL:
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle("温馨提示").setMessage("Sorry！系统错误，反馈失败！");
                        builder.setNegativeButton("OK", null).show();
                        if (activity.btn_feed_content != null) {
                            activity.btn_feed_content.setEnabled(true);
                        }
                        break;
                }
            }
        }
    }
}
