package com.valratro.fivexdesigns;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.fivex.sunset.photo.editor.R;
import com.valratro.fivexdesigns.adapter.MoreAppsAdapter;
import com.valratro.fivexdesigns.common.DeviceUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SplashActivityTest extends AppTestCase {

    private SplashActivity activity;
    private File saved;

    private SplashActivity start() {
        activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private View item(int list, int id) {
        RecyclerView view = activity.findViewById(list);
        return view.findViewHolderForAdapterPosition(0).itemView.findViewById(id);
    }

    /** Offline, so no request goes out. */
    private View savedItem() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        goOffline();
        saved = new File(DeviceUtils.getStoragePath(ctx, true), "a.jpg");
        assertTrue(saved.createNewFile());
        start();
        return item(R.id.list_saved_images, R.id.image_view);
    }

    /** The server's meta data is stored for the editor and the text screen. */
    @Test
    public void metaData() throws Exception {
        startServer();
        start();
        waitFor("meta data", () -> DeviceUtils.getPrefString(activity, "meta_data", "").contains("stickers/sticker_01.png"));
    }

    /** The two buttons open the editor and the dashboard. */
    @Test
    public void buttons() {
        start().findViewById(R.id.btn_open_editor).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.btn_open_dashboard).performClick();
        assertEquals(DashboardActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** A saved picture is listed and a tap opens it in the editor. */
    @Test
    public void openSaved() throws Exception {
        savedItem().performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(saved.getAbsolutePath(), next.getStringExtra("image_path"));
    }

    /** A long press asks, then deletes the picture and drops it from the list; its release is no tap. */
    @Test
    public void deleteSaved() throws Exception {
        View item = savedItem();
        touch(item, MotionEvent.ACTION_DOWN, 1, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(item, MotionEvent.ACTION_UP, 1, 1);
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(activity).getNextStartedActivity());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(saved.exists());
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.list_saved_images)).getAdapter().getItemCount());
    }

    /** A tap on another app opens its page in the web screen; one on a row just removed does nothing. */
    @Test
    public void openApp() throws Exception {
        startServer();
        RecyclerView apps = start().findViewById(R.id.list_more_apps);
        waitFor("apps", () -> apps.getAdapter().getItemCount() == 2);
        ShadowLooper.idleMainLooper();
        View app = item(R.id.list_more_apps, R.id.img_more_apps);
        app.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(activity.getString(R.string.server_url) + "more_apps/sample_collage.html",
                next.getStringExtra("web_url"));
        ((MoreAppsAdapter) apps.getAdapter()).clear();
        app.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
