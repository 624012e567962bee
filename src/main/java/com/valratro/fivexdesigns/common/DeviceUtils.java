package com.valratro.fivexdesigns.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.android.objects.ImageData;
import com.fivex.sunset.photo.editor.R;
import com.loopj.android.http.AsyncHttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Preferences, network state, installed apps and the app's picture folder.
 */
public final class DeviceUtils {

    /**
     * The app's folder under the shared Pictures folder; saved file names start with it too.
     */
    private static final String FOLDER = "Sunset Photo Editor";
    private static final int TIMEOUT = 30 * 1000;

    private DeviceUtils() {
    }

    public static String getPrefString(Context context, String key, String defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defValue);
    }

    public static void setPrefString(Context context, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }

    public static boolean getBooleanPreference(Context context, String key, boolean defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defValue);
    }

    public static void setBooleanPreference(Context context, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * A context with the AppCompat alert theme, for the support AlertDialog.
     */
    public static Context getThemedContext(Context context) {
        return new ContextThemeWrapper(context, R.style.Theme_AppCompat_Light_Dialog_Alert);
    }

    private static File getStorageDir() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), FOLDER);
    }

    /**
     * The app's picture folder, made when asked to and missing.
     */
    public static String getStoragePath(Context context, boolean create) {
        File dir = getStorageDir();
        if (create && !dir.isDirectory() && !dir.mkdirs()) {
            AppLogger.logWarning(FOLDER, "can't make " + dir);
        }
        return dir.getAbsolutePath();
    }

    /**
     * Writes the bitmap as name.format (jpg or png) into the picture folder and returns its path.
     */
    public static String saveBitmap(Context context, Bitmap bitmap, String name, int quality, String format) throws IOException {
        File file = new File(getStoragePath(context, true), name + "." + format);
        Bitmap.CompressFormat compressFormat = "png".equalsIgnoreCase(format)
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(compressFormat, quality, out);
        }
        return file.getAbsolutePath();
    }

    /**
     * Where a downloaded server picture is saved; ImageDetailsActivity names it the same way.
     */
    public static String getImagePath(ImageData photo) {
        return new File(getStorageDir(), FOLDER + "_" + photo.id + "_" + photo.name + ".jpg").getAbsolutePath();
    }

    public static boolean isImageDownloaded(Context context, ImageData photo) {
        return photo != null && new File(getImagePath(photo)).isFile();
    }

    public static void deleteImageFile(Context context, File file) {
        if (file.exists() && !file.delete()) {
            AppLogger.logWarning(FOLDER, "can't delete " + file);
        }
        refreshFile(context, file);
    }

    /**
     * Draws the view, at its laid out size, into a new bitmap.
     */
    public static Bitmap getBitmapFromView(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static void addToGallery(Context context, File file) {
        refreshFile(context, file);
    }

    /**
     * A media scan, so the gallery sees the file as it now is (or that it is gone).
     */
    public static void refreshFile(Context context, File file) {
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }

    /**
     * Timeouts for the server requests; followRedirects lets the client follow them.
     */
    public static void configureClient(Context context, AsyncHttpClient client, boolean followRedirects) {
        client.setTimeout(TIMEOUT);
        client.setEnableRedirects(followRedirects);
        client.setUserAgent(context.getString(R.string.app_name));
    }
}
