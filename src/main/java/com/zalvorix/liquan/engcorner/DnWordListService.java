/*
 * Downloads a book's word list, replaces that book's rows in WordTable with it, broadcasts the
 * result and then fetches the book's voice archive. onStartCommand deletes the book's rows and
 * requests a static "wordlist/<bookid>-all.html" page on a background thread. The main-thread
 * handler inserts a good reply through insertWordList, or after a failure retries once against the
 * word_listall_asp page before broadcasting failure. mset_DnWordBooks holds ids with a fetch in
 * flight so a repeated start for the same book is ignored; only code running on the main thread
 * touches it.
 */
package com.zalvorix.liquan.engcorner;

import android.app.Service;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;

import com.zalvorix.liquan.engcorner.DownloadUtil.DownloadUtil;
import com.zalvorix.liquan.engcorner.sqlite.MyOpenHelper;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DnWordListService extends Service {
    /**
     * Created in onCreate, so its messages are handled on the main thread; the download thread
     * reads it to post results.
     */
    private Handler mh_ProcessHandler;
    private boolean mb_isActivityRun;
    /**
     * Codes come in pairs: 1297/1298 for the static page and 1313/1314 for the fallback page, each
     * pair passed to DownLoad_Link_String as its success and failure code.
     */
    private static final int MSG_DNWORD_LIST_OK = 1297;
    private static final int MSG_DNWORD_LIST_NOK = 1298;
    private static final int MSG_ACDNWORD_LIST_OK = 1313;
    private static final int MSG_ACDNWORD_LIST_NOK = 1314;
    static final String DATA_FLIT_KEY = "<br>";

    private Set<String> mset_DnWordBooks;

    @Override
    public void onCreate() {
        super.onCreate();
        mb_isActivityRun = true;

        mset_DnWordBooks = new HashSet<>();
        mh_ProcessHandler = new DnWordServHandler(this);
    }

    /**
     * Weakly references the service, and drops every message once the service is gone or
     * mb_isActivityRun has been cleared by onDestroy.
     */
    private static class DnWordServHandler  extends Handler {
        private final WeakReference<DnWordListService> mActivity;

        public DnWordServHandler(DnWordListService activity) {
            mActivity = new WeakReference<DnWordListService>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            DnWordListService activity = mActivity.get();
            if (activity != null){
                if (activity.mb_isActivityRun){
                    switch (msg.what) {
                        case MSG_DNWORD_LIST_OK:
                            String strResult = (String) msg.obj;
                            strResult = strResult.trim();
                            // The book id is read from the message Bundle, which
                            // DownLoad_Link_String fills only on success; removing it lets a later
                            // start fetch the book again.
                            activity.insertWordList(strResult);
                            activity.mset_DnWordBooks.remove(msg.getData().getString("bookid"));
                            break;
                        case MSG_DNWORD_LIST_NOK:
                            // static list unavailable, fall back to the dynamic list page
                            String strBookId = (String) msg.obj;
                            // On failure the book id travels in msg.obj, not in the Bundle; it
                            // stays in mset_DnWordBooks while the fallback request runs.
                            String strURL = activity.getResources().getString(R.string.ip_address)+activity.getResources().getString(R.string.word_listall_asp)+"?bookid="+strBookId;
                            activity.DownLoad_Link_String(strURL, MSG_ACDNWORD_LIST_OK, MSG_ACDNWORD_LIST_NOK, strBookId);
                            break;
                        case MSG_ACDNWORD_LIST_OK:
                            String strResultAc = (String) msg.obj;
                            strResultAc = strResultAc.trim();
                            activity.insertWordList(strResultAc);
                            activity.mset_DnWordBooks.remove(msg.getData().getString("bookid"));
                            break;
                        case MSG_ACDNWORD_LIST_NOK:
                            // Both pages failed: an empty id makes broadcast_OK send status 17,
                            // and the id from msg.obj is released so the book can be requested
                            // again.
                            activity.broadcast_OK("");
                            activity.mset_DnWordBooks.remove((String) msg.obj);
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
                    // A book already being fetched is skipped entirely, so its rows are not
                    // deleted a second time mid-download.
                    if (!isDnLoadWordsBook(strBookId)){
                        MyOpenHelper wordDBHelper = new MyOpenHelper(this);
                        SQLiteDatabase wordDBWriter = null;
                        try {
                            wordDBWriter = wordDBHelper.getReadableDatabase();
                            if (wordDBWriter != null) {
                                // Existing rows for the book are removed before the fetch starts,
                                // so if both pages fail the book is left with no rows in
                                // WordTable.
                                wordDBWriter.delete("WordTable", "bookid = ? ",new String[]{strBookId});
                                wordDBWriter.close();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Marked in flight before the thread starts, so a second start arriving
                        // before the reply is ignored by isDnLoadWordsBook.
                        mset_DnWordBooks.add(strBookId);
                        String strURL = getResources().getString(R.string.ip_address)+"wordlist/"+strBookId+"-all.html";
                        DownLoad_Link_String(strURL, MSG_DNWORD_LIST_OK, MSG_DNWORD_LIST_NOK, strBookId);
                    }
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    // Whether a download for this book is already in progress.
    private boolean isDnLoadWordsBook(String strBookid){
        boolean bRet = false;
        if (strBookid != null && strBookid.length() > 0){
            if (mset_DnWordBooks.size() > 0){
                for (String strID:mset_DnWordBooks) {
                    if (strID.equals(strBookid)){
                        bRet = true;
                        break;
                    }
                }
            }
        }
        return bRet;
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

    private void insertWordList(String resultlist){
        if (resultlist != null && resultlist.length() > 0){
            MyOpenHelper wordDBHelper = new MyOpenHelper(this);
            SQLiteDatabase wordDBWriter = null;
            String strWordItem;

            String wordnamevalue;
            String worddesckvalue;
            String bookidtvalue;
            String engvoicevalue;
            String amvoicevalue;
            String havepicvalue;
            String remarkvalue;
            String strSaveBookId = "";
            SQLiteStatement st = null;
            try {
                wordDBWriter = wordDBHelper.getReadableDatabase();

                String strSQLInsert = "insert into WordTable(wordname, worddesc, bookid, " +
                        "engvoice, amvoice, havepic, wordstate, teststate, remark, voicesrc) values(?,?,?,?,?,?,?,?,?,?)";
                st = wordDBWriter.compileStatement(strSQLInsert);
                wordDBWriter.beginTransaction();
                int nIndex = resultlist.indexOf(DATA_FLIT_KEY);
                // For a reply "W1<br>W2<br>" both records are inserted and the loop stops on the
                // now empty remainder; a reply with no "<br>" inserts nothing, still commits, and
                // leaves strSaveBookId empty.
                while (nIndex >= 0 && resultlist.length()>0){
                    strWordItem = resultlist.substring(0, nIndex);
                    int nLength = nIndex + DATA_FLIT_KEY.length();
                    resultlist = resultlist.substring(nLength);

                    wordnamevalue = CacheInfoMgr.getValueByKey(strWordItem, "wordname");
                    worddesckvalue = CacheInfoMgr.getValueByKey(strWordItem, "worddesc");
                    bookidtvalue = CacheInfoMgr.getValueByKey(strWordItem, "bookid");
                    engvoicevalue = CacheInfoMgr.getValueByKey(strWordItem, "engvoice");
                    amvoicevalue = CacheInfoMgr.getValueByKey(strWordItem, "amvoice");
                    havepicvalue = CacheInfoMgr.getValueByKey(strWordItem, "havepic");
                    remarkvalue = CacheInfoMgr.getValueByKey(strWordItem, "remark");

                    // The first record's bookid becomes the id reported and used for the voice
                    // archive; if that value is empty, the next record's bookid is tried.
                    if (strSaveBookId.length() <= 0) strSaveBookId = bookidtvalue;
                    st.bindString(1, wordnamevalue);
                    st.bindString(2, worddesckvalue);
                    st.bindString(3, bookidtvalue);
                    st.bindString(4, engvoicevalue);
                    st.bindString(5, amvoicevalue);
                    st.bindString(6, havepicvalue);

                    // wordstate, teststate and voicesrc start at 0 for every downloaded word;
                    // remark comes from the record.
                    st.bindLong(7, 0L);
                    st.bindLong(8, 0L);
                    st.bindString(9, remarkvalue);
                    st.bindLong(10, 0);

                    long result = st.executeInsert();
                    // A failed insert stops the loop and rolls back the rows inserted before it.
                    if (result < 0) {
                        Log.i("insert word fail : ", wordnamevalue);
                        throw new SQLiteException("insert word fail : " + wordnamevalue);
                    }

                    nIndex = resultlist.indexOf(DATA_FLIT_KEY);
                }
                wordDBWriter.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure, including a null value passed to bindString, rolls back the whole
                // batch and clears the id so the broadcast below reports failure.
                strSaveBookId = "";
            } finally {
                if (st != null) st.close();
                if (wordDBWriter != null){
                    try {
                        wordDBWriter.endTransaction();
                        wordDBWriter.close();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }

            // Sent after the transaction has ended, so the rows are already committed; the id is
            // then released from the in-flight set, a no-op when it is empty.
            broadcast_OK(strSaveBookId);
            mset_DnWordBooks.remove(strSaveBookId);
            // The voice archive is fetched only after a successful insert, and only when the id
            // plus ".zip" is a bare file name.
            if (strSaveBookId.length() > 0 && isSingleFileName(strSaveBookId+".zip")){
                // fetch and unpack the voice archive for the book
                String strVoiceURL = CacheInfoMgr.getVoiceZipURL(DnWordListService.this, strSaveBookId);
                final String strSysPath = CacheInfoMgr.Instance().getSystemDBPath(DnWordListService.this, strSaveBookId+".zip");
                final String strDnWordBookId = strSaveBookId;
                DownloadUtil.get().download(strVoiceURL, strSysPath, strSaveBookId+".zip", new DownloadUtil.OnDownloadListener() {
                    @Override
                    public void onDownloadSuccess(File file) {
                        // Voice status 16 is broadcast before the archive is unpacked, and again
                        // on failure below, so it signals that the download attempt ended rather
                        // than that the voice files are ready.
                        broadcast_VoiceOK(strDnWordBookId);
                        if (file != null && file.exists()){
                            String strZipFile = file.getAbsolutePath();
                            CacheInfoMgr.upZipFile(strZipFile, strSysPath);
                        }
                    }

                    @Override
                    public void onDownloadFailed(Exception e) {
                        broadcast_VoiceOK(strDnWordBookId);
                        File file = new File(strSysPath, strDnWordBookId+".zip");
                        if (file.exists())
                        {
                            file.delete();
                        }
                    }

                    @Override
                    public void onDownloading(int progress) {

                    }
                });
            }
        } else {
            broadcast_OK("");
        }
    }

    /**
     * True only when the name has no directory part, e.g. "7.zip" passes and "x/7.zip" fails.
     */
    private static boolean isSingleFileName(String strName) {
        return strName.equals(new File(strName).getName());
    }

    /**
     * Always sends status 16 under action DNWDVOICE, whatever the download outcome, with the book
     * id attached.
     */
    private void broadcast_VoiceOK(final String strDnWordBookId){
        Intent intent = new Intent("com.zalvorix.liquan.engcorner.DNWDVOICE");
        if (intent != null){
            intent.putExtra("wordlist", 16);
            intent.putExtra("bookid", strDnWordBookId);
            sendBroadcast(intent);
        }
    }

    // An empty book id reports failure (17), otherwise success (16).
    private void broadcast_OK(final String strBookId){
        // A null id sends nothing; the id is echoed back in the "bookid" extra so receivers can
        // tell which book the status is for.
        Intent intent = new Intent("com.zalvorix.liquan.engcorner.DNWORDLISTRCV");
        if (intent != null && strBookId != null){
            if (strBookId.length() <= 0){
                intent.putExtra("wordlist", 17);
            }else{
                intent.putExtra("wordlist", CacheInfoMgr.WORD_LIST_DNOK);
            }
            intent.putExtra("bookid", strBookId);
            sendBroadcast(intent);
        }
    }

    /**
     * The book id goes into the message Bundle on success and into msg.obj on failure; the handler
     * depends on that split, so both must change together.
     */
    private void DownLoad_Link_String(final String strUrl, final int what, final int failcode, final String strBookId){
        new Thread(){
            @Override
            public void run() {
                // A fresh client with 15-second connect and read timeouts is built on each call,
                // and execute blocks only this thread.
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

                    if (response.isSuccessful()) {
                        String body = response.body().string().trim();
                        if (mh_ProcessHandler != null) {
                            Message msg = mh_ProcessHandler.obtainMessage();
                            msg.what = what;
                            msg.obj = body;
                            Bundle data = new Bundle();
                            data.putString("bookid", strBookId);
                            msg.setData(data);
                            mh_ProcessHandler.sendMessage(msg);
                        }
                    }else{
                        // A non-2xx reply is discarded after closing its body and reported with
                        // failcode.
                        response.body().close();
                        if (mh_ProcessHandler != null) {
                            Message msg = mh_ProcessHandler.obtainMessage();
                            msg.what = failcode;
                            msg.obj = strBookId;
                            mh_ProcessHandler.sendMessage(msg);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (mh_ProcessHandler != null) {
                        Message msg = mh_ProcessHandler.obtainMessage();
                        msg.what = failcode;
                        msg.obj = strBookId;
                        mh_ProcessHandler.sendMessage(msg);
                    }
                }
            }
        }.start();
    }
}
