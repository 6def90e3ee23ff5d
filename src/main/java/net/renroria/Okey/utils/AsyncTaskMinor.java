/*
 * Runs a background computation on a cached thread pool and hands its result back on the main
 * looper. execute submits one job, which calls doInBackground with the given params and then posts
 * onPostExecute with its result to the main-thread handler.
 */
package net.renroria.Okey.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A small AsyncTask: doInBackground runs on a shared pool, onPostExecute on the main thread.
 */
public abstract class AsyncTaskMinor<Params, Progress, Result> {
    /**
     * All instances share this pool, which reuses idle threads and creates new ones as needed, so
     * one execute never waits behind another.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    protected abstract Result doInBackground(Params... params);

    protected void onPostExecute(Result result) {
    }

    @SafeVarargs
    public final void execute(final Params... params) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Result result = doInBackground(params);
                MAIN_HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(result);
                    }
                });
            }
        });
    }
}
