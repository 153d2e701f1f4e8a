/*
 * Turns a login attempt into the fields logLogin reports. A null error result means success; any
 * error gives the event "login_failed" and the result "failed_" plus the error's name.
 */
package se.prirevo.app.analytics;

import se.prirevo.app.network.AccountAction;
import se.prirevo.app.network.ServerHelper;

public class LoginEvent {
        final LoginProvider provider;
        final String label;
        final String eventName;
        final String result;

        public LoginEvent(AccountAction action, LoginProvider provider, ServerHelper.RequestErrorResult result) {
            this.provider = provider;
            this.label = provider.name() + "_" + action.name();
            if (result == null) {
                this.eventName = "login";
                this.result = "success";
            } else {
                this.eventName = "login_failed";
                this.result = "failed_" + result.name();
            }
        }
    }
