/*
 * Downloads a url into a file under one base directory over the shared OkHttp client, streaming
 * the body straight to disk. Each step is reported to a listener keyed by the url: start,
 * progress, then success, failure or cancel. One instance serves the process, and its base
 * directory is fixed by the first getInstance call.
 */
package com.pellanex.sdk.core.feed.utils;

import android.content.Context;
import android.text.TextUtils;

import com.pellanex.sdk.common.okhttp.OkHttpUtils;
import com.pellanex.sdk.utils.FileUtils;
import com.pellanex.sdk.utils.SobLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 文件下载器：保存路径相对于 baseDir（默认 SDK 文件根目录），回调在 okhttp 线程上执行
 */
public class OkHttpDownloader {
    public static final String TAG = "OkHttpDownloader";
    /**
     * Volatile so the double-checked creation publishes a fully built downloader.
     */
    public static volatile OkHttpDownloader instance;

    public final File baseDir;

    public OkHttpDownloader(Context context, String baseDir) {
        // A null or empty baseDir falls back to the SDK file root.
        this.baseDir = new File(TextUtils.isEmpty(baseDir) ? FileUtils.getFileRoot(context) : baseDir);
    }

    /**
     * Only the first call's arguments count; later calls return the same instance.
     */
    public static OkHttpDownloader getInstance(Context context, String baseDir) {
        if (instance == null) {
            synchronized (OkHttpDownloader.class) {
                if (instance == null) {
                    instance = new OkHttpDownloader(context, baseDir);
                }
            }
        }
        return instance;
    }

    public File getBaseDir() {
        return baseDir;
    }

    /**
     * Starts at once on the shared client, ahead of nothing queued here. The url is the id given
     * to every listener call. A partly written file is deleted on failure or cancel.
     */
    public void downloadUrgent(String url, String savePath, DownloadListener listener) {
        File file = new File(baseDir, savePath);
        SobLog.d(TAG, "downloadUrgent: " + url + " -> " + file.getAbsolutePath());
        // Called on the caller's thread, before the request is queued.
        listener.onStart(url, file);
        Request request = new Request.Builder().url(url).build();
        OkHttpUtils.getInstance().getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fail(call, url, file, e, listener);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (Response r = response) {
                    // A non-2xx status or missing body becomes an IOException, so it takes the
                    // same delete-and-report path.
                    if (!r.isSuccessful() || r.body() == null) {
                        throw new IOException("HTTP " + r.code());
                    }
                    // The mkdirs result is not checked; if the directory is missing,
                    // FileOutputStream throws and the download fails.
                    File parent = file.getParentFile();
                    if (parent != null) {
                        parent.mkdirs();
                    }
                    // contentLength is -1 when the server sends no length; listeners receive it
                    // unchanged.
                    long total = r.body().contentLength();
                    long done = 0;
                    try (InputStream in = r.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                            done += n;
                            listener.onProgress(url, done, total);
                        }
                    }
                    // Called after both streams are closed, so the file is complete on disk.
                    listener.onSuccess(url, file);
                } catch (IOException e) {
                    fail(call, url, file, e, listener);
                }
            }
        });
    }

    private void fail(Call call, String url, File file, IOException e, DownloadListener listener) {
        SobLog.d(TAG, "download failed: " + url + ", " + e.getMessage());
        // The partial file is deleted before the listener runs, so the File it gets no longer
        // exists.
        file.delete();
        // A cancelled call reports onCancel instead of onFailure.
        if (call.isCanceled()) {
            listener.onCancel(url, file);
        } else {
            listener.onFailure(url, file, e);
        }
    }

    public interface DownloadListener {
        void onStart(String id, File file);

        void onProgress(String id, long downloadedBytes, long totalBytes);

        void onSuccess(String id, File file);

        void onFailure(String id, File file, Throwable t);

        void onCancel(String id, File file);
    }
}
