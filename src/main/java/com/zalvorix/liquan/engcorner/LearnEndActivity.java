/*
 * Shows the summary screen after a study or test session and reports its score. onCreate reads the
 * current session mode, binds the views, then has initContentAndUpLoad parse the saved session
 * file into one map per word through loadGroupData. It counts the words into three mastery buckets
 * and works out either a mastery percentage (study mode) or a test score. The score is posted to a
 * server on a background thread, with the book name looked up in the local BookSheet table. The
 * bucket buttons open a word list filtered by that bucket, and the next button broadcasts a
 * request to keep learning the current book and closes the screen.
 */
package com.zalvorix.liquan.engcorner;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalvorix.liquan.engcorner.sqlite.MyOpenHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class LearnEndActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Marks the end of one word record in the saved session file; loadGroupData splits the joined
     * file text on it.
     */
    static final String DATA_FLIT_KEY = "<br>";

    private ViewGroup layout_show;
    private ImageButton ibtn_back;
    private TextView tv_learninfo;
    private Button btn_onlyknown;
    private Button btn_haveknown;
    private Button btn_veryknown;
    private Button btn_next;
    private ViewGroup adcontainer;

    /**
     * Only a value equal to CacheInfoMgr.LEARN_STATE_LNOVER selects the study summary; every other
     * value takes the test branch in initContentAndUpLoad and uploadLearnInfo.
     */
    private int mi_curLearnState;//3：学习；其他：测试

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_learnend);

        // The mode must be read before initContentAndUpLoad, which branches on it. initUI must
        // also run first, because the content step writes into the buttons and text view it binds.
        mi_curLearnState = CacheInfoMgr.getCurLearnState(this);
        initUI();
        initContentAndUpLoad();
    }

    private void initUI() {
        ibtn_back = findViewById(R.id.ibtn_back);
        btn_onlyknown = findViewById(R.id.btn_onlyknown);
        btn_haveknown = findViewById(R.id.btn_haveknown);
        btn_veryknown = findViewById(R.id.btn_veryknown);
        btn_next = findViewById(R.id.btn_next);
        tv_learninfo =findViewById((R.id.tv_learninfo));
        adcontainer = findViewById((R.id.adcontainer));
        layout_show = findViewById(R.id.layout_show);

        ibtn_back.setOnClickListener(this);
        btn_onlyknown.setOnClickListener(this);
        btn_haveknown.setOnClickListener(this);
        btn_veryknown.setOnClickListener(this);
        btn_next.setOnClickListener(this);
    }
    /**
     * Fills the bucket buttons, score text, background and next-button label, then uploads the
     * score. If no record has a numeric wordstate, the buttons show 0, the score text is left
     * unchanged and nothing is uploaded.
     */
    private void initContentAndUpLoad(){
        ArrayList<HashMap<String, String>> lnDataList = new ArrayList<>(); //学习内容
        loadGroupData(lnDataList);
        String strWord, strCurWordBookId = "";
        int iWordState, iTestState;
        int iCntVeryKonw=0, iCntHaveKonw=0,iCntOnlyKonw=0,iCntAll=0;
        int iScores = 0;
        int iRightCnt = 0;
        for (int i = 0; i < lnDataList.size(); i++) {
            HashMap<String, String> bookhashmap = lnDataList.get(i);
            if (bookhashmap != null) {
                strWord = bookhashmap.get("wordstate");
                // This is set for every non-null record, even one skipped below, so the uploaded
                // book id is the last record's bookid.
                strCurWordBookId = bookhashmap.get("bookid");

                // A record whose wordstate is not numeric is left out of all counts and scores.
                if(CacheInfoMgr.isNumeric(strWord)){
                    iCntAll++;
                    iWordState = CacheInfoMgr.parse2Int(strWord);
                    // Buckets by state: below WORD_HAVE_KNOWN counts as only-known, from
                    // WORD_HAVE_KNOWN up to but not including WORD_VERY_KNOWN as have-known, and
                    // anything higher as very-known.
                    if(iWordState < CacheInfoMgr.WORD_HAVE_KNOWN) {
                        iCntOnlyKonw++;
                    } else if(iWordState >= CacheInfoMgr.WORD_HAVE_KNOWN && iWordState < CacheInfoMgr.WORD_VERY_KNOWN){
                        iCntHaveKonw++;
                    } else {
                        iCntVeryKonw++;
                    }
                    if(mi_curLearnState == CacheInfoMgr.LEARN_STATE_LNOVER) {
                        // Only positive states add to the study score, but every numeric record
                        // still counts in iCntAll, so zero or negative states pull the average
                        // down.
                        if(iWordState > 0){
                            iScores += iWordState;
                        }
                    } else {
                        strWord = bookhashmap.get("teststate");
                        if(CacheInfoMgr.isNumeric(strWord)){
                            iTestState = CacheInfoMgr.parse2Int(strWord);
                        } else {
                            iTestState = 1;
                        }
                        if(iTestState == 1){
                            iRightCnt++;
                        }
                    }
                }

            }
        }
        btn_onlyknown.setText(""+iCntOnlyKonw);
        btn_haveknown.setText(""+iCntHaveKonw);
        btn_veryknown.setText(""+iCntVeryKonw);
        if (mi_curLearnState == CacheInfoMgr.LEARN_STATE_LNOVER) {
            if(iCntAll > 0) {
                // Average word state, cut to at most 100. For example, states 40, 80 and 0 give
                // 120 / 3 = 40, shown as 40%.
                int iScore = (int)(iScores / (float)iCntAll);
                if(iScore > 100){
                    iScore = 100;
                }
                tv_learninfo.setText("掌握程度："+iScore+"%");
                uploadLearnInfo(strCurWordBookId,iScore);
            }
            btn_next.setText(getResources().getString(R.string.tolearn_txt));
            layout_show.setBackgroundResource(R.drawable.learnend);
        } else {
            if(iCntAll > 0){
                // Percentage of right answers, with the fraction truncated. For example, 2 right
                // out of 3 gives 66.67, stored as 66.
                int iScore = (int)(float)(iRightCnt * 100.0 / iCntAll);
                if(iScore > 100){
                    iScore = 100;
                }
                tv_learninfo.setText("测试成绩："+iScore);
                uploadLearnInfo(strCurWordBookId,iScore);
            }
            btn_next.setText(getResources().getString(R.string.continue_txt));
            layout_show.setBackgroundResource(R.drawable.testend);
        }
    }

    /**
     * Posts one session result as a form. Grade, user and net names come from the private config
     * preferences, and the book name comes from getBookNameById. Nothing is sent when the user
     * name, net name or book name is empty.
     */
    private void uploadLearnInfo(String strbookid, int iscore){
        SharedPreferences sp = this.getSharedPreferences(getResources().getString(R.string.config_file), Context.MODE_PRIVATE);
        String strUserName = sp.getString(getResources().getString(R.string.user_key),"");
        String strNetName = sp.getString(getResources().getString(R.string.net_name),"");
        int igradeval = sp.getInt(getResources().getString(R.string.user_grade), 0);
        String []strGrdItem = getResources().getStringArray(R.array.grade_items);
        // A stored grade index outside the grade_items array falls back to a fixed default grade
        // name.
        String strGrade = strGrdItem.length>igradeval && igradeval >=0 ? strGrdItem[igradeval] : "一年级";
        String strLnType = mi_curLearnState == CacheInfoMgr.LEARN_STATE_LNOVER?"学习":"测试";
        String strBookName = getBookNameById(strbookid);
        if(strUserName.length()<=0 || strNetName.length() <= 0 || strBookName.length()<=0){
            return;
        }

        // The request runs off the main thread because Android rejects network calls on it. The
        // local class reads the enclosing method's effectively final values directly.
        class MyThread extends Thread {
            @Override
            public void run() {
                String str_postlearnurl = getResources().getString(R.string.save_lnhistory_asp);
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                // Connecting and reading each give up after 15 seconds. The resulting IOException
                // is only printed, so a failed upload is never shown to the user.
                builder.connectTimeout(15, TimeUnit.SECONDS);
                builder.readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient okHttpClient = builder.build();
                RequestBody formBody = new FormBody.Builder()
                        .add("username", strUserName)
                        .add("netname", strNetName)
                        .add("grade", strGrade)
                        .add("bookid", strbookid)
                        .add("bookname", strBookName)
                        .add("lntype", strLnType)
                        .add("score", iscore+"")
                        .build();
                Request request = new Request.Builder()
                        .post(formBody)
                        .url(str_postlearnurl)
                        .build();
                Call call = okHttpClient.newCall(request);


                try {
                    Response response = call.execute();
                    if (response.isSuccessful()) {
                        // The reply body is only logged; nothing is sent back to the screen.
                        Log.i("app-result",response.body().string().trim());
                    }
                    // Closing releases the connection whether or not the reply was successful.
                    response.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        new MyThread().start();

    }

    /**
     * Returns the bookname column of the first BookSheet row whose bookid equals the id. It
     * returns an empty string for a null or empty id, when no row matches, or when the database
     * step throws an exception.
     */
    private String getBookNameById(String strId){
        if(strId == null || strId.length() <= 0){
            return "";
        }
        String strBookName = "";
        MyOpenHelper dbHd = new MyOpenHelper(this);
        SQLiteDatabase db = null;
        Cursor cursor_book = null;
        try {
            db = dbHd.getReadableDatabase();
            if (db != null) {
                String mSelectSql = "select * from BookSheet where bookid = ?";
                // Only a bookid equal to the id matches, and the first row returned wins.
                cursor_book = db.rawQuery(mSelectSql, new String[]{strId});
                if (cursor_book != null) {
                    if (cursor_book.moveToFirst()) {
                        int columnIndex = cursor_book.getColumnIndex("bookname");
                        strBookName = cursor_book.getString(columnIndex);
                    }

                    // The cursor and database are closed only on the normal path; if an exception
                    // is thrown, they are left for the caller's error handling to skip.
                    cursor_book.close();
                    cursor_book = null;
                }
                db.close();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return strBookName;
    }

    /**
     * Reads the session file, named by the leartable_file resource, into the given list, adding
     * one map per record. A null list, a missing file or an empty file leaves the list unchanged.
     */
    private void loadGroupData(ArrayList<HashMap<String, String>> contentdata) {
        if(contentdata == null){
            return;
        }
        String str_rootapppath = CacheInfoMgr.Instance().getSystemDBPath(this,
                getResources().getString(R.string.leartable_file));
        File file = new File(str_rootapppath,  getResources().getString(R.string.leartable_file));
        if(!file.exists()){
            return;
        }
        StringBuilder sb = new StringBuilder();
        FileInputStream fis;
        fis = null;
        BufferedReader br = null;
        try {
            fis = new FileInputStream(file);
            br = new BufferedReader(new InputStreamReader(fis));
            String line = br.readLine();
            while (line != null) {
                // Blank lines are dropped and the other lines are joined with no separator, so a
                // record may span lines but a line break inside a value disappears.
                if(line.trim().length()>0){
                    sb.append(line);
                }
                line = br.readLine();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        String strContent = sb.toString();
        sb = null;
        if(strContent == null || strContent.length() <= 0){
            return;
        }
        String strPerData = "";
        String strWord;
        String strWorddesc;
        String strBookid;
        String strEngvoice;
        String strAmvoice;
        String strHavepic;
        String strWordstate;
        String strRemark;
        String strTeststate;
        String strVoicesrc;
        int iIndex = strContent.indexOf(DATA_FLIT_KEY);

        // Each pass takes the text before the next separator as one record and keeps what follows.
        // Text after the last separator is never parsed. For example, "a<br>b<br>c" yields records
        // a and b.
        while(iIndex >= 0 && strContent.length()>0){
            strPerData = strContent.substring(0,iIndex);
            strContent = strContent.substring(iIndex+DATA_FLIT_KEY.length());
            //add to dataList
            HashMap<String, String> mapTemp;
            // Every record gets all ten keys, using whatever getValueByKey returns for fields the
            // record lacks.
            strWord = CacheInfoMgr.getValueByKey(strPerData, "wordname");
            strWorddesc = CacheInfoMgr.getValueByKey(strPerData, "worddesc");
            strBookid = CacheInfoMgr.getValueByKey(strPerData, "bookid");
            strEngvoice = CacheInfoMgr.getValueByKey(strPerData, "engvoice");
            strAmvoice = CacheInfoMgr.getValueByKey(strPerData, "amvoice");
            strHavepic = CacheInfoMgr.getValueByKey(strPerData, "havepic");
            strWordstate = CacheInfoMgr.getValueByKey(strPerData, "wordstate");
            strRemark = CacheInfoMgr.getValueByKey(strPerData, "remark");
            strTeststate = CacheInfoMgr.getValueByKey(strPerData, "teststate");
            strVoicesrc = CacheInfoMgr.getValueByKey(strPerData, "voicesrc");
            mapTemp = new HashMap<String, String>();
            mapTemp.put("wordname", strWord);
            mapTemp.put("worddesc", strWorddesc);
            mapTemp.put("bookid", strBookid);
            mapTemp.put("engvoice", strEngvoice);
            mapTemp.put("amvoice", strAmvoice);
            mapTemp.put("havepic", strHavepic);
            mapTemp.put("wordstate", strWordstate);
            mapTemp.put("remark", strRemark);
            mapTemp.put("teststate", strTeststate);
            mapTemp.put("voicesrc", strVoicesrc);
            contentdata.add(mapTemp);

            iIndex = strContent.indexOf(DATA_FLIT_KEY);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ibtn_back:
                finish();
                break;
            case R.id.btn_onlyknown:
                Intent intent = new Intent(this, MyLnWordsActivity.class);
                // Each bucket button passes that bucket's lower-bound constant as the wordstate
                // extra to MyLnWordsActivity.
                intent.putExtra("wordstate", CacheInfoMgr.WORD_ONLY_KNOWN);
                startActivity(intent);
                break;
            case R.id.btn_haveknown:
                intent = new Intent(this, MyLnWordsActivity.class);
                intent.putExtra("wordstate", CacheInfoMgr.WORD_HAVE_KNOWN);
                startActivity(intent);
                break;
            case R.id.btn_veryknown:
                intent = new Intent(this, MyLnWordsActivity.class);
                intent.putExtra("wordstate", CacheInfoMgr.WORD_VERY_KNOWN);
                startActivity(intent);
                break;
            case R.id.btn_next:
                //广播，本界面关闭
                intent = new Intent("com.zalvorix.liquan.engcorner.TOLEARN");
                if(intent != null){
                    // The book sent comes from CacheInfoMgr's current learn book, not from the
                    // book id parsed from the session file.
                    intent.putExtra("bookid", CacheInfoMgr.getCurLearnBookid(this));
                    sendBroadcast(intent);
                }
                finish();
                break;
            default:
                break;
        }
    }

}
