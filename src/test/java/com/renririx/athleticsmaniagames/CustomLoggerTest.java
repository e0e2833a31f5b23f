/*
 * Checks that CustomLogger.LogWithTag writes the message at debug level under the given tag,
 * reading it back from Robolectric's captured log.
 */
package com.renririx.athleticsmaniagames;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import studio.alsara.mwc.CustomLogger;

@RunWith(RobolectricTestRunner.class)
public class CustomLoggerTest {
    @Test
    public void logsAtDebugUnderTheTag() {
        new CustomLogger().LogWithTag("MWC", "hello");
        ShadowLog.LogItem item = ShadowLog.getLogsForTag("MWC").get(0);
        assertEquals(Log.DEBUG, item.type);
        assertEquals("hello", item.msg);
    }
}
