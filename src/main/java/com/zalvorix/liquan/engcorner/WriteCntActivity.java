/*
 * Shows one writing piece described by the "storyinfo" bundle. onCreate sets up the views, then
 * load_Content builds a page URL from the "keytitle" value and downloads it with OkHttp on a
 * background thread. The thread reports back through StoryCntActHandler, which runs on the main
 * thread and puts the text, or a failure notice, into tv_content. The handler holds the activity
 * weakly and ignores messages once onDestroy has cleared mb_isActivityRun. Only the back and
 * word-search buttons react to clicks.
 */
package com.zalvorix.liquan.engcorner;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class WriteCntActivity extends AppCompatActivity implements View.OnClickListener{

    private TextView tv_title, tv_content;
    private ImageButton ibtn_back, ibtn_play, ibtn_download;
    private Button btn_learnword, btn_searchword, btn_chshow;
    private LinearLayout lay_playvoice;

    /**
     * Codes passed to DownLoad_Link_String and matched in handleMessage.
     */
    private static final int MSG_LOADENCNT_OK  = 20530;
    private static final int MSG_LOADENCNT_NOK = 20531;

    /**
     * Stays null when the intent carries no "storyinfo" bundle; onCreate then returns before
     * initUI, so no views are looked up.
     */
    private Bundle map_storydata = null;
    private boolean mb_isActivityRun;
    private Handler mh_ProcessHandler;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_storycnt);

        //这两个要在onCreate最开始就设置好
        mb_isActivityRun = true;
        mh_ProcessHandler = new StoryCntActHandler(this);

        Intent intent = getIntent();
        if (intent == null){
            return;
        }
        map_storydata = intent.getBundleExtra("storyinfo");
        if (map_storydata == null){
            return;
        }

        initUI();

        load_Content();
    }

    private void initUI(){
        ibtn_back = findViewById(R.id.ibtn_back);
        tv_title  = findViewById(R.id.tv_title);
        tv_content= findViewById(R.id.tv_content);

        btn_learnword = findViewById(R.id.btn_learnword);
        btn_chshow    = findViewById(R.id.btn_chshow);
        btn_searchword= findViewById(R.id.btn_searchword);
        ibtn_play     = findViewById(R.id.ibtn_play);
        ibtn_download = findViewById(R.id.ibtn_download);
        lay_playvoice = findViewById(R.id.lay_playvoice);

        //声音播放的部分先隐藏
        lay_playvoice.setVisibility(View.GONE);
        btn_learnword.setVisibility(View.GONE);


        ibtn_back.setOnClickListener(this);
        btn_learnword.setOnClickListener(this);
        btn_searchword.setOnClickListener(this);
        btn_chshow.setOnClickListener(this);
        ibtn_play.setOnClickListener(this);
        tv_content.setOnClickListener(this);
        ibtn_download.setOnClickListener(this);

        if (map_storydata != null){
            String strtag = map_storydata.getString("wordtag");
            if (strtag == null || strtag.length() <= 0 || strtag.equals("0")){
                btn_learnword.setVisibility(View.GONE);
            }

            //keytitle以L开头时，隐藏“显示中文”按钮
            String strKeyTitle = map_storydata.getString("keytitle");
            if (strKeyTitle != null && strKeyTitle.length() > 0){
                String strprefix = strKeyTitle.substring(0,1);
                if (strprefix.equals("L")){
                    btn_chshow.setVisibility(View.GONE);
                }
            }
        }
    }

    private void load_Content(){
        if (map_storydata == null){
            return;
        }

        String strenTitle = map_storydata.getString("entitle", "");
        String strKeyTitle= map_storydata.getString("keytitle", "");
        // Nothing loads unless both titles are present; the key title must also have at least two
        // characters for the substring below.
        if (strKeyTitle.trim().length() <= 0 || strenTitle.length() <= 0){
            return;
        }

        // Example: key title "AB12" gives prefix "AB" and the URL base + "write/AB/AB12.html",
        // where the base comes from getIpAddress.
        String strprefix = strKeyTitle.substring(0,2);

        tv_title.setText(strenTitle);
        // Placeholder until the handler replaces it with the result.
        tv_content.setText("正在拼命加载中......");

        String link = CacheInfoMgr.getIpAddress(this) + "write" + "/" + strprefix + "/" + strKeyTitle + ".html";
        DownLoad_Link_String(link, MSG_LOADENCNT_OK, MSG_LOADENCNT_NOK);
    }

    @Override
    protected void onDestroy(){
        // Cleared before super.onDestroy so a download that finishes later is dropped by the
        // handler instead of updating a destroyed screen.
        mb_isActivityRun = false;
        super.onDestroy();
    }

    private void showStoryContent(String strCnt){
        // A null result is shown as empty text.
        if (strCnt == null){
            strCnt = "";
        }
        tv_content.setText(strCnt);
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.ibtn_back:
                finish();
                break;

            case R.id.btn_searchword:
                procSearchWord();
                break;
        }
    }

    private void procSearchWord(){
        Intent intent = new Intent(this, SearchWordActivity.class);
        startActivity(intent);
    }

    /**
     * Builds a new client with 15-second connect and read timeouts for each call. A 2xx reply
     * sends the trimmed body as the message object with the ok code; a non-2xx reply closes the
     * response and sends the failure code, as an IOException also does.
     */
    private void DownLoad_Link_String(final String veroUrl, final int iMegokCode, final int iMegnokCode){
        //从网络上下载文章内容
        new Thread(){
            public void run(){
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.connectTimeout(15, TimeUnit.SECONDS);
                builder.readTimeout(15, TimeUnit.SECONDS);

                OkHttpClient client = builder.build();

                Request request = new Request.Builder().get().url(veroUrl).build();

                Call call = client.newCall(request);
                try {
                    Response response = call.execute();
                    if (response.isSuccessful()){
                        // OkHttp's string() reads the whole body and closes it.
                        String strver = response.body().string().trim();
                        if (mh_ProcessHandler != null){
                            Message message = mh_ProcessHandler.obtainMessage();
                            message.what = iMegokCode;
                            message.obj  = strver;
                            mh_ProcessHandler.sendMessage(message);
                        }
                    } else{
                        //请求不成功
                        response.close();
                        mh_ProcessHandler.sendEmptyMessage(iMegnokCode);
                    }
                } catch(IOException ex){
                    //连接错误
                    ex.printStackTrace();
                    mh_ProcessHandler.sendEmptyMessage(iMegnokCode);
                }
            }
        }.start();
    }

    /**
     * Being static, the handler holds no hidden reference to the activity, and the weak reference
     * lets the activity be collected while a download is still pending.
     */
    private static class StoryCntActHandler extends Handler {
        //弱引用形式
        private final WeakReference<WriteCntActivity> mActivity;

        public StoryCntActHandler(WriteCntActivity activity){
            mActivity = new WeakReference<WriteCntActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg){
            WriteCntActivity outer = mActivity.get();
            // Messages are ignored once the activity has been collected or marked destroyed.
            if (outer != null && outer.mb_isActivityRun) {
                switch (msg.what){
                    case MSG_LOADENCNT_OK :
                        outer.showStoryContent((String)msg.obj);
                        break;

                    case MSG_LOADENCNT_NOK :
                        outer.showStoryContent("获取阅读内容失败！");
                        break;
                }
            }
        }
    }
}
