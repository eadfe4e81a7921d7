/*
 * Holds the tab state and the three buttons and routes loading to whichever fragment fills the
 * container. Tab clicks go through selectTab, which swaps the fragment synchronously and, for the
 * stars tab, calls the static onTabSelected to start the load. The action menu's visibility
 * changes only through the public show and hide methods.
 */
package com.melbetra.ads;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.debug.DebugLog;
import app.feed.ActivityClickListener;
import app.feed.FeedFragment;
import app.feed.StarFragment;
import stubs.Interstitial;

/**
 * The start: two tabs, the feed and the stars, above the fragment of the current tab, and the
 * action menu below it, hidden until the feed grid nears its end.
 */
public class MainActivity extends FragmentActivity {

    public static final String TAB_FEED = "feed";
    public static final String TAB_STAR = "star";

    public String currentTab = TAB_FEED;
    public Button feedTab;
    public Button starTab;
    public Button actionMenu;

    /**
     * Loads the current tab: the feed's next page, or the stars from the top.
     */
    public static void onTabSelected(MainActivity activity) {
        DebugLog.log("onTabSelected () [" + activity.currentTab + "] @", MainActivity.class);
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Any other fragment type does nothing; for stars, clearing first makes the load start
        // from the top instead of adding to rows already shown.
        if (fragment instanceof FeedFragment) {
            ((FeedFragment) fragment).updateFeed();
        } else if (fragment instanceof StarFragment) {
            ((StarFragment) fragment).clearStar();
            ((StarFragment) fragment).loadStar();
        }
    }

    public String getCurrentTab() {
        return currentTab;
    }

    public void showActionMenu() {
        actionMenu.setVisibility(View.VISIBLE);
    }

    public void hideActionMenu() {
        actionMenu.setVisibility(View.GONE);
    }

    public void dismissRefresh() {
        // Only hides the menu; no refresh indicator is touched here.
        hideActionMenu();
    }

    public void showInterstitial(Context context) {
        Interstitial.show(context);
    }

    /**
     * Shows a new fragment for the tab. The feed loads itself once its view is made; the stars are
     * loaded here.
     */
    public final void selectTab(String tab) {
        DebugLog.log("selectTab () [" + tab + "] @", MainActivity.class);
        currentTab = tab;
        boolean feed = TAB_FEED.equals(tab);
        feedTab.setSelected(feed);
        starTab.setSelected(!feed);
        // Hidden on every switch, so a menu shown near the end of one tab never carries over to
        // the next.
        hideActionMenu();
        // commitNow attaches the new fragment before returning, which onTabSelected needs to find
        // the new StarFragment and not the old one.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, feed ? new FeedFragment() : new StarFragment())
                .commitNow();
        if (!feed) {
            onTabSelected(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Views are looked up before any listener or selectTab call, since selectTab uses all
        // three buttons.
        feedTab = findViewById(R.id.tab_feed);
        starTab = findViewById(R.id.tab_star);
        actionMenu = findViewById(R.id.action_menu);
        actionMenu.setOnClickListener(new ActivityClickListener(this));
        feedTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(TAB_FEED);
            }
        });
        starTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(TAB_STAR);
            }
        });
        // Starts on the feed tab on every create, whatever savedInstanceState holds.
        selectTab(TAB_FEED);
    }
}
