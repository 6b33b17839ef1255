/*
 * Popup window menu whose rows, each an icon and a title given as resource ids, are recorded by
 * addItem and built by init. init must run after all items are added and before the window is
 * shown: it creates the content view and sets the width, height, focus, outside touch, background
 * and animation. Calling init again builds a new content view from the whole list.
 */
package com.neusoft.libuicustom;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 标题栏的下拉菜单：每一项有图标和文字，点击后关闭菜单并执行该项的事件
 */
public class SnapPopupMenu extends PopupWindow {

	private final Context context;

	private final List<Item> items = new ArrayList<Item>();

	public SnapPopupMenu(Context context) {
		super(context);
		this.context = context;
	}

	public void addItem(int titleId, int iconId, View.OnClickListener listener) {
		items.add(new Item(titleId, iconId, listener));
	}

	/**
	 * 按加入的顺序生成菜单行
	 */
	public void init() {
		LayoutInflater inflater = LayoutInflater.from(context);
		LinearLayout root = (LinearLayout) inflater.inflate(R.layout.snap_widget_popup_menu, null);
		// Rows follow insertion order; the icon and title ids go straight into setImageResource
		// and setText, so they must be valid resources.
		for (final Item item : items) {
			View row = inflater.inflate(R.layout.snap_widget_popup_menu_row2, root, false);
			((ImageView) row.findViewById(R.id.img_icon)).setImageResource(item.iconId);
			((TextView) row.findViewById(R.id.tv_title)).setText(item.titleId);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The menu closes before the item's listener runs, and it closes even when the
					// item has no listener.
					dismiss();
					if (item.listener != null) {
						item.listener.onClick(v);
					}
				}
			});
			root.addView(row);
		}
		setContentView(root);
		// The width is fixed by the width_pop_menu_row dimension, while the height follows the
		// rows.
		setWidth(context.getResources().getDimensionPixelSize(R.dimen.width_pop_menu_row));
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setOutsideTouchable(true);
		// A background lets a touch outside or the back key close the menu.
		setBackgroundDrawable(new ColorDrawable(0));
		setAnimationStyle(R.style.pop_menu_anim_style);
	}

	static class Item {
		final int titleId;

		final int iconId;

		final View.OnClickListener listener;

		Item(int titleId, int iconId, View.OnClickListener listener) {
			this.titleId = titleId;
			this.iconId = iconId;
			this.listener = listener;
		}
	}
}
