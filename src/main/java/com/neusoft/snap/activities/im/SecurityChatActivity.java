/*
 * onCreate builds the pair's chat id from the current user and the target, loads the stored secure
 * messages into the adapter, marks this chat as current in ImFragment's static fields, and
 * registers for broadcasts. Incoming messages are not read from the broadcast itself: the receiver
 * looks up the broadcast's message id in the database under the same chat id and type. Sending
 * saves and shows the message locally before handing it to the socket. onDestroy undoes the
 * registration and the static marks, so it must stay balanced with onCreate.
 */
package com.neusoft.snap.activities.im;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.Gson;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.ImProvider;
import com.neusoft.nmaf.im.MessageType;
import com.neusoft.nmaf.im.SnapChatManager;
import com.neusoft.nmaf.im.UserProfileManager;
import com.neusoft.nmaf.im.beans.ReceivedMessageBodyBean;
import com.neusoft.snap.R;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.adapters.SecurityChatAdapter;
import com.neusoft.snap.db.SnapDBManager;
import com.neusoft.snap.fragments.ImFragment;
import com.neusoft.snap.utils.MessageUtil;
import com.neusoft.snap.vo.MessageVO;

import java.util.ArrayList;
import java.util.List;

/**
 * The secure one-to-one chat with the user "userId". It shows the secure messages still kept for
 * this pair, adds each one that ImFragment announces with the SEC_MESSAGE broadcast, and sends
 * text over the secure-chat destination of the IM socket.
 */
public class SecurityChatActivity extends NmafFragmentActivity {

    private String targetId;
    private String targetName;
    /**
     * Built by MessageUtil.constructBothId from both user ids; the queries for stored messages and
     * for broadcast messages both key on it.
     */
    private String chatId;
    private SecurityChatAdapter adapter;
    private EditText etMessage;
    private SnapDBManager dbManager;
    /**
     * One Gson instance parses the stored JSON bodies, both at start and in the receiver.
     */
    private final Gson gson = new Gson();

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts for other chats arrive here too, so any whose "targetId" extra differs
            // from this chat's user is dropped.
            if (!TextUtils.equals(targetId, intent.getStringExtra("targetId"))) {
                return;
            }
            MessageVO messageVO = dbManager.obtainMessagesById(chatId, MessageType.MSG_SECURITY,
                    intent.getStringExtra("msgId"));
            // A message that is not found, or has no body, is skipped before it reaches Gson.
            if (messageVO != null && messageVO.getBody() != null) {
                adapter.add(gson.fromJson(messageVO.getBody(), ReceivedMessageBodyBean.class));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security_chat);
        targetId = getIntent().getStringExtra("userId");
        targetName = getIntent().getStringExtra("name");
        chatId = MessageUtil.constructBothId(UserProfileManager.getInstance().getCurrentUserId(), targetId);
        dbManager = SnapDBManager.getInstance(SnapApplication.getApplication());

        SnapTitleBar titleBar = (SnapTitleBar) findViewById(R.id.title_bar);
        // Without a "name" extra, the title shows the raw user id.
        titleBar.setTitle(getString(R.string.security_chat_title, targetName != null ? targetName : targetId));
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        List<ReceivedMessageBodyBean> messages = new ArrayList<ReceivedMessageBodyBean>();
        adapter = new SecurityChatAdapter(this, messages, targetId);
        ((ListView) findViewById(R.id.security_chat_list)).setAdapter(adapter);
        // Stored messages are parsed into a separate list and handed to the adapter in one addAll
        // call.
        List<ReceivedMessageBodyBean> kept = new ArrayList<ReceivedMessageBodyBean>();
        for (MessageVO messageVO : dbManager.obtainSecurityMessages(chatId, MessageType.MSG_SECURITY)) {
            if (messageVO.getBody() != null) {
                kept.add(gson.fromJson(messageVO.getBody(), ReceivedMessageBodyBean.class));
            }
        }
        adapter.addAll(kept);

        etMessage = (EditText) findViewById(R.id.security_chat_input);
        findViewById(R.id.security_chat_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });

        // Marks this secure chat as the current one in ImFragment's static fields; onDestroy
        // resets both to empty strings.
        ImFragment.CURRENT_CHAT_USERID = targetId;
        ImFragment.CURRENT_CHAT_TYPE = MessageType.MSG_SECURITY;
        registerReceiver(receiver, new IntentFilter("com.neusoft.snap.SEC_MESSAGE"));
        // Tells the other side that the secure chat is open.
        ImProvider.getInstance().sendInviteMsg(targetId);
    }

    private void send() {
        String text = etMessage.getText().toString();
        // Whitespace-only input is ignored, but non-blank text is sent as typed, untrimmed.
        if (TextUtils.isEmpty(text.trim())) {
            return;
        }
        ReceivedMessageBodyBean bean = SnapChatManager.getInstance().createSendMsgOfText(targetId,
                targetName, MessageType.MSG_SECURITY, text);
        // The message is saved and shown before the network send, and the socket call gets
        // bean.getId(), so the sent and stored copies carry one id.
        SnapChatManager.getInstance().saveSendMessage(bean, MessageType.MSG_SECURITY, false);
        adapter.add(bean);
        ImProvider.getInstance().sendMessage(targetId, text, null, MessageType.MSG_SECURITY, bean.getId());
        etMessage.setText("");
    }

    @Override
    protected void onDestroy() {
        // Matches the single registerReceiver in onCreate; each created instance registers exactly
        // once.
        unregisterReceiver(receiver);
        ImFragment.CURRENT_CHAT_USERID = "";
        ImFragment.CURRENT_CHAT_TYPE = "";
        super.onDestroy();
    }
}
