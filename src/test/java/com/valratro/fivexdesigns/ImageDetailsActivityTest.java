/*
 * Opens ImageDetailsActivity on picture 7 from the local server. It checks that the screen shows
 * that picture, downloads and deletes it, and shares it through a chooser, Set as or a named app.
 * It also checks the return to SplashActivity when the screen is opened with notify_open, and the
 * zoom. Native graphics give real pixels to compare, and ShadowScanner makes the media scan call
 * back so sharing can go on after saving. open waits until the bitmap is on screen, and
 * ImageTransformer's limits are also checked directly on a bare ImageView.
 */
package com.valratro.fivexdesigns;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.android.objects.ImageData;
import com.fivex.sunset.photo.editor.R;
import com.google.gson.Gson;
import com.valratro.fivexdesigns.common.DeviceUtils;
import com.valratro.fivexdesigns.transform.ImageTransformer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowScanner.class)
public class ImageDetailsActivityTest extends AppTestCase {

    /**
     * Picture 7, in the JSON form the details screen takes under image_data.
     */
    private static final String JSON = "{\"id\":7,\"name\":\"sunset_07\",\"image\":\"images/1/sunset_07.png\"}";

    /**
     * The path where DeviceUtils keeps this picture's download; the download, share and set-as
     * checks all compare against it.
     */
    private final File file = new File(DeviceUtils.getImagePath(new Gson().fromJson(JSON, ImageData.class)));

    private ImageDetailsActivity open(boolean notified) throws Exception {
        startServer();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageDetailsActivity.class)
                .putExtra("image_data", JSON);
        // Marks the screen as opened from a notification, which changes what back does.
        if (notified) intent.putExtra("notify_open", "1");
        ImageDetailsActivity activity = Robolectric.buildActivity(ImageDetailsActivity.class, intent).setup().get();
        ImageView view = activity.findViewById(R.id.img_details);
        // Waits until the drawable is a BitmapDrawable holding a bitmap; before then, the cast in
        // shows would fail.
        waitFor("picture shown", () -> view.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) view.getDrawable()).getBitmap() != null);
        return activity;
    }

    private static int icon(ImageView view) {
        // Robolectric records the resource id each drawable was made from, so the button's state
        // can be read without comparing images.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** BitmapFactory.decodeFile needs java.io opened to Robolectric. */
    private static Bitmap decode(File image) throws Exception {
        try (FileInputStream in = new FileInputStream(image)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    /** The screen shows the picture the extra names. */
    @Test
    public void shows() throws Exception {
        ImageView view = open(false).findViewById(R.id.img_details);
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // Compared pixel for pixel with the PNG at stubs/server/data under the path the JSON
        // names.
        assertTrue(shown.sameAs(decode(new File("stubs/server/data/images/1/sunset_07.png"))));
    }

    @Test
    public void downloadThenDelete() throws Exception {
        ImageView button = open(false).findViewById(R.id.img_download);
        assertEquals(R.drawable.icon_social_download, icon(button));
        button.performClick();
        // Saving does not finish within the click, so the test waits for the icon to switch to
        // delete.
        waitFor("saved", () -> icon(button) == R.drawable.icon_social_delete);
        // Decoded from disk, so this checks the written file rather than the bitmap on screen.
        assertEquals(320, decode(file).getWidth());

        button.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(file.exists());
        assertEquals(R.drawable.icon_social_download, icon(button));
    }

    /** Share downloads first, then opens the chooser; set as and installed apps use the file. */
    @Test
    public void share() throws Exception {
        ImageDetailsActivity activity = open(false);
        activity.findViewById(R.id.img_share_whats_app).performClick();
        // No package com.whatsapp is installed yet, so a toast asks for it.
        assertEquals(activity.getString(R.string.install_application_first), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.img_share).performClick();
        ShadowActivity shadow = shadowOf(activity);
        // Share saves the picture first, so the chooser starts later. peek looks without taking
        // the request off the queue, so the get below still finds it.
        waitFor("chooser", () -> shadow.peekNextStartedActivityForResult() != null);
        // The chooser wraps the real request in EXTRA_INTENT.
        Intent send = shadow.getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
        String caption = activity.getString(R.string.share_message);
        assertEquals(caption, send.getStringExtra(Intent.EXTRA_TEXT));
        ClipboardManager clip = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(caption, clip.getPrimaryClip().getItemAt(0).getText());

        activity.findViewById(R.id.img_set_as).performClick();
        Intent attach = shadow.getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertEquals(Uri.fromFile(file), attach.getData());

        PackageInfo app = new PackageInfo();
        app.packageName = "com.whatsapp";
        // Installing the package in Robolectric's package manager is enough for the button to
        // target it.
        shadowOf(activity.getPackageManager()).installPackage(app);
        activity.findViewById(R.id.img_share_whats_app).performClick();
        assertEquals("com.whatsapp", shadow.getNextStartedActivityForResult().intent.getPackage());
    }

    @Test
    public void backFromNotification() throws Exception {
        ImageDetailsActivity activity = open(true);
        activity.onBackPressed();
        assertEquals(SplashActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /** Scale between fitted and 4 times it; the image covers the view or is centred. */
    @Test
    public void adjust() {
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        ImageTransformer transformer = new ImageTransformer(view);
        // With no drawable and no layout there is nothing to fit, so setUp returns false.
        assertFalse(transformer.setUp());
        view.setImageBitmap(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888));
        view.layout(0, 0, 200, 200);
        assertTrue(transformer.setUp());
        // The 100 × 50 picture in a 200 × 200 view fits at min(200/100, 200/50) = 2, so scale runs
        // from 2 to 8. Here 0 becomes 2, 3 stays 3, and 100 becomes 8.
        assertEquals(2f, transformer.adjust(Matrix.MSCALE_X, 0f), 0.01f);
        assertEquals(3f, transformer.adjust(Matrix.MSCALE_X, 3f), 0.01f);
        assertEquals(8f, transformer.adjust(Matrix.MSCALE_X, 100f), 0.01f);
        // At scale 2 the picture is 200 × 100. It fills the width, so x is pinned to 0, and the
        // spare 100 of height is split evenly, giving y = 50.
        assertEquals(0f, transformer.adjust(Matrix.MTRANS_X, 30f), 0.01f);
        assertEquals(50f, transformer.adjust(Matrix.MTRANS_Y, 0f), 0.01f);
        view.getImageMatrix().postScale(2, 2);
        // The matrix now holds scale 4, making the picture 400 wide in a 200-wide view, so x may
        // run from -200 to 0. Here 10 clamps to 0, -50 stays, and -500 clamps to -200.
        assertEquals(0f, transformer.adjust(Matrix.MTRANS_X, 10f), 0.01f);
        assertEquals(-50f, transformer.adjust(Matrix.MTRANS_X, -50f), 0.01f);
        assertEquals(-200f, transformer.adjust(Matrix.MTRANS_X, -500f), 0.01f);
    }

    /** A double tap zooms in twice the fitted scale, the next one back. */
    @Test
    public void doubleTap() throws Exception {
        ImageView view = open(false).findViewById(R.id.img_details);
        Drawable picture = view.getDrawable();
        // The fitted scale is the smaller of the two ratios, as in the adjust test.
        float fitted = Math.min((float) view.getWidth() / picture.getIntrinsicWidth(),
                (float) view.getHeight() / picture.getIntrinsicHeight());
        doubleTap(view);
        assertEquals(2 * fitted, scale(view), 0.01f);
        doubleTap(view);
        assertEquals(fitted, scale(view), 0.01f);
    }

    private static void doubleTap(ImageView view) {
        long t = SystemClock.uptimeMillis();
        // Two taps 100 ms apart at the same point, each 50 ms long, form the double tap.
        for (long at : new long[]{t, t + 100}) {
            view.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 50, 50, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, 50, 50, 0));
        }
        // Advances the paused clock one second, so any work the taps posted with a delay has run
        // before the scale is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private static float scale(ImageView view) {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }
}
