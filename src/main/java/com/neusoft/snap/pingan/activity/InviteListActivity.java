/*
 * Loads the invitation list from the server and shows one text row per invitation. onCreate sets
 * up the header, list and empty view, then calls loadInvites; subclasses can change the layout,
 * the title and the request through the three protected methods. A success reply replaces both the
 * adapter rows and the refusals list. A tap looks up the refusals at the same position and opens
 * RefuseListActivity only when there are any.
 */
package com.neusoft.snap.pingan.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.snap.pingan.R;
import com.neusoft.snap.pingan.utils.PingAnUtils;
import com.neusoft.snap.pingan.vo.RefuseInfo;
import com.neusoft.snap.utils.MyJsonUtils;
import com.neusoft.snap.utils.SnapHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's invitations (work tab): title and time of each. An invitation that people refused
 * opens RefuseListActivity with who refused and why.
 */
public class InviteListActivity extends NmafFragmentActivity {

    private String inviteListUrl = PingAnUtils.Url_PingAn + "mobile/inviteInfo/list";
    private ArrayAdapter<String> adapter;
    /** The refusals of each row's invitation. */
    private final List<ArrayList<RefuseInfo>> refusals = new ArrayList<ArrayList<RefuseInfo>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        ((TextView) findViewById(R.id.pingan_head_tittle)).setText(getTitleId());
        findViewById(R.id.pingan_head_left_lin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView listView = (ListView) findViewById(R.id.pingan_act_invite_lv);
        listView.setAdapter(adapter);
        listView.setEmptyView(findViewById(R.id.pingan_act_invite_empty));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showRefusals(refusals.get(position));
            }
        });
        // This is a virtual call, so a subclass's loadInvites runs here, before any of the
        // subclass's own onCreate code that follows super.
        loadInvites(new RequestParams());
    }

    protected int getLayoutId() {
        return R.layout.pingan_activity_invite_list;
    }

    protected int getTitleId() {
        return R.string.invite_list_title;
    }

    protected void loadInvites(RequestParams params) {
        SnapHttpClient.pinganpost(inviteListUrl, params, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                showLoading();
            }

            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                // A non-success code only shows the server's "msg"; the rows already shown stay in
                // place.
                if (!PingAnUtils.isNetSuccess(MyJsonUtils.getString(response, "code"))) {
                    showToast(MyJsonUtils.getString(response, "msg"));
                    return;
                }
                adapter.clear();
                refusals.clear();
                JSONArray data = MyJsonUtils.getJSONArray(response, "data");
                // A missing "data" array leaves the list empty, so the empty view shows.
                for (int i = 0; data != null && i < data.length(); i++) {
                    JSONObject invite = data.optJSONObject(i);
                    ArrayList<RefuseInfo> refused = new ArrayList<RefuseInfo>();
                    JSONArray refuseList = MyJsonUtils.getJSONArray(invite, "refuseList");
                    // A missing "refuseList" gives an empty list, and the row then carries no
                    // refusal count.
                    for (int j = 0; refuseList != null && j < refuseList.length(); j++) {
                        refused.add(MyJsonUtils.fromJson(refuseList.optJSONObject(j).toString(), RefuseInfo.class));
                    }
                    refusals.add(refused);
                    // The row text is the title and invite time on two lines, plus a third line
                    // with the refusal count when at least one person refused.
                    String row = MyJsonUtils.getString(invite, "title") + "\n" + MyJsonUtils.getString(invite, "inviteTime");
                    if (!refused.isEmpty()) {
                        row += "\n" + getString(R.string.invite_list_refused, refused.size());
                    }
                    adapter.add(row);
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Throwable error, String content) {
                showToast(getString(R.string.request_error));
            }

            @Override
            public void onFinish() {
                hideLoading();
            }
        });
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void showRefusals(ArrayList<RefuseInfo> refused) {
        // Rows with no refusals ignore the tap.
        if (refused.isEmpty()) {
            return;
        }
        // RefuseListActivity reads the refusals as element 0 of the list under "list".
        ArrayList list = new ArrayList();
        list.add(refused);
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("list", list);
        Intent intent = new Intent(this, RefuseListActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void showToast(String msg) {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }
}
