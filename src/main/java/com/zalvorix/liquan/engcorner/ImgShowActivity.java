/*
 * Opens a full-screen, zoomable PhotoView for the image named by the "imgUrl" extra.
 * CacheInfoMgr.getUserImgWholeURL turns that extra into a full URL, which Glide then loads.
 * Tapping either the image or the return button closes the activity.
 */
package com.zalvorix.liquan.engcorner;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.github.chrisbanes.photoview.PhotoView;

/****
 * 显示图片
 */
public class ImgShowActivity extends AppCompatActivity {
    public final static String SERV_TAG_KEY="servfrom";
    public final static String SERV_TAG_BAK="zlqcorner";
    public final static String SERV_TAG_MAIN="zlqfriend";

    private PhotoView pv_image;
    private Button btn_return;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_showimg);
        Intent intent = this.getIntent();
        String imgFileStr=intent.getStringExtra("imgUrl");

        // init_UI must run before showImage, because the Glide target callbacks write straight
        // into pv_image.
        init_UI();
        showImage(CacheInfoMgr.getUserImgWholeURL(this.getResources(),imgFileStr));
    }
    //显示图片
    private  void  showImage(String strFileName){
        // The memory cache is skipped while the downloaded source is kept on disk, so reopening an
        // image reads it from disk rather than from the network. The same blank drawable serves as
        // both the placeholder and the error image.
        Glide.with(this).load(strFileName).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.SOURCE).
                placeholder(R.drawable.imgblank).error(R.drawable.imgblank).
                into(new SimpleTarget<GlideDrawable>() {
            @Override
            public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                pv_image.setImageDrawable(resource);
            }
            @Override
            public void onLoadStarted(Drawable placeholder) {
                pv_image.setImageDrawable(placeholder);
            }
            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                pv_image.setImageDrawable(errorDrawable);
            }
        });
    }
    private void init_UI(){
        btn_return = (Button)this.findViewById(R.id.btn_return);
        pv_image = (PhotoView)this.findViewById(R.id.pv_image);
        btn_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Tapping the image itself also closes the screen, in the same way as the return button.
        pv_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
