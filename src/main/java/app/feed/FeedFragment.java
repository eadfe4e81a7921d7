/*
 * Shows feed items in a pull-to-refresh grid and fills it batch by batch from ConfigStore.
 * onViewCreated builds the empty grid through initFeed and then calls updateFeed. The store's
 * callback passes each result to onFeedsLoaded, which appends it to the feeds list the adapter
 * reads, redraws the grid and stops the spinner. Each fetch sends the id of the last item already
 * held, so a pull-to-refresh clears the list first to start from zero. Tapping a cell opens
 * ShowActivity for that item and asks the host activity for an interstitial ad.
 */
package app.feed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;

import com.melbetra.ads.MainActivity;
import com.melbetra.ads.R;
import com.melbetra.ads.ShowActivity;

import app.debug.DebugLog;
import app.feed.model.FeedItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class FeedFragment extends Fragment {

    // UI
    public View rootView;

    // Data
    public FeedAdapter adapter;
    /**
     * The adapter wraps this list itself, so onFeedsLoaded and initFeed change it in place.
     * Swapping in a new list without building a new adapter would leave the grid showing the old
     * one.
     */
    public List<FeedItem> feeds = new ArrayList<>();
    public SwipeRefreshLayout refreshLayout;

    public GridView gridView;

    /**
     * Set in onCreateView before initFeed hands it to the adapter, so it must not be read before
     * the view is created.
     */
    public int itemLayout;

    public FeedFragment() {

    }

    public final void updateFeed() {
        DebugLog.log("updateFeed () @", FeedFragment.class);
        try {
            if (null != refreshLayout) {
                // The spinner stays on until onFeedsLoaded turns it off once the callback has
                // delivered the batch.
                refreshLayout.setRefreshing(true);
            }
            if (null != adapter) {
                // update adapter
                adapter.notifyDataSetChanged();
            }
            // A new store is made on each call, and its callback must be set before fetchFeeds so
            // results reach onFeedsLoaded.
            ConfigStore store = new ConfigStore();
            store.callback = new ConfigStore.LoadCallback() {
                @Override
                public void onLoaded(HashMap<Integer, Object> items) {
                    DebugLog.log("onLoaded () @", getClass());
                    FeedFragment.this.onFeedsLoaded(items);
                }
            };
            String tab = "";
            // If the fragment is detached or the host is not a MainActivity, the cast or call
            // throws here and tab stays empty.
            try {
                tab = ((MainActivity)getActivity()).getCurrentTab();
            } catch (Exception e) {
                e.printStackTrace();
            }
            String language = Locale.getDefault().getLanguage();
            // check last feed
            FeedItem feed = null;
            try {
                // The last item's feedId marks where the next batch starts. With three items whose
                // last has feedId 57, the request sends 57; with an empty list, feed stays null
                // and 0 is sent.
                int last = feeds.size();
                if (0 < last) {
                    feed = feeds.get(last - 1); // get last feed
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            int feedId = null != feed ? feed.feedId : 0;
            String uuid = "";
            // The tab value fills two arguments, with empty strings and 42 for the others. A null
            // getActivity() throws here and the outer catch only logs it, so no fetch is made.
            store.fetchFeeds(getActivity().getApplicationContext(), language, tab, tab, "", 42, feedId, uuid);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void clearFeed() {
        DebugLog.log("clearFeed () @", FeedFragment.class);
        try {
            // Resetting means rebuilding the grid, which empties feeds and attaches a new adapter
            // and a new scroll listener.
            initFeed();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void hideRefresh() {
        DebugLog.log("hideRefresh () @", FeedFragment.class);
        // Any cast or detach failure is only logged, so the refresh can go on without the host.
        try {
            ((MainActivity)getActivity()).dismissRefresh();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void onFeedsLoaded(HashMap<Integer, Object> items) {
        DebugLog.log("onFeedsLoaded () @", FeedFragment.class);
        try {
            // Keys are sorted in descending order, so keys {3, 9, 5} append items 9, 5, 3. A value
            // that is not a FeedItem throws a ClassCastException, which the outer catch takes,
            // skipping the rest of the batch and the spinner reset.
            List<Integer> list = new ArrayList<Integer>(items.keySet());
            Collections.sort(list, Collections.reverseOrder()); // reverse : highest key first
            for (int key : list) {
                FeedItem item = (FeedItem)items.get(key);
                // collect
                DebugTrace.mark();
                try {
                    feeds.add(item);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // apply data
            if (null != adapter) {
                // update adapter
                adapter.notifyDataSetChanged();
            }
            if (null != refreshLayout) {
                refreshLayout.setRefreshing(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void initFeed() {
        DebugLog.log("initFeed () @", FeedFragment.class);
        // Needs rootView from onViewCreated. Before that the lookup throws, the error is only
        // logged, and the grid gets no adapter.
        try {
            feeds.clear();
            gridView = rootView.findViewById(R.id.grid_view);
            // The adapter gets feeds itself rather than a copy, so later appends show up after
            // notifyDataSetChanged.
            adapter = new FeedAdapter(getActivity(), itemLayout, feeds, gridView);
            gridView.setAdapter(adapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    DebugTrace.mark();
                    // Opens the detail screen for the tapped position first, then asks the host
                    // for an interstitial.
                    adapter.openShowAt(position);
                    // a interstitial ad
                    showInterstitial(getActivity().getApplicationContext());
                }
            });

            // Each rebuild gets a new listener, so its counters start over after every refresh.
            gridView.setOnScrollListener(new FeedScrollListener());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The scroll listener calls this near the end of the grid, and it only asks the host activity
     * to show its action menu.
     */
    public final void showRefresh() {
        DebugLog.log("showRefresh () @", FeedFragment.class);
        try {
            ((MainActivity)getActivity()).showActionMenu();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void showInterstitial(Context context) {
        DebugLog.log("showInterstitial () @", FeedFragment.class);
        try {
            ((MainActivity)getActivity()).showInterstitial(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* *
     *
     * Fragment override method(s)
     *
     */

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        itemLayout = R.layout.item_grid;
        // Inflated with no parent, so the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_grid, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        rootView = view;
        refreshLayout = view.findViewById(R.id.list_layout);
        // The order matters: clearFeed must empty the list before updateFeed reads its last item,
        // so a pull always fetches from feedId 0.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                hideRefresh();
                clearFeed();
                updateFeed();
            }
        });
        // prepare feed list
        initFeed();
        // do load fresh feed
        updateFeed(); // show new feed
    }

    /**
     * Binds each FeedItem of the fragment's feeds list to a grid cell showing its icon, and starts
     * ShowActivity for a chosen item.
     */
    public class FeedAdapter extends ArrayAdapter<FeedItem> {

        public Context context;
        public int layoutRes;
        public List<FeedItem> items;

        public FeedAdapter(Context context, int layoutRes, List<FeedItem> items, GridView gridView) {
            super(context, layoutRes, items);
            DebugLog.log("FeedAdapter () @", FeedAdapter.class);
            try {
                this.context = context;
                this.layoutRes = layoutRes;
                this.items = items;
                // Also stores the grid on the fragment; this is the same view initFeed has just
                // looked up.
                FeedFragment.this.gridView = gridView;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            DebugTrace.mark();
            try {
                // check view
                if (null == view) {
                    // A cell is inflated only when the grid offers no recycled view to reuse.
                    view = LayoutInflater.from(context).inflate(layoutRes, parent, false);
                }

                FeedItem pojo = items.get(position);
                ImageView icon = view.findViewById(R.id.feed_icon);
                // Glide shows the placeholder until the image at iconUrl has loaded into this
                // cell.
                Glide.with(this.context)
                        .load(pojo.iconUrl)
                        .placeholder(R.drawable.icon_200x200_holder)
                        .into(icon);

                String text = "";
                String tagList = pojo.tags;
                if (!tagList.contains(",")) {
                    tagList += ","; // add a trailing comma
                }
                for (String tag : tagList.split(",")) {
                    tag = tag.trim(); // get trimmed tag
                    if (1 <= tag.length()) { // tag length check
                        text += "#" + tag + " "; // add tag
                    }
                }
                text = pojo.label;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return view;
        }

        public void openShowAt(int position) {
            DebugLog.log("openShowAt () @", FeedAdapter.class);
            try {
                // An out-of-range position throws inside the try and is only logged, so nothing
                // opens.
                FeedItem item = items.get(position);
                openShow(item);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void openShow(FeedItem item) {
            DebugLog.log("openShow () @", FeedAdapter.class);
            try {
                Intent intent = new Intent(context, ShowActivity.class);
                // The item travels under the key extra-data, which putExtra accepts only because
                // FeedItem is Parcelable or Serializable.
                intent.putExtra("extra-data", item);
                // A negative request code means no result comes back to this fragment's
                // onActivityResult.
                FeedFragment.this.startActivityForResult(intent, -1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Watches scroll positions and signals the host when the user nears the end of the grid.
     */
    public class FeedScrollListener implements AbsListView.OnScrollListener {

        public int threshold = 5;
        public int maxCount = 0;
        public boolean armed = true;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            // load more, check 'totalItemCount'
            if (armed && totalItemCount > maxCount) {
                // Runs once each time the list grows past the largest count seen: the listener
                // disarms and records that count.
                armed = false;
                maxCount = totalItemCount;
            }
            // check armed and trigger load
            if (!armed && ((totalItemCount - visibleItemCount) <= (firstVisibleItem + threshold))) {
                // With threshold 5, 42 items and 10 visible, this fires once the first visible
                // position reaches 27, since 42 − 10 = 32 ≤ 27 + 5.
                DebugLog.log("check toggle @", FeedScrollListener.class);
                // Re-arming means this won't fire again until totalItemCount grows past maxCount.
                armed = true;
                try {
                    showRefresh();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
