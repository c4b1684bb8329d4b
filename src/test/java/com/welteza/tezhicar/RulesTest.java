/*
 * Robolectric tests of CommonUtils' duration text and tap debouncing, and of Utils.compressImage
 * writing to external storage.
 */
package com.welteza.tezhicar;

import android.graphics.Bitmap;
import android.os.Environment;

import com.welteza.tezhicar.util.CommonUtils;
import com.welteza.tezhicar.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules of the app's own utilities that its screens show or rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /** Durations as the in-use panel, the bill and the trip details show them. */
    @Test
    public void secondsReadAsHoursMinutesSeconds() {
        // 3605 seconds has zero minutes, and minutes still print because the hours are non-zero.
        assertEquals("1小时0分钟5秒", CommonUtils.INSTANCE.secondToTime(3605));
        assertEquals("2分钟5秒", CommonUtils.INSTANCE.secondToTime(125));
        // Below a minute, only the seconds print.
        assertEquals("59秒", CommonUtils.INSTANCE.secondToTime(59));
    }

    /** A second tap within the interval is a fast click; one after it is not. */
    @Test
    public void fastClickOnlyWithinTheInterval() throws InterruptedException {
        // The result is ignored: this call only sets lastClickTime, or leaves it unchanged if an
        // earlier tap was less than 50 ms before.
        CommonUtils.INSTANCE.isFastClick(50);
        // 60 ms is longer than the 50 ms interval, so the next call is let through and records its
        // own time.
        Thread.sleep(60);
        assertFalse(CommonUtils.INSTANCE.isFastClick(50));
        // Straight after the accepted call, the gap is under 50 ms.
        assertTrue(CommonUtils.INSTANCE.isFastClick(50));
    }

    /** A picture to upload is saved to the storage; where the storage can't take it there is no file. */
    @Test
    public void compressedPictureIsSavedElseNone() {
        File storage = Environment.getExternalStorageDirectory();
        // Robolectric's external storage folder may not exist yet, and the first compressImage
        // call is expected to write a file into it.
        storage.mkdirs();
        File saved = Utils.INSTANCE.compressImage(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        assertTrue(saved.length() > 0);
        // Storage now points at a folder that was never created, where compressImage is expected
        // to return null.
        ShadowEnvironment.setExternalStorageDirectory(new File(storage, "missing").toPath());
        assertNull(Utils.INSTANCE.compressImage(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)));
    }
}
