/*
 * Drives the SIM monitoring chain against the stub telephony managers. A SIM_STATE_CHANGED intent
 * starts SimStateMonitorService, which compares each slot's SIM serial and cloud ID with its
 * stored records. For each change it queues one SimStateNotificationService start, which carries
 * the notification intent in a "notification" extra. Most tests run single monitor passes and read
 * back the queued notifications in order, while one follows a broadcast through the receiver, both
 * services and the wake locks to the final broadcasts. The stub managers are static, so setUp
 * resets their slots before every test.
 */
package com.miui.cloudservice.sysbase;

import static android.telephony.TelephonyManager.SIM_STATE_ABSENT;
import static android.telephony.TelephonyManager.SIM_STATE_READY;
import static miui.cloud.common.XSimChangeNotification.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.PowerManager;

import com.miui.cloudservice.sysbase.receiver.TelephonyStateChangeReceiver;
import com.miui.cloudservice.sysbase.service.SimStateMonitorService;
import com.miui.cloudservice.sysbase.service.SimStateNotificationService;
import com.xiaomi.accountsdk.utils.CloudCoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import miui.telephony.CloudTelephonyManager;
import miui.telephony.TelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class SimChangeMonitoringTest {
    private static final String SIM_STATE_CHANGED = "android.intent.action.SIM_STATE_CHANGED";

    private final TelephonyManager tm = TelephonyManager.getDefault();
    private Application app;
    private ServiceController<SimStateMonitorService> monitor;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Only two slots are cleared, and a test that raises the count to 3 is undone by the next
        // setUp.
        tm.setPhoneCount(2);
        for (int slot = 0; slot < 2; ++slot) {
            tm.setSim(slot, SIM_STATE_ABSENT, null);
            CloudTelephonyManager.setSimId(slot, null);
        }
        // One created monitor serves every pass of a test, so each pass compares against what the
        // previous pass stored.
        monitor = Robolectric.buildService(SimStateMonitorService.class).create();
    }

    private static String note(String action, int slot, String id) {
        // Notifications carry the hashed id, never the raw serial or cloud ID. A null id stays
        // null and prints as "null", which matches what describe prints for a missing extra.
        return action + " " + slot + " " + (id == null ? null : CloudCoder.hashDeviceInfo(id));
    }

    private static String describe(Intent notification) {
        // A missing slot extra shows as -1, so such a notification cannot match any expected slot.
        return notification.getAction() + " " + notification.getIntExtra(EXTRA_SLOT, -1) + " "
                + notification.getStringExtra(EXTRA_ID);
    }

    /** Runs one monitor pass and returns the notifications that it queued. */
    private List<String> pass() {
        monitor.withIntent(new Intent(SIM_STATE_CHANGED)).startCommand(0, 1);
        List<String> queued = new ArrayList<String>();
        Intent started;
        // Drains every started service, so nothing from this pass leaks into the next one's
        // result. The list keeps the order in which the monitor queued them.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            queued.add(describe((Intent) started.getParcelableExtra("notification")));
        }
        return queued;
    }

    @Test
    public void simBroadcastIsDeliveredAsNotifications() throws InterruptedException {
        // Only slot 1 is filled, so every notification must name slot 1 while the absent slot 0
        // reports nothing.
        tm.setSim(1, SIM_STATE_READY, "S1");
        CloudTelephonyManager.setSimId(1, "C1");
        final List<String> received = new ArrayList<String>();
        IntentFilter filter = new IntentFilter(ACTION_SIM_INSERTED);
        filter.addAction(ACTION_CLOUD_ID_CHANGED);
        filter.addAction(ACTION_NEW_CLOUD_ID);
        // SIM_REMOVED is not registered, since nothing is removed in this run.
        filter.addAction(ACTION_SIM_ID_READY);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(describe(intent));
            }
        }, filter);

        // The "ss" extra must reach the monitor unchanged, as checked on the started service
        // below.
        app.sendBroadcast(new Intent(SIM_STATE_CHANGED).putExtra("ss", "READY"));
        // Idling the main looper delivers the broadcast to the app's receivers, which start the
        // monitor service.
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(SIM_STATE_CHANGED, start.getAction());
        assertEquals("READY", start.getStringExtra("ss"));
        // A wake lock is expected to be held from the start request until the monitor has handled
        // the command.
        PowerManager.WakeLock monitorLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(monitorLock.isHeld());
        // A fresh monitor handles the forwarded intent, not the one built in setUp.
        Robolectric.buildService(SimStateMonitorService.class, start).create().startCommand(0, 1);
        assertFalse(monitorLock.isHeld());

        ServiceController<SimStateNotificationService> notifier =
                Robolectric.buildService(SimStateNotificationService.class).create();
        Intent queued;
        while ((queued = shadowOf(app).getNextStartedService()) != null) {
            // Each queued start is handed to the notification service, which is expected to
            // broadcast the intent it carries.
            notifier.withIntent(queued).startCommand(0, 1);
        }
        // Delivery may finish asynchronously, so this polls for up to 500 rounds of idling plus a
        // 10 ms sleep, about 5 s. It stops once all four broadcasts have arrived and the newest
        // wake lock is released.
        for (int i = 0; i < 500 && (received.size() < 4 || ShadowPowerManager.getLatestWakeLock().isHeld()); ++i) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        // For one slot the expected order is insertion, cloud ID change, new cloud ID, then SIM ID
        // ready.
        assertEquals(Arrays.asList(note(ACTION_SIM_INSERTED, 1, "S1"), note(ACTION_CLOUD_ID_CHANGED, 1, "C1"),
                note(ACTION_NEW_CLOUD_ID, 1, "C1"), note(ACTION_SIM_ID_READY, 1, "S1")), received);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void otherActionStartsNothing() {
        // Called directly with an unrelated action, for which the receiver must start no service.
        new TelephonyStateChangeReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void simInsertedAndRemoved() {
        tm.setSim(0, SIM_STATE_READY, "S1");
        assertEquals(Arrays.asList(note(ACTION_SIM_INSERTED, 0, "S1"), note(ACTION_SIM_ID_READY, 0, "S1")), pass());
        // An unchanged slot gives an empty pass, which shows the records from the first pass were
        // kept.
        assertEquals(Arrays.asList(), pass());

        tm.setSim(0, SIM_STATE_READY, "S2");
        assertEquals(Arrays.asList(note(ACTION_SIM_INSERTED, 0, "S2"), note(ACTION_SIM_ID_READY, 0, "S2")), pass());

        tm.setSim(0, SIM_STATE_ABSENT, null);
        // Removal carries no id, so its note ends in "null".
        assertEquals(Arrays.asList(note(ACTION_SIM_REMOVED, 0, null)), pass());
        assertEquals(Arrays.asList(), pass());

        // A ready SIM without a serial is not recorded until the serial reads.
        tm.setSim(0, SIM_STATE_READY, "");
        assertEquals(Arrays.asList(), pass());
        tm.setSim(0, SIM_STATE_READY, "S2");
        // S2 counts as inserted again although it was the SIM before removal, because the removal
        // cleared the record.
        assertEquals(Arrays.asList(note(ACTION_SIM_INSERTED, 0, "S2"), note(ACTION_SIM_ID_READY, 0, "S2")), pass());
    }

    @Test
    public void slotCountChangeAndCorruptStorageStartFromEmptyRecords() {
        tm.setSim(0, SIM_STATE_READY, "S1");
        pass();
        List<String> again = Arrays.asList(note(ACTION_SIM_INSERTED, 0, "S1"), note(ACTION_SIM_ID_READY, 0, "S1"));

        // A different slot count makes the monitor drop its records, so slot 0 is reported as if
        // new.
        tm.setPhoneCount(3);
        assertEquals(again, pass());

        // Stores an unparsable value under the monitor's preference key. The count is still 3 from
        // the previous pass, so only the bad value can cause the repeat.
        app.getSharedPreferences("sim_info_file", Context.MODE_PRIVATE).edit().putString("sim_info_key", "[{").commit();
        assertEquals(again, pass());
    }

    @Test
    public void cloudIdChangedAndNew() {
        tm.setSim(0, SIM_STATE_READY, "S1");
        pass();

        CloudTelephonyManager.setSimId(0, "C1");
        // A first cloud ID is both a change and new.
        assertEquals(Arrays.asList(note(ACTION_CLOUD_ID_CHANGED, 0, "C1"), note(ACTION_NEW_CLOUD_ID, 0, "C1")), pass());
        CloudTelephonyManager.setSimId(0, "C2");
        assertEquals(Arrays.asList(note(ACTION_CLOUD_ID_CHANGED, 0, "C2"), note(ACTION_NEW_CLOUD_ID, 0, "C2")), pass());
        CloudTelephonyManager.setSimId(0, "C1");
        // Returning to C1 is a change but not new, since C1 was seen before.
        assertEquals(Arrays.asList(note(ACTION_CLOUD_ID_CHANGED, 0, "C1")), pass());

        CloudTelephonyManager.setSimId(0, "");
        // An empty cloud ID reports nothing, yet the next C1 counts as a change again, so the
        // empty value still replaced C1 as the last known ID.
        assertEquals(Arrays.asList(), pass());
        CloudTelephonyManager.setSimId(0, "C1");
        assertEquals(Arrays.asList(note(ACTION_CLOUD_ID_CHANGED, 0, "C1")), pass());
    }

    @Test
    public void simIdReadyAgainAfterEmptySerial() {
        tm.setSim(0, SIM_STATE_READY, "S1");
        pass();

        tm.setSim(0, SIM_STATE_READY, null);
        // A null serial on a ready SIM reports nothing, not a removal.
        assertEquals(Arrays.asList(), pass());
        tm.setSim(0, SIM_STATE_READY, "S1");
        // The same serial returns, so there is no insertion, only the ID being ready again.
        assertEquals(Arrays.asList(note(ACTION_SIM_ID_READY, 0, "S1")), pass());
    }
}
