/*
 * Integer codes for online state: off-line, computer, phone, or computer and phone together.
 */
package com.neusoft.nmaf.im.constant;

public class OnlineStatus {
	/** 不在线 **/
	public static final int OFF_LINE = -1;
	/** 电脑端在线 **/
	public static final int ONLINE_COMPUTER = 1;
	/** 移动端在线 **/
	public static final int ONLINE_PHONE = 2;
	/** 电脑和移动端都在在线 **/
	public static final int ONLINE_COMPUTER_AND_PHONE = 3;
}
