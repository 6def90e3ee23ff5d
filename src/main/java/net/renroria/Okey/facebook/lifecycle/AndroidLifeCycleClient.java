/*
 * Connects the app to the Facebook SDK on Android: initialize starts the SDK, creates one
 * CallbackManager and one ShareDialog, and registers the login and share callbacks on that
 * manager. Login and share results reach those callbacks only after the activity forwards its
 * results through onActivityResult. initialize must run first, because onActivityResult and both
 * authenticate methods use fields that are null until then. Token and permission queries go
 * straight to the SDK's current AccessToken rather than to any stored state.
 */
package net.renroria.Okey.facebook.lifecycle;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.widget.ShareDialog;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public class AndroidLifeCycleClient implements LifeCycleClientInterface {

    private Activity activity;
    private CallbackManager callbackManager;
    private ShareDialog shareDialog;

    @Override
    public void initialize(Activity activity, FacebookCallback<LoginResult> authCallback, FacebookCallback<Sharer.Result> shareCallback, FacebookSdk.InitializeCallback initializeCallback) {
        this.activity = activity;
        // The SDK is initialized before the share dialog and login callback are set up below,
        // since those are SDK objects that depend on it.
        FacebookSdk.sdkInitialize(activity,initializeCallback);
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(activity);
        // Both callbacks register on the same CallbackManager, so one onActivityResult call
        // dispatches either a login or a share result to the matching callback.
        LoginManager.getInstance().registerCallback(callbackManager, authCallback);
        shareDialog.registerCallback(callbackManager, shareCallback);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public AccessToken getAccessToken() {
        return AccessToken.getCurrentAccessToken();
    }

    @Override
    public void authenticateReadPermissions(List<String> permissions) {
        LoginManager.getInstance().logInWithReadPermissions(activity, permissions);
    }

    @Override
    public void authenticatePublishPermissions() {
        LoginManager.getInstance().logInWithPublishPermissions(activity, PUBLISH_PERMISSIONS);
    }

    @Override
    public void setApplicationId(String applicationId) {
        FacebookSdk.setApplicationId(applicationId);
    }

    @Override
    public void logOut() {
        LoginManager.getInstance().logOut();
    }

    @Override
    public Set<String> getActiveSessionPermissions() {
        // Checks for a current token first, so with no login an empty set is returned instead of
        // null.
        return AccessToken.getCurrentAccessToken() != null ? AccessToken.getCurrentAccessToken().getPermissions() : Collections.<String>emptySet();
    }


}
