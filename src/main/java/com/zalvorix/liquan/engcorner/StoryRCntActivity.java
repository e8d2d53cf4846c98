/*
 * Shows a story's text without audio. It reuses the player screen's layout but hides the player
 * row, and play and download clicks do nothing. onCreate reads the "storyinfo" bundle, binds the
 * views and fetches the English HTML on a worker thread. StoryCntActHandler receives the result on
 * the main thread, shows it and then fetches the Chinese version. The language toggle, word list
 * and search buttons work as on the player screen.
 */
package com.zalvorix.liquan.engcorner;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 提供给学习模块调用的故事内容显示,区别在于不能播放，也没有播放控制界面以及下载功能
 */

public class StoryRCntActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Codes posted by DownLoad_Link_String; they only need to be distinct within this activity's
     * handler.
     */
    private static final int MSG_LOADENCNT_OK = 20498;
    private static final int MSG_LOADENCNT_NOK=20499;
    private static final int MSG_LOADCHCNT_OK=20500;
    private static final int MSG_LOADCHCNT_NOK=20501;
    private static final int PLAY_STATE_STOP=0;
    private static final int PLAY_STATE_PLAY=1;
    private static final int PLAY_STATE_PAUSE=2;

    private ImageButton ibtn_back;
    private TextView tv_title;
    private TextView tv_content;
    private Button btn_learnword;
    private Button btn_chshow;
    private Button btn_searchword;

    private SeekBar     sb_play;
    private ImageButton ibtn_play;
    private ImageButton ibtn_download;
    private LinearLayout lay_playvoice;


    private int mi_playstate;
    private boolean mb_isActivityRun;
    private Handler mh_ProcessHandler;
    private Bundle map_storydata=null;
    private String mstr_storyencnt="";
    private String mstr_storychcnt="";
    private String mstr_storytype="en";   //en:表示初始化时的内容是英文，或者当前如果按“中文”那么显示“中文“

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The player screen's layout is shared, so initUI has to hide the playback controls.
        setContentView(R.layout.activity_storycnt);

        this.mb_isActivityRun=true;
        mh_ProcessHandler=new StoryCntActHandler(this);

        //获取名称和关键词
        Intent intent=getIntent();
        if (intent!=null) {
            map_storydata = intent.getBundleExtra("storyinfo");
            if (map_storydata!=null) {
                initUI();    //初始化显示界面
                load_Content(); //加载内容
            }
        }
    }

    private void initUI() {
        ibtn_back=(ImageButton)findViewById(R.id.ibtn_back);
        tv_title=(TextView)findViewById(R.id.tv_title);
        tv_content=(TextView)findViewById(R.id.tv_content);
        btn_learnword=(Button)findViewById(R.id.btn_learnword);
        btn_chshow=(Button)findViewById(R.id.btn_chshow);
        btn_searchword=(Button)findViewById(R.id.btn_searchword);

        sb_play=(SeekBar)findViewById(R.id.sb_play);
        ibtn_play=(ImageButton)findViewById(R.id.ibtn_play);
        ibtn_download=(ImageButton)findViewById(R.id.ibtn_download);
        lay_playvoice=(LinearLayout)findViewById(R.id.lay_playvoice);

        // Hiding the player row removes the seek bar, play and download buttons from view
        // together.
        lay_playvoice.setVisibility(View.GONE);   //去掉这个播放器窗口

        ibtn_back.setOnClickListener(this);
        btn_learnword.setOnClickListener(this);
        btn_searchword.setOnClickListener(this);
        btn_chshow.setOnClickListener(this);

        // These listeners are attached, but their cases in onClick do nothing.
        ibtn_play.setOnClickListener(this);
        tv_content.setOnClickListener(this);
        ibtn_download.setOnClickListener(this);

        if (map_storydata!=null) {
            String keyword=map_storydata.getString("wordtag");
            if (keyword==null||keyword.length()<=0||keyword.equals("0"))   //不存在单词词汇表
            {
                btn_learnword.setVisibility(View.GONE);
            }

            String keytitle=map_storydata.getString("keytitle");
            if (keytitle!=null&&keytitle.length()>0){
                if (keytitle.substring(0,1).equals("L")) {//如果是课表，则不需要显示中文
                    // INVISIBLE keeps the button's space in the layout, unlike the GONE used on
                    // the player screen.
                    btn_chshow.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    //加载内容,根据关键词从路径中进行加载
    // http://story.example/globserver/story/a/en/aspeechanddemo.html
    private void load_Content() {
        if (map_storydata!=null) {
            String entitle=map_storydata.getString("entitle", "");
            String keytitle=map_storydata.getString("keytitle", "");
            // Both keys must be non-empty, or nothing is fetched and the layout's text stays.
            if (keytitle.trim().length()>0&&entitle.length()>0) {
                String sub_keytitlefirst=keytitle.substring(0,1);
                tv_title.setText(entitle);
                tv_content.setText("正在拼命加载中......");
                // For keytitle "aspeechanddemo" the path after the CacheInfoMgr.getIpAddress
                // prefix is "story/a/en/aspeechanddemo.html".
                DownLoad_Link_String(CacheInfoMgr.getIpAddress(this)+"story"+"/"+sub_keytitlefirst+"/"+"en/"+keytitle+".html", MSG_LOADENCNT_OK,MSG_LOADENCNT_NOK);
            }
        }
    }

    //显示对象内容
    private void showStoryContent(String strContent) {
        String showstr=strContent;
        if (showstr==null) {
            showstr="";
        }
        tv_content.setText(Html.fromHtml(showstr));
    }

    @Override
    protected void onDestroy() {
        // With no player or receiver to release, clearing the flag is all that is needed for the
        // handler to drop late results.
        this.mb_isActivityRun=false;
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibtn_back:
                finish();
                break;
            case R.id.btn_chshow:
                // Switches language only once the target text has loaded, updating the label, body
                // and title together.
                if (mstr_storytype.equals("en")) {  //显示中文
                    if (mstr_storychcnt.length()>0) {
                        btn_chshow.setText(getResources().getString(R.string.enshow_txt));
                        mstr_storytype="ch";
                        showStoryContent(mstr_storychcnt);
                        tv_title.setText(map_storydata.getString("chtitle"));
                    }
                } else {  //显示英文
                    if (mstr_storyencnt.length()>0) {
                        btn_chshow.setText(getResources().getString(R.string.chshow_txt));
                        mstr_storytype="en";
                        showStoryContent(mstr_storyencnt);
                        tv_title.setText(map_storydata.getString("entitle"));
                    }
                }
                break;
            case R.id.ibtn_download: //下载音频
                break;
            case R.id.ibtn_play:  //播放,暂停
                break;
            case R.id.tv_content:
                break;
            case R.id.btn_learnword:
                procLearnWord();
                break;
            case R.id.btn_searchword:
                procSearchWord();
                break;
        }
    }

    //处理搜索单词句子
    private void  procSearchWord() {
        startActivity(new Intent(this,SearchWordActivity.class));
    }

    /**
     * Opens the word list directly, with no playback to pause first.
     */
    private void procLearnWord() {
        Intent wordintent=new Intent(this,StoryWordsActivity.class);
        wordintent.putExtra("storyinfo", map_storydata);
        startActivity(wordintent);
    }

    // 根据连接下载字符串内容
    private void DownLoad_Link_String(final String strlink, final int descode, final int srccode) {
        new Thread() {
            @Override
            public void run() {
                // Each call builds a client with 15-second connect and read timeouts; execute()
                // blocks, so it runs off the main thread.
                OkHttpClient.Builder httpbuilder = new OkHttpClient.Builder();
                httpbuilder.connectTimeout(15, TimeUnit.SECONDS);
                httpbuilder.readTimeout(15, TimeUnit.SECONDS);

                OkHttpClient client = httpbuilder.build();
                Request request = new Request.Builder().get().url(strlink).build();
                Call call = client.newCall(request);
                try {
                    Response response = call.execute();
                    if (response.isSuccessful()) {
                        String strreturn = response.body().string();
                        strreturn = strreturn.trim();
                        if (mh_ProcessHandler!=null) {
                            Message msg=mh_ProcessHandler.obtainMessage();
                            msg.what=descode;
                            msg.obj=strreturn;
                            mh_ProcessHandler.sendMessage(msg);
                        }
                    } else {
                        // A non-success response has its body closed before the failure code is
                        // posted with no payload.
                        response.body().close();
                        mh_ProcessHandler.sendEmptyMessage(srccode);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    mh_ProcessHandler.sendEmptyMessage(srccode);
                }
            }
        }.start();
    }

    //接收线程数据
    private static class StoryCntActHandler extends Handler {
        private final WeakReference<StoryRCntActivity> mActivity;
        public StoryCntActHandler(StoryRCntActivity activity) {
            mActivity=new WeakReference<StoryRCntActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            StoryRCntActivity theActivity=mActivity.get();
            // Messages are ignored once the activity is gone or onDestroy has cleared
            // mb_isActivityRun.
            if (theActivity!=null&&theActivity.mb_isActivityRun) {
                switch (msg.what) {
                    case MSG_LOADCHCNT_OK:   //加载中文成功
                        theActivity.mstr_storychcnt=(String)msg.obj;
                        break;
                    case MSG_LOADCHCNT_NOK:
                        // A failed Chinese fetch leaves the toggle hidden but still taking space.
                        theActivity.btn_chshow.setVisibility(View.INVISIBLE);
                        break;
                    case MSG_LOADENCNT_OK:   //加载英文成功
                        theActivity.mstr_storyencnt=(String)msg.obj;
                        theActivity.showStoryContent(theActivity.mstr_storyencnt);
                        // The English fetch only started with a non-empty keytitle, so
                        // substring(0,1) has a character; "aabigfish" gives
                        // "story/a/ch/aabigfish.html".
                        String keytitle=theActivity.map_storydata.getString("keytitle", "");
                        theActivity.DownLoad_Link_String(CacheInfoMgr.getIpAddress(theActivity)+"story/"+keytitle.substring(0,1)+"/ch/"+keytitle+".html", MSG_LOADCHCNT_OK,MSG_LOADCHCNT_NOK);
                        break;
                    case MSG_LOADENCNT_NOK:
                        // On English failure a message replaces the loading text and no Chinese
                        // fetch starts.
                        theActivity.showStoryContent("获取阅读内容失败！");
                        break;
                }
            }
        }
    }

}
