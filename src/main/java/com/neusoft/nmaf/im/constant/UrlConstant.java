/*
 * Builds server endpoint addresses by appending fixed paths and query strings to base URLs from
 * the MyUrlAssemble that ConfigInfo.getUrlAssemble() returns. Every method asks for that assembler
 * again on each call and caches nothing, so a configuration change shows up on the next call.
 * Paths are appended with no separator and query values are joined as given, without encoding, so
 * a base must end in a slash for the path to start a new segment.
 */
package com.neusoft.nmaf.im.constant;

import com.neusoft.nmaf.common.ConfigInfo;

public class UrlConstant {



	/**
	 * 根据配置,获取im消息推送的握手相关接口地址
	 * 
	 * @return
	 */
	public static String getImHandShakeUrls() {
		MyUrlAssemble ass = getUrlAssemble();
		return ass.getImHandShakeUrls();
	}

	/**
	 * 根据配置,获取main接口地址
	 * 
	 * @return
	 */
	public static String getMainUrls() {
		MyUrlAssemble ass = getUrlAssemble();
		return ass.getMainUrls();
	}

	/** scheme://host:port/ of the server setting, for the services on the same host. */
	public static String getServerRoot() {
		String url = getMainUrls();
		return url.substring(0, url.indexOf('/', url.indexOf("//") + 2) + 1);
	}

	public static String getMainMobileUrls() {
		return getMainUrls() + "mobile/";
	}

	
	/**获取im接口地址*/
	public static String getImUrl() {
		MyUrlAssemble ass = getUrlAssemble();
		return ass.getImUrl();
	}
	
	public static String getImLoginUrl() {
		return getImUrl() + "mobile/login";
	}


	
	/**
	 * 获取im的cookie识别路径
	 * @return
	 */
	public static String getImCookiePath(){
		String url=getImUrl();
		StringBuffer sb=new StringBuffer();
		int n=0;
		for(int i=0;i<url.length()&&n<=3;i++){
			char c=url.charAt(i);
			if(c=='/'){
				n++;
			}
			if(n==3){
				sb.append(c);
			}
		}
		return sb.toString();
	}
	
	public static String getMainCookiePath(){
		// Applies the same slash count as getImCookiePath to the main URL.
		String url=getMainUrls();
		StringBuffer sb=new StringBuffer();
		int n=0;
		for(int i=0;i<url.length()&&n<=3;i++){
			char c=url.charAt(i);
			if(c=='/'){
				n++;
			}
			if(n==3){
				sb.append(c);
			}
		}
		return sb.toString();
	}
	
	
	/**
	 * im搜索用户
	 * 
	 * @return
	 */
	public static String getImSearchUrl() {
		return getImUrl() + "im/user/search.ajax?";
	}

	/**
	 * 搜索联系人
	 * 
	 * @return
	 */
	public static String getSearchFriendUrl() {
		return getMainUrls() + "search/searchfriend.ajax?";
	}

	// 自由盘
	public static String getPanUrl() {
		MyUrlAssemble ass = getUrlAssemble();
		return ass.getPanUrl();
	}


	// 团队盘
	public static String getPanGroupUrl() {
		MyUrlAssemble ass = getUrlAssemble();
		return ass.getPanGroupUrl();
	}

	public static String getPanMobileUrl() {
		MyUrlAssemble ass = getUrlAssemble();
		return ass.getPanMobileUrl();
	}

	
	public static String getCloudPushUrl() {
		MyUrlAssemble ass = getUrlAssemble();
		return ass.getCloudPushUrl();
	}
	

	/**
	 * 取群组大头像
	 * 
	 */
	public static String getGroupAvatarUrl(String groupId) {
		// The avatar id is the group id plus a fixed suffix; the four user avatar methods below
		// differ only in their suffix.
		return getFileUrl() + "avatar/obtain?avatarId=" + groupId + "_discussionGroup";
	}

	/** 根据id取个人头像 */
	public static String getUserAvatarUrlSmall(String userId) {
		return getFileUrl() + "avatar/obtain?avatarId=" + userId + "_user_mobile_small";
	}

	/** 根据id取个人头像 */
	public static String getUserAvatarUrlMiddle(String userId) {
		return getFileUrl() + "avatar/obtain?avatarId=" + userId + "_user_mobile_middle";
	}

	/** 根据id取个人头像 */
	public static String getUserAvatarUrlLarge(String userId) {
		return getFileUrl() + "avatar/obtain?avatarId=" + userId + "_user_mobile_large";
	}


	/** 根据id取个人头像 */
	public static String getUserAvatarUrlOriginal(String userId) {
		return getFileUrl() + "avatar/obtain?avatarId=" + userId + "_user_original";
	}


	
	/** 获取最新会议消息 */
	public static String getConfrenceMsgUrl() {
		return getImUrl() + "conference/obtain";
	}

	/** 取消会议 */
	public static String getCancleConfrenceMsgUrl() {
		return getImUrl() + "conference/cancel";
	}

	// 自由盘
	public static String getPanImageUrl(String fileId) {
		// The id is appended unencoded, and thumbnail=1 is the only difference from
		// getPanActualImageUrl; the team-disk pair follows the same rule.
		return getPanUrl() + "download?id=" + fileId + "&thumbnail=1";
	}

	// 自由盘
	public static String getPanActualImageUrl(String fileId) {
		return getPanUrl() + "download?id=" + fileId;
	}

	// 团队盘
	public static String getPanGroupImageUrl(String fileId) {
		return getPanGroupUrl() + "download?id=" + fileId + "&thumbnail=1";
	}

	// 团队盘
	public static String getPanGroupActualImageUrl(String fileId) {
		return getPanGroupUrl() + "download?id=" + fileId;
	}

	/** 获取未推送的单人消息 */
	public static String getUnPushedSingleMsgUrl() {
		return getImUrl() + "mobile/record/obtain/unpushed/single";
	}

	/** 获取未推送的群组消息 */
	public static String getUnPushedGroupMsgUrl() {
		return getImUrl() + "mobile/record/obtain/unpushed/group";
	}

	/** 确认消息推送接口 */
	public static String getConfirmUnPushedMsgUrl() {
		return getImUrl() + "mobile/record/remove/unpushed";
	}

	/** 获取群信息 */
	public static String getGroupInfoUrl() {
		return getImUrl() + "group/obtain/basic";
	}

	/**
	 * 开启会议
	 * 
	 * @return
	 */
	public static String getStartConfrenceUrl() {
		return getImUrl() + "conference/create";
	}

	public static String getFileUrl() {
		MyUrlAssemble ass=getUrlAssemble();
		return ass.getFileUrl();
	}

	
	/**
	 * Sole source of the base URLs for every getter here, read from ConfigInfo on each call.
	 */
	private static MyUrlAssemble getUrlAssemble(){
		return  ConfigInfo.getUrlAssemble();
	}
	
	/**
	 * 获取全局提醒设置
	 */
	public static String getAllNotifyStateUrl() {
		return getUrlAssemble().getImUrl() + "usermsg/obtain";
	}

	/**
	 * 设置全局提醒状态
	 */
	public static String getSetNotifyStateUrl(String status) {
		return getUrlAssemble().getImUrl() + "usermsg/setnotification?notifyStatus=" + status;
	}

	/**
	 * 设置全局声音状态
	 */
	public static String getSetSoundStateUrl(String status) {
		return getUrlAssemble().getImUrl() + "usermsg/setsound?soundStatus=" + status;
	}

	/**
	 * 设置全局震动状态
	 */
	public static String getSetVibrateStateUrl(String status) {
		return getUrlAssemble().getImUrl() + "usermsg/setvibration?vibrationStatus=" + status;
	}

	/**
	 * 获取分组消息提醒设置
	 */
	public static String getGroupNotifyStateUrl(String groupId) {
		return getUrlAssemble().getImUrl() + "groupmsg/obtain?groupId=" + groupId;
	}

	/**
	 * 设置分组状态
	 */
	public static String getSetGroupNotifyStateUrl(String groupId, String status) {
		// The group id and status are inserted into the query exactly as passed.
		return getUrlAssemble().getImUrl() + "groupmsg/setstatus?groupId=" + groupId + "&status=" + status;
	}
	
	/**
	*设置用户个人信息
	*/
	public static String getEditInfoUrl(String fieldName, String fieldValue){
		// Built on the main base rather than the IM base; the field name and value go into the
		// query exactly as passed.
		return getUrlAssemble().getMainUrls() + "mobile/userprofile/update?fieldName=" + fieldName + "&fieldValue=" + fieldValue;
	}
	

	/**
	*ohwyaa接口
	*/
	public static String getOhwYaaUrl(){
		return getUrlAssemble().getOhwyaaUrl();
	}
}
