/*
 * Dialog listing one row for each MenuItem. addItem only records items, and init must run
 * afterwards to inflate the rows into the layout, so items added after init show only after init
 * runs again. Tapping outside closes the dialog.
 */
package com.neusoft.libuicustom;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 上下文菜单对话框：每一项一行，点击后关闭对话框并执行该项的事件
 */
public class SnapContextMenuDialog extends Dialog {

	private final List<MenuItem> items = new ArrayList<MenuItem>();

	private final LinearLayout menuLayout;

	public SnapContextMenuDialog(Context context) {
		super(context, R.style.snap_confirm_dialog);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		menuLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.snap_context_menu_dialog, null);
		setContentView(menuLayout);
		setCanceledOnTouchOutside(true);
	}

	public void addItem(MenuItem item) {
		items.add(item);
	}

	/**
	 * 按加入的顺序生成菜单行，最后一行不显示分割线
	 */
	public void init() {
		// Clearing first lets init run again without duplicating rows.
		menuLayout.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(getContext());
		for (int i = 0; i < items.size(); i++) {
			final MenuItem item = items.get(i);
			View row = inflater.inflate(R.layout.snap_widget_context_menu_row, menuLayout, false);
			((TextView) row.findViewById(R.id.tv_title)).setText(item.title);
			if (i == items.size() - 1) {
				row.findViewById(R.id.v_line).setVisibility(View.GONE);
			}
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Dismisses before calling the listener, the reverse of SnapConfirmDialog's
					// order, so the listener runs with the menu already dismissed.
					dismiss();
					if (item.listener != null) {
						item.listener.onClick(v);
					}
				}
			});
			menuLayout.addView(row);
		}
	}

	/**
	 * 菜单项：标题和点击事件
	 */
	public static class MenuItem {
		final String title;

		final View.OnClickListener listener;

		public MenuItem(String title, View.OnClickListener listener) {
			this.title = title;
			this.listener = listener;
		}
	}
}
