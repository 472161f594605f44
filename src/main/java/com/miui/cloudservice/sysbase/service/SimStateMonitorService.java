/*
 * Tracks per-slot SIM state across telephony broadcasts and emits change notifications.
 * notifyTelephonyStateChange copies a telephony intent into a wakeful start of this service, and
 * onStartCommand then runs recheckSIMStatus, recheckCloudId and recheckSimId in that order. Each
 * pass loads a SIM_INFO array stored as Gson JSON in private SharedPreferences and compares it
 * with current hashed identifiers. It passes any change notification to
 * SimStateNotificationService and saves the array back, so later passes see what earlier ones
 * wrote.
 */
package com.miui.cloudservice.sysbase.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.xiaomi.accountsdk.utils.CloudCoder;

import java.util.ArrayList;
import java.util.Arrays;

import miui.cloud.common.XLogger;
import miui.cloud.common.XSimChangeNotification;
import miui.telephony.CloudTelephonyManager;
import miui.telephony.TelephonyManager;

public class SimStateMonitorService extends Service {
    private static final String ACTION_SIM_STATE_CHANGED = "android.intent.action.SIM_STATE_CHANGED";
    private static final String ACTION_SERVICE_STATE_CHANGED = "android.intent.action.SERVICE_STATE";

    private static final String ACTION_TEST = "action_test";

    private static final String SIM_INFO_FILE = "sim_info_file";
    private static final String SIM_INFO_KEY = "sim_info_key";

    /**
     * Opened in onCreate, which Android runs before onStartCommand, so every pass can use it.
     */
    private SharedPreferences mStorage;

    public static void notifyTelephonyStateChange(Context context, Intent telephonyIntent) {
        Intent intent = new Intent(context, SimStateMonitorService.class);
        intent.setAction(telephonyIntent.getAction());
        Bundle extras = telephonyIntent.getExtras();
        if (extras != null) {
            intent.putExtras(extras);
        }
        // The wakeful start holds a wake lock until onStartCommand calls completeWakefulIntent on
        // this same intent.
        WakefulBroadcastReceiver.startWakefulService(context, intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mStorage = getSharedPreferences(SIM_INFO_FILE, Context.MODE_PRIVATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            XLogger.log(String.format("Handle %s. ", intent.getAction()));
            if (ACTION_SIM_STATE_CHANGED.equals(intent.getAction()) ||
                    ACTION_SERVICE_STATE_CHANGED.equals(intent.getAction())) {
                // Order matters: recheckSIMStatus creates or resizes the saved array and sets
                // simId. The later passes skip slots with an empty simId, and they return early if
                // nothing was ever saved.
                recheckSIMStatus();
                recheckCloudId();
                recheckSimId();
            } else if (ACTION_TEST.equals(intent.getAction())) {
                test();
            }
            // stopSelf(startId) stops the service only if no newer start request has arrived, so
            // overlapping broadcasts are each handled.
            stopSelf(startId);
        } finally {
            // Runs even if a pass throws, releasing the wake lock taken by startWakefulService.
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
        return START_NOT_STICKY;
    }

    private void recheckSIMStatus() {
        TelephonyManager tm = TelephonyManager.getDefault();

        int SIMCount = tm.getPhoneCount();
        if (SIMCount == 0) {
            XLogger.log("No phone. ");
            return;
        }

        SIM_INFO [] SIMInfo = loadSavedSIMInfo();
        // A missing, corrupt or wrong-length saved array is replaced by a fresh one, discarding
        // the history of every slot. For example, 1 saved entry with 2 slots now gives two blank
        // entries.
        if (SIMInfo == null || SIMInfo.length != SIMCount) {
            SIMInfo = new SIM_INFO[SIMCount];
        }
        // Fills every null slot, whether it comes from a new array or from stored JSON, so the
        // entries can be read below.
        for (int i = 0; i < SIMCount; ++i) {
            if (SIMInfo[i] == null) {
                SIMInfo[i] = new SIM_INFO();
            }
        }

        XLogger.log(String.format("Old SIM info: %s. ", Arrays.toString(SIMInfo)));

        for (int i = 0; i < SIMCount; ++i) {
            int state = tm.getSimStateForSlot(i);
            String id = tm.getSimSerialNumberForSlot(i);
            // Hashed before any comparison or storage, so only hashes are kept; null or empty ids
            // pass through unchanged.
            id = hashID(id);

            XLogger.log(String.format("SIM %s: state: %s, id: %s. ", i, state, id));

            // An absent SIM that had a saved id sends one removed notification and resets the
            // slot, which also clears its cloud ids and ready flag. States other than ABSENT and
            // READY leave the slot untouched.
            if (state == android.telephony.TelephonyManager.SIM_STATE_ABSENT) {
                if (SIMInfo[i].simId != null) {
                    XLogger.log("Broadcast removed. ");
                    sendNotification(XSimChangeNotification.getBroadcastSIMRemovedIntent(i));
                    SIMInfo[i] = new SIM_INFO();
                }
            } else if (state == android.telephony.TelephonyManager.SIM_STATE_READY) {
                // A READY SIM whose serial can't be read yet is left as is until a later broadcast
                // reads it.
                if (TextUtils.isEmpty(id)) {
                    XLogger.log("See ya later. ");
                } else {
                    // A new or different serial counts as inserted. For example, saved hash A and
                    // current hash B give one inserted notification and a fresh entry holding B,
                    // which drops A's cloud id history.
                    if (SIMInfo[i].simId == null || !SIMInfo[i].simId.equals(id)) {
                        XLogger.log("Broadcast inserted. ");
                        sendNotification(XSimChangeNotification.getBroadcastSIMInsertedIntent(i, id));
                        SIMInfo[i] = new SIM_INFO();
                        SIMInfo[i].simId = id;
                    }
                }
            }
        }

        saveSIMInfo(SIMInfo);
    }

    private void recheckCloudId() {
        SIM_INFO [] SIMInfo = loadSavedSIMInfo();
        // Null when nothing was saved, including when recheckSIMStatus found no phone, or when the
        // stored JSON failed to parse.
        if (SIMInfo == null) {
            XLogger.log("Null sim info. ");
            return;
        }

        for (int i = 0; i < SIMInfo.length; ++i) {
            SIM_INFO info = SIMInfo[i];

            XLogger.log(i, info);

            if (TextUtils.isEmpty(info.simId)) {
                continue;
            }

            String cloudId = CloudTelephonyManager.getSimId(this, i);
            cloudId = hashID(cloudId);

            XLogger.log(String.format("Cloud ID(SIM %s): %s. ", i, cloudId));

            // A missing cloud id clears lastCloudId, so the next non-empty id, even the same one,
            // sends a changed notification again.
            if (TextUtils.isEmpty(cloudId)) {
                info.lastCloudId = null;
                continue;
            }

            // Two independent checks: changed fires whenever the id differs from the last one, and
            // new fires only the first time an id is seen in this slot. For example, ids X, Y, X
            // give changed three times but new only twice.
            if (!cloudId.equals(info.lastCloudId)) {
                XLogger.log("Broadcast cloud ID changed. ");
                sendNotification(XSimChangeNotification.getBroadcastCloudIdChangedIntent(i, cloudId));
                info.lastCloudId = cloudId;
            }

            if (!info.cloudIds.contains(cloudId)) {
                XLogger.log("Broadcast new cloud ID. ");
                sendNotification(XSimChangeNotification.getBroadcastNewCloudIdIntent(i, cloudId));
                info.cloudIds.add(cloudId);
            }
        }

        saveSIMInfo(SIMInfo);
    }

    private void recheckSimId() {
        TelephonyManager tm = TelephonyManager.getDefault();
        SIM_INFO [] SIMInfo = loadSavedSIMInfo();
        if (SIMInfo == null) {
            XLogger.log("Null sim info. ");
            return;
        }

        for (int i = 0; i < SIMInfo.length; ++i) {
            SIM_INFO info = SIMInfo[i];

            XLogger.log(i, info);

            if (TextUtils.isEmpty(info.simId)) {
                continue;
            }

            String id = tm.getSimSerialNumberForSlot(i);
            id = hashID(id);

            XLogger.log(String.format("SIMID(%s): %s. ", i, id));

            // An unreadable serial resets simIdReady, so the ready notification fires again once
            // the serial returns.
            if (TextUtils.isEmpty(id)) {
                info.simIdReady = false;
                continue;
            }

            // Fires once per transition to ready. A slot newly filled by recheckSIMStatus in the
            // same run starts with simIdReady false, so it fires here right away.
            if (!info.simIdReady) {
                XLogger.log("Broadcast SIMID ready. ");
                sendNotification(XSimChangeNotification.getBroadcastSIMIdReadyIntent(i, id));
                info.simIdReady = true;
            }
        }

        saveSIMInfo(SIMInfo);
    }

    private SIM_INFO[] loadSavedSIMInfo() {
        SIM_INFO [] infos;
        String infoJSON = mStorage.getString(SIM_INFO_KEY, null);
        // Returns null both when nothing is stored and when the JSON is corrupt, and callers treat
        // the two cases alike.
        if (infoJSON == null) {
            infos = null;
        } else {
            Gson gson = new Gson();
            try {
                infos = gson.fromJson(infoJSON, SIM_INFO[].class);
            } catch (JsonSyntaxException e) {
                XLogger.loge("We got a corrupted storage. ");
                infos = null;
            }
        }
        return infos;
    }

    private void saveSIMInfo(SIM_INFO[] SIMInfos) {
        Gson gson = new Gson();
        String jsonSIMInfo = gson.toJson(SIMInfos);
        // commit blocks until the write finishes, so the state is on disk before onStartCommand
        // releases the wake lock.
        mStorage.edit().putString(SIM_INFO_KEY, jsonSIMInfo).commit();
    }

    /**
     * Delivery happens in SimStateNotificationService on its own wakeful start, not in this
     * service.
     */
    private void sendNotification(Intent intent) {
        SimStateNotificationService.sendNotification(this, intent);
    }

    private void test() {
    }

    /**
     * Null and empty ids come back unchanged, so callers' isEmpty checks still hold after hashing.
     */
    private static String hashID(String ID) {
        return !TextUtils.isEmpty(ID)? CloudCoder.hashDeviceInfo(ID) : ID;
    }

    /**
     * Stored per slot as JSON under the SerializedName keys; renaming a key means its saved value
     * is no longer read.
     */
    private static class SIM_INFO {
        @SerializedName("version")
        public int version = 1;

        @SerializedName("sim_id")
        public String simId;

        @SerializedName("last_cloud_id")
        public String lastCloudId;

        @SerializedName("cloud_ids")
        public ArrayList<String> cloudIds;

        @SerializedName("sim_id_ready")
        public boolean simIdReady;

        /**
         * Gson uses this no-arg constructor when loading, so cloudIds is non-null unless the
         * stored JSON sets it to null.
         */
        public SIM_INFO() {
            cloudIds = new ArrayList<String>();
            simIdReady = false;
        }

        @Override
        public String toString() {
            return "SIM_INFO{" +
                    "version=" + version +
                    ", simId='" + simId + '\'' +
                    ", lastCloudId='" + lastCloudId + '\'' +
                    ", cloudIds=" + cloudIds +
                    ", simIdReady=" + simIdReady +
                    '}';
        }
    }
}
