/*
 * Shows another user's profile page, starting from the name and grade passed in the launching
 * intent. It then fetches the profile text and learning history from the server on background
 * threads, and the results come back to the main thread through a weak-referenced handler. The
 * profile reply becomes labels, an avatar loaded with Glide and a row of sun, moon and star icons;
 * the history reply is split into list rows. Follow state is kept both in a local FansUser table
 * and in the follow button's text, which later clicks read to choose between follow and unfollow.
 * On open, history is requested only after the profile reply or its failure reaches the handler.
 */
package com.zalvorix.liquan.engcorner;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.zalvorix.liquan.engcorner.DialogUtil.CommomDialog;
import com.zalvorix.liquan.engcorner.UserInfoUtil.UserInfoUtil;
import com.zalvorix.liquan.engcorner.circleimgview.CircleImageView;
import com.zalvorix.liquan.engcorner.sqlite.MyOpenHelper;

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

/**
 * Receives clicks from the back, follow and message buttons, all registered in initUI.
 */
public class UserInfoActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageButton ibtn_back;
    private ListView lv_lnhistory;
	private Button btn_careuser;
	private Button btn_notice;
	private Button btn_feedback;
	private ViewGroup lay_feedback;
	private TextView tv_netname;
	private TextView tv_grade;
	private TextView tv_notice;
    private VpSwipeRefreshLayout swipe_layout;

    private SysWordTableAdapter lvlearnAdapter;
    /**
     * The same list instance is handed to the adapter, so showLearnList must clear and refill it
     * rather than replace it; a new list would not be seen by notifyDataSetChanged.
     */
    private ArrayList<HashMap<String, String>> marr_LearnList;

	private String mstr_UserName;
	private String mstr_NetName;
	private String mstr_Grade;
	private String mstr_Score;
	private String mstr_Sign;
	private String mstr_FansCount;
	private String mstr_UserServImg;	// 后台服务存储的头像图片名称，通过该值获得URL全路径

	private CircleImageView iv_userhead;
	private LinearLayout layout_sunstars;

	/**
	 * Each request pairs an OK code, whose message carries the trimmed response body in obj, with
	 * a NOK code that has no payload. MSG_FANS_OK has no handler case and falls to default.
	 */
	static final int MSG_GET_USERINFO_OK = 1072;
	static final int MSG_GET_USERINFO_NOK = 1073;
	private static final int MSG_LOADLEARN_OK = 1074;
	private static final int MSG_LOADLEARN_NOK = 1075;
	static final int MSG_FANS_OK = 1076;
	static final int MSG_FANS_NOK = 1077;

	/**
	 * The button text doubles as follow state: doFansWork, doTalkWork and the handler compare the
	 * trimmed text with these constants, so editing either text changes what those checks see.
	 */
	static final String HAVE_CARE = "已关注";
	static final String ADD_CARE = "+关注";
	/**
	 * Record separator in the history reply; text after the last separator is not turned into a
	 * row.
	 */
	static final String DATA_FLIT_KEY = "<br>";

	private Handler mh_ProcessHandler;

	/**
	 * Cleared in onDestroy so the handler drops replies that arrive after the page is gone.
	 */
	private boolean mb_isActivityRun;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userinfo);
		mb_isActivityRun = true;
		mh_ProcessHandler = new UserInfoActHandler(this);

		Intent intent = getIntent();
		if (intent != null) {
			mstr_UserName = intent.getStringExtra("username");
			mstr_NetName = intent.getStringExtra("netname");
			mstr_Grade = intent.getStringExtra("grade");
		}
		// Placeholders until the profile reply arrives; a follow made before then stores these "0"
		// values in FansUser.
		mstr_Score = "0";
		mstr_Sign = "0";
		mstr_FansCount = "0";

		// initUI must run first, because refreshUI writes into the views it looks up.
		initUI();
		refreshUI();
		load_Content();
	}

	private void initUI() {
		btn_careuser = (Button) findViewById(R.id.btn_careuser);
		tv_netname = (TextView) findViewById(R.id.tv_netname);
		tv_grade = (TextView) findViewById(R.id.tv_grade);
		tv_notice = (TextView) findViewById(R.id.tv_notice);
		btn_feedback = (Button) findViewById(R.id.btn_feedback);
		btn_notice = (Button) findViewById(R.id.btn_notice);
		lv_lnhistory = (ListView) findViewById(R.id.lv_lnhistory);
		ibtn_back = (ImageButton) findViewById(R.id.ibtn_back);
        swipe_layout = (VpSwipeRefreshLayout) findViewById(R.id.swipe_layout);

		lay_feedback = (ViewGroup) findViewById(R.id.lay_feedback);
		iv_userhead = (CircleImageView) findViewById(R.id.iv_userhead);
		layout_sunstars = (LinearLayout) findViewById(R.id.layout_sunstars);

		CacheInfoMgr.setTextAutoSize(tv_netname, 8, 20);
		CacheInfoMgr.setTextAutoSize(tv_grade, 8, 20);

		// Feedback controls are hidden on this page.
		btn_feedback.setVisibility(View.GONE);
		lay_feedback.setVisibility(View.GONE);
		btn_notice.setOnClickListener(this);
		ibtn_back.setOnClickListener(this);
		btn_careuser.setOnClickListener(this);

		marr_LearnList = new ArrayList<>();
		lvlearnAdapter = new SysWordTableAdapter(this, marr_LearnList);
        lv_lnhistory.setAdapter(lvlearnAdapter);
        // Pull-to-refresh reloads only the history, not the profile.
        swipe_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                load_LnHistory();
            }
        });
	}

	/**
	 * Shows the intent values as they are, then sets the follow button from the local table.
	 */
	private void refreshUI() {
		if (mstr_Grade != null) {
			tv_grade.setText(mstr_Grade);
		}
		if (mstr_NetName != null) {
			tv_netname.setText(mstr_NetName);
		}

		btn_notice.setText("发消息");

		refreshFansInfo();
	}

	/**
	 * Followed means at least one FansUser row has userid equal to the viewed user. Any exception
	 * leaves bhavecare false, so the button then shows ADD_CARE.
	 */
	private void refreshFansInfo() {
		boolean bhavecare = false;
		SQLiteDatabase db = null;
		MyOpenHelper helper = new MyOpenHelper(this);
		try {
			db = helper.getReadableDatabase();
			if (db != null) {
				Cursor cursor = db.query("FansUser",
						null,
						"userid = ? ",
						new String[] {mstr_UserName},
						null, null, null);
				if (cursor != null) {
					if (cursor.getCount() > 0) {
						bhavecare = true;
					}
					// The cursor is closed before the database it came from.
					cursor.close();
				}
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (bhavecare) {
			btn_careuser.setText(UserInfoActivity.HAVE_CARE);
		} else {
			btn_careuser.setText(UserInfoActivity.ADD_CARE);
		}
	}

	// 从服务器获取相关信息
	private void showUserInfo(String strInfo) {
		// An empty reply keeps the intent values on screen.
		if (strInfo == null || strInfo.length() <= 0) {
			return;
		}

		// 服务器返回：netname=...<br>grade=...<br>sign=...<br>score=...
		mstr_NetName = CacheInfoMgr.getValueByKey(strInfo, "netname");
		tv_netname.setText(mstr_NetName);

		mstr_Grade = CacheInfoMgr.getValueByKey(strInfo, "grade");
		mstr_Sign = CacheInfoMgr.getValueByKey(strInfo, "sign");
		mstr_Score = CacheInfoMgr.getValueByKey(strInfo, "score");
		mstr_FansCount = CacheInfoMgr.getValueByKey(strInfo, "fansnum");
		// The grade label is replaced with one line holding grade, score, sign days and fans
		// count.
		tv_grade.setText(mstr_Grade + "    积分：" + mstr_Score
				+ "    打卡：" + mstr_Sign + "天    粉丝：" + mstr_FansCount);

		// 请求头像
		mstr_UserServImg = CacheInfoMgr.getValueByKey(strInfo, "imgurl");
		// The stored image name is turned into a full URL; Glide is called only for a non-empty
		// URL, with the bunny drawable shown while loading and on error.
		String imgurl = CacheInfoMgr.getUserImgWholeURL(this.getResources(), mstr_UserServImg);
		if (imgurl != null && imgurl.length() > 0) {
			Glide.with(this)
					.load(imgurl)
					.asBitmap()
					.fitCenter()
					.placeholder(R.drawable.bunny)
					.error(R.drawable.bunny)
					.into(iv_userhead);
		}

		// 更新星星信息
		refreshSunStars(mstr_Sign);
	}

	// 根据连续打卡天数，更新相应的星级
	private void refreshSunStars(String strDayCount) {
		// A non-numeric sign value leaves the star row as it was.
		if (CacheInfoMgr.isNumeric(strDayCount)) {
			int dayCount = CacheInfoMgr.parse2Int(strDayCount);
			refreshStarSignUI(dayCount);
		}
	}

	// 根据一起连接天数和星级的关系，重新绘制星星并排序
	private void refreshStarSignUI(int dayCount) {
		// Zero or negative days return before removeAllViews, so stars already drawn stay.
		if (dayCount <= 0) {
			return ;
		}

		Map<String, Integer> mapSunStars = new HashMap<>();
		// Icons are drawn left to right in a fixed order: spaces, suns, moons, stars. If the map
		// held 1 space, 1 sun, 0 moons and 2 stars, the row would get four equal slots: space,
		// sun, star, star.
		UserInfoUtil.calcSunStarsCount(dayCount, mapSunStars);

		if (layout_sunstars != null) {
			// Clearing first keeps a repeated reply from appending a second set of icons.
			layout_sunstars.removeAllViews();
			for (int i = mapSunStars.get("SPACE_COUNT"); i > 0; --i) {
				addImageViewtoLinearLayout(layout_sunstars, R.drawable.space);
			}
			for (int i = mapSunStars.get("SUN_COUNT"); i > 0; --i) {
				addImageViewtoLinearLayout(layout_sunstars, R.drawable.sun);
			}
			for (int i = mapSunStars.get("MOON_COUNT"); i > 0; --i) {
				addImageViewtoLinearLayout(layout_sunstars, R.drawable.moon);
			}
			for (int i = mapSunStars.get("STAR_COUNT"); i > 0; --i) {
				addImageViewtoLinearLayout(layout_sunstars, R.drawable.star);
			}
		}
	}

	// 动态添加星级图片
	private void addImageViewtoLinearLayout(LinearLayout layout, int resId) {
		if (layout == null) {
			return ;
		}
		ImageView imgview = new ImageView(this);
		imgview.setImageResource(resId);
		imgview.setScaleType(ImageView.ScaleType.FIT_CENTER);
		layout.addView(imgview);

		// 调整大小，但不能超过父排版的高度
		LinearLayout.LayoutParams layParams = (LinearLayout.LayoutParams) imgview.getLayoutParams();
		layParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
		layParams.width = 0;
		layParams.weight = 1;
		imgview.setLayoutParams(layParams);
	}

	private void showLearnList(String strLearnInfo) {
		if (marr_LearnList == null) {
			return ;
		}

		// An empty reply returns before clear, so the rows already shown stay.
		if (strLearnInfo == null || strLearnInfo.length() <= 0) {
			return ;
		}

		// 服务器返回的每条记录以 <br> 结尾
		marr_LearnList.clear();

		String strLeftPart;
		int intSplitor = strLearnInfo.indexOf(DATA_FLIT_KEY);
		// Each pass cuts off one record up to the separator and parses its key values. For
		// "a<br>b<br>c" rows a and b are added; "c" has no trailing separator, indexOf returns -1
		// and it is dropped.
		while (intSplitor >= 0 && strLearnInfo.length() > 0) {
			strLeftPart = strLearnInfo.substring(0, intSplitor);
			strLearnInfo = strLearnInfo.substring(intSplitor + DATA_FLIT_KEY.length());	// remove <br>

			HashMap<String, String> mapLearnInfo = new HashMap<>();
			String strBookName = CacheInfoMgr.getValueByKey(strLeftPart, "bookname");
			String strlntype = CacheInfoMgr.getValueByKey(strLeftPart, "lntype");
			String strlntime = CacheInfoMgr.getValueByKey(strLeftPart, "lntime");
			String strBookID = CacheInfoMgr.getValueByKey(strLeftPart, "bookid");
			String strScore = CacheInfoMgr.getValueByKey(strLeftPart, "score");
			StringBuilder strScoreInfo = new StringBuilder();
			// Rows whose lntype contains 学习 get a mastery label and all others a score label; both
			// append the score and the time in parentheses.
			if (strlntype.contains("学习")) {
				strScoreInfo.append(strlntype).append("掌握度 : ").append(strScore).append(" ( ").append(strlntime).append(" )");
			} else {
				strScoreInfo.append(strlntype).append("成绩 : ").append(strScore).append(" ( ").append(strlntime).append(" )");
			}
			mapLearnInfo.put("wordname", strBookName);
			mapLearnInfo.put("worddesc", strScoreInfo.toString());
			mapLearnInfo.put("bookid", strBookID);
			marr_LearnList.add(mapLearnInfo);

			// for next
			intSplitor = strLearnInfo.indexOf(DATA_FLIT_KEY);
		}

		// Redraws the list from the refilled backing list.
		if (lv_lnhistory != null) {
			lvlearnAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * With a user name, only the profile is requested here, and the handler chains the history
	 * load. Without one, load_LnHistory just stops the refresh spinner.
	 */
	private void load_Content() {
		if (mstr_UserName != null && mstr_UserName.length() > 0) {
			String strUserInfoLink = this.getResources().getString(R.string.get_ta_userinfo_asp) + mstr_UserName;
			DownLoad_Link_String(strUserInfoLink, MSG_GET_USERINFO_OK, MSG_GET_USERINFO_NOK);
		} else {
			load_LnHistory();
		}
	}

	private void load_LnHistory() {
		if (mstr_UserName != null && mstr_UserName.length() > 0) {
			String strLearnInfoLink = this.getResources().getString(R.string.get_lnhistory_asp) + "?username=" + mstr_UserName;
			DownLoad_Link_String(strLearnInfoLink, MSG_LOADLEARN_OK, MSG_LOADLEARN_NOK);
			// The spinner is also shown for loads not started by a swipe; either LOADLEARN code
			// turns it off.
			if (swipe_layout != null) {
				swipe_layout.setRefreshing(true);
			}
		} else {
			swipe_layout.setRefreshing(false);
		}
	}

    @Override
    protected void onDestroy() {
        // Set before super so replies still in flight are ignored.
        mb_isActivityRun = false;
        super.onDestroy();
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ibtn_back:
				finish();
				break ;
			case R.id.btn_careuser:
				// canDoFans shows its own dialog when it returns false.
				if (canDoFans()) {
					doFansWork();
				}
				break ;
			case R.id.btn_notice:
				if (canDoNext()) {
					doTalkWork();
				}
				break ;
		}
	}

	/**
	 * The bundle goes into the intent as an extra under the key "userid". If the user is not
	 * followed, a prompt appears first. Both choices open the chat screen, and the positive one
	 * follows first.
	 */
	private void doTalkWork() {
		final Bundle bdlData = new Bundle();
		bdlData.putString("userid", mstr_UserName);
		bdlData.putString("imgurl", mstr_UserServImg);
		bdlData.putString("netname", mstr_NetName);
		String doStrCare = btn_careuser.getText().toString().trim();
		if (doStrCare.equals(ADD_CARE)) {//“+关注”为真
			new AlertDialog.Builder(this).setTitle("温馨提示")// 设置对话框标题
					.setMessage("亲，关注TA会知道你哟！，是否关注？")// 设置显示的内容
					.setPositiveButton("+关注", new DialogInterface.OnClickListener() {//添加确定按钮
						@Override
						public void onClick(DialogInterface dialog, int which) {// 确定按钮的响应事件
							// The button still reads ADD_CARE here, so doFansWork takes its follow
							// branch.
							doFansWork();

							Intent intent = new Intent(UserInfoActivity.this, TalkCenterActivity.class);
							intent.putExtra("userid", bdlData);
							startActivity(intent);
						}
					}).setNegativeButton("不关注", new DialogInterface.OnClickListener() {//添加返回按钮
				@Override
				public void onClick(DialogInterface dialog, int which) {//响应事件
					Intent intent = new Intent(UserInfoActivity.this, TalkCenterActivity.class);
					intent.putExtra("userid", bdlData);
					startActivity(intent);
				}
			}).show();// 在按键响应事件中显示此对话框
		} else {
			Intent intent = new Intent(this, TalkCenterActivity.class);
			intent.putExtra("userid", bdlData);
			startActivity(intent);
		}
	}

	/**
	 * Optimistic update: the button text and local table change before the request is sent. On
	 * MSG_FANS_NOK the handler reverses the local change. For example, follow flips the text to
	 * HAVE_CARE and inserts a row; if the request fails, the handler sees HAVE_CARE, deletes the
	 * row, and refreshFansInfo sets the text back to ADD_CARE.
	 */
	private void doFansWork() {
		String strHaveCare = btn_careuser.getText().toString().trim();
		SharedPreferences settings = getSharedPreferences(this.getResources().getString(R.string.config_file), MODE_PRIVATE);
		String localUserName = settings.getString(this.getResources().getString(R.string.user_key), "");
		String fansUserName = mstr_UserName;

		// No request and no local change when either name is empty.
		if (localUserName.length() <= 0 || fansUserName.length() <= 0) {
			return ;
		}

		String strDoFansUrl;
		// The branch is chosen from the button text, not from the table.
		if (strHaveCare.equals(ADD_CARE)) {
			btn_careuser.setText(HAVE_CARE);
			strDoFansUrl = this.getResources().getString(R.string.save_user_fans);
			addFansLocal();
		} else {	// 已关注，点击后取消关注
			btn_careuser.setText(ADD_CARE);
			strDoFansUrl = this.getResources().getString(R.string.del_user_fans);
			delFansLocal();
		}

		// The local user is sent as fansuser and the viewed user as conuser.
		strDoFansUrl = strDoFansUrl + "?fansuser=" + localUserName + "&conuser=" + fansUserName;
		DownLoad_Link_String(strDoFansUrl, MSG_FANS_OK, MSG_FANS_NOK);
	}

	/**
	 * Stores score, sign and fans count as they stand at click time. Each call inserts another
	 * row; refreshFansInfo only checks for more than zero rows, so duplicates still read as
	 * followed.
	 */
	private void addFansLocal() {
		SQLiteDatabase db = null;
		MyOpenHelper helper = new MyOpenHelper(this);
		try {
			db = helper.getReadableDatabase();
			if (db != null) {
				ContentValues contentValues = new ContentValues();
				contentValues.put("userid", mstr_UserName);
				contentValues.put("score", mstr_Score);
				contentValues.put("sign", mstr_Sign);
				contentValues.put("fanscount", mstr_FansCount);
				db.insert("FansUser", null, contentValues);
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		refreshFansInfo();
	}

	/**
	 * Removes every row for the viewed user, duplicates included, then re-reads the state into the
	 * button.
	 */
	private void delFansLocal() {
		SQLiteDatabase db = null;
		MyOpenHelper helper = new MyOpenHelper(this);
		try {
			db = helper.getReadableDatabase();
			if (db != null) {
				db.delete("FansUser",
						"userid = ? ",
						new String[] {mstr_UserName});
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		refreshFansInfo();
	}

	/**
	 * Two checks in order. The local user must be registered, meaning a non-empty user key and net
	 * name in preferences; otherwise a dialog offers registration. The local user must also not be
	 * the viewed user.
	 */
	private boolean canDoFans() {
		String strConfigName = this.getResources().getString(R.string.config_file);
		String userKeyName = this.getResources().getString(R.string.user_key);
		SharedPreferences settings = getSharedPreferences(strConfigName, MODE_PRIVATE);
		String userName = settings.getString(userKeyName, "");
		String netName = settings.getString(this.getResources().getString(R.string.net_name), "");

		boolean bCanFans = true;
		if (userName == null || userName.length() <= 0 || netName == null || netName.length() <= 0) {
			bCanFans = false;
			CommomDialog dialog = new CommomDialog(this, R.style.dialog, "需要先注册，是否注册？", new CommomDialog.OnCloseListener() {
				@Override
				public void onClick(Dialog dialog, boolean confirm) {
					if (confirm) {
						Intent intent = new Intent(UserInfoActivity.this, RegUserActivity.class);
						startActivity(intent);
						dialog.dismiss();
					}
				}
			}).setNegativeButton("取消").setPositiveButton("去注册").setTitle("温馨提示");
			dialog.show();
		}
		// Runs only when the first check passed, so userName is non-empty here.
		if (bCanFans && userName.equals(this.mstr_UserName)) {
			bCanFans = false;
			new AlertDialog.Builder(this).setTitle("温馨提示")// 设置对话框标题
					.setMessage("亲，不可以关注自己的")// 设置显示的内容
					.setNegativeButton("知道了", null).show();// 在按键响应事件中显示此对话框
		}

		return bCanFans;
	}

	/**
	 * Same checks as canDoFans, guarding the message button with its own self-message text.
	 */
	private boolean canDoNext() {
		String strConfigName = this.getResources().getString(R.string.config_file);
		String userKeyName = this.getResources().getString(R.string.user_key);
		SharedPreferences settings = getSharedPreferences(strConfigName, MODE_PRIVATE);
		String userName = settings.getString(userKeyName, "");
		String netName = settings.getString(this.getResources().getString(R.string.net_name), "");

		boolean bCanNext = true;
		if (userName == null || userName.length() <= 0 || netName == null || netName.length() <= 0) {
			bCanNext = false;
			CommomDialog dialog = new CommomDialog(this, R.style.dialog, "需要先注册，是否注册？", new CommomDialog.OnCloseListener() {
				@Override
				public void onClick(Dialog dialog, boolean confirm) {
					if (confirm) {
						Intent intent = new Intent(UserInfoActivity.this, RegUserActivity.class);
						startActivity(intent);
						dialog.dismiss();
					}
				}
			}).setNegativeButton("取消").setPositiveButton("去注册").setTitle("温馨提示");
			dialog.show();
		}
		if (bCanNext && userName.equals(this.mstr_UserName)) {
			bCanNext = false;
			new AlertDialog.Builder(this).setTitle("温馨提示")// 设置对话框标题
					.setMessage("不可以给自己发私信")// 设置显示的内容
					.setNegativeButton("知道了", null).show();// 在按键响应事件中显示此对话框
		}

		return bCanNext;
	}

	/**
	 * Each call starts a new thread and builds a client with 15-second connect and read timeouts.
	 * A successful response posts the OK code with the trimmed body. A non-2xx response or an
	 * IOException posts the error code. The handler was created in onCreate on the main thread, so
	 * results are handled there.
	 */
	private void DownLoad_Link_String(final String strUrl, final int iHandlerCode, final int iErrorCode) {
		new Thread() {
			@Override
			public void run() {
				OkHttpClient.Builder builder = new OkHttpClient.Builder();
				builder.connectTimeout(15L, TimeUnit.SECONDS);
				builder.readTimeout(15L, TimeUnit.SECONDS);
				OkHttpClient httpClient = builder.build();

				Request.Builder request = new Request.Builder().get().url(strUrl);
				Call newCall = httpClient.newCall(request.build());
				try {
					Response reponse = newCall.execute();
					if (reponse.isSuccessful()) {
						String result = reponse.body().string().trim();
						if (mh_ProcessHandler != null) {
							Message message = mh_ProcessHandler.obtainMessage();
							message.what = iHandlerCode;
							message.obj = result;
							mh_ProcessHandler.sendMessage(message);
						}
					} else {
						reponse.close();
						mh_ProcessHandler.sendEmptyMessage(iErrorCode);
					}
				} catch (IOException e) {
					e.printStackTrace();
					mh_ProcessHandler.sendEmptyMessage(iErrorCode);
				}
			}
		}.start();
	}

	/**
	 * Static and holding only a weak reference, so queued messages do not keep a finished activity
	 * alive; a cleared reference or a destroyed page drops the message.
	 */
	private static class UserInfoActHandler extends Handler {
		private final WeakReference<UserInfoActivity> mActivity;

		public UserInfoActHandler(UserInfoActivity activity) {
			mActivity = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			UserInfoActivity activity = mActivity.get();
			if (activity == null || !activity.mb_isActivityRun) {
				return ;
			}

			switch (msg.what) {
				// Profile success and failure both go on to load the history.
				case MSG_GET_USERINFO_OK:
					activity.showUserInfo((String) msg.obj);
					activity.load_LnHistory();
					break;
				case MSG_GET_USERINFO_NOK:
					activity.load_LnHistory();
					break;
				case MSG_LOADLEARN_OK:
					activity.showLearnList((String) msg.obj);
					if (activity.swipe_layout != null) {
						activity.swipe_layout.setRefreshing(false);
					}
					break;
				case MSG_LOADLEARN_NOK:
					Toast.makeText(activity, "加载学习历程信息失败！", Toast.LENGTH_SHORT).show();
					if (activity.swipe_layout != null) {
						activity.swipe_layout.setRefreshing(false);
					}
					break;
				// Reverses the optimistic local change made by doFansWork, choosing the reverse
				// from the current button text.
				case MSG_FANS_NOK:
					Toast.makeText(activity, "关注操作失败！", Toast.LENGTH_SHORT).show();
					if (HAVE_CARE.equals(activity.btn_careuser.getText().toString().trim())) {
						activity.delFansLocal();
					} else {
						activity.addFansLocal();
					}
					break;
				default:
					break;
			}
		}
	}
}
