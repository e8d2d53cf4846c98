/*
 * Shows one story's text, fetched from a server as segments split by "<br>", and plays a voice
 * clip for each segment from a local voice pack. onCreate reads the story Bundle from the Intent,
 * builds the views and calls load_Content, whose background thread hands the text back through
 * StorySCntActHandler. On success the handler fills marr_ItemList, and refreshUI looks for a
 * downloaded or bundled voice zip and unzips it. Each clip that finishes on mplayer advances
 * mi_curposition, so the play button reads the story line by line. The voice pack download runs in
 * DnStoryVoiceService, which reports back through a DNSTVOICE broadcast.
 */
package com.zalvorix.liquan.engcorner;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalvorix.liquan.engcorner.DialogUtil.CommomDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Serves as the click listener for all five buttons; the receiver registered and the players
 * created in onCreate are undone in onDestroy.
 */
public class StorySCntActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Message codes the fetch thread sends for success and failure; the handler acts only on these
     * two values.
     */
    private static final int MSG_LOADALLCNT_OK = 21778;
    private static final int MSG_LOADALLCNT_NOK = 21779;

    /**
     * The story's extras; the keys read here are keytitle, entitle and viptag. When it is null,
     * initUI and load_Content never run, so the view fields stay null.
     */
    private Bundle map_storydata = null;
    private ImageButton ibtn_back;
    private ImageButton ibtn_play;
    private ImageButton ibtn_download;
    private Button btn_learnword;
    private Button btn_searchword;
    private TextView tv_info;
    private TextView tv_title;

    /**
     * Gets the result broadcast of the voice download service; it is registered in onCreate and
     * unregistered in onDestroy.
     */
    private BroadcastReceiver dnwordlistReiceiver;
    /**
     * mplayer plays the story segments, and its completion callback drives sequential playback;
     * wordplayer is only handed to the item container.
     */
    private MediaPlayer mplayer;
    private MediaPlayer wordplayer;
    /**
     * True while a voice download is running; only a failure broadcast clears it, so a failed
     * download can be started again.
     */
    private boolean mb_voicelnding;
    private boolean mb_isplaying;
    /**
     * True when playback was started from the play button and should continue to the next segment;
     * false after a single segment is tapped, so its completion stops playback.
     */
    private boolean mb_canplaynext;
    /**
     * Index into marr_ItemList of the segment being or about to be played; it can reach size()
     * after the last segment completes.
     */
    private int mi_curposition;
    /**
     * Serializes the worker thread's reset, prepare and start against stop and release of mplayer.
     */
    private final Object mPlayerLock = new Object();
    /**
     * Bumped by each new playback request and by stopPlay; a worker thread only touches the player
     * if the value it captured is still current.
     */
    private volatile int mi_playtoken;

    private Handler mh_ProcessHandler;
    /**
     * Cleared in onDestroy so that fetch results arriving later do not touch the views.
     */
    private boolean mb_isActivityRun;

    private ArrayList<HashMap<String,String>> marr_ItemList;
    private StorySAContainer llStoryContainer;
    private LinearLayout ll_container;
    private ScrollView sv_container;
    private VpSwipeRefreshLayout swipe_layout;
    /**
     * Separator between story segments in the fetched text.
     */
    static final String DATA_FLIT_KEY = "<br>";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_storyscnt);

        mb_voicelnding = false;
        mi_curposition = 0;
        mb_isActivityRun = true;

        // Built on the main thread, so the fetch results it receives are handled on the UI thread.
        mh_ProcessHandler = new StorySCntActHandler(this);

        dnwordlistReiceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                switch (intent.getAction()) {
                    case "com.zalvorix.liquan.engcorner.DNSTVOICE":
                    {
                        // A broadcast without the extra counts as success, because
                        // STORY_VOICE_DNOK is the default.
                        int nResult = intent.getIntExtra("storyinfo",CacheInfoMgr.STORY_VOICE_DNOK);
                        if(nResult == CacheInfoMgr.STORY_VOICE_DNOK){
                            if(ibtn_download != null){
                                ibtn_download.clearAnimation();
                                // On success the button shows the done icon and is disabled, so
                                // the flag does not need resetting.
                                ibtn_download.setImageResource(R.drawable.dui);
                                ibtn_download.setEnabled(false);
                                tv_info.setText("语音成功下载，可以进行播放");
                            }
                        }
                        else {
                            // Clearing the flag lets procDnLoadVoice start the service again.
                            mb_voicelnding = false;

                            if(ibtn_download != null){
                                ibtn_download.clearAnimation();
                                ibtn_download.setImageResource(R.drawable.downbtn_selector);
                                tv_info.setText("语音下载失败，请稍后再试！");
                            }
                        }
                    }
                    break;
                }
            }
        };

        IntentFilter inft = new IntentFilter();
        inft.addAction("com.zalvorix.liquan.engcorner.DNSTVOICE");
        registerReceiver(dnwordlistReiceiver,inft);

        // Players are created before initUI, because initUI hands wordplayer to the container.
        initMediaPlayer();
        mb_isplaying = false;
        mb_canplaynext = false;

        final Intent it = getIntent();
        if(it != null) {
            map_storydata = it.getBundleExtra("storyinfo");
            // Without the story Bundle the screen stays empty and nothing is loaded.
            if (map_storydata != null) {
                initUI();
                load_Content();
            }
        }

    }

    private void initUI(){
        ibtn_back = (ImageButton)findViewById(R.id.ibtn_back);
        ibtn_play = (ImageButton)findViewById(R.id.ibtn_play);
        ibtn_download = (ImageButton)findViewById(R.id.ibtn_download);

        btn_learnword = (Button)findViewById(R.id.btn_learnword);
        btn_searchword = (Button)findViewById(R.id.btn_searchword);

        tv_info = (TextView)findViewById(R.id.tv_info);
        tv_title = (TextView)findViewById(R.id.tv_title);
        swipe_layout = (VpSwipeRefreshLayout)findViewById(R.id.swipe_layout);

        ibtn_back.setOnClickListener(this);
        ibtn_play.setOnClickListener(this);
        ibtn_download.setOnClickListener(this);
        btn_learnword.setOnClickListener(this);
        btn_searchword.setOnClickListener(this);

        sv_container  = (ScrollView)findViewById(R.id.sv_container);
        ll_container = (LinearLayout)findViewById(R.id.ll_container);
        marr_ItemList = new ArrayList<>();
        // The container renders marr_ItemList into ll_container; it shares the same list instance,
        // so showStoryContent edits the list in place and then notifies it.
        llStoryContainer = new StorySAContainer(this,ll_container,marr_ItemList);
        llStoryContainer.setMplayer(wordplayer);
        llStoryContainer.setOnItemClickListener(new StorySAContainer.OnItemClickListener() {
            @Override
            public void onClick(int position) {
                // A tapped segment plays alone: with mb_canplaynext false, its completion leads to
                // stopPlay instead of the next segment.
                mi_curposition = position;
                mb_canplaynext = false;
                tryPlayStoryVoice();
            }
        });

        swipe_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pulling down fetches the whole text again.
                load_Content();
            }
        });

    }

    /**
     * Runs after the text has loaded and decides whether voices are available: a downloaded zip is
     * unzipped into dbpath + "/story", otherwise the bundled asset zip is tried.
     */
    private void refreshUI(){
        String strItemKey;
        boolean bHaveVoice;

        if(map_storydata == null)
            return;

        strItemKey = map_storydata.getString("keytitle", "");

        if(storyHaveVoiceZip(strItemKey)) {
            //获取保存语音文件的本地路径
            String dbpath = CacheInfoMgr.Instance().getSystemDBPath(this, strItemKey + ".zip");
            //解压缩生成的目录
            String storypath = dbpath + "/story";
            String strzippath = CacheInfoMgr.getStoryVoiceZipPath(this, strItemKey, dbpath);
            // The boolean from upZipFile is taken as whether the voices can be played.
            bHaveVoice = CacheInfoMgr.upZipFile(strzippath, storypath);
        }else{
            bHaveVoice = tryUnZipLocalVoiceZip(strItemKey);
        }

        // With voices present the download button is shown as done and disabled.
        if (!bHaveVoice) {
            tv_info.setText("语音需下载，才可播放");
        }else{
            ibtn_download.setImageResource(R.drawable.dui);
            ibtn_download.setEnabled(false);
            tv_info.setText("语音已下载，可以播放");
        }
    }

    /**
     * Only stories whose keytitle is listed in ReadTalkActivity.arrLocalStoryKeytitles ship a zip
     * in the assets named keytitle + ".zip". It is copied to strzippath once and then unzipped,
     * and any exception gives false.
     */
    private boolean tryUnZipLocalVoiceZip(String strKeytitle){
        boolean bHaveVoice = false;
        boolean bExistlocalvoice = false;

        // Linear scan of the list; a null keytitle never matches.
        for(int i = 0; i < ReadTalkActivity.arrLocalStoryKeytitles.length; i++) {
            String strValue = ReadTalkActivity.arrLocalStoryKeytitles[i];
            if (strKeytitle != null && strKeytitle.equals(strValue)) {
                bExistlocalvoice = true;
                break;
            }
        }

        if(bExistlocalvoice){
            //获取保存语音文件的本地路径
            String dbpath = CacheInfoMgr.Instance().getSystemDBPath(this, strKeytitle + ".zip");
            //解压缩生成的目录
            String storypath = dbpath + "/story";
            //保存zip文件路径
            String strzippath = CacheInfoMgr.getStoryVoiceZipPath(this, strKeytitle, dbpath);

            try {
                File fstoryppath = new File(storypath);
                // mkdir creates only the last directory level.
                if(!fstoryppath.exists()){
                    fstoryppath.mkdir();
                }

                File fzipfile = new File(strzippath);
                // The asset is copied only when no zip is there yet, so later calls reuse the
                // copy.
                if(!fzipfile.exists()){
                    //生成zip文件
                    InputStream is = getAssets().open(strKeytitle + ".zip");
                    FileOutputStream fos = new FileOutputStream(new File(strzippath));
                    byte[] buffer = new byte[4096];
                    int readcount = 0;
                    // Copies in 4096-byte chunks until read returns -1 at the end of the stream.
                    while ((readcount = is.read(buffer)) != -1) {
                        fos.write(buffer,0,readcount);
                    }

                    fos.flush();
                    is.close();
                    fos.close();
                }

                // The unzip runs on every call, even when the zip was already copied before.
                bHaveVoice = CacheInfoMgr.upZipFile(strzippath, storypath);
            }catch(Exception e){
                e.printStackTrace();
                bHaveVoice = false;
            }
        }else{
            bHaveVoice = false;
        }//end if(bExistlocalvoice)

        return bHaveVoice;
    }

    //如果存在下载好的语音包文件
    private boolean storyHaveVoiceZip(String strKeytitle){

        //获取保存语音文件的本地路径
        String dbpath = CacheInfoMgr.Instance().getSystemDBPath(this, strKeytitle + ".zip");
        //解压缩生成的目录
        String storypath = dbpath + "/story";
        //保存zip文件路径
        String strzippath = CacheInfoMgr.getStoryVoiceZipPath(this, strKeytitle, dbpath);

        // The pack counts as downloaded only if the computed path is non-empty and a file exists
        // there.
        if((strzippath.length() > 0) && (new File(strzippath).exists()))
            return true;
        else
            return false;
    }

    /**
     * Builds the text URL from the server address and the keytitle and fetches it on a background
     * thread; the result arrives in the handler as MSG_LOADALLCNT_OK or MSG_LOADALLCNT_NOK.
     */
    private void load_Content(){
        String strKeytitle;
        String strTitle;

        if(map_storydata != null) {
            strTitle = map_storydata.getString("entitle", "");
            strKeytitle = map_storydata.getString("keytitle", "");
        }
        else
            return;

        // A blank keytitle or an empty title loads nothing and never starts the refresh spinner.
        if(strKeytitle.trim().length() <= 0)
            return;

        if(strTitle.length() <= 0)
            return;

        // The first character of keytitle chooses a subfolder; keytitle "fox" gives getIpAddress +
        // "story/f/all/fox.html", joined with no separator added after the address.
        String strFirstLabel = strKeytitle.substring(0, 1);
        tv_title.setText(strTitle);

        tv_info.setText("正在拼命加载中......");
        String requesturl = CacheInfoMgr.getIpAddress(this) + "story" + "/" + strFirstLabel + "/"
                                + "all" + "/"
                                +  strKeytitle + ".html";
        DownLoad_Link_String(requesturl, MSG_LOADALLCNT_OK, MSG_LOADALLCNT_NOK);

        // The spinner started here is stopped by the handler in both outcomes.
        if(swipe_layout != null)
            swipe_layout.setRefreshing(true);
    }

    /**
     * Splits the fetched text at each "<br>" into segments and stores each segment's ENTXT and
     * CHTXT values as one item.
     */
    private void showStoryContent(String strContent){
        String strTemp;
        String strKey;
        int nFstindex;

        if(marr_ItemList == null)
            return;

        if(strContent != null && strContent.length() > 0) {

            // The list is cleared only for non-empty content, so an empty response keeps the
            // previous items.
            marr_ItemList.clear();

            nFstindex = strContent.indexOf(DATA_FLIT_KEY);
            // For "A<br>B<br>C", segments A and B become items; C has no separator after it and is
            // not added.
            while ((nFstindex >= 0) && (strContent.length() > 0)) {
                strKey = strContent.substring(0, nFstindex);
                strContent = strContent.substring(nFstindex + DATA_FLIT_KEY.length());
                HashMap<String,String> item = new HashMap<>();
                // CacheInfoMgr.getValueByKey pulls each value out of the segment, and it is stored
                // under the same key name.
                strTemp = CacheInfoMgr.getValueByKey(strKey,"ENTXT");
                item.put("ENTXT",strTemp);
                strTemp = CacheInfoMgr.getValueByKey(strKey,"CHTXT");
                item.put("CHTXT",strTemp);

                marr_ItemList.add(item);

                nFstindex = strContent.indexOf(DATA_FLIT_KEY);
            }

            // The container is notified only when the layout view was found.
            if (ll_container != null) {
                llStoryContainer.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Cleared first so that handler messages still queued are ignored.
        mb_isActivityRun = false;
        releaseMediaPlayer();

        if(dnwordlistReiceiver != null){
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
                // The position can equal size() after the last segment finished; with 12 items, 12
                // is reset to 0 so play starts from the top.
                if((mi_curposition < 0) || (mi_curposition >= marr_ItemList.size()))
                    mi_curposition = 0;

                //play or stop
                if(mb_isplaying){
                    stopPlay();
                }else{
                    // The play button plays through to the end.
                    mb_canplaynext = true;
                    tryPlayStoryVoice();
                }

                break;
            case R.id.ibtn_download:
                tryDnLoadVoice();
                break;
            case R.id.btn_learnword:
                procLearnWord();
                break;
            case R.id.btn_searchword:
                procSearchWord();
                break;
        }
    }

    private void procSearchWord(){
        Intent it = new Intent(this, SearchWordActivity.class);
        startActivity(it);
    }

    private void procLearnWord(){
        // Playback stops before the word screen opens.
        stopPlay();

        Intent it = new Intent(this, StoryWordsActivity.class);
        it.putExtra("storyinfo",map_storydata);
        startActivity(it);
    }

    /**
     * A viptag other than "0" marks a VIP-only story. It downloads only if the stored VIP flag in
     * the config preferences is "1", otherwise a dialog offers to become VIP; other stories
     * download directly.
     */
    private void tryDnLoadVoice(){
        String strtag;

        if(map_storydata == null)
            return;

        strtag = map_storydata.getString("viptag","0");

        if(strtag != null && !strtag.trim().equals("0")){
            final String strCONFIGFILE = getResources().getString(R.string.config_file);
            final String strVIPTAG = getResources().getString(R.string.vip_tag);
            SharedPreferences sp = getSharedPreferences(strCONFIGFILE,Context.MODE_PRIVATE);
            strtag = sp.getString(strVIPTAG,"0");
            if(!(strtag.trim().equals("1"))) {

                CommomDialog dialog = new CommomDialog(this, R.style.dialog, "您好！需要VIP才可下载播放语音？", new CommomDialog.OnCloseListener() {
                    @Override
                    public void onClick(Dialog dialog, boolean confirm) {

                        // Only the confirm button goes on to doBuyVip.
                        if (confirm) {
                            dialog.dismiss();

                            doBuyVip();
                        }
                    }
                }).setNegativeButton("取消").setPositiveButton("我要成为VIP").setTitle("温馨提示");
                dialog.show();
            }
            else{
                procDnLoadVoice();
            }
        }
        else{
            procDnLoadVoice();
        }
    }

    private void doBuyVip(){
        Intent it = new Intent(this, VipUserActivity.class);
        startActivity(it);
    }

    private void procDnLoadVoice(){
        // Stops a second service start while a download is running.
        if(mb_voicelnding)
            return;
        ibtn_download.setImageResource(R.drawable.loading);
        Animation animation = AnimationUtils.loadAnimation(this,R.anim.view_roate);
        ibtn_download.startAnimation(animation);
        mb_voicelnding = true;

        //只启动服务并传递参数，结果通过广播通知
        Intent it = new Intent(this, DnStoryVoiceService.class);
        // The whole story Bundle goes to the service; the outcome comes back through the receiver
        // set up in onCreate.
        it.putExtra("storyinfo",map_storydata);
        startService(it);

        tv_info.setText("正在下载语音....");
    }

    /**
     * Plays the segment at mi_curposition if its clip file exists, marks it in the list, scrolls
     * it into view and shows a 1-based counter.
     */
    private void tryPlayStoryVoice(){
        String strVoicePath = "";
        int nAllCnt = 0;
        String strItemKey;

        if(marr_ItemList == null || marr_ItemList.size() <= 0)
            return;
        if(map_storydata == null)
            return;

        // Past the last segment, playback ends: the play icon comes back and the selection is
        // cleared.
        if(mi_curposition >= marr_ItemList.size()) {
            mb_isplaying = false;
            ibtn_play.setImageResource(R.drawable.playstory);
            llStoryContainer.setCurselPos(-1);
            return;
        }

        strItemKey = map_storydata.getString("keytitle", "");
        String dbpath = CacheInfoMgr.Instance().getSystemDBPath(this, strItemKey + ".zip");
        // When the clip file for this index is missing, nothing changes, neither the icons nor
        // mb_isplaying.
        strVoicePath = CacheInfoMgr.getStoryVoicePath(this,strItemKey,dbpath,mi_curposition);

        if((strVoicePath.length() > 0) && (new File(strVoicePath).exists())) {

            ibtn_play.setImageResource(R.drawable.storypause);
            llStoryContainer.setCurselPos(mi_curposition);

            // Posted so that it runs once layout has set the view positions; it scrolls just
            // enough to bring the item into view. With height 800, scrollY 1000 and item bottom
            // 2000, the bottom is past 1800, so it scrolls to 1200.
            sv_container.post(new Runnable() {
                public void run() {
                    int scrollviewheight = sv_container.getHeight();
                    // mi_curposition is read when the runnable runs, not when it is posted.
                    int viewbottom1 = llStoryContainer.getItem(mi_curposition).holdView
                            .getBottom();
                    int viewtop1 = llStoryContainer.getItem(mi_curposition).holdView
                            .getTop();

                    int scrollpos = sv_container.getScrollY();
                    if(viewtop1 < scrollpos || viewbottom1 > scrollpos + scrollviewheight){

                        if(viewtop1 < scrollpos)
                            sv_container.smoothScrollTo(0,viewtop1);
                        else if(viewbottom1 > scrollpos + scrollviewheight)
                            sv_container.smoothScrollTo(0, viewbottom1 - scrollviewheight);

                    }

                    Log.i("zlq-position:","scrollHeight = " + scrollviewheight +
                            ";viewBottom = " + viewbottom1 +
                            ";viewTop = " + viewtop1 + ";scrollPos = " + scrollpos);

                }
            });

            // With 12 items and index 2 the counter shows "3 / 12".
            int ncurcount = mi_curposition + 1;
            nAllCnt = marr_ItemList.size();
            String strinfo = Integer.toString(ncurcount)
                    + " / " + Integer.toString(nAllCnt);
            tv_info.setText(strinfo);

            playStoryVoice(strVoicePath);
            // Set once the worker thread is started, so it marks playback as requested, not as
            // confirmed.
            mb_isplaying = true;
        }

    }

    /**
     * Playing a clip means the pack is present, so the download button is disabled.
     */
    private void playStoryVoice(String strPath){
        playVoiceSource(strPath);
        //语音已下载过，不能再进行下载操作

        ibtn_download.setImageResource(R.drawable.dui);
        ibtn_download.setEnabled(false);
    }

    //please call this function in UI Thread
    private void playNextVoice(){
        // Advances first; after the last segment tryPlayStoryVoice sees the index past the end and
        // resets the UI.
        mi_curposition += 1;
        if(mb_canplaynext)
            tryPlayStoryVoice();
        else
            stopPlay();
    }

    /**
     * Runs reset, prepare and start on a new thread, because prepare blocks while the file is
     * opened.
     */
    private void playVoiceSource(final String strSource){
        if(strSource == null || strSource.length() <= 0)
            return;
        // The token is captured before the thread starts. If two taps give tokens 3 and 4, the
        // thread holding 3 sees 4 and does nothing.
        final int ntoken = ++mi_playtoken;

        new Thread(){
            @Override
            public void run() {
                try {
                    synchronized (mPlayerLock) {
                        // After releaseMediaPlayer mplayer is null, and the thread skips it.
                        if(mplayer != null && ntoken == mi_playtoken) {
                            // reset returns the player to idle so it accepts a new data source.
                            mplayer.reset();
                            mplayer.setDataSource(strSource);
                            mplayer.prepare();
                            mplayer.start();
                        }
                    }
                }catch (Exception e){
                    // A clip that fails to load is only logged.
                    e.printStackTrace();
                }
            }
        }.start();
    }

    private void stopPlay(){
        try {
            // Bumped before taking the lock, so a worker thread waiting for it finds its token
            // outdated and does not start.
            mi_playtoken++;
            synchronized (mPlayerLock) {
                if (mplayer != null)
                    mplayer.stop();
            }

            mb_isplaying = false;
            //playbtn icon
            ibtn_play.setImageResource(R.drawable.playstory);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void initMediaPlayer(){
        mplayer = new MediaPlayer();
        // MediaPlayer delivers this callback on the looper of the thread that created the player,
        // here the main thread, which playNextVoice requires.
        mplayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
            @Override
            public void onCompletion(MediaPlayer mp) {
                playNextVoice();
            }
        });

        wordplayer = new MediaPlayer();
    }

    /**
     * Releases mplayer under the lock so that no worker thread is using it; setting it to null
     * makes later worker threads skip it.
     */
    private void releaseMediaPlayer(){

        synchronized (mPlayerLock) {
            if(mplayer != null){
                try {
                    mplayer.stop();
                }catch (IllegalStateException e){
                    e.printStackTrace();
                }
                mplayer.release();
                mplayer = null;
            }
        }

        // wordplayer is released without the lock; the container holds the same instance.
        if(wordplayer != null){
            try {
                wordplayer.stop();
            }catch (IllegalStateException e){
                e.printStackTrace();
            }
            wordplayer.release();
            wordplayer = null;
        }
    }

    /**
     * Builds a new OkHttp client with 15-second connect and read timeouts and runs a blocking GET
     * on its own thread. A successful response sends msg with the trimmed body; a non-success
     * status or an IOException sends msganswer.
     */
    private void DownLoad_Link_String(final String download_str,final int msg,final int msganswer) {
        new Thread() {
            @Override
            public void run() {

                OkHttpClient.Builder ohttpbuilder = new OkHttpClient.Builder();
                ohttpbuilder.connectTimeout(15, TimeUnit.SECONDS);
                ohttpbuilder.readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient ohttp = ohttpbuilder.build();

                Request request = new Request.Builder()
                        .get()
                        .url(download_str)
                        .build();

                Call call = ohttp.newCall(request);

                try {
                    Response response = call.execute();

                    if (response.isSuccessful()) {
                        // string() reads the whole body into memory on the worker thread.
                        String strContent = response.body().string().trim();

                        if (mh_ProcessHandler != null) {
                            Message ms = mh_ProcessHandler.obtainMessage();
                            ms.what = msg;
                            ms.obj = strContent;
                            mh_ProcessHandler.sendMessage(ms);
                        }
                    } else {
                        response.close();
                        mh_ProcessHandler.sendEmptyMessage(msganswer);
                    }

                } catch (IOException e) {
                    e.printStackTrace();

                    mh_ProcessHandler.sendEmptyMessage(msganswer);
                }
            }
        }.start();
    }

    /**
     * Static and holding only a weak reference, so pending messages do not keep a destroyed
     * activity reachable.
     */
    private static class StorySCntActHandler extends Handler {
        private final WeakReference<StorySCntActivity> mActivity;

        public StorySCntActHandler(StorySCntActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            StorySCntActivity activity = mActivity.get();

            if(activity != null){
                // Results arriving after onDestroy are dropped.
                if(activity.mb_isActivityRun) {
                    switch (msg.what) {

                        case MSG_LOADALLCNT_OK:   //读取阅读文本内容
                        {
                            String strCnt = (String) msg.obj;
                            activity.showStoryContent(strCnt);
                            activity.tv_info.setText("加载阅读内容完成");
                            if (activity.swipe_layout != null)
                                activity.swipe_layout.setRefreshing(false);

                            // The voice check runs only after the text loaded, so the status line
                            // then shows the voice state.
                            activity.refreshUI();
                        }
                        break;

                        case MSG_LOADALLCNT_NOK:
                        {
                            // On failure the earlier items stay on screen; pulling down retries.
                            activity.tv_info.setText("获取阅读内容失败,下拉刷新！");
                            if (activity.swipe_layout != null)
                                activity.swipe_layout.setRefreshing(false);
                        }
                        break;
                    }
                }

            }
        }
    }


}
