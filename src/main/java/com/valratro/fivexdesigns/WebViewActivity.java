/*
 * Shows the page passed in the "web_url" extra in a WebView with JavaScript on and file access
 * off, with a progress bar while each page loads. With no network, a ConnectionDialog appears
 * instead of loading. The buy image opens the same URL in an external app under request 108.
 * Returning from that app or from the network settings reloads the page after a delay through
 * handler and loadUrlTask. Back steps through the WebView history before leaving.
 */
package com.valratro.fivexdesigns;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.fivex.sunset.photo.editor.R;
import com.valratro.fivexdesigns.common.AppLogger;
import com.valratro.fivexdesigns.common.Constants;
import com.valratro.fivexdesigns.common.DeviceUtils;
import com.valratro.fivexdesigns.dialog.ConnectionDialog;

public class WebViewActivity extends AppCompatActivity {

    private String logTag = getClass().getSimpleName();
    private WebView webView;
    private ProgressBar progressBar;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_url);
        if (getSupportActionBar() != null) getSupportActionBar().hide();

        // finish() only schedules the close, so the rest of onCreate still runs, with url left
        // null.
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("web_url")) {
            url = getIntent().getExtras().getString("web_url");
        } else {
            finish();
        }

        progressBar = findViewById(R.id.progressBar);
        webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new LoadingWebViewClient());
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setAllowContentAccess(true);
        // File access, and file-URL access to other files or origins, are turned off;
        // content-provider access stays on.
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        AppLogger.logDebug(logTag, "web_url:" + url);

        if (DeviceUtils.isNetworkAvailable(getHostActivity())) {
            webView.loadUrl(url);
        } else {
            new ConnectionDialog().showAlert(getHostActivity(), getString(R.string.title_connection), getString(R.string.msg_connection_not_available), true);
        }

        ImageView premium = findViewById(R.id.img_buy);
        premium.setOnClickListener(this::openUrlInBrowser);
    }

    /**
     * A null or empty url does nothing; an exception from starting the intent is only logged.
     */
    private void openUrlInBrowser(View view) {
        try {
            if (url != null && url.length() != 0) {
                Intent intentUrl = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivityForResult(intentUrl, 108);
            }
        } catch (Exception e) {
            AppLogger.logException(e);
        }
    }

    /**
     * Set once in onCreate and read by both the browser button and loadUrlTask.
     */
    private String url;

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so posted tasks run there and
     * can touch the WebView.
     */
    public Handler handler = new Handler();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back from the network settings or the browser (108). Any pending reload is removed
        // first, so repeated results lead to a single reload one second later.
        if (requestCode == Constants.NETWORK_SETTINGS_REQUEST || requestCode == 108) {
            handler.removeCallbacks(loadUrlTask);
            handler.postDelayed(loadUrlTask, 1000);
        }
    }

    /**
     * Removes any other queued copy of itself, then reloads the stored url.
     */
    Runnable loadUrlTask = new Runnable() {

        @Override
        public void run() {
            handler.removeCallbacks(loadUrlTask);
            webView.loadUrl(url);
        }
    };

    public AppCompatActivity getHostActivity() {
        return this;
    }

    /**
     * Shows the progress bar when a page starts loading and hides it when the page finishes.
     */
    private class LoadingWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            progressBar.setVisibility(View.VISIBLE);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            progressBar.setVisibility(View.GONE);
            super.onPageFinished(view, url);
            AppLogger.logDebug(logTag, "onPageFinished url:" + url);
        }
    }
}
