/*
 * The outcome of a download's background work, where a null error means success and version is the
 * one the server reported.
 */
package se.prirevo.app.download;

import se.prirevo.app.network.ServerHelper;

public class DownloadResult {
    final int version;
    final ServerHelper.RequestErrorResult error;

    DownloadResult(int version, ServerHelper.RequestErrorResult error){
        this.version = version;
        this.error = error;
    }
}
