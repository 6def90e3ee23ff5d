/*
 * Buffers raw socket responses in a FIFO queue that a consumer drains with popRawData. A static
 * registry maps int ids to listeners so one can be looked up by number.
 */
package net.renroria.Okey.net;

import android.util.SparseArray;

import java.util.LinkedList;

public abstract class QueuedSocketReadListener implements SocketReadTask.SocketReadListener {
    private final static String TAG = QueuedSocketReadListener.class.getSimpleName();

    private static int listenersCounter = 0;
    private final static SparseArray<QueuedSocketReadListener> listeners = new SparseArray<QueuedSocketReadListener>(4);

    public static QueuedSocketReadListener getListener(int id) {
        return listeners.get(id);
    }

    /**
     * Ids start at 1 and rise by one per call, so none is reused, even after removeListener.
     */
    public static int putListener(QueuedSocketReadListener listener) {
        ++listenersCounter;
        listeners.put(listenersCounter, listener);
        return listenersCounter;
    }

    public static void removeListener(int id) {
        listeners.delete(id);
    }

    // Flags recording whether each notification was already delivered
    public boolean mAlreadyNotifiedOnReturnToLobby = false;
    public boolean mAlreadyNotifiedOnJoin = false;
    public boolean mAlreadyNotifiedOnStart = false;

    private LinkedList<String> mQueue = new LinkedList<String>();

    /**
     * Null data is ignored. Every queue access locks on mQueue, so adding, clearing and popping
     * exclude one another.
     */
    public void onRawResponse(String rawData) {
        if (rawData != null) {
            synchronized (mQueue) {
                mQueue.addLast(rawData);
            }
        }
    }

    public void clearQueue() {
        try {
            synchronized (mQueue) {
                mQueue.clear();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns the oldest queued response, or null when the queue is empty.
     */
    public String popRawData() {
        try {
            synchronized (mQueue) {
                if (mQueue.size() > 0)
                    return mQueue.removeFirst();
                else
                    return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

}
