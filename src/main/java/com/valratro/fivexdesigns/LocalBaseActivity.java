/*
 * Base for the app's screens, giving them shared helpers. Analytics calls go to the debug log
 * under one tag, the permission and network checks wrap the platform and DeviceUtils, and the
 * connection alert goes through one ConnectionDialog per screen. Subclasses call setupBase and
 * then setupExtras, so each opened screen logs its class name and the keys of its extras.
 */
package com.valratro.fivexdesigns;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import com.fivex.sunset.photo.editor.R;
import com.valratro.fivexdesigns.common.AppLogger;
import com.valratro.fivexdesigns.common.Constants;
import com.valratro.fivexdesigns.common.DeviceUtils;
import com.valratro.fivexdesigns.dialog.ConnectionDialog;

/**
 * What the app's screens share: their alerts and messages, analytics, the storage permission and
 * the network check.
 */
public abstract class LocalBaseActivity extends AppCompatActivity {

    /**
     * The one log tag for every analytics entry, so they can be filtered together.
     */
    private static final String ANALYTICS = "Analytics";

    /**
     * Public so that subclasses and their callbacks show alerts through the same helper.
     */
    public ConnectionDialog messageHelper = new ConnectionDialog();
    /**
     * Starts as this screen; setActivity replaces what both getters return.
     */
    private AppCompatActivity activity = this;

    public void setActivity(AppCompatActivity activity) {
        this.activity = activity;
    }

    public AppCompatActivity getActivity() {
        return activity;
    }

    public AppCompatActivity getActivityContext() {
        return activity;
    }

    /**
     * Runs the action at once on the caller's thread.
     */
    public void runAction(Runnable action) {
        action.run();
    }

    /**
     * Analytics go to the log: it stands in for the analytics service.
     */
    public void logEvent(String category, String action, String label) {
        AppLogger.logDebug(ANALYTICS, category + " / " + action + " / " + label);
    }

    public void logAppEvent(String name) {
        AppLogger.logDebug(ANALYTICS, name);
    }

    /**
     * From API 29 the app's own pictures need no storage permission.
     */
    public boolean hasStoragePermission() {
        // The check short-circuits, so on API 29 and later the permission is never looked up.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public void requestStoragePermission(int requestCode) {
        // The result comes back to the screen's onRequestPermissionsResult with this requestCode.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
    }

    public boolean isInternetAvailable() {
        return DeviceUtils.isNetworkAvailable(this);
    }

    /**
     * The connection alert; asked with Constants.NETWORK_SETTINGS_REQUEST it offers the network
     * settings.
     */
    public void onInternetUnavailable(int requestCode) {
        // Only NETWORK_SETTINGS_REQUEST makes the last argument true; any other code shows the
        // alert without it.
        messageHelper.showAlert(this, getString(R.string.title_connection),
                getString(R.string.msg_connection_not_available), requestCode == Constants.NETWORK_SETTINGS_REQUEST);
    }

    /**
     * The first of the two steps each screen ends onCreate with: the screen is recorded.
     */
    protected void setupBase() {
        // getClass() gives the subclass, so each screen is logged under its own name.
        logEvent("screen", "open", getClass().getSimpleName());
    }

    /**
     * The second step: records how the screen was opened (the intent's extras).
     */
    protected void setupExtras() {
        if (getIntent() != null && getIntent().getExtras() != null) {
            // Only the key names are logged, never their values.
            logEvent("screen", "extras", getIntent().getExtras().keySet().toString());
        }
    }
}
