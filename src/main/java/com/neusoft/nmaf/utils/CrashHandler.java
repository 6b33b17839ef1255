/*
 * Installed by init as the default uncaught-exception handler, it keeps the handler it replaced.
 * On a crash it may save a report through saveReport, then passes the same exception on to that
 * handler. saveReport needs the context that init stores.
 */
package com.neusoft.nmaf.utils;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.neusoft.nmaf.common.ConfigConstants;
import com.neusoft.nmaf.common.ConfigInfo;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Handles uncaught exceptions: as ConfigInfo.getCrashReportType() says, writes a report to a file
 * under files/crash, then hands the exception to the handler that was installed before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CrashHandler";
    private static final CrashHandler INSTANCE = new CrashHandler();

    private Context context;
    private Thread.UncaughtExceptionHandler defaultHandler;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context;
        // The check keeps a second init from storing this handler as its own successor, which
        // would make uncaughtException call itself without end.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // A failure while reporting is only logged, so the previous handler still receives the
        // crash.
        try {
            if (ConfigConstants.CRASH_REPORT_LOCAL_FILE.equals(ConfigInfo.getCrashReportType())) {
                saveReport(thread, ex);
            }
        } catch (Throwable t) {
            Log.e(TAG, "crash report not saved", t);
        }
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }

    private void saveReport(Thread thread, Throwable ex) {
        StringWriter trace = new StringWriter();
        ex.printStackTrace(new PrintWriter(trace));
        // The file is named to the second, so two crashes in the same second write the same path
        // and the later report replaces the earlier one.
        String time = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date());
        String report = "time=" + time + "\nthread=" + thread.getName() + "\nmodel=" + Build.MODEL
                + "\nsdk=" + Build.VERSION.SDK_INT + "\n\n" + trace;
        File file = new File(new File(context.getFilesDir(), "crash"), "crash-" + time + ".log");
        MyFileUtils.saveTxtFile(file, report);
        Log.e(TAG, "crash report saved to " + file, ex);
    }
}
