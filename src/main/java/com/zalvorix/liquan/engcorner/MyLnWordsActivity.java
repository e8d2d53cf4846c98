/*
 * Shows the user's learned words, filtered by learning state. On creation a shared MediaPlayer is
 * made, the views and list adapter are wired to it, the requested state is read from the launching
 * intent, and loadContent fills the list. loadContent reads the whole offline learn table from
 * disk and splits it into records. It keeps the records whose numeric state falls in the chosen
 * band, flags words found in the user's own word book, then highlights the matching tab and shows
 * the count. Tapping a tab changes the band and reloads, and destroying the activity releases the
 * player.
 */
package com.zalvorix.liquan.engcorner;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/*++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
类名：MyLnWordsActivity
描述：该类为我的单词界面，按学习状态显示单词
++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++*/
public class MyLnWordsActivity extends AppCompatActivity implements View.OnClickListener {
    //定义常量
    static final String DATA_FLIT_KEY = "<br>";

    //定义函数变量
    private ImageButton ibtn_back;
    private Button btn_mosheng;
    private Button btn_yixue;
    private Button btn_zhangwo;
    private Button btn_weixue;
    private RecyclerView lv_mywordlist;
    private TextView tv_infoshow;

    /**
     * Created before initUI so the adapter receives a live player; it is stopped, released and set
     * to null in onDestroy.
     */
    private MediaPlayer mplayer;

    private ArrayList<HashMap<String, String>> msgListData; //消息列表数据
    private WordTableAdapter wordTableAdapter;
    /**
     * The state band that loadContent keeps; it holds one of the CacheInfoMgr word-state constants
     * and drives both the filter and which tab is highlighted.
     */
    private int mi_dataType;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mywords);

        // The player must exist before initUI, because initUI hands it to the adapter; swapping
        // these two calls would give the adapter null.
        initMediaPlayer();
        initUI();

        mi_dataType=CacheInfoMgr.WORD_VERY_KNOWN;
        Intent intent=this.getIntent();
        if(intent!=null){
            // Without a "wordstate" extra the screen opens on the WORD_VERY_KNOWN band.
            mi_dataType= intent.getIntExtra("wordstate",CacheInfoMgr.WORD_VERY_KNOWN);
        }
        loadContent();
    }

    //初始化UI
    private void initUI(){
        ibtn_back=findViewById(R.id.ibtn_back);
        tv_infoshow=findViewById(R.id.tv_infoshow);
        btn_yixue=findViewById(R.id.btn_yixue);
        btn_zhangwo=findViewById(R.id.btn_zhangwo);
        btn_mosheng=findViewById(R.id.btn_mosheng);
        btn_weixue=findViewById(R.id.btn_weixue);
        lv_mywordlist=findViewById(R.id.tv_mywordlist);

        // The not-learned tab is hidden, and onClick has no case for its id, so its listener falls
        // to the default branch and does nothing.
        btn_weixue.setVisibility(View.GONE);
        ibtn_back.setOnClickListener(this);
        btn_yixue.setOnClickListener(this);
        btn_zhangwo.setOnClickListener(this);
        btn_mosheng.setOnClickListener(this);
        btn_weixue.setOnClickListener(this);

        //新建Adapter方式
        LinearLayoutManager manager = new LinearLayoutManager(this);
        lv_mywordlist.setLayoutManager(manager);
        msgListData=new ArrayList<>();
        wordTableAdapter=new WordTableAdapter(this, msgListData);
        wordTableAdapter.setDataState(17);
        lv_mywordlist.setAdapter(wordTableAdapter);
        //支持流畅播放
        wordTableAdapter.setMplayer(mplayer);
    }//endof initUI
    //初始化按钮UI
    private String initBtnUI(){
        // Colours green only the tab whose constant equals mi_dataType, colours every other tab
        // dark, and returns the green tab's text; if no constant matches, all tabs are dark and
        // the caption is empty.
        String btncaption="";
        if(mi_dataType==CacheInfoMgr.WORD_ONLY_KNOWN) {
            btn_mosheng.setBackgroundColor(getResources().getColor(R.color.colorGreenLight));
            btncaption=btn_mosheng.getText().toString();
        }else{
            btn_mosheng.setBackgroundColor(getResources().getColor(R.color.colorDarkLight));
        }
        if(mi_dataType==CacheInfoMgr.WORD_HAVE_KNOWN) {
            btn_yixue.setBackgroundColor(getResources().getColor(R.color.colorGreenLight));
            btncaption=btn_yixue.getText().toString();
        }else{
            btn_yixue.setBackgroundColor(getResources().getColor(R.color.colorDarkLight));
        }
        if(mi_dataType==CacheInfoMgr.WORD_NOT_KNOWN) {
            btn_weixue.setBackgroundColor(getResources().getColor(R.color.colorGreenLight));
            btncaption=btn_weixue.getText().toString();
        }else{
            btn_weixue.setBackgroundColor(getResources().getColor(R.color.colorDarkLight));
        }
        if(mi_dataType==CacheInfoMgr.WORD_VERY_KNOWN) {
            btn_zhangwo.setBackgroundColor(getResources().getColor(R.color.colorGreenLight));
            btncaption=btn_zhangwo.getText().toString();
        }else{
            btn_zhangwo.setBackgroundColor(getResources().getColor(R.color.colorDarkLight));
        }

        return btncaption;
    }//endof
    //加载内容
    private void loadContent(){
        // msgListData is created in initUI, so a call made before initUI returns without doing
        // anything.
        if(msgListData==null) return;
        msgListData.clear();

        //加载用户自己加入的单词
        Set<String> diywords=new HashSet<>();
        // Collects the words of the user's own book into diywords, which is used below to tag
        // matching entries.
        CacheInfoMgr.Instance().loadWordfromBook(this,"SYSBOOK_DIY",diywords);

        //打开离线下来的表
        String strLearTablefile= getResources().getString(R.string.leartable_file);
        String str_separatefilepath= CacheInfoMgr.Instance().getSystemDBPath(this,strLearTablefile);
        File learntable = new File(str_separatefilepath, strLearTablefile);
        // With no table file, the cleared list is shown empty and the count reads 0.
        if(!learntable.exists()){
            wordTableAdapter.notifyDataSetChanged();
            tv_infoshow.setText("（"+initBtnUI()+"数量："+0+"）");
            return;
        }
        InputStream inputStream=null;
        BufferedReader reader = null;
        String lineStr="";
        StringBuilder sbAllData=new StringBuilder("");
        try{
                inputStream = new FileInputStream(learntable);
            reader = new BufferedReader( new InputStreamReader(inputStream));
            lineStr = reader.readLine();
            while(lineStr !=null) {
                // Non-blank lines are appended with no separator, so a record may span several
                // lines and only the "<br>" marker splits records; blank lines are dropped.
                if(lineStr.trim().length()>0) {//加入到上一行中
                    sbAllData.append(lineStr);
                }
                //获取下面一行的数据
                lineStr = reader.readLine();
            }
        }catch(FileNotFoundException fex){
            // On a read error the text gathered so far is still parsed below.
            fex.printStackTrace();
        }catch( IOException io){
            io.printStackTrace();
        }finally {
            try {
                //关闭资源
                if(reader!=null) reader.close();
                if(inputStream!=null) inputStream.close();
            } catch (IOException io) {
                io.printStackTrace();
            }
        }
        //一次性读取完所有内容，现在进行分解为单个单词
        String strAllWords=sbAllData.toString();
        int wordcnt=0;
        if(strAllWords!=null && strAllWords.length()>0){
            int pos=strAllWords.indexOf(DATA_FLIT_KEY);
            // Each pass cuts off the text before the next "<br>" as one record and keeps the rest.
            // For "a<br>b<br>c" the records are "a" and "b", and the trailing "c" is never parsed
            // because no marker follows it, so every record must end with the separator.
            while(pos>=0 && strAllWords.length()>0){
                //取得一段单词的数据
                String strRecord=strAllWords.substring(0,pos);
                //保留剩余的数据
                strAllWords=strAllWords.substring(pos+DATA_FLIT_KEY.length());
                //从标签分解数据
                String wordname=CacheInfoMgr.getValueByKey(strRecord,"wordname");
                String worddesc=CacheInfoMgr.getValueByKey(strRecord,"worddesc");
                String bookid=CacheInfoMgr.getValueByKey(strRecord,"bookid");
                String engvoice=CacheInfoMgr.getValueByKey(strRecord,"engvoice");
                String amvoice=CacheInfoMgr.getValueByKey(strRecord,"amvoice");
                String havepic=CacheInfoMgr.getValueByKey(strRecord,"havepic");
                String wordstate=CacheInfoMgr.getValueByKey(strRecord,"wordstate");
                String remark=CacheInfoMgr.getValueByKey(strRecord,"remark");
                String voicesrc=CacheInfoMgr.getValueByKey(strRecord,"voicesrc");

                HashMap<String, String> map = new HashMap<>();
                //放入相关单词的信息
                map.put("wordname",wordname);
                map.put("worddesc",worddesc);

                map.put("bookid",bookid);
                map.put("engvoice",engvoice);
                map.put("amvoice",amvoice);
                map.put("havepic",havepic);
                map.put("remark",remark);
                map.put("voicesrc",voicesrc);
                map.put("wordstate",wordstate);

                //取得相关的状态
                int i_wordstate=50;
                // A missing or non-numeric state defaults to 50, which then lands in whichever
                // band the thresholds put it.
                if(CacheInfoMgr.isNumeric(wordstate)){
                    i_wordstate=CacheInfoMgr.parse2Int(wordstate);
                }

                map.put("showtag","1");
                //判断单词是否为用户自己加入
                for(String worditem:diywords){
                    if(!worditem.equals(wordname)) continue;
                    map.put("diyornot","Y");
                    break;
                }//enddo worditem

                //按状态筛选
                if (mi_dataType == CacheInfoMgr.WORD_VERY_KNOWN) { //已经学会类
                    if (i_wordstate >= CacheInfoMgr.WORD_VERY_KNOWN) {
                        wordcnt++;
                        msgListData.add(map);
                    }
                } else if (mi_dataType == CacheInfoMgr.WORD_HAVE_KNOWN) { //已经熟悉类型
                    if (i_wordstate >= CacheInfoMgr.WORD_HAVE_KNOWN && i_wordstate < CacheInfoMgr.WORD_VERY_KNOWN) {
                        wordcnt++;
                        msgListData.add(map);
                    }
                } else if (mi_dataType == CacheInfoMgr.WORD_ONLY_KNOWN) { //陌生单词
                    if (i_wordstate > CacheInfoMgr.WORD_NOT_KNOWN && i_wordstate < CacheInfoMgr.WORD_HAVE_KNOWN) {
                        wordcnt++;
                        msgListData.add(map);
                    }
                }
                    //查找下一个符号
                pos=strAllWords.indexOf(DATA_FLIT_KEY);
            }//end of while
        }//endof if
        //刷新列表
        wordTableAdapter.notifyDataSetChanged();

        //初始化按钮状态
        String btncaption=initBtnUI();
        // Shows the selected tab's text and the number of kept words in full-width brackets; for
        // example, 12 kept records show that tab's text followed by 数量：12.
        tv_infoshow.setText("（"+btncaption+"数量："+wordcnt+"）");
    }//endofloadContent

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //关闭声音
        releaseMediaPlayer();
    }

    @Override
    public void onClick(View v) {
        // Each tab sets the band and rereads the whole file from disk; no parsed copy of the table
        // is kept between loads.
        switch (v.getId()) {
            case R.id.ibtn_back:
                finish();
                break;
            case R.id.btn_mosheng:
                mi_dataType=CacheInfoMgr.WORD_ONLY_KNOWN;
                loadContent();
                break;
            case R.id.btn_yixue:
                mi_dataType=CacheInfoMgr.WORD_HAVE_KNOWN;
                loadContent();
                break;
            case R.id.btn_zhangwo:
                mi_dataType=CacheInfoMgr.WORD_VERY_KNOWN;
                loadContent();
                break;
            default:
                break;
        }
    }

    // 初始化MediaPlayer
    private void initMediaPlayer() {
        mplayer = new MediaPlayer();
    }
    // 释放MediaPlayer
    private void releaseMediaPlayer() {
        // Setting the field to null makes a second call to this method do nothing.
        if (mplayer != null) {
            mplayer.stop();
            mplayer.release();
            mplayer = null;
        }
    }
}
