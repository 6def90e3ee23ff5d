/*
 * Checks how the lobby reacts to JSON that the test server pushes over its socket after a guest
 * login: notification dialogs and their buttons, score updates, and messages the app must not act
 * on. Each test builds the lobby with guestLobby, waits through idleUntil for a visible effect,
 * and then sends more messages with server.broadcast. Where a message should change nothing, a
 * later notification is broadcast as a marker. The tests rely on messages being handled in the
 * order sent, so once the marker's dialog shows, the earlier messages have been read.
 */
package net.renroria.Okey.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import net.renroria.Okey.AppTestBase;
import net.renroria.Okey.R;
import net.renroria.Okey.ui.StartActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ServerPushTest extends AppTestBase {

    /**
     * True only when the most recent AlertDialog is still showing and its message equals the text
     * exactly; a dismissed or older dialog does not count.
     */
    private static boolean notificationShows(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() && text.equals(shadowOf(dialog).getMessage().toString());
    }

    /**
     * Builds a notification with no buttons; the text is put in unescaped, so it must not hold a
     * quote or backslash.
     */
    private static String notification(String text) {
        return "{\"type\":\"mobileNotificationResponse\",\"text\":\"" + text + "\",\"buttons\":[]}";
    }

    @Test
    public void aPushedNotificationShowsItsButtonsWhichOpenTheLinkOrClose() {
        guestLobby().get();
        // This text comes from the test server right after login; the test does not broadcast it.
        idleUntil("the notification sent after login", () -> notificationShows("Hafta sonu turnuvasi basliyor!"));
        AlertDialog afterLogin = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.mobileNotificationTitle), shadowOf(afterLogin).getTitle().toString());
        // The close button of the post-login notification sits in the negative slot, and clicking
        // it must dismiss the dialog.
        assertEquals("Kapat", afterLogin.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        afterLogin.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleUntil("the dialog to close", () -> !afterLogin.isShowing());

        // A notification with one linked button, which lands in the positive slot and opens its
        // link when clicked.
        server.broadcast("{\"type\":\"mobileNotificationResponse\",\"text\":\"Kupa finali\","
            + "\"buttons\":[{\"text\":\"Izle\",\"link\":\"http://game-server.example/cup\"}]}");
        idleUntil("the pushed notification", () -> notificationShows("Kupa finali"));
        AlertDialog pushed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.mobileNotificationTitle), shadowOf(pushed).getTitle().toString());
        assertEquals("Izle", pushed.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        pushed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Work triggered by the click may be posted to the main looper, so the looper is drained
        // before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://game-server.example/cup", view.getDataString());
    }

    @Test
    public void pushedPointsUpdateTheScoreAndMinusOneKeepsIt() {
        StartActivity lobby = guestLobby().get();
        TextView score = lobby.findViewById(R.id.txtviewScore);
        idleUntil("login", () -> "2500".equals(score.getText().toString()));

        // userpointschanged replaces the shown score, from 2500 at login to 3100.
        server.broadcast("{\"type\":\"userpointschanged\",\"points\":3100}");
        idleUntil("the pushed points", () -> "3100".equals(score.getText().toString()));

        // A points value of -1 must leave 3100 in place; the marker notification that follows
        // proves the message was already handled when the score is checked.
        server.broadcast("{\"type\":\"endroundResponse\",\"points\":-1}");
        server.broadcast(notification("sonra"));
        idleUntil("the notification after the points", () -> notificationShows("sonra"));
        assertEquals("3100", score.getText().toString());
    }

    @Test
    public void messagesTheAppDoesNotKnowAreIgnored() {
        StartActivity lobby = guestLobby().get();
        idleUntil("login", () -> lobby.findViewById(R.id.btnPlayNow).isEnabled());

        // Covers malformed JSON, a message with no type, an unknown type, and the types RECONNECT
        // and ERROR; none of these may disable the play button or show the login failure toast.
        for (String message : new String[] {"not json", "{\"points\":5}", "{\"type\":\"bonus\"}",
                "{\"type\":\"RECONNECT\"}", "{\"type\":\"ERROR\"}"}) {
            server.broadcast(message);
        }
        server.broadcast(notification("sonra"));
        idleUntil("the notification after them", () -> notificationShows("sonra"));
        assertTrue(lobby.findViewById(R.id.btnPlayNow).isEnabled());
        assertNotEquals(app.getString(R.string.loginFail), ShadowToast.getTextOfLatestToast());
        // Exactly one auth request shows that none of these messages made the app log in again.
        assertEquals(1, server.requests().stream().filter(r -> "auth".equals(r.optString("type"))).count());
    }
}
