package com.valratro.fivexdesigns.imageurl;

import android.content.Context;

import com.android.objects.ImageData;
import com.fivex.sunset.photo.editor.R;
import com.loopj.android.http.RequestParams;

/**
 * URLs of the image server. Its base URL is the server_url setting, read when the app starts.
 */
public final class ImageUrlBuilder {

    private static String baseUrl;

    private ImageUrlBuilder() {
    }

    public static void init(Context context) {
        baseUrl = context.getString(R.string.server_url);
    }

    /**
     * A path on the server, e.g. a sticker, tattoo, border or texture from the meta data.
     */
    public static String build(String path) {
        return baseUrl + path;
    }

    /**
     * The picture at the given width, for the grid and the details screen.
     */
    public static String build(ImageData data, int width) {
        return build(data.image) + "?width=" + width;
    }

    public static String buildDownloadUrl(ImageData data) {
        return build(data.image);
    }

    public static String getImagesUrl() {
        return build("get_images");
    }

    /**
     * One page of the category's pictures, starting at offset.
     */
    public static RequestParams getImagesParams(Context context, String categoryId, String offset) {
        RequestParams params = new RequestParams();
        params.put("category_id", categoryId);
        params.put("offset", offset);
        return params;
    }
}
