// Stand-in for the Fyber SDK's task runner (the Fyber SDK is not served): tasks run on the main
// thread.
package com.fyber;

import android.os.Handler;
import android.os.Looper;

public final class TaskRunner {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void run(Runnable task) {
        MAIN.post(task);
    }
}
