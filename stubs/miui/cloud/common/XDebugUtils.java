// Stand-in for the platform SDK's miui.cloud.common.XDebugUtils: an intent's action and extras as text.
package miui.cloud.common;

import android.content.Intent;
import android.os.Bundle;

import java.util.Collections;

public class XDebugUtils {
    public static String intent2string(Intent intent) {
        if (intent == null) {
            return "null";
        }
        StringBuilder text = new StringBuilder("Intent{action=").append(intent.getAction()).append(", extras={");
        Bundle extras = intent.getExtras();
        String separator = "";
        for (String key : extras == null ? Collections.<String>emptySet() : extras.keySet()) {
            text.append(separator).append(key).append('=').append(extras.get(key));
            separator = ", ";
        }
        return text.append("}}").toString();
    }
}
