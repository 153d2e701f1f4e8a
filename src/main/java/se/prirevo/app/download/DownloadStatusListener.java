package se.prirevo.app.download;

import se.prirevo.app.network.ServerHelper;

/**
 * Reports start, percent and error for a single download.
 */
public interface DownloadStatusListener {
    void onStart();

    void onProgress(int percent);

    void onError(ServerHelper.RequestErrorResult error);
}
