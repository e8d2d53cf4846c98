/*
 * Started service that downloads the zipped drawings for the story named by "keytitle" in the
 * intent's "storyinfo" bundle, unzips them and broadcasts the result. When the intent, bundle or
 * key is missing, it returns without starting any work. Results go out on the DNDWIMG action with
 * an int "storyinfo" extra: STORY_DRAW_DNOK after a successful unzip, and 49 when unzipping or
 * downloading fails. No broadcast is sent if the success callback receives no existing file.
 */
package com.zalvorix.liquan.engcorner;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.zalvorix.liquan.engcorner.DownloadUtil.DownloadUtil;

import java.io.File;

public class DnStoryDrawService extends Service {

    public DnStoryDrawService() {
    }

    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The system may pass a null intent when it restarts the service; there is then nothing to
        // download.
        if(intent==null)
        {
            return super.onStartCommand(intent, flags, startId);
        }

        Bundle bd;
        String strDnKeyTitle;
        bd=intent.getBundleExtra("storyinfo");
        if(bd==null)
        {
            return super.onStartCommand(intent, flags, startId);
        }

        strDnKeyTitle=bd.getString("keytitle","");
        if(strDnKeyTitle.length()<=0)
        {
            return super.onStartCommand(intent, flags, startId);
        }

        // 下载zip文件，并解压到指定文件系统目录
        String strDwUrl=CacheInfoMgr.getStoryDrawZipURL(this,strDnKeyTitle);
        // The zip is saved in, and extracted into, the path returned for the zip name plus
        // "/story/all".
        String strSysPathzip= CacheInfoMgr.Instance().getSystemDBPath(this,strDnKeyTitle+".zip");
        final String strSysStoryPath=strSysPathzip+"/story/all";
        DownloadUtil.get().download(strDwUrl, strSysStoryPath,strDnKeyTitle+".zip", new DownloadUtil.OnDownloadListener() {
            @Override
            public void onDownloadSuccess(File file) {
                boolean bRet;
                Intent intentInform;
                if(file!=null&&file.exists())
                {
                    String strTarget=strSysStoryPath;
                    bRet=CacheInfoMgr.upZipFile(file.getAbsolutePath(),strTarget);
                    if(bRet==true) {
                        intentInform = new Intent("com.zalvorix.liquan.engcorner.DNDWIMG");
                        if (intentInform != null) {
                            intentInform.putExtra("storyinfo", CacheInfoMgr.STORY_DRAW_DNOK);
                            sendBroadcast(intentInform);
                        }
                    }
                    else
                    {
                        intentInform = new Intent("com.zalvorix.liquan.engcorner.DNDWIMG");
                        if (intentInform != null) {
                            intentInform.putExtra("storyinfo", 49);
                            sendBroadcast(intentInform);
                        }
                    }
                }
            }

            @Override
            public void onDownloading(int progress) {
            }

            @Override
            public void onDownloadFailed(Exception e) {
                Intent intentInform;
                // Removes any partial zip so a later attempt does not find a leftover file.
                File file = new File(strSysStoryPath, strDnKeyTitle+".zip");
                if(file.exists()==true)
                {
                    file.delete();
                }
                intentInform = new Intent("com.zalvorix.liquan.engcorner.DNDWIMG");
                if (intentInform != null) {
                    intentInform.putExtra("storyinfo", 49);
                    sendBroadcast(intentInform);
                }
            }
        });

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
