package com.renririx.athleticsmaniagames.tools;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.util.TypedValue;

public class Helper {

	public final static boolean DEBUG = false;

	private final static String TAG = "SKIJUMP3";

	// Debug logging is disabled in this build.
	public static void logMessage(String message) {
	}

	/**
	 * Only errors reach logcat, under TAG with an "ERROR: " prefix.
	 */
	public static void logError(String message) {
		Log.e(TAG, "ERROR: " + message);
	}

	/**
	 * True for null and "", but false for whitespace such as " ".
	 */
	public static boolean nullOrEmpty(String text) {
		if (text == null || text.length() == 0) {
			return true;
		}
		return false;
	}

	public static void debugToast(final Context cntxt, final String text) {
	}

	public static void debugToastLong(final Context cntxt, final String text) {
	}

	/**
	 * Failures, including having no app that can open the URL, are ignored silently.
	 */
	public static void browseURL(Activity activity, String url) {
		// Use startActivity exceptions to really determine availability of browser
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			activity.startActivity(intent);
		} catch (Exception e) {
		}
	}

	/**
	 * Converts a size in DP units to PX units
	 *
	 * @param context    - Context object
	 * @param dpSize     - Size in DP unit
	 * @return An integer representing the given size in PX unit
	 */
	public static int dpToPx(Context context, int dpSize) {
		// E.g. 10 dp at density 2.0 gives 20 px; a fractional result is truncated toward zero.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpSize,
				context.getResources().getDisplayMetrics());
	}

	/**
	 * Returns the total memory reported by ActivityManager.MemoryInfo.totalMem.
	 */
	public static long getTotalMem(Context cntxt) {
		ActivityManager manager = (ActivityManager) cntxt.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		manager.getMemoryInfo(info);

		return info.totalMem;
	}

	/**
	 * An interrupt ends the sleep early and is otherwise ignored.
	 */
	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {}
	}
}
