/*
 * Checks the lobby's connection to the game server through what a user or the server sees: text
 * views, toasts, button state, and the JSON requests the server recorded. Tests move the app
 * between the live server and a closed port with pointAt, drop clients or close the socket, and
 * broadcast crafted ping and points messages. They then idle until the expected screen state
 * appears.
 */
package net.renroria.Okey.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import java.util.List;
import java.util.stream.Collectors;

import net.renroria.Okey.AppTestBase;
import net.renroria.Okey.DataStorage;
import net.renroria.Okey.R;
import net.renroria.Okey.ui.StartActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ConnectionTest extends AppTestBase {

    private static String text(StartActivity lobby, int id) {
        return ((TextView) lobby.findViewById(id)).getText().toString();
    }

    private boolean toastIs(int resId) {
        return app.getString(resId).equals(ShadowToast.getTextOfLatestToast());
    }

    private static List<JSONObject> requests(String type) {
        // Keeps only the requests whose type field equals the given type, in the order the server
        // recorded them.
        return server.requests().stream().filter(r -> type.equals(r.optString("type"))).collect(Collectors.toList());
    }

    private static String ping(long counter, long time) {
        // Builds a server-side ping. For example, ping(1000, 5) gives
        // {"type":"ping","counter":1000,"time":5}.
        return "{\"type\":\"ping\",\"counter\":" + counter + ",\"time\":" + time + "}";
    }

    @Test
    public void anUnreachableServerGivesTheLoginFailureAndARetryLogsIn() throws Exception {
        // A port with no listener, so the guest login fails to connect.
        pointAt(closedPort(), server.httpPort());

        StartActivity lobby = guestLobby().get();
        idleUntil("the login failure toast", () -> toastIs(R.string.loginFail));
        assertFalse(DataStorage.isAuthorized());
        assertEquals(View.GONE, lobby.findViewById(R.id.progressbar_Header).getVisibility());
        // After a failed login the lobby stays open, and its progress bar is hidden, so the user
        // can retry.
        assertFalse(lobby.isFinishing());

        lobby.finish();
        pointAt(server.tcpPort(), server.httpPort());
        StartActivity retry = guestLobby().get();
        idleUntil("the login on retry", () -> "Kemal".equals(text(retry, R.id.txtviewUserName)));
    }

    @Test
    public void aLobbyStartedWhileTheServerIsUnreachableLogsInOnceItAnswers() {
        pointAt(closedPort(), server.httpPort());
        StartActivity lobby = guestLobby().get();
        idleUntil("the login failure toast", () -> toastIs(R.string.loginFail));

        // The same lobby, which is not recreated, logs in once the port is switched back, so it is
        // expected to keep retrying on its own.
        pointAt(server.tcpPort(), server.httpPort());
        idleUntil("the login once the server answers", () -> "Kemal".equals(text(lobby, R.id.txtviewUserName)));
        assertTrue(DataStorage.isAuthorized());
    }

    @Test
    public void theGuestAccountFollowsTheDeviceId() {
        // Each row is a device id, the expected name and the expected score. dev-new is used twice
        // to check that the second login returns the same guest account, Guest1 with 500, rather
        // than making a new one.
        String[][] logins = {{"dev-new", "Guest1", "500"}, {"dev-guest", "Kemal", "2500"}, {"dev-new", "Guest1", "500"}};
        for (String[] login : logins) {
            useDevice(login[0]);
            StartActivity lobby = guestLobby().get();
            idleUntil("the name " + login[1], () -> login[1].equals(text(lobby, R.id.txtviewUserName)));
            assertEquals(login[2], text(lobby, R.id.txtviewScore));
            lobby.finish();
        }
        List<JSONObject> auths = requests("auth");
        // One auth request per lobby, and the last one carries the device id and the guest flag.
        assertEquals(3, auths.size());
        assertEquals("dev-new", auths.get(2).optString("deviceId"));
        assertTrue(auths.get(2).optBoolean("guest"));
    }

    @Test
    public void aLoggedInLobbyPingsEveryTenSeconds() {
        long start = System.currentTimeMillis();
        guestLobby().get();
        idleUntil("login", DataStorage::isAuthorized);
        // The wait is 15 s because no ping is expected before the lobby has been up for ten
        // seconds.
        idleUntil("a ping", () -> !requests("ping").isEmpty(), 15000);
        long sent = System.currentTimeMillis();

        List<JSONObject> pings = requests("ping");
        assertEquals(1, pings.size());
        assertTrue(pings.get(0).optLong("counter") > 0);
        long time = pings.get(0).optLong("time");
        // If start is 0 and the ping arrived at 11200, any time from 10000 to 11200 is accepted.
        assertTrue(time >= start + 10000 && time <= sent);
    }

    @Test
    public void aDroppedConnectionReconnectsAndLogsInAgainAsTheSameGuest() {
        StartActivity lobby = guestLobby().get();
        idleUntil("login", () -> "Kemal".equals(text(lobby, R.id.txtviewUserName)));

        server.dropClients();
        idleUntil("the reconnecting notice", () -> toastIs(R.string.reconnecting));
        // Play is disabled while reconnecting and is enabled again after the new login.
        assertFalse(lobby.findViewById(R.id.btnPlayNow).isEnabled());
        idleUntil("the reconnected notice", () -> toastIs(R.string.loginReconnect));

        List<JSONObject> auths = requests("auth");
        assertEquals(2, auths.size());
        assertTrue(auths.get(1).optBoolean("guest"));
        assertEquals("dev-guest", auths.get(1).optString("deviceId"));
        assertTrue(lobby.findViewById(R.id.btnPlayNow).isEnabled());
        assertEquals("Kemal", text(lobby, R.id.txtviewUserName));
    }

    @Test
    public void aClosedSocketIsReportedThenReconnectedAndLoggedInAgain() throws Exception {
        StartActivity lobby = guestLobby().get();
        idleUntil("login", () -> "Kemal".equals(text(lobby, R.id.txtviewUserName)));

        // Closes the client's own socket, rather than dropping it from the server side.
        ServerManager.getInstance().getSocket().close();
        // Steps one task at a time, because after the close the looper may never go idle.
        runTasksUntil("the reconnected notice", () -> toastIs(R.string.loginReconnect));
        assertEquals(2, requests("auth").size());
        assertTrue(lobby.findViewById(R.id.btnPlayNow).isEnabled());
    }

    @Test
    public void staleEchoedPingsWarnThenReconnectAndAnOlderCounterIsIgnored() {
        StartActivity lobby = guestLobby().get();
        idleUntil("login", () -> "2500".equals(text(lobby, R.id.txtviewScore)));
        long now = System.currentTimeMillis();

        // Ping ages: 25 s old gives the timeout notice, 45 s the slow-connection notice, and 65 s,
        // with a new counter, a reconnect.
        server.broadcast(ping(1000, now - 25000));
        idleUntil("the ping timeout notice", () -> toastIs(R.string.pingTimeOut));
        server.broadcast(ping(1001, now - 45000));
        idleUntil("the slow connection notice", () -> toastIs(R.string.pingTimeOutSuspicious));

        // Counter 999 is below the last one seen, 1001, so this 65 s old ping is ignored. The
        // points update after it still applies, and there is still one auth.
        server.broadcast(ping(999, now - 65000));
        server.broadcast("{\"type\":\"userpointschanged\",\"points\":3100}");
        idleUntil("the points after the older ping", () -> "3100".equals(text(lobby, R.id.txtviewScore)));
        assertEquals(1, requests("auth").size());

        // 1002 is a new counter, so the same 65 s age now forces a reconnect and a second auth.
        server.broadcast(ping(1002, now - 65000));
        idleUntil("the reconnected notice", () -> toastIs(R.string.loginReconnect));
        assertEquals(2, requests("auth").size());
    }
}
