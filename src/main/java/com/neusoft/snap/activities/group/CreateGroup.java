/*
 * First step of a three-screen group-creation flow: it collects the group name, checks it, and
 * forwards it to EditGroupJS. It also forwards any description ("groupJS") carried back from later
 * steps. When the user returns from the next step, both values arrive as extras and are restored,
 * because each step finishes itself instead of staying on the back stack.
 */
package com.neusoft.snap.activities.group;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.snap.R;

public class CreateGroup extends NmafFragmentActivity {
	private EditText et;
	/**
	 * The description passes through this screen unchanged, and it stays empty unless an earlier
	 * visit to the next step sent it back.
	 */
	private String groupJS = "";

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.creategroupname);
		init();

	}

	public void init() {
		et = (EditText) findViewById(R.id.groupname);
		Intent intent = this.getIntent();
		if (intent.hasExtra("groupName")) {
			et.setText(intent.getStringExtra("groupName"));
			Editable etext = et.getText();
			// Puts the cursor after the restored name so typing continues at its end.
			Selection.setSelection(etext, etext.length());
		}
		if (intent.hasExtra("groupJS")) {
			groupJS = intent.getStringExtra("groupJS");
		}
	}

	public void next(View view) {
		// The trimmed name must be non-blank and weigh at most 32 by Length, so 16 CJK characters
		// pass but 17 do not.
		if ("".equals(et.getText().toString().trim())) {
			Toast.makeText(CreateGroup.this,
					getResources().getString(R.string.qunnamecannotbenull), 1000)
					.show();
		} else if (Length(et.getText().toString().trim()) > 32) {
			Toast.makeText(CreateGroup.this,
					getResources().getString(R.string.qunnametoolong), 1000)
					.show();
		} else {

			Intent intent = new Intent();
			intent.setClass(CreateGroup.this, EditGroupJS.class);
			intent.putExtra("groupName", et.getText().toString().trim());
			intent.putExtra("groupJS", groupJS);
			this.startActivity(intent);
			// The SDK string is parsed to an int, and the slide animation is only applied from
			// Eclair upward.
			if (Integer.valueOf(android.os.Build.VERSION.SDK).intValue() >= android.os.Build.VERSION_CODES.ECLAIR) {
				this.overridePendingTransition(R.anim.slide_bottom_in,
						R.anim.slide_bottom_out);
			}
			// Finishing here means the next step's back button must recreate this screen, and it
			// passes the name back to do so.
			CreateGroup.this.finish();
		}
	}

	// Counts characters in the range U+0391..U+FFE5 (CJK and full-width) as two
	public int Length(String s) {
		int valueLength = 0;
		// For example, "ab群" weighs 1 + 1 + 2 = 4, while ASCII letters and digits fall below
		// U+0391 and count as one.
		String chinese = "[\u0391-\uFFE5]";
		for (int i = 0; i < s.length(); i++) {
			String temp = s.substring(i, i + 1);
			if (temp.matches(chinese)) {
				valueLength += 2;
			} else {
				valueLength += 1;
			}
		}
		return valueLength;
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	public void exit(View view) {
		CreateGroup.this.finish();
	}
}
