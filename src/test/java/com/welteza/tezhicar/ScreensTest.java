/*
 * Opens every activity the app's manifest declares, one after another, while logged in, and hands
 * each one the extras its usual caller would. Every failure goes into one list, so a single run
 * reports all broken screens rather than stopping at the first.
 */
package com.welteza.tezhicar;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class ScreensTest extends AppTest {

    /** The extras that each screen's caller hands it, where it needs some. */
    private static Intent extras(String name) {
        Intent i = new Intent();
        // Matches on the simple class name after the last dot, so
        // "com.welteza.tezhicar.activity.PayActivity" gives "PayActivity". With no dot,
        // lastIndexOf gives -1 and the whole name is used.
        switch (name.substring(name.lastIndexOf('.') + 1)) {
            case "ActivityActivity":
                return i.putExtra("type", 1).putExtra("title", "活动").putExtra("content", "<p>内容</p>");
            case "DriverAuthActivity":
                // There is no return here, so control falls through and DriverAuthActivity also
                // gets the tag set in the next case.
                i.putExtra("name", "张三").putExtra("number", "11010519491231002X");
            case "IdAuthActivity":
                return i.putExtra("tag", "MainActivity");
            case "TripDetailsActivity":
                return i.putExtra("routeId", "r1").putExtra("class", "MyJourneyActivity");
            default:
                return i;
        }
    }

    /** Every activity of the manifest opens with its resources, and shows its title where it has a title bar. */
    @Test
    @SuppressWarnings("unchecked")
    public void everyScreenOfTheManifestOpens() throws Exception {
        loggedIn();
        ActivityInfo[] activities = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo("com.welteza.tezhicar", PackageManager.GET_ACTIVITIES).activities;
        List<String> failed = new ArrayList<>();
        for (ActivityInfo info : activities) {
            try {
                // Throwable is caught below, so class-loading errors and crashes while a screen
                // starts are recorded under its name and the loop goes on.
                Activity a = start((Class<? extends Activity>) Class.forName(info.name), extras(info.name));
                TextView title = a.findViewById(R.id.tv_title);
                // PayActivity names its plan in the title once it has the booking (see pay/).
                if (title != null && title.getText().length() == 0 && !info.name.endsWith(".PayActivity")) {
                    failed.add(info.name + ": no title");
                }
            } catch (Throwable e) {
                failed.add(info.name + ": " + e);
            }
        }
        // Comparing with an empty list makes the failure message list every collected entry at
        // once.
        assertEquals(new ArrayList<String>(), failed);
    }
}
