/*
 * Lets the user enter a display name and pick a grade, posts them with a per-device user ID to a
 * server, and keeps them in the shared preferences file only after the server's reply contains
 * "success". onCreate looks up the views, then loads the saved values and the avatar image. A save
 * click validates the input and starts a worker thread that does a blocking OkHttp POST. The
 * thread hands its outcome to RegUserHandler, which runs on the main thread, updates the result
 * text, re-enables the button and stops the spinner. The flag mb_isUserReg decides whether the
 * new-user score is granted and whether the avatar upload page may open.
 */
package com.zalvorix.liquan.engcorner;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zalvorix.liquan.engcorner.UserInfoUtil.UserInfoUtil;
import com.zalvorix.liquan.engcorner.circleimgview.CircleImageView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 用户注册页面
 */

public class RegUserActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Message codes sent from the worker thread to RegUserHandler; they only need to differ from
     * each other.
     */
    private static final int REG_USER_SUCCESS   = 0x1010;   //注册用户信息成功
    private static final int REG_USER_FAIL      = 0x1011;   //注册用户信息失败
    /**
     * Request code for UserAddInfoActivity; onActivityResult matches on it to reload the name and
     * grade.
     */
    private static final int REQUEST_CODE       = 9;

    private EditText     et_net_name;           //用户描述
    private Spinner      spinner_user_grade;    //选择年级
    private Button       btn_save_reguser;      //保存注册用户信息
    private ImageButton  ibtn_reguser_back;     //返回按钮
    private TextView     tv_result;             //结果展示
    private View         focus;

    private Button       btn_setgetuser;        //获取和设置用户其他信息的按钮
    private ImageView    iv_loading;            //正在加载等待图片
    private CircleImageView iv_user_img;        //用户头像

    //用于工作线程和消息处理类间的通信
    private Handler      mh_MsgHander;
    /**
     * Cleared in onDestroy, so a reply that arrives after the page closes is dropped by the
     * handler instead of touching views.
     */
    private boolean      mb_isActivityRun;      //判断当前Activity是否仍在运行
    /**
     * True once a name is stored locally or a save has succeeded. While it is false, the next
     * successful save counts as the first registration and grants the starting score.
     */
    private boolean      mb_isUserReg;          //用户是否已经注册信息

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_userreg);

        mb_isActivityRun = true;  //标记当前页面正在运行
        // Created on the main thread, so the handler binds to that thread's looper and
        // handleMessage runs there even though the worker thread sends the messages.
        mh_MsgHander = new RegUserHandler(this);
        // init must run first, because initRegUserInfo and initUserPhoto write into the views it
        // looks up.
        init();
        initRegUserInfo();
        initUserPhoto();

        //设置结果代码
        setResult(35);
    }

    @Override
    protected void onDestroy() {
        // Cleared before super so that any message still queued is ignored.
        mb_isActivityRun = false;   //当前页面已经销毁

        super.onDestroy();
    }

    //初始化用户注册的数据
    private void initRegUserInfo() {
        // Reset first because this method also reruns after the extra-info page returns, and the
        // flag must then reflect only what is stored.
        mb_isUserReg = false;

        // Uses the same file and keys as saveRegUserInfo, so values written there read back here;
        // missing keys give an empty name and grade index 0.
        SharedPreferences preferences = getSharedPreferences(getResources().getString(R.string.config_file), MODE_PRIVATE);
        String sUserNetName = preferences.getString(getResources().getString(R.string.net_name), "");
        et_net_name.setText(sUserNetName);

        int gradeIndex = preferences.getInt(getResources().getString(R.string.user_grade), 0);
        spinner_user_grade.setSelection(gradeIndex, true);  //选中保存的年级

        // A stored non-empty name counts as registered: for example, "Tom" sets the flag, while ""
        // leaves it false.
        if (sUserNetName.length() > 0) {
            mb_isUserReg = true;
        }
    }

    //注册用户数据保存到SharedPreferences
    private void saveRegUserInfo() {
        // Stores the text as typed, whereas CheckUserInfoOK validated the trimmed form.
        String sUserNetName = et_net_name.getText().toString();
        int gradeIndex = spinner_user_grade.getSelectedItemPosition();

        SharedPreferences preferences = getSharedPreferences(getResources().getString(R.string.config_file), MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(getResources().getString(R.string.net_name), sUserNetName);
        editor.putInt(getResources().getString(R.string.user_grade), gradeIndex);
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // a later initRegUserInfo reads the new values.
        editor.apply();

        // Guarded so the starting score is added only on the first successful save; later saves
        // just overwrite the name and grade.
        if (!mb_isUserReg) {
            //用户第一次注册，修改标志
            //设置用户的初始游戏积分
            int gameScore = UserInfoUtil.NEW_USER_SCORE;
            UserInfoUtil.addUserScoreofLocal(this, gameScore, "    奖励积分： " + gameScore + "    ");
            mb_isUserReg = true;
        }
    }

    /**
     * 初始化用户头像图片
     */
    private void initUserPhoto() {
        // Fallback file name, used when no photo file name has been recorded in preferences.
        String sDefaUserPhoto = "userphoto.jpg";
        String uPhoto = getSharedPreferences(getResources().getString(R.string.config_file), MODE_PRIVATE)
                .getString(getResources().getString(R.string.user_photo_file), sDefaUserPhoto);

        //先检查本地是否已存在用户头像缓存图片
        String localPhotoPath = CacheInfoMgr.Instance().getSystemDBFilePath(this, uPhoto);
        Log.i("zlq-usercenter", localPhotoPath);
        // A local cached file is preferred. Only when it is absent is the server URL loaded, with
        // the bunny drawable shown while loading and on failure.
        if (CacheInfoMgr.Instance().isFileExist(localPhotoPath)) {
            //glide加载本地图片
            Glide.with(this).load(localPhotoPath).asBitmap().fitCenter().into(iv_user_img);

        } else {
            //本地没有缓存，从服务器下载相应的图片
            String sServRoot = CacheInfoMgr.Instance().getUserServImgPath(this);
            String sPhotoURL = CacheInfoMgr.getUserImgWholeURL(getResources(), sServRoot);

            Glide.with(this).load(sPhotoURL).asBitmap().fitCenter()
                    .placeholder(R.drawable.bunny)
                    .error(R.drawable.bunny)
                    .into(iv_user_img);
        }
    }

    /**
     * Looks up every view and registers this activity as the listener for the four clickable ones;
     * onClick tells them apart by id.
     */
    private void init() {
        focus = (View)findViewById(R.id.focus);
        tv_result           = (TextView) findViewById(R.id.tv_result);
        et_net_name         = (EditText) findViewById(R.id.et_net_name);
        spinner_user_grade  = (Spinner) findViewById(R.id.spinner_user_grade);
        btn_save_reguser    = (Button) findViewById(R.id.btn_save_reguser);
        ibtn_reguser_back   = (ImageButton) findViewById(R.id.ibtn_reguser_back);
        iv_loading          = (ImageView) findViewById(R.id.iv_loading);
        btn_setgetuser      = (Button) findViewById(R.id.btn_setgetuser);
        iv_user_img         = (CircleImageView) findViewById(R.id.iv_user_img);

        btn_save_reguser.setOnClickListener(this);
        ibtn_reguser_back.setOnClickListener(this);
        btn_setgetuser.setOnClickListener(this);
        iv_user_img.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_save_reguser:
                // On a validation failure a dialog is shown and no request is sent.
                if (CheckUserInfoOK()) {
                    doRegUserInfo();
                }
                break;

            case R.id.ibtn_reguser_back:  //关闭当前activity
                finish();
                break;

            case R.id.btn_setgetuser:
                // No validation is done here; on return, onActivityResult reloads the name and
                // grade from preferences.
                startActivityForResult(new Intent(this, UserAddInfoActivity.class), REQUEST_CODE);
                break;

            case R.id.iv_user_img:
                if (CheckUserInfoOK()) {
                    // A valid name in the field is not enough: the photo page opens only after a
                    // save has succeeded or a name was already stored, and otherwise a reminder is
                    // shown.
                    if (!mb_isUserReg) {
                        new android.support.v7.app.AlertDialog.Builder(this)
                                .setTitle("温馨提示")
                                .setMessage("请先保存用户基本信息！")
                                .setNegativeButton("知道了", null)
                                .show();
                        break;
                    }

                    Intent intent = new Intent(this, UploadPhotoActivity.class);
                    startActivityForResult(intent, CacheInfoMgr.INTENT_REQUEST_UPPHOTO);
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not checked, so returning from either child page, even by cancelling,
        // reloads its data.
        if (requestCode == REQUEST_CODE) {
            initRegUserInfo();

        } else if (requestCode == CacheInfoMgr.INTENT_REQUEST_UPPHOTO) {
            initUserPhoto();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    //检查填写的内容是否符合规范
    private boolean CheckUserInfoOK() {
        // Trimmed so that a name made only of spaces counts as empty.
        String sNetName = et_net_name.getText().toString().trim();
        //检查用户名
        if (sNetName.length() <= 0) {
            new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle("温馨提示")
                    .setMessage("请填写用户名(必填)")
                    .setNegativeButton("知道了", null)
                    .show();
            return false;
        }
        // Rejects a trimmed length of 20 or more; for example, 19 characters pass and 20 do not.
        if (sNetName.length() >= 20) {
            new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle("温馨提示")
                    .setMessage("用户名长度不能超出20字符")
                    .setNegativeButton("知道了", null)
                    .show();
            return false;
        }

        //检查用户年级 Spinner
        String sGrade = spinner_user_grade.getSelectedItem().toString();
        // The selected item's text must be non-empty; an entry whose text is empty blocks the
        // save.
        if ( sGrade.length() <= 0 ) {
            new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle("温馨提示")
                    .setMessage("请选择年级(必填)")
                    .setNegativeButton("知道了", null)
                    .show();
            return false;
        }

        return true;
    }

    //查看本机是否有保存用户ID，有返回本地缓存；没有则生成一个新用户ID并保存
    private String getCurrentUserID() {
        String string_config_file = this.getResources().getString(R.string.config_file);
        String string_user_key    = this.getResources().getString(R.string.user_key);

        SharedPreferences sharedPreferences = this.getSharedPreferences(string_config_file, MODE_PRIVATE);
        String sUserName =  sharedPreferences.getString(string_user_key, "");
        // Generated only when none is stored, then saved with commit, a synchronous write, so the
        // same ID is sent with every later save.
        if( sUserName == null || sUserName.length() <= 0 ) { //本地没有保存，生成新的用户ID
            sUserName = CacheInfoMgr.createUserId();

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(string_user_key, sUserName);
            editor.commit();
        }

        return sUserName;
    }

    //用户点击保存按钮后，发送信息到服务器
    private void doRegUserInfo() {
        // The spinner starts here and the button is disabled below; RegUserHandler undoes both for
        // every outcome.
        startLoading();

        final String string_userkey = getResources().getString(R.string.config_file);
        final String string_id_key  = getResources().getString(R.string.user_key);
        SharedPreferences sharedPreferences = this.getSharedPreferences(string_userkey, MODE_PRIVATE);

        // The name, ID and grade are read on the main thread before the thread starts, and the
        // worker uses these final captured copies.
        final String strUserName = getCurrentUserID();

        final String strNetName  = et_net_name.getText().toString();
        final String strGrade    = spinner_user_grade.getSelectedItem().toString();

        // Disabled so that a second request cannot start while one is in flight.
        btn_save_reguser.setEnabled(false);

        Thread workThread = new Thread() {
            @Override
            public void run() {
                final String ASP_URL = getResources().getString(R.string.save_reguser_asp);
                // A new client is built per request with 15-second connect and read timeouts. A
                // timeout surfaces as an IOException and so becomes REG_USER_FAIL.
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.connectTimeout(15, TimeUnit.SECONDS);
                builder.readTimeout(15, TimeUnit.SECONDS);

                //FormBody的创建使用的是建造模式
                final OkHttpClient client = builder.build();
                FormBody body = new FormBody.Builder().add("username",  strUserName)
                                                      .add("netname",   strNetName)
                                                      .add("grade",     strGrade)
                                                      .build();
                Request request = new Request.Builder().post(body).url(ASP_URL).build();
                Call call = client.newCall(request);
                try {
                    // execute blocks this worker thread, not the main thread.
                    Response response = call.execute();
                    if ( response.isSuccessful() ) {
                         // The whole body is read and trimmed here, so the handler receives a
                         // plain string. Any 2xx reply gets this far, and whether it counts as
                         // success is then decided by its text.
                         String result = response.body().string().trim();
                         Log.i("zlq-result", result);
                        Message mgrMsg = mh_MsgHander.obtainMessage();
                        mgrMsg.what = REG_USER_SUCCESS;
                        mgrMsg.obj = result;
                        mh_MsgHander.sendMessage(mgrMsg);

                    } else {
                        // Closed to release the connection. Error statuses such as 404 or 500 are
                        // reported the same way as no response at all.
                        response.close();
                        mh_MsgHander.sendEmptyMessage(REG_USER_FAIL);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    mh_MsgHander.sendEmptyMessage(REG_USER_FAIL);
                }
            }
        };
        workThread.start();
    }

    //开始等待，播放等待动画
    private void startLoading() {
        iv_loading.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.view_roate);
        iv_loading.startAnimation(animation);
    }

    //结束等待，停止等待动画
    private void endLoading() {
        // The animation is cleared before hiding the view, so the rotation stops instead of
        // running on an invisible view.
        iv_loading.clearAnimation();
        iv_loading.setVisibility(View.INVISIBLE);
    }

    /**
     * 消息处理类，内部静态类
     */
    private static class RegUserHandler extends Handler {
        /**
         * A weak reference lets the activity be collected while a request is pending; get then
         * returns null and the message is dropped.
         */
        private final WeakReference<RegUserActivity> mActivity;

        public RegUserHandler(RegUserActivity activity) {
            mActivity = new WeakReference<RegUserActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            RegUserActivity activity = mActivity.get();
            // Also drops messages after onDestroy has run, even if the activity object is still
            // reachable.
            if (activity == null || !activity.mb_isActivityRun) {
                return;
            }

            switch( msg.what ) {
                case REG_USER_SUCCESS:
                    activity.btn_save_reguser.setEnabled(true);
                    String sRegResult = (String)msg.obj;
                    // The reply must contain "success"; any other reply text is shown after the
                    // failure prefix so the user sees the server's message.
                    if (sRegResult.contains("success")) {
                        if (activity.tv_result != null) {
                            activity.tv_result.setText("    用户信息保存成功！    ");
                        }

                        // Preferences are written only here, after the server accepted the data,
                        // so a rejected name is not stored by this page.
                        activity.saveRegUserInfo();
                        activity.mb_isUserReg = true;
                    } else {
                        if (activity.tv_result != null) {
                            activity.tv_result.setText("保存失败：" + sRegResult);
                        }
                    }

                    activity.endLoading();
                    break;

                case REG_USER_FAIL:
                    activity.btn_save_reguser.setEnabled(true);
                    if( activity.tv_result != null ) {
                        activity.tv_result.setText("保存失败：服务器没有响应");
                    }

                    activity.endLoading();
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Moves focus to the view with id focus each time the page resumes, taking it away from
        // the name field.
        focus.setFocusable(true);
        focus.setFocusableInTouchMode(true);
        focus.requestFocus();

    }
}
