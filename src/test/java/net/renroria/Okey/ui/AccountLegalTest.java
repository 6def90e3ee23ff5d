/*
 * Tests the legal-document warnings in the account dialog and the mandatory legal acceptance flow,
 * with the server's answers chosen per test by the device id given to useDevice. loggedInLobby
 * picks the device, opens a guest lobby and waits for any auth response. legalRequests counts the
 * signlegal requests the server got with the given mandatory, tos and pp flags. The tests click
 * through dialogs and then check the started Intents, the visibility of the warning views and the
 * requests sent. The lobby's own warning is checked only after a pause and resume.
 */
package net.renroria.Okey.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.net.Socket;

import net.renroria.Okey.AppTestBase;
import net.renroria.Okey.DataStorage;
import net.renroria.Okey.R;
import net.renroria.Okey.net.ServerManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class AccountLegalTest extends AppTestBase {

    /**
     * The device is set before guestLobby so that the login the lobby starts uses that device's
     * answers.
     */
    private ActivityController<StartActivity> loggedInLobby(String device) {
        useDevice(device);
        ActivityController<StartActivity> lobby = guestLobby();
        // Any auth response ends the wait, successful or not, so this helper also serves devices
        // whose login fails.
        idleUntil("the login answer", () -> DataStorage.authResponse != null);
        return lobby;
    }

    /**
     * Flags are compared exactly, and optBoolean gives false for a missing one, so (false, true,
     * false) counts only non-mandatory requests that mark the terms alone as read.
     */
    private long legalRequests(boolean mandatory, boolean tos, boolean pp) {
        return server.requests().stream().filter(r -> r.optString("type").equals("signlegal")
            && r.optBoolean("mandatory") == mandatory && r.optBoolean("tos") == tos && r.optBoolean("pp") == pp).count();
    }

    @Test
    public void accountDialogOpensTheUpdatedDocumentsAndMarksThemRead() {
        ActivityController<StartActivity> lobby = loggedInLobby("dev-optional");
        View warnLegal = lobby.get().findViewById(R.id.warnLegal);
        assertEquals(View.VISIBLE, warnLegal.getVisibility());
        // Drops activities started during login so that the next one read is the browser opened
        // from the dialog.
        shadowOf(app).clearNextStartedActivities();

        lobby.get().findViewById(R.id.btnAccountInfo).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AccountInfoDlg);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.warnTos).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.warnPp).getVisibility());

        dialog.findViewById(R.id.btnTos).performClick();
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://game-server.example/legal/tos", browser.getDataString());
        // Opening the terms sends one non-mandatory signlegal for tos and hides only the terms
        // warning.
        idleUntil("the terms read request", () -> legalRequests(false, true, false) == 1);
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.warnTos).getVisibility());
        // After a pause and resume the lobby warning stays visible, because the privacy policy is
        // still unread.
        lobby.pause().resume();
        assertEquals(View.VISIBLE, warnLegal.getVisibility());

        // Opening the terms again still launches the browser; the count checked after the privacy
        // click shows that this sent no second request.
        dialog.findViewById(R.id.btnTos).performClick();
        assertEquals("http://game-server.example/legal/tos", shadowOf(app).getNextStartedActivity().getDataString());

        dialog.findViewById(R.id.btnPp).performClick();
        assertEquals("http://game-server.example/legal/privacy", shadowOf(app).getNextStartedActivity().getDataString());
        idleUntil("the privacy read request", () -> legalRequests(false, false, true) == 1);
        assertEquals(1, legalRequests(false, true, false));
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.warnPp).getVisibility());
        lobby.pause().resume();
        // With both documents read, the lobby warning is now hidden.
        assertEquals(View.INVISIBLE, warnLegal.getVisibility());
    }

    @Test
    public void accountDialogClosesOnlyThroughItsCloseButton() {
        ActivityController<StartActivity> lobby = loggedInLobby("dev-guest");
        lobby.get().findViewById(R.id.btnAccountInfo).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // On this guest device the data request button stays hidden.
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.btnDataRequest).getVisibility());

        // Back is ignored, and the dialog stays open until its close button is clicked.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btnCloseGdpr).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void accountDialogOpensForALoginThatCarriedNoLegalData() {
        ActivityController<StartActivity> lobby = loggedInLobby("dev-guest");
        // A second authResponse with no legal fields replaces DataStorage.authResponse; the dialog
        // must still open, with both warnings hidden.
        server.broadcast("{\"type\":\"authResponse\",\"success\":true,\"playerId\":1,\"name\":\"Kemal\","
            + "\"points\":2500,\"guest\":true}");
        idleUntil("the login without legal data", () -> !DataStorage.authResponse.hasLegalData());

        lobby.get().findViewById(R.id.btnAccountInfo).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AccountInfoDlg);
        assertTrue(dialog.isShowing());
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.warnTos).getVisibility());
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.warnPp).getVisibility());
    }

    @Test
    public void mandatoryLegalShowsTheServersTextAndAcceptingReturnsToTheLobby() {
        // The intro is built first so that it can receive the intent the lobby starts for a
        // mandatory legal prompt.
        ActivityController<IntroActivity> intro = Robolectric.buildActivity(IntroActivity.class).setup();
        loggedInLobby("dev-legal");
        Intent legal = shadowOf(app).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), legal.getComponent().getClassName());
        assertTrue(legal.getBooleanExtra("mandatoryLegal", false));

        // The intent is delivered to the existing intro, and the legal dialog is picked out as the
        // shown dialog that holds legalWelcomeText, since other dialogs may be open too.
        intro.newIntent(legal);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getShownDialogs().stream()
            .filter(d -> d.findViewById(R.id.legalWelcomeText) != null).findFirst().get();
        // These texts are the ones the server sends for this device.
        assertEquals("Terms updated", text(dialog, R.id.legalWelcomeText));
        assertEquals("Please accept the new terms of service and privacy policy to go on playing.",
            text(dialog, R.id.legalMessageText));
        assertEquals("You can read both documents at any time.", text(dialog, R.id.legalFooterText));
        assertEquals("Terms of Service", text(dialog, R.id.tosLink));
        assertEquals("Privacy Policy", text(dialog, R.id.ppLink));
        assertEquals("Accept", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        View help = dialog.findViewById(R.id.helpButton);
        assertEquals(View.VISIBLE, help.getVisibility());
        help.performClick();
        assertEquals("http://game-server.example/legal/help", shadowOf(app).getNextStartedActivity().getDataString());

        // Accepting sends one mandatory signlegal with both tos and pp set, then starts the lobby
        // again with holdAuth.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil("the lobby again", () -> !dialog.isShowing());
        assertEquals(1, legalRequests(true, true, true));
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(back.hasExtra("holdAuth"));

        // The socket is kept so the test can check that the new lobby reuses the same connection:
        // pushed points still reach it and only one auth request is ever sent.
        Socket connection = ServerManager.getInstance().getSocket();
        StartActivity lobby = Robolectric.buildActivity(StartActivity.class, back).setup().get();
        assertEquals("Elif", ((TextView) lobby.findViewById(R.id.txtviewUserName)).getText().toString());
        // The rebuilt lobby starts no further activity.
        assertNull(shadowOf(app).getNextStartedActivity());
        server.broadcast("{\"type\":\"userpointschanged\",\"points\":1750}");
        TextView score = lobby.findViewById(R.id.txtviewScore);
        idleUntil("the pushed points on the new lobby", () -> "1750".equals(score.getText().toString()));
        assertSame(connection, ServerManager.getInstance().getSocket());
        assertEquals(1, server.requests().stream().filter(r -> r.optString("type").equals("auth")).count());
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
