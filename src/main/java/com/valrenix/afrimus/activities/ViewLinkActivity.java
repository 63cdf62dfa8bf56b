/*
 * Shows the page named by the URL extra in a WebView with JavaScript and cookies on, under a
 * toolbar whose title becomes each finished page's title. A loading overlay is shown when a link
 * is followed inside the page and hidden when a page finishes. When HAS_URL_TO_WATCH is true and a
 * finished page's URL contains URL_TO_WATCH, the screen closes itself. Back steps through the page
 * history before leaving.
 */
package com.valrenix.afrimus.activities;

import android.graphics.LightingColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.valrenix.afrimus.R;

public class ViewLinkActivity extends AppCompatActivity {

    WebView webView;
    RelativeLayout loadingContainer;
    ProgressBar loadingProgress;
    String urlToWatch;
    /**
     * Both are set only from intent extras. Auto-close needs hasUrlToWatch to be true and
     * urlToWatch to be set. urlToWatch is matched against the lowercased page URL, so only a
     * lowercase value can match.
     */
    private boolean hasUrlToWatch;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_view_link);
        initialise();
    }

    private void initialise() {
        setSupportActionBar((Toolbar) findViewById(R.id.app_bar));
        if(getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.app_name);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        loadingProgress = (ProgressBar)findViewById(R.id.loading);
        loadingContainer = (RelativeLayout)findViewById(R.id.loading_container);
        webView = (WebView)findViewById(R.id.web_view);
        // Tints the spinner by applying a lighting colour filter to its indeterminate drawable.
        loadingProgress.getIndeterminateDrawable().setColorFilter(
                new LightingColorFilter(0xff123456,0x50123456));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        //Enable cookies
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }else {
            CookieManager.getInstance().setAcceptCookie(true);
        }
        // Without a URL extra, nothing is loaded and no WebViewClient is installed.
        if(getIntent().getExtras() != null && getIntent().getExtras().containsKey("URL")) {
            String mmUrl = getIntent().getStringExtra("URL");

            if(getIntent().hasExtra("HAS_URL_TO_WATCH")) {
                hasUrlToWatch = getIntent().getBooleanExtra("HAS_URL_TO_WATCH", false);
            }
            if(getIntent().hasExtra("URL_TO_WATCH")) {
                urlToWatch = getIntent().getStringExtra("URL_TO_WATCH");
            }
            if(mmUrl != null) {
                webView.loadUrl(mmUrl);

                webView.setWebViewClient(new WebViewClient(){
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        loadingContainer.setVisibility(View.GONE);
                        if(getSupportActionBar() != null) {
                            getSupportActionBar().setTitle(view.getTitle());
                        }
                        // For example, a watched value "/done" matches a finished URL ending in
                        // "/Done", since the URL is lowercased first; the null check on url runs
                        // before that.
                        if(hasUrlToWatch && url != null && url.toLowerCase().contains(urlToWatch)) {
                            finish();
                        }
                        super.onPageFinished(view, url);
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    }

                    @Override
                    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Shows the overlay again for each link followed inside the page.
                        // Returning the default result lets the WebView load the link itself, and
                        // onPageFinished hides the overlay.
                        loadingContainer.setVisibility(View.VISIBLE);
                        return super.shouldOverrideUrlLoading(view, url);
                    }
                });
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id){
            case android.R.id.home:
                finish();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first and leaves the screen only when there is no earlier
        // page.
        if(webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
