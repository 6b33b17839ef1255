/*
 * ListView with a pull-down refresh header and a footer that loads more when pulled up or tapped.
 * onTouchEvent turns vertical drags into header height or footer bottom padding, scaled down by
 * OFFSET_RADIO, and on release either starts an action or collapses the view. startRefresh and
 * startLoadMore set the busy flags, switch the hint views and call the IXListViewListener, and the
 * busy flags block new starts until the caller calls stopRefresh or stopLoadMore. The list is also
 * its own scroll listener, which it uses to start a load when scrolling stops at the bottom.
 */
package com.neusoft.libuicustom.pulltorefresh.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.neusoft.libuicustom.R;

/**
 * 可以下拉刷新、上拉（或点击底部）加载更多的列表。
 * 下拉超过头部高度后松开开始刷新，上拉超过PULL_LOAD_MORE_DELTA后松开开始加载；
 * 刷新和加载都由使用者调用stopRefresh、stopLoadMore结束。
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

	// 手指移动距离和头部、底部伸展距离之比
	private static final float OFFSET_RADIO = 1.8f;

	// 上拉超过这个距离（px）松开后加载更多
	private static final int PULL_LOAD_MORE_DELTA = 50;

	/**
	 * -1 means no gesture is being tracked; the next touch event of any kind sets it, and a
	 * release resets it.
	 */
	private float mLastY = -1;

	private IXListViewListener mListener;

	private final LinearLayout mHeaderView;

	private final View mHeaderContent;

	private final ImageView mHeaderArrow;

	private final ProgressBar mHeaderProgressBar;

	private final TextView mHeaderHintText;

	private final TextView mHeaderHintTime;

	/**
	 * Full header height in px: the refresh threshold while pulling and the height kept while
	 * refreshing.
	 */
	private final int mHeaderHeight;

	/**
	 * Wrapper whose child holds the footer views; its bottom padding is the pull-up distance, and
	 * hiding the child keeps the wrapper itself in the list.
	 */
	private final LinearLayout mFooterView;

	private final ProgressBar mFooterProgressBar;

	private final TextView mFooterHintText;

	private boolean mEnablePullRefresh = true;

	private boolean mPullRefreshing = false;

	private boolean mEnablePullLoad = false;

	private boolean mPullLoading = false;

	private boolean mEnableAutoLoad = false;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);

		mHeaderView = (LinearLayout) inflater.inflate(R.layout.vw_header, this, false);
		mHeaderContent = mHeaderView.findViewById(R.id.header_content);
		mHeaderArrow = (ImageView) mHeaderView.findViewById(R.id.header_arrow);
		mHeaderProgressBar = (ProgressBar) mHeaderView.findViewById(R.id.header_progressbar);
		mHeaderHintText = (TextView) mHeaderView.findViewById(R.id.header_hint_text);
		mHeaderHintTime = (TextView) mHeaderView.findViewById(R.id.header_hint_time);
		mHeaderHeight = getResources().getDimensionPixelSize(R.dimen.header_height);
		// When idle the header stays in the list at zero height; its layout height is the only
		// record of how far it is pulled.
		setHeaderVisibleHeight(0);
		addHeaderView(mHeaderView, null, false);

		mFooterView = new LinearLayout(context);
		View footerContent = inflater.inflate(R.layout.vw_footer, mFooterView, false);
		mFooterView.addView(footerContent);
		mFooterProgressBar = (ProgressBar) footerContent.findViewById(R.id.footer_progressbar);
		mFooterHintText = (TextView) footerContent.findViewById(R.id.footer_hint_text);
		footerContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		addFooterView(mFooterView, null, false);
		// Load-more starts off, so the footer content stays hidden until the caller enables it.
		setPullLoadEnable(false);

		// XListView does not override setOnScrollListener, so a listener set by a caller replaces
		// this one and auto-load stops firing.
		super.setOnScrollListener(this);
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListener = listener;
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		mHeaderContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * 不能加载更多时底部不显示
	 */
	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		mFooterView.getChildAt(0).setVisibility(enable ? View.VISIBLE : View.GONE);
		if (enable) {
			// If a load is already running when the footer is enabled again, it reappears in the
			// loading state.
			setFooterState(mPullLoading ? State.LOADING : State.NORMAL);
		}
	}

	/**
	 * 滚动到最后一行时自动加载更多
	 */
	public void setAutoLoadEnable(boolean enable) {
		mEnableAutoLoad = enable;
	}

	public void setRefreshTime(String time) {
		// The time string is appended to a fixed prefix resource.
		mHeaderHintTime.setText(getResources().getString(R.string.header_hint_refresh_time) + time);
	}

	/**
	 * 不用下拉，直接显示刷新中并开始刷新
	 */
	public void autoRefresh() {
		if (!mEnablePullRefresh || mPullRefreshing) {
			return;
		}
		// Opens the header to full height first, so the refreshing state is visible without a
		// drag.
		setHeaderVisibleHeight(mHeaderHeight);
		startRefresh();
	}

	public void stopRefresh() {
		if (mPullRefreshing) {
			mPullRefreshing = false;
			setHeaderState(State.NORMAL);
			// The header collapses at once, without animation.
			setHeaderVisibleHeight(0);
		}
	}

	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
			setFooterState(State.NORMAL);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// Takes the drag when the list is at its top and the header is already open or the
			// finger moves down; with deltaY / OFFSET_RADIO, a 90 px drag grows the header by 50
			// px. Returning true keeps the list from scrolling, and setSelection(0) pins it to the
			// header.
			if (mEnablePullRefresh && !mPullRefreshing && getFirstVisiblePosition() == 0
					&& (getHeaderVisibleHeight() > 0 || deltaY > 0)) {
				setHeaderVisibleHeight((int) (getHeaderVisibleHeight() + deltaY / OFFSET_RADIO));
				setHeaderState(getHeaderVisibleHeight() > mHeaderHeight ? State.READY : State.NORMAL);
				setSelection(0);
				return true;
			} else if (mEnablePullLoad && !mPullLoading && getLastVisiblePosition() == getCount() - 1
					&& (mFooterView.getPaddingBottom() > 0 || deltaY < 0)) {
				// At the last position, which is the footer because getCount includes the header
				// and footer, an upward drag has a negative deltaY, so subtracting it grows the
				// padding: a drag of -90 px adds 50 px. This branch falls through to the list's
				// own handling.
				setFooterPull((int) (mFooterView.getPaddingBottom() - deltaY / OFFSET_RADIO));
			}
			break;
		default:
			// ACTION_UP, ACTION_CANCEL
			mLastY = -1;
			// During a refresh the header is left as it is; otherwise it snaps to full height and
			// starts a refresh when pulled past mHeaderHeight, or closes.
			if (getHeaderVisibleHeight() > 0 && !mPullRefreshing) {
				if (mEnablePullRefresh && getHeaderVisibleHeight() > mHeaderHeight) {
					setHeaderVisibleHeight(mHeaderHeight);
					startRefresh();
				} else {
					setHeaderVisibleHeight(0);
				}
			}
			if (mFooterView.getPaddingBottom() > 0) {
				// Read before setFooterPull(0) resets the padding: a release at 60 px starts a
				// load, while one at 50 px only closes the footer.
				boolean load = mFooterView.getPaddingBottom() > PULL_LOAD_MORE_DELTA;
				setFooterPull(0);
				if (load) {
					startLoadMore();
				}
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (mEnableAutoLoad && scrollState == OnScrollListener.SCROLL_STATE_IDLE
				&& getLastVisiblePosition() == getCount() - 1) {
			startLoadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	private void startRefresh() {
		mPullRefreshing = true;
		setHeaderState(State.REFRESHING);
		if (mListener != null) {
			mListener.onRefresh();
		}
	}

	private void startLoadMore() {
		// Shared by release, footer tap and auto-load; a disabled or running load ignores every
		// new request.
		if (!mEnablePullLoad || mPullLoading) {
			return;
		}
		mPullLoading = true;
		setFooterState(State.LOADING);
		if (mListener != null) {
			mListener.onLoadMore();
		}
	}

	private int getHeaderVisibleHeight() {
		// A header with no layout params yet counts as closed.
		return mHeaderView.getLayoutParams() == null ? 0 : mHeaderView.getLayoutParams().height;
	}

	private void setHeaderVisibleHeight(int height) {
		ViewGroup.LayoutParams lp = mHeaderView.getLayoutParams();
		if (lp == null) {
			lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
		}
		// Clamped at zero, so dragging back past closed, for example to -30, leaves a height of 0.
		lp.height = Math.max(0, height);
		mHeaderView.setLayoutParams(lp);
	}

	private void setFooterPull(int pull) {
		mFooterView.setPadding(0, 0, 0, Math.max(0, pull));
		// While loading, the footer keeps its loading look whatever the pull.
		if (!mPullLoading) {
			// More than PULL_LOAD_MORE_DELTA (50 px) of padding shows the release-to-load hint.
			setFooterState(mFooterView.getPaddingBottom() > PULL_LOAD_MORE_DELTA ? State.READY : State.NORMAL);
		}
	}

	private void setHeaderState(State state) {
		mHeaderArrow.setVisibility(state == State.REFRESHING ? View.INVISIBLE : View.VISIBLE);
		mHeaderProgressBar.setVisibility(state == State.REFRESHING ? View.VISIBLE : View.INVISIBLE);
		// The arrow points up once releasing would start a refresh.
		mHeaderArrow.setImageResource(state == State.READY ? R.drawable.arrow_up : R.drawable.arrow_down);
		mHeaderHintText.setText(state == State.READY ? R.string.header_hint_refresh_ready
				: state == State.REFRESHING ? R.string.header_hint_refresh_loading : R.string.header_hint_refresh_normal);
	}

	private void setFooterState(State state) {
		mFooterProgressBar.setVisibility(state == State.LOADING ? View.VISIBLE : View.GONE);
		mFooterHintText.setVisibility(state == State.LOADING ? View.GONE : View.VISIBLE);
		// The hint text is hidden while loading, so LOADING needs no text of its own.
		mFooterHintText.setText(state == State.READY ? R.string.footer_hint_load_ready : R.string.footer_hint_load_normal);
	}

	private enum State {
		NORMAL, READY, REFRESHING, LOADING
	}

	/**
	 * 刷新和加载更多的回调
	 */
	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}
}
