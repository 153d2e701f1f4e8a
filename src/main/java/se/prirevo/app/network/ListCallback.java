/*
 * Callback for a loaded list of string ids or a load error.
 */
package se.prirevo.app.network;

import java.util.List;

public interface ListCallback {
    void onListLoaded(List<String> ids);
    void onLoadError( ServerHelper.RequestErrorResult result );
}
