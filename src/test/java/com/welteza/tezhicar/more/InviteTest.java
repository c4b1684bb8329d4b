/*
 * Exercises the invitation screen's share buttons against Robolectric's package manager. While no
 * matching app is registered, a share shows a failure toast and starts nothing. Once an activity
 * accepting plain-text ACTION_SEND is registered, a share starts it for a result, with the link in
 * the text extra. It also shows a progress dialog that is dismissed when that result comes back.
 */
package com.welteza.tezhicar.more;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.welteza.tezhicar.R;
import com.welteza.tezhicar.activity.InvitationActivity;
import com.welteza.tezhicar.activity.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InviteTest extends MoreBase {

    @Test
    public void sharesTheLinkToAnInstalledAppAndSaysSoWhenTheAppIsMissing() throws Exception {
        MainActivity main = startMain();
        click(main, R.id.fl_inviting_friends);
        InvitationActivity invite = follow(main, InvitationActivity.class);

        click(invite, R.id.wechatFriendBTN);
        assertEquals("邀请失败", toast());
        assertNull(shadowOf(invite).getNextStartedActivity());
        // The toast count is saved so that the last assertion demands exactly one more toast from
        // the final button, whatever was shown before.
        int toasts = ShadowToast.shownToastCount();

        // Android resolves implicit intents only to activities whose filter matches the action and
        // type and includes CATEGORY_DEFAULT. So the component is registered with such a filter,
        // not just added.
        ComponentName wechat = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
        ShadowPackageManager pm = shadowOf(invite.getPackageManager());
        pm.addActivityIfNotPresent(wechat);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND, "text/plain");
        send.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(wechat, send);
        click(invite, R.id.wechatMomentsBTN);
        // The share is started with startActivityForResult, which is why the result can be fed
        // back below to close the dialog.
        Intent shared = shadowOf(invite).getNextStartedActivityForResult().intent;
        assertEquals("com.tencent.mm", shared.getPackage());
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://www.baidu.com"));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        shadowOf(invite).receiveResult(shared, Activity.RESULT_OK, null);
        assertFalse(progress.isShowing());

        // Only the toast count is checked for this button, not the message or any started
        // activity.
        click(invite, R.id.qqBTN);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
    }
}
