/*
 * Wraps the private preferences file "dcedata" through static fields that every constructor call
 * overwrites, so the static helpers build a throwaway instance just to refresh them. Besides plain
 * get and put of strings, booleans and ints, it keeps comma-joined lists under a key.
 * putContractNo appends to such a list, containContractNo tests membership and removeContractNo
 * deletes an entry. removeValue and the int methods need an earlier constructor call to have set
 * the statics.
 */
package com.neusoft.nmaf.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TCSharePreferenceUtil {
	private Context context;
	private static String XML_NAME = "dcedata";
	private static SharedPreferences mSharePreference;
	private static SharedPreferences.Editor mEditor;
	
	public TCSharePreferenceUtil(Context context) {
		this.context = context;
		mSharePreference = this.context.getSharedPreferences(XML_NAME,
				Context.MODE_PRIVATE);
		// Each construction replaces the shared editor with a fresh one from the shared
		// preferences.
		mEditor = getEditorInstance();
	}

	public SharedPreferences.Editor getEditorInstance() {
		return mSharePreference != null ? mSharePreference.edit() : null;
	}

	
	public static boolean containContractNo(Context context, String key, String contentStr){
		// Built only for its side effect of loading the static preference fields.
		new TCSharePreferenceUtil(context);
		String arg = mSharePreference.getString(key, null);
		if(arg == null) {
			return false;
		}else {
			// Matches whole entries: "a,b,c" contains "b", but not "a,b".
			String[] args = arg.split(",");
			List<String> argList = Arrays.asList(args);
			return argList.contains(contentStr);
		}
	}
	
	public static void putContractNo(Context context,String key,String contentStr){
		new TCSharePreferenceUtil(context);
		String arg = mSharePreference.getString(key, null);
		if(arg == null) {
			addOrUpdateStringValue(context, key,contentStr);
		}else {
			// Appends without checking for duplicates, so adding "b" to "a,b" gives "a,b,b".
			StringBuffer sb = new StringBuffer(arg);
			sb.append(",");
			sb.append(contentStr);
			addOrUpdateStringValue(context, key,sb.toString());
		}
	}
	
	public static void removeContractNo(Context context,String key,String contentStr){
		new TCSharePreferenceUtil(context);
		String arg = mSharePreference.getString(key, null);
		StringBuffer sb = new StringBuffer();
		if(arg == null) {
			return;
		}else {
			String[] args = arg.split(",");
			List<String> argList = Arrays.asList(args);
			ArrayList<String> alist = new ArrayList<String>(argList);
			// With two or more entries, the first equal entry is dropped and the rest are
			// rejoined, minus the trailing comma. For example, "a,b,c" minus "b" gives "a,c", and
			// an absent entry rewrites the value unchanged.
			if(alist.size() != 1) {
				alist.remove(contentStr);
				for (String string : alist) {
					sb.append(string);
					sb.append(",");
				}
				String str =  sb.toString();
				addOrUpdateStringValue(context, key,str.substring(0, str.length()-1));
			}else if(alist.contains(contentStr)) {
				// only drop the key when its single entry is the one being removed
				removeValue(key);
			}
		}
	}
	
	public static void addOrUpdateStringValue(Context context,
			String key, String value) {
		// A new instance is built only when no editor exists yet.
		if (mEditor == null) {
			new TCSharePreferenceUtil(context);
		}
		mEditor.putString(key, value);
		mEditor.commit();
	}

	public void addOrUpdateIntValue(String key, int value) {
		mEditor.putInt(key, value);
		mEditor.commit();
	}
	
	public static void addOrUpdateBooleanValue(Context context ,String key, boolean value) {
		new TCSharePreferenceUtil(context);
		mEditor.putBoolean(key, value);
		mEditor.commit();
	}

	public static String getStirngValue(Context context,String key) {
		new TCSharePreferenceUtil(context);
		String value = mSharePreference.getString(key, "");
		return value;
	}

	public static boolean getBooleanValue(Context context,String key) {
		new TCSharePreferenceUtil(context);
		boolean value = mSharePreference.getBoolean(key, false);
		return value;
	}

	public int getIntValue(String key) {
		// A missing key returns -1.
		int value = mSharePreference.getInt(key, -1);
		return value;
	}
	
	public static void removeValue(String key) {
		// Relies on the static editor already set by an earlier construction.
		mEditor.remove(key);
		mEditor.commit();
	}

}
