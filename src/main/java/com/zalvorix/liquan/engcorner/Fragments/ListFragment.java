/*
 * Shows the user's own rank and a paged leaderboard of users, with pull-to-refresh and loading of
 * more pages when the list is scrolled to the end. Network fetches run on a new thread in
 * DownLoad_Link_String, which posts the response text or a failure to FragListHandler. The handler
 * then updates the fragment on the thread that created it. The order is fixed: load_Content asks
 * for the rank when the local score is positive, and either rank result then triggers load_Data
 * for the list. Shared fields record the current page, whether more pages exist, and whether the
 * view is still alive, so late results can be dropped.
 */
package com.zalvorix.liquan.engcorner.Fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvorix.liquan.engcorner.CacheInfoMgr;
import com.zalvorix.liquan.engcorner.R;
import com.zalvorix.liquan.engcorner.TopUserAdapter;
import com.zalvorix.liquan.engcorner.UserInfoActivity;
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
import okhttp3.ResponseBody;

public class ListFragment extends Fragment implements View.OnClickListener{

    private Handler mh_Handler ;
    /**
     * Message codes that FragListHandler switches on; the two success codes carry the trimmed
     * response body in msg.obj.
     */
    static final int MSG_LOAD_OK = 273;
    static final int MSG_LOAD_NOK = 258;
    static final int MSG_LOAD_RAND_NOK = 297;
    static final int MSG_LOAD_RANK_OK = 296;

    /**
     * Sent as the usertype query value; this fragment only ever sets USER_TYPE_SCORE.
     */
    static final int USER_TYPE_SCORE = 1;
    static final int USER_TYPE_SIGN = 2;
    /**
     * Record separator in the list response; each user record is the text before one occurrence.
     */
    static final String USER_FLIT_KEY = "<br>";

    private SwipeRefreshLayout swipe_layout;
    private ListView lv_top_list;
    private ArrayList<HashMap<String, String>> userListData;
    private TopUserAdapter userListAdapter;
    /**
     * Page number of the most recent list request, starting at 1. Scrolling raises it, a failed
     * request lowers it again, and a refresh resets it.
     */
    private int mi_loadpage;

    private boolean mb_isScrolling ;
    /**
     * Set false in onDestroyView so that results arriving afterwards are ignored by the handler.
     */
    private boolean mb_isActivityRun ;
    private int mi_userType ;
    private View footerView;
    private TextView tv_myrank;

    /**
     * False once the server flags the last page; it blocks scroll-triggered loads and changes the
     * footer text.
     */
    private boolean mb_LoadResume = true ;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View InfoView = inflater.inflate(R.layout.fragment_list,null );

        return InfoView;
    }
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mi_userType = USER_TYPE_SCORE ;
        mi_loadpage = 1;
        mb_LoadResume = true ;
        mb_isScrolling = false;
        mb_isActivityRun = true ;
        // The handler is created here, on the thread running onViewCreated, so its messages are
        // handled back on this thread.
        mh_Handler = new FragListHandler( this );
        init_UI(view);

         load_Content() ;
    }

    private void load_Content()
    {
        startLoad() ;

        tv_myrank.setText( "拼命加载中，请稍后......");
        // With a positive local score, the rank request is sent with that score as a query
        // parameter, and the list loads after its result. With no score, the list loads
        // immediately.
        int score = UserInfoUtil.getUserScorefromLocal(getActivity());
        if(score > 0)
            DownLoad_Link_String(getResources().getString(R.string.get_user_rank_asp) + "?score=" + score,
                    MSG_LOAD_RANK_OK, MSG_LOAD_RAND_NOK);
        else
        {
            tv_myrank.setText( "亲，当前还没有积分呢！");
            load_Data() ;
        }
    }
    private void showUserRankOKInfo(String rankInfo)
    {
        // Called for a successful rank response; an empty body is treated as "no rank found"
        // rather than as an error.
        endLoad();

        if(rankInfo==null || rankInfo.length()<=0) {
            tv_myrank.setText("没有查到排名，请稍后试试吧！");
        }else {
            // The rank text is wrapped in a red font tag and rendered as HTML.
            tv_myrank.setText( Html.fromHtml("我排名 <font color='#FF0000'>" + rankInfo + "</font> 位，继续加油哟！"));
        }
    }
    private void showUserRandFailInfo()
    {
        endLoad();

        tv_myrank.setText( "呜~~，可能网络不畅呢！" );
    }
    @Override
    public void onDestroyView() {
        mb_isActivityRun = false ;
        super.onDestroyView();
    }

    private void showDataList(String list) {
        // A null or empty body adds nothing and leaves mb_LoadResume unchanged.
        if (list != null && list.length() > 0) {

            /* 判定是否已加载到最后一页 */
            if (CacheInfoMgr.getValueByKey(list, "endtag").equals("1")) {
                mb_LoadResume = false;
            } else {
                mb_LoadResume = true;
            }

            UserInfoUtil.getUserNamefromLocal( getActivity() );
            // Splits the body on each "<br>" and parses one record per piece. Text after the last
            // "<br>" is not parsed, so "a<br>b<br>" yields records a and b, while "a<br>b" yields
            // only a.
            int loop = list.indexOf(USER_FLIT_KEY);
            while (loop >= 0 && list.length() > 0) {
                String ls_cache = list.substring(0, loop);
                list = list.substring(loop + USER_FLIT_KEY.length());
                HashMap<String, String> qs_Cache = new HashMap<String, String>();

                qs_Cache.put("username", CacheInfoMgr.getValueByKey(ls_cache, "username"));
                qs_Cache.put("userid", CacheInfoMgr.getValueByKey(ls_cache, "userid"));
                qs_Cache.put("score", CacheInfoMgr.getValueByKey(ls_cache, "score"));
                qs_Cache.put("sign", CacheInfoMgr.getValueByKey(ls_cache, "sign"));
                qs_Cache.put("fansnum", CacheInfoMgr.getValueByKey(ls_cache, "fansnum"));
                qs_Cache.put("grade", CacheInfoMgr.getValueByKey(ls_cache, "grade"));
                qs_Cache.put("imgurl", CacheInfoMgr.getValueByKey(ls_cache, "imgurl"));
                // Marks each row as a list entry for TopUserAdapter.
                qs_Cache.put("USERTYPE", "TYPE_LIST");
                userListData.add(qs_Cache);

                loop = list.indexOf(USER_FLIT_KEY);
            }

            // Rows are appended to the list that the adapter holds, so notifying it is enough to
            // show them.
            if (lv_top_list != null)
                userListAdapter.notifyDataSetChanged();
        }
    }


    private void init_UI(View ContentView )
    {
        swipe_layout = (SwipeRefreshLayout) ContentView.findViewById( R.id.swipe_layout );
        lv_top_list = (ListView) ContentView.findViewById( R.id.lv_top_list );
        tv_myrank = (TextView) ContentView.findViewById(R.id.tv_myrank);
        CacheInfoMgr.setTextAutoSize(tv_myrank, 12, 20);
        // Pull-to-refresh discards the loaded rows and refetches page 1. It does not repeat the
        // rank request.
        swipe_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                reload_Data();
            }
        });

        LayoutInflater inflater ;
        // If the footer cannot be inflated, footerView stays null and every footer update below is
        // skipped.
        try
        {
            inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            footerView = inflater.inflate(R.layout.viewfooter,null ,false );
            lv_top_list.addFooterView(footerView);
        } catch (Exception e) {
            e.printStackTrace();
        }

        userListData = new ArrayList<HashMap<String, String>>();
        userListAdapter = new TopUserAdapter(getActivity(), userListData);
        lv_top_list.setAdapter(userListAdapter);
        lv_top_list.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        // The footer sits after the data rows, so its position equals
                        // userListData.size() and fails this check, as do any other out-of-range
                        // positions.
                        if (userListData != null && position < userListData.size() && position >= 0) {
                            HashMap<String, String> userInfo = userListData.get(position);
                            showUserInfoActivity(userInfo);
                        }
                    }
                });

        lv_top_list.setOnScrollListener(new TalkScrollLister() );
    }

    private void showUserInfoActivity( HashMap<String, String> map )
    {
        if(map == null )
            return;

        // 组装查看人物信息界面
        Intent viewIntent = new Intent( getActivity(), UserInfoActivity.class );
        // The detail screen's "username" extra receives the record's userid, and "netname"
        // receives its username.
        viewIntent.putExtra( "username", map.get("userid") );
        viewIntent.putExtra( "netname", map.get( "username" ) );
        viewIntent.putExtra("grade", map.get("grade") );

        startActivity( viewIntent );
    }
    private void startLoad() {
        if (swipe_layout != null)
            swipe_layout.setRefreshing(true);
    }
    private void reload_Data() {
        // Resets to page 1 and empties the visible list before fetching, so stale rows are not
        // shown while loading.
        mi_loadpage = 1;
        userListData.clear();
        userListAdapter.notifyDataSetChanged();
        load_Data();
    }

    private void load_Data() {
        startLoad();
        // Page number and user type travel as query parameters; the reply is routed as MSG_LOAD_OK
        // or MSG_LOAD_NOK.
        DownLoad_Link_String(getResources().getString(R.string.get_top_userlist_asp) +
                        "?page=" + mi_loadpage + "&usertype=" + mi_userType,
                MSG_LOAD_OK, MSG_LOAD_NOK);
    }
    private void endLoad() {
        if (swipe_layout != null)
            swipe_layout.setRefreshing(false);
    }
    @Override
    public void onClick(View v) {
    }


    /*************************
     * 监听，显示用户列表的ListView上下滑动,得到上下滑动标志
     **************************/
    private class TalkScrollLister implements AbsListView.OnScrollListener {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollstate) {
            // A state of 0 is AbsListView's idle state, and the end-of-list check runs only then.
            if (scrollstate != 0) {
                mb_isScrolling = true;
            } else {
                mb_isScrolling = false;

                // getCount includes the footer, so this holds once the footer is visible. For
                // example, 20 rows plus the footer give a count of 21, and it triggers when
                // position 20 is shown.
                if (lv_top_list.getLastVisiblePosition() + 1 == lv_top_list.getCount()) {
                   if(mb_LoadResume)
                   {
                       // Skips the load while a request is already showing the spinner, so the
                       // page number is not advanced twice.
                       if(!swipe_layout.isRefreshing()) {
                           mi_loadpage++;
                           load_Data();
                       }
                   }else {
                       if(footerView!=null)
                       {
                           TextView tv_footer = (TextView) footerView.findViewById(R.id.tv_footer);
                           tv_footer.setText("》》 没有更多了 《《" );
                       }
                   }
                }
            }
        }
    }


    /* ************************************************ */
    /* *******处理下载结果的消息***** */
    /**********************************/
    private static  class  FragListHandler extends Handler
    {
        /**
         * Holds the fragment weakly, so a pending message does not keep a finished fragment alive.
         */
        private final WeakReference<ListFragment> mActivity;

        public FragListHandler( ListFragment activity)
        {
            mActivity =  new WeakReference<ListFragment>(activity) ;
        }
        @Override
        public void handleMessage(Message msg) {

            ListFragment activity = mActivity.get();
            // Drops the result when the fragment is gone or its view has been destroyed.
            if(activity==null || activity.mb_isActivityRun==false )
                return ;

            switch (msg.what )
            {
                case MSG_LOAD_RANK_OK :
                    activity.showUserRankOKInfo((String)msg.obj);
                    // Both rank outcomes continue with the first list page, so the list loads
                    // whether or not the rank lookup succeeded.
                    activity.load_Data() ;
                    break;
                case MSG_LOAD_RAND_NOK:
                    activity.showUserRandFailInfo();
                    activity.load_Data() ;
                    break;
                case MSG_LOAD_OK:
                    String list = (String) msg.obj;
                    // Page 1 replaces any existing rows; later pages are appended.
                    if( activity.mi_loadpage==1){
                        activity.userListData.clear();
                    }
                    activity.showDataList(list);
                    if(activity.footerView!=null)
                    {
                        if(!activity.mb_LoadResume)
                        {
                            TextView tv_footer = (TextView) activity.footerView.findViewById(R.id.tv_footer);
                            tv_footer.setText("》》 没有更多了 《《" );
                        }else {
                            TextView tv_footer = (TextView) activity.footerView.findViewById(R.id.tv_footer);
                            tv_footer.setText("》》 向上滑动加载 《《" );
                        }
                    }

                    activity.endLoad();
                    activity.mb_isScrolling = false;
                    break;
                case MSG_LOAD_NOK:
                    Toast.makeText( activity.getActivity() , "用户信息读取失败!", Toast.LENGTH_SHORT).show();
                    // Steps the page back after a failed load, so the next scroll retries the same
                    // page; page 1 stays at 1.
                    if (activity.mi_loadpage > 1)
                        activity.mi_loadpage--;

                    activity.endLoad();
                    activity.mb_isScrolling = false;
                    break;
            }
        }
    }
    /**************************************************/
    /******************** 下载指定数据 *****************/
    /**************************************************/
    private void DownLoad_Link_String( final String down_link, final int nokmsgid, final int okmsgid)
    {
        // Each call starts its own thread and builds its own client with 15-second connect and
        // read timeouts.
        new Thread(){
            @Override
            public void run() {
                Message dmsg;
                OkHttpClient.Builder Builder = new OkHttpClient.Builder();
                Builder.connectTimeout(15, TimeUnit.SECONDS);
                Builder.readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient client = Builder.build();
                Request.Builder builder = new Request.Builder();
                Request request = builder.get().url( down_link ).build();
                Call call = client.newCall(request);
                try {
                    Response response = call.execute();
                    // A 2xx reply posts the trimmed body under the second argument's code. Any
                    // other status, or an IOException, posts an empty message under the third
                    // argument's code, so callers pass the success code second.
                    if (response.isSuccessful()) {
                        ResponseBody body = response.body();
                        String responseInfo = body.string();
                        responseInfo = responseInfo.trim();
                        if(mh_Handler==null)
                            return ;

                        dmsg = mh_Handler.obtainMessage() ;
                        dmsg.what = nokmsgid;
                        dmsg.obj = responseInfo ;
                        mh_Handler.sendMessage(dmsg);
                    } else {
                        // Closes the unsuccessful response because its body is never read.
                        response.close();
                        if(mh_Handler!=null)
                            mh_Handler.sendEmptyMessage(okmsgid);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if(mh_Handler!=null)
                        mh_Handler.sendEmptyMessage(okmsgid);
                }
            }
        }.start();
    }
}
