// Stand-in for the Facebook SDK's FacebookSdk (sign-in service, not rebuilt): keeps the context
// and application id and reports initialisation on the main thread.
package com.facebook;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class FacebookSdk {
	private static Context context;
	private static volatile String applicationId;

	public interface InitializeCallback {
		void onInitialized();
	}

	public static void sdkInitialize(Context context, final InitializeCallback callback) {
		FacebookSdk.context = context;
		new Handler(Looper.getMainLooper()).post(callback::onInitialized);
	}

	public static void setApplicationId(String applicationId) {
		FacebookSdk.applicationId = applicationId;
	}

	public static String getApplicationId() {
		return applicationId;
	}
}
