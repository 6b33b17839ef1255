/*
 * Turns a notification-list reply into a list of MLAllNotificationVO objects, one per entry of
 * result.list. Every entry gets the same common fields. parseJson then reads extra keys from the
 * entry's parameters object, chosen by notificationType and, for user_referred, also by
 * resourceType. The list is only built when the array is non-empty, and getMLAllNotificationVOs
 * returns whatever the last parse left, which may be null.
 */
package com.neusoft.snap.reponse;

import com.neusoft.nmaf.network.http.Response;
import com.neusoft.snap.vo.MLAllNotificationVO;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Snap系统消息通知
 */
public class NotificationResponse extends Response{
	/**
	 * Stays null until a parse meets a non-empty list. A later parse with an empty list does not
	 * reset it, so the previous result remains.
	 */
	private ArrayList<MLAllNotificationVO> allNotiVOList = null;
	
	@Override
	public void parseJson(JSONObject obj) {
		// The base class is given the whole reply before the result object is read.
		super.parseJson(obj);
		try {
			JSONObject result = obj.getJSONObject("result");
			//<notifications>
			JSONArray mJsonArray = result.getJSONArray("list");
			// An empty array skips list creation entirely, so callers must check for null rather
			// than for an empty list.
			if (mJsonArray.length() != 0) {
				allNotiVOList = new ArrayList<MLAllNotificationVO>();
				for (int i = 0; i < mJsonArray.length(); i++) {
					MLAllNotificationVO notiVO = new MLAllNotificationVO();
					
					//<notification>
					JSONObject mObject = (JSONObject) mJsonArray.get(i);
					
					// The keys from createrAvatarUrl through sender are required on every entry;
					// getString throws if any is absent.
					String createrAvatarUrl = mObject.getString("createrAvatarUrl");
					notiVO.setCreaterAvatarUrl(createrAvatarUrl);
					
					String notificationId = mObject.getString("notificationId");
					notiVO.setNotificationId(notificationId);
					
					String notificationType = mObject.getString("notificationType");
					notiVO.setNotificationType(notificationType);
					
					// getLong is boxed into Long; a missing or non-numeric notifyTime throws like
					// any other required key.
					Long notifyTime = mObject.getLong("notifyTime");
					notiVO.setNotifyTime(notifyTime);
					
					String readTime = mObject.getString("readTime");
					notiVO.setReadTime(readTime);
					
					String readedFlag = mObject.getString("readedFlag");
					notiVO.setReadedFlag(readedFlag);
					
					String receiver = mObject.getString("receiver");
					notiVO.setReceiver(receiver);
					
					String resourceId = mObject.getString("resourceId");
					notiVO.setResourceId(resourceId);
					
					String resourceType = mObject.getString("resourceType");
					notiVO.setResourceType(resourceType);
					
					String sender = mObject.getString("sender");
					notiVO.setSender(sender);
					
					//parameters
					JSONObject parameters = mObject.getJSONObject("parameters");
					//department_announcement_created新增部门公告
					if (notificationType == "department_announcement_created" ||notificationType.equals("department_announcement_created") ) {
						String deptId = parameters.getString("deptId");
						notiVO.setDeptId(deptId);
						String deptName = parameters.getString("deptName");
						notiVO.setDeptName(deptName);
						String announcementId = parameters.getString("announcementId");
						notiVO.setAnnouncementId(announcementId);
						String title = parameters.getString("title");
						notiVO.setTitle(title);
					}
					//group_announcement_created新增群公告
					if (notificationType == "group_announcement_created" || notificationType.equals("group_announcement_created")) {
						String groupName = parameters.getString("groupName");
						String groupId = parameters.getString("groupId");
						notiVO.setGroupName(groupName);
						notiVO.setGroupId(groupId);
					}
					//user_followed被关注
					if (notificationType == "user_followed" || notificationType.equals("user_followed")) {
						String followerName = parameters.getString("followerName");
						notiVO.setFollowerName(followerName);
					}
					//user_referred消息@
					if (notificationType == "user_referred" || notificationType.equals("user_referred")) {
						//feed消息@
						if (resourceType == "feed" || resourceType.equals("feed")) {
							String originId = parameters.getString("originId");
							notiVO.setOriginId(originId);
							String originName = parameters.getString("originName");
							notiVO.setOriginName(originName);
							String senderName = parameters.getString("senderName");
							notiVO.setSenderName(senderName);
						} 
						//comment消息@
						if (resourceType == "comment" || resourceType.equals("comment")) {
							String commentedObjectType = parameters.getString("commentedObjectType");
							notiVO.setCommentedObjectType(commentedObjectType);
							String commentedObjectId = parameters.getString("commentedObjectId");
							notiVO.setCommentedObjectId(commentedObjectId);
							// optString is used for commentedObjectName, so its absence does not
							// abort the entry. The other parameters keys here are required.
							String commentedObjectName = parameters.optString("commentedObjectName");
							if (commentedObjectName != null){
								notiVO.setCommentedObjectName(commentedObjectName);
							}else{
								notiVO.setCommentedObjectName("null");
							}
							String senderName = parameters.getString("senderName");
							notiVO.setSenderName(senderName);
						}
						
					}
					//support_created点赞
					//favorite_created收藏
					if (notificationType == "support_created" || notificationType == "favorite_created" ||notificationType.equals("favorite_created") || notificationType.equals("support_created")) {
						String sourceContent = parameters.getString("sourceContent");
						notiVO.setSourceContent(sourceContent);
						String sourceId = parameters.getString("sourceId");
						notiVO.setSourceId(sourceId);
						String senderName = parameters.getString("senderName");
						notiVO.setSenderName(senderName);
					}
					
					//comment_created回复
					if (notificationType == "comment_created" || notificationType.equals("comment_created")) {
						String commentedObjectName = parameters.optString("commentedObjectName");
						if (commentedObjectName != null) {
							notiVO.setCommentedObjectName(commentedObjectName);
						}else {
							notiVO.setCommentedObjectName("null");
						}
						String commentedObjectId = parameters.getString("commentedObjectId");
						notiVO.setCommentedObjectId(commentedObjectId);
						String commentedObjectType = parameters.getString("commentedObjectType");
						notiVO.setCommentedObjectType(commentedObjectType);
						String senderName = parameters.getString("senderName");
						notiVO.setSenderName(senderName);
					}
					// Reached only after every required key of the entry was read, so a
					// half-filled object never enters the list.
					allNotiVOList.add(notiVO);
				}
			}
			
		}catch (Exception e) {
			// Any exception, from a missing key to a wrong type, stops parsing at that entry.
			// Entries added earlier stay in the list, the rest are dropped, and nothing is
			// rethrown.
			e.printStackTrace();
		}
	}	
	/**
	 * Returns the internal list itself, not a copy; null means no non-empty list has been parsed.
	 */
	public ArrayList<MLAllNotificationVO> getMLAllNotificationVOs(){
		return allNotiVOList;
	}
}
