/*
 * Binds a list of word records, each a string map, to RecyclerView rows that show the word, its
 * meaning and a selection icon, and handles each row's four buttons. Each holder keeps the adapter
 * index it was last bound to, and every click handler reads the map at that index from the shared
 * list. Row state therefore lives in the maps, and binding restores it after a view is recycled.
 * Clicks flip the "diyornot" and "showtag" flags, update the "SYSBOOK_DIY" book through
 * CacheInfoMgr, open LearnWordActivity, or play the word through the MediaPlayer given by
 * setMplayer.
 */
package com.zalvorix.liquan.engcorner;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class WordTableAdapter extends RecyclerView.Adapter<WordTableAdapter.WordHolder> {
    private Context mContext;
    private LayoutInflater inflater;
    /**
     * Held by reference, not copied, so the flags the click handlers write into these maps are
     * visible to whoever passed the list in.
     */
    private ArrayList<HashMap<String, String>> arrDataList;

    /**
     * Values for a holder's mi_showDesc.
     */
    public static final int HIDE_DESC = 0;
    public static final int SHOW_DESC = 1;

    /**
     * STATE_LEARN is the constructor default; only STATE_ONLY_SHOW is tested, in the WordHolder
     * constructor, so setDataState affects only holders created after the call.
     */
    public static final int STATE_LEARN = 16;
    public static final int STATE_ONLY_SHOW = 17;
    private int miDataState;

    /**
     * Map key whose value "1" means the meaning is shown; when binding, a missing key also counts
     * as shown.
     */
    public static final String KEY_DESC_SHOWTAG = "showtag";

    /**
     * One player shared by all rows; until setMplayer supplies one, every play request does
     * nothing.
     */
    private MediaPlayer mplayer;

    public WordTableAdapter(Context context, ArrayList<HashMap<String, String>> arrList){
        mContext = context;
        arrDataList = arrList;
        inflater = LayoutInflater.from(mContext);
        miDataState = STATE_LEARN;
        mplayer = null;
    }

    public void setMplayer(MediaPlayer mp){
        mplayer = mp;
    }

    /**
     * RecyclerView passes the view type in this int, not a position.
     */
    public WordHolder onCreateViewHolder(ViewGroup parent, int position){
        View view = inflater.inflate(R.layout.item_word, parent, false);

        WordHolder holder = new WordHolder(view);
        return holder;
    }

    public void setDataState(int i_State){
        miDataState = i_State;
    }

    /**
     * Fills the row from the map at this index; every guard returns before any view is touched.
     */
    public void onBindViewHolder(WordHolder holder, int position){
        if (mContext == null || arrDataList == null){
            return;
        }
        if (position < 0 || position >= arrDataList.size()){
            return;
        }
        HashMap<String, String>map_data = arrDataList.get(position);
        if (map_data == null){
            return;
        }

        // Click handlers read this index rather than capturing data, so a recycled holder acts on
        // the row it now shows.
        holder.mi_position = position;

        //单词
        String strWord = map_data.get("wordname");
        holder.btn_wordtitle.setText(strWord);
        //显示中文片段
        String strshow = map_data.get(KEY_DESC_SHOWTAG);
        // Example: a missing key or "1" gives SHOW_DESC and the meaning text; "0" gives HIDE_DESC
        // and the R.string.showdesc_txt tip instead.
        if (strshow == null || strshow.equals("1")){
            holder.mi_showDesc = SHOW_DESC;
        } else {
            holder.mi_showDesc = HIDE_DESC;
        }
        //中文解释
        String strdesc = map_data.get("worddesc");
        // The meaning is stored as the button's tag whether or not it is displayed.
        holder.btn_worddesc.setTag(strdesc);

        if (holder.mi_showDesc == HIDE_DESC){
            String strTip = mContext.getResources().getString(R.string.showdesc_txt);
            holder.btn_worddesc.setText(strTip);
        } else{
            holder.btn_worddesc.setText(strdesc);
        }

        //图片状态
        String strdiyornot = map_data.get("diyornot");
        // A missing value or "N" shows the unselected icon; any other value, such as the "Y"
        // written by the click handler, shows the selected one.
        if (strdiyornot == null || strdiyornot.equals("N")){
            holder.ibtn_chgdiystate.setImageResource(R.drawable.unselect);
        } else {
            holder.ibtn_chgdiystate.setImageResource(R.drawable.select);
        }
    }

    public int getItemCount(){
        if (arrDataList != null){
            return arrDataList.size();
        } else {
            return 0;
        }
    }


    //播放声音
    private void playVoice(String strWord, int isLearnChinese, String strEngVoice){
        // Picks a source by voice code: "1" plays the URL from getWordVoiceBaiduURL, and any other
        // code accepted by isNumeric, with null or blank treated as "0", plays a local MP3 when
        // its file exists and otherwise the URL from getWordVoiceURL.
        if (strWord == null || strWord.trim().length() <= 0 || mContext == null) {
            return;
        }

        if (strEngVoice == null || strEngVoice.trim().length() <= 0){
            strEngVoice = "0";
        }
        if (CacheInfoMgr.isNumeric(strEngVoice) == false){
            return;
        }
        if (strEngVoice.equals("1")){
            //直接用百度在线发声
            String strVoiceURL = CacheInfoMgr.getWordVoiceBaiduURL(mContext, strWord, CacheInfoMgr.parse2Int(strEngVoice));
            playVoiceSource(strVoiceURL);
        } else {
            //先看本地是否有语音文件，有就直接播放，没有的话就用在线地址播放
            String wrod_MP3voice = strWord.replace("’", "'"); //替换掉特殊的字符
            String mp3FileName = CacheInfoMgr.Instance().getSystemDBPath(mContext, wrod_MP3voice + ".mp3");
            String strVoicePath = CacheInfoMgr.getWordVoicePath(mContext, wrod_MP3voice, isLearnChinese, mp3FileName);

            File file = new File(strVoicePath);
            if (file.exists()) {
                playVoiceSource(strVoicePath);
            } else {
                String strVoiceURL = CacheInfoMgr.getWordVoiceURL(mContext, wrod_MP3voice, isLearnChinese);
                playVoiceSource(strVoiceURL);
            }
        }
    }

    //播放声音源
    private void playVoiceSource(final String strSource){
        // Null or empty sources are dropped before a thread is started.
        if (strSource == null || strSource.length() <= 0){
            return;
        }

        // prepare() blocks, and for a URL it also loads the stream, so the work runs off the main
        // thread; locking on the shared player makes overlapping taps run their reset,
        // setDataSource, prepare and start one after another, and reset returns the player to the
        // idle state that setDataSource requires.
        new Thread(){
            public void run(){
                try{
                    // Read once into a local so the same player object is locked and used for the
                    // whole sequence.
                    MediaPlayer mp = mplayer;
                    if (mp != null){
                        synchronized (mp){
                            mp.reset();
                            mp.setDataSource(strSource);
                            mp.prepare();
                            mp.start();
                        }
                    }
                } catch(Exception ex){
                    ex.printStackTrace();
                }
            }
        }.start();
    }



    class WordHolder extends RecyclerView.ViewHolder{
        /**
         * Starts at -1, which the range check in each handler rejects until the first bind.
         */
        int mi_position = -1;
        Button btn_wordtitle, btn_worddesc;
        ImageButton ibtn_playmp3, ibtn_chgdiystate;

        String strbookid, strwordname, strworddesc, stramvoice, strengvoice, strwordstate, strhavepic;
        int mi_showDesc;

        public WordHolder(View view){
            super(view);
            btn_wordtitle = view.findViewById(R.id.btn_wordtitle);
            btn_worddesc = view.findViewById(R.id.btn_worddesc);
            ibtn_playmp3 = view.findViewById(R.id.ibtn_playmp3);
            ibtn_chgdiystate = view.findViewById(R.id.ibtn_chgdiystate);

            mi_showDesc = HIDE_DESC;
            // Read only when the holder is created; onBindViewHolder sets mi_showDesc again from
            // the row's map.
            if (miDataState == STATE_ONLY_SHOW) {
                mi_showDesc = SHOW_DESC;
            }

            //不管什么状态，都是可以灵活掌握自定义标签的
            ibtn_chgdiystate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each handler repeats the same checks: context and list present, index in
                    // range, map non-null.
                    int mi_position = WordHolder.this.mi_position;
                    if (mContext == null || arrDataList == null){
                        return;
                    }
                    if (mi_position < 0 || mi_position >= arrDataList.size()){
                        return;
                    }
                    HashMap<String, String>map_wordData = arrDataList.get(mi_position);
                    if (map_wordData == null){
                        return;
                    }
                    String strOldInfo = map_wordData.get("diyornot");
                    String strNewDiyTag;
                    // Toggle example: a missing value or "N" becomes "Y", which adds the whole map
                    // to "SYSBOOK_DIY"; any other value becomes "N", which deletes by the title
                    // text. Either way the book's word count is then updated.
                    if (strOldInfo == null || strOldInfo.equals("N")){
                        strNewDiyTag = "Y";
                        //要在数据库中保存一下这个状态
                        WordHolder.this.ibtn_chgdiystate.setImageResource(R.drawable.select);

                        String strWord = WordHolder.this.btn_wordtitle.getText().toString();
                        // The icon and the stored flag change even when the title is empty; only
                        // the book update is skipped.
                        if (strWord != null && strWord.length() > 0){
                            //更新，添加单词
                            CacheInfoMgr.Instance().addWordtoDIYBook(mContext, "SYSBOOK_DIY", map_wordData);
                            CacheInfoMgr.Instance().updateWordNumofBook(mContext, "SYSBOOK_DIY");
                        }
                    } else{
                        strNewDiyTag = "N";
                        //要在数据库中删除一下这个状态
                        WordHolder.this.ibtn_chgdiystate.setImageResource(R.drawable.unselect);

                        String strWord = WordHolder.this.btn_wordtitle.getText().toString();
                        if (strWord != null && strWord.length() > 0){
                            //更新，删除单词
                            CacheInfoMgr.Instance().delWordfromDIYBook(mContext, "SYSBOOK_DIY", strWord);
                            CacheInfoMgr.Instance().updateWordNumofBook(mContext, "SYSBOOK_DIY");
                        }
                    }
                    //更改在数据集合中的视图状态
                    map_wordData.put("diyornot", strNewDiyTag);
                }
            });

            //单词标题可以点击进入学习页面
            btn_wordtitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int mi_position = WordHolder.this.mi_position;
                    if (mContext == null || arrDataList == null){
                        return;
                    }
                    if (mi_position < 0 || mi_position >= arrDataList.size()){
                        return;
                    }
                    HashMap<String, String>map_wordData = arrDataList.get(mi_position);
                    if (map_wordData == null){
                        return;
                    }
                    //获取单词和它的说明，去练习
                    String strWord = WordHolder.this.btn_wordtitle.getText().toString();
                    String strWordDesc = map_wordData.get("worddesc");

                    Intent intent = new Intent(mContext, LearnWordActivity.class);
                    intent.putExtra("wordname", strWord);
                    intent.putExtra("worddesc", strWordDesc);
                    mContext.startActivity(intent);
                }
            });

            //解释是可以点击显示出来的
            btn_worddesc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int mi_position = WordHolder.this.mi_position;
                    if (mContext == null || arrDataList == null){
                        return;
                    }
                    if (mi_position < 0 || mi_position >= arrDataList.size()){
                        return;
                    }
                    HashMap<String, String>map_wordData = arrDataList.get(mi_position);
                    if (map_wordData == null){
                        return;
                    }
                    //点击释义按钮，或者显示，或者隐藏
                    String strshowTag = map_wordData.get(KEY_DESC_SHOWTAG);
                    String strWordDesc= map_wordData.get("worddesc");

                    // Rows whose flag is missing or empty ignore the tap and keep the meaning that
                    // binding showed.
                    if (strshowTag == null || strshowTag.length() <= 0){
                        return;
                    }
                    String strChgVal;
                    // "1" is stored as "0" and the tip text replaces the meaning; "0" or any other
                    // value is stored as "1" and the meaning is shown.
                    if (strshowTag.equals("1")){
                        strChgVal = "0";
                        strWordDesc = mContext.getResources().getString(R.string.showdesc_txt);
                    } else{
                        strChgVal = "1";
                    }
                    map_wordData.put(KEY_DESC_SHOWTAG, strChgVal);
                    WordHolder.this.btn_worddesc.setText(strWordDesc);
                }
            });

            //单词的发声按钮
            ibtn_playmp3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int mi_position = WordHolder.this.mi_position;
                    if (mContext == null || arrDataList == null){
                        return;
                    }
                    if (mi_position < 0 || mi_position >= arrDataList.size()){
                        return;
                    }
                    HashMap<String, String>map_wordData = arrDataList.get(mi_position);
                    if (map_wordData == null){
                        return;
                    }
                    // May be null; playVoice treats a missing code as "0".
                    String strVoiceSrc = map_wordData.get("voicesrc");
                    //获取单词
                    String strWord = WordHolder.this.btn_wordtitle.getText().toString();
                    if (strWord == null || strWord.length() <= 0){
                        return;
                    }

                    //获取发音类型
                    int isLearnChinese = CacheInfoMgr.getVoiceType(mContext);
                    //播放该单词
                    playVoice(strWord, isLearnChinese, strVoiceSrc);
                }
            });
        }
    }
}
