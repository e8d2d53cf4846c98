/*
 * Shows one picture-book story as swipeable page images with page-by-page narration audio.
 * onCreate reads the "storyinfo" bundle, registers a receiver for download results, builds the
 * views, then load_Content either unzips an existing page archive or starts a download service
 * behind a VIP check. Narration runs page by page: tryPlayStoryVoice picks the current page's
 * audio file, playVoiceSource prepares it on a background thread, and each completion advances to
 * the next page. The prepare thread, the monitor thread and the main-thread handler share
 * mi_playstate and mb_ischanging, which together drive the seek bar.
 */
package com.zalvorix.liquan.engcorner;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.github.chrisbanes.photoview.PhotoView;
import com.zalvorix.liquan.engcorner.DialogUtil.CommomDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class DrawCntActivity extends AppCompatActivity implements View.OnClickListener{
    /**
     * Values of mi_playstate: the prepare thread sets PAUSE after prepare() and PLAY after
     * start(), pausePlay and the play button toggle PLAY and PAUSE, and stopPlay or onDestroy set
     * STOP, which also ends the monitor loop.
     */
    private final static int PLAY_STATE_STOP = 0;
    private final static int PLAY_STATE_PLAY = 1;
    private final static int PLAY_STATE_PAUSE = 2;

    /**
     * Message ids for DrawCntActHandler: the prepare thread posts MSG_MPREPARE_OK once the player
     * is prepared, and MonitorThread posts MONITOR_MSG_ID on every tick.
     */
    private final static int MSG_MPREPARE_OK = 20502;
    private final static int MONITOR_MSG_ID = 20503;

    private Thread monitor = null;
    private Bundle map_storydata = null;
    private String mstr_keytitle;

    private ImageButton ibtn_back, ibtn_play, ibtn_download, ibtn_dwloading;
    private Button btn_learnword, btn_searchword;
    private PhotoViewPager vp_container;         //调用自己扩展的ViewPager类
    private TextView tv_title,tv_info;
    private SeekBar sb_play;                 //媒体播放的进度

    private ImgAdapter ma_imgAdapter;
    private Handler mh_ProcessHandler;       //自己的消息处理机制，用于进行监控Activity

    private boolean mb_isActivityRun;
    /**
     * Volatile because the prepare thread writes it while the main thread and MonitorThread read
     * it.
     */
    private volatile int mi_playstate;
    /**
     * Newest prepare thread; an older thread compares itself with this and quits, so only the
     * latest play request reaches the player.
     */
    private volatile Thread mt_voiceprep = null;
    /**
     * Set when a download service is started so a second start is ignored; the receiver clears the
     * voice flag on a failed voice result and the draw flag on any draw result.
     */
    private boolean mb_voicelnding, mb_drawlnding;
    /**
     * Set to true by the running MonitorThread inside its loop and to false when it exits;
     * startMonitor checks it before starting another thread.
     */
    private boolean mb_ismonitering;

    /**
     * mi_maxpages is counted by init_showContent; mi_curposition may briefly equal mi_maxpages
     * after the last page finishes, which tryPlayStoryVoice treats as the end of the story.
     */
    private int mi_maxpages, mi_curposition;   //记录图片的张数和当前正在浏览的图片位置

    private MediaPlayer mplayer;  //故事媒体播放类
    private MediaPlayer wordplayer; //单词媒体播放类
    private boolean mb_isplaying; //是否处于正在播放状态
    private boolean mb_ischanging;  //是否处于改变进度条的状态
    /**
     * Set by the play button; the completion listener advances to the next page only while it is
     * true and otherwise stops.
     */
    private boolean mb_canplaynext;

    private BroadcastReceiver dnwordlistReiceiver;

    /**
     * Called from the handler after each successful prepare; the thread posts a progress tick
     * every 300 ms.
     */
    private void startMonitor(){
        if(!mb_ismonitering){
            monitor = new MonitorThread(300);
            monitor.start();
        }
    }
    
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawcnt);
        mb_isActivityRun = true;
        mb_voicelnding = false;
        mb_drawlnding = false;
        mb_ismonitering = false;
        mh_ProcessHandler = new DrawCntActHandler(this);
        mi_curposition = 0;
        mi_maxpages = 0;
        mi_playstate = PLAY_STATE_STOP;

        initMediaPlayer();
        mb_isplaying = false;
        mb_ischanging = false;
        mb_canplaynext = false;

        // Receives results from the voice and page download services; the int extra "storyinfo"
        // defaults to the success code, so a broadcast without it counts as success.
        dnwordlistReiceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getAction()) {
                    case "com.zalvorix.liquan.engcorner.DNSTVOICE":
                        int voicecall = intent.getIntExtra("storyinfo", CacheInfoMgr.STORY_VOICE_DNOK);
                        // On success the download button becomes a check mark and is disabled, so
                        // the voice cannot be fetched again from this screen.
                        if (voicecall == CacheInfoMgr.STORY_VOICE_DNOK) {
                            if(ibtn_download != null) {
                                ibtn_download.clearAnimation();
                                ibtn_download.setImageResource(R.drawable.dui);
                                ibtn_download.setEnabled(false);
                                tv_info.setText("语音成功下载，可以进行播放");
                            }
                        } else {
                            mb_voicelnding = false;
                            if(ibtn_download != null) {
                                ibtn_download.clearAnimation();
                                ibtn_download.setImageResource(R.drawable.downbtn_selector);
                                tv_info.setText("语音下载失败，请稍后再试！");
                            }
                        }
                        break;
                    case "com.zalvorix.liquan.engcorner.DNDWIMG":
                        int drawcall = intent.getIntExtra("storyinfo", CacheInfoMgr.STORY_DRAW_DNOK);
                        // A finished page download re-runs init_showContent, which counts the
                        // images now on disk and builds the pager.
                        if (drawcall == CacheInfoMgr.STORY_DRAW_DNOK) {
                            mb_drawlnding = false;
                            // The view fields are null only when no story bundle arrived and
                            // initUI never ran.
                            if(ibtn_dwloading != null) {
                                ibtn_dwloading.clearAnimation();
                                init_showContent();
                            }
                        } else {
                            mb_drawlnding = false;
                            if(ibtn_dwloading != null) {
                                ibtn_dwloading.clearAnimation();
                                ibtn_dwloading.setImageResource(R.drawable.downbtn_selector);
                                tv_info.setText("获取绘本内容失败,请重试！");
                            }
                        }
                        break;
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zalvorix.liquan.engcorner.DNSTVOICE");
        filter.addAction("com.zalvorix.liquan.engcorner.DNDWIMG");
        // Registered here and unregistered in onDestroy, so it only reacts while this activity
        // exists.
        registerReceiver(dnwordlistReiceiver, filter); //动态注册广播

        Intent itent = getIntent();
        // Without a story bundle no views are bound and nothing is loaded; the screen stays empty.
        if(itent != null){
            map_storydata = itent.getBundleExtra("storyinfo");
            if(map_storydata != null){
                mstr_keytitle = map_storydata.getString("keytitle", "");
                // initUI must run before the title is set and before load_Content, because both
                // use the view fields.
                initUI();

                String chtitle = map_storydata.getString("chtitle", "");
                tv_title.setText(chtitle);
                load_Content();
            }
        }
    }

    //把看图的内容显示出来
    private void init_showContent(){
        // Counts page images starting at index 0 and stops at the first missing file, up to 50
        // pages; e.g. files for 0, 1 and 2 with 3 missing give mi_maxpages = 3. If page 0 is
        // missing, mi_maxpages keeps its old value.
        if(map_storydata == null)
            return;

        String dbpath = CacheInfoMgr.Instance().getSystemDBPath(this, mstr_keytitle + ".zip");

        for(int i = 0; i < 50; i++){
            String  srcpath = CacheInfoMgr.getStoryDrawPath(this, mstr_keytitle, dbpath, i);
            if((new File(srcpath)).exists()){
                mi_maxpages = i + 1;
            }else{
                break;
            }
        }
        // Only with at least one page does the loading button give way to the pager, which is
        // reset to page 0 before the voice state is checked.
        if(mi_maxpages > 0){
            ibtn_dwloading.setVisibility(View.GONE);
            vp_container.setVisibility(View.VISIBLE);
            tv_info.setText("加载绘本内容完成");

            ma_imgAdapter = new ImgAdapter(this);
            vp_container.setAdapter(ma_imgAdapter);
            mi_curposition = 0;
            vp_container.setCurrentItem(mi_curposition);

            //初始化结束后，要跟新UI
            refreshUI();
        }
    }

    /**
     * Decides whether narration is available: an existing voice zip is unzipped into dbpath/story,
     * otherwise a copy bundled in the app assets is tried; the result sets the download button and
     * the hint text.
     */
    private void refreshUI(){
        if(map_storydata == null)
            return;

        String keytitle;
        keytitle = map_storydata.getString("keytitle", "");

        boolean unziped = storyHaveVoiceZip(keytitle);
        if(unziped) {
            String dbpath = CacheInfoMgr.Instance().getSystemDBPath(this, keytitle + ".zip");
            String storypath = dbpath + "/story";

            String storypacket = CacheInfoMgr.getStoryVoiceZipPath(this, keytitle, dbpath);
            unziped = CacheInfoMgr.upZipFile(storypacket, storypath);
        }else{
            unziped = tryUnZipLocalVoiceZip(keytitle);
        }

        if(!unziped) {
            tv_info.setText("语音需下载，才可播放");
        }else{
            ibtn_download.setImageResource(R.drawable.dui);
            ibtn_download.setEnabled(false);
            tv_info.setText("语音已下载，可以播放");
        }
    }

    /**
     * Works only for key titles listed in DrawListActivity.arrLocalDrawKeytitles; for those it
     * copies the asset "<keytitle>.zip" to the voice zip path and unzips it. Any exception, such
     * as a missing asset, leaves the result false.
     */
    private boolean tryUnZipLocalVoiceZip(String keytitle){
        boolean unzip_ok = false;
        boolean local_zip = false;
        String storydata_local;
        for(int i = 0; i < DrawListActivity.arrLocalDrawKeytitles.length; i ++){
            storydata_local = DrawListActivity.arrLocalDrawKeytitles[i];
            if(keytitle != null && keytitle.equals(storydata_local)){
                local_zip = true;
                break;
            }
        }
        if(local_zip){
            String dbpath = CacheInfoMgr.Instance().getSystemDBPath(this, keytitle + ".zip");
            String storypath = dbpath + "/story";
            String storypacket = CacheInfoMgr.getStoryVoiceZipPath(this, keytitle, dbpath);

            try {
                File file = new File(storypath);
                // mkdir creates only the last path level, so the parent directory has to exist
                // already.
                if (!file.exists())
                    file.mkdir();

                File storyzip = new File(storypacket);
                // Copies in 4096-byte chunks and only when the zip is not yet on disk, so later
                // visits reuse the earlier copy.
                if(!storyzip.exists()){
                    InputStream inputStream = getAssets().open(keytitle + ".zip");
                    FileOutputStream fileOutputStream = new FileOutputStream(new File(storypacket));
                    byte[] buffer = new byte[4096];
                    int count = 0;
                    while ((count = inputStream.read(buffer)) != -1) {
                        fileOutputStream.write(buffer, 0, count);
                    }
                    fileOutputStream.flush();
                    inputStream.close();
                    fileOutputStream.close();
                }

                unzip_ok = CacheInfoMgr.upZipFile(storypacket, storypath);
                return unzip_ok;
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return unzip_ok;
    }

    /**
     * True only when the voice zip path is non-empty and the file exists; it does not check
     * whether the zip was unzipped.
     */
    private boolean storyHaveVoiceZip(String keytitle){
        String dbpath = CacheInfoMgr.Instance().getSystemDBPath(this, keytitle + ".zip");
        String storypath = dbpath + "/story";
        String storypacket = CacheInfoMgr.getStoryVoiceZipPath(this, keytitle, dbpath);
        if(storypacket.length() > 0 && (new File(storypacket)).exists()){
            return true;
        }else{
            return false;
        }
    }

    private void initUI() {
        ibtn_back = (ImageButton) findViewById(R.id.ibtn_back);
        ibtn_play = (ImageButton) findViewById(R.id.ibtn_play);
        ibtn_download = (ImageButton) findViewById(R.id.ibtn_download);
        btn_learnword = (Button) findViewById(R.id.btn_learnword);
        btn_searchword = (Button) findViewById(R.id.btn_searchword);
        ibtn_dwloading = (ImageButton) findViewById(R.id.ibtn_dwloading);
        sb_play = (SeekBar) findViewById(R.id.sb_play);
        tv_info = (TextView) findViewById(R.id.tv_info);
        tv_title = (TextView) findViewById(R.id.tv_title);

        vp_container = (PhotoViewPager) findViewById(R.id.vp_container);
        vp_container.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                mi_curposition = position;
                tryPlayStoryVoice();      //放映声音
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        ibtn_back.setOnClickListener(this);
        ibtn_play.setOnClickListener(this);
        ibtn_download.setOnClickListener(this);
        btn_learnword.setOnClickListener(this);
        btn_searchword.setOnClickListener(this);
        ibtn_dwloading.setOnClickListener(this);
        sb_play.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mb_ischanging = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeking needs a prepared player, so it is skipped in STOP. mb_ischanging is
                // cleared either way.
                if(mi_playstate != PLAY_STATE_STOP) {
                    int position = seekBar.getProgress();
                    mplayer.seekTo(position);
                }
                mb_ischanging = false;
            }
        });
    }

    /**
     * Returns early while a page download is running or when there is no key title. An existing
     * page zip is unzipped into dbpath/story/all; if the zip is missing or the unzip fails, the
     * download path is taken.
     */
    private void load_Content(){
        if(mb_drawlnding || mstr_keytitle == null || mstr_keytitle.length() <= 0)
            return;

        boolean unziped = storyHaveDrawZip(mstr_keytitle);
        if(unziped) {
            String dbpath = CacheInfoMgr.Instance().getSystemDBPath(this, mstr_keytitle + ".zip");
            String storypath = dbpath + "/story/all";

            String storypacket = CacheInfoMgr.getStoryDrawZipPath(this, mstr_keytitle, dbpath);
            unziped = CacheInfoMgr.upZipFile(storypacket, storypath);
        }

        if(!unziped) {
            if(map_storydata == null)
                return;
            // A "0" or missing viptag means free content; otherwise the stored VIP flag must be
            // "1" before the download starts, and any other value shows the dialog.
            String vip_tag = map_storydata.getString("viptag", "0");
            if(vip_tag == null || vip_tag.trim().equals("0")) {
                procDnLoadDrawzip();
            }else{
                //VIP内容：非VIP用户弹出提示
                String configFile = getResources().getString(R.string.config_file);
                String vipTag = getResources().getString(R.string.vip_tag);

                SharedPreferences sharedPreferences = getSharedPreferences(configFile, Context.MODE_PRIVATE);
                String storeVipTag = sharedPreferences.getString(vipTag, "0");
                if(storeVipTag.trim().equals("1")){
                    procDnLoadDrawzip();
                }else {
                    // Only confirming leads anywhere: the dialog is dismissed and the VIP purchase
                    // screen opens; cancelling starts no download.
                    final CommomDialog dialog = new CommomDialog(this, R.style.dialog, "您好！需要VIP才可下载绘本内容？", new CommomDialog.OnCloseListener() {
                        @Override
                        public void onClick(Dialog dialog, boolean confirm) {
                            if (confirm) {
                                dialog.dismiss();
                                doBuyVip();
                            }
                        }
                    });
                    dialog.setNegativeButton("取消").setPositiveButton("我要成为VIP").setTitle("温馨提示").show();
                }
            }
        }else{
            init_showContent();
        }
    }

    /**
     * Shows a spinning loading icon and starts DnStoryDrawService with the story bundle; the
     * outcome comes back as the DNDWIMG broadcast handled in onCreate.
     */
    private void procDnLoadDrawzip(){
        ibtn_dwloading.setImageResource(R.drawable.loading);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.view_roate);
        ibtn_dwloading.startAnimation(animation);
        // This stays true until a result broadcast clears it, so repeated taps on the loading
        // button do nothing meanwhile.
        mb_drawlnding = true;

        //启动服务
        Intent intent=new Intent(this, DnStoryDrawService.class);
        intent.putExtra("storyinfo", map_storydata);
        startService(intent);

        tv_info.setText("正在下载绘本内容....");
    }

    /**
     * Same check as storyHaveVoiceZip, but for the page-image zip.
     */
    private boolean storyHaveDrawZip(String keytitle){
        String dbpath = CacheInfoMgr.Instance().getSystemDBPath(this, keytitle + ".zip");
        String storypath = dbpath + "/story";
        String storypacket = CacheInfoMgr.getStoryDrawZipPath(this, keytitle, dbpath);
        if(storypacket.length() > 0 && (new File(storypacket)).exists()){
            return true;
        }else{
            return false;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ibtn_back:
                finish();
                break;
            case R.id.ibtn_play:
                // A position outside the counted pages restarts narration from page 0.
                if(mi_curposition < 0 || mi_curposition >= mi_maxpages)
                    mi_curposition = 0;

                // The play button toggles: playing pauses, paused resumes the same page, and
                // stopped prepares the current page from scratch; both start paths enable
                // continuing to the next page.
                if(mplayer != null){
                    if(mplayer.isPlaying()){
                        pausePlay();
                    }else {
                        mb_canplaynext = true;
                        if(mi_playstate == PLAY_STATE_PAUSE){
                            try {
                                mplayer.start();
                                mi_playstate = PLAY_STATE_PLAY;
                                ibtn_play.setImageResource(R.drawable.storypause);
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                        }else {
                            tryPlayStoryVoice();      //放映声音
                        }
                    }
                }

                break;
            case R.id.ibtn_download:       //下载故事情节有关语音
                tryDnLoadVoice();
                break;
            case R.id.ibtn_dwloading:        //下载内容
                load_Content();
                break;
            case R.id.btn_learnword:      //进行单词学习
                procLearnWord();
                break;
            case R.id.btn_searchword:     //跳转到查询单词的界面
                procSearchWord();
                break;
            default:
                break;
        }
    }

    private void procLearnWord(){
        // Narration is stopped first so the story audio does not keep playing under the word
        // screen.
        stopPlay();

        Intent itent = new Intent(this, StoryWordsActivity.class);
        itent.putExtra("storyinfo", map_storydata);
        startActivity(itent);
    }

    /**
     * Same VIP gate as load_Content, applied to the narration download.
     */
    private void tryDnLoadVoice(){
        if(map_storydata == null)
            return;
        String vip_tag = map_storydata.getString("viptag", "0");
        if(vip_tag == null || vip_tag.trim().equals("0")){
            procDnLoadVoice();
        }else{
            //VIP内容：非VIP用户弹出提示
            String configFile = getResources().getString(R.string.config_file);
            String vipTag = getResources().getString(R.string.vip_tag);

            SharedPreferences sharedPreferences = getSharedPreferences(configFile, Context.MODE_PRIVATE);
            String storeVipTag = sharedPreferences.getString(vipTag, "0");
            if(storeVipTag.trim().equals("1")){
                procDnLoadVoice();
            }else {
                final CommomDialog dialog = new CommomDialog(this, R.style.dialog, "您好！需要VIP才可下载播放语音？", new CommomDialog.OnCloseListener() {
                    @Override
                    public void onClick(Dialog dialog, boolean confirm) {
                        if (confirm) {
                            dialog.dismiss();
                            doBuyVip();
                        }
                    }
                });
                dialog.setNegativeButton("取消").setPositiveButton("我要成为VIP").setTitle("温馨提示").show();
            }
        }
    }

    private void doBuyVip(){
        Intent intent = new Intent(this, VipUserActivity.class);
        startActivity(intent);
    }

    /**
     * Ignored while a voice download is already running; the outcome arrives as the DNSTVOICE
     * broadcast.
     */
    private void procDnLoadVoice(){
        if(mb_voicelnding)
            return;

        //下载语音按钮动画
        ibtn_download.setImageResource(R.drawable.loading);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.view_roate);
        ibtn_download.startAnimation(animation);
        mb_voicelnding = true;

        //启动服务
        Intent intent=new Intent(this, DnStoryVoiceService.class);
        intent.putExtra("storyinfo", map_storydata);
        startService(intent);

        tv_info.setText("正在下载语音....");
    }

    private void procSearchWord(){
        //跳转到查询单词的界面
        Intent itent = new Intent(this, SearchWordActivity.class);
        startActivity(itent);
    }

    @Override
    protected void onDestroy() {
        // STOP is set before release so MonitorThread leaves its loop and the handler skips
        // progress updates on the released player.
        mi_playstate = PLAY_STATE_STOP;
        releaseMediaPlayer();

        if(dnwordlistReiceiver != null){
            unregisterReceiver(dnwordlistReiceiver);
        }
        super.onDestroy();
    }

    /**
     * Does nothing without a story or key title. If the current page has no audio file, nothing
     * plays and the state is left unchanged.
     */
    private void tryPlayStoryVoice(){
        if(map_storydata == null)
            return;
        if(mstr_keytitle == null || mstr_keytitle.length() <= 0)
            return;
        // Reached after the last page finishes: e.g. with 3 pages, completing index 2 makes it 3,
        // so the run resets to page 0 with the play icon and STOP.
        if(mi_curposition >= mi_maxpages){
            ibtn_play.setImageResource(R.drawable.playstory);
            mi_curposition = 0;
            mi_playstate = PLAY_STATE_STOP;
            return;
        }

        String keytitle = map_storydata.getString("keytitle", "");
        String dbpath = CacheInfoMgr.Instance().getSystemDBPath(this, keytitle + ".zip");
        String voicepath = CacheInfoMgr.getStoryVoicePath(this, keytitle, dbpath, mi_curposition);
        if(voicepath.length() > 0 && (new File(voicepath)).exists()){
            ibtn_play.setImageResource(R.drawable.storypause);
            try{
                // Turns the pager when narration advanced through completion, so the shown page
                // matches the audio.
                vp_container.setCurrentItem(mi_curposition);
            }catch (Exception e){}

            // Shows the 1-based page number, e.g. index 1 of 5 reads "2 / 5".
            String info = (mi_curposition + 1) + " / " + mi_maxpages;
            tv_info.setText(info);
            playStoryVoice(voicepath);      //放映声音
            mb_isplaying = true;
        }
    }

    /**
     * An audio file that is already present means the voice is on disk, so the download button is
     * also marked done here.
     */
    private void playStoryVoice(String path) {
        playVoiceSource(path);
        ibtn_download.setImageResource(R.drawable.dui);
        ibtn_download.setEnabled(false);
    }

    private void playNextVoice(){
        // Advances before checking, so tryPlayStoryVoice sees either the next page or the
        // past-the-end index.
        mi_curposition++;
        if(mb_canplaynext){
            tryPlayStoryVoice();
        }else {
            stopPlay();
        }
    }

    /**
     * prepare() blocks, so it runs on a new thread. Threads take the activity lock one at a time,
     * and a thread that a newer request has superseded while it waited returns without touching
     * the player. Exceptions are only logged and leave the state as it was.
     */
    private void playVoiceSource(final String strSource){
        if(strSource == null || strSource.length() <= 0)
            return;

        Thread thread = new Thread(){
            public void run(){
                synchronized (DrawCntActivity.this) {
                    if (this != mt_voiceprep)
                        return;
                    try {
                        if (mplayer != null) {
                            mplayer.reset();
                            mplayer.setDataSource(strSource);
                            mplayer.prepare();
                            if(mh_ProcessHandler != null){
                                // PAUSE is set before the message so that the monitor started by
                                // the handler keeps looping; the handler reads the duration from
                                // the player that was just prepared.
                                mi_playstate = PLAY_STATE_PAUSE;
                                mh_ProcessHandler.sendEmptyMessage(MSG_MPREPARE_OK);
                            }

                            mplayer.start();
                            mi_playstate = PLAY_STATE_PLAY;
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            }
        };
        // Assigned before start(), so the new thread finds itself in the volatile field when its
        // check runs.
        mt_voiceprep = thread;
        thread.start();
    }

    /**
     * Acts only while audio is actually playing; otherwise the button icon and the state stay as
     * they are.
     */
    private void pausePlay(){
        try {
            if (mplayer != null && mplayer.isPlaying()) {
                mplayer.pause();
                mi_playstate = PLAY_STATE_PAUSE;
                ibtn_play.setImageResource(R.drawable.playstory);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void stopPlay(){
        // STOP is set before stopping so the monitor loop ends; the player is not released, and
        // the next play resets and prepares it again.
        mi_playstate = PLAY_STATE_STOP;
        try {
            if (mplayer != null) {
                mplayer.stop();
            }
            mb_isplaying = false;
            ibtn_play.setImageResource(R.drawable.playstory);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 初始化语音
     */
    private void initMediaPlayer(){
        mplayer = new MediaPlayer();
        // The completion listener chains the pages: each finished clip calls playNextVoice.
        mplayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playNextVoice();      //放映下一个声音
            }
        });

        wordplayer = new MediaPlayer();
    }

    /**
     * 释放MediaPlayer资源
     */
    private void releaseMediaPlayer(){
        // Each player is stopped, released and nulled, so later null checks skip it.
        if(mplayer != null) {
            mplayer.stop();
            mplayer.release();
            mplayer = null;
        }

        if(wordplayer != null){
            wordplayer.stop();
            wordplayer.release();
            wordplayer = null;
        }
    }

    //加载图片的内容
    public class ImgAdapter extends PagerAdapter {
        private Context mContext;

        public ImgAdapter(Context context) {
            mContext = context;
        }

        /**
         * The page count comes from mi_maxpages, so the adapter is only meaningful after
         * init_showContent has counted the pages.
         */
        @Override
        public int getCount() {
            return mi_maxpages;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Builds the image path the same way init_showContent does when it counts pages, so each
         * counted index has an existing file.
         */
        private String FormSrcPathByPosition(int position){
            String dbpath = CacheInfoMgr.Instance().getSystemDBPath(mContext, mstr_keytitle + ".zip");
            String srcpath = CacheInfoMgr.getStoryDrawPath(mContext, mstr_keytitle, dbpath, position);
            return srcpath;
        }

        private String FormSrcLinkByPosition(int position) {
            return "";
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final Resources rs = getResources();
            final PhotoView imageview = new PhotoView(mContext);
            imageview.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            container.addView(imageview);


            final String srcImg = FormSrcPathByPosition(position);

            DisplayMetrics dm = rs.getDisplayMetrics();
            int imgWidth = dm.widthPixels;
            int imgHeight = dm.heightPixels;
            final int cont_height = imgHeight;
            final int cont_width = imgWidth;

            Glide.with(mContext).load(srcImg).skipMemoryCache(true).override(cont_width, cont_height).diskCacheStrategy(DiskCacheStrategy.SOURCE).placeholder(R.drawable.blank).error(R.drawable.blank).into(new SimpleTarget<GlideDrawable>() {
                @Override
                public void onResourceReady(GlideDrawable glideDrawable, GlideAnimation<? super GlideDrawable> glideAnimation) {
                    imageview.setImageDrawable(glideDrawable);
                }

                @Override
                public void onLoadStarted(Drawable placeholder) {
                    imageview.setImageDrawable(placeholder);
                }

                @Override
                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                    imageview.setImageDrawable(errorDrawable);
                }
            });

            return imageview;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            PhotoView view = (PhotoView) object;
            if(view == null)
                return;
            Glide.clear(view);
            container.removeView(view);
        }
    }

    /**
     * Static with a weak reference so queued messages do not keep the activity alive; messages are
     * dropped once the activity is gone or mb_isActivityRun is false.
     */
    private static class DrawCntActHandler extends Handler{
        private final WeakReference<DrawCntActivity> mActivity;

        public DrawCntActHandler(DrawCntActivity activity){
            mActivity = new WeakReference<DrawCntActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            DrawCntActivity activity = mActivity.get();
            if(activity != null && activity.mb_isActivityRun){
                switch (msg.what){
                    // The seek bar uses the player's duration as its maximum, so progress and
                    // seekTo share the same millisecond scale.
                    case MSG_MPREPARE_OK:
                        try {
                            activity.ibtn_play.setImageResource(R.drawable.storypause);
                            activity.sb_play.setMax(activity.mplayer.getDuration());
                            activity.sb_play.setProgress(0);

                            activity.startMonitor();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        break;
                    case MONITOR_MSG_ID:
                        try {
                            // Skips the update while the user is dragging the seek bar or when
                            // audio is not playing, so a paused or stopped player does not move
                            // the bar.
                            if(!activity.mb_ischanging && activity.mi_playstate == PLAY_STATE_PLAY) {
                                activity.sb_play.setProgress(activity.mplayer.getCurrentPosition());
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        break;
                }
            }
        }
    }

    /**
     * Loops while the state is not STOP, sleeping interval ms and then posting a tick unless the
     * user is dragging. The state is checked only before each sleep, so one tick may follow a
     * stop; the handler's state check drops it.
     */
    private class MonitorThread extends Thread{
        private int interval;

        public MonitorThread(int intval){
            interval = intval;
        }

        @Override
        public void run() {
            while(mi_playstate != PLAY_STATE_STOP){
                // The flag is set here rather than in startMonitor, so it turns true only once the
                // thread is running.
                mb_ismonitering = true;
                try {
                    sleep(interval);
                }catch (InterruptedException e){
                    e.printStackTrace();
                }

                if (mh_ProcessHandler != null && !mb_ischanging) {
                    mh_ProcessHandler.sendEmptyMessage(MONITOR_MSG_ID);
                }
            }
            mb_ismonitering = false;
        }
    }
}
