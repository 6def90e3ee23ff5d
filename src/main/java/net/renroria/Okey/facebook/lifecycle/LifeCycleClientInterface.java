package net.renroria.Okey.facebook.lifecycle;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import net.renroria.Okey.facebook.FacebookInterface;

public interface LifeCycleClientInterface {

    /**
     * A one-element list built from the enum's toString(), shared by all implementations.
     * Arrays.asList is fixed-size, so add or remove throws UnsupportedOperationException.
     */
    static final List<String> PUBLISH_PERMISSIONS = Arrays.asList(
        FacebookInterface.PermissionType.PUBLISH_ACTIONS.toString()
    );

    /*
     * Must be run before the actual operations.
     * */
    void initialize(Activity activity, FacebookCallback<LoginResult> authCallback, FacebookCallback<Sharer.Result> shareCallback, FacebookSdk.InitializeCallback initializeCallback);

    /**
     * Activity results must reach this method, or SDK login and share callbacks never fire.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);

    /*
    * To check authentication
    *
    * @return AccessToken Current AccessToken field anyway.
    *  */
    AccessToken getAccessToken();

    /*
    * Requests read permissions during login.
    * */
    void authenticateReadPermissions(List<String> permissions);

    /*
    * Requests publish permissions during login.
    * */
    void authenticatePublishPermissions();

    /**
     * Sets the Facebook application id used by SDK calls.
     */
    void setApplicationId(String applicationId);

    void logOut();

    Set<String> getActiveSessionPermissions();

}
