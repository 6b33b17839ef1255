/*
 * Shows the department list in a pinned-header list, split into departments the user belongs to
 * and all others. On first run, as recorded by the "dept" flag in the "config" preferences, the
 * data comes from the server. Otherwise it is read from the local database on a background thread.
 * Both paths end in mHandler, which builds or updates the adapter on the handler's thread, while
 * server results are also written to the database on a separate thread. Search-box typing
 * re-filters both lists through filterData once initListeners has run, and pull-to-refresh repeats
 * the server request.
 */
package com.neusoft.snap.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.nmaf.base.NmafBaseFragment;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.snap.R;
import com.neusoft.snap.activities.MainActivity;
import com.neusoft.snap.adapters.AllDeptsAdapter;
import com.neusoft.snap.db.dao.DeptsDao;
import com.neusoft.snap.utils.CharacterParser;
import com.neusoft.snap.utils.ChineseToPinyin;
import com.neusoft.snap.utils.Reflection;
import com.neusoft.snap.utils.SnapHttpClient;
import com.neusoft.snap.views.PinnedHeaderListView;
import com.neusoft.snap.views.RefreshableView;
import com.neusoft.snap.views.SearchEditText;
import com.neusoft.snap.views.slidingmenu.DragLayout;
import com.neusoft.snap.vo.DeptListVO;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 部门页面Fragment
 * 
 */
public class DepartmentFragment extends NmafBaseFragment implements View.OnClickListener {
	private View mView;
	private MainActivity mainActivity;
	private DragLayout dl;
	private Button btnLeft;
	private RelativeLayout leftLayout;
	private SearchEditText mSearchEditText;
	private PinnedHeaderListView mPinnedHeaderListView;
	private RefreshableView refreshableView;
	private SharedPreferences sp;
	/**
	 * Read from the "dept" preference, which is true until a successful first-run request writes
	 * false.
	 */
	private boolean isFirst;
	private TextView noDataText;
	/** 部门数据适配器 */
	private AllDeptsAdapter mAdapter;
	/** 汉字转化为拼音类 */
	private CharacterParser characterParser;
	private DeptsDao mDeptsDao;
	/**
	 * Relative path handed to SnapHttpClient.get, which resolves the full address.
	 */
	private String ALL_DEPT_URL = "dept/list";
	/** 部门数据集合 */
	private List<DeptListVO> mDepts = new ArrayList<DeptListVO>();
	/**
	 * Holds the entries whose getMemberState() is true, while otherDepts holds the rest and mDepts
	 * holds both in server order; each successful response replaces all three with new lists.
	 */
	private List<DeptListVO> myDepts = new ArrayList<DeptListVO>();
	private List<DeptListVO> otherDepts = new ArrayList<DeptListVO>();

	/**
	 * Lets only one database-save thread run at a time, and the save thread resets it, hence
	 * volatile; a response that arrives while a save is running is shown but not saved.
	 */
	private volatile boolean ableToRefresh = true;

	public DepartmentFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.department_layout, null);
		characterParser = CharacterParser.getInstance();
		mDeptsDao = new DeptsDao(mView.getContext());
		initView();
		// Same file and key that httpRequest writes false to after the first successful load.
		sp = getActivity().getSharedPreferences("config",getActivity().MODE_PRIVATE);
		isFirst = sp.getBoolean("dept", true);
		if (isFirst) {
			// "0" builds a new adapter and clears the first-run flag; "1" (pull-to-refresh) hands
			// the new lists to the adapter through the handler.
			httpRequest("0");
		} else {
			getAllDeptsFromPhone();
		}
		return mView;
	}

	/**
	 * 初始化页面
	 */
	public void initView() {
		mainActivity = (MainActivity) getActivity();
		dl = mainActivity.dl;
		leftLayout = (RelativeLayout) mView.findViewById(R.id.headLeftLayout);
		leftLayout.setOnClickListener(this);
		mSearchEditText = (SearchEditText) mView.findViewById(R.id.filter_edit);
		mPinnedHeaderListView = (PinnedHeaderListView) mView.findViewById(R.id.dept_list);
		refreshableView = (RefreshableView) mView.findViewById(R.id.dept_refreshable_view);
		noDataText=(TextView) mView.findViewById(R.id.no_data_text);
		refreshableView.setOnRefreshListener(new RefreshableView.PullToRefreshListener() {
			@Override
			public void onRefresh() {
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
			// Hides the search box keyboard before opening the side drawer so it does not stay
			// over the menu.
			InputMethodManager	imm= (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE); 
			imm.hideSoftInputFromWindow(mSearchEditText.getWindowToken(), 0);
			dl.open();
			break;
		}
	}

	/** 请求网络数据 */
	public void httpRequest(final String flag) {
		SnapHttpClient.get(ALL_DEPT_URL, null, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				try {
					// A code other than 0 is treated as a failure and shows the same toast as a
					// parse error.
					if (response.getInt("code") == 0) {
						JSONArray array = response.getJSONArray("result");
						myDepts = new ArrayList<DeptListVO>();
						otherDepts = new ArrayList<DeptListVO>();
						mDepts = new ArrayList<DeptListVO>();
						for (int i = 0; i < array.length(); i++) {
							DeptListVO vo = (DeptListVO) Reflection.getVOFromJSONObject(array.getJSONObject(i),
									DeptListVO.class);
							// Null results are skipped. For example, states true, false, true give
							// myDepts 2 items, otherDepts 1 and mDepts 3.
							if (vo != null) {
								if (vo.getMemberState()) {
									myDepts.add(vo);
									mDepts.add(vo);
								} else {
									otherDepts.add(vo);
									mDepts.add(vo);
								}
							}
						}
						if ("1".equals(flag)) {
							Message mMsg = new Message();
							mMsg.what = 1;
							mHandler.sendMessage(mMsg);
						} else {
							// The first-run path sets the adapter directly in the callback, while
							// refreshes go through message 1 so the existing adapter is updated
							// instead of replaced.
							mAdapter = new AllDeptsAdapter(getActivity(), myDepts, otherDepts);
							mPinnedHeaderListView.setAdapter(mAdapter);
							sp = getActivity().getSharedPreferences("config",getActivity().MODE_PRIVATE);
							SharedPreferences.Editor editor = sp.edit();
							editor.putBoolean("dept", false);
							editor.commit();
						}
						if (ableToRefresh) {
							ableToRefresh = false;
							// Captures the current list so that a later response reassigning
							// mDepts does not change what this thread writes.
							final List<DeptListVO> toSave = mDepts;
							new Thread(new Runnable() {
								@Override
								public void run() {
									saveInfoToDB(toSave);
									mDeptsDao.close();
									ableToRefresh = true;
								}
							}).start();
						}
						// Search wiring is only attached after data exists, so typing before a
						// load does not filter.
						initListeners();
					} else {
						Message mMsg = new Message();
						mMsg.what = 3;
						mHandler.sendMessage(mMsg);
					}

				} catch (JSONException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(3);
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(3);
				}
			}

			@Override
			public void onFailure(Throwable e, String errorResponse) {
				Message mMsg = new Message();
				mMsg.what = 4;
				mHandler.sendMessage(mMsg);
			}

			@Override
			public void onFinish() {
				// Runs after success or failure, so the pull-to-refresh indicator always stops.
				refreshableView.finishRefreshing();
			}

		});
	}

	private void initListeners() {
		mSearchEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				filterData(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	/** 从本地获取部门 */
	public void getAllDeptsFromPhone() {
		// Emptied before the background read, so filtering during the read sees no departments.
		if (myDepts.size() > 0) {
			myDepts.clear();
		}
		if (otherDepts.size() > 0) {
			otherDepts.clear();
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs off the main thread. The result is only tested for emptiness in message 2,
				// where the two groups are queried again.
				mDepts=mDeptsDao.getAllDepts();
				Message msg = new Message();
				msg.what = 2;
				mHandler.sendMessage(msg);
			}
		}).start();
	}

	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Sent by pull-to-refresh. An adapter may not exist yet if the list came from an empty
			// database, so one is created here in that case.
			case 1:
				if (mAdapter == null) {
					mAdapter = new AllDeptsAdapter(getActivity(), myDepts, otherDepts);
					mPinnedHeaderListView.setAdapter(mAdapter);
				} else {
					mAdapter.updateListView(myDepts, otherDepts);
				}
				mAdapter.notifyDataSetChanged();
				refreshableView.finishRefreshing();
				break;
			// When the database returned rows, the grouped lists are re-queried through the DAO.
			// When it is empty, nothing is shown, but search is still wired.
			case 2:
				if (mDepts.size() > 0) {
					myDepts = mDeptsDao.getMyDepts();
					otherDepts = mDeptsDao.getOtherDepts();
					mAdapter = new AllDeptsAdapter(getActivity(),mDeptsDao.getMyDepts(),mDeptsDao.getOtherDepts());
					mPinnedHeaderListView.setAdapter(mAdapter);
				}
				initListeners();
				break;
			// Message 3 covers server error codes and parse errors, and message 4 covers network
			// failure; both show the same text.
			case 3:
				Toast.makeText(getActivity(), "获取失败", 1000).show();
				break;
			case 4:
				Toast.makeText(getActivity(), "获取失败", 1000).show();
				break;
			}
		};
	};

	/**
	 * Member state is stored as the string "true" or "false" rather than a boolean.
	 */
	private void saveInfoToDB(List<DeptListVO> mDepts) {
		int count = mDepts.size();
		for (int i = 0; i < count; i++) {
			DeptListVO listVO = mDepts.get(i);
			String memSta="false";
			if(listVO.getMemberState()){
				memSta="true";
			}
			mDeptsDao.add(listVO.getDeptId(), listVO.getDeptSmallLogo(), listVO.getName(),memSta);
		}
	}

	/** 根据输入框中的值来过滤数据并更新ListView */
	private void filterData(String filterStr) {
		List<DeptListVO> filterMyList = new ArrayList<DeptListVO>();
		List<DeptListVO> filterOtherList = new ArrayList<DeptListVO>();
		// Empty input shows the full current lists, by reference, instead of copies.
		if (TextUtils.isEmpty(filterStr)) {
			filterMyList = myDepts;
			filterOtherList = otherDepts;
			noDataText.setVisibility(View.GONE);
		} else {
			filterMyList.clear();
			filterOtherList.clear();
			for (DeptListVO sortModel : myDepts) {
				String name = sortModel.getName();
				// An entry matches when the text appears anywhere in its name, starts its full
				// pinyin, or appears within its pinyin initials. Both groups use the same test.
				if (name.indexOf(filterStr.toString()) != -1
						|| ChineseToPinyin.getPingYin(name).startsWith(filterStr.toString())
						|| ChineseToPinyin.getPinYinHeadChar(name).contains(filterStr.toString())) {
					filterMyList.add(sortModel);
				}
			}
			for (DeptListVO sortModel : otherDepts) {
				String name = sortModel.getName();
				if (name.indexOf(filterStr.toString()) != -1
						|| ChineseToPinyin.getPingYin(name).startsWith(filterStr.toString())
						|| ChineseToPinyin.getPinYinHeadChar(name).contains(filterStr.toString())) {
					filterOtherList.add(sortModel);
				}
			}
		}
		// The adapter is still null before any data has loaded, and then only the no-data label
		// changes.
		if (mAdapter != null) {
			mAdapter.updateListView(filterMyList, filterOtherList);
		}
		// This check also runs for empty input, so with no departments at all the label becomes
		// visible even though it was set GONE above.
		if (filterMyList.size() == 0 && filterOtherList.size() == 0) {
			noDataText.setVisibility(View.VISIBLE);
		} else {
			noDataText.setVisibility(View.INVISIBLE);
		}
	}
}
