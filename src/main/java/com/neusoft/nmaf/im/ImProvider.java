package com.neusoft.nmaf.im;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.neusoft.nmaf.base.NMafApplication;
import com.neusoft.nmaf.im.beans.BaseFileBean;
import com.neusoft.nmaf.im.beans.BaseMessageBean;
import com.neusoft.nmaf.im.beans.ReceivedMessageBean;
import com.neusoft.nmaf.im.beans.ReceivedMessageBodyBean;
import com.neusoft.nmaf.im.beans.ReceivedMessageFileBean;
import com.neusoft.nmaf.im.beans.SendMessageBean;
import com.neusoft.nmaf.im.beans.StompCommandBean;
import com.neusoft.nmaf.im.constant.UrlConstant;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventManager;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.utils.CommonUtils;
import com.neusoft.nmaf.utils.MyImageUtils;
import com.neusoft.nmaf.utils.MyKeyValuesStore;
import com.neusoft.nmaf.utils.NMafStringUtils;
import com.neusoft.snap.R;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.activities.im.ChatActivity;
import com.neusoft.snap.activities.im.TalkGroupChatActivity;
import com.neusoft.snap.db.SnapDBManager;
import com.neusoft.snap.utils.MessageUtil;
import com.neusoft.snap.utils.MyJsonUtils;
import com.neusoft.snap.utils.SnapHttpClient;
import com.neusoft.snap.utils.SnapUtils;
import com.neusoft.snap.utils.Utils;
import com.neusoft.snap.vo.MessageVO;
import com.neusoft.snap.vo.RecentChatVO;
import com.neusoft.snap.vo.TalkGroupVO;

import java.io.File;
import java.net.URLEncoder;
import java.nio.channels.NotYetConnectedException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.http.cookie.Cookie;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.json.JSONObject;

/**
 * 和im服务器通信的类
 */
public final class ImProvider {

    /** 日志Tag */
    private static final String TAG = "snap_im_provider";

    private static final Constant.WebsocketVersion DEF_SOCKET_VERSION = Constant.WebsocketVersion.V17;

    public static final long HEART_BEAT_INTERVAL = 3000;  //心跳间隔

    /** 本类的单例模式实现 */
    private static ImProvider provider = null ;
    
    /** topic队列，订阅的所有消息队列 */
    private static Map<String, String> subids = new ConcurrentHashMap<String, String>();

    private List<ImListener> listImListeners = Collections.synchronizedList(new ArrayList<ImListener>());

    private ConcurrentMap<String, Set<IMessageHandler>> msgHandlers = new ConcurrentHashMap<String, Set<IMessageHandler>>() ;
    
    private WebSocketClient mWebSocketClient = null;

    private Timer timer; //心跳timer

    public ImProvider() {

    }
    
    public boolean isRegisteredHandlers() {
    	return msgHandlers.size() > 0;
    }
    
    private Timer getTimer() {
    	if (timer == null) {
    		timer = new Timer();
    	}
    	return timer;
    }
    
    public void addImListener(ImListener m) {
    	listImListeners.add(m);
    }
    
    public void removeImListener(ImListener m) {
    	listImListeners.remove(m);
    }
    
    private void sendHeartBeat() {
    	mWebSocketClient.send("[\"SEND\\ndestination:/app/mobile-heartbeat\\n\\n\\u0000\"]");
    	mWebSocketClient.send("[\"\\n\"]");
    	Log.d("im_heart", "heart beat at " + Utils.getCurrentTime());
    }
    
    public void openconnection() {
    	if (mWebSocketClient.getConnection() == null) {
    		mWebSocketClient.connect();
    	}else { //已有连接时先关闭再重新连接
    		mWebSocketClient.close();
    		mWebSocketClient.connect();
    	}
    }
    
    public void close() {
    	if (mWebSocketClient != null && mWebSocketClient.getConnection() != null) {
    		if (!mWebSocketClient.getConnection().isClosed()) {
    			mWebSocketClient.close();
    		}
    	}
    	//清空topic队列的sub id，为false
    	if (subids != null && subids.size() > 0) {
    		Set<String> keys = subids.keySet();
    		Iterator<String> it = keys.iterator();
    		while (it.hasNext()) {
    			String key = it.next();
    			subids.put(key, "");  //将原有的订阅消息变为false的，等待再次订阅
    		}
    	}
    	//心跳停止
    	cancelTimerTask();
    }
    
    public void clearAllTopics() {
    	//清空handler队列和topic队列
    	msgHandlers.clear() ;
    	subids.clear();
    }
     /**
     * 开始发送心跳
     */
    private void startHeartBeatTimer() {
    	Log.i(TAG, "startHeartBeat()");
        //先停掉心跳
    	cancelTimerTask();
    	//启动心跳
        getTimer().scheduleAtFixedRate(new HeartBeatTimerTask(), 0L, HEART_BEAT_INTERVAL);
    }
    
    public synchronized void cancelTimerTask() {
        Log.d(TAG, "cancelTimerTask");
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }

    }
    
    //remove all topics
    public void removeAllSubids() {
    	subids.clear();
    }
    
    /**
     * 判断websocket是否连接上了
     * @return
     */
    public boolean isWebSocketConnected() {
    	boolean rtn = false ;
    	if (mWebSocketClient != null && mWebSocketClient.getConnection() != null && mWebSocketClient.getConnection().isOpen()) {
    		rtn = true ;
    	}
    	return rtn;
    }
    
    /**
     * 判断websocket是否正在连接中
     * @return
     */
    public boolean isWebSocketConnecting() {
    	boolean rtn = false;
    	if (mWebSocketClient != null && mWebSocketClient.getConnection() != null && mWebSocketClient.getConnection().isConnecting()) {
    		rtn = true;
    	}
    	return rtn;
    }
    
    //重新订阅消息
    public void reSubscribeTopics() {
    	Log.i(TAG, "reSubscribeTopics");
    	if (subids != null && subids.size() > 0) {
    		Set<String> keys = subids.keySet();

    		Iterator<String> it = keys.iterator();
    		while (it.hasNext()) {
    			String keyTopic = it.next();
    			doSubScribe(keyTopic);
    		}
    	} else {
    		//广播事件
    		UIEvent event = new UIEvent();
    		event.setType(UIEventType.WebSocketConnSuccessReSub);
    		UIEventManager.getInstance().broadcast(event);
			Log.e("wm_init"," websocketconnsuccess");
    	}
    }

    /**
     * 订阅一个topic
     * @param destination 订阅的topic
     */
    public void subscribe(String destination) {

        subscribe(destination, null, null) ;
    }

    public void subscribe(String destination, IMessageHandler handler) {
        subscribe(destination, null, handler);
    }
    
    public void subscribe(String destination, List<String> params) {
        subscribe(destination, params, null);
    }
    
    /**
     * 订阅一个topic，订阅的参数就是destination+params
     * @param destination 订阅的topic
     * @param params 订阅topic的参数
     */
    public void subscribe(String destination, List<String> params, IMessageHandler handler) {

        if (handler != null) {
            addOneMsgHandler(handler) ;
        }

        doSubScribe(params != null ? destination + CommonUtils.List2String(params) : destination);
    }


    /**
     * 执行订阅topic 1.如果在topic队列中订阅已经存在则直接返回。不存在的话就新增并发送订阅消息
     * 
     * @param destination
     */
    private void doSubScribe(String destination) {
        String subid = null;
        boolean needSub = false;
        if(isAppRequestTopic(destination)){
            subid = createSubId();
            needSub = true ;
        } else {
            subid = subids.get(destination);
            if (subid == null || "".equals(subid)) {
                subid = createSubId();
                subids.put(destination, subid);
                needSub = true ;
            }
        }
        final String finalSubId = subid ;

        if(needSub && isWebSocketConnected()){
            StompCommandBean scb = new StompCommandBean(
                    "SUBSCRIBE", finalSubId, destination);
            websocketSend(Constant.createStompCommand(scb));
        } else if (needSub && !isAppRequestTopic(destination)) {
            subids.put(destination, "");  //未连接时等待再次订阅
        }
    }

    private boolean isAppRequestTopic(String destination) {
        return destination != null && destination.startsWith("/app");
    }

    /**
     * 订阅一个topic
     * @param destination 订阅的topic
     * @param params 订阅topic中需要替换的参数 key是需要替换的名称，可使用{key}样式的包含该key。value是需要替换为的字符串
     */
    public void subscribeWithParams(String destination, Map<String, String> params) {

        subscribeWithParams(destination, params, null) ;
    }

    /**
     * 订阅一个topic并注册一个handler
     * @param destination 订阅的topic
     * @param params 订阅topic中需要替换的参数 key是需要替换的名称，可使用{key}样式的包含该key。value是需要替换为的字符串
     * @param handler 对收到的消息进行处理的handler
     */
    public void subscribeWithParams(String destination, Map<String, String> params, IMessageHandler handler) {
    	if (handler != null) {
    		addOneMsgHandler(handler) ;
    	}

        if (params != null) {
            Set<String> keySet = params.keySet();
            Iterator<String> it = keySet.iterator();
            while (it.hasNext()) {
                String key = it.next();
                destination = destination.replaceAll("\\{" + key + "\\}", params.get(key));
            }
        }

        doSubScribe(destination);
    }





    /**
     * 反订阅，会从缓存中移除map中数据
     */
    public void unSubscribe(Constant.Topic topic) {
        unSubscribe(topic, null) ;
    }

    /**
     * 反订阅，会从缓存中移除map中数据
     * @param topic 需要反订阅的topic
     * @param param 替换内容
     */
    public void unSubscribe(Constant.Topic topic, String param) {
        String topicStr = topic.getTopicStr();

        doUnSubscribe(topicStr, param);
    }

    public void unSubscribe(Constant.App app, String param) {
        doUnSubscribe(app.getAppStr());
    }

    private void doUnSubscribe(String topicBase, String param) {
        String topicStr = topicBase;
        if (param != null && !param.isEmpty()){
            topicStr += param;
        }

        doUnSubscribe(topicStr);
    }

    private void doUnSubscribe(String topicStr) {
        Set<String> keySet = subids.keySet();
        Iterator<String> it = keySet.iterator();
        while (it.hasNext()) {
            String key = it.next();
            if (key.equals(topicStr) && !isAppRequestTopic(topicStr)) {
                Log.d("UnSubScribe::::", topicStr);
                StompCommandBean unsub = new StompCommandBean("UNSUBSCRIBE", subids.get(key), "");
                websocketSend(Constant.createStompCommand(unsub));
                subids.remove(key);   //从订阅id队列中移除队列
            }
        }
    }


    public void unSubscribe(Constant.Queue queue, String param) {
        doUnSubscribe(queue.getQueueStr(), param);
    }

    public void unSubscribeMap(Constant.Topic topic, Map<String, String> params){
        String topicStr = CommonUtils.replaceStr(topic.getTopicStr(), params);
        doUnSubscribe(topicStr);
    }

    /**
     * remove recent contact
     * @param params
     */
    public void sendDeleteRecentContact(Map<String, String> params){
        String appString = CommonUtils.replaceStr(Constant.App.DELETE_RENCENT_CONTACT.getAppStr(), params);
        Log.e("snap_im_provider","appString = " + appString);
        SendMessageBean smb = new SendMessageBean("SEND", appString, null, new BaseMessageBean("删除联系人"));//"remove Contact"
        String msg = smb.toString();
        websocketSend(msg);

    }


    /**
     * 向服务器发消息
     * @param content 发送的字符串
     */
    private void websocketSend(final String content) {
        websocketSend(content, null);
    }

    /**
     * 向服务器发消息; 连接已断开时, 若msg不为null则将其标记为发送失败
     * @param content 发送的字符串
     * @param msg 随之发送的聊天消息, 没有则为null
     */
    private void websocketSend(final String content, final ReceivedMessageBodyBean msg) {
        new Thread(){
            @Override
            public void run() {
                Log.d("im_msg_send",content);
                try {
                    mWebSocketClient.send(content);
                } catch (NotYetConnectedException | WebsocketNotConnectedException e) {
                    e.printStackTrace();
                    if (msg != null) {
                        onSendMsgError(msg, "发送消息失败,请检查网络连接！");
                    }
                }
            }
        }.start();
    }

    /**
     * 发消息，此方法被外部调用，将为服务的不同类型解析类型，生成消息的destiantion或者application
     *
     * @param recipient : 接收者，域：terminalId/groupId
     * @param message : 消息体，即用户输入的消息转化成的字符串进行的封装
     * @param file : 消息体中包含的文件
     * @param type : 消息类型 "user"即为单聊("group"群聊)
     * @param msgId : 消息id
     */
    public void sendMessage(String recipient, String message, BaseFileBean file, String type, String msgId) {
        String destination = null ;

        if ("user".equals(type)) {
            destination = Constant.Topic.SEND_DESTINATION.getTopicStr();
        } else if ("group".equals(type)) {
            destination = Constant.Topic.SEND_MSG_FOR_GROUP.getTopicStr();
        } else if ("security".equals(type)) {
            destination = Constant.App.SECURITY_CHAT_SENDMSG.getAppStr();
        }

        sendMessage(recipient, destination, message, null, file, msgId);
    }

    /**
     * 发送不带文件的消息
     * @param recipient
     * @param content
     * @param type
     */
    public void sendmessage(String recipient, String content, String type) {
        sendMessage(recipient, content, null, type, null);
    }

    /**
     * 向服务器发消息，并注册一个handler，用于处理消息的返回
     * @param recipient 接收者，域：terminalId/groupId
     * @param message 消息体
     * @param handler 对此消息进行处理的handler
     * @param file 文件
     */
    private void sendMessage(String recipient, String destination, String message, IMessageHandler handler, BaseFileBean file, String msgId) {
        if (handler != null) {
            addOneMsgHandler(handler) ;
        }

        BaseMessageBean bmb = new BaseMessageBean(msgId, message, file);
        SendMessageBean smb = new SendMessageBean("SEND", destination, recipient, bmb);
        String strMsg = smb.toString();
        websocketSend(strMsg);
    }

    /**
     * 发送确认哦消息
     * @param receiver 接收者
     * @param msgId 发送的消息的id
     */
    public void sendConfirmMsg(String receiver, String msgId) {
        sendMessage(receiver, Constant.App.SECURITY_CHAT_CONFIRM.getAppStr()+msgId, msgId, null, null, null);
    }

    /**
     * 发送打开窗口消息
     * @param receiver 接收者
     */
    public void sendInviteMsg(String receiver) {
        sendMessage(receiver, Constant.App.SECURITY_CHAT_INVITE.getAppStr()+receiver, receiver, null, null, null);
    }

    /**
     * 注册一个handler，用于处理发送消息的返回
     * @param handler
     * @return
     */
    public boolean addHandler(IMessageHandler handler) {
        subscribe(handler.unSub(), null, handler);
        return true;
    }

    public boolean removeHandler(IMessageHandler handler) {
        return removeOneMsgHandler(handler);
    }

    /**
     * 注销列表中的每个handler, 并清空列表
     * @param handlers 要注销的handler, 同步列表时以其自身加锁
     */
    public void removeHandlers(List<IMessageHandler> handlers) {
        synchronized (handlers) {
            for (IMessageHandler h : handlers) {
                removeHandler(h);
            }
            handlers.clear();
        }
    }
    
    public void removeHandler(Constant.Topic topic) {
    	removeAllMsgHandlersOfOneTopic(topic.getTopicStr());
    }
    
    public void removeHandler(Constant.Topic topic, String params) {
    	removeAllMsgHandlersOfOneTopic(topic.getTopicStr() + params);
    }

    public void removeHandler(Constant.App app, String params) {
        removeAllMsgHandlersOfOneTopic(app.getAppStr() + params);
    }

    public void removeHandler(Constant.Queue queue, String params) {
        removeAllMsgHandlersOfOneTopic(queue.getQueueStr() + params);
    }

    public void removeHandler(Constant.Topic topic, Map<String, String> params) {
        String topicStr = topic.getTopicStr();

        Set<String> keySet = params.keySet();
        Iterator<String> it = keySet.iterator();
        while (it.hasNext()) {
            String key = it.next();
            topicStr = topicStr.replaceAll("\\{" + key + "\\}", params.get(key));
        }
        removeAllMsgHandlersOfOneTopic(topicStr);
    }
    
    /**
     * 初始化websocket客户端，请不要多次初始化
     * @param cookies 用户登录信息
     */
    public void init(List<Cookie> cookies) {
        WebsocketClientCreater wcc = new WebsocketClientCreater(cookies);
    	
        Constant.WebsocketVersion version = DEF_SOCKET_VERSION;
        switch(version.getVersion()) {
		case 75:
			mWebSocketClient = wcc.default75WebSocketClient(mWebSocketLintener);break;
		case 76:
			mWebSocketClient = wcc.default76WebSocketClient(mWebSocketLintener);break;
		case 10:
			mWebSocketClient = wcc.default10WebSocketClient(mWebSocketLintener);break;
		case 17:
			mWebSocketClient = wcc.default17WebSocketClient(mWebSocketLintener);break;
		}

    }
    
    private final WebsocketClientCreater.WebSocketLintener mWebSocketLintener = new WebsocketClientCreater.WebSocketLintener() {

        public void onOpen() {
            System.out.println("open");
        }

        /*
        * 处理推送消息
        * 处理推送消息的返回消息
        * */
        public void onMessage(String message) {
            try {
                notifyHandler(message);
            } catch(Exception ex) {
            	Log.e("error", "处理消息出现异常"+ex);ex.printStackTrace();
            }
        }

        public void onError(Exception e) {
        	Log.e("error", "websocket连接异常" + e.getMessage());e.printStackTrace();
            ImHelper.setImConnecting(false);
            Iterator<ImListener> iterator = new ArrayList<ImListener>(listImListeners).iterator() ;
            while(iterator.hasNext()) {
            	iterator.next().connectError(e);
            }

            Collection<ReceivedMessageBodyBean> values = getMapSendMsgs().values();
            Iterator<ReceivedMessageBodyBean> iteratorMapSendMsgs = values.iterator();
            while (iteratorMapSendMsgs.hasNext()) {
                ReceivedMessageBodyBean msg = iteratorMapSendMsgs.next();
                onSendMsgError(msg, "发送消息失败，请检查网络连接");
            }

            getMapSendMsgs().clear();

            cancelTimerTask();
        }
        
        /**
         * 连接被关闭
         */
        public void onClose(int code, String reason, boolean remote) {
        	Log.e(TAG, "WebsocketClientCreater.onClose()=> websocket close! code=" + code + " reason" + reason);
            ImHelper.setImConnecting(false);
            ImHelper.setIsImConnected(false);
            Iterator<ImListener> iterator = new ArrayList<ImListener>(listImListeners).iterator() ;
            while(iterator.hasNext()) {
            	iterator.next().connectClosed(code, reason, remote);
            }

            //将原有的订阅消息变为false的，等待再次订阅
            for (String key : subids.keySet()) {
                subids.put(key, "");
            }

            cancelTimerTask();
        }
    } ;
    
    private static String createSubId() {
        return "android-" + CommonUtils.getRandomStr(6);
    }
    
    public static ImProvider getInstance() {
        if (provider == null) {
            provider = new ImProvider() ;
        }

        return provider;
    }

    /**
     * clear singleton stance
     */
    public static void clearInstance(){
        provider = null;
    }

    /**
     * 根据对消息进行处理
     * @param message
     */
    public void notifyHandler(final String message) {
        if (message.startsWith("a[\"MESSAGE")) {
            ReceivedMessageBean receivedBean = EscapeUtil.str2Bean(message);
            String destination = receivedBean.getDestination();
            final String myUserId = UserProfileManager.getInstance().getCurrentUserInfo().getUserId();
            ReceivedMessageBodyBean data = receivedBean.getData();

            //TOPIC_PANELMINIMUM的消息不输出日志
            if (!TextUtils.equals(destination, Constant.Topic.TOPIC_PANELMINIMUM.getTopicStr())) {
                Log.d("im_msg", message);
            }
            boolean handled = false;
            if (NMafStringUtils.equals(destination, Constant.Topic.RECEIVE_SINGLE_MSG.getTopicStr()) ||
                    destination.startsWith(Constant.Topic.RECEIVE_SINGLE_MSG_FOR_GROUP.getTopicStr())) { // 单聊，群聊

                if (NMafStringUtils.equals(data.getSender(), myUserId)) { //发送端的确定消息

                    final ReceivedMessageBodyBean sendMsg;
                    if (getMapSendMsgs().containsKey(data.getId())) {
                        sendMsg = getMapSendMsgs().get(data.getId());

                        getMapSendMsgs().remove(data.getId());
                    } else {
                        sendMsg = data ;
                    }

                    if (NMafStringUtils.equals(destination, Constant.Topic.RECEIVE_SINGLE_MSG.getTopicStr())) {
                        sendMsg.setType("user");
                    } else if (destination.startsWith(Constant.Topic.RECEIVE_SINGLE_MSG_FOR_GROUP.getTopicStr())) {
                        sendMsg.setType("group");
                    }

                    sendMsg.setMessageType(1);
                    sendMsg.setTime(data.getTime());
                    sendMsg.setLocalMsgStatus(0);
                    //更新数据库状态
                    String chatId = MessageUtil.getBothId(sendMsg);
                    final String body = MyJsonUtils.toJsonStr(sendMsg);
                    getSnapDBManager().updateMessageStatus(sendMsg.getLocalMsgStatus(), chatId, sendMsg.getId(),
                            sendMsg.getTime(), body);

                    //更新最新的消息
                    updateRecentMsg(sendMsg);

                    //广播发送发已经返回消息
                    UIEvent event = new UIEvent();
                    event.setType(UIEventType.ReceivedSendMsgAck);
                    event.putData("messageType", sendMsg.getType());
                    event.putData("messageId", sendMsg.getId());
                    event.putData("targetId", sendMsg.getRecipient());
                    event.putData("message", sendMsg);
                    UIEventManager.getInstance().broadcast(event);

                    receivedBean.setData(sendMsg);
                } else {
                    //判断收到的是群聊还是单聊，根据群聊id判断是否是禁消息的群聊
                    boolean isNotifyGroup = false;
                    if (TextUtils.isEmpty(data.getDiscussionGroupId())) {
                        isNotifyGroup = isInNotifyGroup(data.getRecipient());
                    } else {
                        isNotifyGroup = isInNotifyGroup(data.getDiscussionGroupId());
                    }

                    //不是禁消息的群聊，或者在@列表中，才进行震动或声音提醒
                    if (!isNotifyGroup ||
                            (null != data.getReferUserIdList() && data.getReferUserIdList().
                                    contains(UserProfileManager.getInstance().getCurrentUserId()))) {
                        SnapUtils.viberateAndPlayTone();
                    }
                }
            }

            if (!handled) {
            	//按订阅topic查看其对应的handler，发送数据
            	Set<String> keys = msgHandlers.keySet() ;
            	Iterator<String> it = keys.iterator() ;
            	while (it.hasNext()) {
            		String key = it.next() ;
            		if (key.indexOf(destination) > -1) {
                    	Set<IMessageHandler> lstHandler = msgHandlers.get(key);
                    	if (lstHandler != null && lstHandler.size() > 0) {
                    		Iterator<IMessageHandler> itHandler = new ArrayList<IMessageHandler>(lstHandler).iterator();
                    		while(itHandler.hasNext()) {
                    			IMessageHandler h = itHandler.next();
                    			h.handlMessage(receivedBean);
                    		}
                    	}
            		}
            	}
            }
        } else if (!message.equals("\n")) {  //stomp不知道为什么服务器会下发空格的信息
        	if (message.equals("o")) {
            	mWebSocketClient.send("[\"CONNECT\\naccept-version:1.1,1.0\\n"
            			+ "heart-beat:10000,10000\\n"
            			+ "login:snap\\n"
            			+ "passcode:YOUR_PASSCODE\\n\\n\\u0000\"]");
        	}else if (message.indexOf("CONNECTED") >= 0) {
				ImHelper.setIsImConnected(true);

                //启动心跳
                startHeartBeatTimer();

				Iterator<ImListener> iterator = new ArrayList<ImListener>(listImListeners).iterator() ;
				while (iterator.hasNext()) {
					iterator.next().connectSuccess(message);
				}
	    		UIEvent event = new UIEvent();
	    		event.setType(UIEventType.WebSocketConnSuccess);
	    		UIEventManager.getInstance().broadcast(event);
				Log.e("wm_init"," websocketconnsuccess");
	    		//重新订阅所有队列
	    		reSubscribeTopics();

                //设置可以进行重新连接标志
				ImHelper.setDoRetryConn(true);
				//设置连接过程已经结束
	            ImHelper.setImConnecting(false);
				Log.i("snap_im_provider", "====snap_im connect success!");
        	}
        }else {
        	Log.i("error", message);
        }

    }

    /**
     * 判断是否在正在聊天的activity
     */
    public boolean isChatting() {
        Activity currActivity = NMafApplication.getApplication().getAppManager().currentActivity();

        if (currActivity instanceof ChatActivity || currActivity instanceof TalkGroupChatActivity) {
            return true;
        }

        return false;
    }

    /**
     * 判断群组的notifyStatus是否为"0"
     */
    public boolean isInNotifyGroup(String groupId) {
        boolean isNotifyGroup = false;

        MyKeyValuesStore tgStore = new MyKeyValuesStore("talkgroupdata", true);
        String jsonStr = tgStore.getString("list", "");
        if (!TextUtils.isEmpty(jsonStr)) {
            List<TalkGroupVO> list = MyJsonUtils.fromJsonArray(jsonStr, TalkGroupVO.class);
            Iterator<TalkGroupVO> iterator = list.iterator();
            while (iterator.hasNext()) {
                TalkGroupVO groupVO = iterator.next();

                if (TextUtils.equals(groupId, groupVO.getId())) {
                    if (TextUtils.equals(groupVO.getNotifyStatus(), "0")) {
                        isNotifyGroup = true;
                    }
                    break;
                }
            }
        }

        return isNotifyGroup;
    }

    /**
     * 将hanlder加入到handler队列
     * @param msgHandler 加入的handler
     */
    private boolean addOneMsgHandler(IMessageHandler msgHandler){
		boolean rtn = false ;
        if (msgHandler == null) {
            return rtn;
        }
        String unSub = msgHandler.unSub() ;
        if (unSub == null) {
            return rtn;
        }
    	
        Set<IMessageHandler> lstHandler = msgHandlers.get(unSub) ;
        if (lstHandler == null) {
        	lstHandler = Collections.synchronizedSet(new HashSet<IMessageHandler>()) ;
        	
        	msgHandlers.put(unSub, lstHandler) ;
        }
        
        boolean find = false ;
        Iterator<IMessageHandler> it = lstHandler.iterator();
        while(it.hasNext()){
        	IMessageHandler h = it.next();
        	if (isSameHandler(msgHandler, h)) {
        		find = true ;
        		break ;
        	}
        }
        
        if (!find) {
            lstHandler.add(msgHandler);
        	rtn = true ;
        }
        
        return rtn ;
    }

    /**
     * 是否为相同的handler
     * @param msgHandler 需要比较的handler
     * @param h 已存在的handler
     */
    private boolean isSameHandler(IMessageHandler msgHandler, IMessageHandler h) {
    	return h == msgHandler;
    }
    
    /**
     * 将handler以注册订阅主题为key，从handler队列中移除，队列大小为0，则从handler map中移除
     * @param msgHandler 需要移除的handler，以其注册的订阅主题来作为key，去msgHandlers中查找对应的handler队列
     */
    private boolean removeOneMsgHandler(IMessageHandler msgHandler){
    	boolean rtn = false ;
        if(msgHandler == null){
            return rtn;
        }
        String unSub = msgHandler.unSub() ;
    	if(unSub == null){
            return rtn;
        }
    	
        Set<IMessageHandler> lstHandler = msgHandlers.get(unSub) ;
        if(lstHandler != null){
        	rtn = lstHandler.remove(msgHandler);
        	if (lstHandler.size() == 0) {
        		msgHandlers.remove(unSub) ;
        	}
        }
        
    	return rtn;
    }
    
    /**
     * 反订阅该主题，并将与订阅主题相关的handler从map中移除
     * @param topicStr 订阅主题
     */
    private void removeAllMsgHandlersOfOneTopic(String topicStr) {
    	doUnSubscribe(topicStr);

    	if(topicStr == null || topicStr.isEmpty()){
            return;
        }
    	if (msgHandlers.containsKey(topicStr)) {
    		msgHandlers.remove(topicStr);
    	}
    }

    /**
     * 重新发送聊天消息
     *
     * @param msg
     */
    public void reSendChatMessage(ReceivedMessageBodyBean msg) {
        String oldMsgId = msg.getId();

        //重新取得一个消息Id，把之前的ReceivedMessageBodyBean删除，重新发送消息
        getMapSendMsgs().remove(oldMsgId);
        getSnapDBManager().deleteMessages(oldMsgId);

        msg.setId(MessageUtil.generateNewMessageId());
        msg.setLocalMsgStatus(2);

        sendChatMessage(msg);
    }

    /**
     * 删除消息记录
     * @param msg 删除的消息
     */
    public void deleteChatMessage(final ReceivedMessageBodyBean msg, SnapCallBack callBack){
        final Context context = SnapApplication.getApplication();

        String targetId = "";
        String url = "";
        final String errstr = context.getString(R.string.delete_msg_fail);

        RequestParams params = new RequestParams();
        if (NMafStringUtils.equals(msg.getType(), "user")) {
            if (MessageUtil.isSendMsg(msg)) {
                targetId = msg.getRecipient();
            } else {
                targetId = msg.getSender();
            }

            url = UrlConstant.getImUrl() + "mobile/record/delete/single";
        } else if (NMafStringUtils.equals(msg.getType(), "group")) {
            if (MessageUtil.isSendMsg(msg)) {
                targetId = msg.getRecipient();
            } else {
                targetId = msg.getRecipient();
            }

            url = UrlConstant.getImUrl() + "mobile/record/delete/group";
        }

        params.put("chatObjectId", targetId);
        params.put("recordId", msg.getId());

        final String chatTargetId = targetId;
        if (msg.getLocalMsgStatus() == 0) {
            SnapHttpClient.getClient().post(context, url, params, new JsonHttpResponseHandler() {
                @Override
                public void onStart() {

                }

                @Override
                public void onSuccess(int statusCode, JSONObject response) {
                    String code = MyJsonUtils.getString(response, "code");

                    if (NMafStringUtils.equals(code, "0")) {
                        //此条记录是否为最后一条消息
                        boolean isLastMsg = false;
                        MessageVO lastMessageVo = getSnapDBManager().obtainTheLastMessage(chatTargetId, msg.getType());
                        ReceivedMessageBodyBean lastBody =  MyJsonUtils.fromJson(lastMessageVo.getBody(), ReceivedMessageBodyBean.class);
                        if (NMafStringUtils.equals(lastBody.getId(), msg.getId())) {
                            isLastMsg = true;
                        }

                        //记录删除
                        getMapSendMsgs().remove(msg.getId());
                        getSnapDBManager().deleteMessages(msg.getId());

                        //是否为最后一条消息，需要更新整个消息列表
                        if (isLastMsg) {
                            MessageVO vo = getSnapDBManager().obtainTheLastMessage(chatTargetId, msg.getType());

                            ReceivedMessageBodyBean lastMsg = null;
                            if (vo != null) {
                                lastMsg = MyJsonUtils.fromJson(vo.getBody(), ReceivedMessageBodyBean.class);
                                updateRecentMsg(lastMsg);
                            }else{
                                //如果没有最后一条消息,最近联系人列表中相应的line只保留用户和群名称
                                getSnapDBManager().deleteRecentChatMsgBody(chatTargetId,msg.getType());
                            }

                            UIEvent event = new UIEvent(UIEventType.RefreshRecentChatLastMsg);
                            event.putData("targetId", chatTargetId);
                            event.putData("messageType", msg.getType());
                            event.putData("lastMsg", lastMsg);

                            UIEventManager.getInstance().broadcast(event);
                        }

                        UIEventManager.getInstance().sendSuccessCallBack(callBack, msg);
                    } else {
                        UIEventManager.getInstance().sendErrorCallBack(callBack, -1, errstr);
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    UIEventManager.getInstance().sendErrorCallBack(callBack, -1, errstr);
                }

                @Override
                public void onFinish() {

                }
            });

        }else {
            //此条记录是否为最后一条消息
            boolean isLastMsg = false;
            MessageVO lastMessageVo = getSnapDBManager().obtainTheLastMessage(chatTargetId, msg.getType());
            ReceivedMessageBodyBean lastBody =  MyJsonUtils.fromJson(lastMessageVo.getBody(), ReceivedMessageBodyBean.class);
            if (NMafStringUtils.equals(lastBody.getId(), msg.getId())) {
                isLastMsg = true;
            }

            //记录删除
            getMapSendMsgs().remove(msg.getId());
            getSnapDBManager().deleteMessages(msg.getId());

            //是否为最后一条消息，需要更新整个消息列表
            if (isLastMsg) {
                MessageVO vo = getSnapDBManager().obtainTheLastMessage(chatTargetId, msg.getType());

                ReceivedMessageBodyBean lastMsg = null;
                if (vo != null) {
                    lastMsg = MyJsonUtils.fromJson(vo.getBody(), ReceivedMessageBodyBean.class);
                    updateRecentMsg(lastMsg);
                }else{
                    //如果没有最后一条消息,最近联系人列表中相应的line只保留用户和群名称
                    getSnapDBManager().deleteRecentChatMsgBody(chatTargetId,msg.getType());
                }

                UIEvent event = new UIEvent(UIEventType.RefreshRecentChatLastMsg);
                event.putData("targetId", chatTargetId);
                event.putData("messageType", msg.getType());
                event.putData("lastMsg", lastMsg);

                UIEventManager.getInstance().broadcast(event);
            }

            UIEventManager.getInstance().sendSuccessCallBack(callBack, msg);
        }
    }

    /**
     * 清空聊天记录
     * @param targetId 对方id
     * @param messageType 消息类型
     */
    public void clearChatLog(final String targetId, final String messageType, SnapCallBack callBack){
        final Context context = SnapApplication.getApplication();

        String url = "";
        final String errstr = context.getString(R.string.clear_msg_fail);

        RequestParams params = new RequestParams();
        if (NMafStringUtils.equals(messageType, "user")) {
            url = UrlConstant.getImUrl() + "mobile/record/clear/single";
        } else if (NMafStringUtils.equals(messageType, "group")) {
            url = UrlConstant.getImUrl() + "mobile/record/clear/group";
        }
        params.put("chatObjectId", targetId);

        SnapHttpClient.getClient().post(context, url, params, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                String code = MyJsonUtils.getString(response, "code");

                if (NMafStringUtils.equals(code, "0")) {
                    //清空聊天记录
                    getSnapDBManager().clearChatLog(targetId, messageType);

                    //通知界面改变
                    UIEvent event = new UIEvent();
                    event.setType(UIEventType.ClearChatLog);
                    event.putData("messageType", messageType);
                    event.putData("targetId",targetId);
                    UIEventManager.getInstance().broadcast(event);

                    Map<String, Object> data = new HashMap<String, Object>();
                    data.put("messageType", messageType);
                    data.put("targetId", targetId);

                    UIEventManager.getInstance().sendSuccessCallBack(callBack, data);
                } else {
                    UIEventManager.getInstance().sendErrorCallBack(callBack, -1, errstr);
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                UIEventManager.getInstance().sendErrorCallBack(callBack, -1, errstr);
            }

            @Override
            public void onFinish() {

            }
        });
    }


    /**
     * 向服务器发起消息，发起消息，保存到本地（聊天记录&消息列表），发生错误的话，利用onSendMsgError回调
     * 
     * @param msg
     *            待发送的消息
     */
    public void sendChatMessage(final ReceivedMessageBodyBean msg) {
        //保存消息
        saveSendMessage(msg);

        //更新联系人列表
        updateRecentMsg(msg);

        //保证发送消息单一性
        getMapSendMsgs().put(msg.getId(), msg);

        //发送聊天内容
        final ReceivedMessageFileBean fileInfo =  msg.getMessage().getFmfb();

        try {
            if (NMafStringUtils.equals(fileInfo.getFrom(), "")) { //文本消息，表情等
                doWebSocketSendChatMessage(msg);
            } else {
                if (NMafStringUtils.equals(fileInfo.getFrom(), "file")) {  //语音消息
                    RequestParams params = new RequestParams();
                    params.put("creator", UserProfileManager.getInstance().getCurrentUserInfo().getUserId());

                    //语音消息使用本地存储路径
                    params.put("mfile", new File(fileInfo.getThumbnailPath()));

                    SnapHttpClient.postFile(SnapApplication.getApplication(), "mobile/file/voice/upload", params, new JsonHttpResponseHandler() {

                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onSuccess(int statusCode, JSONObject response) {
                            try {
                                if (response.getInt("code") == 0) {
                                    String fileId = response.getJSONObject("data").getString("fileId");
                                    fileInfo.setId(fileId);

                                    //调用服务接口发送消息
                                    doWebSocketSendChatMessage(msg);
                                } else {
                                    String errmsgstr = "发送消息出错啦";
                                    onSendMsgError(msg, errmsgstr);
                                }
                            } catch(Exception ex) {
                                ex.printStackTrace();

                                String errmsgstr = "发送消息出错啦";
                                onSendMsgError(msg, errmsgstr);
                            }
                        }

                        @Override
                        public void onFailure(Throwable error, String content) {
                            String errmsgstr = "发送消息出错啦";

                            onSendMsgError(msg, errmsgstr);
                        }

                        @Override
                        public void onFinish() {

                        }
                    });
                } else if (NMafStringUtils.equals(fileInfo.getFrom(), "image")) {//图片消息
                    //判断是否有效图片
                    if (!MyImageUtils.isValidImageFile(fileInfo.getThumbnailPath())) {
                        String errmsgstr = "您发送的不是一个有效的图片文件";
                        onSendMsgError(msg, errmsgstr);

                        return;
                    }

                    RequestParams params = new RequestParams();
                    params.put("creator", UserProfileManager.getInstance().getCurrentUserInfo().getUserId());
                    params.put("name", "image");

                    //图片消息使用本地存储路径
                    params.put("image", new File(fileInfo.getThumbnailPath()));

                    SnapHttpClient.postFile(SnapApplication.getApplication(), "image/upload", params, new JsonHttpResponseHandler() {

                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onSuccess(int statusCode, JSONObject response) {
                            try {
                                if (response.getInt("code") == 0) {
                                    String imageId = response.getJSONObject("data").getString("imageId");
                                    int imageWidth = response.getJSONObject("data").getInt("imageWidth");
                                    int imageHeight = response.getJSONObject("data").getInt("imageHeight");
                                    int mthumbnailWidth = response.getJSONObject("data").getInt("mthumbnailWidth");
                                    int mthumbnailHeight = response.getJSONObject("data").getInt("mthumbnailHeight");

                                    fileInfo.setId(imageId);
                                    fileInfo.setImageWidth(imageWidth);
                                    fileInfo.setImageHeight(imageHeight);
                                    fileInfo.setMthumbnailWidth(mthumbnailWidth);
                                    fileInfo.setMthumbnailHeight(mthumbnailHeight);

                                    //调用服务接口发送消息
                                    doWebSocketSendChatMessage(msg);
                                } else {
                                    String errmsgstr = "发送消息出错啦";
                                    onSendMsgError(msg, errmsgstr);
                                }
                            } catch(Exception ex) {
                                ex.printStackTrace();

                                String errmsgstr = "发送消息出错啦";
                                onSendMsgError(msg, errmsgstr);
                            }
                        }

                        @Override
                        public void onFailure(Throwable error, String content) {
                            String errmsgstr = "发送消息出错啦";

                            onSendMsgError(msg, errmsgstr);
                        }

                        @Override
                        public void onFinish() {

                        }
                    });
                } else if (NMafStringUtils.equals(fileInfo.getFrom(), "CloudFile")) {
                    RequestParams params = new RequestParams();

                    if (NMafStringUtils.equals(msg.getType(), "user")) {
                        params.put("id", fileInfo.getId());
                        params.put("filename", URLEncoder.encode(fileInfo.getName()));
                        params.put("pathId", fileInfo.getPathId());
                        params.put("sizeInBytes", fileInfo.getSize());
                        params.put("user1", UserProfileManager.getInstance().getCurrentUserInfo().getUserId());
                        params.put("user2", msg.getRecipient());
                        params.put("isImage", 0);
                    } else if (NMafStringUtils.equals(msg.getType(), "group")) {
                        params.put("id", fileInfo.getId());
                        params.put("filename", URLEncoder.encode(fileInfo.getName()));
                        params.put("pathId", fileInfo.getPathId());
                        params.put("sizeInBytes", fileInfo.getSize());
                        params.put("groupId", msg.getDiscussionGroupId());
                        params.put("isImage", 0);
                    }

                    String url = "";
                    if ("png".equals(fileInfo.getExt()) ||
                            "jpg".equals(fileInfo.getExt()) ||
                            "jpeg".equals(fileInfo.getExt()) ||
                            "gif".equals(fileInfo.getExt()) ||
                            "bmp".equals(fileInfo.getExt())) {
                        url = UrlConstant.getPanGroupUrl() + "uploadimage";

                        msg.getMessage().setMsg(SnapApplication.getApplication().getString(R.string.msg_body_image));

                        fileInfo.setFrom("image");
                        fileInfo.setImageHeight(100);
                        fileInfo.setImageWidth(100);
                    } else {
                        url = UrlConstant.getPanGroupUrl() + "uploadfile";

                        msg.getMessage().setMsg(SnapApplication.getApplication().getString(R.string.msg_body_file));

                        fileInfo.setFrom("CloudFile");
                    }

                    SnapHttpClient.getDirect(url, params, new JsonHttpResponseHandler() {

                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onSuccess(int statusCode, JSONObject response) {
                            try {
                                int code = response.getInt("errcode");
                                String errMsg = MyJsonUtils.getString(response, "errmsg");
                                if (code == 0 || -6 == code) {
                                    String uId = response.getString("uid");

                                    msg.getMessage().getFmfb().setuId(uId);

                                    doWebSocketSendChatMessage(msg);
                                } else {
                                    onSendMsgError(msg, errMsg);
                                }
                            } catch(Exception ex) {
                                ex.printStackTrace();

                                String errmsgstr = "发送消息出错啦";
                                onSendMsgError(msg, errmsgstr);
                            }
                        }

                        @Override
                        public void onFailure(Throwable error, String content) {
                            String errmsgstr = "发送消息出错啦";

                            onSendMsgError(msg, errmsgstr);
                        }

                        @Override
                        public void onFinish() {

                        }
                    });
                }
            }


        } catch (Exception ex) {
            ex.printStackTrace();

            String errmsgstr = "发送消息出错啦";
            onSendMsgError(msg, errmsgstr);
        }
    }

    /**
     * 消息发送失败
     * @param msg
     * @param errstr
     */
    private void onSendMsgError(ReceivedMessageBodyBean msg, String errstr) {
        msg.setLocalMsgStatus(1);
        String chatId = MessageUtil.getBothId(msg);
        String body = MyJsonUtils.toJsonStr(msg);
        Log.d("snap_im_test", "notifyHandler:\t" + body);

        getMapSendMsgs().remove(msg.getId());

        //修改数据库
        getSnapDBManager().updateMessageStatus(msg.getLocalMsgStatus(), chatId, msg.getId(),
                msg.getTime(), body);

        updateRecentMsg(msg);

        //广播消息发送出错
        UIEvent event = new UIEvent(UIEventType.SendMsgFail);
        event.putData("message", msg);
        event.putData("errmsgstr", errstr);
        UIEventManager.getInstance().broadcast(event);
    }

    private Map<String, ReceivedMessageBodyBean> getMapSendMsgs() {
        if (mapSendMsgs == null) {
            mapSendMsgs = new ConcurrentHashMap<String, ReceivedMessageBodyBean>();
        }

        return mapSendMsgs;
    }

    private Map<String, ReceivedMessageBodyBean> mapSendMsgs;

    public void doWebSocketSendChatMessage(ReceivedMessageBodyBean msg) {
        if (isWebSocketConnected()) {
            if (!NMafStringUtils.equals(msg.getType(), "user")
                    && !NMafStringUtils.equals(msg.getType(), "group")) {
                throw new RuntimeException("不支持的消息类型" + msg.getType());
            }

            String destination = null ;

            if ("user".equals(msg.getType())) {
                destination = Constant.Topic.SEND_DESTINATION.getTopicStr();
            } else if ("group".equals(msg.getType())) {
                destination = Constant.Topic.SEND_MSG_FOR_GROUP.getTopicStr();
            } else if ("security".equals(msg.getType())) {
                destination = Constant.App.SECURITY_CHAT_SENDMSG.getAppStr();
            }

            ReceivedMessageFileBean fmfb = msg.getMessage().getFmfb();
            
            BaseFileBean fileBean = null;
            if (!NMafStringUtils.equals(fmfb.getFrom(), "")) {
                fileBean = new BaseFileBean();
                fileBean.setId(fmfb.getId());
                fileBean.setuId(fmfb.getuId());
                fileBean.setName(fmfb.getName());
                fileBean.setSize(fmfb.getSize());
                fileBean.setExt(fmfb.getExt());
                fileBean.setFrom(fmfb.getFrom());
                fileBean.setSecond(fmfb.getSecond());
                fileBean.setImageWidth(fmfb.getImageWidth());
                fileBean.setImageHeight(fmfb.getImageHeight());
                fileBean.setMthumbnailWidth(fmfb.getMthumbnailWidth());
                fileBean.setMthumbnailHeight(fmfb.getMthumbnailHeight());
            }

            BaseMessageBean bmb = new BaseMessageBean(msg.getId(), msg.getMessage().getMsg(), fileBean);
            SendMessageBean smb = new SendMessageBean("SEND", destination, msg.getRecipient(), bmb);
            smb.setReferUserIdList(msg.getReferUserIdList());   //自己定义的参数

            String strMsg = smb.toString();
            websocketSend(strMsg, msg);
        } else {
            String errmsgstr = "发送消息失败,请检查网络连接！";
            onSendMsgError(msg, errmsgstr);
        }
    }

    /**
     * 保存发送的消息
     * @param data 需要保存的消息
     */
    private void saveSendMessage(ReceivedMessageBodyBean data) {
        MessageVO messageVO = new MessageVO(data);
        String ext = data.getMessage().getFmfb().getExt();
        if (MyImageUtils.isImageMessageByExt(ext)) {
            messageVO.setMediaType("image");
        }
        
        messageVO.setDate(new Date().getTime());
        messageVO.setReadState(1);
        messageVO.setSendState(data.getLocalMsgStatus());
        String chatId = MessageUtil.getBothId(data);

        Log.e("wm_time_save", messageVO.getDate() + "");
        messageVO.setBothId(chatId);

        getSnapDBManager().addMessageIfNotExist(messageVO);
    }

    /**
     * 更新最近联系人列表
     * @param data 需要更新的最新的列表
     */
    private void updateRecentMsg(ReceivedMessageBodyBean data) {
        if (data != null) {
            String targetUserId;
            String targetUserName;

            if (NMafStringUtils.equals(data.getType(), "user")) {
                if (MessageUtil.isSendMsg(data)) {
                    targetUserId = data.getRecipient();
                    targetUserName = data.getRecipientName();
                } else {
                    targetUserId = data.getSender();
                    targetUserName = data.getSenderName();
                }
            } else if (NMafStringUtils.equals(data.getType(), "group")) {
                if (MessageUtil.isSendMsg(data)) {
                    targetUserId = data.getRecipient();
                    targetUserName = data.getName();
                } else {
                    targetUserId = data.getRecipient();
                    targetUserName = data.getRecipientName();
                }
            } else {
                throw new RuntimeException("不支持的保存的消息类型" + data.getType());
            }

            RecentChatVO recentChatVO = new RecentChatVO(targetUserId, targetUserName,
                    data.getMessage().getMsg(), data.getTime().longValue(), data.getType(),
                    data.getNewMsgCtr().intValue(), data.getDiscussionGroupId(),
                    data.getDept(), data.getCreatorId(), data.getLocalMsgStatus());

            getSnapDBManager().saveRecent(recentChatVO, false, false);
        }
    }

    /**
     * 数据库管理对象
     */
    private SnapDBManager getSnapDBManager() {
        return SnapDBManager.getInstance(SnapApplication.getApplication());
    }

    private class HeartBeatTimerTask extends TimerTask {
        public void run() {
            try {
                sendHeartBeat();
            } catch (Exception ex) {
                ex.printStackTrace();
                cancelTimerTask();

                ImHelper.setIsImConnected(false);

                Log.e("im_heart", "HeartBeatTimerTask  is stopped");
            }
        }
    }
}
