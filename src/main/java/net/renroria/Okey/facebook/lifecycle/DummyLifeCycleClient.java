/*
 * Answers every call locally: initialize builds a fixed AccessToken and keeps the login callback,
 * and each authenticate call at once reports success through that callback with the asked
 * permissions granted. initialize must precede the authenticate methods, since facebookCallback is
 * null until then.
 */
package net.renroria.Okey.facebook.lifecycle;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DummyLifeCycleClient implements LifeCycleClientInterface {
    private AccessToken accessToken;
    private FacebookCallback<LoginResult> facebookCallback;

    @Override
    public void initialize(Activity activity, FacebookCallback<LoginResult> authCallback, FacebookCallback<Sharer.Result> shareCallback, FacebookSdk.InitializeCallback initializeCallback) {
        facebookCallback = authCallback;
        // The token uses fixed strings and null for its remaining arguments; the activity, share
        // and initialize callbacks are ignored.
        accessToken= new AccessToken("unitTestAccessToken", "appId",
            "userId", null, null, null, null, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // do nothing
    }

    @Override
    public AccessToken getAccessToken() {
        return accessToken;
    }

    @Override
    public void authenticateReadPermissions(List<String> permissions) {
        // Grants exactly the requested permissions and declines none; the token passed back is
        // whatever accessToken holds, which is null after logOut.
        facebookCallback.onSuccess(new LoginResult(accessToken, new HashSet<>(permissions),
            new HashSet<>()));
    }

    @Override
    public void authenticatePublishPermissions() {
        facebookCallback.onSuccess(new LoginResult(accessToken,
            new HashSet<>(LifeCycleClientInterface.PUBLISH_PERMISSIONS), new HashSet<>()));
    }

    @Override
    public void setApplicationId(String applicationId) {
        // do nothing
    }

    @Override
    public void logOut() {
        // Only clears the token; the callback stays registered, so later authenticate calls still
        // report success.
        accessToken = null;
    }

    @Override
    public Set<String> getActiveSessionPermissions() {
        // Always empty, whatever permissions earlier authenticate calls granted.
        return Collections.emptySet();
    }
}
