// Stand-in for the Facebook SDK's WebDialog (sign-in service, not rebuilt): an "apprequests" dialog
// sends the request it was given at once and completes on the main thread. Like the SDK's, it is a
// Dialog, so it can only be built on a thread with a looper.
package com.facebook.internal;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.StandInGraph;

public class WebDialog extends Dialog {
	private final String action;
	private final Bundle parameters;
	private final OnCompleteListener listener;

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	private WebDialog(Context context, String action, Bundle parameters, OnCompleteListener listener) {
		super(context);
		this.action = action;
		this.parameters = parameters;
		this.listener = listener;
	}

	public void show() {
		Bundle values = null;
		FacebookException error = null;
		try {
			if (!"apprequests".equals(action)) {
				throw new FacebookException("Unsupported dialog: " + action);
			}
			values = StandInGraph.storeAppRequest(parameters);
		} catch (FacebookException e) {
			error = e;
		}
		final Bundle completedValues = values;
		final FacebookException completedError = error;
		new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(completedValues, completedError));
	}

	public static class Builder {
		private final Context context;
		private final String action;
		private final Bundle parameters;
		private OnCompleteListener listener;

		public Builder(Context context, String action, Bundle parameters) {
			this.context = context;
			this.action = action;
			this.parameters = parameters;
		}

		public Builder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(context, action, parameters, listener);
		}
	}
}
