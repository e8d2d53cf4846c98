/*
 * Shows the user's profile page: nickname and grade, avatar, daily sign-in state, a row of
 * space/sun/moon/star icons, and badges for new fans, scare info and sixin messages. onCreate
 * looks up the views and then runs each init step. Most badge steps compare a count saved in the
 * shared config preferences with the current count from CacheInfoMgr. Clicks open other
 * activities; the registration and card screens are started for a result, so onActivityResult
 * re-runs the matching init steps. Opening the fans, care or notice screens saves the current
 * count, which clears that badge. A background download helper posts its result to a
 * weak-referenced Handler, which ignores messages once the activity is destroyed.
 */
package com.zalvorix.liquan.engcorner;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.zalvorix.liquan.engcorner.DialogUtil.CommomDialog;
import com.zalvorix.liquan.engcorner.UserInfoUtil.UserInfoUtil;
import com.zalvorix.liquan.engcorner.circleimgview.CircleImageView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class UserCenterActivity extends AppCompatActivity implements View.OnClickListener{
    /**
     * Request code for both RegUserActivity launches: the avatar/nickname click and the
     * registration dialog. Its result reloads the user info and the photo.
     */
    public static final int         REQCODE_USER_PHOTO = 35;
    /**
     * Request code for ClickCardActivity. Its result redraws the card state text and the sign-in
     * icon row.
     */
    public static final int         REQCODE_USER_CARD  = 37;

    private TextView                tv_myscare,tv_cardstate,tv_myfans,tv_netname,
            tv_grade, tv_notice;
    private Button                  btn_feedback, btn_notice,btn_vip, btn_scorecard;
    private Button                  btn_history,btn_mycare,btn_myfans;
    private ImageButton             ibtn_back;
    private LinearLayout            layout_sunstars;
    private CircleImageView         iv_userhead;

    /**
     * True from onCreate until onDestroy. The handler checks it so that late messages neither
     * touch views nor show toasts after the activity is gone.
     */
    private boolean                 mb_isActivityRun;
    /**
     * Set by initFansCount and initScareCount when the current count is above the saved one.
     * onClick saves the new count and redraws only while the flag is set.
     */
    private boolean                 mb_HaveNewFans, mb_HaveNewScareInfo;

    final static String             DATA_FLIT_KEY = "<br>";
    /**
     * Codes passed to DownLoad_Link_String as its what and nFailCode arguments, and matched in
     * handleMessage.
     */
    private static final int        MSG_LOADLEARN_OK = 0x112;
    private static final int        MSG_LOADLEARN_NOK = 0x113;
    /**
     * Created in onCreate on the main thread, so handleMessage runs there and may update views and
     * show toasts. The activity is held weakly so that queued messages do not keep a finished
     * activity in memory.
     */
    private static class UserCtrActHandler extends Handler {
        private final WeakReference<UserCenterActivity> mActivity;
        public UserCtrActHandler(UserCenterActivity activity){
            mActivity = new WeakReference<UserCenterActivity>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            UserCenterActivity activity = mActivity.get();
            // Drops the message if the activity was collected or onDestroy has already run.
            if(activity == null || !activity.mb_isActivityRun) return;

            switch(msg.what) {
                case MSG_LOADLEARN_OK:
                    //Message主要传递的是数据
                    String str = (String)msg.obj;

                    break;
                // Sent on a non-success HTTP status or on an IOException in the download thread.
                case MSG_LOADLEARN_NOK:
                    Toast.makeText(activity,"加载学习历程信息失败！", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * Assigned in onCreate before any init step. The download thread reads it to post results back
     * to the UI thread.
     */
    private Handler mh_ProcessHandler;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usercenter);
        // Set before the init steps so that any message handled from here on is accepted.
        mb_isActivityRun = true;
        mh_ProcessHandler = new UserCtrActHandler(this);

        // initUI has to run first, because every later step writes into the views it looks up. A
        // null field here would throw in the init methods.
        initUI();
        init_UserInfo();
        initUserCard();
        initTalkMsgCount();
        initFansCount();
        initScareCount();

        initUserPhoto();
    }
    private void initUI(){
        tv_myscare    = (TextView) this.findViewById(R.id.tv_myscare);
        tv_cardstate    = (TextView) this.findViewById(R.id.tv_cardstate);
        tv_myfans   = (TextView) this.findViewById(R.id.tv_myfans);

        tv_netname  = (TextView) this.findViewById(R.id.tv_netname);
        tv_grade    = (TextView) this.findViewById(R.id.tv_grade);
        tv_notice   = (TextView) this.findViewById(R.id.tv_notice);

        btn_feedback    = (Button) this.findViewById(R.id.btn_feedback);
        btn_notice    = (Button) this.findViewById(R.id.btn_notice);
        btn_history    = (Button) this.findViewById(R.id.btn_history);
        btn_vip  = (Button) this.findViewById(R.id.btn_vip);
        btn_scorecard  = (Button) this.findViewById(R.id.btn_scorecard);

        ibtn_back    = (ImageButton) this.findViewById(R.id.ibtn_back);
        iv_userhead  = (CircleImageView) this.findViewById(R.id.iv_userhead);

        btn_mycare    = (Button) this.findViewById(R.id.btn_mycare);
        btn_myfans    = (Button) this.findViewById(R.id.btn_myfans);

        layout_sunstars    = (LinearLayout) this.findViewById(R.id.layout_sunstars);
        //绑定事件
        tv_netname.setOnClickListener(this);
        btn_feedback.setOnClickListener(this);
        btn_notice.setOnClickListener(this);
        ibtn_back.setOnClickListener(this);
        btn_history.setOnClickListener(this);
        btn_vip.setOnClickListener(this);
        iv_userhead.setOnClickListener(this);
        btn_mycare.setOnClickListener(this);
        btn_myfans.setOnClickListener(this);
        btn_scorecard.setOnClickListener(this);

        // Both labels are auto-sized within the range 8 to 20, so a long nickname or grade name
        // can shrink instead of being cut off.
        CacheInfoMgr.setTextAutoSize(tv_netname, 8, 20);
        CacheInfoMgr.setTextAutoSize(tv_grade, 8, 20);
    }
    /**
     * Reads the stored photo file name, defaulting to "userphoto.jpg", and resolves it to a local
     * path. A local file wins and is loaded with no placeholder. Otherwise the server image path
     * is turned into a full URL and loaded, showing the bunny drawable while loading and on error.
     */
    private void initUserPhoto() {
        SharedPreferences pref = this.getSharedPreferences(this.getResources().getString(R.string.config_file), Context.MODE_PRIVATE);
        String UserFileName = pref.getString(this.getResources().getString(R.string.user_photo_file), "userphoto.jpg");

        String localimgPath = CacheInfoMgr.Instance().getSystemDBFilePath(this, UserFileName);
        Log.i("abc-usercenter", localimgPath);
        if(CacheInfoMgr.Instance().isFileExist(localimgPath)) {//加载用户自己的头像
            Log.i("abc-usercenter-exist", localimgPath);
            Glide.with(this)
                    .load(localimgPath)
                    .asBitmap()
                    .fitCenter()
                    .into(iv_userhead);
            // Returns so the server image cannot later overwrite the local photo in the same view.
            return;
        }
        Log.i("abc-usercenter-notexist", localimgPath);
        //加载服务器上的用户图片
        String serverPath = CacheInfoMgr.Instance().getUserServImgPath(this);
        String strUrl = CacheInfoMgr.getUserImgWholeURL(this.getResources(), serverPath);
        Glide.with(this)
                .load(strUrl)
                .asBitmap()
                .fitCenter()
                .placeholder(R.drawable.bunny)
                .error(R.drawable.bunny)
                .into(iv_userhead);
    }
    /**
     * An empty stored nickname means the user has not registered, and the grade is then left
     * untouched. The grade index is shown only if it lies in range. For example, with 5 grade
     * items, a stored grade of 5 or -1 sets no text.
     */
    private void init_UserInfo() {
        SharedPreferences pref = this.getSharedPreferences(this.getResources().getString(R.string.config_file), Context.MODE_PRIVATE);
        String netname = pref.getString(this.getResources().getString(R.string.net_name), "");
        int nGrade = pref.getInt(this.getResources().getString(R.string.user_grade), 0);

        if(netname.length() <= 0) {
            tv_netname.setText("当前还没有注册");
        } else {
            tv_netname.setText(netname);

            String[] grade_items = this.getResources().getStringArray(R.array.grade_items);
            // Bounds check on both ends, because the stored int could fall outside the resource
            // array.
            if(grade_items.length > nGrade && nGrade >= 0) {
                tv_grade.setText(grade_items[nGrade]);
            }
        }
    }
    /**
     * Shows only a "+" marker, with no number, when the current scare info count exceeds the saved
     * one. For example, saved 2 and current 3 gives "+" and sets the flag. Equal or lower counts
     * clear the text.
     */
    private void initScareCount(){
        SharedPreferences pref = this.getSharedPreferences(this.getResources().getString(R.string.config_file), Context.MODE_PRIVATE);
        int oldCnt = pref.getInt(this.getResources().getString(R.string.user_scare_count), 0);
        mb_HaveNewScareInfo = false;
        if(oldCnt < CacheInfoMgr.Instance().getScareInfoCount() ) {
            CacheInfoMgr.Instance().getScareInfoCount();
            //显示信息
            tv_myscare.setText("+");

            mb_HaveNewScareInfo = true;
        } else {
            tv_myscare.setText("");
        }
    }
    /**
     * If the current fans count exceeds the saved one, the label shows the difference. For
     * example, saved 3 and current 5 shows "新粉丝：2" and sets the flag. Otherwise it shows the
     * larger of the two counts, so saved 5 and current 4 shows "粉丝数：5". Both 0 gives an empty
     * label.
     */
    private void initFansCount() {
        SharedPreferences pref = this.getSharedPreferences(this.getResources().getString(R.string.config_file), Context.MODE_PRIVATE);
        int oldCnt = pref.getInt(this.getResources().getString(R.string.user_fans_count), 0);
        mb_HaveNewFans = false;
        if(oldCnt < CacheInfoMgr.Instance().getFansCount() ) {//有新的粉丝
            int cnt = CacheInfoMgr.Instance().getFansCount() -oldCnt;
            //显示信息
            tv_myfans.setText("新粉丝：" + cnt);

            mb_HaveNewFans = true;
        } else {
            int cnt = CacheInfoMgr.Instance().getFansCount();

            if(cnt < oldCnt)
                cnt = oldCnt;
            if(cnt > 0) {
                tv_myfans.setText("粉丝数：" + cnt);
            } else {
                tv_myfans.setText("");
            }
        }
    }
    /**
     * Sets the sign-in text from UserInfoUtil's today check, then draws icons for the locally
     * stored sign-in count. Re-run after ClickCardActivity returns.
     */
    private void initUserCard() {
        if(UserInfoUtil.isSignCardToday(this))
            tv_cardstate.setText(this.getResources().getString(R.string.have_click_card));
        else
            tv_cardstate.setText( this.getResources().getString(R.string.please_click_card));

        int SignCnt = UserInfoUtil.getUserSignfromLocal(this);
        refreshStarSignUI(SignCnt);

    }

    /**
     * Converts a sign-in count into icon counts via UserInfoUtil.calcSunStarsCount. The map must
     * then hold all four keys, because each get is unboxed to int and a missing key would throw. A
     * count of 0 or less returns early and leaves any icons already shown.
     */
    private void refreshStarSignUI(int nSignCount) {
        if(nSignCount <= 0)
            return;
        Map<String, Integer> mapStarSign = new HashMap<String, Integer>();
        UserInfoUtil.calcSunStarsCount(nSignCount, mapStarSign);
        if(layout_sunstars == null)
            return;
        //添加各图标
        layout_sunstars.removeAllViews();
        //添加地球空
        int count =  mapStarSign.get("SPACE_COUNT");
        // Icons are added left to right in a fixed order: space, then sun, moon and star, one
        // image per unit of each count.
        while(count > 0) {
            this.addImageViewtoLinearLayout(layout_sunstars, R.drawable.space);
            count--;
        }
        //添加太阳
        count =  mapStarSign.get("SUN_COUNT");
        while(count > 0) {
            this.addImageViewtoLinearLayout(layout_sunstars, R.drawable.sun);
            count--;
        }
        //添加月亮
        count =  mapStarSign.get("MOON_COUNT");
        while(count > 0) {
            this.addImageViewtoLinearLayout(layout_sunstars, R.drawable.moon);
            count--;
        }
        //添加星星
        count =  mapStarSign.get("STAR_COUNT");
        while(count > 0) {
            this.addImageViewtoLinearLayout(layout_sunstars, R.drawable.star);
            count--;
        }
    }
    /**
     * Appends one image, scaled to fit, that shares the row width equally with its siblings.
     */
    private void addImageViewtoLinearLayout(LinearLayout linearLayout, int nRid) {
        if(linearLayout == null)
            return;
        ImageView imageView = new ImageView(this);
        imageView.setImageResource(nRid);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        linearLayout.addView(imageView);

        //设置比重
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)imageView.getLayoutParams();
        layoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
        // A width of 0 with weight 1 splits the row evenly. For example, four icons each take a
        // quarter of the width, at full row height.
        layoutParams.width = 0;
        layoutParams.weight = 1.0f;
        imageView.setLayoutParams(layoutParams);
    }

    /**
     * Shows how many sixin messages are newer than the saved count. For example, saved 2 and
     * current 7 shows "(5)". Equal or lower counts clear the badge.
     */
    private void initTalkMsgCount(){
        SharedPreferences pref = this.getSharedPreferences(this.getResources().getString(R.string.config_file), Context.MODE_PRIVATE);
        int oldCnt = pref.getInt(this.getResources().getString(R.string.sixin_num), 0);

        int nCurNum = CacheInfoMgr.Instance().getSixinCount();

        if(oldCnt< nCurNum) {
            int cnt = nCurNum - oldCnt;

            tv_notice.setText("(" + cnt + ")");
        } else {
            tv_notice.setText("");
        }
    }
    @Override
    protected void onDestroy() {
        // Cleared before super.onDestroy, so that any handler message still queued is ignored.
        mb_isActivityRun = false;
        super.onDestroy();

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // The resultCode is not checked, so returning by back or cancel also triggers the reload.
        if(requestCode == REQCODE_USER_PHOTO) {
            init_UserInfo();
            initUserPhoto();
        } else if(requestCode == REQCODE_USER_CARD) {
            initUserCard();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.ibtn_back:
                finish();
                break;
            case R.id.iv_userhead:
            // Both the avatar and the nickname open registration for a result, so any change made
            // there is shown on return.
            case R.id.tv_netname: {
                Intent intent = new Intent(UserCenterActivity.this, RegUserActivity.class);
                startActivityForResult(intent,REQCODE_USER_PHOTO);
            }
            break;
            case R.id.btn_feedback:{
                // Feedback and the notice center require registration; canDoNext shows the
                // registration prompt otherwise.
                if(canDoNext()) {
                    Intent intent = new Intent(UserCenterActivity.this, FeedBackActivity.class);
                    startActivity(intent);
                }
            }
            break;
            case R.id.btn_notice:{
                if(canDoNext()) {
                    Intent intent = new Intent(UserCenterActivity.this, TalkCenterActivity.class);
                    intent.putExtra(this.getResources().getString(R.string.talk_cennter_type), this.getResources().getString(R.string.talk_type_all));
                    startActivity(intent);

                    // Runs right after launching the talk center, without waiting for it. It saves
                    // the current sixin count and clears the badge.
                    refreshSixinInfo();
                }
            }
            break;
            case R.id.btn_history:{
                Intent intent = new Intent(UserCenterActivity.this, LnHistoryActivity.class);
                // Empty when no user id is stored, and the history screen is still opened with
                // that empty value.
                String strUserId = this.getCurUserId();
                intent.putExtra(this.getResources().getString(R.string.user_key), strUserId);
                startActivity(intent);
            }
            break;
            case R.id.btn_vip:{
                Intent intent = new Intent(UserCenterActivity.this, VipUserActivity.class);
                startActivity(intent);
            }
            break;
            case R.id.btn_scorecard: {
                Intent intent = new Intent(UserCenterActivity.this, ClickCardActivity.class);
                startActivityForResult(intent,REQCODE_USER_CARD);
            }
            break;
            case R.id.btn_mycare:{
                Intent intent = new Intent(UserCenterActivity.this, ConFansListActivity.class);
                String strTitle = this.getResources().getString(R.string.user_scare_title);
                intent.putExtra(this.getResources().getString(R.string.key_title), strTitle);
                startActivity(intent);

                // Saves first, so the following initScareCount reads the new count, clears the
                // flag and blanks the marker.
                if(this.mb_HaveNewScareInfo) {
                    this.saveNewScareCount();
                    this.initScareCount();
                }
            }
            break;
            case R.id.btn_myfans:{
                Intent intent = new Intent(UserCenterActivity.this, ConFansListActivity.class);
                String strTitle = this.getResources().getString(R.string.user_fans_title);
                intent.putExtra(this.getResources().getString(R.string.key_title), strTitle);
                startActivity(intent);

                // Same sequence for fans: after saving, initFansCount falls into its else branch
                // and shows the total instead of the increase.
                if(this.mb_HaveNewFans) {
                    this.saveNewFansCount();
                    this.initFansCount();
                }
            }
            break;
        }
    }
    /**
     * Stores the current fans count as seen. apply writes to disk asynchronously but updates the
     * in-memory preferences at once, so an immediate re-read gets the new value.
     */
    private void saveNewFansCount() {
        String strKey = this.getResources().getString(R.string.config_file);
        String strConFlag = this.getResources().getString(R.string.user_fans_count);
        SharedPreferences pref = this.getSharedPreferences(strKey, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(strConFlag,  CacheInfoMgr.Instance().getFansCount());
        editor.apply();
    }
    /**
     * Stores the current scare info count as seen, the same way that saveNewFansCount does for
     * fans.
     */
    private void saveNewScareCount() {
        String strKey = this.getResources().getString(R.string.config_file);
        String strConFlag = this.getResources().getString(R.string.user_scare_count);
        SharedPreferences pref = this.getSharedPreferences(strKey, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(strConFlag,  CacheInfoMgr.Instance().getScareInfoCount());
        editor.apply();
    }
    /**
     * Returns the stored user id, or "" when none is saved.
     */
    private String                  getCurUserId() {
        String strKey = this.getResources().getString(R.string.config_file);
        String userId = this.getResources().getString(R.string.user_key);
        SharedPreferences pref = this.getSharedPreferences(strKey, Context.MODE_PRIVATE);
        String strUserId = pref.getString(userId, "");

        return strUserId;
    }
    /**
     * Marks every current sixin message as seen by saving the count, then empties the badge text.
     */
    private void refreshSixinInfo() {
        String strKey = this.getResources().getString(R.string.config_file);
        String strConFlag = this.getResources().getString(R.string.sixin_num);
        SharedPreferences pref = this.getSharedPreferences(strKey, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(strConFlag,  CacheInfoMgr.Instance().getSixinCount());
        editor.apply();

        tv_notice.setText("");
    }


    /**
     * Returns true only when both the stored user id and the nickname are non-empty. Otherwise it
     * shows a confirm dialog and returns false at once, and the caller skips its action.
     */
    private boolean canDoNext() {
        String strKey = this.getResources().getString(R.string.config_file);
        String userId = this.getResources().getString(R.string.user_key);
        SharedPreferences pref = this.getSharedPreferences(strKey, Context.MODE_PRIVATE);
        String strUserId = pref.getString(userId, "");

        String nickName = this.getResources().getString(R.string.net_name);
        String strNickName = pref.getString(nickName, "");
        if(strUserId == null || strUserId.length() <= 0 || strNickName == null || strNickName.length() <= 0) {
            CommomDialog dialog = new CommomDialog(this, R.style.dialog, "需要先注册，是否注册？",
                    new CommomDialog.OnCloseListener() {
                        @Override
                        public void onClick(Dialog dialog, boolean confirm) {
                            // On confirm, registration is opened with REQCODE_USER_PHOTO, so
                            // returning from it reloads the nickname, grade and photo.
                            if (confirm) {
                                Intent intent = new Intent(UserCenterActivity.this, RegUserActivity.class);
                                startActivityForResult(intent, REQCODE_USER_PHOTO);
                                dialog.dismiss();
                            }
                        }
                    });

            dialog.setNegativeButton("取消").setPositiveButton("去注册").setTitle("温馨提示").show();

            return false;
        }

        return true;
    }
    /**
     * Runs a GET on a new thread with 15-second connect and read timeouts. On success it posts the
     * trimmed body as msg.obj with code what. A non-success status or an IOException posts an
     * empty nFailCode message instead. All results reach the UI through mh_ProcessHandler.
     */
    private void                    DownLoad_Link_String(final String strUrl, final int what, final int nFailCode){
        // 1. 创建OkHttpClient对象
        new Thread(){
            @Override
            public void run(){
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                //设置超时
                builder.connectTimeout(15,TimeUnit.SECONDS);
                builder.readTimeout(15,TimeUnit.SECONDS);
                OkHttpClient okHttpClient = builder.build();

                //创建一个请求对象 get
                Request request = new Request.Builder().
                        get().
                        url(strUrl).
                        build();

                // 3. 创建一个call对象,参数就是Request请求对象
                Call call = okHttpClient.newCall(request);
                try {
                    // execute blocks this worker thread, not the UI thread, until the response
                    // arrives or a timeout raises an IOException.
                    Response response = call.execute();
                    if(response.isSuccessful()){ // 下载成功
                        // string() reads the whole body into memory and closes it.
                        String kaoshi = response.body().string();
                        String log = kaoshi.trim();

                        if(mh_ProcessHandler != null) {
                            Message message = mh_ProcessHandler.obtainMessage();
                            message.what = what;
                            message.obj = log;
                            mh_ProcessHandler.sendMessage(message);
                        }
                    } else{
                        // Closes the response to release the connection, since its body is never
                        // read on this path.
                        response.close();
                        mh_ProcessHandler.sendEmptyMessage(nFailCode);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    mh_ProcessHandler.sendEmptyMessage(nFailCode);
                }
            }
        }.start();
    }
}
