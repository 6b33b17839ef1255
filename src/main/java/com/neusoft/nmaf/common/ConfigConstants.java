package com.neusoft.nmaf.common;

/**
 * 软件相关配置类
 * 
 */
public class ConfigConstants {

	/** crash后的错误信息不处理 */
	public static final String CRASH_REPORT_NONE = "none";
	/** crash后的错误信息本地保存 */
	public static final String CRASH_REPORT_LOCAL_FILE = "local_file";
	/** crash后的错误信息自动提交给应用服务器 */
	public static final String CRASH_REPORT_TO_SERVER = "server";

}
