/*
 * Sends debug and error messages to the platform log under a tag that starts as Okey and can be
 * changed at any time.
 */
package net.renroria.Okey.log;

import android.util.Log;

/**
 * Logger writing to android.util.Log under one tag.
 */
public class AndroidLogger implements Logger {
    private String tag = "Okey";

    public void setTag(String tag) {
        this.tag = tag;
    }

    @Override
    public void d(String message) {
        Log.d(tag, message);
    }

    @Override
    public void e(String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
