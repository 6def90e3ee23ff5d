package net.renroria.Okey;

import android.graphics.Bitmap;

import net.renroria.Okey.gdpr.GDPRService;
import net.renroria.Okey.gdpr.model.GDPRData;
import net.renroria.Okey.models.AuthData;
import net.renroria.Okey.models.FBUserData;
import net.renroria.Okey.models.MobileNotificationData;

/**
 * The session's state, shared by the screens and the server code. Facebook players have userData;
 * a player without it is a guest.
 */
public class DataStorage {
    public static String deviceID;
    public static FBUserData userData;
    public static Bitmap userPic;
    public static String guestName;
    /**
     * -1 means the points are unknown.
     */
    public static int userPoints = -1;
    public static AuthData authResponse;
    public static MobileNotificationData mobileNotificationResponse;
    public static boolean gdprEnabled;
    public static GDPRData gdprData;
    private static String gdprStatus;

    private DataStorage() {
    }

    /**
     * Takes what the screens read from a login answer: the guest's name and the GDPR state, which
     * outlives the answer itself so the intro screen can still show a blocked account's popup.
     */
    public static void storeAuthResponse(AuthData auth) {
        if (auth == null) {
            return;
        }
        if (userData == null) {
            guestName = auth.name;
        }
        gdprEnabled = auth.gdprEnabled;
        gdprData = auth.gdprData;
        gdprStatus = auth.gdprStatus;
        if (gdprData != null) {
            GDPRService.getInstance().authenticated(gdprData);
        }
    }

    public static void clearAuthData() {
        authResponse = null;
        userData = null;
        userPic = null;
        guestName = null;
        userPoints = -1;
    }

    public static boolean isAuthorized() {
        return authResponse != null && authResponse.success;
    }

    public static boolean isGuest() {
        return userData == null;
    }

    public static boolean isGold() {
        return isAuthorized() && authResponse.gold;
    }

    public static String getName() {
        if (isAuthorized() && authResponse.name != null) {
            return authResponse.name;
        }
        return userData != null ? userData.name : guestName;
    }

    public static String getEmail() {
        return userData != null ? userData.email : null;
    }

    public static boolean hasGDPRData() {
        return gdprData != null;
    }

    public static boolean isGDPRPendingDelete() {
        return AuthData.GDPR_PENDING_DELETE.equals(gdprStatus);
    }

    public static boolean isGDPRSuspended() {
        return AuthData.GDPR_SUSPENDED.equals(gdprStatus);
    }

    public static boolean isPlayerBlockedByGDPRRequest() {
        return isGDPRPendingDelete() || isGDPRSuspended();
    }

    public static void clearGDPRData() {
        gdprData = null;
        gdprStatus = null;
    }
}
