/*
 * Confirmation dialog whose title, message and two buttons come from one inflated layout;
 * DialogViews holds the view references and is the click listener for both buttons. The ok and
 * cancel listeners are plain fields read at click time, so they may be set or replaced at any
 * point after construction. A click on either button runs that button's listener if there is one
 * and then dismisses the dialog. The text setters write straight into the inflated views.
 */
package com.neusoft.libuicustom;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 确认对话框：标题、内容、确定和取消按钮
 */
public class SnapConfirmDialog extends Dialog {

	final DialogViews views = new DialogViews();

	// 确定按钮的点击事件
	View.OnClickListener okButtonClickListener = null;

	// 取消按钮的点击事件
	View.OnClickListener cancelButtonClickListener = null;

	public SnapConfirmDialog(Context context) {
		super(context, R.style.snap_confirm_dialog);
		// Must come before setContentView, because Android rejects window feature requests once
		// content has been added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View v = LayoutInflater.from(context).inflate(R.layout.snap_confirm_dialog, null);
		views.initView(v);
		this.setContentView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
	}

	public void setOkButtonClickListener(View.OnClickListener okButtonClickListener) {
		this.okButtonClickListener = okButtonClickListener;
	}

	public void setCancelButtonClickListener(View.OnClickListener cancelButtonClickListener) {
		this.cancelButtonClickListener = cancelButtonClickListener;
	}

	@Override
	public void setTitle(int strId) {
		// Both overloads end in the CharSequence version, so passing an id and passing a string
		// behave the same.
		this.setTitle(this.getContext().getString(strId));
	}

	/**
	 * 标题显示在布局的tvTitle中，窗口没有标题栏
	 */
	@Override
	public void setTitle(CharSequence title) {
		views.tvTitle.setText(title);
	}

	public void setContent(int strId) {
		this.setContent(this.getContext().getString(strId));
	}

	public void setContent(CharSequence content) {
		views.tvContent.setText(content);
	}

	public void setOkButtonText(String text) {
		views.btnOk.setText(text);
	}

	public void setCancelButtonText(String text) {
		views.btnCancel.setText(text);
	}

	class DialogViews implements View.OnClickListener {
		Button btnOk;

		Button btnCancel;

		TextView tvContent;

		TextView tvTitle;

		public void initView(View rootView) {
			btnOk = (Button) rootView.findViewById(R.id.btnOk);
			btnCancel = (Button) rootView.findViewById(R.id.btnCancel);
			tvContent = (TextView) rootView.findViewById(R.id.tvContent);
			tvTitle = (TextView) rootView.findViewById(R.id.tvTitle);
			btnOk.setOnClickListener(this);
			btnCancel.setOnClickListener(this);
		}

		/**
		 * 两个按钮都会关闭对话框；监听器先于关闭执行
		 */
		@Override
		public void onClick(View v) {
			// Any view other than btnOk is treated as cancel; initView registers only the two
			// buttons.
			View.OnClickListener listener = v.equals(btnOk) ? okButtonClickListener : cancelButtonClickListener;
			if (listener != null) {
				listener.onClick(v);
			}
			SnapConfirmDialog.this.dismiss();
		}
	}
}
