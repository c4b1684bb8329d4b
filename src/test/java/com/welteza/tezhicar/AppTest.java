/*
 * A shared base for Robolectric tests that drive the app's screens against a seeded server
 * replacement. Before each test it resets state that lives on across tests in one process: the
 * login flag, the tap debouncer, FileProvider's root cache, Glide and the server itself. Replies
 * arrive on OkHttp's threads and are handled on the main looper, so await, settle and reply
 * repeatedly idle the looper and poll until a condition holds. Screen helpers start activities
 * through Robolectric's controller, follow the intents a screen started, and click, type and read
 * views, idling after each action so posted work runs.
 */
package com.welteza.tezhicar;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.amap.api.navi.AMapNavi;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.welteza.tezhicar.wxapi.WXPayEntryActivity;
import com.bumptech.glide.Glide;
import com.welteza.tezhicar.activity.MainActivity;
import com.welteza.tezhicar.app.MyApp;
import com.welteza.tezhicar.okhttp.OkHttpUtil;
import com.welteza.tezhicar.okhttp.ResponseListener;
import com.welteza.tezhicar.okhttp.ResultCallback;
import com.welteza.tezhicar.util.CommonUtils;
import com.welteza.tezhicar.util.SharePreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import server.Server;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Base of the app's tests: a fresh server replacement for each test, and helpers that wait for its replies. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /** The seeded user of the server replacement (see stubs/server/seed.json). */
    protected static final String PHONE = "13800138000";
    /**
     * This is the session id the seeded user holds; loggedIn stores it as the cached userid.
     */
    protected static final String SID = "seed-sid-13800138000";

    @Before
    public void startServer() throws Exception {
        // as a new start of the app has them
        MyApp.isLogin = false;
        // The debouncer's last tap time carries over from the previous test in the same process
        // and would otherwise block the first tap.
        notFast();
        // the support library's FileProvider keeps the storage roots of the first test that used it; each test has its own
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static map, so only reflection can reach it to clear it.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Glide 4.8 ends a load on the main looper; a load cut off by an earlier test's end stays in its
        // engine, and the same load later joins it and never finishes
        Glide.tearDown();
        // Stopping first covers a server left running by a test that ended before its @After step.
        Server.stop();
        Server.start();
    }

    @After
    public void stopServer() {
        // The navigation instance is a process-wide singleton, so it is destroyed after every
        // test.
        AMapNavi.getInstance(null).destroy();
        Server.stop();
    }

    /** Lets the next tap through CommonUtils.isFastClick, whatever was tapped before. */
    protected static void notFast() throws Exception {
        Field lastClick = CommonUtils.class.getDeclaredField("lastClickTime");
        lastClick.setAccessible(true);
        // Zero puts the last accepted tap far in the past, so isFastClick sees a gap larger than
        // any interval.
        lastClick.setLong(null, 0L);
    }

    /** Runs the main looper until no request is in flight and every reply has been handled. */
    protected static void settle() {
        await(() -> {
            // okHttpClient is a private static field of OkHttpUtil, so it is read through
            // reflection on every poll.
            Field client = OkHttpUtil.class.getDeclaredField("okHttpClient");
            client.setAccessible(true);
            Dispatcher d = ((OkHttpClient) client.get(null)).dispatcher();
            // Both conditions must hold together: no call running or queued, and no posted
            // main-thread work left. A call can end before the handling of its reply has run on
            // the looper.
            return d.runningCallsCount() + d.queuedCallsCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle();
        });
    }

    /** Plays WeChat answering a paid order: it starts the app's WXPayEntryActivity with its signed answer. */
    protected static void weChatAnswersPaid() {
        PayResp resp = new PayResp();
        // ERR_OK is the only code for which WXPayEntryActivity sends its success broadcast.
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        Bundle answer = new Bundle();
        // The response fields, including the pay command type that WXPayEntryActivity checks, go
        // into the extras of the launching intent.
        resp.toBundle(answer);
        String content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID";
        int sdk = 0x28000000;
        // The value passed as _mmessage_checksum is built from the same content, sdk value and
        // package passed beside it, so all of them must change together.
        start(WXPayEntryActivity.class, new Intent().putExtras(answer)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", sdk)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, sdk, "com.tencent.mm"))
                .putExtra("_wxapi_command_type", ConstantsAPI.COMMAND_PAY_BY_WX));
    }

    /** Logs the seeded user in, as LoginActivity leaves it. */
    protected static void loggedIn() {
        // Only the cached sid is set; MyApp.isLogin keeps the value startServer gave it.
        SharePreferenceManager.INSTANCE.setCachedUserid(SID);
    }

    /** Runs the main looper until the condition holds (the server answers on OkHttp's threads). */
    protected static void await(Callable<Boolean> condition) {
        // The deadline is 10 s of wall-clock time. The looper is idled before each check, so a
        // condition met by already posted work returns without sleeping.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                idle();
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                // The pause gives OkHttp's threads time to finish work that idling the looper does
                // not run.
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // An exception from the condition, or an interrupt, fails the test as an
            // AssertionError carrying the cause.
            throw new AssertionError(e);
        }
        // Reached only once the deadline has passed without the condition holding.
        fail("condition not met in 10 s");
    }

    protected static <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent());
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        // The component is always set to the app's package and the given class, replacing any
        // component a followed intent carried.
        intent.setClassName("com.welteza.tezhicar", type.getName());
        // setup takes the activity through create, start, postCreate, resume and visible, and the
        // idle that follows runs work posted during those steps.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        idle();
        return c.get();
    }

    /** Opens a screen from the seeded user's main screen by its drawer entry. */
    protected static <T extends Activity> T fromDrawer(int entryId, Class<T> type) {
        loggedIn();
        MainActivity main = start(MainActivity.class);
        click(main, entryId);
        // follow fails the test unless the drawer click started the expected screen.
        return follow(main, type);
    }

    /** Starts the activity that the given one started last, with its intent. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // A permission request shows up among started activities with this action, so such
        // requests are skipped to reach the screen that was started.
        while (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
            next = shadowOf(from).getNextStartedActivity();
        }
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), next);
        // A null component means an implicit intent, which never counts as the named screen.
        if (next.getComponent() == null || !type.getName().equals(next.getComponent().getClassName())) {
            fail("started " + next + ", not " + type.getName());
        }
        // The followed intent keeps its extras, so the new screen receives what the first screen
        // passed.
        return start(type, next);
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected static void click(Activity a, int id) {
        View v = a.findViewById(id);
        // A missing id fails here with an assertion instead of a NullPointerException.
        assertNotNull(v);
        v.performClick();
        // Idling runs the handlers and any requests' callbacks that the click posted.
        idle();
    }

    protected static void click(Dialog d, int id) {
        // The view is looked up in the dialog's own window, not in the activity.
        d.findViewById(id).performClick();
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    protected static boolean visible(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    protected static void type(Activity a, int id, String s) {
        ((TextView) a.findViewById(id)).setText(s);
        // setText fires the field's text watchers much as typing would, but sends no key events.
        idle();
    }

    /** A finger put down and lifted on the view. */
    protected static void touch(View v) {
        long t = SystemClock.uptimeMillis();
        // The down event lands at (1,1) and the up follows 50 ms later, well under the long-press
        // timeout, so it counts as a tap.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    /** A location fix where the AMap location stand-in reads it (the platform's last known GPS fix). */
    protected static void fix(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        Context app = RuntimeEnvironment.getApplication();
        // The fix is stored as the last known GPS location in the shadow LocationManager of the
        // test application.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
    }

    /** Sends a request straight to the server replacement and waits for its reply ({"status":-1} on a failure). */
    protected static String reply(Consumer<ResultCallback> request) {
        String[] reply = new String[1];
        // Success keeps the result's text, and failure stores a fixed body with status -1, so
        // callers parse both outcomes the same way.
        request.accept(new ResultCallback(new ResponseListener() {
            public void onSuccess(Object result) {
                reply[0] = result.toString();
            }

            public void onFailure(Object error) {
                reply[0] = "{\"status\":-1}";
            }
        }));
        // Waits until either callback has run, for at most 10 s.
        await(() -> reply[0] != null);
        return reply[0];
    }

    protected static JsonObject lastTrade() {
        JsonArray trades = Server.state().getAsJsonArray("trades");
        // The newest trade is the last element of the array; with no trades, get(-1) throws.
        return trades.get(trades.size() - 1).getAsJsonObject();
    }

    /** The server's record of the car. */
    protected static JsonObject car(String id) {
        // A linear search by id string; when nothing matches, the test fails with the id as its
        // message.
        for (Object c : Server.state().getAsJsonArray("cars")) {
            if (((JsonObject) c).get("id").getAsString().equals(id)) {
                return (JsonObject) c;
            }
        }
        throw new AssertionError(id);
    }

    /** A small JPEG picture, as the server's files or a camera hold one. */
    protected static byte[] jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank 64x48 bitmap compressed at quality 90, giving valid JPEG bytes with no
        // meaningful picture.
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Writes a JPEG picture into the file, as a camera or the album leaves a photo. */
    protected static File picture(File f) throws IOException {
        // The parent folders are created first. The mkdirs result is not checked, so a failure
        // surfaces as the IOException from Files.write.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), jpeg());
        return f;
    }
}
