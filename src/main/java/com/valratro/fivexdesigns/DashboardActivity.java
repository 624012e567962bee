/*
 * Shows a two-column grid of images that is first filled from a local database and then extended
 * page by page from a web service. Loading runs as a chain. The local task fills images, stores
 * the list in the application object and reads it back, then calls requestImages. The HTTP
 * callback keeps the raw body in responseJson, and when it finishes, ParseImagesTask turns that
 * body into items, saves them locally and decides whether the Next button appears. Tapping Next
 * starts the request step again, using the current item count as the offset.
 */
package com.valratro.fivexdesigns;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.objects.ImageData;
import com.android.objects.ImageDataList;
import com.fivex.sunset.photo.editor.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valratro.fivexdesigns.adapter.GalleryAdapter;
import com.valratro.fivexdesigns.imageurl.ImageUrlBuilder;
import com.valratro.fivexdesigns.common.AppHelper;
import com.valratro.fivexdesigns.common.AppLogger;
import com.valratro.fivexdesigns.common.DeviceUtils;
import com.valratro.fivexdesigns.common.PushConstants;
import com.valratro.fivexdesigns.database.ImageDatabase;
import com.valratro.fivexdesigns.progress.ProgressDrawable;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Uses getActivityContext, runAction and messageHelper, which are not declared here and so come
 * from its base classes.
 */
public class DashboardActivity extends LocalBaseActivity {
    private TextView noMediaText;
    private ImageView nextButton;
    private RecyclerView recyclerView;
    private GalleryAdapter adapter;
    private Dialog progressDialog;
    private ImageLoader imageLoader;
    /**
     * Items on screen, in load order. Its size is also the offset sent with each page request, and
     * it is refilled from the application object after each save.
     */
    private ArrayList<ImageData> images = new ArrayList<>();
    /**
     * Raw body of the latest page response, written by ImagesCallback.onSuccess and read by
     * ParseImagesTask; null means there is nothing to parse.
     */
    private String responseJson;
    private Type listType;
    private ImageDataList imageList;
    private String logTag = getClass().getSimpleName();
    private boolean nextShown = false;
    /**
     * Kept so that a newer request or onDestroy can cancel its pending requests.
     */
    private AsyncHttpClient connection;
    /**
     * Local store, read by LoadLocalImagesTask and written by ParseImagesTask for every item
     * received.
     */
    ImageDatabase imageStore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        restoreImages(this);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        initImageLoader();

        imageStore = new ImageDatabase(getActivityContext());

        recyclerView = findViewById(R.id.list_my_dashboard);
        // Two columns, scrolling vertically, not reversed.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivityContext(), 2, GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // If initImageLoader failed, imageLoader is still null here and is handed to the adapter
        // as null.
        adapter = new GalleryAdapter(imageLoader);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        adapter.setOnItemClickListener((position, v) -> onImageClick(position, v));

        noMediaText = findViewById(R.id.imgNoMedia);
        noMediaText.setVisibility(View.GONE);
        nextButton = findViewById(R.id.img_next);
        nextButton.setVisibility(View.GONE);
        nextButton.setOnClickListener(v -> onNextClick(v));
        // Runs after the views and adapter are set up, because the task's completion calls
        // refreshList and requestImages, which use them.
        startLocalLoad();
        setupBase();
        setupExtras();
    }

    private void onImageClick(int position, View view) {
        // A null item at the position is ignored, and any exception from runAction is logged
        // rather than rethrown.
        if (images.get(position) != null) {
            try {
                runAction(() -> openImageDetails(position));
            } catch (Exception ex) {
                AppLogger.logException(ex);
            }
        }
    }

    private void openImageDetails(int position) {
        // The selected item is converted to a string and passed in the "image_data" extra. The
        // result comes back under PushConstants.detailsRequestCode.
        String jsonString = new Gson().toJson(images.get(position));
        Intent i = new Intent(getActivityContext(), ImageDetailsActivity.class);
        i.putExtra("image_data", jsonString);
        startActivityForResult(i, PushConstants.detailsRequestCode);
    }

    private void onNextClick(View view) {
        requestImages();
    }

    private void initImageLoader() {
        try {
            imageLoader = ImageLoader.getInstance();
        } catch (Exception ex) {
            AppLogger.logException(ex);
        }
    }

    private void startLocalLoad() {
        try {
            // Cleared first so the database items are not appended to those restored earlier in
            // onCreate.
            images.clear();
            new LoadLocalImagesTask().execute();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @SuppressLint("StaticFieldLeak")
    private class LoadLocalImagesTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Runs off the main thread: database items are appended, then the list is stored
                // in the application object and read back, so images ends up holding what the
                // application returns.
                images.addAll(imageStore.getImages());
                saveImages(getActivityContext(), images);
                restoreImages(getActivityContext());
            } catch (Exception ex) {
                AppLogger.logException(ex);
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            showProgress(false);
            // With cached items the grid is shown first and the network request is posted to run
            // afterwards; with none, the request starts at once with offset 0.
            if (images.size() > 0) {
                refreshList();
                recyclerView.post(DashboardActivity.this::requestImages);
            } else {
                requestImages();
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class ParseImagesTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // A null or empty body yields false, which hides Next.
                if (responseJson != null && responseJson.length() > 0) {
                    listType = new TypeToken<ImageDataList>() {
                    }.getType();
                    imageList = new Gson().fromJson(responseJson, listType);
                    // statuscode 0 returns false at once; statuscode 1 with a non-empty list adds
                    // the items; any other code, or 1 with an empty list, falls through to the
                    // final false.
                    if (imageList != null && imageList.statuscode == 0) {
                        return false;
                    } else if (imageList != null && imageList.statuscode == 1 && imageList.imageData != null && !imageList.imageData.isEmpty()) {
                        // Each item is written to the database and appended to images, so with 40
                        // items shown and 20 received the list grows to 60 and the next request
                        // sends offset 60.
                        for (int i = 0; i < imageList.imageData.size(); i++) {
                            imageStore.addImage(imageList.imageData.get(i));
                            images.add(imageList.imageData.get(i));
                        }
                        saveImages(getActivityContext(), images);
                        restoreImages(getActivityContext());
                        // a full page of 20 means more images may be available
                        return imageList.imageData.size() >= 20;
                    }
                } else {
                    return false;
                }
            } catch (Exception ex) {
                AppLogger.logException(ex);
            }
            return false;
        }

        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            showProgress(false);
            AppLogger.logDebug(logTag, "result:" + result);
            refreshList();
            // result is never null here because every return path in doInBackground gives a plain
            // boolean.
            recyclerView.post(() -> updateNextButton(result));

        }

        private void updateNextButton(Boolean hasMore) {
            if (!hasMore) {
                hideNextButton();
            } else {
                showNextButton();
            }
        }
    }

    /**
     * nextShown mirrors the Next button's visibility. It is true only while the button is shown.
     */
    public void showNextButton() {
        nextShown = true;
        nextButton.setVisibility(View.VISIBLE);
    }

    /**
     * Together with showNextButton, the only code that writes nextShown.
     */
    public void hideNextButton() {
        nextShown = false;
        nextButton.setVisibility(View.GONE);
    }

    public boolean isNextShown() {
        return nextShown;
    }

    /**
     * Drives the progress dialog and stores the body; its onFinish is the step that starts
     * parsing.
     */
    private class ImagesCallback extends AsyncHttpResponseHandler {
        @Override
        public void onStart() {
            super.onStart();
            showProgress(true);
        }

        @Override
        public void onSuccess(int statuscode, cz.msebera.android.httpclient.Header[] headers, byte[] response) {
            try {
                // The body is decoded with the charset named by a string resource. If decoding
                // throws, responseJson stays null from requestImages and the parse yields false.
                responseJson = new String(response, getString(R.string.lbl_utf8));
                if (responseJson.length() > 0) {
                    AppLogger.logDebug(logTag, "getImages response:" + responseJson);
                }
            } catch (Exception ex) {
                AppLogger.logException(ex);
            }
        }

        @Override
        public void onFinish() {
            super.onFinish();
            // requestImages clears nextShown before each request, so the response is parsed unless
            // the Next button became visible again meanwhile. Otherwise only the progress dialog
            // is dismissed.
            if (!isNextShown()) {
                new ParseImagesTask().execute();
            } else {
                showProgress(false);
            }
        }

        @Override
        public void onFailure(int statuscode, cz.msebera.android.httpclient.Header[] headers, byte[]
                response, Throwable error) {
            try {
                // Only the progress dialog is closed here. onFinish still follows a failure, and
                // since responseJson was reset to null, the parse then hides Next.
                AppLogger.logDebug(logTag, "error:" + error.getMessage());
                showProgress(false);
            } catch (Exception ex) {
                AppLogger.logException(ex);
            }
        }

    }

    public void requestImages() {
        try {
            if (DeviceUtils.isNetworkAvailable(getActivityContext())) {
                // The last answer is dropped, so a request that fails parses no earlier page.
                responseJson = null;
                // The offset is the current item count as text, for example "20" after one full
                // page, sent with the category id read from AppHelper.
                RequestParams params = ImageUrlBuilder.getImagesParams(getActivityContext(), AppHelper.getCategoryId(getActivityContext()), String.valueOf(images.size()));

                // Hides Next, and clears nextShown, before the call so a second tap cannot start a
                // parallel page request.
                hideNextButton();
                // An earlier connection's requests are cancelled before it is replaced by a new
                // one.
                if (connection != null) {
                    connection.cancelRequests(getActivityContext(), true);
                }
                // Ports 80 and 443 are used for HTTP and HTTPS; DeviceUtils then configures the
                // client before the GET.
                connection = new AsyncHttpClient(true,
                        80, 443);
                DeviceUtils.configureClient(getActivityContext(), connection, true);
                connection.get(getActivityContext(), ImageUrlBuilder.getImagesUrl(), params, new ImagesCallback());
            } else {
                // Without a network no request is made, so the progress dialog and Next button are
                // left as they were.
                messageHelper.showAlert(getActivityContext(), getString(R.string.title_connection),
                        getString(R.string.msg_connection_not_available), false);
            }
        } catch (Exception ex) {
            AppLogger.logException(ex);
        }
    }

    /**
     * Stores the list in the application object so it outlives this activity; failures, such as an
     * application of another type failing the cast, are only logged.
     */
    public void saveImages(Context context, ArrayList<ImageData> array) {
        try {
            ((MyApplication) context.getApplicationContext()).setImageList(array);
        } catch (Exception ex) {
            AppLogger.logException(ex);
        }

    }

    /**
     * Replaces the contents of images with the application's list. If reading that list fails
     * after the clear, images stays empty.
     */
    public void restoreImages(Context context) {
        try {
            MyApplication myApplication = (MyApplication) context.getApplicationContext();
            images.clear();
            images.addAll(myApplication.getImageList());
        } catch (Exception ex) {
            AppLogger.logException(ex);
        }
    }

    private void refreshList() {
        // When there are no items, only the empty-state text is shown; the adapter is not given
        // the list, so it keeps what it held before.
        if (images != null && images.size() > 0) {
            if (noMediaText.getVisibility() == View.VISIBLE) {
                noMediaText.setVisibility(View.GONE);
            }
            adapter.setImages(images);
        } else {
            if (noMediaText.getVisibility() == View.GONE) {
                noMediaText.setVisibility(View.VISIBLE);
            }
        }
    }

    private void showProgress(boolean show) {
        try {
            if (show) {
                // Built once, with no title, not cancellable by the user and with a transparent
                // background, then reused for every later show.
                if (progressDialog == null) {
                    progressDialog = new Dialog(getActivityContext());
                    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    progressDialog.setContentView(R.layout.custom_dialog_progress);
                    progressDialog.setCancelable(false);
                    Window window = progressDialog.getWindow();
                    if (window != null) {
                        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        TextView textMessage = window.findViewById(R.id.txt_message);
                        textMessage.setText(getString(R.string.please_wait));
                        ProgressBar progressBar = window.findViewById(R.id.custom_progress);
                        progressBar.setIndeterminateDrawable(new ProgressDrawable());
                    }
                }
                // Repeated show calls, from onStart and then from the parse task, open it only
                // once.
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            } else {
                // Hiding before the dialog was ever built does nothing.
                if (progressDialog != null) {
                    progressDialog.cancel();
                    progressDialog.hide();
                }
            }
        } catch (Exception ex) {
            AppLogger.logException(ex);
        }
    }

    @Override
    public void onDestroy() {
        try {
            // No request answers, and no progress dialog stays, after the screen is gone.
            if (connection != null) {
                connection.cancelRequests(getActivityContext(), true);
            }
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // Drops references to the parsed data and the list, then detaches the adapter from the
            // grid.
            responseJson = null;
            listType = null;
            imageList = null;
            images.clear();
            adapter.clear();
            recyclerView.removeAllViewsInLayout();
            recyclerView.setAdapter(null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Called outside the try, so the base teardown runs even if a cleanup step throws.
        super.onDestroy();
    }
}
