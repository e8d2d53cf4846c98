/*
 * Displays the results screen after a review test, for the test type passed in the "testtype"
 * intent extra. It loads today's review-test log for the current book through CacheInfoMgr. From
 * that list it fills three familiarity counts by matching words against WordTable. It scores the
 * share of logged words that no longer need review, shows the score and saves it in shared
 * preferences under a per-type key. Back and next both close the screen.
 */
package com.zalvorix.liquan.engcorner;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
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

public class ReviewTestEndActivity extends AppCompatActivity implements View.OnClickListener
{
    private ViewGroup layout_show;//设置主背景
    private ImageButton ibtn_back;
    private Button btn_onlyknown;
    private Button btn_haveknown;
    private Button btn_veryknown;
    private TextView tv_learninfo;
    private ViewGroup adcontainer;//广告容器
    private Button btn_next;

    //数据结构常量定义
    final static String DATA_FLIT_KEY = "<br>";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_learnend);

        initUI();
        initContent();
    }

    private void initUI()
    {
        ibtn_back = (ImageButton)findViewById(R.id.ibtn_back);
        btn_onlyknown = (Button)findViewById(R.id.btn_onlyknown);
        btn_haveknown = (Button) findViewById(R.id.btn_haveknown);
        btn_veryknown = (Button) findViewById(R.id.btn_veryknown);
        btn_next = (Button)findViewById(R.id.btn_next);
        tv_learninfo = (TextView)findViewById(R.id.tv_learninfo);
        adcontainer = (ViewGroup)findViewById(R.id.adcontainer);
        layout_show = (ViewGroup) findViewById(R.id.layout_show);

        ibtn_back.setOnClickListener(this);
        btn_onlyknown.setOnClickListener(this);
        btn_haveknown.setOnClickListener(this);
        btn_veryknown.setOnClickListener(this);
        btn_next.setOnClickListener(this);
    }

    private void initContent()
    {
        // Defaults to type 0 when the intent carries no "testtype" extra.
        int testType = 0;
        String btnName = "复习测试结束";

        Intent itparam = getIntent();
        if (itparam != null)
        {
            testType = itparam.getIntExtra("testtype", 0);

            ArrayList<HashMap<String, String>> listdata = new ArrayList<HashMap<String, String>>();

            //加载当天的复习测试记录
            String strAllBookid = CacheInfoMgr.getCurLearnBookid(ReviewTestEndActivity.this);
            // The date is turned into a string and used together with the book id to select
            // today's entries in the log.
            String strCurrentDate = "" + CacheInfoMgr.getCurDateDay();
            CacheInfoMgr.Instance().loadReviewTestLog(this, strCurrentDate, strAllBookid, listdata);

            // The counts run before the score because both read the same list, and neither changes
            // it.
            initWordStateInfo(strAllBookid, listdata);
            initReviewScoreInfo(testType, listdata);
            
            // Values 0 to 3 each get their own label; any other value keeps the generic default.
            switch (testType)
            {
                case 0:
                    btnName = "英译汉测试结束";
                    break;
                case 1:
                    btnName = "汉译英测试结束";
                    break;
                case 2:
                    btnName = "听力测试结束";
                    break;
                case 3:
                    btnName = "拼写测试结束";
                    break;
            }
        }

        btn_next.setText(btnName);

        layout_show.setBackgroundResource(R.drawable.testend);
    }
    
    private void initReviewScoreInfo(int testType, ArrayList<HashMap<String, String>> listdata)
    {
        // Returns for a negative type, a type above 4, or a null list, and then shows no score and
        // saves none.
        if (testType < 0 || testType > "0000".length()
                || listdata == null)
        {
            return;
        }

        float fscore = 0;

        int iresult = 0;
        HashMap<String, String> worditem;
        // Null entries count in the total but never as passed, so they lower the score.
        int isize = listdata.size();
        for (int i=0; i<isize; i++)
        {
            worditem = listdata.get(i);
            if (worditem == null)
            {
                continue;
            }

            String strteststate = worditem.get("teststate");
            // An entry counts as passed when NeedReview reports that it needs no further review
            // for this test type.
            if (CacheInfoMgr.NeedReview(testType, strteststate) == false)
            {
                iresult ++;
            }
        }

        if (isize > 0)
        {
            // Truncates the percentage, for example 7 passed of 9 gives 77.77 and then 77; an
            // empty list skips both display and save.
            fscore = (float) (iresult * 100.0 / isize);
            int iscore = (int) fscore;
            if (iscore > 100)
            {
                iscore = 100;
            }

            tv_learninfo.setText("测试成绩：" + iscore);

            saveNewReviewScore(testType, iscore);
        }
    }

    private void saveNewReviewScore(int testType, int iscore)
    {
        String strkey = "";
        String strkeyVal = "" + iscore;
        // A type outside 0 to 3 leaves the key empty, so nothing is saved.
        switch (testType)
        {
            case 0:
                strkey = getResources().getString(R.string.entochtst_score);
                break;
            case 1:
                strkey = getResources().getString(R.string.chtoentst_score);
                break;

            case 2:
                strkey = getResources().getString(R.string.heartst_score);
                break;

            case 3:
                strkey = getResources().getString(R.string.pinwdtst_score);
                break;
        }

        if (strkey.length() > 0)
        {
            String strFileName = getResources().getString(R.string.config_file);
            try
            {
                SharedPreferences preferd = getSharedPreferences(strFileName, MODE_PRIVATE);
                SharedPreferences.Editor peredit = preferd.edit();

                peredit.putString(strkey, strkeyVal);

                // apply() writes asynchronously, and the score is stored as a string, such as
                // "77".
                peredit.apply();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    private void initWordStateInfo(String allBookid, ArrayList<HashMap<String, String>> listdata)
    {
        // A null list or a null or empty book id returns early, so the three buttons keep their
        // layout text.
        if (listdata == null || allBookid == null || allBookid.length() <= 0)
        {
            return;
        }

        int onlyKnown = 0;//0 < wordstate < 70
        int haveKnown = 0;//其余 wordstate < 100
        int veryKnown = 0;//>= 100

        MyOpenHelper dbHelper = new MyOpenHelper(ReviewTestEndActivity.this);
        try
        {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            if (db != null)
            {
                //根据课本id查询单词表
                Cursor cursor = db.query("WordTable", null, "bookid = ? ", new String[]{allBookid}, null, null, null);
                if (cursor != null)
                {
                    // Each table row is matched against the log by scanning the list for the same
                    // wordname, so work grows with rows times list entries.
                    for (boolean hasdata = cursor.moveToFirst(); hasdata; hasdata = cursor.moveToNext())
                    {
                        String wordname = cursor.getString(cursor.getColumnIndex("wordname"));
                        long wordstate = cursor.getLong(cursor.getColumnIndex("wordstate"));

                        HashMap<String, String> worditem;
                        int isize = listdata.size();
                        for (int i=0; i<isize; i++)
                        {
                            worditem = listdata.get(i);
                            if (worditem == null)
                            {
                                continue;
                            }

                            String strword = worditem.get("wordname");
                            if (strword == null || strword.equals(wordname) == false)
                            {
                                continue;
                            }

                            // States strictly between WORD_NOT_KNOWN and WORD_HAVE_KNOWN count as
                            // only-known, states at or above WORD_VERY_KNOWN as very-known, and
                            // every other state as have-known.
                            if (wordstate > CacheInfoMgr.WORD_NOT_KNOWN && wordstate < CacheInfoMgr.WORD_HAVE_KNOWN)
                            {
                                onlyKnown ++;
                            }
                            else if (wordstate >= CacheInfoMgr.WORD_VERY_KNOWN)
                            {
                                veryKnown ++;
                            }
                            else
                            {
                                haveKnown ++;
                            }

                            // Stops at the first match, so each table row adds at most one to a
                            // count.
                            break;
                        }
                    }

                    cursor.close();
                }

                db.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Reached even after an exception, so the buttons show whatever was counted before the
        // failure.
        btn_onlyknown.setText("" + onlyKnown);
        btn_haveknown.setText("" + haveKnown);
        btn_veryknown.setText("" + veryKnown);
    }

    //从复习单词文件中加载单词数据
    private void loadGroupData(ArrayList<HashMap<String, String>> listdata)
    {
        if (listdata == null)
        {
            return;
        }

        String strReviewFile = CacheInfoMgr.getStoryWordPathFile(this, getResources().getString(R.string.reviewword_file));
        File fi = new File(strReviewFile);
        if (fi.exists() == false)
        {
            return;
        }

        FileInputStream is = null;
        BufferedReader reader = null;
        StringBuilder sbFileData = new StringBuilder();

        try
        {
            is = new FileInputStream(fi);
            reader = new BufferedReader(new InputStreamReader(is));
            String lineTxt = null;
            while((lineTxt = reader.readLine()) != null)
            {
                if (lineTxt.trim().length() > 0)
                {
                    sbFileData.append(lineTxt);
                }
            }
        }
        catch (FileNotFoundException ex)
        {
            ex.printStackTrace();
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close();

                    is.close();
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                }
            }
        }

        String strAllReviewData = sbFileData.toString();
        if (strAllReviewData != null && strAllReviewData.length() > 0)
        {
            //数据格式以<br>分行，逐条分拆
            int indx = strAllReviewData.indexOf(DATA_FLIT_KEY);
            String strtempdata = "";
            String strwordname = "";
            String strdataKey = "";
            String strdataVal = "";

            while ((indx >= 0) && (strAllReviewData.length() > 0))
            {
                strtempdata = strAllReviewData.substring(0, indx);
                strAllReviewData = strAllReviewData.substring(indx + DATA_FLIT_KEY.length());

                //按key取出各字段的值
                strdataKey = "wordname";
                strwordname = CacheInfoMgr.getValueByKey(strtempdata, strdataKey);
                strdataKey = "worddesc";
                strdataVal = CacheInfoMgr.getValueByKey(strtempdata, strdataKey);
                String strbookid = CacheInfoMgr.getValueByKey(strtempdata, "bookid");
                String strTestState = CacheInfoMgr.getValueByKey(strtempdata, "teststate");

                //带返回的缓冲列表
                HashMap<String, String> hashmapTemp = new HashMap<String, String>();

                hashmapTemp.put("wordname", strwordname);
                hashmapTemp.put("worddesc", strdataVal);
                hashmapTemp.put("bookid", strbookid);
                hashmapTemp.put("teststate", strTestState);

                listdata.add(hashmapTemp);
                indx = strAllReviewData.indexOf(DATA_FLIT_KEY);
            }
        }

    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onClick(View v)
    {
        // Back and next both just finish(); the three count buttons share this listener but match
        // no case, so tapping them does nothing.
        switch (v.getId())
        {
            case R.id.ibtn_back:
                finish();
                break;
            case R.id.btn_next:
            {
                finish();
            }
            break;
        }
    }
}
