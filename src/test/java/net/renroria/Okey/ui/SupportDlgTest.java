/*
 * Tests the lobby's support dialog. Client-side checks reject a bad email before a bad message,
 * each with a toast. A valid send reaches the test server with the guest's identity and closes the
 * dialog. A failed send shows an alert and keeps the dialog open with its text. pointAt switches
 * the ports the app uses: a closed first port makes the login fail, and a closed second port makes
 * the feedback unreachable.
 */
package net.renroria.Okey.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.EditText;

import com.squareup.okhttp.ConnectionPool;

import java.util.Map;

import net.renroria.Okey.AppTestBase;
import net.renroria.Okey.DataStorage;
import net.renroria.Okey.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SupportDlgTest extends AppTestBase {

    private Dialog supportDialog() {
        // The test waits for both the authorization and the alert the login shows, so that the
        // dialog read after the click is the support dialog and not that alert.
        StartActivity lobby = guestLobby().get();
        idleUntil("the login and its notification", () -> DataStorage.isAuthorized()
            && ShadowAlertDialog.getLatestAlertDialog() != null);
        lobby.findViewById(R.id.btnSupport).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private static void fill(Dialog dialog, String email, String message) {
        ((EditText) dialog.findViewById(R.id.email)).setText(email);
        ((EditText) dialog.findViewById(R.id.feedback)).setText(message);
    }

    @Test
    public void feedbackTheServerRefusesShowsTheFailureAndKeepsTheText() {
        // The first port is closed, so the login fails while the feedback port still goes to the
        // test server.
        pointAt(closedPort(), server.httpPort());
        StartActivity lobby = guestLobby().get();
        // The dialog is opened only after the login-failure toast, so the send runs with no
        // logged-in user.
        idleUntil("the login failure", () -> app.getString(R.string.loginFail).equals(ShadowToast.getTextOfLatestToast()));
        lobby.findViewById(R.id.btnSupport).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        fill(dialog, "ali@mail.com", "Oyun donuyor");
        assertEquals("Mesaj\u0131n\u0131z g\u00f6nderilemedi", sendAndWaitForAlert(dialog));
        assertTrue(dialog.isShowing());
        assertEquals("Oyun donuyor", ((EditText) dialog.findViewById(R.id.feedback)).getText().toString());
        // Nothing is stored, so the failure was reported without the feedback being accepted.
        assertTrue(server.feedbacks().isEmpty());
    }

    private static String sendAndWaitForAlert(Dialog dialog) {
        // The alert is taken before the click, so an alert already on screen is not mistaken for
        // the answer.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.sendButton).performClick();
        // ProgressDialog is a subclass of AlertDialog, so a progress dialog shown meanwhile would
        // otherwise count as the answer, and an alert that was dismissed at once is skipped too.
        idleUntil("the answer alert", () -> ShadowAlertDialog.getLatestAlertDialog() != before
            && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
            && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void sendChecksTheEmailFirstAndThenTheMessage() {
        Dialog dialog = supportDialog();
        // Each row holds an email, a message and the check expected to fail. The first row has
        // both fields empty and must fail on the email, which shows that the email is checked
        // first.
        String[][] cases = {
            {"", "", "email"}, {"@mail.com", "Oyun donuyor", "email"}, {"a@b", "Oyun donuyor", "email"},
            {"ali@mail.com", "", "message"}, {"ali@mail.com", "12345", "message"}};
        for (String[] invalid : cases) {
            // Resetting makes the latest toast this row's own; otherwise a toast left from the row
            // before could make the assertion pass.
            ShadowToast.reset();
            fill(dialog, invalid[0], invalid[1]);
            dialog.findViewById(R.id.sendButton).performClick();
            int expected = invalid[2].equals("email") ? R.string.feedback_invalid_email : R.string.feedback_invalid_message;
            // The failure message names the row as email/message, so a failing case can be
            // identified.
            assertEquals(invalid[0] + "/" + invalid[1], app.getString(expected), ShadowToast.getTextOfLatestToast());
        }
        // Any work the clicks posted runs now, so the server check below would see a send that
        // slipped past validation.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
        assertTrue(server.feedbacks().isEmpty());
    }

    @Test
    public void sentFeedbackReachesTheServerAndClosesTheDialog() {
        Dialog dialog = supportDialog();
        fill(dialog, "ali@mail.com", "Oyun donuyor");
        assertEquals("Mesaj\u0131n\u0131z taraf\u0131m\u0131za ba\u015far\u0131yla ula\u015ft\u0131. Te\u015fekk\u00fcr ederiz.",
            sendAndWaitForAlert(dialog));
        assertFalse(dialog.isShowing());
        Map<String, String> feedback = server.feedbacks().get(0);
        assertEquals("ali@mail.com", feedback.get("email"));
        assertEquals("Oyun donuyor", feedback.get("message"));
        // The uid and name expected are those of the guest account the lobby logged in as, so the
        // feedback carries the sender's identity as well as what was typed.
        assertEquals("1", feedback.get("uid"));
        assertEquals("Kemal", feedback.get("name"));
        assertEquals("Android", feedback.get("platform"));
    }

    @Test
    public void unreachableServerShowsTheFailureAndKeepsTheText() {
        Dialog dialog = supportDialog();
        fill(dialog, "ali@mail.com", "Oyun donuyor");
        // The port is switched only after the dialog is open and the login has succeeded, so only
        // the send meets the closed port.
        pointAt(server.tcpPort(), closedPort());
        // an idle pooled connection to the old proxy would still reach the server
        ConnectionPool.getDefault().evictAll();
        assertEquals("Mesaj\u0131n\u0131z g\u00f6nderilemedi", sendAndWaitForAlert(dialog));
        assertTrue(dialog.isShowing());
        assertEquals("Oyun donuyor", ((EditText) dialog.findViewById(R.id.feedback)).getText().toString());
        assertTrue(server.feedbacks().isEmpty());
    }
}
