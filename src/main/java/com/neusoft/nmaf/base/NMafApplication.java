/*
 * Sets up process-wide state when the app starts: it stores itself in a static field, configures
 * the shared ImageLoader, installs CrashHandler and resets the third-party login fields. Other
 * code reaches the instance through getApplication() and keeps login state, login time, role and a
 * token on it. The database pool and app manager are created on first request and then cached in
 * fields.
 */
package com.neusoft.nmaf.base;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.neusoft.nmaf.common.NMafAppManager;
import com.neusoft.nmaf.db.NMafSQLiteDatabasePool;
import com.neusoft.nmaf.utils.CrashHandler;
import com.neusoft.snap.utils.SnapImageDownloader;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

public class NMafApplication extends Application {

    /**
     * Set in onCreate through doOncreate, so getApplication() returns null until the application
     * has been created.
     */
    private static NMafApplication application;

    private NMafSQLiteDatabasePool mSQLiteDatabasePool;
    private NMafAppManager mAppManager;

    /**
     * Login state used by the activity base class: onCreate resets it to 0, and judgeToken acts on
     * 1 and moves it to 2 before logging in again.
     */
    public  int PingAnLogin;
    private String ComToken;

    public String getComToken() {
        return ComToken;
    }

    public void setComToken(String comToken) {
        ComToken = comToken;
    }



    /**
     * Compared with PingAnUtils.getTimeStamp() in judgeToken; 0 means no time is recorded, and the
     * expiry check is then skipped.
     */
    private long PingAnLoginTime;

    public void setPingAnLoginTime(long pingAnLoginTime) {
        PingAnLoginTime = pingAnLoginTime;
    }

    public Long getPingAnLoginTime() {
        return PingAnLoginTime;
    }

    public int getPingAnLogin() {
        return PingAnLogin;
    }

    public void setPingAnLogin(int pingAnLogin) {
        this.PingAnLogin = pingAnLogin;
    }

    private int PingAnRole;


    public int getPingAnRole() {
        return PingAnRole;
    }

    public void setPingAnRole(int pingAnRole) {
        this.PingAnRole = pingAnRole;
    }


    @Override
    public void onCreate() {

        super.onCreate();


        // Must run before initImageLoader, which passes getApplication() to SnapImageDownloader;
        // if it ran later, the downloader would get null.
        doOncreate();
        initImageLoader(getApplicationContext());

        CrashHandler crashHandler = CrashHandler.getInstance();

        crashHandler.init(getApplicationContext());

        // Runs on each process start, so judgeToken does nothing until a login sets state and time
        // again.
        PingAnLogin = 0;
        PingAnLoginTime = 0;
        ComToken = "";


    }

    public static void initImageLoader(Context context) {
        final int memClass;
        final int memoryCacheSize;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            memClass = ((ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE))
                    .getMemoryClass();
            // Takes one eighth of the per-app memory class in whole megabytes; for example, a
            // class of 64 gives 64 / 8 = 8, and 8 * 1024 * 1024 = 8388608 bytes.
            memoryCacheSize = 1024 * 1024 * (memClass / 8);
        } else {
            memoryCacheSize = 1024 * 1024 * 2;
        }

        // LIFO loads the most recently requested images first, MD5 names the disk-cache files, and
        // only one size of each image is kept in memory.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                context)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .memoryCacheSize(memoryCacheSize)
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .imageDownloader(
                        new SnapImageDownloader(getApplication())).build();
        ImageLoader.getInstance().init(config);

    }

    private void doOncreate() {
        application = this;


    }

    public static NMafApplication getApplication() {
        return application;
    }

    protected void onAfterCreateApplication() {

    }

    protected void onPreCreateApplication() {


    }

    public NMafSQLiteDatabasePool getSQLiteDatabasePool() {
        // The first call builds the pool from this context and calls createPool. Later calls
        // return the same object, and a pool passed to setSQLiteDatabasePool is returned without
        // createPool.
        if (mSQLiteDatabasePool == null) {
            mSQLiteDatabasePool = NMafSQLiteDatabasePool.getInstance(this);
            mSQLiteDatabasePool.createPool();
        }

        return mSQLiteDatabasePool;
    }

    public void setSQLiteDatabasePool(NMafSQLiteDatabasePool sqliteDatabasePool) {
        mSQLiteDatabasePool = sqliteDatabasePool;
    }

    public NMafAppManager getAppManager() {
        if (mAppManager == null) {
            mAppManager = NMafAppManager.getAppManager();
        }
        return mAppManager;
    }

    /**
     * mAppManager is assigned only in getAppManager, so exitApp goes through it.
     */
    public void exitApp(Boolean isBackground) {
        getAppManager().AppExit(this, isBackground);
    }


}
