/*
 * Pairs a picture with the share action queued for it.
 */
package com.android.objects;

/**
 * A picture waiting to be downloaded, with the share action to run once it is saved.
 */
public class ImageQueue {
    public ImageData photo;
    public int share_type;
}
