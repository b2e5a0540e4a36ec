/*
 * Stand-in for the runtime's error helpers: fail throws the message unchecked, report logs.
 */
package unnamed;

import android.util.Log;

public final class Errors {
    private Errors() {}

    public static void fail(String message) {
        throw new IllegalStateException(message);
    }

    public static void report(Throwable error) {
        Log.w("Errors", error);
    }
}
