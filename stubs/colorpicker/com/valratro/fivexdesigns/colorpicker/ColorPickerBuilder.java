// Stand-in for the colour picker library: a dialog with a grid of colour swatches.
package com.valratro.fivexdesigns.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.GridLayout;

import com.valratro.fivexdesigns.colorwheel.style.ColorPickerStyle;

/**
 * Builds a dialog whose first row holds the initial colour and greys, and whose other rows hold
 * one hue per column at falling lightness. The initial colour starts selected.
 */
public final class ColorPickerBuilder {

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    public interface OnColorSelectedListener {
        void onColorSelected(DialogInterface dialog, int selectedColor, Integer[] allColors);
    }

    // Saturation and value of each hue row, from pale to dark.
    private static final float[][] ROWS = {{0.35f, 1f}, {0.7f, 1f}, {1f, 1f}, {1f, 0.7f}, {1f, 0.45f}};

    private final Context context;
    private int titleRes;
    private int initialColor = Color.WHITE;
    private ColorPickerStyle style = ColorPickerStyle.FLOWER;
    private int columns = 8;
    private OnColorChangedListener changedListener;
    private int positiveRes;
    private OnColorSelectedListener positiveListener;
    private int negativeRes;
    private DialogInterface.OnClickListener negativeListener;

    // The marked swatch and its colour.
    private View selectedView;
    private int selectedColor;

    private ColorPickerBuilder(Context context) {
        this.context = context;
    }

    public static ColorPickerBuilder create(Context context) {
        return new ColorPickerBuilder(context);
    }

    public ColorPickerBuilder setTitle(int titleRes) {
        this.titleRes = titleRes;
        return this;
    }

    public ColorPickerBuilder setInitialColor(int color) {
        initialColor = color;
        return this;
    }

    public ColorPickerBuilder setStyle(ColorPickerStyle style) {
        this.style = style;
        return this;
    }

    public ColorPickerBuilder setColumns(int columns) {
        this.columns = columns;
        return this;
    }

    public ColorPickerBuilder setOnColorChangedListener(OnColorChangedListener listener) {
        changedListener = listener;
        return this;
    }

    public ColorPickerBuilder setPositiveButton(int textRes, OnColorSelectedListener listener) {
        positiveRes = textRes;
        positiveListener = listener;
        return this;
    }

    public ColorPickerBuilder setNegativeButton(int textRes, DialogInterface.OnClickListener listener) {
        negativeRes = textRes;
        negativeListener = listener;
        return this;
    }

    public AlertDialog build() {
        final Integer[] colors = swatchColors();
        GridLayout grid = new GridLayout(context);
        grid.setColumnCount(columns);
        int padding = dp(8);
        grid.setPadding(padding, padding, padding, padding);
        int size = dp(24);
        int margin = dp(3);
        selectedView = null;
        selectedColor = initialColor;
        for (final int color : colors) {
            View swatch = new View(context);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = size;
            params.height = size;
            params.setMargins(margin, margin, margin, margin);
            swatch.setLayoutParams(params);
            mark(swatch, color, selectedView == null);
            if (selectedView == null) {
                selectedView = swatch;
            }
            swatch.setOnClickListener(v -> select(v, color));
            grid.addView(swatch);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setView(grid);
        if (titleRes != 0) {
            builder.setTitle(titleRes);
        }
        if (positiveListener != null) {
            builder.setPositiveButton(positiveRes,
                    (dialog, which) -> positiveListener.onColorSelected(dialog, selectedColor, colors));
        }
        if (negativeListener != null) {
            builder.setNegativeButton(negativeRes, negativeListener);
        }
        return builder.create();
    }

    private Integer[] swatchColors() {
        Integer[] colors = new Integer[columns * (ROWS.length + 1)];
        colors[0] = initialColor;
        for (int i = 1; i < columns; i++) {
            int grey = 255 * (columns - 1 - i) / Math.max(1, columns - 2);
            colors[i] = Color.rgb(grey, grey, grey);
        }
        for (int row = 0; row < ROWS.length; row++) {
            for (int column = 0; column < columns; column++) {
                float[] hsv = {360f * column / columns, ROWS[row][0], ROWS[row][1]};
                colors[(row + 1) * columns + column] = Color.HSVToColor(hsv);
            }
        }
        return colors;
    }

    private void select(View swatch, int color) {
        mark(selectedView, selectedColor, false);
        mark(swatch, color, true);
        selectedView = swatch;
        selectedColor = color;
        if (changedListener != null) {
            changedListener.onColorChanged(color);
        }
    }

    /** The selected swatch is drawn larger with a thick ring that contrasts with its colour. */
    private void mark(View swatch, int color, boolean selected) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(style.getShape());
        drawable.setColor(color);
        boolean light = Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114 > 128000;
        drawable.setStroke(dp(selected ? 3 : 1), selected ? (light ? Color.BLACK : Color.WHITE) : Color.LTGRAY);
        swatch.setBackground(drawable);
        swatch.setScaleX(selected ? 1.2f : 1f);
        swatch.setScaleY(selected ? 1.2f : 1f);
    }

    private int dp(int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
