/*
 * Shows one image passed in as a JSON extra and lets the user download it, delete the saved copy,
 * share it to a chosen app or set it as wallpaper. onCreate parses the extra into photo, shows the
 * image through the shared ImageLoader and wires every action button to shareClickListener. That
 * listener checks storage permission and calls shareImage with a share type code. shareImage
 * either shares a file already on storage through shareFile, or downloads it via loadImageToSave,
 * SaveImageTask and shareDownloadedImage, which then calls shareFile. shareFile runs a media scan
 * and starts the share intent on the UI thread; photo, imageLoader, downloadButton and
 * progressDialog are shared across these steps.
 */
package com.valratro.fivexdesigns;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.objects.ImageData;
import com.android.objects.ImageQueue;
import com.fivex.sunset.photo.editor.R;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.valratro.fivexdesigns.common.AppHelper;
import com.valratro.fivexdesigns.common.AppLogger;
import com.valratro.fivexdesigns.common.DeviceUtils;
import com.valratro.fivexdesigns.common.PushConstants;
import com.valratro.fivexdesigns.progress.ProgressDrawable;
import com.valratro.fivexdesigns.touch.ImageTouchListener;
import com.valratro.fivexdesigns.imageurl.ImageUrlBuilder;

import java.io.File;

public class ImageDetailsActivity extends LocalBaseActivity {
    private String tag = this.getClass().getSimpleName();
    /**
     * Deserialized from the "image_data" extra in onCreate and used by every action; the click
     * listener returns early when it is null.
     */
    private ImageData photo;
    /**
     * Kept so showDeleteConfirmation can close an earlier confirmation before it builds a new one.
     */
    private AlertDialog deleteDialog;
    private ImageView downloadButton;
    private ImageLoader imageLoader;
    /**
     * Built lazily by showProgress on its first show and reused after that; hiding keeps the
     * object.
     */
    private Dialog progressDialog;
    /**
     * Set only when the launching intent carries a "notify_open" extra; onBackPressed reads it to
     * choose where back navigation goes.
     */
    boolean is_from_notification = false;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_details);
        setActivity(this);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        // Runs before the extras check, so the channel is created and all extras are logged even
        // when the activity finishes right away.
        setUpNotificationChannel();

        // With no "image_data" extra there is no image to show, so the activity finishes and
        // returns before photo is read.
        if (getIntent() == null || getIntent().getExtras() == null
                || !getIntent().getExtras().containsKey("image_data")) {
            finish();
            return;
        }

        String json = getIntent().getExtras().getString("image_data");

        AppLogger.logDebug(tag, "Image Details::" + json);
        photo = new Gson().fromJson(json, ImageData.class);

        // Only the presence of the key matters; its value is logged and never used otherwise.
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("notify_open")) {
            String value = getIntent().getExtras().getString("notify_open");
            AppLogger.logDebug(tag, "notify_open::" + value);
            is_from_notification = true;
            logEvent("notify_open", "button_click", "Image Details");
        }
        AppLogger.logDebug(tag, "is_from_notification::" + is_from_notification);

        // The persisted flag ensures this app event is logged only while the preference is still
        // false, which in practice means once per install.
        if (!DeviceUtils.getBooleanPreference(getActivity(), "fb_mobile_level_achieved", false)) {
            DeviceUtils.setBooleanPreference(getActivity(), "fb_mobile_level_achieved", true);
            logAppEvent("fb_mobile_level_achieved");
        }

        // Must run before displayImage below and before loadImageToSave, because both use
        // imageLoader.
        initImageLoader();

        // All six share and set-as buttons and the download button share one listener, which picks
        // the action from the clicked view's id.
        ImageView imageView = findViewById(R.id.img_share_whats_app);
        imageView.setOnClickListener(shareClickListener);
        imageView = findViewById(R.id.img_share_facebook);
        imageView.setOnClickListener(shareClickListener);
        imageView = findViewById(R.id.img_share_insta_gram);
        imageView.setOnClickListener(shareClickListener);
        imageView = findViewById(R.id.img_share_twitter);
        imageView.setOnClickListener(shareClickListener);
        imageView = findViewById(R.id.img_share);
        imageView.setOnClickListener(shareClickListener);
        imageView = findViewById(R.id.img_set_as);
        imageView.setOnClickListener(shareClickListener);
        downloadButton = findViewById(R.id.img_download);
        downloadButton.setOnClickListener(shareClickListener);
        // The icon shows whether a local copy exists: download when absent, delete when present.
        // updateDownloadButton repeats this check after a save or a delete.
        if (!DeviceUtils.isImageDownloaded(getActivity(), photo)) {
            downloadButton.setImageResource(R.drawable.icon_social_download);
        } else {
            downloadButton.setImageResource(R.drawable.icon_social_delete);
        }

        final ImageView img_details = findViewById(R.id.img_details);
        img_details.setOnTouchListener(new ImageTouchListener(getActivity()));

        final ProgressBar progressBar = findViewById(R.id.pg_bar_img_details);

        try {
            // Clears any earlier drawable and bitmap so only the progress bar shows until the new
            // image arrives.
            img_details.setImageResource(0);
            img_details.setImageBitmap(null);
            progressBar.setVisibility(View.VISIBLE);
            // The URL is sized by the screen width bucket. Each terminal callback (failed,
            // complete, cancelled) hides the progress bar, so it only stays up while loading.
            imageLoader.displayImage(ImageUrlBuilder.build(photo, AppHelper.getScreenWidthBucket(getActivity())), img_details, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingCancelled(String s, View view) {
                    progressBar.setVisibility(View.GONE);
                }
            });
        } catch (Exception e) {
            AppLogger.logException(e);
        }

        setupBase();
        setupExtras();
    }

    //Notification changes for android 8 and above
    private void setUpNotificationChannel() {
        // Notification channels exist only from API 26 (O). Creating a channel whose id already
        // exists does not make a second one, so repeating this on every launch is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create channel to show notifications.
            String channelId = getString(R.string.default_notification_channel_id);
            String channelName = getString(R.string.default_notification_channel_name);
            NotificationManager notificationManager =
                    getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                        channelName, NotificationManager.IMPORTANCE_LOW));
            }
        }

        // Log any data accompanying the notification message.
        if (getIntent().getExtras() != null) {
            for (String key : getIntent().getExtras().keySet()) {
                Object value = getIntent().getExtras().get(key);
                AppLogger.logWarning(tag, "Key: " + key + " Value: " + value);
            }
        }
    }

    private void initImageLoader() {
        try {
            imageLoader = ImageLoader.getInstance();
        } catch (Exception e) {
            AppLogger.logException(e);
        }
    }

    /**
     * Dispatches every action button. When permission is missing it asks for it and stops, so the
     * user has to tap again after granting it.
     */
    View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Despite its name, isGranted becomes true only when permission was missing and has
            // just been requested, which makes the click return.
            boolean isGranted = false;
            if (!hasStoragePermission()) {
                isGranted = true;
                requestStoragePermission(PushConstants.detailsPermissionRequestCode);
            }
            if (isGranted) return;

            if (photo == null) return;
            switch (v.getId()) {
                // Each app-specific share first checks that the target package is installed. If it
                // is not, it shows a message and returns before the analytics event and the share.
                case R.id.img_share_whats_app:
                    if (!DeviceUtils.isAppInstalled(getActivity(), "com.whatsapp")) {
                        messageHelper.showMessage(getActivity(), getString(R.string.install_application_first));
                        return;
                    }
                    logEvent("share_action", "button_click", "whatsapp_share");
                    shareImage(photo, 3);
                    break;
                case R.id.img_share_facebook:
                    if (!DeviceUtils.isAppInstalled(getActivity(), "com.facebook.katana")) {
                        messageHelper.showMessage(getActivity(), getString(R.string.install_application_first));
                        return;
                    }
                    logEvent("share_action", "button_click", "facebook_share");
                    shareImage(photo, 5);
                    break;
                case R.id.img_share_insta_gram:
                    if (!DeviceUtils.isAppInstalled(getActivity(), "com.instagram.android")) {
                        messageHelper.showMessage(getActivity(), getString(R.string.install_application_first));
                        return;
                    }
                    logEvent("share_action", "button_click", "instagram_share");
                    shareImage(photo, 4);
                    break;
                case R.id.img_share_twitter:
                    if (!DeviceUtils.isAppInstalled(getActivity(), "com.twitter.android")) {
                        messageHelper.showMessage(getActivity(), getString(R.string.install_application_first));
                        return;
                    }
                    logEvent("share_action", "button_click", "twitter_share");
                    shareImage(photo, 6);
                    break;
                // The same button toggles: with no local copy it downloads with share type 0,
                // which saves without sharing; with a local copy it asks to confirm deletion.
                case R.id.img_download:
                    if (!DeviceUtils.isImageDownloaded(getActivity(), photo)) {
                        shareImage(photo, 0);
                    } else {
                        showDeleteConfirmation(photo);
                    }
                    break;
                case R.id.img_share:
                    logEvent("share_action", "button_click", "default_share");
                    shareImage(photo, 2);
                    break;
                case R.id.img_set_as:
                    logEvent("share_action", "button_click", "set_as_wallpaper");
                    shareImage(photo, 1);
                    break;
            }
        }
    };

    /**
     * Share type codes: 0 save only, 1 set as wallpaper, 2 system chooser, 3 WhatsApp, 4
     * Instagram, 5 Facebook, 6 Twitter. A network connection is required even when the file is
     * already saved. An already saved image with type 0 matches no branch, so nothing happens.
     */
    public void shareImage(final ImageData photo, final int share_type) {
        if (!DeviceUtils.isNetworkAvailable(getActivity())) {
            messageHelper.showAlert(getActivity(), getString(R.string.title_connection), getString(R.string.msg_connection_not_available), false);
            return;
        }

        if (DeviceUtils.isImageDownloaded(getActivity(), photo)) {
            String sdcard_path = DeviceUtils.getImagePath(photo);

            // A null or empty path quietly does nothing, with no message to the user.
            if (sdcard_path != null && sdcard_path.length() > 0) {
                if (share_type == 1) {
                    shareFile(getActivity(), sdcard_path, "set_wallpaper");
                } else if (share_type == 2) {
                    shareFile(getActivity(), sdcard_path, "");
                } else if (share_type == 3) {
                    shareFile(getActivity(), sdcard_path, "com.whatsapp");
                } else if (share_type == 4) {
                    shareFile(getActivity(), sdcard_path, "com.instagram.android");
                } else if (share_type == 5) {
                    shareFile(getActivity(), sdcard_path, "com.facebook.katana");
                } else if (share_type == 6) {
                    shareFile(getActivity(), sdcard_path, "com.twitter.android");
                }
            }

        } else {
            // Carries the photo and share type through the download and save so
            // shareDownloadedImage knows what to do once the file exists.
            ImageQueue queue = new ImageQueue();
            queue.photo = photo;
            queue.share_type = share_type;
            try {
                String sdcard_path = DeviceUtils.getStoragePath(getActivity(), true);

                // The storage path is only checked for being non-empty and is not used further
                // here; a failure to resolve it is logged and stops the download.
                if (sdcard_path != null && sdcard_path.length() != 0) {
                    loadImageToSave(queue);
                }
            } catch (Exception e) {
                AppLogger.logException(e);
            }
        }
    }

    /**
     * Fetches the full download URL and hands the bitmap to SaveImageTask. Removing the URL from
     * both caches first forces a fresh fetch instead of reusing a cached copy.
     */
    public void loadImageToSave(final ImageQueue queue) {
        String url_path = ImageUrlBuilder.buildDownloadUrl(queue.photo);
        AppLogger.logDebug(tag, "url_path:" + url_path);
        MemoryCacheUtils.removeFromCache(url_path, imageLoader.getMemoryCache());
        DiskCacheUtils.removeFromCache(url_path, imageLoader.getDiskCache());

        imageLoader.loadImage(url_path, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {
                // The dialog shown here stays up after a successful load; SaveImageTask hides it
                // once saving finishes.
                showProgress(true);
            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                showProgress(false);
                messageHelper.showMessage(getActivity(), getString(R.string.msg_no_images_found));
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                if (bitmap != null) {
                    // Passing an empty String array lets the String[] cast in doInBackground
                    // succeed, because this AsyncTask is declared without type parameters.
                    new SaveImageTask(queue, bitmap).execute(new String[0]);
                } else {
                    showProgress(false);
                    messageHelper.showMessage(getActivity(), getString(R.string.msg_no_images_found));
                }
            }

            @Override
            public void onLoadingCancelled(String s, View view) {
                showProgress(false);
            }
        });
    }

    /**
     * Saves the downloaded bitmap off the main thread. doInBackground runs on a worker thread and
     * onPostExecute on the main thread, so UI work only happens in handleSaveResult. As an inner
     * class it holds a reference to the activity while it runs.
     */
    @SuppressLint("StaticFieldLeak") private class SaveImageTask extends AsyncTask {
        private ImageQueue queue;
        private Bitmap bitmap;
        /**
         * Passed to DeviceUtils.saveBitmap: full JPEG quality, with the extension given separately
         * from the file name.
         */
        private int quality = 100;
        private String extension = "jpg";
        private String fileName = "";

        //constructors of the class
        SaveImageTask(ImageQueue queue, Bitmap bitmap) {
            this.queue = queue;
            this.bitmap = bitmap;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // The cast succeeds because loadImageToSave always executes the task with a String
            // array. The strings themselves are never read.
            return saveBitmap((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object object) {
            handleSaveResult((String) object);
        }


        /**
         * Returns the saved path, or null on any failure. The inner try keeps a save error from
         * escaping, and the outer one covers building the name, for example when queue.photo is
         * null.
         */
        protected String saveBitmap(String... strings) {
            String saved_path = null;
            try {
                // Built from the id and name. For example, id 42 and name "beach" give "Sunset
                // Photo Editor_42_beach".
                fileName = "Sunset Photo Editor_" + queue.photo.id + "_" + queue.photo.name;
                if (bitmap != null) {
                    try {
                        saved_path = DeviceUtils.saveBitmap(getActivity(), bitmap, fileName, quality, extension);
                    } catch (Exception e) {
                        AppLogger.logException(e);
                    }
                }
            } catch (Exception e) {
                AppLogger.logException(e);
            }
            return saved_path;
        }

        /**
         * Hides the progress dialog first so every outcome clears it. A null or empty path shows
         * the failed-to-save message. An existing file is shared. A path whose file is missing is
         * passed to deleteImageFile, and the not-found message is shown.
         */
        protected void handleSaveResult(String saved_path) {
            super.onPostExecute(saved_path);
            try {
                ImageDetailsActivity.this.showProgress(false);

                if (saved_path != null && saved_path.length() != 0) {
                    AppLogger.logDebug(tag, "Wallpaper has been download successfully.");
                    File imageFile = new File(saved_path);

                    if (imageFile.exists()) {
                        // update to share downloaded image.
                        shareDownloadedImage(queue);
                    } else {
                        DeviceUtils.deleteImageFile(getActivity(), imageFile);
                        messageHelper.showMessage(getActivity(), getString(R.string.msg_no_images_found));
                    }
                } else {
                    messageHelper.showMessage(getActivity(), getString(R.string.msg_failed_to_save_image));
                }

            } catch (Exception e) {
                messageHelper.showMessage(getActivity(), getString(R.string.msg_failed_to_save_image));
                AppLogger.logException(e);
            }
        }
    }

    /**
     * Finds the path again from the photo rather than from the saved path and adds the file to the
     * gallery. It then shares according to the type, where 0 or any unknown code shows the
     * downloaded message. Finally it switches the button to the delete icon.
     */
    public void shareDownloadedImage(final ImageQueue queue) {
        String sdcard_path = DeviceUtils.getImagePath(queue.photo);
        if (sdcard_path != null && sdcard_path.length() > 0) {
            AppLogger.logDebug("sdcardPath", sdcard_path);
            File imageFile = new File(sdcard_path);
            DeviceUtils.addToGallery(getActivity(), imageFile);
            if (queue.share_type == 1) {
                shareFile(getActivity(), sdcard_path, "set_wallpaper");
            } else if (queue.share_type == 2) {
                shareFile(getActivity(), sdcard_path, "");
            } else if (queue.share_type == 3) {
                shareFile(getActivity(), sdcard_path, "com.whatsapp");
            } else if (queue.share_type == 4) {
                shareFile(getActivity(), sdcard_path, "com.instagram.android");
            } else if (queue.share_type == 5) {
                shareFile(getActivity(), sdcard_path, "com.facebook.katana");
            } else if (queue.share_type == 6) {
                shareFile(getActivity(), sdcard_path, "com.twitter.android");
            } else {
                messageHelper.showMessage(getActivity(), getString(R.string.msg_downloaded_successfully));
            }
            updateDownloadButton();
        }
    }

    /**
     * Dismisses only a showing dialog, then cancels it and drops the reference so a later call
     * does nothing. Errors are logged.
     */
    private void dismissDeleteDialog() {
        try {
            if (deleteDialog != null) {
                if (deleteDialog.isShowing())
                    deleteDialog.dismiss();
                deleteDialog.cancel();
                deleteDialog = null;
            }
        } catch (Exception e) {
            AppLogger.logException(e);
        }
    }

    /**
     * Closes any earlier confirmation first so only one is referenced. Button colors are set after
     * show() because AlertDialog.getButton returns the buttons only once the dialog has been
     * shown.
     */
    public void showDeleteConfirmation(final ImageData photo) {
        try {
            dismissDeleteDialog();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.title_image_delete);
            builder.setMessage(R.string.msg_image_delete);
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.btn_del, (di, i) -> deleteImage(photo, di, i));
            builder.setNegativeButton(R.string.btn_cancel, (dialog, which) -> dismissDialog(dialog, which));
            deleteDialog = builder.create();
            deleteDialog.show();
            deleteDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getActivity(), R.color.bg_theme_system));
            deleteDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getActivity(), R.color.txt_light_gray));
        } catch (Exception e) {
            AppLogger.logException(e);
        }
    }

    /**
     * Works only when a local copy still exists. It deletes the file, removes the file's absolute
     * path (not the download URL) from both caches, and refreshes the download button. A cache
     * failure is printed and does not stop the button update.
     */
    private void deleteImage(final ImageData photo, DialogInterface dialog, int which) {
        try {
            if (dialog != null) dialog.dismiss();

            if (DeviceUtils.isImageDownloaded(getActivity(), photo)) {
                String sdcard_path = DeviceUtils.getImagePath(photo);
                if (sdcard_path != null && sdcard_path.length() > 0) {
                    File imageFile = new File(sdcard_path);
                    DeviceUtils.deleteImageFile(getActivity(), imageFile);
                    // Remove from cache
                    try {
                        // These keys are the local file path, while loadImageToSave clears by URL;
                        // each call clears only its own key.
                        MemoryCacheUtils.removeFromCache(imageFile.getAbsolutePath(), imageLoader.getMemoryCache());
                        DiskCacheUtils.removeFromCache(imageFile.getAbsolutePath(), imageLoader.getDiskCache());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                updateDownloadButton();
            }

        } catch (Exception e) {
            AppLogger.logException(e);
        }
    }

    /**
     * Used for the negative button; it only closes the dialog and changes nothing else.
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                AppLogger.logException(e);
            }
        }
    }

    /**
     * Called after each save and each delete so the icon follows the file's current state on
     * storage.
     */
    private void updateDownloadButton() {
        if (!DeviceUtils.isImageDownloaded(getActivity(), photo)) {
            downloadButton.setImageResource(R.drawable.icon_social_download);
        } else {
            downloadButton.setImageResource(R.drawable.icon_social_delete);
        }
    }

    /**
     * On the first show it builds a non-cancelable, untitled dialog with a transparent background,
     * a please-wait message and a custom indeterminate drawable. Hiding calls cancel then hide and
     * keeps the dialog for reuse. The isShowing guard stops a second show while it is already
     * visible.
     */
    private void showProgress(boolean show) {
        try {
            if (show) {
                if (progressDialog == null) {
                    progressDialog = new Dialog(getActivity());
                    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    progressDialog.setContentView(R.layout.custom_dialog_progress);
                    progressDialog.setCancelable(false);

                    Window window = progressDialog.getWindow();

                    if (window != null) {
                        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                        TextView textViewMessage = window.findViewById(R.id.txt_message);
                        textViewMessage.setText(getString(R.string.please_wait));

                        ProgressBar customProgress = window.findViewById(R.id.custom_progress);
                        customProgress.setIndeterminateDrawable(new ProgressDrawable());
                    }
                }
                if (!progressDialog.isShowing())
                    progressDialog.show();
            } else {
                if (progressDialog != null) {
                    progressDialog.cancel();
                    progressDialog.hide();
                }
            }
        } catch (Exception e) {
            AppLogger.logException(e);
        }
    }

    /**
     * Checks the network again, because shareDownloadedImage reaches here without going through
     * shareImage's check, then hands the scan to runAction.
     */
    public void shareFile(final Activity context, final String imagePath, final String APP_PACKAGE_NAME) {
        if (!DeviceUtils.isNetworkAvailable(getActivity())) {
            messageHelper.showAlert(getActivity(), getString(R.string.title_connection), getString(R.string.msg_connection_not_available), false);
            return;
        }
        runAction(() -> scanImageFile(imagePath, context, APP_PACKAGE_NAME));
    }

    /**
     * Only an existing regular file is scanned; any other path does nothing and shows no message.
     * The scanner's callback supplies the content Uri that the share intent uses.
     */
    private void scanImageFile(final String imagePath, final Activity context, final String APP_PACKAGE_NAME) {
        try {
            final File imageFile = new File(imagePath);
            if (imageFile.isFile()) {
                MediaScannerConnection.scanFile(context, new String[]{imageFile.toString()}, null,
                        (path, uri) -> launchShareIntent(context, APP_PACKAGE_NAME, path, uri));
            }
        } catch (Exception ex) {
            AppLogger.logException(ex);
            messageHelper.showMessage(context, context.getString(R.string.msg_fail_to_load_image));
        }
    }

    /**
     * The scan-completed callback may arrive off the main thread, so starting the activity is
     * posted to the UI thread.
     */
    private void launchShareIntent(final Activity activity, final String APP_PACKAGE_NAME, String path, Uri uri) {
        try {
            activity.runOnUiThread(() -> startShareIntent(uri, APP_PACKAGE_NAME, activity));
        } catch (Exception ex) {
            AppLogger.logException(ex);
            messageHelper.showMessage(activity, activity.getString(R.string.msg_fail_to_load_image));
        }
    }

    /**
     * "set_wallpaper" opens an ACTION_ATTACH_DATA chooser. Any other value sends ACTION_SEND with
     * the image and caption. A non-empty package targets that app directly, and an empty one opens
     * the system chooser.
     */
    private void startShareIntent(Uri picUri, final String APP_PACKAGE_NAME, Activity activity) {
        AppLogger.logDebug(tag, "picUri : " + picUri);
        try {
            if (APP_PACKAGE_NAME != null && APP_PACKAGE_NAME.length() != 0 && APP_PACKAGE_NAME.equalsIgnoreCase("set_wallpaper")) {

                Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setDataAndType(picUri, "image/*");
                intent.putExtra("mimeType", "image/*");
                activity.startActivityForResult(Intent.createChooser(intent, "Set as:"), PushConstants.shareRequestCode);

            } else {
                // Copy message to clipboard.
                try {
                    // The caption goes to the clipboard for every target except WhatsApp,
                    // including the empty chooser value. A clipboard failure is logged and the
                    // share still goes ahead.
                    if (APP_PACKAGE_NAME != null && !APP_PACKAGE_NAME.equalsIgnoreCase("com.whatsapp")) {
                        ClipboardManager clipMan = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText(activity.getString(R.string.app_name),
                                AppHelper.getShareMessage(activity));
                        assert clipMan != null;
                        clipMan.setPrimaryClip(clip);
                        messageHelper.showMessage(activity, activity.getString(R.string.msg_caption_copied));
                    }
                } catch (Exception e) {
                    AppLogger.logException(e);
                    //Ignore.
                }

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_STREAM, picUri);
                shareIntent.putExtra(Intent.EXTRA_TEXT, AppHelper.getShareMessage(activity));
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
                shareIntent.setType("image/*");
                // Lets the receiving app read the content Uri from the media scan without its own
                // storage permission.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                if (APP_PACKAGE_NAME != null && APP_PACKAGE_NAME.length() != 0) {
                    shareIntent.setPackage(APP_PACKAGE_NAME);
                    activity.startActivityForResult(shareIntent, PushConstants.shareRequestCode);
                } else {
                    activity.startActivityForResult(Intent.createChooser(shareIntent, "Share Image by..."),
                            PushConstants.shareRequestCode);
                }
            }
        } catch (Exception exc) {
            // If starting the share fails, for example because no activity matches the package, it
            // falls back to opening the image in a viewer. A second failure is only logged.
            AppLogger.logException(exc);
            try {
                AppLogger.logDebug(tag, "Not Found : " + APP_PACKAGE_NAME);
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(picUri, "image/*");
                activity.startActivityForResult(intent, PushConstants.shareRequestCode);
            } catch (Exception e) {
                AppLogger.logException(e);
            }
        }
    }

    /**
     * When opened from a notification, back goes to SplashActivity with CLEAR_TOP and SINGLE_TOP
     * and then finishes this activity. Otherwise back behaves normally.
     */
    @Override
    public void onBackPressed() {
        // Return to the splash screen when opened from a notification
        if (is_from_notification) {
            Intent intent = new Intent(getActivity(), SplashActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivityForResult(intent, 9824);
            finish();
        } else {
            super.onBackPressed();
        }
    }
}
