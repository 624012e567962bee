package com.valratro.fivexdesigns.common;

/**
 * Request codes of the screens that start others for a result or ask for a permission.
 */
public final class PushConstants {
    public static final int shareRequestCode = 101;
    public static final int detailsRequestCode = 103;
    public static final int detailsPermissionRequestCode = 109;
    public static final int editorPermissionRequestCode = 110;

    private PushConstants() {
    }
}
