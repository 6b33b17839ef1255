/*
 * Shows the message history of one IM conversation, named by the "targetId" intent extra, as a
 * pull-to-refresh list whose rows open the message's web page. ListController wires the XListView:
 * refresh resets the cursor and clears listDatas, load-more sets the cursor to the last shown
 * row's time, and both call loadData. loadData subscribes a one-shot history handler that appends
 * the sorted reply to listDatas. MyHandler then copies listDatas into the adapter and stops the
 * indicators. Pending handlers are tracked so onDestroy can unsubscribe any that never got a
 * reply.
 */
package com.neusoft.snap.activities.im;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.libuicustom.pulltorefresh.widget.XListView;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.Constant;
import com.neusoft.nmaf.im.IMessageHandler;
import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.nmaf.im.ImProvider;
import com.neusoft.nmaf.im.UserProfileManager;
import com.neusoft.nmaf.im.beans.ReceivedMessageBaseBean;
import com.neusoft.nmaf.im.beans.ReceivedMessageBean;
import com.neusoft.nmaf.im.beans.ReceivedMessageBodyBean;
import com.neusoft.nmaf.utils.CommonUtils;
import com.neusoft.nmaf.utils.ContactUtils;
import com.neusoft.nmaf.utils.NMafStringUtils;
import com.neusoft.snap.R;
import com.neusoft.snap.fragments.H5AppFragment;
import com.neusoft.snap.utils.TimeUtil;
import com.neusoft.snap.utils.TimeUtils;
import com.neusoft.snap.views.CircleImageView;
import com.neusoft.snap.views.SwipeLayout;
import com.belrorix.emoji.EmojiconTextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 新朋友页面
 */
public class NewFriendActivity extends NmafFragmentActivity {

    /**
     * The only what code MyHandler handles; it is sent by a history reply, by the timeout, and
     * right away when IM is not connected.
     */
    public static final int MSG_LOADING_COMPLETE = 5;

    // 消息列表数据
    final List<ReceivedMessageBodyBean> listDatas = new ArrayList<ReceivedMessageBodyBean>();
    // 更新列表
    private Handler mHandler = new MyHandler(this);

    // 尚未收到回复的历史消息handler, 页面销毁时注销.
    private final List<IMessageHandler> mPendingHandlers = Collections.synchronizedList(new ArrayList<IMessageHandler>());

    /**
     * Built with the activity; onCreate binds its views through initView, and loadData and
     * MyHandler read its cursor and adapter.
     */
    ListController listController = new ListController();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_friend);

        listController.initView();
    }

    @Override
    protected void onDestroy() {
        // Unsubscribes history handlers still waiting for a reply; answered ones have already
        // removed themselves from this list.
        ImProvider.getInstance().removeHandlers(mPendingHandlers);
        super.onDestroy();
    }

    public String getTargetId() {
        // Read from the launching intent on each call; it keys the history topic.
        return getIntent().getStringExtra("targetId");
    }

    /**
     * Only ends the loading state unless IM is connected. Replies are appended to listDatas, so onRefresh clears
     * the list first.
     */
    public void loadData() {
        // When connected, this subscribes a handler for the history topic keyed by target id and
        // cursor, then arms a timeout; when not, it only signals completion so the list indicators
        // stop.
        if (ImHelper.isImConnected(false)) {
            showLoading();
            final Map<String, String> topicParams = new HashMap<String, String>();
            topicParams.put("id", getTargetId());
            // cursor is "now" on refresh, or the last shown row's time as text on load-more.
            topicParams.put("cursor", listController.cursorTime);
            final IMessageHandler historyHandler = new IMessageHandler() {
                        @Override
                        public String unSub() {
                            String topic = Constant.Topic.MOBILE_CHAT_HISTORY.getTopicStr();
                            // The topic template has id and cursor filled in from topicParams,
                            // giving the topic for this page request.
                            return CommonUtils.replaceStr(topic, topicParams);
                        }

                        @Override
                        public void handlMessage(ReceivedMessageBean message) {

                            try {
                                hideLoading();
                                // One-shot: the handler unsubscribes and leaves mPendingHandlers
                                // before parsing, so a failed parse still frees it.
                                ImProvider.getInstance()
                                        .removeHandler(this);
                                mPendingHandlers.remove(this);
                                ReceivedMessageBodyBean data = message.getData();
                                List<ReceivedMessageBodyBean> msgList = data.getDatas();
                                // Sorts newest first by comparing o2 to o1; for example times 100
                                // and 200 put 200 first. A null entry, or a null time on o2,
                                // compares as equal.
                                Collections.sort(msgList, new Comparator<ReceivedMessageBodyBean>() {
                                    @Override
                                    public int compare(ReceivedMessageBodyBean o1, ReceivedMessageBodyBean o2) {
                                        if (o1 == null || o2 == null) {
                                            return 0;
                                        }
                                        if (o2.getTime() == null) {
                                            return 0;
                                        }

                                        return o2.getTime()
                                                .compareTo(o1.getTime());
                                    }
                                });
                                // Each row is marked "user" and given an avatar resource id as a
                                // string, which getView turns back into an int with
                                // Integer.parseInt; rows are appended, so earlier pages stay ahead
                                // of them.
                                for (ReceivedMessageBodyBean bean : msgList) {
                                    bean.setType("user");
                                    bean.setAvatar("2130838859");
                                    listDatas.add(bean);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Reached even after a parse failure, so the indicators always stop
                            // once a reply is handled.
                            mHandler.sendEmptyMessage(MSG_LOADING_COMPLETE);
                        }

                        @Override
                        public void handlMessage(String message) {
                        }
                    };
            mPendingHandlers.add(historyHandler);
            ImProvider.getInstance()
                    .addHandler(historyHandler);
            // 超时后结束加载状态
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!mHandler.hasMessages(MSG_LOADING_COMPLETE)) {
                        mHandler.sendEmptyMessage(MSG_LOADING_COMPLETE);
                    }
                }
            }, 2000);
        } else {
            mHandler.sendEmptyMessage(MSG_LOADING_COMPLETE);
        }
    }


    class MyAdapter extends BaseAdapter {

        /**
         * The adapter's own copy of the rows; setDatas replaces its contents, so later edits to
         * listDatas appear only after the next MSG_LOADING_COMPLETE.
         */
        final List<ReceivedMessageBodyBean> list = new ArrayList<ReceivedMessageBodyBean>();

        public void setDatas(List<ReceivedMessageBodyBean> listData) {
            list.clear();
            list.addAll(listData);
        }


        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ReceivedMessageBodyBean item = list.get(position);
            ViewHolder holder;
            // A row view is inflated only when none is recycled; unused icons are hidden and the
            // row click listener attached at that point only.
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.im_list_item, null);
                holder = new ViewHolder();
                holder.swipeLayout = (SwipeLayout) convertView.findViewById(R.id.sl);
                holder.userNameTxt = (TextView) convertView.findViewById(R.id.talk_name);
                holder.talkContent = (EmojiconTextView) convertView.findViewById(R.id.talk_content);
                holder.talkTime = (TextView) convertView.findViewById(R.id.talk_time);
                holder.userPortrait = (CircleImageView) convertView.findViewById(R.id.talk_img);

                convertView.findViewById(R.id.im_unread_icon).setVisibility(View.GONE);
                convertView.findViewById(R.id.iv_status_talk_content).setVisibility(View.GONE);
                convertView.findViewById(R.id.security_icon).setVisibility(View.GONE);
                convertView.findViewById(R.id.talk_position).setVisibility(View.GONE);
                convertView.findViewById(R.id.online_icon).setVisibility(View.GONE);
                convertView.setTag(holder);
                convertView.setOnClickListener(mRowClickListener);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The bound item is stored under tag_msg on every bind, so after recycling the click
            // listener reads the row's current item.
            convertView.setTag(R.id.tag_msg, item);
            holder.swipeLayout.setSwipeEnabled(false);
            ReceivedMessageBaseBean baseMsg = item.getMessage();
            holder.talkContent.setText(baseMsg.getMsg());
            holder.userNameTxt.setText(baseMsg.getFunname());
            Long talkTime = item.getTime();
            // A missing time or a time of 0 shows no time at all.
            if (talkTime == null || talkTime == 0) {
                holder.talkTime.setText("");
            } else {
                String time = NMafStringUtils.friendly_time(TimeUtil.fomateTime(talkTime));
                holder.talkTime.setText(time);
            }
            // The avatar must be a numeric string; loadData sets one on every row it adds.
            holder.userPortrait.setImageResource(Integer.parseInt(item.getAvatar()));
            return convertView;
        }

        final View.OnClickListener onItemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        };

        View.OnClickListener mRowClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String userId = UserProfileManager.getInstance()
                        .getCurrentUserId();
                ReceivedMessageBodyBean item = (ReceivedMessageBodyBean) v.getTag(R.id.tag_msg);

                ReceivedMessageBaseBean baseMsg = item.getMessage();
                // Rows without a url do nothing; otherwise the {USERID} and {TOKEN} placeholders
                // are filled and the url is passed to H5AppFragment as the "url" extra.
                String url = baseMsg.getUrl();
                if (url != null) {
                    url = url.replace("{USERID}", userId).replace("{TOKEN}", "token123456");
                    Intent data = new Intent();
                    data.putExtra("url", url);
                    ContactUtils.openFragment(getActivity(), H5AppFragment.class, data);
                }
            }
        };

        private class ViewHolder {

            SwipeLayout swipeLayout;
            EmojiconTextView talkContent;
            TextView talkTime;
            TextView userNameTxt;
            CircleImageView userPortrait;
        }

    }

    /**
     * Drives the XListView: pull to refresh reloads from "now", load-more pages from the last
     * shown time, and loadStop ends both indicators.
     */
    class ListController implements XListView.IXListViewListener {
        SnapTitleBar mTitleBar;
        XListView mListView;
        /**
         * Paging cursor sent in the history topic: "now" for the newest page, or the last shown
         * row's time as text.
         */
        String cursorTime = "now";
        MyAdapter myAdapter;

        public void setTitle(String title) {
            if (mTitleBar != null) {
                mTitleBar.setTitle(title);
            }
        }

        public void initView() {
            mTitleBar = (SnapTitleBar) findViewById(R.id.title_bar);

            mTitleBar.setLeftLayoutClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            mListView = (XListView) findViewById(R.id.listView1);
            myAdapter = new MyAdapter();
            mListView.setAdapter(myAdapter);
            mListView.setPullRefreshEnable(true);
            mListView.setPullLoadEnable(true);
            mListView.setAutoLoadEnable(false);
            mListView.setXListViewListener(this);
            mListView.setRefreshTime(TimeUtils.getDateTimeStr(new Date()));
            mListView.autoRefresh();

        }

        @Override
        public void onRefresh() {
            this.cursorTime = "now";
            // listDatas is cleared first because replies are appended; the adapter keeps its old
            // rows until the completion message copies the new list.
            listDatas.clear();
            loadData();
        }

        @Override
        public void onLoadMore() {
            // The cursor comes from the adapter's last row; for example a last row with time 12345
            // sends cursor "12345", and an empty adapter falls back to "now".
            if (myAdapter.getCount() > 0) {
                ReceivedMessageBodyBean bean = (ReceivedMessageBodyBean) myAdapter.getItem(myAdapter.getCount() - 1);
                this.cursorTime = String.valueOf(bean.getTime());
            } else {
                this.cursorTime = "now";
            }
            loadData();
        }

        public void onListDataLoad() {

        }

        public void loadStop() {
            // Stops both the refresh and the load-more indicator, whichever started the load, and
            // stamps the refresh time.
            mListView.stopRefresh();
            mListView.stopLoadMore();
            mListView.setRefreshTime(TimeUtils.getDateTimeStr(new Date()));
        }
    }

    // 静态内部Handler，防止内存泄露
    private static class MyHandler extends Handler {

        /**
         * Weak, so a queued message such as the 2000 ms timeout does not keep a finished activity
         * in memory; messages that arrive after it is collected are dropped.
         */
        WeakReference<NewFriendActivity> mActivity;

        MyHandler(NewFriendActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            NewFriendActivity ins = mActivity.get();
            if (ins != null) {
                switch (msg.what) {
                    // Completion stops the indicators, hides loading, and copies listDatas into
                    // the adapter before redrawing; a repeated completion just copies the same
                    // list again.
                    case MSG_LOADING_COMPLETE:
                        ins.listController.onListDataLoad();
                        if (ins.listController != null) {
                            ins.listController.loadStop();
                        }
                        ins.hideLoading();
                        ins.listController.myAdapter.setDatas(ins.listDatas);
                        ins.listController.myAdapter.notifyDataSetChanged();
                        break;
                }
            }
        }
    }

}
