/*
 * Shows the agreement screen with agree and refuse buttons; refusing goes back through
 * onBackPressed.
 */
package com.neusoft.snap.pingan.activity;

import android.os.Bundle;
import android.view.View;

import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.snap.pingan.R;

public class AgreementActivity extends NmafFragmentActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pingan_activity_agreement);
		findViewById(R.id.pingan_act_agree_agree).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v){
			}
		});

		// Refusing behaves exactly like pressing the back key.
		findViewById(R.id.pingan_act_agree_refuse).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v){
				onBackPressed();
			}
		});
	}
}
