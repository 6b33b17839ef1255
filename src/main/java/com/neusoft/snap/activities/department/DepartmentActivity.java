/*
 * Shows all departments in a pinned-header list, split into the user's own departments
 * (memberState true) and the others, with a search box that filters both groups. On first launch,
 * when the "dept" flag in the "config" preferences is true, the list is downloaded from
 * "dept/list"; later launches load it from DeptsDao on a background thread. Pull-to-refresh
 * downloads the list again. Each successful download is written to the database on a background
 * thread. Worker results reach the UI through mHandler, which runs on the main thread because it
 * is created while the activity is constructed.
 */
package com.neusoft.snap.activities.department;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.snap.R;
import com.neusoft.snap.adapters.AllDeptsAdapter;
import com.neusoft.snap.db.dao.DeptsDao;
import com.neusoft.snap.utils.CharacterParser;
import com.neusoft.snap.utils.ChineseToPinyin;
import com.neusoft.snap.utils.Reflection;
import com.neusoft.snap.utils.SnapHttpClient;
import com.neusoft.snap.views.PinnedHeaderListView;
import com.neusoft.snap.views.RefreshableView;
import com.neusoft.snap.views.SearchEditText;
import com.neusoft.snap.vo.DeptListVO;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DepartmentActivity extends NmafFragmentActivity implements
		View.OnClickListener {
	
    private RelativeLayout leftLayout;
    //返回按钮
    private Button btnLeft;
    //搜索栏
	private SearchEditText mSearchEditText;
	//部门List
	private PinnedHeaderListView mPinnedHeaderListView;
	//部门List适配器
	private AllDeptsAdapter mAdapter;
	//部门数据库操作类
	private DeptsDao  mDeptsDao;
	private View mView;
	//部门获取url
	private String ALL_DEPT_URL ="dept/list";
	//我的部门集合
	private List<DeptListVO> myDepts = new ArrayList<DeptListVO>();
	//其它部门集合
	private List<DeptListVO> otherDepts = new ArrayList<DeptListVO>();
	private CharacterParser characterParser;
	//上下拉刷新view
	private RefreshableView refreshableView;
	/**
	 * Cleared by the saving thread while it writes, so a download that finishes during a save
	 * skips its own save.
	 */
	private boolean ableToRefresh = true;//是否支持刷新
	
	private TextView noDataText;
	
	SharedPreferences sp;
	
	boolean isFirst;
	//部门数据集合
	private List<DeptListVO> mDepts = new ArrayList<DeptListVO>();
	
	
	Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch(msg.what) {
			// Sent after a pull-to-refresh download; it reuses the adapter if one already exists.
			case 1: 
				if (mAdapter == null) {
					mAdapter = new AllDeptsAdapter(DepartmentActivity.this, myDepts, otherDepts);
					mPinnedHeaderListView.setAdapter(mAdapter);
				} else {
					mAdapter.updateListView(myDepts, otherDepts);
				}
				mAdapter.notifyDataSetChanged();
				// 隐藏刷新视图
				refreshableView.finishRefreshing();
				break;
			// Sent after the database load. The adapter is built only when at least one department
			// was found, but the search listener is attached either way.
			case 2:
				if(mDepts.size() > 0){
					myDepts = mDeptsDao.getMyDepts();
					otherDepts = mDeptsDao.getOtherDepts();
					mAdapter = new AllDeptsAdapter(DepartmentActivity.this,
							mDeptsDao.getMyDepts(),mDeptsDao.getOtherDepts());
					mPinnedHeaderListView.setAdapter(mAdapter);
				}
				initListeners();
				break;
			// Sent for a non-zero response code or a JSON error.
			case 3: Toast.makeText(DepartmentActivity.this, "获取失败", 1000).show(); break;	
			case 4: Toast.makeText(DepartmentActivity.this, "获取失败", 1000).show(); break;
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.department_layout);

		characterParser = CharacterParser.getInstance();
		mDeptsDao = new DeptsDao(this);
		initView();
		sp = getSharedPreferences("config", Context.MODE_PRIVATE);
		// Defaults to true, so a missing preference triggers a network load.
		isFirst = sp.getBoolean("dept", true);
		//判断是否是第一次登录，
		if (isFirst) {
			// Any flag other than "1" takes the initial-load path: the adapter is built inside the
			// callback and the first-launch preference is cleared.
			httpRequest("0");
		} else {
			//从数据库获取部门数据
			getAllDeptsFromPhone();
		}
	}

	public void initView() {
		
		leftLayout = (RelativeLayout) findViewById(R.id.headLeftLayout);
		leftLayout.setOnClickListener(this);

		
		mSearchEditText = (SearchEditText) findViewById(R.id.filter_edit);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mSearchEditText.getWindowToken(), 0);
		
		mPinnedHeaderListView = (PinnedHeaderListView) findViewById(R.id.dept_list);
		refreshableView = (RefreshableView) findViewById(R.id.dept_refreshable_view);
		noDataText = (TextView) findViewById(R.id.no_data_text);
		refreshableView.setOnRefreshListener(new RefreshableView.PullToRefreshListener() {
			@Override
			public void onRefresh() {
				// Flag "1" sends the result through handler case 1 and leaves the preference
				// untouched.
				httpRequest("1");
			}

			@Override
			public void onPreRefresh() {
			}

			@Override
			public void onPostRefresh() {

			}
		}, 0);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.headLeftLayout:
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mSearchEditText.getWindowToken(), 0);
			break;
		}
	}
	
	/**
	 * 获取所有部门
	 */
	public void httpRequest(final String flag){
		SnapHttpClient.get(ALL_DEPT_URL, null, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				try {
					if (response.getInt("code") == 0) {
						JSONArray array = response.getJSONArray("result");
						// New lists are allocated for each response, and the search filter later
						// reads these fields.
						myDepts = new ArrayList<DeptListVO>();
						otherDepts = new ArrayList<DeptListVO>();
						mDepts = new ArrayList<DeptListVO>();
						for (int i = 0; i < array.length(); i++) {
							DeptListVO vo = (DeptListVO) Reflection
									.getVOFromJSONObject(array.getJSONObject(i),
											DeptListVO.class);
							if (vo != null) {
								// Non-null records go into mDepts and also into one of the two
								// groups, chosen by memberState; null records are dropped.
								if (vo.getMemberState()) {
									myDepts.add(vo);
									mDepts.add(vo);
								} else {
									otherDepts.add(vo);
									mDepts.add(vo);
								}
							}
						}
						if("1".equals(flag)){
							Message mMsg = new Message();
							mMsg.what = 1;
							mHandler.sendMessage(mMsg);
						}else{
							mAdapter = new AllDeptsAdapter(DepartmentActivity.this,myDepts,otherDepts);
							mPinnedHeaderListView.setAdapter(mAdapter);
							// The flag is cleared only after a successful initial download, so a
							// failed first download is retried on the next launch.
							sp = getSharedPreferences("config", Context.MODE_PRIVATE);
			        		SharedPreferences.Editor editor = sp.edit();
			    			//存入数据
			        		editor.putBoolean("dept", false);
			    			//提交修改
			        		editor.commit();
						}
						//将数据保存在数据库
						if(ableToRefresh){
		    				// A copy is passed so the background write is unaffected when mDepts
		    				// is later reassigned.
		    				final List<DeptListVO> deptsToSave = new ArrayList<DeptListVO>(mDepts);
		    				new Thread(new Runnable() {
								@Override
								public void run() {
									ableToRefresh = false;
									saveInfoToDB(deptsToSave);
									mDeptsDao.close();
									ableToRefresh = true;
								}
							}).start();
		    			}
						// Runs after every successful download, so each one attaches another
						// search watcher.
						initListeners();
					} else {
						Message mMsg = new Message();
						mMsg.what = 3;
						mHandler.sendMessage(mMsg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Message mMsg = new Message();
					mMsg.what = 3;
					mHandler.sendMessage(mMsg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			public void onFinish() {
				// 隐藏刷新视图
				refreshableView.finishRefreshing();
			}
		});
	}

	private void initListeners() {
		
		mSearchEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// 更新后的数据,查询时会调用
				filterData(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

		});

	}
	
	/*从数据库查询所有部门*/
	public void getAllDeptsFromPhone(){
		// The groups are emptied before the load; handler case 2 then replaces them from the DAO
		// when data exists.
		if(myDepts.size() > 0){
			myDepts.clear();
		}
		if(otherDepts.size() > 0){
			otherDepts.clear();
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs off the main thread; the result is delivered to the UI as message 2.
				mDepts = mDeptsDao.getAllDepts();
				Message msg = new Message();
				msg.what = 2;
				mHandler.sendMessage(msg);  
				
			}
		}).start();
	}
	
	/*将部门数据放到数据库*/
	private void saveInfoToDB(List<DeptListVO> mDepts){
		
		int count = mDepts.size();
		for(int i = 0; i < count; i ++){
			DeptListVO listVO = mDepts.get(i);
			String memSta;
			// The DAO receives memberState as the string "true" or "false".
			if(listVO.getMemberState()){
				memSta = "true";
			}else{
				memSta = "false";
			}
			mDeptsDao.add(listVO.getDeptId(), listVO.getDeptSmallLogo(), listVO.getName(),memSta);
		}
		
	}
	
	/**
	 * 根据输入内容过滤List中的数据，并显示
	 * @param filterStr
	 */
	private void filterData(String filterStr){
		List<DeptListVO> filterMyList = new ArrayList<DeptListVO>();
		List<DeptListVO> filterOtherList = new ArrayList<DeptListVO>();
		
		// An empty query restores the full groups.
		if(TextUtils.isEmpty(filterStr)){
			filterMyList = myDepts;
			filterOtherList = otherDepts;
			noDataText.setVisibility(View.GONE);
		}else{
			filterMyList.clear();
			filterOtherList.clear();
			for(DeptListVO sortModel : myDepts){
				String name = sortModel.getName();
				// A department matches if its name contains the query, if its full pinyin starts
				// with the query, or if its pinyin initials contain the query.
				if(name.indexOf(filterStr.toString()) != -1 || ChineseToPinyin.getPingYin(name).startsWith(filterStr.toString())
						|| ChineseToPinyin.getPinYinHeadChar(name).contains(filterStr.toString()) ){
					filterMyList.add(sortModel);
				}
			}
			for(DeptListVO sortModel : otherDepts){
				String name = sortModel.getName();
				if(name.indexOf(filterStr.toString()) != -1 || ChineseToPinyin.getPingYin(name).startsWith(filterStr.toString())
						|| ChineseToPinyin.getPinYinHeadChar(name).contains(filterStr.toString()) ){
					filterOtherList.add(sortModel);
				}
			}
		}
		// Before any list has loaded the adapter is null, so the filter only toggles the no-data
		// text.
		if (mAdapter != null) {
			mAdapter.updateListView(filterMyList,filterOtherList);
		}
		// The no-data text appears whenever both groups are empty, including for an empty query
		// when no departments are loaded.
		if (filterMyList.size() == 0 && filterOtherList.size() == 0) {
			noDataText.setVisibility(View.VISIBLE);
		} else {
			noDataText.setVisibility(View.INVISIBLE);
		}
	}
}
