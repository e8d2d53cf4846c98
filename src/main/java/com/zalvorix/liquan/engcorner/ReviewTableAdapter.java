/*
 * Shows review words in a RecyclerView list; each row is one HashMap keyed by wordname, worddesc,
 * showtag, diyornot and voicesrc. onBindViewHolder fills a recycled WordHolder from its row and
 * records the row index in it. The listeners that WordHolder attaches once look that index up
 * again on each tap. Taps toggle the description and the learn/skip state, writing the new value
 * back into the same map so later binds show it. Other taps open LearnWordActivity or play the
 * word's voice through the MediaPlayer supplied by setMplayer.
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

public class ReviewTableAdapter extends RecyclerView.Adapter<ReviewTableAdapter.WordHolder>
{
    /**
     * Row-map key whose value decides whether the description is visible; bind treats null or "0"
     * as hidden and any other value as shown.
     */
    public final static String KEY_DESC_SHOWTAG = "showtag";//显示/隐藏意思
    public final static int HIDE_DESC = 0;//隐藏解释
    public final static int SHOW_DESC = 1;//解释可见

    //设置列表数据显示模式，按学习模式显示
    public final static int STATE_LEARN = 16;
    //设置列表数据显示模式，按词汇模式显示
    public final static int STATE_ONLY_SHOW = 17;
    private Context mContext;
    private LayoutInflater inflater;

    /**
     * Row maps are shared with the caller and changed in place by the row listeners, so the caller
     * sees the toggled showtag and diyornot values.
     */
    private ArrayList<HashMap<String, String>> arrDataList;//数据源
    /**
     * Read only in the WordHolder constructor, so a change via setDataState reaches only holders
     * created after it.
     */
    private int miDataState;//当前数据状态：学习模式，显示模式
    /**
     * Stays null until setMplayer is called; while null, playVoiceSource does nothing.
     */
    private MediaPlayer mplayer;

    public ReviewTableAdapter (Context context, ArrayList<HashMap<String, String>> arrData)
    {
        this.mContext = context;
        this.arrDataList = arrData;
        this.inflater = LayoutInflater.from(this.mContext);

        this.miDataState = STATE_LEARN;
        this.mplayer = null;
    }

    public void setMplayer(MediaPlayer mp)
    {
        mplayer = mp;
    }

    @Override
    public WordHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        WordHolder holder = null;

        View view = inflater.inflate(R.layout.item_word, parent, false);
        holder = new WordHolder(view);

        return holder;
    }

    /**
     * Takes effect only for holders created from now on, not for rows already built.
     */
    public void setDataState(int newState)
    {
        miDataState = newState;
    }

    @Override
    public void onBindViewHolder(WordHolder holder, int mi_position)
    {
        // Guards against a missing context or list and an index outside the list, so binding an
        // empty or shrunken list does nothing.
        if ((mContext == null) || (arrDataList == null)
                || (mi_position < 0) || (mi_position >= arrDataList.size()))
        {
            return;
        }

        HashMap<String, String> hashmapitem = arrDataList.get(mi_position);
        if (hashmapitem == null)
        {
            return;
        }
        // Holders are recycled, so the index must be refreshed on every bind; the listeners read
        // it instead of capturing a row.
        holder.mi_position = mi_position;

        //单词名称
        String strwordname = hashmapitem.get("wordname");
        holder.btn_wordtitle.setText(strwordname);

        //根据数据中的显示标记，决定是否显示解释
        String strDescShowTag = hashmapitem.get(KEY_DESC_SHOWTAG);
        if ((strDescShowTag == null) || strDescShowTag.equals("0"))
        {
            holder.mi_showDesc = HIDE_DESC;
        }
        else
        {
            holder.mi_showDesc = SHOW_DESC;
        }

        //单词解释
        String strtemp = hashmapitem.get("worddesc");
        // The full description is kept in the tag so the title click can pass it on even while the
        // button shows the placeholder text.
        holder.btn_worddesc.setTag(strtemp);
        if (holder.mi_showDesc == HIDE_DESC)
        {
            holder.btn_worddesc.setText(mContext.getResources().getString(R.string.showdesc_txt));
        }
        else
        {
            holder.btn_worddesc.setText(strtemp);
        }

        strtemp = hashmapitem.get("diyornot");//默认都是要学习的，除非没有选中
        // A null or "N" value shows the unselected icon; any other value, such as "Y", shows the
        // selected icon.
        if ((strtemp != null) && (!strtemp.equals("N")))
        {
            holder.ibtn_chgdiystate.setImageResource(R.drawable.select1);
        }
        else
        {
            holder.ibtn_chgdiystate.setImageResource(R.drawable.unselect1);
        }
    }

    @Override
    public int getItemCount()
    {
        // A null list yields zero rows rather than failing.
        if (arrDataList != null)
        {
            return arrDataList.size();
        }
        return 0;
    }

    /*
        发音源为1时使用百度语音；
        否则优先使用本地发音文件，没有则从在线获取发音源。
     */
    private void playVoice(String strwordname, int imodal, String strVoiceSource)
    {
        // Returns without playing for a null, blank or space-only word, or a null context.
        if (strwordname == null || strwordname.trim().length() <= 0
                || mContext == null)
        {
            return;
        }

        // A missing or blank voice source falls back to "0", which takes the
        // local-file-then-online path below.
        if (strVoiceSource == null || strVoiceSource.trim().length() <= 0)
        {
            strVoiceSource  = "0";
        }

        //发音源必须是数字
        if (CacheInfoMgr.isNumeric(strVoiceSource) == false)
        {
            return;
        }

        // Only the exact string "1" picks the URL from getWordVoiceBaiduURL; other numeric values
        // such as "0" or "2" take the else branch.
        if (strVoiceSource.equals("1"))
        {
            String strurl = CacheInfoMgr.getWordVoiceBaiduURL(mContext, strwordname, CacheInfoMgr.parse2Int(strVoiceSource));
            playVoiceSource(strurl);
        }
        else
        {
            //把右单引号统一为单引号
            String strvoicename = strwordname.replace("’", "'");

            String strpath = CacheInfoMgr.Instance().getSystemDBPath(mContext, strvoicename + ".mp3");
            // getWordVoicePath receives the word, the voice type and the default path from
            // getSystemDBPath, and returns the path that is checked below.
            strpath = CacheInfoMgr.getWordVoicePath(mContext, strvoicename, imodal, strpath);
            File fiVoiceFile = new File(strpath);
            // Uses the local file when it exists; otherwise it streams from the URL built by
            // getWordVoiceURL.
            if (fiVoiceFile.exists() == true)
            {
                playVoiceSource(strpath);
            }
            else
            {
                String strurl = CacheInfoMgr.getWordVoiceURL(mContext, strvoicename, imodal);
                playVoiceSource(strurl);
            }
        }
    }

    private void playVoiceSource(final String strSource)
    {
        if (strSource == null || strSource.length() <= 0)
        {
            return;
        }

        // Runs on a new thread because prepare() blocks while the source loads, which would stall
        // the UI thread.
        new Thread()
        {
            public void run()
            {
                try
                {
                    // Locking the adapter makes overlapping taps run reset, setDataSource, prepare
                    // and start one after another instead of interleaving on the shared player.
                    synchronized (ReviewTableAdapter.this)
                    {
                        if (mplayer != null)
                        {
                            mplayer.reset();
                            mplayer.setDataSource(strSource);
                            mplayer.prepare();
                            mplayer.start();
                        }
                    }
                }
                catch (Exception ex)
                {
                    // Any failure, for example an unreachable URL or missing file, is only
                    // printed, and the tap plays nothing.
                    ex.printStackTrace();
                }
            }
        }.start();
    }

    class WordHolder extends RecyclerView.ViewHolder
    {
        /**
         * Stays -1 until the first bind, so taps before that fail the range checks and are
         * ignored.
         */
        int mi_position = -1;
        Button btn_wordtitle;//单词标题
        Button btn_worddesc;//显示/隐藏单词注释
        ImageButton ibtn_playmp3;//播放声音
        ImageButton ibtn_chgdiystate;//自定义视图状态
        String strbookid;
        String strwordname;//单词名

        String strhavepic;
        String strworddesc;
        String strengvoice;
        String stramvoice;
        int mi_showDesc;//是否显示释义，0无，1有
        String strwordstate;

        public WordHolder(View itemView)
        {
            super(itemView);
            btn_wordtitle = (Button)itemView.findViewById(R.id.btn_wordtitle);
            btn_worddesc = (Button)itemView.findViewById(R.id.btn_worddesc);
            ibtn_playmp3 = (ImageButton)itemView.findViewById(R.id.ibtn_playmp3);
            ibtn_chgdiystate = (ImageButton) itemView.findViewById(R.id.ibtn_chgdiystate);

            mi_showDesc = HIDE_DESC;
            if (miDataState == STATE_ONLY_SHOW)
            {
                mi_showDesc = SHOW_DESC;
            }

            ibtn_chgdiystate.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Holds the new diyornot value written back into the row map at the end.
                    String strdiyornot = "N";

                    //判断数据源是否合法，位置是否合法
                    int mi_position = WordHolder.this.mi_position;
                    // The list may have changed since this row was bound, so the stored index is
                    // checked again before use.
                    if ((mContext == null) || (arrDataList == null)
                            || (mi_position < 0) || (mi_position >= arrDataList.size()))
                    {
                        return;
                    }
                    HashMap<String, String> hashmapitem = arrDataList.get(mi_position);
                    if (hashmapitem == null)
                    {
                        return;
                    }

                    //判断当前选择状态是哪一种
                    String strdiyshow = "diyornot";
                    String strtemp = hashmapitem.get(strdiyshow);
                    // A missing or "N" value counts as not selected, so the tap selects the word
                    // and removes it from the cancel-learn list; otherwise the tap deselects it
                    // and adds it there.
                    if ((strtemp == null) || (strtemp.equals("N")))
                    {
                        strdiyornot = "Y";
                        ibtn_chgdiystate.setImageResource(R.drawable.select1);

                        //已经被选为不学习状态了，这里要删除取消学习列表中的该单词
                        CacheInfoMgr.Instance().delCancelLearnWord(mContext, btn_wordtitle.getText().toString());
                    }
                    else
                    {
                        strdiyornot = "N";
                        ibtn_chgdiystate.setImageResource(R.drawable.unselect1);

                        //放入不学习列表中
                        String strIsreference = "";
                        // The word name comes from the title button text, which bind set from the
                        // row's wordname.
                        CacheInfoMgr.Instance().addCancelLearnWord(mContext, btn_wordtitle.getText().toString(), strIsreference);
                    }
                    // Writing the value back keeps the icon correct when this row is bound again
                    // after scrolling.
                    hashmapitem.put(strdiyshow, strdiyornot);
                }
            });

            //点击单词标题进入单词学习界面
            btn_wordtitle.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    String strwordname = btn_wordtitle.getText().toString();
                    String strtemp = (String) btn_worddesc.getTag();
                    // An empty title, as on a holder never bound, opens nothing.
                    if ((strwordname != null) && (strwordname.length() > 0))
                    {
                        if (mContext != null)
                        {
                            Intent itLearnNew = new Intent(mContext, LearnWordActivity.class);
                            itLearnNew.putExtra("wordname", strwordname);
                            itLearnNew.putExtra("worddesc", strtemp);

                            mContext.startActivity(itLearnNew);
                        }
                    }

                }
            });

            //释义的显示/隐藏处理
            btn_worddesc.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    //判断数据源是否合法，位置是否合法
                    int mi_position = WordHolder.this.mi_position;
                    if ((mContext == null) || (arrDataList == null)
                            || (mi_position < 0) || (mi_position >= arrDataList.size()))
                    {
                        //下面属于非法操作，直接返回
                        return;
                    }
                    HashMap<String, String> hashmapitem = arrDataList.get(mi_position);
                    if (hashmapitem == null)
                    {
                        return;
                    }

                    //判断当前显示状态
                    String strdescshow = KEY_DESC_SHOWTAG;
                    String strtemp = hashmapitem.get(strdescshow);
                    // A missing or empty tag counts as hidden ("0").
                    if (strtemp == null || strtemp.length() <= 0)
                    {
                        strtemp = "0";
                    }

                    String strDisplayName;
                    // Only "1" counts as shown here, so "1" becomes "0" with the placeholder text,
                    // and any other value becomes "1" with the description.
                    if (strtemp.equals("1"))
                    {
                        strtemp = "0";
                        strDisplayName = mContext.getResources().getString(R.string.showdesc_txt);
                    }
                    else
                    {
                        strtemp = "1";
                        strDisplayName = hashmapitem.get("worddesc");
                    }

                    hashmapitem.put(strdescshow, strtemp);
                    btn_worddesc.setText(strDisplayName);
                }
            });

            //播放列表中对应单词的读音
            ibtn_playmp3.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    //判断数据源是否合法，位置是否合法
                    int mi_position = WordHolder.this.mi_position;
                    if ((mContext == null) || (arrDataList == null)
                            || (mi_position < 0) || (mi_position >= arrDataList.size()))
                    {
                        //下面属于非法操作，直接返回
                        return;
                    }
                    HashMap<String, String> hashmapitem = arrDataList.get(mi_position);
                    if (hashmapitem == null)
                    {
                        return;
                    }

                    // Voice source and voice type are read at tap time, so changes to either apply
                    // to the next tap.
                    final String strVoiceSource = hashmapitem.get("voicesrc");//发音源
                    String strtwordname = btn_wordtitle.getText().toString();
                    if (strtwordname != null && strtwordname.length() > 0)
                    {
                        int imodal = CacheInfoMgr.getVoiceType(mContext);

                        playVoice(strtwordname, imodal, strVoiceSource);
                    }

                }
            });
        }
    }

}
