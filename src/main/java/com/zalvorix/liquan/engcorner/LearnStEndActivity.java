/*
 * Shows the summary screen at the end of a story's word session, computes a score, and reports it
 * to a server. onCreate reads the current learn state from CacheInfoMgr and the "bookid" and
 * "storyinfo" extras, then calls initUI before initContent, because initContent writes into the
 * views that initUI looks up. initContent has loadGroupData parse the story's word file into maps
 * and counts the words into three buckets. It then shows either a mastery percentage (state 3) or
 * a test score, and passes that score to uploadLearnInfo, which posts it on a background thread.
 * onClick either opens the story test or sends a broadcast, and finishes this screen on both
 * paths.
 */
package com.zalvorix.liquan.engcorner;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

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

public class LearnStEndActivity extends AppCompatActivity implements View.OnClickListener{
    private ImageButton ibtn_back;
    private Button btn_onlyknown, btn_haveknown, btn_veryknown, btn_next;
    private ViewGroup adcontainer;
    private ViewGroup layout_show;
    private TextView tv_learninfo;
    /**
     * Read once in onCreate; the value 3 selects the learning path in initContent, uploadLearnInfo
     * and onClick, and every other value takes the test path.
     */
    private int mi_curLearnState; // 当前学习状态
    /**
     * Used as the stem of the word file name, sent as "bookid" in the upload and forwarded to the
     * test screen; it stays empty when the activity is started without an intent.
     */
    private String mstr_storykeytitle = "";
    /**
     * Sent as "bookname"; uploadLearnInfo skips the upload when it is empty.
     */
    private String mstr_storytitle = "";

    /**
     * Record separator in the word file; any text after the last separator is never turned into a
     * record.
     */
    static final String DATA_FLIT_KEY = "<br>";

    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_learnend);

        // Taken before the views are set up, because initContent branches on it to pick the texts,
        // score formula and background.
        mi_curLearnState = CacheInfoMgr.Instance().getStoryLearnState(); // 获得当前学习状态
        Intent intent = this.getIntent();
        if(intent != null) { // 获得当前分册ID和故事信息
            mstr_storykeytitle = intent.getStringExtra("bookid");
            mstr_storytitle = intent.getStringExtra("storyinfo");
            initUI(); // 初始化UI
            initContent(); // 初始化内容
        }
    }

    private void initUI() {
        ibtn_back = (ImageButton)this.findViewById(R.id.ibtn_back);
        btn_onlyknown = (Button)this.findViewById(R.id.btn_onlyknown);
        btn_haveknown = (Button)this.findViewById(R.id.btn_haveknown);
        btn_veryknown = (Button)this.findViewById(R.id.btn_veryknown);
        btn_next = (Button)this.findViewById(R.id.btn_next);
        tv_learninfo = (TextView)this.findViewById(R.id.tv_learninfo);
        adcontainer = (ViewGroup)this.findViewById(R.id.adcontainer); // 广告容器
        layout_show = (ViewGroup)this.findViewById(R.id.layout_show); // 显示背景的layout容器

        ibtn_back.setOnClickListener(this);
        btn_onlyknown.setOnClickListener(this);
        btn_haveknown.setOnClickListener(this);
        btn_veryknown.setOnClickListener(this);
        btn_next.setOnClickListener(this);
    }

    /**
     * Words whose "wordstate" is not numeric are left out of every count and out of the
     * denominator.
     */
    private void initContent() {
        ArrayList<HashMap<String, String>> lst_leanrwords = new ArrayList<HashMap<String, String>>();
        loadGroupData(lst_leanrwords);
        int irecognize_count = 0;
        int iunknow_count = 0;
        int iknown_count = 0;
        int iallcount = 0;

        int itestcount = 0;
        int iscorecount = 0;
        for (int i = 0; i < lst_leanrwords.size(); i++){
            HashMap<String, String> curworditem = lst_leanrwords.get(i);
            if(null != curworditem) {
                String cur_wordid = curworditem.get("wordstate");
                if(CacheInfoMgr.isNumeric(cur_wordid)) {
                    iallcount++; // 有效总条数
                    int id = CacheInfoMgr.parse2Int(cur_wordid);
                    // Buckets by wordstate: below 70 goes to btn_onlyknown, 70 to 99 to
                    // btn_haveknown, and 100 or more to btn_veryknown; a negative value lands in
                    // the first bucket.
                    if(id < 70) { // 仅认识
                        irecognize_count++;
                    }else if(id >= 70 && id < 100) {// 已认识
                        iunknow_count++;
                    }else {
                        iknown_count++;
                    }

                    if(mi_curLearnState == 3) { // 学习才有评分
                        // Non-positive states add nothing to the sum but still count in iallcount,
                        // so they pull the average down.
                        if(id > 0) {
                            iscorecount += id;
                        }
                    }else {
                        String cur_teststate = curworditem.get("teststate");
                        // A missing or non-numeric teststate defaults to 1 and so counts as
                        // passed.
                        int icurteststate = 1;
                        if(CacheInfoMgr.isNumeric(cur_teststate)) {
                            icurteststate = CacheInfoMgr.parse2Int(cur_teststate);
                        }
                        if (icurteststate == 1) {
                            itestcount++;
                        }
                    }
                }
            }
        }

        btn_onlyknown.setText(irecognize_count + "");
        btn_haveknown.setText(iunknow_count + "");
        btn_veryknown.setText(iknown_count + "");

        if(mi_curLearnState == 3) { // 当前学习状态
            if(iallcount > 0) {
                // Average state, truncated and capped at 100. For example, states 50, 80 and 120
                // give 250/3 = 83, with one word in each bucket.
                int iscore = (int)((float)iscorecount/(float)iallcount); // 知识点掌握程度
                if(iscore > 100) iscore = 100;
                tv_learninfo.setText("掌握程度：" + iscore + "%");
                uploadLearnInfo(mstr_storykeytitle, iscore);
            }
        }else {
            if(iallcount > 0) {
                // Share of words with teststate 1, as a percentage. For example, 3 passes out of 4
                // valid words gives 300/4 = 75; with no valid words, nothing is shown or uploaded.
                int iscore = (int)(((float)(itestcount*100)/(float)iallcount)); // 测试成绩
                if(iscore > 100) iscore = 100;
                tv_learninfo.setText("测试成绩：" + iscore);
                uploadLearnInfo(mstr_storykeytitle, iscore);
            }
        }

        if(mi_curLearnState == 3) {
            btn_next.setText(this.getResources().getString(R.string.tolearn_txt));
            layout_show.setBackgroundResource(R.drawable.learnend); // 学习背景
        }else {
            btn_next.setText(this.getResources().getString(R.string.continue_txt));
            layout_show.setBackgroundResource(R.drawable.testend); // 测试背景
        }
    }

    /* 上传学习记录到后台 */
    private void uploadLearnInfo(String strbookid, int iscore) {
        // Reads the user key, net name and grade index from the private config file; an empty user
        // key or net name later suppresses the upload.
        SharedPreferences sharedPreferences = this.getSharedPreferences(this.getResources().getString(R.string.config_file), Context.MODE_PRIVATE);;
        String strUserName = sharedPreferences.getString(this.getResources().getString(R.string.user_key), ""); // 用户唯一标示
        String strNetName = sharedPreferences.getString(this.getResources().getString(R.string.net_name), ""); // 网名
        int gradeindex = sharedPreferences.getInt(this.getResources().getString(R.string.user_grade), 0);
        String[] grade_items = this.getResources().getStringArray(R.array.grade_items);
        String strgrade = "一年级";

        // An index outside the grade_items array keeps the default grade string instead of
        // throwing.
        if(grade_items.length > gradeindex && gradeindex >= 0) {
            strgrade = grade_items[gradeindex];
        }

        String strbookname = mstr_storytitle;
        String strLnType = "学习";
        // The "lntype" form field is derived from the same learn state that picked the score
        // formula.
        if(mi_curLearnState != 3) {
            strLnType = "测试";
        }
        if(strUserName.length() > 0 && strNetName.length() > 0 && strbookname.length() > 0) { // 数据有效
            // Copied into finals so the anonymous Thread below can capture them.
            final String strUserNameRet = strUserName; // 用户唯一标示
            final String strNetNameRet = strNetName; // String的网名
            final String strBookNameRet = strbookname;
            final String strGradeRet = strgrade;
            final String strLnTypeRet = strLnType;

            final String strbookIDRet = strbookid;
            final int iscoreRet = iscore;
            // The blocking HTTP call runs off the main thread, as Android forbids network access
            // on it. The thread is not tied to the activity, so it keeps running after finish().
            new Thread() {
                public void run() {
                    String URL = getResources().getString(R.string.save_lnhistory_asp);
                    OkHttpClient.Builder builder = new OkHttpClient.Builder();
                    //设置超时
                    builder.connectTimeout(15, TimeUnit.SECONDS);
                    builder.readTimeout(15, TimeUnit.SECONDS);
                    OkHttpClient okHttpClient = builder.build();
                    RequestBody body = new FormBody.Builder()
                            .add("username", strUserNameRet)
                            .add("netname", strNetNameRet)
                            .add("grade", strGradeRet)
                            .add("bookid", strbookIDRet)
                            .add("bookname", strBookNameRet)
                            .add("lntype", strLnTypeRet)
                            .add("score", iscoreRet + "")
                            .build();

                    Request request = new Request.Builder()
                            .post(body)
                            .url(URL)
                            .build();
                    Call call = okHttpClient.newCall(request);
                    try {
                        // execute blocks until the server replies. The body is read and logged
                        // only on a 2xx status, close releases the connection, and a failure is
                        // only printed: there is no retry and nothing is shown to the user.
                        Response response = call.execute();
                        if (response.isSuccessful()){
                            String result = response.body().string();
                            result = result.trim();
                            Log.i("engcorner-result", result);
                        }
                        response.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }
    }

    private void loadGroupData(ArrayList<HashMap<String, String>> lst_group_data) {
        // Returning early leaves the list empty, so initContent shows zero counts and uploads
        // nothing.
        if(lst_group_data == null || mstr_storykeytitle == null || mstr_storykeytitle.length() <= 0) return;

        String file_name = mstr_storykeytitle + ".txt";
        // The full path of "<bookid>.txt" comes from CacheInfoMgr; a missing file is treated the
        // same as an empty one.
        String file_path = CacheInfoMgr.getStoryWordPathFile(this, file_name);
        File inputFile = new File(file_path);
        if (!inputFile.exists()) {
            return;
        }

        StringBuilder word_sb = new StringBuilder();
        // 读入TXT文件
        FileInputStream instr = null;
        BufferedReader reader = null;
        try {
            instr = new FileInputStream(inputFile); // 读入文件
            // InputStreamReader without a charset decodes with the platform default.
            reader = new BufferedReader(new InputStreamReader(instr));
            String tempString = null;
            // 一次读入一行，直到读入null为文件结束
            while ((tempString = reader.readLine()) != null) {
                // Non-blank lines are joined with no newline between them, so a record may span
                // several lines, and text at the end of one line runs straight into the next.
                if(tempString.trim().length() > 0) {
                    word_sb.append(tempString);
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            try {
                // Closing the reader also closes instr; the second close is kept for the case
                // where the reader was never created.
                if (reader != null) reader.close();
                if (instr != null) instr.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        String wordcontent = word_sb.toString();
        if(wordcontent != null && wordcontent.length() > 0) {
            int sepPos = wordcontent.indexOf(DATA_FLIT_KEY);
            // For example, "a<br>b<br>c" gives records "a" and "b": each pass cuts off the text
            // before the separator, drops the separator's 4 characters, and the trailing "c" has
            // no separator after it.
            while(sepPos >= 0 && wordcontent.length() > 0) { // 分析出每项的数据
                String worditem = wordcontent.substring(0, sepPos);
                wordcontent = wordcontent.substring(sepPos + DATA_FLIT_KEY.length());
                // Each field is pulled out of the raw record text by key; initContent only reads
                // "wordstate" and "teststate" from the resulting map.
                String wordname = CacheInfoMgr.getValueByKey(worditem, "wordname");// 1.英文名字
                String worddesc = CacheInfoMgr.getValueByKey(worditem, "worddesc");// 2.描述
                String bookid = CacheInfoMgr.getValueByKey(worditem, "bookid");// 3.分册ID
                String engvoice = CacheInfoMgr.getValueByKey(worditem, "engvoice");// 4.英式发音
                String amvoice = CacheInfoMgr.getValueByKey(worditem, "amvoice");// 5.美式发音
                String havepic = CacheInfoMgr.getValueByKey(worditem, "havepic");// 6.是否有图片
                String wordstate = CacheInfoMgr.getValueByKey(worditem, "wordstate");// 7.学习状态
                String remark = CacheInfoMgr.getValueByKey(worditem, "remark");// 8.备注说明
                String teststate = CacheInfoMgr.getValueByKey(worditem, "teststate");// 9.测试状态
                String voicesrc = CacheInfoMgr.getValueByKey(worditem, "voicesrc");// 10.发音来源信息

                // A fresh map per record, so every entry in the list is independent.
                HashMap<String, String> hashMap = new HashMap<String, String>();
                hashMap.put("wordname", wordname); // 1.英文名字
                hashMap.put("worddesc", worddesc); // 2.描述
                hashMap.put("bookid", bookid); // 3.分册ID
                hashMap.put("engvoice", engvoice); // 4.英式发音
                hashMap.put("amvoice", amvoice); // 5.美式发音
                hashMap.put("havepic", havepic); // 6.是否有图片
                hashMap.put("wordstate", wordstate);// 7.学习状态
                hashMap.put("remark", remark);// 8.备注说明
                hashMap.put("teststate", teststate);// 9.测试状态
                hashMap.put("voicesrc", voicesrc);// 10.发音来源信息
                lst_group_data.add(hashMap); // 加入到组

                sepPos = wordcontent.indexOf(DATA_FLIT_KEY);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.ibtn_back:
                finish();
                break;
            case R.id.btn_next:
                // After learning, the same book id and story title are handed to the test screen;
                // after a test, the "STORYLN" broadcast is sent for whatever receiver listens for
                // it.
                if(mi_curLearnState ==3) {
                    Intent intent = new Intent(this, LearnStoryTestActivity.class);
                    intent.putExtra("bookid", mstr_storykeytitle);
                    intent.putExtra("storyinfo", mstr_storytitle);
                    this.startActivity(intent);
                }else {
                    Intent intent_st = new Intent("com.zalvorix.liquan.engcorner.STORYLN");
                    if(intent_st != null) {
                        this.sendBroadcast(intent_st);
                    }
                }
                // Finishes on both branches, so this summary screen is never left on the back
                // stack.
                finish();
                break;
        }
    }
}
