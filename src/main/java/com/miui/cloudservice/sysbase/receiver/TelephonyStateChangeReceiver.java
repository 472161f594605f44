/*
 * Broadcast receiver that accepts only SIM_STATE_CHANGED and SERVICE_STATE intents, logs each
 * accepted intent and hands it to SimStateMonitorService. That service copies the action and
 * extras into a wakeful service start. Any other action is logged as an error and dropped.
 */
package com.miui.cloudservice.sysbase.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.miui.cloudservice.sysbase.service.SimStateMonitorService;

import miui.cloud.common.XDebugUtils;
import miui.cloud.common.XLogger;

public class TelephonyStateChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!TextUtils.equals(intent.getAction(), "android.intent.action.SIM_STATE_CHANGED") &&
                !TextUtils.equals(intent.getAction(), "android.intent.action.SERVICE_STATE")) {
            XLogger.loge("ACTION DENIED. ");
            return;
        }

        XLogger.log(XDebugUtils.intent2string(intent));

        SimStateMonitorService.notifyTelephonyStateChange(context, intent);
    }
}
