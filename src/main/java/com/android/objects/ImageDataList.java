/*
 * Holds one page of the server's picture list.
 */
package com.android.objects;

import java.util.ArrayList;

/**
 * A page of pictures from the server. statuscode 1 carries imageData; 0 means none are left.
 */
public class ImageDataList {
    public int statuscode;
    public ArrayList<ImageData> imageData;
}
