package com.zalvorix.liquan.engcorner;

import android.support.v4.content.FileProvider;

/**
 * The FileProvider of the share image's authority (ClickCardActivity, CacheInfoMgr); one provider class serves one authority.
 */
public class ShareFileProvider extends FileProvider {
}
