package com.welteza.tezhicar;

import com.welteza.tezhicar.util.CommonUtils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules of the app's own utilities that its screens show or rest on. */
public class RulesTest {

    /** Durations as the in-use panel, the bill and the trip details show them. */
    @Test
    public void secondsReadAsHoursMinutesSeconds() {
        assertEquals("1小时0分钟5秒", CommonUtils.INSTANCE.secondToTime(3605));
        assertEquals("2分钟5秒", CommonUtils.INSTANCE.secondToTime(125));
        assertEquals("59秒", CommonUtils.INSTANCE.secondToTime(59));
    }

    /** A second tap within the interval is a fast click; one after it is not. */
    @Test
    public void fastClickOnlyWithinTheInterval() throws InterruptedException {
        CommonUtils.INSTANCE.isFastClick(50);
        Thread.sleep(60);
        assertFalse(CommonUtils.INSTANCE.isFastClick(50));
        assertTrue(CommonUtils.INSTANCE.isFastClick(50));
    }
}
