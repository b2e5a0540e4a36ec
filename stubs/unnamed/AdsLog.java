/*
 * Stand-in for the Mobile Ads client logger.
 */
package unnamed;

import android.util.Log;

public final class AdsLog {
    private AdsLog() {}

    public static void debug(String message) {
        Log.d("Ads", message);
    }

    public static void error(String message, Throwable error) {
        Log.e("Ads", message, error);
    }
}
