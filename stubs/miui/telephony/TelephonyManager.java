// Stand-in for the platform SDK's miui.telephony.TelephonyManager: the device's SIM slots, which a
// run fills with setPhoneCount and setSim. A slot that was never set is absent.
package miui.telephony;

import java.util.HashMap;
import java.util.Map;

public class TelephonyManager {
    private static final TelephonyManager sDefault = new TelephonyManager();

    private int mPhoneCount = 1;
    private final Map<Integer, Integer> mStates = new HashMap<Integer, Integer>();
    private final Map<Integer, String> mSerials = new HashMap<Integer, String>();

    public static TelephonyManager getDefault() {
        return sDefault;
    }

    public synchronized int getPhoneCount() {
        return mPhoneCount;
    }

    public synchronized int getSimStateForSlot(int slot) {
        Integer state = mStates.get(slot);
        return state == null ? android.telephony.TelephonyManager.SIM_STATE_ABSENT : state;
    }

    public synchronized String getSimSerialNumberForSlot(int slot) {
        return mSerials.get(slot);
    }

    public synchronized void setPhoneCount(int count) {
        mPhoneCount = count;
    }

    public synchronized void setSim(int slot, int state, String serial) {
        mStates.put(slot, state);
        mSerials.put(slot, serial);
    }
}
