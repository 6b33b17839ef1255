/*
 * Shows the current user's talk groups in a searchable list and keeps that list current from IM
 * pushes. initData fetches all groups from SnapTalkGroupManager, copies each into datas and
 * subscribes one GroupListMessageHandler per group. Those handlers turn dissolve, member and
 * rename events into messages for dataHandler, which edits datas on the activity's thread or
 * reloads the whole list. filterData hands the adapter either datas or the matches for the search
 * text, so each change to datas is followed by a refilter. onDestroy unsubscribes the new-group
 * handler and each per-group handler by topic.
 */
package com.neusoft.snap.activities.im;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.Constant;
import com.neusoft.nmaf.im.IMessageHandler;
import com.neusoft.nmaf.im.ImProvider;
import com.neusoft.nmaf.im.SnapCallBack;
import com.neusoft.nmaf.im.SnapTalkGroupManager;
import com.neusoft.nmaf.im.UserProfileManager;
import com.neusoft.nmaf.im.beans.ReceivedMessageBean;
import com.neusoft.nmaf.im.beans.ReceivedMessageBodyBean;
import com.neusoft.nmaf.im.constant.UrlConstant;
import com.neusoft.nmaf.utils.ContactUtils;
import com.neusoft.nmaf.utils.NMafStringUtils;
import com.neusoft.snap.R;
import com.neusoft.snap.adapters.ImGroupAdapter;
import com.neusoft.snap.utils.ChineseToPinyin;
import com.neusoft.snap.utils.ImListUtil;
import com.neusoft.snap.utils.SnapToast;
import com.neusoft.snap.utils.SnapUtils;
import com.neusoft.snap.vo.TalkGroupVO;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 群组列表
 */
public class GroupListActivity extends NmafFragmentActivity {
    /**
     * IM provider set in onCreate before initData runs; the fetch callback registers a per-group
     * change handler on it.
     */
    private ImProvider provider;
    private ListView mListView;
    private ImGroupAdapter mAdapter;

    private Dialog dialog = null;
    private String currentUserId = UserProfileManager.getInstance().getCurrentUserInfo().getUserId();

    // 当前activity是否显示
    private boolean ifalert = true;
    private EditText mEditText;

    // 群组数据
    private List<ReceivedMessageBodyBean> datas = new ArrayList<ReceivedMessageBodyBean>();
    /**
     * Reused buffer for search matches; filterData clears and refills it, and the adapter shows it
     * whenever the search text is not empty.
     */
    private List<ReceivedMessageBodyBean> searchDataList = new ArrayList<ReceivedMessageBodyBean>();

    // 更新群组列表
    private Handler dataHandler = new Handler() {

        // Created with the activity, so it runs on that thread. what 1 sets datas on the adapter
        // and then redraws, 2 only redraws, and 3 to 6 are the group events sent by
        // GroupListMessageHandler.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Every message ends the loading indicator, including the plain redraws that
            // filterData sends.
            hideLoading();
            ReceivedMessageBodyBean bean = new ReceivedMessageBodyBean();
            Bundle data = null;
            String groupName = "";
            String createrId = "";

            synchronized (datas) {
                switch (msg.what) {
                    // No break here, so case 1 also runs the notify of case 2.
                    case 1:
                        mAdapter.setDatas(datas);
                        mAdapter.notifyDataSetChanged();
                    case 2:
                        mAdapter.notifyDataSetChanged();
                        break;

                    case MSG_GROUP_EXIT_DELETE:
                        String fromId = (String) msg.obj;
                        // 根据ID获取群组名称
                        groupName = ImListUtil.getGroupName(fromId, datas);
                        createrId = ImListUtil.getGroupCreaterId(fromId, datas);

                        // The group's cached avatar image is dropped by its URL before the group
                        // leaves the list.
                        String fildPath = UrlConstant.getGroupAvatarUrl(fromId);
                        SnapUtils.clearImageCacheByUrl(fildPath);

                        // 从列表中去除该群组
                        ImListUtil.removeGroup(fromId, datas);
                        // Refilter with the current search text so the adapter's list no longer
                        // holds the removed bean.
                        filterData(mEditText.getText().toString());
                        mAdapter.notifyDataSetChanged();
                        break;

                    case MSG_GROUP_RENAME:
                        String existGroupId = "";
                        String updateGroupName = "";
                        int position = 0;
                        boolean existFlag = false;
                        bean = new ReceivedMessageBodyBean();
                        data = msg.getData();
                        // 群组ID
                        existGroupId = data.getString("groupId");
                        // 修改名称
                        updateGroupName = data.getString("name");

                        // Scans the whole list, so if several beans share the id the last one
                        // wins; with no match existFlag stays false and nothing changes.
                        for (int i = 0; i < datas.size(); i++) {
                            bean = datas.get(i);
                            String mGroupId = bean.getId();
                            if (mGroupId.equals(existGroupId)) {
                                position = i;
                                existFlag = true;
                            }
                        }
                        if (existFlag) {
                            bean = datas.get(position);
                            bean.setName(updateGroupName);
                            datas.set(position, bean);
                            // Refilter because the new name may now match the search text, or stop
                            // matching it.
                            filterData(mEditText.getText().toString());
                            mAdapter.notifyDataSetChanged();
                        }
                        break;

                    // Member added falls through to member removed: both drop the cached avatar
                    // and refetch the whole list through initData.
                    case MSG_GROUP_MEMBERS_ADD:

                    case MSG_GROUP_MEMBERS_DELETE:
                        fromId = (String) msg.obj;
                        String fildPath1 = UrlConstant.getGroupAvatarUrl(fromId);
                        SnapUtils.clearImageCacheByUrl(fildPath1);
                        initData();
                        break;
                }
            }
        }

    };

    // 新的群组
    private IMessageHandler getNewGroupHandler = new IMessageHandler() {
        @Override
        public String unSub() {
            return Constant.Topic.GET_NEW_GROUPS.getTopicStr();
        }

        @Override
        public void handlMessage(String message) {

        }

        @Override
        public void handlMessage(ReceivedMessageBean msg) {
            // Reacts only to the new-groups topic, and only when the new group's userIdList
            // contains the current user; the full refetch then also subscribes the new group's
            // change handler.
            if (msg.getDestination().equals(Constant.Topic.GET_NEW_GROUPS.getTopicStr())) {
                String useId = UserProfileManager.getInstance().getCurrentUserInfo().getUserId();

                String groupId = msg.getData().getId();
                List<String> userIdList = msg.getData().getUserIdList();

                if (userIdList.contains(useId)) {
                    initData();

                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.im_group);
        provider = ImProvider.getInstance();
        // initData runs before initView, so the fetch callback relies on initView having set
        // mEditText and mAdapter by the time the reply arrives.
        initData();

        provider.addHandler(getNewGroupHandler);

        initView();
        // The loading indicator is later hidden by the fetch callback or by any dataHandler
        // message.
        showLoading();
    }

    @Override
    protected void onStart() {
        super.onStart();
        ifalert = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        ifalert = false;
    }

    /**
     * what codes for dataHandler; the literal codes 1 and 2 used elsewhere do not clash with 3 to
     * 6.
     */
    public static final int MSG_GROUP_MEMBERS_ADD = 0x00000005;
    // 成员删除
    public static final int MSG_GROUP_MEMBERS_DELETE = 0x00000006;
    // 群组重命名
    public static final int MSG_GROUP_RENAME = 0x00000004;
    /**
     * Sent both when a group is dissolved and when the current user leaves it.
     */
    public static final int MSG_GROUP_EXIT_DELETE = 0x00000003;

    // handler更新 UI
    class GroupListMessageHandler implements IMessageHandler {
        /**
         * Fixed per instance; it builds both the subscribed topic and the destination checked on
         * each message.
         */
        private String groupId = "";

        public GroupListMessageHandler(String groupId) {
            this.groupId = groupId;
        }

        @Override
        public String unSub() {
            // The subscription topic is the change topic, then groupId, then "/grouplist";
            // removeHandler here and in onDestroy rebuilds the same "/grouplist" suffix to
            // unsubscribe it.
            return Constant.Topic.RECEIVE_GROUP_CHANGE.getTopicStr() + groupId + "/" + "grouplist";
        }

        @Override
        public void handlMessage(String message) {

        }

        /**
         * Handles a change of this group: "dissolved" removes the group, "user" reloads the list or
         * removes the group when the current user left, "name" renames the group to the given value.
         */
        @Override
        public void handlMessage(ReceivedMessageBean message) {
            // Incoming destinations are compared with the change topic plus groupId, without the
            // "/grouplist" suffix used in unSub.
            if (message.getDestination().equals(Constant.Topic.RECEIVE_GROUP_CHANGE.getTopicStr() + groupId)) {
                String type = message.getData().getType();
                String value = message.getData().getValue();
                if (type.equals("dissolved")) {
                    Message m = new Message();
                    m.obj = groupId;
                    m.what = MSG_GROUP_EXIT_DELETE;
                    // After a dissolve the handler unsubscribes itself, so no further events for
                    // this group reach the list.
                    dataHandler.sendMessage(m);
                    provider.removeHandler(Constant.Topic.RECEIVE_GROUP_CHANGE, groupId + "/grouplist");
                } else if (type.equals("user")) {
                    // An empty value leads to a reload as a member addition; a non-empty value is
                    // checked as a user id, and the current user means leaving the group.
                    if (NMafStringUtils.isEmpty(value)) {
                        Message msg = dataHandler.obtainMessage(MSG_GROUP_MEMBERS_ADD, groupId);
                        dataHandler.sendMessage(msg);
                    } else {
                        if (ContactUtils.isCurrentLoginedUser(value)) {
                            Message msg = dataHandler.obtainMessage(MSG_GROUP_EXIT_DELETE, groupId);
                            dataHandler.sendMessage(msg);
                            provider.removeHandler(Constant.Topic.RECEIVE_GROUP_CHANGE, groupId + "/grouplist");
                        } else {
                            Message msg = dataHandler.obtainMessage(MSG_GROUP_MEMBERS_DELETE, groupId);
                            dataHandler.sendMessage(msg);
                        }
                    }
                } else if (type.equals("name") && !value.isEmpty()) {
                    Message msg = new Message();
                    Bundle bundle = new Bundle();

                    bundle.putString("name", value);
                    bundle.putString("groupId", groupId);

                    msg.setData(bundle);
                    msg.what = MSG_GROUP_RENAME;
                    dataHandler.sendMessage(msg);
                }
            }
        }
    }

    // 群组列表
    private void initData() {
        // On success, datas is replaced by a new list built from the "list" entry of the result
        // map; on error the old list stays and a toast is shown.
        SnapTalkGroupManager talkGroupManager = SnapTalkGroupManager.getInstance();
        talkGroupManager.getListAll(new SnapCallBack() {
            @Override
            public void onSuccess(Object data) {
                hideLoading();
                Map<String, Object> map = (Map<String, Object>) data;
                List<TalkGroupVO> list = (List<TalkGroupVO>) map.get("list");
                datas = new ArrayList<>(list.size());
                for (TalkGroupVO vo : list) {
                    ReceivedMessageBodyBean bean = new ReceivedMessageBodyBean();
                    datas.add(bean);
                    bean.setId(vo.getId());
                    bean.setName(vo.getName());
                    bean.setCount(vo.getCount());
                    bean.setCreatorId(vo.getCreatorId());
                }
                List<String> topicParamList = new ArrayList<String>();
                for (ReceivedMessageBodyBean bean : datas) {
                    String groupId = bean.getId();
                    topicParamList.add(groupId);
                    // This runs on every load, so a reload calls addHandler again for groups that
                    // earlier loads already registered.
                    provider.addHandler(new GroupListMessageHandler(groupId));
                }
                filterData(mEditText.getText().toString());
                // what 2 only redraws; the adapter's list was already set by filterData.
                dataHandler.sendEmptyMessage(2);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                hideLoading();
                SnapToast.showToast(getActivity(), R.string.txt_get_talkgroup_list_error);
            }
        });
    }

    private void initView() {
        SnapTitleBar titleBar = (SnapTitleBar) findViewById(R.id.title_bar);
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleBar.setRightLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 创建群聊
                ContactUtils.goToCreateTalkGroupAndAddMembers(getActivity(), null, null);
            }
        });
        mEditText = (EditText) findViewById(R.id.imGroupSearchEdt);
        // Each text change refilters through watcher.
        mEditText.addTextChangedListener(watcher);

        mListView = (ListView) findViewById(R.id.imGroupList);
        mAdapter = new ImGroupAdapter(this);
        mListView.setAdapter(mAdapter);

    }

    /**
     * 解绑群组列表和群改变消息的处理
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 解绑
        provider.removeHandler(getNewGroupHandler);
        // Unsubscribes each group still in datas, using the same "/grouplist" suffix that unSub
        // builds.
        for (ReceivedMessageBodyBean bean : datas) {
            String groupId = bean.getId();
            provider.removeHandler(Constant.Topic.RECEIVE_GROUP_CHANGE, groupId + "/" + "grouplist");
        }
    }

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
     * Synchronized on the activity. A bean matches on a case-sensitive substring of its name or a
     * case-insensitive substring of the name's pinyin initials; for example filter "ab" against
     * initials "abc" becomes "AB" in "ABC", a match. Names must be non-null.
     */
    private synchronized void filterData(String filterStr) {
        if (TextUtils.isEmpty(filterStr)) {
            searchDataList.clear();
            mAdapter.setDatas(datas);
            // Both branches end with what 2, so the redraw happens through dataHandler and also
            // hides loading.
            dataHandler.sendEmptyMessage(2);
        } else {
            searchDataList.clear();
            for (ReceivedMessageBodyBean bean : datas) {
                String name = bean.getName();
                if ((name.indexOf(filterStr.toString()) != -1) || ChineseToPinyin.getPinYinHeadChar(name).toUpperCase().indexOf(filterStr.toString().toUpperCase()) != -1) {
                    searchDataList.add(bean);
                }
            }

            mAdapter.setDatas(searchDataList);
            dataHandler.sendEmptyMessage(2);
        }
    }

}
