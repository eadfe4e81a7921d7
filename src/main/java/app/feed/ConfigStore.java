/*
 * Each fetch builds its request on the caller's thread, then reads and parses on a new thread,
 * collecting FeedItems into a map keyed by the page's cursor field, and always ends in deliver,
 * which posts that map to the main looper. The single callback field is read only when that post
 * runs, so a fetch reports to whatever callback is set at that moment. openCube is shared with the
 * screen that stars items, so both read and write the same table.
 */
package app.feed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.melbetra.ads.R;

import app.debug.DebugLog;
import app.feed.model.FeedItem;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Scanner;

/**
 * Loads pages of items off the main thread, from the feed server or from the "cube" database of
 * starred items, and hands each page to the callback on the main thread. A page is the items
 * below the cursor (0: from the top), highest first; a failed load hands on what it has.
 */
public class ConfigStore {

    public interface LoadCallback {
        void onLoaded(HashMap<Integer, Object> items);
    }

    /**
     * Read on the main thread at delivery time; while it is null, finished pages are dropped.
     */
    public LoadCallback callback;

    /**
     * The database of starred items: one row an item, star being its starId and data its JSON.
     */
    public static SQLiteDatabase openCube(Context context) {
        SQLiteDatabase database = context.openOrCreateDatabase("cube", Context.MODE_PRIVATE, null);
        // AUTOINCREMENT gives every insert a star above any used before, even after deletes, so
        // starIds keep the newest-first order the starId cursor pages by.
        database.execSQL("CREATE TABLE IF NOT EXISTS cube (star INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT)");
        return database;
    }

    /**
     * Asks the feed server for count items of the language and tab below feedId, keyed by feedId.
     */
    public final void fetchFeeds(Context context, String language, String tab, String category, String keyword,
                                 int count, int feedId, String uuid) {
        DebugLog.log("fetchFeeds () [" + tab + "][" + feedId + "] @", ConfigStore.class);
        // The text values go through Uri.encode so spaces or ampersands cannot split the query;
        // count and feedId are ints and go in as they are.
        final String url = context.getString(R.string.feed_server) + "feeds?lang=" + Uri.encode(language)
                + "&tab=" + Uri.encode(tab) + "&category=" + Uri.encode(category)
                + "&keyword=" + Uri.encode(keyword) + "&count=" + count + "&cursor=" + feedId
                + "&uuid=" + Uri.encode(uuid);
        new Thread(new Runnable() {
            public void run() {
                HashMap<Integer, Object> items = new HashMap<>();
                try (InputStream input = new URL(url).openStream()) {
                    // The \A delimiter makes next() return the whole stream as one token, so the
                    // body must be one JSON array.
                    JSONArray array = new JSONArray(new Scanner(input, "UTF-8").useDelimiter("\\A").next());
                    for (int i = 0; i < array.length(); i++) {
                        FeedItem item = FeedItem.fromJson(array.getJSONObject(i));
                        // A repeated feedId replaces the earlier item, so a page can hold fewer
                        // entries than the array.
                        items.put(item.feedId, item);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached after success or failure alike, so the callback runs once per fetch,
                // with whatever was parsed before an error.
                deliver(items);
            }
        }).start();
    }

    /**
     * Reads count starred items below starId from "cube", keyed by starId.
     */
    public final void fetchStars(final Context context, final int count, final int starId) {
        DebugLog.log("fetchStars () [" + starId + "] @", ConfigStore.class);
        new Thread(new Runnable() {
            public void run() {
                HashMap<Integer, Object> items = new HashMap<>();
                try {
                    SQLiteDatabase database = openCube(context);
                    // A cursor of 0 means the top: Long.MAX_VALUE is above every row, so with
                    // count 2 and rows 1 to 3 the query returns stars 3 and 2.
                    String below = String.valueOf(0 == starId ? Long.MAX_VALUE : starId);
                    Cursor cursor = database.query("cube", new String[] {"star", "data"}, "star < ?",
                            new String[] {below}, null, null, "star DESC", String.valueOf(count));
                    while (cursor.moveToNext()) {
                        FeedItem item = FeedItem.fromJson(new JSONObject(cursor.getString(1)));
                        // The row's star replaces whatever starId the stored JSON carried from the
                        // item as it was starred.
                        item.starId = cursor.getInt(0);
                        items.put(item.starId, item);
                    }
                    cursor.close();
                    database.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                deliver(items);
            }
        }).start();
    }

    /**
     * Called from the worker threads; a Handler on the main looper moves the callback onto the UI
     * thread.
     */
    public final void deliver(final HashMap<Integer, Object> items) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (null != callback) {
                    callback.onLoaded(items);
                }
            }
        });
    }
}
