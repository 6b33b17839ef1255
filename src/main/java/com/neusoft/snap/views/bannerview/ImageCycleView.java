/*
 * Builds a paging banner from a list of picture entries. setImageResources makes one ImageView and
 * one dot per entry, hands each view to the caller's listener to load its picture, and gives the
 * views to the ViewPager through an adapter that serves them from the shared imageViews list. A
 * page-change listener repaints the dots so only the current page's dot is bright. The cycle
 * runnable moves the pager one page every CYCLE_DELAY milliseconds, wrapping from last to first,
 * and reposts itself until pushImageCycle removes it; turning begins only after startImageCycle.
 */
package com.neusoft.snap.views.bannerview;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Banner that pages through pictures, turning to the next one every few seconds while cycling is
 * on, with one dot per picture under them. The listener loads each picture and hears taps.
 */
public class ImageCycleView extends FrameLayout {

    public interface ImageCycleViewListener {
        void displayImage(String imageURL, ImageView imageView, DisplayImageOptions options);

        void onImageClick(ADInfo info, int position, View imageView);
    }

    private static final long CYCLE_DELAY = 3000;

    private final ViewPager pager;
    private final LinearLayout dots;
    private final List<ImageView> imageViews = new ArrayList<ImageView>();
    private final DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheInMemory(true).cacheOnDisk(true).build();

    /**
     * Reposts itself after every run, so once started it keeps ticking until removeCallbacks; with
     * zero or one picture it still ticks but leaves the page alone. With 3 pictures the pages go
     * 0, 1, 2, and from 2 the modulo gives (2+1)%3 = 0.
     */
    private final Runnable cycle = new Runnable() {
        @Override
        public void run() {
            if (imageViews.size() > 1) {
                pager.setCurrentItem((pager.getCurrentItem() + 1) % imageViews.size());
            }
            postDelayed(this, CYCLE_DELAY);
        }
    };

    public ImageCycleView(Context context) {
        this(context, null);
    }

    public ImageCycleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context);
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        dots = new LinearLayout(context);
        dots.setOrientation(LinearLayout.HORIZONTAL);
        addView(dots, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        // Covers both user swipes and the automatic turns, since both change the selected page.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateDots(position);
            }
        });
    }

    public void setImageResources(final ArrayList<ADInfo> infos, final ImageCycleViewListener listener) {
        // Clearing both first lets the banner be filled again with new entries; the adapter is
        // replaced further down.
        imageViews.clear();
        dots.removeAllViews();
        // Six density-independent pixels converted to pixels, e.g. 12 px at density 2.0; the dot
        // margins below derive from it.
        int dotSize = (int) (6 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < infos.size(); i++) {
            // Copied into a final local so each click listener keeps its own index and entry.
            final int position = i;
            final ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onImageClick(infos.get(position), position, imageView);
                }
            });
            listener.displayImage(infos.get(i).getUrl(), imageView, options);
            imageViews.add(imageView);

            View dot = new View(getContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dotSize, dotSize);
            // Half a dot of space on each side and one dot above and below, so neighbouring dots
            // sit one dot apart.
            lp.setMargins(dotSize / 2, dotSize, dotSize / 2, dotSize);
            dots.addView(dot, lp);
        }
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return imageViews.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Views are built once in setImageResources and only attached and detached here,
                // so each page keeps its loaded picture.
                View view = imageViews.get(position);
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        updateDots(0);
    }

    private void updateDots(int selected) {
        for (int i = 0; i < dots.getChildCount(); i++) {
            dots.getChildAt(i).setBackgroundColor(i == selected ? 0xFFFFFFFF : 0x80888888);
        }
    }

    /** Starts turning the pictures (again). */
    public void startImageCycle() {
        // Removing first keeps repeated starts from queueing a second runnable, which would turn
        // pages twice as often.
        removeCallbacks(cycle);
        postDelayed(cycle, CYCLE_DELAY);
    }

    /** Stops turning the pictures. */
    public void pushImageCycle() {
        removeCallbacks(cycle);
    }
}
