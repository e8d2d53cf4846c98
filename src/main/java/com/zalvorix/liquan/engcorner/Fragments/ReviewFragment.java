/*
 * Shows today's review summary and routes the user into review tests and word games. Each time the
 * view is created, shown again, or a launched review activity returns, load_Content matches
 * today's review words against today's review log. It counts, for each of four test types, how
 * many words still need review, and shows per-type scores from the same log. Test buttons open
 * ReviewListActivity with a type index. Game entries play a rotate animation on the game's image
 * button and, when it ends, check that a book is chosen (and, for the two link games, that the
 * user is registered) before starting the game. Otherwise they show a dialog that leads to book
 * choice or registration.
 */
package com.zalvorix.liquan.engcorner.Fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalvorix.liquan.engcorner.CacheInfoMgr;
import com.zalvorix.liquan.engcorner.DialogUtil.CommomDialog;
import com.zalvorix.liquan.engcorner.MyBooksActivity;
import com.zalvorix.liquan.engcorner.R;
import com.zalvorix.liquan.engcorner.RegUserActivity;
import com.zalvorix.liquan.engcorner.ReviewListActivity;
import com.zalvorix.liquan.engcorner.SentenceActivity;
import com.zalvorix.liquan.engcorner.SentenceUtil.SentenceUtil;
import com.zalvorix.liquan.engcorner.WordLinkActivity;
import com.zalvorix.liquan.engcorner.WordLinkMixActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class ReviewFragment extends Fragment implements View.OnClickListener{			//复习
    static final String DATA_FLIT_KEY = "<br>";
    /**
     * Request code for every ReviewListActivity launch; onActivityResult reloads the counts
     * whenever a result with this code arrives, whatever its result code.
     */
    public final static int REVIEW_FIN_CODE = 21;				// 复习完成

	/**
	 * Entry buttons for the four test types; each has a matching "1" button below that shows the
	 * type's score and opens the same test.
	 */
	Button btn_entoch;
	Button btn_chtoen;
	Button btn_hearing;
	Button btn_pinword;
	
	/**
	 * Labels that load_Content fills with the number of words still to review per type.
	 */
	TextView tv_entoch;
	TextView tv_chtoen;
	TextView tv_hearnig;
	TextView tv_pinword;

	Button btn_entoch1;
	Button btn_chtoen1;
	Button btn_hearing1;
	Button btn_pinword1;

	TextView btn_tulink,btn_wdlink,btn_sententce;				// 图片连连看、单词连连看、句子练习
	/**
	 * The image button of each game is the view that gets animated; startWdLinkActivity picks the
	 * game by its id.
	 */
	ImageButton ibtn_tulink,ibtn_wdlink,ibtn_sententce;				// 图片连连看、单词连连看、句子练习
	ImageButton ibtn_wdlinkgo,ibtn_tulinkgo,ibtn_sententcego; 	//单词连连到底,图片连连看到底


	public static final String INIT_WORD_TEST_STATE = "0000";

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Inflating with a null parent means the fragment's container layout parameters are not
		// applied to the root view here.
		View rootView = inflater.inflate(R.layout.fragment_review, null);

		return rootView;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Cleared so the first game click after the view is rebuilt can launch its activity.
		mb_AniFirstEnd=false;

		// The widget lookup must come first, because load_Content writes straight into the label
		// and score fields.
		init_UI(view);
		load_Content();
	}

	// 加载内容
    private void load_Content() {
    	// Filled in place by getTodayTrimReviewWords for the chosen book; an unset book id is
    	// passed through unchanged.
    	ArrayList<HashMap<String, String>> wordList = new ArrayList<HashMap<String,String>>() ;         // 今日复习单词
		String curLearnBookid = CacheInfoMgr.getCurLearnBookid(getActivity());
    	CacheInfoMgr.Instance().getTodayTrimReviewWords(getActivity(), curLearnBookid,wordList) ;

        // Today's day number as text, the key under which today's review log is loaded.
        String todayDay = "" + CacheInfoMgr.getCurDateDay();

        ArrayList<HashMap<String, String>> reviewLogList = new ArrayList<HashMap<String,String>>() ;// 复习记录
        CacheInfoMgr.Instance().loadReviewTestLog(getActivity(), todayDay, curLearnBookid, reviewLogList) ;

        int nEngChiSize = 0;			// 英译汉
        int nChiEngSize = 0;			// 汉译英
        int nHearSize = 0;				// 听音写词
        int nPinWdSize = 0;				// 拼音写词

    	// For each word, the first log entry with the same word name decides which types it still
    	// needs; a word with no entry counts for all four. Example: words A, B, C, and the log
    	// holds only A, with NeedReview false for type 0 and true otherwise: counts become 2, 3,
    	// 3, 3.
    	for(int i = 0 ; i < wordList.size() ; ++ i) {
    		HashMap<String, String> tmpWordMap = wordList.get(i) ;
    		String wordName = tmpWordMap.get("wordname") ;
    		// A missing name becomes empty, so it matches a log entry whose name is also missing
    		// or empty.
    		if(wordName == null)
    			wordName = "" ;
    		if(reviewLogList.size() > 0) {
    			int nRdSize = 0 ;
    			// The index lives outside the loop so that, after it, reaching the list size means
    			// no entry matched.
    			for(nRdSize = 0 ; nRdSize < reviewLogList.size() ; ++ nRdSize) {			// 有复习记录
    				HashMap<String, String> reviewMap = reviewLogList.get(nRdSize) ;
    				String reviewDay = reviewMap.get("markday") ;
    				String reviewWord = reviewMap.get("wordname") ;
    				if(reviewWord == null) {
    					reviewWord = "" ;
    				}
    				String reviewState = reviewMap.get("teststate") ;

                    // The break stops at the first match, so duplicate log entries for one word
                    // are not counted twice.
                    if(wordName.equals(reviewWord)) {
                        if (CacheInfoMgr.NeedReview(0, reviewState)) {		// 需要复习
                            ++nEngChiSize;
                        }
                        if (CacheInfoMgr.NeedReview(1, reviewState)) {
                            ++nChiEngSize;
                        }
                        if (CacheInfoMgr.NeedReview(2, reviewState)) {
                            ++nHearSize;
                        }
                        if (CacheInfoMgr.NeedReview(3, reviewState)) {
                            ++nPinWdSize;
                        }
                        break;
                    }
    			}
    			if(nRdSize >= reviewLogList.size()) {		// 该单词无复习记录
					++nEngChiSize;
					++nChiEngSize;
					++nHearSize;
					++nPinWdSize;
    			}
    		} else {		// 无任何复习记录
    			++ nEngChiSize ;
    			++ nChiEngSize ;
    			++ nHearSize ;
    			++ nPinWdSize ;
    		}
    	}

		tv_entoch.setText("数量：" + nEngChiSize);
		tv_chtoen.setText("数量：" + nChiEngSize);
		tv_hearnig.setText("数量：" + nHearSize);
		tv_pinword.setText("数量：" + nPinWdSize);

    	// Scores come from the same log list used for the counts.
    	showTodayReviewScore(reviewLogList) ;
    }


	// 显示今日复习分数
    private void showTodayReviewScore(ArrayList<HashMap<String, String>> reviewList){
    	if(reviewList == null)
    		return ;
    	
    	// The denominator is the number of log entries today, not the number of review words.
    	int nTodayReviewSize = reviewList.size();
    	int nTodayReviewEngChiScore = 0;
    	int nTodayReviewChiEngScore = 0;
    	int nTodayReviewHearingScore = 0;
    	int nTodayReviewPinwordScore = 0;
    	// Counts, per type, the entries for which NeedReview reports no review needed; null
    	// entries are skipped but still count in the denominator.
    	for(int j=0;j<nTodayReviewSize;j++){                // 统计已无需复习的单词
    		HashMap<String, String> tmpReviewMap = reviewList.get(j);
    		if(tmpReviewMap == null)
    			continue;

    		String reviewState = tmpReviewMap.get("teststate");
			if(!CacheInfoMgr.NeedReview(0, reviewState))
                nTodayReviewEngChiScore++;

            if(!CacheInfoMgr.NeedReview(1, reviewState))
                nTodayReviewChiEngScore++;

            if(!CacheInfoMgr.NeedReview(2, reviewState))
                nTodayReviewHearingScore++;

            if(!CacheInfoMgr.NeedReview(3, reviewState))
                nTodayReviewPinwordScore++;
    	} // end for j
    	
    	if(nTodayReviewSize > 0) {			// 有复习记录
    		// Percentage truncated to int. Example: 7 of 9 entries done gives 77.77, shown as 77;
    		// the clamp keeps the shown value at most 100.
    		int nEngChiScore = (int)((float) ((float)nTodayReviewEngChiScore * 100.0 / ((float) nTodayReviewSize)));
    		if(nEngChiScore >= 100) {
    			nEngChiScore = 100;
    		}
    		btn_entoch1.setText("" + nEngChiScore);

    		int nChiEngScore = (int)((float) ((float)nTodayReviewChiEngScore * 100.0 / ((float) nTodayReviewSize)));
    		if(nChiEngScore >= 100){
    			nChiEngScore = 100;
    		}
    		btn_chtoen1.setText("" + nChiEngScore);

    		int nHearScore = (int)((float) ((float)nTodayReviewHearingScore * 100.0 / ((float) nTodayReviewSize)));
    		if(nHearScore >= 100) {
    			nHearScore = 100;
    		}
    		btn_hearing1.setText("" + nHearScore);

    		int nPinWordScore = (int)((float) ((float)nTodayReviewPinwordScore * 100.0 / ((float) nTodayReviewSize)));
    		if(nPinWordScore >= 100) {
    			nPinWordScore = 100;
    		}
    		btn_pinword1.setText("" + nPinWordScore);
    	} else {
    		// With no log today, the score buttons show the saved test scores instead.
    		showNewReviewScore();
    	}
	}
    
	// 显示新词学习分数
    private void showNewReviewScore(){
    	// Reads four saved score strings from the config preferences, showing "--" for a missing
    	// key; any exception is printed and leaves the remaining buttons unchanged.
    	String configFile = getResources().getString(R.string.config_file) ;
    	String engChiScoKey = getResources().getString(R.string.entochtst_score) ;
		String chiEngScoKey = getResources().getString(R.string.chtoentst_score) ;
		String hearScoKey = getResources().getString(R.string.heartst_score) ;
		String pinwordScoKey = getResources().getString(R.string.pinwdtst_score) ;

		try {
			SharedPreferences sp = getActivity().getSharedPreferences(configFile, Context.MODE_PRIVATE) ;

			String engChiScoStr = sp.getString(engChiScoKey, "--") ;
			btn_entoch1.setText(engChiScoStr);

			String chiEngScoStr = sp.getString(chiEngScoKey, "--") ;
			btn_chtoen1.setText(chiEngScoStr);

			String hearScoStr = sp.getString(hearScoKey, "--") ;
			btn_hearing1.setText(hearScoStr);

			String pinWdScoStr = sp.getString(pinwordScoKey, "--") ;
			btn_pinword1.setText(pinWdScoStr);
		} catch(Exception e) {
			e.printStackTrace();
		}
    }

	private void init_UI(View v) {
		ibtn_wdlink = (ImageButton)v.findViewById(R.id.ibtn_wdlink) ;
		ibtn_tulink = (ImageButton)v.findViewById(R.id.ibtn_tulink) ;
		ibtn_wdlinkgo = (ImageButton)v.findViewById(R.id.ibtn_wdlinkgo) ;
		ibtn_tulinkgo = (ImageButton)v.findViewById(R.id.ibtn_tulinkgo) ;
		btn_wdlink = (TextView)v.findViewById(R.id.btn_wdlink) ;
		btn_tulink = (TextView)v.findViewById(R.id.btn_tulink) ;
		btn_sententce = (TextView)v.findViewById(R.id.btn_sententce) ;
		ibtn_sententce = (ImageButton)v.findViewById(R.id.ibtn_sententce) ;
		ibtn_sententcego = (ImageButton)v.findViewById(R.id.ibtn_sententcego) ;

		CacheInfoMgr.setTextAutoSize(btn_wdlink, 14, 18);
		CacheInfoMgr.setTextAutoSize(btn_tulink, 14, 18);
		CacheInfoMgr.setTextAutoSize(btn_sententce, 14, 18);

		btn_pinword = (Button)v.findViewById(R.id.btn_pinword) ;
		btn_pinword1 = (Button)v.findViewById(R.id.btn_pinword1) ;
		btn_entoch = (Button)v.findViewById(R.id.btn_entoch) ;
		btn_entoch1 = (Button)v.findViewById(R.id.btn_entoch1) ;
		btn_chtoen = (Button)v.findViewById(R.id.btn_chtoen) ;
		btn_chtoen1 = (Button)v.findViewById(R.id.btn_chtoen1) ;
		btn_hearing = (Button)v.findViewById(R.id.btn_hearing) ;
		btn_hearing1 = (Button)v.findViewById(R.id.btn_hearing1) ;
		tv_entoch = (TextView)v.findViewById(R.id.tv_entoch) ;
		tv_chtoen = (TextView)v.findViewById(R.id.tv_chtoen) ;
		tv_hearnig = (TextView)v.findViewById(R.id.tv_hearnig) ;
		tv_pinword = (TextView)v.findViewById(R.id.tv_pinword) ;

		// All clickable views share this fragment as listener; onClick routes by view id.
		ibtn_wdlink.setOnClickListener(this);
		ibtn_tulink.setOnClickListener(this);
		ibtn_wdlinkgo.setOnClickListener(this);
		ibtn_tulinkgo.setOnClickListener(this);
		btn_wdlink.setOnClickListener(this);
		btn_tulink.setOnClickListener(this);


		btn_pinword.setOnClickListener(this);
		btn_pinword1.setOnClickListener(this);
		btn_entoch.setOnClickListener(this);
		btn_entoch1.setOnClickListener(this);
		btn_chtoen.setOnClickListener(this);
		btn_chtoen1.setOnClickListener(this);
		btn_hearing.setOnClickListener(this);
		btn_hearing1.setOnClickListener(this);

		btn_sententce.setOnClickListener(this);
		ibtn_sententce.setOnClickListener(this);
		ibtn_sententcego.setOnClickListener(this);

	}
    
    @Override
    public void onHiddenChanged(boolean hidden) {
    	// Recounts when the fragment is shown again after being hidden; the first display is
    	// handled by onViewCreated.
    	if(hidden == false) {       // 显示
    		load_Content();
    	} 
    }

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onClick(View v){
		Intent intent = null ;
		switch (v.getId()) {
			case R.id.btn_pinword:				// 拼音写词
			case R.id.btn_pinword1:
				intent = new Intent(getActivity(), ReviewListActivity.class) ;
				// The reviewtype values 0 to 3 are the same indexes load_Content passes to
				// NeedReview for the matching count label.
				intent.putExtra("reviewtype", 3) ;
				// Starting from the fragment delivers the result to this fragment's
				// onActivityResult rather than only to the host activity.
				this.startActivityForResult(intent, REVIEW_FIN_CODE) ;
				break;
			case R.id.btn_entoch:				// 英译汉
			case R.id.btn_entoch1:
				intent = new Intent(getActivity(), ReviewListActivity.class) ;
				intent.putExtra("reviewtype", 0) ;
				this.startActivityForResult(intent, REVIEW_FIN_CODE);
				break;
			case R.id.btn_chtoen:					// 汉译英
			case R.id.btn_chtoen1:
				intent = new Intent(getActivity(), ReviewListActivity.class) ;
				intent.putExtra("reviewtype", 1) ;
				this.startActivityForResult(intent, REVIEW_FIN_CODE);
				break;
			case R.id.btn_hearing:					// 听音写词
			case R.id.btn_hearing1:
				intent = new Intent(getActivity(), ReviewListActivity.class) ;
				intent.putExtra("reviewtype", 2) ;
				this.startActivityForResult(intent, REVIEW_FIN_CODE);
				break;
			case  R.id.btn_wdlink :				// 单词连连看
			case R.id.ibtn_wdlink:
			case R.id.ibtn_wdlinkgo:
			// Text, image and go views of a game all animate the image button, so the animation
			// end can tell the game from that button's id.
			procAnimationBtnClick(ibtn_wdlink);
				break;
			case R.id.btn_tulink:				// 图片连连看
			case R.id.ibtn_tulink:
			case R.id.ibtn_tulinkgo:
				procAnimationBtnClick(ibtn_tulink);
				break;
			case R.id.ibtn_sententce:			// 句子练习
			case R.id.btn_sententce:
			case R.id.ibtn_sententcego:
				procAnimationBtnClick(ibtn_sententce);
				break;
			default:
				break;
		}
	}

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Data and result code are ignored; returning from any review test reloads counts and
    	// scores.
    	if(requestCode == REVIEW_FIN_CODE){
    		load_Content();
    	}
    }
    
	//按钮进入动画
	boolean mb_AniFirstEnd;

	private void procAnimationBtnClick(View view){
		if(view ==null)
			return;
		// A fresh animation and listener are built on each click, and the flag is reset before the
		// animation starts.
		Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.btn_roate);

		mb_AniFirstEnd=false;
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The animation is cleared before the flag check, so the button is reset even when
				// no activity is launched.
				view.clearAnimation();
				if(!mb_AniFirstEnd){
					mb_AniFirstEnd=true;
					startWdLinkActivity(view);
				}
			}
		});
		view.startAnimation(anim);

	}

	/**
	 * Maps the animated image button to its game; any other id does nothing.
	 */
	private void startWdLinkActivity(View view){
		if(view == null)
			return ;
		int id = view.getId();
		switch (id){
			case R.id.ibtn_wdlink:
				procStartWdLinkGame();
				break;
			case R.id.ibtn_tulink:
				procStartTuLinkGame();
				break;
			case R.id.ibtn_sententce:
				procStartSentencPractise();
				break;
			default:
				break;
		}
	}

	// 进入句子练习
    private void procStartSentencPractise(){
		// Sentence practice checks only for a chosen book, not for registration.
		String curLearnBookid = CacheInfoMgr.getCurLearnBookid(getActivity()) ;
		// A null or empty book id counts as no book chosen and opens the dialog instead.
		if(curLearnBookid != null && curLearnBookid.length() > 0) {
			Intent intent = new Intent(getActivity(), SentenceActivity.class);				// 句子练习
			intent.putExtra(SentenceUtil.STC_TYPE, SentenceUtil.STC_TYPE_BOOK);
			startActivity(intent);
		} else {
			// On confirm the dialog opens MyBooksActivity and dismisses itself; when confirm is
			// false the listener does nothing.
			CommomDialog dialog = new CommomDialog(getActivity(), R.style.dialog, "您还没有选择要学习的单词书",
					new CommomDialog.OnCloseListener() {
						@Override
						public void onClick(Dialog dialog, boolean confirm) {
							if (confirm) {
								Intent subintent = new Intent(getActivity(), MyBooksActivity.class);
								startActivity(subintent);
								dialog.dismiss();
							}
						}
					}).setNegativeButton("取消").setPositiveButton("去选书").setTitle("温馨提示");
			dialog.show();
		}
	}
    
	// 进入图片连连看
    private void procStartTuLinkGame() {
		// The registration check shows its own dialog and this returns without any further
		// message.
		if(!CanStartLearn())
			return ;
		String curLearnBookid = CacheInfoMgr.getCurLearnBookid(getActivity());
		if(curLearnBookid!=null&&curLearnBookid.length()>0){
			Intent intent = new Intent(getActivity(), WordLinkMixActivity.class);           // 图片连连看
			// The game receives the current book name under the "bookinfo" extra, not the id.
			intent.putExtra("bookinfo", CacheInfoMgr.getCurLearnBookName(getActivity()));
			startActivity(intent);
		}else{
			CommomDialog dialog = new CommomDialog(getActivity(), R.style.dialog, "您还没有选择要学习的单词书",
					new CommomDialog.OnCloseListener() {
						@Override
						public void onClick(Dialog dialog, boolean confirm) {
							if (confirm) {
								Intent subintent = new Intent(getActivity(), MyBooksActivity.class);
								startActivity(subintent);
								dialog.dismiss();
							}
						}
					}).setNegativeButton("取消").setPositiveButton("去选书").setTitle("温馨提示");
			dialog.show();
		}
	}
    
    // 进入单词连连看
    private void procStartWdLinkGame(){
		// Same sequence as the picture game: registration check, then book check, then
		// WordLinkActivity with the book name.
		if(!CanStartLearn())
			return;

		String curLearnBookid = CacheInfoMgr.getCurLearnBookid(getActivity());
		if(curLearnBookid!=null&&curLearnBookid.length()>0){
			Intent intent = new Intent(getActivity(), WordLinkActivity.class);
			intent.putExtra("bookinfo", CacheInfoMgr.getCurLearnBookName(getActivity()));
			startActivity(intent);
		}else{
			CommomDialog dialog = new CommomDialog(getActivity(), R.style.dialog, "您还没有选择要学习的单词书",
					new CommomDialog.OnCloseListener() {
						@Override
						public void onClick(Dialog dialog, boolean confirm) {
							if (confirm) {
								Intent subintent = new Intent(getActivity(), MyBooksActivity.class);
								startActivity(subintent);
								dialog.dismiss();
							}
						}
					}).setNegativeButton("取消").setPositiveButton("去选书").setTitle("温馨提示");
			dialog.show();
		}
	}

	// 未注册时提示注册
	private boolean CanStartLearn(){
		// Returns true only when both the stored user value and the network name are non-empty.
		// Otherwise it shows a dialog whose confirm opens RegUserActivity, and returns false at
		// once without waiting for the answer.
		String configFile = getResources().getString(R.string.config_file) ;
		String userKey = getResources().getString(R.string.user_key) ;
		SharedPreferences sp = getActivity().getSharedPreferences(configFile, Context.MODE_PRIVATE) ;

		//		用户
		String userStr = sp.getString(userKey, "") ;
		String curUserName = sp.getString(getResources().getString(R.string.net_name) , "") ;
		boolean bregShow = false;
		// Either value being empty or absent, since absent keys read as empty, triggers the
		// registration prompt.
		if(!(userStr.length()>0&&curUserName.length()>0)) {
			CommomDialog dialog = new CommomDialog(getActivity(), R.style.dialog, "注册后方可学习，是否注册？",
					new CommomDialog.OnCloseListener() {
						@Override
						public void onClick(Dialog dlg, boolean confirm) {
							if (confirm) {
								Intent intent = new Intent(getActivity(), RegUserActivity.class);
								startActivity(intent);
								dlg.dismiss();
							}
						}
					}).setNegativeButton("取消").setPositiveButton("去注册").setTitle("温馨提示");
			dialog.show();
		}
		else
			bregShow = true;
		return bregShow;
	}
}
