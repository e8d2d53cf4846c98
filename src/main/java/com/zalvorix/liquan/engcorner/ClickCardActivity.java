/*
 * Runs the daily check-in screen. It shows the user's photo, the stored score, the number of
 * check-in days, the learned-word count and a row of icons, and it lets the user check in once a
 * day or share progress to QQ, WeChat friends or WeChat Moments. onCreate binds the views and
 * loads the photo. It then reads the score and sign state from UserInfoUtil storage into the
 * fields mi_score, mi_sign, mb_havesign and ml_learnCount, which the later handlers read and
 * update. onClick sends each button to a proc method, and each reward path writes the new score
 * through UserInfoUtil and then repaints tv_score. All three share paths check and refresh the
 * same date key, qqshare_day_date, before giving the share bonus.
 */
package com.zalvorix.liquan.engcorner;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.zalvorix.liquan.engcorner.UserInfoUtil.UserInfoUtil;
import com.zalvorix.liquan.engcorner.circleimgview.CircleImageView;
import com.zalvorix.liquan.engcorner.shareUtil.ShareUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Acts as its own click listener, so every button registered in initUI ends up in onClick, which
 * switches on the view id.
 */
public class ClickCardActivity extends AppCompatActivity implements View.OnClickListener{

    private CircleImageView iv_headimg;
    private ImageButton ibtn_return;
    /**
     * Loaded from isSignCardToday in onCreate and set to true by the first successful tap. While
     * it is true, procClickCard returns at once, so the daily reward can't be granted twice from
     * this screen.
     */
    private boolean mb_havesign;   //是否已经打卡
    private TextView btn_card;
    private NumberAnimTextView tv_score;
    private LinearLayout layout_sunstars; //星星 月亮 太阳 空虚，
    private TextView tv_cardtip;
    private ImageButton ibtn_qqshare;
    private ImageButton ibtn_quanzishare;
    private ImageButton ibtn_weixinshare;
    private LinearLayout layout_forshare;

    /**
     * In-memory copy of the stored score, used as the start value for the count-up animation.
     * Every reward path adds to it in step with its UserInfoUtil write.
     */
    private int mi_score;    //用户积分
    /**
     * Total check-in days, loaded once in onCreate and incremented by procClickCard. It feeds the
     * tip text, the icon row and both share messages.
     */
    private int mi_sign;
    /**
     * Stays 0 until refreshSignUI queries it. Any value of 0 or less triggers a new query on the
     * next refresh, while a positive value is reused, including by procShareWeixin.
     */
    private long ml_learnCount; //单词已学个数

    private Tencent mTencent;
    /**
     * Handles the QQ share result. It is passed to ShareUtil.shareToQQ and again through
     * onActivityResult, and only onComplete grants anything; cancel and error do nothing.
     */
    IUiListener qqShareListener = new IUiListener() {
        @Override
        public void onComplete(Object o) { //分享成功的回调

            //如果今天没有分享过，则奖励积分
            String strKey = getResources().getString(R.string.qqshare_day_date);
            // Same key as the two WeChat paths, so the once-a-day share bonus is checked against
            // one shared date.
            if (!UserInfoUtil.isShareToday(ClickCardActivity.this, strKey)) {
                UserInfoUtil.refreshShareDateToday(ClickCardActivity.this, strKey);
                int addScore = UserInfoUtil.SCORE_FOR_SHARE;
                String srcMsg = "    奖励积分： " + addScore + "    ";
                UserInfoUtil.addUserScoreofLocal(ClickCardActivity.this, addScore, srcMsg);
                //刷新页面显示
                int newScore = mi_score + addScore;
                // Animates from the old total to the new one before mi_score is replaced, so the
                // start value is still the pre-bonus score.
                animateNumTextView(tv_score, "" + mi_score, "" + newScore);
                mi_score = newScore;
            }
        }

        @Override
        public void onCancel() {

        }

        @Override
        public void onError(UiError uiError) {

        }
    };

    /**
     * Order matters: initUI must bind the views before the photo, score and sign refreshes write
     * to them. refreshSignUI(true) loads mi_sign and mb_havesign from storage. The result code 37
     * is set here, so the caller gets it however the screen is closed.
     */
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clickcard);
        mb_havesign = false;
        initUI();
        initUserPhoto();
        refreshScoreUI();
        refreshSignUI(true);
        setResult(37);
    }

    /**
     * Reads the photo file name from the config preferences, defaulting to userphoto.jpg, and
     * resolves it to a path through CacheInfoMgr. If that file exists, Glide loads it. Otherwise
     * the URL is built from the stored server image name, and the bunny drawable shows while
     * loading and on failure.
     */
    private void initUserPhoto(){
        Resources resources = getResources();
        SharedPreferences configSetting = getSharedPreferences(resources.getString(R.string.config_file), Context.MODE_PRIVATE);
        String strFileName = configSetting.getString(resources.getString(R.string.user_photo_file), "userphoto.jpg");
        CacheInfoMgr instS = CacheInfoMgr.Instance();
        String strPhotoPath = instS.getSystemDBFilePath(ClickCardActivity.this, strFileName);
        Log.i("demo-usercenter", strPhotoPath);
        if(CacheInfoMgr.Instance().isFileExist(strPhotoPath)) {
            Log.i("demo-usercenter-exist", strPhotoPath);
            Glide.with(this).load(strPhotoPath).asBitmap().fitCenter().into(iv_headimg);
        } else {
            //本地没有头像时从服务器地址加载
            Log.i("demo-usercenter-notexist", strPhotoPath);
            String imgName = CacheInfoMgr.Instance().getUserServImgPath(this);
            String imgPath = CacheInfoMgr.getUserImgWholeURL(getResources(), imgName);
            Glide.with(this)
                    .load(imgPath)
                    .asBitmap()
                    .fitCenter()
                    .placeholder(R.drawable.bunny)
                    .error(R.drawable.bunny)
                    .into(iv_headimg);
        }
    }

    /**
     * Counts up from 0 only when the stored score is positive. Zero or a negative value is shown
     * as plain "0" with no animation.
     */
    private void refreshScoreUI(){
        //本地保存的分值
        mi_score = UserInfoUtil.getUserScorefromLocal(this);
        if (mi_score > 0) {
            animateNumTextView(tv_score, "0", "" + mi_score);
        } else {
            tv_score.setText("0");
        }
    }

    /**
     * With onCreat true, the sign count and today's flag are reloaded from storage. procClickCard
     * passes false because it has already updated mi_sign and mb_havesign in memory.
     */
    private void refreshSignUI(boolean onCreat){
        if (onCreat) {
            mi_sign = UserInfoUtil.getUserSignfromLocal(this);
            mb_havesign = UserInfoUtil.isSignCardToday(this);
        }

        if(ml_learnCount <= 0) {
            ml_learnCount = CacheInfoMgr.Instance().getLearnedWordNum(this);
        }
        int count = mi_sign;
        long learnedWords = ml_learnCount;
        // For example, mi_sign 12 and ml_learnCount 340 render as 累计打卡：12 天，累计学习：340 词, with both
        // numbers in bold through Html.fromHtml.
        String strHtml = "累计打卡：<strong>" + count + "</strong> 天，" +
                "累计学习：<strong>" + learnedWords + "</strong> 词";
        tv_cardtip.setText(Html.fromHtml(strHtml));

        // The button's background and label reflect whether today's check-in has already happened.
        if (mb_havesign) {
            btn_card.setBackgroundResource(R.drawable.circle_yes);
            btn_card.setText(getResources().getString(R.string.have_click_card));
        } else {
            btn_card.setBackgroundResource(R.drawable.circle_nor);
            btn_card.setText(getResources().getString(R.string.please_click_card));
        }

        //刷新底部 星星 月亮 太阳 空虚
        refreshStarSignUI(mi_sign);
    }

    /**
     *
     * @param signCount  总签到天数
     */
    private void refreshStarSignUI(int signCount) {
        // Zero or negative counts return before calcSunStarsCount runs, leaving layout_sunstars
        // untouched.
        if (signCount <= 0) {
            return;
        }

        // calcSunStarsCount must put all four keys below into retData, because each get result is
        // unboxed to int.
        Map<String, Integer> retData = new HashMap<>();
        UserInfoUtil.calcSunStarsCount(signCount, retData);
        final String SPACE_COUNT = "SPACE_COUNT";    //空的图片个数
        final String SUN_COUNT = "SUN_COUNT";    //太阳图片个数
        final String MOON_COUNT = "MOON_COUNT";   //月亮图片个数
        final String STAR_COUNT = "STAR_COUNT";
        if (layout_sunstars != null) {
            // Cleared first, so a refresh after check-in replaces the icons instead of appending
            // to them. Icons are then added in a fixed order: blanks, suns, moons, stars.
            layout_sunstars.removeAllViews();

            //空白
            int space_count = retData.get(SPACE_COUNT);
            for (int i = space_count; i > 0; --i) {
                addImageViewtoLinearLayout(layout_sunstars, R.drawable.space);
            }

            //太阳
            int sun_count = retData.get(SUN_COUNT);
            for (int i = sun_count; i > 0; --i) {
                addImageViewtoLinearLayout(layout_sunstars, R.drawable.sun);
            }

            //月亮
            int moon_count = retData.get(MOON_COUNT);
            for (int i = moon_count; i > 0; --i) {
                addImageViewtoLinearLayout(layout_sunstars, R.drawable.moon);
            }

            //星星
            int star_count = retData.get(STAR_COUNT);
            for (int i = star_count; i > 0; --i) {
                addImageViewtoLinearLayout(layout_sunstars, R.drawable.star);
            }
        }
    }

    /**
     * Layout params are read after addView because the LinearLayout parent assigns
     * LinearLayout.LayoutParams at that point. Width 0 with weight 1 splits the row evenly; with 4
     * icons, each gets a quarter of the width at full height.
     */
    private void addImageViewtoLinearLayout(LinearLayout viewParent, int resImg){
        if(viewParent == null) {
            return;
        }
        ImageView imgView = new ImageView(this);
        imgView.setImageResource(resImg);
        imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        viewParent.addView(imgView);
        ViewGroup.LayoutParams lp = imgView.getLayoutParams();
        LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) lp;
        p.height = ViewGroup.LayoutParams.MATCH_PARENT;
        p.width = 0;
        p.weight = 1;
        imgView.setLayoutParams(p);
    }

    /**
     * Any exception from setNumberString is only printed, so a failed animation never aborts the
     * reward code that calls this.
     */
    private void animateNumTextView(NumberAnimTextView numTextView, String startNum, String endNum) {
        try {
            numTextView.setNumberString(startNum, endNum);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every other method assumes these fields are bound, which is why onCreate calls this first.
     * The return, check-in and three share buttons all report to onClick.
     */
    private void initUI() {
        iv_headimg = (CircleImageView) findViewById(R.id.iv_headimg);
        ibtn_return = (ImageButton) findViewById(R.id.ibtn_return);
        btn_card = (TextView) findViewById(R.id.btn_card);
        tv_score = (NumberAnimTextView) findViewById(R.id.tv_score);
        tv_cardtip = (TextView) findViewById(R.id.tv_cardtip);
        layout_sunstars = (LinearLayout) findViewById(R.id.layout_sunstars);
        ibtn_quanzishare = (ImageButton) findViewById(R.id.ibtn_quanzishare);
        ibtn_qqshare = (ImageButton) findViewById(R.id.ibtn_qqshare);
        ibtn_weixinshare = (ImageButton) findViewById(R.id.ibtn_weixinshare);
        layout_forshare = (LinearLayout) findViewById(R.id.layout_forshare);

        CacheInfoMgr.setTextAutoSize(btn_card, 14, 24);
        CacheInfoMgr.setTextAutoSize(tv_score, 16, 30);

        ibtn_return.setOnClickListener(this);
        btn_card.setOnClickListener(this);
        ibtn_quanzishare.setOnClickListener(this);
        ibtn_qqshare.setOnClickListener(this);
        ibtn_weixinshare.setOnClickListener(this);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int clickID = v.getId();
        // Ids not listed reach default and are ignored.
        switch(clickID){
            case R.id.ibtn_return:
                finish();
                break;

            case R.id.btn_card: //打卡
                procClickCard();
                break;
            case R.id.ibtn_qqshare:
                procShareQQ();
                break;
            case R.id.ibtn_quanzishare:
                procShareQuanzi();
                break;
            case R.id.ibtn_weixinshare:
                procShareWeixin();
                break;
            default:
                break;
        }
    }

    /********************分享朋友圈****************/
    private void procShareQuanzi() {
        // Screenshots layout_forshare, caps its height at twice its width, and appends the
        // engshare image scaled to full width and half that height. It saves the merged bitmap and
        // hands the file to the Moments share screen. A null bitmap at any step ends the method
        // quietly.
        if (CacheInfoMgr.isInstallApp(this, "com.tencent.mm")) {
            Resources resources = getResources();
            Bitmap layuotBitmap = CacheInfoMgr.convertViewToBitmap(layout_forshare);
            if (layuotBitmap == null) {
                return;
            }

            int iHeight = layuotBitmap.getHeight();
            int iShareWidth = layuotBitmap.getWidth();
            // For a 1080×2500 screenshot the limit is 2160, so it is trimmed to 1080×2160 from the
            // top-left, and the footer becomes 1080×540.
            int iShareHeight = 2 * iShareWidth;
            if (iHeight > iShareHeight) layuotBitmap = CacheInfoMgr.trimBitmap(layuotBitmap, 0, 0, iShareWidth, iShareHeight);
            if (layuotBitmap == null) return;
            Bitmap cardBitmap = BitmapFactory.decodeResource(resources, R.drawable.engshare);
            cardBitmap = CacheInfoMgr.resizeImage(cardBitmap, iShareWidth, iShareWidth / 2);
            //合并页面截图与分享图片
			Bitmap allCardImg = CacheInfoMgr.mergeBitmap(layuotBitmap, cardBitmap);

            if (allCardImg == null) {
                return;
            }
            // The file goes under external storage in the app_photo_exstore folder, named by
            // share_weixin_img. Sharing and the bonus happen only if saving returns true.
            String strFielPath = Environment.getExternalStorageDirectory() + File.separator + resources.getString(R.string.app_photo_exstore);
            String strWeixinPath = resources.getString(R.string.share_weixin_img);
            if (CacheInfoMgr.saveImageToLocal(allCardImg, strFielPath, strWeixinPath)) { //先保存到本地
                String strText = "我觉得挺好的作文，分享一下！";
                shareWechatMoment(strText, new File(strFielPath, strWeixinPath));

                //如果今天没有分享过，则奖励积分
                String strKey = resources.getString(R.string.qqshare_day_date);
                // The bonus is granted right after the share activity is launched, without waiting
                // for a result. tv_score is set directly with no animation.
                if (!UserInfoUtil.isShareToday(this, strKey)) {
                    UserInfoUtil.refreshShareDateToday(this, strKey);
                    int addScore = UserInfoUtil.SCORE_FOR_SHARE;
                    String srcMsg = "    奖励积分： " + addScore + "    ";
                    UserInfoUtil.addUserScoreofLocal(this, addScore, srcMsg);
                    //刷新页面显示
                    mi_score += addScore;
                    tv_score.setText("" + mi_score);
                }
            }
        } else {

			Toast.makeText(this, "您的手机未安装微信，不能分享朋友圈", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Targets the timeline share activity of com.tencent.mm by explicit component name. On API 24
     * and above, the file is wrapped in a FileProvider content URI with the given authority, since
     * file URIs can't be handed to other apps there; below 24 a file URI is used.
     */
    private void shareWechatMoment(String strText, File shareHeadingImg) {
        Intent intent = new Intent();
        ComponentName comp = new ComponentName("com.tencent.mm",
                "com.tencent.mm.ui.tools.ShareToTimeLineUI");
        intent.setComponent(comp);
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("image/*");  //分享格式
        // The image is attached only if it is an existing regular file. Otherwise the intent
        // carries only the Kdescription text.
        if (shareHeadingImg != null && shareHeadingImg.isFile() && shareHeadingImg.exists()) {
            Uri uri;
            if (Build.VERSION.SDK_INT >= 24) {
                uri = FileProvider.getUriForFile(this, "com.hm.retrofitrxjavademo.fileprovider", shareHeadingImg);
            } else {
                uri = Uri.fromFile(shareHeadingImg);
            }
            intent.putExtra(Intent.EXTRA_STREAM, uri);  //要分享图片的地址
        }
        intent.putExtra("Kdescription", TextUtils.isEmpty(strText) ? "" : strText);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityForResult(intent, CacheInfoMgr.INTENT_REQUEST_SHARE);
    }

    private void procShareQQ() {
        // Registers ShareUtil with the application context and sends a title plus a message built
        // from mi_sign and a freshly queried learned-word count. The bonus for this path comes
        // later, in qqShareListener.onComplete.
        if (CacheInfoMgr.isInstallApp(this, "com.tencent.mobileqq")) {
            ShareUtil shareUtil = new ShareUtil();
            shareUtil.regToQQ(ClickCardActivity.this.getApplicationContext());
            long learnedcount = CacheInfoMgr.Instance().getLearnedWordNum(this);
            shareUtil.shareToQQ(ClickCardActivity.this, "英语角约您来打卡", "我已打卡"+mi_sign+"天，学习单词"+learnedcount+"个，快来一起学习吧！", qqShareListener);
        } else {
            Toast.makeText(this, "您的手机未安装QQ，不能分享QQ好友", Toast.LENGTH_SHORT).show();
        }
    }


    private void procShareWeixin() {
        if (CacheInfoMgr.isInstallApp(this, "com.tencent.mm")) {
            // Unlike the QQ path, this message uses the cached ml_learnCount rather than querying
            // again.
            String shareText = "我已打卡"+mi_sign+"天，学习单词"+ml_learnCount+"个，快来一起学习吧！ "
            + getResources().getString(R.string.share_link_desc);
            shareWxText("分享", "英语角约您来打卡", "（分享：英语角）" + shareText);

            //如果今天没有分享过，则奖励积分
            String strKey = getResources().getString(R.string.qqshare_day_date);
            // As with Moments, the bonus is granted right after the share activity is launched,
            // and the score text is updated without animation.
            if (!UserInfoUtil.isShareToday(this, strKey)) {
                UserInfoUtil.refreshShareDateToday(this, strKey);
                int addScore = UserInfoUtil.SCORE_FOR_SHARE;
                String srcMsg = "    奖励积分： " + addScore + "    ";
                UserInfoUtil.addUserScoreofLocal(this, addScore, srcMsg);
                //刷新页面显示
                mi_score += addScore;
                tv_score.setText("" + mi_score);
            }
        } else {
            Toast.makeText(this, "您的手机未安装微信，不能分享微信好友", Toast.LENGTH_SHORT).show();
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only request code 10103 is handed to Tencent.onActivityResultData together with
        // qqShareListener, which routes the QQ share outcome to that listener. Other codes just go
        // to the superclass.
        if (requestCode == 10103) {
            Tencent.onActivityResultData(requestCode, resultCode, data, qqShareListener);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Null or empty text returns without sharing. A non-empty desc starts the share with
     * startActivity; an empty desc uses startActivityForResult with INTENT_REQUEST_SHARE.
     * procShareWeixin passes 分享, so it takes the first branch.
     */
    private void shareWxText(String desc, String subject, String text) {
        if (text == null || "".equals(text)) {
            return;
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setPackage("com.tencent.mm");
        shareIntent.setType("text/plain");
        if (subject != null && !"".equals(subject)) {
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }

        shareIntent.putExtra(Intent.EXTRA_TEXT, text);

        if (desc != null && !"".equals(desc)) {
            startActivity(shareIntent);
        } else {
            startActivityForResult(shareIntent, CacheInfoMgr.INTENT_REQUEST_SHARE);
        }
    }

    /********************打卡动作*************************/
    private void procClickCard() {
        // The flag is set before any storage write, so a second tap during the work returns at
        // once. It stays true even if a later step throws.
        if (mb_havesign) {
            return;
        }
        mb_havesign = true;
        int oldScore = mi_score;
        try {
            // The score is saved before the sign count and the sign date, each in its own
            // UserInfoUtil call.
            mi_score += UserInfoUtil.NEW_DAY_SCORE;
            String strMessage = "    奖励积分：" + UserInfoUtil.NEW_DAY_SCORE + "    ";
            CacheInfoMgr.showToast(this, strMessage);
            UserInfoUtil.saveUserScoretoLocal(this, mi_score);
            mi_sign += 1;
            UserInfoUtil.saveUserSigntoLocal(this, mi_sign);
            String strSignDate = UserInfoUtil.refreshSignDateToday(this);  //在refreshsign之前
            String strPhone = UserInfoUtil.getUserNamefromLocal(this);
            // The date returned above, the stored user name, and the new score and sign count go
            // to the server in one call.
            UserInfoUtil.uploadUserScoreAndSigntoServer(this, strPhone, mi_score, mi_sign, strSignDate);
            // Animates from the pre-reward score. refreshSignUI(false) then redraws the tip,
            // button and icons from the in-memory fields without reloading them.
            animateNumTextView(tv_score, "" + oldScore, "" + mi_score);
            refreshSignUI(false);

        } catch (Exception e) {
            // Exceptions are only printed. Fields already changed keep their new values, so
            // mi_score may include the reward even though later steps did not run.
            e.printStackTrace();
        }
    }
}
