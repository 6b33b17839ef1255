/*
 * Shows a fixed information screen with a back button that closes it, a title taken from the
 * as_snap string, and a hidden add button.
 */
package com.neusoft.snap.activities.im;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.snap.R;

public class AsSnapActivity extends NmafFragmentActivity implements View.OnClickListener {
	
	// 返回按钮
	private Button backBtn;
	
	// 标题
	private TextView headText;
	
	// 右上角添加按钮
	private Button rightBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.as_snap);
		initView();
	}
	
	/**
	 * 
	 * @description 初始化
	 */
	public void initView() {
		// 初始化返回按钮
		backBtn = (Button) findViewById(R.id.back_btn);
		backBtn.setOnClickListener(this);
		
		// 初始化标题
		headText = (TextView) findViewById(R.id.head_text);
		headText.setText(R.string.as_snap);
		
		// 初始化右上角添加按钮
		rightBtn = (Button) findViewById(R.id.btn_add_talk);
		// Hidden rather than removed, so the header layout keeps its space.
		rightBtn.setVisibility(View.INVISIBLE);
		
		TextView asSnapShow = (TextView) findViewById(R.id.as_snap_show);
		// The layout text is trimmed and prefixed with "@", so " name " becomes "@name"; each call
		// to initView adds another "@".
		String text = "@" + asSnapShow.getText().toString().trim();
		asSnapShow.setText(text);
	}

	// 单击事件
	@Override
	public void onClick(View view) {
		// Only the back button is handled; any other clicked view is ignored.
		switch (view.getId()) {
		case R.id.back_btn:
			finish();
			break;
		default:
			break;
		}
	}

}
