/*
 * Drives the app from the intro screen's guest login into the lobby and checks the sunset notice.
 * The notice shown after login must close from its button. The one the purchase button opens must
 * link to the web page while only that resolves, then to the market page.
 */
package net.renroria.Okey.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import net.renroria.Okey.AppTestBase;
import net.renroria.Okey.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class SunsetDlgTest extends AppTestBase {
    /**
     * The link prefers this market URI whenever an activity resolves it, and otherwise uses
     * WEB_PAGE.
     */
    private static final String STORE_PAGE = "market://details?id=net.renroria.OkeyPlus";
    private static final String WEB_PAGE = "https://play.google.com/store/apps/details?id=net.renroria.OkeyPlus";

    @Test
    public void noticeClosesAndItsLinkOpensTheStoreOrElseTheWebPage() {
        Robolectric.buildActivity(IntroActivity.class).setup().get().findViewById(R.id.guest_login).performClick();
        // The lobby is built from the intent the guest login actually started, so it gets the
        // extras the login put there.
        StartActivity lobby = Robolectric.buildActivity(StartActivity.class, shadowOf(app).getNextStartedActivity())
            .setup().get();
        // The notice comes up only after the login finishes, so the test waits for it before
        // clicking.
        idleUntil("the notice after login", () -> shownNotice() != null);
        Dialog afterLogin = shownNotice();
        afterLogin.findViewById(R.id.btnCloseGdpr).performClick();
        assertFalse(afterLogin.isShowing());
        // shownNotice skips dialogs that are no longer showing, so null here proves the closed
        // notice left no other one open.
        assertNull(shownNotice());

        // The purchase button opens a notice at once, with no wait, which is why the next check
        // needs no idleUntil.
        lobby.findViewById(R.id.btnPurchase).performClick();
        Dialog notice = shownNotice();
        assertNotNull(notice);

        // With activity checking on, starting an intent no activity resolves fails, so which URI
        // the link opens depends on what canOpen has registered.
        shadowOf(app).checkActivities(true);
        canOpen(WEB_PAGE);
        notice.findViewById(R.id.okeyPlusLink).performClick();
        assertEquals(WEB_PAGE, shadowOf(app).getNextStartedActivity().getDataString());

        // The web handler stays registered, so opening the market page here shows that it has
        // priority, not that it is the only choice.
        canOpen(STORE_PAGE);
        notice.findViewById(R.id.okeyPlusLink).performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(STORE_PAGE, store.getDataString());
    }

    private static Dialog shownNotice() {
        // ShadowDialog keeps every dialog shown during the test, closed ones too, so a notice
        // counts only while isShowing is true.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof SunsetDlg && d.isShowing())
            .findFirst().orElse(null);
    }

    private void canOpen(String uri) {
        // A made-up viewer activity is registered for ACTION_VIEW on this exact URI, which is
        // enough for the intent to resolve.
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        handler.activityInfo.packageName = "com.example.viewer";
        handler.activityInfo.name = "com.example.viewer.ViewActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), handler);
    }
}
