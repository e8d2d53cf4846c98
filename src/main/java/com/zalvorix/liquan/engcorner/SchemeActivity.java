/*
 * Shows every word of the current book with the study day it falls on, and lets the user choose
 * how many words to learn each day. onCreate builds the views, then the picker, then loads the
 * book's words from the WordTable query into msgListData and numbers their days. The daily count
 * lives in the private preferences file, under the key both `getSchemtItemIdx` and
 * `setSchemeItemIdx` use. Choosing an option in the picker saves a new count and recomputes every
 * day label in the shared list, and the adapter then redraws it.
 */
package com.zalvorix.liquan.engcorner;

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
import android.widget.ListView;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.zalvorix.liquan.engcorner.sqlite.MyOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class SchemeActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageButton ibtn_back;
    private TextView tv_title;
    private Button btn_schemedays;
    private Button btn_todaywords;
    private ListView lv_scheme;
    /**
     * This is the same list object the adapter holds, so it is changed in place and then
     * `notifyDataSetChanged` is called; it is never replaced.
     */
    private ArrayList<HashMap<String, String>> msgListData;
    private SchemeWordAdapter schemeWordAdapter;

    private ArrayList<String> mHobbyNameList;
    private OptionsPickerView mHobbyPickerView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scheme);

        // init_UI has to run first, because load_Content and the picker callback both use
        // `msgListData`, the buttons and the adapter that it creates.
        init_UI();

        init_SchemePicker();

        load_Content();
    }

    private void init_SchemePicker(){
        // 分割线颜色
        final int lineColor = getResources().getColor(R.color.pickerview_divider_color);
        // 每天学习的单词数选项
        String []arrGrades = getResources().getStringArray(R.array.words_num);
        // The option labels are copied in resource order, so option index `i` stands for `(i+1)*5`
        // words, the mapping that `setSchemeItemIdx` and `getSchemtItemIdx` use.
        mHobbyNameList = new ArrayList<String>();
        for(int i=0; i<arrGrades.length; i++){
            mHobbyNameList.add(arrGrades[i]);
        }

        // Opens the picker on the option that matches the saved daily count.
        int idx = getSchemtItemIdx();
        mHobbyPickerView = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                // 保存设定的每天单词学习数
                setSchemeItemIdx(options1);
                // 刷新
                refreshDataUI();
            }
        }).setDecorView((ViewGroup)findViewById(R.id.layout_scheme))
                .setTitleText("每日学习单词数")
                .setTitleSize(18)
                .setTitleColor(getResources().getColor(R.color.pickerview_title_text_color))
                .setCancelText("取消")
                .setCancelColor(getResources().getColor(R.color.pickerview_cancel_text_color))
                .setSubmitText("确定")
                .setSubmitColor(getResources().getColor(R.color.pickerview_submit_text_color))
                .setContentTextSize(20)
                .setTextColorCenter(getResources().getColor(R.color.pickerview_center_text_color))
                .setLineSpacingMultiplier(1.8f)
                .setDividerColor(lineColor)
                .setSelectOptions(idx)
                .build();
        //标签列表
        mHobbyPickerView.setPicker(mHobbyNameList);
    }
    /**
     * Indices outside the option list, and calls made before the picker list exists, are ignored
     * and nothing is saved.
     */
    private void setSchemeItemIdx(int idx){
        if(mHobbyNameList == null){ return; }

        if(idx >= 0 && idx < mHobbyNameList.size()) {
            // 获取偏好文件名
            final String configName = getResources().getString(R.string.config_file);
            SharedPreferences sp = getSharedPreferences(configName, MODE_PRIVATE);

            // 获取偏好单词数字段名
            final String keyWordsNum = getResources().getString(R.string.wordnum_grpkey);

            // 保存设定的每天单词学习数（选项 idx 对应 (idx+1)*5 个）
            SharedPreferences.Editor editor = sp.edit();
            // For example, option index 2 stores (2+1)*5 = 15 words per day.
            editor.putInt(keyWordsNum, (idx+1)*5 );
            editor.apply();
        }
    }
    private int getSchemtItemIdx(){
        // 获取偏好文件名
        final String configName = getResources().getString(R.string.config_file);
        SharedPreferences sp = getSharedPreferences(configName, MODE_PRIVATE);

        // 获取偏好单词数字段名
        final String keyWordsNum = getResources().getString(R.string.wordnum_grpkey);

        // This is the reverse of `setSchemeItemIdx`: a stored 15 gives 15/5-1 = 2. When nothing is
        // saved yet, the index comes from `CacheInfoMgr.WORD_NUM_PERGRP`.
        int idx = sp.getInt(keyWordsNum, CacheInfoMgr.WORD_NUM_PERGRP) / 5 - 1;

        return idx;
    }

    private void init_UI(){
        ibtn_back = (ImageButton)findViewById(R.id.ibtn_back);
        tv_title = (TextView)findViewById(R.id.tv_title);

        tv_title.setText(CacheInfoMgr.getCurLearnBookName(this));

        btn_schemedays = (Button)findViewById(R.id.btn_schemedays);
        btn_todaywords = (Button)findViewById(R.id.btn_todaywords);

        ibtn_back.setOnClickListener(this);
        btn_schemedays.setOnClickListener(this);
        btn_todaywords.setOnClickListener(this);

        // 单词列表
        lv_scheme = (ListView)findViewById(R.id.lv_scheme);
        // The adapter is given this list directly, so later changes to it show up after the
        // adapter is notified.
        msgListData = new ArrayList<HashMap<String, String>>();
        schemeWordAdapter = new SchemeWordAdapter(this, msgListData);
        lv_scheme.setAdapter(schemeWordAdapter);
    }
    /**
     * Loads the words before numbering them, because refreshDataUI only labels entries that are
     * already in the list.
     */
    private void load_Content(){
        String bookid = CacheInfoMgr.getCurLearnBookid(this);
        loadWordsFromDb(bookid);

        refreshDataUI();
    }

    /**
     * When no count has been saved, this method uses 10 words per day, not the default that
     * `getSchemtItemIdx` uses.
     */
    private void refreshDataUI(){
        if(msgListData == null){
            return;
        }
        final int DEFAULT_WORDSNUM = 10;

        // 获取偏好文件名
        final String configName = getResources().getString(R.string.config_file);
        SharedPreferences sp = getSharedPreferences(configName, MODE_PRIVATE);

        // 获取偏好单词数字段名
        final String keyWordsNum = getResources().getString(R.string.wordnum_grpkey);
        // 默认每天单词数是 10 个
        int wordsnum = sp.getInt(keyWordsNum, DEFAULT_WORDSNUM);

        // `index` counts the places left in the current day. Its first value is `wordsnum`, so the
        // first word uses one place and day 1 holds exactly `wordsnum` words.
        int curdays = 1;
        int index = wordsnum;
        btn_todaywords.setText(wordsnum+"");
        for (int i = 0; i < msgListData.size(); i++) {
            HashMap<String, String> hashMap = msgListData.get(i);
            if(hashMap == null){
                continue;
            }
            // Tracing `wordsnum` = 2: words 0 and 1 take `index` from 2 to 0 on day 1, then word 2
            // resets it to 1 and starts day 2. Null entries are skipped and take no place.
            if(index > 0 ) {
                index--;
            }else{
                index = wordsnum - 1;
                curdays++;
            }
            hashMap.put(SchemeWordAdapter.KEY_WORD_SCHEME, "第 "+curdays+" 天");
        }
        // After the loop, `curdays` is the last day used. An empty list leaves it at 1.
        btn_schemedays.setText(curdays+"");

        schemeWordAdapter.notifyDataSetChanged();
        // The daily count is passed back to the calling activity as the result code.
        setResult( wordsnum );

    }

    /**
     * A null or empty book id returns at once and leaves the list as it was.
     */
    private void loadWordsFromDb(String bookid){
        if(bookid == null || bookid.length() <= 0){
            return;
        }
        // The list is cleared before the query, so if the query fails the list is empty or only
        // partly filled.
        msgListData.clear();
        MyOpenHelper myOpenHelper = new MyOpenHelper(this);
        // Only rows whose bookid equals this id exactly are loaded.
        String sql = "select * from WordTable where bookid = ?;";
        try{
            SQLiteDatabase db = myOpenHelper.getReadableDatabase();
            if (db != null) {
                Cursor cursor = db.rawQuery(sql, new String[]{bookid});
                if(cursor != null){
                    //遍历Cursor结果集
                    boolean bNext = false;
                    int nIndex = -1;
                    // Each row adds one map to the list. The day label starts empty and is filled
                    // in by refreshDataUI.
                    for(bNext = cursor.moveToFirst(); bNext; bNext = cursor.moveToNext()) {
                        nIndex = cursor.getColumnIndex("wordname");
                        String wordname = cursor.getString(nIndex);

                        HashMap<String, String> hashMap = new HashMap<String, String>();
                        hashMap.put(SchemeWordAdapter.KEY_WORD_NAME, wordname);
                        hashMap.put(SchemeWordAdapter.KEY_WORD_SCHEME, "");

                        msgListData.add(hashMap);
                    }

                    cursor.close();
                }

                db.close();
            }

        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Both count buttons open the same picker.
        switch (id){
            case R.id.ibtn_back: {
                finish();
            }break;
            case R.id.btn_schemedays:
            case R.id.btn_todaywords:{
                // 设置选择项
                int idx = getSchemtItemIdx();
                // Sets the selection again from the saved count before showing the picker, so it
                // matches the value that is stored.
                mHobbyPickerView.setSelectOptions(idx);
                // 显示选择器
                mHobbyPickerView.show();
            }break;
            default:
                break;
        }
    }
}
