/*
 * Downloads one story's voice archive, named by the "keytitle" string in the "storyinfo" bundle of
 * the start intent, into a "story" folder under the path CacheInfoMgr gives, and unpacks it there.
 * CacheInfoMgr supplies both the URL and the target folder, and DownloadUtil reports back through
 * a listener. The outcome goes out as a "com.zalvorix.liquan.engcorner.DNSTVOICE" broadcast whose
 * "storyinfo" int is STORY_VOICE_DNOK after a good unzip and 33 after an unzip or download
 * failure.
 */
package com.zalvorix.liquan.engcorner;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.zalvorix.liquan.engcorner.DownloadUtil.DownloadUtil;

import java.io.File;

public class DnStoryVoiceService extends Service {
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null){
            Bundle data = intent.getBundleExtra("storyinfo");
            if (data != null){
                String strDnKeyTitle = data.getString("keytitle","");
                // An empty title skips the work. The title plus ".zip" must be a bare file name,
                // so a title such as "a/b" (whose last part is "b.zip") is dropped and the archive
                // can only be written directly into the story folder.
                if (strDnKeyTitle.length() > 0 && isSingleFileName(strDnKeyTitle+".zip")){
                    String strURL = CacheInfoMgr.getStoryVoiceZipURL(this, strDnKeyTitle);
                    final String strSysStoryPath = CacheInfoMgr.Instance().getSystemDBPath(this, strDnKeyTitle+".zip")+"/story";
                    DownloadUtil.get().download(strURL, strSysStoryPath, strDnKeyTitle+".zip", new DownloadUtil.OnDownloadListener() {
                        @Override
                        public void onDownloadSuccess(File file) {
                            // If the listener hands back a null or missing file, no broadcast is
                            // sent at all, so receivers hear nothing for that request.
                            if (file != null && file.exists()){
                                String strZipFile = file.getAbsolutePath();
                                boolean bUnZipOK = CacheInfoMgr.upZipFile(strZipFile, strSysStoryPath);
                                if (bUnZipOK){
                                    Intent intent = new Intent("com.zalvorix.liquan.engcorner.DNSTVOICE");
                                    if (intent != null){
                                        // download and unzip succeeded
                                        int nStatus = CacheInfoMgr.STORY_VOICE_DNOK;
                                        intent.putExtra("storyinfo", nStatus);
                                        sendBroadcast(intent);
                                    }
                                }else {
                                    Intent intent = new Intent("com.zalvorix.liquan.engcorner.DNSTVOICE");
                                    if (intent != null){
                                        // unzip failed
                                        int nStatus = 33;
                                        intent.putExtra("storyinfo", nStatus);
                                        sendBroadcast(intent);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onDownloadFailed(Exception e) {
                            // Removes whatever part of the archive was written before the failure,
                            // then reports the same status 33 as a failed unzip.
                            File file = new File(strSysStoryPath, strDnKeyTitle + ".zip");
                            if (file.exists())
                            {
                                file.delete();
                            }

                            Intent intent = new Intent("com.zalvorix.liquan.engcorner.DNSTVOICE");
                            if (intent != null){
                                int nStatus = 33;
                                intent.putExtra("storyinfo", nStatus);
                                sendBroadcast(intent);
                            }
                        }

                        @Override
                        public void onDownloading(int progress) {

                        }
                    });
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * True only when the name has no directory part: "x.zip" equals its own File name, while
     * "dir/x.zip" yields "x.zip" and fails the check.
     */
    private static boolean isSingleFileName(String strName) {
        return strName.equals(new File(strName).getName());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
