/*
 * Checks three helpers against Robolectric's application context: DeviceUtils saving, finding and
 * deleting a downloaded picture, UriUtils turning file and content Uris into paths, and
 * ConnectionDialog's alert with and without its settings button. Each test builds its own input,
 * so the tests need no order. Only the alert test needs an Activity, and it builds its own.
 */
package com.valratro.fivexdesigns;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.android.objects.ImageData;
import com.valratro.fivexdesigns.common.Constants;
import com.valratro.fivexdesigns.common.DeviceUtils;
import com.valratro.fivexdesigns.common.UriUtils;
import com.valratro.fivexdesigns.dialog.ConnectionDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CommonTest extends AppTestCase {

    /**
     * The application context from Robolectric, shared by the storage, content-resolver and Uri
     * checks.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** A picture saved under the download name counts as downloaded until deleted. */
    @Test
    public void savedImage() throws Exception {
        ImageData photo = new ImageData();
        photo.id = 7;
        photo.name = "sunset";
        assertFalse(DeviceUtils.isImageDownloaded(ctx, photo));
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // The file name is spelled out by hand as "Sunset Photo Editor_" + id + "_" + name. The
        // assertion below therefore proves that getImagePath names this same file for id 7 and
        // name sunset.
        String path = DeviceUtils.saveBitmap(ctx, bitmap, "Sunset Photo Editor_7_sunset", 90, "jpg");
        assertEquals(DeviceUtils.getImagePath(photo), path);
        assertTrue(DeviceUtils.isImageDownloaded(ctx, photo));
        // isImageDownloaded reads the file itself, so once the file is deleted it turns false
        // again.
        DeviceUtils.deleteImageFile(ctx, new File(path));
        assertFalse(DeviceUtils.isImageDownloaded(ctx, photo));
    }

    /** A file Uri gives its path, a content Uri a readable copy, an unreadable one null. */
    @Test
    public void uriPath() throws Exception {
        assertEquals("/a/b.jpg", UriUtils.getPath(ctx, Uri.parse("file:///a/b.jpg")));
        Uri uri = Uri.parse("content://media/pic/1");
        byte[] data = {1, 2, 3};
        // Robolectric's content resolver hands these three bytes to whoever opens this Uri. The
        // comparison below shows that getPath copied them into a real file.
        shadowOf(ctx.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(data));
        assertArrayEquals(data, Files.readAllBytes(new File(UriUtils.getPath(ctx, uri)).toPath()));
        // No stream is registered for this Uri, so the read fails and getPath returns null instead
        // of throwing.
        assertNull(UriUtils.getPath(ctx, Uri.parse("content://none/2")));
    }

    /** Only the alert asked with the flag offers the network settings, for result 222. */
    @Test
    public void connectionAlert() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new ConnectionDialog().showAlert(activity, "t", "m", false);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // With the flag false the positive button is hidden, not removed, so getButton still
        // returns it.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        new ConnectionDialog().showAlert(activity, "t", "m", true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the click handling posted to the main looper before the started activity is read.
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, next.intent.getAction());
        assertEquals(Constants.NETWORK_SETTINGS_REQUEST, next.requestCode);
    }
}
