/*
 * Builds the home screen's two horizontal lists and wires its buttons to the editor and the
 * dashboard. Saved pictures are read from the app's folder on every resume. A tap opens one in the
 * editor, and a long press deletes it after asking and drops it from the image loader's caches.
 * When online, two requests fetch the meta data, stored as raw text in the preferences, and the
 * list of other apps, which fills the second list. Requests still running when the screen is
 * destroyed are cancelled.
 */
package com.valratro.fivexdesigns;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.objects.MoreAppData;
import com.fivex.sunset.photo.editor.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.valratro.fivexdesigns.adapter.ImagePathAdapter;
import com.valratro.fivexdesigns.adapter.MoreAppsAdapter;
import com.valratro.fivexdesigns.common.AppLogger;
import com.valratro.fivexdesigns.common.DeviceUtils;
import com.valratro.fivexdesigns.imageurl.ImageUrlBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import cz.msebera.android.httpclient.Header;

/**
 * The home screen: opens the editor and the dashboard, lists the saved pictures and the other
 * apps, and keeps the server's meta data for the editor and the text screen.
 */
public class SplashActivity extends LocalBaseActivity {

    private String logTag = getClass().getSimpleName();
    private ImageLoader imageLoader;
    private ImagePathAdapter savedAdapter;
    private MoreAppsAdapter moreAppsAdapter;
    /**
     * One client for both requests, so onDestroy can cancel them together by this screen's
     * context.
     */
    private AsyncHttpClient client = new AsyncHttpClient();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        if (getSupportActionBar() != null) getSupportActionBar().hide();
        imageLoader = ImageLoader.getInstance();

        findViewById(R.id.btn_open_editor).setOnClickListener(v -> startActivity(new Intent(this, MainActivity.class)));
        findViewById(R.id.btn_open_dashboard).setOnClickListener(v -> startActivity(new Intent(this, DashboardActivity.class)));

        RecyclerView savedList = findViewById(R.id.list_saved_images);
        savedList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        savedAdapter = new ImagePathAdapter(imageLoader);
        savedList.setAdapter(savedAdapter);
        savedAdapter.setListener(new ImagePathAdapter.OnImageActionListener() {
            @Override
            public void onItemClick(int position, View view) {
                Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                // The item view's tag is read as the picture's file path and passed on as
                // "image_path".
                intent.putExtra("image_path", (String) view.getTag());
                startActivity(intent);
            }

            @Override
            public void onItemLongClick(int position, View view) {
                // A long press only asks; the file is deleted when the dialog is confirmed.
                confirmDelete(new File((String) view.getTag()));
            }
        });

        RecyclerView appsList = findViewById(R.id.list_more_apps);
        appsList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        moreAppsAdapter = new MoreAppsAdapter(imageLoader);
        appsList.setAdapter(moreAppsAdapter);
        // Each app opens its app_url inside the app's web view screen.
        moreAppsAdapter.setListener(app -> {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("web_url", app.app_url);
            startActivity(intent);
        });

        // Offline, the meta data stored earlier stays as it is.
        if (isInternetAvailable()) {
            client.get(this, ImageUrlBuilder.build("meta_data"), new TextHandler() {
                @Override
                void onText(String text) {
                    // The answer is stored unparsed, so later readers get exactly the server's
                    // text.
                    DeviceUtils.setPrefString(SplashActivity.this, "meta_data", text);
                }
            });
            client.get(this, ImageUrlBuilder.build("more_apps"), new TextHandler() {
                @Override
                void onText(String text) {
                    // A null result leaves the list as it was; a parse error is thrown out of
                    // onText and logged by TextHandler.
                    ArrayList<MoreAppData> apps = new Gson().fromJson(text, new TypeToken<ArrayList<MoreAppData>>() {
                    }.getType());
                    if (apps != null) moreAppsAdapter.setApps(apps);
                }
            });
        }
        // setupBase runs before setupExtras, so the open entry is logged before the extras entry.
        setupBase();
        setupExtras();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume shows pictures saved or deleted while another screen was in
        // front.
        loadSavedImages();
    }

    /**
     * The pictures in the app's folder, newest first.
     */
    private void loadSavedImages() {
        ArrayList<String> paths = new ArrayList<>();
        // listFiles gives null when the folder is missing or cannot be read, which leaves the list
        // empty; subfolders are skipped by the filter.
        File[] files = new File(DeviceUtils.getStoragePath(this, false)).listFiles(File::isFile);
        if (files != null) {
            // b is compared with a, so newer files come first.
            Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
            for (File file : files) paths.add(file.getAbsolutePath());
        }
        savedAdapter.setPaths(paths);
    }

    private void confirmDelete(File file) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.title_image_delete)
                .setMessage(R.string.msg_image_delete)
                .setPositiveButton(R.string.btn_del, (dialog, which) -> {
                    DeviceUtils.deleteImageFile(this, file);
                    // Both caches are cleared under this URI, so a new file saved at the same path
                    // does not show the old thumbnail.
                    String uri = "file:///" + file.getAbsolutePath();
                    MemoryCacheUtils.removeFromCache(uri, imageLoader.getMemoryCache());
                    DiskCacheUtils.removeFromCache(uri, imageLoader.getDiskCache());
                    // The list is read again from disk, so the deleted file no longer appears.
                    loadSavedImages();
                })
                .setNegativeButton(R.string.btn_cancel, (dialog, which) -> dialog.dismiss())
                .show();
    }

    @Override
    protected void onDestroy() {
        // Passing true may interrupt requests already running, so their answers do not reach a
        // destroyed screen.
        client.cancelRequests(this, true);
        super.onDestroy();
    }

    /**
     * A server answer read as UTF-8 text; failures are only logged.
     */
    private abstract class TextHandler extends AsyncHttpResponseHandler {
        /**
         * Runs on the thread that delivers the handler's callbacks and gets the whole body as
         * text.
         */
        abstract void onText(String text);

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] body) {
            try {
                // The charset name comes from a string resource; a bad name, a null body or an
                // error in onText all end in the catch.
                onText(new String(body, getString(R.string.lbl_utf8)));
            } catch (Exception e) {
                AppLogger.logException(e);
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
            // Failures leave the stored meta data and the app list unchanged.
            AppLogger.logDebug(logTag, "request failed: " + error);
        }
    }
}
