/*
 * Shows the "更多应用" screen: a header with no right-hand button and a list filled by AppListAdapter.
 * Tapping either the back button or the back area closes the activity.
 */
package com.neusoft.snap.activities.account;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.snap.R;
import com.neusoft.snap.adapters.AppListAdapter;

/**
 * 更多应用
 */
public class MoreAppsActivity extends NmafFragmentActivity implements View.OnClickListener {

    private Button backBtn;
    private LinearLayout backLayout;
    private TextView headText;
    private Button rightBtn;
    private ListView list;
    private AppListAdapter adapter;


    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.more_application);
        initView();


    }

    private void initView() {
        backBtn = (Button) findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);
        backLayout = (LinearLayout) findViewById(R.id.back_layout);
        backLayout.setOnClickListener(this);
        headText = (TextView) findViewById(R.id.head_text);
        headText.setText("更多应用");
        rightBtn = (Button) findViewById(R.id.btn_add_talk);
        // INVISIBLE rather than GONE, so the header keeps the button's space and its layout does
        // not shift.
        rightBtn.setVisibility(View.INVISIBLE);
        list = (ListView) findViewById(R.id.applist);
        adapter = new AppListAdapter(this);
        list.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        // The back button and its surrounding layout both finish the activity, so either tap
        // target works; other ids fall through and do nothing.
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.back_layout:
                finish();
                break;
            default:
                break;
        }
    }


}
