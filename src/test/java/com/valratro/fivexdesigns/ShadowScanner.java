/*
 * Replaces MediaScannerConnection.scanFile in the tests that name this class in their Config.
 */
package com.valratro.fivexdesigns;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

/**
 * The media scanner of a device: reports each scanned file back with its Uri, as the share paths
 * wait for (Robolectric's own scanner never calls back).
 */
@Implements(MediaScannerConnection.class)
public class ShadowScanner {

    /**
     * Calls back at once, on the caller's thread, once per path in order, with a file Uri. Mime
     * types are ignored, and a null callback makes it do nothing.
     */
    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   MediaScannerConnection.OnScanCompletedListener callback) {
        for (String path : paths) {
            if (callback != null) callback.onScanCompleted(path, Uri.fromFile(new File(path)));
        }
    }
}
