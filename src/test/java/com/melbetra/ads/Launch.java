/*
 * Asserts nothing beyond waitFor; it waits for a laid-out cell and its loaded picture both, so the
 * printout and the screenshot show the finished first page.
 */
package com.melbetra.ads;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import app.feed.model.FeedItem;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.FileOutputStream;

/**
 * Starts the app as its host does: the feed server stand-in, then MainActivity as Android creates
 * it. Prints the first page of the grid and writes a picture of the screen to target/screen.png.
 * Run: mvn -q test -Dtest=Launch
 */
public class Launch extends Host {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.grid_view);
        waitFor(() -> grid.getChildCount() > 0 && RED == colorOf((ImageView) grid.getChildAt(0)));
        System.out.println("tab " + activity.getCurrentTab() + ", " + grid.getCount() + " items:");
        for (int i = 0; i < grid.getCount(); i++) {
            FeedItem item = (FeedItem) grid.getItemAtPosition(i);
            System.out.println("  " + item.feedId + " " + item.title + " " + item.iconUrl);
        }
        View screen = activity.getWindow().getDecorView();
        // setup has laid the decor view out, so its width and height give the screenshot's size.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream output = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("screen: target/screen.png");
    }
}
