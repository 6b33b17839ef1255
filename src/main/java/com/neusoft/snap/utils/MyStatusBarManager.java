/*
 * Decides once, in the private constructor, whether the device's Build.MANUFACTURER and a system
 * build property version fall in a fixed supported list, and keeps that answer in one shared
 * instance. setStatusBarTransparent reads two extra window flag constants by reflection and passes
 * them to the window's setExtraFlags method, and clears the flag if any reflective step throws.
 * updateContentView reads the same flag, so calling it after setStatusBarTransparent makes it
 * respect a failed attempt.
 */
package com.neusoft.snap.utils;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;

import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.utils.NMafStringUtils;
import com.neusoft.snap.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

public class MyStatusBarManager {

	private static MyStatusBarManager instance = null;

	/**
	 * Creates the instance lazily on the first call, so the support check runs once and later
	 * callers share its result.
	 */
	public static MyStatusBarManager getInstance() {
		if (instance == null) {
			instance = new MyStatusBarManager();
		}
		return instance;
	}

	/**
	 * Set by the constructor, cleared by a failed reflective call, and read by updateContentView.
	 */
	private boolean supprotStatusBarTransparent = false;
	
	/**
	 * 构造函数（仅支持的MIUI版本开启状态栏透明）
	 */
	private MyStatusBarManager() {
		if (NMafStringUtils.equals("Xiaomi", Build.MANUFACTURER)) {
			// The value must equal a list entry exactly: "V7" matches, while "V9" or a missing
			// property (null) does not.
			String miuiVersion = BuildProperties.get("ro.miui.ui.version.name");
			List<String> supportMiuiVersions = Arrays
					.asList("V6", "V7", "V8");
			if (supportMiuiVersions.contains(miuiVersion)) {
				supprotStatusBarTransparent = true;
			}
		}
	}

	public boolean isSupprotStatusBarTransparent() {
		return supprotStatusBarTransparent;
	}

	/**
	 * 设置状态栏透明
	 * 
	 * @param activity
	 */
	public void setStatusBarTransparent(Activity activity) {
		if (supprotStatusBarTransparent) {
			try {
				Window window = activity.getWindow();
				Class clazz = window.getClass();
				Class layoutParams = Class
						.forName("android.view.MiuiWindowManager$LayoutParams");
				Field field = layoutParams
						.getField("EXTRA_FLAG_STATUS_BAR_TRANSPARENT");
				// The field is static, so the object passed to getInt is ignored.
				int tranceFlag = field.getInt(layoutParams);
				int darkModeFlag = layoutParams.getField(
						"EXTRA_FLAG_STATUS_BAR_DARK_MODE").getInt(layoutParams);
				Method extraFlagField = clazz.getMethod("setExtraFlags",
						int.class, int.class);
				// The combined value is passed as both the flags and the mask, so both bits are
				// switched on.
				extraFlagField.invoke(window, tranceFlag | darkModeFlag,
						tranceFlag | darkModeFlag);
				supprotStatusBarTransparent = true;
			} catch (Exception ex) {
				ex.printStackTrace();
				// After a failure, later calls skip the reflection and updateContentView leaves
				// the layout alone.
				supprotStatusBarTransparent = false;
			}
		}
	}
	
	/**
	 * 调整内容布局（根据状态栏透明效果）
	 * @param rootView 根布局组件
	 */
	public void updateContentView(View rootView) {
		if (supprotStatusBarTransparent&&rootView!=null) {
			SnapTitleBar snapTitleBar = (SnapTitleBar)rootView.findViewById(R.id.title_bar);
			if(snapTitleBar!=null) {
				// A fixed value, not measured from the device.
				int statusBarHeight = 45;
				snapTitleBar.setHeaderSpaceHeight(statusBarHeight);
			}
		}
	}
}
