/*
 * Callback base for report requests. logResponseCode logs a failed response code at info level,
 * and uses plain Android logging when FyberLogger output is disabled, so the message still
 * appears.
 */
package com.fyber.reporters.installs;

import android.util.Log;

import com.fyber.utils.FyberLogger;

public abstract class Reporter {
    public abstract void onSuccess();

    protected abstract String getLogTag();

    public final void logResponseCode(int responseCode) {
        String message = "Report was unsuccessful. Response code: " + responseCode;
        if (FyberLogger.isLoggingEnabled()) {
            FyberLogger.info(getLogTag(), message);
        } else {
            Log.i(getLogTag(), message);
        }
    }
}
