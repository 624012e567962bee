package com.valratro.fivexdesigns.common;

import android.content.Context;

import com.fivex.sunset.photo.editor.R;

/**
 * App settings read from resources, and the picture width to ask the server for.
 */
public final class AppHelper {

    /**
     * The picture widths the server offers, smallest first.
     */
    private static final int[] WIDTHS = {480, 720, 1080, 1440};

    private AppHelper() {
    }

    public static String getCategoryId(Context context) {
        return context.getString(R.string.category_id);
    }

    /**
     * The smallest offered width that covers the screen, or the largest one.
     */
    public static int getScreenWidthBucket(Context context) {
        int width = context.getResources().getDisplayMetrics().widthPixels;
        for (int bucket : WIDTHS) {
            if (bucket >= width) return bucket;
        }
        return WIDTHS[WIDTHS.length - 1];
    }

    public static String getShareMessage(Context context) {
        return context.getString(R.string.share_message);
    }
}
