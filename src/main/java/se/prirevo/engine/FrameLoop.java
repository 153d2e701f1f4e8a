/*
 * Runs onFrame repeatedly on a single background thread while the subclass's shouldRun says so.
 * refresh rechecks shouldRun; when the answer changes, onRunningChanged is called, and a switch to
 * running submits a new FrameThread. Each loop pass calls updateRunning with itself, so a loop
 * stops once shouldRun turns false or a newer loop has replaced it. The single-thread executor
 * makes a new loop wait until the old one has returned.
 */
package se.prirevo.engine;

import android.os.SystemClock;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import se.prirevo.engine.utils.PrireVoLog;

public abstract class FrameLoop {

    private boolean running = false;
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private FrameThread thread;

    public void refresh() {
        updateRunning(null);
    }

    /**
     * Synchronized so that refresh and the loop thread agree on running and on which FrameThread
     * is current.
     */
    private synchronized boolean updateRunning(FrameThread thread) {
        if(thread != null) {
            // A loop superseded by a newer one ends here without touching the running state.
            if(this.thread != thread) {
                return false;
            }
        }

        final boolean shouldRun = shouldRun();
        if(running != shouldRun) {
            running = shouldRun;
            onRunningChanged(running);
            if(running) {
                this.thread = new FrameThread();
                executor.submit(this.thread);
            }
        }

        return running;
    }

    protected abstract boolean shouldRun();

    protected void onRunningChanged(boolean isRunning) {}

    protected abstract void onFrame(long timeDelta);

    private class FrameThread extends Thread {

        /**
         * Set when the loop is created, so the first timeDelta is the time from submission to the
         * first frame.
         */
        private long lastFrameTime = SystemClock.uptimeMillis();

        private void throttle(long time) {
            // Aims at 16 ms between frame starts: a frame begun at 1000 that finishes at 1006
            // sleeps 10 ms, and one that took 16 ms or more does not sleep.
            long wait = time + 16 - SystemClock.uptimeMillis();
            if(wait > 0) {
                try {
                    sleep(wait);
                } catch (InterruptedException e) {
                    PrireVoLog.log("Failed to maintain update frame rate.", e);
                }
            }
        }

        @Override
        public void run() {
            while(updateRunning(this)) {
                long time = SystemClock.uptimeMillis();
                long timeDelta = time - lastFrameTime;
                lastFrameTime = time;

                onFrame(timeDelta);

                throttle(time);
            }
        }
    }
}
