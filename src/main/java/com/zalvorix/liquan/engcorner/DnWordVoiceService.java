/*
 * Downloads a book's voice archive, "<bookid>.zip", to the path CacheInfoMgr returns and unpacks
 * it into that same folder, using the "bookid" from the "bookinfo" bundle of the start intent. It
 * runs the same voice step DnWordListService runs after a word-list insert, but reports nothing:
 * neither outcome is broadcast.
 */
package com.zalvorix.liquan.engcorner;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.zalvorix.liquan.engcorner.DownloadUtil.DownloadUtil;

import java.io.File;

public class DnWordVoiceService extends Service {
    static final String DATA_FLIT_KEY = "<br>";
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null){
            Bundle data = intent.getBundleExtra("bookinfo");
            if (data != null){
                final String strDnWordBookId = data.getString("bookid", "");
                // Skipped for an empty id or one whose ".zip" name carries a directory part, such
                // as "a/5".
                if (strDnWordBookId.length() > 0 && isSingleFileName(strDnWordBookId + ".zip")) {
                    String strVoiceURL = CacheInfoMgr.getVoiceZipURL(DnWordVoiceService.this, strDnWordBookId);
                    final String strSysPath = CacheInfoMgr.Instance().getSystemDBPath(DnWordVoiceService.this, strDnWordBookId + ".zip");
                    DownloadUtil.get().download(strVoiceURL, strSysPath, strDnWordBookId + ".zip", new DownloadUtil.OnDownloadListener() {
                        @Override
                        public void onDownloadSuccess(File file) {
                            // Unpacks only when the listener returns an existing file, into the
                            // folder the archive was saved in.
                            if (file != null && file.exists()) {
                                String strZipFile = file.getAbsolutePath();
                                CacheInfoMgr.upZipFile(strZipFile, strSysPath);
                            }
                        }

                        @Override
                        public void onDownloadFailed(Exception e) {
                            // Removes any part of the archive written before the failure.
                            File file = new File(strSysPath, strDnWordBookId + ".zip");
                            if (file.exists()) {
                                file.delete();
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
     * True only when File.getName returns the string unchanged, i.e. it has no directory part.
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
