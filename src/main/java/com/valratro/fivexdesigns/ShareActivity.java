/*
 * Shows a finished image passed in through the image_path extra and lets the user send it on or
 * set it as wallpaper. Each app-specific button checks that its target app is installed, logs an
 * event and calls share. share needs a network connection before it hands scanFileAndShare to
 * runAction. The file is run through the media scanner, and the scan callback returns to the UI
 * thread to build either an ATTACH_DATA chooser for wallpaper or a SEND intent aimed at one
 * package or at a chooser. Apply ends the screen with RESULT_OK, while Back returns
 * RESULT_CANCELED carrying the path.
 */
package com.valratro.fivexdesigns;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.fivex.sunset.photo.editor.R;
import com.valratro.fivexdesigns.dialog.ConnectionDialog;
import com.valratro.fivexdesigns.touch.ImageTouchListener;
import com.valratro.fivexdesigns.common.AppHelper;
import com.valratro.fivexdesigns.common.AppLogger;
import com.valratro.fivexdesigns.common.DeviceUtils;
import com.valratro.fivexdesigns.common.PushConstants;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;

public class ShareActivity extends LocalBaseActivity
{

    private String logTag = this.getClass().getSimpleName();
    ImageLoader imageLoader;
    /**
     * One dialog helper serves every alert and message on this screen, including those raised from
     * scan and intent failures.
     */
    private ConnectionDialog dialogHelper = new ConnectionDialog();
    /**
     * Set once in onCreate from the image_path extra, then read by the image display, every share
     * path and onBackPressed.
     */
    private String imagePath;
    View.OnClickListener clickListener = this::onApplyClick;


    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);


        setActivity(this);

        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        // The screen cannot work without a path, so a missing intent, missing extras or missing
        // image_path key finishes it and returns before any view is wired up.
        if (getIntent() != null && getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey("image_path")) {
                imagePath = getIntent().getExtras().getString("image_path");
            } else {
                this.finish();
                return;
            }
        } else {
            this.finish();
            return;
        }

        // Must run before displayImage below, which reads the imageLoader field; if getInstance
        // throws, the field stays null and the later exception is caught and logged by the try
        // around displayImage.
        initImageLoader();

        // on Apply button Click
        ImageView btnApply = findViewById(R.id.img_applay);
        btnApply.setOnClickListener(clickListener);

        // on whatsApp btn Click
        ImageView btnWhatsApp = findViewById(R.id.img_share_whats_app);
        btnWhatsApp.setOnClickListener(this::shareToWhatsApp);

        // on facebook share btn Click
        ImageView btnFacebook = findViewById(R.id.img_share_facebook);
        btnFacebook.setOnClickListener(this::shareToFacebook);

        // on twitter btn Click
        ImageView btnTwitter = findViewById(R.id.img_share_twitter);
        btnTwitter.setOnClickListener(this::shareToTwitter);

        // on instagram btn Click
        ImageView btnInstagram = findViewById(R.id.img_share_insta_gram);
        btnInstagram.setOnClickListener(this::shareToInstagram);

        // on default share btn Click
        ImageView btnDefaultShare = findViewById(R.id.img_share);
        btnDefaultShare.setOnClickListener(this::shareDefault);

        // on set as wallpaper btn Click
        ImageView btnSetAs = findViewById(R.id.img_set_as);
        btnSetAs.setOnClickListener(this::setAsWallpaper);


        final ImageView editedImageView = findViewById(R.id.img_details);
        editedImageView.setOnTouchListener(new ImageTouchListener(getActivity()));
        final ProgressBar progressBar = findViewById(R.id.pg_bar_img_details);
        try {
            // Clearing both the resource and the bitmap first leaves the view empty while the
            // progress bar shows, so no earlier picture is visible during loading.
            editedImageView.setImageResource(0);
            editedImageView.setImageBitmap(null);
            progressBar.setVisibility(View.VISIBLE);
            // The file scheme prefix makes the loader read the image from local storage. Every end
            // state of the listener hides the progress bar, so it does not stay visible after a
            // failure or cancellation.
            imageLoader.displayImage("file:///" + imagePath, editedImageView, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    progressBar.setVisibility(View.GONE);
                }
            });
        } catch (Exception e) {
            AppLogger.logException(e);
        }
        setupBase();
        setupExtras();
    }

    /**
     * Each app-specific handler follows the same pattern: the event is logged and share is called
     * with the package only when that package is installed; otherwise a message asks the user to
     * install the app and nothing is sent.
     */
    private void shareToWhatsApp(View v) {
        if (DeviceUtils.isAppInstalled(getActivity(), "com.whatsapp")) {
            logEvent("share_action", "button_click", "whatsapp_share");
            share(getActivity(), imagePath, "com.whatsapp");
        } else dialogHelper.showMessage(getActivity(), getString(R.string.install_application_first));
    }

    private void shareToFacebook(View v) {
        if (DeviceUtils.isAppInstalled(getActivity(), "com.facebook.katana")) {
            logEvent("share_action", "button_click", "facebook_share");
            share(getActivity(), imagePath, "com.facebook.katana");
        } else dialogHelper.showMessage(getActivity(), getString(R.string.install_application_first));
    }

    private void shareToTwitter(View v) {
        if (DeviceUtils.isAppInstalled(getActivity(), "com.twitter.android")) {
            logEvent("share_action", "button_click", "twitter_share");
            share(getActivity(), imagePath, "com.twitter.android");
        } else dialogHelper.showMessage(getActivity(), getString(R.string.install_application_first));
    }

    private void shareToInstagram(View v) {
        if (DeviceUtils.isAppInstalled(getActivity(), "com.instagram.android")) {
            logEvent("share_action", "button_click", "instagram_share");
            share(getActivity(), imagePath, "com.instagram.android");
        } else dialogHelper.showMessage(getActivity(), getString(R.string.install_application_first));
    }

    /**
     * An empty package name makes launchShareIntent fall through to the system chooser instead of
     * targeting one app.
     */
    private void shareDefault(View v) {
        logEvent("share_action", "button_click", "default_share");
        share(getActivity(), imagePath, "");
    }

    /**
     * The set_as_wallpaper string is not a package; launchShareIntent tests for it first and
     * builds an ATTACH_DATA intent instead of a SEND one.
     */
    private void setAsWallpaper(View v) {
        logEvent("share_action", "button_click", "set_as_wallpaper");
        share(getActivity(), imagePath, "set_as_wallpaper");
    }

    private void initImageLoader() {
        try {
            imageLoader = ImageLoader.getInstance();
        } catch (Exception e) {
            AppLogger.logException(e);
        }

    }

    /**
     * Back still returns the image path, but with RESULT_CANCELED, so the caller can tell it apart
     * from the RESULT_OK that Apply sends with no data.
     */
    @Override
    public void onBackPressed() {

        Intent returnIntent = new Intent();
        returnIntent.putExtra("image_path", imagePath);
        setResult(RESULT_CANCELED, returnIntent);

        super.onBackPressed();

    }

    private void onApplyClick(View v) {
        runAction(this::finishWithResult);
    }

    private void finishWithResult() {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Every sharing route, wallpaper included, stops here with a connection alert when no network
     * is available; otherwise the scan and launch steps are deferred through runAction.
     */
    public void share(Activity activity, String shareImagePath, String packageName) {

        if (!DeviceUtils.isNetworkAvailable(getActivity())) {
            dialogHelper.showAlert(getActivity(),
                    getString(R.string.title_connection),
                    getString(R.string.msg_connection_not_available), false);
            return;
        }

        runAction(() -> scanFileAndShare(shareImagePath, activity, packageName));

    }

    private void scanFileAndShare(String shareImagePath, Activity activity, String packageName) {

        try {
            File file = new File(shareImagePath);
            // A path that is not an existing regular file is skipped without any message, so
            // nothing is launched in that case.
            if (file.isFile()) {
                // The scanner registers the file and hands back a content Uri for it, which the
                // later intents carry instead of a raw file path.
                MediaScannerConnection.scanFile(activity, new String[]{file.toString()}, null, (path, uri) ->
                        onFileScanned(activity, packageName, path, uri));
            }
        } catch (Exception ex) {
            AppLogger.logException(ex);
            dialogHelper.showMessage(activity, activity.getString(R.string.msg_fail_to_load_image));
        }
    }

    private void onFileScanned(Activity activity, String packageName, String path, Uri uri) {

        try {
            // The scan callback is not delivered on the main thread, so the intent is started
            // through runOnUiThread.
            activity.runOnUiThread(() ->
                    launchShareIntent(uri, packageName, activity));
        } catch (Exception ex) {
            AppLogger.logException(ex);
            dialogHelper.showMessage(activity, activity.getString(R.string.msg_fail_to_load_image));
        }
    }

    private void launchShareIntent(Uri uri, String packageName, Activity activity) {

        AppLogger.logDebug(logTag, "picUri : " + uri);

        try {

            // The wallpaper marker is checked before any SEND logic and without regard to case;
            // for example, both set_as_wallpaper and SET_AS_WALLPAPER take this branch.
            if (packageName != null && packageName.length() != 0 && packageName.equalsIgnoreCase("set_as_wallpaper")) {
                // ATTACH_DATA with an image type, wrapped in a chooser, lets the user pick which
                // app should receive the picture.
                Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                intent.addCategory(Intent.CATEGORY_DEFAULT);

                intent.setDataAndType(uri, "image/*");
                intent.putExtra("mimeType", "image/*");
                activity.startActivityForResult(Intent.createChooser(intent, "Set as:"), PushConstants.shareRequestCode);
            } else {

                try {
                    // The caption is copied for every non-null package except the one used by
                    // shareToWhatsApp. The empty name from shareDefault also passes, so the
                    // default chooser gets a copied caption too. A clipboard failure is only
                    // logged, and the send still goes ahead.
                    if (packageName != null && !packageName.equalsIgnoreCase("com.whatsapp")) {

                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText(activity.getString(R.string.app_name), AppHelper.getShareMessage(activity));
                        assert clipboard != null;
                        clipboard.setPrimaryClip(clip);

                        dialogHelper.showMessage(activity, activity.getString(R.string.msg_caption_copied));
                    }
                } catch (Exception ex) {
                    AppLogger.logException(ex);
                }

                // Stream, text and subject travel together, and the read-grant flag lets the
                // receiving app open the scanned content Uri.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                sendIntent.putExtra(Intent.EXTRA_TEXT, AppHelper.getShareMessage(activity));
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
                sendIntent.setType("image/*");
                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // With a package set, the intent goes straight to that app; with an empty name it
                // is wrapped in a chooser. For example, shareDefault passes an empty name and so
                // gets the chooser.
                if (packageName != null && packageName.length() != 0) {
                    sendIntent.setPackage(packageName);
                    activity.startActivityForResult(sendIntent, PushConstants.shareRequestCode);
                } else {
                    activity.startActivityForResult(Intent.createChooser(sendIntent, "Share Image by..."), PushConstants.shareRequestCode);
                }
            }
        } catch (Exception e) {
            AppLogger.logException(e);
            // If building or starting either intent throws, the image is offered to a viewer
            // instead; a failure there is only logged.
            try {
                AppLogger.logDebug(logTag, "Not Found : " + packageName);
                Intent i = new Intent();
                i.setAction(Intent.ACTION_VIEW);
                i.setDataAndType(uri, "image/*");
                activity.startActivityForResult(i, PushConstants.shareRequestCode);
            } catch (Exception ex) {
                AppLogger.logException(ex);
            }
        }
    }
}
