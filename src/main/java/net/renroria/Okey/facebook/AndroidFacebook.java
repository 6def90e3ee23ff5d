/*
 * Wraps the Facebook Android SDK behind FacebookInterface and reports results to the app by
 * posting events on an Otto bus. Instances come from the nested builder, which supplies the friend
 * and game data providers. initialize must then be called with an activity: it registers this
 * object on the bus and hands the login, share and init callbacks to the lifecycle client. Login
 * starts a background flow that fetches the profile first, then friends, invitable friends,
 * achievements and score in parallel, storing them in the me, myFriends and
 * invitableFacebookFriends fields before a success event is posted. Score, achievement and story
 * posts need the publish permission; without it they are queued, a permission request is started,
 * and the queue is drained when the grant comes back through the login callback.
 */
package net.renroria.Okey.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;

import bolts.Continuation;
import bolts.Task;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.internal.WebDialog;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.internal.ShareFeedContent;
import com.facebook.share.widget.ShareDialog;
import com.squareup.otto.Bus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import net.renroria.Okey.facebook.events.FacebookAuthenticationError;
import net.renroria.Okey.facebook.events.FacebookErrorEvent;
import net.renroria.Okey.facebook.events.FacebookFriendsRefreshEvent;
import net.renroria.Okey.facebook.events.FacebookInitializeCompleted;
import net.renroria.Okey.facebook.events.FacebookLoginFailureEvent;
import net.renroria.Okey.facebook.events.FacebookLoginSuccessEvent;
import net.renroria.Okey.facebook.events.FacebookOperationCancelledEvent;
import net.renroria.Okey.facebook.events.FacebookPublishStorySuccessEvent;
import net.renroria.Okey.facebook.events.FacebookRequestDataFetchedEvent;
import net.renroria.Okey.facebook.events.FacebookRequestResultEvent;
import net.renroria.Okey.facebook.lifecycle.AndroidLifeCycleClient;
import net.renroria.Okey.facebook.lifecycle.LifeCycleClientInterface;
import net.renroria.Okey.facebook.model.AchievementModel;
import net.renroria.Okey.facebook.model.FacebookUser;
import net.renroria.Okey.facebook.model.InvitableFacebookFriend;
import net.renroria.Okey.facebook.provider.AndroidFacebookFriendDataProvider;
import net.renroria.Okey.facebook.provider.AndroidFacebookGameDataProvider;
import net.renroria.Okey.facebook.provider.AndroidFacebookProfileDataProvider;
import net.renroria.Okey.facebook.provider.FacebookFriendDataProviderInterface;
import net.renroria.Okey.facebook.provider.FacebookGameDataProviderInterface;
import net.renroria.Okey.facebook.provider.FacebookProfileDataProviderInterface;
import net.renroria.Okey.facebook.provider.response.AchievementsResponse;
import net.renroria.Okey.facebook.provider.response.InstalledFriendsResponse;
import net.renroria.Okey.facebook.provider.response.InvitableFriendsResponse;
import net.renroria.Okey.facebook.provider.response.ProfileDataResponse;
import net.renroria.Okey.facebook.provider.response.ScoreResponse;
import net.renroria.Okey.log.Logger;
import net.renroria.Okey.utils.TaskExecutorInterface;
import net.renroria.Okey.net.TextUtils;

import org.json.JSONObject;

public class AndroidFacebook implements FacebookInterface {

	/**
	 * Filled by getProfilePictureUrl with the user id, then the width, then the height, in that
	 * order.
	 */
	private static final String FACEBOOK_PROFILE_PICTURE_URL_TEMPLATE = "http://graph.facebook.com/%s/picture?width=%s&height=%s";
	/**
	 * Read permissions asked for on login and by requestMissingPermissions; PUBLIC_PROFILE being
	 * among the granted set is what extractPermissionAction treats as a login.
	 */
	public static final List<String> LOGIN_PERMISSIONS = Arrays.asList(PermissionType.PUBLIC_PROFILE.toString(), PermissionType.EMAIL.toString(), PermissionType.USER_FRIENDS.toString());

	private final Logger logger;
	private final TaskExecutorInterface taskExecutor;
	private final Bus eventBus;
	/**
	 * Replaceable through the package-private setter; every token, permission and authentication
	 * call in this class goes through it.
	 */
	private LifeCycleClientInterface lifeCycleClient;
	/**
	 * Not set by the constructor; AndroidFacebookBuilder.build sets it, and the installed-friends
	 * and invitable-friends tasks dereference it.
	 */
	private FacebookFriendDataProviderInterface friendsDataProvider;
	private FacebookProfileDataProviderInterface profileDataProvider;
	/**
	 * Also set only by AndroidFacebookBuilder.build; the score and achievement tasks dereference
	 * it.
	 */
	private FacebookGameDataProviderInterface gameDataProvider;

	/**
	 * Set by initialize; every dialog, UI-thread hop and preference write uses it, so initialize
	 * must run before any of them.
	 */
	private Activity activity;
	/**
	 * Null until a profile fetch succeeds; the score and achievement tasks read its user id and
	 * their result handlers write into it.
	 */
	private FacebookUser me;

	/**
	 * These start as empty lists, so success and refresh events carry an empty list rather than
	 * null when a fetch fails. A failed fetch keeps the previous value.
	 */
	private List<FacebookUser> myFriends = Collections.emptyList();
	private List<InvitableFacebookFriend> invitableFacebookFriends = Collections.emptyList();

	/**
	 * Null means no prefix or postfix is added to published story names.
	 */
	private String publishStoryNamePrefix = null;
	private String publishStoryNamePostfix = null;

	/**
	 * Publish-dependent requests waiting for the publish permission. Items are added and drained
	 * only inside runOnUiThread blocks, which keeps every access on the UI thread.
	 */
	private final List<GraphRequest> toBeProcessedGraphRequestList = new ArrayList<GraphRequest>();

	/**
	 * Private: instances come from AndroidFacebookBuilder.build, which also supplies the friend
	 * and game providers that this constructor leaves null.
	 */
	private AndroidFacebook(Bus eventBus, Logger logger, TaskExecutorInterface taskExecutor) {
		this.taskExecutor = taskExecutor;
		this.eventBus = eventBus;
		this.logger = logger;
		this.lifeCycleClient = new AndroidLifeCycleClient();
		this.profileDataProvider = new AndroidFacebookProfileDataProvider();
	}

	/**
	 * Must run before login or any dialog call. It stores the activity, subscribes this object on
	 * the bus, and passes the login, share and initialize callbacks to the lifecycle client.
	 */
	public void initialize(Activity activity) {
		logger.d("Initializing facebook SDK...");
		this.activity = activity;
		this.eventBus.register(this);
		lifeCycleClient.initialize(activity, createFacebookCallback(), createShareCallback(), createInitializeCallback());
	}

	/**
	 * Posts FacebookInitializeCompleted once the SDK reports that it is ready.
	 */
	private FacebookSdk.InitializeCallback createInitializeCallback() {
		return new FacebookSdk.InitializeCallback() {
			@Override
			public void onInitialized() {
				eventBus.post(new FacebookInitializeCompleted());
			}
		};
	}

	/**
	 * Share results are only logged; no bus event is posted for them.
	 */
	private FacebookCallback<Sharer.Result> createShareCallback() {
		return new FacebookCallback<Sharer.Result>() {
			@Override
			public void onSuccess(Sharer.Result result) {
				logger.d("Facebook share success for postId :" + result.getPostId());
			}

			@Override
			public void onCancel() {
				logger.d("Facebook share cancelled!");
			}

			@Override
			public void onError(FacebookException e) {
				logger.e("Facebook share error!", e);
			}
		};
	}

	/**
	 * Both read and publish authentication results arrive here, so a success is routed by which
	 * permissions were just granted.
	 */
	private FacebookCallback<LoginResult> createFacebookCallback() {
		return new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				onPermissionsGrantedSuccessfully(loginResult);
			}

			@Override
			public void onCancel() {
				onLoginCancel();
			}

			@Override
			public void onError(FacebookException error) {
				onAuthenticationError(error);
			}
		};
	}

	private void onPermissionsGrantedSuccessfully(LoginResult loginResult) {
		logger.d("onPermissionsGrantedSuccessfully : " + loginResult.getRecentlyGrantedPermissions());
		// Example: a recently granted set of only USER_FRIENDS gives FRIENDS and refreshes the
		// data lists. A set with none of the three known permissions falls to the default branch
		// and posts an authentication error.
		switch (extractPermissionAction(loginResult.getRecentlyGrantedPermissions())) {
			case LOGIN:
				onLoginSuccess();
				break;
			case FRIENDS:
				onPermissionsRefreshed();
				break;
			case PUBLISH:
				onPublishPermissionsResult();
				break;
			default:
				onAuthenticationError(new Exception("Unexpected granted permissions : " + loginResult.getRecentlyGrantedPermissions()));
		}
	}

	/**
	 * Checks in a fixed order: PUBLIC_PROFILE, then USER_FRIENDS, then PUBLISH_ACTIONS. A set
	 * holding both PUBLIC_PROFILE and USER_FRIENDS yields LOGIN, so a full login never counts as a
	 * friends refresh. An empty set yields ERROR.
	 */
	static PermissionAction extractPermissionAction(Set<String> permissions) {
		return permissions.contains(PermissionType.PUBLIC_PROFILE.toString()) ? PermissionAction.LOGIN :
				permissions.contains(PermissionType.USER_FRIENDS.toString()) ? PermissionAction.FRIENDS :
						permissions.contains(PermissionType.PUBLISH_ACTIONS.toString()) ? PermissionAction.PUBLISH :
								PermissionAction.ERROR;
	}

	/**
	 * If the grant did not include the publish permission, queued requests stay queued until a
	 * later publish grant.
	 */
	private void onPublishPermissionsResult() {
		if (hasPublishPermission()) {
			this.processPendingGraphRequests();
		}
	}

	/**
	 * Drains the queue in FIFO order on the UI thread. Each request is removed before it is
	 * started, so a later drain never sends it again.
	 */
	private void processPendingGraphRequests() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				while (!toBeProcessedGraphRequestList.isEmpty()) {
					toBeProcessedGraphRequestList.remove(0).executeAsync();
				}
			}
		});
	}

	/**
	 * Refetches friends, invitables, achievements and score. createRemainingDataTasks posts its
	 * own FacebookLoginSuccessEvent first; this continuation then posts
	 * FacebookFriendsRefreshEvent with the updated lists.
	 */
	private void onPermissionsRefreshed() {
		createRemainingDataTasks().continueWith(new Continuation<Void, Void>() {
			@Override
			public Void then(Task<Void> task) throws Exception {
				logger.d("Friends retrieved!!!");
				eventBus.post(new FacebookFriendsRefreshEvent(myFriends, invitableFacebookFriends));
				return null;
			}
		});
	}

	private void onLoginSuccess() {
		logger.d("onLoginSuccess");
		startDataFetchFlow();
	}

	private void onLoginCancel() {
		logger.d("onLoginCancel");
		eventBus.post(new FacebookOperationCancelledEvent());
	}

	/**
	 * The exception is only logged; the posted event carries no details of it.
	 */
	private void onAuthenticationError(Exception error) {
		logger.e("onAuthenticationError", error);
		eventBus.post(new FacebookAuthenticationError());
	}

	@Override
	public void login() {
		// A token that is still valid skips the login dialog; a missing or expired one shows it.
		if (!isSessionValid()) {
			logger.d("Login flow started!!!");
			lifeCycleClient.authenticateReadPermissions(LOGIN_PERMISSIONS);
		}
		else {
			startDataFetchFlow();
		}
	}

	/**
	 * Runs the blocking provider call on the executor. An unsuccessful response becomes a faulted
	 * task by rethrowing its exception, which startDataFetchFlow inspects.
	 */
	private Task<FacebookUser> getMyProfileDataTask() {
		return Task.call(new Callable<FacebookUser>() {
			@Override
			public FacebookUser call() throws Exception {
				ProfileDataResponse profileDataResponse = profileDataProvider.getMyProfileData(lifeCycleClient.getAccessToken());
				if (!profileDataResponse.isSuccessful()) {
					throw profileDataResponse.getException();
				}
				return profileDataResponse.getFacebookUser();
			}
		}, taskExecutor.getExecutorService());
	}

	/**
	 * Runs in two stages. The first continuation always runs and either stores me or posts
	 * FacebookLoginFailureEvent; it returns the same task, so onSuccess skips the data tasks when
	 * the profile fetch faulted. Nothing waits on the returned chain, so results surface only as
	 * bus events.
	 */
	private void startDataFetchFlow() {
		logger.d("Granted permissions : " + lifeCycleClient.getActiveSessionPermissions());
		getMyProfileDataTask().continueWithTask(new Continuation<FacebookUser, Task<FacebookUser>>() {
			@Override
			public Task<FacebookUser> then(Task<FacebookUser> facebookUserTask) throws Exception {
				processProfileDataFetchResult(facebookUserTask);
				return facebookUserTask;
			}
		}, taskExecutor.getExecutorService()).onSuccess(new Continuation<FacebookUser, Task<Void>>() {
			@Override
			public Task<Void> then(Task<FacebookUser> task) throws Exception {
				return createRemainingDataTasks();
			}
		}, taskExecutor.getExecutorService());
	}

	/**
	 * Each of the four data tasks logs its own failure before rethrowing, so the result handlers
	 * below only need to skip faulted tasks.
	 */
	private Task<List<FacebookUser>> getInstalledFriendsTask() {
		return Task.call(new Callable<List<FacebookUser>>() {
			@Override
			public List<FacebookUser> call() throws Exception {
				InstalledFriendsResponse installedFriendsResponse = friendsDataProvider.getInstalledFriends(lifeCycleClient.getAccessToken());
				if (!installedFriendsResponse.isSuccessful()) {
					logError(installedFriendsResponse.getException(), "Installed friends task error : " + installedFriendsResponse.getErrorMessage());
					throw installedFriendsResponse.getException();
				}
				return installedFriendsResponse.getInstalledFriends();
			}
		}, taskExecutor.getExecutorService());
	}

	private Task<List<InvitableFacebookFriend>> getInvitableFriendsTask() {
		return Task.call(new Callable<List<InvitableFacebookFriend>>() {
			@Override
			public List<InvitableFacebookFriend> call() throws Exception {
				InvitableFriendsResponse invitableFriendsResponse = friendsDataProvider.getInvitableFriends(lifeCycleClient.getAccessToken());
				if (!invitableFriendsResponse.isSuccessful()) {
					logError(invitableFriendsResponse.getException(), "Invitable facebook friends task error : " + invitableFriendsResponse.getErrorMessage());
					throw invitableFriendsResponse.getException();
				}
				return invitableFriendsResponse.getInvitableFriendList();
			}
		}, taskExecutor.getExecutorService());
	}

	/**
	 * Reads me.getUserId, so it must only be created after a profile fetch has stored me; in
	 * startDataFetchFlow the onSuccess stage ensures this.
	 */
	private Task<Integer> getScoreTask() {
		return Task.call(new Callable<Integer>() {
			@Override
			public Integer call() throws Exception {
				ScoreResponse scoreResponse = gameDataProvider.getScore(lifeCycleClient.getAccessToken(), me.getUserId());
				if (!scoreResponse.isSuccessful()) {
					logError(scoreResponse.getException(), "Score task error : " + scoreResponse.getErrorMessage());
					throw scoreResponse.getException();
				}
				return scoreResponse.getScore();
			}
		}, taskExecutor.getExecutorService());
	}

	private Task<List<AchievementModel>> getAchievementsTask() {
		return Task.call(new Callable<List<AchievementModel>>() {
			@Override
			public List<AchievementModel> call() throws Exception {
				AchievementsResponse achievementsResponse = gameDataProvider.getAchievements(lifeCycleClient.getAccessToken(), me.getUserId());
				if (!achievementsResponse.isSuccessful()) {
					logError(achievementsResponse.getException(), "Achievement task error : " + achievementsResponse.getErrorMessage());
					throw achievementsResponse.getException();
				}
				return achievementsResponse.getAchievements();
			}
		}, taskExecutor.getExecutorService());
	}

	/**
	 * Starts all four tasks at once on the executor, then waits for every one of them. whenAll
	 * faults if any task faults, but continueWith runs anyway, and each result is applied only
	 * when its own task succeeded. Example: if invitable friends fail and the rest succeed,
	 * myFriends, achievements and score are updated and invitableFacebookFriends keeps its old
	 * value.
	 */
	private Task<Void> createRemainingDataTasks() {
		final List<Task<?>> taskList = new ArrayList<Task<?>>();
		final Task<List<FacebookUser>> installedFriendsTask = getInstalledFriendsTask();
		final Task<List<InvitableFacebookFriend>> invitableFriendsTask = getInvitableFriendsTask();
		final Task<List<AchievementModel>> achievementsTask = getAchievementsTask();
		final Task<Integer> scoreTask = getScoreTask();
		taskList.add(installedFriendsTask);
		taskList.add(invitableFriendsTask);
		taskList.add(achievementsTask);
		taskList.add(scoreTask);
		return Task.whenAll(taskList).continueWith(new Continuation<Void, Void>() {
			@Override
			public Void then(Task<Void> task) throws Exception {
				logger.d("All data tasks completed!");
				processInstalledFriendsTaskResult(installedFriendsTask);
				processInvitableFriendsTaskResult(invitableFriendsTask);
				processAchievementsTaskResult(achievementsTask);
				processScoreTaskResult(scoreTask);
				// Posted no matter how many data tasks failed, carrying whatever values the fields
				// hold at this point.
				eventBus.post(new FacebookLoginSuccessEvent(me, myFriends, invitableFacebookFriends));
				return null;
			}
		}, taskExecutor.getExecutorService());
	}

	/**
	 * A failed score leaves me's previous score in place; the error was already logged inside the
	 * task.
	 */
	private void processScoreTaskResult(Task<Integer> scoreTask) {
		if (isTaskCompletedSuccessfully(scoreTask)) {
			me.setScore(scoreTask.getResult());
		}
	}

	/**
	 * A failed fetch leaves me's previous achievements in place, as with the score.
	 */
	private void processAchievementsTaskResult(Task<List<AchievementModel>> achievementsTask) {
		if (isTaskCompletedSuccessfully(achievementsTask)) {
			me.setAchievements(achievementsTask.getResult());
		}
	}

	/**
	 * getError is non-null only for a faulted task; the failure event carries just the message
	 * text.
	 */
	private void processProfileDataFetchResult(Task<FacebookUser> facebookUserTask) {
		if (facebookUserTask.getError() != null) {
			logError(facebookUserTask.getError(), "Profile data fetch error : " + facebookUserTask.getError().getMessage());
			handleFacebookLoginFailure(facebookUserTask.getError().getMessage());
		}
		else {
			me = facebookUserTask.getResult();
		}
	}

	/**
	 * After whenAll every task has finished, so the else branch covers the faulted case and only
	 * adds a log line.
	 */
	private void processInvitableFriendsTaskResult(Task<List<InvitableFacebookFriend>> invitableFriendsTask) {
		if (isTaskCompletedSuccessfully(invitableFriendsTask)) {
			invitableFacebookFriends = invitableFriendsTask.getResult();
			logger.d("Invitables retrieved : " + invitableFacebookFriends);
		}
		else if (invitableFriendsTask.getError() != null) {
			logger.e("Invitable friends couldn't be fetched", invitableFriendsTask.getError());
		}
	}

	private void processInstalledFriendsTaskResult(Task<List<FacebookUser>> installedFriendsTask) {
		if (isTaskCompletedSuccessfully(installedFriendsTask)) {
			myFriends = installedFriendsTask.getResult();
			logger.d("Friends retrieved : " + myFriends);
		}
		else if (installedFriendsTask.getError() != null) {
			logger.e("Installed friends couldn't be fetched", installedFriendsTask.getError());
		}
	}

	/**
	 * True only for a finished task with no error; this keeps getResult from being read on a
	 * faulted task.
	 */
	private static boolean isTaskCompletedSuccessfully(Task<?> task) {
		return task.isCompleted() && task.getError() == null;
	}

	/**
	 * Sets the application id on the lifecycle client before the normal login, so the id is in
	 * place if the login dialog is shown.
	 */
	@Override
	public void login(String applicationId) {
		lifeCycleClient.setApplicationId(applicationId);
		login();
	}

	@Override
	public void logout() {
		lifeCycleClient.logOut();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		lifeCycleClient.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Dereferences the token directly, so it throws NullPointerException when there is none; check
	 * isSessionValid first.
	 */
	@Override
	public String getMyAccessToken() {
		return lifeCycleClient.getAccessToken().getToken();
	}

	private void handleFacebookLoginFailure(String errorMessage) {
		eventBus.post(new FacebookLoginFailureEvent(errorMessage));
	}

	/**
	 * Returns an empty string rather than null before a profile has been fetched.
	 */
	@Override
	public String getMyUserId() {
		return this.me != null ? this.me.getUserId() : "";
	}

	@Override
	public boolean isSessionValid() {
		AccessToken accessToken = lifeCycleClient.getAccessToken();

		return accessToken != null && !accessToken.isExpired();
	}

	/**
	 * frictionless is sent as the string "1", and the dialog is built and shown on the UI thread.
	 * No requestCode is put in this bundle, so createRequestDialog reads Bundle's default of 0 and
	 * results of this overload carry request code 0.
	 */
	@Override
	public void sendApplicationRequest(List<String> facebookUserIdList, String message, final String title) {
		final Bundle parameters = new Bundle();
		parameters.putString("title", title);
		parameters.putString("message", message);
		parameters.putString("frictionless", "1");

		// The 'to' entry is added only when the joined id string is non-null.
		final String to = getListOfUsersAsString(facebookUserIdList);
		if (to != null) {
			parameters.putString("to", to);
		}

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				WebDialog requestDialog = createRequestDialog(parameters);
				requestDialog.show();
			}
		});
	}

	/**
	 * Same as the overload above, but it stores requestCode in the bundle so the result event can
	 * be matched to the caller.
	 */
	@Override
	public void sendApplicationRequest(List<String> facebookUserIdList, String message, final String title, int requestCode) {
		final Bundle parameters = new Bundle();
		parameters.putString("title", title);
		parameters.putString("message", message);
		parameters.putInt("requestCode", requestCode);
		parameters.putString("frictionless", "1");

		final String to = getListOfUsersAsString(facebookUserIdList);
		if (to != null) {
			parameters.putString("to", to);
		}

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				WebDialog requestDialog = createRequestDialog(parameters);
				requestDialog.show();
			}
		});
	}

	/**
	 * Produces the comma-separated 'to' value that the request dialog receives.
	 */
	private String getListOfUsersAsString(List<String> facebookUserIdList) {
		return TextUtils.join(facebookUserIdList, ",");
	}

	/**
	 * Reads requestCode before building so the listener can tag the event. An error gives ERROR
	 * with its message; a result without a 'request' id is treated as CANCELLED; anything else
	 * gives SUCCESS with the invited friend ids and the request id.
	 */
	private WebDialog createRequestDialog(final Bundle parameters) {
		final int requestCode = parameters.getInt("requestCode");
		return (new WebDialog.Builder(activity, "apprequests", parameters))
				.setOnCompleteListener(new WebDialog.OnCompleteListener() {
					public void onComplete(Bundle values, FacebookException error) {
						FacebookRequestResultEvent event = null;

						if (error != null) {
							logError(error, "FacebookRequest error : " + error.getMessage());
							event = new FacebookRequestResultEvent(FacebookRequestResultEvent.ResultType.ERROR, error.getMessage(), null, null);
						}
						else {
							logger.d("FacebookRequest success : " + values);

							final String requestId = values.getString("request");
							final List<String> friendIDs = new ArrayList<String>();

							if (requestId == null) {
								event = new FacebookRequestResultEvent(FacebookRequestResultEvent.ResultType.CANCELLED, null, null, requestId);
							}
							else {
								// For each invited friend, records the invite time in seconds
								// since the epoch under the invite tag plus the friend id, in the
								// activity's private preferences. Each write commits
								// synchronously.
								SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
								parseFriendUserIDs(values, friendIDs);
								for (String friendID : friendIDs) {
									sharedPref.edit().putLong(INVITE_PREF_TAG + friendID, System.currentTimeMillis() / 1000).commit();
								}

								event = new FacebookRequestResultEvent(FacebookRequestResultEvent.ResultType.SUCCESS, null, friendIDs, requestId);
							}
						}
						// Every branch above assigns event, so setRequestCode is never called on
						// null.
						event.setRequestCode(requestCode);
						eventBus.post(event);
					}
				}).build();
	}

	/**
	 * Reads the indexed keys to[0], to[1] and so on, stopping at the first key whose value is
	 * null. Empty ids are skipped without stopping; for example, to[0]="7", to[1]="" and to[2]
	 * absent give ["7"].
	 */
	private void parseFriendUserIDs(Bundle values, final List<String> friendIDs) {
		String userID = null;
		int nextID = 0;
		do {
			userID = values.getString("to[" + nextID + "]");
			if (!TextUtils.isNullOrEmpty(userID)) {
				friendIDs.add(userID);
			}
			++nextID;
		}
		while (userID != null);
	}

	/**
	 * The score is posted as a decimal string. The callback only logs, and no bus event reports
	 * the outcome.
	 */
	@Override
	public void sendScore(final int score) {
		Bundle scoreBundle = new Bundle();
		scoreBundle.putString("score", String.valueOf(score));
		GraphRequest scoresRequest = new GraphRequest(lifeCycleClient.getAccessToken(), "me/scores", scoreBundle, HttpMethod.POST);
		scoresRequest.setCallback(new GraphRequest.Callback() {
			@Override
			public void onCompleted(GraphResponse graphResponse) {
				if (graphResponse.getError() != null) {
					logError(graphResponse.getError().getException(), "Score submit error : " + graphResponse.getError().toString());
				}
				else {
					logger.d("Score submitted : " + score);
				}
			}
		});

		executePublishPermissionDependentGraphRequest(scoresRequest);
	}

	/**
	 * The permission check and the queueing both happen on the UI thread, the same thread
	 * processPendingGraphRequests drains on. Without the permission, the request is queued and a
	 * publish request is started; each call made while waiting starts another request and adds
	 * another entry.
	 */
	private void executePublishPermissionDependentGraphRequest(final GraphRequest graphRequest) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (hasPublishPermission()) {
					graphRequest.executeAsync();
				}
				else {
					toBeProcessedGraphRequestList.add(graphRequest);
					lifeCycleClient.authenticatePublishPermissions();
				}
			}
		});
	}

	/**
	 * Same flow as sendScore: a POST to me/achievements with the achievement link, whose outcome
	 * is only logged.
	 */
	@Override
	public void unlockAchievement(final String achievementLink) {
		Bundle achievementBundle = new Bundle();
		achievementBundle.putString("achievement", achievementLink);
		GraphRequest unlockRequest = new GraphRequest(lifeCycleClient.getAccessToken(), "me/achievements", achievementBundle, HttpMethod.POST);

		unlockRequest.setCallback(new GraphRequest.Callback() {
			@Override
			public void onCompleted(GraphResponse graphResponse) {
				if (graphResponse.getError() != null) {
					logError(graphResponse.getError().getException(), "Achievement unlock error : " + graphResponse.getError().toString());
				}
				else {
					logger.d("Achievement unlocked : " + achievementLink);
				}
			}
		});

		executePublishPermissionDependentGraphRequest(unlockRequest);
	}

	/**
	 * Uses the same edge and parameter as unlockAchievement, but with HTTP DELETE.
	 */
	@Override
	public void deleteAchievement(final String achievementLink) {
		Bundle achievementBundle = new Bundle();
		achievementBundle.putString("achievement", achievementLink);
		GraphRequest deleteRequest = new GraphRequest(lifeCycleClient.getAccessToken(), "me/achievements", achievementBundle, HttpMethod.DELETE);

		deleteRequest.setCallback(new GraphRequest.Callback() {
			@Override
			public void onCompleted(GraphResponse graphResponse) {
				if (graphResponse.getError() != null) {
					logError(graphResponse.getError().getException(), "Achievement delete error : " + graphResponse.getError().toString());
				}
				else {
					logger.d("Achievement deleted : " + achievementLink);
				}
			}
		});

		executePublishPermissionDependentGraphRequest(deleteRequest);
	}

	/**
	 * The result comes back as FacebookPublishStorySuccessEvent or FacebookErrorEvent tagged with
	 * requestID, possibly after a publish permission prompt.
	 */
	@Override
	public void publishStory(String name, String caption, String description, String link, String picture, final int requestID) {
		Bundle publishStoryBundle = preparePublishBundle(name, caption, description, link, picture);

		GraphRequest publishRequest = createPublishStoryGraphRequest(publishStoryBundle, requestID);
		executePublishPermissionDependentGraphRequest(publishRequest);
	}

	private GraphRequest createPublishStoryGraphRequest(Bundle publishStoryBundle, final int requestID) {
		return new GraphRequest(lifeCycleClient.getAccessToken(), "me/feed", publishStoryBundle, HttpMethod.POST,
				new GraphRequest.Callback() {
					@Override
					public void onCompleted(GraphResponse graphResponse) {
						if (graphResponse.getError() != null) {
							FacebookRequestError requestError = graphResponse.getError();
							logError(graphResponse.getError().getException(), "Faceboook publish story request error : " + graphResponse.getError().toString());
							eventBus.post(new FacebookErrorEvent(requestError.getErrorMessage(), requestError.getErrorCode(), requestID));
						}
						else {
							// If the body is missing or has no id, the exception is caught and the
							// success event is still posted, with a null postId.
							JSONObject graphResponseJson = graphResponse.getJSONObject();
							String postId = null;
							try {
								postId = graphResponseJson.getString("id");
							} catch (Exception e) {
								logger.e("JSON error on publish request callback :" + e.getMessage(), e);

							}
							eventBus.post(new FacebookPublishStorySuccessEvent(postId, requestID));
						}
					}
				});
	}

	/**
	 * Reads the current session's permissions on each call, so a grant made after startup is seen
	 * at once.
	 */
	private boolean hasPublishPermission() {
		return lifeCycleClient.getActiveSessionPermissions().contains(PermissionType.PUBLISH_ACTIONS.toString());
	}

	private Bundle preparePublishBundle(String name, String caption, String description, String link, String picture) {
		Bundle publishStoryBundle = new Bundle();
		publishStoryBundle.putString("name", getProcessedPublishStoryName(name));
		publishStoryBundle.putString("caption", caption);
		publishStoryBundle.putString("description", description);
		publishStoryBundle.putString("link", link);
		publishStoryBundle.putString("picture", picture);
		return publishStoryBundle;
	}

	/**
	 * Joins prefix, name and postfix with single spaces and treats a null name as empty. Example:
	 * prefix "A", name "B" and no postfix give "A B"; prefix "A" with a null name gives "A " with
	 * the trailing space kept.
	 */
	private String getProcessedPublishStoryName(String name) {
		StringBuilder sb = new StringBuilder();
		if (publishStoryNamePrefix != null) {
			sb.append(publishStoryNamePrefix).append(" ");
		}
		sb.append(name == null ? "" : name);
		if (publishStoryNamePostfix != null) {
			sb.append(" ").append(publishStoryNamePostfix);
		}
		return sb.toString();
	}

	/**
	 * Returns true when a publish permission request was started and false when the permission is
	 * already held. The grant outcome arrives later through the login callback.
	 */
	@Override
	public boolean requestPublishPermissions() {
		logger.d("requestPublishPermissions");
		boolean isPublishPermissionRequested = true;
		if (hasPublishPermission()) {
			logger.d("hasPublishPermission");
			isPublishPermissionRequested = false;
		}
		else {
			lifeCycleClient.authenticatePublishPermissions();
		}
		return isPublishPermissionRequested;
	}

	@Override
	public FacebookUser getMe() {
		return me;
	}

	/**
	 * Unlike sendApplicationRequest, the dialog result here is only logged and no event is posted.
	 */
	@Override
	public void sendRequest(String message, String userID, String data) {
		Bundle params = new Bundle();
		params.putString("message", message);
		params.putString("to", userID);
		params.putString("data", data);
		params.putString("frictionless", "1");

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				WebDialog requestDialog = (new WebDialog.Builder(activity, "apprequests", params))
						.setOnCompleteListener(new WebDialog.OnCompleteListener() {
							public void onComplete(Bundle values, FacebookException error) {
								if (error != null) {
									logger.e("Sending request failed", error);
								}
								else {
									logger.d("Request sent!");
								}
							}
						})
						.build();

				requestDialog.show();
			}
		});
	}

	/**
	 * The request id is used directly as the Graph path. A success event is posted only when the
	 * response has a data object. A missing data key makes getJSONObject throw; that case and any
	 * response error are only logged, so callers get no event on failure.
	 */
	@Override
	public void getRequestData(final String inRequestId) {
		final GraphRequest req = new GraphRequest(lifeCycleClient.getAccessToken(), inRequestId, null, HttpMethod.GET,
				new GraphRequest.Callback() {
					@Override
					public void onCompleted(GraphResponse graphResponse) {
						FacebookRequestDataFetchedEvent event = new FacebookRequestDataFetchedEvent();

						logger.d("Request data retrieved : " + graphResponse);

						if (graphResponse.getError() == null) {
							JSONObject respData;
							try {
								respData = graphResponse.getJSONObject().getJSONObject("data");
								if (respData != null) {
									event.requestID = inRequestId;
									event.success = true;
									event.data = respData.toString();
									eventBus.post(event);
								}
							} catch (Exception ex) {
								onGetRequestDataError(ex);
							}
						}
						else {
							onGetRequestDataError(graphResponse.getError().getException());
						}
					}
				});

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				req.executeAsync();
			}
		});
	}

	private void onGetRequestDataError(Exception ex) {
		logger.e("GraphResponse get error", ex);
	}

	/**
	 * Deletes the object at the request id on the UI thread; the completion callback only logs the
	 * id.
	 */
	@Override
	public void deleteRequest(final String inRequestId) {

		final GraphRequest req = GraphRequest.newDeleteObjectRequest(lifeCycleClient.getAccessToken(), inRequestId,
				new GraphRequest.Callback() {
					@Override
					public void onCompleted(GraphResponse graphResponse) {

						logger.d("Request removed : " + inRequestId);
					}
				});

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				req.executeAsync();
			}
		});
	}

	/**
	 * Example: user id "42", width 100 and height 50 fill the template with 42, 100 and 50, in
	 * that order.
	 */
	@Override
	public String getProfilePictureUrl(String userId, int width, int height) {
		return String.format(FACEBOOK_PROFILE_PICTURE_URL_TEMPLATE, userId, width, height);
	}

	@Override
	public void setPublishStoryNamePrefix(String prefix) {
		this.publishStoryNamePrefix = prefix;
	}

	@Override
	public void setPublishStoryNamePostfix(String postfix) {
		this.publishStoryNamePostfix = postfix;
	}

	/**
	 * Does nothing when the share dialog cannot show feed content. The title maps to the link name
	 * and the subtitle to the link caption.
	 */
	@Override
	public void openFacebookDialog(String link, String title, String picture, String subtitle, String description) {
		if (ShareDialog.canShow(ShareFeedContent.class)) {
			ShareFeedContent shareFeedContent = new ShareFeedContent.Builder().setLink(link).setLinkName(title).setLinkCaption(subtitle).setLinkDescription(description).setPicture(picture).build();
			ShareDialog.show(activity, shareFeedContent);
		}

	}

	@Override
	public Set<String> getActiveSessionPermissions() {
		return lifeCycleClient.getActiveSessionPermissions();
	}

	/**
	 * Reopens the read-permission login with the same list. A resulting grant that holds
	 * USER_FRIENDS but not PUBLIC_PROFILE is then handled as FRIENDS.
	 */
	@Override
	public void requestMissingPermissions() {
		lifeCycleClient.authenticateReadPermissions(LOGIN_PERMISSIONS);
	}

	/**
	 * Public, unlike the other setters; it replaces the provider used by later profile fetches.
	 */
	public void setProfileDataProvider(FacebookProfileDataProviderInterface profileDataProvider) {
		this.profileDataProvider = profileDataProvider;
	}

	/**
	 * Package-private so code in this package can substitute the client. Set it before initialize,
	 * since initialize hands the callbacks to whichever client is current.
	 */
	void setLifeCycleClient(LifeCycleClientInterface lifeCycleClient) {
		this.lifeCycleClient = lifeCycleClient;
	}

	void setFriendsDataProvider(FacebookFriendDataProviderInterface friendsDataProvider) {
		this.friendsDataProvider = friendsDataProvider;
	}

	void setGameDataProvider(FacebookGameDataProviderInterface gameDataProvider) {
		this.gameDataProvider = gameDataProvider;
	}

	private void logError(Exception exception, String message) {
		logger.e(message, exception);
	}

	@Override
	public void openPage(String pageID) {
		Uri pageURI = Uri.parse("https://m.facebook.com/" + pageID);
		try {
			ApplicationInfo info = activity.getPackageManager().getApplicationInfo("com.facebook.katana", 0);
			if (info.enabled) {
				pageURI = Uri.parse("fb://facewebmodal/f?href=https://m.facebook.com/" + pageID);
			}
		} catch (Exception ex) {
		}
		activity.startActivity(new Intent(Intent.ACTION_VIEW, pageURI));
	}

	/**
	 * Collects feature settings. All features are off and the invitable count is 0 unless the
	 * enable methods are called.
	 */
	public static class AndroidFacebookBuilder {

		boolean scoresEnabled;
		boolean achievementsEnabled;
		int invitableFriendCount;

		/**
		 * Negative counts clamp to 0 (for example, -3 stores 0); the count is passed to the friend
		 * data provider.
		 */
		public AndroidFacebookBuilder enableInvitableFriends(int count) {
			invitableFriendCount = count < 0 ? 0 : count;
			return this;
		}

		public AndroidFacebookBuilder enableScores() {
			scoresEnabled = true;
			return this;
		}

		public AndroidFacebookBuilder enableAchievements() {
			achievementsEnabled = true;
			return this;
		}

		/**
		 * The only way to obtain an instance. It creates the object, then installs friend and game
		 * providers built from the collected settings, each given the same logger.
		 */
		public AndroidFacebook build(Bus eventBus, Logger logger, TaskExecutorInterface taskExecutor) {
			AndroidFacebook facebook = new AndroidFacebook(eventBus, logger, taskExecutor);
			FacebookFriendDataProviderInterface friendDataProvider = new AndroidFacebookFriendDataProvider(logger, invitableFriendCount);
			FacebookGameDataProviderInterface gameDataProvider = new AndroidFacebookGameDataProvider(logger, achievementsEnabled, scoresEnabled);
			facebook.setFriendsDataProvider(friendDataProvider);
			facebook.setGameDataProvider(gameDataProvider);
			return facebook;
		}
	}
}
