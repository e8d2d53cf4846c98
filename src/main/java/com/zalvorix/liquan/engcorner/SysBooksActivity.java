/*
 * Shows the list of system word books fetched from the server, filtered by the book type picked in
 * a grid of types. onCreate builds the views, reads the ids of books the user already added from
 * the local BookSheet table, and starts a download on a background thread. The downloaded text
 * reaches the UI thread through SysBookActHandler, which stores it in mstr_allbooks. procShowBooks
 * then splits that text into records and refills marr_BookList for the list adapter. Tapping a
 * type, the hot button or pull-to-refresh re-runs the filter or the download, and tapping a book
 * opens SysWordsActivity.
 */
package com.zalvorix.liquan.engcorner;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.zalvorix.liquan.engcorner.sqlite.MyOpenHelper;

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

public class SysBooksActivity extends AppCompatActivity implements View.OnClickListener
{

    /**
     * Separator between book records in the downloaded text; procShowBooks cuts the text at each
     * occurrence.
     */
    static final String DATA_FLIT_KEY = "<br>";
    private ImageButton ibtn_back;

    private Button btn_hot;

    private GridView gv_booktype;

    private ListView lv_booklist;

    /**
     * Type labels shown in the grid, shared with gvAdapter, so it must be refilled in place rather
     * than replaced.
     */
    private ArrayList<String> marr_BookTypes;
    private GridHomeAdapter gvAdapter;

    /**
     * Filled only by procShowBooks and shared by reference with lvbookAdapter.
     */
    private ArrayList<HashMap<String, String>> marr_BookList; //所有课程
    private BookTableAdapter lvbookAdapter;
    /**
     * Book ids read from the BookSheet table, used to mark listed books with showtype HAVEADD.
     */
    private ArrayList<String> marr_SelBooks; //已选单词库清单

    /**
     * Cleared in onDestroy so that a download finishing after the screen closes is ignored by the
     * handler.
     */
    private boolean mb_isActivityRun; //activity已经启动
    //加载列表
    private static final int MSG_LOADBOOK_OK = 0x2012;
    private static final int MSG_LOADBOOK_NOK = 0x2013;
    private Handler mh_ProcessHandler;

    /**
     * Raw downloaded text, kept so a type change can re-filter without downloading again.
     */
    private String mstr_allbooks;

    /**
     * Type currently filtered on; starts as the hot type and is reused when a new download
     * arrives.
     */
    private String mstr_curSelType;

    private VpSwipeRefreshLayout swipe_layout;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sysbooks);
        mstr_curSelType = getResources().getString(R.string.book_type_hot);
        initUI();
        mb_isActivityRun = true;
        // The handler is created on the UI thread here, so its messages run there even though the
        // download posts them from a worker thread.
        mh_ProcessHandler = new SysBookActHandler(this);
        initSelBooks();
        load_Content();
    }

    @Override
    protected void onDestroy()
    {
        mb_isActivityRun = false;
        super.onDestroy();
    }

    private static class SysBookActHandler extends Handler
    {
        /**
         * A weak reference, so a pending message does not keep a closed activity in memory.
         */
        private final WeakReference<SysBooksActivity> mActivity;

        public SysBookActHandler(SysBooksActivity activity)
        {
            mActivity = new WeakReference<SysBooksActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            SysBooksActivity theActivity = mActivity.get();
            // Drops the message once the activity is collected or destroyed, so no views or toasts
            // are touched after onDestroy.
            if (theActivity == null || theActivity.mb_isActivityRun == false)
            {
                return;
            }
            switch (msg.what)
            {
                case MSG_LOADBOOK_OK:
                    theActivity.mstr_allbooks = (String) msg.obj;
                    theActivity.procShowBooks(theActivity.mstr_curSelType);
                    if (theActivity.swipe_layout != null)
                    {
                        theActivity.swipe_layout.setRefreshing(false);
                    }
                    break;
                case MSG_LOADBOOK_NOK:
                    Toast.makeText(theActivity, "加载系统单词库失败！", Toast.LENGTH_SHORT).show();
                    if (theActivity.swipe_layout != null)
                    {
                        theActivity.swipe_layout.setRefreshing(false);
                    }
                    break;
                default:
                    break;
            }

        }
    }

    private void initSelBooks()
    {
        marr_SelBooks = new ArrayList<>();
        MyOpenHelper openHelper = new MyOpenHelper(this);
        SQLiteDatabase db = openHelper.getReadableDatabase();
        if (db != null)
        {
            Cursor cursor = db.query("BookSheet", null, null, null, null, null, null);
            if (cursor != null)
            {
                // Loops from the first row while moveToFirst or moveToNext returns true; an empty
                // table adds nothing.
                for (boolean bret = cursor.moveToFirst(); bret; bret = cursor.moveToNext())
                {
                    String strbookid = cursor.getString(cursor.getColumnIndex("bookid"));
                    marr_SelBooks.add(strbookid);
                }
                cursor.close();
            }
            db.close();
        }
    }

    /**
     * Rebuilds the type grid from the types the user saved in preferences, always with the hot
     * type first.
     */
    private void initTypeData()
    {
        String config_file = this.getResources().getString(R.string.config_file);
        SharedPreferences preficences = this.getSharedPreferences(config_file, Context.MODE_PRIVATE);
        String strtype = preficences.getString(this.getResources().getString(R.string.booktype_key), "");
        String[] booktypes = this.getResources().getStringArray(R.array.book_types);
        marr_BookTypes.clear();
        marr_BookTypes.add(this.getResources().getString(R.string.book_type_hot));
        for (int i = 0; i < booktypes.length; i++)
        {
            // A type is kept when the saved string contains its name, so the saved value can list
            // several types in any format that contains the names.
            if (strtype.contains(booktypes[i]))
            {
                marr_BookTypes.add(booktypes[i]);
            }
        }
    }

    /**
     * Maps the saved grade index to its label, giving an empty string when no grade is saved (the
     * default of -1) or the index is outside the array.
     */
    private String getCurUserGrade()
    {
        String config_file = this.getResources().getString(R.string.config_file);
        SharedPreferences preficences = this.getSharedPreferences(config_file, Context.MODE_PRIVATE);
        int iGradeIndex = preficences.getInt(this.getResources().getString(R.string.user_grade), -1);
        String strGradeItems[] = this.getResources().getStringArray(R.array.grade_items);
        if (strGradeItems == null || iGradeIndex < 0 || iGradeIndex >= strGradeItems.length)
        {
            return "";
        }
        return strGradeItems[iGradeIndex];
    }

    //裁剪显示
    private void procShowBooks(String strType)
    {
        // Both checks keep the current list unchanged when nothing has been downloaded yet.
        if (marr_BookList == null)
        {
            return;
        }
        String strAllBooks = mstr_allbooks;
        if (strAllBooks == null || strAllBooks.length() <= 0)
        {
            return;
        }
        marr_BookList.clear();
        String strGrade = getCurUserGrade();
        // Each pass takes the text before the next separator as one record, so "A<br>B<br>" yields
        // records A and B, and any text after the last separator is not shown.
        int iEndFlag = strAllBooks.indexOf(DATA_FLIT_KEY);
        while (iEndFlag >= 0 && strAllBooks.length() > 0)
        {
            String strBookInfo = strAllBooks.substring(0, iEndFlag);
            strAllBooks = strAllBooks.substring(iEndFlag + DATA_FLIT_KEY.length());
            HashMap<String, String> mapItem = new HashMap<>();
            String strname = CacheInfoMgr.getValueByKey(strBookInfo, "bookname");
            mapItem.put("bookname", strname);
            String strtype = CacheInfoMgr.getValueByKey(strBookInfo, "booktype");
            mapItem.put("booktype", strtype);
            String bookface = CacheInfoMgr.getValueByKey(strBookInfo, "bookface");
            // The stored cover name is turned into a full address by prefixing the configured
            // address resource.
            bookface = this.getResources().getString(R.string.bookface_address) + bookface;
            mapItem.put("bookface", bookface);
            String bookid = CacheInfoMgr.getValueByKey(strBookInfo, "bookid");
            mapItem.put("bookid", bookid);
            String wordnum = CacheInfoMgr.getValueByKey(strBookInfo, "wordnum");
            mapItem.put("wordnum", wordnum);
            String bookfrom = CacheInfoMgr.getValueByKey(strBookInfo, "bookfrom");
            mapItem.put("bookfrom", "来源：" + bookfrom);
            String grade = CacheInfoMgr.getValueByKey(strBookInfo, "grade");
            mapItem.put("bookgrade", grade);

            // Marks the book as already added when its id is among those read from BookSheet.
            for (int i = 0; marr_SelBooks != null && i < marr_SelBooks.size(); ++i)
            {
                String strselbook = marr_SelBooks.get(i);
                if (strselbook != null && bookid != null && strselbook.equals(bookid))
                {
                    mapItem.put("showtype", "HAVEADD");
                    break;
                }
            }

            // A book is listed when the selected type contains its type; otherwise, under the hot
            // type, it is listed only if its grade contains the user's grade, or always when no
            // grade is set.
            if (strType.contains(strtype)) //正常的分类
            {
                marr_BookList.add(mapItem);
            } else if (strType.equals(getResources().getString(R.string.book_type_hot))) //热门
            {
                if(strGrade != null && strGrade.length() > 0)
                {
                    if(grade.contains(strGrade))
                    {
                        marr_BookList.add(mapItem);
                    }
                }
                else
                {
                    marr_BookList.add(mapItem);
                }
            }
            // Looks for the next separator in the shortened text, ending the loop when none
            // remains.
            iEndFlag = strAllBooks.indexOf(DATA_FLIT_KEY);
        }
        if (lv_booklist != null)
        {
            lvbookAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds the list address from two string resources, starts the download, and shows the
     * refresh spinner until the handler gets a result.
     */
    private void load_Content()
    {
        String strlink = this.getResources().getString(R.string.ip_address) + this.getResources().getString(R.string.book_list_link);
        DownLoad_Link_String(strlink, MSG_LOADBOOK_OK, MSG_LOADBOOK_NOK);
        if (swipe_layout != null)
        {
            swipe_layout.setRefreshing(true);
        }
    }

    private void initUI()
    {
        swipe_layout = (VpSwipeRefreshLayout) this.findViewById(R.id.vpswipe_layout);
        ibtn_back = (ImageButton) this.findViewById(R.id.ibtn_back);
        btn_hot = (Button) this.findViewById(R.id.btn_hot);
        ibtn_back.setOnClickListener(this);
        btn_hot.setOnClickListener(this);

        gv_booktype = (GridView) this.findViewById(R.id.gv_booktype);
        lv_booklist = (ListView) this.findViewById(R.id.lv_booklist);

        marr_BookTypes = new ArrayList<>();
        gvAdapter = new GridHomeAdapter(this, marr_BookTypes);
        gv_booktype.setAdapter(gvAdapter);
        // Types are loaded after the adapter is set, so notifyDataSetChanged shows them at once.
        initTypeData();
        gvAdapter.notifyDataSetChanged();
        gv_booktype.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                if (view == null)
                {
                    return;
                }
                // The tapped cell's label is read from the holder the adapter stored as the view
                // tag, and it becomes the filter.
                GridHomeAdapter.MyGridHolderViewer holder = (GridHomeAdapter.MyGridHolderViewer) view.getTag();
                mstr_curSelType = holder.tv_type.getText().toString();
                procShowBooks(mstr_curSelType);
                gvAdapter.setSelType(position);
                // Reloads the type list from preferences on each tap, then redraws the grid with
                // the new selected position.
                initTypeData();
                gvAdapter.notifyDataSetChanged();
            }
        });

        marr_BookList = new ArrayList<>();
        lvbookAdapter = new BookTableAdapter(this, marr_BookList);
        lv_booklist.setAdapter(lvbookAdapter);
        lv_booklist.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                if (view == null)
                {
                    return;
                }
                // Book details come from the holder the list adapter filled, not from
                // marr_BookList.
                BookTableAdapter.BookHolder holder = (BookTableAdapter.BookHolder) view.getTag();
                Bundle bundle = new Bundle();
                bundle.putString("bookname", holder.mstr_bookname);
                bundle.putString("bookid", holder.mstr_bookid);
                bundle.putString("bookface", holder.mstr_bookface);
                bundle.putString("bookfrom", holder.mstr_bookfrom);
                bundle.putString("wordnum", holder.mstr_wordnum);
                Intent intent = new Intent(SysBooksActivity.this, SysWordsActivity.class);
                intent.putExtra("bookinfo", bundle);
                // Request code 32 lets onActivityResult tell this child's result apart.
                SysBooksActivity.this.startActivityForResult(intent, 32);
            }
        });
        swipe_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                load_Content();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // When the word screen returns the close command, this screen closes too.
        if (requestCode == 32 && resultCode == CacheInfoMgr.SYSBOOK_CLOSE_CMD)
        {
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.ibtn_back:
                this.finish();
                break;
            case R.id.btn_hot:
                String strType = getResources().getString(R.string.book_type_hot);
                mstr_curSelType = strType;
                procShowBooks(strType);
                break;
        }
    }

    /**
     * Runs a blocking GET on a new thread with 15-second connect and read timeouts, then posts
     * iSucId with the trimmed body or iFailId on an HTTP error or IOException.
     */
    private void DownLoad_Link_String(final String strUrl, final int iSucId, final int iFailId)
    {
        new Thread()
        {
            @Override
            public void run()
            {
                OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();
                httpBuilder.connectTimeout(15, TimeUnit.SECONDS);
                httpBuilder.readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient httpClient = httpBuilder.build();
                Request httpRequest = new Request.Builder().get().url(strUrl).build();

                Call httpCall = httpClient.newCall(httpRequest);

                try
                {
                    Response httpRtn = httpCall.execute();
                    if (httpRtn.isSuccessful())
                    {
                        ResponseBody rtnBody = httpRtn.body();
                        String rtnBodyString = rtnBody.string();
                        //移除换行标志
                        rtnBodyString = rtnBodyString.trim();
                        // The body is sent as msg.obj; the handler casts it back to String.
                        if (mh_ProcessHandler != null)
                        {
                            Message msg = mh_ProcessHandler.obtainMessage();
                            msg.what = iSucId;
                            msg.obj = rtnBodyString;
                            mh_ProcessHandler.sendMessage(msg);
                        }
                    } else
                    {
                        httpRtn.close();
                        mh_ProcessHandler.sendEmptyMessage(iFailId);
                    }
                } catch (IOException e)
                {
                    e.printStackTrace();
                    mh_ProcessHandler.sendEmptyMessage(iFailId);
                }
            }
        }.start();
    }
}
