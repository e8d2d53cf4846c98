/*
 * Hosts the main screen's four pages. A bottom row of paired icon and text buttons switches
 * between four fragments by hiding and showing them. The avatar and more buttons play a scale
 * animation before opening the user center or a drop-down menu. On creation it starts a chain of
 * background downloads whose results return through a main-thread handler: the system config is
 * stored in shared preferences, then user info is fetched and merged into local score, sign and
 * badge state, and finally score and sign are uploaded.
 */
package com.zalvorix.liquan.engcorner;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvorix.liquan.engcorner.DialogUtil.CommomDialog;
import com.zalvorix.liquan.engcorner.DialogUtil.LearnModelDialog;
import com.zalvorix.liquan.engcorner.Fragments.FindFragment;
import com.zalvorix.liquan.engcorner.Fragments.ListFragment;
import com.zalvorix.liquan.engcorner.Fragments.MainFragment;
import com.zalvorix.liquan.engcorner.Fragments.ReviewFragment;
import com.zalvorix.liquan.engcorner.FrameMenuUtil.MenuItem;
import com.zalvorix.liquan.engcorner.FrameMenuUtil.TopRightMenu;
import com.zalvorix.liquan.engcorner.LearnTaskHelper.LearnTaskHelper;
import com.zalvorix.liquan.engcorner.UserInfoUtil.UserInfoUtil;
import com.zalvorix.liquan.engcorner.circleimgview.CircleImageView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Acts as the click listener for every navigation, avatar and more button; onClick tells them
 * apart by view id.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Message codes passed to DownLoad_Link_String and read back by MainActHandler; each success
     * code is paired with a failure code for the same request.
     */
    private final static int MSG_LOADCFG_NOK = 0x1013;
    private final static int MSG_LOADCFG_OK = 0x1012;
    private final static int MSG_LOADUSER_NOK = 0x1115;
    private final static int MSG_LOADUSER_OK = 0x1015;

    /**
     * NAV_IBTN_ID, NAV_BTN_ID, NAV_RES_ID and NAV_RES_SEL_ID are index-aligned with the PAGE_ITEM
     * constants: index 1 holds the review icon button, its label, its normal icon and its selected
     * icon.
     */
    private final static int[] NAV_IBTN_ID = new int[] {
            R.id.ibtn_main,
            R.id.ibtn_review,
            R.id.ibtn_find,
            R.id.ibtn_list,
    };

    private final static int[] NAV_BTN_ID = new int[] {
            R.id.btn_main,
            R.id.btn_review,
            R.id.btn_find,
            R.id.btn_list,
    };

    private final static int[] NAV_RES_ID = new int[] {
            R.drawable.balance0,
            R.drawable.priority0,
            R.drawable.fixed0,
            R.drawable.membership0,
    };
    private final static int[] NAV_RES_SEL_ID = new int[] {
            R.drawable.balance1,
            R.drawable.priority1,
            R.drawable.fixed1,
            R.drawable.membership1,
    };
    /**
     * Page indexes into views and into the navigation arrays; callers pass them to selectPageItem.
     */
    public static final int PAGE_ITEM_MAIN = 0;
    public static final int PAGE_ITEM_REVIEW = 1;
    public static final int PAGE_ITEM_FIND = 2;
    public static final int PAGE_ITEM_LIST = 3;
    /**
     * Filled by initFragments in PAGE_ITEM order; the same instances last for the activity's
     * lifetime and are only hidden or shown.
     */
    private Fragment[] views;
    /**
     * Filled by initNavigation in id-array order, so setSelectNavButton can index both lists by
     * page.
     */
    private ArrayList<TextView> arrBtn_Nav;
    private ArrayList<ImageButton> arriBtn_Nav;

    /**
     * The fragment most recently passed to switchFragment, hidden when another page is chosen;
     * null until the first page is added.
     */
    private Fragment currentFragment = null;

    private ImageButton ibtn_more;
    private CircleImageView ibtn_user;

    /**
     * Red-dot marker beside the avatar, shown when server counts exceed the stored ones.
     */
    private ImageView iv_point;
    private ImageView iv_viptag;
    private Handler mh_ProcessHandler;
    private TopRightMenu mTopRightMenu;
    /**
     * Guards procAnimationClick so its click action runs once per started animation.
     */
    private boolean mb_AniFirstEnd;
    /**
     * Set in onCreate and checked by MainActHandler before it touches the activity.
     */
    private boolean mb_isActivityRun;

    private BroadcastReceiver mbroadcastReiceiver;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data){
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // No saved fragments are restored: initFragments makes the pages anew and switchFragment
        // adds them, which a restored page under the same tag would break on rotation.
        super.onCreate(null);
        setContentView(R.layout.activity_framework);
        mb_isActivityRun = true;
        mb_AniFirstEnd = false;
        // Created here on the main thread, before any download starts, so results posted from
        // worker threads are handled on the UI thread.
        mh_ProcessHandler = new MainActHandler(this);

        mbroadcastReiceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Intents that are null or carry no action are ignored.
                if(null==intent||intent.getAction()==null){
                    return;
                }
                String action = intent.getAction();
                switch(action){
                    // Opens the same dialog as the fourth entry of the top-right menu.
                    case "com.zalvorix.liquan.engcorner.SHOWTASK":{
                        LearnTaskHelper helper = new LearnTaskHelper(MainActivity.this);
                        helper.showLearnTaskDialog();
                    } break;
                    default:{
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zalvorix.liquan.engcorner.SHOWTASK");
        registerReceiver(mbroadcastReiceiver,filter);
        // initUI must run before selectPageItem, which needs the views array and the navigation
        // lists that initUI fills.
        initUI();
        // Starts the download chain of config, then user info; the results arrive later through
        // mh_ProcessHandler.
        start_LoadContent();

        initPersonalInfo();

        // With no current fragment yet, switchFragment only adds the main page.
        selectPageItem(PAGE_ITEM_MAIN);

    }

    @Override
    protected void onDestroy() {
        // The receiver registered in onCreate must not outlive this activity.
        unregisterReceiver(mbroadcastReiceiver);
        super.onDestroy();
    }

    private void initUI() {
        ibtn_user = (CircleImageView) findViewById(R.id.ibtn_user);
        ibtn_more = (ImageButton) findViewById(R.id.ibtn_more);
        iv_point = (ImageView) findViewById(R.id.iv_point);
        iv_viptag = (ImageView) findViewById(R.id.iv_viptag);
        ibtn_user.setOnClickListener(this);
        ibtn_more.setOnClickListener(this);

        initFragments();
        initNavigation();

    }

    private void start_LoadContent(){
        load_SysConfig();
    }

    private void load_SysConfig(){
        // The config URL is the server address resource joined with the config path; success posts
        // MSG_LOADCFG_OK carrying the body.
        DownLoad_Link_String(getResources().getString(R.string.ip_address)+getResources().getString(R.string.config_link), MSG_LOADCFG_OK, MSG_LOADCFG_NOK);
    }

    /**
     * Stores the server config fields in the config preferences file. The ad type is forced to "0"
     * when the server version is below the installed version name. For example, server 1.5 against
     * installed 2.0 gives 1.5 < 2.0, so the ad type is turned off. Null or empty input leaves
     * preferences unchanged.
     */
    private void initSysConfig(String strCfg){
        if (null == strCfg || strCfg.length() < 1) {
            return;
        }
        String strNewBookType = CacheInfoMgr.getValueByKey(strCfg, "booktype");
        String strNewServVersion = CacheInfoMgr.getValueByKey(strCfg, "serversion");
        String strADType = CacheInfoMgr.getValueByKey(strCfg, "adtype");
        String strEnAddress = CacheInfoMgr.getValueByKey(strCfg, "enaddress");
        String strAmAddress = CacheInfoMgr.getValueByKey(strCfg, "amaddress");
        String strSearchNet = CacheInfoMgr.getValueByKey(strCfg, "sounetword");

        String strVersion = CacheInfoMgr.getVerName(this);
        float fNewServVersion = 1F;
        float fOldVersion = 1f;
        // If either parse fails, both values end at 1 and the check below passes. A bad installed
        // version leaves the server value at its start of 1. A bad server version resets
        // fOldVersion to 1 in the catch.
        try {
            fOldVersion = Float.parseFloat(strVersion);
            fNewServVersion = Float.parseFloat(strNewServVersion);
        } catch (NumberFormatException e) {
            fOldVersion = 1f;
        }
        if (fNewServVersion >= fOldVersion) {
            Log.i("dev-new ver checkok", strNewServVersion);
        } else {
            strADType = "0";
        }
        // apply writes to disk in the background, but the new values are visible to later reads in
        // this process at once.
        SharedPreferences.Editor spEditor = getSharedPreferences(getResources().getString(R.string.config_file), MODE_PRIVATE).edit();
        spEditor.putString(getResources().getString(R.string.booktype_key), strNewBookType);
        spEditor.putString(getResources().getString(R.string.adverse_type), strADType);
        spEditor.putFloat(getResources().getString(R.string.new_serv_version), fNewServVersion);
        spEditor.putString(getResources().getString(R.string.enaddress_key), strEnAddress);
        spEditor.putString(getResources().getString(R.string.amaddress_key), strAmAddress);
        spEditor.putString(getResources().getString(R.string.searchnet_key), strSearchNet);
        spEditor.apply();
    }

    /**
     * Requests user info only when a username is stored; with none, the chain stops here and no
     * upload follows.
     */
    private void load_UserInfo(){
        String strConfigFile = getResources().getString(R.string.config_file);
        String strUserKey = getResources().getString(R.string.user_key);
        SharedPreferences spConfig = getSharedPreferences(strConfigFile, MODE_PRIVATE);
        String strUsername = spConfig.getString(strUserKey, "");
        if (strUsername != null && strUsername.length() > 0) {
            String strFullLink = getResources().getString(R.string.get_userinfo_asp)+"?username="+strUsername;
            DownLoad_Link_String(strFullLink, MSG_LOADUSER_OK, MSG_LOADUSER_NOK);
        }
    }

    /**
     * Merges the server's user record into local state. Counts go to CacheInfoMgr and flags go to
     * preferences. The red dot is decided twice; the second check, which also weighs fan and scare
     * counts, sets its final state.
     */
    private void refreshUserState(String strCfg) {
        if (null == strCfg || strCfg.length() < 1) {
            return;
        }
        String strSixinCount = CacheInfoMgr.getValueByKey(strCfg, "sixincount");
        // A non-numeric or missing message count is treated as zero.
        int nSixinCount = CacheInfoMgr.isNumeric(strSixinCount) ? CacheInfoMgr.parse2Int(strSixinCount) : 0;
        CacheInfoMgr.Instance().setSixinCount(nSixinCount);

        String strConfigFile = getResources().getString(R.string.config_file);
        String strSixinKey = getResources().getString(R.string.sixin_num);
        SharedPreferences spConfig = getSharedPreferences(strConfigFile, MODE_PRIVATE);
        // Compares with the stored sixin_num count, which this method reads but never writes.
        if (nSixinCount > spConfig.getInt(strSixinKey, 0)) {
            iv_point.setVisibility(View.VISIBLE);
        } else {
            iv_point.setVisibility(View.INVISIBLE);
        }

        String strViptag = CacheInfoMgr.getValueByKey(strCfg, "viptag");
        // A missing VIP tag is saved as "0".
        if (null == strViptag) {
            strViptag = "0";
        }
        SharedPreferences.Editor spEditor = spConfig.edit();
        String strVipTag = getResources().getString(R.string.vip_tag);
        spEditor.putString(strVipTag, strViptag);
        spEditor.apply();

        // The tag is only shown here and never hidden, so a VIP mark stays visible for the life of
        // this screen.
        if (strViptag.equals("1")) {
            iv_viptag.setVisibility(View.VISIBLE);
        }

        //load user score and sign state
        String strUserScore = CacheInfoMgr.getValueByKey(strCfg, "score");
        // A missing score or sign becomes "0". Only a value above the stored one is saved, so
        // local values never drop here: server 120 over local 100 stores 120, while server 80
        // keeps 100.
        if (null == strUserScore || strUserScore.length() < 1) {
            strUserScore = "0";
        }
        int nUserScore = CacheInfoMgr.parse2Int(strUserScore);
        if (nUserScore > UserInfoUtil.getUserScorefromLocal(MainActivity.this)) {
            UserInfoUtil.saveUserScoretoLocal(MainActivity.this, nUserScore);
        }

        String strUserSign = CacheInfoMgr.getValueByKey(strCfg, "sign");
        if (null == strUserSign || strUserSign.length() < 1) {
            strUserSign = "0";
        }
        int nUserSign = CacheInfoMgr.parse2Int(strUserSign);
        if (nUserSign > UserInfoUtil.getUserSignfromLocal(MainActivity.this)) {
            UserInfoUtil.saveUserSigntoLocal(MainActivity.this, nUserSign);
        }

        String strUserSignDay = CacheInfoMgr.getValueByKey(strCfg, "signday");
        // The server sign day is saved only when no local sign day exists; a stored day is never
        // overwritten here.
        if (UserInfoUtil.getUserSignDayfromLocal(MainActivity.this).length() < 1) {
            UserInfoUtil.saveUserSignDaytoLocal(MainActivity.this, strUserSignDay);
        }

        //load fans-count, scare-count, img-url
        String strImgUrl;
        String strFansCount, strScareCount;
        int nFansCount, nScareCount;
        strFansCount = CacheInfoMgr.getValueByKey(strCfg, "fanscount");
        nFansCount = CacheInfoMgr.parse2Int(strFansCount);
        strScareCount = CacheInfoMgr.getValueByKey(strCfg, "scarecount");
        nScareCount = CacheInfoMgr.parse2Int(strScareCount);

        strImgUrl = CacheInfoMgr.getValueByKey(strCfg, "imgurl");

        CacheInfoMgr.Instance().setFansCount(nFansCount);
        CacheInfoMgr.Instance().setScareInfoCount(nScareCount);

        CacheInfoMgr.Instance().setUserServImgPath(MainActivity.this, strImgUrl); //cache user online img path

        // Stored fan and scare counts are read but not updated here, so the check below compares
        // against whatever was saved earlier.
        int nLocFansCount = spConfig.getInt(getResources().getString(R.string.user_fans_count), 0);
        int nLocScareCount = spConfig.getInt(getResources().getString(R.string.user_scare_count), 0);


        //compare fans count and scare count with local info
        if (nSixinCount > spConfig.getInt(strSixinKey, 0) || nFansCount > nLocFansCount
            || nScareCount > nLocScareCount) {
            iv_point.setVisibility(View.VISIBLE);
        } else {
            iv_point.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Runs after refreshUserState, so the uploaded values already include any higher server
     * values. Nothing is sent without a stored username or when the score is zero or less. Sign
     * data is sent only when both a positive sign count and a sign day exist; otherwise only the
     * score goes.
     */
    private void uploadUserScoreAndSign() {
        //update score and sign states
        String strUserName = UserInfoUtil.getUserNamefromLocal(MainActivity.this);
        if(strUserName.length()<=0){
            return;
        }

        int nScore = UserInfoUtil.getUserScorefromLocal(MainActivity.this);
        if (nScore <= 0) return;

        int nSign = UserInfoUtil.getUserSignfromLocal(MainActivity.this);
        String strSignDay = UserInfoUtil.getUserSignDayfromLocal(MainActivity.this);
        if (nSign > 0 && strSignDay.length() > 0) {
            UserInfoUtil.uploadUserScoreAndSigntoServer(MainActivity.this,strUserName, nScore, nSign, strSignDay);
        } else {
            UserInfoUtil.uploadUserScoretoServer(MainActivity.this, strUserName, nScore);
        }
    }

    /**
     * Keeps the preferences user record and the external-storage copy in step. With no local
     * username it restores from external storage if a copy exists; otherwise it writes the local
     * record out. IO errors are printed and skipped, and a failed existence check leaves bHaveFile
     * false, so no restore is tried.
     */
    private void initPersonalInfo() {
        String strConfigFile = getResources().getString(R.string.config_file);
        String strUserKey = getResources().getString(R.string.user_key);
        SharedPreferences spConfig = getSharedPreferences(strConfigFile, MODE_PRIVATE);
        String strUsername = spConfig.getString(strUserKey, "");
        if (strUsername.isEmpty()) {
            boolean bHaveFile = false;
            try {
                bHaveFile = UserInfoUtil.ExStorageHaveUserInfo(MainActivity.this);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (bHaveFile) {
                try {
                    UserInfoUtil.SyncExStorageToLocal(MainActivity.this);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            try {
                UserInfoUtil.SyncLocalToExStorage(MainActivity.this);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Only the confirm button runs the inherited back handling; the listener ignores cancel.
        new CommomDialog(MainActivity.this, R.style.dialog, "确定要退出吗？", new CommomDialog.OnCloseListener() {
            @Override
            public void onClick(Dialog dialog, boolean confirm) {
                if (confirm) {
                    dialog.dismiss();
                    MainActivity.super.onBackPressed();
                }
            }
        }).setNegativeButton("取消").setPositiveButton("退出").setTitle("温馨提示").show();
    }

    //register OnClick listener here
    @Override
    public void onClick(View v) {
        // The index i of a matched icon or label is also the page index, because the id arrays
        // follow PAGE_ITEM order.
        for (int i = 0; i < NAV_BTN_ID.length; i++) {
            if (v.getId() == NAV_BTN_ID[i] || v.getId() == NAV_IBTN_ID[i]) {
                selectPageItem(i);
                break;
            }
        }
        // The avatar and more buttons animate first; their action runs in doAnimationFunc once the
        // animation ends.
        switch (v.getId()) {
            case R.id.ibtn_user:
                procAnimationClick(ibtn_user);
                break;
            case R.id.ibtn_more:
                procAnimationClick(ibtn_more);
                break;
        }
    }
    /**
     * Plays the scale animation on v and calls doAnimationFunc when it ends. The flag is reset
     * before each start and set on the first end callback, so a repeated end event cannot open a
     * second screen or menu.
     */
    private void procAnimationClick(final View v) {
        Animation aniScale = AnimationUtils.loadAnimation(this, R.anim.btn_scale);
        mb_AniFirstEnd = false;
        aniScale.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                v.clearAnimation();
                if(!mb_AniFirstEnd){
                    mb_AniFirstEnd=true;
                    doAnimationFunc(v);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        v.startAnimation(aniScale);
    }

    private void doAnimationFunc(View v) {
        switch (v.getId()) {
            case R.id.ibtn_user:
                startActivity(new Intent(MainActivity.this, UserCenterActivity.class));
                // Opening the user center clears the red dot.
                iv_point.setVisibility(View.INVISIBLE);
                break;
            case R.id.ibtn_more:
                showFrameMenus();
                break;
        }
    }

    /**
     * Builds a new menu on each tap. The click positions follow the order in which items are added
     * below: 0 is word search and 4 is feedback.
     */
    private void showFrameMenus() {
        mTopRightMenu = new TopRightMenu(this);
        List<MenuItem> menuItems = new ArrayList<>();
        menuItems.add(new MenuItem(R.drawable.searchword, "查单词"));
        menuItems.add(new MenuItem(R.drawable.canlender, "去打卡"));
        menuItems.add(new MenuItem(R.drawable.model, "学习模式"));
        menuItems.add(new MenuItem(R.drawable.task, "今日任务"));
        menuItems.add(new MenuItem(R.drawable.help, "咨询反馈"));
        mTopRightMenu
                .setHeight(700)
                .showIcon(true)     //显示菜单图标
                .dimBackground(true)          //背景变暗
                .needAnimationStyle(true)           //显示动画
                .setAnimationStyle(R.style.TRM_ANIM_STYLE)
                .addMenuList(menuItems)
                .setOnMenuItemClickListener(new TopRightMenu.OnMenuItemClickListener() {
                    @Override
                    public void onMenuItemClick(int position) {
                        switch (position) {
                            case 0: {
                                Intent intent = new Intent(MainActivity.this, SearchWordActivity.class);
                                startActivity(intent);
                            }break;
                            case 1: {
                                Intent intent = new Intent(MainActivity.this, ClickCardActivity.class);
                                startActivity(intent);
                            }break;
                            case 2: {
                                // The dialog starts on the stored learn model; only confirm saves
                                // the chosen one.
                                int nLearnModel = CacheInfoMgr.getCurLearnModel(MainActivity.this);
                                new LearnModelDialog(MainActivity.this, R.style.dialog, nLearnModel, new LearnModelDialog.OnCloseListener() {
                                    @Override
                                    public void onClick(Dialog dialog, int nSelModel,boolean confirm) {
                                        if (confirm) {
                                            CacheInfoMgr.setCurLearnModel(MainActivity.this, nSelModel);
                                            dialog.dismiss();
                                        }
                                    }
                                }).setNegativeButton("取消").setPositiveButton("确定").setTitle("选择一种学习模式吧").show();
                            }break;
                            case 3:{
                                LearnTaskHelper helper = new LearnTaskHelper(MainActivity.this);
                                helper.showLearnTaskDialog();
                            } break;
                            case 4: {
                                // Feedback needs a registered user; canDoNext shows a register
                                // prompt otherwise.
                                if (canDoNext()) {
                                    Intent intent = new Intent(MainActivity.this, FeedBackActivity.class);
                                    startActivity(intent);
                                }
                            }
                            break;
                            default:
                                break;
                        }
                    }
                })
                .showAsDropDown(ibtn_more,-250,-10);
    }

    /**
     * Returns true only when both a username and a net name are stored. Otherwise it shows a
     * register prompt and returns false at once, so the current action is not carried out even if
     * the user registers from that dialog.
     */
    private boolean canDoNext() {
        boolean bAuthOk = false;
        String strConfigFile = getResources().getString(R.string.config_file);
        String strUserKey = getResources().getString(R.string.user_key);
        String strNetName = getResources().getString(R.string.net_name);
        SharedPreferences spConfig = getSharedPreferences(strConfigFile, MODE_PRIVATE);
        String strUsername = spConfig.getString(strUserKey, "");
        String strNetname = spConfig.getString(strNetName, "");
        if (strUsername.length() <= 0
                || strNetname.length() <= 0) {
            new CommomDialog(MainActivity.this, R.style.dialog, "需要先注册，是否注册？", new CommomDialog.OnCloseListener() {
                @Override
                public void onClick(Dialog dialog, boolean confirm) {
                    if (confirm) {
                        Intent intent = new Intent(MainActivity.this, RegUserActivity.class);
                        startActivity(intent);
                        dialog.dismiss();
                    }
                }
            }).setNegativeButton("取消").setPositiveButton("去注册").setTitle("温馨提示").show();
        } else {
            bAuthOk = true;
        }
        return bAuthOk;
    }

    /**
     * Highlights the tab and commits the page switch. An index outside 0 to 3 makes
     * getFragmentByIdx return null, which leaves every tab unhighlighted and commits an empty
     * transaction.
     */
    public void selectPageItem(int idx) {
        setSelectNavButton(idx);
        switchFragment(getFragmentByIdx(idx)).commit();
    }

    private Fragment getFragmentByIdx(int idx){
        if(idx < 0 || idx >= views.length){
            return null;
        }
        return views[idx];
    }
    /**
     * Returns an uncommitted transaction that shows targetFragment and hides currentFragment. Each
     * page is added once, tagged with its class name, and after that only hidden and shown, so it
     * keeps its state. A null target changes nothing.
     */
    private FragmentTransaction switchFragment(Fragment targetFragment){
        FragmentManager fManager = getSupportFragmentManager();
        FragmentTransaction transaction = fManager.beginTransaction();
        if(null != targetFragment){
            String targetTag = targetFragment.getClass().getName();
            if(targetFragment.isAdded() || fManager.findFragmentByTag(targetTag) != null){
                transaction.hide(currentFragment).show(targetFragment);
            }else{
                if(null != currentFragment){
                    transaction.hide(currentFragment);
                }
                transaction.add(R.id.fragcontainer, targetFragment, targetTag);
            }
            // Recorded so that the next switch hides this page.
            currentFragment = targetFragment;
        }

        return transaction;
    }

    /**
     * Gives the tab at idx its selected icon and text color, and every other tab the normal ones.
     * Needs initNavigation to have filled both lists first.
     */
    private void setSelectNavButton(int idx) {
        ImageButton ibtn;
        TextView btn;
        for (int i = 0; i < NAV_BTN_ID.length; i++) {
            ibtn = arriBtn_Nav.get(i);
            btn = arrBtn_Nav.get(i);
            if (i == idx) {
                ibtn.setImageResource(NAV_RES_SEL_ID[i]);
                btn.setTextColor(CacheInfoMgr.COLOR_FRAME_SELECT());
            } else {
                ibtn.setImageResource(NAV_RES_ID[i]);
                btn.setTextColor(CacheInfoMgr.COLOR_FRAME_NORMAL());
            }
        }
    }

    private void initNavigation() {
        arrBtn_Nav = new ArrayList<>();
        arriBtn_Nav = new ArrayList<>();
        for (int id : NAV_IBTN_ID) {
            ImageButton btn = (ImageButton) findViewById(id);
            btn.setOnClickListener(this);
            arriBtn_Nav.add(btn);
        }
        for (int id : NAV_BTN_ID) {
            TextView btn = (TextView) findViewById(id);
            btn.setOnClickListener(this);
            arrBtn_Nav.add(btn);
        }
    }


    /**
     * The slots follow the PAGE_ITEM constants, which selectPageItem and the id arrays rely on.
     */
    private void initFragments() {
        views = new Fragment[4];
        views[PAGE_ITEM_MAIN] = new MainFragment();
        views[PAGE_ITEM_REVIEW] = new ReviewFragment();
        views[PAGE_ITEM_FIND] = new FindFragment();
        views[PAGE_ITEM_LIST] = new ListFragment();

    }

    /**
     * Fetches strUrl with a GET on a new thread, using 15-second connect and read timeouts. It
     * posts the trimmed body under what to mh_ProcessHandler, which handles it on the main thread.
     * A non-success status or an IOException posts failcode with no body instead.
     */
    private void DownLoad_Link_String(final String strUrl, final int what, final int failcode){
        new Thread(){
            @Override
            public void run() {
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                //设置超时时间
                builder.connectTimeout(15, TimeUnit.SECONDS);
                builder.readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient httpclient = builder.build();
                Request request = new Request.Builder().get().url(strUrl).build();
                Call call = httpclient.newCall(request);
                try {
                    Response response = call.execute();
                    if(response.isSuccessful()){
                        // The body is read in full on the worker thread, so the handler receives a
                        // plain string.
                        String strRes = response.body().string().trim();
                        if(null!=mh_ProcessHandler) {
                            Message msg = mh_ProcessHandler.obtainMessage();
                            msg.what = what;
                            msg.obj = strRes;
                            mh_ProcessHandler.sendMessage(msg);
                        }
                    }else{
                        response.close();
                        mh_ProcessHandler.sendEmptyMessage(failcode);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    mh_ProcessHandler.sendEmptyMessage(failcode);
                }
            }
        }.start();

    }

    /**
     * Adapter over the same views array: one page per fragment, and every page is titled
     * "articles".
     */
    public class MyPagerAdapter extends FragmentPagerAdapter{

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return views[position];
        }

        @Override
        public int getCount() {
            return views.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "articles";
        }
    }

    /**
     * Routes download results on the main thread. Config success or failure both go on to load
     * user info; user-info success merges and then uploads, while failure only shows a message.
     * The weak reference lets the activity be collected while messages are pending, and such
     * messages are then dropped.
     */
    private static class MainActHandler extends Handler{
        private final WeakReference<MainActivity> mActivity;

        public MainActHandler(MainActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = mActivity.get();
            if (activity != null && activity.mb_isActivityRun) {
                switch (msg.what) {
                    case MSG_LOADCFG_OK:{
                        // The config is stored before user info is requested.
                        activity.initSysConfig((String)msg.obj);
                        activity.load_UserInfo();
                    }break;
                    case MSG_LOADCFG_NOK:{
                        Toast.makeText(activity, "加载系统配置失败！", Toast.LENGTH_SHORT).show();
                        activity.load_UserInfo();
                    }break;
                    case MSG_LOADUSER_OK: {
                        activity.refreshUserState((String) msg.obj);
                        activity.uploadUserScoreAndSign();
                    } break;
                    case MSG_LOADUSER_NOK: {
                        Toast.makeText(activity, "加载用户信息失败！", Toast.LENGTH_SHORT).show();
                    } break;
                }
            }
        }
    }

}
