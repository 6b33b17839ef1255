/*
 * Loading dialog whose image spins while it is shown. show loads and starts the rotation animation
 * after the window appears, and dismiss stops the animation before closing the window.
 */
package com.neusoft.libuicustom;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

/**
 * 加载中对话框：显示时图片旋转
 */
public class SnapLoadingDialog extends Dialog {

	private final ImageView imgLoading;

	public SnapLoadingDialog(Context context) {
		super(context, R.style.snap_loading_dialog);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		View v = LayoutInflater.from(context).inflate(R.layout.snap_loading_dialog, null);
		imgLoading = (ImageView) v.findViewById(R.id.imgLoading);
		setContentView(v);
	}

	@Override
	public void show() {
		super.show();
		// A fresh animation is loaded on each show, so showing the dialog again after a dismiss
		// restarts the spin.
		imgLoading.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.snap_loading_animation));
	}

	/** Callers dismiss from socket threads too, as a Dialog allows: the animation is cleared on the main thread. */
	@Override
	public void dismiss() {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			imgLoading.clearAnimation();
		} else {
			// From another thread the view is not touched directly; the clear is queued to run on
			// the view's thread.
			imgLoading.post(new Runnable() {
				@Override
				public void run() {
					imgLoading.clearAnimation();
				}
			});
		}
		super.dismiss();
	}
}
