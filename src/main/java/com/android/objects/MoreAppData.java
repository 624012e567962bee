/*
 * Holds one listed app as read from the server's JSON.
 */
package com.android.objects;

/**
 * One of the other apps: its name, its icon and the page a tap opens.
 */
public class MoreAppData {
    public String app_name;
    public String app_icon_url;
    public String app_url;
}
