/*
 * Runs once per process before any screen is created. It prepares the server URL builder and gives
 * the shared image loader its default options. It also holds the dashboard's image list, so the
 * list outlives the screens that show it.
 */
package com.valratro.fivexdesigns;

import android.app.Application;

import com.android.objects.ImageData;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.valratro.fivexdesigns.imageurl.ImageUrlBuilder;

import java.util.ArrayList;

/**
 * Sets up the server URL and the image loader, and keeps the dashboard's list while the app runs.
 */
public class MyApplication extends Application {

    /**
     * Starts empty, so getImageList never returns null before a list is stored.
     */
    private ArrayList<ImageData> imageList = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs first, so every screen can build server URLs from the start.
        ImageUrlBuilder.init(this);
        // Memory and disk caching are on: the screens drop changed files from both caches.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        // The loader's singleton is set up once here; the screens call getInstance and rely on it
        // being ready.
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(options)
                .build());
    }

    public ArrayList<ImageData> getImageList() {
        // Returns the stored list itself, so changes made by a caller are seen by later callers.
        return imageList;
    }

    /**
     * Keeps a copy: the dashboard clears its own list before it reads this one back.
     */
    public void setImageList(ArrayList<ImageData> imageList) {
        this.imageList = new ArrayList<>(imageList);
    }
}
