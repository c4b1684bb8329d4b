/*
 * Checks the help and about screens by following the activities each button starts. Each of the
 * help centre's three entries opens its own page, and the drawer opens about-us. The login
 * screen's agreement button opens the same agreement activity that the help centre's third entry
 * does. assertAgreement serves both routes: it checks the title and the URL last loaded into the
 * WebView, as recorded by Robolectric's shadow.
 */
package com.welteza.tezhicar.more;

import android.webkit.WebView;

import com.welteza.tezhicar.R;
import com.welteza.tezhicar.activity.AboutUsActivity;
import com.welteza.tezhicar.activity.Help1Activity;
import com.welteza.tezhicar.activity.Help2Activity;
import com.welteza.tezhicar.activity.Help3Activity;
import com.welteza.tezhicar.activity.HelpActivity;
import com.welteza.tezhicar.activity.LoginActivity;
import com.welteza.tezhicar.activity.MainActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class HelpTest extends MoreBase {

    @Test
    public void helpCentreOpensManualVehicleGuideAndAgreement() {
        MainActivity main = startMain();
        click(main, R.id.ib_help);
        HelpActivity help = follow(main, HelpActivity.class);
        touch(help, R.id.fl_1);
        assertEquals("APP使用指南", text(follow(help, Help1Activity.class), R.id.tv_title));
        touch(help, R.id.fl_2);
        assertEquals("车辆操作指南", text(follow(help, Help2Activity.class), R.id.tv_title));
        touch(help, R.id.fl_3);
        assertAgreement(follow(help, Help3Activity.class));
    }

    @Test
    public void aboutUsOpensFromTheDrawerAndTheAgreementFromLogin() {
        MainActivity main = startMain();
        click(main, R.id.fl_about_us);
        assertEquals("特治共享汽车", text(follow(main, AboutUsActivity.class), R.id.tv_title));

        LoginActivity login = start(LoginActivity.class);
        // Starting the login activity can leave launches queued on its shadow. Clearing them makes
        // the activity followed next the one the agreement button started.
        shadowOf(login).clearNextStartedActivities();
        click(login, R.id.btn_enter_agreement);
        assertAgreement(follow(login, Help3Activity.class));
    }

    private static void assertAgreement(Help3Activity agreement) {
        assertEquals("用户协议", text(agreement, R.id.tv_title));
        WebView page = agreement.findViewById(R.id.webView);
        // The expected URL points at a bundled asset page, with the document file name passed as
        // its query string.
        assertEquals("file:///android_asset/index.html?a.pdf", shadowOf(page).getLastLoadedUrl());
    }
}
