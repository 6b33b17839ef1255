/*
 * Shows a one-button alert: the constructor inflates the snap_alert_dialog layout without a window
 * title, and the inner view holder finds the title, message and OK button in it. The title,
 * content and button-text setters write straight into those held views, with the int overloads
 * first resolving a string resource. Pressing OK runs the optional listener and then dismisses the
 * dialog.
 */
package com.neusoft.libuicustom;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SnapAlertDialog extends Dialog{

	/**
	 * Filled by initView in the constructor; every text setter dereferences its fields.
	 */
	final DialogViews views = new DialogViews();
	
	View.OnClickListener okButtonClickListener = null;
	
	public SnapAlertDialog(Context context){
		super(context, R.style.snap_confirm_dialog);
	
		// Must run before setContentView, which Android requires for window features.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.snap_alert_dialog, null);
        views.initView(v);
        this.setContentView(v,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
        		LinearLayout.LayoutParams.MATCH_PARENT));
	}
	
	public View.OnClickListener getOkButtonClickListener() {
		return okButtonClickListener;
	}

	public void setOkButtonClickListener(View.OnClickListener okButtonClickListener) {
		this.okButtonClickListener = okButtonClickListener;
	}
	
	@Override
	public void setTitle(int strId) {
		this.setTitle(this.getContext().getString(strId));
	}
	
	@Override
	public void setTitle(CharSequence title) {
		views.tvTitle.setText(title);
	}

	public void setContent(int strId) {
		this.setContent(this.getContext().getString(strId));
	}

	public void setContent(String content) {
		views.tvContent.setText(content);
	}

	public void setOkButtonText(int strId) {
		this.setOkButtonText(this.getContext().getString(strId));
	}
	
	public void setOkButtonText(String text) {
		views.btnOk.setText(text);
	}
	
	class DialogViews implements View.OnClickListener{
		Button btnOk;

		
		TextView tvContent;

		
		TextView tvTitle;

		
		public void initView(View rootView){
			this.btnOk = (Button) rootView.findViewById(R.id.btnOk);

			
			this.tvContent = (TextView) rootView.findViewById(R.id.tvContent);

			
			this.tvTitle = (TextView) rootView.findViewById(R.id.tvTitle);
		
			
			this.btnOk.setOnClickListener(this);
			// The message starts empty until setContent is called.
			tvContent.setText("");

		}

		@Override
		public void onClick(View v) {
			// With a null listener, OK only dismisses; otherwise the listener runs before the
			// dismiss.
			if(v.equals(btnOk)){
				if(okButtonClickListener != null)
					okButtonClickListener.onClick(v);
				SnapAlertDialog.this.dismiss();
			}
		}
		
	}
}
