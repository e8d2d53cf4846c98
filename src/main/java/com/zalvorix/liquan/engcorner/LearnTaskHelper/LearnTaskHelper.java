/*
 * Shows a dialog of five daily learning tasks with today's completion state, and starts the
 * matching activity when a pending task is tapped. showLearnTaskDialog refills one shared list
 * through initLearnTaskInfo on each call, and the adapter and click listener both read that same
 * list by position. Most completion checks compare a stored day from UserInfoUtil with
 * CacheInfoMgr's current day; the learning check is delegated to CacheInfoMgr. The reading,
 * linking and review tasks each pick a random variant every time they start.
 */
package com.zalvorix.liquan.engcorner.LearnTaskHelper;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnItemClickListener;
import com.zalvorix.liquan.engcorner.CacheInfoMgr;
import com.zalvorix.liquan.engcorner.DialogUtil.CommomDialog;
import com.zalvorix.liquan.engcorner.DrawListActivity;
import com.zalvorix.liquan.engcorner.MyBooksActivity;
import com.zalvorix.liquan.engcorner.R;
import com.zalvorix.liquan.engcorner.ReadTalkActivity;
import com.zalvorix.liquan.engcorner.ReviewListActivity;
import com.zalvorix.liquan.engcorner.SentenceActivity;
import com.zalvorix.liquan.engcorner.SentenceUtil.SentenceUtil;
import com.zalvorix.liquan.engcorner.UserInfoUtil.UserInfoUtil;
import com.zalvorix.liquan.engcorner.WordLinkActivity;
import com.zalvorix.liquan.engcorner.WordLinkMixActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class LearnTaskHelper {
    Context mContext = null;
    ArrayList<HashMap<String, String>> marrTaskList = null;
    LearnTaskAdapter adapterTask = null;
    public LearnTaskHelper(Context context) {
        mContext = context;
    }

    public void showLearnTaskDialog() {
        // The list is created once and then cleared and refilled on every call, so the adapter
        // built on the first call shows current states without being rebuilt.
        if (marrTaskList == null) marrTaskList = new ArrayList<HashMap<String, String>>();
        initLearnTaskInfo(marrTaskList);
        if (adapterTask == null) {
            adapterTask = new LearnTaskAdapter(mContext, marrTaskList);
        }
        DialogPlus dialog = DialogPlus.newDialog(mContext)
                .setAdapter(adapterTask)
                .setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(DialogPlus dialog, Object item, View view, int position) {
                        // Rejects taps whose position is outside the list, and null rows, by
                        // closing the dialog without starting anything.
                        if (marrTaskList == null || position < 0 || position >= marrTaskList.size()) {
                            dialog.dismiss();
                            return;
                        }
                        HashMap<String, String> map = marrTaskList.get(position);
                        if (map == null) {
                            dialog.dismiss();
                            return;
                        }
                        String strTaskState = map.get(LearnTaskAdapter.KEY_TASK_STATE);
                        // Only pending tasks start anything; done rows and rows without a state
                        // just close the dialog. The task is found by comparing its display name
                        // with the adapter constants, so a name that matches none of them starts
                        // nothing.
                        if (strTaskState!=null && strTaskState.equals(LearnTaskAdapter.STRING_VAL_ZERO)){
                            String strTaskName = map.get(LearnTaskAdapter.KEY_TASK_NAME);
                            if (strTaskName != null){
                                if (strTaskName.equals(LearnTaskAdapter.TASK_LEARN_WORD)){
                                    procStartLearnTask();
                                }else if (strTaskName.equals(LearnTaskAdapter.TASK_REVIEW_REVIEW)){
                                    procStartReviewTask();
                                }else if(strTaskName.equals(LearnTaskAdapter.TASK_READ_TALK)){
                                    procStartReadTalkTask();
                                }else if(strTaskName.equals(LearnTaskAdapter.TASK_LINK_WORD)){
                                    procStartLinkTask();
                                }else if(strTaskName.equals(LearnTaskAdapter.TASK_STC_PRACTICE)){
                                    procStartSentenceTask();
                                }
                            }
                        }
                        // Runs on every path through the handler, after any activity or broadcast
                        // has been started.
                        dialog.dismiss();
                    }
                })
                .setExpanded(true)
                .setGravity(Gravity.CENTER)
                .setContentBackgroundResource(R.drawable.background_rectcircle)
                .setContentHeight(ViewGroup.LayoutParams.MATCH_PARENT)
                .setHeader(R.layout.viewheader)
                .create();
        dialog.show();
    }

    private void procStartSentenceTask(){
        String strBookid = CacheInfoMgr.getCurLearnBookid(mContext);
        // A null or empty book id means no book is chosen, so a prompt is shown instead.
        // Confirming opens MyBooksActivity; the listener does nothing when confirm is false.
        if (strBookid == null || strBookid.length() <= 0){
            CommomDialog dialog = new CommomDialog(mContext,R.style.dialog, "您还没有选择要学习的单词书", new CommomDialog.OnCloseListener() {
                @Override
                public void onClick(Dialog dialog, boolean confirm) {
                    if(confirm){
                        Intent intent = new Intent(mContext, MyBooksActivity.class);
                        mContext.startActivity(intent);
                        dialog.dismiss();
                    }
                }
            }).setNegativeButton("取消").setPositiveButton("去选书").setTitle("温馨提示");
            dialog.show();
        }else{
            Intent intent = new Intent(mContext, SentenceActivity.class);
            // Opens the sentence screen in its word mode, keyed by SentenceUtil.STC_TYPE.
            intent.putExtra(SentenceUtil.STC_TYPE,SentenceUtil.STC_TYPE_WORD);
            mContext.startActivity(intent);
        }
    }

    private void procStartReadTalkTask(){
        Random rand = new Random();
        // nextInt(4) gives 0 to 3 with equal odds. A 0 opens DrawListActivity, and 1, 2 and 3 open
        // ReadTalkActivity with storytype "L", "S" or "R", so each outcome has a 1 in 4 chance.
        int nval = rand.nextInt(4);
        if (nval == 0){
            Intent intent = new Intent(mContext, DrawListActivity.class);
            mContext.startActivity(intent);
        }else if (nval == 1){
            Intent intent = new Intent(mContext, ReadTalkActivity.class);
            intent.putExtra("storytype", "L");
            mContext.startActivity(intent);
        }else if(nval == 2) {
            Intent intent = new Intent(mContext, ReadTalkActivity.class);
            intent.putExtra("storytype", "S");
            mContext.startActivity(intent);
        }else {
            Intent intent = new Intent(mContext, ReadTalkActivity.class);
            intent.putExtra("storytype", "R");
            mContext.startActivity(intent);
        }
    }

    private void procStartLinkTask(){
        Random rand = new Random();
        // Chooses between the two link-game activities with equal odds; both receive the current
        // book name as the "bookinfo" extra.
        int nval = rand.nextInt(2);
        Intent intent = null;
        if (nval == 0){
            intent = new Intent(mContext, WordLinkActivity.class);
        }else{
            intent = new Intent(mContext, WordLinkMixActivity.class);
        }
        String strBookName = CacheInfoMgr.getCurLearnBookName(mContext);
        intent.putExtra("bookinfo", strBookName);
        mContext.startActivity(intent);
    }
    private void procStartReviewTask(){
        // A random index picks a review type from this array, so index 0 sends type 3 and index 1
        // sends type 0; each of the four types has a 1 in 4 chance.
        int nReviewTypeList[] = {3, 0, 1, 2};
        Random rand = new Random();
        int nval = rand.nextInt(nReviewTypeList.length);
        try {
            Intent intent = new Intent(mContext,ReviewListActivity.class);
            intent.putExtra("reviewtype",nReviewTypeList[nval]);
            mContext.startActivity(intent);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    private void procStartLearnTask(){
        try {
            // Learning is not started directly: a broadcast with this action is sent, and only a
            // receiver registered for it elsewhere acts on it.
            Intent intent = new Intent("com.zalvorix.liquan.engcorner.TOLEARN");
            mContext.sendBroadcast(intent);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void initLearnTaskInfo(ArrayList<HashMap<String, String>> arr){
        if (arr == null) return;
        // Clearing first keeps repeated calls from piling up rows. The add order fixes the row
        // order: learn, review, link, read, sentence.
        arr.clear();
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(LearnTaskAdapter.KEY_TASK_NAME,LearnTaskAdapter.TASK_LEARN_WORD);
        if(isTodayLearnWordFinish())
            map.put(LearnTaskAdapter.KEY_TASK_STATE,LearnTaskAdapter.STRING_VAL_ONE);
        else
            map.put(LearnTaskAdapter.KEY_TASK_STATE,LearnTaskAdapter.STRING_VAL_ZERO);
        arr.add(map);

        HashMap<String, String> map1 = new HashMap<String, String>();
        map1.put(LearnTaskAdapter.KEY_TASK_NAME,LearnTaskAdapter.TASK_REVIEW_REVIEW);
        if(isTodayReviewWordFinish())
            map1.put(LearnTaskAdapter.KEY_TASK_STATE,LearnTaskAdapter.STRING_VAL_ONE);
        else
            map1.put(LearnTaskAdapter.KEY_TASK_STATE,LearnTaskAdapter.STRING_VAL_ZERO);
        arr.add(map1);

        HashMap<String, String> map2 = new HashMap<String, String>();
        map2.put(LearnTaskAdapter.KEY_TASK_NAME,LearnTaskAdapter.TASK_LINK_WORD);
        if(isTodayLinkWordFinish())
            map2.put(LearnTaskAdapter.KEY_TASK_STATE,LearnTaskAdapter.STRING_VAL_ONE);
        else
            map2.put(LearnTaskAdapter.KEY_TASK_STATE,LearnTaskAdapter.STRING_VAL_ZERO);
        arr.add(map2);

        HashMap<String, String> map3 = new HashMap<String, String>();
        map3.put(LearnTaskAdapter.KEY_TASK_NAME,LearnTaskAdapter.TASK_READ_TALK);
        if(isTodayReadTalkFinish())
            map3.put(LearnTaskAdapter.KEY_TASK_STATE,LearnTaskAdapter.STRING_VAL_ONE);
        else
            map3.put(LearnTaskAdapter.KEY_TASK_STATE,LearnTaskAdapter.STRING_VAL_ZERO);
        arr.add(map3);

        HashMap<String, String> map4 = new HashMap<String, String>();
        map4.put(LearnTaskAdapter.KEY_TASK_NAME,LearnTaskAdapter.TASK_STC_PRACTICE);
        if(isTodaySentenceFinish())
            map4.put(LearnTaskAdapter.KEY_TASK_STATE,LearnTaskAdapter.STRING_VAL_ONE);
        else
            map4.put(LearnTaskAdapter.KEY_TASK_STATE,LearnTaskAdapter.STRING_VAL_ZERO);
        arr.add(map4);
    }

    private boolean isTodaySentenceFinish(){
        String sentenceDate = UserInfoUtil.getSentenceDateDay(mContext);
        // The day value is turned into a string by concatenation to match the stored string. A
        // null or older stored day compares unequal, so the task stays pending.
        String strTodayDate = "" + CacheInfoMgr.getCurDateDay();
        return strTodayDate.equals(sentenceDate);
    }
    private boolean isTodayReadTalkFinish(){
        String readTalkDate = UserInfoUtil.getReadTalkDateDay(mContext);
        String strTodayDate = "" + CacheInfoMgr.getCurDateDay();
        return strTodayDate.equals(readTalkDate);
    }
    private boolean isTodayLinkWordFinish(){
        String strBookid = CacheInfoMgr.getCurLearnBookid(mContext);
        boolean bRet = true;
        // An empty book id leaves bRet true, so with no book chosen the link task shows as done
        // and cannot be started from the dialog.
        if (strBookid.length() > 0) {
            String linkDate = UserInfoUtil.getLinkDateDay(mContext);
            String strTodayDate = "" + CacheInfoMgr.getCurDateDay();
            bRet = strTodayDate.equals(linkDate);
        }
        return bRet;
    }
    private boolean isTodayReviewWordFinish(){
        String strBookid = CacheInfoMgr.getCurLearnBookid(mContext);
        boolean bRet = true;
        long nReviewCount = CacheInfoMgr.Instance().getTodayTrimReviewWordNum(mContext,strBookid);
        // Nothing to review today counts as done
        if (nReviewCount > 0){
            // When words are due, review counts as done only if the stored review day equals
            // today.
            String reviewDate = UserInfoUtil.getReviewDateDay(mContext);
            String strTodayDate = "" + CacheInfoMgr.getCurDateDay();
            bRet = strTodayDate.equals(reviewDate);
        }
        return bRet;
    }
    private boolean isTodayLearnWordFinish(){
        // Delegates entirely to CacheInfoMgr's own record of today's learning.
        return CacheInfoMgr.Instance().isTodayLearnFinish(mContext);
    }
}
