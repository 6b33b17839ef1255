/*
 * Forwards each message it handles to a method on an Activity, found by name through reflection,
 * with the Activity held only weakly. With useMessage set, the target takes the Message as its
 * single argument. Otherwise the parameter types and argument values stored at construction are
 * used, and the message content is ignored. If the Activity has been collected, the message is
 * dropped. Reflection or invocation failures are logged, not thrown.
 */
package com.neusoft.snap.activities.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

/**
 * <pre>
 * 类说明：
 *  SnapHandler:通过handler方式调用Activity中的方法
 *  1、使用Message方式调用
 *  2、指定参数方式调用
 * </pre>
 */
public class SnapHandler extends Handler {
	
	//Acitvity弱引用对象
	private WeakReference<Activity> mActivity;
	//执行方法
	private String method ;
	//方法形参s
	private Class<?>[] paramTypes;
	//方法实参
	private Object[] params;
	
	//是否使用Message对象,否则使用paramTypes、params对象
	private boolean useMessage = false;
	
	/**
	 * 初始化Activity弱引用、需要执行的方法名、是否使用Message进行调用
	 * @param mActivity : Activity弱引用
	 * @param method : 方法
	 * @param useMessage : 使用Message实现调用
	 */
	public SnapHandler(Activity mActivity, String method, boolean useMessage) {
		// The weak reference lets the Activity be garbage-collected while messages are still
		// queued; handleMessage checks the result of get() for null before calling anything.
		this.mActivity = new WeakReference<>(mActivity);
		this.method = method;
		this.useMessage = useMessage;
	}
	
	/**
	 * 初始化Activity弱引用、需要执行的方法名、实参、形参
	 * @param mActivity
	 * @param method
	 * @param paramTypes
	 * @param params
	 */
	public SnapHandler(Activity mActivity, String method, Class<?>[] paramTypes,Object[] params){
		this.mActivity = new WeakReference<>(mActivity);
		this.method = method;
		// useMessage stays false with this constructor, so these arrays select and feed the
		// target; their lengths and types must match its signature.
		this.paramTypes = paramTypes;
		this.params = params;
	}
	
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		try {
			Activity mActivity2 = mActivity.get();
			if(mActivity2!= null){
				if(this.useMessage){
					// getDeclaredMethod searches only methods declared on the Activity's own
					// runtime class, not its superclasses, and here needs exactly one Message
					// parameter.
					Method m1 = mActivity2.getClass().getDeclaredMethod(this.method, Message.class);
					m1.invoke(mActivity2,msg);
				}else {
					Method m1 = mActivity2.getClass().getDeclaredMethod(this.method,this.paramTypes);
					m1.invoke(mActivity2,this.params);
				}
			}
		} catch (Exception e) {
			// A missing method, mismatched arguments or an exception thrown inside the target all
			// land here, so handleMessage itself never throws.
			Log.e("--Exception->", "调用异常",e);
		}
	}

	public WeakReference<Activity> getmActivity() {
		return mActivity;
	}

	public void setmActivity(WeakReference<Activity> mActivity) {
		this.mActivity = mActivity;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public Class<?>[] getParamTypes() {
		return paramTypes;
	}

	public void setParamTypes(Class<?>[] paramTypes) {
		this.paramTypes = paramTypes;
	}

	public Object[] getParams() {
		return params;
	}

	public void setParams(Object[] params) {
		this.params = params;
	}

	public boolean isUseMessage() {
		return useMessage;
	}

	public void setUseMessage(boolean useMessage) {
		this.useMessage = useMessage;
	}

}
