/*
 * Shows starred items in a pull-to-refresh grid, filled batch by batch from ConfigStore.fetchStars
 * through onStarsLoaded into the feeds list the adapter reads. onViewCreated only builds the empty
 * grid. loadStar runs on a pull-to-refresh or when the scroll listener sees the end of the grid
 * near. Tapping a cell records its position, opens StarActivity with request code 102 and asks the
 * host for an interstitial. An OK result then removes that item from the list.
 */
package app.feed;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import com.melbetra.ads.StarActivity;

import app.debug.DebugLog;
import app.feed.model.FeedItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class StarFragment extends Fragment {

    // UI
    public View rootView;

    // Data
    public StarAdapter adapter;
    /**
     * The adapter wraps this very list, so appends, clears and removals here show up in the grid
     * after notifyDataSetChanged.
     */
    public List<FeedItem> feeds = new ArrayList<>();
    public SwipeRefreshLayout refreshLayout;

    public GridView gridView;

    public int itemLayout;
    /**
     * Position of the last tapped cell, set by openStarAt. It stays -1 until a cell is tapped, and
     * onActivityResult removes the item at this position only when it is 0 or more.
     */
    public int selectedIndex = -1;

    public StarFragment() {

    }

    public final void loadStar() {
        DebugLog.log("loadStar () @", StarFragment.class);
        try {
            if (null != refreshLayout) {
                refreshLayout.setRefreshing(true);
            }
            if (null != adapter) {
                // update adapter
                adapter.notifyDataSetChanged();
            }
            // A new store is made per call, with the callback set before fetchStars so the batch
            // reaches onStarsLoaded.
            ConfigStore store = new ConfigStore();
            store.callback = new ConfigStore.LoadCallback() {
                @Override
                public void onLoaded(HashMap<Integer, Object> items) {
                    DebugLog.log("onLoaded () @", getClass());
                    StarFragment.this.onStarsLoaded(items);
                }
            };
            // check last feed
            FeedItem feed = null;
            try {
                // The last item's starId tells the store where to continue. An empty list leaves
                // feed null, so 0 is sent.
                int last = feeds.size();
                if (0 < last) {
                    feed = feeds.get(last - 1); // get last feed
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            int starId = null != feed ? feed.starId : 0;
            // A null getActivity() throws here and the outer catch only logs it, leaving the
            // spinner on.
            store.fetchStars(getActivity().getApplicationContext(), 42, starId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void clearStar() {
        DebugLog.log("clearStar () @", StarFragment.class);
        try {
            // Resets by rebuilding the grid, which empties feeds and attaches a new adapter and a
            // new scroll listener.
            initStar();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void onStarsLoaded(HashMap<Integer, Object> items) {
        DebugLog.log("onStarsLoaded () @", StarFragment.class);
        try {
            // Keys are appended from highest to lowest, so {2, 8, 4} adds items 8, 4, 2. A
            // non-FeedItem value aborts the rest of the batch through the outer catch.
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

    public final void initStar() {
        DebugLog.log("initStar () @", StarFragment.class);
        try {

            // Needs rootView from onViewCreated. Called earlier, the lookup throws and is only
            // logged.
            feeds.clear();
            gridView = rootView.findViewById(R.id.grid_view);
            adapter = new StarAdapter(getActivity(), itemLayout, feeds, gridView);
            gridView.setAdapter(adapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    DebugTrace.mark();
                    // Stores the position before opening, so the result handler knows which item
                    // to drop. The interstitial is requested afterwards.
                    adapter.openStarAt(position);
                    // a interstitial ad
                    showInterstitial(getActivity().getApplicationContext());
                }
            });

            // A new listener per rebuild resets maxCount, page and armed after each refresh.
            gridView.setOnScrollListener(new StarScrollListener());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void showInterstitial(Context context) {
        DebugLog.log("showInterstitial () @", StarFragment.class);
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
        // Set before the view exists so initStar, run from onViewCreated, can pass it to the
        // adapter.
        itemLayout = R.layout.item_grid;
        return inflater.inflate(R.layout.fragment_star, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        DebugLog.log("onActivityResult () @", StarFragment.class);
        // Only results from StarActivity, which openStar launches with 102, are handled.
        if (102 == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                // If position 4 was tapped, the item at index 4 is removed and the later items
                // shift up by one.
                if (0 <= selectedIndex) {
                    // remove item from the list
                    feeds.remove(selectedIndex);
                }
                if (null != adapter) {
                    // notify changes
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        rootView = view;
        refreshLayout = view.findViewById(R.id.list_layout);
        // clearStar must run first: it empties the list, so loadStar reads no last item and
        // fetches from starId 0.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                clearStar();
                loadStar();
            }
        });
        // prepare feed list
        initStar();
    }

    /**
     * Binds the fragment's feeds list to grid cells showing each item's icon, and starts
     * StarActivity for a chosen item.
     */
    public class StarAdapter extends ArrayAdapter<FeedItem> {

        public Context context;
        public int layoutRes;
        public List<FeedItem> items;

        public StarAdapter(Context context, int layoutRes, List<FeedItem> items, GridView gridView) {
            super(context, layoutRes, items);
            DebugLog.log("StarAdapter () @", StarAdapter.class);
            try {
                this.context = context;
                this.layoutRes = layoutRes;
                this.items = items;
                // Also stores the grid on the fragment, the same view initStar has just looked up.
                StarFragment.this.gridView = gridView;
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
                    // Inflates only when there is no recycled cell to reuse.
                    view = LayoutInflater.from(context).inflate(layoutRes, parent, false);
                }

                FeedItem pojo = items.get(position);
                ImageView icon = view.findViewById(R.id.feed_icon);
                // Glide shows the placeholder until the image at iconUrl has loaded.
                Glide.with(this.context)
                        .load(pojo.iconUrl)
                        .placeholder(R.drawable.icon_200x200_holder)
                        .into(icon);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return view;
        }

        public void openStarAt(int position) {
            DebugLog.log("openStarAt () @", StarAdapter.class);
            try {
                // set index to keep
                selectedIndex = position;
                FeedItem item = items.get(position);
                openStar(item); // call open star
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void openStar(FeedItem item) {
            DebugLog.log("openStar () @", StarAdapter.class);
            try {
                Intent intent = new Intent(context, StarActivity.class);
                intent.putExtra("extra-data", item);
                // Request code 102 sends StarActivity's result back to onActivityResult.
                StarFragment.this.startActivityForResult(intent, 102);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads the next batch when scrolling nears the end of the grid.
     */
    public class StarScrollListener implements AbsListView.OnScrollListener {

        public int threshold = 5;
        public int maxCount = 0;
        public int page = 0;
        public boolean armed = true;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            DebugTrace.mark();

            // load more, check 'totalItemCount'
            if (armed && totalItemCount > maxCount) {
                // Fires once per growth: when totalItemCount rises above the largest count seen,
                // the listener disarms and records that count. With an empty grid, 0 > 0 fails, so
                // nothing happens until items exist.
                armed = false;
                maxCount = totalItemCount;
                // Counts how many times the list has grown while the listener was armed.
                page++;
            }
            // check armed and trigger load
            if (!armed && ((totalItemCount - visibleItemCount) <= (firstVisibleItem + threshold))) {
                // With 30 items and 12 visible, this loads once the first visible position reaches
                // 13, since 30 − 12 = 18 ≤ 13 + 5. Re-arming then blocks further loads until the
                // list grows.
                loadStar();  // let's start fetching feeds
                armed = true;
            }
        }
    }
}
