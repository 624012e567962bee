/*
 * Drives DashboardActivity against a local HTTP server and checks its paging grid. Pictures arrive
 * in pages of 20, and Next shows while more may follow. A tap opens ImageDetailsActivity with the
 * picture as JSON. Further tests cover a failed page, closing during a load, reopening and having
 * no network. shows reads the adapter count and Next together, so each wait checks both, and item
 * scrolls and lays out a row before reaching it. Tests call startServer before building the
 * activity, since setup already sends the first request, as closeWhileLoading shows.
 */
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
import com.sun.net.httpserver.HttpServer;
import com.valratro.fivexdesigns.adapter.GalleryAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DashboardActivityTest extends AppTestCase {

    private static RecyclerView grid(DashboardActivity a) {
        return a.findViewById(R.id.list_my_dashboard);
    }

    /**
     * True only when the count matches and Next's visibility matches next. A hidden Next and a
     * gone Next both count as false.
     */
    private static boolean shows(DashboardActivity a, int count, boolean next) {
        return grid(a).getAdapter().getItemCount() == count
                && (a.findViewById(R.id.img_next).getVisibility() == View.VISIBLE) == next;
    }

    /** The grid's image view at a position; its tag is the picture it shows. */
    private static View item(DashboardActivity a, int position) {
        // Rows off screen have no view holder, so this scrolls first and lets the looper lay them
        // out. Otherwise findViewHolderForAdapterPosition would return null.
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
        // The 45 pictures come as 20 + 20 + 5, and the short last page hides Next.
        waitFor("last page", () -> shows(a, 45, false));

        // Position 44 is the last picture. The assertions below show its id is 45, one more than
        // its position.
        item(a, 44).performClick();
        Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(ImageDetailsActivity.class.getName(), i.getComponent().getClassName());
        ImageData d = new Gson().fromJson(i.getStringExtra("image_data"), ImageData.class);
        assertEquals(45, d.id);
        assertEquals("images/1/sunset_45.png", d.image);

        // A tap on a row of a list just replaced, before it is laid out again.
        View stale = item(a, 0);
        ((GalleryAdapter) grid(a).getAdapter()).clear();
        // The view still carries its old picture, but the adapter is now empty, so the click must
        // start nothing.
        stale.performClick();
        assertNull(shadowOf(a).getNextStartedActivityForResult());
    }

    /** A page that fails after one that came adds nothing, and Next stays hidden. */
    @Test
    public void failedPage() throws Exception {
        startServer();
        DashboardActivity a = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        waitFor("first page", () -> shows(a, 20, true));
        // The working server is stopped so that the failing one can bind the same port.
        server.stop();
        server = null;
        AtomicBoolean answered = new AtomicBoolean();
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port()), 0);
        failing.createContext("/", e -> {
            // Status 500 with length -1 sends no body, so the client gets an error status and
            // nothing to parse.
            e.sendResponseHeaders(500, -1);
            e.close();
            // Set only after the exchange is closed, so the wait below ends once the answer has
            // gone out.
            answered.set(true);
        });
        failing.start();
        try {
            a.findViewById(R.id.img_next).performClick();
            waitFor("failed page", answered::get);
            // Time for the answer to be handled: an earlier page parsed again would show here.
            for (int i = 0; i < 40; i++) {
                // Forty rounds of 25 ms give the app about one second to bring the failure to the
                // main thread.
                ShadowLooper.idleMainLooper();
                Thread.sleep(25);
            }
            assertTrue(shows(a, 20, false));
        } finally {
            // Frees the port for the tests that follow, even when an assertion above failed.
            failing.stop(0);
        }
    }

    /** Closing the screen while a page loads drops the request and the progress dialog. */
    @Test
    public void closeWhileLoading() throws Exception {
        // Accepts connections but never answers, so the page request stays open until the client
        // drops it.
        try (ServerSocket silent = new ServerSocket(port(), 50, InetAddress.getLoopbackAddress())) {
            ActivityController<DashboardActivity> c = Robolectric.buildActivity(DashboardActivity.class).setup();
            // accept blocks, so it runs on another thread, and its Future marks the moment the
            // request arrives.
            Future<Socket> request = ForkJoinPool.commonPool().submit(silent::accept);
            waitFor("request sent", request::isDone);
            ShadowLooper.idleMainLooper();
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress.isShowing());
            c.pause().stop().destroy();
            assertFalse(progress.isShowing());
            Socket socket = request.get();
            // Without a timeout, a client that never hangs up would block this read forever. With
            // it, the read throws and the test fails after five seconds.
            socket.setSoTimeout(5000);
            InputStream in = socket.getInputStream();
            // Reading to the end proves the client closed its side; the bytes themselves are
            // discarded.
            while (in.read() != -1) {
                // the request, up to the client's hang-up
            }
        }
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
        // Position 20 holds the first fetched picture. Its id of 21 shows that the request resumed
        // after the 20 stored pictures rather than starting over.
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
        // If a request had started anyway, its progress dialog would be the latest one after this
        // idle.
        ShadowLooper.idleMainLooper();
        assertEquals(d, ShadowDialog.getLatestDialog());
        assertEquals(0, grid(a).getAdapter().getItemCount());
    }
}
