/*
 * Fetches the example-sentence list for one book and stores it in ExWordTable. onStartCommand
 * reads "bookid" from the "bookinfo" bundle and builds the request URL from the get_wordex_list
 * string resource. DownLoad_Link_String performs the GET on a new background thread and posts the
 * trimmed body, or a failure code, to a Handler created in onCreate. That handler runs on the main
 * thread and passes the body to insertWordExList, which splits it on "<br>" and binds four key
 * values per record into a prepared insert. mb_isActivityRun is cleared in onDestroy, so replies
 * arriving after that are dropped.
 */
package com.zalvorix.liquan.engcorner;

import android.app.Service;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;

import com.zalvorix.liquan.engcorner.sqlite.MyOpenHelper;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DnWordExListService extends Service {
    /**
     * Created in onCreate on the main thread, so every message posted by the download thread is
     * handled there.
     */
    private Handler mh_ProcessHandler;
    private boolean mb_isActivityRun;
    private static final int MSG_DNWORD_LIST_OK = 1317;
    private static final int MSG_DNWORD_LIST_NOK = 1318;

    /**
     * Marks the end of each record in the reply; text after the last marker is never inserted.
     */
    static final String DATA_FLIT_KEY = "<br>";
    @Override
    public void onCreate() {
        super.onCreate();
        mb_isActivityRun = true;
        mh_ProcessHandler = new DnWordExServHandler(this);
    }

    /**
     * Holds the service through a WeakReference, so a queued message does not keep a destroyed
     * service reachable; once the service is collected the message is a no-op.
     */
    private static class DnWordExServHandler  extends Handler {
        private final WeakReference<DnWordExListService> mActivity;

        public DnWordExServHandler(DnWordExListService activity) {
            mActivity = new WeakReference<DnWordExListService>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            DnWordExListService activity = mActivity.get();
            if (activity != null){
                if (activity.mb_isActivityRun){
                    switch (msg.what) {
                        case MSG_DNWORD_LIST_OK:
                            String strResult = (String) msg.obj;
                            strResult = strResult.trim();
                            activity.insertWordExList(strResult);
                            break;
                        case MSG_DNWORD_LIST_NOK:
                            // A failed fetch is only logged; nothing is broadcast and no retry is
                            // made.
                            Log.i("dev-dnwordexlist-", "failed");
                            break;
                    }
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null){
            Bundle data = intent.getBundleExtra("bookinfo");
            if (data != null){
                String strBookId = data.getString("bookid", "");
                if (strBookId != null && strBookId.length() > 0) {
                    // The book id is appended as the single bookid query parameter, for example
                    // the resource URL followed by "?bookid=12".
                    String strURL = getResources().getString(R.string.get_wordex_list) + "?bookid="+strBookId;
                    DownLoad_Link_String(strURL, MSG_DNWORD_LIST_OK, MSG_DNWORD_LIST_NOK);
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        mb_isActivityRun = false;
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // Records are separated by DATA_FLIT_KEY; each one is inserted inside a single transaction.
    private void insertWordExList(String resultlist){
        if (resultlist != null && resultlist.length() > 0){
            MyOpenHelper wordDBHelper = new MyOpenHelper(this);
            SQLiteDatabase wordDBWriter = null;
            String strWordItem;
            String wordnamevalue;
            String engexamplevalue;
            String chexamplevalue;
            String othersvalue;
            try {
                wordDBWriter = wordDBHelper.getReadableDatabase();
                String strSQLInsert = "insert into ExWordTable(wordname, engexample, chexample, others) values(?,?,?,?)";
                SQLiteStatement st = wordDBWriter.compileStatement(strSQLInsert);
                wordDBWriter.beginTransaction();
                int nIndex = resultlist.indexOf(DATA_FLIT_KEY);
                // Worked example: "A<br>B<br>C" inserts A, then B; after B the remainder "C" has
                // no marker, indexOf returns -1 and the loop ends, so C is skipped.
                while (nIndex >= 0 && resultlist.length()>0){
                    strWordItem = resultlist.substring(0, nIndex);
                    int nLength = nIndex + DATA_FLIT_KEY.length();
                    resultlist = resultlist.substring(nLength);

                    wordnamevalue = CacheInfoMgr.getValueByKey(strWordItem, "wordname");
                    engexamplevalue = CacheInfoMgr.getValueByKey(strWordItem, "engexample");
                    chexamplevalue = CacheInfoMgr.getValueByKey(strWordItem, "chexample");
                    othersvalue = CacheInfoMgr.getValueByKey(strWordItem, "others");

                    // bindString rejects a null value with an IllegalArgumentException, which
                    // lands in the catch below, so the transaction ends without being marked
                    // successful and every row of this call is rolled back.
                    st.bindString(1, wordnamevalue);
                    st.bindString(2, engexamplevalue);
                    st.bindString(3, chexamplevalue);
                    st.bindString(4, othersvalue);

                    long result = st.executeInsert();
                    // A negative result ends the loop, but the transaction is still marked
                    // successful below, so rows inserted before the failing one are kept.
                    if (result < 0) {
                        Log.i("insert word fail : ", wordnamevalue);
                        break;
                    }

                    nIndex = resultlist.indexOf(DATA_FLIT_KEY);
                }
                wordDBWriter.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // endTransaction commits only if setTransactionSuccessful was reached; otherwise
                // the rows of this call are rolled back.
                if (wordDBWriter != null){
                    try {
                        wordDBWriter.endTransaction();
                        wordDBWriter.close();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private void DownLoad_Link_String(final String strUrl, final int what, final int failcode){
        // Each call starts its own thread with a fresh OkHttpClient using 15-second connect and
        // read timeouts; call.execute blocks that thread, not the main one.
        new Thread(){
            @Override
            public void run() {
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.connectTimeout(15, TimeUnit.SECONDS);
                builder.readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient client = builder.build();

                final Request request = new Request.Builder()
                        .get()
                        .url(strUrl)
                        .build();
                Call call = client.newCall(request);
                try {
                    Response response = call.execute();

                    // Only a 2xx reply delivers a body; any other status closes the response and
                    // posts failcode with no payload, as does an IOException below.
                    if (response.isSuccessful()) {
                        String body = response.body().string().trim();
                        if (mh_ProcessHandler != null) {
                            Message msg = mh_ProcessHandler.obtainMessage();
                            msg.what = what;
                            msg.obj = body;
                            mh_ProcessHandler.sendMessage(msg);
                        }
                    }else{
                        response.close();
                        if (mh_ProcessHandler != null) {
                            Message msg = mh_ProcessHandler.obtainMessage();
                            msg.what = failcode;
                            mh_ProcessHandler.sendMessage(msg);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (mh_ProcessHandler != null) {
                        mh_ProcessHandler.sendEmptyMessage(failcode);
                    }
                }
            }
        }.start();
    }
}
