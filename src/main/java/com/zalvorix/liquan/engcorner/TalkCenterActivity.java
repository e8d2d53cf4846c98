/*
 * Extends the message list screen. When the launching intent carries a "userid" bundle, it opens
 * the compose screen for that user instead and closes itself.
 */
package com.zalvorix.liquan.engcorner;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

/**
 * 私信中心：显示我的全部私信（MySixinListActivity）。
 * 带 Bundle 附加数据 "userid"（{userid, imgurl, netname}）打开时，是给该用户发私信，转到 SixinWriteActivity。
 */
public class TalkCenterActivity extends MySixinListActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bdlUser = getIntent().getBundleExtra("userid");
        if (bdlUser != null) {
            Intent intent = new Intent(this, SixinWriteActivity.class);
            // The bundle's "userid" value is passed on under the key "username". The imgurl value
            // is not forwarded.
            intent.putExtra("username", bdlUser.getString("userid"));
            intent.putExtra("netname", bdlUser.getString("netname"));
            startActivity(intent);
            finish();
        }
    }
}
