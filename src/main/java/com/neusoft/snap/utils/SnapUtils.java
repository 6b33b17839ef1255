/*
 * Gathers app-wide helpers for push notifications, device and app information, and image caching.
 * showMsgNotification takes a ShowNotificationMsgModel, builds a notification that opens
 * MainTabActivity, posts it under the shared counter notifyID, and then calls viberateAndPlayTone,
 * which limits feedback to one sound or vibration per second. cancelAllNotifications removes
 * posted notifications and resets the counter, so ids start again from 341. The remaining helpers
 * stand alone: time formatting, foreground and process lookups, a padded device key, and image
 * display and cache removal through the global ImageLoader, plus a download directory and the
 * version name.
 */
package com.neusoft.snap.utils;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.neusoft.nmaf.im.UserProfileManager;
import com.neusoft.nmaf.utils.ContactUtils;
import com.neusoft.saca.cloudpush.sdk.SacaCloudPush;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.activities.MainTabActivity;
import com.neusoft.snap.vo.PersonalSettingVO;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class SnapUtils {
    /**
     * Starting id for posted notifications; cancelAllNotifications restores notifyID to this
     * value.
     */
    static final int DEF_START_NOTIFY_ID = 341;
    /**
     * Next notification id. Each posted notification takes the current value and then increments
     * it, and the same value serves as the PendingIntent request code, so each notification keeps
     * its own intent and extras.
     */
    protected static int notifyID = DEF_START_NOTIFY_ID;
    /**
     * Time of the last sound or vibration in milliseconds; requests within one second of it are
     * dropped, and 0 means none has happened yet.
     */
    private static long lastNotifiyTime = 0;

    public static String formatTime(Long notifyTime) {
        // Builds a new formatter on every call because SimpleDateFormat instances are not
        // thread-safe. It uses the default time zone and locale, so 0L gives "1970/01/01 08:00" at
        // UTC+8. A null argument fails when it is unboxed.
        SimpleDateFormat dateformat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        String str = dateformat.format(new Date(notifyTime));
        return str;
    }

    public static boolean isAppOnForeground(Context ctx) {
        // Returns a list of application processes that are running on the
        // device

        ActivityManager activityManager = (ActivityManager) ctx.getApplicationContext().getSystemService(
            Context.ACTIVITY_SERVICE);

        String packageName = ctx.getApplicationContext().getPackageName();

        // A null process list is treated as not in the foreground.
        List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null)
            return false;

        // Only the process named exactly after the package counts, and only at
        // IMPORTANCE_FOREGROUND; a process at a lower importance, or one whose name carries a
        // suffix, gives false.
        for (RunningAppProcessInfo appProcess : appProcesses) {
            // The name of the process that this object is associated with.
            if (appProcess.processName.equals(packageName)
                && appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }

        return false;
    }

    public static String getDeviceToken(Context ctx) {
        // Returns the push SDK's device id for this install unchanged.
        String udid = SacaCloudPush.getUdid(ctx);
        return udid;
    }

    public static String getEncryptSecurityKey(Context context) {

        String securityKey = getDeviceToken(context);
        if (securityKey == null) {
            securityKey = "";
        }
        // Pads the token with "K" up to eight characters; a five-character token gets three
        // appended. A null token is treated as empty first. For a token of eight or more
        // characters, n is zero or negative, the loop never runs and the token comes back
        // unchanged.
        int n = 8 - securityKey.length();
        for (int i = 0; i < n; i++) {
            securityKey += "K";
        }

        return securityKey;
    }

    /**
     * @param info 消息通知内容
     * @param isForeground 是否在前台
     */
    public static void showMsgNotification(ShowNotificationMsgModel info,
                                           boolean isForeground) {


        // Works from the application object rather than a caller's context, so no activity is
        // needed.
        Context ctx = SnapApplication.getApplication();
        String appname;
        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        PackageManager pm = ctx.getPackageManager();
        // The app label becomes the notification title, and the message content becomes both the
        // text and the ticker.
        appname = (String) pm.getApplicationLabel(ctx.getApplicationInfo());

        String packageName = ctx.getApplicationInfo().packageName;
        // Auto-cancel removes the notification once the user taps it.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx).setSmallIcon(
                ctx.getApplicationInfo().icon).setWhen(System.currentTimeMillis()).setAutoCancel(true);

        Intent newIntent;
        PendingIntent newPIntent = null;
        Log.e("显示接收到的消息通知", info.toString());
        // Conference messages pass the conference id and type as extras to MainTabActivity; every
        // other type opens it with no extras. The model's type must be non-null here.
        if(info.getType().equals("conference")){
            newIntent = new Intent(ctx, MainTabActivity.class);
            newIntent.putExtra("conferenceId" , info.getConfrenceId());
            newIntent.putExtra("conferenceType" , info.getConferenceType());
            newPIntent = PendingIntent.getActivity(ctx, notifyID, newIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        else {
            Log.e("显示接收到的消息通知", "收到了自己发送的消息通各知");
            // Messages sent by the logged-in user return here, before notifyID advances, so they
            // use up no id and trigger no sound.
            if (ContactUtils.isCurrentLoginedUser(info.getSender())) {
                Log.e("snap_im_push", "收到了自己发送的消息通各知！");
                return;
            }
            newIntent = new Intent(ctx, MainTabActivity.class);
            newPIntent = PendingIntent.getActivity(ctx, notifyID, newIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            Log.e("显示接收到的消息通知","跳转页面");
        }

        Log.e("推送appname", appname);
        String notifyname;
        notifyname = appname;
        String notifyText = info.getContent();
        Log.e("推送notifyname", notifyText);

        String contentTitle = notifyname;
        CharSequence summaryBody = notifyText;
        contentTitle = notifyname;
        mBuilder.setContentTitle(contentTitle);
        mBuilder.setTicker(notifyText);
        mBuilder.setContentText(summaryBody);
        mBuilder.setContentIntent(newPIntent);

        // This build serves only the log line; the notification actually posted is built again on
        // the next line.
        Log.e("mBuilder", mBuilder.build().toString() + "  notifyID:" + notifyID);
        Notification notify = mBuilder.build();

        // Posts under the current id and then increments it, so each message adds a new entry
        // instead of replacing the previous one. For example, the first post after a reset uses id
        // 341 and leaves notifyID at 342.
        notificationManager.notify(notifyID++, notify);
        Log.e("设置应用的角标为通知的数量", "" + (notifyID - 1));

        // notify vibrate and play sound
        viberateAndPlayTone();
        Log.e("推送", "声音和振动");

    }

    public static void viberateAndPlayTone() {
        // Throttle: a call within 1000 ms of the last recorded feedback does nothing, so a burst
        // of messages produces one buzz or tone.
        if (System.currentTimeMillis() - lastNotifiyTime < 1000) {
            return;
        }
        try {

            // Any exception in this block, including one from reading the settings, is caught at
            // the end and only printed.
            PersonalSettingVO ps = UserProfileManager.getInstance().getMySetting();

            boolean canViberate = ps.isAcceptNewMsgVibrate();
            boolean canRingtone = ps.isAcceptNewMsgSound();

            Context appContext = SnapApplication.getApplication();

            AudioManager audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
            Vibrator vibrator = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);

            // The timestamp is set before the silent-mode check, so a call made in silent mode
            // still starts a new one-second window.
            lastNotifiyTime = System.currentTimeMillis();
            // check if in silent mode
            if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                Log.e("snap", "in slient mode now");
            } else {
                if (canViberate == true) {
                    // Timings in milliseconds: wait 0, vibrate 180, pause 80, vibrate 120. Repeat
                    // index -1 plays the pattern once.
                    long[] pattern = {0, 180, 80, 120};
                    vibrator.vibrate(pattern, -1);
                }

                if (canRingtone == true) {

                    Ringtone ringtone = null;
                    Uri ringUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    ringtone = RingtoneManager.getRingtone(appContext, ringUri);

                    // If no notification tone is found, the method returns here; any vibration
                    // that was enabled has already started.
                    if (ringtone == null) {
                        Log.d("snap", "cant find ringtone at:" + ringUri.getPath());
                        return;
                    }

                    // A tone that is already playing is not restarted.
                    if (!ringtone.isPlaying()) {
                        String vendor = Build.MANUFACTURER;
                        ringtone.play();

                        // Samsung devices keep playing, so stop the tone after 3 seconds
                        if (vendor != null && vendor.toLowerCase().contains("samsung")) {
                            final Ringtone ringtone1 = ringtone;
                            // A background thread waits three seconds and stops the tone if it is
                            // still playing; errors inside it are ignored.
                            Thread ctlThread = new Thread() {
                                public void run() {
                                    try {
                                        Thread.sleep(3000);
                                        if (ringtone1.isPlaying()) {
                                            ringtone1.stop();
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                            };
                            ctlThread.start();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void cancelAllNotifications() {

        // restart id
        notifyID = DEF_START_NOTIFY_ID;
        Context ctx = SnapApplication.getApplication();
        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // The counter has already been reset even when no manager is available.
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
    }

    public static void showImageByUrl(String server_url, ImageView imgView) {
        // Cancels any pending load for this view first, so a reused ImageView does not later
        // receive the image of an earlier URL.
        ImageLoader.getInstance().cancelDisplayTask(imgView);
        // will be call by image cache framework
        ImageLoader.getInstance().displayImage(server_url, imgView, null, new SimpleImageLoadingListener() {
            // These callbacks only call the superclass, so loading behaves as it would with a
            // plain SimpleImageLoadingListener.
            public void onLoadingStarted(String imageUri, View view) {

                super.onLoadingStarted(imageUri, view);
            }

            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                super.onLoadingFailed(imageUri, view, failReason);
            }

            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                super.onLoadingComplete(imageUri, view, loadedImage);
            }
        });
    }

    /**
     * Returns the process name, not the label, of the running process whose pid equals pID. The
     * label lookup must succeed before the name is returned, and processes whose lookup throws are
     * skipped. Returns null when nothing matches.
     */
    public static String getAppName(Context context, int pID) {
        String processName = null;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List l = am.getRunningAppProcesses();
        Iterator i = l.iterator();
        PackageManager pm = context.getPackageManager();

        while (i.hasNext()) {
            ActivityManager.RunningAppProcessInfo info = (ActivityManager.RunningAppProcessInfo) (i.next());
            try {
                if (info.pid == pID) {
                    CharSequence c = pm.getApplicationLabel(pm.getApplicationInfo(info.processName,
                        PackageManager.GET_META_DATA));
                    processName = info.processName;
                    return processName;
                }
            } catch (Exception e) {
                // skip processes whose application info cannot be loaded
            }
        }
        return processName;
    }

    /**
     * Message data for showMsgNotification: type picks the branch, sender filters out the user's
     * own messages, content is the text, and the two conference fields become intent extras.
     */
    public static class ShowNotificationMsgModel {

        private String type;
        private String sender;
        private String content;
        private String confrenceId;
        private String conferenceType;

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getSender() {
            return sender;
        }

        public void setSender(String sender) {
            this.sender = sender;
        }

        public String getConfrenceId() {
            return confrenceId;
        }

        public void setConfrenceId(String confrenceId) {
            this.confrenceId = confrenceId;
        }

        public String getConferenceType() {
            return conferenceType;
        }

        public void setConferenceType(String conferenceType) {
            this.conferenceType = conferenceType;
        }

    }

    /**
     * Fixed at 20 items per page.
     */
    public static int getCommonListPageSize() {
        return 20;
    }

    public static File getDownloadApkDir() {

        // The path sits under external storage at snap_im/apk. The directory is created when it is
        // missing, and the File is returned whether or not mkdirs succeeded.
        File f = new File(Environment.getExternalStorageDirectory() + "/snap_im/apk");
        if (!f.exists()) {
            f.mkdirs();
        }
        return f;
    }

    public static String getDeviceType() {

        return "android";
    }

    /**
     * Returns an empty string when the package info lookup throws.
     */
    public static String getCurAppVersionName(Context context) {
        String versionNo = "";
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionNo = pi.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionNo;
    }

    /**
     * Removes the URL from both the memory cache and the disk cache of the global ImageLoader, so
     * the next display loads it again.
     */
    public static void clearImageCacheByUrl(String url) {
        MemoryCache memoryCache = ImageLoader.getInstance().getMemoryCache();
        MemoryCacheUtils.removeFromCache(url, memoryCache);

        com.nostra13.universalimageloader.cache.disc.DiskCache diskCache = ImageLoader.getInstance().getDiskCache();
        DiskCacheUtils.removeFromCache(url, diskCache);
    }
}
