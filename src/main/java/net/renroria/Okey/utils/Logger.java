/*
 * Static wrappers that forward to android.util.Log. The single-throwable error variant uses the
 * throwable's string form as its message.
 */
package net.renroria.Okey.utils;

import android.util.Log;

/**
 * Static logging helpers over android.util.Log.
 */
public class Logger {
    private Logger() {
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void e(String tag, Throwable throwable) {
        Log.e(tag, String.valueOf(throwable), throwable);
    }

    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
