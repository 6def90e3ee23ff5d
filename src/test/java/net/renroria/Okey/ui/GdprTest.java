/*
 * Tests the GDPR data request and the popups shown for blocked accounts, with the server's answers
 * chosen by the device id. Each test opens a lobby or an intro and triggers the flow. showPopup
 * then takes the two GDPRActivity intents that were started and builds the activity from them.
 * loadedUrl finds the WebView's last loaded URL, which the tests compare with
 * GDPRView.prepareWebViewUrl built from dataOf for the expected player number. The pin comes from
 * the popup intent, so only its form is checked: six digits, or empty when the pin service can't
 * be reached.
 */
package net.renroria.Okey.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import com.squareup.okhttp.ConnectionPool;

import net.renroria.Okey.AppTestBase;
import net.renroria.Okey.DataStorage;
import net.renroria.Okey.R;
import net.renroria.Okey.gdpr.model.GDPRData;
import net.renroria.Okey.gdpr.model.ParcelableGDPRData;
import net.renroria.Okey.gdpr.view.GDPRView;
import net.renroria.Okey.gdpr.view.GDPRViewInterface;
import net.renroria.Okey.gdpr.view.android.GDPRActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class GdprTest extends AppTestBase {

    private ActivityController<StartActivity> lobby(String device) {
        useDevice(device);
        ActivityController<StartActivity> lobby = guestLobby();
        idleUntil("the login answer", () -> DataStorage.authResponse != null);
        return lobby;
    }

    /**
     * The GDPR data expected for player number N, with zid gdpr-N and token token-N; the tests use
     * 6 for the data request, 7 for the banned account, and 8 and 9 for the blocked accounts.
     */
    private static ParcelableGDPRData dataOf(int player) {
        return new ParcelableGDPRData(new GDPRData("okey", "gdpr-" + player, "token-" + player,
            "http://game-server.example/support", "http://gdpr.game-server.example/portal/",
            "http://gdpr.game-server.example/popup/", "http://gdpr.game-server.example/pin/"));
    }

    /** Waits for the popup intent, starts GDPRActivity with GDPRView's earlier empty intent, then delivers the popup. */
    private Intent showPopup(ActivityController<GDPRActivity>[] popup) {
        // The popup intent is the later of the two and is read first; the earlier one, with no
        // GDPR_TYPE, is the one used to build the activity.
        idleUntil("the popup intent", () -> shadowOf(app).peekNextStartedActivity() != null
            && shadowOf(app).peekNextStartedActivity().hasExtra(GDPRActivity.GDPR_TYPE));
        Intent shown = shadowOf(app).getNextStartedActivity();
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(GDPRActivity.class.getName(), start.getComponent().getClassName());
        assertFalse(start.hasExtra(GDPRActivity.GDPR_TYPE));
        // The array hands the controller back to the caller, while the return value carries the
        // popup intent.
        popup[0] = Robolectric.buildActivity(GDPRActivity.class, start).setup();
        popup[0].newIntent(shown);
        return shown;
    }

    private static String loadedUrl(GDPRActivity activity) {
        // Searches only the direct children of the content view's first child, and returns null if
        // none of them is a WebView.
        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof WebView) {
                return shadowOf((WebView) layout.getChildAt(i)).getLastLoadedUrl();
            }
        }
        return null;
    }

    private Dialog accountDialog(StartActivity lobby) {
        lobby.findViewById(R.id.btnAccountInfo).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.btnDataRequest).getVisibility());
        // Drops earlier started activities so that showPopup sees only the intents from the data
        // request.
        shadowOf(app).clearNextStartedActivities();
        return dialog;
    }

    @Test
    public void dataRequestShowsThePopupWithThePinServicesPin() {
        ActivityController<StartActivity> lobby = lobby("dev-gdpr");
        Dialog dialog = accountDialog(lobby.get());
        dialog.findViewById(R.id.btnDataRequest).performClick();
        // While the request runs the lobby window ignores touches; after a pause and resume the
        // flag is gone from both the lobby and the dialog.
        int notTouchable = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        assertEquals(notTouchable, lobby.get().getWindow().getAttributes().flags & notTouchable);

        ActivityController<GDPRActivity>[] popup = new ActivityController[1];
        Intent shown = showPopup(popup);
        String pin = shown.getStringExtra(GDPRActivity.GDPR_PIN);
        // The pin is used as the assertion message, so a failure shows what arrived.
        assertTrue(pin, pin.matches("[0-9]{6}"));
        assertEquals(GDPRView.prepareWebViewUrl(dataOf(6), GDPRViewInterface.GDPR_DATA_REQUEST, pin, "en", false),
            loadedUrl(popup[0].get()));

        lobby.pause().resume();
        assertEquals(0, lobby.get().getWindow().getAttributes().flags & notTouchable);
        assertEquals(0, dialog.getWindow().getAttributes().flags & notTouchable);
    }

    @Test
    public void bannedAccountCanStillRequestItsData() {
        ActivityController<StartActivity> lobby = lobby("dev-banned");
        // The banned account's login fails, yet the account dialog still offers the data request.
        assertFalse(DataStorage.isAuthorized());
        assertEquals(app.getString(R.string.loginFail), ShadowToast.getTextOfLatestToast());
        accountDialog(lobby.get()).findViewById(R.id.btnDataRequest).performClick();

        ActivityController<GDPRActivity>[] popup = new ActivityController[1];
        String pin = showPopup(popup).getStringExtra(GDPRActivity.GDPR_PIN);
        assertTrue(pin, pin.matches("[0-9]{6}"));
        String url = loadedUrl(popup[0].get());
        // The final true marks the account as banned, which shows in the URL ending with banned=1.
        assertEquals(GDPRView.prepareWebViewUrl(dataOf(7), GDPRViewInterface.GDPR_DATA_REQUEST, pin, "en", true), url);
        assertTrue(url, url.endsWith("&banned=1"));
    }

    @Test
    public void failedPinServiceStillShowsThePopupWithAnEmptyPin() {
        ActivityController<StartActivity> lobby = lobby("dev-gdpr");
        Dialog dialog = accountDialog(lobby.get());
        // Sends the server's TCP port to a closed one so that the pin service can't be reached.
        pointAt(server.tcpPort(), closedPort());
        // an idle pooled connection to the old proxy would still reach the server
        ConnectionPool.getDefault().evictAll();
        dialog.findViewById(R.id.btnDataRequest).performClick();

        ActivityController<GDPRActivity>[] popup = new ActivityController[1];
        // With the pin service down the popup still opens, with an empty pin both in the intent
        // and in the URL.
        assertEquals("", showPopup(popup).getStringExtra(GDPRActivity.GDPR_PIN));
        assertEquals(GDPRView.prepareWebViewUrl(dataOf(6), GDPRViewInterface.GDPR_DATA_REQUEST, "", "en", false),
            loadedUrl(popup[0].get()));
    }

    @Test
    public void blockedAccountClosesTheLobbyAndTheIntroShowsItsPopup() {
        // Each case gives the device, the player number for dataOf, and the popup page the URL
        // must name.
        String[][] cases = {{"dev-delete", "8", "accountDeleted.html"}, {"dev-suspended", "9", "suspended.html"}};
        for (String[] blocked : cases) {
            ActivityController<IntroActivity> intro = Robolectric.buildActivity(IntroActivity.class).setup();
            useDevice(blocked[0]);
            intro.get().findViewById(R.id.guest_login).performClick();
            Intent lobbyIntent = shadowOf(app).getNextStartedActivity();
            // The intro is stopped while the lobby runs and restarted once the lobby has closed,
            // and the popup then comes from the intro.
            intro.pause().stop();
            StartActivity lobby = Robolectric.buildActivity(StartActivity.class, lobbyIntent).setup().get();
            idleUntil("the lobby to close", lobby::isFinishing);
            // The lobby closes without starting any activity itself.
            assertNull(shadowOf(app).getNextStartedActivity());

            intro.restart().resume();
            ActivityController<GDPRActivity>[] popup = new ActivityController[1];
            Intent shown = showPopup(popup);
            // The page name selects the expected type: the suspended page means
            // GDPR_SUSPENDED_REQUEST, any other GDPR_TO_BE_DELETED_REQUEST, and only the latter is
            // checked for a six-digit pin.
            int type = blocked[2].startsWith("suspended")
                ? GDPRViewInterface.GDPR_SUSPENDED_REQUEST : GDPRViewInterface.GDPR_TO_BE_DELETED_REQUEST;
            assertEquals(type, shown.getIntExtra(GDPRActivity.GDPR_TYPE, -1));
            if (type == GDPRViewInterface.GDPR_TO_BE_DELETED_REQUEST) {
                assertTrue(shown.getStringExtra(GDPRActivity.GDPR_PIN).matches("[0-9]{6}"));
            }
            String url = GDPRView.prepareWebViewUrl(dataOf(Integer.parseInt(blocked[1])), type,
                shown.getStringExtra(GDPRActivity.GDPR_PIN), "en", false);
            assertTrue(url, url.startsWith("http://gdpr.game-server.example/popup/" + blocked[2] + "?zid=gdpr-" + blocked[1]));
            assertEquals(url, loadedUrl(popup[0].get()));

            // A further pause and resume must not start the popup again.
            intro.pause().resume();
            assertNull(shadowOf(app).getNextStartedActivity());
        }
    }
}
