/*
 * Sends a tagged message to the Android log at debug priority, via an instance method.
 */
package studio.alsara.mwc;

import android.util.Log;

public class CustomLogger {
    public void LogWithTag(String tag, String message) { Log.d(tag, message); }
}
