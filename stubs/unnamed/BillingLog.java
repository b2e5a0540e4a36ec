/*
 * Stand-in for Play Billing's logging and response-bundle helpers.
 */
package unnamed;

import android.os.Bundle;
import android.util.Log;

public final class BillingLog {
    private BillingLog() {}

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void putClientInfo(Bundle extra, String version, String id, long timestamp) {
        extra.putString("playBillingLibraryVersion", version);
        extra.putString("SKU_DETAILS_RESPONSE_FORMAT", id);
        extra.putLong("billingClientSessionId", timestamp);
    }

    /** A missing bundle is an error; a bundle without a code is OK. */
    public static int getResponseCode(Bundle response, String tag) {
        if (response == null) {
            warn(tag, "Unexpected null bundle received!");
            return 6;
        }
        Object code = response.get("RESPONSE_CODE");
        // A missing code gives OK silently here, where Play Billing logs that it assumes OK.
        if (code == null) return 0;
        if (code instanceof Integer value) return value;
        warn(tag, "Unexpected type for bundle response code: " + code.getClass().getName());
        return 6;
    }

    public static String getDebugMessage(Bundle response, String tag) {
        return response == null ? "" : response.getString("DEBUG_MESSAGE", "");
    }
}
