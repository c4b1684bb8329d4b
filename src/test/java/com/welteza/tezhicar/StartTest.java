/*
 * Checks both start paths through SplashActivity. On a first run the guide shows and is recorded
 * as done, then the splash stores settings from the server's config and moves on to login after
 * its delay. With the guide already seen and a user cached, the splash goes straight to
 * MainActivity.
 */
package com.welteza.tezhicar;

import android.os.Looper;

import com.welteza.tezhicar.activity.LoginActivity;
import com.welteza.tezhicar.activity.MainActivity;
import com.welteza.tezhicar.activity.SplashActivity;
import com.welteza.tezhicar.activity.WelcomeGuideActivity;
import com.welteza.tezhicar.util.SharePreferenceManager;
import com.welteza.tezhicar.util.SpUtils;
import com.welteza.tezhicar.widget.AutoPlayViewPager;

import org.junit.Test;

import java.time.Duration;

import server.Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTest {

    @Test
    public void firstStartShowsGuideThenSplashLoadsSettingsAndGoesToLogin() {
        SplashActivity first = start(SplashActivity.class);
        WelcomeGuideActivity guide = follow(first, WelcomeGuideActivity.class);
        ((AutoPlayViewPager) guide.findViewById(R.id.vp_guide)).setCurrentItem(2, false);
        idle();
        click(guide, R.id.btn_enter);
        // Entering from the guide sets the first_open flag; the second test sets the same flag by
        // hand to skip the guide.
        assertTrue(SpUtils.INSTANCE.getBoolean(guide, "first_open"));

        SplashActivity splash = follow(guide, SplashActivity.class);
        assertEquals("V1.0.0", text(splash, R.id.tv_version));
        String fee = Server.state().getAsJsonObject("config").get("maintenancefee").getAsString();
        // The fee is awaited because the splash stores it only once its config request returns;
        // the deposit return time is compared directly after it.
        await(() -> fee.equals(SharePreferenceManager.INSTANCE.getMaintenancefee()));
        assertEquals(Server.state().getAsJsonObject("config").get("returndeposittime").getAsString(),
                SharePreferenceManager.INSTANCE.getReturndeposittime());
        // Nothing is started before the splash's one-second wait has passed on the looper clock.
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        follow(splash, LoginActivity.class);
    }

    @Test
    public void startWithCachedUserGoesToMain() {
        // With first_open already true the guide is skipped, unlike in the first test.
        SpUtils.INSTANCE.putBoolean(org.robolectric.RuntimeEnvironment.getApplication(), "first_open", true);
        loggedIn();
        SplashActivity splash = start(SplashActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
