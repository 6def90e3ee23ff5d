// Stand-in for the Facebook SDK's ShareDialog (sign-in service, not rebuilt): shares the link it was
// given as a post of the signed-in account and reports it on the main thread.
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.StandInGraph;
import com.facebook.share.Sharer;
import com.facebook.share.internal.ShareFeedContent;

public class ShareDialog {
	/** The one registered share callback; the static show reports to it too. */
	private static FacebookCallback<Sharer.Result> callback;

	public ShareDialog(Activity activity) {
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
		ShareDialog.callback = callback;
	}

	public static boolean canShow(Class<?> contentType) {
		return AccessToken.getCurrentAccessToken() != null;
	}

	public static void show(Activity activity, ShareFeedContent content) {
		final Bundle post = content.getFeedParameters();
		new Handler(Looper.getMainLooper()).post(() -> {
			String postId;
			try {
				postId = StandInGraph.storePost(post);
			} catch (FacebookException e) {
				callback.onError(e);
				return;
			}
			callback.onSuccess(new Sharer.Result(postId));
		});
	}
}
