/*
 * Starring goes through real ShowActivity instances before each test, so cube rows and starIds
 * come from the insert path the app uses. Tests open a star from the grid, run the StarActivity
 * that MainActivity started for a result, and hand its result back with receiveResult, so the
 * list's reaction to close, finish and unstar is checked in MainActivity. fetchStars is also
 * called directly to read the table as it stands.
 */
package com.melbetra.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.feed.ConfigStore;
import app.feed.model.FeedItem;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The stars tab and StarActivity from MainActivity's start. The first three items of the feed are
 * starred through ShowActivity first, feedIds 46, 47 and then 48 (red), so their starIds are 1, 2
 * and 3.
 */
public class StarTest extends Host {

    public MainActivity activity;
    public GridView grid;
    public Intent request;

    @Before
    public void starAndOpenTheStarsTab() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView feed = activity.findViewById(R.id.grid_view);
        waitFor(() -> feed.getCount() > 0);
        // The loop order, not the feed order, decides the starIds: position 2 is inserted first.
        for (int position = 2; position >= 0; position--) {
            Intent intent = new Intent(activity, ShowActivity.class).putExtra("extra-data", (FeedItem) feed.getItemAtPosition(position));
            Robolectric.buildActivity(ShowActivity.class, intent).setup().get().findViewById(R.id.show_star).performClick();
        }
        activity.findViewById(R.id.tab_star).performClick();
        // The stars tab replaced the fragment, so the grid is looked up again in its new view.
        grid = activity.findViewById(R.id.grid_view);
        // fetchStars posts its page to the main looper, so the wait is for all three rows to
        // arrive.
        waitFor(() -> 3 == grid.getCount());
    }

    public StarActivity open(int position) throws Exception {
        grid.performItemClick(grid.getChildAt(position), position, 0);
        // StarActivity is started for a result; the request is kept so returnResult can answer it.
        request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(StarActivity.class.getName(), request.getComponent().getClassName());
        StarActivity star = Robolectric.buildActivity(StarActivity.class, request).setup().get();
        // Waits until showView holds a picture, then moves the main looper clock 800 ms so delayed
        // tasks due by then run before the test acts.
        waitFor(() -> 0 != colorOf(star.showView));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        return star;
    }

    public void returnResult(StarActivity star) {
        assertTrue(star.isFinishing());
        // receiveResult hands the star's result code and intent to MainActivity as the system
        // would when it finishes.
        shadowOf(activity).receiveResult(request, shadowOf(star).getResultCode(), shadowOf(star).getResultIntent());
    }

    public HashMap<Integer, Object> stars(int count, int starId) throws InterruptedException {
        List<HashMap<Integer, Object>> pages = new ArrayList<>();
        ConfigStore store = new ConfigStore();
        // A list collects each delivered page; waiting for exactly one checks one callback per
        // fetch.
        store.callback = pages::add;
        store.fetchStars(activity, count, starId);
        waitFor(() -> 1 == pages.size());
        return pages.get(0);
    }

    @Test
    public void starsTabListsNewestFirstAndRefreshReloadsFromTheTop() throws Exception {
        assertEquals(MainActivity.TAB_STAR, activity.getCurrentTab());
        assertEquals(48, feedIdAt(grid, 0));
        assertEquals(47, feedIdAt(grid, 1));
        assertEquals(46, feedIdAt(grid, 2));
        SwipeRefreshLayout refresh = activity.findViewById(R.id.list_layout);
        pullToRefresh(refresh);
        waitFor(() -> !refresh.isRefreshing());
        assertEquals(3, grid.getCount());
        assertEquals(48, feedIdAt(grid, 0));
    }

    @Test
    public void fetchStarsPagesBelowTheStarIdCursor() throws Exception {
        HashMap<Integer, Object> top = stars(2, 0);
        assertEquals(2, top.size());
        // Cursor 0 with count 2 takes the two highest stars, 3 and 2, which belong to 48 and 47.
        assertEquals(47, ((FeedItem) top.get(2)).feedId);
        assertEquals(48, ((FeedItem) top.get(3)).feedId);
        HashMap<Integer, Object> next = stars(2, 2);
        // Below cursor 2 only star 1 is left, so a page of 2 comes back with 1 item.
        assertEquals(1, next.size());
        assertEquals(1, ((FeedItem) next.get(1)).starId);
    }

    @Test
    public void openedStarTogglesItsMenusAndCloseLeavesTheList() throws Exception {
        StarActivity star = open(1);
        assertEquals(47, star.showData.feedId);
        View outline = star.findViewById(R.id.layout_outline);
        // One tap on the outline hides both menus; a second shows them again.
        outline.performClick();
        assertEquals(View.INVISIBLE, star.findViewById(R.id.top_menu).getVisibility());
        assertEquals(View.INVISIBLE, star.findViewById(R.id.bottom_menu).getVisibility());
        outline.performClick();
        assertEquals(View.VISIBLE, star.findViewById(R.id.bottom_menu).getVisibility());
        star.findViewById(R.id.bar_close).performClick();
        // Close ends with RESULT_CANCELED, and the list keeps all three rows.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(star).getResultCode());
        returnResult(star);
        assertEquals(3, grid.getCount());
    }

    @Test
    public void finishingWithoutAResultLeavesTheList() throws Exception {
        StarActivity star = open(1);
        star.finish();
        // finish alone sets no result intent; the list still holds three rows after it returns.
        assertNull(shadowOf(star).getResultIntent());
        returnResult(star);
        assertEquals(3, grid.getCount());
    }

    @Test
    public void unstarDeletesTheRowAndRemovesTheOpenedItem() throws Exception {
        StarActivity star = open(1);
        star.findViewById(R.id.bar_unstar).performClick();
        // The screen is still open right after the tap; after 800 ms of looper time it has
        // finished with RESULT_OK.
        assertFalse(star.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertEquals(Activity.RESULT_OK, shadowOf(star).getResultCode());
        returnResult(star);
        // Star 2, feedId 47, is gone from the list, leaving 48 and 46.
        assertEquals(2, grid.getCount());
        assertEquals(48, feedIdAt(grid, 0));
        assertEquals(46, feedIdAt(grid, 1));
        // 42 is more than the table holds, so this reads every row left; star 2 is not among them.
        HashMap<Integer, Object> left = stars(42, 0);
        assertEquals(2, left.size());
        assertNull(left.get(2));
    }

    @Test
    public void saveWritesTheShownPictureAsJpegIntoPictures() throws Exception {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        StarActivity star = open(0);
        star.findViewById(R.id.bar_save).performClick();
        File saved = new File(pictures, "red.png");
        byte[] bytes = Files.readAllBytes(saved.toPath());
        assertEquals((byte) 0xFF, bytes[0]);
        // The first two bytes are the JPEG start marker, so the content is JPEG whatever the file
        // name says.
        assertEquals((byte) 0xD8, bytes[1]);
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        int middle = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        // JPEG is lossy, so the middle pixel only has to be close to RED: red within 8 of 0xE5 and
        // green below 0x48.
        assertTrue(Math.abs(Color.red(middle) - 0xE5) < 8 && Color.green(middle) < 0x48);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(saved.getAbsolutePath()));
        List<Intent> broadcasts = shadowOf(star.getApplication()).getBroadcastIntents();
        // The most recent broadcast names the saved file by its file URI.
        assertEquals(Uri.fromFile(saved), broadcasts.get(broadcasts.size() - 1).getData());
    }

    @Test
    public void aFailedWriteIsNeitherAnnouncedNorScannedNorShared() throws Exception {
        // Same storage layout as the share test, so only the blocked name can make the write fail.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        // A folder already holds the picture's name, so the JPEG cannot be written.
        new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "red.png").mkdirs();
        StarActivity star = open(0);
        int broadcasts = shadowOf(star.getApplication()).getBroadcastIntents().size();
        shadowOf(star).clearNextStartedActivities();
        // Share saves first; after the failed write no toast, broadcast or started activity may
        // follow.
        star.findViewById(R.id.bar_share).performClick();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(broadcasts, shadowOf(star.getApplication()).getBroadcastIntents().size());
        assertNull(shadowOf(star).getNextStartedActivity());
    }

    @Test
    public void shareOffersTheSavedPictureThroughTheFileProvider() throws Exception {
        // On a device the public Pictures folder is inside the external storage; so it is here.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        StarActivity star = open(0);
        star.findViewById(R.id.bar_share).performClick();
        // Share starts a chooser around an ACTION_SEND whose stream is the saved picture.
        Intent chooser = shadowOf(star).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // A content URI from the app's FileProvider authority, with a read grant, lets the
        // receiving app open the file without storage access.
        assertEquals("content", uri.getScheme());
        assertEquals("com.melbetra.ads.provider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/red.png"));
        assertTrue(0 != (send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }

    @Test
    public void searchOpensTheSearchDataInAWebView() throws Exception {
        StarActivity star = open(2);
        star.findViewById(R.id.bar_search).performClick();
        Intent intent = shadowOf(star).getNextStartedActivity();
        // The search screen opens with in_enter as its entering animation.
        assertEquals(R.anim.in_enter, shadowOf(star).getPendingTransitionEnterAnimationResourceId());
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        ViewGroup content = search.findViewById(android.R.id.content);
        // SearchActivity's only view is the WebView, so child 0 of the content frame is the one
        // that loaded searchData.
        assertEquals(star.showData.searchData, shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl());
    }

    @Test
    public void resumeWithoutAConnectionShowsTheOfflineNotice() throws Exception {
        StarActivity online = open(0);
        // With a connection, opening shows no toast.
        assertNull(ShadowToast.getTextOfLatestToast());
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
        // A second StarActivity built from the same intent goes through resume with no active
        // network and shows the offline notice.
        Robolectric.buildActivity(StarActivity.class, online.getIntent()).setup();
        assertEquals("인터넷 연결을 확인하세요!", ShadowToast.getTextOfLatestToast());
    }
}
