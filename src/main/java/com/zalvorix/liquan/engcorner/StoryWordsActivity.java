/*
 * Shows the word list for one story, described by the "storyinfo" bundle of the launching intent,
 * and lets the user open a single word or start a learning run over the whole list. load_Content
 * reads a per-story text file when one exists; otherwise it fetches the same text from the server
 * on a background thread. That result comes back through StoryWordActHandler on the main thread,
 * is parsed by showWordList into marr_WordList, and is then written to the file by
 * saveWordListLocal. The text is a series of key=value; records separated by DATA_FLIT_KEY, and
 * saveGroupData writes that same format when learning state is reset. After each list is shown,
 * tryDnLoadWordVoice makes sure word audio is available, while a broadcast, a pull to refresh and
 * a return from the learning screen each call load_Content again.
 */
package com.zalvorix.liquan.engcorner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class StoryWordsActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Separator between word records, used both when splitting text in showWordList and when
     * writing it in saveGroupData, so both sides depend on the same value.
     */
    static final String DATA_FLIT_KEY = "<br>";
    private ImageButton ibtn_back;
    private Button btn_conlearn;
    private Button btn_restart;
    private ListView lv_wordlist;
    private StoryWordAdapter lvwordAdapter;
    private Handler mh_ProcessHandler;

    private VpSwipeRefreshLayout swipe_layout;
    private TextView tv_title;
    /**
     * Story data from the intent's "storyinfo" bundle; its "keytitle" names the local file, the
     * server query and the audio archive, and "entitle" is passed on to the learning screen. Most
     * methods here stop early when it is null.
     */
    private Bundle map_storydata = null;
    /**
     * Backs the list view: the adapter holds this same instance, so showWordList refills it in
     * place with clear and add instead of replacing it, then notifies the adapter. Each map uses
     * the keys written by saveGroupData, plus "diyornot" set to "Y" for words found in the DIY
     * book.
     */
    private ArrayList<HashMap<String, String>> marr_WordList;
    private BroadcastReceiver dnwordlistReiceiver;
    /**
     * True from onCreate until onDestroy; the handler drops download results that arrive after the
     * activity is destroyed.
     */
    private boolean mb_isActivityRun;

    /**
     * Message codes for the download thread's success and failure results, matched in
     * StoryWordActHandler.handleMessage.
     */
    private static final int MSG_ACLOADWORDS_OK = 0x6010;
    private static final int MSG_ACLOADWORDS_NOK = 0x6011;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stwords);

        Intent intent = getIntent();
        if (intent != null) {
            map_storydata = intent.getBundleExtra("storyinfo");
        }

        // Set before the handler exists and before the first load, so results delivered by the
        // handler are accepted.
        mb_isActivityRun = true;
        mh_ProcessHandler = new StoryWordActHandler(this);

        // A broadcast with the STORYLN action reloads the list through load_Content; other actions
        // fall to the empty default case.
        dnwordlistReiceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                String str_action = intent.getAction();
                switch (str_action) {
                    case "com.zalvorix.liquan.engcorner.STORYLN":
                        load_Content();
                        break;
                    default:
                        break;
                }
            }
        };

        // Registered here and unregistered in onDestroy, so broadcast reloads happen only while
        // the activity exists.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zalvorix.liquan.engcorner.STORYLN");
        //注册广播
        registerReceiver(dnwordlistReiceiver, filter);
        // initUI has to run before load_Content, because showWordList fills marr_WordList and the
        // adapter created there and returns early while the list is still null.
        initUI();
        load_Content();
    }

    private void initUI() {
        swipe_layout = (VpSwipeRefreshLayout) findViewById(R.id.vpswipe_layout);
        ibtn_back = (ImageButton) findViewById(R.id.ibtn_back);
        tv_title = (TextView) findViewById(R.id.tv_title);
        btn_restart = (Button) findViewById(R.id.btn_restart);
        btn_conlearn = (Button) findViewById(R.id.btn_conlearn);
        lv_wordlist = (ListView) findViewById(R.id.lv_wordlist);
        btn_restart.setOnClickListener(this);
        btn_conlearn.setOnClickListener(this);
        ibtn_back.setOnClickListener(this);

        marr_WordList = new ArrayList<>();
        lvwordAdapter = new StoryWordAdapter(this, marr_WordList);
        lv_wordlist.setAdapter(lvwordAdapter);

        lv_wordlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ignores bad positions, missing rows and rows without a word name; only then are
                // the word's name and description handed to LearnWordActivity.
                if (marr_WordList == null) {
                    return;
                }

                if (position < 0 || position >= marr_WordList.size()) {
                    return;
                }

                HashMap<String, String> itemInfo = marr_WordList.get(position);
                if (itemInfo == null) {
                    return;
                }

                String strWordName = itemInfo.get("wordname");
                String strWordDesc = itemInfo.get("worddesc");
                if (strWordName == null || strWordName.length() <= 0) {
                    return;
                }

                Intent intent = new Intent(StoryWordsActivity.this, LearnWordActivity.class);
                intent.putExtra("wordname", strWordName);
                intent.putExtra("worddesc", strWordDesc);
                startActivity(intent);
            }
        });

        // A pull to refresh re-runs load_Content, so when the local file exists it re-reads that
        // file rather than asking the server.
        swipe_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                load_Content();
            }
        });
    }

    /**
     * Parses strDesc by cutting it at each DATA_FLIT_KEY and reading each piece's fields by key
     * through CacheInfoMgr.getValueByKey. For example
     * "wordname=apple;...<br>wordname=pear;...<br>" gives two rows; text after the last separator
     * is dropped, and text with no separator at all gives an empty list. A null strDesc leaves the
     * current list untouched.
     */
    private void showWordList(String strDesc) {

        if (marr_WordList == null) {
            return;
        }

        if (strDesc == null) {
            return;
        }

        // Cleared before parsing, so each call replaces the list instead of appending to it.
        marr_WordList.clear();
        String keyRemove = DATA_FLIT_KEY;
        String keyValue = strDesc;
        int index = -1;
        Set<String> setDiyWord = new HashSet<>();
        // Fills the set with the word names of the "SYSBOOK_DIY" book, used below to flag matching
        // rows.
        CacheInfoMgr.Instance().loadWordfromBook(this, "SYSBOOK_DIY", setDiyWord);
        do {
            String strValue = null;
            index = keyValue.indexOf(keyRemove);
            if (index < 0) {
                break;
            }

            if (keyValue.length() <= 0) {
                break;
            }

            // Takes the record before the separator and keeps the rest for the next pass:
            // "a<br>b<br>" yields "a" and leaves "b<br>".
            strValue = keyValue.substring(0, index);
            keyValue = keyValue.substring(index + keyRemove.length());

            String strWordName = CacheInfoMgr.getValueByKey(strValue, "wordname");
            String strWordDesc = CacheInfoMgr.getValueByKey(strValue, "worddesc");
            String strBookID = CacheInfoMgr.getValueByKey(strValue, "bookid");
            String strEngVoice = CacheInfoMgr.getValueByKey(strValue, "engvoice");
            String strAmVoice = CacheInfoMgr.getValueByKey(strValue, "amvoice");
            String strHavePic = CacheInfoMgr.getValueByKey(strValue, "havepic");
            String strRemark = CacheInfoMgr.getValueByKey(strValue, "remark");
            String strState = CacheInfoMgr.getValueByKey(strValue, "wordstate");
            String strTestState = CacheInfoMgr.getValueByKey(strValue, "teststate");
            String strVoiceSrc = CacheInfoMgr.getValueByKey(strValue, "voicesrc");

            // Missing states default to wordstate "0" and teststate "1", the same values
            // initLearnStateAndSave writes on a restart; a missing voicesrc becomes "0", while an
            // empty one is kept as it is.
            if (strState == null || strState.length() <= 0) {
                strState = "0";
            }

            if (strTestState == null || strTestState.length() <= 0) {
                strTestState = "1";
            }

            if (strVoiceSrc == null) {
                strVoiceSrc = "0";
            }

            HashMap<String, String> itemInfo = new HashMap<>();

            itemInfo.put("wordname", strWordName);
            itemInfo.put("worddesc", strWordDesc);
            itemInfo.put("bookid", strBookID);
            itemInfo.put("engvoice", strEngVoice);
            itemInfo.put("amvoice", strAmVoice);
            itemInfo.put("havepic", strHavePic);
            itemInfo.put("remark", strRemark);
            itemInfo.put("wordstate", strState);
            itemInfo.put("teststate", strTestState);
            itemInfo.put("voicesrc", strVoiceSrc);

            // Rows whose name is not in the set get no "diyornot" key at all rather than a
            // different value.
            for (String str_use : setDiyWord) {
                if (str_use.equals(strWordName)) {
                    itemInfo.put("diyornot", "Y");
                    break;
                }
            }

            marr_WordList.add(itemInfo);
        } while (true);

        if (lv_wordlist != null) {
            lvwordAdapter.notifyDataSetChanged();
        }

        // The buttons are only ever enabled here, never disabled, so a parse that yields no rows
        // leaves them as they were.
        if (lv_wordlist != null
                && marr_WordList != null
                && marr_WordList.size() > 0) {
            btn_conlearn.setEnabled(true);
            btn_restart.setEnabled(true);
        }

        // Runs after every parse, so the audio check sees the freshly built list.
        tryDnLoadWordVoice();
    }

    /**
     * The local file takes precedence: the server is asked only when no file exists yet for this
     * story, so once a list has been saved, later loads, refreshes and broadcasts all read the
     * file. The local branch finishes synchronously and stops the refresh indicator here; the
     * network branch stops it in the handler.
     */
    private void load_Content() {
        if (existLocalList()) {
            showLocalData();

            if (swipe_layout != null) {
                swipe_layout.setRefreshing(false);
            }
        } else {
            loadNetData();
        }
    }

    /**
     * Reports whether the story's file, named keytitle plus ".txt" through
     * CacheInfoMgr.getStoryWordPathFile, exists; with no story data it returns false.
     */
    private boolean existLocalList() {

        boolean b_ret = false;

        do {
            if (map_storydata == null) {
                break;
            }

            String str_docpath = CacheInfoMgr.getStoryWordPathFile(this,
                    map_storydata.getString("keytitle") + ".txt");

            File file_doc = new File(str_docpath);
            if (file_doc.exists()) {
                b_ret = true;
            }
        } while (false);

        return b_ret;
    }

    /**
     * Writes str_desc over the story's file, creating missing parent folders first. Null or empty
     * text is not written, so an empty response does not erase a saved list, and I/O errors are
     * only printed.
     */
    private void saveWordListLocal(String str_desc) {
        do {
            if (str_desc == null
                    || str_desc.length() <= 0) {
                break;
            }

            if (map_storydata == null) {
                break;
            }

            String str_docpath = CacheInfoMgr.getStoryWordPathFile(this,
                    map_storydata.getString("keytitle") + ".txt");
            File file_doc = new File(str_docpath);
            try {
                if (!file_doc.exists()) {
                    if (file_doc.getParentFile().exists() == false) {
                        file_doc.getParentFile().mkdirs();
                    }

                    file_doc.createNewFile();
                }
                // FileWriter truncates the file, so it holds only the latest text.
                FileWriter fileWriter = new FileWriter(file_doc);
                fileWriter.write(str_desc);
                fileWriter.flush();
                fileWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } while (false);
    }

    /**
     * Reads the story's file line by line and joins the non-blank lines with nothing between them
     * before parsing with showWordList; line breaks therefore carry no meaning in the stored
     * format, which relies on DATA_FLIT_KEY instead.
     */
    private void showLocalData() {
        do {
            if (map_storydata == null) {
                break;
            }

            String str_docpath = CacheInfoMgr.getStoryWordPathFile(this,
                    map_storydata.getString("keytitle") + ".txt");
            File file_doc = new File(str_docpath);
            if (!file_doc.exists()) {
                break;
            }

            BufferedReader in = null;
            InputStream inputStream = null;
            StringBuilder strData = new StringBuilder();

            try {
                inputStream = new FileInputStream(file_doc);
                in = new BufferedReader(new InputStreamReader(inputStream));
                String strline = in.readLine();
                while (strline != null) {
                    if (strline.trim().length() > 0) {
                        strData.append(strline);
                    }

                    strline = in.readLine();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    in.close();
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            showWordList(strData.toString());
        } while (false);
    }

    /**
     * Builds the request from the server address, the story_words_asp resource and "?storyid="
     * plus keytitle; for keytitle "S12" the query part is "?storyid=S12". DownLoad_Link_String
     * returns at once while the download runs on its own thread.
     */
    private void loadNetData() {
        if (map_storydata == null) {
            return;
        }

        String mUrl = CacheInfoMgr.getIpAddress(this);
        mUrl += getResources().getString(R.string.story_words_asp);
        String strParam = "";
        String id = map_storydata.getString("keytitle");
        strParam = strParam + "?" + "storyid" + "=" + id;
        mUrl += strParam;

        DownLoad_Link_String(mUrl, MSG_ACLOADWORDS_OK, MSG_ACLOADWORDS_NOK);

        if (swipe_layout != null) {
            swipe_layout.setRefreshing(true);
        }
    }

    @Override
    protected void onDestroy() {
        // Clearing the flag first makes the handler ignore any download that finishes later.
        mb_isActivityRun = false;

        if (dnwordlistReiceiver != null) {
            unregisterReceiver(dnwordlistReiceiver);
        }

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Returning from a learning run started by either button reloads the list, re-reading the
        // file so the rows show its current saved state.
        if (requestCode == CacheInfoMgr.LEARN_FIN_CODE) {
            load_Content();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibtn_back:
                finish();
                break;
            case R.id.btn_restart:
                procRestartLearn();
                break;
            case R.id.btn_conlearn:
                procContinueLearn();
                break;
            default:
                break;
        }
    }

    /**
     * Treats the story as finished only when every row's wordstate passes CacheInfoMgr.isNumeric
     * and parses to at least 100; with states "100" and "40" the second row ends the scan and the
     * learning screen opens. A null row ends the method with no action, and an empty list counts
     * as finished, which shows the restart dialog.
     */
    private void procContinueLearn() {
        do {
            if (marr_WordList == null || map_storydata == null) {
                break;
            }

            boolean b_allcomplete = true;
            boolean b_abnormal = false;

            for (int i = 0; i < marr_WordList.size(); i++) {
                HashMap<String, String> itemMap = marr_WordList.get(i);
                if (itemMap == null) {
                    b_abnormal = true;
                    break;
                }

                String str_progress = itemMap.get("wordstate");
                if (str_progress == null) {
                    b_allcomplete = false;
                    break;
                }

                if (str_progress.length() < 0
                        || !CacheInfoMgr.isNumeric(str_progress)
                        || CacheInfoMgr.parse2Int(str_progress) < 100) {
                    b_allcomplete = false;
                    break;
                }
            }

            if (!b_abnormal) {
                if (!b_allcomplete) {
                    String str_id = map_storydata.getString("keytitle");
                    String entitle = map_storydata.getString("entitle");
                    Bundle bundle = new Bundle();
                    bundle.putString("bookid", str_id);
                    bundle.putString("storyinfo", entitle);
                    Intent intent = new Intent(StoryWordsActivity.this, LearnStoryWordActivity.class);
                    intent.putExtra("wordlist", bundle);
                    startActivityForResult(intent, CacheInfoMgr.LEARN_FIN_CODE);
                } else {
                    // The negative button resets and restarts the run through procRestartLearn;
                    // the positive button has no listener and only closes the dialog.
                    AlertDialog.Builder warndlg = new AlertDialog.Builder(this)
                            .setTitle("温馨提示")
                            .setMessage("已经全部学完，是否重新学习？")
                            .setNegativeButton("重新学习", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    procRestartLearn();
                                }
                            })
                            .setPositiveButton("不学了", null);
                    warndlg.show();
                }
            }
        } while (false);
    }

    /**
     * Resets every row and saves the file before the learning screen starts; that screen receives
     * only "bookid" (the keytitle) and "storyinfo" (the entitle), not the list. The request code
     * brings control back to onActivityResult.
     */
    private void procRestartLearn() {
        do {
            if (map_storydata == null || marr_WordList == null) {
                break;
            }

            initLearnStateAndSave();

            String str_id = map_storydata.getString("keytitle");
            String entitle = map_storydata.getString("entitle");
            Bundle bundle = new Bundle();
            bundle.putString("bookid", str_id);
            bundle.putString("storyinfo", entitle);
            Intent intent = new Intent(StoryWordsActivity.this, LearnStoryWordActivity.class);
            intent.putExtra("wordlist", bundle);
            startActivityForResult(intent, CacheInfoMgr.LEARN_FIN_CODE);
        } while (false);
    }

    /**
     * Sets wordstate "0" and teststate "1" on each row, changing the maps shared with the adapter
     * in place, then saves the whole list; null rows are skipped.
     */
    private void initLearnStateAndSave() {
        do {
            if (marr_WordList == null || map_storydata == null) {
                break;
            }

            for (int j = 0; j < marr_WordList.size(); j++) {
                HashMap<String, String> itemMap = marr_WordList.get(j);
                if (itemMap == null) {
                    continue;
                }

                itemMap.put("wordstate", "0");
                itemMap.put("teststate", "1");
            }
            saveGroupData(marr_WordList);
        } while (false);
    }

    /**
     * Serialises each row as ten key=value; pairs followed by DATA_FLIT_KEY, the format
     * showWordList parses; "diyornot" is not written because showWordList rebuilds it from the DIY
     * book. A missing value is appended as the text "null", and an empty list produces empty text,
     * which saveWordListLocal does not write.
     */
    private void saveGroupData(ArrayList<HashMap<String, String>> arr_words) {
        do {
            if (arr_words == null) {
                break;
            }

            StringBuilder strDesc = new StringBuilder();
            for (int i = 0; i < arr_words.size(); i++) {
                HashMap<String, String> map_word = arr_words.get(i);
                String str_wordname = map_word.get("wordname");
                String str_worddesc = map_word.get("worddesc");
                String str_bookid = map_word.get("bookid");
                String str_engvoice = map_word.get("engvoice");
                String str_amvoice = map_word.get("amvoice");
                String str_havepic = map_word.get("havepic");
                String str_wordstate = map_word.get("wordstate");
                String str_teststate = map_word.get("teststate");
                String str_remark = map_word.get("remark");
                String str_voicesrc = map_word.get("voicesrc");

                strDesc.append("wordname");
                strDesc.append("=");
                strDesc.append(str_wordname);
                strDesc.append(";");

                strDesc.append("worddesc");
                strDesc.append("=");
                strDesc.append(str_worddesc);
                strDesc.append(";");

                strDesc.append("bookid");
                strDesc.append("=");
                strDesc.append(str_bookid);
                strDesc.append(";");

                strDesc.append("engvoice");
                strDesc.append("=");
                strDesc.append(str_engvoice);
                strDesc.append(";");

                strDesc.append("amvoice");
                strDesc.append("=");
                strDesc.append(str_amvoice);
                strDesc.append(";");

                strDesc.append("havepic");
                strDesc.append("=");
                strDesc.append(str_havepic);
                strDesc.append(";");

                strDesc.append("wordstate");
                strDesc.append("=");
                strDesc.append(str_wordstate);
                strDesc.append(";");

                strDesc.append("teststate");
                strDesc.append("=");
                strDesc.append(str_teststate);
                strDesc.append(";");

                strDesc.append("remark");
                strDesc.append("=");
                strDesc.append(str_remark);
                strDesc.append(";");

                strDesc.append("voicesrc");
                strDesc.append("=");
                strDesc.append(str_voicesrc);
                strDesc.append(";");

                strDesc.append(DATA_FLIT_KEY);
            }
            saveWordListLocal(strDesc.toString());
        } while (false);
    }

    /**
     * Makes sure word audio exists for the story: nothing happens when the sampled files are
     * present; otherwise an existing archive named after makeStoryId is unzipped into the system
     * DB folder, and with no archive DnWordVoiceService is started to fetch it.
     */
    private void tryDnLoadWordVoice() {
        do {
            if (map_storydata == null) {
                break;
            }

            String str_storyid = makeStoryId(map_storydata.getString("keytitle"));
            if (haveLocalWordVoice()) {
                break;
            }

            if (storyHaveVoiceZip(str_storyid)) {
                // 解压相关术语语音压缩包
                CacheInfoMgr.upZipFile(
                        CacheInfoMgr.Instance().getSystemDBFilePath(this, str_storyid + ".zip"),
                        CacheInfoMgr.Instance().getSystemDBPath(this, str_storyid + ".zip")
                );

            } else {
                startDnVoiceZip(str_storyid);
            }
        } while (false);
    }

    /**
     * Appends "WORD" to the story key, so "S12" becomes "S12WORD" and its archive "S12WORD.zip".
     */
    private String makeStoryId(String strID) {
        return strID + "WORD";
    }

    /**
     * Checks the voice file path of each row in order, skipping null rows: it returns false at the
     * first missing file and true if the checked files all exist. An empty list gives false, so
     * tryDnLoadWordVoice goes on to unzip or download.
     */
    private boolean haveLocalWordVoice() {
        boolean b_ret = false;

        do {
            if (marr_WordList == null
                    || marr_WordList.size() <= 0) {
                b_ret = false;
                break;
            }

            for (int i = 0; i < marr_WordList.size(); i++) {
                HashMap<String, String> itemMap = marr_WordList.get(i);
                if (itemMap == null) {
                    continue;
                }

                String str_wordname = itemMap.get("wordname");
                String path_sound = CacheInfoMgr.getWordVoicePath(
                        StoryWordsActivity.this,
                        str_wordname,
                        0,
                        CacheInfoMgr.Instance().getSystemDBPath(
                                StoryWordsActivity.this,
                                str_wordname + ".mp3"
                        )
                );

                if (!new File(path_sound).exists()) {
                    b_ret = false;
                    break;
                } else {
                    b_ret = true;
                    // Stops after index 10, so at most eleven files are checked; a story with 30
                    // words counts as having audio when its first eleven files exist.
                    if (i >= 10) {
                        break;
                    }
                }
            }
        } while (false);

        return b_ret;
    }

    /*
     * 判断术语语音压缩包是否存在
     */
    private boolean storyHaveVoiceZip(String str_id) {
        // Looks for the archive under CacheInfoMgr's system DB file path; a null or empty id is
        // reported as present.
        do {
            if (str_id == null || str_id.length() <= 0) {
                return true;
            }

            String voicezip = CacheInfoMgr.Instance().getSystemDBFilePath(this, str_id + ".zip");
            if (new File(voicezip).exists()) {
                return true;
            }
        } while (false);

        return false;
    }

    /*
     * 下载单词语音文件
     */
    private void startDnVoiceZip(String str_id) {
        // The story id travels in a "bookinfo" bundle under "bookid" for DnWordVoiceService;
        // startService returns at once.
        Bundle bundle = new Bundle();
        bundle.putString("bookid", str_id);
        Intent intent = new Intent(this, DnWordVoiceService.class);
        intent.putExtra("bookinfo", bundle);
        startService(intent);
    }

    /**
     * Runs a blocking GET on a new thread with 15-second connect and read timeouts, then posts the
     * trimmed body with code what, or posts failcode on a non-success status or an I/O error.
     * Results reach the views only through mh_ProcessHandler, created on the main thread in
     * onCreate, so handleMessage runs there.
     */
    private void DownLoad_Link_String(final String strUrl, final int what, final int failcode) {
        new Thread() {
            @Override
            public void run() {
                OkHttpClient.Builder mbuilder = new OkHttpClient.Builder();
                mbuilder.connectTimeout(15L, TimeUnit.SECONDS);
                mbuilder.readTimeout(15L, TimeUnit.SECONDS);
                OkHttpClient client = mbuilder.build();
                Request.Builder builder = new Request.Builder();
                Request request = builder.get().url(strUrl).build();
                final Call call = client.newCall(request);
                try {
                    Response response = call.execute();
                    if (response.isSuccessful()) {
                        String json_result = response.body().string();
                        json_result = json_result.trim();
                        //将返回的结果在handler函数中更新到主线程中的ui控件中
                        if (mh_ProcessHandler != null) {
                            Message message = mh_ProcessHandler.obtainMessage();
                            message.what = what;
                            message.obj = json_result;
                            mh_ProcessHandler.sendMessage(message);
                        }
                    } else {
                        // The body is closed on this path because it is not read.
                        response.body().close();
                        //将返回的结果在handler函数中更新到主线程中的ui控件中
                        mh_ProcessHandler.sendEmptyMessage(failcode);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    //将返回的结果在handler函数中更新到主线程中的ui控件中
                    mh_ProcessHandler.sendEmptyMessage(failcode);
                }
            }
        }.start();
    }

    /**
     * Holds the activity weakly so queued messages do not keep a finished activity in memory;
     * messages are dropped once it is gone or destroyed.
     */
    private static class StoryWordActHandler extends android.os.Handler {
        private final WeakReference<StoryWordsActivity> mActivity;

        public StoryWordActHandler(StoryWordsActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            StoryWordsActivity owner = mActivity.get();
            if (owner == null || !owner.mb_isActivityRun) {
                return;
            }

            switch (msg.what) {
                case MSG_ACLOADWORDS_OK:
                    String strResult = (String) msg.obj;
                    // Shows the list before saving it; the save makes later loads take the local
                    // branch of load_Content.
                    owner.showWordList(strResult);
                    owner.saveWordListLocal(strResult);

                    if (owner.swipe_layout != null) {
                        owner.swipe_layout.setRefreshing(false);
                    }
                    break;
                case MSG_ACLOADWORDS_NOK:
                    // On failure the current list and file stay as they are; only a toast is shown
                    // and the refresh indicator stopped.
                    Toast.makeText(owner, "加载系统单词列表失败！", Toast.LENGTH_SHORT).show();

                    if (owner.swipe_layout != null) {
                        owner.swipe_layout.setRefreshing(false);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
