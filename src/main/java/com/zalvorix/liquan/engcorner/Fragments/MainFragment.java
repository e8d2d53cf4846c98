/*
 * Drives the home screen of a vocabulary learner. It shows the current word book's title,
 * per-state word counts, a progress bar and plan figures, all read from SQLite, and routes each
 * button to the matching screen. onViewCreated binds the views, registers a broadcast receiver for
 * book changes, learn requests and finished word-list downloads, and renders the counts. When the
 * current book has no stored words, it downloads the word list, parses it into WordTable and
 * starts background services for voice and extra word data. Starting a session passes a
 * registration check, a book check, a finished-today prompt and a learn-mode choice, then opens a
 * learn activity for a result. The remaining-word decision reads counts that init_CurLearnState
 * stores as button tags, and a weakly held handler drops download messages once mb_isActivityRun
 * is cleared.
 */
package com.zalvorix.liquan.engcorner.Fragments;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvorix.liquan.engcorner.CacheInfoMgr;
import com.zalvorix.liquan.engcorner.DialogUtil.CommomDialog;
import com.zalvorix.liquan.engcorner.DialogUtil.LearnModelDialog;
import com.zalvorix.liquan.engcorner.DnWordExListService;
import com.zalvorix.liquan.engcorner.DnWordVoiceService;
import com.zalvorix.liquan.engcorner.DownloadUtil.DownloadUtil;
import com.zalvorix.liquan.engcorner.LearnLearnActivity;
import com.zalvorix.liquan.engcorner.LearnMainActivity;
import com.zalvorix.liquan.engcorner.LearnMaxActivity;
import com.zalvorix.liquan.engcorner.LearnTestActivity;
import com.zalvorix.liquan.engcorner.LnHistoryActivity;
import com.zalvorix.liquan.engcorner.MyBooksActivity;
import com.zalvorix.liquan.engcorner.MyWordsActivity;
import com.zalvorix.liquan.engcorner.R;
import com.zalvorix.liquan.engcorner.RegUserActivity;
import com.zalvorix.liquan.engcorner.SchemeActivity;
import com.zalvorix.liquan.engcorner.SentenceActivity;
import com.zalvorix.liquan.engcorner.SentenceUtil.SentenceUtil;
import com.zalvorix.liquan.engcorner.SysBooksActivity;
import com.zalvorix.liquan.engcorner.sqlite.MyOpenHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Nearly every step calls getActivity() for preferences, the database helper, CacheInfoMgr
 * lookups, dialogs and broadcasts, so these methods are meant to run while the fragment is
 * attached to an activity.
 */
public class MainFragment extends Fragment implements View.OnClickListener {
    /**
     * Codes posted to mh_ProcessHandler: MSG_LOADCNT_OK reruns the count display after a word list
     * is stored, and MSG_LOADCNT_NOK shows a failure toast; MainActHandler ignores any other code.
     */
    private static final int MSG_LOADCNT_OK = 4370;
    private static final int MSG_LOADCNT_NOK = 4371;
    /**
     * Created in onViewCreated, so its messages are handled on the main thread, where the views
     * may be touched.
     */
    private Handler mh_ProcessHandler;
    /**
     * Registered on the host activity in onViewCreated and unregistered in onDestroyView, so it
     * delivers only while this fragment's view exists.
     */
    private BroadcastReceiver dnwordlistReiceiver;
    /**
     * Set true when the view is created and false in onDestroyView; MainActHandler checks it so a
     * message arriving after the view is gone does not touch destroyed views.
     */
    private boolean mb_isActivityRun;
    private Button btn_mywordbook;
    private Button btn_syswordbook;
    /**
     * The tags that init_CurLearnState sets on the count buttons hold the counts as Integer; the
     * doStartLearn_* methods add up the tags of btn_weibei, btn_shengshu and btn_yibei to decide
     * whether any words remain.
     */
    private Button btn_yibei;
    private Button btn_weibei;
    private Button btn_shulian;
    private Button btn_shengshu;
    private Button btn_startlearn;
    private Button btn_learnusers;
    private Button btn_learntitle;
    private Button btn_schemedays;
    private Button btn_todaywords;
    private Button btn_sentense;
    /**
     * Its max is the book's total word count, its progress the words with wordstate of 100 or
     * more, and its secondary progress the words with wordstate above 0.
     */
    private ProgressBar pb_learnprogress;
    private TextView tv_learngress;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates with a null parent, so the container's layout params are not applied to the
        // root; returning null leaves the fragment without a view, and the framework then does not
        // call onViewCreated.
        if (inflater != null) {
            return inflater.inflate(R.layout.fragment_main, null);
        } else {
            return null;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Set before anything can post to the handler, so an MSG_LOADCNT_OK from the download
        // started below is acted on rather than dropped.
        mb_isActivityRun = true;
        mh_ProcessHandler = new MainActHandler(this);
        // Views must be bound before the receiver is registered and before init_CurLearnState
        // runs, because both write to these buttons.
        init_UI(view);

        dnwordlistReiceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only broadcasts with an action are handled; anything else returns at once.
                if (intent == null || intent.getAction() == null)
                    return;
                String strAction = intent.getAction();
                switch (strAction) {
                    case "com.zalvorix.liquan.engcorner.SETCURBOOK":
                        String strBookid = intent.getStringExtra("bookid");
                        // A SETCURBOOK broadcast without a usable bookid extra falls back to the
                        // book id saved by CacheInfoMgr, so the screen still refreshes for
                        // whatever book is current.
                        if (strBookid == null || strBookid.length() <= 0)
                            strBookid = CacheInfoMgr.getCurLearnBookid(getActivity());
                        init_CurLearnState(strBookid);
                        // The sentence button depends on today's progress, which can change along
                        // with the book, so its visibility is recomputed here too.
                        procShowSentenceFunc();
                        break;
                    case "com.zalvorix.liquan.engcorner.TOLEARN":
                        procStartLearn();
                        break;
                    // Sent when a word list finishes downloading. The counts are refreshed only if
                    // that download was for the book on screen, so a download of another book does
                    // not overwrite the shown title and counts.
                    case "com.zalvorix.liquan.engcorner.DNWORDLISTRCV":
                        String strDnBookId = intent.getStringExtra("bookid");
                        String curBookid = CacheInfoMgr.getCurLearnBookid(getActivity());
                        if (strDnBookId != null && strDnBookId.equals(curBookid))
                            init_CurLearnState(strDnBookId);
                        break;
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zalvorix.liquan.engcorner.SETCURBOOK");
        filter.addAction("com.zalvorix.liquan.engcorner.TOLEARN");
        filter.addAction("com.zalvorix.liquan.engcorner.DNWORDLISTRCV");
        // Registered on the activity rather than the fragment, so onDestroyView must unregister it
        // against the same activity.
        if (getActivity() != null)
            getActivity().registerReceiver(dnwordlistReiceiver, filter);
        // Asks CacheInfoMgr to add the user book with id SYSBOOK_DIY, named from ownbook_name_txt,
        // before the counts below are read.
        CacheInfoMgr.Instance().tryAddSysDIYBooktoDB(getActivity(),
                getResources().getString(R.string.ownbook_name_txt),
                "SYSBOOK_DIY");
        init_CurLearnState(CacheInfoMgr.getCurLearnBookid(getActivity()));
        // Runs after the first render, so the counts appear at once from whatever is stored; a
        // download started from here refreshes them again through MSG_LOADCNT_OK.
        load_MainContent();

        procShowSentenceFunc();
    }

    private void load_MainContent() {
        String curBookId = CacheInfoMgr.getCurLearnBookid(getActivity());
        // The SYSBOOK_DIY book is skipped, so no word-list or voice download is attempted for it;
        // every other book id goes through procDnLoadWords.
        if (!curBookId.equals("SYSBOOK_DIY")) {
            procDnLoadWords(curBookId);
        }
    }

    /**
     * Target of MSG_LOADCNT_OK: it re-reads the current book id when the message is handled rather
     * than using the id the download was for.
     */
    private void initMainContent() {
        init_CurLearnState(CacheInfoMgr.getCurLearnBookid(getActivity()));
    }

    private void init_UI(View view) {
        btn_mywordbook = view.findViewById(R.id.btn_mywordbook);
        btn_syswordbook = view.findViewById(R.id.btn_syswordbook);
        btn_yibei = view.findViewById(R.id.btn_yibei);
        btn_weibei = view.findViewById(R.id.btn_weibei);
        btn_shulian = view.findViewById(R.id.btn_shulian);
        btn_shengshu = view.findViewById(R.id.btn_shengshu);
        btn_startlearn = view.findViewById(R.id.btn_startlearn);
        btn_learnusers = view.findViewById(R.id.btn_learnusers);
        btn_learntitle = view.findViewById(R.id.btn_learntitle);
        btn_schemedays = view.findViewById(R.id.btn_schemedays);
        btn_todaywords = view.findViewById(R.id.btn_todaywords);
        pb_learnprogress = view.findViewById(R.id.pb_learnprogress);
        tv_learngress = view.findViewById(R.id.tv_learngress);
        btn_sentense = view.findViewById(R.id.btn_sentense);

        // All twelve buttons share this fragment as listener, and onClick dispatches by view id.
        btn_mywordbook.setOnClickListener(this);
        btn_syswordbook.setOnClickListener(this);
        btn_yibei.setOnClickListener(this);
        btn_weibei.setOnClickListener(this);
        btn_shulian.setOnClickListener(this);
        btn_shengshu.setOnClickListener(this);
        btn_startlearn.setOnClickListener(this);
        btn_learnusers.setOnClickListener(this);
        btn_learntitle.setOnClickListener(this);
        btn_schemedays.setOnClickListener(this);
        btn_todaywords.setOnClickListener(this);
        btn_sentense.setOnClickListener(this);
    }

    @Override
    public void onDestroyView() {
        // Cleared first, so any handler message still queued becomes a no-op once the views are
        // gone.
        mb_isActivityRun = false;
        if (dnwordlistReiceiver != null && getActivity() != null)
            getActivity().unregisterReceiver(dnwordlistReiceiver);
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_syswordbook:
                startActivity(new Intent(getActivity(), SysBooksActivity.class));
                break;
            // Each of the four count buttons opens MyWordsActivity for the current book with a
            // different CacheInfoMgr word-state constant. The pairing of constant and button is
            // fixed here and is not derived from the wordstate ranges counted in
            // init_CurLearnState.
            case R.id.btn_yibei:
                Intent intent2 = new Intent(getActivity(), MyWordsActivity.class);
                intent2.putExtra("bookid", CacheInfoMgr.getCurLearnBookid(getActivity()));
                intent2.putExtra("wordstate", CacheInfoMgr.WORD_HAVE_KNOWN);
                startActivity(intent2);
                break;
            case R.id.btn_weibei:
                Intent intent3 = new Intent(getActivity(), MyWordsActivity.class);
                intent3.putExtra("bookid", CacheInfoMgr.getCurLearnBookid(getActivity()));
                intent3.putExtra("wordstate", CacheInfoMgr.WORD_NOT_KNOWN);
                startActivity(intent3);
                break;
            case R.id.btn_shulian:
                Intent intent4 = new Intent(getActivity(), MyWordsActivity.class);
                intent4.putExtra("bookid", CacheInfoMgr.getCurLearnBookid(getActivity()));
                intent4.putExtra("wordstate", CacheInfoMgr.WORD_VERY_KNOWN);
                startActivity(intent4);
                break;
            case R.id.btn_shengshu:
                Intent intent5 = new Intent(getActivity(), MyWordsActivity.class);
                intent5.putExtra("bookid", CacheInfoMgr.getCurLearnBookid(getActivity()));
                intent5.putExtra("wordstate", CacheInfoMgr.WORD_ONLY_KNOWN);
                startActivity(intent5);
                break;
            case R.id.btn_startlearn:
                procStartLearn();
                break;
            case R.id.btn_learnusers:
                Intent it = new Intent(getActivity(), LnHistoryActivity.class);
                startActivity(it);
                break;
            // The book title and the my-books button both lead to MyBooksActivity.
            case R.id.btn_learntitle:
            case R.id.btn_mywordbook:
                Intent it2 = new Intent(getActivity(), MyBooksActivity.class);
                startActivity(it2);
                break;
            // Opened for a result, so onActivityResult refreshes the plan figures under
            // SCHEME_FIN_CODE when the user returns.
            case R.id.btn_schemedays:
            case R.id.btn_todaywords:
                Intent it3 = new Intent(getActivity(), SchemeActivity.class);
                startActivityForResult(it3, CacheInfoMgr.SCHEME_FIN_CODE);
                break;
            case R.id.btn_sentense:
                String curBookid = CacheInfoMgr.getCurLearnBookid(getActivity());
                // Without a current book, a dialog offers to open MyBooksActivity; the listener
                // dismisses the dialog itself only on confirm.
                if (curBookid == null || curBookid.length() <= 0) {
                    CommomDialog dlg = new CommomDialog(
                            getActivity(),
                            R.style.dialog,
                            "您还没有选择要学习的单词书",
                            new CommomDialog.OnCloseListener() {
                                @Override
                                public void onClick(Dialog dialog, boolean confirm) {
                                    if (confirm) {
                                        Intent intent = new Intent(getActivity(), MyBooksActivity.class);
                                        startActivity(intent);
                                        dialog.dismiss();
                                    }
                                }
                            });
                    dlg.setNegativeButton("取消").setPositiveButton("去选书")
                            .setTitle("温馨提示").show();
                } else {
                    // Opens word-type sentence practice; the book id is not put in this intent.
                    Intent it4 = new Intent(getActivity(), SentenceActivity.class);
                    it4.putExtra(SentenceUtil.STC_TYPE, SentenceUtil.STC_TYPE_WORD);
                    startActivity(it4);
                }
                break;
        }
    }

    /**
     * Gates run in order: registration, then a chosen book, then whether today's work is done.
     * Only after all three does doStartLearn pick a mode and launch a screen. The TOLEARN
     * broadcast also reaches this method.
     */
    private void procStartLearn() {
        if (!CanStartLearn()) {
            return;
        }

        final String strBookId = CacheInfoMgr.getCurLearnBookid(getActivity());
        if (strBookId == null || strBookId.length() <= 0) {
            CommomDialog dialog = new CommomDialog(
                    getActivity(),
                    R.style.dialog,
                    "您还没有选择要学习的单词书",
                    new CommomDialog.OnCloseListener() {
                        @Override
                        public void onClick(Dialog dialog, boolean confirm) {
                            if (confirm) {
                                Intent intent = new Intent(getActivity(), MyBooksActivity.class);
                                startActivity(intent);
                                dialog.dismiss();
                            }
                        }
                    });
            dialog.setNegativeButton("取消").setPositiveButton("去选书")
                    .setTitle("温馨提示").show();
        } else {
            // When today's quota is already done, the user chooses between continuing anyway and
            // viewing the task through procShowLearnTask.
            if (CacheInfoMgr.Instance().isTodayLearnFinish(getActivity())) {
                CommomDialog dialog = new CommomDialog(
                        getActivity(),
                        R.style.dialog,
                        "您今日已学完，继续学习吗？",
                        new CommomDialog.OnCloseListener() {
                            @Override
                            public void onClick(Dialog dialog, boolean confirm) {
                                if (confirm) {
                                    dialog.dismiss();
                                    doStartLearn(strBookId);
                                } else {
                                    dialog.dismiss();
                                    procShowLearnTask();
                                }
                            }
                        });
                dialog.setNegativeButton("看看任务").setPositiveButton("继续学习")
                        .setTitle("温馨提示").show();
            } else {
                doStartLearn(strBookId);
            }
        }
    }

    /**
     * 展现学习任务
     */
    private void procShowLearnTask() {
        // Broadcasts SHOWTASK on the host activity; this fragment's receiver does not listen for
        // that action, so a receiver registered elsewhere must handle it.
        if (getActivity() != null) {
            Intent intent = new Intent("com.zalvorix.liquan.engcorner.SHOWTASK");
            getActivity().sendBroadcast(intent);
        }
    }

    /**
     * Registration counts as present only when both the stored user key and the net_name value in
     * the config preferences are non-empty. For example, a key of "" with any name shows the
     * register dialog and returns false. If reading the settings throws, the exception is printed
     * and true is returned.
     */
    private boolean CanStartLearn() {
        try {
            String strCfgFileName = getResources().getString(R.string.config_file);
            String strKey = getResources().getString(R.string.user_key);
            SharedPreferences preferences = this.getActivity().getSharedPreferences(strCfgFileName, Context.MODE_PRIVATE);
            String userKey = preferences.getString(strKey, "");
            String username = preferences.getString(getResources().getString(R.string.net_name), "");
            if (userKey.length() <= 0 || username.length() <= 0) {
                CommomDialog dialog = new CommomDialog(getActivity(), R.style.dialog, "注册后方可学习，是否注册？",
                        new CommomDialog.OnCloseListener() {
                            @Override
                            public void onClick(Dialog dialog, boolean confirm) {
                                if (confirm) {
                                    Intent gotoReg = new Intent(getActivity(), RegUserActivity.class);
                                    startActivity(gotoReg);
                                    dialog.dismiss();
                                }
                            }
                        });
                dialog.setNegativeButton("取消").setPositiveButton("去注册")
                        .setTitle("温馨提示").show();
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * A saved mode of -1 means none was chosen yet, so a dialog asks for one and saves it before
     * starting; later sessions then skip the dialog. Modes 0, 1 and 2 map to the low, middle and
     * high flows.
     */
    private void doStartLearn(String strBookId) {
        final String strCurBookId = strBookId;
        int nCurModel = CacheInfoMgr.getCurLearnModel(getActivity());
        if (nCurModel == -1) {
            LearnModelDialog dialog = new LearnModelDialog(getActivity(), R.style.dialog, nCurModel, new LearnModelDialog.OnCloseListener() {
                @Override
                public void onClick(Dialog dialog, int nSelModel, boolean confirm) {
                    if (confirm) {
                        CacheInfoMgr.setCurLearnModel(getActivity(), nSelModel);
                        switch (nSelModel) {
                            case 0:
                                doStartLearn_low(strCurBookId);
                                break;
                            case 1:
                                doStartlearn_middle(strCurBookId);
                                break;
                            case 2:
                                doStartLearn_high(strCurBookId);
                                break;
                            // The selected value has already been saved by this point whatever it
                            // is; when it is none of 0, 1 or 2, nothing starts and a toast asks
                            // for a mode.
                            default:
                                Toast.makeText(getActivity(), "需要选择一种模式学习！", Toast.LENGTH_SHORT).show();
                                break;
                        }
                        dialog.dismiss();
                    }
                }
            });
            dialog.setNegativeButton("取消").setPositiveButton("确定")
                    .setTitle("选择一种学习模式吧").show();
        } else {
            // A saved mode outside 0 to 2 matches no case, so nothing is started.
            switch (nCurModel) {
                case 0:
                    doStartLearn_low(strBookId);
                    break;
                case 1:
                    doStartlearn_middle(strBookId);
                    break;
                case 2:
                    doStartLearn_high(strBookId);
                    break;
            }
        }
    }

    /**
     * Words left to learn are the tag counts of btn_weibei, btn_shengshu and btn_yibei, that is
     * every word below wordstate 100 as counted by init_CurLearnState. For example, tags 0, 4 and
     * 1 give 5, so a session starts. With 0 left, a dialog offers another book or restartLearn.
     * Otherwise LearnMaxActivity runs when the learn state is OVER or LEARN, and LearnTestActivity
     * runs in any other state.
     */
    private void doStartLearn_high(String strBookId) {
        if (strBookId == null || strBookId.length() <= 0)
            return;

        final String strCurBookId = strBookId;
        Bundle bndBookInfo = new Bundle();
        bndBookInfo.putString("bookid", strCurBookId);
        int nTestCount = 0;
        // A missing tag counts as 0; tags exist only once init_CurLearnState has stored a count
        // for that button.
        nTestCount += ((null != btn_weibei.getTag()) ? ((Integer) btn_weibei.getTag()).intValue() : 0);
        nTestCount += ((null != btn_shengshu.getTag()) ? ((Integer) btn_shengshu.getTag()).intValue() : 0);
        nTestCount += ((null != btn_yibei.getTag()) ? ((Integer) btn_yibei.getTag()).intValue() : 0);
        if (nTestCount <= 0) {
            CommomDialog dialog = new CommomDialog(
                    getActivity(),
                    R.style.dialog,
                    "当前单词书已经学完，可以选择另一本学习",
                    new CommomDialog.OnCloseListener() {
                        @Override
                        public void onClick(Dialog dialog, boolean confirm) {
                            if (confirm) {
                                Intent intent = new Intent(getActivity(), MyBooksActivity.class);
                                startActivity(intent);
                                dialog.dismiss();
                            } else {
                                dialog.dismiss();
                                restartLearn();
                            }
                        }
                    });
            dialog.setNegativeButton("重新学习").setPositiveButton("选择单词书")
                    .setTitle("温馨提示").show();
        } else {
            int nCurState = CacheInfoMgr.getCurLearnState(getActivity());
            // The book id travels in a Bundle under the wordlist extra, and the result comes back
            // under LEARN_FIN_CODE, which makes onActivityResult refresh the counts and the
            // sentence button.
            if (nCurState == CacheInfoMgr.LEARN_STATE_OVER || nCurState == CacheInfoMgr.LEARN_STATE_LEARN) {
                Intent intent = new Intent(getActivity(), LearnMaxActivity.class);
                intent.putExtra("wordlist", bndBookInfo);
                startActivityForResult(intent, CacheInfoMgr.LEARN_FIN_CODE);
            } else {
                Intent intent = new Intent(getActivity(), LearnTestActivity.class);
                intent.putExtra("wordlist", bndBookInfo);
                startActivityForResult(intent, CacheInfoMgr.LEARN_FIN_CODE);
            }
        }
    }

    /**
     * Middle mode: the same remaining-word and learn-state checks as doStartLearn_high, but a
     * learning session opens LearnLearnActivity.
     */
    private void doStartlearn_middle(String strBookId) {
        if (strBookId == null || strBookId.length() <= 0)
            return;

        final String strCurBookId = strBookId;
        Bundle bndBookInfo = new Bundle();
        bndBookInfo.putString("bookid", strCurBookId);
        int nTestCount = 0;
        nTestCount += ((null != btn_weibei.getTag()) ? ((Integer) btn_weibei.getTag()).intValue() : 0);
        nTestCount += ((null != btn_shengshu.getTag()) ? ((Integer) btn_shengshu.getTag()).intValue() : 0);
        nTestCount += ((null != btn_yibei.getTag()) ? ((Integer) btn_yibei.getTag()).intValue() : 0);
        if (nTestCount <= 0) {
            CommomDialog dialog = new CommomDialog(
                    getActivity(),
                    R.style.dialog,
                    "当前单词书已经学完，可以选择另一本学习",
                    new CommomDialog.OnCloseListener() {
                        @Override
                        public void onClick(Dialog dialog, boolean confirm) {
                            if (confirm) {
                                Intent intent = new Intent(getActivity(), MyBooksActivity.class);
                                startActivity(intent);
                                dialog.dismiss();
                            } else {
                                dialog.dismiss();
                                restartLearn();
                            }
                        }
                    });
            dialog.setNegativeButton("重新学习").setPositiveButton("选择单词书")
                    .setTitle("温馨提示").show();
        } else {
            int nCurState = CacheInfoMgr.getCurLearnState(getActivity());
            if (nCurState == CacheInfoMgr.LEARN_STATE_OVER || nCurState == CacheInfoMgr.LEARN_STATE_LEARN) {
                Intent intent = new Intent(getActivity(), LearnLearnActivity.class);
                intent.putExtra("wordlist", bndBookInfo);
                startActivityForResult(intent, CacheInfoMgr.LEARN_FIN_CODE);
            } else {
                Intent intent = new Intent(getActivity(), LearnTestActivity.class);
                intent.putExtra("wordlist", bndBookInfo);
                startActivityForResult(intent, CacheInfoMgr.LEARN_FIN_CODE);
            }
        }
    }

    /**
     * Low mode: the same remaining-word and learn-state checks as the other modes, but a learning
     * session opens LearnMainActivity.
     */
    private void doStartLearn_low(String strBookId) {
        if (strBookId == null || strBookId.length() <= 0)
            return;

        final String strCurBookId = strBookId;
        Bundle bndBookInfo = new Bundle();
        bndBookInfo.putString("bookid", strCurBookId);
        int nTestCount = 0;
        nTestCount += ((null != btn_weibei.getTag()) ? ((Integer) btn_weibei.getTag()).intValue() : 0);
        nTestCount += ((null != btn_shengshu.getTag()) ? ((Integer) btn_shengshu.getTag()).intValue() : 0);
        nTestCount += ((null != btn_yibei.getTag()) ? ((Integer) btn_yibei.getTag()).intValue() : 0);
        if (nTestCount <= 0) {
            CommomDialog dialog = new CommomDialog(
                    getActivity(),
                    R.style.dialog,
                    "当前单词书已经学完，可以选择另一本学习",
                    new CommomDialog.OnCloseListener() {
                        @Override
                        public void onClick(Dialog dialog, boolean confirm) {
                            if (confirm) {
                                Intent intent = new Intent(getActivity(), MyBooksActivity.class);
                                startActivity(intent);
                                dialog.dismiss();
                            } else {
                                dialog.dismiss();
                                restartLearn();
                            }
                        }
                    });
            dialog.setNegativeButton("重新学习").setPositiveButton("选择单词书")
                    .setTitle("温馨提示").show();
        } else {
            int nCurState = CacheInfoMgr.getCurLearnState(getActivity());
            if (nCurState == CacheInfoMgr.LEARN_STATE_OVER || nCurState == CacheInfoMgr.LEARN_STATE_LEARN) {
                Intent intent = new Intent(getActivity(), LearnMainActivity.class);
                intent.putExtra("wordlist", bndBookInfo);
                startActivityForResult(intent, CacheInfoMgr.LEARN_FIN_CODE);
            } else {
                Intent intent = new Intent(getActivity(), LearnTestActivity.class);
                intent.putExtra("wordlist", bndBookInfo);
                startActivityForResult(intent, CacheInfoMgr.LEARN_FIN_CODE);
            }
        }
    }

    /**
     * Resets the current book: learnrate on its BookSheet row, and wordstate and teststate on all
     * its words, go back to 0. After that every word falls in the wordstate <= 0 bucket; for
     * example, a 100-word book fully at 120 gets a btn_weibei tag of 100, so the restarted flow
     * finds words left. If the updates throw, the exception is printed and the refresh and restart
     * still run.
     */
    private void restartLearn() {
        String strCurBookId = CacheInfoMgr.getCurLearnBookid(getActivity());
        if (strCurBookId != null && strCurBookId.length() > 0) {
            MyOpenHelper dbHelper = new MyOpenHelper(getActivity());
            try {
                SQLiteDatabase dbReader = dbHelper.getReadableDatabase();
                if (dbReader != null) {
                    dbReader.execSQL("update BookSheet set learnrate = 0 where bookid = ?",
                            new Object[]{strCurBookId});
                    dbReader.execSQL("update WordTable set wordstate = 0, teststate = 0 where bookid = ?",
                            new Object[]{strCurBookId});
                    dbReader.close();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Must run before doStartLearn, because the mode methods read the remaining count from
            // the button tags this refresh sets.
            init_CurLearnState(strCurBookId);
            doStartLearn(strCurBookId);
        }
    }

    /**
     * Shows four wordstate buckets, each from its own count query: <= 0 on btn_weibei, above 0 and
     * below 70 on btn_shengshu, 70 up to below 100 on btn_yibei, and 100 or more on btn_shulian.
     * Each count is also stored as the button tag. For example, buckets of 10, 5, 3 and 2 give
     * total 20, learned 2 and a prior count of 10: the label reads 2 / 20 and the secondary bar
     * shows 10. A null or empty id shows zeros, and refreshSchemeInfo runs in both cases.
     */
    private void init_CurLearnState(String strBookId) {
        int nTotalCount = 0;
        int nLearnCount = 0;
        int nBeforCount = 0;
        if (strBookId != null && !strBookId.isEmpty()) {
            MyOpenHelper dbHelper = new MyOpenHelper(getActivity());
            try {
                SQLiteDatabase dbReader = dbHelper.getReadableDatabase();
                if (dbReader != null) {
                    String[] bookIdArgs = new String[]{strBookId};
                    String strSql = "select * from BookSheet where bookid = ?";
                    Cursor cursor = dbReader.rawQuery(strSql, bookIdArgs);
                    if (cursor != null) {
                        // A book id with no BookSheet row leaves the previous title on the button.
                        if (cursor.moveToFirst()) {
                            String strBookName = cursor.getString(cursor.getColumnIndex("bookname"));
                            btn_learntitle.setText(strBookName);
                        }
                        cursor.close();
                        cursor = null;
                    }

                    String strSql_1 = "select count(*) as c from WordTable where wordstate > 0"
                            + " and wordstate < 70"
                            + " and bookid = ?";
                    cursor = dbReader.rawQuery(strSql_1, bookIdArgs);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            long lCount = cursor.getLong(cursor.getColumnIndex("c"));
                            btn_shengshu.setText("" + lCount);
                            // The long count is cast to int for the tag, and the doStartLearn_*
                            // methods cast the tag back to Integer, so the tag type must stay
                            // Integer.
                            btn_shengshu.setTag((int) lCount);
                            nTotalCount += lCount;
                        }
                        cursor.close();
                        cursor = null;
                    }

                    String strSql_2 = "select count(*) as c from WordTable where wordstate <= 0"
                            + " and bookid = ?";
                    cursor = dbReader.rawQuery(strSql_2, bookIdArgs);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            long lCount = cursor.getLong(cursor.getColumnIndex("c"));
                            btn_weibei.setText("" + lCount);
                            btn_weibei.setTag((int) lCount);
                            nTotalCount += lCount;
                            // Only the wordstate <= 0 bucket goes into nBeforCount, which is
                            // subtracted below for the secondary progress.
                            nBeforCount = (int) lCount;
                        }
                        cursor.close();
                        cursor = null;
                    }

                    String strSql_3 = "select count(*) as c from WordTable where wordstate >= 100"
                            + " and bookid = ?";
                    cursor = dbReader.rawQuery(strSql_3, bookIdArgs);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            long lCount = cursor.getLong(cursor.getColumnIndex("c"));
                            btn_shulian.setText("" + lCount);
                            btn_shulian.setTag((int) lCount);
                            nTotalCount += lCount;
                            nLearnCount += lCount;
                        }
                        cursor.close();
                        cursor = null;
                    }

                    String strSql_4 = "select count(*) as c from WordTable where wordstate >= 70"
                            + " and wordstate < 100"
                            + " and bookid = ?";
                    cursor = dbReader.rawQuery(strSql_4, bookIdArgs);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            long lCount = cursor.getLong(cursor.getColumnIndex("c"));
                            btn_yibei.setText("" + lCount);
                            btn_yibei.setTag((int) lCount);
                            nTotalCount += lCount;
                        }
                        cursor.close();
                        cursor = null;
                    }

                    // If any query throws, the label and bar keep their old values, and only the
                    // buttons set before the failure show new counts.
                    dbReader.close();

                    tv_learngress.setText("进度：" + nLearnCount + " / " + nTotalCount);
                    pb_learnprogress.setMax(nTotalCount);
                    pb_learnprogress.setProgress(nLearnCount);
                    // Secondary progress is the total minus the wordstate <= 0 bucket, that is
                    // every word that has moved above 0.
                    pb_learnprogress.setSecondaryProgress(nTotalCount - nBeforCount);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Tags are reset along with the text, so a later start sees 0 words left rather than a
            // previous book's counts.
            btn_learntitle.setText("还没有选择单词书");
            btn_yibei.setText("0");
            btn_weibei.setText("0");
            btn_shulian.setText("0");
            btn_shengshu.setText("0");
            btn_yibei.setTag(0);
            btn_weibei.setTag(0);
            btn_shulian.setTag(0);
            btn_shengshu.setTag(0);
        }

        refreshSchemeInfo();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Refreshes when a show/hide transaction makes the fragment visible again, re-reading the
        // current book and its counts.
        if (!hidden) {
            String strCurBookID = CacheInfoMgr.getCurLearnBookid(getActivity());
            init_CurLearnState(strCurBookID);
        }
    }

    /**
     * Static and holding only a weak reference, so a queued message does not keep the fragment
     * alive. Messages for a collected fragment, or one whose view was destroyed, are dropped.
     */
    private static class MainActHandler extends Handler {
        private final WeakReference<MainFragment> mActivity;

        private MainActHandler(MainFragment activity) {
            mActivity = new WeakReference<MainFragment>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainFragment activity = mActivity.get();
            if (activity != null) {
                if (activity.mb_isActivityRun) {
                    switch (msg.what) {
                        case MSG_LOADCNT_OK:
                            activity.initMainContent();
                            break;
                        case MSG_LOADCNT_NOK:
                            Toast.makeText(activity.getActivity(), "加载主要内容失败！", Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from a learn screen re-reads the counts and the sentence button, while
        // returning from the scheme screen refreshes only the plan figures. resultCode is not
        // checked, so a cancelled screen refreshes too.
        if (requestCode == CacheInfoMgr.LEARN_FIN_CODE) {
            String curBookid = CacheInfoMgr.getCurLearnBookid(getActivity());
            init_CurLearnState(curBookid);

            procShowSentenceFunc();
        } else if (requestCode == CacheInfoMgr.SCHEME_FIN_CODE) {
            refreshSchemeInfo();
        }
    }

    /**
     * Visible only when CacheInfoMgr reports today's learning as finished; otherwise GONE, so the
     * button takes no layout space.
     */
    private void procShowSentenceFunc() {
        if (CacheInfoMgr.Instance().isTodayLearnFinish(getActivity()))
            btn_sentense.setVisibility(View.VISIBLE);
        else
            btn_sentense.setVisibility(View.GONE);
    }

    /**
     * Today's words is the words-per-group preference, defaulting to CacheInfoMgr.WORD_NUM_PERGRP.
     * Days is the number of the book's words with wordstate below WORD_VERY_KNOWN, divided by that
     * setting and rounded up. For example, 45 words at 20 per group leave a remainder of 5, so 45
     * / 20 + 1 = 3 days; 40 words give exactly 2.
     */
    private void refreshSchemeInfo() {
        String strBookid = CacheInfoMgr.getCurLearnBookid(getActivity());
        if (strBookid == null || strBookid.length() <= 0) {
            btn_schemedays.setText("0");
            btn_todaywords.setText("0");
            return;
        }

        String strCfgFileName = getResources().getString(R.string.config_file);
        SharedPreferences preferences = this.getActivity().getSharedPreferences(strCfgFileName, Context.MODE_PRIVATE);
        int nWordNum = preferences.getInt(getResources().getString(R.string.wordnum_grpkey), CacheInfoMgr.WORD_NUM_PERGRP);
        String strWordNum = "" + nWordNum;
        btn_todaywords.setText(strWordNum);

        int nDays = 0;
        MyOpenHelper dbHelper = new MyOpenHelper(getActivity());
        StringBuilder sql = new StringBuilder("select count(*) as c from WordTable where wordstate < ")
                .append(CacheInfoMgr.WORD_VERY_KNOWN)
                .append(" and bookid = ?");
        try {
            SQLiteDatabase dbReader = dbHelper.getReadableDatabase();
            if (dbReader != null) {
                Cursor cursor = dbReader.rawQuery(sql.toString(), new String[]{strBookid});
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        long lCount = cursor.getLong(cursor.getColumnIndex("c"));
                        // A zero group size or no remaining words leaves days at 0, which also
                        // keeps the division from running with a zero divisor.
                        if (nWordNum > 0 && lCount > 0) {
                            int nCount = (int) lCount;
                            nDays = (nCount % nWordNum > 0) ? (nCount / nWordNum + 1) : (nCount / nWordNum);
                        }
                        String strDay = "" + nDays;
                        btn_schemedays.setText(strDay);
                    }
                    cursor.close();
                }

                dbReader.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /***********************************************************************************************
     * 下载单词相关
     */
    static final String DATA_FLIT_KEY = "<br>";

    /**
     * 加载单词
     */
    private void procDnLoadWords(String strBookID) {
        if (strBookID == null || strBookID.length() <= 0)
            return;

        // The word list is fetched only when WordTable holds no rows for the book. Otherwise only
        // voice files and extra word data are checked.
        int nRealWordNum = getRealWordNum(strBookID);
        if (nRealWordNum <= 0) {
            String strIPAds = getResources().getString(R.string.ip_address);
            String strLink = strIPAds + "wordlist/" + strBookID + "-all.html";
            final String strCurBookId = strBookID;
            // The downloaded list is saved as <bookid>.html under CacheInfoMgr's system DB path.
            String strSvaePath = CacheInfoMgr.Instance().getSystemDBPath(getActivity(), strBookID + ".html");
            DownloadUtil.get().download(strLink, strSvaePath,
                    strBookID + ".html", new DownloadUtil.OnDownloadListener() {
                        @Override
                        public void onDownloadSuccess(File file) {
                            // Parsing and insertion run in the success callback. The handler
                            // message then triggers a re-render of the counts, and the voice
                            // service starts for the book.
                            WordListFileToDb(file);
                            if (mh_ProcessHandler != null)
                                mh_ProcessHandler.sendEmptyMessage(MSG_LOADCNT_OK);
                            startDnVoiceZip(strCurBookId);      //下载语音
                        }

                        @Override
                        public void onDownloading(int progress) {
                        }

                        @Override
                        public void onDownloadFailed(Exception e) {
                            // A failed download stores nothing, so the word count stays 0 and the
                            // next time load_MainContent runs the download is tried again.
                            Toast.makeText(getActivity(), "下载单词失败", Toast.LENGTH_SHORT).show();
                        }
                    });
        } else {
            // When words exist but voice files are missing, a zip already on disk is unpacked from
            // the system DB file path into the DB path. The voice service is started only when no
            // zip exists.
            boolean b_havevoice = bookHaveWordVoice(strBookID);
            if (!b_havevoice) {
                boolean b_voiceZip = bookHaveVoiceZip(strBookID);
                if (b_voiceZip) {
                    String strSrcPath = CacheInfoMgr.Instance().getSystemDBFilePath(getActivity(), strBookID + ".zip");
                    String strDstPath = CacheInfoMgr.Instance().getSystemDBPath(getActivity(), strBookID + ".zip");
                    CacheInfoMgr.upZipFile(strSrcPath, strDstPath);
                } else {
                    startDnVoiceZip(strBookID);
                }
            }

            // Extra word data is matched by word name in ExWordTable; when none of this book's
            // words have entries, DnWordExListService is started. This check runs only when the
            // book already had words on entry, not right after a fresh list download.
            int nExWordNum = getRealWordExNum(strBookID);
            if (nExWordNum <= 0) {
                startDnWordExList(strBookID);
            }
        }
    }

    /**
     * 转换单词列表文件为数据库
     */
    private void WordListFileToDb(File file) {
        if (file == null || !file.exists())
            return;

        // Non-blank lines are concatenated with no separator, so records must be delimited by the
        // <br> marker rather than by line breaks; a record split across lines is joined back
        // together.
        StringBuilder builder = new StringBuilder();
        FileInputStream fis = null;
        BufferedReader reader = null;
        try {
            fis = new FileInputStream(file);
            reader = new BufferedReader(new InputStreamReader(fis));
            String line = reader.readLine();
            while (line != null) {
                if (line.trim().length() > 0)
                    builder.append(line);
                line = reader.readLine();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                reader.close();
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Runs even if reading failed, with whatever text was collected; empty text inserts
        // nothing.
        insertWordList(builder.toString());
    }

    /**
     * Splits the text at each <br> marker and inserts each record before a marker as one WordTable
     * row, with wordstate and teststate 0 and field values from CacheInfoMgr.getValueByKey. Text
     * after the last marker is not inserted; for example, A<br>B<br>C inserts A and B and leaves
     * C.
     */
    private void insertWordList(String strInfos) {
        if (strInfos == null || strInfos.length() <= 0)
            return;

        int nLastIndex = strInfos.indexOf(DATA_FLIT_KEY);
        SQLiteDatabase dbHelper = null;
        try {
            String strCurBookid = "";
            dbHelper = new MyOpenHelper(getActivity()).getReadableDatabase();
            final String sql = "insert into WordTable(wordname, worddesc, bookid, engvoice, amvoice, havepic, wordstate, teststate) values(?,?,?,?,?,?,?,?)";
            // One compiled statement is rebound for every row, and the surrounding transaction
            // commits all rows of the list together.
            SQLiteStatement statement = dbHelper.compileStatement(sql);
            dbHelper.beginTransaction();
            while (nLastIndex >= 0 && strInfos.length() > 0) {
                String strNewWord = strInfos.substring(0, nLastIndex);
                strInfos = strInfos.substring(nLastIndex + DATA_FLIT_KEY.length());

                String strWordName = CacheInfoMgr.getValueByKey(strNewWord, "wordname");
                String strWordDesc = CacheInfoMgr.getValueByKey(strNewWord, "worddesc");
                String strBookId = CacheInfoMgr.getValueByKey(strNewWord, "bookid");
                String strEngVoice = CacheInfoMgr.getValueByKey(strNewWord, "engvoice");
                String strAmVoice = CacheInfoMgr.getValueByKey(strNewWord, "amvoice");
                String strHavePic = CacheInfoMgr.getValueByKey(strNewWord, "havepic");
                if (strCurBookid.length() <= 0)
                    strCurBookid = strBookId;

                statement.bindString(1, strWordName);
                statement.bindString(2, strWordDesc);
                statement.bindString(3, strBookId);
                statement.bindString(4, strEngVoice);
                statement.bindString(5, strAmVoice);
                statement.bindString(6, strHavePic);
                statement.bindLong(7, 0);
                statement.bindLong(8, 0);
                long lRet = statement.executeInsert();
                // A failed insert stops the loop, but setTransactionSuccessful still runs after
                // it, so the rows inserted earlier are kept.
                if (lRet < 0) {
                    Log.i("insert word fail : ", strWordName);
                    break;
                }

                nLastIndex = strInfos.indexOf(DATA_FLIT_KEY);
            }

            dbHelper.setTransactionSuccessful();
        } catch (Exception e) {
            // An exception skips setTransactionSuccessful, so endTransaction rolls back every row
            // inserted for this list.
            e.printStackTrace();
        } finally {
            if (dbHelper != null) {
                try {
                    dbHelper.endTransaction();
                    dbHelper.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Counts the ExWordTable rows whose wordname belongs to one of this book's words. Any error
     * returns 0, which procDnLoadWords treats as no extra data.
     */
    private int getRealWordExNum(String strCurBookId) {
        int nCnt = 0;
        MyOpenHelper dbHelper = new MyOpenHelper(getActivity());
        try {
            SQLiteDatabase dbReader = dbHelper.getReadableDatabase();
            if (dbReader != null) {
                String strSql = "select count(*) as c from ExWordTable where wordname in ( select wordname from WordTable where bookid = ? )";
                Cursor cursor = dbReader.rawQuery(strSql, new String[]{strCurBookId});
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        long lCount = cursor.getLong(cursor.getColumnIndex("c"));
                        nCnt = (int) lCount;
                    }
                    cursor.close();
                    cursor = null;
                }
                dbReader.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return nCnt;
    }

    /**
     * Returns 0 both for an empty book and for a failed query, and procDnLoadWords downloads the
     * list in either case.
     */
    private int getRealWordNum(String strCurBookId) {
        int nCnt = 0;
        MyOpenHelper dbHelper = new MyOpenHelper(getActivity());
        try {
            SQLiteDatabase dbReader = dbHelper.getReadableDatabase();
            if (dbReader != null) {
                String strSql = "select count(*) as c from WordTable where bookid = ?";
                Cursor cursor = dbReader.rawQuery(strSql, new String[]{strCurBookId});
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        long lCount = cursor.getLong(cursor.getColumnIndex("c"));
                        nCnt = (int) lCount;
                    }
                    cursor.close();
                    cursor = null;
                }
                dbReader.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return nCnt;
    }

    /**
     * Checks up to the first 10 words of the book for a local voice file, resolved by
     * getWordVoicePath with the DB-path mp3 name as candidate; the first missing file returns
     * false. A null or empty id, a book with no words, or a query error returns true, so no voice
     * work is started.
     */
    private boolean bookHaveWordVoice(String strCurBookId) {
        if (strCurBookId == null || strCurBookId.length() <= 0)
            return true;

        boolean b_find = true;
        MyOpenHelper dbHelper = new MyOpenHelper(getActivity());
        String sql = "select * from WordTable where bookid = ?" + " limit 10 offset 0;";
        try {
            SQLiteDatabase dbReader = dbHelper.getReadableDatabase();
            if (dbReader != null) {
                Cursor cursor = dbReader.rawQuery(sql, new String[]{strCurBookId});
                if (cursor != null) {
                    // only the first few words are checked for a local voice file
                    for (boolean b_next = cursor.moveToFirst(); b_next; b_next = cursor.moveToNext()) {
                        String strWord = cursor.getString(cursor.getColumnIndex("wordname"));
                        String strOrgFileName = CacheInfoMgr.Instance().getSystemDBPath(getActivity(), strWord + ".mp3");
                        String strFilePath = CacheInfoMgr.getWordVoicePath(getActivity(), strWord, 0, strOrgFileName);
                        File file = new File(strFilePath);
                        if (!file.exists()) {
                            b_find = false;
                            break;
                        }
                    }
                    cursor.close();
                    cursor = null;
                }
                dbReader.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return b_find;
    }

    private boolean bookHaveVoiceZip(String strCurBookId) {
        if (strCurBookId == null || strCurBookId.length() <= 0)
            return true;

        String strFileName = strCurBookId + ".zip";
        // Looks for <bookid>.zip at the system DB file path, the same location procDnLoadWords
        // unzips from.
        String strSavePath = CacheInfoMgr.Instance().getSystemDBFilePath(getActivity(), strFileName);
        File file = new File(strSavePath);
        return file.exists();
    }

    /**
     * Passes the book id to DnWordVoiceService in a Bundle under the bookinfo extra; nothing is
     * started when the fragment is detached.
     */
    private void startDnVoiceZip(String strCurBookId) {
        Bundle bundle = new Bundle();
        bundle.putString("bookid", strCurBookId);
        Intent serIntent = new Intent(getActivity(), DnWordVoiceService.class);
        serIntent.putExtra("bookinfo", bundle);
        if (getActivity() != null)
            getActivity().startService(serIntent);
    }

    /**
     * Passes the book id to DnWordExListService in the same bookinfo Bundle form used for the
     * voice service.
     */
    private void startDnWordExList(String strCurBookId) {
        Bundle bundle = new Bundle();
        bundle.putString("bookid", strCurBookId);
        Intent serIntent = new Intent(getActivity(), DnWordExListService.class);
        serIntent.putExtra("bookinfo", bundle);
        if (getActivity() != null)
            getActivity().startService(serIntent);
    }

    /**
     * 返回的是字符串
     */
    private void DownLoad_Link_String(String strUrl, int nSuccessCode, int nFailCode) {
        // Fetches the URL on a new thread with 15-second connect and read timeouts and reports
        // through mh_ProcessHandler. On success it posts nSuccessCode with the trimmed body as
        // msg.obj; on a non-success status or an I/O error it posts nFailCode. MainActHandler acts
        // only on MSG_LOADCNT_OK and MSG_LOADCNT_NOK and ignores other codes.
        final String strLink = strUrl;
        final int nBackCode = nSuccessCode;
        final int nFaileCode = nFailCode;
        Thread thread = new Thread() {
            public void run() {
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.connectTimeout(15, TimeUnit.SECONDS);
                builder.readTimeout(15, TimeUnit.SECONDS);
                final OkHttpClient client = builder.build();
                Request request = new Request.Builder()
                        .get()
                        .url(strLink)
                        .build();
                Call call = client.newCall(request);
                try {
                    Response response = call.execute();
                    if (response.isSuccessful()) {
                        String strResponse = response.body().string().trim();
                        Message msg = null;
                        if (mh_ProcessHandler != null) {
                            msg = mh_ProcessHandler.obtainMessage();
                            msg.what = nBackCode;
                            msg.obj = strResponse;
                            mh_ProcessHandler.sendMessage(msg);
                        }
                    } else {
                        // The body is not read on this path, so the response is closed here before
                        // reporting failure.
                        response.close();
                        mh_ProcessHandler.sendEmptyMessage(nFaileCode);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    mh_ProcessHandler.sendEmptyMessage(nFaileCode);
                }
            }
        };
        thread.start();
    }
}
