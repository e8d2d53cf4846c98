/*
 * Shows a word table for one word list in a RecyclerView backed by WordTableAdapter over
 * msgListData. onCreate binds the views and adapter first, then, if the activity was started with
 * an intent, opens a readable word database and loads content from the intent's "wordlist" bundle.
 * load_Content reads a book id and word state from that bundle and refreshes the adapter. The
 * database and cursor are kept in fields from onCreate until onDestroy releases them. The back
 * button and the back key both set result code 32 for the starting activity before the screen
 * closes.
 */
package com.zalvorix.liquan.engcorner;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalvorix.liquan.engcorner.sqlite.MyOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class LearnMainActivity_bak extends AppCompatActivity implements  View.OnClickListener {
    private RecyclerView lv_wordtable;
    private WordTableAdapter wordTableAdapter;
    private ArrayList<HashMap<String, String>> msgListData;
    private TextView tv_tiptitle;
    private ImageButton ibtn_back;
    private ImageButton ibtn_setting;
    private ImageButton ibtn_playlist;

    private int mi_curGroupId; //从1开始
    private int mi_perGroupNum;//每页数量

    /**
     * The cursor and database are held between calls, and closeWordDb null-checks both before
     * closing.
     */
    private Cursor mcursor_WordList = null;//每组数据的游标
    private SQLiteDatabase mdb_StoreImgDB = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_learn);
        mi_curGroupId = 1;
        initUI();
        Intent intent = getIntent();
        if(intent !=null){
            openWordDb();
            Bundle bundle = intent.getBundleExtra("wordlist");
            load_Content(bundle);
        }
    }

    /**
     * If opening fails, the error is only printed and mdb_StoreImgDB stays null.
     */
    private void openWordDb(){
        MyOpenHelper dbHd = new MyOpenHelper(this);
        try {
            mdb_StoreImgDB = dbHd.getReadableDatabase();
            mcursor_WordList = null;
        } catch (Exception e){
            e.printStackTrace();
        }

    }
    /**
     * Closes the cursor before the database it reads from, and nulls both so a second call does
     * nothing.
     */
    private void closeWordDb(){
        if(mcursor_WordList != null) {
            mcursor_WordList.close();
            mcursor_WordList = null;
        }
        if(mdb_StoreImgDB != null) {
            mdb_StoreImgDB.close();
            mdb_StoreImgDB = null;
        }
    }

    @Override
    protected void onDestroy() {
        closeWordDb();
        super.onDestroy();
    }

    /**
     * This must run before load_Content, which calls the adapter created here.
     */
    private void initUI(){
        ibtn_back = (ImageButton)findViewById(R.id.ibtn_back);
        ibtn_setting = (ImageButton)findViewById(R.id.ibtn_setting);
        ibtn_playlist = (ImageButton)findViewById(R.id.ibtn_playlist);
        tv_tiptitle = (TextView)findViewById(R.id.tv_tiptitle);
        ibtn_back.setOnClickListener(this);
        ibtn_setting.setOnClickListener(this);
        ibtn_playlist.setOnClickListener(this);
        lv_wordtable = (RecyclerView)findViewById(R.id.lv_wordtable) ;
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        lv_wordtable.setLayoutManager(layoutManager);
        msgListData = new ArrayList<HashMap<String, String>>();
        wordTableAdapter = new WordTableAdapter(this, msgListData);
        lv_wordtable.setAdapter(wordTableAdapter);

    }
    private void load_Content(Bundle bundle){
        // A null bundle leaves the table as it is. A missing wordstate reads as 0.
        if(msgListData != null && bundle != null) {
            String strBookId = bundle.getString("bookid");
            int iWordState = bundle.getInt("wordstate",0);

            wordTableAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ibtn_back:
                setResult(32);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        switch (keyCode) {
            // The result is set here, and the super call still handles the back key itself.
            case KeyEvent.KEYCODE_BACK:
                setResult(32);
                break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

}
