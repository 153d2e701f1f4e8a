// Stand-in for the Fyber SDK's report task (the Fyber SDK is not served): it sends the GET request
// and tells the reporter how it went.
package com.fyber.tasks;

import com.fyber.reporters.installs.Reporter;
import com.fyber.utils.FyberLogger;
import com.fyber.utils.RequestParameters;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class RequestTask implements Runnable {
    private final RequestParameters parameters;
    private final Reporter reporter;

    public RequestTask(RequestParameters parameters, Reporter reporter) {
        this.parameters = parameters;
        this.reporter = reporter;
    }

    @Override
    public void run() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(parameters.build()).openConnection();
            int code = connection.getResponseCode();
            connection.disconnect();
            if (code == 200) {
                reporter.onSuccess();
            } else {
                reporter.logResponseCode(code);
            }
        } catch (IOException e) {
            FyberLogger.error("RequestTask", "Report failed: " + e);
        }
    }
}
