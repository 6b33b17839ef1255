/*
 * Builds a single-action member popup of 120 by 43 dp, always from the same layout, with flag only
 * picking which of two backgrounds is drawn. The delete text and its row share the listener passed
 * in, and tvDelete is public for callers to adjust. A touch released above pop_layout dismisses
 * the window.
 */
package com.neusoft.snap.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.neusoft.snap.R;

/**
 * 
 * 成员管理PopupWindow
 * 
 */
public class SelectPopupWindow2 extends PopupWindow {

	private View mPopView;
	public TextView tvDelete;
	private LinearLayout ll;

	public SelectPopupWindow2(Context context, View.OnClickListener itemsOnClick,boolean flag) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mPopView = inflater.inflate(R.layout.mem_manage_pop03, null);
		tvDelete = (TextView) mPopView.findViewById(R.id.tv_del02);
		ll = (LinearLayout) mPopView.findViewById(R.id.ll);
		// 添加选择按钮监听
		tvDelete.setOnClickListener(itemsOnClick);
		ll.setOnClickListener(itemsOnClick);

		this.setContentView(mPopView);
		// Sizes go through dip2px so the window keeps its physical size across screen densities,
		// and 43 dp at density 2.0 becomes 86 px.
		this.setWidth(dip2px(context, 120));
		this.setHeight(dip2px(context, 43));
		this.setFocusable(true);
		if (flag) {
			Drawable dw = context.getResources().getDrawable(R.drawable.pop_bg0);
			this.setBackgroundDrawable(dw);
		} else {
			Drawable dw = context.getResources().getDrawable(R.drawable.pop_bg1);
			this.setBackgroundDrawable(dw);
		}
		// 设置弹出窗体动画效果
		this.setAnimationStyle(R.style.popwin_anim_style);

		// 点击弹出内容上方区域时关闭
		mPopView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// An ACTION_UP with y above the top of pop_layout closes the window, and returning
				// true consumes each event.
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
        // Adds 0.5 before truncating to round to the nearest value, so 50 px at density 1.5 gives
        // 33.83 and becomes 33.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }
    /**
     * dp转换px
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }


}
