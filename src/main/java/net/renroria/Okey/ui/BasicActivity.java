/*
 * Base activity that adds shared window setup, visibility tracking and toast helpers. onCreate
 * applies an RGBA_8888 dithered window format before the superclass runs, then creates one
 * reusable Toast that the toast helpers retarget. onStart and onStop track whether this activity
 * is visible. onResume and onPause report to OkeyApplication, so toastForApp can check visibility
 * across the whole app. The progress bar view is looked up lazily by a fixed id.
 */
package net.renroria.Okey.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import net.renroria.Okey.OkeyApplication;
import net.renroria.Okey.R;

/**
 * This is the guy that is used as the base class for all activities.
 * Please add some code here if they are required by all activities.
 */
public abstract class BasicActivity extends Activity {

	static final String EMPTY_STRING = "";
	public static final String LOG_MSG_PREFIX = "[.] ";
	protected String logMsgPrefix = LOG_MSG_PREFIX;
	private View mProgressBar;
	protected final static String LEGAL_KEY = "mandatoryLegal";

	private boolean mIsVisible = false;
	private Toast mToast = null;

	@SuppressLint("ShowToast")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window format and dither flag are applied before super.onCreate runs.
		maintainWindowFormat(this);
		super.onCreate(savedInstanceState);
		// One toast is reused, so a new message replaces the text of the current toast instead of
		// queuing another.
		mToast = Toast.makeText(BasicActivity.this, EMPTY_STRING, Toast.LENGTH_SHORT);
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	protected void onStart() {
		mIsVisible = true;
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		OkeyApplication.activityBecameVisible();
	}

	@Override
	protected void onPause() {
		super.onPause();
		OkeyApplication.activityBecameInvisible();
	}

	@Override
	protected void onStop() {
		mIsVisible = false;
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	protected void activateProgressBar() {
		// The lookup is retried on each call while the view is null. In a layout without
		// progressbar_Header, both progress methods do nothing.
		if (mProgressBar == null) {
			initProgressBar();
		}
		if (mProgressBar != null) {
			mProgressBar.setVisibility(View.VISIBLE);
		}
	}

	protected void deactivateProgressBar() {
		if (mProgressBar == null) {
			initProgressBar();
		}
		if (mProgressBar != null) {
			mProgressBar.setVisibility(View.GONE);
		}
	}

	protected void initProgressBar() {
		mProgressBar = findViewById(R.id.progressbar_Header);
	}


	/**
	 * Clears the image drawable of the given view.
	 * @param v
	 */
	public static void putStubImage(ImageView v) {
		v.setImageDrawable(null);
	}

	private static final int PIXEL_FORMAT = PixelFormat.RGBA_8888;

	/**
	 * Static so list activities can apply the same window format to themselves.
	 */
	public static void maintainWindowFormat(Activity activity) {
		activity.getWindow().setFormat(PIXEL_FORMAT);
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
	}


	protected void toast(int resId, boolean longMessage) {
		// Messages from a stopped activity are dropped. mIsVisible is true from onStart until
		// onStop.
		if (!mIsVisible) return;
		mToast.setDuration(longMessage ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
		mToast.setText(resId);
		mToast.show();
	}


	protected void toastForApp(int resId, boolean longMessage) {
		// Shows whenever OkeyApplication reports a visible activity, even if this one is stopped.
		if (!OkeyApplication.isAppVisible()) return;
		mToast.setDuration(longMessage ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
		mToast.setText(resId);
		mToast.show();
	}

	protected String debugInfo() {
		return EMPTY_STRING;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());
	}
}
