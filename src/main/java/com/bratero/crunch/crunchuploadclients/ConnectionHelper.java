/*
 * Reduces an Android NetworkInfo to one of three integer connection kinds.
 */
package com.bratero.crunch.crunchuploadclients;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionHelper {
    /**
     * A null or unconnected network gives NO_CONNECTION. Wi-Fi, WiMAX and Ethernet count as
     * WI_FI_CONNECTION, and every other connected type, such as mobile data, falls to
     * CELULAR_CONNECTION.
     */
    public static int getConnectionType(NetworkInfo activeNetwork) {
        int connectionType = ConnectionType.NO_CONNECTION;
        if (activeNetwork != null && activeNetwork.isConnected()) {
            switch (activeNetwork.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                case ConnectivityManager.TYPE_WIMAX:
                case ConnectivityManager.TYPE_ETHERNET:
                    connectionType = ConnectionType.WI_FI_CONNECTION;
                    break;
                default:
                    connectionType = ConnectionType.CELULAR_CONNECTION;

            }
        }
        return connectionType;
    }

    public interface ConnectionType {
        public static final int NO_CONNECTION = 0;
        public static final int WI_FI_CONNECTION = 1;
        public static final int CELULAR_CONNECTION = 2;
    }
}
