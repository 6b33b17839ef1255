/*
 * Lists the people who refused an invitation, each with a name and a reason, using data passed in
 * the launching intent. onCreate calls initView before getData so that RefuseLv is bound before
 * getData attaches the adapter to it.
 */
package com.neusoft.snap.pingan.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.snap.pingan.R;
import com.neusoft.snap.pingan.adapter.PingAnItemAdapter;
import com.neusoft.snap.pingan.vo.RefuseInfo;

import java.util.ArrayList;
import java.util.List;

public class RefuseListActivity extends NmafFragmentActivity {
    private ListView RefuseLv;
    private List<RefuseInfo> refuseList;
    private PingAnItemAdapter adapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pingan_activity_refuse_list);
        initView();
        getData();
    }

    private void initView(){
        ((TextView)findViewById(R.id.pingan_head_tittle)).setText("邀约拒绝人详情");
        RefuseLv = (ListView)findViewById(R.id.pingan_activity_refuse_lv);

        findViewById(R.id.pingan_head_left_lin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    /**
     * Expects the extras to hold a parcelable array list under "list" whose first element is
     * itself the List<RefuseInfo>. If the extras are absent or that outer list is empty, this
     * throws. The log line reads the first entry, so the inner list also needs at least one item.
     */
    private void getData(){
        Bundle bl = getIntent().getExtras();
        ArrayList list = bl.getParcelableArrayList("list");
        refuseList = (List) list.get(0);
        Log.e("传过来的数据","refuse:"+refuseList.size()+"  姓名："+refuseList.get(0).getName()+" 理由:"+refuseList.get(0).getReason());
        adapter = new PingAnItemAdapter(RefuseListActivity.this,refuseList);
        RefuseLv.setAdapter(adapter);
    }
}
