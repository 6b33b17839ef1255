/*
 * Carries a received message: its text, an attached ReceivedMessageFileBean and the plain strings
 * fun, url, funname, friendId and type. The no-arg constructor leaves msg empty and fmfb a fresh
 * empty file bean, so neither is null unless a setter or the two-argument constructor passes null.
 */
package com.neusoft.nmaf.im.beans;

import java.io.Serializable;

/**
 * 接收到recevie消息后收集的内容,
 * 包含msg{@link ReceivedMessageBaseBean#msg}和文件fmfb{@link ReceivedMessageFileBean}两部分
 * 
 */
public class ReceivedMessageBaseBean implements Serializable{

	private static final long serialVersionUID = 9207585633466255084L;

	private String msg = "";
	private ReceivedMessageFileBean fmfb = new ReceivedMessageFileBean();
	private String fun;
	private String url;
	private String funname;
	private String friendId;
	private String type;
	public ReceivedMessageBaseBean() {
	}

	/**
	 * Stores both arguments as given, null included, replacing the non-null defaults.
	 */
	public ReceivedMessageBaseBean(String msg,
			ReceivedMessageFileBean fmfb) {
		this.msg = msg;
		this.fmfb = fmfb;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public ReceivedMessageFileBean getFmfb() {
		return fmfb;
	}

	public void setFmfb(ReceivedMessageFileBean fmfb) {
		this.fmfb = fmfb;
	}

	/**
	 * Shows only msg and fmfb, each skipped when null; the five string fields never appear.
	 */
	@Override
	public String toString() {
		return "ReceivedMessageBaseBean ["
				+ (msg != null ? "msg=" + msg + ", " : "")
				+ (fmfb != null ? "fmfb=" + fmfb : "") + "]";
	}

	public String getFun() {
		return fun;
	}

	public void setFun(String fun) {
		this.fun = fun;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getFunname() {
		return funname;
	}

	public void setFunname(String funname) {
		this.funname = funname;
	}

	public String getFriendId() {
		return friendId;
	}

	public void setFriendId(String friendId) {
		this.friendId = friendId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

}
