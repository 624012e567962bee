/*
 * Acts as a short launch screen. It creates the default notification channel, notes whether it was
 * opened with a notify_open extra, and after a one-second delay starts SplashActivity and finishes
 * itself. The delayed launchRunnable is posted on the shared handler in onCreate and removed again
 * on back press and on destroy, so leaving the screen early prevents SplashActivity from opening.
 */
package com.valratro.fivexdesigns;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import com.fivex.sunset.photo.editor.R;
import com.valratro.fivexdesigns.common.AppLogger;
import com.valratro.fivexdesigns.common.LifecycleHelper;

public class StartActivity extends AppCompatActivity {

    public Handler handler = new Handler();
    boolean openedFromNotification = false;
    private String logTag = this.getClass().getSimpleName();
    /**
     * Posted from onCreate. It removes any pending copy of itself, passes the notification flag on
     * as notify_open, and finishes this screen right after starting SplashActivity.
     */
    Runnable launchRunnable = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(launchRunnable);
            Intent homeIntent = new Intent(getActivity(), SplashActivity.class);
            if (openedFromNotification)
                homeIntent.putExtra("notify_open", "notify_open");

            // If SplashActivity is already in the task, the activities above it are cleared and
            // that instance is reused instead of a new one being stacked.
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivityForResult(homeIntent, 9824);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        if (getIntent() != null && getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey("notify_open")) {
                String notifyOpen = getIntent().getExtras().getString("notify_open");
                AppLogger.logDebug(logTag, "notify_open::" + notifyOpen);
                openedFromNotification = true;
            }
        }

        setupNotificationChannel();

        // Removing first keeps a repeated onCreate from leaving two launches queued; the delay is
        // 1000 milliseconds.
        handler.removeCallbacks(launchRunnable);
        handler.postDelayed(launchRunnable, 1000);
    }

    private void setupNotificationChannel() {
        // Notification channels only exist from Android O onward, so older versions skip this
        // step; a channel with IMPORTANCE_LOW shows its notifications without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            String channelId = getString(R.string.default_notification_channel_id);
            String channelName = getString(R.string.default_notification_channel_name);
            NotificationManager notificationManager =
                    getSystemService(NotificationManager.class);
            if (notificationManager != null)
                notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                        channelName, NotificationManager.IMPORTANCE_LOW));
        }

        // Every intent extra is logged at warning level, which shows the payload that opened the
        // screen, such as one delivered by a notification tap.
        if (getIntent() != null && getIntent().getExtras() != null) {
            for (String key : getIntent().getExtras().keySet()) {
                Object value = getIntent().getExtras().get(key);
                AppLogger.logWarning(logTag, "Key: " + key + " Value: " + value);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LifecycleHelper.onActivityResumed(this);
    }

    @Override
    public void onBackPressed() {
        AppLogger.logDebug(logTag, "onBackPressed");
        // Cancelling the pending launch here keeps SplashActivity from opening after the user has
        // backed out.
        handler.removeCallbacks(launchRunnable);
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        AppLogger.logDebug(logTag, "onDestroy");
        handler.removeCallbacks(launchRunnable);
        super.onDestroy();
    }

    public AppCompatActivity getActivity() {
        return this;
    }
}
