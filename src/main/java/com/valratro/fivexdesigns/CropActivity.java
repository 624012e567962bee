/*
 * Shows a picture, lets the user set a crop frame over it and returns the framed part as a new
 * file. onCreate decodes the picture from the given path or a bundled asset, sampled down so its
 * longer side is at most MAX_SIDE, and adds a CropView showing it. The view keeps the frame in
 * view coordinates. When the apply button is tapped, applyCrop asks the view for the frame in
 * bitmap pixels, cuts that region out and saves it. A picture that cannot be read ends the screen
 * as cancelled.
 */
package com.valratro.fivexdesigns;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.fivex.sunset.photo.editor.R;
import com.valratro.fivexdesigns.common.AppLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Lets the user frame part of the editor's picture. The framed part is saved as a JPEG in the
 * cache directory and its path returned as "crop_path".
 */
public class CropActivity extends AppCompatActivity {

    /**
     * Upper bound for the decoded bitmap's longer side, reached by halving the sample size.
     */
    private static final int MAX_SIDE = 2048;
    private String logTag = getClass().getSimpleName();
    private String imagePath;
    /**
     * The sampled bitmap that CropView draws and from which applyCrop cuts, so crop coordinates
     * refer to its pixels and not to the file's.
     */
    private Bitmap bitmap;
    private CropView cropView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);
        // The action bar is hidden so the crop view gets the whole screen.
        if (getSupportActionBar() != null) getSupportActionBar().hide();

        // Without extras imagePath stays null, and openPicture falls back to the asset.
        if (getIntent() != null && getIntent().getExtras() != null)
            imagePath = getIntent().getExtras().getString("image_path");
        AppLogger.logDebug(logTag, "image_path::" + imagePath);

        bitmap = decodePicture();
        if (bitmap == null) {
            AppLogger.logWarning(logTag, "cannot decode " + imagePath);
            // The return stops the crop view from being built around a null bitmap, and the caller
            // gets a cancelled result.
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        cropView = new CropView(this, bitmap);
        ((FrameLayout) findViewById(R.id.frm_crop)).addView(cropView);
        // The button is wired only after cropView exists, because applyCrop reads from it.
        findViewById(R.id.btn_crop_apply).setOnClickListener(view -> applyCrop());
    }

    /**
     * An empty path means the editor still shows its asset background, as in MainActivity.
     */
    private InputStream openPicture() throws IOException {
        // Both decode passes call this, so each gets a fresh stream from the start of the data.
        if (imagePath != null && imagePath.length() != 0) return new FileInputStream(imagePath);
        return getAssets().open("backgroud_t109.jpg");
    }

    /**
     * Reads the size first, so a large photo is sampled down instead of filling the memory.
     */
    private Bitmap decodePicture() {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream in = openPicture()) {
                // With inJustDecodeBounds set, no pixels are read; only outWidth and outHeight are
                // filled.
                BitmapFactory.decodeStream(in, null, options);
            }
            options.inSampleSize = 1;
            // Integer division keeps halving until the sampled longer side fits. Example:
            // 5000x3000 gives 5000 > 2048 so 2, then 2500 > 2048 so 4, then 1250 fits, for a
            // bitmap of about 1250x750.
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE)
                options.inSampleSize *= 2;
            options.inJustDecodeBounds = false;
            // The first stream has been consumed, so the picture is opened again for the real
            // decode.
            try (InputStream in = openPicture()) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (IOException e) {
            // A failed open on either pass returns null, which onCreate turns into a cancelled
            // result.
            AppLogger.logException(e);
            return null;
        }
    }

    private void applyCrop() {
        // The rect is at least one pixel wide and high and lies inside the bitmap, as createBitmap
        // needs.
        Rect area = cropView.getBitmapCrop();
        Bitmap cropped = Bitmap.createBitmap(bitmap, area.left, area.top, area.width(), area.height());
        // The timestamp gives each crop its own file, so an earlier result is not overwritten
        // while it may still be in use.
        File file = new File(getCacheDir(), "crop_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            cropped.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (IOException e) {
            // On a write failure the screen stays open and no result is set, so the user can try
            // again.
            AppLogger.logException(e);
            return;
        }
        AppLogger.logDebug(logTag, "crop_path::" + file.getAbsolutePath());
        // The absolute path lets the caller open the file directly from the cache directory.
        setResult(RESULT_OK, new Intent().putExtra("crop_path", file.getAbsolutePath()));
        finish();
    }

    /**
     * Shows the picture fitted and centred, with a frame that is moved by dragging inside it and
     * resized by dragging a corner. The frame never leaves the picture.
     */
    private static class CropView extends View {

        private final Bitmap bitmap;
        /**
         * Where the bitmap is drawn, in view coordinates, after fitting and centring.
         */
        private final RectF image = new RectF();
        /**
         * The frame in view coordinates; every touch path clamps it so it stays inside image.
         */
        private final RectF crop = new RectF();
        private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private final Paint dimPaint = new Paint();
        private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float density;
        /**
         * Smallest width and height the frame may be resized to, in view pixels.
         */
        private float minSize;
        // -1 idle, 4 moving, 0..3 a corner: bit 1 set for a right one, bit 2 for a bottom one.
        private int dragMode = -1;
        /**
         * Touch position from the previous event; a move uses the change from it to shift the
         * frame.
         */
        private float lastX, lastY;

        CropView(Context context, Bitmap bitmap) {
            super(context);
            this.bitmap = bitmap;
            density = context.getResources().getDisplayMetrics().density;
            dimPaint.setColor(0x99000000);
            linePaint.setColor(0xffffffff);
            linePaint.setStyle(Paint.Style.STROKE);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // The smaller ratio fits the whole bitmap in the view. Example: view 1000x1000 and
            // bitmap 2000x1000 give scale 0.5, image (0,250,1000,750) and a frame inset by 10%, at
            // (100,300,900,700).
            float scale = Math.min((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
            float bw = bitmap.getWidth() * scale, bh = bitmap.getHeight() * scale;
            image.set((w - bw) / 2, (h - bh) / 2, (w + bw) / 2, (h + bh) / 2);
            // Every size change resets the frame, so an earlier selection is lost when the view is
            // resized.
            crop.set(image);
            crop.inset(bw * 0.1f, bh * 0.1f);
            // minSize is never larger than the starting frame, so a small picture's frame is still
            // inside the limits when it is first dragged.
            minSize = Math.min(48 * density, Math.min(crop.width(), crop.height()));
        }

        /** The frame in bitmap pixels, at least one pixel and inside the bitmap. */
        Rect getBitmapCrop() {
            // View-to-bitmap ratio; the max with 1 avoids dividing by zero before the first
            // layout.
            float scale = bitmap.getWidth() / Math.max(1f, image.width());
            // With the example above the ratio is 2: the frame (100,300,900,700) becomes left 200,
            // top 100, right 1800, bottom 900 in bitmap pixels.
            int left = clamp(Math.round((crop.left - image.left) * scale), 0, bitmap.getWidth() - 1);
            int top = clamp(Math.round((crop.top - image.top) * scale), 0, bitmap.getHeight() - 1);
            // left is at most width - 1, so left + 1 never exceeds the width and the clamp always
            // has a valid range.
            int right = clamp(Math.round((crop.right - image.left) * scale), left + 1, bitmap.getWidth());
            int bottom = clamp(Math.round((crop.bottom - image.top) * scale), top + 1, bitmap.getHeight());
            return new Rect(left, top, right, bottom);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawBitmap(bitmap, null, image, bitmapPaint);
            int w = getWidth(), h = getHeight();
            // The four dim strips cover everything outside the frame without overlapping: top and
            // bottom span the full width, and the sides only span the frame's height.
            canvas.drawRect(0, 0, w, crop.top, dimPaint);
            canvas.drawRect(0, crop.bottom, w, h, dimPaint);
            canvas.drawRect(0, crop.top, crop.left, crop.bottom, dimPaint);
            canvas.drawRect(crop.right, crop.top, w, crop.bottom, dimPaint);
            linePaint.setStrokeWidth(density);
            canvas.drawRect(crop, linePaint);
            // A thin outline first, then thicker marks that show where the corners can be grabbed.
            linePaint.setStrokeWidth(4 * density);
            float mark = 16 * density;
            for (int corner = 0; corner < 4; corner++) {
                float x = (corner & 1) == 0 ? crop.left : crop.right;
                float y = (corner & 2) == 0 ? crop.top : crop.bottom;
                // The marks run inward from each corner: right for left corners and left for right
                // ones, down for top corners and up for bottom ones.
                canvas.drawLine(x, y, x + ((corner & 1) == 0 ? mark : -mark), y, linePaint);
                canvas.drawLine(x, y, x, y + ((corner & 2) == 0 ? mark : -mark), linePaint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX(), y = event.getY();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    dragMode = -1;
                    float reach = 24 * density;
                    // Corners are tested before the inside, so a touch near a corner resizes even
                    // when it is also inside the frame; the first corner in reach wins.
                    for (int corner = 0; corner < 4 && dragMode < 0; corner++) {
                        float cx = (corner & 1) == 0 ? crop.left : crop.right;
                        float cy = (corner & 2) == 0 ? crop.top : crop.bottom;
                        if (Math.abs(x - cx) < reach && Math.abs(y - cy) < reach) dragMode = corner;
                    }
                    if (dragMode < 0 && crop.contains(x, y)) dragMode = 4;
                    lastX = x;
                    lastY = y;
                    // Returning false for a touch outside the frame means the view gets no more
                    // events of that gesture.
                    return dragMode >= 0;
                case MotionEvent.ACTION_MOVE:
                    if (dragMode == 4) {
                        // The move is clamped so that no edge passes the picture's edge. Example:
                        // crop.left 100 and image.left 0 allow at most 100 to the left.
                        crop.offset(clamp(x - lastX, image.left - crop.left, image.right - crop.right),
                                clamp(y - lastY, image.top - crop.top, image.bottom - crop.bottom));
                    } else if (dragMode >= 0) {
                        // Each moved edge follows the finger but stays between the picture's edge
                        // and the opposite edge less minSize, so the frame cannot invert or shrink
                        // below that size.
                        if ((dragMode & 1) == 0) crop.left = clamp(x, image.left, crop.right - minSize);
                        else crop.right = clamp(x, crop.left + minSize, image.right);
                        if ((dragMode & 2) == 0) crop.top = clamp(y, image.top, crop.bottom - minSize);
                        else crop.bottom = clamp(y, crop.top + minSize, image.bottom);
                    }
                    lastX = x;
                    lastY = y;
                    // Redraws after every move, including for a touch that started outside the
                    // frame.
                    invalidate();
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    dragMode = -1;
                    return true;
                default:
                    // Other actions, such as a second finger, go to View's default handling and do
                    // not change the frame.
                    return super.onTouchEvent(event);
            }
        }

        private static float clamp(float value, float min, float max) {
            // If min exceeds max the result is min.
            return Math.max(min, Math.min(max, value));
        }

        private static int clamp(int value, int min, int max) {
            return Math.max(min, Math.min(max, value));
        }
    }
}
