package com.miberen.mapapp.lrt;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * The interface {@link LongRunningTaskService} offers its bound clients (a local binder in the app's process, in
 * place of the AIDL interface: the tasks are not parcelled).
 */
public interface LongRunningTaskService2 extends IInterface {
    LongRunningTask getTask();

    boolean cancel(String taskId);

    int addTask(LongRunningTask task);

    boolean isTaskRunning(String id);

    void registerCallback(LongRunningTaskServiceCallback cb);

    void unregisterCallback(LongRunningTaskServiceCallback cb);

    boolean hasRunningTasks();

    abstract class Stub extends Binder implements LongRunningTaskService2 {
        @Override
        public IBinder asBinder() {
            return this;
        }

        public static LongRunningTaskService2 asInterface(IBinder binder) {
            return binder instanceof LongRunningTaskService2 ? (LongRunningTaskService2) binder : null;
        }
    }
}
