package com.miberen.mapapp.lrt;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Callbacks the {@link LongRunningTaskService} sends to its clients (in the app's process; the tasks are not
 * parcelled, so this is a plain local binder in place of the AIDL interface).
 */
public interface LongRunningTaskServiceCallback extends IInterface {
    void onProgress(String taskId, long progress, long max, CharSequence prgMsg);

    void onResult(String taskId, String msg, boolean success);

    void onTaskUpdate(LongRunningTask task);

    abstract class Stub extends Binder implements LongRunningTaskServiceCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
