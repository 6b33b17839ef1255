/*
 * Lists incoming friend requests and lets the user accept one, delete one, or open the requester's
 * contact page. ListController owns the title bar, the XListView and the adapter. Its refresh and
 * load-more callbacks set a time cursor and a replace-or-append flag, then call loadData. loadData
 * fetches "friend/obtain/reqs" for that cursor, clears the adapter when the flag says so, parses
 * and sorts the page, and appends it. A GetUnReadFriendRequest UI event that carries a non-empty
 * friend list reloads from "now". Accepting posts to friend/accept, marks the row confirmed, sends
 * a welcome chat message, broadcasts FriendMsgAccept and opens the chat 500 ms later. Deleting
 * posts to friend/delete/record and removes the row.
 */
package com.neusoft.snap.activities.friends;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.libuicustom.pulltorefresh.widget.XListView;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.SnapChatManager;
import com.neusoft.nmaf.im.beans.ReceivedMessageBodyBean;
import com.neusoft.nmaf.im.constant.UrlConstant;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventHandler;
import com.neusoft.nmaf.im.ui.event.UIEventManager;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.utils.ContactUtils;
import com.neusoft.nmaf.utils.NMafStringUtils;
import com.neusoft.snap.R;
import com.neusoft.snap.fragments.ImFragment;
import com.neusoft.snap.utils.MyJsonUtils;
import com.neusoft.snap.utils.SnapHttpClient;
import com.neusoft.snap.utils.SnapToast;
import com.neusoft.snap.utils.TimeUtil;
import com.neusoft.snap.utils.TimeUtils;
import com.neusoft.snap.views.CircleImageView;
import com.neusoft.snap.views.SwipeLayout;
import com.neusoft.snap.vo.ContactsInfoVO;
import com.neusoft.snap.vo.FriendRequestVO;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.belrorix.emoji.EmojiconTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加朋友消息列表
 */

public class FriendRequestListActivity extends NmafFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_request_list);
        // listController is already built by its field initializer, and initView must run after
        // setContentView so its findViewById calls find the title bar and list.
        listController.initView();
    }

    @UIEventHandler(UIEventType.GetUnReadFriendRequest)
    public void eventOnGetUnReadFriendRequest(UIEvent uiEvent) {
        // The cast is unchecked. Only a non-null, non-empty list triggers a reload; both flags are
        // reset so the reload starts over from the newest requests.
        List<ContactsInfoVO> friendList = (List<ContactsInfoVO>)uiEvent.getData("friendlist");
        if (friendList != null && friendList.size() > 0) {
            if (listController != null) {
                listController.cursorTime = "now";
                listController.firstFlag = true;
                loadData();
            }
        }
    }

    /**
     * Sends whatever cursorTime and firstFlag the caller set on listController just before, so
     * callers must set both first.
     */
    public void loadData() {
        RequestParams params = new RequestParams();
        params.put("time", listController.cursorTime);
        String url = UrlConstant.getImUrl() + "friend/obtain/reqs";
        SnapHttpClient.getDirect(url, params, new JsonHttpResponseHandler() {
            public void onStart() {
                showLoading();
            }

            public void onSuccess(int statusCode, JSONObject response) {
                try {
                    String code = MyJsonUtils.getString(response, "code");
                    String msg = MyJsonUtils.getString(response, "msg");
                    // A non-"0" code shows a toast and returns before anything is cleared, so
                    // current rows stay. The notifyDataSetChanged after the try block is skipped
                    // on this path too.
                    if (!code.equals("0")) {
                        SnapToast.showToast(FriendRequestListActivity.this.getActivity(), "获取失败");
                        return;
                    }

                    JSONArray aryRequestList = MyJsonUtils.getJSONArray(response, "result");
                    // Rows are cleared only after a valid response arrives, so a failed refresh
                    // leaves the previous list visible.
                    if (listController.firstFlag) {
                        listController.myAdapter.clearData();
                    }
                    if (aryRequestList != null && aryRequestList.length() > 0) {
                        List<FriendRequestVO> list = new ArrayList<FriendRequestVO>(aryRequestList.length());
                        for (int i = 0; i < aryRequestList.length(); i++) {
                            JSONObject jsonObject = aryRequestList.getJSONObject(i);
                            FriendRequestVO friendRequestVO = new FriendRequestVO();
                            friendRequestVO.setFriendId(MyJsonUtils.getString(jsonObject, "friendId"));
                            friendRequestVO.setFriendName(MyJsonUtils.getString(jsonObject, "friendName"));
                            friendRequestVO.setConfirm(MyJsonUtils.getString(jsonObject, "confirm"));
                            friendRequestVO.setTime(MyJsonUtils.getString(jsonObject, "time"));
                            // "message" holds a JSON document as a string; its "msg" field becomes
                            // the row text. If it does not parse, msg stays unset but the request
                            // is still listed.
                            String message = MyJsonUtils.getString(jsonObject, "message");
                            JSONObject messageObj = null;
                            try {
                                messageObj = new JSONObject(message);
                                friendRequestVO.setMsg(MyJsonUtils.getString(messageObj, "msg"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            list.add(friendRequestVO);
                        }

                        // Uses FriendRequestVO's natural ordering and sorts only this page. Later
                        // pages are appended after it rather than merged into earlier ones.
                        Collections.sort(list);
                        listController.myAdapter.addAllDatas(list);
                    }

                    listController.onListDataLoad();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Runs after parse errors as well, so the view always matches the adapter's
                // contents.
                listController.myAdapter.notifyDataSetChanged();
            }

            public void onFailure(Throwable error, String content) {
                error.printStackTrace();
                SnapToast.showToast(FriendRequestListActivity.this.getActivity(), R.string.request_error);
            }

            public void onFinish() {
                if (listController != null) {
                    // Stops both the refresh and the load-more indicators, whichever one started
                    // this request.
                    listController.loadStop();
                }
                hideLoading();
            }

        });
    }

    /**
     * Holds the list UI and the paging state. Its XListView callbacks only set cursorTime and
     * firstFlag and delegate fetching to the outer loadData.
     */
    class ListController implements XListView.IXListViewListener {
        SnapTitleBar mTitleBar;
        XListView mListView;
        MyAdapter myAdapter;
        /**
         * True means the next successful response replaces all rows; false means it is appended.
         */
        boolean firstFlag = true;
        /**
         * Either "now" for the newest page, or the time of the last loaded row, sent as the "time"
         * parameter.
         */
        String cursorTime = "now";

        public ListController() {

        }

        public void setTitle(String title) {
            if (mTitleBar != null) {
                mTitleBar.setTitle(title);
            }
        }

        public void initView() {
            mTitleBar = (SnapTitleBar) findViewById(R.id.title_bar);
            {
                mTitleBar.setLeftLayoutClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        doBack();
                    }
                });
            }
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

        public void onRefresh() {
            cursorTime = "now";
            firstFlag = true;
            loadData();
        }

        /**
         * The cursor comes from the last row in the adapter. Example: if that row's time is
         * "12345", the request sends time=12345. With no rows it falls back to "now" while still
         * appending.
         */
        public void onLoadMore() {
            firstFlag = false;
            if (myAdapter.getCount() > 0) {
                FriendRequestVO item = (FriendRequestVO) myAdapter.getItem(myAdapter.getCount() - 1);
                cursorTime = String.valueOf(item.getTime());
            } else {
                cursorTime = "now";
            }
            loadData();
        }

        /**
         * Called from loadData's onFinish after success and after failure, and also refreshes the
         * "last updated" text.
         */
        public void loadStop() {
            mListView.stopRefresh();
            mListView.stopLoadMore();
            mListView.setRefreshTime(TimeUtils.getDateTimeStr(new Date()));
        }

        /**
         * Empty hook, called after each response that returned code "0".
         */
        public void onListDataLoad() {
        }

    }

    class MyAdapter extends BaseAdapter {
        /**
         * Backing rows, in the order they were added. Each page is sorted on its own before it is
         * appended.
         */
        final List<FriendRequestVO> list = new ArrayList<FriendRequestVO>();

        public MyAdapter() {

        }

        public void clearData() {
            list.clear();
        }

        /**
         * Removes the first element equal to item under FriendRequestVO's equals.
         */
        public void clearOneData(FriendRequestVO item) {
            list.remove(item);
        }

        public void addAllDatas(List<FriendRequestVO> items) {
            list.addAll(items);
        }

        public void addOneData(FriendRequestVO item) {
            list.add(item);
        }

        public int getCount() {
            return list.size();
        }

        public Object getItem(int position) {
            return list.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reads the row's request from the R.id.tag_msg tag that getView sets on the add button
         * each time a row is bound.
         */
        final View.OnClickListener onAddClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewHolder viewHolder = (ViewHolder)v.getTag();
                final FriendRequestVO item = (FriendRequestVO)v.getTag(R.id.tag_msg);
                if (item != null) {
                    RequestParams params = new RequestParams();
                    params.put("friendId", item.getFriendId());
                    String url = UrlConstant.getImUrl() + "friend/accept";
                    SnapHttpClient.postDirect(url, params, new JsonHttpResponseHandler() {
                        public void onStart() {
                            FriendRequestListActivity.this.showLoading();
                        }

                        public void onSuccess(int statusCode, JSONObject response) {
                            try {
                                String code = MyJsonUtils.getString(response, "code");
                                String msg = MyJsonUtils.getString(response, "msg");
                                // A non-"0" code shows the server's own msg text.
                                if (!code.equals("0")) {
                                    SnapToast.showToast(FriendRequestListActivity.this.getActivity(), msg);
                                } else {
                                    // Once redrawn, getView shows the "is friend" button instead
                                    // of the add button for this row.
                                    item.setConfirm("1");//接受
                                    listController.myAdapter.notifyDataSetChanged();


                                    if (item != null) {
                                        final String userId = item.getFriendId();
                                        final String userName = item.getFriendName();

                                        final String msgContent = getResources().getString(R.string.friend_welcome_msg);


                                        //全局变量
                                        ImFragment.CURRENT_CHAT_USERID = userId;
                                        ImFragment.CURRENT_CHAT_TYPE = "user";
                                        // The welcome text from resources is sent as an ordinary
                                        // "user" chat message to the new friend through
                                        // SnapChatManager.
                                        ReceivedMessageBodyBean sendMsg = SnapChatManager.getInstance().createSendMsgOfText(userId, userName, "user", msgContent);
                                        SnapChatManager.getInstance().sendChatMessage(sendMsg);

                                        // Broadcasts FriendMsgAccept with the accepted user's id
                                        // as sender, so other UI event handlers can react.
                                        UIEvent event = new UIEvent();
                                        event.setType(UIEventType.FriendMsgAccept);
                                        ReceivedMessageBodyBean accepted = new ReceivedMessageBodyBean();
                                        accepted.setSender(userId);
                                        event.putData("data", accepted);
                                        UIEventManager.getInstance().broadcast(event);

                                        // The Handler posts to the looper of the thread running
                                        // this callback, and opens the chat 500 ms after the
                                        // message is sent and the event broadcast.
                                        Handler handler = new Handler();
                                        handler.postDelayed(new Runnable() {
                                            public void run() {
                                        //跳转到单独聊天页面
                                        ContactUtils.SingleChatInfo sci = new ContactUtils.SingleChatInfo();
                                        sci.setAvatarUrl(UrlConstant.getUserAvatarUrlSmall(userId));
                                        sci.setUserId(userId);
                                        sci.setName(userName);
                                        ContactUtils.doSingleChat(FriendRequestListActivity.this.getActivity(),sci);
                                            }
                                        }, 500);
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        public void onFailure(Throwable error, String content) {
                            error.printStackTrace();
                            SnapToast.showToast(FriendRequestListActivity.this.getActivity(), R.string.accept_friend_failed);
                        }

                        public void onFinish() {
                            FriendRequestListActivity.this.hideLoading();
                        }

                    });
                }
            }
        };

        /**
         * Row removal happens only on code "0", so a rejected or failed delete leaves the row in
         * place.
         */
        final View.OnClickListener onDeleteClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewHolder viewHolder = (ViewHolder)v.getTag();
                final FriendRequestVO item = (FriendRequestVO)v.getTag(R.id.tag_msg);
                if (item != null) {
                    RequestParams params = new RequestParams();
                    params.put("friendId", item.getFriendId());
                    String url = UrlConstant.getImUrl() + "friend/delete/record";
                    SnapHttpClient.postDirect(url, params, new JsonHttpResponseHandler() {
                        public void onStart() {
                            FriendRequestListActivity.this.showLoading();
                        }

                        public void onSuccess(int statusCode, JSONObject response) {
                            try {
                                String code = MyJsonUtils.getString(response, "code");
                                String msg = MyJsonUtils.getString(response, "msg");
                                if (!code.equals("0")) {
                                    SnapToast.showToast(FriendRequestListActivity.this.getActivity(), R.string.operate_failed);
                                } else {
                                    listController.myAdapter.clearOneData(item);
                                    listController.myAdapter.notifyDataSetChanged();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        public void onFailure(Throwable error, String content) {
                            error.printStackTrace();
                            SnapToast.showToast(FriendRequestListActivity.this.getActivity(), R.string.operate_failed);
                        }

                        public void onFinish() {
                            FriendRequestListActivity.this.hideLoading();
                        }

                    });
                }

            }
        };


        final View.OnClickListener onItemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewHolder viewHolder = (ViewHolder)v.getTag();
                final FriendRequestVO item = (FriendRequestVO)v.getTag(R.id.tag_msg);
                if (item != null) {
                    if (item != null) {
                        ContactUtils.ContactDetailInfo cdi = new ContactUtils.ContactDetailInfo();
                        cdi.setUserId(item.getFriendId());
                        // Confirm "1" marks the requester as already a friend on the detail page;
                        // any other value opens it as a non-friend.
                        if (item.getConfirm().equals("1")) { //1-接受
                            cdi.setIsFriend(true);
                        } else {
                            cdi.setIsFriend(false);
                        }
                        ContactUtils.goToContactDetailInfoPage(FriendRequestListActivity.this.getActivity(), cdi);
                    }
                }

            }
        };

        /**
         * Rows are recycled. Child views are cached in a ViewHolder stored as the row's default
         * tag, and every bind resets the R.id.tag_msg tags and listeners to the current item.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            FriendRequestVO item = list.get(position);
            final ViewHolder viewHolder;
            if (convertView == null) {
                convertView = View.inflate(FriendRequestListActivity.this.getActivity(), R.layout.item_friend_request_list, null);
                viewHolder = new ViewHolder();
                viewHolder.swipeLayout = (SwipeLayout)convertView.findViewById(R.id.sl);
                viewHolder.friendNameTxt = ((TextView) convertView.findViewById(R.id.friend_name));
                viewHolder.friendContent = ((EmojiconTextView) convertView.findViewById(R.id.friend_content));
                viewHolder.friendTime = ((TextView) convertView.findViewById(R.id.friend_time));
                viewHolder.friendPortrait = (CircleImageView) convertView.findViewById(R.id.friend_img);

                viewHolder.btnAddFriend = ((Button) convertView.findViewById(R.id.btn_add_friend));
                viewHolder.isFriend = ((Button) convertView.findViewById(R.id.btn_is_friend));
                viewHolder.tvDelete = ((TextView)convertView.findViewById(R.id.delete));
                convertView.setTag(viewHolder);

                // These tags are set again below on every bind, so a recycled row never keeps the
                // item it was first inflated for.
                viewHolder.btnAddFriend.setTag(R.id.tag_msg, item);
                convertView.setTag(R.id.tag_msg, item);
            } else {
                viewHolder = (ViewHolder)convertView.getTag();
            }
            viewHolder.swipeLayout.setSwipeEnabled(true);
            viewHolder.friendContent.setText(item.getMsg());
            viewHolder.friendNameTxt.setText(item.getFriendName());
            // The stored time must parse as a long, or Long.valueOf throws while the row is being
            // drawn.
            viewHolder.friendTime.setText(NMafStringUtils.friendly_time(TimeUtil.fomateTime(Long.valueOf(item.getTime()))));
            final String avatarUrl = UrlConstant.getUserAvatarUrlSmall(item.getFriendId());
            ImageLoader.getInstance().displayImage(avatarUrl, viewHolder.friendPortrait);


            // Confirm "0" means the request is still pending and shows the add button; any other
            // value shows the "is friend" button.
            if (item.getConfirm().equals("0")) {
                viewHolder.btnAddFriend.setVisibility(View.VISIBLE);
                viewHolder.isFriend.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.btnAddFriend.setVisibility(View.INVISIBLE);
                viewHolder.isFriend.setVisibility(View.VISIBLE);
            }

            viewHolder.btnAddFriend.setTag(R.id.tag_msg, item);
            viewHolder.btnAddFriend.setOnClickListener(onAddClickListener);

            viewHolder.tvDelete.setTag(R.id.tag_msg, item);
            viewHolder.tvDelete.setOnClickListener(onDeleteClickListener);

            // Whole-row clicks open the contact page for the item bound last.
            convertView.setTag(R.id.tag_msg, item);
            convertView.setOnClickListener(onItemClickListener);

            return convertView;
        }

        /**
         * Cached child views of one row, kept as the row view's default tag.
         */
        private class ViewHolder {
            TextView friendNameTxt;
            EmojiconTextView friendContent;
            TextView friendTime;
            CircleImageView friendPortrait;
            Button btnAddFriend;
            Button isFriend;
            SwipeLayout swipeLayout;
            TextView tvDelete;
        }

    }

    /**
     * Field initializers run while the activity is being constructed, so this is set before
     * onCreate uses it.
     */
    ListController listController = new ListController();


    private void doBack() {
        finish();
    }


    @Override
    public void onBackPressed() {
        doBack();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
