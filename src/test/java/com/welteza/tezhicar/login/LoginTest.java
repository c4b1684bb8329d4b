/*
 * Tests the login screen against Server: a phone not yet known, the image captcha, the SMS code
 * with its 60-second resend countdown, and where a successful login leads for each approval state.
 * askSmsCode and logIn chain the steps a user takes, reading each code from Server after the app
 * has requested it. logIn starts a fresh screen every time, so one test can log the same phone in
 * several times with the server record changed in between.
 */
package com.welteza.tezhicar.login;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.welteza.tezhicar.R;
import com.welteza.tezhicar.activity.DriverAuthActivity;
import com.welteza.tezhicar.activity.IdAuthActivity;
import com.welteza.tezhicar.activity.LoginActivity;
import com.welteza.tezhicar.activity.MainActivity;
import com.welteza.tezhicar.util.SharePreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import server.Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AuthTest {
    /**
     * A phone the seeded data does not hold; loginChecksPhoneCaptchaAndCodeBeforeSending shows
     * that Server has no user for it until a login succeeds.
     */
    private static final String NEW = "13912345678";

    @Before
    public void grantPermissions() {
        // Storage and camera permissions are granted before every test of this class, so the
        // screens reached through login already hold them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    /** Types the phone, waits for the captcha image, types its code and asks for the SMS code. */
    private static LoginActivity askSmsCode(LoginActivity a, String phone) {
        type(a, R.id.et_phone, phone);
        // Waits until the image-code button is hidden after the phone is typed; the captcha is
        // read from Server only after that.
        await(() -> !visible(a, R.id.btn_getimgcode));
        type(a, R.id.et_img_code, Server.captcha(phone));
        click(a, R.id.btn_getcode);
        // The button text ends in "s" while the resend countdown runs, which shows the SMS request
        // was accepted.
        await(() -> text(a, R.id.btn_getcode).endsWith("s"));
        return a;
    }

    private static Intent logIn(String phone) {
        LoginActivity a = askSmsCode(start(LoginActivity.class), phone);
        type(a, R.id.et_code, Server.lastSms(phone));
        click(a, R.id.btn_login);
        // Waits for whichever screen the login reply starts; the callers check which one it is.
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void newUserLogsInWithCaptchaAndSmsCodeAndGoesToIdentityCheck() throws Exception {
        LoginActivity a = start(LoginActivity.class);
        click(a, R.id.btn_enter_agreement);
        Intent agreement = shadowOf(a).getNextStartedActivity();
        Class<?> screen = Class.forName(agreement.getComponent().getClassName());
        // The agreement screen named in the intent is started for real, and its title is checked
        // to end with the agreement wording.
        assertTrue(text(start(screen.asSubclass(Activity.class), agreement), R.id.tv_title).endsWith("用户协议"));
        click(a, R.id.btn_getcode);
        assertEquals("请输入手机号码", toast());

        askSmsCode(a, NEW);
        // During the countdown the button cannot be clicked; after 60 seconds of looper time its
        // label is back to its first text.
        assertFalse(a.findViewById(R.id.btn_getcode).isClickable());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("获取验证码", text(a, R.id.btn_getcode));

        type(a, R.id.et_code, Server.lastSms(NEW));
        click(a, R.id.btn_login);
        Intent next = started(a, IdAuthActivity.class);
        assertEquals(FROM_LOGIN, next.getStringExtra("tag"));
        assertTrue(a.isFinishing());
        JsonObject u = Server.user(NEW);
        // The login caches the server record's sid as the user id.
        assertEquals(u.get("sid").getAsString(), SharePreferenceManager.INSTANCE.getCachedUserid());
    }

    @Test
    public void loginChecksPhoneCaptchaAndCodeBeforeSending() {
        LoginActivity a = start(LoginActivity.class);
        // A number starting with 2 fails the phone format check before any request is made.
        type(a, R.id.et_phone, "23912345678");
        click(a, R.id.btn_getcode);
        assertEquals("请输入正确的手机号码", toast());
        type(a, R.id.et_phone, NEW);
        type(a, R.id.et_img_code, "123");
        click(a, R.id.btn_getcode);
        assertEquals("请输入正确的图形验证码", toast());
        type(a, R.id.et_code, "123");
        click(a, R.id.btn_login);
        assertEquals("请输入正确的验证码", toast());
        // None of the three refusals reached the server: no SMS was recorded and no user was
        // created for the new phone.
        assertNull(Server.lastSms(NEW));
        assertNull(Server.user(NEW));
    }

    @Test
    public void loginGoesOnByApprovalState() {
        // The seeded user is fully approved, so the first login leads to MainActivity.
        assertEquals(MainActivity.class.getName(), logIn(PHONE).getComponent().getClassName());
        JsonObject u = Server.user(PHONE);
        u.addProperty("isapprove", "0");
        // With only isapprove set to "0", the login still goes to the main screen.
        assertEquals("under review", MainActivity.class.getName(), logIn(PHONE).getComponent().getClassName());
        u.addProperty("isAttestation", "1");
        Intent next = logIn(PHONE);
        // With isAttestation at "1", the licence check opens and is handed the name and ID number
        // already on record.
        assertEquals(DriverAuthActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("张三", next.getStringExtra("name"));
        assertEquals("11010519491231002X", next.getStringExtra("number"));
        u.addProperty("identityCard", "");
        // Once the ID number is blank, the identity check comes first.
        assertEquals(IdAuthActivity.class.getName(), logIn(PHONE).getComponent().getClassName());
    }

    @Test
    public void captchaRefreshesAfterCountdownWithPhoneClearedAndKeepsItOnUndecodableImage() {
        LoginActivity a = askSmsCode(start(LoginActivity.class), NEW);
        ImageView code = a.findViewById(R.id.iv_code);
        Drawable shown = code.getDrawable();
        // With the phone cleared, the end of the 60-second countdown fetches a new captcha, so the
        // shown drawable is replaced.
        click(a, R.id.iv_clear);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        await(() -> code.getDrawable() != shown);
        assertEquals("获取验证码", text(a, R.id.btn_getcode));

        // the fetch hands on no picture when the server's answer decodes to none
        Drawable refreshed = code.getDrawable();
        // Message.obtain() carries no fields, so the handler receives no picture with it.
        a.getHandler().sendMessage(Message.obtain());
        idle();
        assertSame(refreshed, code.getDrawable());
    }
}
