/*
 * Forwards each call to the android.util.Log method of the same level, passing the tag and message
 * unchanged.
 */
package com.belsatia.customadapter;

import android.util.Log;

public class LogUtil {
	public static void v(String outTag, String outstr) {
		Log.v(outTag, outstr);
    }

	public static void d(String outTag, String outstr) {
		Log.d(outTag, outstr);
    }

	public static void i(String outTag, String outstr) {
		Log.i(outTag, outstr);
    }

	public static void w(String outTag, String outstr) {
		Log.w(outTag, outstr);
    }

	public static void e(String outTag, String outstr) {
		Log.e(outTag, outstr);
    }
}
