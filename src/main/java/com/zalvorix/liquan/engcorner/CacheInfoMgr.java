/*
 * Gathers the app's shared helpers behind one lazily created singleton, which holds a few
 * in-memory counters and a cached image-server path, next to a large set of static utilities.
 * Settings such as learning mode, learning state, current word, current book and voice type are
 * read from and written to one private SharedPreferences file named by R.string.config_file,
 * looked up again on each call. Word-book and schedule data live in SQLite tables reached through
 * a fresh MyOpenHelper per call: each method opens the database, runs its statements, closes it
 * and logs rather than rethrows failures. The daily schedule rests on day numbers from
 * getCurDateDay: ReviewTable rows whose tagdate equals today or 1, 2, 4, 7 or 15 days earlier are
 * due. The remaining statics build server URLs and local paths for word and story media, unpack
 * downloaded zip archives, parse word-form tags, reshape bitmaps, and handle permissions and
 * sharing.
 */
package com.zalvorix.liquan.engcorner;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.TextViewCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvorix.liquan.engcorner.sqlite.MyOpenHelper;
import com.zalvorix.liquan.engcorner.toastutil.ToastUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 缓冲管理类
 */
public class CacheInfoMgr {
    /**
     * Package names that isInstallApp compares against the installed-package list; PACKAGE_WECHAT
     * is also the package of the explicit component that shareWechatMoment starts.
     */
    public static final String PACKAGE_MOBILE_QQ = "com.tencent.mobileqq";
    public static final String PACKAGE_QZONE = "com.qzone";
    public static final String PACKAGE_SINA = "com.sina.weibo";
    public static final String PACKAGE_WECHAT = "com.tencent.mm";

    public static final int INTENT_REQUEST_SHARE = 0x36;
    public static final int INTENT_REQUEST_UPPHOTO = 0x10;

    public static final String STORY_FILE_DIR = "story";
    public static final String WRITE_FILE_DIR = "write";

    public static final String STORY_TYPE_DRAW = "H";
    public static final String STORY_TYPE_LESSON = "L";
    public static final String STORY_TYPE_READ = "R";
    public static final String STORY_TYPE_STORY = "S";

    public static final String GAME_TYPE_LINK = "LINK";

    public static final String KEY_NETNAME_ID = "netname";
    public static final String KEY_USERNAME_ID = "username";

    public static final String KEY_BOOKINFO = "bookinfo";
    public static final String KEY_BOOK_ID = "bookid";

    /**
     * Values for BookSheet.booksrc; tryAddSysDIYBooktoDB writes BOOK_SRC_PERSION into every book
     * row it creates.
     */
    public static final int BOOK_SRC_SYS = 0;
    public static final int BOOK_SRC_PERSION = 1;

    //游戏声音的播放，ready是等待，click是点击，over是游戏结束，right是点中，wrong是点错
    public static final String KEY_MP3_READY = "ready";
    public static final String KEY_MP3_CLICK = "click";
    public static final String KEY_MP3_OVER = "over";
    public static final String KEY_MP3_RIGHT = "right";
    public static final String KEY_MP3_WRONG = "wrong";
    public static final String KEY_GAME_SCORE = "GMSCORE";
    public static final String KEY_GAME_LEVEL = "GMLEVEL";
    public static final String KEY_GAME_ID = "GAMEID";
    public static final String KEY_NOTICE_INFO = "notice";

    /**
     * Keys for the HashMap rows that the word and log loaders fill. Most equal SQLite column
     * names, for example KEY_WORD_NAME is "wordname" and KEY_HAVE_PIC is "havepic", and the
     * loaders below use those same strings as literals, so renaming a key here without the
     * literals makes lookups miss.
     */
    public static final String KEY_RECORD_ID = "id";
    public static final String KEY_AM_VOICE = "amvoice";
    public static final String KEY_ENG_VOICE = "engvoice";
    public static final String KEY_TESTTYPE_ID = "testtype";
    public static final String KEY_WORD_DESC = "worddesc";
    public static final String KEY_HAVE_PIC = "havepic";
    public static final String KEY_WORD_NAME = "wordname";
    public static final String KEY_SYSDIY_ORNOT = "diyornot";
    public static final String KEY_TEST_STATE = "teststate";
    public static final String KEY_GRADE_ID = "grade";
    public static final String KEY_WORD_CHEXAMPLE = "chexample";
    public static final String KEY_WORD_ENGEXAMPLE = "engexample";
    public static final String KEY_WORDLIST = "wordlist";
    public static final String KEY_WORD_MARKDAY = "markday";
    public static final String KEY_WORD_REMARK = "remark";
    public static final String KEY_WORD_STATE = "wordstate";
    public static final String KEY_STORY_TYPE = "storytype";
    public static final String KEY_WORD_OTHERS = "others";
    public static final String KEY_WORD_VCSRC = "voicesrc";
    public static final String KEY_STENG_TXT = "ENTXT";
    public static final String KEY_STCH_TXT = "CHTXT";
    public static final String KEY_STORY_INFO = "storyinfo";

    /**
     * Same text as the placeholder inside the default templates of getBaiduIpAddress;
     * getWordVoiceBaiduURL replaces that literal placeholder with the escaped word.
     */
    public static final String WORD_NAME_ZLQTAG = "zlqword";
    /**
     * Values for the "diyornot" map key; getTodayMixReviewWords, getTodayTrimReviewWords and
     * getTodayReviewWords put WORD_SYSDIY_YES into every map they build.
     */
    public static final String WORD_SYSDIY_NOT = "N";
    public static final String WORD_SYSDIY_YES = "Y";
    public static final int WORD_NUM_PERGRP = 10;
    public static final int WORD_GIVE_SCORE = 15;
    public static final int SYSWORD_FIN_CODE = 34;
    public static final int SCHEME_FIN_CODE = 37;
    //英式读法
    public static final int WORD_VOICE_ENG = 0;
    //美式读法
    public static final int WORD_VOICE_AM = 1;
    public static final String SYS_PERSON_BOOKID = "SYSBOOK_DIY";

    /**
     * Voice source codes. addWordtoDIYBook stores 0 in voicesrc when the map supplies no usable
     * number, which equals both WORD_VOICE_ENG and VOICE_SRC_SYS.
     */
    public static final int VOICE_SRC_SYS = 0;
    public static final int VOICE_SRC_NET = 1;

    /**
     * Broadcast action strings; a receiver only gets an Intent whose action equals a string in its
     * IntentFilter, so senders and receivers must use these exact values.
     */
    public static final String FILTER_CAST_SETCURBOOK = "com.zalvorix.liquan.engcorner.SETCURBOOK";
    public static final String FILTER_CAST_SHOWTASK = "com.zalvorix.liquan.engcorner.SHOWTASK";
    public static final String FILTER_CAST_TOLEARN = "com.zalvorix.liquan.engcorner.TOLEARN";
    public static final String FILTER_CAST_TOSTORYLN = "com.zalvorix.liquan.engcorner.STORYLN";

    public static final String FILTER_CAST_DNWDVOICE = "com.zalvorix.liquan.engcorner.DNWDVOICE";
    //单词列表已经保存
    public static final String FILTER_CAST_DNWORDLIST = "com.zalvorix.liquan.engcorner.DNWORDLISTRCV";
    public static final String FILTER_CAST_DNDRAWIMG = "com.zalvorix.liquan.engcorner.DNDWIMG";
    //故事声音已经下载压缩包
    public static final String FILTER_CAST_DNSTVOICE = "com.zalvorix.liquan.engcorner.DNSTVOICE";

    /**
     * LEARN_MODEL_NONE is what getCurLearnModel returns when no mode has been saved or reading the
     * preference fails.
     */
    public static final int LEARN_MODEL_NONE = -1;
    public static final int LEARN_MODEL_LOW = 0;
    public static final int LEARN_MODEL_MIDDLE = 1;
    public static final int LEARN_MODEL_HIGH = 2;

    /**
     * State codes stored by setCurLearnState; LEARN_STATE_OVER is the fallback that
     * getCurLearnState returns.
     */
    public static final int LEARN_STATE_OVER = 0;
    public static final int LEARN_STATE_LEARN = 1;
    public static final int LEARN_STATE_TEST = 2;
    public static final int LEARN_STATE_LNOVER = 3;

    public static final int LEARN_WORD_UNKNOWN = 0;
    public static final int LEARN_WORD_KNOWN = 1;
    // 故事图片已经下载完毕
    public static final int STORY_DRAW_DNOK = 0x30;
    // 故事有新图片下载
    public static final int STORY_DRAW_DNPOK = 0x31;
    // 故事语音已经下载完毕
    public static final int STORY_VOICE_DNOK = 0x20;
    // 故事语音有新下载
    public static final int STORY_VOICE_DNPOK = 0x21;
    // 单词列表已下载
    public static final int WORD_LIST_DNOK = 0x10;
    // 单词数据有新下载
    public static final int WORD_LIST_DNPOK = 0x11;
    /**
     * These share a numeric space with the download codes above: LEARN_FIN_CODE equals
     * STORY_VOICE_DNOK (0x20) and LEARN_WORD_CODE equals STORY_DRAW_DNOK (0x30), so one switch on
     * the raw value cannot tell them apart.
     */
    public static final int SYSBOOK_CLOSE_CMD = 0x24;
    public static final int LEARN_FIN_CODE = 0x20;
    public static final int LEARN_WORD_CODE = 0x30;
    // 课本测试的方向---英文到中文
    public static final int TEST_ENG_CHINA = 0;
    // 课本测试的方向---中文到英文
    public static final int TEST_CHINA_ENG = 1;
    // 课本测试的方向---中文到语音
    public static final int TEST_VOICE_CHINA = 2;
    public static final int TEST_WORD_WRITE = 3;
    public static final int TEST_NOK = 0;
    public static final int TEST_OK = 1;
    public static final int WORD_ONLY_KNOWN = 50;
    public static final int WORD_VERY_KNOWN = 100;
    public static final int WORD_NOT_KNOWN = 0;
    /**
     * Integer arithmetic: 100 * 7 = 700, then 700 / 10 = 70, placing this threshold between
     * WORD_ONLY_KNOWN (50) and WORD_VERY_KNOWN (100).
     */
    public static final int WORD_HAVE_KNOWN = WORD_VERY_KNOWN*7/10;
    /**
     * Arrays handed to ActivityCompat.requestPermissions; the storage array asks for two
     * permissions, while verifyStoragePermissions checks only WRITE_EXTERNAL_STORAGE.
     */
    private static String[] PERMISSIONS_PHONE = {Manifest.permission.READ_PHONE_STATE};
    // Storage Permissions
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS
    };
    /**
     * Request codes returned to the Activity's onRequestPermissionsResult, letting it tell the
     * phone-state prompt (21) from the storage prompt (22).
     */
    public static final int REQUEST_PHONE_STATE = 21;
    public static final int REQUEST_EXTERNAL_STORAGE = 22;

    // 实例变量---------------
    private static CacheInfoMgr m_Info = null;
    //保存故事学习的状态
    private int mi_stroylearnState;
    //用户网络网址的字符串
    private String mstr_LocalUserServImgPath; 
    //广告类型索引
    private int mi_AdverseType=0;
    //未读私信的计数
    private int mi_SixinCount=0;
    /**
     * Like the other counters here these exist only in the singleton's memory. Nothing in this
     * class persists them, so they start at 0 again in a new process.
     */
    private int mi_fanscount=0;
    private int mi_scareinfocount=0;

    /**
     * Private, so Instance() is the only way to get an object and all instance fields are shared
     * through that single m_Info.
     */
    private CacheInfoMgr(){
        ;
    }

    //创建类的实例
    public static CacheInfoMgr Instance(){
        // Built on the first call and reused after that; setting the story learning state to 0
        // matches Java's default for an int field.
        if(m_Info==null){
            m_Info=new CacheInfoMgr();
            m_Info.mi_stroylearnState = 0;
        }
        return m_Info;
    }
    
    public int getStoryLearnState(){
        return mi_stroylearnState;
    }
    
    public void setStoryLearnState(int statevalue){
        mi_stroylearnState = statevalue;
    }

    /**
     * 设置广告显示类型
     * @param value - int,广告类型
     */
    public void setAdverseType(int value){
        mi_AdverseType=value;
    }
    public int getAdverseType(){
        return mi_AdverseType;
    }

    /**
     * 设置私信条数
     * @param value - int,私信条数
     */
    public void setSixinCount(int value){
        mi_SixinCount=value;
    }
    public int getSixinCount(){
        return mi_SixinCount;
    }
    /**
     * Second pair of names for the private-message counter: both go through the Sixin accessors,
     * so either pair reads and writes the same mi_SixinCount.
     */
    public int getTalkMsgCount(){
        return getSixinCount();
    }
    public void setTalkMsgCount(int value){
        setSixinCount(value);
    }

    /**
     * 获得或者设置粉丝数目
     * @param value - int,粉丝数
     */
    public void setFansCount(int value){
        mi_fanscount=value;
    }
    public int getFansCount(){
        return mi_fanscount;
    }

    /**
     * 设置科普文章的条数
     * @param value - int,科普文章的条数
     */
    public void setScareInfoCount(int value){
        mi_scareinfocount=value;
    }
    public int getScareInfoCount(){
        return mi_scareinfocount;
    }

    /**
     * 创建每个用户id名称的函数
     * @return
     */
    public static String createUserId() {
        //时间戳
        long ltime = System.currentTimeMillis();
        String stime = ltime + "";
        //随机数
        Random rd = new Random();
        // nextInt(100) yields 0 to 99 inclusive, so the random part is one or two digits long.
        int irand = rd.nextInt(100);
        //当前日期时间字符串
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");
        String strdatetime=sdf.format(new Date());
        // Concatenated with no separators: "ENG", the millisecond timestamp, the random number and
        // the local time as yyyy-MM-dd_HH:mm:ss. The varying width of the random part makes the
        // total length vary too.
        return "ENG" + stime + irand + strdatetime;
    }

    /**
     * 设置本地保存的用户服务器地址
     * @param servpath
     */
    public void setUserServImgPath(Context mcontext,String servpath){
        // A null or blank argument is ignored entirely, leaving both the cached value and the
        // stored preference unchanged.
        if(servpath==null||servpath.trim().length()<=0) {
            return;
        }else{
            // The cached copy is trimmed, but the preference below receives servpath as given;
            // getUserServImgPath trims when it reads the preference back, so both routes yield the
            // same text.
            mstr_LocalUserServImgPath = servpath.trim();
        }
        // Without a Context the value is cached for this process only and is not written to
        // preferences.
        if (mcontext == null) {
            return;
        }
        SharedPreferences pref = mcontext.getSharedPreferences(
                mcontext.getResources().getString(R.string.config_file), Context.MODE_PRIVATE);
        String key = mcontext.getResources().getString(R.string.user_headimg_url);
        SharedPreferences.Editor mEditor = pref.edit();
        mEditor.putString(key, servpath);
        // apply() writes to disk in the background while updating the in-memory preferences at
        // once, so an immediate getUserServImgPath already sees the new value.
        mEditor.apply();
    }

    public String getUserServImgPath(Context mcontext){
        // The cached value wins. Preferences are consulted only when the cache is empty and a
        // Context is given; with no Context an empty cache returns "".
        String headimgpath=mstr_LocalUserServImgPath;
        if(headimgpath==null){
            headimgpath="";
        }

        if (null != mcontext
                && (headimgpath == null || headimgpath.trim().length() <= 0)) {
            //从配置文件中读取
            SharedPreferences pref = mcontext.getSharedPreferences(
                    mcontext.getResources().getString(R.string.config_file),
                    Context.MODE_PRIVATE);
            String key = mcontext.getResources().getString(
                    R.string.user_headimg_url);
            return pref.getString(key, "").trim();
        } else {
            return headimgpath;
        }
    }

    /**
     * 根据用户名获取服务器地址
     * @param mresource - resourceType，保存配置字符串的引用
     * @param username - String,用户名称
     * @return
     */
    public static String getUserImgWholeURL(Resources mresource, String username){
        // Joins the configured image base and the user name with nothing in between, so
        // img_ip_address must already end with the delimiter the server expects. A null or empty
        // name yields "".
        if(username!=null && username.length()>0) {
            String ip_address = mresource.getString(R.string.img_ip_address);
            return (ip_address + username);
        }else{
            return "";
        }
    }

    // /////////////网络词典部分的辅助函数------------------------------------------------------------------
    public static String getIpAddress(Context mcontext) {
        // Base address for the story, picture and example-voice URL builders below; they append
        // segments such as "story/" directly, without adding a slash.
        return mcontext.getResources().getString(R.string.ip_address);
    }

    // 获得百度单词的读法地址,accent---参数0是英语，1是美语
    public static String getBaiduIpAddress(Context m_Context, int accent) {
        // Fallback templates. Accent 0 selects the first, any other value the second; they differ
        // only in the lan parameter, and both carry the placeholder word that getWordVoiceBaiduURL
        // later replaces.
        String urladdr = "https://sp0.baidu.com/-rM1hT4a2gU2pMbgoY3K/gettts?lan=uk&text=zlqword&spd=2&source=alading";
        if(accent==0){
            urladdr = "https://sp0.baidu.com/-rM1hT4a2gU2pMbgoY3K/gettts?lan=uk&text=zlqword&spd=2&source=alading";
        }else{
            urladdr = "https://sp0.baidu.com/-rM1hT4a2gU2pMbgoY3K/gettts?lan=en&text=zlqword&spd=2&source=alading";
        }
        // An address saved under the accent's own preference key overrides the template, and with
        // nothing saved getString returns urladdr itself. An exception, such as from a null
        // Context, also ends with the template.
        try {
            SharedPreferences pref = m_Context.getSharedPreferences(
                    m_Context.getResources().getString(R.string.config_file), Context.MODE_PRIVATE);
            String key = m_Context.getResources().getString(R.string.enaddress_key);
            if(accent==0){
                key = m_Context.getResources().getString(R.string.enaddress_key);
            }else{
                key = m_Context.getResources().getString(R.string.amaddress_key);
            }
            return pref.getString(key, urladdr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        //如果不存在这个地址，就返回默认地址
        return urladdr;
    }

    // 判断是否在网络搜索单词
    public static boolean canSearchWordfromNet(Context mcontext) {
        // Only the stored string "0" turns net search off. A missing key defaults to "1", and any
        // other value or an exception returns true.
        try {
            SharedPreferences pref = mcontext.getSharedPreferences(mcontext.getResources()
                    .getString(R.string.config_file), Context.MODE_PRIVATE);

            String curmodel = pref.getString(mcontext.getResources().getString(
                            R.string.searchnet_key), "1");
            if (curmodel.equals("0")) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    // 获得当前的学习模式
    public static int getCurLearnModel(Context mcontext) {
        try {
            SharedPreferences pref = mcontext.getSharedPreferences(
                    mcontext.getResources().getString(R.string.config_file), Context.MODE_PRIVATE);

            // getInt throws ClassCastException if the key holds a value of another type; the catch
            // then returns LEARN_MODEL_NONE just as for a missing key.
            return pref.getInt(mcontext.getResources().getString(
                    R.string.learnmodel_key), LEARN_MODEL_NONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return LEARN_MODEL_NONE;
    }

    // 设置学习模式
    public static void setCurLearnModel(Context mcontext, int curmodel) {
        try {
            SharedPreferences pref = mcontext.getSharedPreferences(mcontext.getResources()
                            .getString(R.string.config_file),Context.MODE_PRIVATE);
            String key = mcontext.getResources().getString(R.string.learnmodel_key);
            SharedPreferences.Editor mEditor = pref.edit();
            mEditor.putInt(key, curmodel);
            // apply() is asynchronous, unlike the commit() calls in setCurLearnState and the other
            // setters further down.
            mEditor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 获得今日要复习的单词的个数
    public long getTodayReviewWordNum(Context mcontext) {
        long wordnum = 0;
        // The due offsets 0, 1, 2, 4, 7 and 15 days form the repetition schedule: with curday
        // 20000 the matched tags are 20000, 19999, 19998, 19996, 19993 and 19985.
        long curday = getCurDateDay();
        String today = "" + (curday);
        String daysAgo1 = "" + (curday - 1);
        String daysAgo2 = "" + (curday - 2);
        String daysAgo4 = "" + (curday - 4);
        String daysAgo7 = "" + (curday - 7);
        String daysAgo15 = "" + (curday - 15);
        // 查询当日要复习的单词的个数
        StringBuilder sqlstr = new StringBuilder();
        // Counts rows in every book and keeps words listed in DelWordTable, unlike
        // getTodayTrimReviewWordNum; each matching row counts, so the figure is of rows, not
        // distinct words.
        sqlstr.append("select count(*)");
        sqlstr.append(" as c from ");
        sqlstr.append("ReviewTable").append(" where ");
        // With no % or _ wildcards, LIKE here compares the whole tag with the digit string, so it
        // acts as an equality test on the day number.
        sqlstr.append("tagdate").append(" like");
        sqlstr.append(" '").append(today).append("' ");
        sqlstr.append("or tagdate like");
        sqlstr.append(" '").append(daysAgo1).append("' ");
        sqlstr.append("or tagdate like");
        sqlstr.append(" '").append(daysAgo2).append("' ");
        sqlstr.append("or tagdate like");
        sqlstr.append(" '").append(daysAgo4).append("' ");
        sqlstr.append("or tagdate like");
        sqlstr.append(" '").append(daysAgo7).append("' ");
        sqlstr.append("or tagdate like");
        sqlstr.append(" '").append(daysAgo15).append("' ;");
        // A new helper is built on each call, and the database is closed before the method
        // returns, so no connection is held between calls.
        MyOpenHelper helper = new MyOpenHelper(mcontext);
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            if (null != db) {
                Cursor cursor = db.rawQuery(sqlstr.toString(), null);
                if (null != cursor) {
                    if (cursor.moveToFirst()) {
                        // getColumnIndex("c") finds the alias from the select list. If the query
                        // throws, the catch leaves wordnum at 0, so 0 means either nothing due or
                        // nothing readable.
                        wordnum = cursor.getLong(cursor.getColumnIndex("c"));
                    }
                    cursor.close();
                }
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return wordnum;
    }

    // 判断指定的位置是否要复习---------------------------------
    // 即判断序列index位置是否是1，如果是则不需要复习
    public static boolean NeedReview(int index, String testState) {
        // testState是日志表，index代表具体的时间--天
        // 先做一些简单的校验
        if (testState == null || index < 0 || index >= testState.length()) {
            // A null log or an index outside 0 to length-1 counts as needing study, so a missing
            // or short log never hides a word.
            return true;
        }
        String substr = testState.substring(index, index + 1);
        // 说明需要复习
        if (!substr.equals("1")) {
            return true;
        } else {
            // 不需要复习
            return false;
        }
    }

    // 把一个单词加入到取消学习的列表
    public void addCancelLearnWord(Context mcontext, String wordname, String remark) {
        // A null Context or an empty name makes this a silent no-op; a null remark is stored as
        // "".
        if (mcontext == null || wordname == null || wordname.length() <= 0) {
            return;
        }
        if (remark == null) {
            remark = "";
        }
        // 如果不为空则继续
        MyOpenHelper helper = new MyOpenHelper(mcontext);
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            if (null != db) {
                ContentValues cv = new ContentValues();
                cv.put("wordname", wordname);
                cv.put("remark", remark);
                // No lookup precedes the insert, so whether a second call for the same word adds
                // another row depends on the table definition; insert returns -1 on a constraint
                // failure instead of throwing.
                db.insert("DelWordTable", null, cv);
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 把一个单词从取消学习的列表中删除
    public void delCancelLearnWord(Context mcontext, String wordname) {
        if (wordname == null || wordname.length() <= 0) {
            return;
        }
        // 如果不为空则继续
        MyOpenHelper helper = new MyOpenHelper(mcontext);
        // The name is bound to the ? placeholder, and every DelWordTable row with exactly that
        // name is removed by the one statement.
        String sqlstr = "delete from DelWordTable where wordname = ? ;";
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            if (null != db) {
                db.execSQL(sqlstr, new Object[]{wordname});
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 获取取消复习的单词列表
    public void getCancelLearnWords(Context mcontext,
                                    ArrayList<HashMap<String, String>> arrlist) {
        if (arrlist == null) {
            return;
        }
        // The caller's list is emptied first, so after a database failure it comes back empty
        // rather than holding entries from an earlier call.
        arrlist.clear();
        // 如果不为空则继续
        MyOpenHelper helper = new MyOpenHelper(mcontext);
        String sqlstr = "select * from DelWordTable ;";
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            if (null != db) {
                Cursor cursor = db.rawQuery(sqlstr, null);
                if (null != cursor) {
                    for (boolean blogic = cursor.moveToFirst(); blogic; blogic = cursor
                            .moveToNext()) {
                        // 获取查询的结果
                        String wordname = cursor.getString(cursor
                                .getColumnIndex("wordname"));
                        String remark = cursor.getString(cursor
                                .getColumnIndex("remark"));
                        // Rows with a blank name are dropped; remark may still be null in the map,
                        // since getString returns null for a NULL column.
                        if (wordname != null
                                && wordname.trim().length() > 0) {
                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("wordname", wordname);
                            map.put("remark", remark);
                            arrlist.add(map);
                        }
                    }
                    cursor.close();
                }
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 写入或者修改一个测试日志
    public void tryAddReviewTestLog(Context mcontext, String tagdate,
                                    String bookid, String wordname, String teststate) {
        // bookid, wordname and tagdate together identify a log row; any of them null or empty
        // makes the call a no-op.
        if (mcontext == null || tagdate == null || bookid == null
                || wordname == null || tagdate.length() <= 0
                || bookid.length() <= 0 || wordname.length() <= 0) {
            return;
        }
        if (teststate == null || teststate.length() <= 0) {
            // A missing state defaults to four zeros, the same four-character layout
            // composeTestState builds.
            teststate = "0000";
        }
        // 如果不为空则继续
        MyOpenHelper helper = new MyOpenHelper(mcontext);
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            if (null != db) {
                // Look up first, then insert or update: when a row for the same book, word and
                // date exists only its teststate is replaced, so calling twice for one triple
                // updates the row instead of adding a second.
                boolean haveinfo = false;
                Cursor cursor = db.query("ReviewLogTable",
                        null, "bookid = ? and wordname = ? and tagdate = ?",
                        new String[]{bookid, wordname, tagdate}, null,
                        null, null);
                if (null != cursor) {
                    if (cursor.moveToFirst()) {
                        haveinfo = true;
                    }
                    cursor.close();
                }
                if (!haveinfo) {
                    ContentValues cv = new ContentValues();
                    cv.put("bookid", bookid);
                    cv.put("wordname", wordname);
                    cv.put("tagdate", tagdate);
                    cv.put("teststate", teststate);
                    cv.put("remark", "");
                    db.insert("ReviewLogTable", null, cv);
                } else {
                    db.execSQL("update ReviewLogTable set teststate = ? where bookid = ?"
                            + " and wordname = ? and tagdate = ? ;",
                            new Object[]{teststate, bookid, wordname, tagdate});
                }
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 读取复习测试日志
    public void loadReviewTestLog(Context mcontext, String tagdate,
                                  String bookid, ArrayList<HashMap<String, String>> arrlist) {
        if (mcontext == null || arrlist == null || tagdate == null
                || bookid == null || tagdate.length() <= 0
                || bookid.length() <= 0) {
            return;
        }
        // Cleared only after the argument checks pass; with an invalid argument the list keeps
        // whatever it held.
        arrlist.clear();
        // 查询指定日期和书籍的测试日志
        StringBuilder sqlstr = new StringBuilder();
        sqlstr.append("select * from ");
        sqlstr.append("ReviewLogTable").append(" where ");
        sqlstr.append("tagdate").append(" = ? ");
        sqlstr.append("and bookid").append(" = ? ;");
        MyOpenHelper helper = new MyOpenHelper(mcontext);
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            if (null != db) {
                Cursor cursor = db.rawQuery(sqlstr.toString(), new String[]{tagdate, bookid});
                if (null != cursor) {
                    for (boolean blogic = cursor.moveToFirst(); blogic; blogic = cursor
                            .moveToNext()) {
                        // 获取查询的结果
                        String wordname = cursor.getString(cursor
                                .getColumnIndex("wordname"));
                        String teststate = cursor.getString(cursor
                                .getColumnIndex("teststate"));
                        if (wordname != null
                                && wordname.trim().length() > 0) {
                            // A word already in the list is skipped, so only the first row
                            // returned per word is kept; rows for "cat" with 0100 and then 1100
                            // leave just the 0100 entry.
                            boolean canadd = true;
                            for (int i = 0; i < arrlist.size(); i++) {
                                HashMap<String, String> map = arrlist
                                        .get(i);
                                if (map != null) {
                                    String cpname = map
                                            .get("wordname");
                                    if (cpname != null
                                            && cpname.equals(wordname)) {
                                        canadd = false;
                                        break;
                                    }
                                }
                            }
                            if (canadd) {
                                HashMap<String, String> map = new HashMap<String, String>();
                                map.put("wordname",
                                        wordname);
                                map.put("bookid", bookid);
                                map.put("teststate",
                                        teststate);
                                // The date goes into the map under "markday" (KEY_WORD_MARKDAY),
                                // not under "tagdate".
                                map.put("markday", tagdate);
                                arrlist.add(map);
                            }
                        }
                    }
                    cursor.close();
                }
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 获取今日复习的单词的详细信息
    public void getTodayMixReviewWords(Context mcontext, String bookid,
                                       ArrayList<HashMap<String, String>> arrlist) {
        // arrlist is not cleared: entries already present stay and also block new rows with the
        // same name, so a caller wanting a fresh list must clear it first.
        if (arrlist == null || bookid == null || mcontext == null
                || bookid.length() <= 0) {
            return;
        }
        long curday = getCurDateDay();
        String today = "" + (curday);
        String daysAgo1 = "" + (curday - 1);
        String daysAgo2 = "" + (curday - 2);
        String daysAgo4 = "" + (curday - 4);
        String daysAgo7 = "" + (curday - 7);
        String daysAgo15 = "" + (curday - 15);
        StringBuilder sqlstr = new StringBuilder();
        sqlstr.append("select * from ");
        // 查询单词的详细信息--从书籍中查询
        sqlstr.append("WordTable").append(" where ");
        // The subquery collects due names from ReviewTable across all books, while the bookid
        // filter applies to WordTable only; a word due in another book is returned when this book
        // also contains it.
        sqlstr.append("wordname").append(" in ( select ");
        sqlstr.append("wordname").append(" from ")
                .append("ReviewTable");
        sqlstr.append(" where ");
        sqlstr.append("tagdate").append(" like ");
        sqlstr.append(" '").append(today).append("' ");
        sqlstr.append("or tagdate like ");
        sqlstr.append(" '").append(daysAgo1).append("' ");
        sqlstr.append("or tagdate like ");
        sqlstr.append(" '").append(daysAgo2).append("' ");
        sqlstr.append("or tagdate like ");
        sqlstr.append(" '").append(daysAgo4).append("' ");
        sqlstr.append("or tagdate like ");
        sqlstr.append(" '").append(daysAgo7).append("' ");
        sqlstr.append("or tagdate like ");
        sqlstr.append(" '").append(daysAgo15).append("' ");
        // The OR chain closes inside the subquery's parentheses, so "and bookid = ?" restricts
        // only the outer WordTable rows.
        sqlstr.append(") and ").append("bookid")
                .append(" = ? ;");

        MyOpenHelper helper = new MyOpenHelper(mcontext);
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            if (null != db) {
                Cursor cursor = db.rawQuery(sqlstr.toString(), new String[]{bookid});
                if (null != cursor) {
                    for (boolean blogic = cursor.moveToFirst(); blogic; blogic = cursor
                            .moveToNext()) {
                        // 获取查询的结果
                        String wordname = cursor.getString(cursor
                                .getColumnIndex("wordname"));
                        String worddesc = cursor.getString(cursor
                                .getColumnIndex("worddesc"));
                        // havepic is read only in this variant; getTodayTrimReviewWords and
                        // getTodayReviewWords build maps without it.
                        String havepic = cursor.getString(cursor
                                .getColumnIndex("havepic"));
                        if (wordname != null
                                && wordname.trim().length() > 0) {
                            boolean canadd = true;
                            for (int i = 0; i < arrlist.size(); i++) {
                                HashMap<String, String> map = arrlist
                                        .get(i);
                                if (map != null) {
                                    String cpname = map
                                            .get("wordname");
                                    if (cpname != null
                                            && cpname.equals(wordname)) {
                                        canadd = false;
                                        break;
                                    }
                                }
                            }
                            if (canadd) {
                                HashMap<String, String> map = new HashMap<String, String>();
                                map.put("wordname",
                                        wordname);
                                map.put("worddesc",
                                        worddesc);
                                map.put("bookid", bookid);
                                map.put("havepic",
                                        havepic);
                                map.put("diyornot",
                                        CacheInfoMgr.WORD_SYSDIY_YES);
                                arrlist.add(map);
                            }
                        }
                    }
                    cursor.close();
                }
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 获取今日复习的单词的粗略信息
    public void getTodayTrimReviewWords(Context mcontext, String bookid,
                                        ArrayList<HashMap<String, String>> arrlist) {
        // Like getTodayMixReviewWords this appends to arrlist without clearing it, and existing
        // names block duplicates.
        if (arrlist == null || bookid == null || mcontext == null
                || bookid.length() <= 0) {
            return;
        }
        long curday = getCurDateDay();
        String today = "" + (curday);
        String daysAgo1 = "" + (curday - 1);
        String daysAgo2 = "" + (curday - 2);
        String daysAgo4 = "" + (curday - 4);
        String daysAgo7 = "" + (curday - 7);
        String daysAgo15 = "" + (curday - 15);
        StringBuilder sqlstr = new StringBuilder();
        sqlstr.append("select * from ");
        // 查询单词的详细信息--从复习表中查询
        sqlstr.append("ReviewTable");
        sqlstr.append(" where ");
        // 排除取消复习的单词
        sqlstr.append("wordname").append(" not in ( select ");
        sqlstr.append("wordname").append(" from ")
                .append("DelWordTable");
        sqlstr.append(" )").append(" and ");

        sqlstr.append("( ").append("tagdate")
                .append(" like ");
        sqlstr.append(" '").append(today).append("' ");
        sqlstr.append("or tagdate like ");
        sqlstr.append(" '").append(daysAgo1).append("' ");
        sqlstr.append("or tagdate like ");
        sqlstr.append(" '").append(daysAgo2).append("' ");
        sqlstr.append("or tagdate like ");
        sqlstr.append(" '").append(daysAgo4).append("' ");
        sqlstr.append("or tagdate like ");
        sqlstr.append(" '").append(daysAgo7).append("' ");
        sqlstr.append("or tagdate like ");
        sqlstr.append(" '").append(daysAgo15).append("' ");
        sqlstr.append(") and ").append("bookid")
                .append(" = ? ;");

        MyOpenHelper helper = new MyOpenHelper(mcontext);
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            if (null != db) {
                Cursor cursor = db.rawQuery(sqlstr.toString(), new String[]{bookid});
                if (null != cursor) {
                    for (boolean blogic = cursor.moveToFirst(); blogic; blogic = cursor
                            .moveToNext()) {
                        // 获取查询的结果
                        String wordname = cursor.getString(cursor
                                .getColumnIndex("wordname"));
                        // worddesc comes from ReviewTable's own column here, not from WordTable as
                        // in getTodayMixReviewWords.
                        String worddesc = cursor.getString(cursor
                                .getColumnIndex("worddesc"));
                        if (wordname != null
                                && wordname.trim().length() > 0) {
                            boolean canadd = true;
                            for (int i = 0; i < arrlist.size(); i++) {
                                HashMap<String, String> map = arrlist
                                        .get(i);
                                if (map != null) {
                                    String cpname = map
                                            .get("wordname");
                                    if (cpname != null
                                            && cpname.equals(wordname)) {
                                        canadd = false;
                                        break;
                                    }
                                }
                            }
                            if (canadd) {
                                HashMap<String, String> map = new HashMap<String, String>();
                                map.put("wordname",
                                        wordname);
                                map.put("worddesc",
                                        worddesc);
                                map.put("bookid", bookid);
                                map.put("diyornot",
                                        CacheInfoMgr.WORD_SYSDIY_YES);
                                arrlist.add(map);
                            }
                        }
                    }
                    cursor.close();
                }
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 获得今日要复习的单词的个数
    public long getTodayTrimReviewWordNum(Context mcontext, String bookid) {
        // Uses the same DelWordTable exclusion, six day offsets and book filter as
        // getTodayTrimReviewWords but counts rows, so it can exceed the length of that list, which
        // drops repeated names.
        if (bookid == null || mcontext == null || bookid.length() <= 0) {
            return 0;
        }
        long wordnum = 0;
        long curday = getCurDateDay();
        String today = "" + (curday);
        String daysAgo1 = "" + (curday - 1);
        String daysAgo2 = "" + (curday - 2);
        String daysAgo4 = "" + (curday - 4);
        String daysAgo7 = "" + (curday - 7);
        String daysAgo15 = "" + (curday - 15);
        StringBuilder sqlstr = new StringBuilder();
        sqlstr.append("select count(*)");
        sqlstr.append(" as c from ");
        sqlstr.append("ReviewTable");
        sqlstr.append(" where ");
        // 排除取消复习的单词
        sqlstr.append("wordname").append(" not in ( select ");
        sqlstr.append("wordname").append(" from ")
                .append("DelWordTable");
        sqlstr.append(" )").append(" and ");

        sqlstr.append("( ").append("tagdate")
                .append(" like");
        sqlstr.append(" '").append(today).append("' ");
        sqlstr.append("or tagdate like");
        sqlstr.append(" '").append(daysAgo1).append("' ");
        sqlstr.append("or tagdate like");
        sqlstr.append(" '").append(daysAgo2).append("' ");
        sqlstr.append("or tagdate like");
        sqlstr.append(" '").append(daysAgo4).append("' ");
        sqlstr.append("or tagdate like");
        sqlstr.append(" '").append(daysAgo7).append("' ");
        sqlstr.append("or tagdate like");
        sqlstr.append(" '").append(daysAgo15).append("' ");
        sqlstr.append(") and ").append("bookid")
                .append(" = ? ;");

        MyOpenHelper helper = new MyOpenHelper(mcontext);
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            if (null != db) {
                Cursor cursor = db.rawQuery(sqlstr.toString(), new String[]{bookid});
                if (null != cursor) {
                    if (cursor.moveToFirst()) {
                        wordnum = cursor.getLong(cursor.getColumnIndex("c"));
                    }
                    cursor.close();
                }
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return wordnum;
    }

    // 获得累计学过的单词的个数
    public long getLearnedWordNum(Context mcontext) {
        long wordnum = 0;
        // 获得学过的单词的个数
        StringBuilder sqlstr = new StringBuilder();
        // DISTINCT counts a word once even when several books hold it, and any wordstate above 0
        // counts as learned; addWordtoDIYBook inserts new words with wordstate 0, so they are not
        // counted yet.
        sqlstr.append("select count(DISTINCT ").append("wordname");
        sqlstr.append(") as c from ").append("WordTable")
                .append(" where ");
        sqlstr.append("wordstate").append(" > 0 ;");
        MyOpenHelper helper = new MyOpenHelper(mcontext);
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            if (null != db) {
                Cursor cursor = db.rawQuery(sqlstr.toString(), null);
                if (null != cursor) {
                    if (cursor.moveToFirst()) {
                        wordnum = cursor.getLong(cursor.getColumnIndex("c"));
                    }
                    cursor.close();
                }
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return wordnum;
    }

    // 获得今日要复习的单词信息-----------------------------
    public void getTodayReviewWords(Context mcontext, String bookid,
                                    ArrayList<HashMap<String, String>> arrlist) {
        if (arrlist == null || bookid == null || mcontext == null
                || bookid.length() <= 0) {
            return;
        }
        long curday = getCurDateDay();
        String today = "" + (curday);
        String daysAgo1 = "" + (curday - 1);
        String daysAgo2 = "" + (curday - 2);
        String daysAgo4 = "" + (curday - 4);
        String daysAgo7 = "" + (curday - 7);
        String daysAgo15 = "" + (curday - 15);
        // 查询当日要复习的单词
        StringBuilder sqlstr = new StringBuilder();
        // Same dates and book filter as getTodayTrimReviewWords but without the DelWordTable
        // exclusion, so cancelled words are included; arrlist is appended to, not cleared.
        sqlstr.append("select * from ");
        sqlstr.append("ReviewTable").append(" where ");

        sqlstr.append("( ").append("tagdate")
                .append(" like");
        sqlstr.append(" '").append(today).append("' ");
        sqlstr.append("or tagdate like");
        sqlstr.append(" '").append(daysAgo1).append("' ");
        sqlstr.append("or tagdate like");
        sqlstr.append(" '").append(daysAgo2).append("' ");
        sqlstr.append("or tagdate like");
        sqlstr.append(" '").append(daysAgo4).append("' ");
        sqlstr.append("or tagdate like");
        sqlstr.append(" '").append(daysAgo7).append("' ");
        sqlstr.append("or tagdate like");
        sqlstr.append(" '").append(daysAgo15).append("' ");
        sqlstr.append(") and ").append("bookid")
                .append(" = ? ;");

        MyOpenHelper helper = new MyOpenHelper(mcontext);
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            if (null != db) {
                Cursor cursor = db.rawQuery(sqlstr.toString(), new String[]{bookid});
                if (null != cursor) {
                    for (boolean blogic = cursor.moveToFirst(); blogic; blogic = cursor
                            .moveToNext()) {
                        // 获取查询的结果
                        String wordname = cursor.getString(cursor
                                .getColumnIndex("wordname"));
                        String worddesc = cursor.getString(cursor
                                .getColumnIndex("worddesc"));
                        if (wordname != null
                                && wordname.trim().length() > 0) {
                            boolean canadd = true;
                            for (int i = 0; i < arrlist.size(); i++) {
                                HashMap<String, String> map = arrlist
                                        .get(i);
                                if (map != null) {
                                    String cpname = map
                                            .get("wordname");
                                    if (cpname != null
                                            && cpname.equals(wordname)) {
                                        canadd = false;
                                        break;
                                    }
                                }
                            }
                            if (canadd) {
                                HashMap<String, String> map = new HashMap<String, String>();
                                map.put("wordname",
                                        wordname);
                                map.put("worddesc",
                                        worddesc);
                                map.put("bookid", bookid);
                                map.put("diyornot",
                                        CacheInfoMgr.WORD_SYSDIY_YES);
                                arrlist.add(map);
                            }
                        }
                    }
                    cursor.close();
                }
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 今天是否已经有学习记录-------------------------------------------------
    public boolean isTodayLearnFinish(Context mcontext) {
        String today = "" + getCurDateDay();
        boolean finished = false;
        if (today.trim().length() > 0) {
            MyOpenHelper helper = new MyOpenHelper(mcontext);
            try {
                SQLiteDatabase db = helper.getReadableDatabase();
                if (null != db) {
                    long wordCount = 0;
                    // True when at least one ReviewTable row in any book carries today's day
                    // number. getCurDateDay counts UTC days, so this flips at UTC midnight rather
                    // than local midnight.
                    String sqlstr = "select count(*) as c from ReviewTable"
                            + " where tagdate like '" + today + "' ;";
                    Cursor cursor = db.rawQuery(sqlstr, null);
                    if (null != cursor) {
                        if (cursor.moveToFirst()) {
                            wordCount = cursor.getLong(cursor
                                    .getColumnIndex("c"));
                            if (wordCount > 0) {
                                finished = true;
                            }
                        }
                        cursor.close();
                    }
                    db.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return finished;
    }

    // 储存单词的DIY书籍到数据库
    public void tryAddSysDIYBooktoDB(Context mcontext, String bookname,
                                     String bookid) {
        if (mcontext == null || bookid == null || bookid.length() <= 0
                || bookname == null || bookname.length() <= 0) {
            return;
        }
        MyOpenHelper helper = new MyOpenHelper(mcontext);
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            if (null != db) {
                // When the bookid exists nothing is written, not even a changed name. A new row
                // starts with an empty cover and zero counts, and updateWordNumofBook later
                // refreshes wordnum.
                boolean haveinfo = false;
                Cursor cursor = db.query("BookSheet", null,
                        "bookid = ? ", new String[] { bookid }, null,
                        null, null);
                if (null != cursor) {
                    if (cursor.moveToFirst()) {
                        haveinfo = true;
                    }
                    cursor.close();
                }
                if (!haveinfo) {
                    ContentValues cv = new ContentValues();
                    cv.put("bookname", bookname);
                    cv.put("bookid", bookid);
                    cv.put("booksrc",
                            BOOK_SRC_PERSION);
                    cv.put("bookface", "");
                    cv.put("wordnum", 0);
                    cv.put("learnrate", 0);
                    db.insert("BookSheet", null, cv);
                }
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 从书籍中获取现有的单词
    public void loadWordfromBook(Context mcontext, String bookid,
                                 Set<String> arrname) {
        // Adds to the caller's set without clearing it, so words from several books can be
        // gathered into one set; the set drops duplicates, and a NULL name column adds null.
        if (mcontext == null || bookid == null || bookid.length() <= 0 || arrname == null) {
            return;
        }
        // 如果不为空则继续
        MyOpenHelper helper = new MyOpenHelper(mcontext);
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            if (null != db) {
                Cursor cursor = db.query("WordTable",
                        null, "bookid = ? ", new String[] { bookid }, null,
                        null, null);
                if (null != cursor) {
                    for (boolean blogic = cursor.moveToFirst(); blogic; blogic = cursor
                            .moveToNext()) {
                        // 获取查询的结果
                        String wordname = cursor.getString(cursor.getColumnIndex("wordname"));
                        arrname.add(wordname);
                    }
                    cursor.close();
                }
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 从书籍中获得单词的个数
    public long getWordNumofBook(Context mcontext, String bookid) {
        if (mcontext == null || bookid == null || bookid.length() <= 0) {
            return 0;
        }
        long wordCount = 0;
        // 如果不为空则继续
        MyOpenHelper helper = new MyOpenHelper(mcontext);
        // Counts rows, so duplicates of a word within a book each count; updateWordNumofBook runs
        // this same query before storing the figure in BookSheet.
        String sqlstr = "select count(*) as c from WordTable where bookid = ? ;";
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            if (null != db) {
                Cursor cursor = db.rawQuery(sqlstr, new String[]{bookid});
                if (null != cursor) {
                    if (cursor.moveToFirst()) {
                        wordCount = cursor.getLong(cursor.getColumnIndex("c"));
                    }
                    cursor.close();
                }
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return wordCount;
    }

    // 判断单词是否在书籍中
    public boolean isWordinBook(Context mcontext, String bookid, String wordname) {
        if (mcontext == null || bookid == null || bookid.length() <= 0
                || wordname == null || wordname.length() <= 0) {
            return false;
        }
        long wordnum = 0;
        // 如果不为空则继续
        MyOpenHelper helper = new MyOpenHelper(mcontext);
        // Any count above 0 is true; a failed query leaves 0 and therefore reads as not present.
        String sqlstr = "select count(*) as c from WordTable where bookid = ?"
                + " and wordname = ? ;";
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            if (null != db) {
                Cursor cursor = db.rawQuery(sqlstr, new String[]{bookid, wordname});
                if (null != cursor) {
                    if (cursor.moveToFirst()) {
                        wordnum = cursor.getLong(cursor.getColumnIndex("c"));
                    }
                    cursor.close();
                }
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (wordnum > 0) {
            return true;
        } else {
            return false;
        }
    }

    // 把单词添加到指定的书籍中
    public void addWordtoDIYBook(Context mcontext, String bookid,
                                 HashMap<String, String> wordmap) {
        if (mcontext == null || bookid == null || bookid.length() <= 0
                || wordmap == null) {
            return;
        }
        // The word name comes from the map's "wordname" entry; without it nothing is inserted.
        String wordname = wordmap.get("wordname");
        if (wordname == null || wordname.length() <= 0) {
            return;
        }
        // 如果不为空则继续
        MyOpenHelper helper = new MyOpenHelper(mcontext);
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            if (null != db) {
                long wordCount = 0;
                String sqlstr = "select count(*) as c from WordTable where bookid = ?"
                        + " and wordname = ? ;";
                Cursor cursor = db.rawQuery(sqlstr, new String[]{bookid, wordname});
                if (null != cursor) {
                    if (cursor.moveToFirst()) {
                        wordCount = cursor.getLong(cursor.getColumnIndex("c"));// 在返回结果集中是列号
                    }
                    cursor.close();
                }
                // Inserted only when the book lacks the word, so repeated calls keep one row; an
                // existing row stays unchanged even if the map holds newer details.
                if (wordCount <= 0) {
                    ContentValues v1 = new ContentValues();
                    String worddesc = null, engvoice = null, amvoice = null, havepic = null, remark = null;
                    int voicesrc = CacheInfoMgr.WORD_VOICE_ENG;
                    worddesc = wordmap.get("worddesc");
                    engvoice = wordmap.get("engvoice");
                    amvoice = wordmap.get("amvoice");
                    havepic = wordmap.get("havepic");
                    remark = wordmap.get("remark");
                    // voicesrc arrives as text and only a digits-only string is parsed: "1" gives
                    // 1, while "-1", "" or a missing key keep the default 0.
                    Object objval = wordmap.get("voicesrc");
                    if (objval != null) {
                        String strvoice = (String) objval;
                        if (strvoice != null && isNumeric(strvoice)) {
                            voicesrc = parse2Int(strvoice);
                        }
                    }
                    // Keys missing from the map put null values, stored as SQL NULL. wordstate and
                    // teststate start at the number 0, so the word is not yet counted by
                    // getLearnedWordNum.
                    v1.put("wordname", wordname);
                    v1.put("worddesc", worddesc);
                    v1.put("bookid", bookid);
                    v1.put("engvoice", engvoice);
                    v1.put("amvoice", amvoice);
                    v1.put("havepic", havepic);
                    v1.put("wordstate", 0);
                    v1.put("teststate", 0);
                    v1.put("remark", remark);
                    v1.put("voicesrc", voicesrc);
                    db.insert("WordTable", null, v1);
                }
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 从书本中删除一个单词
    public void delWordfromDIYBook(Context mcontext, String bookid,
                                   String wordname) {
        if (mcontext == null || bookid == null || bookid.length() <= 0
                || wordname == null || wordname.length() <= 0) {
            return;
        }
        // 如果不为空则继续
        MyOpenHelper helper = new MyOpenHelper(mcontext);
        // Deletes every row of this word in this book but leaves BookSheet.wordnum as it was;
        // updateWordNumofBook has to run afterwards for the stored count to match.
        String sqlstr = "delete from WordTable where bookid = ?"
                + " and wordname = ? ;";
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            if (null != db) {
                db.execSQL(sqlstr, new Object[]{bookid, wordname});
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 更新一本书籍单词的个数
    public void updateWordNumofBook(Context mcontext, String bookid) {
        if (mcontext == null || bookid == null || bookid.length() <= 0) {
            return;
        }
        // 首先获得新的数目
        MyOpenHelper helper = new MyOpenHelper(mcontext);
        String qrysqlstr = "select count(*) as c from WordTable where bookid = ? ;";
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            if (null != db) {
                long wordCount = 0;
                Cursor cursor = db.rawQuery(qrysqlstr, new String[]{bookid});
                if (null != cursor) {
                    if (cursor.moveToFirst()) {
                        wordCount = cursor.getLong(cursor.getColumnIndex("c"));
                    }
                    cursor.close();
                }
                // The counted value is written into the statement as a number literal while bookid
                // stays a bound parameter; if the count query throws, the catch skips the update
                // entirely.
                String insqlstr = "update BookSheet set wordnum = "
                        + wordCount + " where bookid = ? ;";
                db.execSQL(insqlstr, new Object[]{bookid});
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 合成一个单词的测试状态字符串
     *
     * @param curstate
     *            - String,原来的单词状态字符串
     * @param curvalue
     *            - String,新的字符值
     * @param index
     *            - int, 更改的位置
     * @return
     */
    public static String composeTestState(String curstate, String curvalue,
                                          int index) {
        //合成一个4位的状态字符串
        if (null == curstate || curstate.length() < "0000".length()) {
            // A null state or one shorter than four characters is replaced by "0000" before
            // editing, so "01" loses its content; longer strings keep their full length.
            curstate = "0000";
        }
        if (curvalue == null || curvalue.length() <= 0) {
            curvalue = "0";
        }
        char[] cachearr = curstate.toCharArray();
        // With "0000", value "1" and index 2 the result is "0010", and only the first character of
        // curvalue is used. When index lies outside the string, the method returns curvalue
        // itself, the one-character value or "0", not a state string.
        if (index >= 0 && index < cachearr.length) {
            cachearr[index] = curvalue.charAt(0);
            curvalue = String.copyValueOf(cachearr);
        } 
        return curvalue;
    }

    /**
     * 获得例句读法的URL
     */
    public static String getExampleVoiceURL(Context mcontext,String wordname) {
        String wholeaddress="";
        if(mcontext!=null && wordname!=null && wordname.trim().length() >0) {
            String ip_address = mcontext.getResources().getString(R.string.ip_address);
            String headaddr = "examplevoice/";
            // The trimmed name is used without escaping, so spaces stay as they are;
            // getWordPictureURL, by contrast, turns spaces into %20.
            wholeaddress = ip_address + headaddr + wordname.trim() + ".mp3";
        }
        return wholeaddress;
    }
    /**
     * 读取单词录音的压缩包
     * @param mcontext - Context,上下文
     * @param wordname - String,单词名称
     * @return String,单词录音的URL
     */
    public static String getVoiceZipURL(Context mcontext, String wordname) {
        String urltxt = "";
        if (mcontext != null && wordname != null && wordname.trim().length() > 0) {
            String headaddr = mcontext.getResources().getString(R.string.wordvoice_address);
            // The base comes from R.string.wordvoice_address, not ip_address: a word " cat "
            // becomes that base followed by "cat.zip".
            urltxt = headaddr + wordname.trim() + ".zip";
        }
        return urltxt;
    }

    /**
     * 读取故事录音的压缩包
     * @param mcontext - Context,上下文
     * @param storyid - String,故事的id
     * @return String,故事录音的URL
     */
    public static String getStoryVoiceZipURL(Context mcontext, String storyid) {
        String urltxt = "";
        if (mcontext != null && storyid != null && storyid.trim().length() > 0) {
            String headaddr = getIpAddress(mcontext);
            // The first character of the id, taken before trimming, becomes a directory: id "S12"
            // gives base + "story/S/voice/S12.zip".
            urltxt = headaddr+ "story/" + storyid.substring(0, 1) + "/voice/" + storyid.trim()
                    + ".zip";
        }
        return urltxt;
    }

    /**
     * 读取故事图片的压缩包
     * @param mcontext - Context,上下文
     * @param storyid - String,故事的id
     * @return String,故事图片的URL
     */
    public static String getStoryDrawZipURL(Context mcontext, String storyid) {
        String urltxt = "";
        if (mcontext != null && storyid != null && storyid.trim().length() > 0) {
            String headaddr = getIpAddress(mcontext);
            // Same layout with "all" in place of "voice": id "S12" gives base +
            // "story/S/all/S12.zip".
            urltxt = headaddr + "story/" +storyid.substring(0, 1)+ "/all/" + storyid.trim()
                    + ".zip";
        }
        return urltxt;
    }
    public static String getStoryDrawZipPath(Context mcontext,String storyid,String basepath){
        String filetxt="";
        if(mcontext!=null && storyid!=null && storyid.trim().length()>0
                && basepath!=null && basepath.trim().length()>0){
            // Local copies leave out the first-character directory the URLs use: id "S12" and base
            // "/x" give "/x/story/all/S12.zip". mcontext is checked but not otherwise used.
            filetxt=basepath+"/story/all/" + storyid.trim() + ".zip";
        }
        return filetxt;
    }
    public static String getStoryDrawPath(Context mcontext, String storyid,String basepath,int page){
        String filetxt="";
        if(mcontext!=null && storyid!=null && storyid.trim().length()>0
                && basepath!=null && basepath.trim().length()>0){
            // Page images sit in a folder named after the id: page 3 gives
            // "/x/story/all/S12/3.jpg". page is not range-checked, so -1 produces "-1.jpg".
            filetxt=basepath+"/story/all/" + storyid.trim() + "/"+page+".jpg";
        }
        return filetxt;
    }
    /**
     * 读取故事句子录音的URL
     * @param mcontext - Context,上下文
     * @param serialnum - String,故事的序列号
     * @return String,故事录音的URL
     */
    public static String getStoryVoiceURL(Context mcontext, String serialnum) {
        String urltxt = "";
        if (mcontext != null && serialnum != null && serialnum.trim().length() > 0) {
            String headaddr = getIpAddress(mcontext);
            // Here the directory character is taken after trimming: serial "S120" gives base +
            // "story/S/voice/S120.mp3".
            urltxt = headaddr + "story/" + serialnum.trim().substring(0, 1) + "/voice/" + serialnum.trim() + ".mp3";
        }
        return urltxt;
    }
    public static String getStoryVoiceZipPath(Context mcontext,String storyid,String basepath){
        String filetxt="";
        if(mcontext!=null && storyid!=null && storyid.trim().length()>0
                && basepath!=null && basepath.trim().length()>0){
            // Voice zips go directly under basepath/story, while drawing zips go under story/all,
            // so the two zip files for one id have different paths.
            filetxt=basepath+"/story/" + storyid.trim() + ".zip";
        }
        return filetxt;
    }
    public static String getStoryVoicePath(Context mcontext, String serialnum,String basepath) {
        String urltxt = "";
        if (mcontext != null && serialnum != null && serialnum.trim().length() > 0
                && basepath!=null && basepath.trim().length()>0) {
            // One clip per serial number, flat in basepath/story: serial "S120" with base "/x"
            // gives "/x/story/S120.mp3".
            urltxt = basepath+"/story/" + serialnum.trim() + ".mp3";
        }
        return urltxt;
    }
    public static String getStoryVoicePath(Context mcontext, String serialnum,String basepath,int page) {
        String urltxt = "";
        if (mcontext != null && serialnum != null && serialnum.trim().length() > 0
                && basepath!=null && basepath.trim().length()>0) {
            // Paged variant with a folder per serial number: serial "S12" and page 2 give
            // "/x/story/S12/2.mp3".
            urltxt = basepath+"/story/" + serialnum.trim() + "/"+page+".mp3";
        }
        return urltxt;
    }

    /**
     * 读取故事本地的路径
     * @param mcontext - Context,上下文
     * @param filename - String,文件名称
     * @return
     */
    public static String getStoryWordPathFile(Context mcontext, String filename) {
        String filetxt = "";
        if(mcontext!=null && filename!=null && filename.trim().length()>0) {
            // The story folder sits beside the app's database files: getSystemDBPath returns the
            // parent of getDatabasePath(filename), so "a.txt" maps to <databases dir>/story/a.txt.
            String fileaddr = CacheInfoMgr.Instance().getSystemDBPath(mcontext, filename);
            filetxt = fileaddr+"/story/"+filename.trim();
        }
        return filetxt;
    }

    public static String getWordPictureURL(Context mcontext,String wordname) {
        String wholeaddress="";
        if(mcontext!=null && wordname!=null && wordname.trim().length() >0) {
            String headaddr = getIpAddress(mcontext);
            // Only spaces are encoded, as %20, and the name is not trimmed even though the guard
            // trims it, so " ice cream" becomes "%20ice%20cream".
            wholeaddress = headaddr + "wordpic/" +wordname.replace(" ","%20")+".jpg";
        }
        return wholeaddress;
    }

    public static String getWordVoiceBaiduURL(Context mcontext,String wordname,
                                          int voicetype) {
        String wholeaddress="";
        if(mcontext!=null && wordname!=null && wordname.trim().length() >0) {
            String origadd = getBaiduIpAddress(mcontext, voicetype);
            // The typographic apostrophe becomes a plain one before every plain apostrophe turns
            // into %27, so both end as %27: "don’t stop" becomes "don%27t%20stop". Full-width
            // comma and semicolon become ASCII.
            String midword = wordname.replace(" ", "%20")
                    .replace("\u2019","\'").replace("，",",").replace("；", ";")
                    .replace("'","%27");
            // Every occurrence of the placeholder is replaced, so a template saved in preferences
            // must contain that placeholder where the word belongs, or the word is dropped.
            wholeaddress = origadd.replace("zlqword", midword);
        }
        return wholeaddress;
    }

    /**
     * voicetype becomes the accent of getBaiduIpAddress, so any value other than 0 selects the
     * second template.
     */
    public static String getWordVoiceURL(Context mcontext, String wordname,
                                         int voicetype) {
        //0表示英式读法，1表示美式读法
        return getWordVoiceBaiduURL(mcontext,wordname,voicetype);
    }

    public static String getWordExampleVoicePath(Context mcontext, String wordname,
                                         String basePath) {
        String headaddr = "";
        if (mcontext != null
                && wordname != null && wordname.trim().length() > 0
                && (basePath!=null && basePath.trim().length()>0)){
            // store base path
            StringBuilder sbur = new StringBuilder(basePath);
            // Example clips share one flat folder, base/examplevoice/<word>.mp3, unlike word
            // voices, which getWordVoicePath splits by first letter.
            sbur.append("/examplevoice").append("/").append(wordname.trim()).append(".mp3");
            headaddr = sbur.toString();
        }

        return headaddr;
    }
    public static String getWordVoicePath(Context mcontext, String wordname,
                                         int voicetype,String basePath) {
        String headaddr = "";
        if (mcontext != null
                && wordname != null && wordname.trim().length() > 0
                && (basePath!=null && basePath.trim().length()>0)){
            // The directory is the lowercased first character of the trimmed word, and voice types
            // other than WORD_VOICE_ENG append "1": "Apple" under "/v" gives "/v/a/Apple.mp3" for
            // 0 and "/v/a1/Apple.mp3" for 1. The file name keeps the word's case.
            String firstidx = wordname.trim().substring(0, 1).toLowerCase();
            // store base path
            StringBuilder sbur = new StringBuilder();
            if (voicetype == CacheInfoMgr.WORD_VOICE_ENG) {
                sbur.append(basePath).append("/").append(firstidx).append("/");
                sbur.append(wordname.trim()).append(".mp3");
            } else {
                sbur.append(basePath).append("/").append(firstidx).append("1").append("/");
                sbur.append(wordname.trim()).append(".mp3");
            }
            //按首字母分目录
            headaddr = sbur.toString();
        }
        return headaddr;
    }
    // 设置当前的学习状态
    public static void setCurLearnState(Context mcontext, int curstate) {
        try {
            SharedPreferences pref = mcontext.getSharedPreferences(mcontext.getResources()
                    .getString(R.string.config_file), Context.MODE_PRIVATE);
            String key = mcontext.getResources().getString(R.string.learnstate_key);
            SharedPreferences.Editor mEditor = pref.edit();
            mEditor.putInt(key, curstate);
            // commit() writes synchronously and blocks the calling thread until the file is
            // written, unlike the apply() in setCurLearnModel.
            mEditor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 获得当前的学习状态
    public static int getCurLearnState(Context mcontext) {
        try {
            SharedPreferences pref = mcontext.getSharedPreferences(mcontext.getResources()
                    .getString(R.string.config_file), Context.MODE_PRIVATE);
            return pref.getInt(mcontext.getResources().getString(R.string.learnstate_key), LEARN_STATE_OVER);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return LEARN_STATE_OVER;
    }

    //保存/获取当前学习的单词
    public static void setCurLearnWord(Context mcontext, String curword) {
        try {
            SharedPreferences pref = mcontext.getSharedPreferences(mcontext.getResources()
                    .getString(R.string.config_file), Context.MODE_PRIVATE);
            String key = mcontext.getResources().getString(R.string.curword_key);
            SharedPreferences.Editor mEditor = pref.edit();
            // Passing null to putString removes the key, after which getCurLearnWord returns its
            // default "".
            mEditor.putString(key, curword);
            mEditor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getCurLearnWord(Context mcontext) {
        try {
            SharedPreferences pref = mcontext.getSharedPreferences(mcontext.getResources()
                    .getString(R.string.config_file), Context.MODE_PRIVATE);

            return pref.getString(mcontext.getResources().getString(R.string.curword_key), "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    // 获得当前学习的书籍id
    public static String getCurLearnBookid(Context mcontext) {
        try {
            SharedPreferences pref = mcontext.getSharedPreferences(mcontext.getResources()
                    .getString(R.string.config_file), Context.MODE_PRIVATE);
            String retstr = pref.getString(
                    mcontext.getResources().getString(R.string.curbookid_key), "");
            // Trimmed on read, so an id saved with surrounding spaces by setCurLearnBookinfo comes
            // back without them.
            return retstr.trim();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    // 获得当前学习的书籍名称
    public static String getCurLearnBookName(Context mcontext) {
        try {
            SharedPreferences pref = mcontext.getSharedPreferences(mcontext.getResources()
                    .getString(R.string.config_file), Context.MODE_PRIVATE);
            String retstr = pref.getString(
                    mcontext.getResources().getString(R.string.curbookname_key), "");
            return retstr.trim();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    // 保存当前正在学习的书籍id和书籍名称
    public static void setCurLearnBookinfo(Context mcontext, String bookid,
                                           String bookname) {
        try {
            SharedPreferences pref = mcontext.getSharedPreferences(mcontext.getResources()
                    .getString(R.string.config_file), Context.MODE_PRIVATE);
            String key1 = mcontext.getResources().getString(R.string.curbookid_key);
            String key2 = mcontext.getResources().getString(R.string.curbookname_key);
            SharedPreferences.Editor mEditor = pref.edit();
            // Both keys go into one editor, so the single commit applies the id and the name
            // together.
            mEditor.putString(key1, bookid);
            mEditor.putString(key2, bookname);
            mEditor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 保存单词读法的类型，1表示美式读法
    public static void setVoiceType(Context mcontext, int voicetype) {
        // No try/catch here, unlike the learning-state setters; a null Context is skipped
        // silently.
        if (mcontext != null) {
            String cfgfilename = mcontext.getResources().getString(R.string.config_file);
            String keytype = mcontext.getResources().getString(R.string.voicetype_key);
            //将单词读法的类型存入文件保存
            SharedPreferences pref = mcontext.getSharedPreferences(
                    cfgfilename, Context.MODE_PRIVATE);
            SharedPreferences.Editor mEditor = pref.edit();
            mEditor.putInt(keytype, voicetype);
            mEditor.commit();
        }
    }

    // 获得单词的读法的类型，1表示美式读法
    public static int getVoiceType(Context mcontext) {
        // 0 equals WORD_VOICE_ENG and is returned for a null Context or an unsaved key; a value of
        // another type stored under the key would throw ClassCastException to the caller.
        if (mcontext == null) {
            return 0;
        }
        String cfgfilename = mcontext.getResources().getString(R.string.config_file);
        String keytype = mcontext.getResources().getString(R.string.voicetype_key);
        SharedPreferences pref = mcontext.getSharedPreferences(
                cfgfilename, Context.MODE_PRIVATE);
        return pref.getInt(keytype, 0);
    }
    /**
     * 将单词的其它类型的描述转换------------------------------
     *
     * @param orighelp
     * @return
     */
    public static String convertWordOthers(String orighelp) {
        if (orighelp == null) {
            return null;
        }
        // 首先替代单词的其它类型
        String retstr = orighelp.replace("MAIN_STYLE","原型");
        retstr = retstr.replace("THIRD_STYLE","第三人称单数");
        retstr = retstr.replace("NOW_STYLE","现在分词");
        retstr = retstr.replace("AGO_STYLE","过去式");
        retstr = retstr.replace("AGO1_STYLE","过去分词");
        retstr = retstr.replace("MULT_STYLE","复数");
        //不转换"SIMP_STYLE", "UNSP_STYLE"
        retstr = retstr.replace("MORE_STYLE","比较级");
        retstr = retstr.replace("MOST_STYLE","最高级");
        return retstr;
    }

    public static int parseWordOthersType(
            ArrayList<HashMap<String, String>> others, String origtxt) {
        int ret = 0;
        if (others != null && origtxt != null && origtxt.length() > 0) {
            // others is cleared only when both inputs are usable; a null or empty origtxt leaves
            // it untouched and returns 0.
            others.clear();
            // 首先替代单词的其它类型
            String[] styletype={"MAIN_STYLE","THIRD_STYLE","NOW_STYLE",
                    "AGO_STYLE","AGO1_STYLE","MULT_STYLE",
                    "SIMP_STYLE", "UNSP_STYLE","MORE_STYLE",
                    "MOST_STYLE"};
            // Entries come out in the order of styletype, not the order the tags appear in the
            // text, and only the first occurrence of each tag is read; SIMP_STYLE and UNSP_STYLE
            // are parsed too.
            for(int i=0;i<styletype.length;i++){
                String strtype=styletype[i];
                int position=origtxt.indexOf(strtype);
                if(position>=0){
                    String strvalue=origtxt.substring(position+strtype.length());
                    // Each cut only shortens strvalue, so after this loop it ends just before the
                    // nearest following tag of any kind.
                    for(int j=0;j<styletype.length;j++){
                        position=strvalue.indexOf(styletype[j]);
                        if(position>=0){
                            strvalue=strvalue.substring(0,position);
                        }
                    }
                    //去除里面的分号和逗号或冒号
                    strvalue=strvalue.replace(";","")
                            .replace("；","")
                            .replace(",","")
                            .replace("，","")
                            .replace(":","")
                            .replace("：","").trim();
                    // Worked case: "MAIN_STYLE:go;AGO_STYLE:went" gives {MAIN_STYLE, go} and
                    // {AGO_STYLE, went}. Separators are removed anywhere in the value, so "a, b"
                    // becomes "a b".
                    HashMap<String, String> mdefs = new HashMap<String, String>();
                    mdefs.put("type",strtype);
                    mdefs.put("word",strvalue);
                    others.add(mdefs);
                }
            }
            ret = others.size();
        }
        return ret;
    }

    public static String getWordOthersTypeText(String others) {
        // SIMP_STYLE, UNSP_STYLE and unknown tags map to "", matching the tags that
        // convertWordOthers leaves as they are.
        String ret = "";
        if (others != null && others.length() > 0) {
            if(others.equals("MAIN_STYLE")){
                ret="原型";
            }else if(others.equals("THIRD_STYLE")){
                ret="第三人称单数";
            }else if(others.equals("NOW_STYLE")){
                ret="现在分词";
            }else if(others.equals("AGO_STYLE")){
                ret="过去式";
            }else if(others.equals("AGO1_STYLE")){
                ret="过去分词";
            }else if(others.equals("MULT_STYLE")){
                ret="复数";
            }else if(others.equals("MORE_STYLE")){
                ret="比较级";
            }else if(others.equals("MOST_STYLE")){
                ret="最高级";
            }
        }
        return ret;
    }

    public static String tryOtherTypeWord(String orgword, String othertype,int index) {
        // Builds one candidate form per index: 0, 1 and any other value pick different suffix
        // rules. An unrecognised type, including SIMP_STYLE, returns the word unchanged, as do a
        // null type and an empty word.
        String ret = orgword;
        if (orgword != null && othertype != null
                && orgword.length() > 0) {
            // 首先替代单词的其它类型
            if(othertype.equals("MAIN_STYLE")){
                if(index==0){
                    // replace removes every occurrence of the text, not only a final suffix:
                    // "goes" with index 0 gives "go".
                    ret = ret.replace("es","");
                }else if(index==1){
                    ret = ret.replace("ed","");
                }else{
                    ret = ret.replace("s","");
                }
            }else if(othertype.equals("THIRD_STYLE")){
                if(index==0){
                    ret = ret+"s";
                }else if(index==1){
                    ret = ret+"es";
                }else{
                    ret = ret+"ies";
                }
            }else if(othertype.equals("NOW_STYLE")){
                if(index==0){
                    ret = ret+"ing";
                }else if(index==1){
                    // Index 1 drops the last character before adding "ing": "make" gives "making",
                    // and a one-letter word becomes just "ing".
                    ret = ret.substring(0,ret.length()-1)+"ing";
                }else{
                    ret = ret+"ng";
                }
            }else if(othertype.equals("AGO_STYLE")){
                if(index==0){
                    ret = ret+"d";
                }else if(index==1){
                    ret = ret+"ed";
                }else{
                    ret = ret+"ied";
                }
            }else if(othertype.equals("AGO1_STYLE")){
                if(index==0){
                    ret = ret+"d";
                }else if(index==1){
                    ret = ret+"ed";
                }else{
                    ret = ret+"ied";
                }
            }else if(othertype.equals("MULT_STYLE")){
                if(index==0){
                    ret = ret+"s";
                }else if(index==1){
                    ret = ret+"es";
                }else{
                    ret = ret+"ies";
                }
            }else if(othertype.equals("MORE_STYLE")){
                // MORE_STYLE and MOST_STYLE share identical rules: "tall" gives "taller" for index
                // 0 and "tallest" for index 1 under either type.
                if(index==0){
                    ret = ret+"er";
                }else if(index==1){
                    ret = ret+"est";
                }else{
                    ret = ret+"iest";
                }
            }else if(othertype.equals("MOST_STYLE")){
                if(index==0){
                    ret = ret+"er";
                }else if(index==1){
                    ret = ret+"est";
                }else{
                    ret = ret+"iest";
                }
            }
        }
        return ret;
    }
    /**
     * 将单词例句的HTML字符串剔除，有的英语成为中文的',',单独写一个函数
     *
     * @param orighelp
     * @return
     */
    public static String getRealEngExample(String orighelp) {
        if (orighelp == null) {
            return null;
        }
        // Removes only the bold tags and maps the full-width comma, semicolon, full stop and
        // question mark, plus the typographic apostrophe, to ASCII; any other HTML tags stay in
        // the text.
        String realstr = orighelp.replace("<strong>", "");
        realstr = realstr.replace("</strong>", "");
        realstr = realstr.replace("，", ",");
        realstr = realstr.replace("’", "'");
        realstr = realstr.replace("；",";");
        realstr = realstr.replace("。",".");
        realstr = realstr.replace("？","?");
        return realstr;
    }

    public String getSystemDBFilePath(Context mcontext, String dbname) {
        // getDatabasePath only computes the location, so the file need not exist. This method
        // returns that file's path, and getSystemDBPath returns its parent directory.
        File path = mcontext.getDatabasePath(dbname);
        if (path != null) {
            return path.getPath();
        } else {
            return "";
        }
    }
    public String getSystemDBPath(Context mcontext, String dbname) {
        File path = mcontext.getDatabasePath(dbname);
        if (path != null) {
            return path.getParent();
        } else {
            return "";
        }
    }
    public boolean isFileExist(String filename){
        boolean bret=false;
        // new File never yields null, so this reduces to exists(); directories count as existing,
        // and a null filename throws NullPointerException from the File constructor.
        File file = new File(filename);
        if (file != null && file.exists()) {
            bret=true;
        }
        return bret;
    }

    //递归删除路径
    public void RecursionDeleteFile(File file){
        // Depth first: a plain file is deleted at once, and a directory is emptied by recursion
        // before its own delete. The results of delete are ignored, and a path that does not exist
        // matches neither branch.
        if(file.isFile()==true){
            file.delete();
            return;
        }
        if(file.isDirectory()){
            File[] childFile = file.listFiles();
            // listFiles returns null for a directory it cannot read; that case is handled like an
            // empty directory, so only the directory's own delete is tried.
            if(childFile == null || childFile.length == 0){
                file.delete();
                return;
            }
            for(File childFiles:childFile){
                RecursionDeleteFile(childFiles);
            }
            file.delete();
        }
    }
    
    /**
     * Opaque colours built on each call: a dark grey for the normal frame and a blue for the
     * selected one.
     */
    public static int COLOR_FRAME_NORMAL(){
        return Color.rgb(0x33, 0x33, 0x33);
    }
    public static int COLOR_FRAME_SELECT(){
        return Color.rgb(0x21, 0x96, 0xf3);
    }
    /**
     * 在链接的url中按照键得到值
     *
     * @param url
     * @param key
     * @return
     */
    public static String getURLValueByKey(String url, String key) {
        String strval = "";
        if (url != null && key != null) {
            // Without a "?" indexOf gives -1, so substring(0) keeps the whole string, and it is
            // still split on &.
            int idx1 = url.indexOf("?");
            String sstr = url.substring(idx1 + 1);
            String[] arr = sstr.split("\\&");
            for (int i = 0; i < arr.length; i++) {
                String str = arr[i];
                // A segment matches when it contains key anywhere, and the first match wins: for
                // "list?id=5&page=2" and key "page" the result is "2". No match leaves "".
                if (str != null && str.contains(key)) {
                    strval = str.replace(key + "=", "");
                    break;
                }
            }

        }
        return strval;
    }

    // ----------时间调整函数，按照天进行调整---------------------------
    public static String getOldDate(int distanceDay) {
        SimpleDateFormat dft = new SimpleDateFormat("yyyy-MM-dd");
        Date beginDate = new Date();
        Calendar date = Calendar.getInstance();
        date.setTime(beginDate);

        // Calendar is lenient by default, so out-of-range days roll over: adding -3 on the 2nd of
        // a month lands on a day in the previous month.
        date.set(Calendar.DATE,
                date.get(Calendar.DATE) + distanceDay);

        Date endDate = null;
        try {
            // Formatting and parsing back drops the time of day; if parsing throws, today's date
            // is formatted instead.
            endDate = dft.parse(dft.format(date.getTime()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        String oldday = dft.format(endDate!=null ? endDate : beginDate);
        return oldday;
    }

    /**
     * 由URL的地址得到关键字的值
     * 
     * @param url
     * @param key
     * @return
     */
    public static String getValueByKey(String url, String key) {
        String strval = "";
        if (url != null && url.length() > 0 && key != null && key.length() > 0) {
            key = key + "=";
            // Finds key plus "=" and reads up to the next ";": "a=1;b=2;" with key "b" gives "2",
            // but "b=2" with no trailing ";" gives "". The key can also match the end of a longer
            // name, so "b" would first find "ab=3;".
            int loc1 = url.indexOf(key);
            if (loc1 >= 0) {
                loc1 = loc1 + key.length();
                int loc2 = url.indexOf(";", loc1);
                if (loc2 > 0) {
                    strval = url.substring(loc1, loc2);
                }
            }
        }
        return strval;
    }

    /**
     * 由URL的地址得到关键字的值
     * 
     * @param url
     * @param key
     * @return
     */
    public static String getValueByKeySplit(String url, String key,
                                            String split) {
        String strval = "";
        if (url != null && url.length() > 0 && key != null && key.length() > 0) {
            key = key + "=";
            int loc1 = url.indexOf(key);
            if (loc1 >= 0) {
                loc1 = loc1 + key.length();
                // Same search with a terminator chosen by the caller: for "x=4&y=5" and split "&",
                // key "x" gives "4" while key "y" gives "" because nothing follows it.
                int loc2 = url.indexOf(split, loc1);
                if (loc2 > 0) {
                    strval = url.substring(loc1, loc2);
                }
            }
        }
        return strval;
    }

    /**
     * 判断一个字符串是不是数字
     * 
     * @param str
     * @return
     */
    public static boolean isNumeric(String str) {
        if (str == null || str.length() <= 0) {
            return false;
        }
        // matches() requires the whole string to be digits, and empty input was rejected above, so
        // "42" passes while "-1", "4.2" and " 42" fail.
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum = pattern.matcher(str);
        if (!isNum.matches()) {
            return false;
        }
        return true;
    }

    public static int parse2Int(String str) {
        int res = 0;
        if (isNumeric(str)) {
            // Non-digit text gives 0, but a digit string past the int range, such as "2147483648",
            // still reaches parseInt, which throws NumberFormatException to the caller.
            res = Integer.parseInt(str);
        }
        return res;
    }


    public static void copyFile(File sourcefile, File targetfile) {
        FileInputStream fi = null;
        FileOutputStream fo = null;
        try {
            fi = new FileInputStream(sourcefile);
            fo = new FileOutputStream(targetfile);
            // Copies in 1 KB chunks until read returns -1. An existing target is overwritten, and
            // errors are only logged, since the method returns nothing either way.
            byte[] buf = new byte[1024];
            int length;
            while ((length = fi.read(buf)) > 0) {
                fo.write(buf, 0, length);
            }
            fo.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fi != null) {
                try {
                    fi.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fo != null) {
                try {
                    fo.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    // 得到版本号
    public static int getVersionCode(Context context) {
        // 0 here and "" in getVerName are the results when the package lookup throws
        // NameNotFoundException.
        int versionCode = 0;
        try {
            // 获取软件版本号，对应AndroidManifest.xml下android:versionCode
            versionCode = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    // 得到版本名称
    public static String getVerName(Context context) {
        String verName = "";
        try {
            verName = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return verName;
    }

    /**
     * Checks if the app has permission to read the phone state
     *
     * @param activity
     */
    public static int verifyPhoneState(Activity activity) {
        // Check if we have phone state permission
        int permission = 0;
        // Below API 23 permissions are granted at install time and 0 is returned, which equals
        // PackageManager.PERMISSION_GRANTED, so the result can be compared against that constant
        // on every platform level.
        if (Build.VERSION.SDK_INT >= 23) {
            permission = ActivityCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.READ_PHONE_STATE);
        }

        return permission;
    }
    public static void requestPhoneStatePermission(Activity activity){
        if (Build.VERSION.SDK_INT >= 23) {
            // Shows the system prompt, whose answer arrives later in the Activity's
            // onRequestPermissionsResult with request code REQUEST_PHONE_STATE; below API 23
            // nothing happens.
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_PHONE,
                    REQUEST_PHONE_STATE
            );
        }
    }

    /**
     * Checks if the app has permission to write to device storage
     *
     * @param activity
     */
    public static int verifyStoragePermissions(Activity activity) {
        // Check if we have write permission
        int permission = 0;
        // Checks only WRITE_EXTERNAL_STORAGE, and returns 0, meaning granted, below API 23.
        if(Build.VERSION.SDK_INT >= 23){
            permission = ActivityCompat.checkSelfPermission(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        return permission;
    }
    public static void requestStoragePermissions(Activity activity){
        // Requests both entries of PERMISSIONS_STORAGE at once, with REQUEST_EXTERNAL_STORAGE as
        // the code the Activity receives.
        if (Build.VERSION.SDK_INT >= 23) {
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
        }
    }
    //**********以下函数与分享到微信有关******************************************************************
    public static boolean isInstallApp(Context context,String packagename){
        boolean hasInstalled = false;
        if(context!=null && packagename!=null && packagename.trim().length()>0) {
            PackageManager pm = context.getPackageManager();
            //获取手机安装的应用包名列表
            List<PackageInfo> pinfo = pm.getInstalledPackages(0);
            if (pinfo != null) {
                for (int i = 0; i < pinfo.size(); i++) {
                    //判断指定的应用是否已经安装
                    if (packagename.equals(pinfo.get(i).packageName)) {
                        hasInstalled = true;
                        break;
                    }
                }
            }
        }
        return hasInstalled;
    }

    // 分享到微信朋友圈
    public static void shareWechatMoment(Context context,String txtshare, File fileimg) {
        // The intent names an explicit component in the target package, so no chooser appears;
        // startActivity throws ActivityNotFoundException if that activity is absent.
        if(isInstallApp(context,CacheInfoMgr.PACKAGE_WECHAT)) {
            Intent intent = new Intent();
            ComponentName comp = new ComponentName(CacheInfoMgr.PACKAGE_WECHAT,
                    "com.tencent.mm.ui.tools.ShareToTimeLineUI");
            intent.setComponent(comp);
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("image/*");// 此处可发送多种文件
            // The image is attached only when it is an existing regular file; otherwise only the
            // text extra goes out.
            if (null != fileimg && fileimg.isFile() && fileimg.exists()) {
                Uri imgfileuri = null;
                // From API 24 a file Uri passed to another app raises FileUriExposedException, so
                // FileProvider supplies a content Uri; its authority string must match a provider
                // declared in the manifest, or getUriForFile throws IllegalArgumentException.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    //7.0以上需要通过FileProvider共享文件
                    imgfileuri = FileProvider.getUriForFile(context,
                            "com.hm.retrofitrxjavademo.fileprovider", fileimg);
                } else {
                    imgfileuri = Uri.fromFile(fileimg);
                }
                intent.putExtra(Intent.EXTRA_STREAM, imgfileuri);
            }
            // The caption travels in the extra "Kdescription"; null or empty text is sent as "".
            intent.putExtra("Kdescription", TextUtils.isEmpty(txtshare) ? "" : txtshare);
            // FLAG_ACTIVITY_NEW_TASK lets a Context that is not an Activity, such as the
            // application context, start the activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }else{
            //请安装微信客户端
            Toast.makeText(context,"您需要安装微信客户端",Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 修剪图片函数
     *
     * @param srcbitmap
     *            - Bitmap，源位图
     * @param xorg
     *            - int, 左上角坐标x
     * @param yorg
     *            - int,左上角坐标y
     * @param maxwidth
     *            - int, 最大宽度
     * @param maxheight
     *            - int, 最大高度
     * @return Bitmap,修剪后位图
     */
    public static Bitmap trimBitmap(Bitmap srcbitmap, int xorg, int yorg,
                                    int maxwidth, int maxheight) {
        if (srcbitmap == null) {
            return null;
        }
        Bitmap tarbit=null;
        int height = 0, width = 0;
        // 按原始大小修剪
        height = srcbitmap.getHeight();
        // The crop size is the smaller of the source size and the limit in each direction.
        if (height >= maxheight) {
            height = maxheight;
        }
        width = srcbitmap.getWidth();
        if (width >= maxwidth) {
            width = maxwidth;
        }

        // The origin may lie anywhere from 0 to the clamped size, but createBitmap also needs
        // origin plus size to fit inside the source. For a 200x100 source, limits 150x150 and
        // origin (10,10), the width fits (160 <= 200) but 10 + 100 rows exceeds 100, so
        // createBitmap throws and null is returned.
        if (xorg < 0 || xorg > width || yorg < 0 || yorg > height) {
            return null;
        }
        try {
            tarbit = Bitmap.createBitmap(srcbitmap, xorg, yorg, width, height, null, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tarbit;
    }

    /**
     * 图片的拉伸函数
     *
     * @param oldbit
     *            - Bitmap, 原来位图
     * @param newwidth
     *            - int, 新的宽度
     * @param newheight
     *            - int,新的高度
     * @return Bitmap,缩放后的位图
     */
    public static Bitmap resizeImage(Bitmap oldbit, int newwidth, int newheight) {
        if (oldbit == null) {
            return null;
        }
        Bitmap newbitmap=null;
        // 获得图片的宽高
        int width = oldbit.getWidth();
        int height = oldbit.getHeight();
        // 计算缩放比例
        float scaleWidth = ((float) newwidth) / width;
        float scaleHeight = ((float) newheight) / height;
        try {
            // 取得想要缩放的matrix参数
            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth, scaleHeight);
            // 得到新的图片
            newbitmap = Bitmap.createBitmap(oldbit, 0, 0, width, height, matrix, true);
        }catch (Exception e){
            e.printStackTrace();
        }
        return newbitmap;
    }
    //************图片合并的函数**********************************************************************************
    public static Bitmap mergeBitmap(Bitmap topBitmap, Bitmap bottomBitmap){

        if(topBitmap==null|| bottomBitmap==null){
            return null;
        }
        Bitmap bmp=null;
        int margintopy=topBitmap.getHeight();
        if(margintopy<0){
            margintopy=0;
        }

        try {
            int width = topBitmap.getWidth();
            // The canvas is as wide as the top image and as tall as both together: 100x40 over
            // 100x60 gives 100x100, and any part of a wider bottom image beyond the top's width is
            // cut off.
            int height = topBitmap.getHeight() + bottomBitmap.getHeight();

            // Uses the top image's config; getConfig returns null for a non-public format, which
            // makes createBitmap throw, and the catch then returns null.
            bmp = Bitmap.createBitmap(width, height, topBitmap.getConfig());

            Canvas canvas = new Canvas(bmp);
            // The top image goes at the origin and the bottom one starts at y equal to the top's
            // height, so they touch without overlapping.
            canvas.drawBitmap(topBitmap, new Matrix(), null);
            canvas.drawBitmap(bottomBitmap, 0, margintopy, null);
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        return bmp;
    }

    /**
     * 把一个view转化成bitmap，再调用图片合并
     * @param view - View,需要更新的分享视图
     * @return Bitmap - 合并图片
     */
    public static Bitmap convertViewToBitmap(View view){
        if(view==null){
            return null;
        }
        Bitmap textBitmap =null;
        // Width and height are 0 until the view has been laid out; createBitmap then throws and
        // null is returned.
        int ivw = view.getWidth();
        int ivh = view.getHeight();
        try {
            // RGB_565 has no alpha channel, so areas the view leaves transparent come out black.
            textBitmap = Bitmap.createBitmap(ivw, ivh,
                    Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(textBitmap);

            // 按视图的滚动位置平移画布
            canvas.translate(-view.getScrollX(), -view.getScrollY());
            // Shifting the canvas by the negative scroll offsets places the content currently
            // scrolled into view at the bitmap's origin.
            view.draw(canvas);
        }catch (Exception e){
            e.printStackTrace();
        }
        return textBitmap;
    }

    // 保存图片到本地
    // @param path ：保存到sdcard的目录（包括sdcard）
    // @param bm：需要保存在本地的图片数据
    // @param picName：本地图片的名字
    public static boolean saveImageToLocal(Bitmap bm, String path,
                                           String picName) {
        if (bm == null || picName == null
                || path == null
                || picName.length() <= 0 || path.length() <= 0) {
            return false;
        }
        boolean sucess=false;
        File file = new File(path);
        // 先判断path是否存在，不存在则创建
        if (!file.exists() || !file.isDirectory()) {
            file.mkdir();
        }
        FileOutputStream out = null;
        File pictFile = new File(path, picName);
        try {
            out = new FileOutputStream(pictFile);
            // JPEG at quality 100 keeps no alpha. The close here and the one in finally do no harm
            // together, since closing an already closed stream has no effect.
            bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            sucess=true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sucess;
    }

    public static int dip2px(Context pContext, float dpValue) {
        // applyDimension multiplies by the display density and the cast truncates: 10 dp at
        // density 2.75 is 27.5, returned as 27.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue,
                pContext.getResources().getDisplayMetrics());
    }

    public static void showToast(Context context,String tips){
        // Passes opaque white and the toast_radius drawable to ToastUtil's Short builder; the
        // styling itself happens in that class.
        new ToastUtil().Short(context, tips).setToastBackground(0xffffffff,
                R.drawable.toast_radius).show();
    }

    //------------------时间日期-----------------------
    /*
     * 获得1970年1月1日到今天的天数
     */
    public static long getCurDateDay() {
        long curday=0;
        try {
            // Date.getTime counts milliseconds since the epoch in UTC, and dividing by 86,400,000
            // then truncating gives whole UTC days: 2 days plus 1 hour, 176,400,000 ms, yields 2.
            // The number changes at UTC midnight, which can differ from the local date getCurDate
            // reports.
            long nowtime = new Date().getTime();
            float floatday = nowtime / (24f * 60 * 60 * 1000f);
            curday = (long) floatday;
        }catch (Exception e){
            e.printStackTrace();
        }
        return curday;
    }
    public static String getCurDate(){
        // Uses the local time zone, unlike the UTC day count that the SQLite schedule queries use.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(new Date());   // 当前日期
    }
 
    public static boolean IsinList(ArrayList<String> arrlist, String valuestr) {
        if(arrlist==null||valuestr==null){
            return false;
        }
        // Linear scan calling equals on each element; a null element in the list throws
        // NullPointerException when reached.
        for(int i=0;i<arrlist.size();i++){
            String str=arrlist.get(i);
            if(str.equals(valuestr)){
                return true;
            }
        }
        return false;
    }
    public static void removefromList(ArrayList<String> arrlist,String valuestr){
        if(arrlist==null||valuestr==null){
            return;
        }
        // Removes only the first equal element; later duplicates remain.
        for(int i=0;i<arrlist.size();i++) {
            String str = arrlist.get(i);
            if (str.equals(valuestr)) {
                arrlist.remove(i);
                break;
            }
        }
    }

    // 解压相应的文件--------------------------------------------------
    public static boolean upZipFile(String zippath,String zipfilename){
        // Unpacks each entry of the archive at zippath into the directory zipfilename. An archive
        // that cannot be opened is deleted from disk and false is returned; directory entries
        // create one folder level, file entries get their parent folders from getRealFileName, and
        // files already present are left as they are.
        boolean valid1=true;
        ZipFile zfile = null;
        try
        {
            zfile = new ZipFile(zippath);
        }catch (IOException E){
            E.printStackTrace();
            valid1=false;
        }
        if(valid1==false){
            File localfile=new File(zippath);
            localfile.delete();
            return false;
        }
        Enumeration<?> zList=zfile.entries();
        ZipEntry ze=null;//对压缩包内文件的描述

        byte[] buf=new byte[1024];
        OutputStream os=null;
        FileOutputStream fos=null;

        //遍历所有entry
        while(zList.hasMoreElements()){
            ze=(ZipEntry)zList.nextElement();
            if(ze.isDirectory()){

                String dirstr = zipfilename + "/" + ze.getName();
                Log.i("zipentry is dir", "dirstr="+dirstr);

                dirstr.trim();
                // Directory names containing ../ are skipped so they do not climb out of
                // zipfilename. mkdir makes one level only; deeper levels appear when file entries
                // call getRealFileName, which uses mkdirs.
                if(dirstr.contains("../")){
                    continue;
                }
                File f = new File(dirstr);
                if (!f.exists()) {
                    f.mkdir();
                }
                continue;
            }
            // 不解压指向目标目录之外的文件
            if(ze.getName().replace("\\","/").contains("../")){
                continue;
            }
            File realfile=getRealFileName(zipfilename, ze.getName());
            // An existing target file is kept rather than overwritten, so extracting the same
            // archive again does not rewrite files already in place.
            if(realfile!=null && realfile.exists()){
                continue;
            }
            try {
                fos = new FileOutputStream(realfile);
            } catch (FileNotFoundException e) {
                Log.i("file not find ",e.getMessage());
                // Each failure path closes what is open through closeUnzip and returns false;
                // files written before the failure stay on disk.
                closeUnzip(zfile, null, null);
                return false;
            }

            os = new BufferedOutputStream(fos);

            InputStream is;
            try {
                is = new BufferedInputStream(zfile.getInputStream(ze));
            } catch (IOException e) {
                Log.i("BufferedInputStream ",e.getMessage());
                closeUnzip(zfile, null, os);
                return false;
            }

            int readLen=0;
            try {
                // Copies the entry in 1 KB chunks until read returns -1 at its end.
                while ((readLen=is.read(buf, 0, 1024))!=-1) {
                    os.write(buf, 0, readLen);
                }
            } catch (IOException e) {
                Log.i("os.write ",e.getMessage());
                closeUnzip(zfile, is, os);
                return false;
            }
            try {
                // Both streams of an entry are closed before the next entry starts, so at most one
                // output file is open at a time.
                is.close();
                os.close();  //输出流一定记着关闭
            } catch (IOException e) {
                Log.i("is.close ",e.getMessage());
                closeUnzip(zfile, is, os);
                return false;
            }
        }
        try {
            // Closing the archive can fail after all entries were written; that still returns
            // false although the files are complete.
            zfile.close();
        } catch (IOException e) {
            Log.i("zfile.close ",e.getMessage());
            return false;
        }
        return true;
    }
    /**
     * Each close has its own try, so one failing close does not stop the others; null streams are
     * skipped, while zfile must not be null.
     */
    private static void closeUnzip(ZipFile zfile, InputStream is, OutputStream os) {
        try {
            if (is != null) {
                is.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            if (os != null) {
                os.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            zfile.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    public static File getRealFileName(String baseDir, String absFileName){
        // Null or empty inputs return null; upZipFile then passes that null to the
        // FileOutputStream constructor.
        if(baseDir==null||absFileName==null|| absFileName.length()<=0||baseDir.length()<=0){
            return null;
        }
        String pthstr=absFileName.replace("\\","/");
        // split drops trailing empty pieces, so "a/b/" is handled like "a/b". For base "/d" and
        // "a/b/c.mp3", mkdirs creates /d/a/b and /d/a/b/c.mp3 is returned; a name without a slash
        // gives /d/name and creates nothing.
        String[] filearr=pthstr.split("/");
        File ret = new File(baseDir);
        if(filearr.length>1){
            for(int i=0;i<filearr.length-1;i++){
                String dir=filearr[i];
                ret = new File(ret, dir);
            }
            if(!ret.exists()){
                ret.mkdirs();
            }
            String finlFileStr=filearr[filearr.length-1];
            ret = new File(ret, finlFileStr);
        }else{
            ret = new File(ret, pthstr);
        }
        return ret;
    }

    // 时间的转化函数:---------------------------------------
    public static String getTimeString(int timesencond){
        String retstr;
        int itmpval=0;
        // For 3725 seconds: 3725 % 60 = 5 gives "05", and 3725 / 60 = 62 minutes, which is 1 hour
        // and 2 minutes, so the result is "01:02:05".
        itmpval = timesencond % 60;
        String sec_str = "";
        if (itmpval < 10) {
            sec_str = "0" + itmpval;
        } else {
            sec_str = itmpval + "";
        }
        itmpval = timesencond / 60;
        int min_i = 0;
        int hour_i = 0;
        // Hours are not wrapped at 24 and grow past two digits: 360000 seconds gives "100:00:00".
        if (itmpval >= 60) {
            hour_i = itmpval / 60;
            min_i = itmpval % 60;
        } else {
            min_i = itmpval;
        }
        String hou_str = "";
        String min_str = "";
        if (hour_i < 10) {
            hou_str = "0" + hour_i;
        } else {
            hou_str = "" + hour_i;
        }
        if (min_i < 10) {
            min_str = "0" + min_i;
        } else {
            min_str = "" + min_i;
        }
        retstr = hou_str + ":" + min_str + ":"
                + sec_str;
        return retstr;
    }

    /**
     * 设置文字自动调整大小----------------------
     * @param tv - TextView,文本框控件
     * @param size_min - int,最小的尺寸
     * @param size_max - int,最大的尺寸
     */
    public static void setTextAutoSize(TextView tv, int size_min, int size_max){
        // Uniform auto-size between the two sizes in steps of 1, all in dp. size_max must exceed
        // size_min, or IllegalArgumentException is thrown. Before API 26 this takes effect only on
        // views with AppCompat auto-size support, such as AppCompatTextView.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(tv, size_min, size_max, 1,
                TypedValue.COMPLEX_UNIT_DIP);
    }
}
