/*
 * Shows a title-less dialog built from the bottom_panel layout and slides its content in and out
 * with two loaded animations. The confirm button calls the HandleButton set through setHb and then
 * dismisses the dialog. The cancel button and a tap on the rl_panel layout dismiss it without
 * calling the callback. setHb has to be called before the confirm tap, because with a null
 * callback the dialog stays open.
 */
package com.neusoft.snap.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.neusoft.snap.R;

/** 
 * ClassName: ShowPanelUtil <br/> 
 * 显示底部弹出panel
 */
public class ShowPanelUtil {
	//动画
	private Animation panelInAnimation = null;
	private Animation panelOutAnimation = null;
	private HandleButton hb;
	/** 
	 * showPanel:设置底部显示panel. <br/> 
	 */
	public void showPanel(Context context){
		final Dialog alertDialog = new Dialog(context, R.style.panel);
		alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);  
		alertDialog.setContentView(R.layout.bottom_panel);
		
		// Reloaded on every call into fields the listeners read, so a later showPanel call
		// replaces the out animation that earlier dialogs' listeners use.
		panelInAnimation = AnimationUtils.loadAnimation(context, R.anim.push_bottom_in);
		panelOutAnimation = AnimationUtils.loadAnimation(context, R.anim.push_bottom_out);
		
		RelativeLayout rLayout = (RelativeLayout) alertDialog.findViewById(R.id.rl_panel);
		final LinearLayout content = (LinearLayout) alertDialog.findViewById(R.id.panelContent);
		Button okBtn = (Button) alertDialog.findViewById(R.id.btn_call);
		Button cancel = (Button) alertDialog.findViewById(R.id.panel_cancle_btn);
		
		okBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// With no callback set, the tap does nothing and the dialog stays open.
					if(hb != null) {
						hb.handleOkButton();
						alertDialog.dismiss();
					}
				}
		});
		// 退出按钮
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				alertDialog.dismiss();
				content.startAnimation(panelOutAnimation);
			}
		});
		
		// A tap on rl_panel closes the panel the same way the cancel button does.
		rLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				alertDialog.dismiss();
				content.startAnimation(panelOutAnimation);
			}
		});
		alertDialog.show();
		// Runs after show, so the slide-in plays as the dialog appears.
		content.startAnimation(panelInAnimation);
	}
	
	public HandleButton getHb() {
		return hb;
	}

	public void setHb(HandleButton hb) {
		this.hb = hb;
	}

	/** 
	 * 确定按钮的回调
	 */
	public interface HandleButton {
		public void handleOkButton();
	}

}
