// Stand-in for the Fyber SDK's device information request stage (the Fyber SDK is not served).
package com.fyber.requesters.request;

import android.content.Context;
import android.os.Build;
import com.fyber.TaskRunner;

public final class DeviceInfoModifier implements RequestModifier {
    private final Context context;

    public DeviceInfoModifier(Context context, TaskRunner taskRunner) {
        this.context = context;
    }

    @Override
    public void apply(RequestBuilder builder, RequestSession requestSession) {
        requestSession.getUrlBuilder().put("os_version", Build.VERSION.RELEASE).put("phone_version", Build.MODEL)
                .put("language", context.getResources().getConfiguration().locale.getLanguage());
    }
}
