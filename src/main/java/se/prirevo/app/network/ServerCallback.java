/*
 * Callback for a server request that succeeds with no data or fails with an error result.
 */
package se.prirevo.app.network;

public interface ServerCallback
{
    void onSuccess();
    void onFailure(ServerHelper.RequestErrorResult result);
}
