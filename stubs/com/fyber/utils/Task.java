// Stand-in for the Fyber SDK's task type (the Fyber SDK is not served).
package com.fyber.utils;

public abstract class Task implements Runnable {
    public abstract void execute();

    @Override
    public final void run() {
        execute();
    }
}
