/*
 * Composes and sends a private message to the user named in the intent extras. refreshUI takes the
 * recipient from the intent and the sender's net name from shared preferences. On a send click,
 * canDoSendContent validates the input, doSendContent posts the form on a background thread, and
 * WriteSixinHandler applies the result on the main thread through endSend. After a successful
 * send, the send button's label changes, and the next click on it closes the screen instead of
 * sending again.
 */
package com.zalvorix.liquan.engcorner;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class SixinWriteActivity extends AppCompatActivity implements View.OnClickListener
{
    private ImageButton ibtn_back;
    private TextView tv_from;
    private TextView tv_to;
    private EditText edt_title;
    private EditText edt_content;
    private TextView tv_info;
    private Button   btn_send;
    private ImageView iv_loading;
    private View focus;

    private String  mstr_ToUserName;
    private String  mstr_ToNetName;

    private Handler msgHandler;
    private boolean mb_isActivityRun;
    /**
     * Message.what values, also passed to endSend as the result code.
     */
    private static final int PUSH_CONTENT_OK = 0x0232;
    private static final int PUSH_CONTENT_FAIL = 0x0233;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sixinwrite);

        mb_isActivityRun = true;
        // Created before initUI and refreshUI so it exists before any send can start.
        msgHandler = new WriteSixinHandler(this);

        initUI();
        refreshUI();
    }

    /**
     * Static, holding a weak reference, and ignores messages once the activity is destroyed.
     */
    private static class WriteSixinHandler extends Handler
    {
        private final WeakReference<SixinWriteActivity> mActivity;
        public WriteSixinHandler(SixinWriteActivity activity)
        {
            mActivity = new WeakReference<SixinWriteActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            final SixinWriteActivity activity = mActivity.get();
            if (activity != null && activity.mb_isActivityRun)
            {
                String s;
                switch (msg.what)
                {
                    case PUSH_CONTENT_OK:
                    {
                        s = (String)msg.obj;
                        // A send counts as successful only if the reply body contains "success";
                        // any other body is shown after the failure text.
                        if( s.contains("success")){
                            activity.tv_info.setText("私信发送成功！");
                            activity.endSend(PUSH_CONTENT_OK);
                        }
                        else {
                            activity.tv_info.setText("私信发送失败：" + s);
                            activity.endSend(PUSH_CONTENT_FAIL);
                        }
                    }
                    break;

                    case PUSH_CONTENT_FAIL:
                    {
                        // Failure messages are sent empty, so obj is null here and the
                        // concatenation shows "null".
                        s = (String)msg.obj;
                        activity.tv_info.setText("私信发送失败：" + s);
                        activity.endSend(PUSH_CONTENT_FAIL);
                    }
                    break;
                }
            }
        }
    }

    private void initUI()
    {
        focus = (View) findViewById(R.id.focus);
        tv_from = (TextView)findViewById(R.id.tv_from);
        tv_to = (TextView)findViewById(R.id.tv_to);
        tv_info = (TextView)findViewById(R.id.tv_info);

        edt_title = (EditText)findViewById(R.id.edt_title);
        edt_content = (EditText)findViewById(R.id.edt_content);

        ibtn_back = (ImageButton)findViewById(R.id.ibtn_back);
        iv_loading = (ImageView)findViewById(R.id.iv_loading);

        btn_send = (Button)findViewById(R.id.btn_send);

        ibtn_back.setOnClickListener(this);
        btn_send.setOnClickListener(this);
    }

    /**
     * Same preference lookup as the reading screen; returns "" when no user is stored.
     */
    private String getCurrentUserID(){
        Resources resource = getResources();
        String configfile = resource.getString(R.string.config_file);
        String userid = resource.getString(R.string.user_key);
        SharedPreferences sharepre = getSharedPreferences(configfile, MODE_PRIVATE);
        String curUserId = sharepre.getString(userid,"");
        return curUserId;
    }

    /**
     * Net name from the same preferences file, "" when absent; the From line and the send check
     * both use it.
     */
    private String getCurrentNetName(){
        Resources resource = getResources();
        String configfile = resource.getString(R.string.config_file);
        String netname = resource.getString(R.string.net_name);
        SharedPreferences sharepre = getSharedPreferences(configfile, MODE_PRIVATE);
        String curNetName = sharepre.getString(netname,"");
        return curNetName;
    }

    private void refreshUI()
    {
        Intent it = getIntent();
        if(it != null){
            // Recipient from the caller. If it is missing, canDoSendContent shows an error and
            // doSendContent refuses.
            mstr_ToUserName = it.getStringExtra("username");
            mstr_ToNetName = it.getStringExtra("netname");
            if(mstr_ToNetName != null){
                tv_to.setText("To : " + mstr_ToNetName);
            }

            String senderName = getCurrentNetName();
            // An empty stored net name leaves the From line blank, and doSendContent will later
            // send nothing.
            if(senderName.length() > 0){
                tv_from.setText("From : " + senderName);
            }
            else {
                tv_from.setText("");
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        mb_isActivityRun = false;
        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        focus.setFocusable(true);
        focus.setFocusableInTouchMode(true);
        focus.requestFocus();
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

            case R.id.btn_send: {

                // The button label doubles as the state: it equals this text only after endSend
                // has handled a successful send, and then the click closes the screen.
                if(btn_send.getText().toString().equals("关闭")){
                    finish();
                }
                else if( canDoSendContent() ){
                     doSendContent();
                }
            }
            break;

            default:
            break;
        }
    }

    private void doSendContent()
    {
        // Returns silently, without a dialog; canDoSendContent normally rejects this case first.
        if(mstr_ToUserName == null || mstr_ToUserName.length() <= 0){
            return ;
        }

        // Copies the values into finals, because the thread reads them after this method returns.
        final String strToUserName = mstr_ToUserName;
        final String strToNetName =  mstr_ToNetName != null ? mstr_ToNetName : "";

        final String strFromUserName = getCurrentUserID();
        final String strFromNetName  = getCurrentNetName();

        // Without a logged-in user or net name, nothing is sent and the UI stays idle, since
        // startSend has not run yet.
        if(strFromNetName.length() <=0 || strFromUserName.length() <=0){
            return ;
        }

        final String strFeedTitle = edt_title.getText().toString();
        final String strFeedContent = edt_content.getText().toString();

        // Disables the button before the thread starts, so repeated taps cannot send twice.
        startSend();

        new Thread()
        {
            @Override
            public void run() {
                Resources resource = getResources();
                final String serverurl = resource.getString(R.string.save_sixin_asp);

                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.connectTimeout(15,TimeUnit.SECONDS);
                builder.readTimeout(15,TimeUnit.SECONDS);
                OkHttpClient client = builder.build();
                // Form fields posted to the server. A missing recipient net name is sent as "".
                FormBody body = new FormBody.Builder()
                        .add("sendusername",strFromUserName)
                        .add("sendnetname",strFromNetName)
                        .add("title",strFeedTitle)
                        .add("content",strFeedContent)
                        .add("recvusername",strToUserName)
                        .add("recvnetname",strToNetName)
                        .build();

                Request request = new Request.Builder().post(body).url(serverurl).build();
                Call call = client.newCall(request);

                try
                {
                    Response response = call.execute();
                    if( response.isSuccessful() ){
                        // The trimmed reply is passed to the handler, which looks for "success" in
                        // it.
                        String aliasName = response.body().string().trim();
                        Log.i("sixin-result",aliasName);
                        if(msgHandler != null){
                              Message retMsg = msgHandler.obtainMessage();
                              retMsg.what = PUSH_CONTENT_OK;
                              retMsg.obj = aliasName;
                              msgHandler.sendMessage(retMsg);
                        }
                    }
                    else {
                        // Non-2xx replies are reported as failures with no text.
                        response.body().close();
                        if(msgHandler != null){
                            msgHandler.sendEmptyMessage(PUSH_CONTENT_FAIL);
                        }
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    if(msgHandler != null){
                        msgHandler.sendEmptyMessage(PUSH_CONTENT_FAIL);
                    }
                }
            }
        }.start();
    }

    /**
     * Checks in order and stops at the first failure, showing one dialog. The title must be
     * non-blank after trimming, the recipient must be present, and the content must be at most 150
     * chars. For example, 150 passes and 151 fails. Content is not trimmed and may be empty.
     */
    private boolean canDoSendContent()
    {
        boolean bRet = true;
        String szTmp;
        String szTitle = edt_title.getText().toString().trim();
        if(szTitle.length() <=0 ){
            bRet = false;
            new AlertDialog.Builder(this)
                    .setTitle("温馨提示")
                    .setMessage("标题不可以是空哟！")
                    .setNegativeButton("知道了",null)
                    .show();
        }

        if(bRet){
           if(mstr_ToUserName == null || mstr_ToUserName.length() <=0){
               bRet = false;
               new AlertDialog.Builder(this)
                       .setTitle("温馨提示")
                       .setMessage("系统错误：获取对方用户ID为空！")
                       .setNegativeButton("知道了",null)
                       .show();
           }
        }

        if(bRet) {
            szTmp = edt_content.getText().toString();
            if (szTmp != null && szTmp.length() > 150) {
                bRet = false;
                new AlertDialog.Builder(this)
                        .setTitle("温馨提示")
                        .setMessage("私信内容字数超出限制！")
                        .setNegativeButton("知道了",null)
                        .show();

            }
        }

        return bRet;
    }

    /**
     * Disables sending and shows a spinning loading image until endSend runs.
     */
    private void startSend()
    {
        if(btn_send != null){
           btn_send.setEnabled(false);
        }
        if(iv_loading != null){
           iv_loading.setVisibility(View.VISIBLE);
           Animation anim = AnimationUtils.loadAnimation(this,R.anim.view_roate);
           iv_loading.startAnimation(anim);
        }
    }

    /**
     * Re-enables the button and hides the spinner for either result. Only PUSH_CONTENT_OK also
     * switches the label, which makes the next click close the screen.
     */
    private void endSend(int resultCode)
    {
        if(btn_send != null){
            btn_send.setEnabled(true);
        }
        if(iv_loading != null){
            iv_loading.clearAnimation();
            iv_loading.setVisibility(View.INVISIBLE);
        }
        if(resultCode == PUSH_CONTENT_OK){
            if(btn_send != null){
               btn_send.setText("关闭");
            }

        }
    }

}
