/*
 * Runs the lobby screen shown after login. It wires the menu buttons, starts or resumes a server
 * login based on the launching intent's extras, and mirrors the shared DataStorage state (name,
 * picture, points, guest, gold and authorized flags) into the views through refresh. ServerManager
 * calls back into it through the login and game-start listener methods. These callbacks toggle
 * progress indicators and controls, and after a login or reconnect they run the legal, GDPR and
 * sunset-dialog checks. A successful game start passes the socket listener to GameActivity as a
 * registry id in the intent, and the activity gives up its game-start listener role in cleanUp.
 */
package net.renroria.Okey.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

import net.renroria.Okey.DataStorage;
import net.renroria.Okey.Environment;
import net.renroria.Okey.R;
import net.renroria.Okey.gdpr.GDPRService;
import net.renroria.Okey.models.LegalModel;
import net.renroria.Okey.net.FacebookAPI;
import net.renroria.Okey.net.QueuedSocketReadListener;
import net.renroria.Okey.net.ServerManager;

/**
 * Implements both server listener interfaces and the click listener itself, so every server
 * callback and button click lands on this one instance.
 */
public class StartActivity extends BasicActivity implements ServerManager.LoginListener, View.OnClickListener, ServerManager.GameStartListener
{
	private static final int			LANDSCAPE_AD_ID						= 481466;							
	private static final int			PORTRAIT_AD_ID						= 481466;							
	/**
	 * Thresholds for getScreenSize, compared against the longer display side in pixels.
	 */
	private static final int			NORMAL_SCREEN_WIDTH					= 800;								
	private static final int			LARGE_SCREEN_WIDTH					= 1280;								
	private static final int			XLARGE_SCREEN_WIDTH					= 1900;								

	private ImageView						mImgviewUserPic						= null;				
	private TextView					mTxtviewUserName;								
	private TextView					mTxtviewScore;									
	private Button mBtnCreateTable;									
	private Button mBtnPlayNow;										
	private EditText					mEditSearch;									
	private Button					mBtnSupport;									
	private Button mAccountInfoButton;									
	private View						mProgressBarFB;									
	private Button						btnFacebook;									
	private Button						btnPurchase;									
	private AlertDialog					newAlert;										
	private Window dialogWindow;									

	private final String 				TAG									= StartActivity.class.getSimpleName();

	/**
	 * Minimum gap in milliseconds between two start-game failure toasts.
	 */
	private int START_GAME_FAILED_MSG_TIME_LIMIT = 5000;											

	/**
	 * Long.MIN_VALUE marks that no failure toast has been shown yet. It is tested explicitly
	 * because currTime minus Long.MIN_VALUE would overflow to a negative number and block the
	 * first toast.
	 */
	private long timeStartGameFailedMsgShown = Long.MIN_VALUE;								

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start);

		mImgviewUserPic = (ImageView) findViewById(R.id.imgviewUserPic);
		mTxtviewUserName = (TextView) findViewById(R.id.txtviewUserName);
		mTxtviewScore = (TextView) findViewById(R.id.txtviewScore);
		mBtnCreateTable = (Button) findViewById(R.id.btnCreateTable);
		mBtnPlayNow = (Button) findViewById(R.id.btnPlayNow);
		mBtnSupport = (Button) findViewById(R.id.btnSupport);
		mEditSearch = (EditText) findViewById(R.id.editSearch);
		mProgressBarFB = findViewById(R.id.progressbarFB);

		btnFacebook = (Button) findViewById(R.id.btnFacebook);
		btnPurchase = (Button) findViewById(R.id.btnPurchase);

		mBtnCreateTable.setOnClickListener(this);
		mBtnPlayNow.setOnClickListener(this);
		mBtnSupport.setOnClickListener(this);
		mEditSearch.setOnClickListener(this);
		btnFacebook.setOnClickListener(this);
		btnPurchase.setOnClickListener(this);

		mAccountInfoButton = (Button) findViewById(R.id.btnAccountInfo);
		mAccountInfoButton.setOnClickListener(this);

		// With holdAuth the existing auth data is kept and ServerManager is only re-bound to this
		// activity. Otherwise stored auth is wiped and a fresh login of the requested type begins.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("holdAuth")) {
				Log.d(TAG, "Holding auth info for legal!!!");
				ServerManager.getInstance().init(this, this);
			}
			else {

				// Auth is cleared before the new login so the screen starts from a logged-out
				// state.
				DataStorage.clearAuthData();

				activateFBProgressBar();

				ServerManager serverManager = ServerManager.getInstance();
				// Only this branch registers the game-start listener here; the holdAuth branch
				// relies on onResume to do it.
				serverManager.setGameStartListener(this);
				serverManager.init(this, this);

				// Only "Facebook" and "Guest" start a login in this method.
				String loginType = extras.getString("loginType");
				if (loginType.equals("Facebook")) {
					serverManager.facebookLogIn();
				}
				else if (loginType.equals("Guest")) {
					serverManager.loginAtServer(false, true);
				}
			}
		}

		// Controls are enabled first, then refresh disables them again when not authorized, so the
		// final state follows the auth flag.
		enableControls();
		refresh();

		// For an already authorized session, such as the holdAuth case, the login-complete
		// handling runs at once instead of waiting for a server callback.
		if (DataStorage.isAuthorized())
		{
			Log.d(TAG, "prepare UI for already authenticated user!!!");
			onServerLogin(true);
		}

		GDPRService.getInstance().initialize(this);
		// Passes the device language code, for example "en", to the GDPR service.
		GDPRService.getInstance().setLanguage(Locale.getDefault().getLanguage());
	}

	/**
	 * Builds "widthxheight" in pixels from the default display, for example "1080x1920" in
	 * portrait, and logs it.
	 */
	private String getScreenDimensionsAsString()
	{
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);
		String screenSize = String.valueOf(displayMetrics.widthPixels) + "x" + String.valueOf(displayMetrics.heightPixels);
		Log.d(TAG, "SCREEN SIZE: " + screenSize);
		return screenSize;
	}

	private static final String	CALL_PARAM_SCREEN_SIZE		= "screen_size";			
	private static final String	CALL_PARAM_DIMENSION	 	= "dimension";				
	private static final String	AD_CALL_VALUE_SMALL	 		= "small";					
	private static final String	AD_CALL_VALUE_NORMAL		= "normal";					
	private static final String	AD_CALL_VALUE_LARGE	 		= "large";					
	private static final String	AD_CALL_VALUE_XLARGE		= "xlarge";					
	private static final int	AD_CHANGE_INTERVAL_MILLISECONDS		= 60 * 1000;

	/**
	 * Uses the longer side so orientation does not change the result. For example, 720x1280 gives
	 * 1280, which fails the "< 1280" test and lands in the large bucket.
	 */
	private String getScreenSize()
	{
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);
		int screenWidth = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);

		String screenSize = "";

		if (screenWidth < NORMAL_SCREEN_WIDTH)
		{
			screenSize = AD_CALL_VALUE_SMALL;
		}
		else if (screenWidth < LARGE_SCREEN_WIDTH)
		{
			screenSize = AD_CALL_VALUE_NORMAL;
		}
		else if (screenWidth < XLARGE_SCREEN_WIDTH)
		{
			screenSize = AD_CALL_VALUE_LARGE;
		}
		else
		{
			screenSize = AD_CALL_VALUE_XLARGE;
		}

		return screenSize;
	}

	private void logDebug(String log)
	{
		Log.d(TAG, log);
	}

	
	/**
	 * Re-reads DataStorage into the views. The name comes from userData, then the guest name, else
	 * it stays blank; the five main controls follow the authorized flag, and userPoints of -1
	 * shows an empty score.
	 */
	private void refresh()
	{
		mImgviewUserPic.setImageBitmap(DataStorage.userPic);
		if(DataStorage.userData != null) {
			mTxtviewUserName.setText(DataStorage.userData.name);
		} else if(DataStorage.isGuest()) {
			mTxtviewUserName.setText(DataStorage.guestName);
		}
		else {
			mTxtviewUserName.setText("");
		}
		if (DataStorage.isAuthorized())
		{
			mBtnCreateTable.setEnabled(true);
			mBtnPlayNow.setEnabled(true);
			mEditSearch.setEnabled(true);
			btnFacebook.setEnabled(true);
			btnPurchase.setEnabled(true);
		}
		else
		{
			mBtnCreateTable.setEnabled(false);
			mBtnPlayNow.setEnabled(false);
			mEditSearch.setEnabled(false);
			btnFacebook.setEnabled(false);
			btnPurchase.setEnabled(false);
		}
		if (DataStorage.userPoints != -1) {
			mTxtviewScore.setText("" + DataStorage.userPoints);
		}
		else {
			mTxtviewScore.setText("");
		}

		setButtons();
	}

	
	/**
	 * The Facebook button means login for guests and logout otherwise, matching the two branches
	 * in onClick.
	 */
	private void setButtons()
	{
		if (DataStorage.isGuest())
		{
			btnFacebook.setBackgroundResource(R.drawable.menu_login_btn);
			btnFacebook.setText(getString(R.string.intro_facebook_login));
		}
		else
		{
			btnFacebook.setBackgroundResource(R.drawable.menu_logout_btn);
			btnFacebook.setText(getString(R.string.facebook_logout));
		}

		if (DataStorage.isGold())
		{
			btnPurchase.setText(getString(R.string.extend_gold_membership));
		}
		else
		{
			btnPurchase.setText(getString(R.string.buy_gold_membership));
		}
	}

	
	public void onFacebookError()
	{
		deactivateFBProgressBar();
		toast(R.string.fbLoginFail, false);
		refresh();
	}

	
	/**
	 * Unlike error and cancel, this leaves the Facebook progress bar as it is;
	 * onServerLoginStarted or the failure callbacks hide it.
	 */
	public void onFacebookComplete(boolean alreadyLoggedIn)
	{
		if (!alreadyLoggedIn) {
			toast(R.string.fbLoginSuccess, false);
		}
		logDebug("onFacebookComplete : alreadyLoggedIn :" + alreadyLoggedIn);
		refresh();
	}

	
	public void onFacebookCancel()
	{
		deactivateFBProgressBar();
		refresh();
	}

	public void onFacebookLogoutSuccess() {
		deactivateFBProgressBar();
	}

	public void onFacebookLogoutFail() {
		deactivateFBProgressBar();
	}

	
	/**
	 * Both progress bars are hidden because the failure can come during either the Facebook or the
	 * server phase.
	 */
	public void onConnectionFailed()
	{
		deactivateProgressBar();
		deactivateFBProgressBar();
		toast(R.string.loginFail, true);
	}

	public void onUserDataRetrieved() {
		refresh();
	}

	public void onFriendsDataRetrieved() {
	}

	public void onUserPicRetrieved() {
		refresh();
	}

	
	/**
	 * Swaps the Facebook spinner for the general progress bar as the login moves on to the game
	 * server.
	 */
	public void onServerLoginStarted()
	{
		deactivateFBProgressBar();
		activateProgressBar();
	}

	
	/**
	 * alreadyLoggedIn is not read. Order matters: refresh updates the UI first, the legal check
	 * may start IntroActivity, the GDPR check may finish this activity, and the sunset dialog then
	 * appears only if the activity is not finishing.
	 */
	public void onServerLogin(boolean alreadyLoggedIn)
	{
		deactivateProgressBar();
		refresh();
		checkLegalProcess();
		checkGDPRStatus();
		showSunsetDialog();
	}

	/**
	 * The overridden finish also closes the server connection and clears authResponse, so a
	 * blocked player is logged out as well.
	 */
	private void checkGDPRStatus() {
		logDebug("checkGDPRStatus");
		if (DataStorage.isAuthorized() && DataStorage.isPlayerBlockedByGDPRRequest()) {
			logDebug("Player is in GDPR blocked state!");
			finish();
		}
	}

	/**
	 * A mandatory legal update sends the user to IntroActivity with the LEGAL_KEY extra. An
	 * optional one only reveals the warnLegal marker when the terms or privacy policy changed.
	 */
	private void checkLegalProcess() {
		logDebug("checkLegalProcess");
		if (DataStorage.isAuthorized() && DataStorage.authResponse.hasLegalData()) {
			LegalModel legal = DataStorage.authResponse.legal;
			if (legal.isMandatory()) {
				logDebug("Legal is mandatory!");
				Intent intent = new Intent(getApplicationContext(), IntroActivity.class);
				intent.putExtra(LEGAL_KEY, true);
				startActivity(intent);
			}
			else {
				logDebug("Legal is optional!");
				if (legal.isPpUpdated() || legal.isTosUpdated()) {
					findViewById(R.id.warnLegal).setVisibility(View.VISIBLE);
				}
			}
		}
	}

	
	/**
	 * Runs the same post-login sequence as onServerLogin, with a reconnect toast added.
	 */
	public void onServerReconnected()
	{
		logDebug("onServerReconnected!");
		deactivateProgressBar();
		toast(R.string.loginReconnect, true);
		refresh();
		checkLegalProcess();
		checkGDPRStatus();
		showSunsetDialog();
	}

	
	/**
	 * refresh runs after enableControls and disables the controls again if the session is not
	 * authorized. Players blocked by GDPR leave through finish instead of seeing the generic
	 * failure toast.
	 */
	public void onServerLoginFailed()
	{
		deactivateProgressBar();
		enableControls();
		refresh();

		if (DataStorage.isPlayerBlockedByGDPRRequest()) {
			logDebug("Player is in GDPR blocked state!");
			finish();
		}
		else {
			toast(R.string.loginFail, true);
		}
	}

	
	/**
	 * Controls stay disabled until success or failure re-enables them, so a second start request
	 * cannot be sent from this screen while one is pending.
	 */
	public void onStartGameRequestStarted()
	{
		disableControls();
		activateProgressBar();
	}

	/**
	 * Controls are re-enabled after launching GameActivity so they are usable when the user comes
	 * back.
	 */
	public void onStartGameSuccess(boolean playNow, QueuedSocketReadListener socketReadListener)
	{
		deactivateProgressBar();
		startGameActivity(playNow, socketReadListener);
		enableControls();
	}

	public void onStartGameFailed()
	{
		enableControls();
		deactivateProgressBar();
		// Example with the 5000 ms limit: failures at 0, 3000 and 6000 ms toast at 0 and 6000
		// only. 3000 minus 0 is under the limit and leaves the timestamp unchanged, while 6000
		// minus 0 reaches it.
		long currTime = System.currentTimeMillis();
		// show the failure message at most once per time limit
		if (timeStartGameFailedMsgShown == Long.MIN_VALUE
				|| currTime - timeStartGameFailedMsgShown >= START_GAME_FAILED_MSG_TIME_LIMIT) {
			toast(R.string.startGameFail, false);
			timeStartGameFailedMsgShown = currTime;
		}
	}

	/**
	 * Updates only the score, using the same -1 rule as refresh.
	 */
	public void onUserPointsChanged() {
		if (DataStorage.userPoints != -1) {
			mTxtviewScore.setText("" + DataStorage.userPoints);
		} else {
			mTxtviewScore.setText("");
		}
	}

	
	public void onPingTimeOut()
	{
		toastForApp(R.string.pingTimeOut, true);
	}

	public void onPingTimeOutSuspicious()
	{
		toastForApp(R.string.pingTimeOutSuspicious, true);
	}

	/**
	 * Closes the game screen and renderer resources, then brings this activity forward. CLEAR_TOP
	 * removes activities above it and SINGLE_TOP reuses the running instance, and
	 * startActivityIfNeeded skips the launch if this instance would handle it anyway.
	 */
	public void onReconnectTry()
	{
		disableControls();
		toastForApp(R.string.reconnecting, false);
		activateProgressBar();

		GameActivity.finishActivity();
		Environment.clearRendererResources();

		Intent intent = new Intent(getApplicationContext(), StartActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityIfNeeded(intent, -1);
	}

	/**
	 * Facebook ProgressBar'ını aktif eder
	 */
	protected void activateFBProgressBar()
	{
		if (mProgressBarFB != null)
		{
			mProgressBarFB.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Facebook ProgressBar'ını pasif eder
	 */
	protected void deactivateFBProgressBar()
	{
		if (mProgressBarFB != null)
		{
			mProgressBarFB.setVisibility(View.GONE);
		}
	}

	/**
	 * Search opens only when authorized. Purchase now only shows the sunset dialog, and the
	 * Facebook button either logs a guest in or closes the connection and finishes.
	 */
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.editSearch:
			{
				startSearchActivity();
				break;
			}
			case R.id.btnFacebook:
			{
				if (DataStorage.isGuest())
				{
					ServerManager.getInstance().facebookLogIn();
				}
				else
				{
					ServerManager.getInstance().close();
					finish();
				}
				break;
			}
			case R.id.btnPurchase:
			{
				showSunsetDialog();
				break;
			}
			case R.id.btnCreateTable:
			{
				ServerManager.getInstance().createTable(DataStorage.getName(), false);
				break;
			}
			case R.id.btnPlayNow:
			{
				ServerManager.getInstance().playNow();
				break;
			}
			case R.id.btnSupport:
			{
				showSupportDialog();
				break;
			}
			case R.id.btnAccountInfo:
			{
				showAccountInfoDialog();
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Keeps the dialog's window so onResume can clear FLAG_NOT_TOUCHABLE on it; only the most
	 * recent dialog's window is kept.
	 */
	private void showAccountInfoDialog()
	{
		Dialog dlgAccountInfo = new AccountInfoDlg(this, getWindow());
		dlgAccountInfo.show();
		dialogWindow = dlgAccountInfo.getWindow();
	}
	
	/**
	 * Support and account-info buttons are not in this set and stay usable while a request is
	 * pending.
	 */
	private void disableControls()
	{
		mBtnCreateTable.setEnabled(false);
		mEditSearch.setEnabled(false);
		mBtnPlayNow.setEnabled(false);
		btnFacebook.setEnabled(false);
		btnPurchase.setEnabled(false);
	}

	private void enableControls()
	{
		mBtnCreateTable.setEnabled(true);
		mEditSearch.setEnabled(true);
		mBtnPlayNow.setEnabled(true);
		btnFacebook.setEnabled(true);
		btnPurchase.setEnabled(true);
	}

	
	private void showSupportDialog()
	{
		Dialog dlgSupport = new SupportDlg(this);
		dlgSupport.show();
	}

	private void startSearchActivity()
	{
		if (DataStorage.isAuthorized())
		{
			Intent intent = new Intent(getApplicationContext(), RoomSearchActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Instead of the listener object, the intent carries the id that putListener returns for it.
	 */
	private void startGameActivity(boolean playNow, final QueuedSocketReadListener socketReadListener)
	{
		Intent intent = new Intent(getApplicationContext(), GameActivity.class);
		if (playNow) {
			intent.putExtra(GameActivity.EXTRA_PLAY_NOW, true);
		}
		else {
			intent.putExtra(GameActivity.EXTRA_CREATE_TABLE, true);
		}
		intent.putExtra(GameActivity.EXTRA_SOCKET_READ_LISTENER_ID, QueuedSocketReadListener.putListener(socketReadListener));
		startActivity(intent);
	}

	/**
	 * Any path that closes this screen also closes the shared server connection and drops the auth
	 * response.
	 */
	@Override
	public void finish()
	{
		super.finish();
		ServerManager.getInstance().close();
		DataStorage.authResponse = null;
	}

	/**
	 * Re-claims the game-start listener on each resume and clears FLAG_NOT_TOUCHABLE on this
	 * window and the last dialog window. The legal warning is rechecked only when a dialog window
	 * was recorded.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		ServerManager.getInstance().setGameStartListener(this);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		if(dialogWindow != null) {
			dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
			configureWarnLegalVisibility();
		}
	}

	/**
	 * Hides warnLegal once neither terms nor privacy policy is flagged as updated; showing it is
	 * left to checkLegalProcess.
	 */
	private void configureWarnLegalVisibility() {
		if (DataStorage.isAuthorized() && DataStorage.authResponse.hasLegalData()) {
			LegalModel legalModel = DataStorage.authResponse.legal;
			if(!legalModel.isTosUpdated() && !legalModel.isPpUpdated()) {
				findViewById(R.id.warnLegal).setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Releases the listener as soon as a finishing activity pauses. onDestroy repeats it, which
	 * only sets the listener to null again.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		if (isFinishing())
		{
			cleanUp();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		cleanUp();
	}

	private void cleanUp()
	{
		ServerManager.getInstance().setGameStartListener(null);
	}

	/**
	 * The Facebook API receives the result before the superclass handles it.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d(TAG, "Activity Result handled by Facebook API");
		FacebookAPI.getInstance().authorizeCallback(requestCode, resultCode, data);
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Builds a non-cancelable alert from DataStorage.mobileNotificationResponse. The first button
	 * with a usable link becomes positive, later linked ones become neutral, and unlinked ones
	 * become negative and only close the alert. AlertDialog keeps one button per slot, so for
	 * example links a, b, c leave positive a and neutral c.
	 */
	public void onMobileNotification()
	{
		AlertDialog.Builder notificationBuilder = new AlertDialog.Builder(this);
		notificationBuilder.setMessage(DataStorage.mobileNotificationResponse.text);
		notificationBuilder.setTitle(R.string.mobileNotificationTitle);

		boolean positiveShown = false;

		for (int i = 0; i < DataStorage.mobileNotificationResponse.buttonCount; i++)
		{
			Log.w(this.toString(), "buttonCount: " + DataStorage.mobileNotificationResponse.buttonCount + " / i: " + i + " / Text: " + DataStorage.mobileNotificationResponse.buttonTexts.get(i) + " / link: " + DataStorage.mobileNotificationResponse.buttonLinks.get(i));
			final String link = DataStorage.mobileNotificationResponse.buttonLinks.get(i);

			// A null link, an empty link and the literal text "null" all count as no link.
			if (link != null && !link.equals("") && !link.equals("null"))
			{

				if (positiveShown)
				{
					notificationBuilder.setNeutralButton(DataStorage.mobileNotificationResponse.buttonTexts.get(i), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(link));
							StartActivity.this.startActivity(intent);
						}
					});
				}
				else
				{
					notificationBuilder.setPositiveButton(DataStorage.mobileNotificationResponse.buttonTexts.get(i), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							Log.w(TAG, "Showing Positive");
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(link));
							StartActivity.this.startActivity(intent);
						}
					});
					positiveShown = true;
				}
			}
			else
			{
				notificationBuilder.setNegativeButton(DataStorage.mobileNotificationResponse.buttonTexts.get(i), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						Log.w(TAG, "Closing alert");
						// newAlert is assigned before the dialog is shown, so it is set by the
						// time any button can be pressed.
						newAlert.cancel();
					}
				});
			}

		}

		// Only the buttons can close the alert.
		notificationBuilder.setCancelable(false);
		newAlert = notificationBuilder.create();
		newAlert.show();

	}
	
	/**
	 * Skipped while finishing, for example after the GDPR check has called finish, so no dialog is
	 * shown on a closing activity.
	 */
	private void showSunsetDialog() {
		if (!isFinishing()) {
			Dialog dlgSunset = new SunsetDlg(this);
			dlgSunset.show();
		}
	}
}
