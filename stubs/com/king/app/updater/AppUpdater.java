// Stand-in for the app updater's AppUpdater: downloads UpdateConfig's url to a file with OkHttp on a background thread.
package com.king.app.updater;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.king.app.updater.callback.UpdateCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class AppUpdater {
    private static final Set<String> DOWNLOADING = Collections.synchronizedSet(new HashSet<String>());
    private final Context context;
    private final UpdateConfig config;
    private final Handler main = new Handler(Looper.getMainLooper());
    private UpdateCallback callback;

    public AppUpdater(Context context, UpdateConfig config) {
        this.context = context.getApplicationContext();
        this.config = config;
    }

    public AppUpdater setUpdateCallback(UpdateCallback callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Downloads on a plain thread with no notification and no way to cancel, so onCancel is never
     * called, unlike the real AppUpdater, which downloads in a service with a progress
     * notification and can be cancelled.
     */
    public void start() {
        final String url = config.getUrl();
        if (!DOWNLOADING.add(url)) {
            callback.onDownloading(true);
            return;
        }
        callback.onDownloading(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    download(url);
                } catch (final Exception e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(e);
                        }
                    });
                } finally {
                    DOWNLOADING.remove(url);
                }
            }
        }).start();
    }

    private void download(final String url) throws IOException {
        main.post(new Runnable() {
            @Override
            public void run() {
                callback.onStart(url);
            }
        });
        Request request = new Request.Builder().url(url).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " for " + url);
            }
            ResponseBody body = response.body();
            final int total = (int) body.contentLength();
            List<String> segments = request.url().pathSegments();
            String name = segments.get(segments.size() - 1);
            File dir = context.getExternalFilesDir(null);
            if (dir == null) {
                dir = context.getCacheDir();
            }
            final File file = new File(dir, name.isEmpty() ? "update.apk" : name);
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[8192];
                int n;
                int done = 0;
                long lastPercent = -1;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    done += n;
                    long percent = total > 0 ? done * 100L / total : -1;
                    final boolean isChange = total > 0 && percent != lastPercent;
                    lastPercent = percent;
                    final int progress = done;
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onProgress(progress, total, isChange);
                        }
                    });
                }
            }
            // The real AppUpdater then opens the package installer for the APK by default; this
            // stub stops at onFinish.
            main.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFinish(file);
                }
            });
        }
    }
}
