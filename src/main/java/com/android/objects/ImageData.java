/*
 * Holds one server picture as plain fields filled by deserialization.
 */
package com.android.objects;

/**
 * One picture of the image server: its id, its name and the path of its file on the server.
 */
public class ImageData {
    public int id;
    public String name;
    public String image;
}
