/*
 * Two-image switch: the inflated layout stacks an open and a closed image, and setSwitchOpen shows
 * exactly one of them. The images and the starting state come from XML attributes. The view keeps
 * no state field and handles no taps itself, so the caller tracks the state and calls
 * setSwitchOpen.
 */
package com.neusoft.libuicustom;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * 开关按钮：打开和关闭时各显示一张图片。状态由调用者通过setSwitchOpen设置
 */
public class SnapSwitchButton extends FrameLayout {

	private final ImageView ivOpen;

	private final ImageView ivClose;

	public SnapSwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.snap_widget_switch_button, this);
		ivOpen = (ImageView) findViewById(R.id.iv_switch_open);
		ivClose = (ImageView) findViewById(R.id.iv_switch_close);

		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SnapSwitchButton);
		ivOpen.setImageResource(ta.getResourceId(R.styleable.SnapSwitchButton_switchOpenImage, R.drawable.ios7_switch_on));
		ivClose.setImageResource(ta.getResourceId(R.styleable.SnapSwitchButton_switchCloseImage, R.drawable.ios7_switch_off));
		// The switch starts closed unless switchStatus is true.
		boolean open = ta.getBoolean(R.styleable.SnapSwitchButton_switchStatus, false);
		ta.recycle();
		setSwitchOpen(open);
	}

	public void setSwitchOpen(boolean open) {
		ivOpen.setVisibility(open ? View.VISIBLE : View.GONE);
		ivClose.setVisibility(open ? View.GONE : View.VISIBLE);
	}
}
