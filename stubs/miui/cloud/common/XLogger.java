// Stand-in for the platform SDK's miui.cloud.common.XLogger: joins its arguments into one line
// (a Throwable as its stack trace) and hands it to the sender; logcat until a sender is set.
package miui.cloud.common;

import android.util.Log;

public class XLogger {
    private static final String TAG = "XLogger";

    public interface LogSender {
        void sendLog(int priority, String tag, String msg);
    }

    private static volatile LogSender sLogSender = new LogSender() {
        @Override
        public void sendLog(int priority, String tag, String msg) {
            Log.println(priority, tag, msg);
        }
    };

    public static void setLogSender(LogSender logSender) {
        sLogSender = logSender;
    }

    public static void log(Object... args) {
        send(Log.INFO, args);
    }

    public static void loge(Object... args) {
        send(Log.ERROR, args);
    }

    private static void send(int priority, Object[] args) {
        StringBuilder msg = new StringBuilder();
        for (Object arg : args) {
            if (msg.length() > 0) {
                msg.append(' ');
            }
            msg.append(arg instanceof Throwable ? Log.getStackTraceString((Throwable) arg) : String.valueOf(arg));
        }
        sLogSender.sendLog(priority, TAG, msg.toString());
    }
}
