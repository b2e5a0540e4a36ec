/*
 * Wraps a standard-size banner view. load starts ads SDK setup on a background thread, where
 * initMobileAds registers a BannerHolder with the shared AdsSettingManager and either queues it
 * behind an initialization in progress, hands it the finished status, or starts initialization
 * itself. handleLoadResult then posts a DispatchRunnable to the UI thread, and requestBanner
 * issues the ad request unless the banner or activity is gone. Each load or failure callback runs
 * onFirstResponse unless destroy was called; destroy also releases the view.
 */
package local.glue5;

import android.app.Activity;
import android.os.RemoteException;
import android.util.Log;

import unnamed.AdEventListener;
import unnamed.AdExecutors;
import unnamed.AdLoadError;
import unnamed.AdPreloader;
import unnamed.AdType;
import unnamed.AdapterCreator;
import unnamed.AdsLog;
import unnamed.AdsService;
import unnamed.AdsSettingManager;
import unnamed.BannerRequest;
import unnamed.BannerRequestBuilder;
import unnamed.BannerSize;
import unnamed.BannerView;
import unnamed.Errors;
import unnamed.FlagRegistry;
import unnamed.InitCallback;
import unnamed.InitStatus;
import unnamed.InitSwitches;
import unnamed.InitializeTask;

final class VibeBanner {
    private final Activity activity;
    final BannerView view;
    /**
     * Set by destroy; after that, ad callbacks and banner requests are ignored.
     */
    private boolean destroyed;

    /**
     * onFirstResponse runs on success and on failure alike, so the caller hears back either way.
     */
    public VibeBanner(Activity activity, Runnable onFirstResponse) {
        this.activity = activity;
        this.view = new BannerView(activity);
        view.setAdSize(BannerSize.standard);
        view.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        view.setAdListener(new AdEventListener() {
            @Override public void onAdLoaded() {
                Log.i("VibeAds", activity.getLocalClassName() + " banner loaded");
                if (!destroyed) onFirstResponse.run();
            }

            @Override public void onAdFailedToLoad(AdLoadError error) {
                Log.w("VibeAds", "Banner unavailable: " + error);
                if (!destroyed) onFirstResponse.run();
            }
        });
    }

    public void load() {
        // SDK setup runs on its own named thread, off the UI thread.
        new Thread(new DispatchRunnable(this, (byte)0), "LauncherAdInit").start();
    }

    private void initMobileAds() {
        Activity context = activity;
        BannerHolder listener = new BannerHolder(this);
        AdsSettingManager settingManager = AdsSettingManager.getInstance();
        // The lock makes the check and the initializing flag a single step: concurrent callers
        // either queue behind the first one or receive the finished status, and only the first
        // caller continues.
        synchronized (settingManager.lock) {
            if (settingManager.initializing) {
                settingManager.listeners.add(listener);
                return;
            }
            if (settingManager.initialized) {
                listener.handleResult(settingManager.getStatus());
                return;
            }
            settingManager.initializing = true;
            settingManager.listeners.add(listener);
        }
        if (context == null) {
            Errors.fail("Context cannot be null.");
            return;
        }
        // Connecting, installing callbacks and choosing the init thread all happen under
        // serviceLock; a RemoteException while connecting is logged and setup continues.
        synchronized (settingManager.serviceLock) {
            try {
                settingManager.connect(context);
                AdsService service = settingManager.service;
                if (service != null) {
                    service.setInitCallback(new InitCallback(settingManager, (byte)1));
                    settingManager.service.setAdapterCreator(new AdapterCreator());
                }
            } catch (RemoteException exception) {
                AdsLog.error("MobileAdsSettingManager initialization failed", exception);
            }
            FlagRegistry.initialize(context);
            // The background executor is used when its switch and the registry flag are both on,
            // and the secondary executor when its own switch and the same flag are on; otherwise
            // initialization runs on the calling thread.
            if (((Boolean)InitSwitches.backgroundInit.get()).booleanValue()
                    && ((Boolean)FlagRegistry.instance.store.get(FlagRegistry.backgroundInitFlag)).booleanValue()) {
                AdsLog.debug("Initializing on bg thread");
                AdExecutors.background.execute(new InitializeTask(settingManager, (byte)1));
            } else if (((Boolean)InitSwitches.secondaryInit.get()).booleanValue()
                    && ((Boolean)FlagRegistry.instance.store.get(FlagRegistry.backgroundInitFlag)).booleanValue()) {
                AdExecutors.secondary.execute(new InitializeTask(settingManager, (byte)0));
            } else {
                AdsLog.debug("Initializing on calling thread");
                settingManager.initializeNow();
            }
            // Preloaders for three ad formats are created once initialization has been started or
            // handed off.
            settingManager.interstitialPreloader = new AdPreloader(context, AdType.INTERSTITIAL);
            settingManager.rewardedPreloader = new AdPreloader(context, AdType.REWARDED);
            settingManager.appOpenPreloader = new AdPreloader(context, AdType.APP_OPEN_AD);
        }
    }

    private void requestBanner() {
        // Setup can finish after destroy or after the activity is gone, so both are checked before
        // requesting.
        if (destroyed) return;
        if (activity.isDestroyed() || activity.isFinishing()) return;

        Log.i("VibeAds", activity.getLocalClassName() + " requesting launcher banner");
        BannerRequest request = new BannerRequest(new BannerRequestBuilder((byte)1));
        view.loadRequest(request);
    }

    // Called once the ads SDK has finished initializing.
    void handleLoadResult(InitStatus loadResult) {
        // The status is not inspected; only the follow-up is posted to the UI thread.
        activity.runOnUiThread(new DispatchRunnable(this, (byte)1));
    }

    // Static entry points used by DispatchRunnable and BannerHolder.
    public static void initMobileAds(VibeBanner banner) {
        banner.initMobileAds();
    }

    public static void requestBanner(VibeBanner banner) {
        banner.requestBanner();
    }

    public static void handleLoadResult(VibeBanner banner, InitStatus loadResult) {
        banner.handleLoadResult(loadResult);
    }

    public void destroy() {
        // After this, callbacks skip onFirstResponse and requestBanner does nothing.
        destroyed = true;
        view.release();
    }
}
