/*
 * Before each test it starts FeedServer on the port of the app's feed_server address, serving
 * files from the stubs folder; after each it stops the server and tears Glide down so the next
 * test starts with a fresh Glide.
 */
package com.melbetra.ads;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.feed.model.FeedItem;

import com.bumptech.glide.Glide;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import stubs.FeedServer;

/**
 * The host's part in tests and the launcher: the feed server stand-in at the app's setting, and
 * the main looper run until what the app loads off the main thread has arrived.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {

    public static final int RED = 0xFFE53935;

    public FeedServer server;

    @Before
    public void startFeedServer() throws Exception {
        String address = RuntimeEnvironment.getApplication().getString(R.string.feed_server);
        // Only the port is taken from the address, so the app's requests reach this server as they
        // are.
        server = new FeedServer(new File("stubs"), Uri.parse(address).getPort());
    }

    @After
    public void stopFeedServer() {
        server.stop();
        Glide.tearDown();
    }

    /**
     * The colour at the middle of the picture that an ImageView shows, 0 when it shows none.
     */
    public static int colorOf(ImageView view) {
        if (!(view.getDrawable() instanceof BitmapDrawable)) {
            // Also 0 for a placeholder or any other drawable that is not a bitmap, which the tests
            // read as not loaded yet.
            return 0;
        }
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    public static int feedIdAt(GridView grid, int position) {
        return ((FeedItem) grid.getItemAtPosition(position)).feedId;
    }

    /**
     * What a pull on the grid does: SwipeRefreshLayout calls its listener.
     */
    public static void pullToRefresh(SwipeRefreshLayout refresh) throws ReflectiveOperationException {
        // mListener is the private field where setOnRefreshListener keeps the listener; reading it
        // by reflection calls onRefresh without a touch gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
    }

    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Idling the main looper runs whatever the worker threads posted, such as
            // ConfigStore.deliver; the 20 ms sleep gives those threads time.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Checked once more after the 15 second limit, so a timeout fails the test with this
        // message.
        assertTrue("did not arrive in time", done.getAsBoolean());
    }
}
