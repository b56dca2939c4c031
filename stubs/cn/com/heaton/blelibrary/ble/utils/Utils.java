// Stand-in: a small working replacement for the heaton BLE library's Utils,
// written from this project's callers (BleUtil, MainActivity); only the members they use.
package cn.com.heaton.blelibrary.ble.utils;

import android.content.Context;
import android.location.LocationManager;

public class Utils {
    /** Location is on when the GPS or the network provider is enabled (BLE scans need it). */
    public static boolean isGpsOpen(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
