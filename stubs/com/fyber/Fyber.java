// Stand-in for the Fyber SDK's entry point (the Fyber SDK is not served): it holds the app's
// settings and the request modifiers, and an ad tracker that logs; the app sets no global parameter.
package com.fyber;

import android.content.Context;
import com.fyber.config.AppConfig;
import com.fyber.requesters.request.RequestBuilder;
import com.fyber.requesters.request.RequestModifiers;
import com.fyber.utils.FyberLogger;

public final class Fyber {
    public static String VERSION = "8.22.0";
    private static final Fyber INSTANCE = new Fyber();
    private static final AppConfig settings = new AppConfig();
    private RequestModifiers requestModifiers;

    public static Fyber getInstance() {
        return INSTANCE;
    }

    public static AppConfig getSettings() {
        return settings;
    }

    /** Starts the SDK for the app: its id and user, and the request modifiers. */
    public static Fyber with(String appId, String userId, Context context) {
        settings.appId = appId;
        settings.userId = userId;
        INSTANCE.requestModifiers = new RequestModifiers(context, new TaskRunner());
        return INSTANCE;
    }

    public AdTracker getAdTracker() {
        return new AdTracker();
    }

    public boolean hasRequestModifiers() {
        return requestModifiers != null;
    }

    public RequestModifiers getRequestModifiers() {
        return requestModifiers;
    }

    public Object getGlobalParam(String key) {
        return null;
    }

    public static final class AdTracker {
        public void trackSuccess(Object result, RequestBuilder request) {
            FyberLogger.debug("AdTracker", "success " + request.getRequestId() + ": " + result);
        }

        public void trackFailure(Object error, RequestBuilder request) {
            FyberLogger.debug("AdTracker", "failure " + request.getRequestId() + ": " + error);
        }
    }
}
