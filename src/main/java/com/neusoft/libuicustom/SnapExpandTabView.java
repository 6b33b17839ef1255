/*
 * LinearLayout subclass that only adds the constructor used when inflating from XML, with no
 * behaviour of its own.
 */
package com.neusoft.libuicustom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * 可展开的标签栏。调用者只声明了它，还没有使用任何成员
 */
public class SnapExpandTabView extends LinearLayout {

	public SnapExpandTabView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
