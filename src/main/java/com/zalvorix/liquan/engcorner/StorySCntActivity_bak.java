/*
 * Shows one story's sentences in a list and plays each sentence's recorded voice, with a button to
 * download the voice pack and another to open the story's word list. The story bundle from the
 * launching intent drives everything: its title builds the page URL and the local voice paths. The
 * page text is fetched on a worker thread and handed to the UI thread through a handler message,
 * split on "<br>" into English/Chinese pairs, and then the local voice zip is checked and
 * unzipped. Playback runs through one MediaPlayer whose completion callback advances the current
 * position, and a broadcast from the download service updates the download button.
 */
package com.zalvorix.liquan.engcorner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class StorySCntActivity_bak extends AppCompatActivity implements View.OnClickListener {

    /**
     * Handler message codes for the page download; DownLoad_Link_String posts one of these and
     * StorySCntActHandler switches on them.
     */
    private static final int MSG_LOADALLCNT_OK          = 0x5512;
    private static final int MSG_LOADALLCNT_NOK         = 0x5513;

    /**
     * Separator between sentence records in the downloaded page; showStoryContent cuts the text at
     * each occurrence.
     */
    static final String DATA_FLIT_KEY  = "<br>";           // 分割标识

    private RecyclerView        lv_content;
    private TextView            tv_info;
    private TextView            tv_title;
    private Button              btn_learnword;
    private ImageButton         ibtn_back;
    private ImageButton         ibtn_play;
    private ImageButton         ibtn_download;
    private VpSwipeRefreshLayout swipe_layout;

    // 消息处理器
    private Handler                 mh_ProcessHandler;
    /**
     * Cleared first thing in onDestroy so the handler ignores replies that arrive after the screen
     * is gone.
     */
    private boolean                 mb_isActivityRun;
    /**
     * One map per sentence with keys "ENTXT" and "CHTXT", filled by showStoryContent and shown by
     * lvstoryAdapter.
     */
    private ArrayList<HashMap<String, String>> marr_ItemList;

    private StorySAdapter lvstoryAdapter;
    private Bundle      map_storydata = null;
    /**
     * Index of the sentence being played; after the last sentence finishes it equals the list
     * size, which tryPlayStoryVoice treats as the end.
     */
    private int         mi_curposition;

    // 功能相关
    private MediaPlayer mplayer;
    private boolean     mb_isplaying;
    /**
     * True when playback should move on to the next sentence after the current one ends (play
     * button), false for a single sentence (tapping a row).
     */
    private boolean     mb_canplaynext;
    /**
     * Set when a download service is started and cleared on a failure broadcast, so repeated taps
     * don't start more downloads.
     */
    private boolean     mb_voicelnding;      // 正在下载

    // 广播对象
    private BroadcastReceiver dnwordlistReiceiver;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler is created before any load is started, because the download thread posts its
        // result through it.
        setContentView(R.layout.activity_storyscnt_bak);

        mb_voicelnding = false;
        mi_curposition = 0;
        mb_isActivityRun = true;
        mh_ProcessHandler = new StorySCntActHandler(this);

        // 注册接收广播事件
        dnwordlistReiceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                switch (action) {
                    case "com.zalvorix.liquan.engcorner.DNSTVOICE":
                        // Any value other than the default 0x20 takes the failure branch and
                        // allows another download; a missing extra or 0x20 counts as success and
                        // disables the button.
                        int i_storyid = intent.getIntExtra("storyinfo", 0x20);
                        if (i_storyid != 0x20) {
                            mb_voicelnding = false;
                            if (ibtn_download != null) {
                                ibtn_download.clearAnimation();
                                ibtn_download.setImageResource(R.drawable.downbtn_selector);
                                tv_info.setText("语音下载失败，请稍后再试！");
                            }
                        } else {
                            if (ibtn_download != null) {
                                ibtn_download.clearAnimation();
                                ibtn_download.setImageResource(R.drawable.dui);
                                ibtn_download.setEnabled(false);
                                tv_info.setText("语音成功下载，可以进行播放");
                            }
                        }
                        break;
                }
            }
        };

        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("com.zalvorix.liquan.engcorner.DNSTVOICE");
        // Unregistered in onDestroy; the receiver touches the views, so it must not outlive the
        // activity.
        registerReceiver(dnwordlistReiceiver, iFilter);

        // 初始化播放器
        initMediaPlayer();

        mb_isplaying   = false;
        mb_canplaynext = false;

        Intent k_intent = this.getIntent();
        if (k_intent != null) {
            map_storydata = k_intent.getBundleExtra("storyinfo");
            // Views are bound and content loaded only when the launching intent carries the
            // "storyinfo" bundle.
            if (map_storydata != null) {
                // 初始化界面
                initUI();
                load_Content();
            }
        }
    }

    private void initUI() {
        ibtn_back = (ImageButton) findViewById(R.id.ibtn_back);
        ibtn_play = (ImageButton) findViewById(R.id.ibtn_play);
        ibtn_download = (ImageButton) findViewById(R.id.ibtn_download);
        btn_learnword = (Button) findViewById(R.id.btn_learnword);
        tv_info = (TextView) findViewById(R.id.tv_info);
        tv_title = (TextView) findViewById(R.id.tv_title);
        swipe_layout = (VpSwipeRefreshLayout) findViewById(R.id.swipe_layout);

        ibtn_back.setOnClickListener(this);
        ibtn_play.setOnClickListener(this);
        ibtn_download.setOnClickListener(this);
        btn_learnword.setOnClickListener(this);

        lv_content = (RecyclerView) findViewById(R.id.lv_content);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        lv_content.setLayoutManager(linearLayoutManager);

        marr_ItemList = new ArrayList<>();

        lvstoryAdapter = new StorySAdapter(this, marr_ItemList);
        lv_content.setAdapter(lvstoryAdapter);
        // Tapping a row plays only that sentence: mb_canplaynext is cleared, so playNextVoice
        // stops after it.
        lvstoryAdapter.setOnItemClickListener(new StorySAdapter.OnItemClickListener() {
            @Override
            public void onClick(int position) {
                mi_curposition = position;
                mb_canplaynext = false;
                tryPlayStoryVoice();
            }
        });
        swipe_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reruns the whole load, which replaces the list and rechecks the
                // voice zip.
                load_Content();
            }
        });
    }

    /**
     * Runs after the content loads, so its voice status text replaces the load-complete message.
     * When the zip exists it is unzipped into "<cache path>/story" on every call; only a
     * successful unzip marks the download button done and disables it.
     */
    private void refreshUI() {
        if (map_storydata == null) return;
        String ss_title = map_storydata.getString("keytitle", "");
        boolean isunzipok = false;
        if (storyHaveVoiceZip(ss_title)) {
            // 解压语音压缩包
            String dnvoicecachepath = CacheInfoMgr.Instance().getSystemDBPath(this, ss_title + ".zip");
            String dnstoryresfolder = dnvoicecachepath + "/story";
            isunzipok = CacheInfoMgr.upZipFile(CacheInfoMgr.getStoryVoiceZipPath(this, ss_title, dnvoicecachepath),
                    dnstoryresfolder);
        }
        if (!isunzipok) {
            tv_info.setText("语音需下载，才可播放");
        } else {
            ibtn_download.setImageResource(R.drawable.dui);
            ibtn_download.setEnabled(false);
            tv_info.setText("语音已下载，可以播放");
        }
    }

    // 判断本地是否已经有Voice文件
    private boolean storyHaveVoiceZip(String ss_title) {
        String dnvoicecachepath = CacheInfoMgr.Instance().getSystemDBPath(this, ss_title + ".zip");
        String dnstoryresfolder = dnvoicecachepath + "/story";   // 解压生成的文件夹

        // 是否存在语音压缩包
        boolean isfileexist = false;
        String storyVoicezipPath = CacheInfoMgr.getStoryVoiceZipPath(this, ss_title, dnvoicecachepath);
        if (storyVoicezipPath.length() > 0) {
            File f = new File(storyVoicezipPath);
            isfileexist = f.exists();
        }
        return isfileexist;
    }

    // 加载文章内容
    private void load_Content() {
        if (map_storydata == null) return;
        String ss_entitle = map_storydata.getString("entitle", "");
        String ss_title = map_storydata.getString("keytitle", "");
        // A title that is empty or all spaces, or an empty English title, stops the load, so
        // substring(0, 1) below always has a character.
        if (ss_title.trim().length() <= 0 || ss_entitle.length() <= 0) return;
        String alfaname = ss_title.substring(0, 1);
        tv_title.setText(ss_entitle);
        tv_info.setText("正在拼命加载中......");

        String storyurl = CacheInfoMgr.getIpAddress(this);
        // The URL is built from the server base, the title's first character and the title; for
        // keytitle "apple" it ends in "story/a/all/apple.html".
        String dnstoryurl = storyurl + "story" + "/" + alfaname + "/" + "all" + "/" + ss_title + ".html";
        DownLoad_Link_String(dnstoryurl, MSG_LOADALLCNT_OK, MSG_LOADALLCNT_NOK);
        if (swipe_layout != null) {
            // Stopped again by the handler on both the OK and the failure message.
            swipe_layout.setRefreshing(true);
        }
    }

    // 显示内容
    private void showStoryContent(String ss_wallpaper) {
        if (marr_ItemList == null) return;
        if ((ss_wallpaper != null) && (ss_wallpaper.length() > 0)) {
            // The list is cleared only when there is new text, so a refresh replaces the sentences
            // instead of appending.
            marr_ItemList.clear();
            int mi_findpos = ss_wallpaper.indexOf(DATA_FLIT_KEY);
            while (mi_findpos >=0 && ss_wallpaper.length() > 0) {
                String ss_tmpstr = ss_wallpaper.substring(0, mi_findpos);
                ss_wallpaper = ss_wallpaper.substring(mi_findpos + DATA_FLIT_KEY.length());
                // 处理获取到的数据
                HashMap<String, String> map = new HashMap<>();
                map.put("ENTXT", CacheInfoMgr.getValueByKey(ss_tmpstr, "ENTXT"));
                map.put("CHTXT", CacheInfoMgr.getValueByKey(ss_tmpstr, "CHTXT"));
                marr_ItemList.add(map);

                mi_findpos = ss_wallpaper.indexOf(DATA_FLIT_KEY);
            }
            if (lv_content != null) {
                lvstoryAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Cleared before anything is released, so a handler message already in the queue is
        // ignored rather than touching views of a destroyed activity.
        mb_isActivityRun = false;
        releaseMediaPlayer();
        if (dnwordlistReiceiver != null) {
            unregisterReceiver(dnwordlistReiceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibtn_back:
                finish();
                break;
            case R.id.ibtn_play:
                // 播放/停止
                if (mi_curposition <0 || mi_curposition >= marr_ItemList.size()) {
                    // After a full play-through the position equals the list size, so pressing
                    // play again restarts from the first sentence.
                    mi_curposition = 0;
                }
                if (mb_isplaying) {
                    stopPlay();
                } else {
                    mb_canplaynext = true;
                    tryPlayStoryVoice();
                }
                break;
            case R.id.ibtn_download:
                procDnLoadVoice();
                break;
            case R.id.btn_learnword:
                procLearnWord();
                break;
        }
    }

    // 跳转到故事单词页面
    private void procLearnWord() {
        // Playback is stopped before the word screen opens, which gets the same story bundle.
        stopPlay();
        Intent mIntent = new Intent(this, StoryWordsActivity.class);
        mIntent.putExtra("storyinfo", map_storydata);
        startActivity(mIntent);
    }

    // 下载语音处理
    private void procDnLoadVoice() {
        if (mb_voicelnding) return;

        ibtn_download.setImageResource(R.drawable.loading);
        Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.view_roate);    // 旋转动画
        ibtn_download.startAnimation(operatingAnim);

        mb_voicelnding = true;
        Intent k_intent = new Intent(this, DnStoryVoiceService.class);
        k_intent.putExtra("storyinfo", map_storydata);
        startService(k_intent);

        tv_info.setText("正在下载语音....");
    }

    // 尝试播放语音
    private void tryPlayStoryVoice() {
        if (marr_ItemList == null || marr_ItemList.size() <= 0 || map_storydata == null) {
            return;
        }
        // 播放完毕时
        if (mi_curposition >= marr_ItemList.size()) {
            mb_isplaying = false;
            ibtn_play.setImageResource(R.drawable.playstory);
            lvstoryAdapter.setCurselPos(-1);
            lvstoryAdapter.notifyDataSetChanged();
            return;
        }
        // 播放当前位置的语音
        String ss_titleName = map_storydata.getString("keytitle", "");
        String dnvoicecachepath = CacheInfoMgr.Instance().getSystemDBPath(this, ss_titleName + ".zip");
        String dnstoryvoicepath = CacheInfoMgr.getStoryVoicePath(this, ss_titleName, dnvoicecachepath, mi_curposition);
        if (dnstoryvoicepath.length() > 0) {
            File f = new File(dnstoryvoicepath);
            if (f.exists()) {
                ibtn_play.setImageResource(R.drawable.storypause);
                lvstoryAdapter.setCurselPos(mi_curposition);
                lvstoryAdapter.notifyDataSetChanged();
                lv_content.smoothScrollToPosition(mi_curposition);
                int ilength = marr_ItemList.size();
                String info = String.valueOf(mi_curposition + 1) + " / " + String.valueOf(ilength);
                tv_info.setText(info);
                playStoryVoice(dnstoryvoicepath);
                mb_isplaying = true;
            }
        }
    }

    private void playStoryVoice(String dnstoryvoicepath) {
        playVoiceSource(dnstoryvoicepath);
        // A voice file that plays proves the pack is present, so the download button is marked
        // done and disabled.
        ibtn_download.setImageResource(R.drawable.dui);
        ibtn_download.setEnabled(false);
    }

    /**
     * Called from the player's completion callback; the position always advances, so a later play
     * press starts after the sentence that just ended.
     */
    private void playNextVoice() {
        mi_curposition ++;
        if (mb_canplaynext) {
            tryPlayStoryVoice();
        } else {
            stopPlay();
        }
    }

    /**
     * Prepares the file on a new thread, because prepare() blocks. The lock on the activity is the
     * one stopPlay and releaseMediaPlayer take, so setup never overlaps a stop or a release.
     * reset, setDataSource, prepare and start must come in this order to move the player from any
     * state to playing; a failure is only printed.
     */
    private void playVoiceSource(final String strSource) {
        if ((strSource == null) || (strSource.length() <= 0)) return;

        Thread thread = new Thread() {
            public void run() {
                synchronized (StorySCntActivity_bak.this) {
                    try {
                        // releaseMediaPlayer sets the field to null, so a thread that starts after
                        // release does nothing.
                        if (null != mplayer) {
                            mplayer.reset();
                            mplayer.setDataSource(strSource);
                            mplayer.prepare();
                            mplayer.start();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        thread.start();
    }

    private void stopPlay() {
        try {
            synchronized (this) {
                if (mplayer != null) {
                    mplayer.stop();
                }
            }
            // mi_curposition is kept, so the next press of play resumes at the same sentence.
            mb_isplaying = false;
            ibtn_play.setImageResource(R.drawable.playstory);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initMediaPlayer() {
        mplayer = new MediaPlayer();   // 创建媒体播放器
        // Each finished file triggers playNextVoice, which chains the sentences one after another.
        mplayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playNextVoice();
            }
        });
    }

    private void releaseMediaPlayer() {
        synchronized (this) {
            if (mplayer != null) {
                try {
                    // stop() throws IllegalStateException when the player never got to a playable
                    // state; that is caught so release still runs.
                    mplayer.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                mplayer.release();
                // Nulled under the lock so the playback thread and stopPlay skip it afterwards.
                mplayer = null;
            }
        }
    }

    // 异步请求连接服务器(string)
    private void DownLoad_Link_String(final String strUrl, final int oksend, final int failsend) {
        Thread thread = new Thread() {
            public void run() {
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.connectTimeout(15, TimeUnit.SECONDS);
                builder.readTimeout(15, TimeUnit.SECONDS);

                Call call = builder.build().newCall(new Request.Builder().get().url(strUrl).build());
                try {
                    Response response = call.execute();
                    if (response.isSuccessful()) {
                        String fromresponse = response.body().string().trim();
                        if (mh_ProcessHandler != null) {
                            Message xMsg = mh_ProcessHandler.obtainMessage();
                            xMsg.what = oksend;
                            xMsg.obj = fromresponse;
                            mh_ProcessHandler.sendMessage(xMsg);
                        }
                    } else {
                        // The body is closed on the failure path too, because an unread OkHttp
                        // response keeps its connection.
                        response.body().close();
                        mh_ProcessHandler.sendEmptyMessage(failsend);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    mh_ProcessHandler.sendEmptyMessage(failsend);
                }
            }
        };
        thread.start();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // 内部类
    private static class StorySCntActHandler extends Handler {
        private final WeakReference<StorySCntActivity_bak> mActivity;
        public StorySCntActHandler(StorySCntActivity_bak activity) {
            mActivity = new WeakReference<>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            StorySCntActivity_bak xhandActivity = mActivity.get();
            if (xhandActivity != null && xhandActivity.mb_isActivityRun) {
                switch (msg.what) {
                    case MSG_LOADALLCNT_OK:
                        xhandActivity.showStoryContent((String) msg.obj);
                        xhandActivity.tv_info.setText("加载阅读内容完成");
                        if (xhandActivity.swipe_layout != null) {
                            xhandActivity.swipe_layout.setRefreshing(false);
                        }
                        xhandActivity.refreshUI();
                        break;
                    case MSG_LOADALLCNT_NOK:
                        xhandActivity.tv_info.setText("获取阅读内容失败,下拉刷新！");
                        if (xhandActivity.swipe_layout != null) {
                            xhandActivity.swipe_layout.setRefreshing(false);
                        }
                        break;
                }
            }
        }
    }
}
