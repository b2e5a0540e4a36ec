/*
 * Stand-in for the Mobile Ads settings manager: one per process, with the locks, waiting listeners and status that initialization uses. No network: every request is filled with a placeholder ad unless a test's own call sets noFill.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;

import local.glue5.BannerHolder;

public final class AdsSettingManager {
    private static final AdsSettingManager instance = new AdsSettingManager();

    public final Object lock = new Object();
    public final Object serviceLock = new Object();
    public final ArrayList<BannerHolder> listeners = new ArrayList<>();
    public boolean initializing;
    public boolean initialized;
    public AdsService service;
    public AdPreloader interstitialPreloader;
    public AdPreloader rewardedPreloader;
    public AdPreloader appOpenPreloader;
    /** Set only by a test's own call: every ad request then answers no fill. */
    public static volatile boolean noFill;

    public static AdsSettingManager getInstance() {
        return instance;
    }

    public InitStatus getStatus() {
        synchronized (lock) {
            return new InitStatus(initialized);
        }
    }

    public void connect(Context context) {
        if (service == null) service = new AdsService();
    }

    /** Runs the service's initialization, which reports through its init callback. */
    public void initializeNow() {
        AdsService current = service;
        if (current != null) current.initialize();
    }

    /** Initialization ended: each waiting listener gets the status once. */
    void finishInitialization() {
        ArrayList<BannerHolder> waiting;
        synchronized (lock) {
            initializing = false;
            initialized = true;
            waiting = new ArrayList<>(listeners);
            listeners.clear();
        }
        InitStatus status = getStatus();
        for (BannerHolder holder : waiting) holder.handleResult(status);
    }
}
