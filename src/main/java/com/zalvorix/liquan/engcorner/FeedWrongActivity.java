/*
 * Shows the word and definition passed in the launching intent and lets the user tick one or more
 * error categories. Each checkbox toggle runs refreshUI, which enables the send button only while
 * at least one box is checked. Pressing it makes doFeedContent read the word, the checked labels
 * and the local user name on the UI thread, then POST them as a form from a background thread. The
 * thank-you dialog opens right away without waiting for the reply, and its only button closes the
 * screen.
 */
package com.zalvorix.liquan.engcorner;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalvorix.liquan.engcorner.UserInfoUtil.UserInfoUtil;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/***
 * 词汇纠错
 */
public class FeedWrongActivity extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{
    private TextView tv_info;
    private ImageButton ibtn_back;
    private Button btn_feedback;

    /**
     * Four error-type checkboxes in layout order; their labels become the feedback text and their
     * checked state gates the send button.
     */
    private CheckBox[] arr_cberrortypes;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedwrong);

        initUI();
        load_Content();
    }

    /**
     * A missing extra is rendered as the text "null", because Java string concatenation turns a
     * null reference into "null".
     */
    private void load_Content(){
        Intent intent=this.getIntent();
        if(intent!=null){
            String wordname=intent.getStringExtra("wordname");
            String worddesc=intent.getStringExtra("worddesc");
            tv_info.setText(Html.fromHtml("单词：<font color='#2196f3'>"+ wordname +
                          "</font><br>释义：<font color='#2196f3'>"+
                           worddesc +"</font>"));
        }

    }
    private void initUI(){
        tv_info = (TextView)this.findViewById(R.id.tv_info);
        ibtn_back = (ImageButton)this.findViewById(R.id.ibtn_back);
        btn_feedback = (Button)this.findViewById(R.id.btn_feedback);

        arr_cberrortypes = new CheckBox[4];
        arr_cberrortypes[0] = (CheckBox)this.findViewById(R.id.cb_errordesc);
        arr_cberrortypes[1] = (CheckBox)this.findViewById(R.id.cb_errorexample);
        arr_cberrortypes[2] = (CheckBox)this.findViewById(R.id.cb_errorpic);
        arr_cberrortypes[3] = (CheckBox)this.findViewById(R.id.cb_errorstyle);

        for(int i = 0; i < arr_cberrortypes.length;i++){
            arr_cberrortypes[i].setOnCheckedChangeListener(this);
        }

        ibtn_back.setOnClickListener(this);
        btn_feedback.setOnClickListener(this);

        CacheInfoMgr.setTextAutoSize(tv_info,12,20);
        // Runs after the listeners are attached, so the send button starts disabled and gray while
        // no box is checked.
        refreshUI();
    }

    /**
     * The scan stops at the first checked box. For example, with only box 2 checked, ischecked
     * becomes true at i=2 and the button turns enabled and black. The null guards let it run even
     * if a checkbox id is absent from the layout.
     */
    private void refreshUI(){
        if(arr_cberrortypes == null)
            return;
        boolean ischecked = false;
        for(int i = 0; i < arr_cberrortypes.length; i++){
            if(arr_cberrortypes[i] != null && arr_cberrortypes[i].isChecked()) {
                ischecked = true;
                break;
            }
        }

        if(ischecked){
            btn_feedback.setEnabled(true);
            btn_feedback.setTextColor(Color.BLACK);
        }else{
            btn_feedback.setEnabled(false);
            btn_feedback.setTextColor(Color.GRAY);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id){
            case R.id.ibtn_back:
                finish();
                break;
            case R.id.btn_feedback:
                procFeedBack();
                break;
        }
    }

    /**
     * doFeedContent only starts a thread and returns, so the dialog appears whether or not the
     * upload later succeeds. Because the dialog is not cancelable, the back key does not dismiss
     * it, and its button finishes the activity.
     */
    private void procFeedBack(){
        //先保存到服务器，再弹出感谢
        doFeedContent();
        new AlertDialog.Builder(this).setTitle("温馨提示").setMessage("感谢您的纠错，我们将尽快纠正及补充！")
                .setPositiveButton("关闭", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).setCancelable(false).show();
    }
    private void doFeedContent(){

        String versioninfo="("+ CacheInfoMgr.getVerName(this) +")";
        // These values are gathered on the UI thread before the worker starts, because the
        // anonymous Thread can only capture final locals.
        final String strFeedContent = getErrorContent();
        final String strUserName = UserInfoUtil.getUserNamefromLocal(this);
        new Thread(){
            @Override
            public void run() {
                // The endpoint comes from a string resource. A fresh client with 15-second connect
                // and read timeouts is built for each send.
                String url = getResources().getString(R.string.savefeed_back_asp);
                OkHttpClient.Builder builder=new OkHttpClient.Builder();
                builder.connectTimeout(15, TimeUnit.SECONDS);
                builder.readTimeout(15,TimeUnit.SECONDS);
                OkHttpClient mOkHttpClient=builder.build();
                FormBody formBody=new FormBody.Builder()
                        .add("username",strUserName).add("title","单词纠错反馈")
                        .add("content",strFeedContent).build();
                Request request = new Request.Builder().post(formBody).url(url).build();
                Call call = mOkHttpClient.newCall(request);
                try {
                    Response response=call.execute();
                    // The server reply is only logged. A non-2xx status or an IOException is
                    // swallowed, so the user sees the same thank-you dialog either way.
                    if(response.isSuccessful()){
                        String result=response.body().string().trim();
                        Log.i("zlq-result",result);
                    }
                    response.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Builds "单词：<word>；" followed by each checked label and "；", in array order. For example,
     * word "apple" with boxes 0 and 2 checked gives "单词：apple；<label0>；<label2>；". If an exception
     * occurs, the text appended before it is still returned.
     */
    private String getErrorContent(){
        StringBuilder    sb = new StringBuilder("");

        Intent intent = getIntent();
        if(intent!=null){
            String wordname=intent.getStringExtra("wordname");
            sb.append("单词：");
            sb.append(wordname);
            sb.append("；");
        }
        try {
            for (int i = 0; i < arr_cberrortypes.length; i++) {
                if (arr_cberrortypes[i].isChecked()) {
                    sb.append(arr_cberrortypes[i].getText().toString());
                    sb.append("；");
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Every toggle, whether checking or unchecking, re-evaluates the send button.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        refreshUI();
    }
}
