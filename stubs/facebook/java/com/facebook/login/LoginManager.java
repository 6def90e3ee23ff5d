// Stand-in for the Facebook SDK's LoginManager (sign-in service, not rebuilt): each login takes its
// outcome from the settings file and reports it on the main thread, like a login screen returning.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.StandInGraph;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

import org.json.JSONObject;

public class LoginManager {
	private static final LoginManager INSTANCE = new LoginManager();
	private static final Set<String> NONE = Collections.emptySet();

	private FacebookCallback<LoginResult> callback;

	public static LoginManager getInstance() {
		return INSTANCE;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		this.callback = callback;
	}

	/** "outcome" success signs the settings' account in with the requested permissions. */
	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		final Set<String> requested = new HashSet<>(permissions);
		deliver(() -> {
			JSONObject settings = StandInGraph.readSettings();
			String outcome = settings.optString("outcome");
			if (outcome.equals("success")) {
				return new LoginResult(StandInGraph.signIn(settings, requested), requested, NONE);
			}
			if (outcome.equals("cancel")) {
				return null;
			}
			throw new FacebookException("Login failed: settings outcome is \"" + outcome + "\"");
		});
	}

	/** "publish" grant adds the permissions to the current token; anything else denies them. */
	public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
		final Set<String> requested = new HashSet<>(permissions);
		deliver(() -> {
			boolean granted = StandInGraph.readSettings().optString("publish").equals("grant");
			if (granted) {
				StandInGraph.grant(requested);
			}
			return new LoginResult(AccessToken.getCurrentAccessToken(), granted ? requested : NONE, granted ? NONE : requested);
		});
	}

	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
	}

	/** Runs the login on the main thread and reports it: a null result means cancelled. */
	private void deliver(final Supplier<LoginResult> login) {
		new Handler(Looper.getMainLooper()).post(() -> {
			LoginResult result;
			try {
				result = login.get();
			} catch (FacebookException e) {
				callback.onError(e);
				return;
			}
			if (result != null) {
				callback.onSuccess(result);
			}
			else {
				callback.onCancel();
			}
		});
	}
}
