// Stand-in for the platform SDK's miui.cloud.common.SwitchFileLogSender: appends each line to one of
// maxFileCount files under getFilesDir()/dir, switching to the next, emptied, once a file is full.
// Every line goes to the parent sender too.
package miui.cloud.common;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;

public class SwitchFileLogSender implements XLogger.LogSender {
    private final File mDir;
    private final int mMaxFileSize;
    private final int mMaxFileCount;
    private final XLogger.LogSender mParent;
    private int mIndex;

    public SwitchFileLogSender(Context context, String dir, int maxFileSize, int maxFileCount,
            XLogger.LogSender parent) {
        mDir = new File(context.getFilesDir(), dir);
        mMaxFileSize = maxFileSize;
        mMaxFileCount = maxFileCount;
        mParent = parent;
        mDir.mkdirs();
        // Carries on in the newest file.
        for (int i = 1; i < maxFileCount; ++i) {
            if (file(i).lastModified() > file(mIndex).lastModified()) {
                mIndex = i;
            }
        }
    }

    private File file(int index) {
        return new File(mDir, "log" + index + ".txt");
    }

    @Override
    public synchronized void sendLog(int priority, String tag, String msg) {
        mParent.sendLog(priority, tag, msg);
        byte[] line = (new Date() + " " + priority + " " + tag + ": " + msg + "\n").getBytes(StandardCharsets.UTF_8);
        boolean full = file(mIndex).length() + line.length > mMaxFileSize;
        if (full) {
            mIndex = (mIndex + 1) % mMaxFileCount;
        }
        try (FileOutputStream out = new FileOutputStream(file(mIndex), !full)) {
            out.write(line);
        } catch (IOException e) {
            Log.e("SwitchFileLogSender", "Cannot write the log file. ", e);
        }
    }
}
