/*
 * Tests the profile screen. It reads the user's fields from the server, edits mail, avatar and
 * phone through the screen's dialogs, and checks the approval button, whose text, enabled state
 * and target screen follow the record's isapprove, isAttestation and identity fields. touch
 * returns the newest dialog after its event, which is the one the row opened.
 */
package com.welteza.tezhicar.login;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.google.gson.JsonObject;
import com.welteza.tezhicar.R;
import com.welteza.tezhicar.activity.DriverAuthActivity;
import com.welteza.tezhicar.activity.IdAuthActivity;
import com.welteza.tezhicar.activity.MyInfoActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import server.Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MyInfoTest extends AuthTest {

    /** The rows of the profile react to a touch, not to a click. */
    private static Dialog touch(MyInfoActivity a, int id) {
        long t = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, at (1, 1) with no meta state, using the same uptime for the
        // down time and the event time.
        a.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void profileShowsUserAndChangesMailAvatarAndPhone() throws Exception {
        MyInfoActivity a = fromDrawer(R.id.fl_head, MyInfoActivity.class);
        await(() -> PHONE.equals(text(a, R.id.tv_phone)));
        assertEquals("示例用户", text(a, R.id.tv_name));
        assertEquals("demo@example.com", text(a, R.id.tv_mail));
        // The seeded user is approved, so the approval button is disabled.
        assertEquals("已认证", text(a, R.id.tv_isapprove));
        assertFalse(a.findViewById(R.id.btn_isapprove).isEnabled());

        Dialog mail = touch(a, R.id.fl_mail);
        type(mail, R.id.et_name, "new@example.com");
        click(mail, R.id.btn_yes);
        await(() -> "new@example.com".equals(text(a, R.id.tv_mail)));
        assertEquals("提交成功", toast());

        JsonObject u = Server.user(PHONE);
        pickPhoto(a, R.id.btn_update);
        // The avatar upload is done once the server has a non-empty avatar and the newest dialog
        // has closed.
        await(() -> !u.get("avatar").getAsString().isEmpty() && !ShadowDialog.getLatestDialog().isShowing());

        Dialog phone = touch(a, R.id.fl_phone);
        click(phone, R.id.btn_gaincode);
        // Asking for a code while the image code is still empty is refused first.
        assertEquals("请输入图形验证码", toast());
        await(() -> Server.captcha(PHONE) != null);
        type(phone, R.id.et_img_code, Server.captcha(PHONE));
        click(phone, R.id.btn_gaincode);
        await(() -> Server.lastSms(PHONE) != null);
        type(phone, R.id.et_code, Server.lastSms(PHONE));
        type(phone, R.id.et_new_phone, "13912345678");
        click(phone, R.id.btn_yes);
        await(() -> "手机号码修改成功".equals(toast()));
        assertEquals("13912345678", u.get("phone").getAsString());
        // The record now answers only to the new phone; the old number no longer finds a user.
        assertNull(Server.user(PHONE));
    }

    @Test
    public void approvalButtonLeadsToIdentityOrLicenceCheck() {
        JsonObject u = unverified(false);
        MyInfoActivity a = start(MyInfoActivity.class);
        // With the ID fields blank, the button invites the user to get approved and opens the
        // identity check.
        await(() -> "未认证，点我认证".equals(text(a, R.id.tv_isapprove)));
        click(a, R.id.btn_isapprove);
        started(a, IdAuthActivity.class);

        // Once the name and ID number are filled in on the server, the same screen's button opens
        // the licence check instead.
        u.addProperty("truename", "张三");
        u.addProperty("identityCard", ID);
        click(a, R.id.btn_isapprove);
        Intent next = started(a, DriverAuthActivity.class);
        assertEquals("张三", next.getStringExtra("name"));
        assertEquals(ID, next.getStringExtra("number"));
        assertEquals(MyInfoActivity.class.getSimpleName(), next.getStringExtra("tag"));

        // isAttestation "0" marks the record as under review. A newly started screen shows that
        // and disables the button, while the screen opened earlier keeps its button enabled.
        u.addProperty("isAttestation", "0");
        MyInfoActivity review = start(MyInfoActivity.class);
        await(() -> "正在审核中".equals(text(review, R.id.tv_isapprove)));
        assertFalse(review.findViewById(R.id.btn_isapprove).isEnabled());
        assertTrue(a.findViewById(R.id.btn_isapprove).isEnabled());
    }
}
