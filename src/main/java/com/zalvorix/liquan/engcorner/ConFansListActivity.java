/*
 * Shows a paged list of users from the server, either the user's fans or the users they follow,
 * with the mode chosen by comparing the intent's title string against resource strings.
 * load_Content builds a page URL, and DownLoad_Link_String fetches it on a worker thread. The body
 * is posted to ConFansListHandler, which on the main thread calls showDataList to split it into
 * "<br>"-separated rows and append map entries to the adapter's list. In follow mode each row's
 * signature and fan count are written to the FansUser SQLite table. In fans mode, ids not yet in a
 * local id file are marked as new and then saved. Pull-to-refresh and scrolling to the footer
 * drive the page counter, and unfollowing sends a request whose success reloads from page 1.
 */
package com.zalvorix.liquan.engcorner;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.zalvorix.liquan.engcorner.UserInfoUtil.UserInfoUtil;
import com.zalvorix.liquan.engcorner.sqlite.MyOpenHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ConFansListActivity extends AppCompatActivity {
    /**
     * Message codes posted from worker threads and dispatched by ConFansListHandler; the switch
     * only needs them to be distinct.
     */
    private static final int MSG_LOAD_OK = 273;
    private static final int MSG_LOAD_NOK = 258;
    private static final int MSG_PROC_OK = 529;
    private static final int MSG_PROC_NOK = 530;

    /**
     * Values sent as the usertype query parameter by load_Content.
     */
    private static final int USER_TYPE_FANS = 1;
    private static final int USER_TYPE_SCARE = 2;

    /**
     * Title passed in the intent; it is also compared with user_scare_title and user_fans_title to
     * pick follow mode, fans mode or neither.
     */
    private String mstr_InfoType;
    /**
     * One-based page number: set to 1 on start, refresh and successful unfollow, raised by the
     * scroll listener, and lowered again when a load fails.
     */
    private int mi_loadpage;
    private ListView lv_top_list;
    private View footerView;
    private TextView tv_fans_title;
    private SwipeRefreshLayout swipe_layout;
    private ImageButton btn_confans_return;

    private TopUserAdapter userListAdapter;
    private ArrayList<HashMap<String, String>> userListData;
    /**
     * Stays true until a response carries endtag 1, after which scrolling to the bottom no longer
     * requests pages.
     */
    private boolean mb_LoadResume=true;
    private Handler mh_Handler;
    /**
     * Cleared in onDestroy so the handler ignores results that arrive from worker threads after
     * the activity is gone.
     */
    private boolean mb_isActivityRun;
    private MyOpenHelper mSqlHelper;
    /**
     * Database holding the FansUser table; opened in onCreate, then closed and set to null in
     * onDestroy.
     */
    private SQLiteDatabase mStoreImgDB;
    /**
     * Separator ending each row, both in server responses and in the local fans id file.
     */
    private static final String USER_FLIT_KEY = "<br>";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confanslist);
        Intent iTitle;
        iTitle=getIntent();
        mstr_InfoType=iTitle.getStringExtra(getResources().getString(R.string.key_title));
        mb_LoadResume=true;

        mSqlHelper = new MyOpenHelper(this);
        // The database is opened before the first load because showDataList may write to it in
        // follow mode.
        mStoreImgDB = mSqlHelper.getReadableDatabase();

        mb_isActivityRun=true;
        // The handler must exist before load_Content starts a worker thread that posts to it.
        mh_Handler = new ConFansListHandler(this);

        // init_UI creates userListData, the adapter and swipe_layout, which load_Content and the
        // handler use, so it must run before the first load.
        init_UI();
        if(mstr_InfoType!=null) {
            tv_fans_title.setText(mstr_InfoType);
        }
        load_Content();
    }

    /**
     * Static with a weak reference, so queued messages do not keep the activity alive. It is
     * created on the main thread in onCreate, so handleMessage runs there and may touch views.
     */
    private static class ConFansListHandler extends Handler {
        private final WeakReference<ConFansListActivity> mActivity;
        public ConFansListHandler(ConFansListActivity activity) {
            mActivity = new  WeakReference<ConFansListActivity>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            ConFansListActivity activity = mActivity.get();
            // Messages are dropped if the activity has been collected or destroyed.
            if (activity != null && activity.mb_isActivityRun==true) {
                switch (msg.what) {
                    case MSG_LOAD_OK:
                        String strinfo;
                        strinfo=(String)msg.obj;
                        activity.showDataList(strinfo);
                        // The footer text is chosen after showDataList, which may just have
                        // cleared mb_LoadResume on the last page.
                        if(activity.footerView!=null)
                        {
                            if(activity.mb_LoadResume==false)
                            {
                                ((TextView)activity.footerView.findViewById(R.id.tv_footer)).setText("》》 没有更多了 《《");
                            }
                            else
                            {
                                ((TextView)activity.footerView.findViewById(R.id.tv_footer)).setText("》》 向上滑动加载 《《");
                            }
                        }
                        activity.endLoad();
                        break;

                    case MSG_LOAD_NOK:
                        Toast.makeText(activity,"用户信息读取失败!",Toast.LENGTH_SHORT).show();
                        // Undoes the increment made by the scroll listener, so the next scroll
                        // retries the same page; page 1 is never lowered.
                        if(activity.mi_loadpage>1)
                            activity.mi_loadpage--;
                        activity.endLoad();
                        break;

                    // Posted by the two-argument download when the unfollow request returns a
                    // non-success status.
                    case MSG_PROC_NOK:
                        Toast.makeText(activity,"失败：网络问题或者系统错误!",Toast.LENGTH_SHORT).show();
                        break;

                    case MSG_PROC_OK:
                        // Unfollow succeeded: clear and reload from page 1 so the list reflects
                        // the server's current follow set.
                        activity.userListData.clear();
                        activity.userListAdapter.notifyDataSetChanged();
                        activity.mi_loadpage=1;
                        activity.load_Content();
                        break;
                }
            }
        }
    }

    /**
     * Parses one page and appends it to userListData, so pages accumulate. Rows end in "<br>" and
     * fields are read by key with CacheInfoMgr.getValueByKey. For example,
     * "userid=a;…<br>userid=b;…<br>" adds two maps, and any text after the last separator is
     * ignored.
     */
    private void showDataList(String strinfo)
    {
        String stronerow;
        int posE ;
        // An empty body adds nothing, but the handler still updates the footer and stops the
        // spinner.
        if(strinfo==null||strinfo.length()<=0)
        {
            return;
        }

        // endtag is read from the whole response before splitting; "1" marks the last page.
        if(CacheInfoMgr.getValueByKey(strinfo, "endtag").equals("1"))
        {
            mb_LoadResume =false;
        }

        HashMap<String, String> map;
        posE = strinfo.indexOf(USER_FLIT_KEY);
        // Each pass cuts one row off the front of strinfo and searches the rest for the next
        // separator.
        while(posE >=0&&strinfo.length()>0)
        {
            stronerow =strinfo.substring(0,posE);
            strinfo =strinfo.substring(posE+USER_FLIT_KEY.length());
            map = new HashMap<String, String>();
            map.put("username", CacheInfoMgr.getValueByKey(stronerow,"username"));
            map.put("userid", CacheInfoMgr.getValueByKey(stronerow,"userid"));
            map.put("score",CacheInfoMgr.getValueByKey(stronerow,"score"));
            map.put("sign",CacheInfoMgr.getValueByKey(stronerow,"sign"));
            map.put("fansnum",CacheInfoMgr.getValueByKey(stronerow,"fansnum"));
            map.put("grade",CacheInfoMgr.getValueByKey(stronerow,"grade"));
            map.put("imgurl", CacheInfoMgr.getValueByKey(stronerow,"imgurl"));

            String strTitle=mstr_InfoType;
            // Follow mode: procDataLocalfromServer also adds localsign and localfansnum to this
            // map before it is shown.
            if(strTitle.equals(getResources().getString(R.string.user_scare_title)))
            {
                map.put("USERTYPE","TYPE_SCARE");
                procDataLocalfromServer(map);
            }
            else
            {
                map.put("USERTYPE","TYPE_FANS");
            }
            userListData.add(map);
            posE = strinfo.indexOf(USER_FLIT_KEY);
        }

        // The whole accumulated list is passed, not just this page. Rows from earlier pages were
        // already saved to the id file, so they are not marked again.
        if(mstr_InfoType.equals(getResources().getString(R.string.user_fans_title)))
        {
            procNewFansInfo(userListData);
        }

        if(lv_top_list!=null)
        {
            userListAdapter.notifyDataSetChanged();
        }

        return;
    }

    /**
     * Marks users whose ids are not in the saved id list by prefixing "[新粉]" to their username.
     * The same map objects sit in userListData, so the mark shows in the list. The new ids are
     * then put at the front of the saved list and written back, so each id is marked only once.
     * With no file yet, every fan is marked. Example: saved [a,b], server [b,c] gives c marked and
     * saved [c,a,b].
     */
    private void procNewFansInfo(ArrayList<HashMap<String, String>> userlistFromServer)
    {
        if(userlistFromServer==null||userlistFromServer.size()<=0)
        {
            return;
        }
        int i,j;
        ArrayList<Map<String,String>> arrUserList=new ArrayList<>();
        loadFansInfo(arrUserList);

        ArrayList<Map<String, String>> newuserlist=new ArrayList<>();
        Map<String,String> mp,mpSer;
        String userid,useridLoc;

        for(i=0;i<userlistFromServer.size();i++)
        {
            mpSer=userlistFromServer.get(i);
            if(mpSer!=null)
            {
                userid=mpSer.get("userid");
                // Linear search. When nothing matches, j finishes equal to the list size, which is
                // the not-found test below. Null entries are skipped.
                for(j=0;j<arrUserList.size();j++)
                {
                    mp=arrUserList.get(j);
                    if(mp==null)
                    {
                        continue;
                    }
                    useridLoc=mp.get("userid");
                    if(userid.equals(useridLoc))
                    {
                        break;
                    }
                }
                if(j>=arrUserList.size())
                {
                    mpSer.put("username","[新粉]"+mpSer.get("username"));
                    newuserlist.add(mpSer);
                }
            }
        }

        // Inserting each at index 0 reverses the new ids: new [c,d] over saved [a] gives [d,c,a].
        for(i=0;i<newuserlist.size();i++)
        {
            mp=newuserlist.get(i);
            arrUserList.add(0,mp);
        }

        saveFansInfo(arrUserList);
        return;
    }

    /**
     * Fills arrMapList with maps holding only userid, read from the fans id file. The list is left
     * untouched when the file is missing or empty, and cleared before filling otherwise.
     */
    private void loadFansInfo(ArrayList<Map<String,String>> arrMapList)
    {
        if(arrMapList==null)
        {
            return;
        }

        // saveFansInfo builds the same directory and name, so both methods use one file.
        String file_name=getResources().getString(R.string.fansinfo_file);
        String dir_name= CacheInfoMgr.Instance().getSystemDBPath(this,file_name);
        File file =new File(dir_name,file_name);
        if(file.exists()==false)
        {
            return;
        }
        String str=null;
        StringBuilder result=new StringBuilder();

        BufferedReader br = null;
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            br = new BufferedReader(new InputStreamReader(is));
            String line = br.readLine();
            while (line != null) {
                // Non-blank lines are joined without newlines; rows are recovered from the "<br>"
                // markers alone.
                if (line.trim().length()>0) {
                    result.append(line);
                }
                line = br.readLine();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try{
                br.close();
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        str=result.toString();

        if(str!=null&&str.length()>0)
        {
            arrMapList.clear();
            Map<String,String> map;
            int posE = str.indexOf(USER_FLIT_KEY);
            while(posE >=0&&str.length()>0)
            {
                String stronerow;
                stronerow =str.substring(0,posE);
                str =str.substring(posE+USER_FLIT_KEY.length());
                map = new HashMap<>();
                map.put("userid", CacheInfoMgr.getValueByKey(stronerow,"userid"));
                arrMapList.add(map);
                posE = str.indexOf(USER_FLIT_KEY);
            }
        }

        return;
    }

    /**
     * Overwrites the id file with up to the first 1000 entries, each as "userid=<id>;<br>". Since
     * new ids are put at the front, entries past 1000 are the oldest. Example: [a,b] writes
     * "userid=a;<br>userid=b;<br>".
     */
    private void saveFansInfo(ArrayList<Map<String,String>> arrMapList)
    {
        if(arrMapList==null)
        {
            return;
        }

        String historyFansList;
        StringBuilder sb=new StringBuilder();
        int i;
        Map<String,String> map;

        // 最多只保存1000个粉丝记录
        for(i=0;i<arrMapList.size() && i<1000;i++)
        {
            map=arrMapList.get(i);
            String uid=map.get("userid");
            sb.append("userid").append("=");
            sb.append(uid).append(";");
            sb.append(USER_FLIT_KEY);
        }

        String file_name=getResources().getString(R.string.fansinfo_file);
        String dir_name=CacheInfoMgr.Instance().getSystemDBPath(this,file_name);
        File file =new File(dir_name,file_name);

        try {
            // Parent directories are made first, because createNewFile fails when the directory is
            // missing.
            if(!file.exists()){
                if(!file.getParentFile().exists()){
                    file.getParentFile().mkdirs();
                }
                file.createNewFile();
            }
            FileWriter fileWriter = new FileWriter(file);
            fileWriter.write(sb.toString());
            fileWriter.flush();
            fileWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return;
    }

    /**
     * Looks up the user's FansUser row and copies the stored sign and fanscount into the map as
     * localsign and localfansnum, or "0" and "0" when there is no row. It then updates that row,
     * or inserts one with score "0", using the server's values. The map thus keeps the values from
     * before the write.
     */
    private void procDataLocalfromServer(HashMap<String, String> map)
    {
        //服务器保存用户签名和粉丝数量，并和本地需要对比看是否保存本地数据库
        if(map==null)
        {
            return;
        }
        boolean bFind=false;
        String userid =map.get("userid");
        String sign =map.get("sign");
        String fansnum =map.get("fansnum");

        if(mStoreImgDB==null)
        {
            return;
        }

        Cursor cursor = mStoreImgDB.query("FansUser", null, "userid = ? ", new String[]{userid}, null, null, null);
        if (cursor != null && cursor.moveToFirst() == true) {
            // bFind becomes true only when a matching row exists; it selects update over insert
            // below.
            bFind = cursor.moveToFirst();
            String localsign =cursor.getString(cursor.getColumnIndex("sign"));
            String localfanscount =cursor.getString(cursor.getColumnIndex("fanscount"));
            map.put("localsign",localsign);
            map.put("localfansnum",localfanscount);
        } else {
            map.put("localsign", "0");
            map.put("localfansnum", "0");
        }

        if(cursor!=null)
        {
            cursor.close();
        }

        ContentValues contentValue = new ContentValues();
        if (bFind)
        {
            contentValue.put("sign", sign);
            contentValue.put("fanscount", fansnum);
            mStoreImgDB.update("FansUser", contentValue, "userid = ? ", new String[]{userid});
        }
        else
        {
            contentValue.put("userid", userid);
            contentValue.put("score","0");
            contentValue.put("sign", sign);
            contentValue.put("fanscount", fansnum);
            mStoreImgDB.insert("FansUser", null, contentValue);
        }

        return;
    }

    @Override
    protected void onDestroy(){
        // The flag is cleared first so late handler messages are ignored. The database field is
        // then nulled so procDataLocalfromServer returns early.
        mb_isActivityRun=false;
        if (mStoreImgDB != null) {
            mStoreImgDB.close();
            mStoreImgDB = null;
        }
        super.onDestroy();
    }

    /**
     * The spinner doubles as the busy flag the scroll listener checks before loading a page.
     */
    private void endLoad()
    {
        swipe_layout.setRefreshing(false);
        return;
    }

    private void startLoad()
    {
        swipe_layout.setRefreshing(true);
        return;
    }

    /**
     * Loads the next page when scrolling stops with the last item visible.
     */
    private class FanScrollLister implements AbsListView.OnScrollListener {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            switch(scrollState) {
                case SCROLL_STATE_FLING:
                    break;

                case SCROLL_STATE_IDLE:
                    // getCount includes the footer, so this holds once the footer row is visible.
                    if (lv_top_list.getLastVisiblePosition()+1 ==lv_top_list.getCount())
                    {
                        if(mb_LoadResume==true)
                        {
                            // A load is already in progress; skip it so the same page is not
                            // requested twice.
                            if(swipe_layout.isRefreshing())
                            {
                                break;
                            }
                            // The page number advances before the request and is rolled back if
                            // the request fails.
                            mi_loadpage=mi_loadpage+1;
                            load_Content();
                        }
                        else
                        {
                            if(footerView!=null)
                            {
                                ((TextView)footerView.findViewById(R.id.tv_footer)).setText("》》 没有更多了 《《");
                            }
                        }
                    }
                    break;
                case SCROLL_STATE_TOUCH_SCROLL:
                    break;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
        }
    }

    /**
     * Wires the views, pull-to-refresh, footer, adapter and listeners, and sets the page counter
     * to 1.
     */
    private void init_UI()
    {
        mi_loadpage =1;
        lv_top_list =(ListView)findViewById(R.id.lv_fans_list);
        tv_fans_title=(TextView)findViewById(R.id.tv_fans_title);
        btn_confans_return=(ImageButton)findViewById(R.id.btn_confans_return);
        btn_confans_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        swipe_layout=(SwipeRefreshLayout)findViewById(R.id.swipe_layout);
        // Refresh empties the list before reloading page 1, since showDataList only appends.
        swipe_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                userListData.clear();
                userListAdapter.notifyDataSetChanged();
                mi_loadpage=1;
                load_Content();
            }
        });

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footerView=inflater.inflate(R.layout.viewfooter, null,false);
        // The footer is added before setAdapter, as older ListView versions require.
        lv_top_list.addFooterView(footerView);

        userListData =new ArrayList<HashMap<String, String>>();
        userListAdapter =new TopUserAdapter(this, userListData);
        lv_top_list.setAdapter(userListAdapter);
        lv_top_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The footer's position equals the data size, so the bounds check keeps footer
                // taps from indexing the list.
                if(userListData!=null&&position<userListData.size()&&position>=0)
                {
                    final HashMap<String,String> mapUserInfo=userListData.get(position);
                    String strTitle=mstr_InfoType;
                    // Follow mode offers an action sheet with view and unfollow; the other modes
                    // open the profile directly.
                    if(strTitle.equals(getResources().getString(R.string.user_scare_title) ))
                    {
                        new AlertView.Builder().setContext(ConFansListActivity.this)
                                .setStyle(AlertView.Style.ActionSheet)
                                .setTitle(null)
                                .setMessage(mapUserInfo.get("username"))
                                .setCancelText("取消")
                                .setDestructive("查看TA信息", "取消关注TA")
                                .setOthers(null)
                                .setOnItemClickListener(new OnItemClickListener() {
                                    @Override
                                    public void onItemClick(Object o, int position) {
                                        // Action-sheet index: 0 opens the profile and 1 asks for
                                        // confirmation before unfollowing. This position shadows
                                        // the list position.
                                        switch (position)
                                        {
                                            case 0:
                                                showUserInfoActivity(mapUserInfo);
                                                break;
                                            case 1:
                                                AlertDialog.Builder dlg =new AlertDialog.Builder(ConFansListActivity.this);
                                                dlg.setTitle("温馨提示").setMessage("您确定要取消关注吗？");
                                                dlg.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        cancelCareUser(mapUserInfo);
                                                    }
                                                });
                                                dlg.setNegativeButton("关闭",null);
                                                dlg.show();

                                                break;
                                            default:
                                                break;
                                         }
                                    }
                                }).build().show();
                    }
                    else
                    {
                        showUserInfoActivity(mapUserInfo);
                    }
                }
            }
        });

        lv_top_list.setOnScrollListener(new FanScrollLister());

        return;
    }
    /**
     * Does nothing unless both the stored login name and the target userid are non-empty. The
     * local FansUser row is deleted before the request is sent, and a successful reply reloads the
     * list through MSG_PROC_OK.
     */
    private void cancelCareUser(HashMap<String,String> mapUserInfo)
    {
        // 取消关注该用户，并通知服务器
        SharedPreferences spfConfig = getSharedPreferences(getResources().getString(R.string.config_file), 0);
        String UserName = spfConfig.getString(getResources().getString(R.string.user_key), "");
        String userid=mapUserInfo.get("userid");
        String strUrl;
        if(UserName.length()>0&&userid.length()>0)
        {
            strUrl=getResources().getString(R.string.del_user_fans);
            delFansLocal(userid);
            strUrl =strUrl+"?fansuser="+UserName+"&conuser="+userid;
            DownLoad_Link_String(strUrl,MSG_PROC_OK);
        }
        return;
    }

    private void delFansLocal(String userid)
    {
        // The row is removed whatever the server later answers.
        mStoreImgDB.delete("FansUser", "userid = ? ", new String[]{userid});
        return;
    }

    /**
     * Shows the spinner and requests the current page. For example, page 2 in follow mode requests
     * "<base>?page=2&usertype=2&userid=<local user name>".
     */
    private void load_Content()
    {
        String str=getResources().getString(R.string.get_fanslist_asp);
        startLoad();
        String strKey = mstr_InfoType;
        int usertype;
        if(strKey.equals(getResources().getString(R.string.user_scare_title)))
        {
            usertype =USER_TYPE_SCARE;
        }
        else
        {
            usertype=USER_TYPE_FANS;
        }
        str=str+"?page="+mi_loadpage+"&usertype="+usertype+"&userid="+ UserInfoUtil.getUserNamefromLocal(this);
        DownLoad_Link_String(str);
        return;
    }

    private void showUserInfoActivity(HashMap<String,String> tagFileInfo)
    {
        if(tagFileInfo==null)
        {
            return;
        }
        // 进入个人主页
        Intent intent =new Intent(ConFansListActivity.this,UserInfoActivity.class);
        // The target receives the userid under "username" and the display name under "netname".
        intent.putExtra("username",tagFileInfo.get("userid"));
        intent.putExtra("netname",tagFileInfo.get("username"));
        intent.putExtra("grade",tagFileInfo.get("grade"));
        startActivity(intent);
        return;
    }

    /**
     * Runs a GET on a new thread with 15-second connect and read timeouts. A successful body is
     * trimmed and posted as MSG_LOAD_OK. A non-success status or an IOException posts
     * MSG_LOAD_NOK, which rolls back the page.
     */
    private void DownLoad_Link_String(String strUrl)
    {
        final String MyUrl = strUrl;
        new Thread()
        {
            public void run ()
            {
                OkHttpClient.Builder ClientBuilder=new OkHttpClient.Builder();
                ClientBuilder.connectTimeout(15, TimeUnit.SECONDS);
                ClientBuilder.readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient client=ClientBuilder.build();

                Request request =new Request.Builder().get().url(MyUrl).build();
                Call call =client.newCall(request);
                try {
                    Response response=call.execute();
                    if(response.isSuccessful())
                    {
                        String strinfo;
                        strinfo=response.body().string().trim();
                        if(mh_Handler!=null)
                        {
                            Message msgInformUpdate;
                            msgInformUpdate =mh_Handler.obtainMessage();
                            msgInformUpdate.what = MSG_LOAD_OK;
                            msgInformUpdate.obj=strinfo;
                            mh_Handler.sendMessage(msgInformUpdate);
                        }
                    }
                    else
                    {
                        response.close();
                        if(mh_Handler!=null)
                        {
                            mh_Handler.sendEmptyMessage(MSG_LOAD_NOK);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if(mh_Handler!=null)
                    {
                        mh_Handler.sendEmptyMessage(MSG_LOAD_NOK);
                    }
                }
            }
        }.start();

    }

    /**
     * Like the one-argument version, but a successful body is posted with the caller's code. A
     * non-success status posts MSG_PROC_NOK, and an IOException is only logged, so no message is
     * posted.
     */
    private void DownLoad_Link_String(String strUrl,int iFlag)
    {
        final String MyUrl = strUrl;
        final int iMsgflag=iFlag;
        new Thread()
        {
            public void run ()
            {
                OkHttpClient.Builder ClientBuilder=new OkHttpClient.Builder();
                ClientBuilder.connectTimeout(15, TimeUnit.SECONDS);
                ClientBuilder.readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient client=ClientBuilder.build();

                Request request =new Request.Builder().get().url(MyUrl).build();
                Call call =client.newCall(request);
                try {
                    Response response=call.execute();
                    if(response.isSuccessful())
                    {
                        String strinfo;
                        strinfo=response.body().string().trim();
                        if(mh_Handler!=null)
                        {
                            Message msgInformUpdate;
                            msgInformUpdate =mh_Handler.obtainMessage();
                            msgInformUpdate.what = iMsgflag;
                            msgInformUpdate.obj=strinfo;
                            mh_Handler.sendMessage(msgInformUpdate);
                        }
                    }
                    else
                    {
                        response.close();
                        if(mh_Handler!=null)
                        {
                            mh_Handler.sendEmptyMessage(MSG_PROC_NOK);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
        return;
    }
}
