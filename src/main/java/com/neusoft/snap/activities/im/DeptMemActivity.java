/*
 * Lists the members of the department whose id arrives in the deptId extra, with the same search
 * filtering as the department list. onCreate registers one IMessageHandler with the provider, then
 * subscribes to the department-users topic with deptId as its only parameter. A reply whose
 * destination begins with that topic replaces the member list, builds a new adapter and sends
 * message 1 so dataHandler attaches it. Search edits filter the list and send message 2, and
 * onDestroy removes the handler for the topic and deptId.
 */
package com.neusoft.snap.activities.im;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.Constant;
import com.neusoft.nmaf.im.IMessageHandler;
import com.neusoft.nmaf.im.ImProvider;
import com.neusoft.nmaf.im.beans.ReceivedMessageBean;
import com.neusoft.nmaf.im.beans.ReceivedMessageBodyBean;
import com.neusoft.snap.R;
import com.neusoft.snap.adapters.ImDeptMemAdapter;
import com.neusoft.snap.utils.ChineseToPinyin;

import java.util.ArrayList;
import java.util.List;

/**
 * IM部门成员列表页面
 */
public class DeptMemActivity extends NmafFragmentActivity implements View.OnClickListener {

  private Button backBtn;
  private Button addBtn;
  private TextView headText;
  private ListView mListView;
  private EditText mEditText;
  private ImProvider provider;
  /**
   * Empty until onCreate replaces it with the deptId extra. unSub and onDestroy both use that
   * value to identify this subscription.
   */
  private String deptId = "";
  private ImDeptMemAdapter mAdapter;
  private List<ReceivedMessageBodyBean> datas = new ArrayList<ReceivedMessageBodyBean>();
  private List<ReceivedMessageBodyBean> searchDataList = new ArrayList<ReceivedMessageBodyBean>();
  /**
   * 接收服务器返回数据的handler
   */
  private IMessageHandler handler = new IMessageHandler() {

    @Override
    public String unSub() {
      // The key is the topic string with deptId appended, so each department's subscription has
      // its own key. A deptId of "42" yields the topic string followed by 42.
      return Constant.Topic.GET_DEPT_USERS.getTopicStr() + deptId;
    }

    @Override
    public void handlMessage(String message) {
    }

    @Override
    public void handlMessage(ReceivedMessageBean message) {
      String destination = message.getDestination();
      // Prefix match: any destination that begins with the topic string is accepted, whatever
      // follows it.
      if (destination.startsWith(Constant.Topic.GET_DEPT_USERS.getTopicStr())) {
        datas = message.getData().getDatas();
        mAdapter = new ImDeptMemAdapter(DeptMemActivity.this, datas);
        dataHandler.sendEmptyMessage(1);
      }
    }

  };

  /**
   * Message 1 attaches the newly built adapter to the ListView; message 2 only refreshes the rows
   * after filterData changes the member list.
   */
  private Handler dataHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case 1:
          mListView.setAdapter(mAdapter);
          super.handleMessage(msg);
        break;

        case 2:
          // 更新ListView的显示
          mAdapter.notifyDataSetChanged();
        break;
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
    setContentView(R.layout.im_dept);
    deptId = this.getIntent().getStringExtra("deptId");
    provider = ImProvider.getInstance();
    // The handler is registered before initData subscribes.
    provider.addHandler(handler);
    initView();
    initData();
  }

  private void initData() {
    List<String> param = new ArrayList<String>();
    param.add(deptId);
    provider.subscribe(Constant.Topic.GET_DEPT_USERS.getTopicStr(), param);
  }

  private void initView() {
    backBtn = (Button) findViewById(R.id.back_btn);
    backBtn.setOnClickListener(this);

    headText = (TextView) findViewById(R.id.head_text);
    headText.setText("部门成员");

    addBtn = (Button) findViewById(R.id.btn_add_talk);
    addBtn.setVisibility(View.INVISIBLE);

    // 搜索框
    mEditText = (EditText) findViewById(R.id.deptSearchEdt);
    mEditText.addTextChangedListener(watcher);

    mListView = (ListView) findViewById(R.id.deptList);

  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.back_btn:
        finish();
      break;
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Passes the same topic and deptId that unSub combines into its key.
    provider.removeHandler(Constant.Topic.GET_DEPT_USERS, deptId);
  }

  /**
   * 当搜索框内容变化时触发该方法
   */
  private TextWatcher watcher = new TextWatcher() {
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
  };

  /**
   * Same rule as the department list. Nothing happens before the first reply, and empty text
   * restores all members. Otherwise a member matches on a substring of its name or, ignoring case,
   * of its pinyin initials. searchDataList is cleared and refilled in place each time.
   */
  private synchronized void filterData(String filterStr) {
    if (mAdapter == null) {
      return;
    }
    if (TextUtils.isEmpty(filterStr)) {
      searchDataList.clear();
      mAdapter.setMemberlist(datas);
      dataHandler.sendEmptyMessage(2);
    } else {
      searchDataList.clear();
      for (ReceivedMessageBodyBean item : datas) {
        String name = item.getName();
        if ((name.indexOf(filterStr.toString()) != -1)
            || (ChineseToPinyin.getPinYinHeadChar(name).toUpperCase().indexOf(filterStr.toString().toUpperCase()) != -1)) {
          searchDataList.add(item);
        }
      }
      mAdapter.setMemberlist(searchDataList);
      dataHandler.sendEmptyMessage(2);
    }
  }
}
