package com.valratro.fivexdesigns.common;

public final class Constants {
    /**
     * The network settings are opened for this result; WebViewActivity reloads its page on it.
     */
    public static final int NETWORK_SETTINGS_REQUEST = 222;

    private Constants() {
    }
}
