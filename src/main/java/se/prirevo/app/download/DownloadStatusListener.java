package se.prirevo.app.download;

import se.prirevo.app.network.ServerHelper;

/**
 * Reports completion, percent and error for a single download.
 */
public interface DownloadStatusListener {
    void onComplete();

    void onProgress(int percent);

    void onDownloadFailed(ServerHelper.RequestErrorResult error);
}
