/*
 * Button that replaces its background with one flat colour when the colorButtonBackgroundColor
 * attribute is given in XML; without that attribute the style's normal background is kept.
 */
package com.neusoft.libuicustom;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * 纯色背景的按钮，背景色由colorButtonBackgroundColor属性给出
 */
public class SnapColorButton extends Button {

	public SnapColorButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SnapColorButton);
		if (ta.hasValue(R.styleable.SnapColorButton_colorButtonBackgroundColor)) {
			setBackgroundColor(ta.getColor(R.styleable.SnapColorButton_colorButtonBackgroundColor, 0));
		}
		ta.recycle();
	}
}
