/*
 * Base for fire-and-forget backend reports. Subclasses supply the endpoint resource, the app
 * config, extra decoration and a Reporter, and request assembles the parameters and sends them on
 * a new background thread.
 */
package com.fyber.reporters;

import android.content.Context;

import com.fyber.config.AppConfig;
import com.fyber.reporters.installs.Reporter;
import com.fyber.requesters.RequestError;
import com.fyber.tasks.RequestTask;
import com.fyber.utils.FyberLogger;
import com.fyber.utils.RequestParameters;
import com.fyber.utils.SdkUtils;
import com.fyber.utils.StringUtils;
import com.fyber.utils.UrlBuilder;

import java.util.Map;

public abstract class Requester {
    protected Map<String, String> params;

    protected abstract RequestParameters decorate(RequestParameters requestParameters);

    protected abstract AppConfig getAppConfig();

    protected abstract String getResource();

    protected abstract Reporter createReporter();

    protected abstract String getTag();

    /**
     * Only validates the id; it is not stored here.
     */
    protected Requester(String appId) {
        if (StringUtils.isNullOrEmpty(appId)) {
            throw new IllegalArgumentException("App id cannot be null nor empty.");
        }
    }

    public boolean request(Context context) {
        if (!SdkUtils.isDeviceSupported()) {
            FyberLogger.warn(getTag(), RequestError.DEVICE_NOT_SUPPORTED.getDescription());
            return false;
        }
        SdkUtils.initialize(context);
        RequestParameters requestParameters = RequestParameters.create(UrlBuilder.forEndpoint(getResource()), getAppConfig());
        requestParameters.addParameters(this.params);
        requestParameters.prepare();
        // decorate runs after prepare and its return value is ignored, so it must change the
        // object it is given.
        decorate(requestParameters);
        new Thread(new RequestTask(requestParameters, createReporter())).start();
        // True means the task was started, not that the report succeeded.
        return true;
    }
}
