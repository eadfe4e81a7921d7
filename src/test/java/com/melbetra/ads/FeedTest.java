/*
 * Each test starts MainActivity fresh and waits until the first page is in the grid, then drives
 * it through clicks, scrolling and the refresh listener. Pages arrive from a background thread
 * posted to the main looper, so every check on a later load goes through waitFor, never a plain
 * assertion right after the click.
 */
package com.melbetra.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.feed.ConfigStore;
import app.feed.FeedFragment;
import app.feed.model.FeedItem;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.Interstitial;

/**
 * The feed tab from MainActivity's start, on the items that the feed server stand-in serves: 44
 * of language "en" and tab "feed", feedIds 48 down to 1 without 7, 12, 30 and 41.
 */
public class FeedTest extends Host {

    public MainActivity activity;
    public GridView grid;

    @Before
    public void start() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        grid = activity.findViewById(R.id.grid_view);
        waitFor(() -> grid.getCount() > 0);
    }

    public void scrollToEnd() throws InterruptedException {
        // Selecting the last position scrolls there; the wait lets layout catch up so the scroll
        // listener sees the end.
        grid.setSelection(grid.getCount() - 1);
        waitFor(() -> grid.getLastVisiblePosition() == grid.getCount() - 1);
    }

    @Test
    public void startsOnTheFeedTab() {
        assertEquals(MainActivity.TAB_FEED, activity.getCurrentTab());
        assertTrue(activity.findViewById(R.id.tab_feed).isSelected());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof FeedFragment);
        assertEquals(View.GONE, activity.actionMenu.getVisibility());
    }

    @Test
    public void firstPageIsTheHighestFeedIdsOfTheLanguageAndTabWithTheirIcons() throws Exception {
        // 48 down to 3 is 46 ids; without 41, 30, 12 and 7 that leaves 42, the first page.
        assertEquals(42, grid.getCount());
        assertEquals(48, feedIdAt(grid, 0));
        assertEquals(3, feedIdAt(grid, 41));
        for (int i = 1; i < 42; i++) {
            assertTrue(feedIdAt(grid, i) < feedIdAt(grid, i - 1));
            assertTrue(feedIdAt(grid, i) != 41 && feedIdAt(grid, i) != 30);
        }
        // The first cell shows the red picture once Glide has finished loading it.
        waitFor(() -> RED == colorOf((ImageView) grid.getChildAt(0)));
    }

    @Test
    public void actionMenuNearTheEndLoadsTheNextPageAfterTheLastFeedId() throws Exception {
        scrollToEnd();
        assertEquals(View.VISIBLE, activity.actionMenu.getVisibility());
        activity.actionMenu.performClick();
        assertEquals(View.GONE, activity.actionMenu.getVisibility());
        // The next page starts below cursor 3 and holds only 2 and 1, so the grid grows from 42 to
        // 44.
        waitFor(() -> 44 == grid.getCount());
        assertEquals(3, feedIdAt(grid, 41));
        assertEquals(2, feedIdAt(grid, 42));
        assertEquals(1, feedIdAt(grid, 43));
    }

    @Test
    public void pullToRefreshHidesTheMenuAndReloadsTheFirstPage() throws Exception {
        // performClick calls the listener while the menu is hidden, so this loads the second page
        // without scrolling first.
        activity.actionMenu.performClick();
        waitFor(() -> 44 == grid.getCount());
        scrollToEnd();
        assertEquals(View.VISIBLE, activity.actionMenu.getVisibility());
        SwipeRefreshLayout refresh = activity.findViewById(R.id.list_layout);
        pullToRefresh(refresh);
        // The refresh hides the menu and empties the grid at once, before the reload answers.
        assertEquals(View.GONE, activity.actionMenu.getVisibility());
        assertEquals(0, grid.getCount());
        waitFor(() -> !refresh.isRefreshing());
        assertEquals(42, grid.getCount());
        assertEquals(48, feedIdAt(grid, 0));
    }

    @Test
    public void scrollLatchFiresOnceForEachGrowthNearTheEnd() {
        FeedFragment fragment = (FeedFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        FeedFragment.FeedScrollListener latch = fragment.new FeedScrollListener();
        // Arguments are first visible, visible count and total: 0 + 10 of 30 is far from the end.
        latch.onScroll(grid, 0, 10, 30);
        assertEquals(View.GONE, activity.actionMenu.getVisibility());
        // 16 + 10 = 26 of 30 leaves 4 items, near enough to show the menu.
        latch.onScroll(grid, 16, 10, 30);
        assertEquals(View.VISIBLE, activity.actionMenu.getVisibility());
        activity.hideActionMenu();
        // Still at total 30, so the latch has already fired and the hidden menu stays hidden.
        latch.onScroll(grid, 20, 10, 30);
        assertEquals(View.GONE, activity.actionMenu.getVisibility());
        // Growth to 40 rearms the latch, but 30 of 40 is not near the end yet.
        latch.onScroll(grid, 20, 10, 40);
        assertEquals(View.GONE, activity.actionMenu.getVisibility());
        // 36 of 40 leaves 4 again, so the latch fires once for the new total.
        latch.onScroll(grid, 26, 10, 40);
        assertEquals(View.VISIBLE, activity.actionMenu.getVisibility());
    }

    @Test
    public void openedItemShowsItsPictureAndStarsIntoCube() throws Exception {
        int ads = Interstitial.shown;
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // Interstitial.shown counts shows, so opening an item must show exactly one.
        assertEquals(ads + 1, Interstitial.shown);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShowActivity.class.getName(), intent.getComponent().getClassName());
        ShowActivity show = Robolectric.buildActivity(ShowActivity.class, intent).setup().get();
        assertEquals(48, show.showData.feedId);
        waitFor(() -> RED == colorOf(show.findViewById(R.id.show)));
        show.findViewById(R.id.show_star).performClick();
        SQLiteDatabase database = ConfigStore.openCube(show);
        Cursor cursor = database.rawQuery("SELECT data FROM cube", null);
        assertTrue(cursor.moveToNext());
        FeedItem starred = FeedItem.fromJson(new org.json.JSONObject(cursor.getString(0)));
        assertEquals(48, starred.feedId);
        assertEquals(show.showData.imageUrl, starred.imageUrl);
        // Exactly one row, so each test begins with an empty cube and one click inserts once.
        assertEquals(1, cursor.getCount());
        cursor.close();
        database.close();
    }
}
