/*
 * Runs the photo editing screen: a background photo is loaded into a frame sized to fit the
 * photo's aspect ratio, and the user can place movable stickers and tattoos, overlay a border,
 * flip or rotate the photo, crop it, pick another one, add text and change the canvas size.
 * Border, sticker and tattoo choices come from a JSON string stored in preferences under
 * "meta_data", which decides which buttons show and fills three horizontal lists; tapping an item
 * loads its image asynchronously through Universal Image Loader behind a progress dialog. Crop,
 * text, gallery and share screens are started for a result and answered in onActivityResult by
 * request code. The shared hasUnsavedChanges flag is set by edits and cleared by a successful
 * save, and the back key uses it to decide whether to ask before leaving. Saving draws the frame
 * into a bitmap on a background AsyncTask and passes the written file to the share screen.
 */
package com.valratro.fivexdesigns;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.multitouch.MultiTouchListener;
import com.android.multitouch.TouchCallback;
import com.android.objects.MetaDataCategory;
import com.fivex.sunset.photo.editor.R;
import com.valratro.fivexdesigns.dialog.ConnectionDialog;
import com.valratro.fivexdesigns.imageurl.ImageUrlBuilder;
import com.valratro.fivexdesigns.ai.StickerView;
import com.valratro.fivexdesigns.common.AppLogger;
import com.valratro.fivexdesigns.common.DeviceUtils;
import com.valratro.fivexdesigns.common.PushConstants;
import com.valratro.fivexdesigns.common.UriUtils;
import com.valratro.fivexdesigns.adapter.OutlineAdapter;
import com.valratro.fivexdesigns.progress.ProgressDrawable;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends LocalBaseActivity {
	
	/**
	 * Request codes passed to startActivityForResult; onActivityResult branches on them, so each
	 * must stay distinct.
	 */
	private static final int SAVE_IMAGE_REQUEST = 666;
	private static final int CROP_IMAGE_REQUEST = 393;
	private static final int ADD_TEXT_REQUEST = 444;
	private static final int GALLERY_REQUEST = 292;

	/**
	 * Universal Image Loader singleton; it must be set before initViews, which hands it to all
	 * three adapters, and every image load below goes through it.
	 */
	private ImageLoader imageLoader;
	
	/**
	 * Scratch state for parsing the preferences JSON; each of the three load methods overwrites
	 * all three fields, and onDestroy nulls them.
	 */
	private String metaDataJson;
	private Type metaDataType;
	private MetaDataCategory metaDataCategory;

	private ImageView saveButton;
	private FrameLayout mainFrame;
	private RelativeLayout stickerContainer;
	private ImageView foregroundImage;

	private Dialog progressDialog;
	
	private LinearLayout canvasSizeButton;
	private LinearLayout outlineButton;
	private ImageView closeOutlineButton;
	private LinearLayout outlineLayout;
	private String logTag = getClass().getSimpleName();
	private RecyclerView outlineList;
	private OutlineAdapter outlineAdapter;
	private AlertDialog alertDialog;
	private LinearLayout addTextButton;
	private LinearLayout tattoosButton;
	private ImageView closeTattoosButton;
	private LinearLayout layoutTattoos;
	private RecyclerView tattoosList;
	private OutlineAdapter tattoosAdapter;
	private LinearLayout stickerButton;
	private ImageView closeStickerButton;
	private LinearLayout stickerLayout;
	private RecyclerView stickerList;
	private OutlineAdapter stickerAdapter;
	private LinearLayout changeImageButton;
	private LinearLayout cropButton;
	private LinearLayout flipButton;
	private LinearLayout rotateButton;

	/**
	 * Order matters: imagePath is read before initViews because initViews ends by loading it as
	 * the background, and initViews creates the three adapters that loadTattoos, loadBorders and
	 * loadStickers then fill. A missing "image_path" extra leaves imagePath null, which falls back
	 * to the bundled asset.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		setActivity(this);

		if (this.getSupportActionBar() != null) {
			this.getSupportActionBar().hide();
		}

		if (getIntent() != null && getIntent().getExtras() != null) {
			if (getIntent().getExtras().containsKey("image_path")) {
				imagePath = getIntent().getExtras().getString("image_path");
				AppLogger.logDebug(logTag, "image_path::" + imagePath);
			}
		}

		initImageLoader();
		initViews();
		loadTattoos();
		loadBorders();
		loadStickers();
		setupBase();
		setupExtras();
	}
	
	private void initImageLoader() {
		try {
			this.imageLoader = ImageLoader.getInstance();
		} catch (Exception e) {
			AppLogger.logException(e);
		}
	}

	/**
	 * Binds every control to its listener and sets up three horizontal lists that start hidden. It
	 * then empties the sticker container and list, shows each panel button only when the stored
	 * JSON has a non-null entry for it, and finally starts loading the background.
	 */
	private void initViews() {

		saveButton = findViewById(R.id.imagesave);
		saveButton.setOnClickListener(saveClickListener);
		
		canvasSizeButton = findViewById(R.id.lay_add_canvas_size);
		canvasSizeButton.setOnClickListener(canvasSizeClickListener);
		
		addTextButton = findViewById(R.id.lay_main_add_text);
		addTextButton.setOnClickListener(addTextClickListener);
		 
		tattoosButton = findViewById(R.id.lay_main_tatoos);
		tattoosButton.setOnClickListener(tattoosClickListener);

		// The close button shares the open button's listener; the listener tells the two apart by
		// object identity.
		closeTattoosButton = findViewById(R.id.img_close_tatoos);
		closeTattoosButton.setOnClickListener(tattoosClickListener);
		
		changeImageButton = findViewById(R.id.lay_main_change_image);
		changeImageButton.setOnClickListener(changeImageClickListener);
		
		cropButton = findViewById(R.id.lay_main_crop);
		cropButton.setOnClickListener(cropClickListener);
		
		flipButton = findViewById(R.id.lay_main_flip);
		flipButton.setOnClickListener(flipClickListener);
		
		rotateButton = findViewById(R.id.lay_main_rotate_image);
		rotateButton.setOnClickListener(rotateClickListener);
		
		layoutTattoos = findViewById(R.id.layout_tatoos);
		layoutTattoos.setVisibility(View.GONE);
		tattoosList = findViewById(R.id.list_tattoos);
		tattoosList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
		tattoosAdapter = new OutlineAdapter(imageLoader);
		tattoosList.setAdapter(tattoosAdapter);
		// The adapter passes back the tapped item's view, whose tag carries the image path that
		// onTattooItemClicked uses.
		tattoosAdapter.setListener((position, view) -> onTattooItemClicked(position, view));

		stickerButton = findViewById(R.id.lay_main_sticker);
		stickerButton.setOnClickListener(stickerClickListener);

		closeStickerButton = findViewById(R.id.img_close_sticker);
		closeStickerButton.setOnClickListener(stickerClickListener);
		
		stickerLayout = findViewById(R.id.layout_sticker);
		stickerLayout.setVisibility(View.GONE);

		stickerList = findViewById(R.id.list_sticker);
		stickerList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
		
		stickerAdapter = new OutlineAdapter(imageLoader);
		stickerList.setAdapter(stickerAdapter);
		stickerAdapter.setListener((position, view) -> onStickerItemClicked(position, view));
		
		outlineButton = findViewById(R.id.lay_main_outline);
		outlineButton.setOnClickListener(outlineClickListener);

		closeOutlineButton = findViewById(R.id.img_close_outline);
		closeOutlineButton.setOnClickListener(outlineClickListener);

		outlineLayout = findViewById(R.id.layout_outline);
		outlineLayout.setVisibility(View.GONE);

		outlineList = findViewById(R.id.list_outline);
		outlineList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));

		outlineAdapter = new OutlineAdapter(imageLoader);
		outlineList.setAdapter(outlineAdapter);
		outlineAdapter.setListener((position, view) -> onOutlineItemClicked(position, view));

		stickerContainer = findViewById(R.id.mContentStickerView);
		// Emptying both the container and stickerViews starts the two in step, since removing and
		// reordering stickers later look views up in the list.
		stickerContainer.removeAllViews();
		stickerViews.clear();

		mainFrame = findViewById(R.id.frameMainLayout);
		foregroundImage = findViewById(R.id.img_main_fg);

		// Each button's visibility follows its key. For example {"stickers":[...],"border":null}
		// shows the sticker button and hides the border and tattoo buttons, because isNull is true
		// both for a JSON null and for a missing key. An empty preference hides all three.
		if (DeviceUtils.getPrefString(getActivity(), "meta_data", "").length() != 0) {
			String data = DeviceUtils.getPrefString(getActivity(), "meta_data", "");
			AppLogger.logDebug(logTag, "meta_data:" + data);

			try {
				JSONObject jsonObject = new JSONObject(data);
				if (!jsonObject.isNull("stickers")) {
					stickerButton.setVisibility(View.VISIBLE);
				}else{
					stickerButton.setVisibility(View.GONE);
				}

				if (!jsonObject.isNull("tattoos")) {
					tattoosButton.setVisibility(View.VISIBLE);
				}else{
					tattoosButton.setVisibility(View.GONE);
				}

				if (!jsonObject.isNull("border")) {
					outlineButton.setVisibility(View.VISIBLE);
				}else{
					outlineButton.setVisibility(View.GONE);
				}

			} catch (JSONException e) {
				e.printStackTrace();
				stickerButton.setVisibility(View.GONE);
				tattoosButton.setVisibility(View.GONE);
				outlineButton.setVisibility(View.GONE);
			}
		}else{
			stickerButton.setVisibility(View.GONE);
			tattoosButton.setVisibility(View.GONE);
			outlineButton.setVisibility(View.GONE);
		}

		loadBackground(imagePath);
	}

	/**
	 * Tattoos are placed the same way as stickers: the item's tag is turned into a loadable URI
	 * and added as a movable sticker. A null or empty tag does nothing.
	 */
	private void onTattooItemClicked(int position, View view) {
		String tag = (String) view.getTag();
		if (tag != null && tag.length() != 0) {
			addStickerFromPath(ImageUrlBuilder.build(tag));
		}
	}

	private void onStickerItemClicked(int position, View view) {
		String tag = (String) view.getTag();
		if (tag != null && tag.length() != 0) {
			addStickerFromPath(ImageUrlBuilder.build(tag));
		}
	}
    
	/**
	 * Borders differ from stickers: the loaded image becomes the frame's foreground instead of a
	 * new sticker view.
	 */
	private void onOutlineItemClicked(int position, View view) {
		String tag = (String) view.getTag();
		if (tag != null && tag.length() != 0) {
			loadBorderImage(ImageUrlBuilder.build(tag));
		}
	}

	private void loadBackground(String imagePath){
		if (imagePath != null && imagePath.length() != 0) {
			loadPhoto("file:///"+imagePath);
		} else {
			loadPhoto("assets://backgroud_t109.jpg");
		}
	}

	/**
	 * Builds the progress dialog on first show and reuses it after that. It is not cancelable, so
	 * the user cannot dismiss it with the back key or an outside tap while a load or save runs.
	 * The isShowing check keeps overlapping loads from showing it twice. Exceptions are logged and
	 * swallowed, so a failure here never stops the caller.
	 */
	private void toggleProgress(boolean show) {
		try {
			if (show) {
				if (progressDialog == null) {
					progressDialog = new Dialog(getActivity());
					progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					progressDialog.setContentView(R.layout.custom_dialog_progress);
					progressDialog.setCancelable(false);
					Window window = progressDialog.getWindow();
					if (window != null) {
						window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
						TextView txt_msg = window.findViewById(R.id.txt_message);
						txt_msg.setText(getString(R.string.please_wait));
						ProgressBar progressBar = window.findViewById(R.id.custom_progress);
						progressBar.setIndeterminateDrawable(new ProgressDrawable());
					}
				}
				if (!progressDialog.isShowing()) {
					progressDialog.show();
				}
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
	 * Border paths from the stored JSON, filled by loadBorders and handed to outlineAdapter.
	 */
	private ArrayList<String> borderPaths = new ArrayList<>();
    /**
     * The org.json check for a non-null "border" key gates the Gson parse of the whole string into
     * MetaDataCategory, and only bordersDatas is then copied. setPaths runs in every case, so the
     * adapter gets an empty list when the preference is empty, malformed or has no borders.
     */
    private void loadBorders(){
		if (DeviceUtils.getPrefString(getActivity(), "meta_data", "").length() != 0) {
			metaDataJson = DeviceUtils.getPrefString(getActivity(), "meta_data", "");
			AppLogger.logDebug(logTag, "response:" + metaDataJson);

			try {
				JSONObject jsonObject = new JSONObject(metaDataJson);
				if (!jsonObject.isNull("border")) {
					metaDataType = new TypeToken<MetaDataCategory>() {
					}.getType();
					metaDataCategory = new Gson().fromJson(metaDataJson, metaDataType);
					if (metaDataCategory != null && metaDataCategory.bordersDatas != null && !metaDataCategory.bordersDatas.isEmpty()) {
						AppLogger.logDebug(logTag,"borderArrayList:"+ metaDataCategory.bordersDatas.size());
						borderPaths.addAll(metaDataCategory.bordersDatas);
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		outlineAdapter.setPaths(borderPaths);
	}

	/**
	 * Loads asynchronously. The progress dialog shows on start and is hidden on failure, cancel or
	 * completion, and only completion changes the picture.
	 */
	private void loadBorderImage(String image_path) {
		AppLogger.logDebug(logTag, "image_path:" + image_path);
		imageLoader.loadImage(image_path, new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				AppLogger.logDebug(logTag, "onLoadingStarted");
				toggleProgress(true);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				AppLogger.logDebug(logTag, "onLoadingFailed");
				toggleProgress(false);
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				AppLogger.logDebug(logTag, "Image Loaded");
				toggleProgress(false);
				setForegroundBitmap(loadedImage);
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				AppLogger.logDebug(logTag, "onLoadingCancelled");
				toggleProgress(false);
			}
		});
	}

	/**
	 * FrameLayout draws its foreground over all of its children, so the border lies on top of the
	 * photo and everything else inside mainFrame. A new border replaces the previous one. A null
	 * bitmap changes nothing and leaves the unsaved flag as it was.
	 */
	private void setForegroundBitmap(final Bitmap loadedImage){

		if (loadedImage != null) {
			try {
				hasUnsavedChanges = true;

				BitmapDrawable drawable = new BitmapDrawable(getResources(), loadedImage);
				mainFrame.setForeground(drawable);

			}catch (Exception e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * Opening a panel deselects any sticker and closes the other two panels first, so at most one
	 * of the three panels is visible. The close button only hides this panel.
	 */
	View.OnClickListener outlineClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (view == outlineButton) {
				deselectSticker();
				hideAllViews(outlineLayout);
				if (outlineLayout.getVisibility() != View.VISIBLE) {
					outlineLayout.setVisibility(View.VISIBLE);
				}
			} else if (view == closeOutlineButton) {
				if (outlineLayout.getVisibility() == View.VISIBLE) {
					outlineLayout.setVisibility(View.GONE);
				}
			}
		}
	};
	/**
	 * The flag is set before the text screen returns, so backing out of the editor afterwards
	 * prompts to save even if no text was added.
	 */
	View.OnClickListener addTextClickListener =  new View.OnClickListener()
	{
		@Override
		public void onClick(final View view)
		{
			if (view == addTextButton) {
				hasUnsavedChanges = true;
				deselectSticker();
				hideAllViews(null);
				runAction(new Runnable() {
					@Override
					public void run() {
						openTextScreen();
					}
				});
			}
		}
	};


	/**
	 * Opens the gallery directly when storage permission is held; otherwise it asks for
	 * permission, and onRequestPermissionsResult opens the gallery after a grant.
	 */
	View.OnClickListener changeImageClickListener =  new View.OnClickListener()
	{
		@Override
		public void onClick(final View view)
		{
			if (view == changeImageButton) {

				try {
					deselectSticker();
					hideAllViews(null);
					checkPermissionAndPick();
				} catch (Exception e) {
					AppLogger.logException(e);
				}
			}
		}
	};


	/**
	 * The crop screen receives the current imagePath, and its result comes back under
	 * CROP_IMAGE_REQUEST.
	 */
	View.OnClickListener cropClickListener =  new View.OnClickListener()
	{
		@Override
		public void onClick(final View view)
		{
			if (view == cropButton) {
				deselectSticker();
				hideAllViews(null);

				runAction(new Runnable() {
					@Override
					public void run() {
						openCropScreen();
					}
				});

			}
		}
	};

	View.OnClickListener flipClickListener =  new View.OnClickListener()
	{
		@Override
		public void onClick(final View view)
		{
			if (view == flipButton) {
				deselectSticker();
				hideAllViews(null);
				hasUnsavedChanges = true;
				// Reads the bitmap currently shown in foregroundImage, so the drawable there must
				// be a BitmapDrawable, which applyImageToFrame sets. Type 2 mirrors left to right,
				// and each tap builds a new bitmap from the last one, so two taps restore the
				// original orientation.
				BitmapDrawable d = (BitmapDrawable) foregroundImage.getDrawable();
				Bitmap bmap = d.getBitmap();
				Bitmap flippedBitmap = flipBitmap(bmap, 2);
				foregroundImage.setImageBitmap(flippedBitmap);

			}
		}
	};

	View.OnClickListener rotateClickListener =  new View.OnClickListener()
	{
		@Override
		public void onClick(final View view)
		{
			if (view == rotateButton) {
				deselectSticker();
				hideAllViews(null);
				hasUnsavedChanges = true;
				// Only the view's rotation property changes, adding 90 degrees per tap (90, 180,
				// 270, 360, ...). The bitmap itself stays as loaded and the frame size does not
				// change.
				foregroundImage.setRotation(foregroundImage.getRotation() + 90f);
			}
		}
	};

	/**
	 * Set by the edit paths in this class and cleared only after a successful save; onBackPressed
	 * reads it to choose between the save prompt and leaving with RESULT_CANCELED.
	 */
	boolean hasUnsavedChanges = false;

	/**
	 * Returns a new bitmap mirrored through a matrix over the full source area, with filtering on,
	 * and leaves the source unchanged. Type 1 scales y by -1 (top to bottom) and type 2 scales x
	 * by -1, so in a 100-pixel-wide image a pixel at x = 0 lands at x = 99. Any other type returns
	 * null without building a bitmap.
	 */
	public Bitmap flipBitmap(Bitmap source,int type){
		Matrix matrix = new Matrix();
		switch(type){
			case 1:
				matrix.preScale(1.0f, -1.0f);
				break;
			case 2:
				matrix.preScale(-1.0f, 1.0f);
				break;
			default:
				return null;
		}
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	}

	/**
	 * Keeps at most one AlertDialog in alertDialog: whatever is there is dismissed and the field
	 * cleared before a new dialog is built.
	 */
	private void dismissAlert() {
		try {
			if (alertDialog != null) {
				if (alertDialog.isShowing()) {
					alertDialog.dismiss();
				}
				alertDialog.cancel();
				alertDialog = null;
			}
		} catch (Exception e) {
			AppLogger.logException(e);
		}
	}
	
	private void checkPermissionAndPick() {
		if (hasStoragePermission()) {
			openGallery();
		}  else {
			requestStoragePermission(PushConstants.editorPermissionRequestCode);
		}
	}

	/**
	 * Only this class's request code is handled. If permission is still missing after the answer,
	 * nothing opens.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final @NonNull String[] permissions, final @NonNull int[] grantResults) {
		if (requestCode == PushConstants.editorPermissionRequestCode) {
			if (this.hasStoragePermission()) {
				openGallery();
			}
		}
	}

	/**
	 * Button colors are set after show because AlertDialog creates its buttons only when shown;
	 * before that, getButton returns null.
	 */
	public void showSaveDialog() {
		try {
			dismissAlert();
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(DeviceUtils.getThemedContext(getActivity()));
			alertDialogBuilder.setTitle(R.string.save_changes);
			alertDialogBuilder.setMessage(R.string.save_changes_msg);
			alertDialogBuilder.setCancelable(true);
			alertDialogBuilder.setPositiveButton(R.string.save, (dialog, which) -> onSaveConfirmed(dialog,which));
			alertDialogBuilder.setNegativeButton(R.string.discard, (dialog, which) -> onDiscardConfirmed(dialog, which));
			alertDialog = alertDialogBuilder.create();
			alertDialog.show();
			alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.bg_theme_system));
			alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.txt_light_gray));
		} catch (Exception e) {
			AppLogger.logException(e);
		}
	}

	/**
	 * Save from the prompt runs the same capture task as the save button, after the prompt has
	 * been closed.
	 */
	private void onSaveConfirmed(DialogInterface dialog, int which) {
		try {
			if(dialog != null)
				dialog.dismiss();
			new SaveImageTask().execute(new FrameLayout[]{mainFrame});
		} catch (Exception e) {
			AppLogger.logException(e);
		}
	}

	/**
	 * Discard finishes without setting a result, so the caller receives RESULT_CANCELED, the
	 * default for a finished activity.
	 */
	private void onDiscardConfirmed(DialogInterface dialog, int which) {
		try {
			if(dialog != null)
				dialog.dismiss();
			getActivity().finish();
		} catch (Exception e) {
			AppLogger.logException(e);
		}
	}

	/**
	 * Each press of the back key closes at most one open panel, checked in the order border,
	 * sticker, tattoo. Only when all three are closed does it prompt about unsaved edits or leave.
	 */
	@Override
	public void onBackPressed() {
		if (outlineLayout.getVisibility() == View.VISIBLE) {
			outlineLayout.setVisibility(View.GONE);
		}  else if (stickerLayout.getVisibility() == View.VISIBLE) {
			stickerLayout.setVisibility(View.GONE);
		}  else if (layoutTattoos.getVisibility() == View.VISIBLE) {
			layoutTattoos.setVisibility(View.GONE);
		} else {
			if(hasUnsavedChanges)
			{
				deselectSticker();
				showSaveDialog();
			}
			else
			{
				setResult(RESULT_CANCELED);
				super.onBackPressed();
			}
			
		}
	}

	View.OnClickListener tattoosClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Works like the border listener: opening deselects stickers and closes the other
			// panels, and closing only hides this one.
			if (view == tattoosButton) {
				deselectSticker();
				hideAllViews(layoutTattoos);
				if (layoutTattoos.getVisibility() != View.VISIBLE) {
					layoutTattoos.setVisibility(View.VISIBLE);
				}
			} else if (view == closeTattoosButton) {
				if (layoutTattoos.getVisibility() == View.VISIBLE) {
					layoutTattoos.setVisibility(View.GONE);
				}
			}
		}
	};
	
	/**
	 * Tattoo paths from the stored JSON, filled by loadTattoos and handed to tattoosAdapter.
	 */
	private ArrayList<String> tattooPaths = new ArrayList<>();
	/**
	 * Same flow as loadBorders, gated on the "tattoos" key and copying tattoosDatas. The adapter
	 * always receives the list, which is empty when there is no usable data.
	 */
	private void loadTattoos() {
		if (DeviceUtils.getPrefString(getActivity(), "meta_data", "").length() != 0) {
			metaDataJson = DeviceUtils.getPrefString(getActivity(), "meta_data", "");
			AppLogger.logDebug(logTag, "response:" + metaDataJson);

			try {
				JSONObject jsonObject = new JSONObject(metaDataJson);
				if (!jsonObject.isNull("tattoos")) {
					metaDataType = new TypeToken<MetaDataCategory>() {
					}.getType();
					metaDataCategory = new Gson().fromJson(metaDataJson, metaDataType);
					if (metaDataCategory != null && metaDataCategory.tattoosDatas != null && !metaDataCategory.tattoosDatas.isEmpty()) {
						AppLogger.logDebug(logTag,"tattoosArrayList:"+ metaDataCategory.tattoosDatas.size());
						tattooPaths.addAll(metaDataCategory.tattoosDatas);
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		tattoosAdapter.setPaths(tattooPaths);
	}

	View.OnClickListener stickerClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Works like the border listener: opening deselects stickers and closes the other
			// panels, and closing only hides this one.
			if (view == stickerButton) {
				deselectSticker();
				hideAllViews(stickerLayout);
				if (stickerLayout.getVisibility() != View.VISIBLE) {
					stickerLayout.setVisibility(View.VISIBLE);
				}
			} else if (view == closeStickerButton) {
				if (stickerLayout.getVisibility() == View.VISIBLE) {
					stickerLayout.setVisibility(View.GONE);
				}
			}
		}
	};
	
	/**
	 * Sticker paths from the stored JSON, filled by loadStickers and handed to stickerAdapter.
	 */
	private ArrayList<String> stickerPaths = new ArrayList<>();
	/**
	 * Same flow as loadBorders, gated on the "stickers" key and copying stickersDatas. The adapter
	 * always receives the list, even when it is empty.
	 */
	private void loadStickers() {
		if (DeviceUtils.getPrefString(getActivity(), "meta_data", "").length() != 0) {
			metaDataJson = DeviceUtils.getPrefString(getActivity(), "meta_data", "");
			AppLogger.logDebug(logTag, "response:" + metaDataJson);

			try {
				JSONObject jsonObject = new JSONObject(metaDataJson);
				if (!jsonObject.isNull("stickers")) {
					metaDataType = new TypeToken<MetaDataCategory>() {
					}.getType();
					metaDataCategory = new Gson().fromJson(metaDataJson, metaDataType);
					if (metaDataCategory != null && metaDataCategory.stickersDatas != null && !metaDataCategory.stickersDatas.isEmpty()) {
						AppLogger.logDebug(logTag,"stickersArrayList:"+ metaDataCategory.stickersDatas.size());
						stickerPaths.addAll(metaDataCategory.stickersDatas);
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		stickerAdapter.setPaths(stickerPaths);
	}

	View.OnClickListener saveClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (view == saveButton) {
				try {
					// No sticker is left in edit mode and no panel is open when the task draws
					// mainFrame into the saved image.
					deselectSticker();
					hideAllViews(null);
					new SaveImageTask().execute(new FrameLayout[]{mainFrame});
				} catch (Exception e) {
					AppLogger.logException(e);
				}
			}
		}
	};

	/**
	 * Passing null hides all three panels. Passing one of them hides the other two and leaves that
	 * one as it is, so the caller decides whether to show it. A view that is none of the three
	 * hides all three.
	 */
	public void hideAllViews(View exceptView) {
		if (exceptView != null) {
			if (exceptView != outlineLayout) {
				if (outlineLayout.getVisibility() == View.VISIBLE) {
					outlineLayout.setVisibility(View.GONE);
				}
			}

			if (exceptView != stickerLayout) {
				if (stickerLayout.getVisibility() == View.VISIBLE) {
					stickerLayout.setVisibility(View.GONE);
				}
			}

			if (exceptView != layoutTattoos) {
				if (layoutTattoos.getVisibility() == View.VISIBLE) {
					layoutTattoos.setVisibility(View.GONE);
				}
			}
			
		} else {
			if (outlineLayout.getVisibility() == View.VISIBLE) {
				outlineLayout.setVisibility(View.GONE);
			}

			if (stickerLayout.getVisibility() == View.VISIBLE) {
				stickerLayout.setVisibility(View.GONE);
			}

			if (layoutTattoos.getVisibility() == View.VISIBLE) {
				layoutTattoos.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Stickers in the order they were added, with a brought-to-front sticker moved to the end;
	 * kept alongside the views in stickerContainer.
	 */
	private ArrayList<StickerView> stickerViews = new ArrayList<>();
	/**
	 * The sticker most recently selected; null until the first sticker is added.
	 */
	private StickerView currentSticker;
	/**
	 * Each bitmap gets its own StickerView that fills the container, centered. It is added after
	 * the existing stickers and becomes the selected one. A null bitmap adds nothing.
	 */
	public void addSticker(Bitmap bitmap) {
		try
		{
			if(bitmap != null)
			{
				hasUnsavedChanges = true;
				StickerView sticker = new StickerView(this);
				sticker.setBitmap(bitmap);
				sticker.setOperationListener(new StickerView.OperationListener() {
					@Override
					public void onRemove() {
						stickerViews.remove(sticker);
						stickerContainer.removeView(sticker);
					}

					@Override
					public void onSelect(StickerView selectedSticker) {
						// Moves edit mode from the previously selected sticker to the tapped one,
						// so one sticker at a time is in edit.
						currentSticker.setInEdit(false);
						currentSticker = selectedSticker;
						hasUnsavedChanges = true;
						currentSticker.setInEdit(true);
					}

					@Override
					public void onBringToFront(StickerView selectedSticker) {
						// Moves the sticker to the end of stickerViews. With [A, B, C], selecting
						// A gives [B, C, A]; selecting C returns early because it is already last.
						int currentIndex = stickerViews.indexOf(selectedSticker);
						if(currentIndex == stickerViews.size()-1)
							return;
						
						StickerView currentSticker = stickerViews.remove(currentIndex);
						stickerViews.add(stickerViews.size(), currentSticker);
					}
				});

			RelativeLayout.LayoutParams relLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			relLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			
			stickerContainer.addView(sticker, relLayoutParams);

			stickerViews.add(sticker);
			setSelectedSticker(sticker);
		}
	}catch(Exception e)
		{
			AppLogger.logException(e);
		}
	}

	/**
	 * The old sticker leaves edit mode before the new one enters it.
	 */
	private void setSelectedSticker(StickerView currentSticker) {
		try {
			if(this.currentSticker != null)
				this.currentSticker.setInEdit(false);

			this.currentSticker = currentSticker;
			this.currentSticker.setInEdit(true);
		} catch (Exception e) {
			AppLogger.logException(e);
		}
		
	}

	/**
	 * Turns off edit mode on the current sticker but keeps the reference, so selecting another
	 * sticker later still clears this one.
	 */
	public void deselectSticker() {
		if(this.currentSticker != null)
			this.currentSticker.setInEdit(false);
	}
	
	/**
	 * Same load pattern as loadBorderImage, but the result becomes a new sticker. A null bitmap on
	 * completion adds nothing.
	 */
	public void addStickerFromPath(String sticker_path) {
		AppLogger.logDebug(logTag, "sticker_path:" + sticker_path);
		imageLoader.loadImage(sticker_path, new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				toggleProgress(true);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				toggleProgress(false);
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				toggleProgress(false);

				if (loadedImage != null) {
					AppLogger.logDebug(logTag,  " photoImg.getHeight():" + loadedImage.getHeight());
					AppLogger.logDebug(logTag, "photoImg.getWidth():" + loadedImage.getWidth());
					addSticker(loadedImage);
					
				}
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				toggleProgress(false);
			}
		});

	}

	View.OnClickListener canvasSizeClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The frame's size is captured the first time it is needed (0 means not read yet), and
			// later choices always scale from that stored size rather than the current one.
			// Picking several sizes in a row therefore never shrinks the frame step by step.
			// computeScaledBitmap fills the same fields.
			if (frameHeight == 0) {
				frameHeight = mainFrame.getHeight();
			}

			if (frameWidth == 0) {
				frameWidth = mainFrame.getWidth();
			}

			AppLogger.logDebug(logTag, "newLayout frameMainLayout_lHeight:" + frameHeight);
			AppLogger.logDebug(logTag, "newLayout frameMainLayout_lWeight:" + frameWidth);

			deselectSticker();
			hideAllViews(null);
			showCanvasSizeDialog();
		}
	};

	/**
	 * The chosen item's position in R.array.CanvasSize is passed to onCanvasSizeSelected.
	 */
	private void showCanvasSizeDialog() {
		try {
			dismissAlert();

			AlertDialog.Builder builder = new AlertDialog.Builder(DeviceUtils.getThemedContext(getActivity()));
			builder.setTitle(R.string.title_canvas_size);
			builder.setCancelable(true);
			builder.setItems(R.array.CanvasSize,
					(dialog, which) -> onCanvasSizeSelected(dialog, which));
			alertDialog = builder.create();
			alertDialog.show();
		} catch (Exception e) {
			AppLogger.logException(e);
		}
	}

	/**
	 * Maps the list position to a frame size derived from the stored frame size. Odd positions 3
	 * to 9 shorten the height and even positions 4 to 10 narrow the width, by 0.75, 0.8, 0.625 and
	 * 0.5625 in pairs. With a stored 1080 x 1440 frame, position 10 gives (int)(1080 * 0.5625) =
	 * 607 by 1440, and position 3 gives 1080 by 1080. Position 2 makes a square of the stored
	 * width, position 1 uses the fitted photo's size, and any other position restores the stored
	 * size.
	 */
	private void onCanvasSizeSelected(DialogInterface dialog, int which)
	{
		if (which == 10) {
			int calculatedWidth =  (int) (frameWidth * .5625f);
			AppLogger.logDebug(logTag, "newLayout calculatedWidth:" + calculatedWidth);
			resizeFrame(calculatedWidth, frameHeight);
		} else if (which == 9) {
			int calculatedHeight =  (int) (frameHeight * .5625f);
			AppLogger.logDebug(logTag, "newLayout calculatedHeight:" + calculatedHeight);
			resizeFrame(frameWidth, calculatedHeight);
		} else if (which == 8) {
			int calculatedWidth =  (int) (frameWidth * .625f);
			AppLogger.logDebug(logTag, "newLayout calculatedWidth:" + calculatedWidth);
			resizeFrame(calculatedWidth, frameHeight);
		} else if (which == 7) {
			int calculatedHeight =  (int) (frameHeight * .625f);
			AppLogger.logDebug(logTag, "newLayout calculatedHeight:" + calculatedHeight);
			resizeFrame(frameWidth, calculatedHeight);
		} else if (which == 6) {
			int calculatedWidth =  (int) (frameWidth * .8f);
			AppLogger.logDebug(logTag, "newLayout calculatedWidth:" + calculatedWidth);
			resizeFrame(calculatedWidth, frameHeight);
		} else if (which == 5) {
			int calculatedHeight =  (int) (frameHeight * .8f);
			AppLogger.logDebug(logTag, "newLayout calculatedHeight:" + calculatedHeight);
			resizeFrame(frameWidth, calculatedHeight);
		} else if (which == 4) {
			int calculatedWidth =  (int) (frameWidth * .75f);
			AppLogger.logDebug(logTag, "newLayout calculatedWidth:" + calculatedWidth);
			resizeFrame(calculatedWidth, frameHeight);
		} else if (which == 3) {
			int calculatedHeight =  (int) (frameHeight * .75f);
			AppLogger.logDebug(logTag, "newLayout calculatedHeight:" + calculatedHeight);
			resizeFrame(frameWidth, calculatedHeight);
		} else if (which == 2) {
			resizeFrame(frameWidth, frameWidth);
		} else if (which == 1) {
			if(scaledBitmap != null) {
				resizeFrame(scaledBitmap.getWidth(), scaledBitmap.getHeight());
			} else {
				resizeFrame(frameWidth, frameHeight);
			}
		} else {
			resizeFrame(frameWidth, frameHeight);
		}
	}

	/**
	 * Posting to mainFrame defers the layout change through the UI thread's queue until after the
	 * dialog callback returns.
	 */
	private void resizeFrame(int width, int height) {
		AppLogger.logDebug(logTag, "newLayoutWidth:" + width);
		AppLogger.logDebug(logTag, "newLayoutHeight:" + height);
		mainFrame.post(() -> applyFrameLayout(width, height));

	}

	/**
	 * The new params replace the old ones entirely and center the frame in its parent; setting
	 * them lays the frame out again at the new size.
	 */
	private void applyFrameLayout(int width, int height) {
		FrameLayout.LayoutParams frameMainLayoutParam;
		frameMainLayoutParam = new FrameLayout.LayoutParams(width, height);
		frameMainLayoutParam.gravity = Gravity.CENTER;

		mainFrame.setLayoutParams(frameMainLayoutParam);
	}

	/**
	 * bitmap is the full loaded photo; scaledBitmap is its copy fitted to the frame, whose size
	 * sets the frame and serves canvas option 1.
	 */
	Bitmap bitmap, scaledBitmap;

	/**
	 * Fits the photo's aspect ratio inside the stored frame size using integer math, multiplying
	 * before dividing, and requires bitmap to be set. A 4000 x 3000 photo in a 1080 x 1440 frame
	 * gives t = 3000 * 1080 / 4000 = 810, which fits, so the result is 1080 x 810. If t exceeds
	 * the frame height, the width is cut instead: a 1000 x 1000 photo in a 1080 x 900 frame gives
	 * t = 1080 > 900, so width = 1080 * 900 / 1080 = 900 and height = 900. Portrait photos follow
	 * the same steps with the axes swapped.
	 */
	public Bitmap computeScaledBitmap() {

		int height = bitmap.getHeight();
		int width = bitmap.getWidth();

		if (frameHeight == 0) {
			frameHeight = mainFrame.getHeight();
		}

		if (frameWidth == 0) {
			frameWidth = mainFrame.getWidth();
		}

		int newWidth = frameWidth;
		int newHeight = frameHeight;

		if (width >= height) {// landscape
			int t = height * newWidth / width;
			if (t > newHeight) {
				newWidth = newWidth * newHeight / t;
			} else {
				newHeight = t;
			}
		} else { // portrait
			int t = width * newHeight / height;
			if (t > newWidth) {
				newHeight = newHeight * newWidth / t;
			} else {
				newWidth = t;
			}
		}

		return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
	}

	/**
	 * Zero until first read from mainFrame, then kept; both the canvas-size and the fitting math
	 * read these.
	 */
	int frameHeight, frameWidth;
	/**
	 * File resolved from the last gallery result, or null when no path was resolved.
	 */
	File selectedFile;
	/**
	 * Path of the current background file: from the starting intent, a crop result or a gallery
	 * pick. It is sent to the crop screen.
	 */
	private String imagePath;

	/**
	 * The URI is removed from the loader's memory and disk caches first, so a file changed at the
	 * same path is decoded again instead of being served from cache.
	 */
	private void loadPhoto(String image_path) {
		AppLogger.logDebug(logTag, "image_path:" + image_path);
		MemoryCacheUtils.removeFromCache(image_path, imageLoader.getMemoryCache());
		DiskCacheUtils.removeFromCache(image_path, imageLoader.getDiskCache());
		imageLoader.loadImage(image_path, new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				AppLogger.logDebug(logTag, "onLoadingStarted");
				toggleProgress(true);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				AppLogger.logDebug(logTag, "onLoadingFailed");
				toggleProgress(false);
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				AppLogger.logDebug(logTag, "Image Loaded");
				toggleProgress(false);
				setPhotoBitmap(loadedImage);
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				AppLogger.logDebug(logTag, "onLoadingCancelled");
				toggleProgress(false);
			}
		});
	}

	/**
	 * A null bitmap keeps the current photo. Sizing waits for mainFrame.post, so it runs on the UI
	 * thread after pending layout, when computeScaledBitmap can read the frame's measured size.
	 */
	@SuppressLint("ClickableViewAccessibility")
	private void setPhotoBitmap(final Bitmap loadedImage) {
		if (loadedImage != null) {
			hasUnsavedChanges = true;
			this.bitmap = loadedImage;

			mainFrame.post(() -> applyImageToFrame());

		}
	}

	/**
	 * Sizes mainFrame to the fitted dimensions but shows the full-resolution bitmap in
	 * foregroundImage; here the scaled copy supplies only its size. Each load attaches a new
	 * MultiTouchListener, which replaces the old one and reports touches to touchListener.
	 */
	private void applyImageToFrame() {
		scaledBitmap = computeScaledBitmap();

		FrameLayout.LayoutParams frameMainLayoutParam = new FrameLayout.LayoutParams(scaledBitmap.getWidth(), scaledBitmap.getHeight());
		frameMainLayoutParam.gravity = Gravity.CENTER;
		mainFrame.setLayoutParams(frameMainLayoutParam);
		foregroundImage.setImageBitmap(bitmap);
		foregroundImage.setOnTouchListener(new MultiTouchListener(touchListener));
	}

	TouchCallback touchListener = (view, event) -> onCanvasTouch(view, event);

	/**
	 * A press on the photo counts as an edit and takes edit mode off the current sticker.
	 */
	private void onCanvasTouch(View view, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			hasUnsavedChanges = true;
			deselectSticker();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == SAVE_IMAGE_REQUEST) {
			// RESULT_OK from the share screen ends the editor and passes OK on to its caller. Any
			// other result keeps editing. If the share screen returned the saved path, the file is
			// refreshed through DeviceUtils and evicted from the loader's caches, so a later load
			// reads it fresh.
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			} else {
				try {
					if (data != null) {
						if (data.getExtras() != null && data.getExtras().containsKey("image_path")) {
							String outputPath = data.getStringExtra("image_path");
							if (outputPath != null && outputPath.length() != 0) {
								File file = new File(outputPath);
								DeviceUtils.refreshFile(getActivity(), file);
								try {
									MemoryCacheUtils.removeFromCache(file.getAbsolutePath(), imageLoader.getMemoryCache());
									DiskCacheUtils.removeFromCache(file.getAbsolutePath(), imageLoader.getDiskCache());
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}

					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		} else if (requestCode == ADD_TEXT_REQUEST) {

			if (resultCode == RESULT_OK) {
				// The text screen returns the path of an image file. It is decoded whole and added
				// as a sticker, and a file that fails to decode adds nothing.
				if (data != null && data.getExtras() != null && data.getExtras().containsKey("text_path")) {
					String text_path = data.getStringExtra("text_path");
					if (text_path != null && text_path.length() != 0) {
						try {

							Bitmap bitmap = BitmapFactory.decodeFile(text_path);
							if (bitmap != null) {
								AppLogger.logDebug(logTag, "decodeFile getHeight is " + bitmap.getHeight());
								AppLogger.logDebug(logTag, "decodeFile getHeight is " + bitmap.getWidth());
								hasUnsavedChanges = true;
								addSticker(bitmap);
							}

						} catch (Exception e) {
							AppLogger.logException(e);
						}
					}

				}

			}
		} else if (requestCode == CROP_IMAGE_REQUEST) {

			if (resultCode == RESULT_OK) {
				if (data != null && data.getExtras() != null && data.getExtras().containsKey("crop_path")) {
					String crop_path = data.getStringExtra("crop_path");
					if (crop_path != null && crop_path.length() != 0) {
							AppLogger.logDebug(logTag,"crop_path::"+ crop_path);
							// The cropped file becomes the new background, and what a later crop
							// starts from.
							imagePath = crop_path;
							loadBackground(crop_path);
					}
				}
			}

		} else if (requestCode == GALLERY_REQUEST) {
			if (resultCode == RESULT_OK) {

				// Resetting selectedFile first keeps a failed resolve from reusing the previous
				// pick. UriUtils turns the returned URI into a file path, and a null or empty path
				// leaves selectedFile null.
				selectedFile = null;
				Uri pictureUri;
				if (data != null && data.getData() != null) {
					pictureUri = data.getData();
					AppLogger.logDebug(logTag, "tmp_fileUri : " + pictureUri.getPath());

					String selectedImagePath = UriUtils.getPath(getActivity(), pictureUri);

					if (selectedImagePath != null && selectedImagePath.length() != 0) {
						AppLogger.logDebug(logTag, "selectedImagePath : " + selectedImagePath);
						selectedFile = new File(selectedImagePath);
						AppLogger.logDebug(logTag, "fileUri : " + selectedFile.getAbsolutePath());
					}

				}
				// This runs even when no path was resolved. selectedFile is then null, and a
				// toast shows, as it does for a missing file.
				onGalleryImagePicked();
			}

		}

	}

	/**
	 * Lets any app that provides image content answer, with the result coming back under
	 * GALLERY_REQUEST. FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS keeps the picker out of the recent tasks
	 * list.
	 */
	public void openGallery() {
		try {

			Intent i = new Intent();
			i.setType("image/*");
			i.setAction(Intent.ACTION_GET_CONTENT);
			i.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			startActivityForResult(i, GALLERY_REQUEST);
		} catch (Exception e) {
			AppLogger.logException(e);
		}
	}

	/**
	 * Used here only to show the missing-file message.
	 */
	private ConnectionDialog toaster = new ConnectionDialog();

	/**
	 * The picked file must exist on disk. It then becomes imagePath and the new background, and
	 * the frame is sized again to fit the new photo. Otherwise only a message shows and the
	 * current photo stays.
	 */
	public void onGalleryImagePicked() {
		if (selectedFile != null && selectedFile.exists()) {
			imagePath = selectedFile.getAbsolutePath();
			AppLogger.logDebug(logTag,"image_path::"+ imagePath );
			loadBackground(imagePath);
		} else {
			toaster.showMessage(getActivity(), getString(R.string.Picture_not_exist_in_memory_card));
		}

	}

	/**
	 * Clears the three path lists, their adapters and their recycler views before the superclass
	 * call; failures are printed and do not stop destruction.
	 */
	@Override
	public void onDestroy() {
		try {
			metaDataJson = null;
			metaDataType = null;
			metaDataCategory = null;

			stickerPaths.clear();
			stickerAdapter.clear();
			stickerList.removeAllViewsInLayout();
			stickerList.setAdapter(null);
			
			borderPaths.clear();
			outlineAdapter.clear();
			outlineList.removeAllViewsInLayout();
			outlineList.setAdapter(null);
			
			tattooPaths.clear();
			tattoosAdapter.clear();
			tattoosList.removeAllViewsInLayout();
			tattoosList.setAdapter(null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onDestroy();
	}

	/**
	 * The saved file's path goes to the share screen under "image_path", and the result comes back
	 * under SAVE_IMAGE_REQUEST.
	 */
	private void openShare(String outputPath) {
		Intent intent = new Intent(getActivity(),ShareActivity.class);
		intent.putExtra("image_path",outputPath);
		startActivityForResult(intent, SAVE_IMAGE_REQUEST);
	}

	/**
	 * Starts the text screen with no extras; it answers with a "text_path" extra.
	 */
	private void openTextScreen() {
		Intent intent = new Intent(getActivity(),TextActivity.class);
		startActivityForResult(intent, ADD_TEXT_REQUEST);
	}

	/**
	 * imagePath is null when the editor started without a path and no crop or pick has happened
	 * since.
	 */
	private void openCropScreen() {
		Intent intent = new Intent(getActivity(),CropActivity.class);
		intent.putExtra("image_path",imagePath);
		startActivityForResult(intent, CROP_IMAGE_REQUEST);
	}
	
	/**
	 * Runs the capture off the UI thread. onPreExecute shows the progress dialog, doInBackground
	 * draws the frame into a bitmap and writes it, and onPostExecute passes the path, or null,
	 * back on the UI thread. Because the raw AsyncTask type is used, params and the result travel
	 * as Object and are cast.
	 */
	@SuppressLint("StaticFieldLeak")
	private class SaveImageTask extends AsyncTask {

		/**
		 * Passed to DeviceUtils.saveBitmap as the quality and format of the written image.
		 */
		private int quality = 100;
		private String format = "png";

		@Override
		protected Object doInBackground(Object[] params) {
			FrameLayout[] frameLayout = (FrameLayout[]) params;
			return saveCanvasImage(frameLayout);
		}

		@Override
		protected void onPostExecute(Object result) {
			onImageSaved((String) result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			toggleProgress(true);
		}

		/**
		 * The file name is a fixed prefix plus the seconds since the epoch. Returns null when the
		 * view gives no bitmap or anything throws, and onImageSaved reports that as a failed save.
		 */
		protected String saveCanvasImage(FrameLayout... frameLayouts) {
			String output_path = null;
			try {
				// get filename
				long tmp_date = System.currentTimeMillis() / 1000L;
				String fileName = "Sunset Photo Editor_" + tmp_date;
				
				Bitmap bitmap = DeviceUtils.getBitmapFromView(frameLayouts[0]);
				if(bitmap != null) {
					output_path = DeviceUtils.saveBitmap(getActivity(), bitmap, fileName, quality, format);
				}

			} catch (Exception e) {
				AppLogger.logException(e);
			}
			return output_path;
		}

		/**
		 * Progress is hidden in every case. Only a non-empty path clears the unsaved flag and opens
		 * the share screen; without one the failure is shown and the edits stay unsaved.
		 */
		protected void onImageSaved(String result) {
			super.onPostExecute(result);
			try {
				toggleProgress(false);
				if (result != null && result.length() != 0) {
					hasUnsavedChanges = false;
					runAction(new Runnable() {
						@Override
						public void run() {
							openShare(result);
						}
					});
				} else {
					Toast.makeText(getActivity(), R.string.failed_to_save, Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				Toast.makeText(getActivity(), R.string.failed_to_save, Toast.LENGTH_SHORT).show();
				AppLogger.logException(e);
			}
		}
	}
}
