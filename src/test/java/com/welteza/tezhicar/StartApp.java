/*
 * Walks the first run strictly in sequence, each step taking the activity the previous screen
 * started, so the screens must appear as guide, splash, login, then main. The captcha and SMS
 * codes a user would read are taken from Server's records only after the app has requested them.
 * The run ends by listing the car type tabs the main screen loads.
 */
package com.welteza.tezhicar;

import android.app.Activity;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.widget.EditText;
import android.widget.TextView;

import com.welteza.tezhicar.activity.LoginActivity;
import com.welteza.tezhicar.activity.MainActivity;
import com.welteza.tezhicar.activity.SplashActivity;
import com.welteza.tezhicar.activity.WelcomeGuideActivity;
import com.welteza.tezhicar.widget.AutoPlayViewPager;

import org.junit.Test;

import java.time.Duration;

import server.Server;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: runs the app under Robolectric from its launcher against the server replacement, as a
 * first-time user would (guide, splash, log in by SMS code), and prints each screen it reaches. Not part of the suite.
 */
public class StartApp extends AppTest {

    /**
     * Prints the activity's simple name, plus the tv_title text when the screen has that view.
     */
    private static void show(Activity a) {
        TextView title = a.findViewById(R.id.tv_title);
        System.out.println("[app] screen " + a.getClass().getSimpleName()
                + (title != null ? ": " + title.getText() : ""));
    }

    @Test
    public void run() {
        SplashActivity first = start(SplashActivity.class);
        show(first);
        WelcomeGuideActivity guide = follow(first, WelcomeGuideActivity.class);
        show(guide);
        ((AutoPlayViewPager) guide.findViewById(R.id.vp_guide)).setCurrentItem(2, false);
        // The guide was just moved to its third page (index 2) with no scroll animation; idling
        // lets that change take effect before the enter button is tapped.
        idle();
        click(guide, R.id.btn_enter);
        SplashActivity splash = follow(guide, SplashActivity.class);
        show(splash);
        System.out.println("[app] " + text(splash, R.id.tv_version));
        // Advances the main looper's clock by one second so the splash's delayed work runs;
        // StartTest shows that nothing is started before this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        LoginActivity login = follow(splash, LoginActivity.class);
        show(login);
        ((EditText) login.findViewById(R.id.et_phone)).setText(PHONE);
        // Server holds a captcha for the phone only once the app has asked for it, so it is
        // awaited before being typed.
        await(() -> Server.captcha(PHONE) != null);
        ((EditText) login.findViewById(R.id.et_img_code)).setText(Server.captcha(PHONE));
        click(login, R.id.btn_getcode);
        await(() -> Server.lastSms(PHONE) != null);
        ((EditText) login.findViewById(R.id.et_code)).setText(Server.lastSms(PHONE));
        // Granted before the login tap, so the screens reached after it already hold these
        // permissions.
        shadowOf(login.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.READ_PHONE_STATE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.CAMERA);
        click(login, R.id.btn_login);
        // Waits until the login screen finishes before reading the activity it started.
        await(login::isFinishing);
        MainActivity main = follow(login, MainActivity.class);
        show(main);
        TabLayout tabs = main.findViewById(R.id.tablayout);
        // The tabs appear only after the screen has loaded them, so the count is awaited rather
        // than read at once.
        await(() -> tabs.getTabCount() > 0);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            System.out.println("[app] car type tab: " + tabs.getTabAt(i).getText());
        }
    }
}
