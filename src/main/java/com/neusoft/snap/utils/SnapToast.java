package com.neusoft.snap.utils;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.nmaf.im.ui.event.UIEventManager;
import com.neusoft.snap.R;

/**
 * Toast helpers. Only showToast switches to the UI thread itself.
 */
public class SnapToast {

	/**
	 * show warning Toast
	 * 
	 * @param context
	 *            context
	 * @param msgText
	 *            message text
	 */
	public static void showToastWarn(Context context, String msgText) {

		// Creates views directly and does not post to the UI thread, so callers must already be on
		// it.
		Toast toast = new Toast(context);
		LinearLayout toastView = new LinearLayout(context);
		toastView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.black_color));
		toastView.setPadding(10, 10, 10, 10);
		TextView t = new TextView(context);

		t.setTextColor(context.getResources().getColor(R.color.white));

		t.setText(msgText);
		t.setTextSize(16);
		t.setGravity(Gravity.CENTER);
		toastView.addView(t);
		toast.setView(toastView);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * props:using toast short,and also main thread showToast.
	 * 
	 * @param context
	 * @param msg
	 */
	public static void showToast(final Context context, final String msg) {
		// Posting to the UI thread lets this be called from background threads such as network
		// callbacks.
		UIEventManager.getInstance().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * props:show toast.
	 * @param ctx
	 * @param msgId
	 * @return void
	 */
	public static void showToast(Context ctx, int msgId) {
		// A null context is skipped silently. The string is resolved on the calling thread.
		if (ctx != null) {
			showToast(ctx, ctx.getString(msgId));
		}
	}
}
