package com.valratro.fivexdesigns.common;

/**
 * Request codes of the screens that start others for a result or ask for a permission.
 */
public final class PushConstants {
    public static final int firstRequestCode = 101;
    public static final int thirdRequestCode = 103;
    public static final int ninthRequestCode = 109;
    public static final int tenthRequestCode = 110;

    private PushConstants() {
    }
}
