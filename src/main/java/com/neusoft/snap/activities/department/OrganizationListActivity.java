/*
 * Builds each tree level from one HTTP request whose LoadHandler fills two parallel lists,
 * rowDeptIds and rowNames, and then copies the names into the adapter; a click looks up the id at
 * the same position to choose between the member list and the next level. Subclasses override
 * loadData to fetch other department lists and reuse DeptListHandler. In select-member mode
 * navigation uses startActivityForResult, and both a returned result and a back press carry the
 * selection up one screen at a time.
 */
package com.neusoft.snap.activities.department;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.snap.R;
import com.neusoft.snap.activities.im.SelectMembersUtils;
import com.neusoft.snap.utils.MyJsonUtils;
import com.neusoft.snap.utils.SnapHttpClient;
import com.neusoft.snap.utils.SnapToast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The organisation tree, one level a screen. With an empty "deptId" it lists the root
 * departments (dept/organizations); with a department it lists a row for that department's
 * members and its sub-departments (dept/home). A department row opens the next level, the member
 * row the member list.
 * <p>
 * In select-member mode every screen passes the caller's extras on, the current selection under
 * "mySelectUserVOs" included, and hands the selection that the next screen returns back to its
 * own caller.
 */
public class OrganizationListActivity extends NmafFragmentActivity {

    private static final int REQ_CODE_NEXT = 1;

    protected SnapTitleBar titleBar;
    private ArrayAdapter<String> adapter;
    /** One entry per row: the department id, or null for the member row. */
    private final List<String> rowDeptIds = new ArrayList<String>();
    /**
     * Names parallel to rowDeptIds: index i of each list describes row i, which addRow keeps by
     * appending to both together.
     */
    private final List<String> rowNames = new ArrayList<String>();
    /**
     * deptName and memberCount are read from dept/home and passed to the member list; they stay
     * null and 0 on the root screen and on subclass screens, which have no member row.
     */
    private String deptName;
    private int memberCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_organization_list);
        // Saving a selection finishes every screen on the picker stack, this one included.
        if (SelectMembersUtils.isSelectMemberMode(getIntent())) {
            SelectMembersUtils.addToActivityStacks(this);
        }
        titleBar = (SnapTitleBar) findViewById(R.id.title_bar);
        titleBar.setTitle(getString(R.string.organization_title));
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ListView listView = (ListView) findViewById(R.id.organization_list);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        listView.setEmptyView(findViewById(R.id.organization_empty));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Works because the adapter holds exactly rowNames, built in the same order as
                // rowDeptIds.
                String deptId = rowDeptIds.get(position);
                if (deptId == null) {
                    openMembers();
                } else {
                    openDept(deptId);
                }
            }
        });
        loadData();
    }

    protected String getDeptId() {
        String deptId = getIntent().getStringExtra("deptId");
        // A missing extra reads as empty, which loadData treats as the root level.
        return deptId == null ? "" : deptId;
    }

    /** Asks the server for this screen's rows. */
    protected void loadData() {
        RequestParams params = new RequestParams();
        // Example: deptId "" fetches dept/organizations with no parameters; deptId "42" fetches
        // dept/home with deptId=42, and that screen shows a member row followed by its
        // sub-departments.
        if (TextUtils.isEmpty(getDeptId())) {
            SnapHttpClient.get("dept/organizations", params, new DeptListHandler());
        } else {
            params.put("deptId", getDeptId());
            SnapHttpClient.get("dept/home", params, new LoadHandler() {
                @Override
                void onLoaded(JSONObject response) {
                    JSONObject dept = MyJsonUtils.getJSONObject(response, "result");
                    // A reply without a result object leaves the lists cleared, so the screen
                    // shows its empty view.
                    if (dept == null) {
                        return;
                    }
                    deptName = MyJsonUtils.getString(dept, "name");
                    memberCount = MyJsonUtils.getInt(dept, "memberAmount", 0);
                    titleBar.setTitle(deptName);
                    // The member row goes first with a null id, so position 0 opens the member
                    // list on every department screen that loaded.
                    addRow(null, getString(R.string.organization_members, memberCount));
                    addDepts(MyJsonUtils.getJSONArray(dept, "subordinateDepts"));
                }
            });
        }
    }

    /** Reads a department list from "result": [{deptId, name}]. */
    protected class DeptListHandler extends LoadHandler {
        @Override
        void onLoaded(JSONObject response) {
            addDepts(MyJsonUtils.getJSONArray(response, "result"));
        }
    }

    protected abstract class LoadHandler extends JsonHttpResponseHandler {

        abstract void onLoaded(JSONObject response);

        @Override
        public void onStart() {
            showLoading();
        }

        @Override
        public void onSuccess(int statusCode, JSONObject response) {
            // Both lists are cleared before onLoaded so that a reload replaces rows instead of
            // appending; the adapter is refilled only after onLoaded, keeping it and the lists the
            // same length.
            rowDeptIds.clear();
            rowNames.clear();
            onLoaded(response);
            adapter.clear();
            adapter.addAll(rowNames);
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onFailure(Throwable error, String content) {
            // A failure keeps the rows from the last success and only shows a toast.
            SnapToast.showToast(getActivity(), R.string.request_error);
        }

        @Override
        public void onFinish() {
            hideLoading();
        }
    }

    private void addDepts(JSONArray depts) {
        if (depts == null) {
            return;
        }
        for (int i = 0; i < depts.length(); i++) {
            // Entries that are not JSON objects are skipped rather than failing the whole list.
            JSONObject dept = depts.optJSONObject(i);
            if (dept != null) {
                addRow(MyJsonUtils.getString(dept, "deptId"), MyJsonUtils.getString(dept, "name"));
            }
        }
    }

    private void addRow(String deptId, String name) {
        rowDeptIds.add(deptId);
        rowNames.add(name);
    }

    private void openDept(String deptId) {
        Intent intent = nextIntent();
        intent.setClass(this, OrganizationListActivity.class);
        intent.putExtra("deptId", deptId);
        startNext(intent);
    }

    private void openMembers() {
        Intent intent = nextIntent();
        intent.setClass(this, NewOrgMemberListActivity.class);
        intent.putExtra("deptId", getDeptId());
        intent.putExtra("deptName", deptName);
        intent.putExtra("memberCount", memberCount);
        startNext(intent);
    }

    /** The next screen gets this screen's extras: the select mode, its limits and the selection. */
    private Intent nextIntent() {
        // The extras are read from the current intent, so the next screen starts with this
        // screen's selection as onActivityResult last updated it.
        Intent intent = new Intent();
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        return intent;
    }

    private void startNext(Intent intent) {
        // Only select mode waits for a result; plain browsing just opens the next screen.
        if (SelectMembersUtils.isSelectMemberMode(getIntent())) {
            startActivityForResult(intent, REQ_CODE_NEXT);
        } else {
            startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or data-less return keeps the previous selection.
        if (requestCode == REQ_CODE_NEXT && resultCode == RESULT_OK && data != null) {
            // The returned selection becomes this screen's, for the next screen it opens and for
            // its own caller.
            getIntent().putExtra(SelectMembersUtils.EXTRA_KEY_SELECT_USER_VOS,
                    data.getParcelableArrayListExtra(SelectMembersUtils.EXTRA_KEY_SELECT_USER_VOS));
            // If the user then goes back, onBackPressed replaces this result with one built from
            // the updated intent extra, which holds the same selection.
            setResult(RESULT_OK, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Going back in select mode always reports the selection this screen holds, so picks made
        // deeper in the tree survive the way back up.
        if (SelectMembersUtils.isSelectMemberMode(getIntent())) {
            Intent data = new Intent();
            data.putParcelableArrayListExtra(SelectMembersUtils.EXTRA_KEY_SELECT_USER_VOS,
                    getIntent().getParcelableArrayListExtra(SelectMembersUtils.EXTRA_KEY_SELECT_USER_VOS));
            setResult(RESULT_OK, data);
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the addition in onCreate, so a screen leaves the picker stack when it is
        // destroyed.
        if (SelectMembersUtils.isSelectMemberMode(getIntent())) {
            SelectMembersUtils.removeFromActivityStacks(this);
        }
        super.onDestroy();
    }
}
