package com.welteza.tezhicar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.amap.api.navi.AMapNavi;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.welteza.tezhicar.wxapi.WXPayEntryActivity;
import com.bumptech.glide.Glide;
import com.welteza.tezhicar.app.MyApp;
import com.welteza.tezhicar.okhttp.OkHttpUtil;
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
    protected static final String SID = "seed-sid-13800138000";

    @Before
    public void startServer() throws Exception {
        // as a new start of the app has them
        MyApp.isLogin = false;
        notFast();
        // Glide 4.8 ends a load on the main looper; a load cut off by an earlier test's end stays in its
        // engine, and the same load later joins it and never finishes
        Glide.tearDown();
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

    /** Runs the main looper until no request is in flight and every reply has been handled. */
    protected static void settle() {
        await(() -> {
            Field client = OkHttpUtil.class.getDeclaredField("okHttpClient");
            client.setAccessible(true);
            Dispatcher d = ((OkHttpClient) client.get(null)).dispatcher();
            return d.runningCallsCount() + d.queuedCallsCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle();
        });
    }

    /** Plays WeChat answering a paid order: it starts the app's WXPayEntryActivity with its signed answer. */
    protected static void weChatAnswersPaid() {
        PayResp resp = new PayResp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        Bundle answer = new Bundle();
        resp.toBundle(answer);
        String content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID";
        int sdk = 0x28000000;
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
