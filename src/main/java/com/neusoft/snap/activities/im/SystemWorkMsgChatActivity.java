/*
 * Shows system work messages, fetched as chat history over the IM connection, in a list sorted
 * newest first. Pull-to-refresh reloads from the cursor "now", and load-more pages back using the
 * time of the last row as the cursor. loadData registers a one-shot IMessageHandler with
 * ImProvider. Its reply appends sorted rows to listDatas and posts MSG_LOADING_COMPLETE, and
 * MyHandler then copies listDatas into the adapter and stops the list's refresh and load
 * animations. Handlers still waiting for a reply are kept so onDestroy can unregister them, and
 * tapping a row opens an H5AppFragment with the message URL.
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

public class SystemWorkMsgChatActivity extends NmafFragmentActivity {

    /** 工作信息（system消息） 聊天详情 以时间倒序排列 listView中的数据加载完成. */
    public static final int MSG_LOADING_COMPLETE = 5;

    /**
     * Accumulated rows for the whole session: onRefresh clears it and each history reply appends
     * to it. The adapter only sees it through the copy made in setDatas when MSG_LOADING_COMPLETE
     * is handled.
     */
    final List<ReceivedMessageBodyBean> listDatas = new ArrayList<ReceivedMessageBodyBean>();

    // 全局handler,主要是用来刷新界面用.
    private Handler mHandler = new MyHandler(this);

    // 尚未收到回复的历史消息handler, 页面销毁时注销.
    private final List<IMessageHandler> mPendingHandlers = Collections.synchronizedList(new ArrayList<IMessageHandler>());

    /**
     * Holds the activity only weakly, so a queued or delayed message does not keep a finished
     * activity alive. Once the activity is collected, messages are dropped.
     */
    private static class MyHandler extends Handler {
        WeakReference<SystemWorkMsgChatActivity> mActivity;

        MyHandler(SystemWorkMsgChatActivity activity) {
            mActivity = new WeakReference<SystemWorkMsgChatActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            SystemWorkMsgChatActivity ins = mActivity.get();
            if (ins == null) {
                return;
            }

            switch (msg.what) {
            // This can fire more than once per load, from the reply and from the 2-second
            // fallback. Each time it recopies listDatas and redraws, so a repeat only shows the
            // same rows again.
            case MSG_LOADING_COMPLETE:
                ins.listController.onListDataLoad();
                if (ins.listController != null) {
                    ins.listController.loadStop();
                }
                ins.hideLoading();
                ins.listController.myAdapter.setDatas(ins.listDatas);
                ins.listController.myAdapter.notifyDataSetChanged();
                break;
            default:
                break;
            }
        }
    }

    // ----------------------------------------------------------------------------------------

    ChatListController listController = new ChatListController();

    /**
     * Owns the title bar, the XListView and its adapter, and cursorTime, the paging cursor sent
     * with each history request.
     */
    class ChatListController implements XListView.IXListViewListener {
        /**
         * 工作信息（system消息） 聊天详情
         */
        XListView mListView;

        /** 当前页面titleBar */
        SnapTitleBar mTitleBar;

        /** 当前listView的adapter */
        MyAdapter myAdapter;

        // 请求时需要的参数. 开始为当前时间
        String cursorTime = "now";

        public void setTitle(String title) {
            if (mTitleBar == null) {
                return;
            }
            mTitleBar.setTitle(title);
        }

        /**
         * Must run after setContentView, because it looks up views in the activity layout. It ends
         * with autoRefresh, which triggers onRefresh and therefore the first load.
         */
        public void initView() {

            mTitleBar = (SnapTitleBar) findViewById(R.id.title_bar);
            mTitleBar.setLeftLayoutClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SystemWorkMsgChatActivity.this.finish();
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
            // Refresh restarts from the newest messages, and clearing listDatas first keeps old
            // pages from being shown twice.
            cursorTime = "now";
            SystemWorkMsgChatActivity.this.listDatas.clear();
            loadData();
        }

        @Override
        public void onLoadMore() {
            // Rows are sorted newest first, so the last adapter row is the oldest loaded one. For
            // example, with rows at times 300, 200 and 100 the cursor becomes "100". The reply is
            // appended to listDatas, which is not cleared here.
            if (myAdapter.getCount() > 0) {
                ReceivedMessageBodyBean bean = (ReceivedMessageBodyBean) myAdapter.getItem(myAdapter.getCount() - 1);
                // 加载更多，取最后条消息作为时间戳
                cursorTime = String.valueOf(bean.getTime());
            } else {
                // 如果adapter没有数据，使用 now 作为时间戳
                cursorTime = "now";
            }
            loadData();
        }

        /**
         * Called on every completion message whichever gesture started the load, so both the
         * refresh and the load-more indicators are stopped.
         */
        public void loadStop() {
            mListView.stopRefresh();
            mListView.stopLoadMore();
            mListView.setRefreshTime(TimeUtils.getDateTimeStr(new Date()));
        }

        public void onListDataLoad() {
        }
    }

    class MyAdapter extends BaseAdapter {

        final List<ReceivedMessageBodyBean> list = new ArrayList<ReceivedMessageBodyBean>();

        public MyAdapter() {
        }

        /**
         * 下拉刷新或者上拉加载更多的时候, 更新数据.
         * 
         * @param listData
         */
        public void setDatas(List<ReceivedMessageBodyBean> listData) {
            // Copies instead of keeping a reference, so appends to listDatas during a later load
            // do not change what the adapter reports until the next setDatas call.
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
            final ReceivedMessageBodyBean item = list.get(position);
            ViewHolder holder = null;
            // listView优化, 复用convertView
            if (convertView == null) {
                // These views are hidden only when a row is inflated. Recycled rows keep that
                // state, so the branch below does not need to repeat it.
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
            // 复用的行也要绑定当前条目, 点击时才能取到正确的消息
            convertView.setTag(R.id.tag_msg, item);

            // System messages offer no swipe actions, so swiping is turned off on every bind,
            // including recycled rows.
            holder.swipeLayout.setSwipeEnabled(false);

            ReceivedMessageBaseBean baseMsg = item.getMessage();

            holder.talkContent.setText(baseMsg.getMsg());
            holder.userNameTxt.setText(baseMsg.getFunname());
            Long talkTime = item.getTime();
            // The Long is unboxed here, and a time of 0 is shown as a blank time instead of a
            // formatted one.
            if (talkTime == 0) {
                holder.talkTime.setText("");
            } else {
                String time = NMafStringUtils.friendly_time(TimeUtil.fomateTime(talkTime));
                holder.talkTime.setText(time);
            }

            // 使用holder, 更新UI.
            holder.userPortrait.setImageResource(Integer.parseInt(item.getAvatar()));

            return convertView;
        }

        final View.OnClickListener onItemClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        };

        private class ViewHolder {
            SwipeLayout swipeLayout;
            // 头像
            CircleImageView userPortrait;
            // 人名
            TextView userNameTxt;
            // 发送内容
            EmojiconTextView talkContent;
            // 时间
            TextView talkTime;
        }

        /**
         * 每行的点击事件.
         */
        View.OnClickListener mRowClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //点击条目跳转到h5页面
                String userId = UserProfileManager.getInstance().getCurrentUserId();

                // Reads the message bound in getView under R.id.tag_msg, which is set on every
                // bind so recycled rows report their current item.
                ReceivedMessageBodyBean item = (ReceivedMessageBodyBean) v.getTag(R.id.tag_msg);

                ReceivedMessageBaseBean baseMsg = item.getMessage();
                String url = baseMsg.getUrl();
                // Messages without a URL do nothing on tap. Otherwise the {USERID} and {TOKEN}
                // placeholders are substituted before the URL is handed to H5AppFragment.
                if (url != null) {
                    url = url.replace("{USERID}", userId).replace("{TOKEN}", "token123456");

                    Intent data = new Intent();
                    data.putExtra("url", url);
                    ContactUtils.openFragment(getActivity(), H5AppFragment.class, data);
                }
            }
        };

    }

    // -----------activity lifecircle-----------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_work_msg_chat);
        listController.initView();
    }

    @Override
    protected void onDestroy() {
        // Unregisters every history handler still waiting, so a late reply does not reach this
        // destroyed activity.
        ImProvider.getInstance().removeHandlers(mPendingHandlers);
        super.onDestroy();
    }

    /**
     * 方法: 返回targetId
     * 
     * @return targetId
     */
    public String getTargetId() {
        // Returns null if the launching Intent has no "targetId" extra, and that value is then
        // used as the "id" topic parameter.
        return getIntent().getStringExtra("targetId");
    }

    /**
     * 通过IM加载聊天历史数据.
     */
    public void loadData() {
        // With no IM connection no request is made. The completion message is still sent so the
        // pull-to-refresh indicator stops.
        if (!ImHelper.isImConnected(false)) {
            mHandler.sendEmptyMessage(MSG_LOADING_COMPLETE);
            return;
        }
        showLoading();

        final Map<String, String> topicParams = new HashMap<String, String>();
        topicParams.put("id", getTargetId());
        topicParams.put("cursor", listController.cursorTime);
        IMessageHandler historyHandler = new IMessageHandler() {
            @Override
            public String unSub() {
                // Builds the history topic from the MOBILE_CHAT_HISTORY template with this
                // request's id and cursor filled in from topicParams.
                return CommonUtils.replaceStr(Constant.Topic.MOBILE_CHAT_HISTORY.getTopicStr(), topicParams);
            }

            @Override
            public void handlMessage(ReceivedMessageBean message) {
                try {
                    hideLoading();
                    // One-shot: the handler unregisters itself and leaves mPendingHandlers on its
                    // first reply.
                    ImProvider.getInstance().removeHandler(this);
                    mPendingHandlers.remove(this);

                    ReceivedMessageBodyBean data = message.getData();
                    List<ReceivedMessageBodyBean> msgList = data.getDatas();
                    // 以time 从大到小排列.
                    Collections.sort(msgList, new Comparator<ReceivedMessageBodyBean>() {
                        public int compare(ReceivedMessageBodyBean o1, ReceivedMessageBodyBean o2) {
                            if (o1 == null || o2 == null || o2.getTime() == null) {
                                return 0;
                            }
                            return o2.getTime().compareTo(o1.getTime());
                        }
                    });
                    for (ReceivedMessageBodyBean msgVo : msgList) {
                        // Every row is marked "user" and given the same avatar string, which
                        // getView parses as an integer image resource id.
                        msgVo.setType("user");
                        msgVo.setAvatar("2130838859");
                        listDatas.add(msgVo);
                    }

                } catch (Exception e) {
                    // Any failure while reading or sorting the reply is only printed. The
                    // completion message below still goes out, so the loading state ends either
                    // way.
                    e.printStackTrace();
                }
                mHandler.sendEmptyMessage(MSG_LOADING_COMPLETE);
            }

            @Override
            public void handlMessage(String message) {
            }
        };
        mPendingHandlers.add(historyHandler);
        ImProvider.getInstance().addHandler(historyHandler);

        // 2秒后若仍未收到加载完成的消息, 也通知界面加载完成.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!mHandler.hasMessages(MSG_LOADING_COMPLETE)) {
                    mHandler.sendEmptyMessage(MSG_LOADING_COMPLETE);
                }
            }
        }, 2000);
    }

}
