/*
 * Fills a SnapIconTextGridView with two items and hands it a loader that records requests instead
 * of fetching images. Only position 0 has a view built, then both positions are clicked. The grid
 * must ask the loader for u1's address only, and pass a click only to the item still marked
 * clickable.
 */
package com.neusoft.libuicustom;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Address images go to the caller's loader, and a tap reaches only a clickable item's listener. */
@RunWith(RobolectricTestRunner.class)
public class SnapIconTextGridViewTest {

    @Test
    public void loadsAddressesAndRoutesClicksToClickableItems() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Built with null attributes, so the grid runs on its defaults.
        SnapIconTextGridView grid = new SnapIconTextGridView(activity, null);
        final List<String> events = new ArrayList<String>();
        grid.setImageLoader(new SnapIconTextGridView.MyImageLoader() {
            @Override
            public void displayImage(String url, ImageView imageView) {
                events.add("load " + url);
            }

            // Left empty because the test checks only which addresses are requested, not
            // cancellations.
            @Override
            public void cancelDisplayTask(ImageView imageView) {
            }
        });
        SnapIconTextGridView.MyItem.OnItemClickListener listener = new SnapIconTextGridView.MyItem.OnItemClickListener() {
            @Override
            public void onClick(View view, SnapIconTextGridView.MyItem item) {
                events.add("click " + item.getData());
            }
        };
        List<SnapIconTextGridView.MyItem> items = new ArrayList<SnapIconTextGridView.MyItem>();
        for (String id : new String[] {"u1", "u2"}) {
            SnapIconTextGridView.MyItem item = new SnapIconTextGridView.MyItem();
            item.setData(id);
            // A loopback address; the recording loader never fetches it, so the value only has to
            // show up in the load entry.
            item.setImg("http://127.0.0.1/avatar/" + id);
            item.setTitle(id);
            item.setOnItemClickListener(listener);
            items.add(item);
        }
        // Only u2 is unclickable, so a click reaching its listener would add "click u2" to the
        // events.
        items.get(1).setClickable(false);
        grid.clearData();
        grid.addAllItems(items);
        grid.notifyDataSetChanged();

        // Only position 0 gets a view, so only u1's image is requested; u2's address never reaches
        // the loader.
        grid.getAdapter().getView(0, null, grid);
        grid.performItemClick(null, 0, 0);
        // Clicking u2 must be dropped because it is unclickable, even though it shares the same
        // listener as u1.
        grid.performItemClick(null, 1, 1);
        // Exactly one load, for the view that was built, followed by one click, from the clickable
        // item.
        assertEquals("[load http://127.0.0.1/avatar/u1, click u1]", events.toString());
    }
}
