package com.valratro.fivexdesigns;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.objects.ImageData;
import com.fivex.sunset.photo.editor.R;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class DashboardActivityTest extends AppTestCase {

    private static RecyclerView grid(DashboardActivity a) {
        return a.findViewById(R.id.list_my_dashboard);
    }

    private static boolean shows(DashboardActivity a, int count, boolean next) {
        return grid(a).getAdapter().getItemCount() == count
                && (a.findViewById(R.id.img_next).getVisibility() == View.VISIBLE) == next;
    }

    /** The grid's image view at a position; its tag is the picture it shows. */
    private static View item(DashboardActivity a, int position) {
        grid(a).scrollToPosition(position);
        ShadowLooper.idleMainLooper();
        return grid(a).findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.image_view);
    }

    @Test
    public void pagesAndOpensDetails() throws Exception {
        startServer();
        DashboardActivity a = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        waitFor("first page", () -> shows(a, 20, true));
        a.findViewById(R.id.img_next).performClick();
        waitFor("second page", () -> shows(a, 40, true));
        a.findViewById(R.id.img_next).performClick();
        waitFor("last page", () -> shows(a, 45, false));

        item(a, 44).performClick();
        Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(ImageDetailsActivity.class.getName(), i.getComponent().getClassName());
        ImageData d = new Gson().fromJson(i.getStringExtra("image_data"), ImageData.class);
        assertEquals(45, d.id);
        assertEquals("images/1/sunset_45.png", d.image);
    }

    /** A reopened screen shows the stored page and asks the server from its end. */
    @Test
    public void keepsImages() throws Exception {
        startServer();
        ActivityController<DashboardActivity> c = Robolectric.buildActivity(DashboardActivity.class).setup();
        waitFor("first page", () -> shows(c.get(), 20, true));
        c.pause().stop().destroy();

        DashboardActivity b = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        waitFor("stored and next page", () -> shows(b, 40, true));
        assertEquals(21, ((ImageData) item(b, 20).getTag()).id);
    }

    /** The alert instead of a request: no progress dialog follows it. */
    @Test
    public void noNetwork() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        goOffline();
        DashboardActivity a = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        waitFor("alert", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(ctx.getString(R.string.msg_connection_not_available),
                ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        ShadowLooper.idleMainLooper();
        assertEquals(d, ShadowDialog.getLatestDialog());
        assertEquals(0, grid(a).getAdapter().getItemCount());
    }
}
