/*
 * Downloads a URL to a file using one shared OkHttp client, with 15-second connect and read
 * timeouts, held by a lazily built singleton. download only builds and enqueues the request, so it
 * returns at once. The response is streamed to disk on OkHttp's callback thread, where progress
 * and success are reported. Every failure path goes through postFailed, which moves it to the main
 * thread.
 */
package com.zalvorix.liquan.engcorner.DownloadUtil;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 下载文件到 saveDir/fileName（目录不存在时创建，已有文件被覆盖）。
 * onDownloadSuccess 和 onDownloading 在工作线程回调；onDownloadFailed 投递到主线程回调。
 */
public class DownloadUtil {

    public interface OnDownloadListener {
        void onDownloadSuccess(File file);

        void onDownloading(int progress);

        void onDownloadFailed(Exception e);
    }

    private static DownloadUtil downloadUtil;
    private final OkHttpClient okHttpClient;
    private final Handler mainHandler;

    /**
     * Synchronized so that concurrent first calls still build only one client.
     */
    public static synchronized DownloadUtil get() {
        if (downloadUtil == null) {
            downloadUtil = new DownloadUtil();
        }
        return downloadUtil;
    }

    private DownloadUtil() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(15L, TimeUnit.SECONDS);
        builder.readTimeout(15L, TimeUnit.SECONDS);
        okHttpClient = builder.build();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public void download(String url, final String saveDir, final String fileName, final OnDownloadListener listener) {
        Request request;
        try {
            // A malformed or null URL throws here; it is reported like a network failure, and
            // nothing is enqueued.
            request = new Request.Builder().get().url(url).build();
        } catch (Exception e) {
            postFailed(listener, e);
            return;
        }
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                postFailed(listener, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                File file;
                try {
                    // Non-2xx statuses become an IOException carrying the code, so they reach
                    // onDownloadFailed.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    File dir = new File(saveDir);
                    if (!dir.exists()) {
                        // The mkdirs result is not checked; if the directory cannot be made,
                        // opening the output stream throws and the failure path runs.
                        dir.mkdirs();
                    }
                    file = new File(dir, fileName);
                    InputStream is = response.body().byteStream();
                    FileOutputStream fos = new FileOutputStream(file);
                    try {
                        long total = response.body().contentLength();
                        long sum = 0;
                        byte[] buf = new byte[8192];
                        int len;
                        while ((len = is.read(buf)) != -1) {
                            fos.write(buf, 0, len);
                            sum += len;
                            // Progress is reported only when the server sent a length: 500,000 of
                            // 2,000,000 bytes gives 25, and an unknown length of -1 gives no
                            // progress calls.
                            if (total > 0) {
                                listener.onDownloading((int) (sum * 100 / total));
                            }
                        }
                        fos.flush();
                    } finally {
                        fos.close();
                        is.close();
                    }
                } catch (Exception e) {
                    postFailed(listener, e);
                    return;
                } finally {
                    // This also runs after the return in the catch block, so the response is
                    // closed on every path.
                    response.close();
                }
                try {
                    // Called after the response is closed; an exception thrown by the listener is
                    // only printed and is not reported as a failure.
                    listener.onDownloadSuccess(file);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void postFailed(final OnDownloadListener listener, final Exception e) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    listener.onDownloadFailed(e);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }
}
