/*
 * Checks the campaign web page for a logged-in guest. After the guest login gives uid 1, the page
 * loads a URL carrying the uid, a Unix-seconds timestamp and an uppercase MD5 hash of uid,
 * timestamp and a fixed string. The WebViewClient lets ordinary campaign links load and finishes
 * the activity on the close link.
 */
package net.renroria.Okey.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.math.BigInteger;
import java.security.MessageDigest;

import net.renroria.Okey.AppTestBase;
import net.renroria.Okey.Environment;
import net.renroria.Okey.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PepsiActivityTest extends AppTestBase {

    @Test
    public void campaignPageLoadsTheSignedUrlForThePlayerAndItsCloseLinkClosesIt() throws Exception {
        Robolectric.buildActivity(IntroActivity.class).setup().get().findViewById(R.id.guest_login).performClick();
        Robolectric.buildActivity(StartActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        // The signed URL needs the uid, so the page is opened only once the login has set it.
        idleUntil("the login", () -> Environment.GetUid() == 1);

        // Whole seconds taken before opening, so the URL's timestamp must lie between this and the
        // seconds read after loading.
        long before = System.currentTimeMillis() / 1000;
        PepsiActivity pepsi = Robolectric.buildActivity(PepsiActivity.class).setup().get();
        WebView webView = pepsi.findViewById(R.id.webView);
        Uri url = Uri.parse(shadowOf(webView).getLastLoadedUrl());
        assertEquals("http://game-server.example/pepsi_mobile.php", url.getScheme() + "://" + url.getHost() + url.getPath());
        assertEquals("1", url.getQueryParameter("uid"));
        String timestamp = url.getQueryParameter("timestamp");
        long seconds = Long.parseLong(timestamp);
        assertTrue(seconds >= before && seconds <= System.currentTimeMillis() / 1000);
        // The hash input is the uid, the timestamp string and the fixed string concatenated in
        // that order, then run through MD5.
        byte[] md5 = MessageDigest.getInstance("MD5").digest(("1" + timestamp + "HASH_SALT_PLACEHOLDER").getBytes());
        // %032X prints the digest as 32 uppercase hex digits, left-padded with zeros; BigInteger
        // with signum 1 keeps a leading high bit from making it negative.
        assertEquals(String.format("%032X", new BigInteger(1, md5)), url.getQueryParameter("hash"));

        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Returning false lets the WebView load other campaign pages itself, and the activity
        // stays open.
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://game-server.example/pepsi_prize.php"));
        assertFalse(pepsi.isFinishing());
        // The close query is consumed by the client (true) and finishes the activity instead of
        // loading.
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://game-server.example/pepsi_mobile.php?close"));
        assertTrue(pepsi.isFinishing());
    }
}
