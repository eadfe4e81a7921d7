package app.feed;

import android.view.View;

import com.melbetra.ads.MainActivity;

/**
 * Forwards clicks to the main activity.
 */
public class ActivityClickListener implements View.OnClickListener {

    public final MainActivity activity;

    public ActivityClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View ignoredView) {
        // The tab handler runs before the action menu is hidden.
        MainActivity.onTabSelected(activity);
        // tell activity to hide action menu
        activity.hideActionMenu();
    }
}
