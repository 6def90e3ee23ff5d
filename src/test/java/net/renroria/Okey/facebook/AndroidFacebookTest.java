/*
 * Drives AndroidFacebook against the settings file that FacebookStandIn writes. The client is
 * observed only through its Otto bus events, its session getters, log lines under the tag "Okey",
 * started activities and the activity's preferences. Each test chooses a login outcome and a
 * publish answer, builds the client on a plain Activity, and then idles the main looper until an
 * event count or a log prefix appears. The settings are rewritten in the middle of some tests, so
 * a later login or permission request sees the new answer.
 */
package net.renroria.Okey.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.squareup.otto.ThreadEnforcer;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.stream.Collectors;

import net.renroria.Okey.AppTestBase;
import net.renroria.Okey.FacebookStandIn;
import net.renroria.Okey.facebook.events.FacebookAuthenticationError;
import net.renroria.Okey.facebook.events.FacebookLoginSuccessEvent;
import net.renroria.Okey.facebook.events.FacebookPublishStorySuccessEvent;
import net.renroria.Okey.facebook.events.FacebookRequestDataFetchedEvent;
import net.renroria.Okey.facebook.events.FacebookRequestResultEvent;
import net.renroria.Okey.facebook.model.FacebookUser;
import net.renroria.Okey.facebook.model.InvitableFacebookFriend;
import net.renroria.Okey.log.AndroidLogger;
import net.renroria.Okey.log.Logger;
import net.renroria.Okey.utils.TaskExecutor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class AndroidFacebookTest extends AppTestBase {
    /**
     * A CopyOnWriteArrayList, because the bus accepts posts from any thread, so handlers may
     * append while the test thread reads.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();
    /**
     * ThreadEnforcer.ANY makes the bus accept posts from background threads instead of rejecting
     * them for being off the main thread.
     */
    private final Bus bus = new Bus(ThreadEnforcer.ANY);
    private Activity activity;

    @Before
    public void startActivity() {
        // Starts each test signed out with no settings property set, whatever ran before it.
        FacebookStandIn.reset();
        // Registers the on(...) handlers below. Each one only appends, so events holds every
        // subscribed type in arrival order.
        bus.register(this);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void signOutOfFacebook() {
        FacebookStandIn.reset();
    }

    @Subscribe
    public void on(FacebookLoginSuccessEvent event) {
        events.add(event);
    }

    @Subscribe
    public void on(FacebookAuthenticationError event) {
        events.add(event);
    }

    @Subscribe
    public void on(FacebookRequestResultEvent event) {
        events.add(event);
    }

    @Subscribe
    public void on(FacebookRequestDataFetchedEvent event) {
        events.add(event);
    }

    @Subscribe
    public void on(FacebookPublishStorySuccessEvent event) {
        events.add(event);
    }

    @Test
    public void loginFetchesProfileAndFriendsAndTheSessionLastsUntilLogout() throws Exception {
        JSONObject settings = FacebookStandIn.use("success", "deny");
        // The login below is expected to yield exactly two invite tokens. They are compared as a
        // set because their order is not asserted.
        AndroidFacebook facebook = build(new AndroidFacebook.AndroidFacebookBuilder().enableInvitableFriends(2));
        assertFalse(facebook.isSessionValid());
        // Before any login, the user id is the empty string rather than null.
        assertEquals("", facebook.getMyUserId());

        facebook.login();
        FacebookLoginSuccessEvent login = awaitEvent(FacebookLoginSuccessEvent.class, 1);
        assertEquals("100001", login.getMe().getUserId());
        assertEquals("Ayse", login.getMe().getFirstName());
        assertEquals(Arrays.asList("100002", "100003"),
            login.getFriends().stream().map(FacebookUser::getUserId).collect(Collectors.toList()));
        assertEquals(new HashSet<>(Arrays.asList("invite-token-100009", "invite-token-100010")),
            login.getInvitableFacebookFriends().stream().map(InvitableFacebookFriend::getInviteToken).collect(Collectors.toSet()));
        assertTrue(facebook.isSessionValid());
        assertEquals("100001", facebook.getMyUserId());
        assertEquals(settings.getString("token"), facebook.getMyAccessToken());
        assertEquals(new HashSet<>(AndroidFacebook.LOGIN_PERMISSIONS), facebook.getActiveSessionPermissions());

        // With the outcome switched to cancel, the test still expects a login success for the same
        // user, carried by the session from the first login.
        FacebookStandIn.use("cancel", "deny");
        facebook.login();
        // awaitEvent counts events of the type, so 2 waits for a second success rather than
        // returning the first again.
        assertEquals("100001", awaitEvent(FacebookLoginSuccessEvent.class, 2).getMe().getUserId());

        facebook.logout();
        assertFalse(facebook.isSessionValid());
        assertTrue(facebook.getActiveSessionPermissions().isEmpty());
    }

    @Test
    public void appRequestsRecordInvitesAndARequestsDataCanBeFetchedUntilDeleted() throws Exception {
        FacebookStandIn.use("success", "deny");
        AndroidFacebook facebook = signedIn(new AndroidFacebook.AndroidFacebookBuilder());
        // Epoch seconds, the unit the invite timestamps are compared in.
        long now = System.currentTimeMillis() / 1000;

        facebook.sendApplicationRequest(Arrays.asList("100002", "100003"), "Gel oyna", "Okey", 7);
        FacebookRequestResultEvent sent = awaitEvent(FacebookRequestResultEvent.class, 1);
        assertEquals(FacebookRequestResultEvent.ResultType.SUCCESS, sent.getResultType());
        assertEquals(Arrays.asList("100002", "100003"), sent.getToFriends());
        assertEquals(7, sent.getRequestCode());
        SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
        for (String friend : sent.getToFriends()) {
            // Each invited friend is expected to have an inv_<id> preference holding the send time
            // in seconds. A missing key reads as 0, which fails the 5-second check.
            assertTrue(Math.abs(preferences.getLong("inv_" + friend, 0) - now) <= 5);
        }

        // sendRequest is called from a thread without a looper, and its completion shows only in
        // the log.
        fromEngineThread(() -> facebook.sendRequest("Sira sende", "100002", "{\"gameId\":101}"));
        idleUntil("the request", () -> logged("Request sent!"));
        // Request ids are expected to be consecutive numbers: if the app request got id "5000",
        // this request is fetched as "5001".
        String requestId = String.valueOf(Long.parseLong(sent.getRequestId()) + 1);
        facebook.getRequestData(requestId);
        FacebookRequestDataFetchedEvent fetched = awaitEvent(FacebookRequestDataFetchedEvent.class, 1);
        assertEquals(requestId, fetched.requestID);
        assertEquals(101, new JSONObject(fetched.data).getInt("gameId"));

        facebook.deleteRequest(requestId);
        idleUntil("the delete", () -> logged("Request removed : " + requestId));
        facebook.getRequestData(requestId);
        // After the delete, the fetch only logs an error. The count staying at 1 below shows that
        // no second data event was posted.
        idleUntil("the failed fetch", () -> logged("GraphResponse get error"));
        assertEquals(1, eventsOf(FacebookRequestDataFetchedEvent.class).size());

        facebook.logout();
        // After logout, the request is expected to fail with ERROR while still carrying its
        // request code, here 8, so the result can be matched to the call.
        facebook.sendApplicationRequest(Arrays.asList("100002"), "Gel oyna", "Okey", 8);
        FacebookRequestResultEvent failed = awaitEvent(FacebookRequestResultEvent.class, 2);
        assertEquals(FacebookRequestResultEvent.ResultType.ERROR, failed.getResultType());
        assertEquals(8, failed.getRequestCode());
    }

    @Test
    public void anExpiredTokenShowsTheLoginAgain() throws Exception {
        // A negative expires_in gives a token that expired sixty seconds before it was issued. The
        // profile fetch is refused and the session is not valid.
        FacebookStandIn.use(FacebookStandIn.settings("success", "deny").put("expires_in", -60));
        AndroidFacebook facebook = build(new AndroidFacebook.AndroidFacebookBuilder());
        facebook.login();
        idleUntil("the fetch refused for the expired token", () -> logged("Profile data fetch error"));
        assertFalse(facebook.isSessionValid());

        FacebookStandIn.use("success", "deny");
        facebook.login();
        // This is the first login success of the test, because the expired login posted none.
        assertEquals("100001", awaitEvent(FacebookLoginSuccessEvent.class, 1).getMe().getUserId());
        assertTrue(facebook.isSessionValid());
    }

    @Test
    public void storyAndAchievementsWaitForPublishPermissionThenRun() throws Exception {
        FacebookStandIn.use("success", "grant");
        AndroidFacebook facebook = signedIn(new AndroidFacebook.AndroidFacebookBuilder().enableAchievements());
        String firstWin = "http://game-server.example/achievements/first_win";
        String hundredGames = "http://game-server.example/achievements/hundred_games";

        // The story and both unlocks are issued right after login. With publish answered "grant",
        // all three are expected to complete, and the story echoes request id 42.
        facebook.publishStory("Kazandim", "Okey", "101 puan", "http://game-server.example", null, 42);
        facebook.unlockAchievement(firstWin);
        facebook.unlockAchievement(hundredGames);
        FacebookPublishStorySuccessEvent story = awaitEvent(FacebookPublishStorySuccessEvent.class, 1);
        assertEquals(42, story.getRequestId());
        // Post ids are expected to start with the signed-in user's id followed by an underscore.
        assertTrue(story.getPostId().startsWith("100001_"));
        idleUntil("the unlocks", () -> logged("Achievement unlocked : " + firstWin)
            && logged("Achievement unlocked : " + hundredGames));

        facebook.deleteAchievement(firstWin);
        idleUntil("the delete", () -> logged("Achievement deleted : " + firstWin));
        // Logging in again refetches the profile, whose string form should list only the
        // achievement that was not deleted.
        facebook.login();
        String me = awaitEvent(FacebookLoginSuccessEvent.class, 2).getMe().toString();
        assertTrue(me, me.contains(hundredGames));
        assertFalse(me, me.contains(firstWin));
    }

    @Test
    public void deniedPublishPermissionKeepsTheScoreQueuedUntilALaterGrant() throws Exception {
        FacebookStandIn.use("success", "deny");
        AndroidFacebook facebook = signedIn(new AndroidFacebook.AndroidFacebookBuilder().enableScores());

        facebook.sendScore(1234);
        // With publish denied, sendScore posts an authentication error and, as the next line
        // checks, logs no submission.
        awaitEvent(FacebookAuthenticationError.class, 1);
        assertFalse(logged("Score submit"));

        FacebookStandIn.use("success", "grant");
        // The test expects true when a permission request is made. Granting it submits the queued
        // 1234, and the second call returns false once the permission is held.
        assertTrue(facebook.requestPublishPermissions());
        idleUntil("the queued score", () -> logged("Score submitted : 1234"));
        assertFalse(facebook.requestPublishPermissions());
        facebook.login();
        String me = awaitEvent(FacebookLoginSuccessEvent.class, 2).getMe().toString();
        // The score is expected to show up in the refetched profile's string form.
        assertTrue(me, me.contains("score=1234"));
    }

    @Test
    public void pageOpensInTheBrowserOrTheFacebookAppAndTheShareDialogPosts() throws Exception {
        FacebookStandIn.use("success", "deny");
        AndroidFacebook facebook = signedIn(new AndroidFacebook.AndroidFacebookBuilder());

        facebook.openPage("okeyoyna");
        // Without that package installed, openPage starts a VIEW intent on the mobile web URL
        // built from the page name.
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://m.facebook.com/okeyoyna", page.getDataString());
        PackageInfo facebookApp = new PackageInfo();
        facebookApp.packageName = "com.facebook.katana";
        facebookApp.applicationInfo = new ApplicationInfo();
        facebookApp.applicationInfo.packageName = facebookApp.packageName;
        facebookApp.applicationInfo.enabled = true;
        shadowOf(app.getPackageManager()).installPackage(facebookApp);
        facebook.openPage("okeyoyna");
        assertEquals("fb://facewebmodal/f?href=https://m.facebook.com/okeyoyna",
            shadowOf(app).getNextStartedActivity().getDataString());

        facebook.openFacebookDialog("http://game-server.example", "Okey", null, "Gel oyna", "101 puan");
        // The share is confirmed only by a log line whose post id starts with the user's id.
        idleUntil("the share", () -> logged("Facebook share success for postId :100001_"));
    }

    /**
     * Every client shares the test's bus and gets a fresh logger and TaskExecutor. initialize
     * binds it to the plain activity, whose preferences also hold the invite times.
     */
    private AndroidFacebook build(AndroidFacebook.AndroidFacebookBuilder builder) {
        Logger logger = new AndroidLogger();
        AndroidFacebook facebook = builder.build(bus, logger, new TaskExecutor(logger));
        facebook.initialize(activity);
        return facebook;
    }

    /**
     * Consumes the first login success, so a test using this must pass 2 or more when it waits for
     * a later login event.
     */
    private AndroidFacebook signedIn(AndroidFacebook.AndroidFacebookBuilder builder) {
        AndroidFacebook facebook = build(builder);
        facebook.login();
        awaitEvent(FacebookLoginSuccessEvent.class, 1);
        return facebook;
    }

    /** Calls from a thread with no looper, as the engine does. */
    private static void fromEngineThread(Runnable call) throws Exception {
        // get() blocks the test thread until the call returns, and rethrows anything it threw
        // wrapped in an ExecutionException.
        FutureTask<Void> task = new FutureTask<>(call, null);
        new Thread(task).start();
        task.get();
    }

    private <T> List<T> eventsOf(Class<T> type) {
        // Filters the shared list by runtime type and casts, keeping arrival order.
        return events.stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
    }

    /**
     * count is 1-based. The method waits until at least count events of the type exist and returns
     * the count-th one without removing anything, so each later wait must pass a higher count.
     */
    private <T> T awaitEvent(Class<T> type, int count) {
        idleUntil(count + " " + type.getSimpleName(), () -> eventsOf(type).size() >= count);
        return eventsOf(type).get(count - 1);
    }

    private static boolean logged(String start) {
        // Prefix match, so trailing parts such as ids or URLs do not need to be known in advance.
        return ShadowLog.getLogsForTag("Okey").stream().anyMatch(log -> log.msg.startsWith(start));
    }
}
