/*
 * Static helpers that read example sentences and word lists for a learner from a local SQLite
 * database (opened through MyOpenHelper) and from a learning-table file, then split a sentence
 * into words and shuffle a word list. The two database methods each open their own helper and
 * readable database, close the cursor and database before returning, and turn any exception into a
 * false result. Results go into a HashMap or ArrayList that the caller passes in. splitSentence
 * and mixSentenceWords work only on strings and lists, so a sentence can be split and its words
 * then shuffled into a second list.
 */
package com.zalvorix.liquan.engcorner.SentenceUtil;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalvorix.liquan.engcorner.CacheInfoMgr;
import com.zalvorix.liquan.engcorner.R;
import com.zalvorix.liquan.engcorner.sqlite.MyOpenHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

//以句子为中心的一些工具方法
public class SentenceUtil {
    /**
     * Marks the end of each record in the learn-table file; the text before each marker is one
     * record, which is parsed for its wordname value.
     */
    static final String DATA_FLIT_KEY = "<br>";

    //单词对应的句子的类型
    public static final String STC_TYPE = "STCTYPE";
    public static final int STC_TYPE_WORD = 1;//学习的单词
    public static final int STC_TYPE_BOOK = 2;//书中的单词

    //根据单词来取得对应的例句
    public static final String EX_EN_KEY = "EXEN";
    /**
     * Keys under which getSentencebyWord stores the English and Chinese examples in the caller's
     * map.
     */
    public static final String EX_CH_KEY = "EXCH";
    /**
     * Binds word as a query parameter, reads the first matching ExWordTable row, and copies its
     * engexample and chexample columns into stcInfo; returns false on empty or null arguments, no
     * match, or any exception.
     */
    public static boolean getSentencebyWord(Context context, String word, HashMap<String, String> stcInfo){
        if(word == null || word.length() <= 0 || context == null || stcInfo == null){
            return false;
        }

        // Stays true unless the query runs and returns no row, so only an empty cursor turns it
        // false.
        boolean result = true;//默认都能找到，如果在表里面没有就会更新成false

        MyOpenHelper dbOpenHelper = new MyOpenHelper(context);
        String sql = "select * from ExWordTable where wordname = ?";
        try {
            SQLiteDatabase database = dbOpenHelper.getReadableDatabase();
            if(database != null)
            {
                Cursor cursor = database.rawQuery(sql, new String[]{word});
                if (cursor != null) {

                    // Only the first matching row is used; any further rows with the same wordname
                    // are ignored.
                    if (cursor.moveToFirst()) {
                        String example = cursor.getString(cursor.getColumnIndex("engexample"));
                        String chexample = cursor.getString(cursor.getColumnIndex("chexample"));
                        stcInfo.put(EX_EN_KEY, example);
                        stcInfo.put(EX_CH_KEY, chexample);
                    } else{
                        result = false;
                    }
                    cursor.close();
                }
                database.close();
            }
        }catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return result;
    }


    //获得当前的学习单词
    public static boolean loadCurLearnWords(Context context, ArrayList<String> words){
        if(words == null){
            return false;
        }

        //获得对应的文件路径
        String fileName = context.getResources().getString(R.string.leartable_file);
        String filePath = CacheInfoMgr.Instance().getSystemDBPath(context, fileName);

        File myFile = new File(filePath, fileName);
        FileInputStream fis = null;
        BufferedReader reader = null;
        StringBuilder builder = new StringBuilder();
        // A missing file returns false and leaves words untouched.
        if(!myFile.exists())//文件不存在
        {
            return false;
        }

        try {
            fis = new FileInputStream(myFile);
            reader = new BufferedReader(new InputStreamReader(fis));

            String datas = reader.readLine();
            while (datas != null){
                // Blank lines are dropped and the other lines are joined with no separator, so
                // records are delimited only by the <br> markers, not by newlines.
                if(datas.trim().length() > 0){
                    builder.append(datas);
                }
                datas = reader.readLine();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            try {
                if (reader != null) reader.close();
                if (fis != null) fis.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            try {
                reader.close();
                fis.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return false;
        } catch (RuntimeException | Error e) {
            try {
                reader.close();
                fis.close();
            } catch (IOException e1) {
                e1.printStackTrace();
                return false;
            }
            throw e;
        }

        try {
            reader.close();
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        String datas = builder.toString();
        // An empty file still returns true, with words left unchanged.
        if(datas.length() > 0){
            words.clear();
            int flitindex = datas.indexOf(DATA_FLIT_KEY);
            // Only text followed by a marker becomes a record: "a<br>b<br>c" adds the wordname
            // values of "a" and "b", while the trailing "c" is discarded.
            while (flitindex >= 0 && datas.length() > 0){
                String itemstr = datas.substring(0, flitindex);
                datas = datas.substring(flitindex + DATA_FLIT_KEY.length());
                words.add(CacheInfoMgr.getValueByKey(itemstr, "wordname"));
                flitindex = datas.indexOf(DATA_FLIT_KEY);
            }
        }

        return true;
    }


    //从当前学习的课本中随机获得单词
    public static boolean loadCurBookMixWords(Context context, int outCount, ArrayList<String> words){
        // The book id is fetched before context is checked for null.
        String curBookid = CacheInfoMgr.getCurLearnBookid(context);
        if(curBookid == null || curBookid.length() <= 0){
            return false;
        }

        if(words == null || context == null){
            return false;
        }

        ArrayList<String> wordsname = new ArrayList<String>();

        MyOpenHelper dbOpenHelper = new MyOpenHelper(context);
        String sql = "select * from WordTable where bookid = ?"
                + " limit 1000 offset 0;";
        try {
            SQLiteDatabase database = dbOpenHelper.getReadableDatabase();
            if(database != null)
            {
                // Up to 1000 rows.
                Cursor cursor = database.rawQuery(sql, new String[]{curBookid});
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            String wordname = cursor.getString(cursor.getColumnIndex("wordname"));
                            wordsname.add(wordname);
                        }while(cursor.moveToNext());
                    }
                    cursor.close();
                }
                database.close();
            }
        }catch (Exception e) {
            e.printStackTrace();
            return false;
        }


        words.clear();
        // When the book has fewer words than requested, every word is returned in query order with
        // no randomness.
        if(outCount > wordsname.size()){
            words.addAll(wordsname);
            return true;
        }

        //随机获得值
        Random random = new Random();
        // Picks only a random starting point, then takes consecutive entries and wraps around:
        // with 5 names, outCount 3 and seed 3, the indices taken are 3, 4, 0.
        int seed = random.nextInt(wordsname.size());
        for(int i = 0; i < outCount; i++){
            words.add(wordsname.get(seed));
            seed++;
            if(seed >= wordsname.size()){
                seed = 0;
            }
        }

        return true;
    }


    //把句子分离为单词
    public static void splitSentence(String sentence, ArrayList<String> words){
        words.clear();
        if (sentence == null || sentence.length() <= 0){
            return;
        }

        sentence = sentence.trim();
        while(sentence.length() > 0){
            int flitIndex = sentence.indexOf(" ");
            // After trimming, the sentence never starts with a space, so this is true only when no
            // space remains and the rest is the last word.
            if(flitIndex <= 0){
                words.add(sentence.replace("<strong>","")
                        .replace("</strong>","").trim());
                break;
            }

            String tempstr = sentence.substring(0, flitIndex);

            // For example, "I <strong>ice cream</strong> now" gives "I", then "ice cream" (taken
            // up to the closing tag), then "now".
            if(tempstr.contains("<strong>")){
                int strongIndex = sentence.indexOf("</strong>");
                if(strongIndex > 0){
                    tempstr = sentence.substring(0, strongIndex + "</strong>".length());
                    words.add(tempstr.replace("<strong>","")
                            .replace("</strong>",""));
                    sentence = sentence.substring(strongIndex + "</strong>".length()).trim();
                }else{//没有找到</strong>，应该是格式错误才进来
                    words.add(tempstr.replace("<strong>","")
                            .replace("</strong>",""));
                    sentence = sentence.substring(flitIndex).trim();
                }
            }else{
                words.add(tempstr.replace("<strong>","")
                        .replace("</strong>",""));
                sentence = sentence.substring(flitIndex).trim();
            }
        }
    }

    //把单词列表的顺序随机打乱
    public static void mixSentenceWords(ArrayList<String> wordsList, ArrayList<String> words){
        if(wordsList == null || words == null){
            return;
        }

        words.clear();

        ArrayList<HashMap<String, String>> strwords = new ArrayList<HashMap<String, String>>();

        for (int index = 0; index < wordsList.size(); index++) {

            HashMap<String, String> strword = new HashMap<String, String>();
            strword.put("word", wordsList.get(index));
            strword.put("tag", "0");// 0:没有被排列，1:已经被排列
            strwords.add(strword);
        }

        //随机
        Random rand = new Random();
        int maxSize = strwords.size();
        // Each pass places exactly one word, so words ends up the same size as wordsList; an empty
        // list skips the loop.
        for (int index = 0; index < strwords.size(); index++) {

            //获得随机值
            int rIndex = rand.nextInt(maxSize);
            // Moves the pick off the current position, but the fallback scan below can still land
            // there, so a word can keep its original place.
            if(rIndex == index){
                rIndex++;
                if(rIndex >= strwords.size()){
                    rIndex = 0;
                }
            }

            HashMap<String, String> entry = strwords.get(rIndex);
            if (entry.get("tag").equals("0")) {

                words.add(entry.get("word"));
                entry.put("tag", "1");
            } else {
                //去寻找第一个不是1的
                for (int i = 0; i < strwords.size(); i++) {
                    rIndex++;
                    if(rIndex >= strwords.size()){
                        rIndex = 0;
                    }

                    HashMap<String, String> candidate = strwords.get(rIndex);

                    if (candidate.get("tag").equals("0")) {

                        words.add(candidate.get("word"));
                        candidate.put("tag", "1");
                        break;
                    }
                }
            }
        }

        strwords.clear();
    }

}
