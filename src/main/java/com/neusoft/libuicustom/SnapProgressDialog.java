/*
 * A dialog with a title, a progress bar and a cancel button, built from a layout in the
 * constructor. The inner DialogViews holder looks up the child views and handles the cancel click
 * itself. On that click it dismisses the dialog first, then forwards the click to whatever
 * listener setCancelButtonClickListener last stored, if any. Callers drive progress through the
 * ProgressBar returned by getProgressBar.
 */
package com.neusoft.libuicustom;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 带有取消按钮和进度条的对话框
 * 
 */
public class SnapProgressDialog extends Dialog {

	/**
	 * Child views plus the cancel click handler; its fields stay null until initView runs in the
	 * constructor.
	 */
	final DialogViews views = new DialogViews();
	
	// 取消按钮的点击事件
	View.OnClickListener cancelButtonClickListener = null;

	public SnapProgressDialog(Context context) {
		super(context, R.style.snap_confirm_dialog);
		// Must come before setContentView, because Android rejects window features requested after
		// content is added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflated with no parent, so the layout params passed to setContentView below decide the
		// size.
		View dialogView = inflater.inflate(R.layout.snap_progress_dialog, null);
		views.initView(dialogView);

		setContentView(dialogView, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
	}

	/**
	 * 设置取消按钮的点击事件
	 * 
	 * @param okButtonClickListener
	 */
	public void setCancelButtonClickListener(
			View.OnClickListener okButtonClickListener) {
		// Only stored here; DialogViews.onClick reads it at click time, so it can be replaced or
		// cleared with null at any time.
		this.cancelButtonClickListener = okButtonClickListener;
	}

	/**
	 * 设置对话框的标题
	 */
	@Override
	public void setTitle(int titleId) {
		// Resolves the string and delegates, so the text ends up in the layout's own title view.
		setTitle(getContext().getString(titleId));
	}

	/**
	 * 设置对话框的标题
	 */
	@Override
	public void setTitle(CharSequence title) {
		// Writes into the custom title view, since the window's own title bar was turned off in
		// the constructor.
		views.tvTitle.setText(title);
	}

	/**
	 * 设置取消按钮的文字
	 */
	public void setCancelButtonText(int strId) {
		setCancelButtonText(getContext().getString(strId));
	}

	/**
	 * 设置取消按钮的文字
	 */
	public void setCancelButtonText(String text) {
		views.btnCancel.setText(text);
	}

	/**
	 * 获取进度条
	 * 
	 * @return
	 */
	public ProgressBar getProgressBar() {
		return views.progressBar;
	}

	/**
	 * 隐藏取消按钮
	 */
	public void hideCancleButton() {
		if (views != null && views.btnCancel != null) {
			// GONE rather than INVISIBLE, so the button no longer takes up space in the layout.
			views.btnCancel.setVisibility(View.GONE);
		}
	}

	/********************************************************************
	 ********************************************************************
	 ** 视图声明
	 ********************************************************************
	 ********************************************************************/
	/**
	 * 对话框中的所有视图
	 */
	class DialogViews implements View.OnClickListener {
		// 取消按钮
		Button btnCancel;

		// 标题
		TextView tvTitle;

		// 进度条
		ProgressBar progressBar;

		/**
		 * 初始化所有的视图
		 * 
		 * @param rootView
		 *            根视图
		 */
		public void initView(View rootView) {
			btnCancel = (Button) rootView.findViewById(R.id.btnCancel);
			tvTitle = (TextView) rootView.findViewById(R.id.tvTitle);

			// The holder itself receives the click, which lets onClick dismiss the dialog before
			// calling the caller's listener.
			btnCancel.setOnClickListener(this);
			progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar1);
		}

		/**
		 * 处理所有点击事件
		 */
		@Override
		public void onClick(View v) {
			if (v.equals(btnCancel)) {
				// Dismissal happens before the stored listener runs, so that listener sees an
				// already dismissed dialog.
				dismiss();
				if (cancelButtonClickListener != null) {
					cancelButtonClickListener.onClick(v);
				}
			}
		}
	}

}
