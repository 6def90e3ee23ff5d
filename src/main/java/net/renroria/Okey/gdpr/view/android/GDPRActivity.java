/*
 * Shows a GDPR popup as a full-screen WebView over a tinted layout with a centered spinner.
 * onCreate only builds the layout. The popup itself is loaded in onNewIntent, which reads the
 * extras, asks GDPRView.prepareWebViewUrl for the page URL and swaps in a fresh WebView. A
 * WebViewClient routes links and removes the spinner once a page finishes loading.
 */
package net.renroria.Okey.gdpr.view.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import net.renroria.Okey.gdpr.model.ParcelableGDPRData;
import net.renroria.Okey.gdpr.view.GDPRView;

public class GDPRActivity extends Activity {

    public static final String GDPR_TYPE = "GDPR_TYPE";
    public static final String GDPR_DATA = "GDPR_DATA";
    public static final String GDPR_PIN = "GDPR_PIN";
    public static final String GDPR_LANGUAGE = "GDPR_LANGUAGE";
    public static final String GDPR_BANNED_USER = "GDPR_BANNED_USER";
    private static final int GDPR_INVALID = -1;
    /**
     * Alpha on the 0 to 255 scale of Color.argb, which gives a partly see-through black backdrop.
     */
    private static final float ALPHA = 70f;
    private RelativeLayout layout;
    ProgressBar progressBar;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // createProgressBar has to run before createLayout, because createLayout adds progressBar
        // to the layout, and adding a null view would fail.
        createProgressBar();
        createLayout();
        setContentView(layout);
    }

    private void createLayout() {
        layout = new RelativeLayout(this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(layoutParams);
        layout.setBackgroundColor(Color.argb((int)ALPHA,0,0,0));
        layout.addView(progressBar);
    }

    private void createProgressBar() {
        progressBar = new ProgressBar(this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        progressBar.setLayoutParams(layoutParams);
    }

    @Override
    protected void onNewIntent(Intent intent){
        int gdprType = intent.getIntExtra(GDPR_TYPE,GDPR_INVALID);
        // A missing type extra yields GDPR_INVALID and closes the activity without showing
        // anything.
        if(gdprType == GDPR_INVALID) {
            this.finish();
            return;
        }
        // The data travels as a Bundle that holds the parcelable under the same GDPR_DATA key,
        // matching how GDPRView packs it.
        Bundle bundle = intent.getBundleExtra(GDPR_DATA);
        ParcelableGDPRData gdprData = bundle.getParcelable(GDPR_DATA);
        String oneTimePin = intent.getStringExtra(GDPR_PIN);
        String language = intent.getStringExtra(GDPR_LANGUAGE);

        // This extra is absent for suspended popups, so the flag defaults to false there.
        boolean isBannedUser = intent.getBooleanExtra(GDPR_BANNED_USER, false);

        WebView webView = prepareWebView();
        String url = GDPRView.prepareWebViewUrl(gdprData, gdprType, oneTimePin, language, isBannedUser);

        WebViewClient webViewClient = new WebViewClient() {
            // A "?close" link closes the popup; any other link opens outside the app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Matches only when the URL text ends with ?close, as in "P/suspended.html?close";
                // a URL ending in "?close=1" is opened outside the app instead.
                if (url.endsWith("?close")) {
                    GDPRActivity.this.finish();
                } else {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        // NEW_TASK is required because the activity is started through the
                        // application context rather than through an activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getApplicationContext().startActivity(intent);
                    } catch (Exception e) { }
                }
                // Returning true stops the WebView from loading the link itself in both branches.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs for every finished page; removing a view that is already gone does nothing,
                // so later loads are harmless.
                layout.removeView(progressBar);
            }
        };
        // A popup that came before is removed and destroyed, so only the newest one runs.
        if (this.webView != null) {
            layout.removeView(this.webView);
            this.webView.destroy();
        }
        this.webView = webView;
        // Added after the progress bar, so the WebView is drawn above the spinner.
        layout.addView(webView);
        webView.setWebViewClient(webViewClient);
        webView.loadUrl(url);
    }

    @SuppressLint({"NewApi", "SetJavaScriptEnabled"})
    private WebView prepareWebView() {
        WebView webView = new WebView(this);
        webView.setInitialScale(5);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(layoutParams);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // Pages are always fetched from the network and never from the cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Transparent, so the tinted backdrop and the spinner show through until the page paints.
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        return webView;
    }
}
