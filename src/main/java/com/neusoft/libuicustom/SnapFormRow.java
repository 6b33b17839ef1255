/*
 * Horizontal form row that inflates a label, a value text and a right-hand image into itself, from
 * a layout chosen by formRowLayout. Attributes set the texts, the enabled and disabled right
 * images, and the clickable and enabled flags. setEnabled swaps between the two images and hides
 * the image when the chosen one is missing.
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
 * 表单行：左侧标题，右侧内容，可点击时最右侧显示图标
 */
public class SnapFormRow extends LinearLayout {

	private TextView tvLabel;

	private TextView tvText;

	private ImageView rightImage;

	private Drawable rightDrawable;

	private Drawable rightDrawableDisabled;

	public SnapFormRow(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);

		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SnapFormRow);
		// A custom layout must still contain tv_label, tv_text and right_image, because the
		// lookups below depend on those ids.
		int layout = ta.getResourceId(R.styleable.SnapFormRow_formRowLayout, R.layout.snap_widget_form_row);
		LayoutInflater.from(context).inflate(layout, this);
		tvLabel = (TextView) findViewById(R.id.tv_label);
		tvText = (TextView) findViewById(R.id.tv_text);
		rightImage = (ImageView) findViewById(R.id.right_image);

		tvLabel.setText(ta.getString(R.styleable.SnapFormRow_formRowLabel));
		tvText.setText(ta.getString(R.styleable.SnapFormRow_formRowText));
		rightDrawable = ta.getDrawable(R.styleable.SnapFormRow_formRowRightImage);
		rightDrawableDisabled = ta.getDrawable(R.styleable.SnapFormRow_formRowRightImageDisabled);
		boolean clickable = ta.getBoolean(R.styleable.SnapFormRow_formRowClickable, true);
		boolean enabled = ta.getBoolean(R.styleable.SnapFormRow_formRowEnabled, true);
		ta.recycle();

		setClickable(clickable);
		// Goes through the override below, which picks the right image; the hide for non-clickable
		// rows has to come after it, since setEnabled would make the image visible again.
		setEnabled(enabled);
		// A row that cannot be clicked shows no right image at all.
		if (!clickable) {
			rightImage.setVisibility(View.GONE);
		}
	}

	public void setText(String text) {
		tvText.setText(text);
	}

	public void setLabel(String label) {
		tvLabel.setText(label);
	}

	/**
	 * 不可用时右侧显示不可用图标（没有则不显示图标）
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Returns early for calls made before the constructor has found right_image.
		if (rightImage == null) {
			return;
		}
		Drawable d = enabled ? rightDrawable : rightDrawableDisabled;
		rightImage.setImageDrawable(d);
		rightImage.setVisibility(d == null ? View.GONE : View.VISIBLE);
	}
}
