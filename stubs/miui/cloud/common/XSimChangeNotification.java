// Stand-in for the platform SDK's miui.cloud.common.XSimChangeNotification: the intents that tell the
// system of a SIM change, each with its own action, the slot and the id it is given.
package miui.cloud.common;

import android.content.Intent;

public class XSimChangeNotification {
    public static final String ACTION_SIM_INSERTED = "miui.cloud.action.SIM_INSERTED";
    public static final String ACTION_SIM_REMOVED = "miui.cloud.action.SIM_REMOVED";
    public static final String ACTION_CLOUD_ID_CHANGED = "miui.cloud.action.CLOUD_ID_CHANGED";
    public static final String ACTION_NEW_CLOUD_ID = "miui.cloud.action.NEW_CLOUD_ID";
    public static final String ACTION_SIM_ID_READY = "miui.cloud.action.SIM_ID_READY";
    public static final String EXTRA_SLOT = "slot";
    public static final String EXTRA_ID = "id";

    private static Intent intent(String action, int slot, String id) {
        return new Intent(action).putExtra(EXTRA_SLOT, slot).putExtra(EXTRA_ID, id);
    }

    public static Intent getBroadcastSIMInsertedIntent(int slot, String simId) {
        return intent(ACTION_SIM_INSERTED, slot, simId);
    }

    public static Intent getBroadcastSIMRemovedIntent(int slot) {
        return intent(ACTION_SIM_REMOVED, slot, null);
    }

    public static Intent getBroadcastCloudIdChangedIntent(int slot, String cloudId) {
        return intent(ACTION_CLOUD_ID_CHANGED, slot, cloudId);
    }

    public static Intent getBroadcastNewCloudIdIntent(int slot, String cloudId) {
        return intent(ACTION_NEW_CLOUD_ID, slot, cloudId);
    }

    public static Intent getBroadcastSIMIdReadyIntent(int slot, String simId) {
        return intent(ACTION_SIM_ID_READY, slot, simId);
    }
}
