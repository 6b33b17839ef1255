/*
 * Builds a small focusable popup with two clickable rows that both report to one caller-supplied
 * listener, which tells them apart by view id. The flag picks one of two layouts and the matching
 * background drawable. The window is 90 by 70 dp, converted to pixels with dip2px, and it
 * dismisses itself when a touch is released above its content block.
 */
package com.neusoft.snap.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.neusoft.snap.R;

/**
 * 
 * 接收/拒绝选择PopupWindow
 * 
 */
public class SelectPopupWindow extends PopupWindow {

	private View mPopView;
	private LinearLayout llReceive, llRefuse;

	public SelectPopupWindow(Context context, View.OnClickListener itemsOnClick,boolean flag) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (flag) {
			mPopView = inflater.inflate(R.layout.pop_up_layout, null);
		} else {
			mPopView = inflater.inflate(R.layout.pop_down_layout, null);
		}
		llReceive = (LinearLayout) mPopView.findViewById(R.id.ll_receive);
		llRefuse = (LinearLayout) mPopView.findViewById(R.id.ll_refuse);
		// 添加选择按钮监听
		llReceive.setOnClickListener(itemsOnClick);
		llRefuse.setOnClickListener(itemsOnClick);

		this.setContentView(mPopView);
		this.setWidth(dip2px(context, 90));
		this.setHeight(dip2px(context, 70));
		this.setFocusable(true);
		// The background choice must follow the layout choice above, since both hang on the same
		// flag.
		if (flag) {
			Drawable dw = context.getResources().getDrawable(R.drawable.pop_up);
			this.setBackgroundDrawable(dw);
		} else {
			Drawable dw = context.getResources().getDrawable(R.drawable.pop_down);
			this.setBackgroundDrawable(dw);
		}
		// 设置弹出窗体动画效果
		this.setAnimationStyle(R.style.popwin_anim_style);

		// 点击弹出内容上方区域时关闭
		mPopView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// This is the top of pop_layout within the popup view, and a release at a y above
				// it counts as outside the content and closes the window. Returning true consumes
				// every event that reaches this listener.
				int height = mPopView.findViewById(R.id.pop_layout).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						dismiss();
					}
				}
				return true;
			}
		});

	}
	
	/**
     * px转换dp
     */
    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }
    /**
     * dp转换px
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel by adding 0.5 before truncating, so 90 dp is 135 px at
        // density 1.5 and 180 px at density 2.0.
        return (int) (dpValue * scale + 0.5f);
    }


}
