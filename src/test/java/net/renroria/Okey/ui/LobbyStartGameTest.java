/*
 * Covers the lobby's two ways into a game, checked through the JSON requests the test server
 * records. Play Now sends returntolobby then playnow. Create Table sends joinroom and then
 * creategame. Both open a GameActivity with a registered QueuedSocketReadListener id. Refusals are
 * driven by the "dev-poor" device: they re-enable the buttons, throttle the Play Now toast to one
 * per five seconds, and retry a room join three times before failing.
 */
package net.renroria.Okey.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import java.util.List;
import java.util.stream.Collectors;

import net.renroria.Okey.AppTestBase;
import net.renroria.Okey.DataStorage;
import net.renroria.Okey.R;
import net.renroria.Okey.net.QueuedSocketReadListener;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LobbyStartGameTest extends AppTestBase {

    @Test
    public void playNowReturnsToTheLobbyAndOpensTheGame() {
        StartActivity lobby = lobby();
        lobby.findViewById(R.id.btnPlayNow).performClick();

        Intent game = startedGame();
        assertTrue(game.getBooleanExtra(GameActivity.EXTRA_PLAY_NOW, false));
        assertNotNull(queuedListener(game));
        // Order matters: the lobby is left with returntolobby before playnow is asked.
        assertEquals(List.of("returntolobby", "playnow"),
            sent().stream().map(r -> r.optString("type")).collect(Collectors.toList()));
        assertTrue(lobby.findViewById(R.id.btnPlayNow).isEnabled());
    }

    @Test
    public void refusedPlayNowToastsAtMostOnceInFiveSecondsAndEnablesTheControls() {
        // Switches to the "dev-poor" device id, with which this test expects the server to refuse
        // every start.
        useDevice("dev-poor");
        View playNow = lobby().findViewById(R.id.btnPlayNow);

        playNow.performClick();
        // The button is disabled while the request is pending and comes back only when the refusal
        // is handled, so isEnabled marks each round trip.
        assertFalse(playNow.isEnabled());
        idleUntil("the refusal", playNow::isEnabled);
        // Taken right after the first toast, this is the start of the five-second window the later
        // rounds are measured from.
        long shown = System.currentTimeMillis();
        assertEquals(app.getString(R.string.startGameFail), ShadowToast.getTextOfLatestToast());
        int toasts = ShadowToast.shownToastCount();

        playNow.performClick();
        idleUntil("the second refusal", playNow::isEnabled);
        // A refusal inside the window sends the request but shows no new toast.
        assertEquals(toasts, ShadowToast.shownToastCount());

        // This waits through real time: at least 5000 ms must pass after the first toast before
        // the third click.
        idleUntil("five seconds after the toast", () -> System.currentTimeMillis() - shown >= 5000);
        playNow.performClick();
        idleUntil("the third refusal", playNow::isEnabled);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        // All three clicks reached the server, including the one whose toast was suppressed.
        assertEquals(3, sent("playnow").size());
    }

    @Test
    public void createTableJoinsTheBestRoomAndOpensTheGame() {
        StartActivity lobby = lobby();
        lobby.findViewById(R.id.btnCreateTable).performClick();

        Intent game = startedGame();
        assertTrue(game.getBooleanExtra(GameActivity.EXTRA_CREATE_TABLE, false));
        assertNotNull(queuedListener(game));
        // Room 1 is the room the lobby must choose as best from the server's list.
        assertEquals(1, sent("joinroom").get(0).optLong("roomId"));
        assertEquals("Kemal", sent("creategame").get(0).optString("name"));
    }

    @Test
    public void refusedRoomJoinIsRetriedThreeTimesThenTheFailureShows() {
        useDevice("dev-poor");
        View createTable = lobby().findViewById(R.id.btnCreateTable);
        createTable.performClick();

        String fail = app.getString(R.string.startGameFail);
        idleUntil("the failure", () -> fail.equals(ShadowToast.getTextOfLatestToast()));
        // Four joinroom requests are one first try plus three retries; creategame is never sent
        // once all of them are refused.
        assertEquals(4, sent("joinroom").size());
        assertTrue(sent("creategame").isEmpty());
        assertTrue(createTable.isEnabled());
    }

    private StartActivity lobby() {
        StartActivity lobby = guestLobby().get();
        // Lobby actions are tried only after the login has authorized the session; otherwise the
        // clicks would race the auth exchange.
        idleUntil("the login", DataStorage::isAuthorized);
        return lobby;
    }

    private static QueuedSocketReadListener queuedListener(Intent game) {
        // -1 is used when the extra is missing, so an unregistered id is expected to give no
        // listener and fail the assertNotNull.
        return QueuedSocketReadListener.getListener(game.getIntExtra(GameActivity.EXTRA_SOCKET_READ_LISTENER_ID, -1));
    }

    private Intent startedGame() {
        // peek waits without consuming the intent; getNextStartedActivity then takes it off the
        // queue.
        idleUntil("the game screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent game = shadowOf(app).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        return game;
    }

    /** The lobby requests the app sent, leaving out login and pings. */
    private static List<JSONObject> sent() {
        return server.requests().stream().filter(r -> !List.of("auth", "ping").contains(r.optString("type")))
            .collect(Collectors.toList());
    }

    private static List<JSONObject> sent(String type) {
        // Unlike sent(), this keeps every request of one type, including ones sent during login.
        return server.requests().stream().filter(r -> r.optString("type").equals(type)).collect(Collectors.toList());
    }
}
