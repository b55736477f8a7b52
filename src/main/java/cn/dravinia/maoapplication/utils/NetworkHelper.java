package cn.dravinia.maoapplication.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Checks the state of the active network.
 */
public class NetworkHelper {

    /**
     * True when there is an active network and it is available.
     */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // Available only means a connection is possible. Use isNetworkConnected when data must
        // actually pass.
        return info != null && info.isAvailable();
    }

    /**
     * True when there is an active network and it is connected.
     */
    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when no network is active, and both checks read null as false. Needs the
        // ACCESS_NETWORK_STATE permission.
        return manager.getActiveNetworkInfo();
    }
}
