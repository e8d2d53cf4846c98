/*
 * Shows one story's text and plays its audio. onCreate reads the "storyinfo" bundle and binds the
 * views. It then starts the audio through playVoice, which uses a local mp3 if one exists and a
 * URL otherwise, and fetches the English HTML on a worker thread. Worker threads never touch
 * views: they post message codes to StoryCntActHandler, which updates text, buttons and the seek
 * bar on the main thread, and fetches the Chinese text once the English has arrived. Playback
 * state is shared through mi_playstate, mb_prepared and mb_ischanging, MonitorThread polls the
 * player every 500 ms until the state is stop, and a broadcast from DnStoryVoiceService updates
 * the download button.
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
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

//播放和阅读界面
public class StoryCntActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Message codes that worker threads post to mh_ProcessHandler; they only need to differ from
     * each other, and each OK/NOK pair is handed to DownLoad_Link_String so one download method
     * serves both languages.
     */
    private static final int MSG_LOADENCNT_OK = 20498;
    private static final int MSG_LOADENCNT_NOK=20499;
    private static final int MSG_LOADCHCNT_OK=20500;
    private static final int MSG_LOADCHCNT_NOK=20501;
    private static final int MSG_MPREPARE_OK=20502;
    private static final int MONITOR_MSG_ID=20503;

    private ImageButton ibtn_back;
    private TextView tv_title;
    private TextView tv_content;

    /**
     * The "storyinfo" extra; keytitle, entitle, chtitle and wordtag are read from it, and the
     * whole bundle is passed on to the word list screen and the download service.
     */
    private Bundle map_storydata=null;

    private Button btn_learnword;
    private Button btn_chshow;
    private ImageButton ibtn_play;
    private ImageButton ibtn_download;

    /**
     * Cleared in onDestroy; the handler drops every message while it is false, so late network or
     * monitor results never reach a finishing screen.
     */
    private boolean mb_isActivityRun;
    /**
     * Each stays empty until its fetch succeeds; onClick treats length()>0 as "loaded", so the
     * language toggle does nothing before then.
     */
    private String mstr_storyencnt="";
    private String mstr_storychcnt="";
    private Handler mh_ProcessHandler;
    private String mstr_storytype="en";   //en:表示初始化时的内容是英文，或者当前如果按“中文”那么显示“中文“
    private BroadcastReceiver dnwordlistReiceiver;

    /**
     * Set by the prepare thread after prepare() returns; while false, the play button calls
     * playVoice again instead of starting the player.
     */
    private boolean mb_prepared;   //是否用缓冲
    /**
     * True while the user drags the seek bar; MonitorThread posts no updates then, so the thumb is
     * not pulled back under the finger.
     */
    private boolean mb_ischanging;
    /**
     * Keeps a second playVoiceSource thread from resetting the player while another thread is
     * blocked in prepare().
     */
    private boolean mb_ispreparing;
    /**
     * Set when the download service is started and cleared by a failure broadcast; procDnLoadVoice
     * returns early while it is true.
     */
    private boolean mb_voicelnding;


    private SeekBar     sb_play;
    private MediaPlayer     mplayer; // 播放器
    private static final int PLAY_STATE_STOP=0;
    private static final int PLAY_STATE_PLAY=1;
    private static final int PLAY_STATE_PAUSE=2;
    /**
     * Volatile because the main thread, the prepare thread and the completion callback write it
     * while MonitorThread reads it in its loop condition; PLAY_STATE_STOP ends that loop.
     */
    private volatile int mi_playstate;
    private Thread monitor = null;
    private Button btn_searchword;

    /**
     * Each call starts a new thread; it is called on MSG_MPREPARE_OK and when play is pressed from
     * the stop state, and the thread ends by itself once mi_playstate becomes stop.
     */
    private void startMonitor() {
        this.monitor = new MonitorThread(500);
        this.monitor.start();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_storycnt);

        this.mb_isActivityRun=true;
        mh_ProcessHandler=new StoryCntActHandler(this);

        this.mb_prepared=false;
        this.mb_ischanging=false;
        this.mb_ispreparing=false;
        this.mb_voicelnding=false;
        this.mi_playstate=PLAY_STATE_STOP;
        // The player must exist before playVoice below, because the prepare thread returns at once
        // when mplayer is null.
        initMediaPlayer();

        dnwordlistReiceiver=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action=intent.getAction();
                switch (action) {
                    case "com.zalvorix.liquan.engcorner.DNSTVOICE":
                        // A missing extra defaults to STORY_VOICE_DNOK, so a broadcast without it
                        // counts as success; success leaves a disabled check icon, any other value
                        // resets the flag and the button so the user can retry.
                        int idesp=intent.getIntExtra("storyinfo",CacheInfoMgr.STORY_VOICE_DNOK);
                        if (idesp==CacheInfoMgr.STORY_VOICE_DNOK)  //本地文件已经存在
                        {
                            if(ibtn_download!=null)
                            {
                                ibtn_download.clearAnimation();  //清空旋转动画
                                ibtn_download.setImageResource(R.drawable.dui);
                                ibtn_download.setEnabled(false);//设置不能点
                            }
                        } else {
                            mb_voicelnding=false;
                            if(ibtn_download!=null) {
                                ibtn_download.clearAnimation();  //清空旋转动画
                                ibtn_download.setImageResource(R.drawable.downbtn_selector);
                            }
                        }
                        break;
                }
            }
        };
        //注册下载结果广播
        IntentFilter filter=new IntentFilter();
        filter.addAction("com.zalvorix.liquan.engcorner.DNSTVOICE");
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        registerReceiver(dnwordlistReiceiver,filter);

        //获取名称和关键词
        Intent intent=getIntent();
        if (intent!=null) {
            map_storydata = intent.getBundleExtra("storyinfo");
            if (map_storydata!=null) {
                initUI();    //初始化显示界面
                // initUI must run first, because playVoice sets the download button's image when
                // the local file already exists.
                playVoice(map_storydata.getString("keytitle")); //播放声音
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
        sb_play=(SeekBar)findViewById(R.id.sb_play);
        ibtn_play=(ImageButton)findViewById(R.id.ibtn_play);
        ibtn_download=(ImageButton)findViewById(R.id.ibtn_download);
        btn_searchword=(Button)findViewById(R.id.btn_searchword);

        ibtn_back.setOnClickListener(this);
        btn_learnword.setOnClickListener(this);
        btn_chshow.setOnClickListener(this);
        ibtn_play.setOnClickListener(this);
        tv_content.setOnClickListener(this);
        ibtn_download.setOnClickListener(this);
        btn_searchword.setOnClickListener(this);

        if (map_storydata!=null) {
            String keyword=map_storydata.getString("wordtag");
            // The learn-word button is hidden when wordtag is missing, empty or "0".
            if (keyword==null||keyword.length()<=0||keyword.equals("0"))   //不存在单词词汇表
            {
                btn_learnword.setVisibility(View.GONE);
            }

            String keytitle=map_storydata.getString("keytitle");
            if (keytitle!=null&&keytitle.length()>0){
                // Titles starting with "L" hide the Chinese toggle; the handler still fetches the
                // Chinese text for them.
                if (keytitle.substring(0,1).equals("L")) {//如果是课表，则不需要显示中文
                    btn_chshow.setVisibility(View.GONE);
                }
            }
        }

        sb_play.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mb_ischanging=true;  //拖动过程中不接收处理消息
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeking is skipped in the stop state; progress is in milliseconds because
                // MSG_MPREPARE_OK sets the bar's max to getDuration().
                if(mi_playstate!=PLAY_STATE_STOP) {
                    mplayer.seekTo(seekBar.getProgress());
                }
                mb_ischanging=false;  //激活处理消息
            }
        });
    }

    //加载内容,根据关键词从网络上进行加载
    // http://story.example/globserver/story/a/en/aspeechanddemo.html
    private void load_Content() {
        if (map_storydata!=null) {
            String entitle=map_storydata.getString("entitle", "");
            String keytitle=map_storydata.getString("keytitle", "");
            // Both keys must be non-empty; otherwise nothing is fetched, the title and content
            // keep their layout text, and the Chinese fetch never starts either.
            if (keytitle.trim().length()>0&&entitle.length()>0) {
                String sub_keytitlefirst=keytitle.substring(0,1);
                tv_title.setText(entitle);
                tv_content.setText("正在拼命加载中......");
                // For keytitle "aspeechanddemo" the path after the prefix from
                // CacheInfoMgr.getIpAddress is "story/a/en/aspeechanddemo.html", the first letter
                // selecting the folder.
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
        // The fetched page is rendered as HTML markup; a null string shows as empty.
        tv_content.setText(Html.fromHtml(showstr));
    }

    @Override
    protected void onDestroy() {
        // The flag is cleared first so queued messages are ignored during teardown, and
        // releaseMediaPlayer sets the stop state that ends MonitorThread's loop.
        this.mb_isActivityRun=false;
        //释放资源
        releaseMediaPlayer();

        //注销广播
        if( dnwordlistReiceiver!=null )
            unregisterReceiver(dnwordlistReiceiver);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibtn_back:
                finish();
                break;
            case R.id.btn_chshow:
                // Switches language only when the target text has loaded, changing the button
                // label, body and title together.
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
                procDnLoadVoice();
                break;
            case R.id.ibtn_play:  //播放,暂停
                if( mplayer!=null ) {
                    if( mb_prepared ) {  //如果缓冲已经做好，则直接进行播放
                        if( !mplayer.isPlaying() ) {  //如果没在播放则开始播放
                            mplayer.start();
                            ibtn_play.setImageResource(R.drawable.storypause);
                            // The monitor is started only when coming from stop; after a pause the
                            // earlier monitor is still looping, because pausing does not set the
                            // stop state.
                            if( mi_playstate==PLAY_STATE_STOP ) {
                                mi_playstate=PLAY_STATE_PLAY;
                                startMonitor();  //激活监控
                            }
                            mi_playstate=PLAY_STATE_PLAY;
                        } else  {
                            mplayer.pause();
                            ibtn_play.setImageResource(R.drawable.playstory);
                            mi_playstate=PLAY_STATE_PAUSE;
                        }
                    } else {  //如果没有缓冲好，那么重新加载
                        // Not prepared yet: playVoice starts another prepare thread, which returns
                        // early if one is already preparing.
                        if( map_storydata==null )  //数据没有就不执行
                            break;
                        String keytitle = map_storydata.getString("keytitle");
                        playVoice(keytitle); //播放声音
                    }
                }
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

    private void procDnLoadVoice() {
        if (this.mb_voicelnding)   //如果正在下载则不操作
            return;

        ibtn_download.setImageResource(R.drawable.loading);
        Animation circle_animation= AnimationUtils.loadAnimation(this,R.anim.view_roate);
        ibtn_download.startAnimation(circle_animation); //开始动画

        this.mb_voicelnding=true;
        Intent dnIntent=new Intent(this,DnStoryVoiceService.class);
        // The whole story bundle goes to the service; its result comes back through the DNSTVOICE
        // broadcast handled in onCreate.
        dnIntent.putExtra("storyinfo", map_storydata);
        startService(dnIntent);
    }


    //处理学习单词,如果正在播放则暂停
    private void  procLearnWord() {
        // Playback is paused before the word list opens so the audio does not keep running behind
        // it.
        if( mb_prepared ) {
            if (mplayer!=null&&mplayer.isPlaying() ) {
                mplayer.pause();
                ibtn_play.setImageResource(R.drawable.playstory);
                mi_playstate=PLAY_STATE_PAUSE;
            }
        }

        Intent wordintent=new Intent(this,StoryWordsActivity.class);
        wordintent.putExtra("storyinfo", map_storydata);
        startActivity(wordintent);
    }

    private void playVoice(String keytitle) {
        if( keytitle==null||keytitle.trim().length()<=0 )
            return;

        // The local mp3 path is built from keytitle and keytitle+".mp3"; when that file exists it
        // is played and the download button is shown as done and disabled.
        String CTL_voicefilepath= CacheInfoMgr.getStoryVoicePath(this,keytitle, CacheInfoMgr.Instance().getSystemDBPath(this,keytitle+".mp3"));
        File localvoicefile=new File(CTL_voicefilepath);
        if( localvoicefile.exists()) {  //存在本地文件，则不用下载，直接加载就可以了
            //加载到播放器
            playVoiceSource(CTL_voicefilepath);
            ibtn_download.setImageResource(R.drawable.dui);
            ibtn_download.setEnabled(false);//设置不能点

        } else {  //使用网络语音地址
            String mp3voiceurl= CacheInfoMgr.getStoryVoiceURL(this,keytitle);
            playVoiceSource(mp3voiceurl);

        }
    }

    //设置播放资源
    private void playVoiceSource(final String strSource) {
        if( strSource!=null&&strSource.length()>0 ) {
            // prepare() blocks until the source is ready, so reset, prepare and start run on a new
            // thread; only the view updates go back through the handler.
            new Thread() {
                @Override
                public void run() {
                    try {
                        if (mb_ispreparing||mplayer==null)  //单线程模式
                            return;

                        mplayer.reset();
                        mplayer.setDataSource(strSource);

                        mb_ispreparing=true;
                        mplayer.prepare();
                        mb_ispreparing=false;

                        mb_prepared=true;
                        mplayer.start();   //执行播放
                        mi_playstate=  PLAY_STATE_PLAY;

                        if (mh_ProcessHandler!=null)
                            mh_ProcessHandler.sendEmptyMessage(MSG_MPREPARE_OK);
                    } catch (Exception e) {
                        // On failure no MSG_MPREPARE_OK is posted, so the play icon, seek bar and
                        // monitor stay as they were.
                        mb_ispreparing=false;
                        e.printStackTrace();
                    }
                }
            }.start();
        }
    }

    //初始化播放器
    private void initMediaPlayer() {
        mplayer = new MediaPlayer();  //创建MediaPlayer
        //播放结束监听
        mplayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The stop state is set first so MonitorThread leaves its loop; join then waits up
                // to one 500 ms sleep before the play icon is reset.
                mi_playstate=PLAY_STATE_STOP;
                try {
                    monitor.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                ibtn_play.setImageResource(R.drawable.playstory);
            }
        });
    }

    //释放播放器资源
    private void releaseMediaPlayer() {
        // The stop state is set before release so MonitorThread stops asking the handler for
        // positions.
        mi_playstate=PLAY_STATE_STOP;
        if (mplayer != null) {
            try {
                mplayer.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            mplayer.release();
            // Nulled so later clicks and prepare threads see the player as gone and skip it.
            mplayer = null;
        }
    }

    // 根据连接下载字符串内容
    private void DownLoad_Link_String(final String strlink, final int descode, final int srccode) {
        new Thread() {
            @Override
            public void run() {
                // A client with 15-second connect and read timeouts is built per call; execute()
                // blocks, hence the thread.
                OkHttpClient.Builder httpbuilder = new OkHttpClient.Builder();
                httpbuilder.connectTimeout(15, TimeUnit.SECONDS);
                httpbuilder.readTimeout(15, TimeUnit.SECONDS);

                OkHttpClient client = httpbuilder.build();
                Request request = new Request.Builder().get().url(strlink).build();
                Call call = client.newCall(request);
                try {
                    Response response = call.execute();
                    if (response.isSuccessful()) {
                        // The trimmed body travels as msg.obj under descode; a non-success status
                        // or an IOException posts srccode with no payload.
                        String strreturn = response.body().string();
                        strreturn = strreturn.trim();
                        if (mh_ProcessHandler!=null) {
                            Message msg=mh_ProcessHandler.obtainMessage();
                            msg.what=descode;
                            msg.obj=strreturn;
                            mh_ProcessHandler.sendMessage(msg);
                        }
                    } else {
                        response.close();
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
        /**
         * A weak reference, so queued messages do not keep a finished activity in memory.
         */
        private final WeakReference<StoryCntActivity> mActivity;
        public StoryCntActHandler(StoryCntActivity activity) {
            mActivity=new WeakReference<StoryCntActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            StoryCntActivity theActivity=mActivity.get();
            // Messages are dropped once the activity is gone or onDestroy has cleared
            // mb_isActivityRun.
            if (theActivity!=null&&theActivity.mb_isActivityRun) {
                switch (msg.what) {
                    case MSG_LOADCHCNT_OK:   //加载中文成功
                        theActivity.mstr_storychcnt=(String)msg.obj;
                        break;
                    case MSG_LOADCHCNT_NOK:
                        // A failed Chinese fetch hides the toggle, since there is nothing to
                        // switch to.
                        theActivity.btn_chshow.setVisibility(View.GONE);
                        break;
                    case MSG_MPREPARE_OK:  //准备工作做好
                        theActivity.ibtn_play.setImageResource(R.drawable.storypause);
                        // The bar's max is the duration in milliseconds, matching
                        // getCurrentPosition() in the monitor case and seekTo() in the seek
                        // listener.
                        theActivity.sb_play.setMax(theActivity.mplayer.getDuration());
                        theActivity.startMonitor();  //激活监控
                        break;
                    // The Chinese fetch starts only after the English one succeeds, with the same
                    // non-empty checks as load_Content.
                    case MSG_LOADENCNT_OK:   //加载英文成功,加载之后就去加载中文
                        theActivity.mstr_storyencnt=(String)msg.obj;
                        theActivity.showStoryContent(theActivity.mstr_storyencnt);
                        //加载中文
                        if (theActivity.map_storydata!=null) {
                            //获取名称和关键词
                            String entitle=theActivity.map_storydata.getString("entitle", "");
                            String keytitle=theActivity.map_storydata.getString("keytitle", "");
                            if (keytitle.trim().length()>0&&entitle.length()>0) {
                                String sub_keytitlefirst=keytitle.substring(0,1);
                                //http://story.example/globserver/story/a/ch/aabigfish.html
                                theActivity.DownLoad_Link_String(CacheInfoMgr.getIpAddress(theActivity)+"story"+"/"+sub_keytitlefirst+"/"+"ch"+"/"+keytitle+".html", MSG_LOADCHCNT_OK,MSG_LOADCHCNT_NOK);
                            }
                        }
                        break;
                    case MSG_LOADENCNT_NOK:
                        // On English failure a message replaces the loading text and the Chinese
                        // fetch is never started.
                        theActivity.showStoryContent("获取阅读内容失败！");
                        break;
                    case MONITOR_MSG_ID:  //设置seekbar
                        // After a stop the bar returns to 0 rather than reading a position from
                        // the player.
                        if (theActivity.mi_playstate==PLAY_STATE_STOP) {  //如果停止播放则设置为0
                            theActivity.sb_play.setProgress(0);
                        } else {
                            theActivity.sb_play.setProgress(theActivity.mplayer.getCurrentPosition());
                        }
                        break;
                }
            }
        }
    }


    // 播放过程重要监控,更新进度条用
    private class MonitorThread extends Thread {
        private int interval;
        // 设置监控间隔time
        public MonitorThread(int time) {
            this.interval = time;
        }

        @Override
        public void run() {
            // The state is checked before each sleep, so one more tick can be posted after a stop;
            // the handler turns that tick into progress 0.
            while (mi_playstate!=PLAY_STATE_STOP ) {
                try {
                    sleep(interval);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (mh_ProcessHandler!=null&&!mb_ischanging)  //拖动过程不接收处理消息
                    mh_ProcessHandler.sendEmptyMessage(MONITOR_MSG_ID);
            }
        }

    };

}
