/*
 * Pages through the image addresses given in the intent, building each page's ImageView only when
 * the pager asks for it and loading the picture through SnapUtils.showImageByUrl. An indicator
 * text shows the one-based page number and the total, refreshed by the page listener and once
 * after the starting page is set.
 */
package com.neusoft.snap.activities;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.snap.R;
import com.neusoft.snap.utils.SnapUtils;

/**
 * Full-screen viewer for the images in the extra "image_urls", one page each, opened at the page
 * "position". A tap on an image closes it.
 */
public class ImagePagerActivity extends NmafFragmentActivity {

    public static final String EXTRA_IMAGE_URLS = "image_urls";
    public static final String EXTRA_POSITION = "position";

    private String[] urls;
    private TextView tvIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_pager);
        urls = getIntent().getStringArrayExtra(EXTRA_IMAGE_URLS);
        // A missing extra gives an empty pager rather than a null array, so getCount and the
        // indicator still work; the indicator then shows page 1 of 0.
        if (urls == null) {
            urls = new String[0];
        }
        int position = getIntent().getIntExtra(EXTRA_POSITION, 0);

        tvIndicator = (TextView) findViewById(R.id.image_pager_indicator);
        ViewPager pager = (ViewPager) findViewById(R.id.image_pager);
        pager.setAdapter(new ImageAdapter());
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIndicator(position);
            }
        });
        // ViewPager clamps an out-of-range position, so the indicator is drawn from getCurrentItem
        // rather than the raw extra, and drawn here because a listener call is not guaranteed for
        // the starting page. Example: position 7 with 3 urls opens the last page and shows 3 of 3.
        pager.setCurrentItem(position);
        showIndicator(pager.getCurrentItem());
    }

    private void showIndicator(int position) {
        tvIndicator.setText(getString(R.string.image_pager_indicator, position + 1, urls.length));
    }

    private class ImageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return urls.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page is keyed by its own ImageView, which instantiateItem returns and
            // destroyItem removes from the container.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(ImagePagerActivity.this);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            SnapUtils.showImageByUrl(urls[position], imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
