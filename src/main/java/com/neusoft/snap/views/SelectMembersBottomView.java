/*
 * Shows the members picked so far as a horizontal strip of round avatars, with a save button that
 * carries the count. Callers pass the current selection to updateListView, which copies it into
 * the private adapter and calls refreshDataList to update the list and button label, or to hide
 * the whole view when nothing is selected. About 200 ms later it scrolls the strip to its right
 * end so the newest avatar shows. The caller wires in clicks on the button and on the avatars
 * through the setter methods.
 */
package com.neusoft.snap.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

import com.neusoft.nmaf.utils.NMafStringUtils;
import com.neusoft.snap.R;
import com.neusoft.snap.vo.SelectBaseVO;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

/*
 * @category 选人界面底部View,显示已经选人的listview
 */
public class SelectMembersBottomView extends FrameLayout {
	Button btSave;
	StretchedListView mStretchedListView;
	HorizontalScrollView mScrollView;
	private AddMemberAdapter mAddMemberAdapter;
	/**
	 * Image settings shared by every avatar: the portrait drawable for empty or failed URLs,
	 * memory and disk caching, and RGB_565 bitmaps. They are built once in init.
	 */
	DisplayImageOptions options = null;

	public SelectMembersBottomView(Context context) {
		super(context);
		init(context, null);
	}

	public SelectMembersBottomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public SelectMembersBottomView(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		LayoutInflater.from(context).inflate(R.layout.select_members_rl_bottom, this);
		// The inner bar is forced visible here, while whether the whole view shows is decided by
		// refreshDataList.
		findViewById(R.id.rl_bottom).setVisibility(View.VISIBLE);
		btSave = (Button) findViewById(R.id.bt_save);
		mStretchedListView = (StretchedListView) findViewById(R.id.addmem_list);
		mScrollView = (HorizontalScrollView) findViewById(R.id.mScroll);
		mAddMemberAdapter = new AddMemberAdapter(context);
		mStretchedListView.setAdapter(mAddMemberAdapter);
		options = new DisplayImageOptions.Builder().showStubImage(0).showImageForEmptyUri(R.drawable.default_portrait)
				.showImageOnFail(R.drawable.default_portrait).cacheInMemory().cacheOnDisc()
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	/** 刷新选人数据 */
	public void refreshDataList() {
		mAddMemberAdapter.notifyDataSetChanged();
		if (mAddMemberAdapter.getCount() > 0) {
			setVisibility(View.VISIBLE);
			// The label is the save text followed by the count in parentheses, so three selected
			// members give the save string plus "(3)".
			btSave.setText(getContext().getString(R.string.txt_select_people_save) + "(" + mAddMemberAdapter.getCount()
					+ ")");
		} else {
			setVisibility(View.GONE);
		}
	}

	public void setSaveButtonOnClickListener(OnClickListener listener) {
		btSave.setOnClickListener(listener);
	}

	public void setSaveButtonEnabled(boolean b) {
		btSave.setEnabled(b);
	}

	public void setOnItemClickListener(StretchedListView.OnItemClickListener listener) {
		mStretchedListView.setOnItemClickListener(listener);
	}

	private final class AddMemberAdapter extends BaseAdapter {
		/**
		 * Holds the current selection, and setAvatarUrls replaces its contents in place, so the
		 * same list object serves the adapter for its whole lifetime.
		 */
		private final List<SelectBaseVO> avatarUrls;
		private Context mContext;

		public void setAvatarUrls(List<? extends SelectBaseVO> list) {
			avatarUrls.clear();
			avatarUrls.addAll(list);
		}

		public AddMemberAdapter(Context mContext) {
			this.mContext = mContext;
			avatarUrls = new ArrayList<SelectBaseVO>();
		}

		@Override
		public int getCount() {
			return avatarUrls.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.addmemicon_item, null);
			}
			SelectBaseVO item = avatarUrls.get(position);
			CircleImageView civ = (CircleImageView) convertView.findViewById(R.id.contact_icon);
			if (NMafStringUtils.isNotEmpty(item.getAvatarUrl())) {
				ImageLoader.getInstance().displayImage(item.getAvatarUrl(), civ, options);
			}
			return convertView;
		}

	}

	/**
	 * 更新选中人
	 */
	public void updateListView(List<? extends SelectBaseVO> avatarUrls) {
		mAddMemberAdapter.setAvatarUrls(avatarUrls);
		refreshDataList();
		// new Handler() binds to the calling thread's Looper, so this method must run on a thread
		// that has one, such as the main thread.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				int w = 0;
				// Sums the natural widths of the avatars, each freshly inflated through a null
				// convertView and measured with measure(0,0), which passes UNSPECIFIED specs. For
				// three items 48 px wide, w ends at 144.
				for (int i = 0; i < mAddMemberAdapter.getCount(); i++) {
					View listItem = mAddMemberAdapter.getView(i, null, mStretchedListView);
					listItem.measure(0, 0);
					w += listItem.getMeasuredWidth();
				}
				// Scrolling to the total width moves the strip as far right as it goes, so the
				// last selected member is in view.
				mScrollView.scrollTo(w, 0);
			}
		}, 200);
	}
}
