/*
 * Keeps one background reader on the server socket that splits the byte stream into
 * zero-terminated messages, parses each one and hands the results to registered listeners on the
 * main thread. The static inst is created lazily by addListener and dropped by stopTask. While the
 * user is authorized, a timer writes a ping every 10 seconds, and the age of the latest Ping read
 * back decides whether listeners get a warning or a reconnect is requested. For a reconnect, the
 * reader asks through onProgressUpdate and then waits on mReconnectLock while the main thread
 * replaces the stream and logs in again. Listener changes made during a callback loop are queued
 * and applied afterwards by finishedNotifying.
 */
package net.renroria.Okey.net;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Timer;
import java.util.TimerTask;

import net.renroria.Okey.DataStorage;
import net.renroria.Okey.models.AuthData;
import net.renroria.Okey.models.GameData;
import net.renroria.Okey.models.JoinGameData;
import net.renroria.Okey.models.JoinRoomData;
import net.renroria.Okey.models.LegalResponse;
import net.renroria.Okey.models.MobileNotificationData;
import net.renroria.Okey.models.Ping;
import net.renroria.Okey.models.RoomData;
import net.renroria.Okey.models.Rooms;
import net.renroria.Okey.models.StartGameData;
import net.renroria.Okey.utils.OtherUtils;

/**
 * <p>
 * Reads data asynchronously from connected server
 * Reading and writing to socket is blocking operation's.
 * </p>
 */
public class SocketReadTask extends AsyncTask<Void, APIHelper.Response, Void> {

    /**
     * Marks the reconnect-step logs and the tag used for ping writes.
     */
    private static final String LOG_PREFIX = ":|:|:|: ";
    private static final String TAG = SocketReadTask.class.getSimpleName();
    /**
     * These instruction responses carry only a type with a null model and are reused for every
     * publish, so no handler may read their model.
     */
    private static final APIHelper.Response INSTR_RECONNECT = new APIHelper.Response(APIHelper.ResponseType.RECONNECT, null);
    private static final APIHelper.Response INSTR_ERROR = new APIHelper.Response(APIHelper.ResponseType.ERROR, null);
    private static final APIHelper.Response INSTR_PING_TIMEOUT = new APIHelper.Response(APIHelper.ResponseType.PING_TIMEOUT, null);
    private static final APIHelper.Response INSTR_PING_TIMEOUT_SUSP = new APIHelper.Response(APIHelper.ResponseType.PING_TIMEOUT_SUSPICIOUS, null);
    private static final APIHelper.Response INSTR_PING_TIMEOUT_RECONNECT = new APIHelper.Response(APIHelper.ResponseType.PING_TIMEOUT_RECONNECT, null);

    /**
     * The single running reader. When it is null, addListener starts a fresh task bound to the
     * socket ServerManager holds at that moment.
     */
    public static SocketReadTask inst = null;

    private BufferedInputStream mInputStream = null;

    /**
     * Set by canceledOpt and polled between blocking reads, so a stop takes effect only once a
     * read returns, times out or fails.
     */
    private boolean mCanceled = false;

    /**
     * True only while onProgressUpdate iterates mListeners on the main thread. Adds and removes
     * then go to the pending lists, because changing the LinkedHashSet during its iteration would
     * make the iterator fail.
     */
    private boolean mNotifying = false;
    /**
     * Insertion-ordered and duplicate-free: listeners are called in the order they were added, and
     * adding one twice still gives it one call per event.
     */
    private LinkedHashSet<SocketReadListener> mListeners = new LinkedHashSet<SocketReadListener>(4);
    /**
     * Pending changes, which finishedNotifying replays in order. mListenersRemoveFlag is a
     * parallel list (true means remove, false means add), so both lists must always grow together.
     */
    private ArrayList<SocketReadListener> mListenersToAddOrRemove = new ArrayList<SocketReadListener>(4);
    private ArrayList<Boolean> mListenersRemoveFlag = new ArrayList<Boolean>(4);

    /**
     * After asking for a reconnect, the reader waits on this lock. The main thread's reconnect
     * block holds it and calls notifyAll once a new stream is in place or the attempt failed.
     */
    private Object mReconnectLock = new Object();

    /**
     * Runs PingTimerTask on its own thread. canceledOpt cancels it, and a cancelled Timer cannot
     * be scheduled again.
     */
    private Timer mPingTimer = new Timer();
    /**
     * Cleared before each reconnect wait, so the age checks stay off until a new Ping arrives
     * after the reconnect.
     */
    private volatile Ping mLastPingReceived = null;

    /**
     * Stops running SocketReadTask
     */
    public static void stopTask() {
        // Cancels the running reader and forgets it, so the next addListener builds a new task
        // with a new stream and a new ping timer.
        if (inst != null) {
            inst.canceledOpt(true);
        }
        inst = null;
    }

    /**
     * Adds listeners to be notified
     *
     * @param listener Listener implementing {@link SocketReadListener}.
     */
    public static void addListener(SocketReadListener listener) {
        if (inst == null) {
            // The first listener added at start or after a stop creates and launches the reader.
            inst = new SocketReadTask();
            OtherUtils.executeParallelAsync(inst, new Void[0]);
        }

        if (inst.mNotifying) {
            // A listener added during callbacks is queued as an add and misses the event that is
            // being delivered.
            inst.mListenersToAddOrRemove.add(listener);
            inst.mListenersRemoveFlag.add(false);
        } else {
            inst.mListeners.add(listener);
        }
    }

    /**
     * Removes listener
     *
     * @param listener Listener, which will be removed
     */
    public static void removeListener(SocketReadListener listener) {
        if (inst != null) {
            if (inst.mNotifying) {
                // A listener removed during callbacks is queued, so it still gets the current
                // event if it comes later in the loop.
                inst.mListenersToAddOrRemove.add(listener);
                inst.mListenersRemoveFlag.add(true);
            } else {
                inst.mListeners.remove(listener);
            }
        }
        /*
         * Else case doesn't matter. Because;
         * If (inst == null) means socket reader's been stopped coincidentally before we reach here
         * In this case there is no listeners and we don't care about event anymore.
         */
    }

    /**
     * Private constructor for SocketReadTask.
     */

    private SocketReadTask() {
        try {
            // Takes the stream of whatever socket ServerManager currently holds.
            mInputStream = new BufferedInputStream(ServerManager.getInstance().getSocket().getInputStream());

            // The first ping goes out after 10 seconds, then one every 10 seconds, until
            // canceledOpt stops the timer.
            mPingTimer.schedule(new PingTimerTask(), 10 * 1000, 10 * 1000);
        } catch (Exception e) {
            // * input stream stays null; the reader treats that as stream end
        }

    }

    public boolean isCanceledOpt() {
        return mCanceled;
    }

    /**
     * Sets the polled flag, stops the ping timer and cancels the AsyncTask. With true the
     * background thread is interrupted, which ends a reconnect wait or the nap, and the loop then
     * returns at its next cancel check.
     */
    private void canceledOpt(boolean mayInterruptIfRunning) {
        mCanceled = true;
        mPingTimer.cancel();
        mPingTimer.purge();
        cancel(mayInterruptIfRunning);
    }


    @Override
    protected Void doInBackground(Void... params) {
        // * don't allocate memory if not needed
        // sock read operation is a blocking process, there is no problem with this approach
        ArrayList<Byte> buffer = null;

        try {
            // If this allocation fails, the task reports one error and ends. The initial capacity
            // holds 8*1024 bytes before the list grows.
            buffer = new ArrayList<Byte>(8 * 1024);
        } catch (Exception e) {
            publishProgress(INSTR_ERROR);
            return null;
        }

        boolean streamEndMet = false;

        while (true) {
            if (isCanceledOpt()) {
                return null;
            }

            // Reset on each pass, so a reconnect is requested only for the pass that actually met
            // stream end or an error.
            streamEndMet = false;

            try {
                /*
                    At this point we expect two possibilities
                        1) There is data flowing at socket: call to readStream doesn't block
                        2) There is no data at socket: call to readStream blocks until
                            A) SO_TIMEOUT period exceeded
                            B) At least one byte received from socket
            */
                if ((mInputStream == null) || readStream(mInputStream, buffer)) {
                    // Bytes read before the -1 are still flushed and delivered below, before the
                    // reconnect request.
                    streamEndMet = true;
                }

                if (checkCanceledFromBackgrnd()) {
                    return null;
                }

                // * flush bytes to a byte array
                int len = buffer.size();
                // The buffer is emptied only here. A SocketTimeoutException jumps past this, so a
                // partly read message stays buffered and the next readStream call appends the rest
                // of it.
                byte[] arrResp = new byte[len];

                for (int i = 0; i < len; ++i) {
                    arrResp[i] = buffer.get(i);
                }
                buffer.clear();

                // Uses the platform default charset. An empty result, such as two zero bytes in a
                // row or stream end with nothing read, produces no callbacks.
                String strResp = new String(arrResp);

                Ping lastPingReceived = mLastPingReceived;
                if (strResp.length() > 0) {

                    // Every non-empty message, pings included, is published raw first and then in
                    // its parsed form.
                    publishProgress(new APIHelper.Response(APIHelper.ResponseType.RAW, strResp));

                    APIHelper.Response resp = APIHelper.parseResponse(strResp);

                    if (resp != null && (resp.responseDataModel instanceof Ping)) {

                        Ping currPing = (Ping)resp.responseDataModel;

                        // A ping is accepted unless its counter is lower than the held one. With a
                        // held counter of 5, counters 5 and 6 replace it and counter 4 is ignored.
                        if (lastPingReceived == null || !(lastPingReceived.counter > currPing.counter)) {
                            mLastPingReceived = currPing;
                            lastPingReceived = currPing;
                        }
                    } else {
                        // Every non-ping result is published here, a null parse result included. A
                        // null arrives in onProgressUpdate as a one-element array holding null and
                        // is dropped there.
                        publishProgress(resp);
                    }
                }

                if (checkCanceledFromBackgrnd()) {
                    return null;
                }

                // A time of Long.MIN_VALUE turns the age check off for that ping. Thresholds are
                // tested from the largest down, so each age falls into one band: 70000 ms requests
                // a reconnect, 40000 ms a suspicious warning, 25000 ms a plain timeout, and 15000
                // ms nothing.
                if (lastPingReceived != null && lastPingReceived.time != Long.MIN_VALUE) {
                    long currTime = System.currentTimeMillis();
                    long timeFromLastPing = currTime - lastPingReceived.time;

                    if (timeFromLastPing <= 0) {
                        // * timestamps are not reliable
                        //   waiting for TCP to detect an error returnin from readStream() call,
                        //   most likely (almost sure) it will 'detect' under 60 seconds.
                    }
                    else if (timeFromLastPing > (60 * 1000)) {
                        // * this is an indicator of stale connection
                        mLastPingReceived = null;
                        // The lock is taken before publishing. The main thread's reconnect block
                        // needs the same lock, so it cannot run and call notifyAll until wait has
                        // released the lock, and the wake-up cannot be lost.
                        synchronized (mReconnectLock) {
                            try {
                                publishProgress(INSTR_PING_TIMEOUT_RECONNECT);
                                mReconnectLock.wait();
                            } catch (InterruptedException ie) {

                            }
                            // The reconnect has just run, so a stream end met in this same pass
                            // must not start a second one.
                            streamEndMet = false;
                        }
                    }
                    else if (timeFromLastPing > (35 * 1000)) {
                        // * connection may be stale, but we believe it will detect before 60snd ping
                        publishProgress(INSTR_PING_TIMEOUT_SUSP);
                    }
                    else if (timeFromLastPing > (20 * 1000)) {
                        // * poor indicator of half open connection (pros: it can bypass stale connection risk)
                        publishProgress(INSTR_PING_TIMEOUT);
                    }
                }

                if (checkCanceledFromBackgrnd()) {
                    return null;
                }

            } catch (SocketTimeoutException ste) {
                // * do nothing, next call to readStream() will handle
                continue;
            } catch (Exception ex) {
                // A stopped reader's socket is closed under it: that read error ends the task.
                if (checkCanceledFromBackgrnd()) {
                    return null;
                }
                // Any other failure, such as a reset or closed socket, is reported as an error and
                // then handled like stream end: a reconnect, then the nap.
                publishProgress(INSTR_ERROR);
                // Makes the block below request a reconnect for this pass.
                streamEndMet = true;
            }

            if (streamEndMet) {
                mLastPingReceived = null;
                // Same hand-off as the 60-second case: the request is published under the lock,
                // and the reader sleeps until the main thread has swapped mInputStream or given
                // up.
                synchronized (mReconnectLock) {
                    try {
                        publishProgress(INSTR_RECONNECT);
                        mReconnectLock.wait();
                    } catch (InterruptedException ie) {

                    }
                }
            }

            /**
             * Take a nap before calling readStream so we don't spend much cpu time
             */
            try {
                // Runs after every full pass, including one that ended with a reconnect wait. A
                // read timeout skips it through continue.
                Thread.sleep(100);
            } catch (InterruptedException ie) {
                // An interrupt here comes from canceledOpt or elsewhere. The loop top then returns
                // if the task was cancelled.
                publishProgress(INSTR_ERROR);
            }
        }
    }

    /**
     * Reads one byte at a time from the buffered stream: 0 ends a message, -1 ends the stream, and
     * values 1 to 255 are appended. If cancel is already set, val stays Integer.MIN_VALUE and
     * false is returned, so no reconnect follows.
     */
    private boolean readStream(InputStream inputStream, ArrayList<Byte> buffer) throws IOException {
        // * this method will block when there is no data to read from socket.
        //   when there is data to read, it's fast.
        int val = Integer.MIN_VALUE;

        while (!isCanceledOpt()) {
            val = inputStream.read();

            if ((val == 0) || (val == -1)) {
                break;
            } else {
                buffer.add((byte) val);
            }
        }

        // Only -1 counts as stream end. A message terminator returns false.
        return val == -1;
    }

    private boolean checkCanceledFromBackgrnd() {
        return isCanceledOpt();
    }

    @Override
    protected void onProgressUpdate(APIHelper.Response... values) {

        LinkedHashSet<SocketReadListener> listeners = mListeners;

        // Every publish call here passes exactly one value, so this branch serves only callers
        // that pass none.
        if (values == null || values.length <= 0) {
            mNotifying = true;

            for (SocketReadListener resultListener : listeners) {
                resultListener.onDataReadError();
            }

            finishedNotifying();

            return;
        }

        APIHelper.Response resp = values[0];

        // Responses without a type produce no callbacks.
        if (resp == null || resp.type == null) {
            return;
        }

        switch (resp.type) {
            case RAW: {
                if (resp.responseDataModel != null) {
                    mNotifying = true;

                    for (SocketReadListener l : listeners) {
                        l.onRawResponse((String) resp.responseDataModel);
                    }

                    finishedNotifying();
                }
            }
            break;

            case authResponse: {
                mNotifying = true;

                AuthData authResponse = ((AuthData) resp.responseDataModel);

                // A points value of -1 leaves the stored points as they are. The auth result
                // itself, null or not, is stored either way.
                if (authResponse != null && authResponse.points != -1) {
                    DataStorage.userPoints = authResponse.points;
                }

                DataStorage.authResponse = authResponse;
                DataStorage.storeAuthResponse(authResponse);

                for (SocketReadListener l : listeners) {
                    l.onAuthResponseRead();
                }

                finishedNotifying();
            }
            break;

            case mobileNotificationResponse: {
                mNotifying = true;

                for (SocketReadListener l : listeners) {
                    l.onMobileNotificationDataRead(((MobileNotificationData) resp.responseDataModel));
                }

                finishedNotifying();
            }
            break;

            case returntolobbyResponse: {
                mNotifying = true;

                for (SocketReadListener l : listeners) {
                    l.onReturnToLobbyResponseRead((Rooms) resp.responseDataModel);
                }

                finishedNotifying();
            }
            break;

            case joinroomResponse: {
                mNotifying = true;

                for (SocketReadListener l : listeners) {
                    l.onJoinRoomDataRead((JoinRoomData) resp.responseDataModel);
                }

                finishedNotifying();
            }
            break;

            case joingameResponse: {
                mNotifying = true;

                for (SocketReadListener l : listeners) {
                    l.onJoinGameDataRead((JoinGameData) resp.responseDataModel);
                }

                finishedNotifying();
            }
            break;

            case roomdataResponse: {
                mNotifying = true;

                for (SocketReadListener l : listeners) {
                    l.onRoomDataRead((RoomData) resp.responseDataModel);
                }

                finishedNotifying();
            }
            break;

            case gamedataResponse: {
                mNotifying = true;

                for (SocketReadListener l : listeners) {
                    l.onGameDataRead((GameData) resp.responseDataModel);
                }

                finishedNotifying();
            }
            break;

            case creategameResponse:
            case playnowResponse: {
                mNotifying = true;

                for (SocketReadListener l : listeners) {
                    l.onStartGameDataRead((StartGameData) resp.responseDataModel);
                }

                finishedNotifying();
            }
            break;

            case endroundResponse:
            case userpointschanged: {
                // The model must be a non-null Integer, or unboxing fails on the main thread. Here
                // too, -1 keeps the current userPoints.
                int points = ((Integer) resp.responseDataModel).intValue();

                if (points != -1) {
                    DataStorage.userPoints = points;
                }

                mNotifying = true;

                for (SocketReadListener l : listeners) {
                    l.onUserPointsChanged();
                }

                finishedNotifying();
            }
            break;

            case ERROR: {
                mNotifying = true;

                for (SocketReadListener l : listeners) {
                    l.onDataReadError();
                }

                finishedNotifying();
            }
            break;

            case PING_TIMEOUT: {
                mNotifying = true;
                for (SocketReadListener l : listeners) {
                    l.onPingTimeOut();
                }
                finishedNotifying();
            }
            break;

            case PING_TIMEOUT_SUSPICIOUS:
                mNotifying = true;
                for (SocketReadListener l : listeners) {
                    l.onPingTimeOutSuspicious();
                }
                finishedNotifying();

                break;

            case PING_TIMEOUT_RECONNECT:
            case RECONNECT:

                Log.w(this.toString(), resp.toString());

                mNotifying = true;

                // Listeners hear about the attempt before it starts, and also when it is then
                // skipped for a banned user.
                for (SocketReadListener l : listeners) {
                    l.onReconnectTry();
                }

                finishedNotifying();

                AuthData latestAuthResponse = DataStorage.authResponse;
                // For a banned user the method returns here, before the lock block below.
                boolean authResponseNullOrNotBanned = latestAuthResponse == null || !latestAuthResponse.isBanned();

                if (!authResponseNullOrNotBanned) {
                    return;
                }

                // Runs on the main thread. When the reader asked, it is already waiting and has
                // released the lock; when PingTimerTask asked, the lock is taken as soon as the
                // reader is not holding it. The new BufferedInputStream is in place before the
                // login is written, so the woken reader reads from the new socket.
                synchronized (mReconnectLock) {
                    try {
                        Log.v(this.toString(), LOG_PREFIX + "RECONNECT 1.");
                        ServerManager.getInstance().reestablishConnection();
                        Log.v(this.toString(), LOG_PREFIX + "RECONNECT 2.");
                        mInputStream = new BufferedInputStream(ServerManager.getInstance().getSocket().getInputStream());
                        Log.v(this.toString(), LOG_PREFIX + "RECONNECT 3.");

                        // Guests log in with the second argument true, all other users with false.
                        if (DataStorage.isGuest()) {
                            Log.w(this.toString(), "calling loginAtServer as guest from reconnect");
                            ServerManager.getInstance().loginAtServer(true, true);
                        } else {
                            Log.w(this.toString(), "calling loginAtServer as facebook from reconnect");
                            ServerManager.getInstance().loginAtServer(true, false);
                        }

                        Log.v(this.toString(), LOG_PREFIX + "RECONNECT 4.");
                    } catch (Exception ex) {
                        // A failed reconnect or login is reported; the woken reader tries again.
                        publishProgress(INSTR_ERROR);
                    } finally {
                        // Being in finally, this wakes the reader after a successful reconnect and
                        // after a failed one alike.
                        mReconnectLock.notifyAll();
                        Log.v(this.toString(), LOG_PREFIX + "RECONNECT 5.");
                    }
                }

                Log.v(this.toString(), LOG_PREFIX + "RECONNECT 6.");
                break;

            case signLegalResponse:

                Log.d(this.toString(), "legal response received!!!");

                mNotifying = true;

                for (SocketReadListener l : listeners) {
                    // Only listeners that also implement SignLegalListener hear the legal result.
                    // The rest skip this event.
                    if (l instanceof SignLegalListener) {
                        ((SignLegalListener) l).onLegalSigned(((LegalResponse) resp.responseDataModel).success);
                    }
                }

                finishedNotifying();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCancelled(Void result) {
        // Drops all listeners once the task ends, whether by cancel or by returning.
        mListeners.clear();
    }

    @Override
    protected void onPostExecute(Void result) {
        mListeners.clear();
    }

    /**
     * Replays queued changes in order, so for one listener the last queued action wins: add then
     * remove leaves it out, and remove then add keeps it. The set keeps add from creating
     * duplicates.
     */
    private void finishedNotifying() {
        mNotifying = false;

        LinkedHashSet<SocketReadListener> listeners = mListeners;
        ArrayList<SocketReadListener> listenersToAddOrRemove = mListenersToAddOrRemove;
        ArrayList<Boolean> listenersRemoveFlag = mListenersRemoveFlag;

        int size = listenersToAddOrRemove.size();

        for (int i = 0; i < size; ++i) {
            if (listenersRemoveFlag.get(i)) {
                listeners.remove(listenersToAddOrRemove.get(i));
            } else {
                listeners.add(listenersToAddOrRemove.get(i));
            }
        }

        listenersToAddOrRemove.clear();
        listenersRemoveFlag.clear();
    }

    @Override
    public String toString() {
        // Used as the log tag throughout the reconnect path.
        return this.getClass().getSimpleName() + "@" + Integer.toHexString(this.hashCode());
    }

    /**
     * This interface should be implemented and its abstract methods should be overridden.
     */
    public interface SocketReadListener {

        /**
         * Called after DataStorage.authResponse, and userPoints unless the points value is -1,
         * have been updated.
         */
        void onAuthResponseRead();

        /**
         * Receives the text of each non-empty message, pings included, before its parsed callback.
         */
        void onRawResponse(String responseJSON);

        void onJoinRoomDataRead(JoinRoomData data);

        /**
         * Called for each ERROR publish: buffer allocation failure, a read exception, an
         * interrupted nap or a failed reconnect.
         */
        void onDataReadError();

        /**
         * Called for both reconnect causes, before the reconnect runs or is skipped for a banned
         * user.
         */
        void onReconnectTry();

        void onReturnToLobbyResponseRead(Rooms rooms);

        void onStartGameDataRead(StartGameData data);

        void onGameDataRead(GameData data);

        void onJoinGameDataRead(JoinGameData data);

        void onMobileNotificationDataRead(MobileNotificationData data);

        void onRoomDataRead(RoomData data);

        /**
         * Called for both end of round and point changes, after userPoints may have been updated.
         */
        void onUserPointsChanged();

        /**
         * Sent while the last ping is more than 20 and up to 35 seconds old, on every pass in that
         * band.
         */
        void onPingTimeOut();

        /**
         * Sent while the last ping is more than 35 and up to 60 seconds old.
         */
        void onPingTimeOutSuspicious();
    }

    /**
     * Interface SignLegalListener is told whether the user signed legal or not.
     */
    public interface SignLegalListener extends SocketReadListener {
        /**
         * Called with the success flag of the server's legal response.
         *
         * @param success boolean value, which sent by server
         */
        void onLegalSigned(boolean success);
    }

    /**
     * Runs on the Timer's own thread, not the main or reader thread.
     */
    private class PingTimerTask extends TimerTask {

        private ServerManager mServerMngr = ServerManager.getInstance();
        /**
         * Lets the timer thread reach the main thread, where onProgressUpdate normally runs.
         */
        private Handler mMainHandler = new Handler(Looper.getMainLooper());

        @Override
        public void run() {
            try {
                // Before login the timer still fires but writes nothing.
                if (DataStorage.isAuthorized()) {
                    Ping ping = APIHelper.buildPingRequest();
                    mServerMngr.writeToSocket(APIHelper.buildJSONPingRequest(ping), LOG_PREFIX + "[(>)] -> ");
                }
            } catch (Exception ex) {
                // A failed ping write is treated as a dead connection, and a reconnect is
                // scheduled on the main thread.
                mMainHandler.post(mRunnableError);
            }
        }

        private Runnable mRunnableError = new Runnable() {
            @Override
            public void run() {
                // Runs the RECONNECT case directly on the main thread. The reader is not waiting
                // on the lock here, so the reconnect block proceeds once the lock is free.
                onProgressUpdate(INSTR_RECONNECT);
            }
        };
    }
}
