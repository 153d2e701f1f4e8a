package se.prirevo.app.download;

import se.prirevo.app.network.ServerHelper;

/**
 * Receives per-PrireVo results from the download service.
 */
public interface DownloadListener {
    void onSuccess(String PrireVoId);
    /**
     * error is null when the download was stopped by cancellation.
     */
    void onFailure(String PrireVoId, ServerHelper.RequestErrorResult error);
    void onProgress(String PrireVoId, int progress);
}
