/*
 * Keeps a learner's profile (user name, net name, grade, score and a sign count) in one private
 * SharedPreferences file, and mirrors it to a file on external storage as a single line of
 * key=value; pairs. SyncLocalToExStorage writes that file, and ExStorageHaveUserInfo and
 * SyncExStorageToLocal read it back by joining its lines and asking CacheInfoMgr.getValueByKey for
 * each key. The same preferences also hold per-day date stamps for signing, sharing, review, link,
 * talk reading and sentence tasks, which callers compare with today to allow one action per day.
 * Score uploads go out as GET requests on a new background thread each time. calcSunStarsCount
 * splits a sign total into four card kinds.
 */
package com.zalvorix.liquan.engcorner.UserInfoUtil;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.zalvorix.liquan.engcorner.CacheInfoMgr;
import com.zalvorix.liquan.engcorner.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * All members are static. Every method opens the same preferences file named by
 * R.string.config_file, so a value saved by one method is what the matching getter reads.
 */
public class UserInfoUtil
{
    // 新用户注册增加用户积分
    public static final int NEW_USER_SCORE = 1000;
    public static final int NEW_DAY_SCORE = 500; // 每天签到一次可以增加用户积分
    public static final int NEW_PHOTO_SCORE= 100;
    public static final int ONE_TALK_SCORE= 5;

    public static final int SCORE_ONE_SENTENCE= 50;
    public static final int SCORE_FOR_SHARE = 500; // 每天分享一次的积分
    public static final int SCORE_ONE_LOWLEARN= 5;
    public static final int SCORE_ONE_MIDLEARN= 10;
    public static final int SCORE_ONE_HIGLEARN= 10;
    public static final int SCORE_ONE_TSTLEARN= 10;

    // 签到卡的个数
    public static final String KEY_COUNT_SUN = "SUN_COUNT";
    /**
     * These four strings are the map keys under which calcSunStarsCount stores its card counts.
     */
    public static final String KEY_COUNT_STAR = "STAR_COUNT";
    public static final String KEY_COUNT_MOON = "MOON_COUNT";
    public static final String KEY_COUNT_SPACE = "SPACE_COUNT";

    /**
     * Passed through DownLoad_Link_String to the two handlers as the what code for success or
     * failure.
     */
    private static int UPLOAD_USERSCORE_OK = 8449; // 用户积分接口访问成功
    private static int UPLOAD_USERSCORE_NOK = 8450; // 用户积分接口访问失败


    // 外部存储是否已经同步了用户信息
    public static boolean ExStorageHaveUserInfo(Context context) throws IOException {
        // A card that is not mounted ends the check at once with false, so no file access is
        // tried.
        String sdStatus = Environment.getExternalStorageState();
        if(!sdStatus.equals(Environment.MEDIA_MOUNTED))
            return false; // SD卡不可用

        // The file sits directly under the external storage root. Its name comes from a string
        // resource, so all three sync methods touch the same file.
        String pathname = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" +
                (context.getResources().getString(R.string.exfile_user_info));
        File file = new File(pathname);

        String showtext = "";
        StringBuilder sb = new StringBuilder();
        // A missing file counts as no user info. Read or open errors are thrown to the caller
        // rather than returning false.
        if(file.exists()) {
            InputStream inputStream = new FileInputStream(file);
            BufferedReader bufreader = new BufferedReader(new InputStreamReader(inputStream));
            String line = bufreader.readLine();
            while (line != null) {
                // Blank lines are dropped and the rest are joined with no separator, so lines
                // "a=1;" and "b=2;" become "a=1;b=2;".
                if( line.trim().length() > 0 )
                    sb.append(line);
                line = bufreader.readLine();
            }
            bufreader.close();
            inputStream.close();

            showtext = sb.toString();
            // Only the user name decides the result; the other fields may be absent and the method
            // still returns true.
            String username = CacheInfoMgr.getValueByKey(showtext,
                    context.getResources().getString(R.string.user_key));
            if( username != null && username.length() > 0 )
                return true; // 外部存储中有用户名
        }

        return false;
    }

    // 从外部存储 同步区用户信息到本地, 返回用户名
    public static String SyncExStorageToLocal(Context context) throws IOException {
        // Returns "" rather than null when the card is unavailable, so callers can test length
        // without a null check in that case.
        String sdStatus = Environment.getExternalStorageState();
        if(!sdStatus.equals(Environment.MEDIA_MOUNTED))
            return ""; // SD卡不可用

        String pathname = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" +
                (context.getResources().getString(R.string.exfile_user_info));
        File file = new File(pathname);

        String showtext = "";
        String username = "";
        StringBuilder sb = new StringBuilder();
        // When the file is missing, nothing is written to preferences and the initial "" is
        // returned.
        if(file.exists()) {
            InputStream inputStream = new FileInputStream(file);
            BufferedReader bufreader = new BufferedReader(new InputStreamReader(inputStream));
            String line = bufreader.readLine();
            while (line != null) {
                if( line.trim().length() > 0 )
                    sb.append(line);
                line = bufreader.readLine();
            }
            bufreader.close();
            inputStream.close();

            // Each field is looked up by the same resource key that SyncLocalToExStorage used when
            // it wrote the file.
            showtext = sb.toString();
            username = CacheInfoMgr.getValueByKey(showtext,
                    context.getResources().getString(R.string.user_key));
            String netname = CacheInfoMgr.getValueByKey(showtext,
                    context.getResources().getString(R.string.net_name));
            String grade = CacheInfoMgr.getValueByKey(showtext,
                    context.getResources().getString(R.string.user_grade));
            String score = CacheInfoMgr.getValueByKey(showtext,
                    context.getResources().getString(R.string.user_score_key));
            String signday = CacheInfoMgr.getValueByKey(showtext,
                    context.getResources().getString(R.string.user_sign_key));

            // Preferences are overwritten only when the file holds a non-empty user name. If
            // getValueByKey yields null or empty, no field is written and that value is returned.
            if( username != null && username.length() > 0 ) {
                String config_file = context.getResources().getString(R.string.config_file);
                String key_user = context.getResources().getString(R.string.user_key);
                SharedPreferences sharedPreferences = context.getSharedPreferences(config_file, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString(key_user, username);

                key_user = context.getResources().getString(R.string.net_name);
                editor.putString(key_user, netname);

                // Grade, score and sign count are stored as ints; any value that
                // CacheInfoMgr.isNumeric rejects is stored as 0 instead of failing.
                int g = 0;
                if( CacheInfoMgr.isNumeric(grade) )
                    g = CacheInfoMgr.parse2Int(grade);
                key_user = context.getResources().getString(R.string.user_grade);
                editor.putInt(key_user, g);

                int s = 0;
                if( CacheInfoMgr.isNumeric(score) )
                    s = CacheInfoMgr.parse2Int(score);
                key_user = context.getResources().getString(R.string.user_score_key);
                editor.putInt(key_user, s);

                // g is reused here for the sign count, which is an int under user_sign_key,
                // separate from the sign_day_date string.
                g = 0;
                if( CacheInfoMgr.isNumeric(signday) )
                    g = CacheInfoMgr.parse2Int(signday);
                key_user = context.getResources().getString(R.string.user_sign_key);
                editor.putInt(key_user, g);

                // All five fields go in one editor, so they are applied together. apply() updates
                // the in-memory preferences at once and writes to disk in the background.
                editor.apply();
            }
        }

        return username;
    }

    // 从本地同步用户信息到外部存储, 返回用户名
    public static String SyncLocalToExStorage(Context context) throws IOException {
        // Same mount check as the readers. The file is created if absent and then fully replaced
        // below.
        String sdStatus = Environment.getExternalStorageState();
        if(!sdStatus.equals(Environment.MEDIA_MOUNTED))
            return ""; // SD卡不可用

        String pathname = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" +
                (context.getResources().getString(R.string.exfile_user_info));
        File file = new File(pathname);
        if( !file.exists()) {
            file.createNewFile();
        }

        String config_file = context.getResources().getString(R.string.config_file);
        String key_user = context.getResources().getString(R.string.user_key);
        SharedPreferences sharedPreferences = context.getSharedPreferences(config_file, Context.MODE_PRIVATE);
        // Missing values fall back to "" for strings and 0 for ints, so the file always carries
        // all five keys.
        String username = sharedPreferences.getString(key_user, "");

        // Builds one line such as userkey=Tom;netkey=T;gradekey=3;scorekey=1500;signkey=12; using
        // the resource strings as keys, which is the form the two readers parse.
        String showtext = key_user + "=" + username + ";";

        key_user = context.getResources().getString(R.string.net_name);
        String netname = sharedPreferences.getString(key_user, "");
        showtext = showtext + key_user + "=" + netname + ";";

        key_user = context.getResources().getString(R.string.user_grade);
        int g = sharedPreferences.getInt(key_user, 0);
        showtext = showtext + key_user + "=" + g + ";";

        key_user = context.getResources().getString(R.string.user_score_key);
        g = sharedPreferences.getInt(key_user, 0);
        showtext = showtext + key_user + "=" + g + ";";

        key_user = context.getResources().getString(R.string.user_sign_key);
        g =sharedPreferences.getInt(key_user, 0);
        showtext = showtext + key_user + "=" + g + ";";

        // FileWriter without the append flag truncates the file, so the previous contents are lost
        // even if the write then fails.
        FileWriter filerWriter = new FileWriter(file);
        filerWriter.write(showtext);
        filerWriter.flush();
        filerWriter.close();

        // Returns the stored user name, or "" if none was ever saved.
        return username;
    }

    // 从本地获取用户名
    public static String getUserNamefromLocal(Context context) {
        // A null context yields "" so callers can treat it like a user who has not registered.
        if( context == null ) return "";
        String config_file = context.getResources().getString(R.string.config_file);
        String key_user = context.getResources().getString(R.string.user_key);
        SharedPreferences sharedPreferences = context.getSharedPreferences(config_file, Context.MODE_PRIVATE);
        return sharedPreferences.getString(key_user, "");
    }

    // 从本地获取用户网名
    public static String getUserNetNamefromLocal(Context context) {
        if( context == null ) return "";
        String config_file = context.getResources().getString(R.string.config_file);
        String key_user = context.getResources().getString(R.string.net_name);
        SharedPreferences sharedPreferences = context.getSharedPreferences(config_file, Context.MODE_PRIVATE);
        return sharedPreferences.getString(key_user, "");
    }

    // 保存用户分数到本地
    public static void saveUserScoretoLocal(Context context, int curscore) {
        // Overwrites the score; use addUserScoreofLocal to add to it.
        if( context == null ) return;
        String config_file = context.getResources().getString(R.string.config_file);
        String key_user = context.getResources().getString(R.string.user_score_key);
        SharedPreferences sharedPreferences = context.getSharedPreferences(config_file, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(key_user, curscore);
        editor.apply();
    }

    // 从本地获取用户分数
    public static int getUserScorefromLocal(Context context) {
        if( context == null ) return 0;
        String config_file = context.getResources().getString(R.string.config_file);
        String key_user = context.getResources().getString(R.string.user_score_key);
        SharedPreferences sharedPreferences = context.getSharedPreferences(config_file, Context.MODE_PRIVATE);
        return sharedPreferences.getInt(key_user, 0);
    }

    // 上报用户积分
    public static void uploadUserScoretoServer(Context context, String login_user, int userscore) {
        // The base address comes from a string resource. The user name and score are appended as
        // given to form the query.
        String strUrl = context.getResources().getString(R.string.save_userscore_asp);
        strUrl = strUrl + "?" + "username=" + login_user + "&score=" + userscore;
        // Returns at once; the request runs on its own thread and its outcome goes only to the
        // private handlers below.
        DownLoad_Link_String( context, strUrl, UPLOAD_USERSCORE_OK, UPLOAD_USERSCORE_NOK);
    }
    // 本地分数累加
    public static void addUserScoreofLocal(Context context, int addscore, String posttext) {
        if( context == null ) return;

        // Read, add, then save: a stored 1200 plus addscore 50 saves 1250. A negative addscore
        // lowers the score the same way.
        int score = UserInfoUtil.getUserScorefromLocal(context);
        score += addscore;
        UserInfoUtil.saveUserScoretoLocal(context, score);
        // The toast appears only for non-empty text, so passing null or "" adds points silently.
        if( posttext != null && posttext.length() > 0 )
            CacheInfoMgr.showToast(context, posttext);
    }

    // 今天是否已经签到
    public static boolean isSignCardToday( Context context){
        if( context == null ) return false;

        String config_file = context.getResources().getString(R.string.config_file);
        String key_user = context.getResources().getString(R.string.sign_day_date);
        SharedPreferences sharedPreferences = context.getSharedPreferences(config_file, Context.MODE_PRIVATE);
        String signdate = sharedPreferences.getString(key_user, "");
        // Today is formatted as yyyy-MM-dd in the device's default time zone, the same form
        // refreshSignDateToday stores.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Date dt = new Date();

        // contains rather than equals, so a stored string that holds today's date anywhere inside
        // it also counts as signed today. An empty stored value is false.
        return (signdate.contains(format.format(dt)) );
    }

    /**
     * Stamps today as the sign date and returns it, so isSignCardToday is true for the rest of the
     * day.
     */
    public static String refreshSignDateToday(Context context) {
        if( context == null ) return "";

        String config_file = context.getResources().getString(R.string.config_file);
        String key_user = context.getResources().getString(R.string.sign_day_date);
        SharedPreferences sharedPreferences = context.getSharedPreferences(config_file, Context.MODE_PRIVATE);

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Date dt = new Date();
        // This string is what isSignCardToday searches for, so both must keep the same pattern.
        String signdate = format.format(dt);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key_user, signdate);
        editor.apply();

        return signdate;
    }

    public static void saveUserSignDaytoLocal(Context context, String signdate) {
        if( context == null ) return;
        // Null or empty input is ignored, so this method cannot clear a stored sign date.
        if( signdate == null || signdate.length() <= 0 ) return;

        String config_file = context.getResources().getString(R.string.config_file);
        String key_user = context.getResources().getString(R.string.sign_day_date);
        SharedPreferences sharedPreferences = context.getSharedPreferences(config_file, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key_user, signdate);
        editor.apply();
    }

    /**
     * Returns the raw stored sign date, or "" if none was saved.
     */
    public static String getUserSignDayfromLocal(Context context) {
        if( context == null ) return "";
        String config_file = context.getResources().getString(R.string.config_file);
        String key_user = context.getResources().getString(R.string.sign_day_date);
        SharedPreferences sharedPreferences = context.getSharedPreferences(config_file, Context.MODE_PRIVATE);
        return sharedPreferences.getString(key_user, "");
    }

    /**
     * The int sign count, read with a default of 0; not the sign date string.
     */
    public static int getUserSignfromLocal(Context context) {
        if( context == null ) return 0;
        String config_file = context.getResources().getString(R.string.config_file);
        String key_user = context.getResources().getString(R.string.user_sign_key);
        SharedPreferences sharedPreferences = context.getSharedPreferences(config_file, Context.MODE_PRIVATE);
        return sharedPreferences.getInt(key_user, 0);
    }

    /**
     * Overwrites the sign count, the value that calcSunStarsCount splits into cards.
     */
    public static void saveUserSigntoLocal(Context context, int cursign) {
        if( context == null ) return;
        String config_file = context.getResources().getString(R.string.config_file);
        String key_user = context.getResources().getString(R.string.user_sign_key);
        SharedPreferences sharedPreferences = context.getSharedPreferences(config_file, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(key_user, cursign);
        editor.apply();
    }


    // 上报用户积分,连同签到信息(每天一次领取的卡)
    public static void uploadUserScoreAndSigntoServer(Context context, String login_user, int userscore, int cursign, String signday) {
        // Uses a separate server address from uploadUserScoretoServer and adds sign and signday to
        // the score query.
        String strUrl = context.getResources().getString(R.string.save_userscoresign_asp);
        strUrl = strUrl + "?" + "username=" + login_user + "&score=" + userscore  +
                "&sign=" + cursign + "&signday=" + signday ;
        DownLoad_Link_String( context, strUrl, UPLOAD_USERSCORE_OK, UPLOAD_USERSCORE_NOK);
    }

    // 计算卡片的最大个数
    public static void calcSunStarsCount(int usersign, Map<String, Integer> tcardCount){
        // A null map is ignored. Any existing entries under the four keys are replaced.
        if( tcardCount == null ) return;

        // Greedy split from the largest card down: usersign 163 gives 1 space card (125), then 38
        // left.
        int spaceCount = usersign / 125;  // 125点一张太空卡
        int remainScord = usersign - spaceCount * 125;  // 剩余多少分
        tcardCount.put(KEY_COUNT_SPACE, spaceCount);

        // Continuing 163: 38 / 25 gives 1 sun card, leaving 13.
        int sunCount = remainScord / 25;  // 25点一张太阳卡
        int remainScord1 = remainScord - sunCount * 25;  // 剩余多少分
        tcardCount.put(KEY_COUNT_SUN, sunCount);

        // Continuing 163: 13 / 5 gives 2 moon cards, and the 3 left become star cards, so
        // 125+25+10+3 = 163.
        int moonCount = remainScord1 / 5;  // 5点一张月亮卡
        int starCount = remainScord1 - moonCount * 5;  // 剩余多少分
        tcardCount.put(KEY_COUNT_MOON, moonCount);

        // Java division truncates toward zero, so a negative usersign such as -7 gives 0, 0, -1
        // moon and -2 star.
        tcardCount.put(KEY_COUNT_STAR, starCount);  // 1分一张星星卡
    }

    // 每天分享分享一次
    public static void refreshShareDateToday(Context context, String keyname) {
        // The key is supplied by the caller, so each kind of share keeps its own date and is
        // limited to once a day on its own.
        if( context == null ) return;
        if( keyname == null || keyname.length() <= 0 ) return;

        String config_file = context.getResources().getString(R.string.config_file);
        SharedPreferences sharedPreferences = context.getSharedPreferences(config_file, Context.MODE_PRIVATE);

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Date dt = new Date();
        String signdate = format.format(dt);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(keyname, signdate);
        editor.apply();
    }

    /**
     * Checks the date stored under the same caller key by refreshShareDateToday; false when
     * context or key is missing.
     */
    public static boolean isShareToday( Context context, String keyname){
        if( context == null ) return false;
        if( keyname == null || keyname.length() <= 0 ) return false;

        String config_file = context.getResources().getString(R.string.config_file);
        SharedPreferences sharedPreferences = context.getSharedPreferences(config_file, Context.MODE_PRIVATE);
        String signdate = sharedPreferences.getString(keyname, "");

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Date dt = new Date();
        // Same contains test as isSignCardToday, against today's yyyy-MM-dd string.
        return (signdate.contains(format.format(dt)) );
    }

    /**
     * Returns the stored review day, or "" if saveReviewDateDay has never run.
     */
    public static String getReviewDateDay(Context context) {
        if( context == null ) return "";

        String config_file = context.getResources().getString(R.string.config_file);
        String keyname = context.getResources().getString(R.string.review_day_date);
        SharedPreferences sharedPreferences = context.getSharedPreferences(config_file, Context.MODE_PRIVATE);

        return sharedPreferences.getString(keyname, "");
    }

    /**
     * Stores CacheInfoMgr.getCurDateDay() as a string, so callers should compare against the same
     * function's output rather than a yyyy-MM-dd date.
     */
    public static void saveReviewDateDay(Context context) {
        if( context == null ) return;

        String config_file = context.getResources().getString(R.string.config_file);
        SharedPreferences sharedPreferences = context.getSharedPreferences(config_file, Context.MODE_PRIVATE);

        // config_file is reused to hold the date text after the preferences are already opened, so
        // this does not change which file is written.
        config_file = "" + CacheInfoMgr.getCurDateDay();
        String keyname = context.getResources().getString(R.string.review_day_date);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(keyname, config_file);
        editor.apply();
    }

    /**
     * Link-day counterpart of getReviewDateDay; "" when never saved.
     */
    public static String getLinkDateDay(Context context) {
        if( context == null ) return "";

        String config_file = context.getResources().getString(R.string.config_file);
        String keyname = context.getResources().getString(R.string.link_day_date);
        SharedPreferences sharedPreferences = context.getSharedPreferences(config_file, Context.MODE_PRIVATE);

        return sharedPreferences.getString(keyname, "");
    }

    /**
     * Stores the current day from CacheInfoMgr.getCurDateDay() under link_day_date, with the same
     * variable reuse as saveReviewDateDay.
     */
    public static void saveLinkDateDay(Context context) {
        if( context == null ) return;

        String config_file = context.getResources().getString(R.string.config_file);
        SharedPreferences sharedPreferences = context.getSharedPreferences(config_file, Context.MODE_PRIVATE);

        config_file = "" + CacheInfoMgr.getCurDateDay();
        String keyname = context.getResources().getString(R.string.link_day_date);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(keyname, config_file);
        editor.apply();
    }

    /**
     * Read-talk day counterpart; "" when never saved.
     */
    public static String getReadTalkDateDay(Context context) {
        if( context == null ) return "";

        String config_file = context.getResources().getString(R.string.config_file);
        String keyname = context.getResources().getString(R.string.readtalk_day_date);
        SharedPreferences sharedPreferences = context.getSharedPreferences(config_file, Context.MODE_PRIVATE);

        return sharedPreferences.getString(keyname, "");
    }

    /**
     * Stores the current day under readtalk_day_date in the same way as saveReviewDateDay.
     */
    public static void saveReadTalkDateDay(Context context) {
        if( context == null ) return;

        String config_file = context.getResources().getString(R.string.config_file);
        SharedPreferences sharedPreferences = context.getSharedPreferences(config_file, Context.MODE_PRIVATE);

        config_file = "" + CacheInfoMgr.getCurDateDay();
        String keyname = context.getResources().getString(R.string.readtalk_day_date);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(keyname, config_file);
        editor.apply();
    }

    /**
     * Sentence day counterpart; "" when never saved.
     */
    public static String getSentenceDateDay(Context context) {
        if( context == null ) return "";

        String config_file = context.getResources().getString(R.string.config_file);
        String keyname = context.getResources().getString(R.string.sentence_day_date);
        SharedPreferences sharedPreferences = context.getSharedPreferences(config_file, Context.MODE_PRIVATE);

        return sharedPreferences.getString(keyname, "");
    }

    /**
     * Stores the current day under sentence_day_date in the same way as saveReviewDateDay.
     */
    public static void saveSentenceDateDay(Context context) {
        if( context == null ) return;

        String config_file = context.getResources().getString(R.string.config_file);
        SharedPreferences sharedPreferences = context.getSharedPreferences(config_file, Context.MODE_PRIVATE);

        config_file = "" + CacheInfoMgr.getCurDateDay();
        String keyname = context.getResources().getString(R.string.sentence_day_date);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(keyname, config_file);
        editor.apply();
    }

    // 调用者保证参数不为null
    private static void DownLoad_Link_String( final Context context, final String strUrl, final int sucwhat, final int failwhat) {
        // A new thread per call keeps the blocking call.execute() off the caller's thread. The
        // handlers below therefore run on this background thread, not the UI thread.
        new Thread() {
            @Override
            public void run() {
                // A new client with 15-second connect and read timeouts is built for each request;
                // a server slower than that ends in the IOException branch.
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                // 1. 超时
                builder.connectTimeout(15, TimeUnit.SECONDS);
                builder.readTimeout(15, TimeUnit.SECONDS);

                // 2. 访问方法
                OkHttpClient client = builder.build();
                // A plain GET of the ready-made URL; all parameters travel in the query string.
                Request request = new Request.Builder().get().url(strUrl).build();
                final Call call = client.newCall(request);

                // 3. 访问链接，得到返回内容再提交
                try {
                    Response response = call.execute();
                    // isSuccessful means an HTTP status from 200 to 299. Only then is the body
                    // read, trimmed and passed on with sucwhat.
                    if(response.isSuccessful()) {
                        String postR = response.body().string().trim();
                        procDown_Link_Success( context, sucwhat, postR );
                    }
                    else { // 访问失败
                        // A non-2xx response is closed before reporting failure with failwhat.
                        response.close();
                        procDown_Link_Fail( context, failwhat );
                    }
                } catch (IOException e) {
                    // Timeouts, connection errors and body read errors all end here and are
                    // reported with failwhat.
                    e.printStackTrace();
                    procDown_Link_Fail( context, failwhat ); // 链接出错
                }
            }
        }.start();
    }

    /**
     * Receives failwhat from DownLoad_Link_String on the request thread.
     */
    private static void procDown_Link_Fail(Context context, int what) {
        if( context == null ) return;
    }

    /**
     * Receives sucwhat and the trimmed response text as object, on the request thread.
     */
    private static void procDown_Link_Success(Context context, int what, Object object) {
        if( context == null ) return;
    }
}
