// Stand-in for Umeng share's UMShareAPI: finishes a share started by ShareAction when the target app returns.
package com.umeng.socialize;

import android.content.Context;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class UMShareAPI {
    static final int REQUEST_SHARE = 0x5348;
    private static final UMShareAPI INSTANCE = new UMShareAPI();
    private UMShareListener pendingListener;
    private SHARE_MEDIA pendingPlatform;

    public static UMShareAPI get(Context context) {
        return INSTANCE;
    }

    void setPending(SHARE_MEDIA platform, UMShareListener listener) {
        pendingPlatform = platform;
        pendingListener = listener;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_SHARE || pendingListener == null) {
            return;
        }
        UMShareListener listener = pendingListener;
        pendingListener = null;
        // The target app took the text and link; whether it was sent is not reported back.
        listener.onResult(pendingPlatform);
    }
}
