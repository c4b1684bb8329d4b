// Stand-in for Umeng share's ShareAction: hands the text and link to the platform's app as an ACTION_SEND intent.
package com.umeng.socialize;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;

public class ShareAction {
    private final Activity activity;
    private String text;
    private UMWeb web;
    private SHARE_MEDIA platform;
    private UMShareListener listener;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public ShareAction withMedia(UMWeb web) {
        this.web = web;
        return this;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.listener = listener;
        return this;
    }

    public void share() {
        listener.onStart(platform);
        // Sends plain text to the app's share screen, whereas Umeng shares through the platform's
        // own SDK and shows the link as a card with title, description and thumbnail.
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage(platform.getPackageName());
        String body = text != null ? text : web.getDescription();
        intent.putExtra(Intent.EXTRA_SUBJECT, web.getTitle());
        intent.putExtra(Intent.EXTRA_TEXT, body + "\n" + web.getUrl());
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            listener.onError(platform, new ActivityNotFoundException("No app takes the share for " + platform));
            return;
        }
        UMShareAPI.get(activity).setPending(platform, listener);
        try {
            activity.startActivityForResult(intent, UMShareAPI.REQUEST_SHARE);
        } catch (ActivityNotFoundException e) {
            UMShareAPI.get(activity).setPending(null, null);
            listener.onError(platform, e);
        }
    }
}
