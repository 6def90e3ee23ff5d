/*
 * Base list activity that mirrors BasicActivity: the same window format, one reused Toast,
 * visibility tracking and a lazy progress bar lookup. The progress methods also call two
 * empty-view hooks, which do nothing in this class. Resume and pause report app visibility to
 * OkeyApplication, as in BasicActivity.
 */
package net.renroria.Okey.ui;

import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import net.renroria.Okey.OkeyApplication;
import net.renroria.Okey.R;

/**
 * This is the guy that is used as the base class for all list activities.
 * Please add some code here if they are required by all activities.
 */
public abstract class BasicListActivity extends ListActivity {

	/**
	 * Starts with the shared prefix from BasicActivity.
	 */
	protected String logMsgPrefix = BasicActivity.LOG_MSG_PREFIX;
	private View mProgressBar;

	private boolean mIsVisible = false;
	private Toast mToast = null;

	@SuppressLint("ShowToast")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		BasicActivity.maintainWindowFormat(this);
		super.onCreate(savedInstanceState);
		mToast = Toast.makeText(BasicListActivity.this, BasicActivity.EMPTY_STRING, Toast.LENGTH_SHORT);
	}

	void setNoDataToEmptyView() {

	}

	void setLoadingDataToEmptyView() {

	}

	/**
	 * The loading hook runs before the bar is shown, and the no-data hook runs before it is
	 * hidden.
	 */
	void activateProgressBar() {
		setLoadingDataToEmptyView();
		// As in BasicActivity, the lookup repeats while the view is null, so a layout without the
		// bar makes this a no-op.
		if (mProgressBar == null) {
			initProgressBar();
		}
		if (mProgressBar != null) {
			mProgressBar.setVisibility(View.VISIBLE);
		}
	}

	void deactivateProgressBar() {
		setNoDataToEmptyView();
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

	/**
	 * Does not call super, so results are ignored here unless a subclass overrides this method.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	protected void toast(int resId, boolean longMessage) {
		// Dropped while the activity is stopped. mIsVisible is true only between onStart and
		// onStop.
		if (!mIsVisible) return;
		mToast.setDuration(longMessage ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
		mToast.setText(resId);
		mToast.show();
	}

	/**
	 * Unlike toast, this shows even while the activity is stopped.
	 */
	protected void toastForced(int resId, boolean longMessage) {
		mToast.setDuration(longMessage ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
		mToast.setText(resId);
		mToast.show();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	String debugInfo() {
		return BasicActivity.EMPTY_STRING;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());
	}
}
