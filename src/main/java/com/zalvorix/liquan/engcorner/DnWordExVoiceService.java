/*
 * Downloads the example-sentence voice for one word, taken from the "wordname" intent extra, as
 * "<word>.mp3" into an "examplevoice" folder below the path CacheInfoMgr returns. The URL also
 * comes from CacheInfoMgr, and DownloadUtil reports through a listener; success is only logged,
 * and no broadcast is sent for either outcome.
 */
package com.zalvorix.liquan.engcorner;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.zalvorix.liquan.engcorner.DownloadUtil.DownloadUtil;

import java.io.File;

public class DnWordExVoiceService extends Service {
    static final String DATA_FLIT_KEY = "<br>";
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null){
            String strWordName = intent.getStringExtra("wordname");
            // Null or empty names are ignored, as is any name whose ".mp3" file name has a
            // directory part, such as "a/b".
            if (strWordName != null && strWordName.length() > 0 && isSingleFileName(strWordName+".mp3")){
                String strExVoiceUrl = CacheInfoMgr.getExampleVoiceURL(this, strWordName);
                final String strLocalExVoicePath = CacheInfoMgr.Instance().getSystemDBPath(this, strWordName+".mp3")+"/examplevoice/";
                DownloadUtil.get().download(strExVoiceUrl, strLocalExVoicePath, strWordName+".mp3", new DownloadUtil.OnDownloadListener() {
                    @Override
                    public void onDownloadSuccess(File file) {

                        Log.i("dev-dnexample-", "success");
                    }

                    @Override
                    public void onDownloadFailed(Exception e) {
                        // remove the partially downloaded file
                        File file = new File(strLocalExVoicePath, strWordName + ".mp3");
                        if (file.exists())
                        {
                            file.delete();
                        }
                    }

                    @Override
                    public void onDownloading(int progress) {

                    }
                });
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * True only when File.getName leaves the string unchanged, that is when it holds no directory
     * part.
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
