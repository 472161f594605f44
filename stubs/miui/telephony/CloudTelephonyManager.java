// Stand-in for the platform SDK's miui.telephony.CloudTelephonyManager: each slot's cloud ID, as a
// run sets it with setSimId.
package miui.telephony;

import android.content.Context;

import java.util.concurrent.ConcurrentHashMap;

public class CloudTelephonyManager {
    private static final ConcurrentHashMap<Integer, String> sSimIds = new ConcurrentHashMap<Integer, String>();

    public static String getSimId(Context context, int slot) {
        return sSimIds.get(slot);
    }

    public static void setSimId(int slot, String cloudId) {
        if (cloudId == null) {
            sSimIds.remove(slot);
        } else {
            sSimIds.put(slot, cloudId);
        }
    }
}
