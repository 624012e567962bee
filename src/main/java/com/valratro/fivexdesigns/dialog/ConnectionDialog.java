package com.valratro.fivexdesigns.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.fivex.sunset.photo.editor.R;
import com.valratro.fivexdesigns.common.Constants;
import com.valratro.fivexdesigns.common.DeviceUtils;

/**
 * The screens' alerts (such as no connection) and short messages.
 */
public class ConnectionDialog {

    /**
     * With openSettings, a second button opens the network settings for the result
     * Constants.NETWORK_SETTINGS_REQUEST.
     */
    public void showAlert(Activity activity, String title, String message, boolean openSettings) {
        AlertDialog.Builder builder = new AlertDialog.Builder(DeviceUtils.getThemedContext(activity))
                .setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setNegativeButton(R.string.btn_ok, (dialog, which) -> dialog.dismiss());
        if (openSettings) {
            builder.setPositiveButton(R.string.btn_settings, (dialog, which) ->
                    activity.startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS),
                            Constants.NETWORK_SETTINGS_REQUEST));
        }
        builder.show();
    }

    public void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
