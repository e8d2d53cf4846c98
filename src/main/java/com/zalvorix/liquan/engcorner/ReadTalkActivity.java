/*
 * Shows a list of reading or lesson titles, downloads that list on a background thread, and opens
 * a detail screen for the tapped title. onCreate reads the base type from the launching intent.
 * load_Content then picks a URL, and DownLoad_Link_String fetches it with OkHttp and hands the
 * body or a failure code to ReadTalkActHandler on the main thread. The handler either parses the
 * body through showStoryList into marr_WordList, which ReadTalkAdapter shares, or falls back to
 * the list endpoint when the first page fails. A drawer filter, built in init_FilterList for types
 * "R" and "L", changes mstr_curseltype and fetches again.
 */
package com.zalvorix.liquan.engcorner;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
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

public class ReadTalkActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageButton ibtn_back;
    private TextView tv_seltip;
    private ImageButton ibtn_filter;
    private LinearLayout filter_layout;
    private VpSwipeRefreshLayout swipe_layout;
    private ListView lv_filterkey;
    private ListView lv_readtalklist;
    private ReadTalkAdapter lvwordAdapter;
    private ArrayList<HashMap<String , String>> marr_WordList;
    private ArrayList<HashMap<String , String>> marr_TypeList;
    /**
     * Separator between records in the downloaded text; showStoryList cuts the body at each
     * occurrence.
     */
    static final String DATA_FLIT_KEY = "<br>";
    /**
     * Base type taken from the intent extra "storytype"; it decides the filter list, the detail
     * screen, and whether built-in stories are prepended.
     */
    private String mstr_storytype;
    /**
     * Currently selected filter key; when it equals mstr_storytype the selection means "all", and
     * load_Content fetches the static page instead of the list endpoint.
     */
    private String mstr_curseltype;
    /**
     * Cleared in onDestroy so the handler ignores results that arrive after the screen is gone.
     */
    private boolean mb_isActivityRun;
    private Handler mh_ProcessHandler;
    /**
     * The ACLOADCNT pair reports a fetch from the story_list_asp endpoint, and the LOADCNT pair
     * reports a fetch of the static story-<type>.html page.
     */
    private static final int MSG_ACLOADCNT_OK = 0x4010;
    private static final int MSG_ACLOADCNT_NOK = 0x4011;
    private static final int MSG_LOADCNT_OK = 0x4012;
    private static final int MSG_LOADCNT_NOK = 0x4013;

    /**
     * Built-in stories listed before downloaded rows when the base type is "S". The three arrays
     * are read by the same index, so entries must stay aligned, and the title arrays must be at
     * least as long as arrLocalStoryKeytitles.
     */
    public static final String[] arrLocalStoryKeytitles ={"S002","S003","S004","S009","S010","S005","S007","S016","S001","S013_1","S013_2","S013_3","S014","S017","S019","S020_1","S020_2","S021_1","S021_2","S022_1","S022_2",};
    public static final String[] arrLocalStoryEnTitles={"The Mermaid Princess","The Naked King","The Elf of the Rose","The Happy Couple","The Cripple Hans","Nightingale","The Terrible King","Little Ida’s Flowers","The Hen and the Little Girl","The Anemone (1)","The Anemone (2)","The Anemone (3)","The Feather Pen and the Inkstand","The Young Thief and His Mother","The Swineherd Prince","The Feather（1）","The Feather（2）","The Old Street Lamp (1)","The Old Street Lamp (2)","The Worthwhile Job (1)","The Worthwhile Job (2)"};
    public static final String[] arrLocalStoryChtitles={"人鱼公主","皇帝的新装","玫瑰小精灵","快乐的夫妻","跛子汉斯","夜莺","可怕的国王","小艾达的花","母鸡和小女孩","银莲花（1）","银莲花（2）","银莲花（3）","羽毛笔和墨水瓶","小偷和他的母亲","养猪王子","羽毛（1）","羽毛（2）","老街灯（1）","老街灯（2）","有价值的工作（1）","有价值的工作（2）"};

    /**
     * Filter keys and display names pair by index. Index 0 is the "all" entry, which
     * init_FilterList maps back to the base type instead of using its key.
     */
    private static final String[] arrReadkeyTypes = {"R","RA","RB","RC"};
    private static final String[] arrReadnameTypes = {"全部","小学","中学","高中"};

    private static final String[] arrLessonkeyTypes = {"L","Le","LT"};
    private static final String[] arrLessonnameTypes = {"全部","小学英语300句","常用场景对话"};

    /**
     * Receives download results. It holds the activity through a WeakReference, so a finished
     * activity can be collected while a request is still running.
     */
    private static class ReadTalkActHandler extends Handler {

        private final WeakReference<ReadTalkActivity> mActivity;

        public ReadTalkActHandler(ReadTalkActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ReadTalkActivity activity = mActivity.get();
            // Drops the message if the activity was collected or onDestroy has already run.
            if (activity != null && activity.mb_isActivityRun == true) {
                switch (msg.what) {
                    case MSG_ACLOADCNT_OK:
                        activity.showStoryList((String) msg.obj);
                        if( activity.swipe_layout != null ) {
                            activity.swipe_layout.setRefreshing(false);
                        }
                        break;
                    case MSG_ACLOADCNT_NOK:
                        Toast.makeText(activity,"获取阅读内容列表失败！",Toast.LENGTH_SHORT).show();
                        if( activity.swipe_layout != null ) {
                            activity.swipe_layout.setRefreshing(false);
                        }
                        break;
                    case MSG_LOADCNT_OK:
                        activity.showStoryList((String) msg.obj);
                        if( activity.swipe_layout != null ) {
                            activity.swipe_layout.setRefreshing(false);
                        }
                        break;
                    case MSG_LOADCNT_NOK:
                        // The static page failed, so this retries once through the list endpoint
                        // for the base type. The retry reports with the ACLOADCNT codes, whose
                        // failure only shows a toast, so no further retry follows. The spinner is
                        // stopped here even while the retry is still in flight.
                        activity.DownLoad_Link_String(CacheInfoMgr.getIpAddress(activity) + activity.getResources().getString(R.string.story_list_asp) + "?bookid=" + activity.mstr_storytype,MSG_ACLOADCNT_OK,MSG_ACLOADCNT_NOK);
                        if( activity.swipe_layout != null ) {
                            activity.swipe_layout.setRefreshing(false);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_readtalk);
        Intent intent = getIntent();
        // This default applies only when there is no launching intent; with an intent, the extra
        // replaces it.
        mstr_storytype = "S";
        if (intent != null) {
            mstr_storytype = intent.getStringExtra("storytype");
        }
        // Starting with the selection equal to the base type makes the first load fetch the static
        // page.
        mstr_curseltype = mstr_storytype;
        mb_isActivityRun = true;
        // The handler is created here on the main thread, so its callbacks run there and may
        // update views. It must exist before load_Content starts a download.
        mh_ProcessHandler = new ReadTalkActHandler(this);
        initUI();
        load_Content();
    }

    private void initUI() {
        swipe_layout = (VpSwipeRefreshLayout) findViewById(R.id.vpswipe_layout);
        filter_layout = (LinearLayout) findViewById(R.id.filter_layout);
        ibtn_back = (ImageButton)findViewById(R.id.ibtn_back);
        tv_seltip = (TextView)findViewById(R.id.tv_seltip);
        ibtn_filter = (ImageButton) findViewById(R.id.ibtn_filter);

        ibtn_back.setOnClickListener(this);
        ibtn_filter.setOnClickListener(this);

        lv_readtalklist = (ListView)findViewById(R.id.lv_readtalk);
        marr_WordList = new ArrayList<HashMap<String , String>>();
        lvwordAdapter = new ReadTalkAdapter(this,marr_WordList);
        lv_readtalklist.setAdapter(lvwordAdapter);
        lv_readtalklist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                showStoryContent(i);
            }
        });

        swipe_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                load_Content();
            }
        });

        lv_filterkey = (ListView)findViewById(R.id.lv_filterkey);
        // Filter setup switches on mstr_storytype, so it needs a non-empty base type.
        if (mstr_storytype != null && mstr_storytype.length() > 0) {
            init_FilterList();
        }
    }

    private void init_FilterList() {
        String[] arrNameTypes=null;
        String[] arrKeyTypes=null;
        switch(mstr_storytype){
            case "R":
                arrNameTypes=arrReadnameTypes;
                arrKeyTypes=arrReadkeyTypes;
                break;
            case "L":
                arrNameTypes=arrLessonnameTypes;
                arrKeyTypes=arrLessonkeyTypes;
                break;
            case "S":
            default:
                arrNameTypes=null;
                arrKeyTypes=null;
                break;
        }

        // Only a known type whose name and key arrays match in length gets a filter list;
        // otherwise the filter button is hidden and the tip says there are no categories.
        if(arrNameTypes!=null&&arrKeyTypes!=null&&arrNameTypes.length==arrKeyTypes.length){
            marr_TypeList = new ArrayList<HashMap<String , String>>();
            for(int i=0;i<arrNameTypes.length;i++){
                HashMap<String,String> tmpFilterMap=new HashMap<>();
                tmpFilterMap.put("storyinfo",arrNameTypes[i]);
                tmpFilterMap.put("storytype",arrKeyTypes[i]);
                marr_TypeList.add(tmpFilterMap);
            }
            SimpleAdapter adapter = new SimpleAdapter(this, marr_TypeList,R.layout.searchitems, new String[]{"storyinfo"
                      },new int[] {R.id.tv_searchittem});
            lv_filterkey.setAdapter(adapter);
            lv_filterkey.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    if ( marr_TypeList != null ) {
                        // Row 0 ("all") returns to the base type and reloads through load_Content,
                        // which fetches the static page.
                        if (i == 0) {
                            mstr_curseltype = mstr_storytype;
                            load_Content();
                        } else if (i > 0 && i < marr_TypeList.size()) {
                            HashMap<String , String> tmpMap =  marr_TypeList.get(i);
                            if ( tmpMap != null ) {
                                String strStrTypeCode = tmpMap.get("storytype");
                                if (strStrTypeCode != null && strStrTypeCode.length() > 0) {
                                    mstr_curseltype = strStrTypeCode;
                                    // Other rows fetch the list endpoint directly with their key;
                                    // for example, row 2 of the "R" list gives bookid=RB.
                                    String strWordUrl = CacheInfoMgr.getIpAddress(ReadTalkActivity.this) + ReadTalkActivity.this.getResources().getString(R.string.story_list_asp) + "?bookid=" + strStrTypeCode;
                                    DownLoad_Link_String(strWordUrl, MSG_ACLOADCNT_OK, MSG_ACLOADCNT_NOK);
                                    if (swipe_layout != null) {
                                        swipe_layout.setRefreshing(true);
                                    }
                                }
                            }
                        }
                    }
                    // The drawer closes after every tap, including one that changes nothing.
                    DrawerLayout draw_layout = (DrawerLayout) findViewById(R.id.draw_layout);
                    draw_layout.closeDrawer(filter_layout);
                }
            });
        }else{
            ibtn_filter.setVisibility(View.INVISIBLE);
            tv_seltip.setText("暂无分类");
        }
    }

    private void showStoryContent(int nPos){
        if(marr_WordList!=null&&marr_WordList!=null) {
            if(nPos>=0&&nPos<marr_WordList.size()&&mstr_storytype!=null){
                HashMap<String, String> bookinfoItme = marr_WordList.get(nPos);
                Bundle tmpbundle=new Bundle();
                tmpbundle.putString("keytitle",bookinfoItme.get("keytitle"));
                tmpbundle.putString("entitle",bookinfoItme.get("entitle"));
                tmpbundle.putString("chtitle",bookinfoItme.get("chtitle"));
                tmpbundle.putString("wordtag",bookinfoItme.get("wordtag"));
                tmpbundle.putString("viptag",bookinfoItme.get("viptag"));
                // The target screen is chosen from the first letter of the base type, not the
                // selected filter key, so an "RB" filter still opens StoryRCntActivity. Each
                // screen gets the row's five fields in a Bundle under "storyinfo".
                String mstr_sp = mstr_storytype.substring(0,1);
                switch (mstr_sp) {
                    case "R":
                        Intent tmp = new Intent(ReadTalkActivity.this, StoryRCntActivity.class);
                        tmp.putExtra("storyinfo",tmpbundle);
                        startActivity(tmp);
                        break;
                    case "L":
                        tmp = new Intent(ReadTalkActivity.this, StorySCntActivity.class);
                        tmp.putExtra("storyinfo",tmpbundle);
                        startActivity(tmp);
                        break;
                    case "S":
                        tmp = new Intent(ReadTalkActivity.this, StoryCntActivity.class);
                        tmp.putExtra("storyinfo",tmpbundle);
                        startActivity(tmp);
                        break;
                    default:
                        break;
                }
                // Runs for any valid row, even when the type letter matches no screen and nothing
                // is started.
                UserInfoUtil.saveReadTalkDateDay(this);
            }

        }
    }

    private void showStoryList(String strJson){
        if ( marr_WordList == null ) {
            return;
        }
        if (strJson == null) {
            return;
        }
        // The list is rebuilt from scratch on each successful load. The adapter holds this same
        // list object, so notifyDataSetChanged below is enough to refresh the view.
        marr_WordList.clear();
        String string = strJson;
        // For type "S", the 21 built-in stories come first, with the word tag set to "1" and the
        // VIP tag to "0", followed by any downloaded rows.
        if ( mstr_storytype.equals("S") ) {
            try {
                for (int i = 0; i < arrLocalStoryKeytitles.length; i++) {
                    HashMap<String, String> bookınfoMap = new HashMap<String, String>();
                    bookınfoMap.put(ReadTalkAdapter.KEY_KEY_TITLE, arrLocalStoryKeytitles[i]);
                    bookınfoMap.put(ReadTalkAdapter.KEY_EN_TITLE, arrLocalStoryEnTitles[i]);
                    bookınfoMap.put(ReadTalkAdapter.KEY_CH_TITLE, arrLocalStoryChtitles[i]);
                    bookınfoMap.put(ReadTalkAdapter.KEY_WORD_TAG, ReadTalkAdapter.VIP_TAG_YES);
                    bookınfoMap.put(ReadTalkAdapter.KEY_VIP_TAG, ReadTalkAdapter.VIP_TAG_NO);
                    marr_WordList.add(bookınfoMap);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        // Each record must end with the separator, and text after the last separator is dropped.
        // For example, "a<br>b<br>c" yields rows from "a" and "b" only, and a body with no
        // separator adds no downloaded rows.
        int nDataKeyed = string.indexOf(DATA_FLIT_KEY);
        while (nDataKeyed >= 0 && string.length() > 0) {

            String tmpSectionData = string.substring(0,nDataKeyed);
            string = string.substring(nDataKeyed + DATA_FLIT_KEY.length());

            HashMap<String, String> bookınfoMap = new HashMap<String, String>();
            // Each field is looked up inside the record text by its adapter key through
            // CacheInfoMgr.getValueByKey.
            bookınfoMap.put(ReadTalkAdapter.KEY_KEY_TITLE, CacheInfoMgr.getValueByKey(tmpSectionData,ReadTalkAdapter.KEY_KEY_TITLE));
            bookınfoMap.put(ReadTalkAdapter.KEY_EN_TITLE, CacheInfoMgr.getValueByKey(tmpSectionData,ReadTalkAdapter.KEY_EN_TITLE));
            bookınfoMap.put(ReadTalkAdapter.KEY_CH_TITLE, CacheInfoMgr.getValueByKey(tmpSectionData,ReadTalkAdapter.KEY_CH_TITLE));
            bookınfoMap.put(ReadTalkAdapter.KEY_WORD_TAG, CacheInfoMgr.getValueByKey(tmpSectionData,ReadTalkAdapter.KEY_WORD_TAG));
            bookınfoMap.put(ReadTalkAdapter.KEY_VIP_TAG, CacheInfoMgr.getValueByKey(tmpSectionData,ReadTalkAdapter.KEY_VIP_TAG));
            marr_WordList.add(bookınfoMap);
            nDataKeyed = string.indexOf(DATA_FLIT_KEY);

        }
        if ( lv_readtalklist != null ) {
            lvwordAdapter.notifyDataSetChanged();
        }
    }

    private void load_Content(){
        StringBuilder strBuilderUrl = new StringBuilder();
        // Same as the base type means "all": fetch story/story-<type>.html, whose failure falls
        // back to the list endpoint. A narrower filter goes straight to
        // story_list_asp?bookid=<key>.
        if ( mstr_curseltype.equals(mstr_storytype) ) {
            strBuilderUrl.append(CacheInfoMgr.getIpAddress(this)).append("story/").append("story-").append(mstr_storytype).append(".html");
            DownLoad_Link_String(strBuilderUrl.toString(),MSG_LOADCNT_OK,MSG_LOADCNT_NOK);
        } else {
            strBuilderUrl.append(CacheInfoMgr.getIpAddress(this)).append(getResources().getString(R.string.story_list_asp)).append("?bookid=").append(mstr_curseltype);
            DownLoad_Link_String(strBuilderUrl.toString(),MSG_ACLOADCNT_OK,MSG_ACLOADCNT_NOK);
        }
        // The handler turns the spinner off when a result or failure message arrives.
        if( swipe_layout != null ) {
            swipe_layout.setRefreshing(true);
        }
    }


    @Override
    protected void onDestroy() {
        // Set before super so any results still queued on the handler are ignored from now on.
        mb_isActivityRun = false;
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.ibtn_back:
                finish();
                break;
            case R.id.ibtn_filter:
                DrawerLayout draw_layout = (DrawerLayout)findViewById(R.id.draw_layout);
                draw_layout.openDrawer(filter_layout);
                break;
            default:
                break;
        }
    }


    /**
     * Fetches strUrl on a new thread. On an HTTP success status it posts succcode with the trimmed
     * body as obj; on any other status or an IOException it posts failcode with no data.
     */
    private void DownLoad_Link_String(final String strUrl, final int succcode, final int failcode){
        new Thread() {
            public void run() {
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                // Connect and read each time out after 15 seconds; a timeout surfaces as an
                // IOException and so becomes failcode.
                builder.connectTimeout(15, TimeUnit.SECONDS);
                builder.readTimeout(15,TimeUnit.SECONDS);
                OkHttpClient client = builder.build();
                Request tmpRqt = (new Request.Builder()).get().url(strUrl).build();
                Call tmpCall = client.newCall(tmpRqt);
                try {
                    // execute blocks only this worker thread, not the main thread.
                    Response response = tmpCall.execute();//同步执行
                    if ( response.isSuccessful() ) {
                        String strRspCnt = response.body().string().trim();
                        if ( mh_ProcessHandler != null ) {
                            Message msg = mh_ProcessHandler.obtainMessage();
                            msg.what = succcode;
                            msg.obj = strRspCnt;
                            mh_ProcessHandler.sendMessage(msg);
                        }
                    } else {
                        // Closes a response whose body is not read, releasing its connection.
                        response.close();
                        mh_ProcessHandler.sendEmptyMessage(failcode);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    mh_ProcessHandler.sendEmptyMessage(failcode);
                }
            }
        }.start();
    }


}
