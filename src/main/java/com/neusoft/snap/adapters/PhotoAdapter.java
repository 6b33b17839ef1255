/*
 * RecyclerView adapter showing local image paths as rounded thumbnails, each with a checkbox.
 * Tapping a cell toggles its check and records the choice in two maps keyed by adapter position:
 * one for the checked state and one mapping the position to its path. After each toggle the
 * listener receives the path map. setList swaps the contents and resets both maps.
 */
package com.neusoft.snap.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.neusoft.snap.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.HashMap;
import java.util.List;

/**
 * @描述：图片适配器
 */
public class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.ViewHolder> {

    /**
     * Adapter position to checked state; a missing key means unchecked.
     */
    private HashMap<Integer, Boolean> mSelectMap = new HashMap<>();

    private List<String> mList;
    private LayoutInflater mInflater;
    private Context mContext;
    private OnItemClickListener listener;

    public HashMap<Integer, String> mSelectUriMap = new HashMap<>();

    /**
     * Replaces the contents in place, so the list given to the constructor is the one cleared and
     * refilled. Passing that same list object here leaves it empty. Checkmarks and
     * mSelectUriMap reset.
     */
    public void setList(List<String> mList) {
        this.mList.clear();
        this.mSelectMap.clear();
        this.mSelectUriMap.clear();
        this.mList.addAll(mList);
        this.notifyDataSetChanged();
    }

    public interface OnItemClickListener {
        void onItemClick(HashMap<Integer, String> mSelectMap);
    }

    public void setItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView mImageView;
        CheckBox mCheckBox;

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public PhotoAdapter(Context mContext, List<String> mList) {
        this.mContext = mContext;
        this.mList = mList;
        try {
            mInflater = LayoutInflater.from(mContext);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // No stub image; the launcher icon stands in for empty or failed loads. Images are scaled
        // down by integer factors, stored as RGB_565 and drawn with corners rounded by 6.
        options1 = new DisplayImageOptions.Builder()
                .showStubImage(0)
                .showImageForEmptyUri(R.drawable.ic_launcher)
                .showImageOnFail(R.drawable.ic_launcher)
                .cacheInMemory()
                .cacheOnDisc()
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new RoundedBitmapDisplayer(6))
                .build();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        View view = mInflater.inflate(R.layout.item_chat_photo, parent, false);
        ViewHolder mViewHolder = new ViewHolder(view);
        mViewHolder.mImageView = (ImageView) view.findViewById(R.id.item_chat_photo_image);
        mViewHolder.mCheckBox = (CheckBox) view.findViewById(R.id.item_chat_photo_checkbox);
        return mViewHolder;
    }

    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions options1;

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        String uri = mList.get(position);
        if (!uri.startsWith("file://")) {
            uri = "file://" + mList.get(position);
        }
        imageLoader.displayImage(uri, holder.mImageView, options1);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the position at click time instead of capturing the bound position.
                int pos = holder.getLayoutPosition();
                if (holder.mCheckBox.isChecked()) {
                    mSelectMap.put(pos, false);
                    holder.mCheckBox.setChecked(false);
                    mSelectUriMap.remove(pos);
                } else {
                    holder.mCheckBox.setChecked(true);
                    mSelectMap.put(pos, true);
                    mSelectUriMap.put(pos, mList.get(pos));
                }
                if (listener != null) {
                    listener.onItemClick(mSelectUriMap);
                }
            }
        });
        // Holders are reused, so the checkbox is reset from mSelectMap on every bind; otherwise a
        // reused cell would keep the previous item's check.
        holder.mCheckBox.setChecked(mSelectMap.containsKey(position) ? mSelectMap.get(position) : false);
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }
}
