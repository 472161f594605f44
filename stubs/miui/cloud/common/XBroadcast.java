// Stand-in for the platform SDK's miui.cloud.common.XBroadcast: sends an ordered broadcast and waits
// until its final receiver has run.
package miui.cloud.common;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class XBroadcast {
    public static void syncSendBroadcast(Context context, Intent intent, String permission, long timeoutMs)
            throws InterruptedException, TimeoutException {
        final CountDownLatch done = new CountDownLatch(1);
        context.sendOrderedBroadcast(intent, permission, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                done.countDown();
            }
        }, null, Activity.RESULT_OK, null, null);
        if (!done.await(timeoutMs, TimeUnit.MILLISECONDS)) {
            throw new TimeoutException("No answer to " + intent.getAction() + " in " + timeoutMs + " ms. ");
        }
    }
}
