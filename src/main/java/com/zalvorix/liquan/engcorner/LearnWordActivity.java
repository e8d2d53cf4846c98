/*
 * Shows one word's details. onCreate reads the word and its description from the launching Intent
 * and builds the views, adding a WebView when one can be created. It then either loads a search
 * page in that WebView or fetches the entry text over HTTP on a background thread. Fetched text
 * comes back to the main thread as a message through LnWordActHandler and is rendered by
 * showWordInfo, which switches to the web search when the text is empty. Voice buttons play a
 * local mp3 when one exists and a URL otherwise, on worker threads that share one MediaPlayer
 * guarded by a user count.
 */
package com.zalvorix.liquan.engcorner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class LearnWordActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Two distinct what codes. DownLoad_Link_String receives them as parameters and
     * LnWordActHandler switches on them.
     */
    private final static int MSG_LOADWORDS_OK  = 12386;
    private final static int MSG_LOADWORDS_NOK = 12387;

    private static final String TITLE = "TITLE";
    private static final String LINK = "LINK";

    private ImageButton ibtn_back;
    private ImageButton ibtn_playvoice;
    private ImageButton ibtn_playexvoice;

    /**
     * Set true in onCreate and cleared at the start of onDestroy. LnWordActHandler drops any
     * message that arrives after that, so a late download never writes to views of a finished
     * activity.
     */
    private boolean mb_isActivityRun;

    private Button btn_write;
    private Button btn_known;
    private Button btn_more;
    private Button btn_senderror;
    private TextView tv_result;
    private LinearLayout lay_result;
    private ProgressBar pb_loadprogress;

    private ImageView iv_wordpic;
    private TextView tv_worddesc;
    private TextView tv_example;
    private TextView tv_voice;
    private TextView tv_others;

    private FrameLayout webViewContainer;
    private WebView wv_showInfo;

    /**
     * Created in onCreate before any download starts. Background threads post their results to it,
     * so it binds to the main thread's Looper.
     */
    private Handler mh_ProcessHandler;
    /**
     * This is the single player shared by every playVoiceSource thread. releaseMediaPlayer sets it
     * to null, and a thread that then sees null skips playback.
     */
    private MediaPlayer mplayer;
    /**
     * Counts the threads currently using mplayer. It is read and written only under the activity's
     * monitor, so the release decision cannot interleave with a thread starting or finishing.
     */
    private int mi_playerUsers;

    /**
     * Holds the plain example sentence for speech, while tv_example shows the HTML form. It stays
     * null until showWordInfo succeeds.
     */
    private String mstr_engexample;

    /**
     * Both values come from Intent extras and are forwarded unchanged to PinWordActivity and
     * FeedWrongActivity.
     */
    private String mstr_curwordname;
    private String mstr_curworddesc;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_word);

        // Set before any download can post a message, so the handler's run check passes for
        // replies.
        mb_isActivityRun = true;

        // The player exists before any click can reach playVoiceSource.
        initMediaPlayer();
        mh_ProcessHandler = new LnWordActHandler(this);

        Intent it = getIntent();
        if (it != null) {
            mstr_curwordname = it.getStringExtra("wordname");
            mstr_curworddesc = it.getStringExtra("worddesc");
        } else {
            // An empty name makes load_Content and load_MoreNet do nothing, so no lookup starts.
            mstr_curwordname = "";
            mstr_curworddesc = "";
        }

        // initUI must run before load_Content because it creates wv_showInfo, and whether that is
        // null picks the lookup path.
        initUI();

        // The stored setting decides whether the first lookup goes straight to the web page.
        boolean bCanSearchNet = CacheInfoMgr.canSearchWordfromNet(this);
        load_Content(bCanSearchNet);
    }

    private void initUI()
    {
        ibtn_back = (ImageButton) findViewById(R.id.ibtn_back);
        ibtn_playvoice = (ImageButton)findViewById(R.id.ibtn_playvoice);
        btn_write = (Button)findViewById(R.id.btn_write);
        btn_more = (Button)findViewById(R.id.btn_more);
        btn_known = (Button)findViewById(R.id.btn_adddiybook);
        webViewContainer = (FrameLayout)findViewById(R.id.lay_container);
        lay_result = (LinearLayout)findViewById(R.id.lay_result);
        pb_loadprogress = (ProgressBar) findViewById(R.id.pb_progress);
        tv_result = (TextView) findViewById(R.id.tv_result);

        iv_wordpic = (ImageView)findViewById(R.id.iv_wordpic);
        ibtn_playexvoice = (ImageButton) findViewById(R.id.ibtn_playexvoice);
        tv_example = (TextView) findViewById(R.id.tv_example);
        tv_others = (TextView) findViewById(R.id.tv_others);
        tv_voice = (TextView) findViewById(R.id.tv_voice);
        tv_worddesc = (TextView) findViewById(R.id.tv_worddesc);

        btn_senderror = (Button)findViewById(R.id.btn_senderror);

        ibtn_back.setOnClickListener(this);
        ibtn_playvoice.setOnClickListener(this);
        btn_write.setOnClickListener(this);
        btn_known.setOnClickListener(this);
        btn_more.setOnClickListener(this);
        ibtn_playexvoice.setOnClickListener(this);
        btn_senderror.setOnClickListener(this);

        createHTMLView();
    }

    /**
     * Escapes only spaces and apostrophes, so "don't know" becomes "don%27t%20know" and other
     * characters pass as they are. With net search allowed and a WebView present, it hides the
     * native result views and loads word_info_link with ?word=...&dictype=1. Otherwise it
     * downloads get_word_info with ?wordname=..., and the reply reaches showWordInfo through the
     * handler.
     */
    private void load_Content(boolean bCanSearchNet) {
        if (mstr_curwordname.length() > 0) {
            String word_name = mstr_curwordname.replace(" ", "%20").replace("'", "%27");
            if (bCanSearchNet && wv_showInfo != null) {
                lay_result.setVisibility(View.INVISIBLE);

                ibtn_playvoice.setVisibility(View.INVISIBLE);
                tv_result.setVisibility(View.INVISIBLE);

                wv_showInfo.setVisibility(View.VISIBLE);
                String wordlink = getResources().getString(R.string.word_info_link);
                String searchlink = wordlink + "?word=" + word_name + "&dictype=1";
                wv_showInfo.loadUrl(searchlink);
            } else {
                if (wv_showInfo != null)
                    wv_showInfo.setVisibility(View.INVISIBLE);
                String wordinfolink = getResources().getString(R.string.get_word_info);
                tv_result.setText("查找中......");
                DownLoad_Link_String(wordinfolink + "?wordname=" + word_name, MSG_LOADWORDS_OK, MSG_LOADWORDS_NOK);
            }
        }
    }

    /**
     * Runs the same web search as load_Content's first branch whatever the stored setting says. It
     * also hides btn_more, so the search cannot be started twice. Without a WebView it does
     * nothing.
     */
    private void load_MoreNet() {
        if (mstr_curwordname.length() > 0) {
            String word_name = mstr_curwordname.replace(" ", "%20").replace("'", "%27");
            if (wv_showInfo != null) {
                lay_result.setVisibility(View.INVISIBLE);

                ibtn_playvoice.setVisibility(View.INVISIBLE);
                tv_result.setVisibility(View.INVISIBLE);

                btn_more.setVisibility(View.INVISIBLE);

                wv_showInfo.setVisibility(View.VISIBLE);
                String wordlink = getResources().getString(R.string.word_info_link);
                String searchlink = wordlink + "?word=" + word_name + "&dictype=1";
                wv_showInfo.loadUrl(searchlink);
            }
        }
    }

    /**
     * An empty or null response is treated as "not found" and hands over to load_Content(true),
     * the web search, when the WebView exists; otherwise the lookup is reported as failed.
     */
    private void showWordInfo(String strResult)
    {
        if (strResult != null && strResult.length() > 0) {
            // Each field is pulled from the raw response text by key through
            // CacheInfoMgr.getValueByKey.
            String word_name = CacheInfoMgr.getValueByKey(strResult, "wordname");
            String word_desc = CacheInfoMgr.getValueByKey(strResult, "worddesc");
            String word_engvoice = CacheInfoMgr.getValueByKey(strResult, "engvoice");
            String word_amvoice = CacheInfoMgr.getValueByKey(strResult, "amvoice");

            tv_result.setText(word_name);
            tv_voice.setText(word_engvoice + "   " + word_amvoice);
            tv_worddesc.setText("释义：" + word_desc);

            String havepic = CacheInfoMgr.getValueByKey(strResult, "havepic");
            // The picture is requested only when havepic is exactly "1"; any other value hides the
            // ImageView.
            if (havepic.equals("1")) {
                iv_wordpic.setVisibility(View.VISIBLE);
                loadWordPicture(word_name);
            } else {
                iv_wordpic.setVisibility(View.GONE);
            }

            String eng_example = CacheInfoMgr.getValueByKey(strResult, "engexample");
            // tv_example gets the English example, then "<br>", then the Chinese one, rendered as
            // HTML. mstr_engexample keeps the form returned by getRealEngExample for the example
            // voice.
            mstr_engexample = CacheInfoMgr.getRealEngExample(eng_example);

            String ch_example = "<br>" + CacheInfoMgr.getValueByKey(strResult, "chexample");
            tv_example.setText(Html.fromHtml(eng_example + ch_example));

            String others = CacheInfoMgr.getValueByKey(strResult, "others");
            others = CacheInfoMgr.convertWordOthers(others);
            tv_others.setText(others);

            // The example text and its play button are hidden together, so ibtn_playexvoice can
            // only be clicked when there is an example to speak.
            if (mstr_engexample != null && mstr_engexample.length() > 0) {
                tv_example.setVisibility(View.VISIBLE);
                ibtn_playexvoice.setVisibility(View.VISIBLE);
            } else {
                tv_example.setVisibility(View.GONE);
                ibtn_playexvoice.setVisibility(View.GONE);
            }

            lay_result.setVisibility(View.VISIBLE);

            ibtn_playvoice.setVisibility(View.VISIBLE);
            tv_result.setVisibility(View.VISIBLE);
        } else if (wv_showInfo != null) {
            tv_result.setText("正在全网查找...");
            // Because wv_showInfo is non-null here, load_Content(true) takes its WebView branch
            // and does not download again, so this cannot loop back into showWordInfo.
            load_Content(true);
        } else {
            tv_result.setText("Sorry! 查找失败.");
        }
    }

    /**
     * Glide loads the picture URL from CacheInfoMgr as a bitmap. The picloading drawable serves
     * both as the placeholder and as the image shown on error.
     */
    private void loadWordPicture(String strName)
    {
        String strpicurl = CacheInfoMgr.getWordPictureURL(this, strName);

        Glide.with(this)
                .load(strpicurl)
                .asBitmap()
                .fitCenter()
                .placeholder(R.drawable.picloading)
                .error(R.drawable.picloading)
                .into(iv_wordpic);
    }

    @Override
    protected void onDestroy() {
        // Cleared first so that handler messages already queued are ignored. The WebView is then
        // detached from its container before destroy is called.
        mb_isActivityRun = false;
        releaseMediaPlayer();
        if (wv_showInfo != null) {
            webViewContainer.removeView(wv_showInfo);
            wv_showInfo.destroy();
            wv_showInfo = null;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // The caller can tell the two exits apart: RESULT_CANCELED for back and RESULT_FIRST_USER
        // for btn_adddiybook.
        switch (v.getId()) {
            case R.id.ibtn_back:
                setResult(Activity.RESULT_CANCELED);
                finish();
                break;
            case R.id.btn_more:
                load_MoreNet();
                break;
            case R.id.btn_adddiybook:
                setResult(Activity.RESULT_FIRST_USER);
                finish();
                break;
            case R.id.ibtn_playvoice:
                int voiceType = CacheInfoMgr.getVoiceType(this);
                playVoice(mstr_curwordname, voiceType);
                break;
            case R.id.ibtn_playexvoice:
                tryPlayExampleVoice(mstr_curwordname, mstr_engexample);
                break;
            case R.id.btn_senderror:
                FeedBackWrongInfo();
                break;
            case R.id.btn_write:
                Intent it = new Intent(LearnWordActivity.this, PinWordActivity.class);
                it.putExtra("wordname", mstr_curwordname);
                it.putExtra("worddesc", mstr_curworddesc);
                startActivity(it);
                break;
            default:
                break;
        }
    }

    private void FeedBackWrongInfo(){
        Intent it = new Intent(LearnWordActivity.this, FeedWrongActivity.class);
        it.putExtra("wordname", mstr_curwordname);
        it.putExtra("worddesc", mstr_curworddesc);
        startActivity(it);
    }

    /**
     * A local example mp3 is looked up by the word name. If none exists, the example text is
     * streamed from a URL and DnWordExVoiceService is started with the word name.
     */
    private void tryPlayExampleVoice(String strwordname, String strtempex){
        if (!tryPlayLocalExampleVoice(strwordname)) {
            playExampleNetVoice(strtempex);
            procDnExampleVoice(strwordname);
        }
    }

    private void procDnExampleVoice(String wordname){
        try {
            Intent itdn = new Intent(this, DnWordExVoiceService.class);
            itdn.putExtra("wordname", wordname);

            startService(itdn);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    private boolean tryPlayLocalExampleVoice(String strWord)
    {
        if (strWord != null && strWord.trim().length() > 0) {
            // Replaces the typographic right quote with an ASCII apostrophe before the file path
            // is built, so "don’t" is looked up as "don't".
            strWord = strWord.replace("’", "\'");
            // getSystemDBPath supplies a candidate path made from the word plus ".mp3", which
            // CacheInfoMgr uses in building the example voice path.
            String strvoicepath = CacheInfoMgr.getWordExampleVoicePath(this, strWord, CacheInfoMgr.Instance().getSystemDBPath(this, strWord + ".mp3"));
            File fcheckv = new File(strvoicepath);
            if (fcheckv.exists()) {
                playVoiceSource(strvoicepath);
                return true;
            }
        }
        return false;
    }

    private void playExampleNetVoice(String strEx){
        String strvoiceurl = CacheInfoMgr.getWordVoiceBaiduURL(this, strEx, 0);
        playVoiceSource(strvoiceurl);
    }
    @Override
    public void onBackPressed(){
        // Back first steps through the WebView's own history and only leaves the activity when
        // there is none.
        if (wv_showInfo != null && wv_showInfo.canGoBack()) {
            wv_showInfo.goBack();
        } else {
            setResult(Activity.RESULT_CANCELED);
            super.onBackPressed();
        }
    }

    /**
     * Runs a blocking OkHttp GET on a new thread with 15-second connect and read timeouts. On an
     * HTTP success it posts the trimmed body as msg.obj with code what. On an HTTP error status or
     * an IOException it posts failcode.
     */
    private void DownLoad_Link_String(final String strUrl, final int what, final int failcode){
        new Thread(){
            public void run() {
                OkHttpClient.Builder builder = new OkHttpClient.Builder();

                builder.connectTimeout(15, TimeUnit.SECONDS);
                builder.readTimeout(15, TimeUnit.SECONDS);
                Request.Builder rbuilder = new Request.Builder();
                Request request = rbuilder.get().url(strUrl).build();
                Call httpjob = builder.build().newCall(request);
                try {
                    Response resp = httpjob.execute();
                    if (resp.isSuccessful()) {
                        // string() reads the whole body and closes it, so this branch needs no
                        // explicit close.
                        String strres = resp.body().string().trim();
                        if (mh_ProcessHandler != null) {
                            Message msg = mh_ProcessHandler.obtainMessage();
                            msg.what = what;
                            msg.obj = strres;
                            mh_ProcessHandler.sendMessage(msg);
                        }
                    } else {
                        // Closing the unsuccessful response releases its connection, since its
                        // body is never read.
                        resp.close();
                        mh_ProcessHandler.sendEmptyMessage(failcode);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    mh_ProcessHandler.sendEmptyMessage(failcode);
                }
            }
        }.start();
    }

    /**
     * Prefers the local mp3 for the chosen voiceType and falls back to the URL from
     * getWordVoiceURL. A blank word does nothing.
     */
    private void playVoice(String strWord, int voiceType)
    {
        if (strWord != null && strWord.trim().length() > 0) {
            strWord = strWord.replace("’", "\'");
            String strvoicepath = CacheInfoMgr.getWordVoicePath(this, strWord, voiceType, CacheInfoMgr.Instance().getSystemDBPath(this, strWord + ".mp3"));

            File fcheckv = new File(strvoicepath);
            if (fcheckv.exists()) {
                playVoiceSource(strvoicepath);
            } else {
                String strvoiceurl = CacheInfoMgr.getWordVoiceURL(this, strWord, voiceType);
                playVoiceSource(strvoiceurl);
            }
        }
    }

    /**
     * Each call runs on its own thread because reset, setDataSource and prepare block. All calls
     * share one player, so a newer call resets whatever is playing.
     */
    private void playVoiceSource(final String strSource) {
        if (strSource != null && strSource.length() > 0) {
            new Thread() {
                public void run() {
                    final MediaPlayer player;
                    // The player is taken and the count raised under the lock. releaseMediaPlayer
                    // therefore either sees a user and leaves the release to this thread, or nulls
                    // the player first so this thread returns without touching it.
                    synchronized (LearnWordActivity.this) {
                        player = mplayer;
                        if (player == null) return;
                        mi_playerUsers++;
                    }
                    try {
                        player.reset();
                        player.setDataSource(strSource);
                        player.prepare();
                        player.start();
                    }catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        synchronized (LearnWordActivity.this) {
                            // For example, a thread starts and the count becomes 1. onDestroy then
                            // sets mplayer to null without releasing it. The thread finishes, the
                            // count drops to 0 with mplayer null, and that thread releases the
                            // player.
                            if (--mi_playerUsers == 0 && mplayer == null) {
                                player.release();
                            }
                        }
                    }
                }
            }.start();
        }
    }

    private void initMediaPlayer()
    {
        mplayer = new MediaPlayer();
    }

    private void releaseMediaPlayer()
    {
        synchronized (this) {
            if (mplayer != null) {
                // The player is released here only when no thread is using it. It is nulled either
                // way, which hands the release to the last running thread.
                if (mi_playerUsers == 0) {
                    mplayer.stop();
                    mplayer.release();
                }
                mplayer = null;
            }
        }
    }

    /**
     * Builds the WebView only when CanWebViewHook returns true. Any failure leaves wv_showInfo
     * null and hides its container, and the other methods test that null to choose the native
     * path.
     */
    private void createHTMLView()
    {
        if (CanWebViewHook()) {
            try {
                wv_showInfo = new WebView(this);
                webViewContainer.addView(wv_showInfo);

                // After addView the container has given the WebView default layout params, which
                // are then widened to fill it.
                android.view.ViewGroup.LayoutParams param = wv_showInfo.getLayoutParams();
                param.height = ViewGroup.LayoutParams.MATCH_PARENT;
                param.width = ViewGroup.LayoutParams.MATCH_PARENT;
                wv_showInfo.setLayoutParams(param);

                initWebViewSettings();
            } catch (Exception e) {
                e.printStackTrace();
                wv_showInfo = null;
                webViewContainer.setVisibility(View.GONE);
            }
        } else {
            wv_showInfo = null;
            webViewContainer.setVisibility(View.GONE);
        }
    }

    /**
     * hookWebView catches every Throwable itself, so this returns true. Failures during WebView
     * construction are caught by the try in createHTMLView instead.
     */
    private boolean CanWebViewHook()
    {
        try {
            hookWebView();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // Creates the WebView provider instance through reflection so that WebView can be used on API 22 and above
    public static void hookWebView() {
        int sdk = Build.VERSION.SDK_INT;
        try {
            Class<?> factoryClass = Class.forName("android.webkit.WebViewFactory");
            Field field = factoryClass.getDeclaredField("sProviderInstance");
            field.setAccessible(true);
            // A static field read with a null receiver. A non-null value means the provider
            // already exists, so nothing is changed.
            Object sProviderInstance = field.get(null);
            if (sProviderInstance != null) {
                Log.d("hookWebView", "sProviderInstance isn't null");
                return;
            }
            Method getProviderClassMethod;
            // The factory method's name depends on the version: getProviderClass above 22 and
            // getFactoryClass at 22. Below 22 the method returns without any change.
            if (sdk > 22) {
                getProviderClassMethod = factoryClass.getDeclaredMethod("getProviderClass");
            } else if (sdk == 22) {
                getProviderClassMethod = factoryClass.getDeclaredMethod("getFactoryClass");
            } else {
                Log.i("hookWebView", "Don't need to Hook WebView");
                return;
            }
            getProviderClassMethod.setAccessible(true);
            // A static method is invoked, so the receiver argument is ignored.
            Class<?> factoryProviderClass = (Class<?>) getProviderClassMethod.invoke(factoryClass);
            Class<?> delegateClass = Class.forName("android.webkit.WebViewDelegate");
            Constructor<?> providerConstructor = factoryProviderClass.getConstructor(delegateClass);
            if (providerConstructor != null) {
                providerConstructor.setAccessible(true);
                Constructor<?> delegateConstructor = delegateClass.getDeclaredConstructor();
                delegateConstructor.setAccessible(true);
                // Builds the provider from a newly constructed WebViewDelegate through the
                // provider's constructor that takes one.
                Object chromiumProvider = providerConstructor.newInstance(delegateConstructor.newInstance());
                Log.d("sProviderInstance:{}", chromiumProvider.toString());
                // For a static field, Field.set ignores its first argument, so this stores
                // chromiumProvider in sProviderInstance.
                field.set("sProviderInstance", chromiumProvider);
            }
            Log.d("hookWebView", "Hook done!");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebViewSettings() {
        WebSettings webSettings = wv_showInfo.getSettings();
        // A wide viewport together with overview mode makes the page start zoomed out to the
        // screen width. JavaScript is enabled for the loaded search page.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("UTF-8");

        wv_showInfo.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // The bar is hidden once progress reaches 100 and shown with the current value
                // before that.
                if (progress == 100) {
                    pb_loadprogress.setVisibility(View.INVISIBLE);
                } else {
                    pb_loadprogress.setVisibility(View.VISIBLE);
                    pb_loadprogress.setProgress(progress);
                }
                super.onProgressChanged(view, progress);
            }
        });

        wv_showInfo.setWebViewClient(new WebViewClient() {

            @SuppressLint("NewApi")
            public void onReceivedError(WebView view,
                                        WebResourceRequest request,
                                        WebResourceError error) {
                super.onReceivedError(view, request, error);

                // Replaces the failed page with a fixed inline error page.
                view.loadData("<html><body><h1>Page not found, no network connection or server not found! </h1></body></html>", "text/html", "UTF-8");
            }

            @Override
            public void onReceivedSslError(WebView view,
                                           SslErrorHandler handler, SslError error) {
                // Cancelling aborts the load of any page whose certificate reports an SSL error.
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView open followed links itself instead of handing
                // them to another app.
                return false;
            }

        });

    }

    /**
     * A static nested class with a weak reference, so queued messages do not keep a finished
     * activity reachable. It is created in onCreate, so handleMessage runs on the main thread and
     * may touch views.
     */
    private static class LnWordActHandler extends Handler {
        private final WeakReference<LearnWordActivity> mActivity;
        public LnWordActHandler(LearnWordActivity activity) {
            mActivity = new WeakReference<LearnWordActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            LearnWordActivity activity = mActivity.get();
            // Messages are skipped when the activity has been collected or onDestroy has already
            // run.
            if (activity != null && activity.mb_isActivityRun) {
                switch (msg.what) {
                    case MSG_LOADWORDS_OK:
                        String strInfo = (String)msg.obj;
                        activity.showWordInfo(strInfo);
                        break;
                    case MSG_LOADWORDS_NOK:
                        activity.tv_result.setText("Sorry! 查找失败.");
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
