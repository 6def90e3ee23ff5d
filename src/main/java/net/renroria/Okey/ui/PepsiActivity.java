/*
 * Shows a campaign page hosted on the game server in a WebView, signed with the user id and the
 * current time. onCreate builds the page URL from the uid, a timestamp in seconds, and an MD5 hex
 * digest of uid, timestamp and a fixed suffix, then loads it with JavaScript enabled. The chrome
 * client hides the progress overlay once loading reaches 100. The view client closes the activity
 * when the page navigates to a URL ending in ?close.
 */
package net.renroria.Okey.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import net.renroria.Okey.Environment;
import net.renroria.Okey.R;

public class PepsiActivity extends Activity {
    private WebView webView;

    WebViewClient client = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true cancels the navigation, and false lets the WebView load the URL
            // itself.
            if (url.endsWith("?close")) {
                PepsiActivity.this.finish();
                return true;
            }
            return false;
        }
    };

    WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (newProgress == 100) {
                findViewById(R.id.progressLayout).setVisibility(View.GONE);
            }
        }
    };
    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pepsi_webview);

        webView = (WebView) findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.setWebChromeClient(webChromeClient);
        // Seconds since the epoch, truncated to an int, e.g. 12345678 ms gives 12345. The same
        // value is hashed and sent in the URL, so the server can recompute the hash.
        int timeStamp = (int) (System.currentTimeMillis() / 1000);
        // The leading empty string makes + join the uid and timestamp as decimal text instead of
        // adding them as numbers.
        String toHash = "" + Environment.GetUid() + timeStamp + "HASH_SALT_PLACEHOLDER";
        String hash = "";

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset. The 16-byte digest becomes 32 uppercase
            // hex characters; if MD5 is unavailable, hash stays empty.
            hash = bytesToHex(md.digest(toHash.getBytes()));

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        String url = "http://game-server.example/pepsi_mobile.php?uid=" + Environment.GetUid() + "&timestamp=" + timeStamp + "&hash=" + hash;
        webView.getSettings().setUseWideViewPort(true);
        webView.loadUrl(url);
        // The top byte 0x88 is the alpha, so the background is translucent black.
        webView.setBackgroundColor(0x88000000);
        webView.setWebViewClient(client);
    }

    final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();

    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF maps a negative byte into 0 to 255, e.g. byte -89 gives 167 =
            // 0xA7, written as A then 7; without the mask the shift would index past the 16-entry
            // table.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
}
