/*
 * Runs a word-spelling screen. The word and its description come from the launching Intent, and
 * each character of the trimmed word gets a TextView slot in lay_write; letters start as the
 * blank_txt string while other characters stay fixed. Tapping one of the 26 letter buttons fills
 * the leftmost blank slot, and checkResult then joins the filled slots and compares them with the
 * word. A match shows the word and the tick image and plays the "right" clip. Audio is set up on
 * worker threads, and the activity's monitor guards ms_soundpool, map_soundid, mplayer and
 * mb_destroyed between those threads and onDestroy.
 */
package com.zalvorix.liquan.engcorner;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PinWordActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Holds one TextView per character of the trimmed word, added in initWriteUI.
     */
    private LinearLayout lay_write;
    private Button btn_result;
    private ImageButton iv_duicuo;
    private ImageButton ibtn_back;
    private ImageButton ibtn_charchg;
    private ImageButton ibtn_playvoice;
    private ImageButton ibtn_delete;
    private TextView tv_worddesc;
    /**
     * Description from the Intent extra "worddesc", shown in tv_worddesc only when non-null.
     */
    private String mstr_curworddesc;

    /**
     * Index i of this array and of minNormalChars is the same letter in the other case, which lets
     * the button labels switch case by index alone.
     */
    private static final String[] maxNormalChars = {
            "A","B","C","D","E","F","G","H","I",
            "J","K","L","M","N","O","P","Q","R",
            "S","T","U","V","W","X","Y","Z"
    };

    private static final String[] minNormalChars = {
            "a","b","c","d","e","f","g","h","i",
            "j","k","l","m","n","o","p","q","r",
            "s","t","u","v","w","x","y","z"
    };

    /**
     * Button i shows letter i of the letter arrays, and procBtnCharClick finds that index by
     * matching the clicked view's id here.
     */
    private static final int[] btnCharIds = {
            R.id.btn_char1,R.id.btn_char2,R.id.btn_char3,R.id.btn_char4,R.id.btn_char5,
            R.id.btn_char6,R.id.btn_char7,R.id.btn_char8,R.id.btn_char9,R.id.btn_char10,
            R.id.btn_char11,R.id.btn_char12,R.id.btn_char13,R.id.btn_char14,R.id.btn_char15,
            R.id.btn_char16,R.id.btn_char17,R.id.btn_char18,R.id.btn_char19,R.id.btn_char20,
            R.id.btn_char21,R.id.btn_char22,R.id.btn_char23,R.id.btn_char24,R.id.btn_char25,
            R.id.btn_char26
    };

    /**
     * Target word from the Intent extra "wordname"; it is trimmed before slots are built and
     * before comparing.
     */
    private String mstr_curwordname;
    /**
     * True when the buttons show uppercase; it starts false, so lowercase is shown first.
     */
    private boolean mb_isMaxChar;
    private ArrayList<Button> arrBtnChar;
    /**
     * Slot TextViews in word order; procPinWord, procDeleteChar and checkResult read and write
     * their text.
     */
    private ArrayList<TextView> arrTvChar;

    /**
     * Assigned by the loader thread only when the activity is not yet destroyed; read and released
     * under the activity's lock.
     */
    private SoundPool ms_soundpool;
    /**
     * Maps "right" and "wrong" to SoundPool sample ids. It is set to null if loading throws, which
     * playTipVoice checks for.
     */
    private Map<String,Integer> map_soundid;
    /**
     * Set by onDestroy so that a loader thread finishing later releases its own pool instead of
     * storing it.
     */
    private boolean mb_destroyed;

    /**
     * Plays the word's pronunciation; it is null after releaseMediaPlayer, and callers check for
     * that.
     */
    private MediaPlayer mplayer;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pinword);

        // Without an Intent both strings become empty, so initWriteUI builds no slots.
        Intent intent = getIntent();
        if(intent != null) {
            mstr_curwordname = intent.getStringExtra("wordname");
            mstr_curworddesc = intent.getStringExtra("worddesc");
        }
        else {
            mstr_curwordname = "";
            mstr_curworddesc = "";
        }


        mb_isMaxChar = false;

        ms_soundpool = null;
        map_soundid = new HashMap<>();
        // Returns at once; the samples load on a worker thread, and tip sounds stay silent until
        // it finishes.
        init_SoundPool();

        initMediaPlayer();

        // initUI must run first because initWriteUI adds slots to lay_write, which initUI looks
        // up.
        initUI();
        initWriteUI();
    }

    private void initUI() {

        lay_write = findViewById(R.id.lay_write);
        btn_result = findViewById(R.id.btn_result);
        iv_duicuo = findViewById(R.id.iv_duicuo);

        ibtn_delete = findViewById(R.id.ibtn_delete);
        ibtn_charchg = findViewById(R.id.ibtn_charchg);
        ibtn_back = findViewById(R.id.ibtn_back);
        tv_worddesc = findViewById(R.id.tv_worddesc);
        ibtn_playvoice = findViewById(R.id.ibtn_playvoice);

        if(mstr_curworddesc != null)
            tv_worddesc.setText(mstr_curworddesc);

        ibtn_back.setOnClickListener(this);
        ibtn_charchg.setOnClickListener(this);
        ibtn_delete.setOnClickListener(this);
        ibtn_playvoice.setOnClickListener(this);

        arrBtnChar = new ArrayList<>();
        try {
            // The exception is caught outside the loop, so a missing button stops binding the
            // remaining ones but leaves the screen running.
            for(int n = 0; n < 26; n++) {
                Button btn_char = (Button)findViewById(btnCharIds[n]);
                btn_char.setOnClickListener(this);
                arrBtnChar.add(btn_char);
            }
        }
        catch (Exception e) {e.printStackTrace();}

        // Labels the buttons in lowercase, since mb_isMaxChar is still false.
        refreshBtnCharTxt();
    }

    private void initWriteUI() {
        arrTvChar = new ArrayList<>();

        // Leading and trailing spaces get no slot. An empty word returns with arrTvChar empty, so
        // letter taps do nothing.
        String str_tmp = mstr_curwordname.trim();
        int n = str_tmp.length();
        if (n <= 0)
            return;

        String sp_char = getResources().getString(R.string.blank_txt);

        for (int i = 0; i < n; i++) {
            TextView tv = new TextView(this);
            // The view is added before getLayoutParams is read because the LinearLayout supplies
            // LinearLayout.LayoutParams when the view is added.
            lay_write.addView(tv);

            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tv
                    .getLayoutParams();
            lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            lp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            lp.setMargins(4, 4, 4, 4);
            tv.setLayoutParams(lp);

            tv.setTextColor(Color.BLACK);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);

            String strChar = str_tmp.substring(i, i + 1);
            // Letters start blank and other characters are shown as given; for "it's" the slots
            // are blank, blank, "'", blank.
            if (isNormalChar(strChar)) {
                strChar = sp_char;
                tv.setText(strChar);
            }
            else
                tv.setText(strChar);
            arrTvChar.add(tv);
        } // for
    }

    private void refreshBtnCharTxt() {
        try {
            for (int i = 0; i < 26; i++) {
                if (mb_isMaxChar) {
                    arrBtnChar.get(i).setText(maxNormalChars[i]);
                } else {
                    arrBtnChar.get(i).setText(minNormalChars[i]);
                }
            }

            // The toggle icon reflects the current case, so it is refreshed together with the
            // labels.
            if(mb_isMaxChar)
                ibtn_charchg.setImageResource(R.drawable.capyes);
            else
                ibtn_charchg.setImageResource(R.drawable.capno);
        }
        catch (Exception e) {e.printStackTrace();}
    }

    private boolean isNormalChar(String str) {
        boolean b_temp = false;
        for (int i = 0; i < 26; i++) {
            // Only a single ASCII letter matches, in either case; "", "ab" or "'" give false.
            if (minNormalChars[i].equals(str)
                    || maxNormalChars[i].equals(str)) {
                b_temp = true;
                break;
            }
        }
        return b_temp;
    }

    @Override
    protected void onDestroy() {

        // The flag is set and the pool released under the same lock the loader thread uses for its
        // hand-off, so exactly one side releases the pool.
        synchronized (this) {
            mb_destroyed = true;
            if(ms_soundpool != null) {
                ms_soundpool.release();
                ms_soundpool = null;
            }
        }

        releaseMediaPlayer();

        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ibtn_back:
                finish();
                break;
            case R.id.ibtn_charchg:
                mb_isMaxChar = !mb_isMaxChar;
                refreshBtnCharTxt();
                break;
            case R.id.ibtn_delete:
                procDeleteChar();
                break;
            case R.id.ibtn_playvoice:
                if(mplayer != null) {
                    // The stored voice type is passed as americaOrEnglish, and wordType "0"
                    // selects the local-file-or-URL branch of playVoice.
                    int voiceType = CacheInfoMgr.getVoiceType(this);
                    playVoice(mstr_curwordname, voiceType, "0");
                }
                break;
            default:
                // Any other clicked id is treated as a letter button; ids not in btnCharIds match
                // nothing.
                procBtnCharClick(view.getId());
                break;
        }
    }

    /**
     * 点击删除一个字母
     */
    private void procDeleteChar() {
        String sp_char = getResources().getString(R.string.blank_txt);

        try {
            int n = arrTvChar.size();
            // Scans from the end and blanks the last slot holding a letter; for slots
            // "c","a",blank the "a" is cleared. Fixed non-letter slots are skipped because
            // isNormalChar rejects them.
            for(int i = n - 1; i >= 0; i--) {
                if (isNormalChar(arrTvChar.get(i).getText().toString())) {
                    arrTvChar.get(i).setText(sp_char);
                    break;
                }
            }
        }
        catch (Exception e) {e.printStackTrace();}
    }

    private void procBtnCharClick(int viewId) {
        try {
            for(int i = 0; i < 26; i++) {
                if(btnCharIds[i] == viewId) {
                    // Uses the button's current label, so the inserted letter follows the case
                    // toggle.
                    String strChar = arrBtnChar.get(i).getText().toString();
                    procPinWord(strChar);
                    break;
                }
            }
        }
        catch (Exception e) {e.printStackTrace();}
    }

    /**
     * 拼一个单词字母
     * @param sch letter put into the first blank position
     */
    private void procPinWord(String sch) {

        String sp_char = getResources().getString(R.string.blank_txt);

        try {
            // Fills the leftmost blank slot. When no slot is blank the tap does nothing and
            // checkResult is not run.
            for (int i = 0; i < arrTvChar.size(); i++) {
                if (arrTvChar.get(i).getText().toString().equals(sp_char)) {
                    arrTvChar.get(i).setText(sch);
                    // 判断对否
                    checkResult();
                    break;
                }
            }
        }
        catch (Exception e) {e.printStackTrace();}
    }

    /**
     * 拼合结果是否正确
     */
    private void checkResult() {
        String sp_char = getResources().getString(R.string.blank_txt);

        int i = 0;

        StringBuilder sb = new StringBuilder("");
        try {
            // Collects slot text up to the first blank; a blank in the middle hides any letters
            // after it.
            for (i = 0; i < arrTvChar.size(); i++) {
                if (!arrTvChar.get(i).getText().toString().equals(sp_char)) {
                    sb.append(arrTvChar.get(i).getText());
                } else
                    break;
            } // for i

            // Exact, case-sensitive comparison with the trimmed mstr_curwordname. Only the filled
            // slots before the first blank are joined, so a partial word never matches, and
            // non-letter slots count as fixed characters of the word.
            if(sb.toString().equals(mstr_curwordname.trim())) {
                // Shows the untrimmed word as received in the Intent.
                btn_result.setText(mstr_curwordname);
                iv_duicuo.setVisibility(View.VISIBLE);
                playTipVoice("right");
            }
            else {
                btn_result.setText("");
                iv_duicuo.setVisibility(View.INVISIBLE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void init_SoundPool() {
        // Assets are loaded off the main thread; the pool is handed to the activity only at the
        // end, under the lock.
        new Thread() {
            @Override
            public void run() {
                SoundPool pool = null;
                try {
                    // API 21 and later use SoundPool.Builder with media attributes, and older
                    // versions use the legacy constructor; both allow 2 streams.
                    if (Build.VERSION.SDK_INT >= 21) {
                        AudioAttributes abs = new AudioAttributes.Builder()
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .setUsage(AudioAttributes.USAGE_MEDIA).build();
                        pool = new SoundPool.Builder()
                                .setMaxStreams(2)
                                .setAudioAttributes(abs).build();
                    } else {
                        // 设置同时播放的MP3（声音资源）的数量 // AudioManager.STREAM_MUSIC
                        // 設置聲音質量
                        pool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
                    }

                    AssetFileDescriptor afd = getAssets().openFd("right.mp3");
                    int sound_id;
                    try {
                        // load returns 0 on failure; the descriptor is closed in finally even if
                        // load throws.
                        sound_id = pool.load(afd, 1);
                    } finally {
                        afd.close();
                    }
                    if (sound_id == 0)
                        Log.i("soundpool load fail - ", "right.mp3");
                    else {
                        map_soundid.put("right", sound_id);
                    }

                    afd = getAssets().openFd("wrong.mp3");
                    try {
                        sound_id = pool.load(afd, 1);
                    } finally {
                        afd.close();
                    }
                    if (sound_id == 0)
                        Log.i("soundpool load fail - ", "wrong.mp3");
                    else {
                        map_soundid.put("wrong", sound_id);
                    }

                    // Stores the pool only if onDestroy has not run yet; otherwise this thread
                    // releases it.
                    synchronized (PinWordActivity.this) {
                        if (mb_destroyed)
                            pool.release();
                        else
                            ms_soundpool = pool;
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    // On any failure the pool is released and the map nulled, so playTipVoice
                    // returns early from then on.
                    if (pool != null)
                        pool.release();
                    synchronized (PinWordActivity.this) {
                        map_soundid.clear();
                        map_soundid = null;
                        ms_soundpool = null;
                    }
                }

            }
        }.start();
    }

    private void playTipVoice(String strkey) {
        synchronized (this) {
            // Returns without sound while loading is still running or after it failed.
            if(strkey == null || strkey.length() <= 0
                    || map_soundid == null || ms_soundpool == null)
                return;

            Integer i_soundid = map_soundid.get(strkey);
            if(i_soundid != null) {
                // Plays at 0.8 volume on both channels, priority 1, no repeat (loop 0), normal
                // rate 1.0.
                ms_soundpool.play(i_soundid, 0.8f, 0.8f, 1, 0, 1.0f);
            }
        }
    }

    private void playVoice(String strWord, int americaOrEnglish, String wordType) {
        if (strWord == null || strWord.trim().length() <= 0)
            return;
        // A null type becomes "0", and a non-numeric type plays nothing.
        if (null == wordType)
            wordType = "0";
        if (false == CacheInfoMgr.isNumeric(wordType))
            return;

        String strurl;
        // Type "1" plays straight from the URL returned by getWordVoiceBaiduURL.
        if(wordType.equals("1")) {
            strurl = CacheInfoMgr.getWordVoiceBaiduURL(this, strWord,
                    CacheInfoMgr.parse2Int(wordType));
            playVoiceSource(strurl);
        }
        else {
            // The typographic apostrophe is replaced with ASCII "'" before the file path and URL
            // are built from the word.
            strWord = strWord.replace("’", "'");
            strurl = CacheInfoMgr.getWordVoicePath(this, strWord,
                    americaOrEnglish, CacheInfoMgr.Instance().getSystemDBPath(this, strWord + ".mp3"));
            // A local copy of the clip is preferred; the URL from getWordVoiceURL is used only
            // when that file does not exist.
            if (new File(strurl).exists()) {
                playVoiceSource(strurl);
            } else {
                strurl = CacheInfoMgr.getWordVoiceURL(this, strWord, americaOrEnglish);
                playVoiceSource(strurl);
            }
        }
    }

    private void playVoiceSource(String strSource) {
        if(strSource == null || strSource.length() <= 0)
            return;

        // The data source is set on a worker thread. prepareAsync() does not block, and the clip
        // is started by the prepared listener set in initMediaPlayer.
        new Thread() {
            @Override
            public void run() {
                try {
                    // The lock keeps releaseMediaPlayer from freeing the player while it is being
                    // reset or prepared.
                    synchronized (PinWordActivity.this) {
                        if(mplayer != null) {
                            // reset returns a player that was used before to the idle state, which
                            // setDataSource requires.
                            mplayer.reset();
                            mplayer.setDataSource(strSource);

                            mplayer.prepareAsync();
                        }
                    }
                }
                catch (Exception e) {e.printStackTrace();}
            }
        }.start();
    }


    private void initMediaPlayer() {
        mplayer = new MediaPlayer();
        // Playback starts only in this listener, after prepareAsync completes; start runs under
        // the lock so it cannot overlap a release.
        mplayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                synchronized (PinWordActivity.this) {
                    try {
                        mp.start();
                    }
                    catch (IllegalStateException e) {e.printStackTrace();}
                }
            }
        });
    }

    private void releaseMediaPlayer() {
        synchronized (this) {
            if(mplayer != null) {
                // The field is set to null afterwards, so later clicks and worker threads skip the
                // player.
                mplayer.stop();
                mplayer.release();
                mplayer = null;
            }
        }
    }
}
