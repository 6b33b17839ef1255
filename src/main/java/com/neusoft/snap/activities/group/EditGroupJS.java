/*
 * Middle step of group creation: the user edits the group description, limited by a
 * TextInputListener set to 140 that updates a size view. Next forwards the name and trimmed
 * description to EditGroupGK, and back forwards them to CreateGroup. Either way this screen
 * finishes, so each step holds the flow's data only in intent extras.
 */
package com.neusoft.snap.activities.group;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.snap.R;
import com.neusoft.snap.utils.textclick.TextInputListener;

public class EditGroupJS extends NmafFragmentActivity {
	private EditText et;
	private TextView tvsize;
	private String groupName;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.creategroupjieshao);
		init();
	}

	public void init() {
		et = (EditText) findViewById(R.id.groupjieshao);
		InputMethodManager inputManager = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Asks for the soft keyboard right away so the description can be typed without tapping
		// the field.
		inputManager.showSoftInput(et, InputMethodManager.SHOW_FORCED);
		tvsize = (TextView) findViewById(R.id.groupshowsize);
		// The listener is attached before setText below, so it is also notified of a restored
		// description.
		et.addTextChangedListener(new TextInputListener(et, 140, tvsize));
		groupName = this.getIntent().getStringExtra("groupName");
		Intent intent = this.getIntent();
		if (intent.hasExtra("groupJS")) {
			et.setText(intent.getStringExtra("groupJS"));
			Editable etext = et.getText();
			Selection.setSelection(etext, etext.length());
		}
		if (intent.hasExtra("groupName")) {
			groupName = intent.getStringExtra("groupName");
		}
	}

	public void next(View view) {
		Intent intent = new Intent();
		intent.setClass(EditGroupJS.this, EditGroupGK.class);
		intent.putExtra("groupName", groupName);
		// The description is trimmed, so leading and trailing whitespace never reaches the create
		// request.
		intent.putExtra("groupJS", et.getText().toString().trim());
		this.startActivity(intent);
		if (Integer.valueOf(android.os.Build.VERSION.SDK).intValue() >= android.os.Build.VERSION_CODES.ECLAIR) {
			this.overridePendingTransition(R.anim.slide_bottom_in,
					R.anim.slide_bottom_out);
		}
		EditGroupJS.this.finish();
	}

	public void onBackPressed() {
		Intent intent = new Intent();
		intent.setClass(EditGroupJS.this, CreateGroup.class);
		intent.putExtra("groupName", groupName);
		// The current description goes back too, so CreateGroup can carry it forward again and
		// keep the user's edits.
		intent.putExtra("groupJS", et.getText().toString().trim());
		this.startActivity(intent);
		if (Integer.valueOf(android.os.Build.VERSION.SDK).intValue() >= android.os.Build.VERSION_CODES.ECLAIR) {
			this.overridePendingTransition(R.anim.slide_bottom_in_group,
					R.anim.slide_bottom_out_group);
		}
		EditGroupJS.this.finish();
	}

	public void exit(View view) {
		// The exit button behaves exactly like back, returning to the name step with both values.
		onBackPressed();
	}
}
