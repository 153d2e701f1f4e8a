/*
 * Pairs a list of loaded items with a request error result; both fields are public and final.
 */
package se.prirevo.app.network;

import java.util.List;

public class ListResponse<T> {
    public final List<T> items;
    public final ServerHelper.RequestErrorResult error;

    ListResponse( List<T> items, ServerHelper.RequestErrorResult error )
    {
        this.items = items;
        this.error = error;
    }
}
