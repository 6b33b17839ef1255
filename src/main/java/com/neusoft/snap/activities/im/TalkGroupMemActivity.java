/*
 * onCreate subscribes membersHandler to GET_GROUP_USERS with the group id as its parameter. The
 * handler answers only to a message whose destination equals that topic string plus the id,
 * detaches itself after the first such message, and passes the list to the UI thread. showMembers
 * then fills two parallel lists, members with beans and adapter with names, so a row's position
 * indexes both. In select mode the screen also joins SelectMembersUtils' activity stack on create
 * and leaves it on destroy.
 */
package com.neusoft.snap.activities.im;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.Constant;
import com.neusoft.nmaf.im.IMessageHandler;
import com.neusoft.nmaf.im.ImProvider;
import com.neusoft.nmaf.im.beans.ReceivedMessageBean;
import com.neusoft.nmaf.im.beans.ReceivedMessageBodyBean;
import com.neusoft.nmaf.utils.ContactUtils;
import com.neusoft.snap.R;
import com.neusoft.snap.vo.ContactsInfoVO;

import java.util.ArrayList;
import java.util.List;

/**
 * All members of the talk group "groupId", asked for over the IM socket (GET_GROUP_USERS). A tap
 * opens the member's card; in select-member mode (the @ picker) it hands the member to the
 * current SelectMembersListener instead. Users in "myExcludeUserIds" are left out.
 */
public class TalkGroupMemActivity extends NmafFragmentActivity {

    private String groupId;
    private boolean isSelectMemberMode;
    private ImProvider imProvider;
    private ArrayAdapter<String> adapter;
    /**
     * Kept in the same order as the adapter's names, so a tapped position maps straight to its
     * member.
     */
    private final List<ReceivedMessageBodyBean> members = new ArrayList<ReceivedMessageBodyBean>();

    private final IMessageHandler membersHandler = new IMessageHandler() {
        @Override
        public String unSub() {
            // The only destination this handler accepts: the topic string with the group id
            // appended, so group "g1" gives the topic string followed by "g1".
            return Constant.Topic.GET_GROUP_USERS.getTopicStr() + groupId;
        }

        @Override
        public void handlMessage(String message) {
        }

        @Override
        public void handlMessage(ReceivedMessageBean message) {
            // Messages for other destinations reach this handler as well and are ignored.
            if (!unSub().equals(message.getDestination())) {
                return;
            }
            final List<ReceivedMessageBodyBean> datas = message.getData().getDatas();
            // Removing the handler after the first match makes this a one-shot request; a later
            // reply would not refresh the list.
            imProvider.removeHandler(this);
            // The list is updated inside runOnUiThread, which keeps every adapter change on the
            // main thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showMembers(datas);
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_talk_group_mem);
        groupId = getIntent().getStringExtra("groupId");
        isSelectMemberMode = SelectMembersUtils.isSelectMemberMode(getIntent());
        if (isSelectMemberMode) {
            SelectMembersUtils.addToActivityStacks(this);
        }

        SnapTitleBar titleBar = (SnapTitleBar) findViewById(R.id.title_bar);
        String title = getIntent().getStringExtra(SelectMembersUtils.EXTRA_KEY_TITLE);
        // A title passed through SelectMembersUtils wins; otherwise the "groupName" extra is
        // shown.
        titleBar.setTitle(title != null ? title : getIntent().getStringExtra("groupName"));
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ListView listView = (ListView) findViewById(R.id.talk_group_mem_list);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onMemberClick(members.get(position));
            }
        });

        imProvider = ImProvider.getInstance();
        List<String> params = new ArrayList<String>();
        params.add(groupId);
        imProvider.subscribe(Constant.Topic.GET_GROUP_USERS.getTopicStr(), params, membersHandler);
    }

    private void showMembers(List<ReceivedMessageBodyBean> datas) {
        // Read again on each call; with no exclude list, every member is shown.
        ArrayList<String> excludeUserIds = getIntent().getStringArrayListExtra(SelectMembersUtils.EXTRA_KEY_EXCLUDE_USER_IDS);
        // Both lists are cleared together so their positions stay aligned.
        members.clear();
        adapter.clear();
        if (datas != null) {
            for (ReceivedMessageBodyBean member : datas) {
                // For example, excluding ["u1"] from members u1 and u2 leaves only u2 in both
                // lists.
                if (excludeUserIds == null || !excludeUserIds.contains(member.getId())) {
                    members.add(member);
                    adapter.add(member.getName());
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void onMemberClick(ReceivedMessageBodyBean member) {
        if (isSelectMemberMode) {
            ContactsInfoVO user = new ContactsInfoVO();
            user.setUserId(member.getId());
            user.setUserName(member.getName());
            // In select mode, only the id and name are filled in on the ContactsInfoVO passed to
            // the listener.
            SelectMembersUtils.invokeListener(user);
        } else {
            ContactUtils.ContactDetailInfo info = new ContactUtils.ContactDetailInfo();
            info.setUserId(member.getId());
            ContactUtils.goToContactDetailInfoPage(this, info);
        }
    }

    @Override
    protected void onDestroy() {
        // Detaches the handler for the case where the screen closes before any reply came.
        imProvider.removeHandler(membersHandler);
        if (isSelectMemberMode) {
            SelectMembersUtils.removeFromActivityStacks(this);
        }
        super.onDestroy();
    }
}
