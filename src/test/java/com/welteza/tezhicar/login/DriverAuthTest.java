/*
 * Tests the driving-licence screen. Both licence photos are supplied first, and then the typed
 * licence number decides the outcome. A number that matches the holder's ID number leads to the
 * completion screen and approval on the server. A mismatch leads back to MainActivity with the
 * record left for review, and when the tag says the screen was opened from the profile, completion
 * only closes it.
 */
package com.welteza.tezhicar.login;

import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.welteza.tezhicar.R;
import com.welteza.tezhicar.activity.AuthCompleteActivity;
import com.welteza.tezhicar.activity.DriverAuthActivity;
import com.welteza.tezhicar.activity.MainActivity;
import com.welteza.tezhicar.activity.MyInfoActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DriverAuthTest extends AuthTest {

    /**
     * Opens the screen with the name and ID number the identity check hands on, then supplies the
     * front from the album and the back from the camera. The front's await also requires the toast
     * shown when recognition ends.
     */
    private static DriverAuthActivity licenceCheck(String tag) throws Exception {
        DriverAuthActivity a = start(DriverAuthActivity.class, new Intent().putExtra("tag", tag).putExtra("name", "张三")
                .putExtra("number", "11010519491231002X"));
        pickPhoto(a, R.id.ib_id_face);
        await(() -> !a.getDriverlicensePositive().isEmpty() && "识别结束".equals(toast()));
        takePhoto(a, R.id.ib_id_reverse);
        await(() -> !a.getDriverlicenseBack().isEmpty());
        return a;
    }

    @Test
    public void passedLicenceCheckIsRecordedAndCompletionLeadsToMain() throws Exception {
        JsonObject u = unverified(true);
        DriverAuthActivity a = licenceCheck(FROM_LOGIN);
        click(a, R.id.btn_next_step);
        // Pressing next while the number field is still empty is refused before anything is sent.
        assertEquals("驾驶证号不能为空", toast());
        type(a, R.id.et_id, "11010519491231002X");
        click(a, R.id.btn_next_step);

        // The intent the screen started is used to start the completion screen for real, so its
        // title and button can be checked.
        AuthCompleteActivity done = start(AuthCompleteActivity.class, started(a, AuthCompleteActivity.class));
        assertEquals("认证成功", toast());
        assertTrue(a.isFinishing());
        // The approval flag is written when the server handles the request, so it is awaited; the
        // photo fields are then compared directly.
        await(() -> "1".equals(u.get("isapprove").getAsString()));
        assertEquals(a.getDriverlicensePositive(), u.get("licenceFront").getAsString());
        assertEquals(a.getDriverlicenseBack(), u.get("licenceBack").getAsString());
        assertEquals("完成", text(done, R.id.tv_title));
        click(done, R.id.btn_next_step);
        started(done, MainActivity.class);
        assertTrue(done.isFinishing());
    }

    @Test
    public void screenClosesOnlyWhenTheResultIsRecorded() throws Exception {
        unverified(true);
        DriverAuthActivity a = licenceCheck(MyInfoActivity.class.getSimpleName());
        type(a, R.id.et_id, "11010519491231002X");
        click(a, R.id.btn_next_step);
        // one reply at a time, to see the screen as it is when it closes
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Runs queued main-thread tasks one at a time for up to ten seconds of wall time. It
        // sleeps 5 ms while the looper is empty so replies from other threads can arrive, and it
        // stops on the task that finishes the screen.
        for (long end = System.currentTimeMillis() + 10000; !a.isFinishing() && System.currentTimeMillis() < end; ) {
            if (main.isIdle()) {
                Thread.sleep(5);
            } else {
                main.runOneTask();
            }
        }
        assertTrue(a.isFinishing());
        // At the moment the screen finishes, its latest dialog must already be closed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void failedLicenceCheckIsRecordedForReview() throws Exception {
        JsonObject u = unverified(true);
        DriverAuthActivity a = licenceCheck(FROM_LOGIN);
        // Differs from the holder's ID number only in the last character, so the server reports
        // that the name and number do not match.
        type(a, R.id.et_id, "110105194912310021");
        click(a, R.id.btn_next_step);
        started(a, MainActivity.class);
        assertEquals("认证失败:证号与姓名不匹配", toast());
        await(() -> "0".equals(u.get("isAttestation").getAsString()));
        assertEquals("0", u.get("isapprove").getAsString());
        assertEquals(a.getDriverlicenseBack(), u.get("licenceBack").getAsString());
    }

    @Test
    public void photosWaitForIdentityCheckAndCompletionFromProfileOnlyCloses() {
        unverified(false);
        DriverAuthActivity a = start(DriverAuthActivity.class, new Intent().putExtra("tag", FROM_LOGIN).putExtra("name", "")
                .putExtra("number", ""));
        click(a, R.id.ib_id_face);
        assertEquals("请先完成身份证认证", toast());
        // No camera or album request was started, so the photo step is blocked until the identity
        // check is done.
        assertNull(shadowOf(a).getNextStartedActivityForResult());

        AuthCompleteActivity done = start(AuthCompleteActivity.class, new Intent().putExtra("tag", MyInfoActivity.class.getSimpleName()));
        click(done, R.id.btn_next_step);
        assertTrue(done.isFinishing());
        assertNull(shadowOf(done).getNextStartedActivity());
    }
}
