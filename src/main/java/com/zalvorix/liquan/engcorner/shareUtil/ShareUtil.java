/*
 * Wraps the Tencent QQ SDK for sharing a link to QQ friends or Qzone. regToQQ, or setTencent, must
 * run before either share method, because both call the stored Tencent instance directly. Each
 * share builds a Bundle holding the title, the summary and the fixed target link, then passes it
 * with the caller's listener to the SDK.
 */
package com.zalvorix.liquan.engcorner.shareUtil;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

import java.util.ArrayList;

public class ShareUtil {

    public static final String QQ_APP_ID = "YOUR_QQ_APP_ID"; //腾讯开放平台申请的appId

    /**
     * This stays null until regToQQ or setTencent assigns it.
     */
    private Tencent tencent;

    public static final String shareUrl = "https://a.app.qq.com/o/simple.jsp?pkgname=com.example.engcorner"; //点击后跳转的链接

    public ShareUtil(){

    }

    public void regToQQ(Context context) { //注册到qq

        tencent = Tencent.createInstance(QQ_APP_ID, context);

    }

    public Tencent getTencent() {
        return tencent;
    }

    public void setTencent(Tencent tencent) {
        this.tencent = tencent;
    }

    public void shareToQQ(Activity context, String title, String content, IUiListener listener) { //分享单词到QQ好友

        final Bundle bundle;
        
        bundle = new Bundle();
        bundle.putInt("req_type", 1);
        bundle.putString("title", title);

        bundle.putString("summary", content);
        bundle.putString("targetUrl", shareUrl); //点击后跳转的链接
        tencent.shareToQQ(context, bundle, listener);
    }

    public void shareToQzone(Activity context, String logoPath, String title, String content, IUiListener listener) { //分享内容到QQ空间

        // Qzone takes its images as a list. Only the one logo path is sent here, and it is added
        // even when it is null.
        ArrayList<String> paths = new ArrayList<>();
        paths.add(logoPath); //logo图片地址

        final Bundle bundle;
        bundle = new Bundle();
        bundle.putInt("req_type", 1);
        bundle.putString("title", title);

        bundle.putString("summary", content);
        bundle.putString("targetUrl", shareUrl); //点击后跳转的链接
        bundle.putStringArrayList("imageUrl", paths);

        tencent.shareToQzone(context, bundle, listener);
    }

    public String getQqAppId() {
        return QQ_APP_ID;
    }

}
