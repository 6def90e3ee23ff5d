/*
 * Hosts the game's JNIView and bridges it to the rest of the app through static members. onCreate
 * registers the app package's source path with JNILib once per process, passes the socket read
 * listener id from the launching intent to the view, initializes Environment and subscribes to its
 * start and finish dialog events. The static m_instance lets static callers reach the current
 * activity, including the preference getters and setters. finish releases renderer resources and
 * the socket listener, and onDestroy unsubscribes and cleans up the view.
 */
package net.renroria.Okey.ui;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.WindowManager;

import net.renroria.Okey.Environment;
import net.renroria.Okey.JNILib;
import net.renroria.Okey.JNIView;
import net.renroria.Okey.R;
import net.renroria.Okey.net.QueuedSocketReadListener;
import net.renroria.Okey.net.SocketReadTask;

/**
 * GameActivity contains the game.
 */
public class GameActivity extends BasicActivity implements Environment.GameStartDlgListener, Environment.GameFinishDlgListener {

	public static final String EXTRA_PLAY_NOW = "PlayNow";
	public static final String EXTRA_CREATE_TABLE = "CreateTable";
	public static final String EXTRA_SOCKET_READ_LISTENER_ID = "QueuedSocketReadListener_ID";

	private SharedPreferences m_preferences;
	/**
	 * Set in onCreate and cleared in onDestroy only if it still points at this activity, so a
	 * newer instance is not lost.
	 */
	private static GameActivity m_instance = null;
	private JNIView mJNIview;
	/**
	 * Static, so the resource package is added only once per process, even when the activity is
	 * recreated.
	 */
	private static boolean m_initialized = false;
	private int mSocketReadListenerId;

	public static GameActivity getInstance() {
		return m_instance;
	}

	public static void finishActivity() {
		if (m_instance != null) {
			m_instance.finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_instance = this;
		m_preferences = getSharedPreferences("prefs", MODE_PRIVATE);

		PackageManager pm = this.getPackageManager();
		PackageInfo info = null;
		try {
			// Only applicationInfo.sourceDir is used from the result.
			info = pm.getPackageInfo("net.renroria.Okey",
					PackageManager.GET_ACTIVITIES |
							PackageManager.GET_RECEIVERS |
							PackageManager.GET_SERVICES |
							PackageManager.GET_PROVIDERS |
							PackageManager.GET_INSTRUMENTATION);
		} catch (PackageManager.NameNotFoundException e) {
		}
		if (!m_initialized) {
			JNILib.AddResourcePackage(info.applicationInfo.sourceDir);
		}

		this.setContentView(R.layout.game);
		mJNIview = (JNIView) findViewById(R.id.glView);
		// Defaults to -1 when the intent has no id. The same id is later used by cleanUp.
		mSocketReadListenerId = getIntent().getIntExtra(EXTRA_SOCKET_READ_LISTENER_ID, -1);
		mJNIview.passSocketReadListenerId(mSocketReadListenerId);
		mJNIview.setKeepScreenOn(true);
		Environment.Initialize();
		m_initialized = true;
		Environment.addGameStartDlgListener(this);
		Environment.addGameFinishDlgListener(this);
		Environment.setInGame(true);
	}

	/**
	 * Detaches and removes the socket read listener used by this game.
	 */
	private void cleanUp() {
		// The listener is fetched by id before the id is removed from the registry, so the read
		// task is given the same object.
		final QueuedSocketReadListener socketReadListener = QueuedSocketReadListener.getListener(mSocketReadListenerId);
		SocketReadTask.removeListener(socketReadListener);
		QueuedSocketReadListener.removeListener(mSocketReadListenerId);
	}

	@Override
	public void finish() {
		// Teardown runs in finish, so the renderer and the socket listener are released as soon as
		// the game is left, before onDestroy.
		super.finish();
		Environment.clearRendererResources();
		cleanUp();
		Environment.setInGame(false);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Fullscreen is reapplied on every resume, and the in-game flag is set again.
		m_instance.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		Environment.setInGame(true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Environment.removeGameStartDlgListener(this);
		Environment.removeGameFinishDlgListener(this);
		mJNIview.cleanUp();
		// A destroyed game is no longer the instance the static calls go through.
		if (m_instance == this) {
			m_instance = null;
		}
	}

	@Override
	public void onBackPressed() {
		// Back does not finish the activity directly. The view is asked to end the game.
		mJNIview.requestFinish();
	}

	//----------------------------------------------------------
	/**
	 * Sets a persisted boolean parameter in the preferences file.
	 */
	public static void SetBoolParam(String _key, boolean _value) {
		// All four preference helpers go through m_instance, so they need a live GameActivity.
		// commit writes to disk synchronously.
		SharedPreferences.Editor editor = m_instance.m_preferences.edit();
		editor.putBoolean(_key, _value);
		editor.commit();
	}

	//----------------------------------------------------------
	/**
	 * Gets a persisted boolean parameter from the preferences file.
	 */
	public static boolean GetBoolParam(String _key, boolean _default) {
		return m_instance.m_preferences.getBoolean(_key, _default);
	}

	//----------------------------------------------------------
	/**
	 * Sets a persisted integer parameter in the preferences file.
	 */
	public static void SetIntParam(String _key, int _value) {
		SharedPreferences.Editor editor = m_instance.m_preferences.edit();
		editor.putInt(_key, _value);
		editor.commit();
	}

	//----------------------------------------------------------
	/**
	 * Gets a persisted integer parameter from the preferences file.
	 */
	public static int GetIntParam(String _key, int _default) {
		return m_instance.m_preferences.getInt(_key, _default);
	}

	@Override
	public void updateGameStartDlg(boolean btnDoneEnabled, int btnDoneTextIx, boolean setting_Er_Enabled, boolean setting_E_Enabled, boolean setting_G_Enabled, boolean setting_R_Enabled, int settingB) {
	}

	@Override
	public void onGameStartDlgShow(int mode) {
		// Mode 0 is passed as true; every other mode is passed as false.
		Dialog dlg = new GameStartDlg(this, mode == 0);
		// The owner activity must be set, because GameStartDlg calls getOwnerActivity in
		// onCreate, dispatchTouchEvent and onBackPressed.
		dlg.setOwnerActivity(this);
		dlg.show();
	}

	@Override
	public void onGameStartDlgHide() {
	}

	@Override
	public void onGameFinishDlgShow() {
		// The owner must be set here too, because GameFinishDlg sizes itself from the owner
		// activity and forwards touches and back presses to it.
		Dialog dlg = new GameFinishDlg(this);
		dlg.setOwnerActivity(this);
		dlg.show();
	}

	@Override
	public void onGameFinishDlgHide() {
	}

	@Override
	public void updateGameFinishDlg(int requestId, long userId, String userName,
									int score, boolean hasWon) {
	}
}
