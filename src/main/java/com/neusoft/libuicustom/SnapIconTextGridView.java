/*
 * Grid of icon-and-title cells backed by a list of MyItem. The caller fills the list through
 * clearData and addAllItems and then publishes it with notifyDataSetChanged, because neither edit
 * notifies the adapter itself. The inner adapter binds each item to a cell of the configured
 * layout, setting the icon from a drawable resource id or handing an address string to the
 * caller's MyImageLoader, and on newer platforms clips the icon to rounded corners. A click goes
 * to the item's own listener only when the item is clickable, and onMeasure asks for the full
 * content height so the grid never scrolls by itself.
 */
package com.neusoft.libuicustom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Outline;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 图标加文字的表格。每一格是一个MyItem，图标可以是网络地址（由MyImageLoader加载）或图片资源id。
 * 表格按内容撑开高度，放在ScrollView中时全部显示。
 */
public class SnapIconTextGridView extends GridView {

	private final List<MyItem> items = new ArrayList<MyItem>();

	private final ItemAdapter adapter = new ItemAdapter();

	private int itemLayout;

	private MyImageLoader imageLoader;

	public SnapIconTextGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SnapIconTextGridView);
		// The item layout must have img_icon and tv_title views, which getView looks up in every
		// cell.
		itemLayout = ta.getResourceId(R.styleable.SnapIconTextGridView_gridItemLayout,
				R.layout.snap_widget_gridview_item_icon_text);
		int borderWidth = ta.getDimensionPixelSize(R.styleable.SnapIconTextGridView_gridBorderWidth, 0);
		// The cells are opaque, so the grid's own colour shows through the spacing as lines.
		if (borderWidth > 0) {
			setHorizontalSpacing(borderWidth);
			setVerticalSpacing(borderWidth);
			// Without gridBorderColor the grid_line colour resource is used.
			setBackgroundColor(ta.getColor(R.styleable.SnapIconTextGridView_gridBorderColor,
					getResources().getColor(R.color.grid_line)));
		}
		ta.recycle();

		setAdapter(adapter);
		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A GridView has no headers, so the position indexes items directly.
				MyItem item = items.get(position);
				if (item.clickable && item.onItemClickListener != null) {
					item.onItemClickListener.onClick(view, item);
				}
			}
		});
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// A measure spec keeps its mode in the top two bits and leaves 30 bits for the size;
		// Integer.MAX_VALUE >> 2 (536870911) fits in them. With AT_MOST and that size, GridView
		// measures every row, so inside a scroll view all cells appear.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}

	public void setImageLoader(MyImageLoader imageLoader) {
		this.imageLoader = imageLoader;
	}

	public void clearData() {
		items.clear();
	}

	public void addAllItems(List<MyItem> list) {
		items.addAll(list);
	}

	public void notifyDataSetChanged() {
		adapter.notifyDataSetChanged();
	}

	class ItemAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				// Cells are reused through convertView, so every field below is set on each call,
				// including clearing the icon when the item has none.
				view = LayoutInflater.from(getContext()).inflate(itemLayout, parent, false);
			}
			MyItem item = items.get(position);
			ImageView imgIcon = (ImageView) view.findViewById(R.id.img_icon);
			TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
			tvTitle.setText(item.title);
			// A recycled cell may still be loading an earlier address.
			if (imageLoader != null) {
				imageLoader.cancelDisplayTask(imgIcon);
			}
			// An Integer is a drawable resource id; a String is loaded only when a loader has been
			// set, and otherwise the icon is cleared, just as it is for null or any other type.
			if (item.img instanceof Integer) {
				imgIcon.setImageResource((Integer) item.img);
			} else if (item.img instanceof String && imageLoader != null) {
				imageLoader.displayImage((String) item.img, imgIcon);
			} else {
				imgIcon.setImageDrawable(null);
			}
			// imgRoundRadius is in dp: the default of 4 at density 2.0 gives an 8 px radius.
			roundCorners(imgIcon, item.imgRoundRadius * getResources().getDisplayMetrics().density);
			return view;
		}

		private void roundCorners(ImageView imageView, final float radius) {
			// View outlines and clipToOutline exist only from API 21, so older platforms show
			// square icons.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				return;
			}
			imageView.setOutlineProvider(new ViewOutlineProvider() {
				@Override
				public void getOutline(View view, Outline outline) {
					// The outline reads the view's size when it is computed, so it follows the
					// icon's laid-out size.
					outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
				}
			});
			// A radius of 0 turns clipping off, so an icon with setImgRoundRadius(0) is shown
			// unclipped.
			imageView.setClipToOutline(radius > 0);
		}
	}

	/**
	 * 加载网络图片的接口，由使用者提供
	 */
	public interface MyImageLoader {
		void displayImage(String url, ImageView imageView);

		void cancelDisplayTask(ImageView imageView);
	}

	/**
	 * 表格中的一格
	 */
	public static class MyItem {

		public interface OnItemClickListener {
			void onClick(View view, MyItem item);
		}

		/**
		 * Payload for the caller, returned by getData; the grid never reads it.
		 */
		Object data;

		// 网络地址（String）或图片资源id（Integer）
		Object img;

		String title;

		// 图标圆角半径，单位dp
		int imgRoundRadius = 4;

		boolean clickable = true;

		OnItemClickListener onItemClickListener;

		public Object getData() {
			return data;
		}

		public void setData(Object data) {
			this.data = data;
		}

		public void setImg(Object img) {
			this.img = img;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public void setImgRoundRadius(int imgRoundRadius) {
			this.imgRoundRadius = imgRoundRadius;
		}

		public void setClickable(boolean clickable) {
			this.clickable = clickable;
		}

		public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
			this.onItemClickListener = onItemClickListener;
		}
	}
}
