/*
 * Holds the steps the user and social tests repeat, each driving the real screens as a user would,
 * plus helpers that read the screens, the app's prefs and the test backend. Most steps tap a view
 * and then poll with waitUntil, because screens load over HTTP off the main thread. save, recover,
 * follow and send each wait for a view or server state that changes only when the request
 * completes. register and newInstall reset the shared config_file prefs, so a test that plays two
 * users keeps one user's prefs map and restores it later with useLogin.
 */
package com.zalvorix.liquan.engcorner;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The steps a user takes in the user and social screens, and ways to read the phone and the stand-in. */
public abstract class UserBaseTest extends AppTestBase {
    /**
     * Static so that names stay unused across tests: each test bumps it once and reuses that value
     * within the test.
     */
    protected static int counter;

    // ---- the user's steps ----

    protected MainActivity launch() {
        // The 200 ms settle lets the launcher's start-up work run before the caller looks at the
        // screen.
        MainActivity main = start(MainActivity.class, new Intent(context(), MainActivity.class));
        settle(200);
        return main;
    }

    protected MainActivity listTab(MainActivity main) {
        main.findViewById(R.id.btn_list).performClick();
        // The rank view is looked up repeatedly until the list tab's content is present.
        waitUntil(() -> main.findViewById(R.id.tv_myrank) != null);
        return main;
    }

    protected Activity openMe(MainActivity main) {
        main.findViewById(R.id.ibtn_user).performClick();
        // One second on the main looper lets the tap's follow-up navigation happen before next
        // reads the started activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return next(main);
    }

    protected ClickCardActivity openCard() {
        // FileProvider keeps its roots per process; an earlier test's storage folder is not this test's.
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(android.support.v4.content.FileProvider.class, "sCache")).clear();
        Activity me = openMe(launch());
        me.findViewById(R.id.btn_scorecard).performClick();
        return (ClickCardActivity) next(me);
    }

    /** A new learner on a fresh install registers from the launcher: Me › name › save. Returns the user id. */
    protected String register(String name, int grade) {
        // Starts from a fresh install so the registration produces a new id and the first-time
        // bonus.
        newInstall();
        Activity me = openMe(launch());
        me.findViewById(R.id.tv_netname).performClick();
        // next returns the RegUserActivity started by tapping the name.
        assertTrue(save((RegUserActivity) next(me), name, grade).contains("成功"));
        return pref("user_key");
    }

    /** Types the name, picks the grade, saves; returns the result line or the dialog shown. */
    protected String save(RegUserActivity reg, String name, int grade) {
        ((EditText) reg.findViewById(R.id.et_net_name)).setText(name);
        ((Spinner) reg.findViewById(R.id.spinner_user_grade)).setSelection(grade);
        // The result line is cleared first so that text left from an earlier save cannot satisfy
        // the wait below.
        TextView result = reg.findViewById(R.id.tv_result);
        result.setText("");
        // A dialog counts as the answer only if it differs from the one shown before the tap.
        Dialog before = ShadowDialog.getLatestDialog();
        reg.findViewById(R.id.btn_save_reguser).performClick();
        waitUntil(() -> result.getText().length() > 0 || ShadowDialog.getLatestDialog() != before);
        // Refused input arrives as a dialog and server answers arrive on the result line; the
        // caller gets whichever appeared.
        return ShadowDialog.getLatestDialog() != before ? dialogText() : result.getText().toString();
    }

    protected String recover(UserAddInfoActivity add, String id) {
        ((EditText) add.findViewById(R.id.edt_userid)).setText(id);
        add.findViewById(R.id.btn_getuser).performClick();
        // The info line starts with a fetching message while the lookup runs, so any other text is
        // the outcome.
        waitUntil(() -> !text(add, R.id.tv_info).startsWith("正在获取"));
        return text(add, R.id.tv_info);
    }

    /** Follows from the learner's page, opened as a list row opens it. */
    protected void follow(String id, String netname) {
        UserInfoActivity info = start(UserInfoActivity.class, infoIntent(id, netname, ""));
        // The grade line gains its fans count only once the page has loaded from the server, so
        // the follow button is never tapped on a half-filled page.
        waitUntil(() -> text(info, R.id.tv_grade).contains("粉丝："));
        info.findViewById(R.id.btn_careuser).performClick();
        // The follow is done when the server's usertype=2 list for the current user contains the
        // followed id.
        waitUntil(() -> api("get_fanslist?page=1&usertype=2&userid=" + pref("user_key")).contains(id));
    }

    protected String send(SixinWriteActivity write, String title, String content) {
        ((EditText) write.findViewById(R.id.edt_title)).setText(title);
        ((EditText) write.findViewById(R.id.edt_content)).setText(content);
        write.findViewById(R.id.btn_send).performClick();
        // The line starting with 私信发送 is the outcome of the send, success or failure; the wait
        // ignores any text before it.
        waitUntil(() -> text(write, R.id.tv_info).startsWith("私信发送"));
        return text(write, R.id.tv_info);
    }

    protected String sendDialog(SixinWriteActivity write, String title, String content) {
        ((EditText) write.findViewById(R.id.edt_title)).setText(title);
        ((EditText) write.findViewById(R.id.edt_content)).setText(content);
        write.findViewById(R.id.btn_send).performClick();
        // For input the screen rejects before sending, the answer is the dialog, read at once
        // without waiting.
        return dialogText();
    }

    /** Gallery pick, then the 1:1 crop writes its output where the app asked. */
    protected void choosePicture(UploadPhotoActivity up) throws Exception {
        up.findViewById(R.id.btn_selimg).performClick();
        // The first started-for-result activity is the gallery pick. Answering it with a content
        // URI makes the app ask for a crop.
        Intent pick = shadowOf(up).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(up).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        Intent crop = shadowOf(up).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop target is the file the app named in EXTRA_OUTPUT.
        Uri out = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The sample JPEG, resolved from the test run's working directory, is copied there before
        // the OK result, playing the cropper's part.
        Files.copy(Paths.get("stubs/backend/placeholder.jpg"), Paths.get(out.getPath()), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        shadowOf(up).receiveResult(crop, Activity.RESULT_OK, null);
    }

    protected void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        // Registering the package with the shadow package manager makes the app see it as
        // installed, which the share buttons check.
        shadowOf(context().getPackageManager()).installPackage(info);
    }

    // ---- reading the screen, the phone and the stand-in ----

    protected Intent infoIntent(String id, String netname, String grade) {
        return new Intent(context(), UserInfoActivity.class).putExtra("username", id).putExtra("netname", netname).putExtra("grade", grade);
    }

    /** A learner registered on another phone. */
    protected String otherUser(String netname, String grade) throws Exception {
        // nanoTime gives a new id on each call, so server records do not clash across tests.
        String id = "ENGT" + System.nanoTime();
        // Registers directly on the server rather than through the app, so the phone's prefs are
        // untouched.
        assertEquals("success", api("save_reguser?username=" + id + "&netname=" + enc(netname) + "&grade=" + enc(grade)));
        return id;
    }

    /** A fresh install: no prefs and no stored fans file. */
    protected void newInstall() {
        // commit rather than apply, so the clear is written before the next screen reads prefs.
        prefs().edit().clear().commit();
        // The stored fans file is deleted too, so fan data from the last user does not count for
        // the next one.
        new File(context().getDatabasePath("fansinfo.txt").getPath()).delete();
    }

    /**
     * Replays a prefs map saved from getAll after a fresh install. Integer values keep their type;
     * everything else is written back as its string form.
     */
    protected void useLogin(Map<String, ?> saved) {
        newInstall();
        SharedPreferences.Editor e = prefs().edit();
        for (Map.Entry<String, ?> en : saved.entrySet()) {
            if (en.getValue() instanceof Integer) e.putInt(en.getKey(), (Integer) en.getValue());
            else e.putString(en.getKey(), String.valueOf(en.getValue()));
        }
        e.commit();
    }

    protected SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; the app keeps its settings in config_file.
        return context().getSharedPreferences("config_file", 0);
    }

    protected String pref(String key) {
        // Reads through getAll so any stored type works: an int score of 1000 comes back as
        // "1000", and a missing key as "".
        Object v = prefs().getAll().get(key);
        return v == null ? "" : v.toString();
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Fails the test when no dialog has been shown at all.
        assertNotNull(d);
        return screenText(d.getWindow().getDecorView());
    }

    /** Picks a row of the action sheet shown last. */
    protected void sheet(String label) {
        android.app.AlertDialog d = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The label must be one of the sheet's items, and its index picks the row. Idling then
        // runs the click's handler.
        shadowOf(d).clickOnItem(java.util.Arrays.asList(shadowOf(d).getItems()).indexOf(label));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the view showing this text (a list row through its list). */
    protected void tap(View root, String label) {
        View v = find(root, label);
        assertNotNull(label, v);
        // Rows inside a list react only through the list's item click, here with the position also
        // used as the id.
        if (v.getParent() instanceof AbsListView) {
            AbsListView list = (AbsListView) v.getParent();
            int pos = list.getPositionForView(v);
            list.performItemClick(v, pos, pos);
        } else {
            v.performClick();
        }
        // Runs the click's follow-up work on the main looper before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches depth-first with children in order. The first TextView whose whole text equals
     * label wins, so partial matches are never found.
     */
    protected View find(View v, String label) {
        if (v instanceof TextView && label.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), label);
                if (f != null) return f;
            }
        return null;
    }

    /** The number of rows, without the footer. */
    protected int count(ListView lv) {
        // With a footer, the adapter count includes it: 21 adapter items with one footer give 20
        // rows.
        return lv.getAdapter().getCount() - lv.getFooterViewsCount();
    }

    /** Each adapter row's text, as the list would draw it. */
    protected List<String> rows(ListView lv) {
        ListAdapter a = lv.getAdapter();
        // Unwrapping leaves out header and footer views, keeping only the adapter's own rows.
        if (a instanceof HeaderViewListAdapter) a = ((HeaderViewListAdapter) a).getWrappedAdapter();
        List<String> out = new ArrayList<>();
        // Each row is built fresh with no view to recycle, so its text is what the adapter would
        // draw now.
        for (int i = 0; i < a.getCount(); i++) out.add(screenText(a.getView(i, null, lv)));
        return out;
    }

    protected static String footer(ListView lv) {
        return ((TextView) lv.findViewById(R.id.tv_footer)).getText().toString();
    }

    protected static int score(String row) {
        // Dot-all lets the pattern span the row's lines, so "...积分：1000..." gives 1000. A row with
        // no score is left unchanged and parseInt then throws.
        return Integer.parseInt(row.replaceAll("(?s).*积分：(\\d+).*", "$1"));
    }

    /** The user flings to the end of the list and it comes to rest. */
    protected void scrollToEnd(ListView lv) {
        // Selecting the last item brings the list's end on screen, and 100 ms lets the layout
        // catch up.
        lv.setSelection(lv.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The list's scroll listener is read by reflection and given a fling followed by a stop,
        // the state change that ends a real fling, so its load-more logic runs.
        AbsListView.OnScrollListener l = ReflectionHelpers.getField(lv, "mOnScrollListener");
        l.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
        l.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    protected static String api(String query) {
        // A plain GET under BASE + "api/"; the whole body is read as UTF-8.
        try (InputStream in = new URL(BackendServer.BASE + "api/" + query).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Rethrown unchecked so api can be called inside waitUntil lambdas.
            throw new RuntimeException(e);
        }
    }

    protected static String enc(String s) throws Exception {
        // Query values holding Chinese names or spaces must be encoded before they go into api
        // URLs.
        return URLEncoder.encode(s, "UTF-8");
    }
}
