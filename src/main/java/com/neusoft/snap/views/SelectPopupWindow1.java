/*
 * Builds a focusable 120 by 80 dp popup for member actions, where flag picks between two layouts
 * and their backgrounds. Two text items and two row containers all share the one listener passed
 * in, so the caller must tell them apart by view id. tvSet and tvDelete are public so callers can
 * change them after construction. Releasing a touch above the pop_layout block dismisses the
 * window.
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
public class SelectPopupWindow1 extends PopupWindow {

	private View mPopView;
	private LinearLayout ll_01,ll_02;
	public TextView tvSet,tvDelete;

	public SelectPopupWindow1(Context context, View.OnClickListener itemsOnClick,boolean flag) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (flag) {
			mPopView = inflater.inflate(R.layout.mem_manage_pop01, null);
		} else {
			mPopView = inflater.inflate(R.layout.mem_manage_pop02, null);
		}
		// Both layouts must contain tv_set, tv_del, ll_01 and ll_02, because each is looked up and
		// given the listener whichever layout was inflated.
		tvSet = (TextView) mPopView.findViewById(R.id.tv_set);
		tvDelete = (TextView) mPopView.findViewById(R.id.tv_del);
		ll_01 = (LinearLayout) mPopView.findViewById(R.id.ll_01);
		ll_02 = (LinearLayout) mPopView.findViewById(R.id.ll_02);
		// 添加选择按钮监听
		tvSet.setOnClickListener(itemsOnClick);
		tvDelete.setOnClickListener(itemsOnClick);
		ll_01.setOnClickListener(itemsOnClick);
		ll_02.setOnClickListener(itemsOnClick);

		this.setContentView(mPopView);
		this.setWidth(dip2px(context, 120));
		this.setHeight(dip2px(context, 80));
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

				// A release whose y lies above the top of pop_layout dismisses the window, and
				// every event is consumed by returning true.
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
        // Works the inverse of dip2px with the same rounding, so 100 px at density 3.0 gives
        // 33.83, which truncates to 33.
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
