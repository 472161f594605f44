/*
 * Wakeful IntentService that delivers SIM change notification intents one at a time on its worker
 * thread. sendNotification wraps the notification as a parcelable extra in a wakeful start.
 * onHandleIntent unwraps it, sends it with XBroadcast.syncSendBroadcast and waits up to one
 * minute. It logs an interruption or timeout and always releases the wake lock.
 */
package com.miui.cloudservice.sysbase.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import java.util.concurrent.TimeoutException;

import miui.cloud.common.XBroadcast;
import miui.cloud.common.XDebugUtils;
import miui.cloud.common.XLogger;

public class SimStateNotificationService extends IntentService {
    private static final String EXTRA_KEY_NOTIFICATION = "notification";

    /**
     * 60 * 1000 = 60,000 ms, passed to syncSendBroadcast as its timeout.
     */
    private static final long SYNC_SEND_NOTIFICATION_TIMEOUT = 60 * 1000;

    public static void sendNotification(Context context, Intent notification) {
        Intent intent = new Intent(context, SimStateNotificationService.class);
        intent.putExtra(EXTRA_KEY_NOTIFICATION, notification);
        WakefulBroadcastReceiver.startWakefulService(context, intent);
    }

    public SimStateNotificationService() {
        super("SimStateNotificationService");
        // With redelivery on, if the process dies before onHandleIntent returns, the system
        // restarts the service with the same intent.
        setIntentRedelivery(true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            Intent notification = intent.getParcelableExtra(EXTRA_KEY_NOTIFICATION);

            XLogger.log(XDebugUtils.intent2string(notification));

            try {
                XBroadcast.syncSendBroadcast(this, notification, null, SYNC_SEND_NOTIFICATION_TIMEOUT);
                XLogger.log("DONE. ");
            } catch (InterruptedException e) {
                XLogger.loge(e);
            } catch (TimeoutException e) {
                XLogger.loge(e);
            }
        } finally {
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }
}
