package com.valratro.fivexdesigns;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;

import com.fivex.sunset.photo.editor.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WebViewActivityTest extends AppTestCase {

    private static final String URL = "http://example.com/apps";

    private WebViewActivity open() {
        Context ctx = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(ctx, WebViewActivity.class).putExtra("web_url", URL);
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    private static ShadowWebView web(WebViewActivity a) {
        return shadowOf((WebView) a.findViewById(R.id.webview));
    }

    /** The page loads with the progress bar up until it has finished. */
    @Test
    public void load() {
        WebViewActivity a = open();
        assertEquals(URL, web(a).getLastLoadedUrl());
        View progress = a.findViewById(R.id.progressBar);
        assertEquals(View.VISIBLE, progress.getVisibility());
        web(a).getWebViewClient().onPageFinished(null, URL);
        assertEquals(View.GONE, progress.getVisibility());
        web(a).getWebViewClient().onPageStarted(null, URL, null);
        assertEquals(View.VISIBLE, progress.getVisibility());
    }

    /** Offline: the alert's settings button, then a reload a second after coming back. */
    @Test
    public void offline() {
        goOffline();
        WebViewActivity a = open();
        assertNull(web(a).getLastLoadedUrl());
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, settings.intent.getAction());

        shadowOf(a).receiveResult(settings.intent, 0, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertNull(web(a).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(URL, web(a).getLastLoadedUrl());
    }

    @Test
    public void buy() {
        WebViewActivity a = open();
        a.findViewById(R.id.img_buy).performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(URL, view.getDataString());
    }

    /** Back steps back in the page's history before it closes the screen. */
    @Test
    public void back() {
        WebViewActivity a = open();
        web(a).pushEntryToHistory(URL);
        web(a).pushEntryToHistory(URL + "/2");
        a.onBackPressed();
        assertEquals(1, web(a).getGoBackInvocations());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
