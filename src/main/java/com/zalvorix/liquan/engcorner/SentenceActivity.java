/*
 * A sentence-spelling practice screen: it loads a list of words, then gets one example sentence
 * per word, either from SentenceUtil or from a server request made on a worker thread. The English
 * sentence is split into shuffled word tags, and the user taps or drags them into a target
 * container. Each change compares the chosen order with the split result. mi_position and
 * mi_curState are shared state that procPractiseUI turns into button, title and visibility
 * changes. Short cue sounds come from a SoundPool loaded on a background thread, and voice audio
 * plays through one MediaPlayer that worker threads take turns on under mplayerLock.
 */
package com.zalvorix.liquan.engcorner;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zalvorix.liquan.engcorner.SentenceUtil.SentenceUtil;
import com.zalvorix.liquan.engcorner.TagView.TagContainerLayout;
import com.zalvorix.liquan.engcorner.TagView.TagView;
import com.zalvorix.liquan.engcorner.UserInfoUtil.UserInfoUtil;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class SentenceActivity extends AppCompatActivity implements View.OnClickListener {
	/**
	 * Holds the activity only through a weak reference, so a queued message does not keep a
	 * destroyed activity reachable. Messages that arrive after onDestroy has cleared
	 * mb_isActivityRun are dropped.
	 */
	private static class SentenceActHandler extends Handler {
        private final WeakReference<SentenceActivity> mActivity;
        
        public SentenceActHandler(SentenceActivity activity) { mActivity = new WeakReference<SentenceActivity>(activity); }
        
		@Override
		public void handleMessage(Message msg) {
            SentenceActivity sentenceActivity = mActivity.get();
            if(null == sentenceActivity || sentenceActivity.mb_isActivityRun == false)
                return;
            
			switch(msg.what) {
			// The reply body is parsed with CacheInfoMgr.getValueByKey. An empty body takes the
			// failure branch, and state END makes the "next" button visible so the user can move
			// past a word that has no sentence.
			case MSG_LOADWORDS_OK:
                String strResult = (String) msg.obj;
                if((null != strResult) && (strResult.length() > 0)) {
                    sentenceActivity.mstr_enSentence = CacheInfoMgr.getValueByKey(strResult, "engexample");
                    sentenceActivity.mstr_chSentence = CacheInfoMgr.getValueByKey(strResult, "chexample");
                    sentenceActivity.mi_curState = STATE_STC_BGN;
                }
                else {
                    sentenceActivity.mstr_enSentence = "";
                    sentenceActivity.mstr_chSentence = "Sorry！单词例句获取失败！";
                    sentenceActivity.mi_curState = STATE_STC_END;
                }
                sentenceActivity.showSentencePractise();
				break;
			case MSG_LOADWORDS_NOK:
                sentenceActivity.mstr_enSentence = "";
                sentenceActivity.mstr_chSentence = "Sorry！单词例句获取失败！";
                sentenceActivity.mi_curState = STATE_STC_END;
                sentenceActivity.showSentencePractise();
				break;
			default:
				break;
			}
		}
	}
	
	private ImageButton           ibtn_back             = null;
	private ImageButton           ibtn_setting          = null;
	private TextView              tv_title              = null;
	
	private Button                btn_tip               = null;
    private Button                btn_go                = null;
    private TagContainerLayout    tag_wordcontainer     = null;
    private TagContainerLayout    tag_wordsource        = null;
    private ViewGroup             layout_tagwords       = null;
    private TextView              tv_chsentence         = null ;
    private TextView              tv_ensentence         = null ;

    /**
     * Created in onCreate and released in onDestroy. Playback threads use it only inside
     * mplayerLock and skip playback once it is null.
     */
    private MediaPlayer		      mplayer               = null;
    private final Object          mplayerLock           = new Object();
    private SoundPool             ms_soundpool          = null;
    /**
     * Maps the cue names "right" and "click" to SoundPool ids. It is filled on a background thread
     * and set to null if loading throws, so readers must check it for null.
     */
    private Map<String,Integer>   map_soundid           = null;

    /**
     * True while the target container holds only the tagSelectTip placeholder, so the first real
     * word replaces the tip instead of being appended after it.
     */
    private boolean               mb_noneSelect         = true;
    /**
     * True while the source container holds only the tagSourceTip placeholder; taps on the source
     * are ignored then.
     */
    private boolean               mb_noneSource         = false;
    
    /**
     * lstResult holds the sentence words in their correct order, and lstSource holds the same
     * words shuffled for display. lstSelect is a snapshot of the target container used for
     * comparison.
     */
    private ArrayList<String>     lstResult             = null;
    private ArrayList<String>     lstSource             = null;
	/**
	 * The words to practise, one sentence each; mi_position indexes into it.
	 */
	private ArrayList<String>     lstWords              = null;
	private ArrayList<String>     lstSelect             = null;
	
	private BottomSheetDialog     sheetDialog           = null;
	private RadioGroup            rd_wordsource           = null;
    private View                  popView               = null;

    /**
     * Single-element arrays shown as placeholder tags whenever a container becomes empty.
     */
    private static final String[] tagSourceTip     = {"可以拖动单词进行例句的拼写"};
    private static final String[] tagSelectTip     = {"点击下面的单词完成例句拼写"};

    private int                   mi_stcType            = 0;
	private int                   mi_position           = 0;
	private int                   mi_curState           = 0;
	
	private String 			      mstr_enSentence       = null;	
	private String 				  mstr_chSentence       = null;
	
    private Handler mh_ProcessHandler = null;
	private boolean mb_isActivityRun  = false;
	/**
	 * Set when the tip button is used. It blocks the score award for the current sentence and is
	 * cleared again by btn_go.
	 */
	private boolean mb_haveTip        = false;

    /**
     * BGN means the user is assembling the sentence. END means it is solved (or loading failed)
     * and "next" is offered. OVER means the last sentence is solved and a restart is offered.
     */
    private static final int STATE_STC_BGN = 0;
    private static final int STATE_STC_END = 1;
    private static final int STATE_STC_OVER = 2;

	private static final int MSG_LOADWORDS_OK   = 1637;
	private static final int MSG_LOADWORDS_NOK  = 1639;
	/**
	 * Upper bound on how many book words loadCurBookMixWords may supply.
	 */
	private final int MAX_MIX_WORDS             = 10;
	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sentence);
        
        mb_isActivityRun  = true;
        mb_haveTip        = false;
        mb_noneSelect     = true;
        mb_noneSource     = false;

		mh_ProcessHandler = new SentenceActHandler(this);
        mi_curState       = STATE_STC_BGN;

        // 1 = review words, 2 = book words
        mi_stcType        = SentenceUtil.STC_TYPE_BOOK;
        Intent intent     = getIntent();
        if(null != intent) {
            // If the extra is missing, the book-word source stays the default.
            mi_stcType = intent.getIntExtra(SentenceUtil.STC_TYPE, SentenceUtil.STC_TYPE_BOOK);
        }

        ms_soundpool      = null;
        map_soundid       = new HashMap<String,Integer>();

		// Returns at once while loading continues on a thread, so the first cue sounds may not be
		// ready; playTipVoice tolerates that.
		init_SoundPool();
		initMediaPlayer();
		initUI();
	    loadContent();  
	}
	
	/**
	 * Clears all four lists, then fills lstWords. Review mode tries the words currently being
	 * learned and falls back to mixed book words if none load. If both fail, a dialog is shown and
	 * practice is not started. Also called from the settings sheet to switch the source, which
	 * restarts from the first word.
	 */
	private void loadContent() {
	    lstResult.clear();
	    lstSource.clear();
	    lstWords.clear();
	    lstSelect.clear();
        
        boolean bLearnOK = false;
        if(mi_stcType == SentenceUtil.STC_TYPE_WORD) {
            bLearnOK = SentenceUtil.loadCurLearnWords(this, lstWords);
            if(!bLearnOK) {
                bLearnOK = SentenceUtil.loadCurBookMixWords(this, MAX_MIX_WORDS, lstWords);
            }
        }
        else {
            bLearnOK = SentenceUtil.loadCurBookMixWords(this, MAX_MIX_WORDS, lstWords);
        }
        
	    if(bLearnOK) {
	    	startSentencePractise();
	    }
	    	    	
	    else {
	    	new AlertDialog.Builder(SentenceActivity.this)
                .setTitle("温馨提示")
                .setMessage("Sorry！没有可用的例句")
                .setNegativeButton("OK", null)
                .show();
	    }
	}
		
	private void startSentencePractise() {
		mi_position = 0;
		mi_curState = STATE_STC_BGN;
		procSentencePractise();
	}
	
	/**
	 * A position outside lstWords marks the practice OVER and returns without touching the UI. A
	 * sentence found by SentenceUtil is shown at once. Otherwise the server request runs
	 * asynchronously, and showSentencePractise runs later from the handler. This method leaves
	 * mi_curState alone, so callers set it first.
	 */
	private void procSentencePractise() {
	    if((mi_position < 0) || (mi_position >= lstWords.size())) {
	    	mi_curState = STATE_STC_OVER;
	    	return;
	    }
	    
	    String wordName = lstWords.get(mi_position);
	    
	    HashMap<String,String> mapValue = new HashMap<String,String>();
	    if (SentenceUtil.getSentencebyWord(this, wordName, mapValue)) {
	    	// SentenceUtil returns the Chinese text under "EXCH" and the English text under
	    	// "EXEN".
	    	mstr_chSentence = mapValue.get("EXCH");
	    	mstr_enSentence = mapValue.get("EXEN");
	    	showSentencePractise();
	    }
	    else {
	        loadSentenceFromServer(wordName);
	    }
	}
	
	/**
	 * Rebuilds both containers from the current sentence: lstResult receives the split English
	 * words in order, and lstSource a mixed copy of them for display.
	 */
	private void showSentencePractise() {
	    tag_wordcontainer.removeAllTags();
	    tag_wordsource.removeAllTags();

	    lstSelect.clear();
	    lstSource.clear();
	    
	    tv_chsentence.setText(mstr_chSentence);
        SentenceUtil.splitSentence(mstr_enSentence, lstResult);
        SentenceUtil.mixSentenceWords(lstResult, lstSource);
	    tag_wordsource.setTags(lstSource);

	    procPractiseUI();
	}
	
	/**
	 * The title is 1-based; for example, mi_position 2 with 10 words shows "3 / 10".
	 */
	private void procPractiseUI() {
        int nPosition = mi_position + 1;
        int nTotal = lstWords.size();
        tv_title.setText(nPosition + " / " + nTotal);

        switch(mi_curState) {
        case STATE_STC_BGN:
            btn_go.setVisibility(View.INVISIBLE);

            layout_tagwords.setVisibility(View.VISIBLE);
            tv_ensentence.setVisibility(View.INVISIBLE);
            break;
        case STATE_STC_END:
            btn_go.setVisibility(View.VISIBLE);

            layout_tagwords.setVisibility(View.INVISIBLE);
            tv_ensentence.setVisibility(View.VISIBLE);
            btn_go.setText("下一个");

            //弹跳动画
            Animation anim_Scale = AnimationUtils.loadAnimation(SentenceActivity.this, R.anim.view_scale);
            tv_ensentence.startAnimation(anim_Scale);
            break;
        case STATE_STC_OVER:
            btn_go.setVisibility(View.VISIBLE);

            layout_tagwords.setVisibility(View.INVISIBLE);
            tv_ensentence.setVisibility(View.VISIBLE);
            btn_go.setText("重新开始");
            break;
        }
        
        // Placeholders go into containers left empty after the state switch. Because a placeholder
        // then counts as a tag, the two flags are what tell later taps and checks that the content
        // is only a tip.
        if(tag_wordcontainer.size() <= 0) {
            tag_wordcontainer.setTags(tagSelectTip);
            mb_noneSelect = true;
        }
        else {
            mb_noneSelect = false;
        }
        
        if(tag_wordsource.size() <= 0) {
            tag_wordsource.setTags(tagSourceTip);
            mb_noneSource = true;
        }
        else {
            mb_noneSource = false;
        }
    }
	
	/**
	 * ArrayList.equals needs the same length and the same order. For example, lstResult [I, like,
	 * it] against the container [I, it, like] fails and plays "click". A container holding only
	 * its tip never matches real words. On a match at the last index the state becomes OVER
	 * instead of END, so the button offers a restart.
	 */
	private void CheckSentence() {
		lstSelect.clear();
	    lstSelect.addAll(tag_wordcontainer.getTags());
        if(lstSelect.equals(lstResult)) {
            mi_curState = STATE_STC_END;
            if(mi_position == lstWords.size() - 1) {
                mi_curState = STATE_STC_OVER;
            }
            
            playTipVoice("right");
            procSuccessfull();
        }
        else {
            playTipVoice("click");
        }
	}
	
	/**
	 * Removes any <strong> and </strong> markers before showing the English sentence and before
	 * building the example text for audio. The score is added only when no tip was used for this
	 * sentence. The sentence date is saved on every success.
	 */
	private void procSuccessfull() {
		String strEx = mstr_enSentence;
        strEx = strEx.replace("<strong>", "");
        strEx = strEx.replace("</strong>", "");
        
        tv_ensentence.setText(strEx);
        procPractiseUI();
       
        // The guard keeps the lstWords lookup inside bounds.
        if((mi_position >= 0) && (mi_position < lstWords.size())) {
            tryPlayExampleVoice(lstWords.get(mi_position), CacheInfoMgr.getRealEngExample(strEx));
        }
        
        int nUpScore = UserInfoUtil.SCORE_ONE_SENTENCE;
        if(false == mb_haveTip) {
            String strTip = "    奖励积分： " + nUpScore + "    ";
            UserInfoUtil.addUserScoreofLocal(this, nUpScore, strTip);
        }
        
        UserInfoUtil.saveSentenceDateDay(this);
	}
	
	/**
	 * Shows the loading text, then requests the get_word_info resource URL with the word as the
	 * wordname query parameter. The result arrives on the handler as MSG_LOADWORDS_OK or
	 * MSG_LOADWORDS_NOK.
	 */
	private void loadSentenceFromServer(String wordName) {
	    startLoad();

	    String path = getResources().getString(R.string.get_word_info);
        String strUrl = path + "?wordname=" + wordName;
        DownLoad_Link_String(strUrl, MSG_LOADWORDS_OK, MSG_LOADWORDS_NOK);
    }
    
    private void startLoad() {
    	tv_chsentence.setText("拼命加载中......");
    	tv_ensentence.setText("");
    }
	
	private void initUI() {
        ibtn_back = (ImageButton) findViewById(R.id.ibtn_back);
        ibtn_setting = (ImageButton) findViewById(R.id.ibtn_setting);
        btn_tip = (Button) findViewById(R.id.btn_tip);
        btn_go = (Button) findViewById(R.id.btn_go);
        tag_wordcontainer = (TagContainerLayout) findViewById(R.id.tag_wordcontainer);
        tag_wordsource = (TagContainerLayout) findViewById(R.id.tag_wordsource);
        tv_chsentence = (TextView) findViewById(R.id.tv_chsentence);
        tv_ensentence = (TextView) findViewById(R.id.tv_ensentence);
        layout_tagwords = (ViewGroup) findViewById(R.id.layout_tagwords);
        tv_title = (TextView) findViewById(R.id.tv_title);
        
        // Both sentence views shrink or grow their text between sizes 16 and 24 to fit.
        CacheInfoMgr.setTextAutoSize(tv_chsentence, 16, 24);
        CacheInfoMgr.setTextAutoSize(tv_ensentence, 16, 24);
        
        ibtn_back.setOnClickListener(this);
        ibtn_setting.setOnClickListener(this);
        btn_tip.setOnClickListener(this);
        btn_go.setOnClickListener(this);

        // The lists are created here, not in field initializers, so loadContent can only be called
        // after initUI.
        lstResult = new ArrayList<String>();
        lstSource = new ArrayList<String>();
    	lstWords = new ArrayList<String>();
    	lstSelect = new ArrayList<String>();

        // Reordering tags by drag can complete the sentence, so the spelling is checked again
        // after each drop.
        tag_wordcontainer.setOnDragViewListener(new TagContainerLayout.OnDragViewListener() {
            @Override
            public void onDragViewEnd(View view) {
                //拖拽结束后，检查拼写结果
                CheckSentence();
            }
        });

        tag_wordsource.setOnTagClickListener(new TagView.OnTagClickListener() {
            @Override
            public void onTagClick(int position, String text) {
                // Moves the tapped word into the target container, clearing the placeholder first
                // if that is all the container holds. CheckSentence runs while the source still
                // holds the tag, so its procPractiseUI call does not put the source placeholder
                // in. The placeholder is added here once the last tag is removed. Exceptions from
                // the tag views are printed and not passed on.
                try {
                    if(false == mb_noneSource) {
                        if(mb_noneSelect) {
                            tag_wordcontainer.removeAllTags();
                            tag_wordcontainer.addTag(text);
                            mb_noneSelect = false;
                        }
                        else {
                            tag_wordcontainer.addTag(text);
                        }

                        CheckSentence();

                        tag_wordsource.removeTag(position);

                        if (tag_wordsource.size() <= 0) {
                            tag_wordsource.setTags(tagSourceTip);
                            mb_noneSource = true;
                        }
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onTagLongClick(int position, String text) {}

            @Override
            public void onSelectedTagDrag(int position, String text) {}

            @Override
            public void onTagCrossClick(int position) {}
        });

        tv_ensentence.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // When the user selects text in the English sentence, a single token (trimmed,
                // with no spaces) is spoken with the user's chosen voice type. Returning true
                // still lets the selection mode start.
                int star = tv_ensentence.getSelectionStart();
                int end  = tv_ensentence.getSelectionEnd();
                String selectText = tv_ensentence.getText().toString().substring(star, end).trim();
                if(selectText.length() > 0 && !selectText.contains(" ")) {
                    int nType = CacheInfoMgr.getVoiceType(SentenceActivity.this);
                    playVoice(selectText, nType);
                }

                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }
            @Override
            public void onDestroyActionMode(ActionMode mode) {

            }
        });
    }

    /**
     * Straightens the curly apostrophe so the word matches the stored file and URL names. A local
     * voice file, located through CacheInfoMgr with a database-path fallback, is used if it
     * exists; otherwise the word is played from a URL, which MediaPlayer streams.
     */
    private void playVoice(String strWord, int nType) {
        if(null == strWord || strWord.trim().length() <= 0) {
            return;
        }

        strWord = strWord.replace("’", "'");
        String strLocalPath = CacheInfoMgr.getWordVoicePath(SentenceActivity.this, strWord, nType,
                CacheInfoMgr.Instance().getSystemDBPath(SentenceActivity.this, strWord + ".mp3"));
        File fileVoice = new File(strLocalPath);
        if(fileVoice.exists()) {
            String strPath = strLocalPath;
            playVoiceSource(strPath);
        }
        else {
            String strPath = CacheInfoMgr.getWordVoiceURL(SentenceActivity.this, strWord, nType);
            playVoiceSource(strPath);
        }
    }

    @Override
	protected void onDestroy() {
		// Cleared first so that a server reply arriving during or after teardown is ignored by the
		// handler.
		mb_isActivityRun = false;

        if(ms_soundpool != null) {
            ms_soundpool.release();
			ms_soundpool = null;
		}

		releaseMediaPlayer();
		
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.ibtn_back:
            finish();
			break;
		case R.id.ibtn_setting:
			showPopSettings();
			break;
		case R.id.btn_tip:
			doSentenceTip();
			break;
		case R.id.btn_go:
			// Any press of btn_go starts a new sentence without the tip penalty. In BGN the button
			// is invisible, so neither branch applies.
			mb_haveTip = false;
			if(mi_curState == STATE_STC_OVER) {
				restartPractise();
			}
			else if(mi_curState == STATE_STC_END) {
				nextPractise();
			}
			break;
		default:
			break;
		}
	}

    /**
     * The bottom sheet and its listener are built once and reused. The initial radio check is set
     * before the listener is attached, so it does not trigger a reload. Choosing a source
     * dismisses the sheet and reloads through loadContent.
     */
    private void showPopSettings() {
        popView = LayoutInflater.from(this).inflate(R.layout.dialog_stcset, null);

        if (null == sheetDialog) {
            sheetDialog = new BottomSheetDialog(this);
            sheetDialog.setContentView(popView);

            rd_wordsource = (RadioGroup) sheetDialog.findViewById(R.id.rd_wordsource);
            if(mi_stcType == SentenceUtil.STC_TYPE_WORD) {
                rd_wordsource.check(R.id.rbtn_reviewsrc);
            }
            else {
                rd_wordsource.check(R.id.rbtn_booksrc);
            }

            rd_wordsource.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkId) {
                    switch (checkId) {
                        case R.id.rbtn_booksrc:
                            sheetDialog.dismiss();
                            mi_stcType = SentenceUtil.STC_TYPE_BOOK;
                            loadContent();
                            break;
                        case R.id.rbtn_reviewsrc:
                            sheetDialog.dismiss();
                            mi_stcType = SentenceUtil.STC_TYPE_WORD;
                            loadContent();
                            break;
                    }
                }
            });
        }

        sheetDialog.show();
    }

    /**
     * Marks the tip as used, so this sentence earns no score, and plays the example audio so the
     * user can hear the word order.
     */
    private void doSentenceTip() {
        mb_haveTip = true;
        if((mi_position >= 0) && (mi_position < lstWords.size())) {
            if((null != mstr_enSentence) && (mstr_enSentence.length() > 0)) {
                tryPlayExampleVoice(lstWords.get(mi_position), CacheInfoMgr.getRealEngExample(mstr_enSentence));
            }
        }
	}
	
	private void restartPractise() {
		startSentencePractise();
	}
	
	/**
	 * Moving past the last word makes procSentencePractise set OVER.
	 */
	private void nextPractise() {
		mi_position ++;
		mi_curState = STATE_STC_BGN;
		procSentencePractise();
	}

    /**
     * A cached example recording is preferred; otherwise audio is fetched from the URL that
     * CacheInfoMgr.getWordVoiceBaiduURL builds from the example text.
     */
    private void tryPlayExampleVoice(String strWord, String strExample) {
        if (false == tryPlayLocalExampleVoice(strWord)) {
            playExampleNetVoice(strExample);
        }
    }

	/**
	 * Starts DnWordExVoiceService with the word in the "wordname" extra; a failure to start is
	 * only printed.
	 */
	private void procDnExampleVoice(String strWord) {
		try {
		    //启动服务下载例句语音
		    Intent intent = new Intent(this, DnWordExVoiceService.class);
		    intent.putExtra("wordname", strWord);
		    startService(intent);
		}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
	}

	/**
	 * Returns true when a cached example file exists and playback has been started. Playback runs
	 * on its own thread, so playback errors do not change the result.
	 */
	private boolean tryPlayLocalExampleVoice(String strWord) {
		if(null == strWord || strWord.trim().length() <= 0) {
			return false;
		}

		strWord = strWord.replace("’", "'");
		String strLocalPath = CacheInfoMgr.getWordExampleVoicePath(
				this, strWord, CacheInfoMgr.Instance().getSystemDBPath(this, strWord + ".mp3"));
		File fileVoice = new File(strLocalPath);
		if(fileVoice.exists()) {
			String strPath = strLocalPath;
			playVoiceSource(strPath);
			return true;
		}

		return false;
	}

	private void playExampleNetVoice(String strExample) {
		String strPath = CacheInfoMgr.getWordVoiceBaiduURL(this, strExample, 0);
		playVoiceSource(strPath);
	}

    /**
     * API 21 and later build the pool with AudioAttributes; older versions use the stream-type
     * constructor. Either way at most two streams play at once. SoundPool.load returns 0 on
     * failure, so only ids that loaded are stored. An exception nulls both the map and the pool,
     * so cues are then silently skipped.
     */
    private void init_SoundPool() {
        new Thread() {
            @Override
            public void run() {
                try {
                    if(Build.VERSION.SDK_INT >= 21) {
                        AudioAttributes attrAudio = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .setUsage(AudioAttributes.USAGE_MEDIA).build();
                        ms_soundpool = new SoundPool.Builder().setMaxStreams(2).setAudioAttributes(attrAudio).build();
                    }
                    else {
                        ms_soundpool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
                    }

                    AssetFileDescriptor afd = getAssets().openFd("right.mp3");
                    int nSoundID = ms_soundpool.load(afd, 1);
                    afd.close();
                    if(nSoundID == 0) {
                        Log.i("soundpool load fail - ", "right.mp3");
                    }
                    else {
                        map_soundid.put("right", nSoundID);
                    }

                    afd = getAssets().openFd("click.mp3");
                    nSoundID = ms_soundpool.load(afd, 1);
                    afd.close();
                    if(nSoundID == 0) {
                        Log.i("soundpool load fail - ", "click.mp3");
                    }
                    else {
                        map_soundid.put("click", nSoundID);
                    }
                }
                catch(Exception e) {
                    e.printStackTrace();
                    map_soundid.clear();
                    map_soundid = null;
                    ms_soundpool = null;
                }
            }
        }.start();
    }

    /**
     * Plays at volume 0.8 on both channels, with priority 1, no loop and normal rate. A name whose
     * sound failed or has not finished loading plays nothing.
     */
    private void playTipVoice(String strName) {
        if((null == strName) || (strName.length() <= 0)) {
            return;
        }

        if((null == map_soundid) || (null == ms_soundpool)) {
            return;
        }
        
        Integer nSoundID = map_soundid.get(strName);
        if(null != nSoundID) {
            ms_soundpool.play(nSoundID, 0.8f, 0.8f, 1, 0, 1.0f);
        }
    }

    /**
     * Each call starts a thread, and the lock makes the threads use the player one at a time.
     * reset() stops whatever was playing before the new source is set. prepare() blocks until the
     * source is ready, including network fetches, so it runs on this worker thread rather than the
     * UI thread. Errors are printed and that sound is skipped.
     */
    private void playVoiceSource(final String strSource) {
        if((null == strSource) || (strSource.length() <= 0)) {
            return;
        }
        
        new Thread() {
            @Override
            public void run() {
                try {
                    synchronized (mplayerLock) {
                        if (mplayer != null) {
                            mplayer.reset();
                            mplayer.setDataSource(strSource);
                            mplayer.prepare();
                            mplayer.start();
                        }
                    }
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }
	
	private void initMediaPlayer() {
	    mplayer = new MediaPlayer();
	}
	
	/**
	 * The field is nulled after release so later playback threads skip the player.
	 */
	private void releaseMediaPlayer() {
	    if(mplayer != null) {
	        mplayer.stop();
	        mplayer.release();
	        mplayer = null;
	    }
	}
	
	/**
	 * Each call builds a client with 15-second connect and read timeouts and runs the GET on a new
	 * thread. A 2xx body is trimmed and sent as the msgOK object. A non-2xx response is closed and
	 * reported as msgNOK, and an IOException also sends msgNOK. The handler was created on the UI
	 * thread in onCreate, so the results are handled there.
	 */
	private void DownLoad_Link_String(final String strUrl, 
			final int msgOK, final int msgNOK) {
		new Thread() {
			@Override
			public void run() {
				OkHttpClient.Builder builder = new OkHttpClient.Builder();
				builder.connectTimeout(15L, TimeUnit.SECONDS);
				builder.readTimeout(15L, TimeUnit.SECONDS);
				OkHttpClient client = builder.build();
				Request request = new Request.Builder().get().url(strUrl).build();
				Call call = client.newCall(request);
				try {
					Response response = call.execute();
					if(response.isSuccessful()) {
						String str = response.body().string().trim();
						if(null != mh_ProcessHandler) {
							Message msg = mh_ProcessHandler.obtainMessage();
							msg.what =  msgOK;
							msg.obj = str;
							mh_ProcessHandler.sendMessage(msg);
						}
					}
					else {
					    response.close();
					    mh_ProcessHandler.sendEmptyMessage(msgNOK);					
					}
				}
				catch (IOException e) {
					e.printStackTrace();
					mh_ProcessHandler.sendEmptyMessage(msgNOK);
				}
			}
		}.start();
	}
}
