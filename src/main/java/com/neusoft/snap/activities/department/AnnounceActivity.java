/*
 * Lists the announcements of the organisation whose id comes in the "deptId" extra, with
 * pull-to-refresh and a loading dialog. It loads with flag "0" in onCreate and with "1" in every
 * onResume and refresh, so opening the screen sends two requests. Each response refills allList,
 * which the adapter shares, so a later load only needs notifyDataSetChanged. The add button
 * appears only when the "adminState" extra is true, and it opens AnnouncePublishActivity with the
 * same organisation id; returning from that screen triggers onResume and a reload.
 */
package com.neusoft.snap.activities.department;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.snap.R;
import com.neusoft.snap.adapters.AnnounceAdapter;
import com.neusoft.snap.utils.CheckNetUtil;
import com.neusoft.snap.utils.CustomDialog;
import com.neusoft.snap.utils.Reflection;
import com.neusoft.snap.utils.SnapHttpClient;
import com.neusoft.snap.views.PullToRefreshListView;
import com.neusoft.snap.vo.AnnounceVO;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 组织公告列表
 */
public class AnnounceActivity extends NmafFragmentActivity implements View.OnClickListener {

    private String ANNOUNCE_URL = "dept/announcement/list"; // 公告列表
    private PullToRefreshListView mListView;
    private AnnounceAdapter mAnnounceAdapter;
    private TextView noDataTxt; // 无数据提示
    private Button backBtn; // 标题栏返回按钮
    private LinearLayout backLayout; // 返回布局
    private TextView headText; // 标题栏文本
    private Button addBtn; // 标题栏发表公告按钮
    private RequestParams mParams;
    /**
     * Latest parsed response; allList is the list the adapter holds, refilled in place.
     */
    private List<Object> list = new ArrayList<Object>();
    private List<Object> allList = new ArrayList<Object>();
    private Intent intent;
    private String DEPT_ID = null; // 组织ID
    private boolean ADMIN_STATE = false; // 是否有权限添加公告
    private CustomDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.announcement_layout);
        initView();
        httpRequest("0");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume shows the dialog; onFinish or the no-network branch dismisses it.
        mDialog.show();
        // Hidden before each reload; only an empty result shows it again.
        noDataTxt.setVisibility(View.INVISIBLE);
        httpRequest("1");
    }

    /**
     * 初始化应用
     */
    public void initView() {
        // Created in initView, which onCreate runs before onResume first uses mDialog.
        mDialog = new CustomDialog(this, R.style.CustomDialog);
        intent = getIntent();
        DEPT_ID = intent.getStringExtra("deptId");
        ADMIN_STATE = intent.getBooleanExtra("adminState", false);
        backBtn = (Button) findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);
        headText = (TextView) findViewById(R.id.head_text);
        headText.setText(R.string.announce);
        addBtn = (Button) findViewById(R.id.btn_add_talk);
        // Without admin rights the button stays hidden and never gets a click listener.
        if (ADMIN_STATE) {
            addBtn.setBackgroundResource(R.drawable.announcement_add);
            addBtn.setOnClickListener(this);
        } else {
            addBtn.setVisibility(View.INVISIBLE);
        }
        backLayout = (LinearLayout) findViewById(R.id.back_layout);
        backLayout.setOnClickListener(this);
        noDataTxt = (TextView) findViewById(R.id.nodata_txt);

        mListView = (PullToRefreshListView) findViewById(R.id.announce_list_view); // 公告列表
        mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() { // 下拉刷新监听

            @Override
            public void onRefresh() {
                httpRequest("1");
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back_layout) { // 返回
            finish();
        } else if (id == R.id.back_btn) { // 返回
            finish();
        } else if (id == R.id.btn_add_talk) { // 发表
            intent = new Intent();
            intent.putExtra("deptId", DEPT_ID);
            intent.setClass(AnnounceActivity.this, AnnouncePublishActivity.class);
            startActivity(intent);
        }
    }

    /**
     * 组织公告列表
     * 
     * @param typeFlag
     */
    public void httpRequest(final String typeFlag) {
        // With no network the request is skipped, the dialog is closed, a toast is shown, and the
        // refresh indicator is stopped here because onFinish will not run.
        if (!CheckNetUtil.isNetworkAvailable()) {
            mDialog.dismiss();
            Toast.makeText(AnnounceActivity.this, R.string.noti_nonet_text, 1000).show();
            mListView.onRefreshComplete();
            return;
        }
        mParams = new RequestParams();
        mParams.put("deptId", DEPT_ID);
        SnapHttpClient.get(ANNOUNCE_URL, mParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                try {
                    // 请求成功
                    int code = response.getInt("code");
                    if (code == 0) {
                        JSONObject reObj = response.getJSONObject("result");
                        JSONArray arry = reObj.getJSONArray("announcements");
                        list = Reflection.getVOListFromJSONArray(arry, AnnounceVO.class);
                        if (list.size() > 0) {
                            // The first load, or any load before an adapter exists, builds a new
                            // adapter. Otherwise allList is refilled in place, and because the
                            // adapter holds that same list, a notify is enough.
                            if ("0".equals(typeFlag) || mAnnounceAdapter == null) {
                                allList.clear();
                                allList.addAll(list);
                                mAnnounceAdapter = new AnnounceAdapter(AnnounceActivity.this, allList);
                                mListView.setAdapter(mAnnounceAdapter);
                            } else {
                                allList.clear();
                                allList.addAll(list);
                                mAnnounceAdapter.notifyDataSetChanged();
                            }
                        } else { // 没有公告
                            // An empty result still installs an adapter over the emptied allList
                            // so old announcements disappear, and then it shows the hint.
                            allList.clear();
                            allList.addAll(list);
                            mAnnounceAdapter = new AnnounceAdapter(AnnounceActivity.this, allList);
                            mListView.setAdapter(mAnnounceAdapter);
                            noDataTxt.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFinish() {
                // Runs after success and failure alike, closing the dialog and ending the
                // pull-to-refresh state.
                mDialog.dismiss();
                mListView.onRefreshComplete();
                super.onFinish();
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
            }
        });
    }

}
