/*
 * Shows four entry points to learning modules and launches one of them once the user is
 * registered. Each module has an image button, a Button and a TextView, and all three route to
 * onClick. onClick plays a rotate animation on that module's image button. When the animation
 * ends, startReadTalkActivity checks CanStartLearn, which reads the saved user code and net name.
 * It then opens ReadTalkActivity with a story type, or DrawListActivity, or offers registration
 * instead.
 */
package com.zalvorix.liquan.engcorner.Fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalvorix.liquan.engcorner.DialogUtil.CommomDialog;
import com.zalvorix.liquan.engcorner.DrawListActivity;
import com.zalvorix.liquan.engcorner.R;
import com.zalvorix.liquan.engcorner.ReadTalkActivity;
import com.zalvorix.liquan.engcorner.RegUserActivity;

/* 监听,启动学习的模块 */
public class FindFragment  extends Fragment implements View.OnClickListener{

    /**
     * Image buttons of the four modules; only these are animated, and their ids alone decide which
     * screen opens.
     */
    ImageButton ibtn_drawstory;
    ImageButton ibtn_talk;
    ImageButton ibtn_readstory;
    ImageButton ibtn_readonly;

    /**
     * Button and TextView labels for the same four modules; their clicks are redirected to the
     * matching image button above.
     */
    Button btn_drawstory;
    Button btn_talk;
    Button btn_readstory;
    Button btn_readonly;

    TextView btn_drawstory1;
    TextView btn_talk1;
    TextView btn_readstory1;
    TextView btn_readonly1;

    /**
     * Set once the current click's animation has ended and launched its screen, so the screen
     * opens at most once per click even if onAnimationEnd runs again.
     */
    boolean mb_AniFirstEnd ;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflating with a null root means the layout's own root layout params are not resolved
        // against the container.
        View InfoView = inflater.inflate(R.layout.fragment_find,null );
        return InfoView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Starts each new view with no animation marked as ended.
        mb_AniFirstEnd = false ;
        init_UI(view);
    }

    private void init_UI(View view) {
        ibtn_drawstory = (ImageButton) view.findViewById(R.id.ibtn_drawstory);
        ibtn_talk = (ImageButton) view.findViewById(R.id.ibtn_talk);
        ibtn_readstory = (ImageButton) view.findViewById(R.id.ibtn_readstory);
        ibtn_readonly = (ImageButton) view.findViewById(R.id.ibtn_readonly);

        btn_drawstory = (Button) view.findViewById(R.id.btn_drawstory );
        btn_talk = (Button) view.findViewById(R.id.btn_talk );
        btn_readstory = (Button) view.findViewById(R.id.btn_readstory );
        btn_readonly = (Button) view.findViewById( R.id.btn_readonly );

        btn_drawstory1 = (TextView) view.findViewById(R.id.btn_drawstory1);
        btn_talk1 = (TextView) view.findViewById(R.id.btn_talk1);
        btn_readstory1 = (TextView) view.findViewById(R.id.btn_readstory1);
        btn_readonly1 = (TextView) view.findViewById( R.id.btn_readonly1 );

        // All twelve views share this fragment as their listener.
        ibtn_drawstory.setOnClickListener(this);
        ibtn_talk.setOnClickListener(this);
        ibtn_readstory.setOnClickListener(this);
        ibtn_readonly.setOnClickListener(this);

        btn_drawstory.setOnClickListener(this);
        btn_talk.setOnClickListener(this);
        btn_readstory.setOnClickListener(this);
        btn_readonly.setOnClickListener(this);

        btn_drawstory1.setOnClickListener(this);
        btn_talk1.setOnClickListener(this);
        btn_readstory1.setOnClickListener(this);
        btn_readonly1.setOnClickListener(this);
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        // Folds the three views of each module onto its image button, so for example tapping
        // btn_talk1 animates ibtn_talk. Ids not listed here are ignored.
        switch (view.getId())
        {
            case R.id.ibtn_drawstory:
            case R.id.btn_drawstory:
            case R.id.btn_drawstory1:
                procAnimationBtnClick(ibtn_drawstory) ;
                break;
            case R.id.ibtn_talk:
            case R.id.btn_talk:
            case R.id.btn_talk1:
                procAnimationBtnClick(ibtn_talk) ;
                break;
            case R.id.ibtn_readstory:
            case R.id.btn_readstory:
            case R.id.btn_readstory1:
                procAnimationBtnClick(ibtn_readstory) ;
                break;
            case R.id.ibtn_readonly:
            case R.id.btn_readonly:
            case R.id.btn_readonly1:
                procAnimationBtnClick(ibtn_readonly) ;
                break;
        }
    }

    /* 判断，是否注册完毕，如果注册了，就返回ture */
    private boolean CanStartLearn()
    {
        // Registration counts as complete only when both the user code and the net name are
        // non-empty in the private preferences file named by R.string.config_file.
        boolean canStart = false ;
        String configfile = getResources().getString( R.string.config_file );
        String userkey = getResources().getString( R.string.user_key ) ;
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences(configfile, Context.MODE_PRIVATE);
        String ls_UserCode = sharedPreferences.getString(userkey, "");
        String ls_NetName = sharedPreferences.getString(getResources().getString(R.string.net_name), "");
        // A missing key reads as "", so a fresh install takes the else branch and shows the
        // registration prompt.
        if(ls_UserCode.length()>0 && ls_NetName.length()>0)
            canStart = true ;
        else
        {
            //弹出窗口
            final CommomDialog dialog = new CommomDialog(getActivity(), R.style.dialog, "注册后方可学习，是否注册？", new CommomDialog.OnCloseListener() {
                @Override
                public void onClick(Dialog dialog, boolean confirm) {
                    // Only the confirm button opens RegUserActivity; with confirm false the
                    // listener does nothing.
                    if(confirm)
                    {
                        Intent intent = new Intent( getActivity(), RegUserActivity.class);
                        startActivity( intent );
                        dialog.dismiss() ;
                    }
                }
            }).setNegativeButton("取消").setPositiveButton("去注册").setTitle("温馨提示");
            // The dialog is non-blocking, so the method still returns false right away and the
            // caller opens nothing this time.
            dialog.show();
        }
        return  canStart ;
    }
    /* 动画处理 */
    private void procAnimationBtnClick(final View aniView )
    {
        // Nothing is animated or launched for a null view.
        if(aniView == null )
            return;

        Animation btnAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.btn_roate);
        // Re-arms the one-shot launch for this new click before the animation starts.
        mb_AniFirstEnd = false ;
        btnAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }
            @Override
            public void onAnimationEnd(Animation animation) {
                // Clears the finished animation from the button before the next screen opens.
                aniView.clearAnimation();

                // Lets only the first end callback after this click start an activity.
                if(!mb_AniFirstEnd)
                {
                    mb_AniFirstEnd = true ;
                    startReadTalkActivity(aniView ) ;
                }

            }
            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        aniView.startAnimation(btnAnimation);
    }

    private void startReadTalkActivity( View aniView )
    {
        // Receives only the four image buttons, because procAnimationBtnClick is always called
        // with one of them.
        if(aniView == null)
            return ;

        // Each of the three reading and talking modules opens the same ReadTalkActivity. The
        // "storytype" extra tells it which mode to run: "S", "R" or "L". The drawing module opens
        // DrawListActivity with no extras. Each branch checks registration first.
        switch (aniView.getId())
        {
            case R.id.ibtn_readstory:/* 看信成文 */
                if(CanStartLearn())
                {
                    Intent Readintent = new Intent( getActivity(), ReadTalkActivity.class );
                    Readintent.putExtra("storytype", "S");
                    startActivity(Readintent) ;
                }

                break;
            case R.id.ibtn_readonly: /* 开始阅读长文 */

                /* 根据用户名是否存在，来判定是否有注册。 */
                if(CanStartLearn())
                {
                    Intent Readintent = new Intent( getActivity(), ReadTalkActivity.class );
                    Readintent.putExtra("storytype", "R");
                    startActivity(Readintent) ;
                }
                break;
            case R.id.ibtn_talk:
                if(CanStartLearn())
                {
                    Intent talkintent = new Intent( getActivity(), ReadTalkActivity.class );
                    talkintent.putExtra("storytype", "L");
                    startActivity(talkintent) ;
                }
                break;
            case R.id.ibtn_drawstory:

                if(CanStartLearn())
                {
                    Intent intent = new Intent( getActivity(), DrawListActivity.class );
                    startActivity(intent) ;
                }
                break;
        }
    }
}
