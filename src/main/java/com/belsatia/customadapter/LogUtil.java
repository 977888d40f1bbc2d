package com.belsatia.customadapter;

public class LogUtil {
	public static void v(String outTag, String outstr) {
    }

	public static void d(String outTag, String outstr) {
    }

	public static void i(String outTag, String outstr) {
    }

	public static void w(String outTag, String outstr) {
    }

	public static void e(String outTag, String outstr) {
    }
}
