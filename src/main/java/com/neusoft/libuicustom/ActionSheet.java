/*
 * Builds a bottom sheet of option buttons plus a cancel button as a fragment with no view of its
 * own; its views are added straight onto the activity window's decor view. Builder packs the
 * titles, colours and outside-touch flag into the fragment arguments, creates a new fragment and
 * calls show, which commits an add transaction; onCreateView then builds the views from those
 * arguments and the themed style. A click either reports an option index or cancels, and in both
 * cases calls dismiss, which removes the fragment. onDestroyView then takes the views off the
 * window and reports onDismiss with whether it was a cancel, while mDismissed keeps show and
 * dismiss from acting twice and survives state saving.
 */
package com.neusoft.libuicustom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * 从屏幕底部弹出的选项列表：若干选项按钮和一个取消按钮。外观取自主题的actionSheetStyle，
 * 没有时取ActionSheetStyleiOS7。
 */
public class ActionSheet extends Fragment implements View.OnClickListener {

	private static final String ARG_CANCEL_BUTTON_TITLE = "cancel_button_title";
	private static final String ARG_OTHER_BUTTON_TITLES = "other_button_titles";
	private static final String ARG_OTHER_BUTTON_TEXT_COLORS = "other_button_text_colors";
	private static final String ARG_CANCELABLE_ONTOUCHOUTSIDE = "cancelable_ontouchoutside";
	private static final String EXTRA_DISMISSED = "extra_dismissed";

	// 选项按钮的id从这里开始，依次加上序号
	private static final int OTHER_BUTTON_ID_BASE = 100;

	/**
	 * Set only by Builder.show and not stored in the arguments, so an instance the framework
	 * recreates from saved state has no listener and reports nothing.
	 */
	private ActionSheetListener mListener;

	/**
	 * True until show runs, so a new sheet can be shown once; show sets it false and dismiss sets
	 * it back to true, which makes a repeated call to either one do nothing.
	 */
	private boolean mDismissed = true;

	/**
	 * Passed to onDismiss; it stays true for the background, the cancel button and a dismiss()
	 * call from code, and becomes false once an option button is clicked.
	 */
	private boolean isCancel = true;

	private View mView;

	/**
	 * The decor view the sheet was added to, kept so onDestroyView removes the view from the same
	 * parent.
	 */
	private ViewGroup mGroup;

	public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
		return new Builder(context, fragmentManager);
	}

	public void show(FragmentManager manager, String tag) {
		if (!mDismissed) {
			return;
		}
		mDismissed = false;
		// commitAllowingStateLoss lets the sheet be shown even after the activity has saved its
		// state, but the add can then be lost if that state is later restored.
		manager.beginTransaction().add(this, tag).commitAllowingStateLoss();
	}

	public void dismiss() {
		if (mDismissed) {
			return;
		}
		mDismissed = true;
		// If the fragment was never added there is nothing to remove, and only the flag changes.
		if (isAdded()) {
			getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// A restored sheet keeps mDismissed false, so show on it returns at once while dismiss
			// still removes it.
			mDismissed = savedInstanceState.getBoolean(EXTRA_DISMISSED);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(EXTRA_DISMISSED, mDismissed);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = createView();
		// Adding to the decor view puts the sheet above the activity's other content instead of
		// inside a fragment container.
		mGroup = (ViewGroup) getActivity().getWindow().getDecorView();
		mGroup.addView(mView);
		// The sheet lies over the whole window, so the fragment has no view of its own.
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		if (mGroup != null) {
			mGroup.removeView(mView);
		}
		super.onDestroyView();
		// onDismiss fires when the view is torn down after the remove transaction runs, not at the
		// moment dismiss is called.
		if (mListener != null) {
			mListener.onDismiss(this, isCancel);
		}
	}

	private View createView() {
		Context context = getActivity();
		TypedArray a = context.getTheme().obtainStyledAttributes(null, R.styleable.ActionSheet,
				R.attr.actionSheetStyle, R.style.ActionSheetStyleiOS7);
		Bundle args = getArguments();

		FrameLayout parent = new FrameLayout(context);
		parent.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		View bg = new View(context);
		bg.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// A half-transparent black scrim over the whole window; its id lets onClick tell it apart
		// from the buttons.
		bg.setBackgroundColor(0x88000000);
		bg.setId(R.id.ACTION_SHEET_BG_VIEW_ID);
		bg.setOnClickListener(this);

		LinearLayout panel = new LinearLayout(context);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.BOTTOM;
		panel.setLayoutParams(lp);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setId(R.id.ACTION_SHEET_ID);
		// Defaults here are raw pixels, not dp: without a style value the padding is 20 px and the
		// text size below is 16 px on any screen density.
		int padding = a.getDimensionPixelSize(R.styleable.ActionSheet_actionSheetPadding, 20);
		panel.setPadding(padding, padding, padding, padding);
		panel.setBackgroundDrawable(a.getDrawable(R.styleable.ActionSheet_actionSheetBackground));

		float textSize = a.getDimensionPixelSize(R.styleable.ActionSheet_actionSheetTextSize, 16);
		int spacing = a.getDimensionPixelSize(R.styleable.ActionSheet_otherButtonSpacing, 0);
		int otherColor = a.getColor(R.styleable.ActionSheet_otherButtonTextColor, 0xff1e82ff);
		String[] titles = args.getStringArray(ARG_OTHER_BUTTON_TITLES);
		int[] colors = args.getIntArray(ARG_OTHER_BUTTON_TEXT_COLORS);
		if (titles != null) {
			for (int i = 0; i < titles.length; i++) {
				Button bt = new Button(context);
				// Ids are OTHER_BUTTON_ID_BASE plus the index, so onClick can recover the index:
				// the third option gets id 102 and is reported as 2.
				bt.setId(OTHER_BUTTON_ID_BASE + i);
				bt.setOnClickListener(this);
				bt.setBackgroundDrawable(getOtherButtonBg(a, titles.length, i));
				bt.setText(titles[i]);
				// Colours map by index and may be fewer than the titles: with three titles and one
				// colour, button 0 takes that colour and buttons 1 and 2 take the style colour.
				bt.setTextColor(colors != null && i < colors.length ? colors[i] : otherColor);
				bt.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				// Spacing goes only between options, never above the first one.
				if (i > 0) {
					blp.topMargin = spacing;
				}
				panel.addView(bt, blp);
			}
		}

		Button cancel = new Button(context);
		cancel.setId(R.id.ACTION_SHEET_CANCEL_BUTTON_ID);
		cancel.setOnClickListener(this);
		cancel.setBackgroundDrawable(a.getDrawable(R.styleable.ActionSheet_cancelButtonBackground));
		// A title the Builder never set is null, which leaves the cancel button without text.
		cancel.setText(args.getString(ARG_CANCEL_BUTTON_TITLE));
		cancel.setTextColor(a.getColor(R.styleable.ActionSheet_cancelButtonTextColor, 0xff1e82ff));
		cancel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		clp.topMargin = a.getDimensionPixelSize(R.styleable.ActionSheet_cancelButtonMarginTop, 0);
		panel.addView(cancel, clp);
		// Recycled only after every attribute, including the option backgrounds read by
		// getOtherButtonBg, has been read.
		a.recycle();

		parent.addView(bg);
		parent.addView(panel);
		return parent;
	}

	/**
	 * 只有一个选项时用single背景，否则第一个用top、最后一个用bottom、其余用middle
	 */
	private Drawable getOtherButtonBg(TypedArray a, int count, int i) {
		// Checked first because with one button index 0 is both first and last; for four buttons
		// the result is top, middle, middle, bottom.
		if (count == 1) {
			return a.getDrawable(R.styleable.ActionSheet_otherButtonSingleBackground);
		}
		if (i == 0) {
			return a.getDrawable(R.styleable.ActionSheet_otherButtonTopBackground);
		}
		if (i == count - 1) {
			return a.getDrawable(R.styleable.ActionSheet_otherButtonBottomBackground);
		}
		return a.getDrawable(R.styleable.ActionSheet_otherButtonMiddleBackground);
	}

	@Override
	public void onClick(View v) {
		// Background taps are ignored unless the sheet was built with
		// setCancelableOnTouchOutside(true); the Builder's default is false.
		if (v.getId() == R.id.ACTION_SHEET_BG_VIEW_ID
				&& !getArguments().getBoolean(ARG_CANCELABLE_ONTOUCHOUTSIDE)) {
			return;
		}
		// Anything but the background and the cancel button is an option button whose index is its
		// id minus the base; it is reported before dismiss runs.
		if (v.getId() != R.id.ACTION_SHEET_BG_VIEW_ID && v.getId() != R.id.ACTION_SHEET_CANCEL_BUTTON_ID) {
			isCancel = false;
			if (mListener != null) {
				mListener.onOtherButtonClick(this, v.getId() - OTHER_BUTTON_ID_BASE);
			}
		}
		dismiss();
	}

	public static class Builder {

		private final Context mContext;

		private final FragmentManager mFragmentManager;

		private String mCancelButtonTitle;

		private String[] mOtherButtonTitles;

		private int[] mOtherButtonTextColors;

		/**
		 * Fragment tag used for every sheet this Builder shows.
		 */
		private String mTag = "actionSheet";

		private boolean mCancelableOnTouchOutside;

		private ActionSheetListener mListener;

		public Builder(Context context, FragmentManager fragmentManager) {
			mContext = context;
			mFragmentManager = fragmentManager;
		}

		public Builder setCancelButtonTitle(String title) {
			mCancelButtonTitle = title;
			return this;
		}

		public Builder setOtherButtonTitles(String... titles) {
			mOtherButtonTitles = titles;
			return this;
		}

		/**
		 * 按序号给选项按钮的文字颜色，未给出的用样式中的颜色
		 */
		public Builder setOtherButtonTextColors(int... colors) {
			mOtherButtonTextColors = colors;
			return this;
		}

		public Builder setListener(ActionSheetListener listener) {
			mListener = listener;
			return this;
		}

		public Builder setCancelableOnTouchOutside(boolean cancelable) {
			mCancelableOnTouchOutside = cancelable;
			return this;
		}

		/**
		 * 每次调用都弹出一个新的ActionSheet
		 */
		public ActionSheet show() {
			// The arguments hold everything the view needs, so the fragment can rebuild its view
			// from them; null arrays mean no option buttons or no colour overrides.
			Bundle args = new Bundle();
			args.putString(ARG_CANCEL_BUTTON_TITLE, mCancelButtonTitle);
			args.putStringArray(ARG_OTHER_BUTTON_TITLES, mOtherButtonTitles);
			args.putIntArray(ARG_OTHER_BUTTON_TEXT_COLORS, mOtherButtonTextColors);
			args.putBoolean(ARG_CANCELABLE_ONTOUCHOUTSIDE, mCancelableOnTouchOutside);
			ActionSheet actionSheet = (ActionSheet) Fragment.instantiate(mContext, ActionSheet.class.getName(), args);
			actionSheet.mListener = mListener;
			actionSheet.show(mFragmentManager, mTag);
			return actionSheet;
		}
	}

	public interface ActionSheetListener {

		void onDismiss(ActionSheet actionSheet, boolean isCancel);

		/**
		 * index is zero-based, in the order the titles were given to setOtherButtonTitles.
		 */
		void onOtherButtonClick(ActionSheet actionSheet, int index);
	}
}
