/*
 * Collects the fields of a new project, checks them, and posts them to the project-add endpoint.
 * The fields are a name, start and end dates, participants, reporters, a remark and an ordered
 * list of stages. Both dates come from one shared DatePicker popup, and DateType picks the field
 * it fills before it is shown. Participants, reporters and stages come back through
 * onActivityResult from ShowPersonActivity and AddStageActivity under request codes 2, 3 and 1.
 * Stages are kept in stageData, which backs the stage list adapter and is turned into JSON when
 * the project is submitted. The save button runs a chain of checks in onClick and calls
 * createProject only when every check passes and no post is in flight.
 */
package com.neusoft.snap.pingan.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.pingan.R;
import com.neusoft.snap.pingan.adapter.ProjectStageAdapter;
import com.neusoft.snap.pingan.utils.PingAnNetMethod;
import com.neusoft.snap.pingan.utils.PingAnUtils;
import com.neusoft.snap.pingan.views.MyListView;
import com.neusoft.snap.utils.SnapHttpClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 项目创建界面
 */
public class CreateProjectActivity extends NmafFragmentActivity implements View.OnClickListener {
    private LinearLayout AddStage, PlayersLin, ReportManLin;
    private EditText ProjectName, Remark;
    private TextView StartTime, EndTime, PlayersTxt, ReportManTxt;
    private MyListView stageLv;
    /**
     * Each stage map holds "name", "date", "aim", "progress" and "height" as strings, and list
     * order is stage order. The same list object is shared with stageAdapter, so every change must
     * be followed by notifyDataSetChanged.
     */
    private List<HashMap<String, String>> stageData;
    private ProjectStageAdapter stageAdapter;
    private String CraeteProjectUrl = PingAnUtils.Url_PingAn + "mobile/project/add";
    /**
     * Index 0 holds the participant ids from request code 2 and index 1 holds the reporter ids
     * from request code 3. Each stays null until its picker returns, and they are sent as
     * "players" and "reporters".
     */
    private String[] PlayersMap = new String[2];
    /**
     * Set before the post and cleared in both response callbacks, so repeated taps on save send at
     * most one request at a time.
     */
    private boolean isRequest = false;
    /**
     * Row height unit in pixels, read in onCreate. Each stage's stored "height" count is
     * multiplied by it when the stage list is sized.
     */
    private int px = 60;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pingan_activity_create_project);
        // Empties the shared member list so picks made on an earlier screen do not carry over.
        SnapApplication.getTeleMemberList().clear();

        SharedPreferences db = getSharedPreferences(
                PingAnUtils.PingAnShare, Context.MODE_PRIVATE);
         // Falls back to 60 when the preference has never been written.
         px = db.getInt(
                PingAnUtils.WindowHeight, 60);
        Log.e("屏幕高度"," 行高:"+px);
        initView();
        initPopView();
        initAdapter();
    }

    private void initView() {
        ((TextView) findViewById(R.id.pingan_head_txt_tittle)).setText("新建项目");
        findViewById(R.id.pingan_head_txt_left)
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });

        // A separate inflated copy of the layout, used only as the anchor view passed to
        // showAtLocation for the date popup.
        mView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.pingan_activity_create_project, null);

        ProjectName = (EditText) findViewById(R.id.pingan_activity_create_project_project_name);
        StartTime = (TextView) findViewById(R.id.pingan_activity_create_project_start_time);
        EndTime = (TextView) findViewById(R.id.pingan_activity_create_project_end_time);
        PlayersTxt = (TextView) findViewById(R.id.pingan_activity_create_project_players_txt);
        ReportManTxt = (TextView) findViewById(R.id.pingan_activity_create_project_report_person_txt);
        AddStage = (LinearLayout) findViewById(R.id.pingan_activity_create_project_add_stage);
        Remark = (EditText) findViewById(R.id.pingan_activity_create_project_remark);
        PlayersLin = (LinearLayout) findViewById(R.id.pingan_activity_create_project_players_lin);
        ReportManLin = (LinearLayout) findViewById(R.id.pingan_activity_create_project_report_person_lin);

        findViewById(R.id.pingan_activity_create_invite_end_time_lin).setOnClickListener(this);
        findViewById(R.id.pingan_activity_create_invite_start_time_lin).setOnClickListener(this);
        PlayersLin.setOnClickListener(this);
        ReportManLin.setOnClickListener(this);
        findViewById(R.id.pingan_head_txt_right).setOnClickListener(this);
        AddStage.setOnClickListener(this);
    }

    private View popDateView, mView;
    private PopupWindow popSelectDate;

    /**
     * Builds the date popup once; the same picker, title and save button serve both date rows,
     * told apart by DateType.
     */
    private void initPopView() {
        popDateView = getLayoutInflater().inflate(R.layout.pingan_popwindow_select_date, null);
        popSelectDate = new PopupWindow(popDateView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // Save and cancel both close the popup through dismiss(), so this listener restores full
        // window opacity on either path.
        popSelectDate.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                Log.e("时间选择器消失", "改变背景颜色");
                changeBgColor(false);
            }
        });
        dpDate = (DatePicker) popDateView.findViewById(R.id.pop_date_select_date);
        // The minimum is now minus one second, so days before today cannot be picked.
        dpDate.setMinDate(System.currentTimeMillis() - 1000);
        Log.e("CreateInviteActivity", "initDatePop设置标题");
        DateTittle = (TextView) popDateView.findViewById(R.id.pop_date_select_tittle);
        popDateView.findViewById(R.id.pop_date_save_date).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int year = dpDate.getYear();
                // DatePicker months are zero-based, so one is added before formatting; picking the
                // third month gives getMonth() 2 and month 3.
                int month = dpDate.getMonth() + 1;
                int day = dpDate.getDayOfMonth();
                // DateType 1 writes the start field and 2 writes the end field; any other value
                // only closes the popup.
                switch (DateType) {
                    case 1:
                        StartTime.setText(PingAnNetMethod.ChangeDate(year, month, day));
                        break;
                    case 2:
                        EndTime.setText(PingAnNetMethod.ChangeDate(year, month, day));
                        break;
                }
                popSelectDate.dismiss();
            }
        });
        popDateView.findViewById(R.id.pop_date_cancel_date).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popSelectDate.dismiss();
            }
        });
    }

    /**
     * An alpha of 0.4 dims the whole activity window while the popup is open, and 1.0 restores it.
     * onClick dims before showing the popup and the dismiss listener undoes it.
     */
    private void changeBgColor(boolean pop) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        if (pop) {
            lp.alpha = 0.4f;
            getWindow().setAttributes(lp);
        } else {
            lp.alpha = 1.0f;
            getWindow().setAttributes(lp);
        }
    }

    /**
     * Set to 1 or 2 in onClick just before the popup is shown, and read by the popup's save
     * button.
     */
    private int DateType;
    private DatePicker dpDate;
    private TextView DateTittle;

    /**
     * Expects text that splits on "-" into numeric year, month and day, in that order. A month of
     * 3 in the text becomes 2 for updateDate because the picker counts months from zero. Fewer
     * than three parts, or a part that is not a number, throws.
     */
    private void initShowPopDate(String date) {
        String[] dateStr = date.split("-");
        int year = Integer.parseInt(dateStr[0]);
        int month = Integer.parseInt(dateStr[1]);
        int day = Integer.parseInt(dateStr[2]);
        month -= 1;
        dpDate.updateDate(year, month, day);
    }

    public void hideSoftInputView() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(ProjectName.getWindowToken(), 0);
    }

    private void initAdapter() {
        stageLv = (MyListView) findViewById(R.id.pingan_activity_create_project_stage_lv);
        stageData = new ArrayList<HashMap<String, String>>();

        stageAdapter = new ProjectStageAdapter(this, stageData);
        stageLv.setAdapter(stageAdapter);
        stageLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Tapping a row opens the stage editor in edit mode (type 2) for that position.
                goStage(2, i);
            }
        });
        // Sums height times px over every stage except index i, then removes i. Skipping i before
        // the removal gives the same total as summing the list afterwards. Example: heights 1, 2
        // and 3 with px 60, deleting index 1, gives 60 + 180 = 240. That total is passed on as the
        // extra height to which setListViewHeightBasedOnChildren adds the measured rows.
        stageAdapter.setBack(new ProjectStageAdapter.ProjectStageDeleteBack() {
            @Override
            public void delete(int i) {
                int allPx=0;
                for(int a=0;a<stageData.size();a++){
                    if(i!=a){
                        allPx+=Integer.parseInt(stageData.get(a).get("height"))*px;
                    }
                }
                stageData.remove(i);
                stageAdapter.notifyDataSetChanged();
                setListViewHeightBasedOnChildren(stageLv,allPx);
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Both date rows share one popup: each sets the title and DateType, preloads the
            // picker from the row's current text, dims the window, then shows the popup centered.
            case R.id.pingan_activity_create_invite_end_time_lin:
                DateTittle.setText("结束日期");
                DateType = 2;

                String eDate = EndTime.getText().toString().trim();
                // Only text longer than five characters is parsed; shorter text leaves the picker
                // at whatever date it last held.
                if (eDate != null && eDate.length() > 5) {
                    initShowPopDate(eDate);
                }
                changeBgColor(true);
                popSelectDate.showAtLocation(mView, Gravity.CENTER, 0, 0);
                break;
            case R.id.pingan_activity_create_invite_start_time_lin:
                hideSoftInputView();
                DateTittle.setText("开始日期");
                DateType = 1;

                String sDate = StartTime.getText().toString().trim();
                if (sDate != null && sDate.length() > 5) {
                    initShowPopDate(sDate);
                }
                changeBgColor(true);
                popSelectDate.showAtLocation(mView, Gravity.CENTER, 0, 0);
                break;
            case R.id.pingan_activity_create_project_players_lin:
                // Participant and reporter rows open the same person picker. The "from" extra and
                // the request code (2 or 3) decide which branch of onActivityResult stores the
                // pick.
                Intent intent = new Intent();
                intent.putExtra("from", 2);
                intent.setClass(CreateProjectActivity.this, ShowPersonActivity.class);
                startActivityForResult(intent, 2);
                break;
            case R.id.pingan_activity_create_project_report_person_lin:
                Intent intent2 = new Intent();
                intent2.putExtra("from", 3);
                intent2.setClass(CreateProjectActivity.this, ShowPersonActivity.class);
                startActivityForResult(intent2, 3);
                break;
            case R.id.pingan_activity_create_project_add_stage:
                // Passing the current size as the position makes a new stage land at the end of
                // the list.
                goStage(1, stageData.size());
                break;
            case R.id.pingan_head_txt_right:
                // Checks run in a fixed order and only the first failure shows its toast. The
                // order is: name of 1 to 99 characters, start and end set and not equal to the
                // PingAnUtils.setTime text, end and start accepted by PingAnUtils.judgeDate,
                // participants and reporters chosen, remark under 500 characters, then 2 to 9
                // stages.
                if (ProjectName.getText().toString().trim().length() > 0) {
                    if (ProjectName.getText().toString().trim().length() < 100) {
                        if (StartTime.getText().toString().trim().length() > 0 && !StartTime.getText().toString().trim().equals(PingAnUtils.setTime)) {
                            if (EndTime.getText().toString().trim().length() > 0 && !EndTime.getText().toString().trim().equals(PingAnUtils.setTime)) {
                                if (PingAnUtils.judgeDate(EndTime.getText().toString().trim(), StartTime.getText().toString().trim())) {
                                    if (PlayersTxt.getText().toString().trim().length() > 0) {
                                        if (ReportManTxt.getText().toString().trim().length() > 0) {
                                            if (Remark.getText().toString().trim().length() < 500) {
                                                if (stageData.size() > 1) {
                                                    if (stageData.size() < 10) {
                                                        // Stage dates are then checked against the project
                                                        // span: the first stage against the start date, each
                                                        // stage against the one before it through
                                                        // judgeDate(), and the last stage against the end
                                                        // date. judgeDate() shows its own toast when it
                                                        // fails, which is why its branch has no else.
                                                        if (PingAnUtils.judgeDate(stageData.get(0).get("date"), StartTime.getText().toString().trim())) {
                                                            if (judgeDate()) {
                                                                if (PingAnUtils.judgeDate(EndTime.getText().toString().trim(),
                                                                        stageData.get(stageData.size() - 1).get("date"))) {
                                                                    //创建项目
                                                                    if (!isRequest) {
                                                                        createProject();
                                                                    }
                                                                } else {
                                                                    Toast.makeText(getApplicationContext(), "项目最后阶段日期不能大于项目结束日期", Toast.LENGTH_SHORT).show();
                                                                }
                                                            }
                                                        } else {
                                                            Toast.makeText(getApplicationContext(), "项目阶段一日期不能小于开始日期", Toast.LENGTH_SHORT).show();
                                                        }

                                                    } else {
                                                        Toast.makeText(getApplicationContext(), "项目阶段不能超过十个", Toast.LENGTH_SHORT).show();
                                                    }
                                                } else {
                                                    Toast.makeText(getApplicationContext(), "项目阶段不能小于两个", Toast.LENGTH_SHORT).show();
                                                }
                                            } else {
                                                Toast.makeText(getApplicationContext(), "备注长度超过500,请重新输入", Toast.LENGTH_SHORT).show();
                                            }
                                        } else {
                                            Toast.makeText(getApplicationContext(), "汇报人不能为空", Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        Toast.makeText(getApplicationContext(), "参与人不能为空", Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(getApplicationContext(), "结束日期不能小于开始日期", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), "结束时间不能为空", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "开始时间不能为空", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "项目名称长度超过100,请重新输入", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "项目名称不能为空", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * 选择项目阶段
     *
     * @param type     1为新建, 2为修改
     * @param position 阶段位置
     */
    private void goStage(int type, int position) {
        // For type 1 only the type and position are sent. For type 2 the stage's current name,
        // date, aim and progress are sent as well. The editor's result comes back under request
        // code 1, carrying the type and position that onActivityResult uses to add or overwrite
        // the stage.
        Intent intent = new Intent();
        intent.putExtra("type", type);
        intent.putExtra("position", position);
        if (type == 2) {
            intent.putExtra("name", stageData.get(position).get("name"));
            intent.putExtra("date", stageData.get(position).get("date"));
            intent.putExtra("aim", stageData.get(position).get("aim"));
            intent.putExtra("progress", stageData.get(position).get("progress"));
        }
        intent.setClass(this, AddStageActivity.class);
        startActivityForResult(intent, 1);
    }

    /**
     * 判断所有的项目阶段时间是否正确
     *
     * @return
     */
    private boolean judgeDate() {
        // Returns true only when every adjacent pair of stage dates passes PingAnUtils.judgeDate,
        // with the later stage passed first; isOk is set on reaching the last pair at i == size -
        // 2. With fewer than two stages the loop never runs and false is returned; onClick has
        // already required at least two.
        boolean isOk = false;
        int size = stageData.size();
        for (int i = 0; i < size - 1; i++) {
            if (PingAnUtils.judgeDate(stageData.get(i + 1).get("date"), stageData.get(i).get("date"))) {
                Log.e("时间排序正确", "位置: " + i);
                if (i == size - 2) {
                    isOk = true;
                    Log.e("时间排序正确,并且是最后一个", "位置: " + i + "  isOk:" + isOk);
                    break;
                }
            } else {
                // The first pair that fails shows a toast and stops the loop, leaving isOk false.
                Toast.makeText(getApplicationContext(), "项目阶段时间内时间错乱", Toast.LENGTH_SHORT).show();
                break;
            }
        }
        Log.e("时间排序正确", "返回");
        return isOk;
    }

    /**
     * 创建项目
     */
    private void createProject() {
        // Set before the request is built, so onClick ignores a second tap while the post is
        // pending.
        isRequest = true;
        RequestParams params = new RequestParams();
        params.put("projectName", ProjectName.getText().toString().trim());
        params.put("startDate", StartTime.getText().toString().trim());
        params.put("endDate", EndTime.getText().toString().trim());
        params.put("players", PlayersMap[0]);
        params.put("reporters", PlayersMap[1]);

        JSONArray arr = new JSONArray();
        try {
            // Stage keys are renamed for the server: "date" is sent as "endDate" and "aim" as
            // "target". The array keeps stageData order.
            for (int i = 0; i < stageData.size(); i++) {
                JSONObject obj = new JSONObject();
                obj.put("name", stageData.get(i).get("name").toString());
                obj.put("endDate", stageData.get(i).get("date").toString());
                obj.put("target", stageData.get(i).get("aim").toString());
                obj.put("progress", stageData.get(i).get("progress").toString());
                arr.put(obj);
            }
        } catch (JSONException e) {
            // If a JSONException is thrown, the array holds only the stages added before it, and
            // it is still sent.
            Log.e("传输项目阶段", "json封装出错");
        }
        Log.e("项目阶段数据", arr.toString());
        params.put("projectStageData", arr.toString());
        params.put("remark", Remark.getText().toString().trim());

        Log.e("创建项目", "项目名称：" + ProjectName.getText().toString().trim() + "url:" + CraeteProjectUrl +
                " 参与人：" + PlayersMap[0] + " 汇报人：" + PlayersMap[1]);
        SnapHttpClient.pinganpost(CraeteProjectUrl, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                super.onSuccess(statusCode, response);
                // Both callbacks clear isRequest first, so the user can tap save again after a
                // failed attempt.
                isRequest = false;
                try {
                    // The response is parsed again from its string form. A missing "code" throws
                    // JSONException, which leads to the failure toast.
                    JSONObject obj = new JSONObject(response.toString());
                    Log.e("创建项目返回", response.toString());
                    String status = obj.getString("code");
                    if (PingAnUtils.isNetSuccess(status)) {
                        Intent intent = new Intent();
                        intent.putExtra("toast", "新建项目成功");
                        // On success the caller receives RESULT_OK with a "toast" extra, and this
                        // screen closes.
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        // Every caller passes 0, so only the failure text is shown from here.
                        showToast(0);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showToast(0);
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                isRequest = false;
                showToast(0);
            }
        });
    }

    /**
     * Type 1 picks the success text; any other value picks the failure text.
     */
    private void showToast(int type) {
        String toastStr = "";
        if (type == 1) {
            toastStr = "创建项目成功";
        } else {
            toastStr = "创建项目失败,请重试";
        }
        Toast.makeText(getApplicationContext(), toastStr, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        // Empties the shared selection lists in SnapApplication so the next screen starts with
        // none.
        SnapApplication.getTeleMemberList().clear();
        SnapApplication.getPlayersList().clear();
        SnapApplication.getReportManList().clear();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // Only RESULT_OK results are read, and data and its extras are used without a null
            // check. Each picker must therefore return a filled intent along with RESULT_OK.
            Bundle bundle = data.getExtras();
            // Request code 2 fills the participants and 3 the reporters. Each stores the returned
            // "id" for the request and shows the returned "name".
            if (requestCode == 2) {
                PlayersMap[0] = bundle.getString("id");
                PlayersTxt.setText(bundle.getString("name"));
            } else if (requestCode == 3) {
                PlayersMap[1] = bundle.getString("id");
                ReportManTxt.setText(bundle.getString("name"));
            } else if (requestCode == 1) {
                int type = bundle.getInt("type");
                int position = bundle.getInt("position");
                String name = bundle.getString("name");
                String date = bundle.getString("date");
                String aim = bundle.getString("aim");
                String progress = bundle.getString("progress");
                // The returned height is reduced by two before it is stored; a returned 5 is
                // stored as "3", which is later multiplied by px.
                int height = bundle.getInt("height")-2;
                // An empty aim or progress is replaced by this placeholder, so createProject sends
                // non-empty target and progress text for every stage.
                String temp = "暂无";
                // Type 1 appends a new map. Type 2 overwrites the keys of the map already at that
                // position, so the same map object stays in the list.
                if (type == 1) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("name", name);
                    map.put("date", date);
                    if (aim.length() > 0) {
                        map.put("aim", aim);
                    } else {
                        map.put("aim", temp);
                    }
                    if (progress.length() > 0) {
                        map.put("progress", progress);
                    } else {
                        map.put("progress", temp);
                    }
                    map.put("height",String.valueOf(height));
                    stageData.add(map);
                } else if (type == 2) {
                    stageData.get(position).put("name", name);
                    stageData.get(position).put("date", date);
                    if (aim.length() > 0) {
                        stageData.get(position).put("aim", aim);
                    } else {
                        stageData.get(position).put("aim", temp);
                    }
                    if (progress.length() > 0) {
                        stageData.get(position).put("progress", progress);
                    } else {
                        stageData.get(position).put("progress", temp);
                    }
                    stageData.get(position).put("height",String.valueOf(height));
                }
                stageAdapter.notifyDataSetChanged();

                Log.e(position+"行的高度",""+px*height);
                // Both branches come to height times px summed over the stages; with a single new
                // stage, that is that stage's height times px alone. Example: heights 1 and 3 with
                // px 60 give 240.
                int allPx=0;
                if(type==1){
                    if(stageData.size()>1){
                        for(int i=0;i<stageData.size();i++){
                            allPx+=Integer.parseInt(stageData.get(i).get("height"))*px;
                        }
                    }else{
                        allPx += px*height;
                    }
                }else if(type==2){
                    for(int i=0;i<stageData.size();i++){
                        allPx+=Integer.parseInt(stageData.get(i).get("height"))*px;
                    }
                }
                Log.e("总高度",""+allPx);
            }
        }
    }

    /**
     * Starts from the given extra height, adds the measured height of every row the adapter
     * builds, adds one divider height for each gap between rows, and sets the sum as the list's
     * fixed height. Example: extra 240, two rows of 100 each and a divider of 2 give 240 + 200 + 2
     * = 442.
     */
    private void setListViewHeightBasedOnChildren(ListView listView,int height) {
        // 获取ListView对应的Adapter
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter != null) {
            int totalHeight = height;
            for (int i = 0; i < listAdapter.getCount(); i++) { // listAdapter.getCount()列表项的总数。
                View listItem = listAdapter.getView(i, null, listView);
                // A spec of 0 means UNSPECIFIED with size 0, so each row reports its natural size.
                listItem.measure(0, 0); // 计算子项View 的宽高
                totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
            }

            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
            listView.setLayoutParams(params);
        }
    }
}
