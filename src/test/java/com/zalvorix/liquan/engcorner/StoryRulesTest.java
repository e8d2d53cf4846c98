/*
 * Checks the ground rules the story features rest on, against the running app under Robolectric.
 * It covers four things: every bundled story and picture-book key has a matching asset zip and the
 * reverse, the places on disk and on the server where voices, pages and zips sit, that VIP-only
 * items start their download service only for a VIP learner, and how learning and testing move the
 * saved word states. writeWords and states are shared by the last two tests. One seeds a word file
 * in the app's story folder before the screens read it, and the other reads the states back after
 * the screens have written them.
 */
package com.zalvorix.liquan.engcorner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.zalvorix.liquan.engcorner.StoryJobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the story jobs rest on: bundled items, file paths, the VIP gate and the story word file. */
public class StoryRulesTest extends AppTestBase {

    /**
     * Takes word/state pairs, so the array must have even length. Each pair becomes one
     * semicolon-separated record line ending in "<br>", with its description numbered by pair
     * index. For example, "family","0","happy","50" gives two lines with descriptions 释义0 and 释义1
     * and states 0 and 50.
     */
    static void writeWords(String key, String... wordStates) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < wordStates.length; i += 2) {
            sb.append("wordname=").append(wordStates[i]).append(";worddesc=释义").append(i / 2).append(";bookid=").append(key)
                    .append(";engvoice=;amvoice=;havepic=0;wordstate=").append(wordStates[i + 1]).append(";remark=;teststate=1;voicesrc=0;<br>\n");
        }
        // The story folder may not exist yet in a fresh test database directory. The file is
        // written whole, replacing any earlier one for this key.
        db("story").mkdirs();
        Files.write(db("story/" + key + ".txt").toPath(), sb.toString().getBytes("UTF-8"));
    }

    /**
     * Collects every wordstate value in file order, separated by spaces, so a five-word file reads
     * like "50 65 80 95 100". A file with no records gives an empty string.
     */
    static String states(String key) throws Exception {
        Matcher m = Pattern.compile("wordstate=(\\d+);").matcher(new String(Files.readAllBytes(db("story/" + key + ".txt").toPath()), "UTF-8"));
        StringBuilder sb = new StringBuilder();
        while (m.find()) sb.append(m.group(1)).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void bundledItemsHaveTheirZipsAndListRecordsParse() throws Exception {
        // Each group holds three parallel arrays: the keys, English titles and Chinese titles of
        // the bundled stories and picture books.
        String[][] s = {ReadTalkActivity.arrLocalStoryKeytitles, ReadTalkActivity.arrLocalStoryEnTitles, ReadTalkActivity.arrLocalStoryChtitles};
        String[][] h = {DrawListActivity.arrLocalDrawKeytitles, DrawListActivity.arrLocalDrawEnTitles, DrawListActivity.arrLocalDrawChtitles};
        assertEquals(21, s[0].length);
        assertEquals(23, h[0].length);
        for (String[][] arrays : new String[][][]{s, h}) {
            assertEquals(arrays[0].length, arrays[1].length);
            assertEquals(arrays[0].length, arrays[2].length);
            // Opening throws if the asset is absent, so each listed key must ship as key.zip.
            for (String key : arrays[0]) context().getAssets().open(key + ".zip").close();
        }
        List<String> listed = new java.util.ArrayList<>(Arrays.asList(s[0]));
        listed.addAll(Arrays.asList(h[0]));
        // This is the reverse check: every zip in the asset root must be one of the listed keys,
        // found by dropping the four-character ".zip" suffix.
        for (String f : context().getAssets().list("")) {
            if (f.endsWith(".zip")) assertTrue(f, listed.contains(f.substring(0, f.length() - 4)));
        }

        String record = "keytitle=LT001;entitle=At the Restaurant;chtitle=在餐馆;wordtag=1;viptag=1;";
        assertEquals("LT001", CacheInfoMgr.getValueByKey(record, "keytitle"));
        assertEquals("1", CacheInfoMgr.getValueByKey(record, "viptag"));
        // A key the record lacks reads as empty. A value without its closing semicolon also reads
        // as empty, so every field in a list record must end with ';'.
        assertEquals("", CacheInfoMgr.getValueByKey(record, "remark"));
        assertEquals("", CacheInfoMgr.getValueByKey("viptag=1", "viptag"));
    }

    @Test
    public void pagesAndVoicesLieWhereTheZipsPutThem() throws Exception {
        Context c = context();
        // The file name argument does not change the base here: it resolves to the test database
        // directory.
        String base = CacheInfoMgr.Instance().getSystemDBPath(c, "S001.zip");
        assertEquals(db("").getPath(), new File(base).getPath());
        assertEquals(base + "/story/S001.mp3", CacheInfoMgr.getStoryVoicePath(c, "S001", base));
        assertEquals(base + "/story/S001/1.mp3", CacheInfoMgr.getStoryVoicePath(c, "S001", base, 1));
        assertEquals(base + "/story/S001.zip", CacheInfoMgr.getStoryVoiceZipPath(c, "S001", base));
        assertEquals(base + "/story/all/HC001.zip", CacheInfoMgr.getStoryDrawZipPath(c, "HC001", base));
        assertEquals(base + "/story/all/HC001/2.jpg", CacheInfoMgr.getStoryDrawPath(c, "HC001", base, 2));
        assertEquals(base + "/story/RA001.txt", CacheInfoMgr.getStoryWordPathFile(c, "RA001.txt"));
        // A blank key yields an empty path rather than a file under the story folder.
        assertEquals("", CacheInfoMgr.getStoryVoicePath(c, " ", base, 0));
        String ip = c.getString(R.string.ip_address);
        // Server paths hang off the ip_address string. In these cases the folder after story/
        // follows the key's first letter (S, L, H), and picture-book zips sit under all/.
        assertEquals(ip + "story/S/voice/S001.mp3", CacheInfoMgr.getStoryVoiceURL(c, "S001"));
        assertEquals(ip + "story/L/voice/LT001.zip", CacheInfoMgr.getStoryVoiceZipURL(c, "LT001"));
        assertEquals(ip + "story/H/all/HC001.zip", CacheInfoMgr.getStoryDrawZipURL(c, "HC001"));

        // The bundled zips unpack onto the voice paths the players read.
        new File(base, "story").mkdirs();
        // Each asset zip is first copied to the path a download would save it to, so upZipFile
        // works on the same file it would in the app.
        for (String key : new String[]{"S001", "HC001"}) {
            File zip = new File(CacheInfoMgr.getStoryVoiceZipPath(c, key, base));
            try (InputStream in = c.getAssets().open(key + ".zip"); FileOutputStream out = new FileOutputStream(zip)) {
                out.write(in.readAllBytes());
            }
            assertTrue(CacheInfoMgr.upZipFile(zip.getPath(), base + "/story"));
            // Page 1 of each item must land where the numbered voice path points.
            assertTrue(new File(CacheInfoMgr.getStoryVoicePath(c, key, base, 1)).exists());
        }
        // The story's single whole-story voice file also comes out of its zip.
        assertTrue(new File(CacheInfoMgr.getStoryVoicePath(c, "S001", base)).exists());
        File broken = new File(base, "story/broken.zip");
        Files.write(broken.toPath(), "not a zip".getBytes());
        // An unreadable archive makes upZipFile return false and removes the bad zip, so a broken
        // download is not left behind.
        assertFalse(CacheInfoMgr.upZipFile(broken.getPath(), base + "/story"));
        assertFalse(broken.exists());
    }

    /**
     * For a VIP learner, the item's download service must be the next started service and no
     * dialog text may show. Otherwise no service starts, the dialog carries the given question,
     * and it is dismissed so the next step begins without it.
     */
    static void checkGate(boolean vip, String question, Class<?> service) {
        Intent started = shadowOf(app()).getNextStartedService();
        if (vip) {
            assertEquals(service.getName(), started.getComponent().getClassName());
            assertEquals("", dialogText());
        } else {
            assertNull(started);
            assertTrue(dialogText().contains(question));
            ShadowDialog.getLatestDialog().dismiss();
        }
    }

    @Test
    public void vipItemsNeedTheServersVipTag() {
        // A seed user the server says is not VIP, then the tests' VIP learner.
        for (String[] user : new String[][]{{"ENGDEMO0001", "小明", "0"}, {"ENGDEMO0002", "Lily", "1"}}) {
            prefs(context()).edit().putString("user_key", user[0]).putString("net_name", user[1]).commit();
            start(MainActivity.class, new Intent(context(), MainActivity.class));
            // The launch fetches this user's VIP tag from the server into prefs, and the gates
            // read it there, so the test waits for the value the server holds.
            waitUntil(() -> user[2].equals(prefs(context()).getString("vip_tag", "")));
            // Services started during launch are dropped so that checkGate sees only what the item
            // screens start.
            shadowOf(app()).clearStartedServices();
            boolean vip = user[2].equals("1");

            // Opening a picture book asks for its pages at once, so the gate is checked before any
            // tap.
            DrawCntActivity book = open(DrawCntActivity.class, story("HC101", "The Big Mountain", "大山", "1", "1"));
            checkGate(vip, "您好！需要VIP才可下载绘本内容？", DnStoryDrawService.class);
            book.findViewById(R.id.ibtn_download).performClick();
            checkGate(vip, "您好！需要VIP才可下载播放语音？", DnStoryVoiceService.class);

            StorySCntActivity lesson = open(StorySCntActivity.class, story("LT001", "At the Restaurant", "在餐馆", "1", "1"));
            // The lesson must first show that its voice still needs downloading before the
            // download button is tapped.
            waitUntil(() -> text(lesson).contains("语音需下载，才可播放"));
            lesson.findViewById(R.id.ibtn_download).performClick();
            checkGate(vip, "您好！需要VIP才可下载播放语音？", DnStoryVoiceService.class);

            // Free items need no VIP.
            open(DrawCntActivity.class, story("HC004", "Frog Songs", "青蛙的歌唱", "1", "0"));
            // checkGate(true) here means the picture-book service starts even when the learner is
            // not VIP.
            checkGate(true, "", DnStoryDrawService.class);
        }
    }

    @Test
    public void rememberedWordsStepTowardsMasteryAndTheSummaryCountsThem() throws Exception {
        register(context());
        // Five words in states 0, 50, 65, 95 and 100, so every label band appears.
        writeWords("RA001", "family", "0", "happy", "50", "friend", "65", "big", "95", "cat", "100");
        StoryWordsActivity w = open(StoryWordsActivity.class, story("RA001", "My Family", "我的家庭", "1", "0"));
        AdapterView<?> list = w.findViewById(R.id.lv_wordlist);
        // Labels follow the state: 0 shows 未背, 50 and 65 show 生疏, 95 shows 已背, and 100 shows 熟练.
        assertEquals("未背 生疏 生疏 已背 熟练", labels(list));
        w.findViewById(R.id.btn_conlearn).performClick();
        // next returns the activity the word list started, which is the learning screen.
        LearnStoryWordActivity learn = (LearnStoryWordActivity) next(w);
        for (int i = 0; i < 5; i++) learn.findViewById(R.id.btn_adddiybook).performClick();   // 记住
        // +15 only while it stays below 100; 95 stays 95 and only 太简单 gives 100.
        assertEquals("50 65 80 95 100", states("RA001"));

        // After the fifth word, the learning screen opens the summary.
        LearnStEndActivity end = (LearnStEndActivity) next(learn);
        // Mastery is the mean of the new states: (50+65+80+95+100)/5 = 390/5 = 78.
        assertEquals("掌握程度：78%", text(end, R.id.tv_learninfo));
        // The three counts split the five states: 50 and 65 in the first, 80 and 95 in the second,
        // and 100 in the third.
        assertEquals("2", text(end, R.id.btn_onlyknown));
        assertEquals("2", text(end, R.id.btn_haveknown));
        assertEquals("1", text(end, R.id.btn_veryknown));
        // Result code 32 sent back to the word list makes it reload the file, so the word now at
        // 80 shows 已背.
        shadowOf(w).receiveResult(new Intent(w, LearnStoryWordActivity.class), 32, null);
        assertEquals("生疏 生疏 已背 已背 熟练", labels(list));
    }

    /**
     * rows gives one line per list row, and the label is the last space-separated word of each
     * line.
     */
    static String labels(AdapterView<?> list) {
        StringBuilder sb = new StringBuilder();
        for (String row : rows(list).split("\n")) sb.append(row.substring(row.lastIndexOf(' ') + 1)).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void longWordsAreSpeltFromPiecesShortOnesChosen() throws Exception {
        register(context());
        // Four unseen words; the fourth, "environment", has pair index 3, so its description is
        // 释义3.
        writeWords("RB001", "school", "0", "book", "0", "write", "0", "environment", "0");
        CacheInfoMgr.Instance().setStoryLearnState(3);
        LearnStoryTestActivity t = start(LearnStoryTestActivity.class, new Intent(context(), LearnStoryTestActivity.class)
                .putExtra("bookid", "RB001").putExtra("storyinfo", "A Day at School"));
        // The first three words are asked as choices. The spelling panel stays hidden, the right
        // answer is tapped, and 600 ms lets the screen move on.
        for (int i = 0; i < 3; i++) {
            assertEquals(View.GONE, t.findViewById(R.id.layout_write).getVisibility());
            rightAnswer(t).performClick();
            idleFor(600);
        }
        // The fourth word, the long one, is asked as spelling instead.
        assertEquals(View.VISIBLE, t.findViewById(R.id.layout_write).getVisibility());
        assertEquals("释义3", text(t, R.id.btn_testtitle));
        String rest = "environment";
        int[] ids = {R.id.btn_select1, R.id.btn_select2, R.id.btn_select3, R.id.btn_select4};
        // Up to four picks are made. Each pass taps the first non-empty button whose piece is a
        // prefix of what is left, so rest ends empty only if the pieces spell the word from the
        // front in at most four steps.
        for (int n = 0; n < 4; n++) {
            for (int id : ids) {
                Button b = t.findViewById(id);
                if (b.getText().length() > 0 && rest.startsWith(b.getText().toString())) {
                    rest = rest.substring(b.getText().length());
                    b.performClick();
                    break;
                }
            }
        }
        assertEquals("", rest);
        // The written line shows the word assembled from the tapped pieces.
        assertEquals("environment", text(t, R.id.btn_write));
        idleFor(600);
        // Each correct answer moved a word from 0 to 15.
        assertEquals("15 15 15 15", states("RB001"));
        // Four right answers give a test score of 100 on the summary screen.
        assertEquals("测试成绩：100", text((Activity) next(t), R.id.tv_learninfo));
    }
}
