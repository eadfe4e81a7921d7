/*
 * Reads the item from the "extra-data" parcel extra, loads its imageUrl with Glide, and on a star
 * click writes the item's JSON as a new cube row, then disables the button.
 */
package com.melbetra.ads;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import app.debug.DebugLog;
import app.feed.ConfigStore;
import app.feed.model.FeedItem;

/**
 * Shows the picture of one feed item, with a button that stars it into "cube".
 */
public class ShowActivity extends Activity {

    public FeedItem showData;

    public final void starShow() {
        DebugLog.log("starShow () [" + showData.feedId + "] @", ShowActivity.class);
        SQLiteDatabase database = ConfigStore.openCube(this);
        // Only data is given; star comes from AUTOINCREMENT, so starring the same item twice adds
        // two rows with different starIds.
        database.execSQL("INSERT INTO cube (data) VALUES (?)", new Object[] {showData.toJson().toString()});
        database.close();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show);
        showData = getIntent().getParcelableExtra("extra-data");
        Glide.with(this).load(showData.imageUrl).into((ImageView) findViewById(R.id.show));
        findViewById(R.id.show_star).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                starShow();
                // Disabling the button keeps this screen from inserting the item again.
                v.setEnabled(false);
            }
        });
    }
}
