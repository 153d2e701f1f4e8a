/*
 * Reports an app install to the "installs" endpoint as a signed request, using the global app
 * config and a reporter that does nothing on success.
 */
package com.fyber.reporters.installs;

import com.fyber.Fyber;
import com.fyber.config.AppConfig;
import com.fyber.exceptions.IdException;
import com.fyber.reporters.Requester;
import com.fyber.utils.RequestParameters;

public final class InstallRequester extends Requester {
    private InstallRequester(String appId) {
        super(appId);
    }

    /**
     * Advertiser app ids are refused with IdException before the base constructor's null-or-empty
     * check runs.
     */
    public static InstallRequester create(String appId) {
        if (AppConfig.isAdvertiserAppId(appId)) {
            throw new IdException("Advertiser AppID cannot be used to report an appstart");
        }
        return new InstallRequester(appId);
    }

    @Override // com.fyber.reporters.Requester
    protected final Reporter createReporter() {
        // onSuccess is empty, so a successful report has no further effect here.
        return new Reporter() {
            @Override // com.fyber.reporters.installs.Reporter
            public final void onSuccess() {
            }

            @Override // com.fyber.reporters.installs.Reporter
            protected final String getLogTag() {
                return "InstallReporter";
            }
        };
    }

    @Override // com.fyber.reporters.Requester
    protected final RequestParameters decorate(RequestParameters requestParameters) {
        // Marks the request for signing before RequestTask sends it.
        requestParameters.setSigned(true);
        return requestParameters;
    }

    @Override // com.fyber.reporters.Requester
    protected final AppConfig getAppConfig() {
        // Read at request time from the global Fyber settings, not captured when the requester is
        // created.
        return Fyber.getSettings().appConfig();
    }

    @Override // com.fyber.reporters.Requester
    protected final String getResource() {
        return "installs";
    }

    @Override // com.fyber.reporters.Requester
    protected final String getTag() {
        return "InstallReporter";
    }
}
