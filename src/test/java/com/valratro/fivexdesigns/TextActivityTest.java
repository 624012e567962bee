package com.valratro.fivexdesigns;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fivex.sunset.photo.editor.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp")
public class TextActivityTest extends AppTestCase {

    private TextActivity activity;

    @Before
    public void open() {
        activity = Robolectric.buildActivity(TextActivity.class).setup().get();
    }

    private TextView demo() {
        return activity.findViewById(R.id.txt_demo_view);
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The opening dialog's OK sets the text; the slider sets its size. */
    @Test
    public void text() {
        android.support.v7.app.AlertDialog d = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.edt_comment)).setText("Hi there");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Hi there", demo().getText().toString());
        ((SeekBar) activity.findViewById(R.id.seek_bar_text_size)).setProgress(40);
        assertEquals(40 * activity.getResources().getDisplayMetrics().scaledDensity, demo().getTextSize(), 0.01);
    }

    /** Each font asset is listed, and a tap sets it. */
    @Test
    public void font() throws Exception {
        tap(R.id.lay_main_font_face);
        RecyclerView list = activity.findViewById(R.id.list_font_face);
        List<Object> tags = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) tags.add(list.getChildAt(i).getTag());
        String[] fonts = activity.getAssets().list("Fonts");
        assertEquals(Arrays.asList(fonts), tags);
        list.findViewWithTag("DejaVuSansMono.ttf").performClick();
        assertEquals(Typeface.createFromAsset(activity.getAssets(), "Fonts/DejaVuSansMono.ttf"), demo().getTypeface());
    }

    /** The picker's OK paints the text in the chosen colour. */
    @Test
    public void colour() {
        tap(R.id.lay_main_font_color);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ViewGroup grid = (ViewGroup) ((ViewGroup) d.findViewById(android.R.id.custom)).getChildAt(0);
        View swatch = grid.getChildAt(grid.getChildCount() - 1);
        swatch.performClick();
        int chosen = ((GradientDrawable) swatch.getBackground()).getColor().getDefaultColor();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Bitmap b = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        new Canvas(b).drawPaint(demo().getPaint());
        assertEquals(chosen, b.getPixel(2, 2));
    }

    /** Each entry of the style list sets its style. */
    @Test
    public void style() {
        for (int style : new int[]{Typeface.BOLD, Typeface.NORMAL, Typeface.BOLD_ITALIC, Typeface.ITALIC}) {
            tap(R.id.lay_main_font_style);
            ListView items = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            items.performItemClick(null, style, style);
            assertEquals(style, demo().getTypeface().getStyle());
        }
    }

    /** Apply returns the PNG of the framed text. */
    @Test
    public void apply() throws Exception {
        View frame = activity.findViewById(R.id.frm_txt_view_layout);
        tap(R.id.img_applay);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Bitmap png = BitmapFactory.decodeStream(new FileInputStream(shadowOf(activity).getResultIntent().getStringExtra("text_path")));
        assertEquals(frame.getWidth(), png.getWidth());
        assertEquals(frame.getHeight(), png.getHeight());
        int opaque = 0;
        for (int x = 0; x < png.getWidth(); x++) {
            for (int y = 0; y < png.getHeight(); y++) {
                if (png.getPixel(x, y) == Color.WHITE) opaque++;
            }
        }
        assertTrue(opaque > 50);
        assertTrue(opaque < png.getWidth() * png.getHeight() / 2);
    }

    /** With no network a tap shows the connection alert instead. */
    @Test
    public void offline() {
        goOffline();
        Dialog before = ShadowDialog.getLatestDialog();
        tap(R.id.img_applay);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert != before && alert.isShowing());
        assertEquals(activity.getString(R.string.msg_connection_not_available),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        assertFalse(activity.isFinishing());
    }
}
