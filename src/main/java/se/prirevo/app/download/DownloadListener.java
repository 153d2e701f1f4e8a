package se.prirevo.app.download;

import se.prirevo.app.network.ServerHelper;

/**
 * Receives per-PrireVo results from the download service.
 */
public interface DownloadListener {
    void onSuccess(String prireVoId);
    /**
     * error is null when the download was stopped by cancellation.
     */
    void onFailure(String prireVoId, ServerHelper.RequestErrorResult error);
    void onProgress(String prireVoId, int progress);
}
