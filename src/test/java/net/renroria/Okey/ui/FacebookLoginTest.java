/*
 * Tests Facebook login from the intro screen and from the lobby, and the fall-back to guest login,
 * with FacebookStandIn configured per test through use and reset before and after each test.
 * lobbyFrom clicks a login button on a fresh IntroActivity and builds the StartActivity from the
 * intent that click started. awaitGuestLobby waits for the guest's name and checks that the most
 * recent auth request was a guest one. lastAuth scans the server's recorded requests from the end,
 * so it returns the newest auth request and fails when there is none.
 */
package net.renroria.Okey.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.renroria.Okey.AppTestBase;
import net.renroria.Okey.DataStorage;
import net.renroria.Okey.FacebookStandIn;
import net.renroria.Okey.R;
import net.renroria.Okey.net.FacebookAPI;
import net.renroria.Okey.net.ServerManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class FacebookLoginTest extends AppTestBase {

    /**
     * Runs both before and after each test so that no Facebook session carries over between tests.
     */
    @Before
    @After
    public void signOutOfFacebook() {
        FacebookStandIn.reset();
    }

    @Test
    public void facebookLoginShowsTheFirstNameAndPictureAndLogsInWithTheFacebookIdAndToken() throws Exception {
        // use returns the settings it applied, so their token can be compared with the one sent in
        // the auth request.
        JSONObject settings = FacebookStandIn.use("success", "grant");
        StartActivity lobby = lobbyFrom(R.id.facebook_login);

        ImageView picture = lobby.findViewById(R.id.imgviewUserPic);
        // The wait covers both login and picture, since the picture may arrive after
        // authorization.
        idleUntil("the Facebook login and picture", () -> DataStorage.isAuthorized() && shownBitmap(picture) != null);
        assertEquals("Ayse", ((TextView) lobby.findViewById(R.id.txtviewUserName)).getText().toString());
        // The view shows the very bitmap stored in DataStorage.userPic, not a copy.
        assertSame(DataStorage.userPic, shownBitmap(picture));
        assertEquals(128, DataStorage.userPic.getWidth());
        JSONObject auth = lastAuth();
        assertFalse(auth.getBoolean("guest"));
        assertEquals(100001, auth.getLong("fbId"));
        assertEquals(settings.getString("token"), auth.getString("token"));
        assertEquals(lobby.getString(R.string.facebook_logout), ((Button) lobby.findViewById(R.id.btnFacebook)).getText());
    }

    @Test
    public void cancelledFacebookLoginFallsBackToAGuestLogin() throws Exception {
        FacebookStandIn.use("cancel", "grant");
        StartActivity lobby = lobbyFrom(R.id.facebook_login);

        awaitGuestLobby(lobby);
        // A cancelled login falls back to guest login without the failure toast.
        assertNotEquals(lobby.getString(R.string.fbLoginFail), ShadowToast.getTextOfLatestToast());
    }

    /** A refused login and a profile fetch with an expired token both fail the same way. */
    @Test
    public void failedFacebookLoginShowsTheFailureAndFallsBackToAGuestLogin() throws Exception {
        JSONObject[] failures = {FacebookStandIn.settings("error", "grant"),
            FacebookStandIn.settings("success", "grant").put("expires_in", -60)};
        for (JSONObject failure : failures) {
            FacebookStandIn.use(failure);
            StartActivity lobby = lobbyFrom(R.id.facebook_login);

            awaitGuestLobby(lobby);
            assertEquals(lobby.getString(R.string.fbLoginFail), ShadowToast.getTextOfLatestToast());
            // Each case starts clean: the lobby is finished, and the Facebook and toast state are
            // reset before the next case.
            lobby.finish();
            FacebookStandIn.reset();
            ShadowToast.reset();
        }
    }

    @Test
    public void lobbyFacebookButtonLogsAGuestInAndAFacebookPlayerOut() throws Exception {
        FacebookStandIn.use("success", "grant");
        StartActivity lobby = lobbyFrom(R.id.guest_login);
        awaitGuestLobby(lobby);
        Button facebook = lobby.findViewById(R.id.btnFacebook);
        // A guest lobby labels its button as a Facebook login.
        assertEquals(lobby.getString(R.string.intro_facebook_login), facebook.getText());

        facebook.performClick();
        idleUntil("the Facebook login", () -> DataStorage.isAuthorized() && DataStorage.userPic != null);
        assertFalse(lastAuth().getBoolean("guest"));
        assertEquals(100001, lastAuth().getLong("fbId"));
        assertEquals("Ayse", ((TextView) lobby.findViewById(R.id.txtviewUserName)).getText().toString());

        // A second click, now logged in with Facebook, logs out: the lobby finishes and
        // ServerManager no longer holds a socket.
        facebook.performClick();
        assertTrue(lobby.isFinishing());
        assertNull(ServerManager.getInstance().getSocket());
    }

    @Test
    public void engineLoginAndLogoutSwitchTheServerSessionBetweenFacebookAndGuest() throws Exception {
        JSONObject settings = FacebookStandIn.use("success", "grant");
        StartActivity lobby = lobbyFrom(R.id.guest_login);
        awaitGuestLobby(lobby);
        TextView score = lobby.findViewById(R.id.txtviewScore);
        Button facebook = lobby.findViewById(R.id.btnFacebook);

        // Calls FacebookAPI directly rather than through the button; the wait is for 4200, the
        // points the server gives the Facebook player.
        FacebookAPI.Login();
        idleUntil("the Facebook session", () -> "4200".equals(score.getText().toString()));
        assertEquals(100001, lastAuth().getLong("fbId"));
        assertEquals(settings.getString("token"), lastAuth().getString("token"));
        assertEquals("Ayse", ((TextView) lobby.findViewById(R.id.txtviewUserName)).getText().toString());
        assertEquals(lobby.getString(R.string.facebook_logout), facebook.getText());

        // Logout returns to a guest session with the guest's 2500 points and clears the access
        // token.
        FacebookAPI.Logout();
        awaitGuestLobby(lobby);
        idleUntil("the guest's points", () -> "2500".equals(score.getText().toString()));
        assertNull(FacebookAPI.getInstance().getAccessToken());
        assertEquals(lobby.getString(R.string.intro_facebook_login), facebook.getText());
    }

    private StartActivity lobbyFrom(int loginButton) {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        intro.findViewById(loginButton).performClick();
        // The intro only starts the lobby, so the lobby is built here from the started intent.
        Intent lobbyIntent = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(StartActivity.class, lobbyIntent).setup().get();
    }

    private void awaitGuestLobby(StartActivity lobby) throws Exception {
        TextView name = lobby.findViewById(R.id.txtviewUserName);
        idleUntil("the guest login", () -> DataStorage.isAuthorized() && "Kemal".equals(name.getText().toString()));
        assertTrue(lastAuth().getBoolean("guest"));
        assertTrue(DataStorage.isGuest());
    }

    private static JSONObject lastAuth() {
        List<JSONObject> requests = server.requests();
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (requests.get(i).optString("type").equals("auth")) {
                return requests.get(i);
            }
        }
        // The message lists every recorded request to help trace the failure.
        throw new AssertionError("no auth request in " + requests);
    }

    /**
     * Returns null for any drawable that is not a BitmapDrawable, which keeps idleUntil waiting.
     */
    private static Bitmap shownBitmap(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }
}
