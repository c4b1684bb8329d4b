/*
 * Tests the identity card screen. Both photos must be supplied, then the name and number are typed
 * and sent. The server checks that they agree before storing them, and only then is the licence
 * check started with the name, the number and the incoming tag. A refused check or submission
 * leaves the screen open, and the skip button's target depends on the tag the screen was opened
 * with.
 */
package com.welteza.tezhicar.login;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.welteza.tezhicar.R;
import com.welteza.tezhicar.activity.DriverAuthActivity;
import com.welteza.tezhicar.activity.IdAuthActivity;
import com.welteza.tezhicar.activity.MainActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class IdAuthTest extends AuthTest {

    @Test
    public void bothIdCardPhotosAndTypedNameAndNumberAreStoredThenLicenceCheckFollows() throws Exception {
        JsonObject u = unverified(false);
        IdAuthActivity a = start(IdAuthActivity.class, new Intent().putExtra("tag", FROM_LOGIN));
        click(a, R.id.btn_next_step);
        // Pressing next with no photos yet is refused first, with the front-photo message.
        assertEquals("请上传身份证正面图片", toast());

        takePhoto(a, R.id.ib_id_face);
        // The recognition stand-in recognises nothing: the user is told and types name and number.
        await(() -> !a.getIdentityCardPositive().isEmpty() && "姓名为空或者包含特殊字符".equals(toast()));
        pickPhoto(a, R.id.iv_reverse);
        await(() -> !a.getIdentityCardBack().isEmpty());
        // Each change button is tapped before its field is typed into, as a user editing a
        // recognised value would do.
        click(a, R.id.btn_change_name);
        type(a, R.id.et_name, "李四");
        click(a, R.id.btn_change_id);
        type(a, R.id.et_id, ID);
        click(a, R.id.btn_next_step);

        Intent next = started(a, DriverAuthActivity.class);
        assertEquals("李四", next.getStringExtra("name"));
        assertEquals(ID, next.getStringExtra("number"));
        assertEquals(FROM_LOGIN, next.getStringExtra("tag"));
        assertEquals("李四", u.get("truename").getAsString());
        assertEquals(ID, u.get("identityCard").getAsString());
        assertEquals(a.getIdentityCardPositive(), u.get("idFront").getAsString());
        assertEquals(a.getIdentityCardBack(), u.get("idBack").getAsString());
        // The two uploads are stored as distinct values, so the back did not overwrite the front.
        assertNotEquals(u.get("idFront"), u.get("idBack"));
    }

    @Test
    public void refusedIdentityCheckOrSubmissionStaysOnThisScreen() throws Exception {
        JsonObject u = unverified(false);
        IdAuthActivity a = start(IdAuthActivity.class, new Intent().putExtra("tag", FROM_LOGIN));
        takePhoto(a, R.id.ib_id_face);
        await(() -> !a.getIdentityCardPositive().isEmpty() && "姓名为空或者包含特殊字符".equals(toast()));
        pickPhoto(a, R.id.iv_reverse);
        await(() -> !a.getIdentityCardBack().isEmpty());
        type(a, R.id.et_name, "李四");
        // Keeps the first 17 characters and sets the last one to 0, which is not the check digit
        // of ID, so the name and number disagree.
        type(a, R.id.et_id, ID.substring(0, 17) + "0");
        click(a, R.id.btn_next_step);
        await(() -> "认证失败:姓名与身份证号码不一致".equals(toast()));
        // Lets late replies land, so the absence of a started screen below is final.
        settle();
        assertNull(shadowOf(a).getNextStartedActivity());
        // The refused check stored nothing on the server record.
        assertEquals("", u.get("truename").getAsString());

        // signed in on another phone meanwhile: the right number passes the check, the submission is refused
        u.addProperty("sid", "other-phone");
        type(a, R.id.et_id, ID);
        click(a, R.id.btn_next_step);
        await(() -> "认证失败:登录已失效，请重新登录".equals(toast()));
        settle();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(a.isFinishing());
    }

    @Test
    public void skipGoesToMainOnlyWhenComeFromLogin() {
        unverified(false);
        IdAuthActivity fromLogin = start(IdAuthActivity.class, new Intent().putExtra("tag", FROM_LOGIN));
        click(fromLogin, R.id.ib_skip);
        started(fromLogin, MainActivity.class);
        assertTrue(fromLogin.isFinishing());
        IdAuthActivity fromMain = start(IdAuthActivity.class, new Intent().putExtra("tag", MainActivity.class.getSimpleName()));
        click(fromMain, R.id.ib_skip);
        // Opened from the main screen, skip only closes the screen and starts no other.
        assertNull(shadowOf(fromMain).getNextStartedActivity());
        assertTrue(fromMain.isFinishing());
    }
}
