/*
 * Wraps an AndroidFacebook client as a singleton for login, logout and profile pictures.
 * initialize builds an Otto bus, subscribes this object to it and hands the bus to the client. The
 * client's results come back as events to the @Subscribe methods, which call the
 * FacebookAPIListener on the UI thread of the stored activity. Finished picture downloads come
 * back through addPicture and wait in a static list until update passes their pixels to native
 * code. initialize must run before any instance method that touches the client or the listener.
 */
package net.renroria.Okey.net;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.squareup.otto.ThreadEnforcer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;

import net.renroria.Okey.DataStorage;
import net.renroria.Okey.facebook.AndroidFacebook;
import net.renroria.Okey.facebook.events.FacebookAuthenticationError;
import net.renroria.Okey.facebook.events.FacebookErrorEvent;
import net.renroria.Okey.facebook.events.FacebookInitializeCompleted;
import net.renroria.Okey.facebook.events.FacebookLoginFailureEvent;
import net.renroria.Okey.facebook.events.FacebookLoginSuccessEvent;
import net.renroria.Okey.facebook.events.FacebookOperationCancelledEvent;
import net.renroria.Okey.facebook.events.FacebookRequestResultEvent;
import net.renroria.Okey.log.AndroidLogger;
import net.renroria.Okey.log.Logger;
import net.renroria.Okey.models.FBUserData;
import net.renroria.Okey.utils.BitmapCache;
import net.renroria.Okey.utils.TaskExecutor;

public class FacebookAPI {
    /**
     * Format pattern with one %s slot for the user id; GetProfilePics fills it with String.format
     * and asks for a 128 by 128 image.
     */
    public static final String URL_USERPIC_PATTERN = "http://graph.facebook.com/%s/picture?width=128&height=128";
    private final static String TAG = FacebookAPI.class.getSimpleName();

    /**
     * Static list that addPicture appends to and update removes from the front of, one entry per
     * call, so pictures are handed over in arrival order.
     */
    private static ArrayList<Picture> m_picturesCache = new ArrayList<Picture>(10);

    private static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";

    // region Threadsafe Initialization
    // 1- Static Helper Class For Lazy Loading
    private static class Initializer {
        /**
         * Holder idiom: the JVM creates this instance once, when getInstance first touches
         * Initializer, and class initialization makes that thread-safe without locks.
         */
        public static final FacebookAPI instance = new FacebookAPI();
    }

    // 2- Public access method
    public static FacebookAPI getInstance() {
        return Initializer.instance;
    }

    // endregion

    private FacebookAPI() { }

    public interface FacebookAPIListener {
        void onUserPicRetrieved(Bitmap bitmap);

        void onComplete();

        void onFacebookError();

        void onCancel();

        void onLogoutSuccess();

        void onUserDataRetrieved(FBUserData userData);
    }

    public interface FacebookOnUserPicListener {
        void onUserPicLoaded(String uid);
    }

    private enum Result {
        SUCCESS,
        FAIL
    }

    private AndroidFacebook facebook;
    private Logger log;
    private Bus bus;
    /**
     * Listener callbacks from bus events go through this activity's runOnUiThread because the bus
     * accepts posts from any thread.
     */
    private Activity mActivity = null;
    private FBUserData facebookUserData;
    private FacebookAPIListener mListener;
    private FacebookOnUserPicListener mUserPicListener = null;
    /**
     * Picture calls reach this downloader through getInstance(), so they all share the singleton's
     * queue and limit.
     */
    private GetProfilePics mGetProfilePics = new GetProfilePics();

    /**
     * The bus is created and this object is subscribed before the client is built and initialized,
     * so events posted during initialize are delivered.
     */
    public void initialize(Activity activity, FacebookAPIListener listener) {
        Log.d(TAG, "initialize");
        this.mActivity = activity;
        this.mListener = listener;

        bus = new Bus(ThreadEnforcer.ANY);
        bus.register(this);

        log = new AndroidLogger();
        facebook = new AndroidFacebook.AndroidFacebookBuilder().build(bus, log, new TaskExecutor(log));
        facebook.initialize(activity);
    }

    /**
     * Any exception from the client, including a call made before initialize, yields null instead
     * of propagating.
     */
    public String getAccessToken() {
        String token = null;
        try {
            token = facebook.getMyAccessToken();
        } catch (Exception e) {
        }
        return token;
    }

    public void login() {
        facebook.login(FACEBOOK_APP_ID);
    }

    @Subscribe
    public void onFacebookApplicationRequestComplete(FacebookRequestResultEvent event) {
        switch (event.getResultType()) {
            case SUCCESS:
                Log.d(TAG, "App Request Successful");
                break;
            case CANCELLED:
                Log.d(TAG, "User cancelled the app request.");
                break;
            case ERROR:
                Log.d(TAG, "Error while sending app request: " + event.getErrorMessage());
                break;
        }
    }

    @Subscribe
    public void onFacebookLoginSuccess(final FacebookLoginSuccessEvent event) {
        if (mListener == null) {
            Log.d(TAG, "mListener is null!!!");
        }

        // fillUserData runs first because onComplete and the picture load both read
        // DataStorage.userData, which it sets.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fillUserData(event);
                mListener.onComplete();
                // The empty-string concatenation turns the long id into decimal text, e.g. 1001
                // becomes "1001".
                loadUserPicture("" + DataStorage.userData.id);
            }
        });
    }

    /**
     * Long.parseLong throws NumberFormatException if the event's user id is not a decimal number;
     * gender is always left empty.
     */
    private void fillUserData(FacebookLoginSuccessEvent event) {
        facebookUserData = new FBUserData();
        facebookUserData.name = event.getMe().getFirstName();
        facebookUserData.id = Long.parseLong(event.getMe().getUserId());
        facebookUserData.email = event.getMe().getEmail();
        facebookUserData.gender = "";
        DataStorage.userData = facebookUserData;
    }

    @Subscribe
    public void onFacebookLoginFailure(FacebookLoginFailureEvent event) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mListener.onFacebookError();
            }
        });
    }

    @Subscribe
    public void onFacebookAuthenticationError(FacebookAuthenticationError event) {
        // An authentication error is reported the same way as a login failure; the null event is
        // never read there.
        onFacebookLoginFailure(null);
    }

    @Subscribe
    public void onFacebookOperationCanceled(FacebookOperationCancelledEvent event) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mListener.onCancel();
            }
        });
    }

    @Subscribe
    public void onFacebookError(FacebookErrorEvent event) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mListener.onFacebookError();
            }
        });
    }

    @Subscribe
    public void onFacebookInitialized(FacebookInitializeCompleted event) {
    }

    /**
     * The listener is told synchronously once the client's logout returns, not through a bus
     * event.
     */
    public void logout() {
        facebook.logout();
        mListener.onLogoutSuccess();
    }

    /**
     * Needs an earlier login success, since the record and its id come from that event.
     */
    public void checkDataRequestTasks() {
        DataStorage.userData = facebookUserData;
        mListener.onUserDataRetrieved(facebookUserData);
        loadUserPicture("" + DataStorage.userData.id);
    }

    public void loadUserPicture(String uid) {
        getInstance().mGetProfilePics.getImage(uid);
    }

    public void setOnUserPictLoaded(FacebookOnUserPicListener userPicListener) {
        mUserPicListener = userPicListener;
    }

    /**
     * Only ids still waiting in the downloader's queue are dropped; downloads already running
     * finish and reach addPicture.
     */
    public void cancel(LinkedList<String> ids) {
        getInstance().mGetProfilePics.cancel(ids);
    }

    public void addPicture(String uid, Bitmap bitmap) {
        Picture pic = new Picture();
        pic.uid = uid;
        pic.bitmap = bitmap;

        m_picturesCache.add(pic);

        BitmapCache.putBitmap(uid, bitmap);

        if (mUserPicListener != null) {
            mUserPicListener.onUserPicLoaded(uid);
        }

        try {
            // If Long.decode cannot parse the uid, it throws here and the exception is swallowed,
            // so only caching and the picture listener apply. For uid "1001" with a stored user id
            // of 1001, the bitmap becomes DataStorage.userPic and the main listener is told.
            long id = Long.decode(uid);
            if (DataStorage.userData != null && DataStorage.userData.id == id) {
                DataStorage.userPic = bitmap;
                mListener.onUserPicRetrieved(bitmap);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Hands at most one queued picture to native code per call. The picture is removed before
     * conversion, so if a step throws it is dropped rather than retried.
     */
    public synchronized void update() {
        if (m_picturesCache.size() > 0) {
            try {
                Picture pic = m_picturesCache.remove(0);

                int width = pic.bitmap.getWidth();
                int height = pic.bitmap.getHeight();
                // RGB_565 uses two bytes per pixel, which the buffer size below assumes; a 128 by
                // 128 picture needs 32768 bytes.
                if (pic.bitmap.getConfig() != Bitmap.Config.RGB_565) {
                    pic.bitmap = pic.bitmap.copy(Bitmap.Config.RGB_565, false);
                }

                ByteBuffer buffer = ByteBuffer.allocate(width * height * 2);
                pic.bitmap.copyPixelsToBuffer(buffer);

                OnPictureLoaded(pic.uid, buffer.array(), width, height);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Forwards the activity result to the client so the login started by login can finish.
     */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
        facebook.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The static entry points post to the main looper, so the work runs on the main thread
     * whatever thread calls them.
     */
    public static void Login() {
        Message msg = new Message();
        msg.what = HANDLER_LOGIN;
        mainHandler.sendMessage(msg);
    }

    public static void Logout() {
        Message msg = new Message();
        msg.what = HANDLER_LOGOUT;
        mainHandler.sendMessage(msg);
    }

    private static native void OnLoginSuccess(String szIdStr, long id, String szName, String szEmail, String szBirthDay, long[] siFriendsIds);

    private static native void OnPictureLoaded(String uid, byte[] pixels, int width, int height);

    private static class Picture {
        public String uid;
        public Bitmap bitmap;
    }

    // message handler
    private static final int HANDLER_LOGIN = 2;
    private static final int HANDLER_GET_PROFILE_PICTURE = 3;
    private static final int HANDLER_LOGOUT = 4;

    // Runs the posted requests on the main looper
    private static Handler mainHandler = new Handler(Looper.getMainLooper()) {
        // HANDLER_GET_PROFILE_PICTURE expects the uid string in msg.obj, where GetProfilePicture
        // puts it.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_LOGIN:
                    ServerManager.getInstance().facebookLogIn();
                    break;

                case HANDLER_LOGOUT:
                    ServerManager.getInstance().facebookLogOut();
                    break;

                case HANDLER_GET_PROFILE_PICTURE:
                    String uid = (String) msg.obj;
                    getInstance().mGetProfilePics.getImage(uid);
                    break;
            }
        }
    };

    @Override
    public String toString() {
        return TAG + "@" + Integer.toHexString(hashCode());
    }

    public static void GetProfilePicture(String uid) {
        Message msg = new Message();
        msg.what = HANDLER_GET_PROFILE_PICTURE;
        msg.obj = uid;
        mainHandler.sendMessage(msg);
    }
}
