/*
 * Stand-in for the analytics log-event task: it logs the event it names.
 */
package unnamed;

import android.os.Bundle;
import android.util.Log;

public final class EventTask implements Runnable {
    final AnalyticsClient client;
    final String origin;
    final String name;
    final Bundle params;
    final boolean fromApp;

    public EventTask(AnalyticsClient client, String origin, String name, Bundle params, boolean fromApp) {
        this.client = client;
        this.origin = origin == null ? "app" : origin;
        this.name = name;
        this.params = params == null ? new Bundle() : params;
        this.fromApp = fromApp;
    }

    @Override
    public void run() {
        // Only a logcat line is written; no event is stored or uploaded as the measurement SDK
        // does.
        Log.i("FA", "Logging event: origin=" + origin + ", name=" + name + ", params=" + params);
    }
}
