/*
 * Holds the meta data paths, read from JSON by Gson.
 */
package com.android.objects;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * The server's meta data: paths of the stickers, tattoos, borders and text textures.
 */
public class MetaDataCategory {
    /**
     * SerializedName maps each JSON key to a field whose name differs from the key.
     */
    @SerializedName("stickers")
    public ArrayList<String> stickersDatas;
    @SerializedName("tattoos")
    public ArrayList<String> tattoosDatas;
    @SerializedName("border")
    public ArrayList<String> bordersDatas;
    @SerializedName("texture")
    public ArrayList<String> textureDatas;
}
