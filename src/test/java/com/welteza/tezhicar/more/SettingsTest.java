/*
 * Tests the settings screen: the version label, the location failure text, and choosing a city
 * from the server's list. It also checks that the stored city survives pause, resume and the
 * location interval, that location stops when screens close, the update check with its download,
 * and logout with its confirm dialog. Screens that must be paused and resumed are built through an
 * ActivityController so the test drives their lifecycle. The main looper is idled for five seconds
 * so that timed location work can run.
 */
package com.welteza.tezhicar.more;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.welteza.tezhicar.R;
import com.welteza.tezhicar.activity.LoginActivity;
import com.welteza.tezhicar.activity.MainActivity;
import com.welteza.tezhicar.activity.SetCityActivity;
import com.welteza.tezhicar.activity.SettingActivity;
import com.welteza.tezhicar.util.SharePreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

import server.Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends MoreBase {

    @Test
    public void settingsShowVersionAndCityChosenFromTheServerList() {
        MainActivity main = startMain();
        click(main, R.id.fl_set);
        // The settings screen is built from the intent the main screen started, rather than
        // followed, so its controller is kept for the later pause and resume.
        ActivityController<SettingActivity> opened = Robolectric.buildActivity(SettingActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        SettingActivity settings = opened.get();
        assertEquals("V1.0.0", text(settings, R.id.tv_version));
        // No city stored and no fix: the location stand-in reports a failure.
        await(() -> text(settings, R.id.tv_address).equals("定位失败"));

        touch(settings, R.id.fl_1);
        SetCityActivity city = follow(settings, SetCityActivity.class);
        GridView cities = city.findViewById(R.id.gv_city);
        // The server's list holds four cities, and position 1 is the one picked below.
        await(() -> cities.getAdapter().getCount() == 4);
        View shenzhen = cities.getAdapter().getView(1, null, cities);
        assertEquals("深圳", text(shenzhen, R.id.tv_name));
        cities.performItemClick(shenzhen, 1, 0);
        assertEquals("设置成功", toast());
        assertEquals("深圳", text(city, R.id.tv_address));
        // Back on settings: the stored city stays, also once the location interval has passed.
        opened.pause().resume();
        // Five seconds of main-looper time let any scheduled location callback fire before the
        // label is read again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("深圳", text(settings, R.id.tv_address));
    }

    @Test
    public void settingsResumedSeveralTimesKeepsTheCityStoredLater() {
        loggedIn();
        ActivityController<SettingActivity> opened = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity settings = opened.get();
        idle();
        assertEquals("定位失败", text(settings, R.id.tv_address));
        // Two extra pause and resume rounds happen before the city is stored, so repeated resumes
        // must not leave behind location work that later overwrites it.
        opened.pause().resume().pause().resume();
        SharePreferenceManager.INSTANCE.setCurrentCity("深圳");
        opened.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("深圳", text(settings, R.id.tv_address));
    }

    @Test
    public void settingsAndCityScreensClosedWithoutACityStopLocating() {
        loggedIn();
        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class).setup();
        ActivityController<SetCityActivity> city = Robolectric.buildActivity(SetCityActivity.class).setup();
        idle();
        assertEquals("定位失败", text(settings.get(), R.id.tv_address));
        assertEquals("定位失败", text(city.get(), R.id.tv_address));
        // Back is clicked before the city screen's controller tears it down, then settings is
        // destroyed too. Both labels must keep the failure text after a fix arrives and five
        // seconds pass.
        click(city.get(), R.id.ib_back);
        city.pause().stop().destroy();
        settings.pause().stop().destroy();
        // A fix now would show its (here empty) city on a screen still located.
        fix(22.54, 114.06);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("定位失败", text(settings.get(), R.id.tv_address));
        assertEquals("定位失败", text(city.get(), R.id.tv_address));
    }

    @Test
    public void versionRowDownloadsANewerVersionElseSaysItIsTheLatest() {
        loggedIn();
        // A 30000-byte file named with a version above the shown V1.0.0 is put on the server, so
        // the check offers an update and the download length can be compared exactly.
        byte[] apk = new byte[30000];
        Server.putFile("app-1.2.0.apk", apk);
        SettingActivity settings = start(SettingActivity.class);
        touch(settings, R.id.fl_2);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Server.state().getAsJsonObject("version").get("content").getAsString(), shadowOf(offer).getMessage().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(offer.isShowing());
        ProgressBar bar = settings.findViewById(R.id.progressBar);
        // The bar's progress reaches the file length and the bar turns invisible when the download
        // ends; its max equals that same length.
        await(() -> bar.getProgress() == apk.length && bar.getVisibility() == View.INVISIBLE);
        assertEquals(apk.length, bar.getMax());
        File file = new File(settings.getExternalFilesDir(null), "app-1.2.0.apk");
        assertEquals(apk.length, file.length());

        // Setting the server's version number to 1 makes the next check answer with the
        // already-latest toast instead of an offer.
        Server.state().getAsJsonObject("version").addProperty("no", "1");
        touch(settings, R.id.fl_2);
        await(() -> "已经是最新版本啦".equals(toast()));
    }

    @Test
    public void logoutAsksFirstThenClearsTheUserAndOpensLogin() {
        loggedIn();
        SettingActivity settings = start(SettingActivity.class);
        touch(settings, R.id.fl_logout);
        Dialog ask = ShadowDialog.getLatestDialog();
        // Cancel only closes the dialog, so the cached user id must survive.
        ask.findViewById(R.id.btn_cancel).performClick();
        assertFalse(ask.isShowing());
        assertNotNull(SharePreferenceManager.INSTANCE.getCachedUserid());

        touch(settings, R.id.fl_logout);
        // Confirming clears the cached user id, starts the login screen and finishes settings.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_sure).performClick();
        assertEquals(null, SharePreferenceManager.INSTANCE.getCachedUserid());
        assertEquals(LoginActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertTrue(settings.isFinishing());
    }
}
