/*
 * Supplies app-wide settings: the crash report mode, and one lazily built MyUrlAssemble holding
 * the base URLs for the main, file, IM (HTTP and WebSocket), cloud disk, push and portal services.
 */
package com.neusoft.nmaf.common;

import com.neusoft.nmaf.im.constant.MyUrlAssemble;

/**
 * 软件相关配置类
 * 
 */
public class ConfigInfo {

	/**
	 * 软件错误处理方式
	 * 
	 * @return
	 */
	public static final String getCrashReportType() {
		// Crash reports are always saved to a local file; the none and server modes in
		// ConfigConstants are never returned here.
		return ConfigConstants.CRASH_REPORT_LOCAL_FILE;
	}

	private static MyUrlAssemble ass = null;

	/**
	 * 软件服务URL设置
	 * 
	 */
	public static final MyUrlAssemble getUrlAssemble() {
		// The instance is built once, on the first call, and later calls return that same object,
		// so callers share whatever state it holds.
		if (ass == null) {
			ass = new MyUrlAssemble();

			//主Url
			ass.setMainUrls(
					"http://im-server.example:8091/co/"
					);
			//文件服务器
			ass.setFileUrl(
					"http://im-server.example:8091/snap-engine-file/"
					);
			//IMURL
			ass.setImUrl("http://im-server.example:8091/snap-app-im/"
					);

			//IMHandShakeURL
			ass.setImHandShakeUrls(
					"ws://im-server.example:8091/snap-app-im/chatdemo/chat/"
					);
			//云盘URL
			ass.setPanUrl(
					"http://im-server.example:8091/snap-app-pan/"
					);
			//云盘群组URL
			ass.setPanGroupUrl("http://im-server.example:8091/snap-app-pan/"
					);
			//云推送https地址
			ass.setCloudPushUrl( "https://im-server.example:8083/CloudPushANC/");
			// ohwyaaurl
			ass.setOhwyaaUrl("https://portal.example/");
		}

		return ass;
	}

}
