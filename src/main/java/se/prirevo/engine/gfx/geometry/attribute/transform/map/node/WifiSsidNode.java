/*
 * Reports the SSID of the current wifi connection as text, ignoring the time value and taking no
 * children.
 */
package se.prirevo.engine.gfx.geometry.attribute.transform.map.node;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * Expression node which returns the SSID of the current wifi network connection.
 */
public class WifiSsidNode extends ExpressionNode<String>
{
    private final WifiManager wifiManager;

    public WifiSsidNode(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    public String evaluate(double time) {
        // The SSID is read on each evaluation, and replaceAll strips every double-quote character
        // from it.
        return wifiManager.getConnectionInfo().getSSID().replaceAll("\"", "");
    }

    @Override
    protected int maxChildren() {
        return 0;
    }
}
