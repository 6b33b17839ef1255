/*
 * Each list entry holds one month's images. getView titles the row with the month and rebuilds a
 * grid of square thumbnails, four per line, and tapping a thumbnail opens the full image pager at
 * that picture.
 */
package com.neusoft.snap.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.neusoft.nmaf.im.constant.UrlConstant;
import com.neusoft.snap.R;
import com.neusoft.snap.activities.ImagePagerActivity;
import com.neusoft.snap.activities.onlinedisk.GroupImageActivity.ImageVO;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * 聊天图片按月分组显示：每行一个年月和该月的缩略图，点击看大图<br>
 */
public class GroupImageAdapter extends BaseAdapter {

    /** 每排缩略图数 */
    private static final int COLUMNS = 4;

    private ArrayList<ArrayList<ImageVO>> list;
    private Context mContext;
    private LayoutInflater mInflater;
    private ImageLoader imageLoader = ImageLoader.getInstance();

    public GroupImageAdapter(ArrayList<ArrayList<ImageVO>> list, Context context) {
        this.list = list;
        this.mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_group_image, parent, false);
        }
        final ArrayList<ImageVO> images = list.get(position);
        TextView date = ViewHolder.get(convertView, R.id.group_image_date);
        LinearLayout grid = ViewHolder.get(convertView, R.id.group_image_grid);
        // 按年月分组（GroupImageActivity 取日期前 10 个字符"yyyy年 MM月"），标题只显示年月
        date.setText(images.isEmpty() ? "" : images.get(0).getDate().substring(0, 10).trim());

        // These are the full-size URLs for the pager; the thumbnail below appends "_mobile" to the
        // same URL.
        final String[] urls = new String[images.size()];
        for (int i = 0; i < urls.length; i++) {
            urls[i] = UrlConstant.getFileUrl() + "image/obtain/" + images.get(i).getId();
        }
        // The cell side is the list width divided by COLUMNS, so 1080 px gives 270 px cells.
        // Before layout the parent width is 0, so the screen width is used instead.
        int size = (parent.getWidth() > 0 ? parent.getWidth() : mContext.getResources()
                .getDisplayMetrics().widthPixels) / COLUMNS;
        // The recycled row still holds the previous month's thumbnails, so the grid is emptied
        // before it is refilled.
        grid.removeAllViews();
        LinearLayout line = null;
        for (int i = 0; i < images.size(); i++) {
            // A new horizontal line starts at indexes 0, 4, 8 and so on, so six images give one
            // line of four and one of two.
            if (i % COLUMNS == 0) {
                line = new LinearLayout(mContext);
                line.setOrientation(LinearLayout.HORIZONTAL);
                grid.addView(line);
            }
            ImageView image = new ImageView(mContext);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setPadding(2, 2, 2, 2);
            line.addView(image, new LinearLayout.LayoutParams(size, size));
            imageLoader.displayImage(urls[i] + "_mobile", image);
            // Each thumbnail captures its own index, so the pager opens at the tapped picture
            // within this month's URL array.
            final int index = i;
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, ImagePagerActivity.class);
                    intent.putExtra("image_urls", urls);
                    intent.putExtra("position", index);
                    mContext.startActivity(intent);
                }
            });
        }
        return convertView;
    }
}
