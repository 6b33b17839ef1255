/*
 * Vertical, centred empty-state view inflated from snap_no_data_tip. Its image and text can be set
 * through the standard src and text attributes in XML, and doTipsView later replaces the text and
 * makes the view visible.
 */
package com.neusoft.libuicustom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 没有数据时的提示：一张图片和一行文字
 */
public class SnapNoDataTip extends LinearLayout {

	private final TextView tipText;

	public SnapNoDataTip(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		LayoutInflater.from(context).inflate(R.layout.snap_no_data_tip, this);
		ImageView tipImage = (ImageView) findViewById(R.id.tipImage);
		tipText = (TextView) findViewById(R.id.tipText);

		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SnapNoDataTip);
		Drawable src = ta.getDrawable(R.styleable.SnapNoDataTip_android_src);
		// Without src, the image from the layout stays.
		if (src != null) {
			tipImage.setImageDrawable(src);
		}
		// Applied even when the attribute is absent, so without a text attribute the tip starts
		// empty.
		tipText.setText(ta.getString(R.styleable.SnapNoDataTip_android_text));
		ta.recycle();
	}

	/**
	 * 显示提示和给定的文字
	 */
	public void doTipsView(String text) {
		tipText.setText(text);
		setVisibility(View.VISIBLE);
	}
}
