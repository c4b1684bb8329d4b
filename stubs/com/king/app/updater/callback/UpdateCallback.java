// Stand-in for the app updater's UpdateCallback; all calls arrive on the main thread.
package com.king.app.updater.callback;

import java.io.File;

public interface UpdateCallback {
    void onDownloading(boolean isDownloading);

    void onStart(String url);

    void onProgress(int progress, int total, boolean isChange);

    void onFinish(File file);

    void onError(Exception e);

    void onCancel();
}
