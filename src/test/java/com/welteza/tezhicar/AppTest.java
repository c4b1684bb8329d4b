package com.welteza.tezhicar;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.amap.api.navi.AMapNavi;
import com.welteza.tezhicar.app.MyApp;
import com.welteza.tezhicar.util.CommonUtils;
import com.welteza.tezhicar.util.SharePreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import server.Server;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Base of the app's tests: a fresh server replacement for each test, and helpers that wait for its replies. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /** The seeded user of the server replacement (see stubs/server/seed.json). */
    protected static final String PHONE = "13800138000";
    protected static final String SID = "seed-sid-13800138000";

    @Before
    public void startServer() throws Exception {
        // as a new start of the app has them
        MyApp.isLogin = false;
        notFast();
        Server.stop();
        Server.start();
    }

    @After
    public void stopServer() {
        AMapNavi.getInstance(null).destroy();
        Server.stop();
    }

    /** Lets the next tap through CommonUtils.isFastClick, whatever was tapped before. */
    protected static void notFast() throws Exception {
        Field lastClick = CommonUtils.class.getDeclaredField("lastClickTime");
        lastClick.setAccessible(true);
        lastClick.setLong(null, 0L);
    }

    /** Logs the seeded user in, as LoginActivity leaves it. */
    protected static void loggedIn() {
        SharePreferenceManager.INSTANCE.setCachedUserid(SID);
    }

    /** Runs the main looper until the condition holds (the server answers on OkHttp's threads). */
    protected static void await(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("condition not met in 10 s");
    }

    protected static <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent());
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        intent.setClassName("com.welteza.tezhicar", type.getName());
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    /** Starts the activity that the given one started last, with its intent. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        while (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
            next = shadowOf(from).getNextStartedActivity();
        }
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), next);
        if (next.getComponent() == null || !type.getName().equals(next.getComponent().getClassName())) {
            fail("started " + next + ", not " + type.getName());
        }
        return start(type, next);
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected static void click(Activity a, int id) {
        View v = a.findViewById(id);
        assertNotNull(v);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
