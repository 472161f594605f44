/*
 * Checks CloudAppSysbase's start-up under Robolectric in two ways: where its logging ends up in a
 * normal build and in a CTS build, and that onCreate throws an IllegalStateException with a fixed
 * message in any process but the expected one. Each case drives the app through XLogger and a
 * faked ActivityManager process list. It then reads both the captured logcat and the log files the
 * app writes.
 */
package com.miui.cloudservice.sysbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Process;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;

import miui.cloud.common.XLogger;
import miui.os.Build;

@RunWith(RobolectricTestRunner.class)
public class CloudAppSysbaseTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Matches whole messages only, so the expected text must equal the line XLogger joined, for
     * example "SIM 1".
     */
    private static boolean inLogcat(String msg) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (msg.equals(item.msg)) {
                return true;
            }
        }
        return false;
    }

    private String inLogFiles() throws IOException {
        StringBuilder text = new StringBuilder();
        // listFiles gives null when the directory does not exist, which reads here as no logged
        // text rather than an error.
        File[] files = new File(app.getFilesDir(), "common/" + app.getPackageName()).listFiles();
        for (File file : files == null ? new File[0] : files) {
            text.append(new String(Files.readAllBytes(file.toPath())));
        }
        return text.toString();
    }

    @Test
    public void startsInSysoptAndLogsToFileAndLogcat() throws IOException {
        // XLogger joins its arguments with a space, so this logs "SIM 1". The file check uses
        // contains because each file line also carries a timestamp, priority and tag.
        XLogger.log("SIM", 1);

        assertTrue(inLogFiles().contains("SIM 1"));
        assertTrue(inLogcat("SIM 1"));
    }

    @Test
    public void refusesMainOtherAndUnknownProcesses() {
        String sysbase = "All components should be running in the SYSBASE process. ";
        assertRefused(app.getPackageName(), Process.myPid(), "Main process should never start. ");
        assertRefused("com.miui.other", Process.myPid(), sysbase);
        // Right name but another pid is expected to be refused like an unknown process, so a name
        // match alone is not enough.
        assertRefused("com.miui.sysopt", Process.myPid() + 1, sysbase);
    }

    private void assertRefused(String processName, int pid, String message) {
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(
                Collections.singletonList(new ActivityManager.RunningAppProcessInfo(processName, pid, null)));
        // The messages are compared exactly, trailing space included.
        assertEquals(message, assertThrows(IllegalStateException.class, app::onCreate).getMessage());
    }

    @Test
    public void ctsBuildLogsToLogcatOnly() throws IOException {
        Build.IS_CTS_BUILD = true;
        try {
            app.onCreate();
        } finally {
            // Restored in finally because the flag is a static that later tests would otherwise
            // see set.
            Build.IS_CTS_BUILD = false;
        }
        // Logged after the flag is reset, so only the sender chosen during onCreate decides where
        // this line goes.
        XLogger.log("CTS line");

        assertTrue(inLogcat("CTS line"));
        assertFalse(inLogFiles().contains("CTS line"));
    }
}
