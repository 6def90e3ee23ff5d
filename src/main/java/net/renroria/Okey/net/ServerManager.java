/*
 * Keeps one connection to the game server for the whole app. A lazily created singleton opens a
 * TCP socket with a 5-second read timeout and a line writer, and all writes are serialized on one
 * shared lock. Login writes its auth request directly through writeToSocket() on a background
 * task. Rooms, room data, table starts and game joins each register a fresh
 * SocketReadTask.SocketReadListener, then queue their request with SocketWriteTask; the replies
 * come back as callbacks on that listener, which forwards them to the matching public listener
 * interface. init() must run first, because it sets the login listener, device id and preferences
 * and wires Facebook outcomes to loginAtServer().
 */
package net.renroria.Okey.net;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

import net.renroria.Okey.DataStorage;
import net.renroria.Okey.models.FBUserData;
import net.renroria.Okey.models.GameData;
import net.renroria.Okey.models.JoinGameData;
import net.renroria.Okey.models.JoinRoomData;
import net.renroria.Okey.models.MobileNotificationData;
import net.renroria.Okey.models.RoomData;
import net.renroria.Okey.models.Rooms;
import net.renroria.Okey.models.StartGameData;
import net.renroria.Okey.utils.Installation;
import net.renroria.Okey.utils.OtherUtils;

/**
 * Only one instance exists, reached through getInstance(). The private constructor opens the
 * connection, and each request kind keeps its current socket listener in a field so it can be
 * swapped out or removed by close().
 */
public class ServerManager
{
    private static final String TAG = ServerManager.class.getSimpleName();
    private static final int HANDLER_LOGIN = 2;

    private static final int HANDLER_LOGOUT = 4;

    /**
     * Upper bound for mTries in startGame's join-room retry. Attempts are counted from 0, so a
     * table start gets one first join plus up to 3 retries, 4 join attempts in all, before
     * onStartGameFailed.
     */
    private static final int MAX_JOIN_ROOM_TRIES = 3;

    /**
     * Null until a connection succeeds and again after a successful close(); init() and
     * loginAtServer() test it to decide whether to connect or log in.
     */
    private Socket mSocket = null;

    /**
     * Guards each println on the writer and the swap of socket and writer in
     * reestablishConnection(). getSocketWriteLockObj() hands it out so code outside this class can
     * hold the same lock.
     */
    private Object mSocketWriteLockObj = new Object();

    /**
     * Built with autoflush over the socket's output stream, so each println reaches the socket
     * without a separate flush call.
     */
    private PrintWriter mPrintWriter = null;

    /**
     * Non-null while a login write is pending. A non-reconnect login request made while it is set
     * does nothing, and onPostExecute clears it.
     */
    private AsyncTask<Void, ?, ?> serverLoginTask = null;

    /**
     * Set by init(). The Facebook callbacks and the login socket listener call it without a null
     * check, so init() must run before any login.
     */
    private LoginListener mLoginListener = null;

    /**
     * Replaced on each login attempt. The old one is removed from SocketReadTask first, so only
     * one login listener is registered at a time.
     */
    private SocketReadTask.SocketReadListener mLoginSocketReadListener = null;

    private GameStartListener mGameStartListener = null;

    /**
     * Shared by playNow() and createTable(). Each of them removes the previous one before
     * startGame builds a new one; join retries keep and re-add the same object.
     */
    private QueuedSocketReadListener mGameStartSocketReadListener = null;

    private GameJoinListener mGameJoinListener = null;

    /**
     * Current joinGame() listener; it is replaced and the old one removed on each call.
     */
    private QueuedSocketReadListener mGameJoinSocketReadListener = null;

    private GetRoomsListener mGetRoomsListener = null;

    /**
     * One-shot listener of the latest getRooms() call; it removes itself once an answer or read
     * error arrives.
     */
    private SocketReadTask.SocketReadListener mRoomsSocketReadListener = null;

    private GetRoomDataListener mGetRoomDataListener = null;

    /**
     * Listener of the latest getRoomData() call, for both the room-data request and the join-room
     * request.
     */
    private SocketReadTask.SocketReadListener mRoomDataSocketReadListener = null;

    /**
     * From Activity.getPreferences(MODE_PRIVATE) in init(), and handed to APIHelper there.
     */
    private SharedPreferences preferences;

    /**
     * Declared native, so its body comes from a native library through JNI. The Java parameter
     * types here must match that library's signature exactly.
     */
    private static native void OnLoginSuccess(String userName, long userId, String countryCode, String pictureUrl,
        String termsUrl, long[] badgeIds);

    /**
     * Native counterpart that receives a picture's raw bytes with its width and height; the same
     * JNI signature rule as OnLoginSuccess applies.
     */
    private static native void OnPictureLoaded(String pictureUrl, byte[] data, int width, int height);

    /**
     * Outcome of the background login write, not of the server's answer. SUCCESS only means the
     * auth request was written without an exception.
     */
    private enum LoginResult
    {
        SUCCESS, FAIL
    }

    /**
     * UI-side callbacks for login and connection events. They are called from the Facebook
     * listener built in init(), from the login socket listener in loginAtServer() and from
     * establishConnection() when connecting fails.
     */
    public interface LoginListener
    {
        public void onUserDataRetrieved();

        public void onUserPicRetrieved();

        public void onReconnectTry();

        public void onFriendsDataRetrieved();

        public void onServerReconnected();

        public void onServerLoginStarted();

        /**
         * isSilent is true when loginAtServer() found an existing, authorized connection and sent
         * nothing. It is false when it is called after a fresh auth response.
         */
        public void onServerLogin(boolean isSilent);

        public void onServerLoginFailed();

        public void onMobileNotification();

        public void onPingTimeOut();

        public void onPingTimeOutSuspicious();

        public void onUserPointsChanged();

        public void onFacebookError();

        public void onFacebookCancel();

        public void onFacebookComplete(boolean isSilent);

        public void onFacebookLogoutSuccess();

        public void onFacebookLogoutFail();

        /**
         * Called from establishConnection() when the socket or its writer cannot be created, but
         * only once a login listener has been set.
         */
        public void onConnectionFailed();
    }

    /**
     * Results of playNow() and createTable(); onStartGameRequestStarted is reported again on each
     * join retry.
     */
    public interface GameStartListener
    {
        public void onStartGameRequestStarted();

        /**
         * socketReadListener is the start-game listener itself. It is still registered with
         * SocketReadTask on success, because only the failure paths remove it.
         */
        public void onStartGameSuccess(boolean playNow, QueuedSocketReadListener socketReadListener);

        public void onStartGameFailed();
    }

    public interface GameJoinListener
    {
        public void onJoinGameRequestStarted();

        /**
         * socketReadListener is the joinGame() listener, left registered with SocketReadTask on
         * success.
         */
        public void onJoinGameSuccess(QueuedSocketReadListener socketReadListener);

        public void onJoinGameFailed();
    }

    /**
     * Results of getRooms(); success carries the non-null Rooms parsed from the return-to-lobby
     * answer.
     */
    public interface GetRoomsListener
    {
        public void onGetRoomsStarted();

        public void onGetRoomsSuccess(Rooms roomData);

        public void onGetRoomsFailed();
    }

    /**
     * Results of getRoomData(). The started, success and failed callbacks serve both the room-data
     * and the join-room request, while onJoinedRoom and onGetRoomDataNotAllowed come from the
     * join-room answer.
     */
    public interface GetRoomDataListener
    {
        public void onGetRoomDataStarted();

        public void onGetRoomDataSuccess(RoomData roomData);

        public void onGetRoomDataFailed();

        /**
         * toVipRoom receives the vip flag of the refused join-room answer.
         */
        public void onGetRoomDataNotAllowed(boolean toVipRoom);

        public void onJoinedRoom();

        public void onConnectionFailed();
    }

    /**
     * Initialization-on-demand holder idiom for singleton objects
     */
    private static class ServerManagerInitializer
    {
        /**
         * Created on first access to the holder class, which the JVM does once and thread-safely.
         * Because the constructor connects, the first getInstance() call does blocking network I/O
         * on its thread.
         */
        public static ServerManager instance = new ServerManager();
    }

    public static ServerManager getInstance()
    {
        return ServerManagerInitializer.instance;
    }

    /**
     * Runs before init(), so mLoginListener is still null and a connect failure here is not
     * reported; init() tries again when mSocket is still null.
     */
    private ServerManager()
    {
        establishConnection();
    }

    public void reestablishConnection()
    {
        // Holding the write lock for the whole swap means no writeToSocket() call runs between
        // closing the old writer and storing the new one.
        synchronized (mSocketWriteLockObj)
        {
            // The old socket, and the writer on it, is closed before it is replaced.
            try
            {
                if (mSocket != null)
                    mSocket.close();
            }
            catch (Exception e)
            {
            }
            // Reached even if closing the old socket threw, since that exception is swallowed.
            establishConnection();
        }
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private void establishConnection()
    {
        try
        {
            // Strict mode policies that only log, so socket I/O is not blocked on the calling thread
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
            {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().penaltyLog().build();
                StrictMode.setThreadPolicy(policy);
                StrictMode.VmPolicy vmPolicy = new StrictMode.VmPolicy.Builder().penaltyLog().build();
                StrictMode.setVmPolicy(vmPolicy);
            }

            // Host and port can be set through the okey.server.host and okey.server.port system
            // properties, with the defaults given here otherwise. The Socket constructor connects
            // at once and blocks until it succeeds or fails.
            Socket socket = new Socket(System.getProperty("okey.server.host", "app01.gameserver.example"),
                Integer.getInteger("okey.server.port", 2689));
            // Reads on this socket give up with a SocketTimeoutException after 5000 ms instead of
            // blocking indefinitely.
            socket.setSoTimeout(5000);
            socket.setKeepAlive(true);
            // Autoflush is true, so each println in writeToSocket() is flushed to the socket at
            // once.
            PrintWriter writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())),
                true);

            // The fields are assigned only after both the socket and the writer exist, so a
            // failure above leaves their previous values untouched.
            mSocket = socket;
            mPrintWriter = writer;
        }
        catch (Exception e)
        {
            if (mLoginListener != null)
                mLoginListener.onConnectionFailed();
        }
    }

    /**
     * The returned reference changes on reestablishConnection() and close(), and can be null.
     */
    public Socket getSocket()
    {
        return mSocket;
    }

    public Object getSocketWriteLockObj()
    {
        return mSocketWriteLockObj;
    }

    // this handles Facebook log out
    public void facebookLogOut()
    {
        // Stored auth data is cleared first. The logout outcome returns through the
        // FacebookAPIListener set in init(), whose onLogoutSuccess starts a guest login.
        DataStorage.clearAuthData();
        FacebookAPI.getInstance().logout();
    }

    // this handles Facebook log in
    public void facebookLogIn()
    {
        // Stored auth data is cleared first. onComplete or onUserDataRetrieved then start a
        // Facebook login at the server, while onCancel or onFacebookError fall back to a guest
        // login.
        DataStorage.clearAuthData();
        FacebookAPI.getInstance().login();
    }

    /**
     * The lock keeps each message a whole line on the wire when several threads write. Login uses
     * this directly; other requests go through SocketWriteTask.
     */
    public void writeToSocket(final String msg, final String methodName) throws Exception
    {
        synchronized (mSocketWriteLockObj)
        {
            // println adds the line terminator, and autoflush pushes it out immediately.
            mPrintWriter.println(msg);
            // PrintWriter keeps its I/O errors to itself: a failed write is thrown to the caller.
            if (mPrintWriter.checkError())
                throw new IOException("Writing to the game server failed");
        }
    }

    /**
     * Stores the listener, device id and preferences, reconnects if no socket exists, and
     * registers the Facebook callbacks that drive loginAtServer(). Calling it again replaces
     * mLoginListener and calls FacebookAPI initialize again.
     */
    public void init(Activity activity, LoginListener listener)
    {
        mLoginListener = listener;
        setDeviceId(activity);
        preferences = activity.getPreferences(Context.MODE_PRIVATE);
        APIHelper.setPreferences(preferences);
        if (mSocket == null)
            establishConnection();

        // Each Facebook outcome maps to a login kind: completion and retrieved user data log in
        // with Facebook (isGuest false), while error, cancel and logout log in as a guest. All
        // pass reconnect false, so none of them cancels a pending login.
        FacebookAPI.getInstance().initialize(activity, new FacebookAPI.FacebookAPIListener()
        {
            @Override
            public void onFacebookError()
            {
                mLoginListener.onFacebookError();
                loginAtServer(false, true);
            }

            @Override
            public void onComplete()
            {
                mLoginListener.onFacebookComplete(false);
                loginAtServer(false, false);
            }

            @Override
            public void onCancel()
            {
                mLoginListener.onFacebookCancel();
                loginAtServer(false, true);
            }

            @Override
            public void onUserPicRetrieved(Bitmap bitmap)
            {
                // Only the event is passed on; the bitmap is not handed to the login listener.
                mLoginListener.onUserPicRetrieved();
            }

            @Override
            public void onUserDataRetrieved(FBUserData userData)
            {
                mLoginListener.onUserDataRetrieved();
                // If the onComplete login is still pending, this call finds serverLoginTask set
                // and does nothing.
                loginAtServer(false, false);
            }

            @Override
            public void onLogoutSuccess()
            {
                mLoginListener.onFacebookLogoutSuccess();
                loginAtServer(false, true);
            }
        });
    }

    /**
     * Prefers Settings.Secure.ANDROID_ID and falls back to Installation.id when it is empty or
     * when any step throws. A null ANDROID_ID makes the equals call throw NullPointerException,
     * which also lands on the fallback.
     */
    private void setDeviceId(Activity activity)
    {
        try
        {
            if (activity == null)
            {
                throw new RuntimeException("Context must be set before calling setDeviceId");
            }

            String androidID = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
            DataStorage.deviceID = androidID;

            if (androidID.equals(null) || androidID.equals(""))
                DataStorage.deviceID = Installation.id(activity);
        }
        catch (Exception e)
        {
            DataStorage.deviceID = Installation.id(activity);
        }
    }

    /**
     * Teardown order: all five request listeners are removed from SocketReadTask, then the read
     * task is stopped, then the socket is closed. Each step swallows its own exceptions, so a
     * failure does not skip the later steps.
     */
    public void close()
    {
        try
        {
            SocketReadTask.removeListener(mLoginSocketReadListener);
            SocketReadTask.removeListener(mRoomsSocketReadListener);
            SocketReadTask.removeListener(mGameStartSocketReadListener);
            SocketReadTask.removeListener(mGameJoinSocketReadListener);
            SocketReadTask.removeListener(mRoomDataSocketReadListener);
        }
        catch (Exception e)
        {
        }

        try
        {
            SocketReadTask.stopTask();
        }
        catch (Exception e)
        {
        }

        if (mSocket != null)
        {
            try
            {
                mSocket.close();
                // The fields are cleared only if close() did not throw. Afterwards init() sees
                // mSocket null and connects again.
                mPrintWriter = null;
                mSocket = null;
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * The anonymous listeners read this field each time they report, so a new value also redirects
     * the callbacks of a request already in flight.
     */
    public void setGameStartListener(GameStartListener gameStartListener)
    {
        mGameStartListener = gameStartListener;
    }

    public void setGameJoinListener(GameJoinListener gameJoinListener)
    {
        mGameJoinListener = gameJoinListener;
    }

    public void setGetRoomsListener(GetRoomsListener getRoomsListener)
    {
        mGetRoomsListener = getRoomsListener;
    }

    public void setGetRoomDataListener(GetRoomDataListener getRoomDataListener)
    {
        mGetRoomDataListener = getRoomDataListener;
    }

    /**
     * Starts a login only when a reconnect is asked for, there is no socket, or the client is not
     * authorized; otherwise it reports a silent login at once. Example: with a live socket and
     * isAuthorized() true, loginAtServer(false, false) sends nothing and calls
     * onServerLogin(true).
     */
    public void loginAtServer(final boolean reconnect, final boolean isGuest)
    {
        if (reconnect || mSocket == null || !DataStorage.isAuthorized())
        {
            // A reconnect always proceeds and cancels any pending task. A plain login proceeds
            // only when no task is pending, so duplicate triggers collapse into one request.
            if (serverLoginTask == null || reconnect)
            {
                Log.d(this.toString(), "userdata not null, logging in");

                if (serverLoginTask != null)
                    serverLoginTask.cancel(true);

                // Removing the previous login listener first keeps exactly one registered across
                // repeated attempts.
                SocketReadTask.removeListener(mLoginSocketReadListener);

                mLoginSocketReadListener = new SocketReadTask.SocketReadListener()
                {
                    @Override
                    public void onReturnToLobbyResponseRead(Rooms returnToLobbyData)
                    {
                    }

                    @Override
                    public void onRoomDataRead(RoomData roomData)
                    {

                    }

                    @Override
                    public void onGameDataRead(GameData gameData)
                    {

                    }

                    @Override
                    public void onRawResponse(String data)
                    {
                    }

                    @Override
                    public void onReconnectTry()
                    {
                        mLoginListener.onReconnectTry();
                    }

                    @Override
                    public void onPingTimeOut()
                    {
                        mLoginListener.onPingTimeOut();
                    }

                    @Override
                    public void onPingTimeOutSuspicious()
                    {
                        mLoginListener.onPingTimeOutSuspicious();
                    }

                    @Override
                    public void onUserPointsChanged()
                    {
                        mLoginListener.onUserPointsChanged();
                    }

                    @Override
                    public void onAuthResponseRead()
                    {
                        // The result is taken from DataStorage.isAuthorized() when the answer
                        // arrives, not from this callback's arguments, and reconnect chooses
                        // between the reconnected and the non-silent login callback.
                        if (DataStorage.isAuthorized())
                        {
                            if (reconnect)
                                mLoginListener.onServerReconnected();
                            else
                                mLoginListener.onServerLogin(false);
                        }
                        else
                        {
                            mLoginListener.onServerLoginFailed();
                        }
                    }

                    @Override
                    public void onDataReadError()
                    {
                        mLoginListener.onServerLoginFailed();
                    }

                    @Override
                    public String toString()
                    {
                        // The trailing |loginAtServer| tag, prefixed by the manager's own
                        // toString(), lets log lines be traced to the method that built this
                        // listener.
                        return ServerManager.this.toString() + "$" + this.getClass().getSimpleName() + "@"
                            + Integer.toHexString(this.hashCode()) + "|loginAtServer|";
                    }

                    @Override
                    public void onMobileNotificationDataRead(MobileNotificationData mobileNotificationData)
                    {
                        // The data is stored before the UI is notified, so the handler can read it
                        // from DataStorage.mobileNotificationResponse.
                        DataStorage.mobileNotificationResponse = mobileNotificationData;
                        mLoginListener.onMobileNotification();
                    }

                    @Override
                    public void onStartGameDataRead(StartGameData playNowData)
                    {
                    }

                    @Override
                    public void onJoinGameDataRead(JoinGameData joinGameData)
                    {
                    }

                    @Override
                    public void onJoinRoomDataRead(JoinRoomData joinRoomData)
                    {

                    }
                };

                // Registered before the auth request is written, so the reply cannot arrive before
                // a listener is in place.
                SocketReadTask.addListener(mLoginSocketReadListener);

                // Reported before the task is queued, so the UI sees the start before any success
                // or failure.
                mLoginListener.onServerLoginStarted();

                AsyncTask<Void, Void, LoginResult> loginTask = new AsyncTask<Void, Void, LoginResult>()
                {
                    // Runs off the main thread so the blocking socket write does not happen on the
                    // UI thread. Guest logins send buildGuestAuthRequest(); Facebook logins need
                    // DataStorage.userData and the current access token.
                    @Override
                    protected LoginResult doInBackground(Void... params)
                    {
                        try
                        {
                            Log.d(this.toString(), "server login task running");

                            String authRequest = "";

                            if (isGuest)
                            {
                                authRequest = APIHelper.buildGuestAuthRequest();
                            }
                            else
                            {
                                if (DataStorage.userData != null)
                                    authRequest = APIHelper.buildAuthRequest(DataStorage.userData,
                                        FacebookAPI.getInstance().getAccessToken());
                                else
                                {
                                    // Without user data no Facebook auth request can be built, so
                                    // checkDataRequestTasks() is asked of FacebookAPI instead.
                                    Log.w(this.toString(), "we cannot login yet");
                                    FacebookAPI.getInstance().checkDataRequestTasks();
                                }
                            }

                            writeToSocket(authRequest, "");
                            return LoginResult.SUCCESS;
                        }
                        catch (Exception e)
                        {
                            // Any exception, from building the request or from the write error
                            // that writeToSocket() rethrows, becomes FAIL.
                            return LoginResult.FAIL;
                        }
                    }

                    // Runs on the main thread and clears serverLoginTask so the next plain login
                    // can start. A cancelled AsyncTask gets onCancelled instead, so a task
                    // cancelled by a reconnect does not clear the field already pointing at its
                    // replacement.
                    @Override
                    protected void onPostExecute(LoginResult res)
                    {
                        serverLoginTask = null;

                        // SUCCESS reports nothing here; the real outcome arrives later through
                        // onAuthResponseRead.
                        if (res == LoginResult.FAIL)
                            mLoginListener.onServerLoginFailed();
                    }

                    @Override
                    public String toString()
                    {
                        return ServerManager.this.toString() + "$" + this.getClass().getSimpleName() + "@"
                            + Integer.toHexString(this.hashCode()) + "|loginAtServer|";
                    }
                };

                // Stored before execution so a call made in the meantime sees a pending login.
                serverLoginTask = loginTask;

                OtherUtils.executeParallelAsync(loginTask, (Void[]) null);
            }
        }
        else
        {
            // Nothing is sent on this path; the existing authorized session is reported as a
            // silent login.
            Log.d(this.toString(), "already logged in");

            mLoginListener.onServerLogin(true);
        }
    }

    /**
     * Requests the lobby with a return-to-lobby request and reports the Rooms from its answer. The
     * listener is one-shot: success, a null answer and a read error each remove it before
     * notifying.
     */
    public void getRooms()
    {
        try
        {
            if (mGetRoomsListener != null)
                mGetRoomsListener.onGetRoomsStarted();

            // The previous getRooms listener is dropped so that repeated calls do not leave older
            // listeners reporting.
            SocketReadTask.removeListener(mRoomsSocketReadListener);

            mRoomsSocketReadListener = new SocketReadTask.SocketReadListener()
            {
                @Override
                public void onReturnToLobbyResponseRead(Rooms returnToLobbyData)
                {
                    if (returnToLobbyData != null)
                    {
                        SocketReadTask.removeListener(this);
                        if (mGetRoomsListener != null)
                            mGetRoomsListener.onGetRoomsSuccess(returnToLobbyData);
                    }
                    else
                    {
                        SocketReadTask.removeListener(this);
                        if (mGetRoomsListener != null)
                            mGetRoomsListener.onGetRoomsFailed();
                    }
                }

                @Override
                public void onRoomDataRead(RoomData roomData)
                {
                }

                @Override
                public void onReconnectTry()
                {
                }

                @Override
                public void onPingTimeOut()
                {
                }

                @Override
                public void onPingTimeOutSuspicious()
                {
                }

                @Override
                public void onJoinGameDataRead(JoinGameData joinGameData)
                {
                }

                @Override
                public void onJoinRoomDataRead(JoinRoomData joinRoomData)
                {
                }

                @Override
                public void onAuthResponseRead()
                {
                }

                @Override
                public void onDataReadError()
                {
                    SocketReadTask.removeListener(this);
                    if (mGetRoomsListener != null)
                        mGetRoomsListener.onGetRoomsFailed();
                }

                @Override
                public void onGameDataRead(GameData gameData)
                {
                }

                @Override
                public void onRawResponse(String data)
                {
                }

                @Override
                public void onUserPointsChanged()
                {

                }

                @Override
                public void onMobileNotificationDataRead(MobileNotificationData mobileNotificationData)
                {
                }

                @Override
                public void onStartGameDataRead(StartGameData playNowData)
                {

                }

                @Override
                public String toString()
                {
                    return ServerManager.this.toString() + "$" + this.getClass().getSimpleName() + "@"
                        + Integer.toHexString(this.hashCode()) + "|getRooms|";
                }
            };

            SocketReadTask.addListener(mRoomsSocketReadListener);
            // Queued only after the listener is registered, so the answer always finds it.
            SocketWriteTask.startTask(APIHelper.buildReturnToLobbyRequest(), null);
        }
        catch (Exception e)
        {
            // A failure to build or queue the request is reported the same way as a bad answer.
            if (mGetRoomsListener != null)
                mGetRoomsListener.onGetRoomsFailed();
        }
    }

    /**
     * With joinRoom false it asks for the room's data; with joinRoom true it sends a join-room
     * request, whose answer goes to onJoinRoomDataRead. onGetRoomDataStarted is reported in both
     * cases.
     */
    public void getRoomData(final long roomId, final boolean joinRoom)
    {
        try
        {
            if (mGetRoomDataListener != null)
                mGetRoomDataListener.onGetRoomDataStarted();

            SocketReadTask.removeListener(mRoomDataSocketReadListener);

            mRoomDataSocketReadListener = new SocketReadTask.SocketReadListener()
            {
                @Override
                public void onReturnToLobbyResponseRead(Rooms returnToLobbyData)
                {
                }

                @Override
                public void onRoomDataRead(RoomData roomData)
                {
                    // A null RoomData counts as failure; both branches remove the listener first.
                    if (roomData != null)
                    {
                        SocketReadTask.removeListener(this);
                        if (mGetRoomDataListener != null)
                            mGetRoomDataListener.onGetRoomDataSuccess(roomData);
                    }
                    else
                    {
                        SocketReadTask.removeListener(this);
                        if (mGetRoomDataListener != null)
                            mGetRoomDataListener.onGetRoomDataFailed();
                    }
                }

                @Override
                public void onGameDataRead(GameData gameData)
                {
                }

                @Override
                public void onReconnectTry()
                {
                }

                @Override
                public void onPingTimeOut()
                {
                }

                @Override
                public void onPingTimeOutSuspicious()
                {
                }

                @Override
                public void onJoinGameDataRead(JoinGameData joinGameData)
                {
                }

                // Unlike onRoomDataRead, neither branch removes the listener. It is removed only
                // when this code throws, for example when joinRoomData is null.
                @Override
                public void onJoinRoomDataRead(JoinRoomData joinRoomData)
                {
                    try
                    {
                        if (joinRoomData.success)
                        {
                            if (mGetRoomDataListener != null)
                                mGetRoomDataListener.onJoinedRoom();
                        }
                        else
                        {
                            // The refusal carries the vip flag through to the UI.
                            if (mGetRoomDataListener != null)
                                mGetRoomDataListener.onGetRoomDataNotAllowed(joinRoomData.vip);
                        }
                    }
                    catch (Exception e)
                    {
                        SocketReadTask.removeListener(this);
                        if (mGetRoomDataListener != null)
                            mGetRoomDataListener.onGetRoomDataFailed();
                    }
                }

                @Override
                public void onAuthResponseRead()
                {

                }

                @Override
                public void onDataReadError()
                {
                    SocketReadTask.removeListener(this);
                    if (mGetRoomDataListener != null)
                        mGetRoomDataListener.onGetRoomDataFailed();
                }

                @Override
                public void onRawResponse(String data)
                {
                }

                @Override
                public void onUserPointsChanged()
                {
                }

                @Override
                public void onMobileNotificationDataRead(MobileNotificationData mobileNotificationData)
                {
                }

                @Override
                public void onStartGameDataRead(StartGameData playNowData)
                {
                }

                @Override
                public String toString()
                {
                    return ServerManager.this.toString() + "$" + this.getClass().getSimpleName() + "@"
                        + Integer.toHexString(this.hashCode()) + "|getRoomData|";
                }
            };

            SocketReadTask.addListener(mRoomDataSocketReadListener);

            // The joinRoom flag chooses the request, and the same listener handles either kind of
            // answer.
            if (joinRoom)
            {
                SocketWriteTask.startTask(APIHelper.buildJoinRoomRequest(roomId), null);
            }
            else
            {
                SocketWriteTask.startTask(APIHelper.buildGetRoomDataRequest(roomId), null);
            }
        }
        catch (Exception e)
        {
            if (mGetRoomDataListener != null)
                mGetRoomDataListener.onGetRoomDataFailed();
        }
    }

    /**
     * Play now is startGame(null, true, false, true, 0, null): no currency, no automatic room
     * join, and a return-to-lobby request first, whose answer then triggers the play-now request.
     */
    public void playNow()
    {
        // Removing the old start-game listener before startGame builds a new one leaves one
        // start-game listener registered.
        SocketReadTask.removeListener(mGameStartSocketReadListener);

        startGame(null, true, false, true, 0, null);
    }

    /**
     * With alreadyInRoom false, both joinAutomatically and returnToLobby are true: lobby, then
     * join the best room, then create the table. With alreadyInRoom true, both are false and the
     * create-table request is sent straight away.
     */
    public void createTable(String currencyType, boolean alreadyInRoom)
    {
        SocketReadTask.removeListener(mGameStartSocketReadListener);

        startGame(currencyType, false, !alreadyInRoom, !alreadyInRoom, 0, null);
    }

    /**
     * Drives a chain of requests through one queued listener. With joinAutomatically true it
     * returns to the lobby, joins bestRoomId from that answer, sends play-now or create-table, and
     * waits for the start answer, retrying refused joins recursively. Otherwise it optionally
     * returns to the lobby and then sends play-now or create-table. tries and mainListener matter
     * only in the join branch.
     */
    private void startGame(final String currencyType, final boolean playNow, final boolean joinAutomatically,
        final boolean returnToLobby, final int tries, QueuedSocketReadListener mainListener)
    {
        try
        {
            if (mGameStartListener != null)
                mGameStartListener.onStartGameRequestStarted();

            if (joinAutomatically)
            {
                // On a retry mainListener is non-null and no new listener is built, so the
                // existing mTries counter carries over.
                if (mainListener == null)
                {
                    mGameStartSocketReadListener = new QueuedSocketReadListener()
                    {
                        // Retries reuse this listener, so it counts them itself: tries is captured once.
                        private int mTries = tries;

                        @Override
                        public void onReturnToLobbyResponseRead(Rooms returnToLobbyData)
                        {
                            // The flag makes each stage act once even if the same kind of answer
                            // arrives again; a retry resets the flags.
                            if (!mAlreadyNotifiedOnReturnToLobby)
                            {
                                mAlreadyNotifiedOnReturnToLobby = true;

                                try
                                {
                                    // bestRoomId from the lobby answer picks the room to join. A
                                    // null answer throws here and ends the whole request as
                                    // failed.
                                    SocketWriteTask.startTask(APIHelper.buildJoinRoomRequest(returnToLobbyData.bestRoomId),
                                        null);
                                }
                                catch (Exception e)
                                {
                                    SocketReadTask.removeListener(this);
                                    clearQueue();
                                    if (mGameStartListener != null)
                                        mGameStartListener.onStartGameFailed();
                                }
                            }
                        }

                        @Override
                        public void onRoomDataRead(RoomData roomData)
                        {
                        }

                        @Override
                        public void onGameDataRead(GameData gameData)
                        {
                        }

                        @Override
                        public void onJoinGameDataRead(JoinGameData joinGameData)
                        {
                        }

                        @Override
                        public void onJoinRoomDataRead(JoinRoomData joinRoomData)
                        {
                            if (!mAlreadyNotifiedOnJoin)
                            {
                                mAlreadyNotifiedOnJoin = true;

                                try
                                {
                                    // Only after the room join succeeds is the play-now or
                                    // create-table request sent.
                                    if (joinRoomData.success)
                                    {
                                        if (playNow)
                                            SocketWriteTask.startTask(APIHelper.buildPlayNowRequest(), null);
                                        else
                                            SocketWriteTask.startTask(APIHelper.buildCreateTableRequest(currencyType),
                                                null);
                                    }
                                    else
                                    {
                                        // The listener is removed before a retry, and the retry
                                        // call's addListener registers it again.
                                        SocketReadTask.removeListener(this);
                                        clearQueue();

                                        // Example: coming from playNow() or createTable(), tries
                                        // is 0. Refusals raise mTries to 1, 2 and 3 with a retry
                                        // each time, and a fourth refusal finds mTries equal to
                                        // MAX_JOIN_ROOM_TRIES and reports failure.
                                        if (mTries < MAX_JOIN_ROOM_TRIES)
                                        {
                                            // reset the notification flags before retrying with this listener
                                            mAlreadyNotifiedOnReturnToLobby = false;
                                            mAlreadyNotifiedOnJoin = false;

                                            // The pre-increment updates mTries before the call. In
                                            // the reused listener the passed value is not read
                                            // again, since mTries was set from tries only when the
                                            // listener was constructed.
                                            startGame(currencyType, playNow, joinAutomatically, returnToLobby,
                                                ++mTries, this);
                                        }
                                        else if (mGameStartListener != null)
                                            mGameStartListener.onStartGameFailed();
                                    }
                                }
                                catch (Exception e)
                                {
                                    SocketReadTask.removeListener(this);
                                    clearQueue();
                                    if (mGameStartListener != null)
                                        mGameStartListener.onStartGameFailed();
                                }
                            }
                        }

                        @Override
                        public void onAuthResponseRead()
                        {

                        }

                        @Override
                        public void onStartGameDataRead(StartGameData data)
                        {
                            // On success the listener stays registered and is handed to the
                            // GameStartListener. On refusal or an exception it is removed,
                            // clearQueue() is called and failure is reported.
                            if (!mAlreadyNotifiedOnStart)
                            {
                                mAlreadyNotifiedOnStart = true;

                                try
                                {
                                    if (data.success)
                                    {
                                        if (mGameStartListener != null)
                                            mGameStartListener.onStartGameSuccess(playNow, this);
                                    }
                                    else
                                    {
                                        SocketReadTask.removeListener(this);
                                        clearQueue();
                                        if (mGameStartListener != null)
                                            mGameStartListener.onStartGameFailed();
                                    }
                                }
                                catch (Exception e)
                                {
                                    SocketReadTask.removeListener(this);
                                    clearQueue();
                                    if (mGameStartListener != null)
                                        mGameStartListener.onStartGameFailed();
                                }
                            }
                        }

                        @Override
                        public void onDataReadError()
                        {
                            SocketReadTask.removeListener(this);
                            clearQueue();
                            if (mGameStartListener != null)
                                mGameStartListener.onStartGameFailed();
                        }

                        @Override
                        public void onRawResponse(String data)
                        {
                            // Delegates to the QueuedSocketReadListener base, unlike the plain
                            // listeners, whose onRawResponse bodies are empty.
                            super.onRawResponse(data);
                        }

                        @Override
                        public void onUserPointsChanged()
                        {

                        }

                        @Override
                        public void onMobileNotificationDataRead(MobileNotificationData mobileNotificationData)
                        {
                        }

                        @Override
                        public void onReconnectTry()
                        {
                        }

                        @Override
                        public void onPingTimeOut()
                        {
                        }

                        @Override
                        public void onPingTimeOutSuspicious()
                        {
                        }

                        @Override
                        public String toString()
                        {
                            // The |startGame|1| tag marks the auto-join listener in logs, and
                            // |startGame|2| marks the other branch.
                            return ServerManager.this.toString() + "$" + this.getClass().getSimpleName() + "@"
                                + Integer.toHexString(this.hashCode()) + "|startGame|1|";
                        }
                    };
                }

                // Registered before the return-to-lobby request is queued. On a retry this re-adds
                // the listener that the refused join removed.
                SocketReadTask.addListener(mGameStartSocketReadListener);
                SocketWriteTask.startTask(APIHelper.buildReturnToLobbyRequest(), null);
            }
            else
            {
                // Without the automatic join a new listener is built on every call; tries and
                // mainListener go unused here.
                mGameStartSocketReadListener = new QueuedSocketReadListener()
                {
                    @Override
                    public void onReturnToLobbyResponseRead(Rooms returnToLobbyData)
                    {
                        if (!mAlreadyNotifiedOnReturnToLobby)
                        {
                            mAlreadyNotifiedOnReturnToLobby = true;

                            try
                            {
                                // The content of the lobby answer is not read; its arrival only
                                // triggers the next request.
                                if (playNow)
                                    SocketWriteTask.startTask(APIHelper.buildPlayNowRequest(), null);
                                else
                                    SocketWriteTask.startTask(APIHelper.buildCreateTableRequest(currencyType), null);
                            }
                            catch (Exception e)
                            {
                                SocketReadTask.removeListener(this);
                                clearQueue();
                                if (mGameStartListener != null)
                                    mGameStartListener.onStartGameFailed();
                            }
                        }
                    }

                    @Override
                    public void onRoomDataRead(RoomData roomData)
                    {
                    }

                    @Override
                    public void onGameDataRead(GameData gameData)
                    {
                    }

                    @Override
                    public void onJoinGameDataRead(JoinGameData joinGameData)
                    {
                    }

                    @Override
                    public void onJoinRoomDataRead(JoinRoomData joinRoomData)
                    {
                    }

                    @Override
                    public void onAuthResponseRead()
                    {

                    }

                    @Override
                    public void onStartGameDataRead(StartGameData data)
                    {
                        if (!mAlreadyNotifiedOnStart)
                        {
                            mAlreadyNotifiedOnStart = true;

                            try
                            {
                                if (data.success)
                                {
                                    if (mGameStartListener != null)
                                        mGameStartListener.onStartGameSuccess(playNow, this);
                                }
                                else
                                {
                                    SocketReadTask.removeListener(this);
                                    clearQueue();
                                    if (mGameStartListener != null)
                                        mGameStartListener.onStartGameFailed();
                                }
                            }
                            catch (Exception e)
                            {
                                SocketReadTask.removeListener(this);
                                clearQueue();
                                if (mGameStartListener != null)
                                    mGameStartListener.onStartGameFailed();
                            }
                        }
                    }

                    @Override
                    public void onDataReadError()
                    {
                        SocketReadTask.removeListener(this);
                        clearQueue();
                        if (mGameStartListener != null)
                            mGameStartListener.onStartGameFailed();
                    }

                    @Override
                    public void onRawResponse(String data)
                    {
                        super.onRawResponse(data);
                    }

                    @Override
                    public void onUserPointsChanged()
                    {

                    }

                    @Override
                    public void onMobileNotificationDataRead(MobileNotificationData mobileNotificationData)
                    {
                    }

                    @Override
                    public void onReconnectTry()
                    {
                    }

                    @Override
                    public void onPingTimeOut()
                    {
                    }

                    @Override
                    public void onPingTimeOutSuspicious()
                    {
                    }

                    @Override
                    public String toString()
                    {
                        return ServerManager.this.toString() + "$" + this.getClass().getSimpleName() + "@"
                            + Integer.toHexString(this.hashCode()) + "|startGame|2|";
                    }
                };

                // Registered before any request is queued, whichever first request is chosen
                // below.
                SocketReadTask.addListener(mGameStartSocketReadListener);

                // returnToLobby decides whether the chain starts at the lobby step or sends the
                // play-now or create-table request directly.
                if (returnToLobby)
                    SocketWriteTask.startTask(APIHelper.buildReturnToLobbyRequest(), null);
                else if (playNow)
                    SocketWriteTask.startTask(APIHelper.buildPlayNowRequest(), null);
                else
                    SocketWriteTask.startTask(APIHelper.buildCreateTableRequest(currencyType), null);
            }
        }
        catch (Exception e)
        {
            // Reached when building or queueing the first request throws; the listener registered
            // above is left in place.
            if (mGameStartListener != null)
                mGameStartListener.onStartGameFailed();
        }
    }

    /**
     * Joins a game by id and reports through GameJoinListener. The answer arrives in
     * onJoinGameDataRead, where mAlreadyNotifiedOnStart lets only the first answer be acted on.
     */
    public void joinGame(final long gameId)
    {
        try
        {
            if (mGameJoinListener != null)
                mGameJoinListener.onJoinGameRequestStarted();

            SocketReadTask.removeListener(mGameJoinSocketReadListener);

            mGameJoinSocketReadListener = new QueuedSocketReadListener()
            {
                @Override
                public void onReturnToLobbyResponseRead(Rooms returnToLobbyData)
                {
                }

                @Override
                public void onRoomDataRead(RoomData roomData)
                {
                }

                @Override
                public void onGameDataRead(GameData gameData)
                {
                }

                @Override
                public void onJoinGameDataRead(JoinGameData joinGameData)
                {
                    if (!mAlreadyNotifiedOnStart)
                    {
                        mAlreadyNotifiedOnStart = true;

                        try
                        {
                            // On success the listener stays registered and is handed to the
                            // caller; refusal or an exception removes it and calls clearQueue().
                            if (joinGameData.success)
                            {
                                if (mGameJoinListener != null)
                                    mGameJoinListener.onJoinGameSuccess(this);
                            }
                            else
                            {
                                SocketReadTask.removeListener(this);
                                clearQueue();
                                if (mGameJoinListener != null)
                                    mGameJoinListener.onJoinGameFailed();
                            }
                        }
                        catch (Exception e)
                        {
                            SocketReadTask.removeListener(this);
                            clearQueue();
                            if (mGameJoinListener != null)
                                mGameJoinListener.onJoinGameFailed();
                        }
                    }
                }

                @Override
                public void onJoinRoomDataRead(JoinRoomData joinRoomData)
                {
                }

                @Override
                public void onAuthResponseRead()
                {

                }

                @Override
                public void onDataReadError()
                {
                    SocketReadTask.removeListener(this);
                    clearQueue();
                    if (mGameJoinListener != null)
                        mGameJoinListener.onJoinGameFailed();
                }

                @Override
                public void onRawResponse(String data)
                {
                    super.onRawResponse(data);
                }

                @Override
                public void onUserPointsChanged()
                {

                }

                @Override
                public void onMobileNotificationDataRead(MobileNotificationData mobileNotificationData)
                {
                }

                @Override
                public void onStartGameDataRead(StartGameData playNowData)
                {
                }

                @Override
                public void onReconnectTry()
                {
                }

                @Override
                public void onPingTimeOut()
                {
                }

                @Override
                public void onPingTimeOutSuspicious()
                {
                }

                @Override
                public String toString()
                {
                    return ServerManager.this.toString() + "$" + this.getClass().getSimpleName() + "@"
                        + Integer.toHexString(this.hashCode()) + "|joinGame|";
                }
            };

            // The listener is registered before the join request is queued, as in the other
            // request methods.
            SocketReadTask.addListener(mGameJoinSocketReadListener);
            SocketWriteTask.startTask(APIHelper.buildJoinGameRequest(gameId), null);
        }
        catch (Exception e)
        {
            if (mGameJoinListener != null)
                mGameJoinListener.onJoinGameFailed();
        }
    }

    @Override
    public String toString()
    {
        // Class simple name plus hashCode() in hex; for example, a hash of 255 gives
        // "ServerManager@ff". The anonymous listeners and the login task prefix their own log tags
        // with this string.
        return this.getClass().getSimpleName() + "@" + Integer.toHexString(this.hashCode());
    }

}
