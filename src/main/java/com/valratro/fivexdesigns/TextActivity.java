/*
 * Lets the user build a single piece of styled text in a preview (demoText inside textViewLayout)
 * and return it as a PNG file path. The user can change the font (from the "Fonts" asset folder),
 * the colour, bold or italic style, the size (from a seek bar), or a tiled texture image fetched
 * through ImageLoader. onCreate sends every button to one shared clickListener, fills the font
 * list and the texture list (from the "meta_data" preference), and then opens the text-entry
 * dialog. The font and texture panels are toggled through hideAllViews so that opening one closes
 * the other, and the field dialog holds whichever AlertDialog is open. Colour and texture both set
 * the TextPaint shader, so the later choice replaces the earlier one.
 */
package com.valratro.fivexdesigns;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.objects.MetaDataCategory;
import com.fivex.sunset.photo.editor.R;
import com.valratro.fivexdesigns.adapter.FontAdapter;
import com.valratro.fivexdesigns.adapter.OutlineAdapter;
import com.valratro.fivexdesigns.colorpicker.ColorPickerBuilder;
import com.valratro.fivexdesigns.colorwheel.style.ColorPickerStyle;
import com.valratro.fivexdesigns.common.AppLogger;
import com.valratro.fivexdesigns.common.Constants;
import com.valratro.fivexdesigns.common.DeviceUtils;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valratro.fivexdesigns.imageurl.ImageUrlBuilder;
import com.valratro.fivexdesigns.progress.ProgressDrawable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public class TextActivity extends LocalBaseActivity {

    private String logTag = getClass().getSimpleName();
    private ImageView applyButton;

    private FrameLayout textViewLayout;
    private TextView demoText;

    private LinearLayout addEditTextButton;
    private LinearLayout fontFaceButton;
    private LinearLayout fontColorButton;
    private LinearLayout fontTextureButton;
    private LinearLayout fontStyleButton;

    private ImageView closeFontFaceButton;
    private LinearLayout fontFaceLayout;
    private RecyclerView fontFaceList;
    private FontAdapter fontAdapter;

    private ImageView closeTextureButton;
    private LinearLayout textureLayout;
    private RecyclerView textureList;
    private OutlineAdapter textureAdapter;
    /**
     * Built on first use in showProgress and reused for every later texture download.
     */
    private Dialog progressDialog;

    ImageLoader imageLoader;
    private String metaDataJson;
    private Type metaDataType;
    private MetaDataCategory metaData;

    /**
     * Last size picked on the seek bar and passed to setTextSize in scaled pixels; applyGradient
     * also uses it for the gradient's vertical range.
     */
    private int textSize = 26;
    private ArrayList<String> fontNames = new ArrayList<>();
    /**
     * Filled once by loadTextures from the textureDatas in the stored meta data, then handed to
     * textureAdapter.
     */
    private ArrayList<String> textureNames = new ArrayList<>();
    /**
     * The text-entry or font-style AlertDialog that is open now; closeCurrentDialog dismisses it
     * and sets it to null before another one is built.
     */
    private AlertDialog dialog;

    /**
     * Null until saveResultAndFinish sets it, which it does right before saveTextImage writes to
     * it.
     */
    File textImageFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text);
        setActivity(this);
        if (getSupportActionBar() != null) getSupportActionBar().hide();

        // Must run before OutlineAdapter is built at the texture list below, because imageLoader
        // is passed into it; if getInstance throws, null is passed.
        initImageLoader();

        applyButton = findViewById(R.id.img_applay);
        applyButton.setOnClickListener(clickListener);

        textViewLayout = findViewById(R.id.frm_txt_view_layout);
        demoText = findViewById(R.id.txt_demo_view);

        addEditTextButton = findViewById(R.id.lay_main_add_edit_text);
        addEditTextButton.setOnClickListener(clickListener);

        fontFaceButton = findViewById(R.id.lay_main_font_face);
        fontFaceButton.setOnClickListener(clickListener);

        fontColorButton = findViewById(R.id.lay_main_font_color);
        fontColorButton.setOnClickListener(clickListener);

        fontTextureButton = findViewById(R.id.lay_main_font_texture);
        fontTextureButton.setOnClickListener(clickListener);

        fontStyleButton = findViewById(R.id.lay_main_font_style);
        fontStyleButton.setOnClickListener(clickListener);

        closeFontFaceButton = findViewById(R.id.img_close_fontface);
        closeFontFaceButton.setOnClickListener(clickListener);

        fontFaceLayout = findViewById(R.id.layout_fontface);
        fontFaceLayout.setVisibility(View.GONE);

        fontFaceList = findViewById(R.id.list_font_face);
        fontFaceList.setLayoutManager(new LinearLayoutManager(getActivityContext(), LinearLayoutManager.HORIZONTAL, false));

        fontAdapter = new FontAdapter(getActivityContext());
        fontFaceList.setAdapter(fontAdapter);
        fontAdapter.setOnItemClickListener(this::applyFont);
        // getAssets().list("Fonts") gives the asset file names, which applyFont later loads as
        // "Fonts/<name>"; on IOException setFonts is skipped and the font list stays empty.
        try {
            fontNames.clear();
            String[] namesFromAssets = getAssets().list("Fonts");
            if (namesFromAssets != null) Collections.addAll(fontNames, namesFromAssets);
            fontAdapter.setFonts(fontNames);
        } catch (IOException e) {
            e.printStackTrace();
        }

        closeTextureButton = findViewById(R.id.img_close_texture);
        closeTextureButton.setOnClickListener(clickListener);
        textureLayout = findViewById(R.id.layout_texture);
        textureLayout.setVisibility(View.GONE);
        textureList = findViewById(R.id.list_texture);

        textureList.setLayoutManager(new LinearLayoutManager(getActivityContext(), LinearLayoutManager.HORIZONTAL, false));
        textureAdapter = new OutlineAdapter(imageLoader);
        textureList.setAdapter(textureAdapter);
        textureAdapter.setListener(this::applyTexture);

        SeekBar textSizeSeekBar = findViewById(R.id.seek_bar_text_size);
        textSizeSeekBar.setOnSeekBarChangeListener(textSizeListener);

        // The texture option is only offered when the stored meta data contains textures
        if (DeviceUtils.getPrefString(getActivityContext(), "meta_data", "").length() != 0) {
            final String metaData = DeviceUtils.getPrefString(getActivityContext(), "meta_data", "");
            AppLogger.logDebug(logTag, "meta_data:" + metaData);
            try {
                JSONObject metaDataObject = new JSONObject(metaData);
                // isNull is true both when "texture" is absent and when it holds JSON null, so
                // either case hides the texture button.
                if (!metaDataObject.isNull("texture")) {
                    fontTextureButton.setVisibility(View.VISIBLE);
                } else {
                    fontTextureButton.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                fontTextureButton.setVisibility(View.GONE);
            }
        } else {
            fontTextureButton.setVisibility(View.GONE);
        }

        // Needs textureAdapter to exist already, since loadTextures ends by calling setPaths on
        // it.
        loadTextures();
        // Opens the entry dialog at once, prefilled with a default string, so the preview gets
        // text before any styling.
        showEditTextDialog(getString(R.string.title_dashboard));
        setupBase();
        setupExtras();
    }

    /**
     * Reads the font file name from the tapped item's tag and loads it from assets; a null or
     * empty tag does nothing, and a load failure keeps the current face. The new Typeface carries
     * its own style, so a bold or italic choice made earlier is replaced.
     */
    private void applyFont(int position, View view) {
        String fontName = (String) view.getTag();
        if (null != fontName && fontName.length() != 0) {
            try {
                Typeface tf = Typeface.createFromAsset(getActivityContext().getAssets(), "Fonts/" + fontName);
                demoText.setTypeface(tf);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Turns the tapped item's tag into an image URL and starts the async download; the shader is
     * applied only when loading completes.
     */
    private void applyTexture(int position, View view) {
        String assetName = (String) view.getTag();

        if (null != assetName && assetName.length() != 0) {
            String textureImageUrl = ImageUrlBuilder.build(assetName);
            loadTexture(textureImageUrl);
        }
    }

    private void initImageLoader() {
        try {
            imageLoader = ImageLoader.getInstance();
        } catch (Exception e) {
            AppLogger.logException(e);
        }
    }

    /**
     * Shows or hides one shared modal spinner: it is built once with no title, a transparent
     * background and no cancel on back, then reused. Hiding does nothing if it was never built,
     * and any exception is only logged.
     */
    private void showProgress(boolean showProgress) {
        try {
            if (showProgress) {
                if (progressDialog == null) {
                    progressDialog = new Dialog(getActivityContext());
                    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    progressDialog.setContentView(R.layout.custom_dialog_progress);
                    progressDialog.setCancelable(false);
                    Window window = progressDialog.getWindow();
                    if (window != null) {
                        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        TextView messageTextView = window.findViewById(R.id.txt_message);
                        messageTextView.setText(getString(R.string.please_wait));
                        ProgressBar progressBar = window.findViewById(R.id.custom_progress);
                        progressBar.setIndeterminateDrawable(new ProgressDrawable());
                    }
                }
                // The isShowing check keeps a second loading start from showing the same dialog
                // again.
                if (!progressDialog.isShowing()) progressDialog.show();
            } else {
                if (progressDialog != null) {
                    progressDialog.cancel();
                    progressDialog.hide();
                }
            }
        } catch (Exception e) {
            AppLogger.logException(e);
        }
    }

    /**
     * Checks for a "texture" key with org.json, then lets Gson map the whole JSON into
     * MetaDataCategory and appends its textureDatas to textureNames. addAll appends, so the list
     * holds one copy only because this runs once, from onCreate. setPaths is called even when the
     * preference is empty, the key is missing or parsing fails, leaving an empty list.
     */
    private void loadTextures() {
        if (DeviceUtils.getPrefString(getActivityContext(), "meta_data", "").length() != 0) {
            metaDataJson = DeviceUtils.getPrefString(getActivityContext(), "meta_data", "");
            AppLogger.logDebug(logTag, "response:" + metaDataJson);
            try {
                JSONObject rootObject = new JSONObject(metaDataJson);
                if (!rootObject.isNull("texture")) {
                    // The anonymous TypeToken subclass captures the target type for Gson.
                    metaDataType = new TypeToken<MetaDataCategory>() {
                    }.getType();
                    metaData = new Gson().fromJson(metaDataJson, metaDataType);
                    if (metaData != null && metaData.textureDatas != null && !metaData.textureDatas.isEmpty()) {
                        AppLogger.logDebug(logTag, "textureArrayList:" + metaData.textureDatas.size());
                        textureNames.addAll(metaData.textureDatas);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        textureAdapter.setPaths(textureNames);
    }


    /**
     * Shows the spinner when loading starts and hides it on each end state (failed, complete,
     * cancelled); only a completed load passes the bitmap to applyBitmapShader.
     */
    private void loadTexture(String textureUrl) {
        imageLoader.loadImage(textureUrl, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {
                AppLogger.logDebug(logTag, "onLoadingStarted");
                showProgress(true);
            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                AppLogger.logDebug(logTag, "onLoadingFailed");
                showProgress(false);
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                AppLogger.logDebug(logTag, "Image Loaded");
                showProgress(false);
                applyBitmapShader(bitmap);
            }

            @Override
            public void onLoadingCancelled(String s, View view) {
                AppLogger.logDebug(logTag, "onLoadingCancelled");
                showProgress(false);
            }
        });
    }

    /**
     * REPEAT on both axes tiles the bitmap across the glyphs; setting it as the paint shader
     * replaces any colour gradient from applyGradient. A null bitmap is ignored.
     */
    private void applyBitmapShader(Bitmap bitmap) {
        if (null != bitmap) {
            try {
                BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                TextPaint paint = demoText.getPaint();
                paint.setShader(shader);
                demoText.invalidate();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Both colour stops are textColor, so the gradient fills the glyphs with one solid colour,
     * which also replaces any texture shader. For example, with textSize 26 the gradient runs from
     * y = 39 to y = 52 and CLAMP extends the same colour beyond that range.
     */
    public void applyGradient(int textColor) {

        try {
            TextPaint paint = demoText.getPaint();
            LinearGradient textShader = new LinearGradient(0, (float) (textSize * 1.5), 0, textSize * 2, new int[]{textColor, textColor}, new float[]{0, 1}, Shader.TileMode.CLAMP);
            paint.setShader(textShader);
            // Stroke width 5 is set on the same paint that draws the text.
            demoText.getPaint().setStrokeWidth(5);
            demoText.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    SeekBar.OnSeekBarChangeListener textSizeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (seekBar.getId() == R.id.seek_bar_text_size) {
                // The raw progress becomes the size in scaled pixels, so progress 40 gives
                // setTextSize(40) and progress 0 gives size 0.
                textSize = progress;
                demoText.setTextSize(textSize);
            }
        }
    };

    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Every button, including the panel close buttons, does nothing but show the network
            // prompt while there is no connection.
            if (!isInternetAvailable()) {
                onInternetUnavailable(Constants.NETWORK_SETTINGS_REQUEST);
                return;
            }

            // Buttons are matched by object identity against the fields set in onCreate.
            if (v == applyButton) {
                try {
                    runAction(this::saveResultAndFinish);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (v == addEditTextButton) {
                // Null closes both panels before the dialog opens.
                hideAllViews(null);
                runAction(this::editCurrentText);
            } else if (v == fontFaceButton) {
                // Passing the font panel closes only the texture panel, then the font panel is
                // shown.
                hideAllViews(fontFaceLayout);
                fontFaceLayout.setVisibility(View.VISIBLE);
            } else if (v == closeFontFaceButton) {
                if (fontFaceLayout.getVisibility() == View.VISIBLE) fontFaceLayout.setVisibility(View.GONE);
            } else if (v == fontColorButton) {
                hideAllViews(null);
                showColorPicker();
            } else if (v == fontTextureButton) {
                hideAllViews(textureLayout);
                textureLayout.setVisibility(View.VISIBLE);
            } else if (v == closeTextureButton) {
                if (textureLayout.getVisibility() == View.VISIBLE) textureLayout.setVisibility(View.GONE);
            } else if (v == fontStyleButton) {
                hideAllViews(null);
                showFontStyleDialog();
            }

        }

        // Sets the fixed file name before saveTextImage writes to it, so each save overwrites the
        // same Text_1.png; the path goes back under "text_path" with RESULT_OK.
        private void saveResultAndFinish() {
            textImageFile = new File(getFilesDir(), "Text_1.png");
            Intent data = new Intent();
            data.putExtra("text_path", saveTextImage());
            setResult(RESULT_OK, data);
            finish();
        }

        private void editCurrentText() {
            showEditTextDialog(demoText.getText().toString());
        }
    };

    /**
     * Closes any open dialog first so that the dialog field refers to a single dialog. append puts
     * the old text in with the cursor at its end. OK copies the text into the preview, and Cancel
     * only dismisses it. The dialog cannot be cancelled, so back or an outside tap leaves it open.
     */
    private void showEditTextDialog(String oldText) {
        try {
            closeCurrentDialog();

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivityContext());

            dialogBuilder.setTitle(R.string.enter_text);
            dialogBuilder.setCancelable(false);
            LayoutInflater inflater = getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.dialog_edit_comment, null);
            dialogBuilder.setView(dialogView);

            final EditText commentEditText = dialogView.findViewById(R.id.edt_comment);
            commentEditText.append(oldText);

            dialogBuilder.setPositiveButton(R.string.btn_ok, (dialog, which) -> applyEditedText(commentEditText, dialog, which));

            dialogBuilder.setNegativeButton(R.string.btn_cancel, TextActivity::dismissDialog);

            dialog = dialogBuilder.create();
            dialog.show();
            // The buttons exist only once the dialog has been shown, which is why they are
            // recoloured after show().
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.bg_theme_system));
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.txt_light_gray));
        } catch (Exception e) {
            AppLogger.logException(e);
        }

    }

    /**
     * Dismisses first, then copies the field into the preview; empty text is accepted and leaves
     * the preview blank.
     */
    private void applyEditedText(EditText commentEditText, DialogInterface dialog, int which) {
        try {
            if (null != dialog) {
                dialog.dismiss();
            }
            try {
                String text = commentEditText.getText().toString();
                demoText.setText(text);
            } catch (Exception e) {
                AppLogger.logException(e);
            }
        } catch (Exception e) {
            AppLogger.logException(e);
        }
    }

    /**
     * Static because it touches no activity state; it only closes the dialog, leaving the preview
     * as it was.
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                AppLogger.logException(e);
            }
        }
    }

    /**
     * Back first closes an open font panel, then an open texture panel, and only when neither is
     * open leaves with RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        if (fontFaceLayout.getVisibility() == View.VISIBLE) {
            fontFaceLayout.setVisibility(View.GONE);
        } else if (textureLayout.getVisibility() == View.VISIBLE) {
            textureLayout.setVisibility(View.GONE);
        } else {
            setResult(RESULT_CANCELED);
            super.onBackPressed();
        }
    }

    /**
     * The colour the picker opens with; onColorSelected overwrites it, so the picker reopens on
     * the last colour chosen.
     */
    private int textColor = 0x80ffa86f;

    /**
     * Live colour changes are ignored, and only OK applies a colour; cancel just dismisses the
     * picker.
     */
    private void showColorPicker() {
        try {
            ColorPickerBuilder
                    .create(getActivityContext())
                    .setTitle(R.string.choose_color)
                    .setInitialColor(textColor)
                    .setStyle(ColorPickerStyle.FLOWER)
                    .setColumns(12)
                    .setOnColorChangedListener(TextActivity::ignoreColorChange)
                    .setPositiveButton(R.string.btn_ok, this::onColorSelected)
                    .setNegativeButton(R.string.btn_cancel, TextActivity::cancelColorPicker)
                    .build()
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void ignoreColorChange(int color) {
    }

    /**
     * textColor is stored before the gradient is applied, so the next picker starts from this
     * colour.
     */
    private void onColorSelected(DialogInterface dialog, int selectedColor, Integer[] allColors) {
        dialog.dismiss();
        textColor = selectedColor;
        AppLogger.logDebug("check", "in textcolor text" + textColor);
        try {
            applyGradient(textColor);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void cancelColorPicker(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Dismisses the dialog if it is showing, cancels it, and clears the field so a later call does
     * nothing.
     */
    private void closeCurrentDialog() {
        try {
            if (dialog != null) {
                if (dialog.isShowing()) dialog.dismiss();
                dialog.cancel();
                dialog = null;
            }
        } catch (Exception e) {
            AppLogger.logException(e);
        }
    }

    /**
     * Builds a cancelable list dialog from R.array.FontStyle with a themed context; the tapped
     * index is passed to onFontStyleSelected.
     */
    private void showFontStyleDialog() {
        try {
            closeCurrentDialog();
            AlertDialog.Builder builder = new AlertDialog.Builder(DeviceUtils.getThemedContext(getActivityContext()));
            builder.setTitle(R.string.title_font_style);
            builder.setCancelable(true);
            builder.setItems(R.array.FontStyle, this::onFontStyleSelected);
            dialog = builder.create();
            dialog.show();
        } catch (Exception e) {
            AppLogger.logException(e);
        }
    }

    /**
     * The index sets the style on the current face, so the chosen font is kept: 3 gives bold
     * italic, 2 italic, 1 bold, and any other index, such as 0, gives normal. For example, index 2
     * with a loaded asset font gives that font in italic.
     */
    private void onFontStyleSelected(DialogInterface dialogInterface, int which) {
        if (which == 3) {
            demoText.setTypeface(demoText.getTypeface(), Typeface.BOLD_ITALIC);
            demoText.invalidate();
        } else if (which == 2) {
            demoText.setTypeface(demoText.getTypeface(), Typeface.ITALIC);
            demoText.invalidate();
        } else if (which == 1) {
            demoText.setTypeface(demoText.getTypeface(), Typeface.BOLD);
            demoText.invalidate();
        } else {
            // With NORMAL, setTypeface keeps the face it is given: the plain one must be asked for.
            demoText.setTypeface(Typeface.create(demoText.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);
            demoText.invalidate();
        }
    }

    /**
     * Lays the preview frame out at its measured size, takes its drawing cache and writes it as a
     * PNG (lossless, so the quality value 100 has no effect). A write IOException is only logged;
     * the file is still added to the gallery and its path is still returned.
     */
    private String saveTextImage() {
        textViewLayout.setDrawingCacheEnabled(true);
        textViewLayout.layout(0, 0, textViewLayout.getMeasuredWidth(), textViewLayout.getMeasuredHeight());
        Bitmap bitmap = textViewLayout.getDrawingCache(true);
        try (FileOutputStream out = new FileOutputStream(textImageFile)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException exception) {
            AppLogger.logException(exception);
        }
        DeviceUtils.addToGallery(getActivityContext(), textImageFile);
        AppLogger.logDebug(logTag, "text_path:" + textImageFile.getAbsolutePath());
        return textImageFile.getAbsolutePath();
    }

    /**
     * With null, both panels are hidden; otherwise every panel except exceptView is hidden. For
     * example, hideAllViews(textureLayout) hides only the font panel.
     */
    public void hideAllViews(View exceptView) {
        if (exceptView != null) {
            if (exceptView != fontFaceLayout && fontFaceLayout.getVisibility() == View.VISIBLE) {
                fontFaceLayout.setVisibility(View.GONE);
            }
            if (exceptView != textureLayout && textureLayout.getVisibility() == View.VISIBLE) {
                textureLayout.setVisibility(View.GONE);
            }
        } else {
            if (fontFaceLayout.getVisibility() == View.VISIBLE) {
                fontFaceLayout.setVisibility(View.GONE);
            }
            if (textureLayout.getVisibility() == View.VISIBLE) {
                textureLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Clears the lists and detaches both adapters; any exception is swallowed so that
     * super.onDestroy still runs.
     */
    @Override
    public void onDestroy() {
        try {
            metaDataJson = null;
            metaDataType = null;
            metaData = null;
            fontNames.clear();
            fontAdapter.clear();
            fontFaceList.removeAllViewsInLayout();
            fontFaceList.setAdapter(null);
            textureNames.clear();
            textureAdapter.clear();
            textureList.removeAllViewsInLayout();
            textureList.setAdapter(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }
}
