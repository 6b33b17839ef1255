/*
 * Lists the IM departments and filters them by search text. onCreate drops any handlers still
 * registered for the department-list and department-change topics, binds the views, then
 * subscribes to both. The list reply stores the departments, builds a new adapter and sends
 * message 1 so dataHandler attaches it to the ListView; a change message copies new counts into
 * the matching department and reattaches the adapter. Each search edit rebuilds the filtered list
 * and sends message 2 to refresh the rows, and both handlers are removed in onDestroy.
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
import com.neusoft.nmaf.im.beans.ReceivedMessageDeptBean;
import com.neusoft.snap.R;
import com.neusoft.snap.adapters.ImDeptAdapter;
import com.neusoft.snap.utils.ChineseToPinyin;

import java.util.ArrayList;
import java.util.List;

/**
 * IM部门页面
 */
public class DeptActivity extends NmafFragmentActivity implements View.OnClickListener {

  private Button backBtn;
  private Button addBtn;
  private TextView headText;
  private ListView mListView;
  private EditText mEditText;
  private ImProvider imProvider;
  private ImDeptAdapter mAdapter;
  /**
   * Holds the filtered results. The same list object is cleared and refilled on each search and
   * handed to the adapter.
   */
  private List<ReceivedMessageDeptBean> searchDataList = new ArrayList<ReceivedMessageDeptBean>();
  /**
   * Full department list from the latest list reply. Searches always filter this list, never the
   * filtered one.
   */
  private List<ReceivedMessageDeptBean> datas = new ArrayList<ReceivedMessageDeptBean>();

  /**
   * Created with the activity on the main thread, so list updates sent from the subscription
   * callbacks run there. Message 1 attaches the current adapter; message 2 only refreshes the rows
   * of the adapter already attached.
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
    imProvider = com.neusoft.nmaf.im.ImProvider.getInstance();
    // 注销获取部门列表的回调
    imProvider.removeHandler(Constant.Topic.GET_DEPT_SATTRS);
    // 注销订阅部门信息发生变化的回调
    imProvider.removeHandler(Constant.Topic.TOPIC_DEPS_CHANGE);

    // initView runs before initData so that mListView exists before any reply can ask dataHandler
    // to attach an adapter.
    initView();
    initData();

  }

  private void initData() {
    /* 订阅获取部门信息的消息 */
    imProvider.subscribe(Constant.Topic.GET_DEPT_SATTRS.getTopicStr(), new IMessageHandler() {

      @Override
      public String unSub() {
        return Constant.Topic.GET_DEPT_SATTRS.getTopicStr();
      }

      @Override
      public void handlMessage(String message) {

      }

      @Override
      public void handlMessage(ReceivedMessageBean message) {
        String destination = message.getDestination();
        if (destination.equals(Constant.Topic.GET_DEPT_SATTRS.getTopicStr())) {
          // Each list reply replaces both the full list and the adapter. Until the first reply
          // arrives, filterData returns early because mAdapter is null.
          datas = message.getData().getDepts();
          // 把获取到的数据显示到页面上
          mAdapter = new ImDeptAdapter(DeptActivity.this, datas);
          dataHandler.sendEmptyMessage(1);
        }
      }
    });
    /* 订阅部门信息变更的消息 */
    imProvider.subscribe(Constant.Topic.TOPIC_DEPS_CHANGE.getTopicStr(), new IMessageHandler() {
      @Override
      public String unSub() {
        return Constant.Topic.TOPIC_DEPS_CHANGE.getTopicStr();
      }

      @Override
      public void handlMessage(String message) {

      }

      @Override
      public void handlMessage(ReceivedMessageBean message) {
        String destination = message.getDestination();
        // Change messages that arrive before the first list reply are ignored, because there is no
        // adapter yet to update.
        if (destination.equals(Constant.Topic.TOPIC_DEPS_CHANGE.getTopicStr()) && mAdapter != null) {
          List<ReceivedMessageDeptBean> deptlist = mAdapter.getDeptlist();
          List<ReceivedMessageDeptBean> depts = message.getData().getDepts();
          // Only the first department in the payload is applied, and its counts are copied only
          // when isChanged is true. An empty payload changes nothing but still reattaches the
          // adapter.
          if (depts.size() > 0) {
            ReceivedMessageDeptBean receivedMessageDeptBean = depts.get(0);
            // Walks the list the adapter currently shows, which during a search is the filtered
            // subset. Its elements are the same objects as in datas, so updated counts remain
            // after the filter is cleared.
            for (ReceivedMessageDeptBean item : deptlist) {
              if (item.getId().equals(receivedMessageDeptBean.getId())) {
                if (receivedMessageDeptBean.isChanged()) {
                  item.setAllCount(receivedMessageDeptBean.getAllCount());
                  item.setOnlineCount(receivedMessageDeptBean.getOnlineCount());
                }
              }
            }
          }
          // Sends 1 rather than 2, so the adapter is set on the ListView again to show the new
          // counts.
          dataHandler.sendEmptyMessage(1);
        }

      }
    });

  }

  private void initView() {
    backBtn = (Button) findViewById(R.id.back_btn);
    backBtn.setOnClickListener(this);
    headText = (TextView) findViewById(R.id.head_text);
    headText.setText("部门");
    addBtn = (Button) findViewById(R.id.btn_add_talk);
    addBtn.setVisibility(View.INVISIBLE);
    mEditText = (EditText) findViewById(R.id.deptSearchEdt);// 搜索框
    mEditText.addTextChangedListener(watcher);
    mListView = (ListView) findViewById(R.id.deptList);// 列表展示

  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.back_btn:
        // 注销订阅
        imProvider.unSubscribe(Constant.Topic.GET_DEPT_SATTRS);
        imProvider.unSubscribe(Constant.Topic.TOPIC_DEPS_CHANGE);
        finish();
      break;
    }

  }

  @Override
  protected void onDestroy() {
    // 注销订阅及其回调
    imProvider.removeHandler(Constant.Topic.GET_DEPT_SATTRS);
    imProvider.removeHandler(Constant.Topic.TOPIC_DEPS_CHANGE);
    super.onDestroy();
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
   * Runs on every keystroke and does nothing until the first list reply has created the adapter.
   * Empty text restores the full list. Otherwise a department matches when its name contains the
   * text exactly, or when its pinyin initials contain the text ignoring case, so typing js matches
   * a department whose initials come back as JSB.
   */
  private synchronized void filterData(String filterStr) {
    if (mAdapter == null) {
      return;
    }
    if (TextUtils.isEmpty(filterStr)) {
      searchDataList.clear();
      mAdapter.setDeptlist(datas);
      dataHandler.sendEmptyMessage(2);
    } else {
      searchDataList.clear();
      for (ReceivedMessageDeptBean item : datas) {
        // The name must not be null here, because indexOf and the pinyin conversion are called on
        // it directly.
        String name = item.getName();
        if ((name.indexOf(filterStr.toString()) != -1)
            || (ChineseToPinyin.getPinYinHeadChar(name).toUpperCase().indexOf(
                filterStr.toString().toUpperCase()) != -1)) {
          searchDataList.add(item);
        }
      }
      mAdapter.setDeptlist(searchDataList);
      dataHandler.sendEmptyMessage(2);
    }
  }

}
