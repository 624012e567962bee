/*
 * Opens ShareActivity on a file in the cache directory and checks sharing to a named app, both
 * missing and installed, as well as the Apply button and Back. ShadowScanner makes the media scan
 * call back so the send can follow. Every test writes a fresh file through open first.
 */
package com.valratro.fivexdesigns;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.fivex.sunset.photo.editor.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = ShadowScanner.class)
public class ShareActivityTest extends AppTestCase {

    private File file;

    /**
     * Only the path is checked; writing one byte makes the file exist.
     */
    private ShareActivity open() throws IOException {
        Context ctx = RuntimeEnvironment.getApplication();
        // Kept in the field so that the tests can compare Uris and paths with it.
        file = new File(ctx.getCacheDir(), "saved.png");
        Files.write(file.toPath(), new byte[]{1});
        Intent intent = new Intent(ctx, ShareActivity.class).putExtra("image_path", file.getPath());
        return Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
    }

    /** A named target asks to install its app, else gets the picture and the caption is copied. */
    @Test
    public void share() throws Exception {
        ShareActivity a = open();
        a.findViewById(R.id.img_share_twitter).performClick();
        assertEquals(a.getString(R.string.install_application_first), ShadowToast.getTextOfLatestToast());
        // Without the package installed, no send is started.
        assertNull(shadowOf(a).getNextStartedActivity());

        PackageInfo app = new PackageInfo();
        app.packageName = "com.twitter.android";
        shadowOf(a.getPackageManager()).installPackage(app);
        a.findViewById(R.id.img_share_twitter).performClick();
        // Idles first, so that a send posted to the main looper has started before it is read.
        ShadowLooper.idleMainLooper();
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.twitter.android", sent.getPackage());
        assertEquals(Uri.fromFile(file), sent.getParcelableExtra(Intent.EXTRA_STREAM));
        ClipboardManager clip = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // The caption is also copied to the clipboard.
        assertEquals(a.getString(R.string.share_message), clip.getPrimaryClip().getItemAt(0).getText());
    }

    @Test
    public void apply() throws Exception {
        ShareActivity a = open();
        a.findViewById(R.id.img_applay).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    @Test
    public void back() throws Exception {
        ShareActivity a = open();
        a.onBackPressed();
        // Back cancels, yet still sends the image path back in the result.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertEquals(file.getPath(), shadowOf(a).getResultIntent().getStringExtra("image_path"));
        assertTrue(a.isFinishing());
    }
}
