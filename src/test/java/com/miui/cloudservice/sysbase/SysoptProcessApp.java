/*
 * Test application that fakes the running-process list so that CloudAppSysbase's process check
 * passes when Robolectric creates it.
 */
package com.miui.cloudservice.sysbase;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import java.util.Collections;

/**
 * The app as Robolectric hosts it. Robolectric names its one process after the package, so this
 * places the app in the process that its manifest names before CloudAppSysbase checks it.
 */
public class SysoptProcessApp extends CloudAppSysbase {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs after super, since getSystemService and getApplicationInfo need the base context.
        // The single entry uses the current pid, and assertRefused in the tests later replaces it.
        shadowOf((ActivityManager) getSystemService(ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(
                new ActivityManager.RunningAppProcessInfo(getApplicationInfo().processName, Process.myPid(), null)));
    }
}
