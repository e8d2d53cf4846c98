/*
 * Looks up an English word typed by the user and shows its definition, either in native views
 * filled from a plain-text server response or in an embedded WebView page. A search goes through
 * load_Content. The WebView path loads a URL directly. The native path fetches text on a
 * background thread with OkHttp and posts it to LnWordActHandler, which calls showWordInfo on the
 * main thread only while mb_isActivityRun is true. showWordInfo fills the views and stores the
 * current word, description and book id, which the voice playback and add-to-book actions later
 * read. Voice playback prefers a local mp3, falls back to a URL, and goes through one shared
 * MediaPlayer that is locked while in use and released on a background thread in onDestroy.
 */
package com.zalvorix.liquan.engcorner;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zalvorix.liquan.engcorner.DialogUtil.CommomDialog;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class SearchWordActivity extends AppCompatActivity implements View.OnClickListener{

	private static final String TITLE = "TITLE";
	private static final String LINK = "LINK";
	/**
	 * The `what` codes DownLoad_Link_String posts for success and failure; LnWordActHandler
	 * switches on these two values.
	 */
	private static final int MSG_LOADWORDS_OK = 12418;
	private static final int MSG_LOADWORDS_NOK = 12419;

	private View focus;
	private ImageButton ibtn_back;
	private ImageButton ibtn_playvoice;
	private Button btn_adddiybook;
	private FrameLayout webViewContainer;
	private WebView wv_showInfo;
	private LinearLayout lay_result;
	private TextView tv_result;
	private TextView tv_voice;
	private TextView tv_worddesc;
	private TextView tv_example;
	private TextView tv_others;
	private ImageButton ibtn_playexvoice;
	private ImageButton ibtn_search;
	private EditText et_searchkey;
	private Button btn_more;
	private ImageView iv_wordpic;

	/**
	 * An empty string means there is no current word, which makes load_MoreNet, playback and
	 * adding to the book return early.
	 */
	private String mstr_curwordname;
	private String mstr_curworddesc;
	/**
	 * Set to SYSBOOK_DIY for a fresh search and replaced by the server's bookid once a result is
	 * shown; the add dialog falls back to SYSBOOK_DIY when it is empty.
	 */
	private String mstr_curbookid;
	/**
	 * True from onCreate until onDestroy; the handler drops download results that arrive after the
	 * activity is destroyed.
	 */
	private boolean mb_isActivityRun;
	/**
	 * The single player shared by all playback threads; releaseMediaPlayer sets it to null so
	 * threads that start later skip playing.
	 */
	private MediaPlayer mplayer;
	/**
	 * An empty or null value hides the example views, and this text is what gets sent for online
	 * example audio.
	 */
	private String mstr_engexample;

	private Handler mh_ProcessHandler;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_wordsearch);

		// Starts empty so the length checks in load_MoreNet and the click handlers work before any
		// search has run.
		mstr_curwordname = "";
		mb_isActivityRun = true;

		initMediaPlayer();

		// Created on the main thread, so its messages are handled there; it must exist before any
		// download thread posts to it.
		mh_ProcessHandler = new LnWordActHandler(this);

		initUI();
	}

	private void initUI() {
		focus = findViewById(R.id.focus);
		ibtn_playvoice = (ImageButton)findViewById(R.id.ibtn_playvoice);
		ibtn_back = (ImageButton)findViewById(R.id.ibtn_back);
		btn_more = (Button)findViewById(R.id.btn_more);
		btn_adddiybook = (Button)findViewById(R.id.btn_adddiybook);

		webViewContainer = (FrameLayout)findViewById(R.id.lay_container);

		lay_result = (LinearLayout)findViewById(R.id.lay_result);
		tv_result = (TextView)findViewById(R.id.tv_result);

		ibtn_search = (ImageButton)findViewById(R.id.ibtn_search);

		et_searchkey = (EditText)findViewById(R.id.et_searchkey);
		iv_wordpic = (ImageView)findViewById(R.id.iv_wordpic);
		ibtn_playexvoice = (ImageButton)findViewById(R.id.ibtn_playexvoice);
		tv_example = (TextView)findViewById(R.id.tv_example);
		tv_others = (TextView)findViewById(R.id.tv_others);
		tv_voice = (TextView)findViewById(R.id.tv_voice);
		tv_worddesc = (TextView) findViewById(R.id.tv_worddesc);

		ibtn_back.setOnClickListener(this);
		ibtn_playvoice.setOnClickListener(this);
		btn_adddiybook.setOnClickListener(this);
		ibtn_search.setOnClickListener(this);
		btn_more.setOnClickListener(this);
		ibtn_playexvoice.setOnClickListener(this);
		// Runs last because it needs webViewContainer, which is looked up above.
		createHTMLView();
	}

	/**
	 * A blank search box does nothing. Otherwise the word is stored and its description is cleared
	 * before any result arrives. The web page is used only when bUseHTML is true and a WebView
	 * exists; every other case falls back to the native fetch.
	 */
	private void load_Content(boolean bUseHTML) {

		String strkey = et_searchkey.getText().toString();
		if (strkey.length() <= 0)
			return;
		mstr_curwordname = strkey;
		mstr_curworddesc = "";
		mstr_curbookid = "SYSBOOK_DIY";

		// Encodes only spaces and apostrophes for the query string; for example "ice cream"
		// becomes "ice%20cream" and "don't" becomes "don%27t".
		strkey = mstr_curwordname.replace(" ", "%20").replace("\'","%27");

		if (bUseHTML && wv_showInfo != null) {
			// Hides the native result views so that only the page is visible.
			lay_result.setVisibility(View.INVISIBLE);
			ibtn_playvoice.setVisibility(View.INVISIBLE);
			tv_result.setVisibility(View.INVISIBLE);
			btn_more.setVisibility(View.INVISIBLE);

			wv_showInfo.setVisibility(View.VISIBLE);
			String strUrl = getResources().getString(R.string.word_info_link);
			wv_showInfo.loadUrl(strUrl+"?word="+strkey+"&dictype=1");
		} else {
			if (wv_showInfo != null)
				wv_showInfo.setVisibility(View.INVISIBLE);

			String strUrl = getResources().getString(R.string.get_word_info);
			// Placeholder text until the handler replaces it with the result or the failure
			// message.
			tv_result.setText("查找中......");
			DownLoad_Link_String(strUrl+"?wordname="+strkey,MSG_LOADWORDS_OK,MSG_LOADWORDS_NOK);
		}
	}

	/**
	 * Loads the same page as the web path of load_Content, but from the stored word instead of the
	 * search box text, so it reflects the word already shown. It does nothing without a WebView.
	 */
	private void load_MoreNet() {
		if (mstr_curwordname.length() <= 0)
			return;

		mstr_curbookid = "SYSBOOK_DIY";
		String strkey = mstr_curwordname.replace(" ", "%20").replace("\'","%27");

		if (wv_showInfo != null) {
			lay_result.setVisibility(View.INVISIBLE);
			ibtn_playvoice.setVisibility(View.INVISIBLE);
			tv_result.setVisibility(View.INVISIBLE);
			btn_more.setVisibility(View.INVISIBLE);

			wv_showInfo.setVisibility(View.VISIBLE);
			String strUrl = getResources().getString(R.string.word_info_link);
			wv_showInfo.loadUrl(strUrl+"?word="+strkey+"&dictype=1");
		}
	}

	/**
	 * Fields are pulled out of the response one by one with CacheInfoMgr.getValueByKey. A null or
	 * empty response counts as not found: state is cleared and a dialog offers a web search.
	 * Confirming calls load_Content(true), which reads the search box again.
	 */
	private void showWordInfo(String strResult) {
		if (strResult != null && strResult.length() > 0) {
			String strwordname = CacheInfoMgr.getValueByKey(strResult,"wordname");
			String strworddesc = CacheInfoMgr.getValueByKey(strResult,"worddesc");
			String strengvoice = CacheInfoMgr.getValueByKey(strResult,"engvoice");
			String stramvoice = CacheInfoMgr.getValueByKey(strResult,"amvoice");

			tv_result.setText(strwordname);
			tv_voice.setText(strengvoice+"   "+stramvoice);
			tv_worddesc.setText("释义："+strworddesc);

			String strhavepicture = CacheInfoMgr.getValueByKey(strResult,"havepic");
			// Only the exact value "1" shows and loads the picture; anything else hides the image
			// view.
			if (strhavepicture.equals("1")) {
				iv_wordpic.setVisibility(View.VISIBLE);
				loadWordPicture(strwordname);
			} else {
				iv_wordpic.setVisibility(View.GONE);
			}

			String strengExample = CacheInfoMgr.getValueByKey(strResult,"engexample");
			mstr_engexample = CacheInfoMgr.getRealEngExample(strengExample);
			String strchExample = CacheInfoMgr.getValueByKey(strResult,"chexample");
			// The Chinese example goes after a <br>, so Html.fromHtml renders it on its own line
			// under the English one.
			strchExample = "<br>"+strchExample;
			tv_example.setText(Html.fromHtml(strengExample + strchExample));

			String strOthers = CacheInfoMgr.getValueByKey(strResult,"others");
			strOthers = CacheInfoMgr.convertWordOthers(strOthers);

			tv_others.setText(strOthers);

			if (mstr_engexample != null && mstr_engexample.length() > 0) {
				tv_example.setVisibility(View.VISIBLE);
				ibtn_playexvoice.setVisibility(View.VISIBLE);
			} else {
				tv_example.setVisibility(View.GONE);
				ibtn_playexvoice.setVisibility(View.GONE);
			}

			// Takes the server's spelling of the word, so later playback and adding use that
			// spelling rather than the typed text.
			mstr_curwordname = strwordname;
			mstr_curworddesc = strworddesc;
			mstr_curbookid = CacheInfoMgr.getValueByKey(strResult,"bookid");

			lay_result.setVisibility(View.VISIBLE);
			ibtn_playvoice.setVisibility(View.VISIBLE);
			tv_result.setVisibility(View.VISIBLE);
			btn_more.setVisibility(View.VISIBLE);
        } else {
			lay_result.setVisibility(View.INVISIBLE);
			ibtn_playvoice.setVisibility(View.INVISIBLE);
			btn_more.setVisibility(View.INVISIBLE);
			tv_result.setText("");
			mstr_curwordname = "";
			mstr_curworddesc = "";
			mstr_curbookid = "";

			new CommomDialog(SearchWordActivity.this, R.style.dialog,"Sorry! 没有搜到，是否全网查词？", new CommomDialog.OnCloseListener() {
				@Override
				public void onClick(Dialog dialog, boolean confirm) {
					if (confirm) {
						dialog.dismiss();
						load_Content(true);
					}
				}
			}).setNegativeButton("取消").setPositiveButton("全网查词").setTitle("温馨提示").show();
        }
	}

	private void loadWordPicture(String strwordname) {
		// Glide shows the picloading drawable both while the image loads and when it fails.
		String strurl = CacheInfoMgr.getWordPictureURL(this,strwordname);
		Glide.with(this).load(strurl).asBitmap().fitCenter().placeholder(R.drawable.picloading)
				.error(R.drawable.picloading).into(iv_wordpic);
	}

	@Override
	protected void onDestroy() {
		// Releasing the player and clearing the flag come first, so pending playback threads and
		// queued messages find nothing to act on; the WebView is detached from its container
		// before it is destroyed.
		releaseMediaPlayer();
		mb_isActivityRun = false;
		if (wv_showInfo != null) {
			webViewContainer.removeView(wv_showInfo);
			wv_showInfo.destroy();
			wv_showInfo = null;
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
			case R.id.ibtn_back:
				finish();
				break;

			case R.id.btn_more:
				load_MoreNet();
				break;

			case R.id.ibtn_playvoice:
				// The same voice type selects both the local file and the fallback URL in
				// playVoice.
				int ivType = CacheInfoMgr.getVoiceType(this);
				playVoice(mstr_curwordname,ivType);
				break;

			case R.id.ibtn_search:
				// This setting decides whether the search opens the web page or uses the native
				// fetch.
				boolean canSearch = CacheInfoMgr.canSearchWordfromNet(this);
				load_Content(canSearch);
				hideSoftInput();
				break;

			case R.id.ibtn_playexvoice:
				tryPlayExampleVoice();
				break;

			case R.id.btn_adddiybook:
				procAddWordtoDiyBook();
				break;

			default:
				break;
		}
	}

	private void tryPlayExampleVoice() {
		//如果本地没有，就播放网络例句语音，同时下载
		if (!tryPlayLocalExampleVoice()) {
			// Online playback is given the example sentence text, while the download service is
			// given the word name.
			playExampleNetVoice(mstr_engexample);
			procDnExampleVoice(mstr_curwordname);
		}
	}

	private void procDnExampleVoice(String strwordname) {
		try {
			Intent intDnExVoice = new Intent(this,DnWordExVoiceService.class);
			intDnExVoice.putExtra("wordname",strwordname);
			startService(intDnExVoice);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true only when a local file exists and playback has been handed off. The typographic
	 * apostrophe is replaced with an ASCII one so the file name matches, so "don’t" is looked up
	 * as "don't".
	 */
	private boolean tryPlayLocalExampleVoice() {
		if (mstr_curwordname == null || mstr_curwordname.trim().length() <= 0)
			return false;
		String strwordreal = mstr_curwordname.replace("’","\'");
		String strPath = CacheInfoMgr.getWordExampleVoicePath(this, strwordreal,
				CacheInfoMgr.Instance().getSystemDBPath(this, strwordreal+".mp3"));
		File file = new File(strPath);
		if (!file.exists())
			return false;

		playVoiceSource(strPath);
		return true;
	}

	private void playExampleNetVoice(String mstr_engexample) {
		String strurl = CacheInfoMgr.getWordVoiceBaiduURL(this,mstr_engexample,0);
		playVoiceSource(strurl);
	}

	private void procAddWordtoDiyBook() {
		if (mstr_curwordname == null || mstr_curwordname.length() <= 0) {
			return;
		}

		// The dialog can't be cancelled, so only the two buttons close it; the custom layout is
		// set on its window after show().
		final AlertDialog selPhotoDlg = new AlertDialog.Builder(this).create();
		selPhotoDlg.setCancelable(false);
		selPhotoDlg.show();
		Window window = selPhotoDlg.getWindow();
		window.setContentView(R.layout.alert_add_dialog);

		final TextView tvwordname = (TextView)window.findViewById(R.id.tv_wordname);
		tvwordname.setText(mstr_curwordname);
		final EditText etworddesc = (EditText)window.findViewById(R.id.et_shiyi);
		if (mstr_curworddesc != null && mstr_curworddesc.length() > 0) {
			etworddesc.setText(mstr_curworddesc);
		} else {
			etworddesc.setText("");
		}

		Button btn_cancel = (Button)window.findViewById(R.id.btn_cancel);
		Button btn_add = (Button)window.findViewById(R.id.btn_add);
		// Clearing FLAG_ALT_FOCUSABLE_IM lets the EditText inside the AlertDialog bring up the
		// soft keyboard.
		window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

		btn_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String strworddesc = etworddesc.getText().toString().trim();
				String strwordname = tvwordname.getText().toString().trim();

				// If either field is blank after trimming, the tap is ignored and the dialog stays
				// open.
				if (strwordname.length() <= 0 || strworddesc.length() <= 0)
					return;

				hideSoftInput();
				selPhotoDlg.dismiss();

				HashMap<String,String> hword = new HashMap<String,String>();
				hword.put("wordname",strwordname);
				hword.put("worddesc",strworddesc);
				// The entry records the result's book id, or SYSBOOK_DIY when none is stored, but
				// it is always added to SYSBOOK_DIY and that book's word count is updated. The
				// voice, picture and remark fields are stored empty.
				String strBookID = (mstr_curbookid.length() > 0?mstr_curbookid:"SYSBOOK_DIY");
				hword.put("bookid",strBookID);
				hword.put("engvoice","");
				hword.put("amvoice","");
				hword.put("havepic","");
				hword.put("remark","");
				hword.put("voicesrc","");
				CacheInfoMgr.Instance().addWordtoDIYBook(SearchWordActivity.this,"SYSBOOK_DIY",hword);
				CacheInfoMgr.Instance().updateWordNumofBook(SearchWordActivity.this,"SYSBOOK_DIY");
				new AlertDialog.Builder(SearchWordActivity.this)
						.setTitle("温馨提示").setMessage("单词添加成功！").setPositiveButton("知道了", null).show();
			}
		});

		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSoftInput();
				selPhotoDlg.dismiss();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// The back key steps back through WebView history first and leaves the activity only when
		// there is no page to go back to.
		if (wv_showInfo != null && wv_showInfo.canGoBack())
			wv_showInfo.goBack();
		else {
			setResult(0);
			super.onBackPressed();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The focus view takes focus on resume, so focus sits on it rather than on the search box.
		focus.setFocusable(true);
		focus.setFocusableInTouchMode(true);
		focus.requestFocus();
	}

	/**
	 * Each call starts a new thread with 15-second connect and read timeouts. A successful
	 * response posts its trimmed body with `what` set to num; a non-2xx status or an IOException
	 * posts errnum with no payload.
	 */
	private void DownLoad_Link_String(final String strUrl, final int num, final int errnum) {
		new Thread(){
			public void run(){
				OkHttpClient.Builder builder  = new OkHttpClient.Builder();
				builder.connectTimeout(15, TimeUnit.SECONDS);
				builder.readTimeout(15, TimeUnit.SECONDS);
				OkHttpClient myclient = builder.build();
				Request request = new Request.Builder().get().url(strUrl).build();
				Call call = myclient.newCall(request);

				try {
					Response response = call.execute();
					if (response.isSuccessful()) {
						String strresult = response.body().string();
						strresult = strresult.trim();
						if (mh_ProcessHandler != null) {
							Message msg = mh_ProcessHandler.obtainMessage();
							msg.what = num;
							msg.obj = strresult;
							mh_ProcessHandler.sendMessage(msg);
						}
					} else {
						// The failure branch closes the response itself, because its body is never
						// read.
						response.close();
						mh_ProcessHandler.sendEmptyMessage(errnum);
					}
				} catch (IOException e) {
					e.printStackTrace();
					mh_ProcessHandler.sendEmptyMessage(errnum);
				}
			}
		}.start();
	}

	private void hideSoftInput() {
		InputMethodManager  imm = (InputMethodManager ) getSystemService(Context. INPUT_METHOD_SERVICE);
		if ( imm != null && et_searchkey != null) {
			imm.hideSoftInputFromWindow(et_searchkey .getWindowToken(), 0);
		}
	}

	/**
	 * A static class holding a WeakReference, so queued messages don't keep the activity in memory
	 * after it finishes.
	 */
	private static class LnWordActHandler extends Handler {

		private final WeakReference<SearchWordActivity> mActivity;

		public LnWordActHandler(SearchWordActivity activity) {
			mActivity = new WeakReference<SearchWordActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final SearchWordActivity activity = mActivity.get();
			// Messages are ignored once the activity is gone or onDestroy has run.
			if (activity != null && activity.mb_isActivityRun) {
				switch (msg.what) {
					case MSG_LOADWORDS_OK:
						String strResult = (String)msg.obj;
						activity.showWordInfo(strResult);
						break;

					case MSG_LOADWORDS_NOK:
						activity.tv_result.setText("Sorry! 查找失败.");
						break;
				}
			}
		}
	}

	/**
	 * A blank name does nothing. The apostrophe is normalized the same way as for example audio,
	 * and a local mp3 is played if present; otherwise the remote URL is streamed.
	 */
	private void playVoice(String strwordname, int ivType) {
		if (strwordname == null || strwordname.trim().length() <= 0)
			return;
		strwordname = strwordname.replace("’","\'");
		String strPath = CacheInfoMgr.getWordVoicePath(this, strwordname,ivType,
				CacheInfoMgr.Instance().getSystemDBPath(this, strwordname+".mp3"));
		File file = new File(strPath);
		if (!file.exists()) {
			String strurl = CacheInfoMgr.getWordVoiceURL(this,strwordname,ivType);
			playVoiceSource(strurl);
		} else {
			playVoiceSource(strPath);
		}
	}

	/**
	 * The source may be a file path or a URL. The blocking prepare() runs off the main thread. The
	 * shared player is reset before each new data source, and the lock keeps overlapping taps and
	 * the release thread from using the player at the same time. Errors are only printed.
	 */
	private void playVoiceSource(final String strSource) {
		if (strSource == null || strSource.length() <= 0)
			return;
		new Thread(){
			@Override
			public void run() {
				try {
					// Reading the field into a local variable once means a player released in the
					// meantime is seen as null and skipped.
					final MediaPlayer player = mplayer;
					if (player != null) {
						synchronized (player) {
							player.reset();
							player.setDataSource(strSource);

							player.prepare();
							player.start();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			};
		}.start();
	}

	private void initMediaPlayer() {
		mplayer = new MediaPlayer();
	}

	private void releaseMediaPlayer() {
		// The field is cleared before stopping, so playback threads started later find no player.
		// Stop and release take the same lock, so they wait for any prepare in progress.
		final MediaPlayer player = mplayer;
		mplayer = null;
		if (player != null) {
			new Thread(){
				@Override
				public void run() {
					synchronized (player) {
						player.stop();
						player.release();
					}
				}
			}.start();
		}
	}

	/**
	 * The WebView is built in code and sized to fill its container. If creation or setup throws,
	 * wv_showInfo stays null and the container is hidden, which turns off every web path.
	 */
	private void createHTMLView() {
		if (CanWebViewHook()) {
			try {
				wv_showInfo = new WebView(this);
				webViewContainer.addView(wv_showInfo);
				// After addView the container has given the view layout params, so the result can
				// be changed in place.
				ViewGroup.LayoutParams params = wv_showInfo.getLayoutParams();
				params.height = ViewGroup.LayoutParams.MATCH_PARENT;
				params.width = ViewGroup.LayoutParams.MATCH_PARENT;
				wv_showInfo.setLayoutParams(params);
				initWebViewSettings();
			} catch (Exception ex) {
				ex.printStackTrace();
				wv_showInfo = null;
				webViewContainer.setVisibility(View.GONE);
			}
		} else {
			wv_showInfo = null;
			webViewContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns false only when hookWebView throws.
	 */
	private boolean CanWebViewHook(){
		boolean blReturn = false;
		try {
			hookWebView();
			blReturn = true;
		}
		catch (Exception ex){
			ex.printStackTrace();
		}

		return blReturn;
	}

	/**
	 * Reads the static WebViewFactory.sProviderInstance through reflection and does nothing if it
	 * is already set. On API 22 the provider class comes from getFactoryClass, above 22 from
	 * getProviderClass, and below 22 nothing is done. The provider is built with a new
	 * WebViewDelegate and stored back in the static field. Every Throwable is caught and logged.
	 */
	public static void hookWebView() {
		int sdkInt = Build.VERSION.SDK_INT;
		try {
			Class<?> factoryClass = Class.forName("android.webkit.WebViewFactory");
			Field field = factoryClass.getDeclaredField("sProviderInstance");
			field.setAccessible(true);
			Object sProviderInstance = field.get(null);
			if (sProviderInstance != null) {
				Log.d("hookWebView", "sProviderInstance isn't null");
				return;
			}

			Method getProviderClassMethod;
			if (sdkInt > 22) {
				getProviderClassMethod = factoryClass.getDeclaredMethod("getProviderClass");
			} else if (sdkInt == 22) {
				getProviderClassMethod = factoryClass.getDeclaredMethod("getFactoryClass");
			} else {
				Log.i("hookWebView","Don't need to Hook WebView");
				return;
			}
			getProviderClassMethod.setAccessible(true);
			// The method is static, so the receiver passed to invoke is ignored; the same holds
			// for the first argument of field.set below.
			Class<?> WebViewProviderClass = (Class<?>) getProviderClassMethod.invoke(factoryClass);
			Class<?> delegateClass = Class.forName("android.webkit.WebViewDelegate");
			Constructor<?> providerConstructor = WebViewProviderClass.getConstructor(delegateClass);
			if (providerConstructor != null) {
				providerConstructor.setAccessible(true);
				Constructor<?> declaredConstructor = delegateClass.getDeclaredConstructor();
				declaredConstructor.setAccessible(true);
				sProviderInstance = providerConstructor.newInstance(declaredConstructor.newInstance());
				Log.d("sProviderInstance:{}",sProviderInstance.toString());
				field.set("sProviderInstance", sProviderInstance);
			}
			Log.d("hookWebView", "Hook done!");
		}
		catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private void initWebViewSettings() {
		WebSettings webSettings = wv_showInfo.getSettings();
		// The wide viewport together with overview mode fits the page to the screen width;
		// JavaScript is enabled for the loaded pages.
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDefaultTextEncodingName("UTF-8");

		wv_showInfo.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				super.onProgressChanged(view, progress);
			}
		});

		wv_showInfo.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, WebResourceRequest request,
										WebResourceError error) {
				// A main-frame error replaces the page with a fixed offline message. This overload
				// is only called on API 23 and up.
				super.onReceivedError(view, request, error);
				if (request.isForMainFrame())
					view.loadData("<html><body><h1>Page not found, no network connection or server not found! </h1></body></html>",
							"text/html", "UTF-8");
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false makes the WebView load every link itself instead of passing it
				// to another app.
				return false;
			}

			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// Cancelling stops any resource with a certificate error from loading.
				handler.cancel();
			};
		});
	}
}
