/*
 * Application whose delegate, on creation, finds which process it runs in by matching its own pid
 * against the running app processes. It refuses to run anywhere but the PROC_SYSBASE process. It
 * then routes XLogger output either straight to logcat or through a size-capped file sender.
 */
package com.miui.cloudservice.sysbase;

import android.app.ActivityManager;
import android.util.Log;

import java.util.List;

import miui.cloud.common.SwitchFileLogSender;
import miui.cloud.common.XLogger;
import miui.external.Application;
import miui.external.ApplicationDelegate;
import miui.os.Build;

public class CloudAppSysbase extends Application {
    private static final String PROC_SYSBASE = "com.miui.sysopt";
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes per log file, with at most MAX_LOG_FILE_COUNT files; both
     * values go to SwitchFileLogSender in setupLogger.
     */
    private static final int MAX_LOG_FILE_SIZE_IN_BYTE = 5 * 1024 * 1024;
    private static final int MAX_LOG_FILE_COUNT = 2;

    @Override
    public ApplicationDelegate onCreateApplicationDelegate() {
        return new ApplicationDelegate() {
            private boolean mIsMainProcess;

            private String mProcessName;

            @Override
            public void onCreate() {
                super.onCreate();

                // Must run before the two checks below, which read the fields it fills.
                initProcessInfo();

                // The main process is the one whose name equals the package name.
                if (mIsMainProcess) {
                    throw new IllegalStateException("Main process should never start. ");
                }

                // If no running process matched this pid, mProcessName stays null and this check
                // throws as well.
                if (!PROC_SYSBASE.equals(mProcessName)) {
                    throw new IllegalStateException("All components should be running in the SYSBASE " +
                            "process. ");
                }

                // Runs only after both process checks pass, so a misplaced process fails before
                // any log sender is installed.
                setupLogger();
            }

            private void initProcessInfo() {
                ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                List<ActivityManager.RunningAppProcessInfo> processInfos =
                        am.getRunningAppProcesses();
                String mainProcessName = getPackageName();
                int myPid = android.os.Process.myPid();

                // Only the entry whose pid equals this process's pid matters, and the loop stops
                // at the first match.
                for (ActivityManager.RunningAppProcessInfo info : processInfos) {
                    if (info.pid != myPid) {
                        continue;
                    }

                    if (mainProcessName.equals(info.processName)) {
                        this.mIsMainProcess = true;
                    } else {
                        this.mIsMainProcess = false;
                    }

                    this.mProcessName = info.processName;
                    break;
                }
            }

            private void setupLogger() {
                XLogger.LogSender parentLogSender = new XLogger.LogSender() {
                    @Override
                    public void sendLog(int priority, String tag, String msg) {
                        Log.println(priority, tag, msg);
                    }
                };
                // On CTS builds logs go only to logcat through parentLogSender. Otherwise a
                // SwitchFileLogSender under "common/<package name>" is installed, and
                // parentLogSender is handed to it as its parent.
                XLogger.setLogSender(Build.IS_CTS_BUILD ? parentLogSender :
                        new SwitchFileLogSender(getApplicationContext(), "common/" + getPackageName(),
                                MAX_LOG_FILE_SIZE_IN_BYTE, MAX_LOG_FILE_COUNT, parentLogSender));
            }
        };
    }
}
