/*
 * Shows the server's project list and lets the user create or delete projects, reloading the whole
 * list after each change. loadProjects posts to the list endpoint and, on a success code, refills
 * projects with one map per project; the adapter renders that same list object. Creating goes
 * through CreateProjectActivity with startActivityForResult, and onActivityResult reloads on
 * RESULT_OK. A delete comes back from the adapter as a row index; it is turned into the project id
 * and posted, and a success answer triggers a reload.
 */
package com.neusoft.snap.pingan.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.snap.pingan.R;
import com.neusoft.snap.pingan.adapter.ProjectListAdapter;
import com.neusoft.snap.pingan.utils.PingAnUtils;
import com.neusoft.snap.utils.MyJsonUtils;
import com.neusoft.snap.utils.SnapHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The user's projects (work tab). "New" opens CreateProjectActivity and reloads when a project
 * was created; a not-started project that the user launched can be deleted from its row.
 */
public class ProjectListActivity extends NmafFragmentActivity implements View.OnClickListener {

    /**
     * Request code that ties onActivityResult to the create screen.
     */
    private static final int REQ_CREATE_PROJECT = 1;

    private String projectListUrl = PingAnUtils.Url_PingAn + "mobile/project/list";
    private String projectDeleteUrl = PingAnUtils.Url_PingAn + "mobile/project/delete";
    /**
     * Shared with the adapter, which is built over this same list, so every change must be
     * followed by notifyDataSetChanged. Each map holds the keys id, Name, type and luancher,
     * copied from projectId, projectName, type and luancher in the response.
     */
    private final List<HashMap<String, String>> projects = new ArrayList<HashMap<String, String>>();
    private ProjectListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pingan_activity_project_list);
        ((TextView) findViewById(R.id.pingan_head_tittle)).setText(R.string.project_list_title);
        findViewById(R.id.pingan_head_left_lin).setOnClickListener(this);
        TextView tvNew = (TextView) findViewById(R.id.pingan_head_txt_right);
        tvNew.setText(R.string.project_list_new);
        tvNew.setOnClickListener(this);
        adapter = new ProjectListAdapter(this, projects);
        // The adapter reports a delete by row position and the id is looked up here, so projects
        // must still match the rows shown when the callback fires.
        adapter.setBack(new ProjectListAdapter.ProjectDelteBack() {
            @Override
            public void delete(int index) {
                deleteProject(projects.get(index).get("id"));
            }
        });
        ListView listView = (ListView) findViewById(R.id.pingan_act_project_list_lv);
        listView.setAdapter(adapter);
        listView.setEmptyView(findViewById(R.id.pingan_act_project_list_empty));
        // First load; later loads happen only after a delete or a create.
        loadProjects();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.pingan_head_left_lin) {
            onBackPressed();
        } else if (id == R.id.pingan_head_txt_right) {
            startActivityForResult(new Intent(this, CreateProjectActivity.class), REQ_CREATE_PROJECT);
        }
    }

    private void loadProjects() {
        SnapHttpClient.pinganpost(projectListUrl, new RequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                showLoading();
            }

            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                // On a non-success code the old rows stay, since the list is cleared only after
                // this check.
                if (!PingAnUtils.isNetSuccess(MyJsonUtils.getString(response, "code"))) {
                    showToast(MyJsonUtils.getString(response, "msg"));
                    return;
                }
                // Cleared rather than appended to, so a reload after a delete or a create replaces
                // the rows instead of duplicating them.
                projects.clear();
                JSONArray data = MyJsonUtils.getJSONArray(response, "data");
                for (int i = 0; data != null && i < data.length(); i++) {
                    JSONObject project = data.optJSONObject(i);
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("id", MyJsonUtils.getString(project, "projectId"));
                    map.put("Name", MyJsonUtils.getString(project, "projectName"));
                    map.put("type", MyJsonUtils.getString(project, "type"));
                    map.put("luancher", MyJsonUtils.getString(project, "luancher"));
                    projects.add(map);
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

    private void deleteProject(String projectId) {
        RequestParams params = new RequestParams();
        params.put("projectId", projectId);
        SnapHttpClient.pinganpost(projectDeleteUrl, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                // Nothing is removed locally: the deleted row disappears only through the reload,
                // so the list mirrors the server.
                if (PingAnUtils.isNetSuccess(MyJsonUtils.getString(response, "code"))) {
                    loadProjects();
                } else {
                    showToast(MyJsonUtils.getString(response, "msg"));
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                showToast(getString(R.string.request_error));
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK from the create screen reloads, and cancelling leaves the list as it
        // is. The result carries the message to show in its "toast" extra.
        if (requestCode == REQ_CREATE_PROJECT && resultCode == RESULT_OK) {
            showToast(data.getStringExtra("toast"));
            loadProjects();
        }
    }

    private void showToast(String msg) {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }
}
