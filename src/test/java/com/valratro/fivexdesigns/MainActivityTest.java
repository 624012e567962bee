/*
 * Opens MainActivity, the editor, and checks its tools one by one. These are flip and rotate,
 * canvas presets, panels built from stored meta data, saving a PNG and handing it to
 * ShareActivity, crop, change image, add text and the back prompt. open waits for the photo in
 * img_main_fg and then idles the looper, so layout is done before any size is read. Other screens'
 * answers are fed back with receiveResult on the very intent the editor started. Native graphics
 * give real pixels for the flip, crop and save checks.
 */
package com.valratro.fivexdesigns;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fivex.sunset.photo.editor.R;
import com.valratro.fivexdesigns.common.DeviceUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest extends AppTestCase {

    private static MainActivity open(Intent intent) throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The photo appears after setup, so the test waits for the foreground view to get a
        // drawable.
        waitFor("photo shown", () -> photo(activity) != null);
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static Bitmap photo(Activity activity) {
        Drawable drawable = ((ImageView) activity.findViewById(R.id.img_main_fg)).getDrawable();
        // Null while nothing is shown; otherwise the drawable is assumed to be a BitmapDrawable.
        return drawable == null ? null : ((BitmapDrawable) drawable).getBitmap();
    }

    private static File png(Activity activity, int width, int height) throws Exception {
        // Named by width so that two pictures made in one test don't overwrite each other.
        File file = new File(activity.getCacheDir(), "pick" + width + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank picture is enough, since only its size is checked.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Flip mirrors the photo's pixels; rotate turns it by 90 degrees. */
    @Test
    public void flipAndRotate() throws Exception {
        MainActivity activity = open(null);
        Bitmap before = photo(activity);
        activity.findViewById(R.id.lay_main_flip).performClick();
        Bitmap after = photo(activity);
        int width = before.getWidth();
        // Samples every 40th pixel in each direction rather than every pixel.
        for (int y = 0; y < before.getHeight(); y += 40) {
            for (int x = 0; x < width; x += 40) {
                // The flip mirrors across the vertical axis: column x becomes column width - 1 -
                // x, so x = 0 lands in the last column and y is unchanged.
                assertEquals(before.getPixel(x, y), after.getPixel(width - 1 - x, y));
            }
        }
        activity.findViewById(R.id.lay_main_rotate_image).performClick();
        // Rotation is checked on the view's property, not in its pixels.
        assertEquals(90f, activity.findViewById(R.id.img_main_fg).getRotation(), 0f);
    }

    /** A canvas preset (height 75%) gives the frame its size. */
    @Test
    public void canvasSize() throws Exception {
        MainActivity activity = open(null);
        View frame = activity.findViewById(R.id.frameMainLayout);
        View area = (View) frame.getParent();
        activity.findViewById(R.id.lay_add_canvas_size).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(11, dialog.getListView().getCount());
        // Index 3 of the 11 entries is the 75% preset.
        dialog.getListView().performItemClick(null, 3, 3);
        ShadowLooper.idleMainLooper();
        assertEquals(area.getWidth(), frame.getWidth());
        // The expected height is truncated to an int, so an area 1001 high gives (int) 750.75 =
        // 750.
        assertEquals((int) (area.getHeight() * .75f), frame.getHeight());
    }

    /** Only the meta data's panels show; a sticker is added selected and removed, a border framed. */
    @Test
    public void panels() throws Exception {
        startServer();
        // Stored before the editor opens, since the panels are built from it. It lists one sticker
        // and one border and no tatoos.
        DeviceUtils.setPrefString(RuntimeEnvironment.getApplication(), "meta_data",
                "{\"stickers\":[\"stickers/sticker_01.png\"],\"border\":[\"border/border_01.png\"]}");
        MainActivity activity = open(null);
        // Tatoos are not in the meta data, so their button is gone.
        assertEquals(View.GONE, activity.findViewById(R.id.lay_main_tatoos).getVisibility());
        activity.findViewById(R.id.lay_main_sticker).performClick();
        RecyclerView list = activity.findViewById(R.id.list_sticker);
        // The items come from the local server, so the test waits for the single row.
        waitFor("sticker item", () -> list.getChildCount() == 1);
        list.getChildAt(0).performClick();
        ViewGroup stickers = activity.findViewById(R.id.mContentStickerView);
        waitFor("sticker added", () -> stickers.getChildCount() == 1);
        // Lets the new sticker lay out so that its width and height are real before the touch
        // point is worked out from them.
        ShadowLooper.idleMainLooper();
        View sticker = stickers.getChildAt(0);
        float x = (sticker.getWidth() - 128) / 2f;
        float y = (sticker.getHeight() - 128) / 2f;
        touch(sticker, MotionEvent.ACTION_DOWN, x, y);
        touch(sticker, MotionEvent.ACTION_UP, x, y);
        assertEquals(0, stickers.getChildCount());

        activity.findViewById(R.id.lay_main_outline).performClick();
        RecyclerView borders = activity.findViewById(R.id.list_outline);
        waitFor("border item", () -> borders.getChildCount() == 1);
        borders.getChildAt(0).performClick();
        View frame = activity.findViewById(R.id.frameMainLayout);
        // The border arrives asynchronously and is set as the frame's foreground.
        waitFor("border set", () -> frame.getForeground() != null);
    }

    /**
     * A save that fails says so and keeps the edits unsaved; save writes the frame as a PNG and
     * opens the share screen with it; its Apply closes the editor.
     */
    @Test
    public void save() throws Exception {
        MainActivity activity = open(null);
        // A plain file placed where the save folder goes stops the folder from being made, so the
        // first save fails.
        File folder = new File(DeviceUtils.getStoragePath(activity, false));
        folder.getParentFile().mkdirs();
        // createNewFile returns false if the path already exists, which would spoil the setup.
        assertTrue(folder.createNewFile());
        activity.findViewById(R.id.imagesave).performClick();
        waitFor("failure shown", () -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.failed_to_save), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());
        // Removes the blocking file so that the next save can succeed.
        assertTrue(folder.delete());
        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("share opened", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        File file = new File(share.getStringExtra("image_path"));
        // The PNG is written into the same folder path that blocked the first attempt.
        assertEquals(DeviceUtils.getStoragePath(activity, false), file.getParent());
        assertTrue(file.getName().endsWith(".png"));
        Bitmap saved = BitmapFactory.decodeFile(file.getPath());
        View frame = activity.findViewById(R.id.frameMainLayout);
        assertEquals(frame.getWidth(), saved.getWidth());
        // The frame is drawn at its own size, so the width and height match exactly.
        assertEquals(frame.getHeight(), saved.getHeight());
        // An OK from the share screen, which is what its Apply sends, closes the editor.
        shadowOf(activity).receiveResult(share, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
    }

    /** Crop returns a smaller picture, which becomes the background. */
    @Test
    public void crop() throws Exception {
        MainActivity activity = open(null);
        activity.findViewById(R.id.lay_main_crop).performClick();
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The crop screen is built from the request itself, so it gets exactly the extras the
        // editor sent.
        CropActivity crop = Robolectric.buildActivity(CropActivity.class, request.intent).setup().get();
        // Lets the crop screen load and lay out its picture before Apply is pressed.
        ShadowLooper.idleMainLooper();
        crop.findViewById(R.id.btn_crop_apply).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        Intent result = shadowOf(crop).getResultIntent();
        Bitmap cropped = BitmapFactory.decodeFile(result.getStringExtra("crop_path"));
        Bitmap before = photo(activity);
        // Applying without moving the crop area already gives a picture smaller in both
        // directions.
        assertTrue(cropped.getWidth() < before.getWidth() && cropped.getHeight() < before.getHeight());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        // The result is loaded after it arrives, so the test waits for the width and then checks
        // the height.
        waitFor("cropped background", () -> photo(activity).getWidth() == cropped.getWidth());
        assertEquals(cropped.getHeight(), photo(activity).getHeight());
    }

    /** Change image asks the gallery for a picture and shows the one picked. */
    @Test
    public void changeImage() throws Exception {
        MainActivity activity = open(null);
        activity.findViewById(R.id.lay_main_change_image).performClick();
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        assertEquals(292, request.requestCode);
        // A file Uri to a 60 × 30 PNG is handed back as the picked picture.
        Intent picked = new Intent().setData(Uri.fromFile(png(activity, 60, 30)));
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, picked);
        waitFor("picked background", () -> photo(activity).getWidth() == 60);
    }

    /** A picture returned by the text screen becomes a sticker. */
    @Test
    public void addText() throws Exception {
        MainActivity activity = open(null);
        activity.findViewById(R.id.lay_main_add_text).performClick();
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(TextActivity.class.getName(), request.intent.getComponent().getClassName());
        Intent text = new Intent().putExtra("text_path", png(activity, 40, 20).getPath());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, text);
        // Checked at once: the sticker is added while the result is received, with no wait needed.
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.mContentStickerView)).getChildCount());
    }

    /** Back after an edit asks save or discard, and discard leaves. */
    @Test
    public void back() throws Exception {
        MainActivity activity = open(null);
        activity.findViewById(R.id.lay_main_flip).performClick();
        activity.onBackPressed();
        assertTrue(!activity.isFinishing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button discards the edits.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }
}
