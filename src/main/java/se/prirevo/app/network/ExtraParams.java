/*
 * Stores int values by key in a private Bundle; getInt returns 0 for a key never put.
 */
package se.prirevo.app.network;

import android.os.Bundle;

public class ExtraParams {

    private final Bundle extras = new Bundle();

    public void putInt( String key, int value )
    {
        extras.putInt(key, value);
    }

    public int getInt( String key )
    {
        return extras.getInt( key );
    }
}
