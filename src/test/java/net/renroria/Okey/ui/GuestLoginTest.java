/*
 * Drives the guest login end to end under Robolectric. A click on the intro screen's guest button
 * yields the lobby intent. That intent is launched as a StartActivity to check that the lobby
 * shows the name and points supplied by the test server, enables Play Now, marks the session as a
 * guest and shows a SunsetDlg.
 */
package net.renroria.Okey.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import net.renroria.Okey.AppTestBase;
import net.renroria.Okey.DataStorage;
import net.renroria.Okey.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class GuestLoginTest extends AppTestBase {

    @Test
    public void guestButtonLogsInAndTheLobbyShowsTheServersNameAndPoints() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        intro.findViewById(R.id.guest_login).performClick();
        Intent lobbyIntent = shadowOf(app).getNextStartedActivity();

        StartActivity lobby = Robolectric.buildActivity(StartActivity.class, lobbyIntent).setup().get();
        TextView name = lobby.findViewById(R.id.txtviewUserName);
        // The name arrives only after the asynchronous login completes, so the test waits for it
        // before reading the other fields.
        idleUntil("the guest name", () -> "Kemal".equals(name.getText().toString()));
        assertEquals("2500", ((TextView) lobby.findViewById(R.id.txtviewScore)).getText().toString());
        assertTrue(lobby.findViewById(R.id.btnPlayNow).isEnabled());
        assertTrue(DataStorage.isGuest());
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof SunsetDlg));
    }
}
