/*
 * Shared helpers for the "more" screen tests: one opens the main screen for the seeded user, and
 * the other presses a view with a bare touch-down.
 */
package com.welteza.tezhicar.more;

import android.app.Activity;
import android.view.MotionEvent;

import com.welteza.tezhicar.AppTest;
import com.welteza.tezhicar.activity.MainActivity;

import static org.robolectric.Shadows.shadowOf;

/** Helpers of the credit, message, invoice, settings, help, about and invite tests. */
abstract class MoreBase extends AppTest {

    /** The main screen of the seeded user, with nothing started yet. */
    static MainActivity startMain() {
        loggedIn();
        MainActivity main = start(MainActivity.class);
        // Drops whatever the main screen started on its own, so the next follow sees only what the
        // test's click opened.
        shadowOf(main).clearNextStartedActivities();
        return main;
    }

    /** A finger put down on a row: these screens act on ACTION_DOWN in their touch listeners. */
    static void touch(Activity a, int id) {
        a.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        idle();
    }
}
