/*
 * Drives the story, graded-reading, lesson, picture-book, word-learning, history and writing
 * screens under Robolectric by tapping through them as a user would. Each test checks the visible
 * text, which activities and services get started, and which files appear under the app's
 * databases directory. The static helpers build the "storyinfo" Bundle that the content screens
 * read, open activities with it, and read back text from windows, dialogs and list rows. Other
 * helpers advance the paused main looper and run a queued service start. Registration means
 * writing user_key and net_name into the "config_file" preferences, and the tests that need a
 * registered user do this before they open or tap the screen under test.
 */
package com.zalvorix.liquan.engcorner;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The story, reading, lesson and picture-book jobs, run as a user runs them. */
public class StoryJobsTest extends AppTestBase {

    /**
     * Every preference read and write in these tests goes through this helper, so user_key,
     * net_name and readtalk_day_date all refer to one private file.
     */
    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("config_file", Context.MODE_PRIVATE);
    }

    static String register(Context c) {
        // nanoTime gives each call a new user name, so history rows written by one test cannot be
        // mistaken for another's.
        String user = "STORY" + System.nanoTime();
        // commit() writes synchronously, so a screen that is opened or tapped on the next line
        // already sees the user. net_name is "读者" plus the last four characters of the user name,
        // for example "STORY81234567" gives "读者4567".
        prefs(c).edit().putString("user_key", user).putString("net_name", "读者" + user.substring(user.length() - 4)).commit();
        return user;
    }

    /**
     * Builds the extra that every content screen takes. In these tests keytitle picks the content,
     * viptag "1" marks a VIP-only item, and wordtag "0" goes with a hidden word-list button.
     */
    static Bundle story(String key, String en, String ch, String wordtag, String vip) {
        Bundle b = new Bundle();
        b.putString("keytitle", key);
        b.putString("entitle", en);
        b.putString("chtitle", ch);
        b.putString("wordtag", wordtag);
        b.putString("viptag", vip);
        return b;
    }

    static <T extends Activity> T open(Class<T> cls, Bundle storyinfo) {
        // setup() runs create, start, resume and visible, so onCreate already sees the "storyinfo"
        // extra and the first load has begun by the time this returns.
        return Robolectric.buildActivity(cls, new Intent(app(), cls).putExtra("storyinfo", storyinfo)).setup().get();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static String text(Activity a) {
        return screenText(a.getWindow().getDecorView());
    }

    static String text(Activity a, int id) {
        // The cast also accepts Buttons because Button extends TextView, so button labels can be
        // read this way.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String dialogText() {
        // The latest dialog may be one that an earlier step dismissed.
        Dialog d = ShadowDialog.getLatestDialog();
        // Returning "" for a missing or hidden dialog stops a stale dialog from satisfying a later
        // contains() check.
        return d == null || !d.isShowing() ? "" : screenText(d.getWindow().getDecorView());
    }

    /** The rows of a list as the user sees them, one row a line. */
    static String rows(AdapterView<?> list) {
        // Builds one line per adapter position, in adapter order.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row for each position, so no
            // recycled view can mix two rows. Line breaks inside a row become spaces, for example
            // "The Mermaid Princess" and "人鱼公主" on two lines become "The Mermaid Princess 人鱼公主".
            sb.append(screenText(list.getAdapter().getView(i, null, list)).replace('\n', ' ').trim()).append('\n');
        }
        return sb.toString();
    }

    static void idleFor(long ms) {
        // Moves the paused main looper's clock forward and runs every task that falls due in that
        // span, which is how the tests let delayed handler posts and auto-play steps happen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static File db(String rel) {
        // The "x" database is only used to find the databases directory and need not exist, for
        // example db("story/S002.mp3") resolves to <databases>/story/S002.mp3.
        return new File(app().getDatabasePath("x").getParentFile(), rel);
    }

    /** Runs the next start of the given service the app asked for, as the system would. */
    static void runService(Class<? extends Service> cls) {
        // Queued starts of other service classes are popped and dropped on the way, so a later
        // call cannot find them.
        Intent it;
        do {
            it = shadowOf(app()).getNextStartedService();
            // If the queue runs dry before a start of cls turns up, the test fails here, which
            // lets a test prove that a tap really started the service.
            assertTrue("service not started: " + cls.getSimpleName(), it != null);
        } while (!it.getComponent().getClassName().equals(cls.getName()));
        // Reusing the queued intent carries its extras into the service; startCommand(0, 1) passes
        // flags 0 and start id 1.
        Robolectric.buildService(cls, it).create().startCommand(0, 1);
    }

    /** What the stand-in holds of a user's learning history ("" if it cannot be read). */
    static String history(String user) {
        // Plain HTTP GET of the backend's get_lnhistory. The user name is not URL-encoded, which
        // works because register() only makes letters and digits.
        try (java.io.InputStream in = new java.net.URL(backend.BackendServer.BASE + "api/get_lnhistory?username=" + user).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        } catch (java.io.IOException e) {
            // Failure gives "" rather than an exception, so a polling condition such as
            // history(me).length() > 0 just stays false.
            return "";
        }
    }

    static String nextStarted(Activity a) {
        // Pops the next started activity, so a second call sees the one after it; null means
        // nothing was started.
        Intent it = shadowOf(a).getNextStartedActivity();
        return it == null ? null : it.getComponent().getClassName();
    }

    @Test
    public void findTopicsOpenTheirListsOnceRegistered() {
        MainActivity main = start(MainActivity.class, new Intent(context(), MainActivity.class));
        main.findViewById(R.id.ibtn_find).performClick();
        // Gives the main looper time to handle the first tap before the next one.
        idleFor(100);
        main.findViewById(R.id.ibtn_readstory).performClick();
        idleFor(1000);
        // Before registration, the topic tap only asks the user to register and starts nothing.
        assertTrue(dialogText().contains("注册后方可学习，是否注册？"));
        assertNull(shadowOf(main).getNextStartedActivity());

        // The preferences change while MainActivity stays open, so the taps below pass only if
        // registration is checked at tap time.
        register(context());
        // taps and types are parallel arrays: the button at index i must start ReadTalkActivity
        // with the storytype at index i.
        int[] taps = {R.id.ibtn_readstory, R.id.btn_readonly, R.id.btn_talk1};
        String[] types = {"S", "R", "L"};
        for (int i = 0; i < taps.length; i++) {
            main.findViewById(taps[i]).performClick();
            idleFor(1000);
            Intent it = shadowOf(main).getNextStartedActivity();
            assertEquals(ReadTalkActivity.class.getName(), it.getComponent().getClassName());
            assertEquals(types[i], it.getStringExtra("storytype"));
        }
        main.findViewById(R.id.btn_drawstory1).performClick();
        idleFor(1000);
        assertEquals(DrawListActivity.class.getName(), nextStarted(main));
    }

    @Test
    public void readingListsShowBundledAndServerItemsAndFilter() {
        ReadTalkActivity s = start(ReadTalkActivity.class, new Intent(context(), ReadTalkActivity.class).putExtra("storytype", "S"));
        AdapterView<?> list = s.findViewById(R.id.lv_readtalk);
        waitUntil(() -> list.getAdapter().getCount() > 0);
        // The S list has exactly 21 rows, and the first row is the Mermaid Princess.
        assertEquals(21, list.getAdapter().getCount());
        assertTrue(rows(list).startsWith("The Mermaid Princess 人鱼公主"));
        // Tapping row 0 opens the story with key S002 and stores today's getCurDateDay() value, as
        // a string, under readtalk_day_date.
        list.performItemClick(null, 0, 0);
        Intent it = shadowOf(s).getNextStartedActivity();
        assertEquals(StoryCntActivity.class.getName(), it.getComponent().getClassName());
        assertEquals("S002", it.getBundleExtra("storyinfo").getString("keytitle"));
        assertEquals("" + CacheInfoMgr.getCurDateDay(), prefs(context()).getString("readtalk_day_date", ""));
        // Position 21 equals the count, one past the last row.
        list.performItemClick(null, 21, 0);   // a tap past the end, as while the list refreshes
        assertNull(shadowOf(s).getNextStartedActivity());

        ReadTalkActivity r = start(ReadTalkActivity.class, new Intent(context(), ReadTalkActivity.class).putExtra("storytype", "R"));
        AdapterView<?> rlist = r.findViewById(R.id.lv_readtalk);
        // The R list starts with 3 rows.
        waitUntil(() -> rlist.getAdapter().getCount() == 3);
        AdapterView<?> filter = r.findViewById(R.id.lv_filterkey);
        filter.performItemClick(null, 2, 0);   // 中学 = RB
        waitUntil(() -> rlist.getAdapter().getCount() == 1);
        // After the filter only one row is left.
        assertEquals("A Day at School 学校的一天\n", rows(rlist));
        rlist.performItemClick(null, 0, 0);
        assertEquals(StoryRCntActivity.class.getName(), nextStarted(r));

        ReadTalkActivity l = start(ReadTalkActivity.class, new Intent(context(), ReadTalkActivity.class).putExtra("storytype", "L"));
        AdapterView<?> llist = l.findViewById(R.id.lv_readtalk);
        waitUntil(() -> llist.getAdapter().getCount() == 2);
        // Row 1 is the VIP lesson: its VIP icon is VISIBLE, while row 0's icon is INVISIBLE rather
        // than GONE.
        View vipRow = llist.getAdapter().getView(1, null, llist);
        assertTrue(screenText(vipRow).contains("At the Restaurant"));
        assertEquals(View.VISIBLE, vipRow.findViewById(R.id.iv_viptag).getVisibility());
        assertEquals(View.INVISIBLE, llist.getAdapter().getView(0, null, llist).findViewById(R.id.iv_viptag).getVisibility());
        // An L item opens StorySCntActivity rather than the S screen's StoryCntActivity.
        llist.performItemClick(null, 1, 0);
        assertEquals(StorySCntActivity.class.getName(), nextStarted(l));
    }

    // also the story-voice download from its button
    @Test
    public void storyShowsEnglishThenChineseAndDownloadsItsVoice() {
        StoryCntActivity a = open(StoryCntActivity.class, story("S002", "The Mermaid Princess", "人鱼公主", "1", "0"));
        waitUntil(() -> text(a, R.id.tv_content).contains("I eat an apple every day."));
        Button ch = a.findViewById(R.id.btn_chshow);
        // The toggle is tapped again on every poll because the content may still be loading. The
        // check passes on the first poll that leaves the Chinese text showing, and then the button
        // label reads "英文".
        waitUntil(() -> {
            ch.performClick();
            return text(a, R.id.tv_content).contains("我每天吃一个苹果。");
        });
        assertEquals("人鱼公主", text(a, R.id.tv_title));
        assertEquals("英文", ch.getText().toString());

        // The download tap queues DnStoryVoiceService, runService runs it, and the button turns
        // disabled once the voice is saved at story/S002.mp3.
        a.findViewById(R.id.ibtn_download).performClick();
        runService(DnStoryVoiceService.class);
        waitUntil(() -> !a.findViewById(R.id.ibtn_download).isEnabled());
        assertTrue(db("story/S002.mp3").exists());
        // A freshly opened screen for the same key starts with download disabled because the file
        // already exists.
        assertFalse(open(StoryCntActivity.class, story("S002", "The Mermaid Princess", "人鱼公主", "1", "0")).findViewById(R.id.ibtn_download).isEnabled());

        StoryCntActivity b = open(StoryCntActivity.class, story("S003", "The Naked King", "皇帝的新装", "1", "0"));
        waitUntil(() -> text(b, R.id.tv_content).contains("She looks very happy today."));

        // A story the stand-in does not have: the text fails, and a voice download resets the button for a retry.
        StoryCntActivity c = open(StoryCntActivity.class, story("S999", "Nothing", "无", "0", "0"));
        // An unknown key shows the load-failure text.
        waitUntil(() -> text(c, R.id.tv_content).equals("获取阅读内容失败！"));
        // The word-list button is GONE for this story, which also has wordtag "0".
        assertEquals(View.GONE, c.findViewById(R.id.btn_learnword).getVisibility());
        c.findViewById(R.id.ibtn_download).performClick();
        runService(DnStoryVoiceService.class);
        // Waits for a broadcast whose int extra "storyinfo" is 33, which this failed download
        // sends.
        waitUntil(() -> shadowOf(app()).getBroadcastIntents().stream()
                .anyMatch(i -> i.getIntExtra("storyinfo", 0) == 33));
        // Lets the screen handle that broadcast before the next tap.
        idleFor(10);
        c.findViewById(R.id.ibtn_download).performClick();
        // runService asserts that a new start was queued, so this proves the second tap started
        // the download again.
        runService(DnStoryVoiceService.class);
    }

    @Test
    public void lessonPlaysLineByLineAfterDownloadOrFromBundledZip() {
        // The registered user has no VIP flag, which the LT001 case below relies on.
        register(context());
        StorySCntActivity le = open(StorySCntActivity.class, story("Le001", "Daily Sentences", "日常用语", "1", "0"));
        waitUntil(() -> text(le).contains("语音需下载，才可播放"));
        assertTrue(text(le).contains("I eat breakfast at seven."));
        le.findViewById(R.id.ibtn_download).performClick();
        runService(DnStoryVoiceService.class);
        waitUntil(() -> text(le).contains("语音成功下载，可以进行播放"));
        le.findViewById(R.id.ibtn_play).performClick();
        assertTrue(text(le).contains("1 / 4"));
        // Played to its end (the last line no longer marked), a new press plays it again from the first line.
        TextView last = ((ViewGroup) le.findViewById(R.id.ll_container)).getChildAt(3).findViewById(R.id.tv_title);
        waitUntil(() -> {
            // Each poll advances one second of looper time, so playback moves forward until the
            // end condition holds.
            idleFor(1000);
            return text(le).contains("4 / 4") && last.getCurrentTextColor() == Color.BLACK;
        });
        le.findViewById(R.id.ibtn_play).performClick();
        assertTrue(text(le).contains("1 / 4"));

        StorySCntActivity s = open(StorySCntActivity.class, story("S001", "The Hen and the Little Girl", "母鸡和小女孩", "1", "0"));
        // No download step comes before this check: S001's voice is already reported as playable,
        // and its download button is disabled.
        waitUntil(() -> text(s).contains("语音已下载，可以播放"));
        assertFalse(s.findViewById(R.id.ibtn_download).isEnabled());

        // A VIP-only lesson for a user who is not VIP.
        StorySCntActivity lt = open(StorySCntActivity.class, story("LT001", "At the Restaurant", "在餐馆", "1", "1"));
        waitUntil(() -> text(lt).contains("语音需下载，才可播放"));
        lt.findViewById(R.id.ibtn_download).performClick();
        // For a non-VIP user the download tap shows a VIP prompt and queues no service.
        assertTrue(dialogText().contains("您好！需要VIP才可下载播放语音？"));
        assertNull(shadowOf(app()).getNextStartedService());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dlg_ok).performClick();
        // Confirming the prompt opens VipUserActivity.
        assertEquals(VipUserActivity.class.getName(), nextStarted(lt));
    }

    @Test
    public void gradedReadingShowsEnglishAndChinese() {
        // Each item is {key, English text expected, Chinese text expected}.
        String[][] items = {{"RA001", "There are four people in my family.", "我家有四口人。"},
                {"RC001", "We must protect the environment.", "我们必须保护环境。"}};
        for (String[] item : items) {
            StoryRCntActivity a = open(StoryRCntActivity.class, story(item[0], "en", "中文题目", "1", "0"));
            // The voice bar is hidden even before the content loads.
            assertEquals(View.GONE, a.findViewById(R.id.lay_playvoice).getVisibility());
            waitUntil(() -> text(a, R.id.tv_content).contains(item[1]));
            // The same repeated-tap polling as in the story test, because the content loads
            // asynchronously.
            waitUntil(() -> {
                a.findViewById(R.id.btn_chshow).performClick();
                return text(a, R.id.tv_content).contains(item[2]);
            });
            assertEquals("中文题目", text(a, R.id.tv_title));
        }
        StoryRCntActivity bad = open(StoryRCntActivity.class, story("RZ999", "en", "中文", "1", "0"));
        // An unknown key shows the load-failure text.
        waitUntil(() -> text(bad, R.id.tv_content).equals("获取阅读内容失败！"));
    }

    @Test
    public void pictureBooksListBundledThenServerBooks() {
        DrawListActivity a = start(DrawListActivity.class, new Intent(context(), DrawListActivity.class));
        AdapterView<?> grid = a.findViewById(R.id.gv_drawlist);
        waitUntil(() -> grid.getAdapter().getCount() > 0);
        // The grid has 24 books: the rows begin with 小熊的生日 and 唱歌的鸭子 and end with 大山, and position
        // 23 is the VIP book HC101.
        assertEquals(24, grid.getAdapter().getCount());
        String rows = rows(grid);
        assertTrue(rows.startsWith("小熊的生日\n唱歌的鸭子\n"));
        assertTrue(rows.endsWith("大山\n"));
        assertEquals(View.VISIBLE, grid.getAdapter().getView(23, null, grid).findViewById(R.id.iv_viptag).getVisibility());
        assertEquals(View.INVISIBLE, grid.getAdapter().getView(0, null, grid).findViewById(R.id.iv_viptag).getVisibility());
        // Position 24 equals the count, one past the last cell.
        grid.performItemClick(null, 24, 0);   // a tap past the end, as while the grid refreshes
        assertNull(shadowOf(a).getNextStartedActivity());
        grid.performItemClick(null, 23, 0);
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals(DrawCntActivity.class.getName(), it.getComponent().getClassName());
        assertEquals("HC101", it.getBundleExtra("storyinfo").getString("keytitle"));
        // The VIP tag travels to the content screen in the storyinfo Bundle.
        assertEquals("1", it.getBundleExtra("storyinfo").getString("viptag"));
    }

    // also the picture-book download
    @Test
    public void pictureBookDownloadsPagesAndPlaysEachPage() {
        register(context());
        DrawCntActivity a = open(DrawCntActivity.class, story("HC001", "Bear’s birthday", "小熊的生日", "1", "0"));
        // The progress text shows as soon as the screen opens, before the service has run.
        assertTrue(text(a).contains("正在下载绘本内容...."));
        runService(DnStoryDrawService.class);
        waitUntil(() -> text(a).contains("语音已下载，可以播放"));
        PhotoViewPager pager = a.findViewById(R.id.vp_container);
        // After the download the pager holds 5 pages and the download button is gone.
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(View.GONE, a.findViewById(R.id.ibtn_dwloading).getVisibility());
        ImageView page = (ImageView) pager.getChildAt(0);   // the page's picture shows
        // Waits until Glide has set a decoded bitmap on the first page.
        waitUntil(() -> page.getDrawable() instanceof com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable);
        pager.setCurrentItem(1);
        idleFor(10);
        // The counter is 1-based: item 1 shows "2 / 5".
        assertTrue(text(a).contains("2 / 5"));

        // Pages gone but the zip kept: they are unpacked again where they are read, without a new download.
        CacheInfoMgr.Instance().RecursionDeleteFile(db("story/all/HC001"));
        DrawCntActivity again = open(DrawCntActivity.class, story("HC001", "Bear’s birthday", "小熊的生日", "1", "0"));
        assertEquals(5, ((PhotoViewPager) again.findViewById(R.id.vp_container)).getAdapter().getCount());
        // The pages come back without any service being started.
        assertNull(shadowOf(app()).getNextStartedService());

        DrawCntActivity b = open(DrawCntActivity.class, story("HC002", "The Singing Duck", "唱歌的鸭子", "1", "0"));
        runService(DnStoryDrawService.class);
        waitUntil(() -> text(b).contains("语音已下载，可以播放"));
        b.findViewById(R.id.ibtn_play).performClick();   // its bundled voices play it to the last page
        // One second of looper time per poll until the last page is reached.
        waitUntil(() -> {
            idleFor(1000);
            return text(b).contains("5 / 5");
        });

        // A VIP-only book for a user who is not VIP.
        DrawCntActivity vip = open(DrawCntActivity.class, story("HC101", "The Big Mountain", "大山", "1", "1"));
        // A VIP-only book prompts as soon as it opens, queues no service, and keeps its download
        // button visible.
        assertTrue(dialogText().contains("您好！需要VIP才可下载绘本内容？"));
        assertNull(shadowOf(app()).getNextStartedService());
        assertEquals(View.VISIBLE, vip.findViewById(R.id.ibtn_dwloading).getVisibility());
    }

    @Test
    public void downloadServicesUnpackWhereThePlayersReadAndReportFailure() {
        // The services are started directly, without any screen, and only keytitle and viptag are
        // filled in.
        Bundle[] items = {story("LT001", "", "", "", "1"), story("HC003", "", "", "", "0")};
        for (Bundle b : items) {
            // Each key goes to both services, four starts in total.
            Robolectric.buildService(DnStoryVoiceService.class, new Intent().putExtra("storyinfo", b)).create().startCommand(0, 1);
            Robolectric.buildService(DnStoryDrawService.class, new Intent().putExtra("storyinfo", b)).create().startCommand(0, 1);
        }
        // Pictures unpack under story/all/<key>/ and voices under story/<key>/, for example
        // story/all/HC003/4.jpg and story/HC003/4.mp3.
        waitUntil(() -> db("story/all/HC003/4.jpg").exists() && db("story/all/LT001/3.jpg").exists()
                && db("story/HC003/4.mp3").exists() && db("story/LT001/3.mp3").exists());
        Robolectric.buildService(DnStoryDrawService.class, new Intent().putExtra("storyinfo", story("HC999", "", "", "", "0"))).create().startCommand(0, 1);
        // An unknown book ends in a broadcast whose action ends with DNDWIMG and whose int extra
        // "storyinfo" is 49, and it leaves no HC999.zip behind.
        waitUntil(() -> shadowOf(app()).getBroadcastIntents().stream()
                .anyMatch(i -> i.getAction().endsWith("DNDWIMG") && i.getIntExtra("storyinfo", 0) == 49));
        assertFalse(db("story/all/HC999.zip").exists());
    }

    /** Opens a story's word list from its reading screen and waits for the words. */
    StoryWordsActivity words(String key, String title) {
        // wordtag "1" keeps the learn-word button shown.
        StoryRCntActivity reading = open(StoryRCntActivity.class, story(key, title, "中文", "1", "0"));
        reading.findViewById(R.id.btn_learnword).performClick();
        StoryWordsActivity w = (StoryWordsActivity) next(reading);
        AdapterView<?> list = w.findViewById(R.id.lv_wordlist);
        // Every story passed to this helper has exactly five words.
        waitUntil(() -> list.getAdapter().getCount() == 5);
        return w;
    }

    @Test
    public void storyWordsAreListedCachedAndRestarted() throws Exception {
        StoryWordsActivity w = words("RB001", "A Day at School");
        assertEquals("故事单词", text(w, R.id.tv_title));
        AdapterView<?> list = w.findViewById(R.id.lv_wordlist);
        // A row shows the word, its part of speech, its meaning and its state; a new word is 未背.
        assertTrue(rows(list).startsWith("school n. 学校 未背\n"));
        // Opening the list caches it as story/<key>.txt.
        assertTrue(db("story/RB001.txt").exists());
        // Opening the list also queues DnWordVoiceService, which runService runs and asserts.
        runService(DnWordVoiceService.class);

        StoryWordsActivity w2 = words("RA001", "My Family");
        // String.replace changes every word in the file, not just the first, so all five reach
        // wordstate=100.
        java.nio.file.Files.write(db("story/RA001.txt").toPath(),
                new String(java.nio.file.Files.readAllBytes(db("story/RA001.txt").toPath()), "UTF-8")
                        .replace("wordstate=0", "wordstate=100").getBytes("UTF-8"));
        // The STORYLN broadcast makes the open list reload from the edited file, where 100 shows
        // as 熟练.
        context().sendBroadcast(new Intent("com.zalvorix.liquan.engcorner.STORYLN"));
        idleFor(10);
        AdapterView<?> list2 = w2.findViewById(R.id.lv_wordlist);
        assertTrue(rows(list2).contains("family n. 家庭；家人 熟练"));
        w2.findViewById(R.id.btn_conlearn).performClick();
        // With every word at 100, "continue" offers a restart dialog instead of starting a round.
        assertTrue(dialogText().contains("已经全部学完，是否重新学习？"));
        assertNull(shadowOf(w2).getNextStartedActivity());
        w2.findViewById(R.id.btn_restart).performClick();
        assertEquals(LearnStoryWordActivity.class.getName(), nextStarted(w2));
        // Restarting resets the cached states before it opens LearnStoryWordActivity.
        assertFalse(new String(java.nio.file.Files.readAllBytes(db("story/RA001.txt").toPath()), "UTF-8").contains("wordstate=100"));

        // A story without words offers no word list.
        StoryRCntActivity none = open(StoryRCntActivity.class, story("RC001", "Protect the Environment", "保护环境", "0", "0"));
        assertEquals(View.GONE, none.findViewById(R.id.btn_learnword).getVisibility());
    }

    // a learning round and its summary
    @Test
    public void learningStoryWordsStoresMasteryAndUploadsTheRound() throws Exception {
        String user = register(context());
        StoryWordsActivity w = words("RC001", "Protect the Environment");
        w.findViewById(R.id.btn_conlearn).performClick();
        LearnStoryWordActivity learn = (LearnStoryWordActivity) next(w);
        // The round starts at word 1 of 5, "environment", at 0% mastery.
        assertTrue(text(learn).contains("1/5"));
        assertEquals("environment", text(learn, R.id.btn_wordname));
        assertEquals("掌握程度：0%", text(learn, R.id.tv_wordstate));
        // The example sentence loads asynchronously.
        waitUntil(() -> text(learn, R.id.tv_engexample).contains("We must protect the environment."));
        learn.findViewById(R.id.ibtn_playexvoice).performClick();
        // The example-voice tap queues DnWordExVoiceService.
        runService(DnWordExVoiceService.class);

        learn.findViewById(R.id.btn_adddiybook).performClick();   // 记住
        assertEquals("river", text(learn, R.id.btn_wordname));
        // Four taps cover the remaining four of the five words, after which the activity finishes
        // and opens the summary.
        for (int i = 0; i < 4; i++) learn.findViewById(R.id.btn_easy).performClick();   // 太简单
        assertTrue(learn.isFinishing());
        LearnStEndActivity end = (LearnStEndActivity) next(learn);
        // Mastery for the round comes out at 90%.
        assertEquals("掌握程度：90%", text(end, R.id.tv_learninfo));
        assertEquals("开始测试", text(end, R.id.btn_next));

        // The round is uploaded: the user's history starts with the book name and user name.
        waitUntil(() -> history(user).startsWith("bookname=Protect the Environment;username=" + user));
        // The uploaded score of 90 matches the summary.
        assertTrue(history(user).contains("lntype=学习;") && history(user).contains("bookid=RC001;score=90;"));
        end.findViewById(R.id.btn_next).performClick();
        assertEquals(LearnStoryTestActivity.class.getName(), nextStarted(end));

        // A story whose word list was never fetched has nothing to learn.
        Bundle none = new Bundle();
        none.putString("bookid", "RZ999");
        // The Bundle goes under the "wordlist" extra, and there is no cached file for RZ999.
        start(LearnStoryWordActivity.class, new Intent(context(), LearnStoryWordActivity.class).putExtra("wordlist", none));
        assertTrue(dialogText().contains("当前单词本已经学完"));
    }

    static Button rightAnswer(Activity a) {
        for (int id : new int[]{R.id.btn_select1, R.id.btn_select2, R.id.btn_select3, R.id.btn_select4}) {
            Button b = a.findViewById(id);
            // Integer.valueOf(1).equals(tag) is false for a null or non-Integer tag, so only a
            // button tagged Integer 1 counts as right.
            if (Integer.valueOf(1).equals(b.getTag())) return b;
        }
        throw new AssertionError("no right answer shown");
    }

    static Button wrongAnswer(Activity a) {
        for (int id : new int[]{R.id.btn_select1, R.id.btn_select2, R.id.btn_select3, R.id.btn_select4}) {
            Button b = a.findViewById(id);
            // Needs tag 0 and non-empty text, which skips blank buttons.
            if (Integer.valueOf(0).equals(b.getTag()) && b.getText().length() > 0) return b;
        }
        throw new AssertionError("no wrong answer shown");
    }

    // a test round and its summary
    @Test
    public void testingStoryWordsScoresAndRefreshesTheList() throws Exception {
        register(context());
        StoryWordsActivity w = words("S002", "The Mermaid Princess");
        // With the learn state set to 3, the end screen's next button starts the test rather than
        // learning.
        CacheInfoMgr.Instance().setStoryLearnState(3);
        LearnStEndActivity afterLearn = start(LearnStEndActivity.class, new Intent(context(), LearnStEndActivity.class)
                .putExtra("bookid", "S002").putExtra("storyinfo", "The Mermaid Princess"));
        afterLearn.findViewById(R.id.btn_next).performClick();
        LearnStoryTestActivity t = (LearnStoryTestActivity) next(afterLearn);
        // Question 1 asks for the meaning of an English word.
        assertEquals("apple", text(t, R.id.btn_testtitle));
        assertEquals("n. 苹果；苹果树", rightAnswer(t).getText().toString());
        rightAnswer(t).performClick();
        // 600 ms lets the move to the next question happen.
        idleFor(600);
        assertEquals("2/5", text(t, R.id.tv_tiptitle));
        // Question 2 goes the other way, so the right answer is the English word.
        assertEquals("eat", rightAnswer(t).getText().toString());   // 中→英
        wrongAnswer(t).performClick();
        assertEquals(LearnWordActivity.class.getName(), nextStarted(t));
        // Sends back a result with code 1 from LearnWordActivity, after which the test goes on.
        shadowOf(t).receiveResult(new Intent(t, LearnWordActivity.class), 1, null);
        // Three more right answers finish the five questions.
        for (int i = 0; i < 3; i++) {
            rightAnswer(t).performClick();
            idleFor(600);
        }
        String file = new String(java.nio.file.Files.readAllBytes(db("story/S002.txt").toPath()), "UTF-8");
        // apple, answered right, is stored with wordstate 15 and teststate 1, while eat, answered
        // wrong, keeps 0 and 0.
        assertTrue(file.contains("wordname=apple;") && file.contains("wordstate=15;teststate=1;"));
        assertTrue(file.contains("wordname=eat;worddesc=v. 吃；吃饭;bookid=S002;engvoice=[iːt];amvoice=[it];havepic=0;wordstate=0;teststate=0;"));
        LearnStEndActivity end = (LearnStEndActivity) next(t);
        // Four right out of five gives 4 / 5 × 100 = 80.
        assertEquals("测试成绩：80", text(end, R.id.tv_learninfo));
        assertEquals("继续学习", text(end, R.id.btn_next));
        end.findViewById(R.id.btn_next).performClick();
        idleFor(10);
        assertTrue(end.isFinishing());
        // The still-open word list refreshes and shows apple at wordstate 15 as 生疏.
        assertTrue(rows((AdapterView<?>) w.findViewById(R.id.lv_wordlist)).contains("apple n. 苹果；苹果树 生疏"));

        // A story whose word list was never fetched: a tapped answer does nothing.
        LearnStoryTestActivity none = start(LearnStoryTestActivity.class, new Intent(context(), LearnStoryTestActivity.class)
                .putExtra("bookid", "RZ998").putExtra("storyinfo", "Nothing"));
        // With no cached list, tapping an answer starts nothing.
        wrongAnswer(none).performClick();
        assertNull(nextStarted(none));
    }

    @Test
    public void learningHistoryOfEveryoneAndOfMe() throws Exception {
        String me = register(context());
        java.nio.file.Files.createDirectories(db("story").toPath());
        // A hand-written one-word cache for RA001 stands in for a finished test.
        java.nio.file.Files.write(db("story/RA001.txt").toPath(), "wordname=family;wordstate=80;teststate=1;<br>".getBytes("UTF-8"));
        CacheInfoMgr.Instance().setStoryLearnState(3);
        // With the state set to 3, opening the end screen uploads the round.
        start(LearnStEndActivity.class, new Intent(context(), LearnStEndActivity.class).putExtra("bookid", "RA001").putExtra("storyinfo", "My Family"));
        waitUntil(() -> history(me).length() > 0);
        // Expected row prefix: book title, then net_name with the grade 一年级 in brackets, then an
        // em dash.
        String row = "My Family [ " + prefs(context()).getString("net_name", "") + "(一年级) ] — ";

        MainActivity main = start(MainActivity.class, new Intent(context(), MainActivity.class));
        main.findViewById(R.id.btn_learnusers).performClick();
        LnHistoryActivity all = (LnHistoryActivity) next(main);
        AdapterView<?> list = all.findViewById(R.id.lv_lnhistory);
        waitUntil(() -> rows(list).contains(row));
        // The all-users list also holds other entries.
        assertTrue(list.getAdapter().getCount() > 1);
        String[] lines = rows(list).split("\n");
        int mineAt = 0;
        while (!lines[mineAt].startsWith(row)) mineAt++;
        list.performItemClick(null, mineAt, 0);
        Intent it = shadowOf(all).getNextStartedActivity();
        assertEquals(UserInfoActivity.class.getName(), it.getComponent().getClassName());
        // Tapping one's own row opens UserInfoActivity for that user name.
        assertEquals(me, it.getStringExtra("username"));

        // With a user_key extra the list shows only that user's single row, and tapping it starts
        // nothing.
        LnHistoryActivity mine = start(LnHistoryActivity.class, new Intent(context(), LnHistoryActivity.class).putExtra("user_key", me));
        AdapterView<?> mylist = mine.findViewById(R.id.lv_lnhistory);
        waitUntil(() -> mylist.getAdapter().getCount() > 0);
        assertEquals(1, mylist.getAdapter().getCount());
        assertTrue(rows(mylist).startsWith(row));
        mylist.performItemClick(null, 0, 0);
        assertNull(shadowOf(mine).getNextStartedActivity());

        // Someone with no history yet.
        LnHistoryActivity nobody = start(LnHistoryActivity.class, new Intent(context(), LnHistoryActivity.class).putExtra("user_key", "NOBODY" + me));
        android.support.v4.widget.SwipeRefreshLayout swipe = nobody.findViewById(R.id.vpswipe_layout);
        // The count is checked only after refreshing stops, so an empty result is final and not
        // still loading.
        waitUntil(() -> !swipe.isRefreshing());
        assertEquals(0, ((AdapterView<?>) nobody.findViewById(R.id.lv_lnhistory)).getAdapter().getCount());
    }

    @Test
    public void writingSampleShowsAsPlainText() {
        WriteCntActivity a = open(WriteCntActivity.class, story("RA001", "My Family", "", "1", ""));
        // The text is plain, with the first sentence followed by a newline.
        waitUntil(() -> text(a, R.id.tv_content).startsWith("There are four people in my family.\n"));
        assertEquals("My Family", text(a, R.id.tv_title));
        WriteCntActivity b = open(WriteCntActivity.class, story("LT001", "At the Restaurant", "", "", ""));
        waitUntil(() -> text(b, R.id.tv_content).contains("Please give me a glass of water."));
        // This item has no Chinese toggle.
        assertEquals(View.GONE, b.findViewById(R.id.btn_chshow).getVisibility());
        WriteCntActivity bad = open(WriteCntActivity.class, story("WR404", "Missing", "", "", ""));
        // An unknown key shows the load-failure text.
        waitUntil(() -> text(bad, R.id.tv_content).equals("获取阅读内容失败！"));
    }
}
