/*
 * Stand-ins for the measurement service internals that only MultiTaskCallable's measurement kinds
 * name. Nothing in the app reaches those kinds: just the called members, with plain bodies.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

class MeasurementBridge {
    Object invoke(Context context, String method) { return null; }
}

class MeasurementStore {
    Object query(String key) { return null; }
}

class StoredApp {
    String getAppInstanceId() { return null; }
}

class WarnLog {
    void log(String message) { Log.w("Measurement", message); }
}

class MeasurementLogger {
    final WarnLog warn = new WarnLog();
}

class MeasurementService {
    MeasurementStore store = new MeasurementStore();

    void ensureReady() {}
    Bundle loadBundle(String appId) { return new Bundle(); }
    static void checkInitialized(MeasurementStore store) {}
    ConsentState getConsent(String appId) { return new ConsentState(); }
    StoredApp getStoredApp(AppInfo app) { return new StoredApp(); }
    MeasurementLogger logger() { return new MeasurementLogger(); }
}

class ServiceWrapper {
    MeasurementService service;
}

class AppInfo {
    String appId;
    String consentSettings;
}

class BundleParcel {
    final Bundle bundle;
    BundleParcel(Bundle bundle) { this.bundle = bundle; }
}

enum ConsentType {
    ANALYTICS_STORAGE
}

class ConsentState {
    /**
     * This always returns false, and parse ignores its arguments, so analytics storage reads as
     * denied whatever the consent settings grant. The service's real consent parsing reads those
     * settings.
     */
    boolean isGranted(ConsentType type) { return false; }
    static ConsentState parse(int source, String settings) { return new ConsentState(); }
}

class StringChecks {
    static void requireNotEmpty(String text) {
        if (text == null || text.isEmpty()) throw new IllegalArgumentException("Given String is empty or null");
    }
}
