package net.renroria.Okey.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

public class OtherUtils {
    private OtherUtils() {
    }

    /**
     * Runs the task on the shared thread pool, so it runs beside other tasks instead of waiting for
     * them as execute() would.
     */
    @SafeVarargs
    public static <Params> void executeParallelAsync(AsyncTask<Params, ?, ?> task, Params... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    public static void openBrowserWithUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
