/*
 * Lists picture-book stories in a grid and opens the chosen one in DrawCntActivity. onCreate fixes
 * the story type to "H", builds the grid around one shared list of maps, and starts a load;
 * pull-to-refresh runs the same load again. Each load downloads text on a background thread, which
 * posts a success or failure code to DrawListActHandler on the main thread. The handler parses the
 * text into the shared list through showStoryList and stops the refresh spinner. If the static
 * list page fails, the handler makes one more request to the server list query, and only if that
 * also fails does it show a toast.
 */
package com.zalvorix.liquan.engcorner;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.Toast;

import com.zalvorix.liquan.engcorner.UserInfoUtil.UserInfoUtil;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DrawListActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * These three arrays are parallel: index i in each describes the same book, and showStoryList
     * reads all three with the same index. They must keep the same length (23 entries each) and
     * the same order, or titles will be paired with the wrong key or the loop will run past the
     * end of a shorter array.
     */
    public static final String[] arrLocalDrawKeytitles = new String[]{
            "HC001", "HC002", "HC003", "HC004", "HC005", "HC006",
            "HC007", "HC008", "HC009", "HC010", "HC011", "HC012",
            "HC013", "HC014", "HC015", "HC016", "HC017", "HC018",
            "HC019", "HC020", "HC021", "HC022", "HC023"};

    public static final String[] arrLocalDrawEnTitles = new String[]{
            "Bear’s birthday", "The Singing Duck", "The Lion And The Mouse", "Frog Songs", "What Do You Hear", "Papa Please Get The Moon For Me",
            "The Little Mouse", "From Milk to Ice Cream", "I am a caterpillar", "The Trip", "Going Camping", "Best New Friends",
            "The Broken Clock", "Farmer Dan’s Ducks", "Plants That Eat Bugs", "Bunny and the Monster", "Goodnight Moon", "My Five Senses",
            "The Pool", "A Picnic In The Rain", "A Party For Panda", "What Am I", "Mom And Kayla"};

    public static final String[] arrLocalDrawChtitles = new String[]{
            "小熊的生日", "唱歌的鸭子", "狮子和老鼠", "青蛙的歌唱",
            "你听到了什么", "爸爸帮我摘月亮", "小老鼠", "从牛奶到冰淇淋",
            "我是毛毛虫", "旅行", "去露营", "最好的新朋友",
            "钟表坏了", "农场的鸭子", "吃虫子的植物", "小兔子和怪兽",
            "晚安月亮", "我的五个感官", "泳池", "雨中的野餐",
            "熊猫派对", "我是什么", "妈妈和凯拉"};

    /**
     * Separates records in the downloaded text. Each piece of text that ends with this marker
     * becomes one grid entry.
     */
    static final String DATA_FLIT_KEY = "<br>";

    private ImageButton ibtn_back;
    /**
     * The spinner is switched on in load_Content and switched off in every branch of the handler,
     * so each load ends with it cleared.
     */
    private VpSwipeRefreshLayout swipe_layout;

    /**
     * Set to "H" in onCreate and used in the list URL and in every cover-image path.
     */
    private String mstr_storytype;
    /**
     * Chooses which URL load_Content requests. onCreate sets it equal to mstr_storytype, so the
     * static-page branch is the one taken.
     */
    private String mstr_curseltype;

    /**
     * The adapter holds this same list instance. showStoryList fills it in place and then notifies
     * the adapter, so it must never be swapped for a new list.
     */
    private ArrayList<HashMap<String, String>> marr_DrawBookList;
    private GridView gv_drawlist;
    private DrawListAdapter gvdrawAdapter;

    /**
     * Cleared in onDestroy so that the handler ignores download results that arrive after the
     * activity has gone.
     */
    private boolean mb_isActivityRun;
    private Handler mh_ProcessHandler;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawlist);
        mb_isActivityRun = true;
        // Created before load_Content because the download thread posts its result to this
        // handler. It is built on the main thread, so its messages are handled there.
        mh_ProcessHandler = new DrawListActHandler(this);
        mstr_storytype = "H";
        mstr_curseltype = mstr_storytype;
        initUI();
        load_Content();
    }

    /**
     * Looks up the views and wires the back button, grid taps and pull-to-refresh. The adapter
     * receives marr_DrawBookList by reference.
     */
    private void initUI() {
        ibtn_back = (ImageButton) findViewById(R.id.ibtn_back);
        swipe_layout = (VpSwipeRefreshLayout) findViewById(R.id.vpswipe_layout);
        ibtn_back.setOnClickListener(this);
        gv_drawlist = (GridView) findViewById(R.id.gv_drawlist);
        marr_DrawBookList = new ArrayList<HashMap<String, String>>();
        gvdrawAdapter = new DrawListAdapter(this, marr_DrawBookList);
        gv_drawlist.setAdapter(gvdrawAdapter);
        gv_drawlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showStoryContent(position);
            }
        });
        swipe_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                load_Content();
            }
        });
    }

    /**
     * When the two type fields match, as they do after onCreate, the URL is the base address
     * followed by "story/story-H.html". Otherwise it is the base address, then the story_list_asp
     * string resource, then "?bookid=" and the selected type. Each URL gets its own OK/NOK pair,
     * so the handler knows which request answered. Turning the spinner on after the thread starts
     * is safe because the handler's messages run on the main thread only after this method
     * returns.
     */
    private void load_Content() {
        String strUrl;
        StringBuilder sbBuf = new StringBuilder();
        if (mstr_curseltype.equals(mstr_storytype)) {
            sbBuf.append(CacheInfoMgr.getIpAddress(this)).append("story/").append("story-").append(mstr_storytype).append(".html");
            strUrl = sbBuf.toString();
            DownLoad_Link_String(strUrl, MSG_LOADLST_OK, MSG_LOADLST_NOK);
        } else {
            strUrl = sbBuf.append(CacheInfoMgr.getIpAddress(this)).append(getResources().getString(R.string.story_list_asp))
                    .append("?bookid=").append(mstr_curseltype).toString();

            DownLoad_Link_String(strUrl, MSG_ACLOADLST_OK, MSG_ACLOADLST_NOK);
        }
        if (swipe_layout != null) {
            swipe_layout.setRefreshing(true);
        }
    }

    /**
     * Returns without touching the list when the data is null. Otherwise it clears the list, adds
     * the 23 built-in books first when the type is "H" (word tag "1", vip tag "0"), and then
     * appends one entry for each "<br>"-terminated record in the downloaded text.
     */
    private void showStoryList(String strDataFile) {
        if (marr_DrawBookList == null) {
            return;
        }

        if (strDataFile == null) {
            return;
        }

        marr_DrawBookList.clear();
        int idx;
        String strKeytitle;
        String strEntitle;
        String strChtitle;
        HashMap<String, String> mapStoryInfo;

        if (mstr_storytype.equals("H")) {
            try {
                for (idx = 0; idx < arrLocalDrawKeytitles.length; idx++) {
                    mapStoryInfo = new HashMap<String, String>();
                    strKeytitle = arrLocalDrawKeytitles[idx];
                    mapStoryInfo.put(DrawListAdapter.KEY_KEY_TITLE, strKeytitle);
                    mapStoryInfo.put(DrawListAdapter.KEY_EN_TITLE, arrLocalDrawEnTitles[idx]);
                    mapStoryInfo.put(DrawListAdapter.KEY_CH_TITLE, arrLocalDrawChtitles[idx]);
                    mapStoryInfo.put(DrawListAdapter.KEY_WORD_TAG, "1");
                    mapStoryInfo.put(DrawListAdapter.KEY_VIP_TAG, "0");
                    // Builds the cover URL as the base address followed by
                    // "story/H/HC001/HC001.jpg" for the first built-in book.
                    strChtitle = CacheInfoMgr.getIpAddress(this) + "story/" + mstr_storytype + "/" + strKeytitle + "/" + strKeytitle + ".jpg";
                    mapStoryInfo.put(DrawListAdapter.KEY_BOOK_FACE, strChtitle);
                    marr_DrawBookList.add(mapStoryInfo);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        int endIdx;
        String strTmp;
        endIdx = strDataFile.indexOf(DATA_FLIT_KEY);
        // Text after the last "<br>" is never read: "a<br>b<br>c" yields records "a" and "b", and
        // "c" is dropped. Empty text, or text with no separator, adds no server entries. Each
        // field comes from CacheInfoMgr.getValueByKey, using the adapter's key names as the keys
        // in the record.
        while (endIdx >= 0 && strDataFile.length() > 0) {
            strTmp = strDataFile.substring(0, endIdx);
            strDataFile = strDataFile.substring(endIdx + DATA_FLIT_KEY.length());
            mapStoryInfo = new HashMap<String, String>();

            strKeytitle = CacheInfoMgr.getValueByKey(strTmp, DrawListAdapter.KEY_KEY_TITLE);
            mapStoryInfo.put(DrawListAdapter.KEY_KEY_TITLE, strKeytitle);
            mapStoryInfo.put(DrawListAdapter.KEY_EN_TITLE, CacheInfoMgr.getValueByKey(strTmp, DrawListAdapter.KEY_EN_TITLE));
            mapStoryInfo.put(DrawListAdapter.KEY_CH_TITLE, CacheInfoMgr.getValueByKey(strTmp, DrawListAdapter.KEY_CH_TITLE));
            mapStoryInfo.put(DrawListAdapter.KEY_WORD_TAG, CacheInfoMgr.getValueByKey(strTmp, DrawListAdapter.KEY_WORD_TAG));
            mapStoryInfo.put(DrawListAdapter.KEY_VIP_TAG, CacheInfoMgr.getValueByKey(strTmp, DrawListAdapter.KEY_VIP_TAG));
            strChtitle = CacheInfoMgr.getIpAddress(this) + "story/" + mstr_storytype + "/" + strKeytitle + "/" + strKeytitle + ".jpg";
            mapStoryInfo.put(DrawListAdapter.KEY_BOOK_FACE, strChtitle);
            marr_DrawBookList.add(mapStoryInfo);
            endIdx = strDataFile.indexOf(DATA_FLIT_KEY);
        }

        // The adapter reads the same list, so a notification is enough to redraw the grid.
        if (gv_drawlist != null) {
            gvdrawAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Ignores positions outside the list. Five fields go in a Bundle under the "storyinfo" extra;
     * the cover URL is not passed. UserInfoUtil.saveReadTalkDateDay is called after the reader
     * activity has been started.
     */
    private void showStoryContent(int nPosition) {
        if (marr_DrawBookList == null || nPosition < 0 || nPosition >= marr_DrawBookList.size() || mstr_storytype == null) {
            return;
        }

        HashMap<String, String> mapStoryInfo = marr_DrawBookList.get(nPosition);
        Bundle bundle = new Bundle();
        bundle.putString("keytitle", mapStoryInfo.get(DrawListAdapter.KEY_KEY_TITLE));
        bundle.putString("entitle", mapStoryInfo.get(DrawListAdapter.KEY_EN_TITLE));
        bundle.putString("chtitle", mapStoryInfo.get(DrawListAdapter.KEY_CH_TITLE));
        bundle.putString("wordtag", mapStoryInfo.get(DrawListAdapter.KEY_WORD_TAG));
        bundle.putString("viptag", mapStoryInfo.get(DrawListAdapter.KEY_VIP_TAG));

        Intent intent = new Intent(this, DrawCntActivity.class);
        intent.putExtra("storyinfo", bundle);
        startActivity(intent);

        UserInfoUtil.saveReadTalkDateDay(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibtn_back:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Clearing the flag before super.onDestroy means any message handled from now on is
        // dropped.
        mb_isActivityRun = false;
        super.onDestroy();
    }

    /**
     * Each call starts a new thread and builds a new OkHttpClient with 15-second connect and read
     * timeouts, then runs a blocking GET. An HTTP 2xx response sends the trimmed body as msg.obj
     * with the success code. A non-2xx response is closed and sends the fail code, and an
     * IOException also sends the fail code.
     */
    private void DownLoad_Link_String(final String strUrl, final int onSuccessCode, final int onFailCode) {
        new Thread() {
            @Override
            public void run() {
                OkHttpClient.Builder okHttpBuilder = new OkHttpClient.Builder();
                okHttpBuilder.connectTimeout(15, TimeUnit.SECONDS);
                okHttpBuilder.readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient client = okHttpBuilder.build();

                Request.Builder reqBuilder = new Request.Builder().get().url(strUrl);
                Request request = reqBuilder.build();
                Call call = client.newCall(request);
                try {
                    Response response = call.execute();
                    if (response.isSuccessful()) {
                        String strData = response.body().string();
                        strData = strData.trim();
                        if (mh_ProcessHandler != null) {
                            Message msg = mh_ProcessHandler.obtainMessage();
                            msg.what = onSuccessCode;
                            msg.obj = strData;
                            mh_ProcessHandler.sendMessage(msg);
                        }
                    } else {
                        response.close();
                        mh_ProcessHandler.sendEmptyMessage(onFailCode);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    mh_ProcessHandler.sendEmptyMessage(onFailCode);
                }
            }
        }.start();
    }

    /**
     * Holds the activity through a WeakReference so that queued messages do not keep a destroyed
     * activity alive. Messages are ignored when the activity has been collected or its run flag is
     * false.
     */
    private static class DrawListActHandler extends Handler {
        private final WeakReference<DrawListActivity> mActivity;

        public DrawListActHandler(DrawListActivity activity) {
            mActivity = new WeakReference<DrawListActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            DrawListActivity activity = mActivity.get();
            if (activity != null && activity.mb_isActivityRun) {
                switch (msg.what) {
                    case MSG_LOADLST_OK:
                        activity.showStoryList((String) msg.obj);
                        if (activity.swipe_layout != null) {
                            activity.swipe_layout.setRefreshing(false);
                        }
                        break;
                    // The spinner is cleared here even though the follow-up request is still
                    // pending. Its NOK branch ends the chain with a toast, so one load makes at
                    // most two requests.
                    case MSG_LOADLST_NOK: {
                        // Static list page failed; fall back to the server list query
                        String strUrl = CacheInfoMgr.getIpAddress(activity) + activity.getResources().getString(R.string.story_list_asp) +
                                "?bookid=" + activity.mstr_storytype;
                        activity.DownLoad_Link_String(strUrl, MSG_ACLOADLST_OK, MSG_ACLOADLST_NOK);
                        if (activity.swipe_layout != null) {
                            activity.swipe_layout.setRefreshing(false);
                        }
                    }
                    break;
                    case MSG_ACLOADLST_OK:
                        activity.showStoryList((String) msg.obj);
                        if (activity.swipe_layout != null) {
                            activity.swipe_layout.setRefreshing(false);
                        }
                        break;
                    case MSG_ACLOADLST_NOK:
                        Toast.makeText(activity, "获取阅读内容列表失败！", Toast.LENGTH_SHORT).show();
                        if (activity.swipe_layout != null) {
                            activity.swipe_layout.setRefreshing(false);
                        }
                        break;
                }
            }
        }
    }

    /**
     * LOADLST is the pair for the static page and ACLOADLST is the pair for the server query. The
     * values only need to be distinct from each other.
     */
    private static final int MSG_LOADLST_OK = 16690;
    private static final int MSG_LOADLST_NOK = 16691;
    private static final int MSG_ACLOADLST_OK = 16662;
    private static final int MSG_ACLOADLST_NOK = 16663;
}
