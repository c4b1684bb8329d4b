/*
 * Shows an invitation screen whose three buttons share one web link card, titled with the app name
 * and carrying the logo thumbnail, to WeChat chats, WeChat Moments or QQ. Each button builds a
 * fresh ShareAction around the same mUmWeb and reports progress to the shared shareListener. That
 * listener opens the progress dialog on start and closes it on result, error or cancel.
 * onActivityResult hands results to UMShareAPI, and onResume closes the dialog again when the user
 * comes back from the target app.
 */
package com.welteza.tezhicar.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.welteza.tezhicar.R;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.umeng.socialize.utils.SocializeUtils;

public class InvitationActivity extends Activity {
    /**
     * Built once in initTitle and reused by every button, so a change to its title, thumb or
     * description reaches all three share targets.
     */
    private UMWeb mUmWeb;
    /**
     * Created in initTitle; shown by shareListener.onStart and closed by the other callbacks and
     * by onResume.
     */
    private ProgressDialog dialog;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invitation);
        // Must follow setContentView, because initTitle looks up the title bar and share buttons
        // in the inflated layout.
        initTitle();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the result on so the share SDK can complete shares that return through another
        // app.
        UMShareAPI.get(InvitationActivity.this).onActivityResult(requestCode, resultCode, data);
    }

    private void initTitle(){
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText("邀请好友");
        findViewById(R.id.tv_title_left).setVisibility(View.VISIBLE);
        findViewById(R.id.tv_right).setVisibility(View.GONE);
        findViewById(R.id.tv_title_left).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Created before any button is wired, so shareListener always has a dialog to show.
        dialog = new ProgressDialog(InvitationActivity.this);

        mUmWeb = new UMWeb("http://www.baidu.com");
        mUmWeb.setTitle(getString(R.string.app_name));
        mUmWeb.setThumb(new  UMImage(InvitationActivity.this, R.mipmap.logo));
        mUmWeb.setDescription("您的好友邀请您加入...");

        findViewById(R.id.wechatFriendBTN).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the platform constant differs among the three handlers; text, media and
                // callback are the same.
                new ShareAction(InvitationActivity.this).withText("您的好友邀请您加入...")
                        .withMedia(mUmWeb)
                        .setPlatform(SHARE_MEDIA.WEIXIN)
                        .setCallback(shareListener).share();
            }
        });
        findViewById(R.id.wechatMomentsBTN).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ShareAction(InvitationActivity.this).withText("您的好友邀请您加入...")
                        .withMedia(mUmWeb)
                        .setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                        .setCallback(shareListener).share();
            }
        });
        findViewById(R.id.qqBTN).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ShareAction(InvitationActivity.this).withText("您的好友邀请您加入...")
                        .withMedia(mUmWeb)
                        .setPlatform(SHARE_MEDIA.QQ)
                        .setCallback(shareListener).share();
            }
        });
    }

    /**
     * A field initializer, so the listener already exists when initTitle's click handlers refer to
     * it.
     */
    private UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA share_media) {
            SocializeUtils.safeShowDialog(dialog);
        }

        @Override
        public void onResult(SHARE_MEDIA share_media) {
            // Logs the platform at error level under the tag "aa" on success before closing the
            // dialog.
            Log.e("aa","share_media ------------ "+share_media);
            SocializeUtils.safeCloseDialog(dialog);
        }

        @Override
        public void onError(SHARE_MEDIA share_media, Throwable throwable) {
            SocializeUtils.safeCloseDialog(dialog);
            // Closes the dialog first, then tells the user the invitation failed.
            Toast.makeText(InvitationActivity.this,getString(R.string.invitation_failed),Toast.LENGTH_LONG).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA share_media) {
            SocializeUtils.safeCloseDialog(dialog);
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Dismisses a dialog left open while the user was in the target app, even if no callback
        // closed it.
        SocializeUtils.safeCloseDialog(dialog);
    }
}
