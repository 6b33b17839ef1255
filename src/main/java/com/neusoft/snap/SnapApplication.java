/*
 * Sets up process-wide services and keeps static conference state for the whole app. MultiDex is
 * installed in attachBaseContext before onCreate runs. onCreate starts analytics in every process,
 * but runs the rest (event manager, map SDK, database tables, push registration, crash reporting,
 * conference message handler, screen receiver) only when the process name equals the package name.
 * setRtcEngine later builds the RTC engine with the handler made there. Three static lists hold
 * conference members, selected players and reporters, and their setters refill the same list
 * objects in place.
 */
package com.neusoft.snap;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.baidu.mapapi.SDKInitializer;
import com.huawei.android.pushagent.api.PushManager;
import com.neusoft.nmaf.base.NMafApplication;
import com.neusoft.nmaf.db.NMafSQLiteDatabase;
import com.neusoft.nmaf.im.SnapSdkMain;
import com.neusoft.nmaf.im.beans.db.FileInfoEntity;
import com.neusoft.nmaf.im.beans.db.MessageInfoEntity;
import com.neusoft.nmaf.im.beans.db.RecentContactsEntity;
import com.neusoft.nmaf.im.constant.UrlConstant;
import com.neusoft.nmaf.im.ui.event.UIEventManager;
import com.neusoft.nmaf.utils.NMafStringUtils;
import com.neusoft.saca.cloudpush.sdk.SacaCloudPush;
import com.neusoft.snap.activities.teleconfrence.BaseEngineEventHandlerActivity;
import com.neusoft.snap.activities.teleconfrence.MessageHandler;
import com.neusoft.snap.receivers.ScreenOnOffReceiver;
import com.neusoft.snap.utils.SnapUtils;
import com.neusoft.snap.vo.ContactsInfoVO;
import com.tendcloud.tenddata.TCAgent;
import com.xsj.crasheye.Crasheye;

import io.agora.rtc.RtcEngine;

import java.util.ArrayList;
import java.util.List;

public class SnapApplication extends NMafApplication {

    private RtcEngine rtcEngine;
    private MessageHandler messageHandler;
    public static Context context;
    private static final String TAG = "snap_im";


    public static float completion;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed here, before onCreate, so classes kept in secondary dex files can be loaded
        // during startup.
        MultiDex.install(this);
    }

    ScreenOnOffReceiver screenOnOffReceiver = null;

    public static NMafSQLiteDatabase sqLiteDatabase;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this.getApplicationContext();
        // The name found for this pid decides whether this is the main process; a null name falls
        // into the else branch and skips all setup after analytics.
        int pid = android.os.Process.myPid();
        String processAppName = SnapUtils.getAppName(getApplicationContext(), pid);

        TCAgent.init(getApplicationContext());

		Log.d(TAG,"process app name : "+processAppName);
        if (processAppName != null && processAppName.equalsIgnoreCase(getApplicationContext().getPackageName())) {
            UIEventManager.getInstance();
            SDKInitializer.initialize(this);
            // Each entity table is created only if missing, so repeated launches keep existing
            // message, file and recent contact data.
            sqLiteDatabase = getSQLiteDatabasePool().getSQLiteDatabase();
            if (sqLiteDatabase != null) {
                if (!sqLiteDatabase.hasTable(MessageInfoEntity.class)) {
                    sqLiteDatabase.creatTable(MessageInfoEntity.class);
                }
                if (!sqLiteDatabase.hasTable(FileInfoEntity.class)) {
                    sqLiteDatabase.creatTable(FileInfoEntity.class);
                }
                if (!sqLiteDatabase.hasTable(RecentContactsEntity.class)) {
                    sqLiteDatabase.creatTable(RecentContactsEntity.class);
                }
            }

            // Devices whose manufacturer string is exactly HUAWEI request a token through the
            // Huawei push agent; all others initialize the cloud push SDK and then upload the
            // device token.
            if (NMafStringUtils.equals(Build.MANUFACTURER, "HUAWEI")) {
                PushManager.requestToken(this);
            }else{
                Log.e("推送cloudpush地址",UrlConstant.getCloudPushUrl()+"");
                SacaCloudPush.initDebug(this, UrlConstant.getCloudPushUrl(), false);

                // The upload is synchronous, so it runs on its own thread to keep network work off
                // the main thread during startup.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        SnapSdkMain.uploadDeviceTokenSync();
                    }
                }).start();
            }


            // 异常捕捉初始化
            Crasheye.initWithNativeHandle(this, "YOUR_CRASHEYE_APP_KEY");
            messageHandler = new MessageHandler();
            //监听锁屏屏事件
            screenOnOffReceiver = new ScreenOnOffReceiver();
            IntentFilter recevierFilter = new IntentFilter();
            recevierFilter.addAction(Intent.ACTION_SCREEN_ON);
            recevierFilter.addAction(Intent.ACTION_SCREEN_OFF);
            recevierFilter.addAction(Intent.ACTION_USER_PRESENT);
            registerReceiver(screenOnOffReceiver, recevierFilter);
            //监听锁屏屏事件结束
        } else {
			Log.e(TAG,"enter the service process!");
        }
    }

    /**
     * Creates the engine only on the first call, so later calls with another vendor key keep the
     * old engine. It passes messageHandler, which is assigned only after onCreate ran in the main
     * process.
     */
    public void setRtcEngine(String vendorKey){
        if(rtcEngine == null)
            rtcEngine = RtcEngine.create(getApplicationContext(), vendorKey, messageHandler);
    }
    public RtcEngine getRtcEngine() {
        return rtcEngine;
    }
    public void setEngineEventHandlerActivity(BaseEngineEventHandlerActivity engineEventHandlerActivity) {
        messageHandler.setActivity(engineEventHandlerActivity);
    }

    /** 电话会议列表成员信息*/
    public static List<ContactsInfoVO> teleMemberList = new ArrayList<>();

    public static List<ContactsInfoVO> getTeleMemberList() {
        return teleMemberList;
    }

    /**
     * Clears and refills the existing list instead of replacing the field, so callers still
     * holding the list from getTeleMemberList see the new members.
     */
    public static void setTeleMemberList(List<ContactsInfoVO> teleMemberList) {
        SnapApplication.teleMemberList.clear();
        SnapApplication.teleMemberList.addAll(teleMemberList);
    }

    public static void addTeleMemberList(List<ContactsInfoVO> teleMemberList) {
        SnapApplication.teleMemberList.addAll(teleMemberList);
    }

    /**
     * Removes every member whose user id equals userId; stepping i back after a removal rechecks
     * the slot the next element shifted into. For example, in [A, B, B, C], removing B at index 1
     * moves the second B to index 1, and i-- makes the loop look at it again.
     */
    public static void delTeleMember(String userId){
        for(int i = 0; i< teleMemberList.size(); i++){
            ContactsInfoVO memberInfo = teleMemberList.get(i);
            if(memberInfo.getUserId().equals(userId)) {
                teleMemberList.remove(memberInfo);
                i--;
            }
        }
    }

    public static List<ContactsInfoVO> PlayersList = new ArrayList<>();
    /**
     *存放视频会议选中的角色人员信息
     */
    public static void setPlayersList(List<ContactsInfoVO> list){
        PlayersList.clear();
        PlayersList.addAll(list);
    }
    public static List<ContactsInfoVO> getPlayersList(){
        return  PlayersList;
    }

    public static List<ContactsInfoVO> ReportManList = new ArrayList<>();
    /**
     *存放视频会议上报人的人员信息
     */
    public static void setReportManList(List<ContactsInfoVO> list){
        ReportManList.clear();
        ReportManList.addAll(list);
    }
    public static List<ContactsInfoVO> getReportManList(){
        return  ReportManList;
    }
}
