/*
 * Builds a one-line summary of the device brand, device, total RAM and Android release and SDK;
 * ServerInterface adds it to its request error report.
 */
package com.renririx.athleticsmaniagames.tools;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import java.util.Locale;

public class MyDeviceInfo {
    /**
     * @return memory size measure in gigabytes
     */
    public static double getMemorySizeInGigabytes(Context context) {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();

        ActivityManager actManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if(actManager != null) {
            actManager.getMemoryInfo(memoryInfo);
            // Total memory in bytes divided by 2^30, so 3221225472 bytes gives 3.0.
            return memoryInfo.totalMem / 1073741824.0d;
        } else {
            // Returns 0 when no ActivityManager is available, so the summary then shows "0.0GB
            // RAM".
            return 0;
        }
    }

    public static String getInfo(Context context) {
        // Locale.US keeps a dot as the decimal separator, and %.1f rounds the value, so 2.86
        // prints as "2.9GB".
        return String.format(Locale.US, "%s %s, %.1fGB RAM, Android %s, SDK %s", Build.BRAND, Build.DEVICE,
                getMemorySizeInGigabytes(context),
                Build.VERSION.RELEASE, Build.VERSION.SDK_INT);
    }
}
