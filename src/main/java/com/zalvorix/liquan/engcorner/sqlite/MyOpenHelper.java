/*
 * Creates and migrates the app's local SQLite file, EngConfig.db. SQLiteOpenHelper calls onCreate
 * on a fresh install, which builds all ten tables at the current version. It calls onUpgrade when
 * the stored version is older than DB_VERSION, and onUpgrade adds only the tables that each missed
 * version introduced. Columns other than _id have no declared type, so SQLite keeps whatever value
 * type is inserted.
 */
package com.zalvorix.liquan.engcorner.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 *  数据库助手类，用来创建数据库
 */
public class MyOpenHelper extends SQLiteOpenHelper {

    /**
     * Raising this makes existing installs run onUpgrade. Any new table must be added both to
     * onCreate and to a new version block in onUpgrade, or fresh and upgraded databases will
     * differ.
     */
    public static final int DB_VERSION = 3; //数据库版本

    public MyOpenHelper(Context context) {
        super(context, "EngConfig.db", null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("create table BookSheet(_id integer primary key autoincrement, bookname, bookid, bookface, wordnum, learnrate,booksrc)");
        sqLiteDatabase.execSQL("create table WordTable(_id integer primary key autoincrement, wordname, worddesc, bookid, engvoice, amvoice, havepic, wordstate, teststate, remark, voicesrc)");
        sqLiteDatabase.execSQL("create table SchemeTable(_id integer primary key autoincrement, learnstate, reviewstate, tagdate)");
        sqLiteDatabase.execSQL("create table ReviewTable(_id integer primary key autoincrement, wordname, worddesc, bookid, tagdate)");
        sqLiteDatabase.execSQL("create table GameScore(_id integer primary key autoincrement, gameid, gametype, score)");
        sqLiteDatabase.execSQL("create table ExWordTable(_id integer primary key autoincrement, wordname,  engexample, chexample, others, remark)"); //扩展单词列表
        sqLiteDatabase.execSQL("create table DelWordTable(_id integer primary key autoincrement, wordname,  remark)"); //删除单词列表
        sqLiteDatabase.execSQL("create table ReviewLogTable(_id integer primary key autoincrement, wordname,  bookid, tagdate, reviewtype, teststate,remark)"); //复习日志列表
        sqLiteDatabase.execSQL("create table FansUser(_id integer primary key autoincrement, userid, score, sign, fanscount)"); //关注列表
        sqLiteDatabase.execSQL("create table BlackUser(_id integer primary key autoincrement, username, netname)"); //黑名单列表
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

        // Each block runs only when the old version is below its number and the new one reaches
        // it. A move from 1 to 3 runs both blocks in order, while 2 to 3 runs only the second.
        // Plain create table fails if the table already exists, so a block must never run on a
        // database that already has its tables.
        if (newVersion >= 2 && oldVersion < 2){
            sqLiteDatabase.execSQL("create table GameScore(_id integer primary key autoincrement, gameid, gametype, score)");
        }
        if (newVersion >= 3 && oldVersion < 3){ //版本低于3，才创建数据表
            sqLiteDatabase.execSQL("create table ExWordTable(_id integer primary key autoincrement, wordname,  engexample, chexample, others, remark)"); //扩展单词列表
            sqLiteDatabase.execSQL("create table DelWordTable(_id integer primary key autoincrement, wordname,  remark)"); //删除单词列表
            sqLiteDatabase.execSQL("create table ReviewLogTable(_id integer primary key autoincrement, wordname,  bookid, tagdate, reviewtype, teststate,remark)"); //复习日志列表
            sqLiteDatabase.execSQL("create table FansUser(_id integer primary key autoincrement, userid, score, sign, fanscount)"); //关注列表
            sqLiteDatabase.execSQL("create table BlackUser(_id integer primary key autoincrement, username, netname)"); //黑名单列表
        }
    }
}
