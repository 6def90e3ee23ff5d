package net.renroria.Okey.net;

import android.os.AsyncTask;

import java.util.LinkedHashSet;

import net.renroria.Okey.utils.OtherUtils;

/**
 * <p>
 * Write data to server asynchronously. <b>WRITE DATA TO SOCKET FROM THE MAIN THREAD</b>
 * Write operations are blocking on socket;
 * read from socket is handled by reader at all times.
 * </p>
 */

public class SocketWriteTask extends AsyncTask<String, Void, SocketWriteResult> {

    private static final String TAG = SocketWriteTask.class.getSimpleName();
    private LinkedHashSet<SocketWriteListener> mListeners = new LinkedHashSet<SocketWriteListener>(4);

    /**
     * Each call builds a new task that sends one request and reports only to this listener. The
     * listener is attached before execution starts.
     */
    public static void startTask(String request, SocketWriteListener listener) {
        SocketWriteTask inst = new SocketWriteTask();
        inst.addListener(listener);
        OtherUtils.executeParallelAsync(inst, request);
    }

    /**
     * Private constructor for {@SocketWriteTask}
     */

    private SocketWriteTask() {
    }

    /**
     * Adds listener that implements {@SocketWriteListener} .
     *
     * @param listener {@SocketWriteListener}
     */

    public void addListener(SocketWriteListener listener) {
        mListeners.add(listener);
    }

    /**
     * Removes listener.
     *
     * @param listener {@SocketWriteListener}
     */

    public void removeListener(SocketWriteListener listener) {
        mListeners.remove(listener);
    }

    @Override
    protected SocketWriteResult doInBackground(String... params) {
        try {
            // Only the first parameter is sent, and any exception while writing becomes FAIL.
            ServerManager.getInstance().writeToSocket(params[0], this.toString() + "->");
            return SocketWriteResult.SUCCESS;
        } catch (Exception ex) {
            return SocketWriteResult.FAIL;
        }
    }

    @Override
    protected void onPostExecute(SocketWriteResult result) {
        LinkedHashSet<SocketWriteListener> listeners = mListeners;

        // Runs on the main thread, and null listeners are skipped.
        switch (result) {
            case SUCCESS:
                for (SocketWriteListener listener : listeners) {
                    if (listener != null) {
                        listener.onSuccess();
                    }
                }
                break;

            case FAIL:
                for (SocketWriteListener listener : listeners) {
                    if (listener != null) {
                        listener.onFail();
                    }
                }
        }
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "@" + Integer.toHexString(this.hashCode());
    }

    /**
     * Interface SocketWriteListener, informs user whether writing to socket is success or fail.
     */
    public interface SocketWriteListener {
        void onSuccess();

        void onFail();
    }
}
