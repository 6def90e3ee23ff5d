/*
 * Exercises the intro screen, which is the launcher entry point. It shows the login buttons and
 * the legal links, and each legal link opens a browser URL that carries the default locale's
 * language. Pressing either login button accepts the legal text: later launches hide it, and the
 * lobby starts with a loginType extra. A campaign check runs on start and must leave the screen
 * usable when its request fails.
 */
package net.renroria.Okey.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.util.Locale;

import net.renroria.Okey.AppTestBase;
import net.renroria.Okey.R;
import net.renroria.Okey.net.APIHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class IntroActivityTest extends AppTestBase {

    /** Starts the app the way the launcher does and checks what the new user sees. */
    @Test
    public void startsAtTheLauncherWithLegalLinksAndLoginButtons() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Confirms the manifest's launcher intent resolves to IntroActivity before that same
        // intent is used to build it.
        assertEquals(IntroActivity.class.getName(), launch.getComponent().getClassName());
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, launch).setup().get();

        for (int id : new int[] {R.id.facebook_login, R.id.guest_login, R.id.tosIntroLink, R.id.ppIntroLink,
                R.id.legalIntroText}) {
            assertTrue(intro.findViewById(id).isShown());
        }

        intro.findViewById(R.id.tosIntroLink).performClick();
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://game-server.example/legal_redirect.php?type=tos&lang=en", browser.getDataString());

        // Locale.getDefault is JVM-wide, so the language query parameter follows it; the finally
        // block restores US so later tests keep the en links.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            intro.findViewById(R.id.ppIntroLink).performClick();
            assertEquals("https://game-server.example/legal_redirect.php?type=pp&lang=tr",
                shadowOf(app).getNextStartedActivity().getDataString());
        } finally {
            Locale.setDefault(Locale.US);
        }
    }

    @Test
    public void loginButtonsAcceptTheLegalTextAndStartTheLobby() {
        String[][] cases = {{"guest", "Guest"}, {"facebook", "Facebook"}};
        for (String[] loginCase : cases) {
            // The accepted-legal state persists in the "prefs" preferences, so they are cleared
            // before each case to make the legal layout visible again.
            app.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().clear().commit();
            IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
            assertEquals(View.VISIBLE, intro.findViewById(R.id.legalLayout).getVisibility());

            intro.findViewById(loginCase[0].equals("guest") ? R.id.guest_login : R.id.facebook_login).performClick();

            Intent lobby = shadowOf(app).getNextStartedActivity();
            assertEquals(StartActivity.class.getName(), lobby.getComponent().getClassName());
            assertEquals(loginCase[1], lobby.getStringExtra("loginType"));

            // A second launch after the login click must find the acceptance stored and hide both
            // the legal layout and its text.
            IntroActivity again = Robolectric.buildActivity(IntroActivity.class).setup().get();
            assertEquals(View.INVISIBLE, again.findViewById(R.id.legalLayout).getVisibility());
            assertEquals(View.INVISIBLE, again.findViewById(R.id.legalIntroText).getVisibility());
        }
    }

    @Test
    public void campaignCheckAsksTheWebServerAndSurvivesNoNetwork() {
        // The flag is reset first so that seeing it become true proves this launch's check set it.
        APIHelper.setPepsiCampaignAvailable(false);
        Robolectric.buildActivity(IntroActivity.class).setup();
        idleUntil("the campaign check", () -> APIHelper.isPepsiCampaignAvailable());

        // The TCP port stays on the test server while the second address becomes closedPort(), so
        // the campaign request is expected to fail and the flag to go back to false.
        pointAt(server.tcpPort(), closedPort());
        ActivityController<IntroActivity> offline = Robolectric.buildActivity(IntroActivity.class).setup();
        idleUntil("the offline campaign check", () -> !APIHelper.isPepsiCampaignAvailable());
        assertFalse(offline.get().isFinishing());
        assertNotNull(offline.get().findViewById(R.id.guest_login));
    }
}
