/*
 * Hosts a launcher menu as a bundled local page in a WebView. The page's script calls back through
 * the Controls bridge to buy or restore the subscription, start file downloads, change settings
 * and launch the game or its tools. Startup shows a splash that is removed only after two things
 * happen: the page reports it has loaded, and the banner wait settles, through the banner
 * callback, a subscription that removes the banner, or a seven-second timeout. A play request may
 * first show a preloaded interstitial. It then passes through continuePlay, which needs the
 * activity in the foreground, and launchWhenReady, which binds a bootstrap service and starts the
 * game activity only once that service connects. A generation counter voids stale connections and
 * timeouts, while the waiting flag blocks new launches until one completes or is cancelled.
 */
package local.glue5;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import unnamed.AdError;
import unnamed.AdLoadError;
import unnamed.AdsLog;
import unnamed.BannerRequest;
import unnamed.BannerRequestBuilder;
import unnamed.FullScreenCallbackWrapper;
import unnamed.FullScreenContentCallback;
import unnamed.InterstitialAd;
import unnamed.InterstitialAdImpl;
import unnamed.InterstitialAdLoadCallback;
import unnamed.RemoteInterstitial;

// Launcher menu hosted in a WebView, with an optional banner and a play interstitial.
public final class VibeLauncher extends Activity {
  private WebView web;
  private VibeBilling billing;
  private VibeBanner ad;
  private VibeSplash intro;
  private FrameLayout root;
  /**
   * Game intent queued by play while the interstitial runs; continuePlay clears it before
   * launching, so one queued intent leads to at most one launch.
   */
  private Intent pendingPlay;
  private InterstitialAd playVideo;
  private boolean loadingVideo;
  /**
   * elapsedRealtime of the last interstitial load, used for the one-hour expiry in both
   * preloadPlayVideo and play.
   */
  private long loadedAt;
  /**
   * No interstitial load is attempted before this elapsedRealtime; it is set 60 seconds after a
   * failed load.
   */
  private long retryAfter;
  private boolean showingPlayVideo;
  private boolean menuReady;
  private boolean bannerSettled;
  private boolean foreground;
  private boolean checkedAutomaticDownload;
  /**
   * True from the first launch attempt until the service connects or cancelLaunch runs; play and
   * new launches are refused meanwhile.
   */
  private boolean waiting;
  /**
   * Launch splash; onResume dismisses it once waiting has turned false, which is after the game
   * activity was started.
   */
  private VibeSplash starting;
  private ServiceConnection connection;
  /**
   * Bumped on each bind attempt, on a successful connection and on cancel; callbacks capture the
   * value and do nothing if it has changed since.
   */
  private long generation;
  private final String home = "file:///android_asset/launcher.html";
  /**
   * Kept as a single instance so revealMenu can remove the pending seven-second timeout.
   */
  private final Runnable stopWaitingForBanner = this::finishBannerWait;
  private final Handler timer = new Handler(Looper.getMainLooper());

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    root = new FrameLayout(this);
    setContentView(root);
    intro = new VibeSplash(this, true,
        t("Opening launcher", "Открываем лаунчер"));
    root.addView(intro);
    billing = new VibeBilling(this, this::updateAds);
    // Reveals the menu after seven seconds even if the banner never reports back.
    timer.postDelayed(stopWaitingForBanner, 7000);
    // Set up ads even before billing reports back.
    timer.postDelayed(this::updateAds, 2500);
    // WebView creation goes to a later main-thread message, so onCreate returns with only the
    // splash in place.
    root.post(this::initializeWeb);
  }

  private void initializeWeb() {
    // The activity may have closed before this posted step runs.
    if (isFinishing() || isDestroyed()) return;
    web = new WebView(this);
    web.setBackgroundColor(0xFF101512);
    // Keep the menu below the splash and the banner.
    root.addView(web, 0);
    WebSettings settings = web.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setAllowContentAccess(false);
    settings.setAllowFileAccess(false);
    settings.setBlockNetworkLoads(true);
    // Keep navigation inside the bundled page.
    web.setWebViewClient(new WebViewClient() {
      @Override public boolean shouldOverrideUrlLoading(
          WebView view, WebResourceRequest request) {
        // Returning true cancels every navigation, so the page can never leave the home URL.
        return true;
      }
    });
    // Exposes Controls to page script as the global Vibe object.
    web.addJavascriptInterface(new Controls(), "Vibe");
    web.loadUrl(home);
  }

  @Override public void onResume() {
    super.onResume();
    foreground = true;
    // Completes a launch that was queued while the activity was paused, such as an interstitial
    // dismissed in the background.
    continuePlay();
    preloadPlayVideo();
    if (billing != null) billing.refresh();
    if (ad != null) ad.view.resume();
    if (starting != null && !waiting) {
      starting.dismiss();
      starting = null;
    }
    // Runs once per activity instance, whether or not a download starts.
    if (!checkedAutomaticDownload) {
      checkedAutomaticDownload = true;
      // An automatic download starts only when no transfer is running, the engine is supported
      // (empty reason), the game files are not ready and the user has not paused transfers.
      if (!GameFiles.active && EnginePack.unavailableReason(this).isEmpty() &&
          !GameFiles.ready(this) &&
          !GameFiles.prefs(this).getBoolean("transferPaused", false)) {
        try {
          startForegroundService(new Intent(this, GameFiles.class)
              .setAction("auto"));
        } catch (IllegalStateException e) {
          Log.w("VibeEngine", "Automatic download deferred", e);
        }
      }
    }
    // delete returns true only if the marker existed, so compat is switched on once per marker
    // file.
    if (new File(getFilesDir(), "vibe-recover").delete()) {
      GameFiles.prefs(this).edit().putBoolean("compat", true).commit();
    }
    File language = new File(getFilesDir(), "vibe-language");
    try {
      if (language.isFile()) {
        String value = new String(Files.readAllBytes(language.toPath()),
            StandardCharsets.UTF_8);
        // The content must match exactly, with no trimming; the file is deleted after any
        // successful read, valid or not.
        if ("en".equals(value) || "ru".equals(value)) {
          GameFiles.prefs(this).edit().putString("language", value).commit();
        }
        Files.deleteIfExists(language.toPath());
      }
    } catch (IOException e) {
      Log.w("GTA-VIBE", "Language selection", e);
    }
  }

  private void preloadPlayVideo() {
    // Loads only while visible, idle, with no launch queued, game files ready and no active
    // subscription.
    if (!foreground || isFinishing() || isDestroyed() || waiting ||
        pendingPlay != null || GameFiles.active || !GameFiles.ready(this) ||
        VibeBilling.active(this)) return;
    long now = SystemClock.elapsedRealtime();
    // A loaded interstitial is dropped after an hour.
    if (playVideo != null && now - loadedAt >= 60L * 60L * 1000L) {
      playVideo = null;
    }
    // At most one load in flight; after a failure, nothing until retryAfter passes.
    if (playVideo != null || loadingVideo || now < retryAfter) return;
    loadingVideo = true;
    InterstitialAd.load(this, "ca-app-pub-0000000000000000/0000000000",
        new BannerRequest(new BannerRequestBuilder((byte) 1)), new InterstitialAdLoadCallback() {
      @Override public void onAdLoaded(InterstitialAd ad) {
        // Cleared before the checks below, so a later call can load again even if this ad is
        // discarded.
        loadingVideo = false;
        if (isDestroyed() || isFinishing() || VibeBilling.active(VibeLauncher.this)) return;
        playVideo = ad;
        loadedAt = SystemClock.elapsedRealtime();
        Log.i("VibeAds", "Play interstitial ready");
      }
      @Override public void onAdFailedToLoad(AdLoadError error) {
        loadingVideo = false;
        // Example: a failure at 10,000 ms blocks new loads until 70,000 ms.
        retryAfter = SystemClock.elapsedRealtime() + 60_000L;
        Log.i("VibeAds", "Play interstitial unavailable: " + error.code);
      }
    });
  }

  // Show the interstitial, if one is ready, and launch the game once it is
  // dismissed or fails to show.
  private void play(Intent game) {
    // Ignore taps while a launch is already queued or waiting.
    if (waiting || pendingPlay != null || !foreground) return;
    // Set first, so a second tap during the ad is ignored by the guard above.
    pendingPlay = game;
    InterstitialAd ad = playVideo;
    // The ad is taken out of the field so it can be shown only once.
    playVideo = null;
    // Subscribers, a missing ad or an ad older than an hour skip straight to the launch.
    if (VibeBilling.active(this) || ad == null ||
        SystemClock.elapsedRealtime() - loadedAt >= 60L * 60L * 1000L) {
      continuePlay();
      return;
    }
    // While this is true, continuePlay returns early, so an onResume during the ad does not launch
    // the game.
    showingPlayVideo = true;
    FullScreenContentCallback callback = new FullScreenContentCallback() {
      @Override public void onAdShowedFullScreenContent() {
        Log.i("VibeAds", "Play interstitial shown");
      }
      @Override public void onAdDismissedFullScreenContent() {
        showingPlayVideo = false;
        continuePlay();
      }
      @Override public void onAdFailedToShowFullScreenContent(AdError error) {
        showingPlayVideo = false;
        continuePlay();
      }
    };
    InterstitialAdImpl shown = (InterstitialAdImpl) ad;
    try {
      RemoteInterstitial remote = shown.remote;
      if (remote != null) remote.setFullScreenContentCallback(new FullScreenCallbackWrapper(callback));
    } catch (RemoteException e) {
      AdsLog.error("#007 Could not call remote method.", e);
    }
    // The launch then continues from the dismiss or fail callback above.
    ad.show(this);
  }

  private void continuePlay() {
    // Called by both ad callbacks and onResume; the first call that finds the activity in the
    // foreground with no ad showing performs the launch.
    if (showingPlayVideo || !foreground || pendingPlay == null ||
        isFinishing() || isDestroyed()) return;
    Intent queued = pendingPlay;
    // Cleared before the file checks, so a launch refused because files are busy is dropped, not
    // retried.
    pendingPlay = null;
    // Skip the launch while game files are busy or not ready.
    if (GameFiles.active || !GameFiles.ready(this)) return;
    // Starts with whichever process last launched successfully.
    launchWhenReady(queued, GameFiles.prefs(this).getBoolean("spare", false), 0);
  }

  private void launchWhenReady(Intent queued, boolean spare, int attempt) {
    // Attempt 0 is a fresh launch; attempt 1 is the retry, which keeps the existing splash and
    // waiting flag.
    if (attempt == 0) {
      if (waiting) return;
      waiting = true;
      starting = new VibeSplash(this, false,
          t("Starting game", "Запуск игры"));
      root.addView(starting);
    }
    // Token for this attempt; any later bump makes its connection and timeout do nothing.
    long token = ++generation;
    connection = new ServiceConnection() {
      @Override public void onServiceConnected(ComponentName name, IBinder binder) {
        // A stale connection or a dead binder is ignored, leaving the timeout to act.
        if (token != generation || !binder.isBinderAlive()) return;
        // Voids the pending timeout for this attempt.
        ++generation;
        // Remembers the process that worked, so later launches start with it.
        GameFiles.prefs(VibeLauncher.this).edit().putBoolean("spare", spare).apply();
        // The activity class matches the bootstrap service that was just bound.
        queued.setClass(VibeLauncher.this, spare ? SpareGameActivity.class : Glue5Activity.class);
        startActivity(queued);
        // The pending settings were handed to the game with this launch.
        GameFiles.prefs(VibeLauncher.this).edit().remove("pending").commit();
        releaseBinding();
        waiting = false;
      }
      @Override public void onServiceDisconnected(ComponentName name) {}
    };
    // If bindService returns false, the timeout below runs at once with zero delay.
    boolean queuedBind = bindService(new Intent(this,
        spare ? GameBootstrap.Spare.class : GameBootstrap.class), connection,
        Context.BIND_AUTO_CREATE);
    // If the game process does not come up in time, retry once with the other process.
    timer.postDelayed(() -> {
      if (token != generation) return;
      releaseBinding();
      // Example: the main process fails to connect within 6.5 s, so the binding is released and
      // the spare one is tried as attempt 1; if that also times out, the launch is cancelled and
      // the dialog shown.
      if (attempt == 0) {
        starting.update(t("Restoring game launch", "Восстанавливаем запуск игры"), -1.0F);
        launchWhenReady(queued, !spare, 1);
        return;
      }
      cancelLaunch();
      new AlertDialog.Builder(this).setTitle("GTA VIBE")
          .setMessage(t("Android could not start the game process. Restart the emulator or device and try again.",
                        "Android не запустил процесс игры. Перезапустите эмулятор или устройство и попробуйте снова."))
          .setPositiveButton("OK", null).show();
    }, queuedBind ? 6_500L : 0L);
  }

  private void cancelLaunch() {
    // Voids any pending connection callback or timeout.
    ++generation;
    waiting = false;
    releaseBinding();
    if (starting != null) {
      starting.dismiss();
      starting = null;
    }
  }

  private void releaseBinding() {
    if (connection != null) {
      // An IllegalArgumentException, raised for example when the bind never succeeded, is ignored.
      try { unbindService(connection); } catch (IllegalArgumentException ignored) {}
      connection = null;
    }
  }

  /**
   * Runs when billing reports a change and once at 2.5 seconds after creation.
   */
  private void updateAds() {
    if (isFinishing() || isDestroyed()) return;
    if (VibeBilling.active(this)) {
      // Subscribers see no banner.
      if (ad != null) {
        root.removeView(ad.view);
        ad.destroy();
        ad = null;
      }
      // With no banner there is nothing to wait for, so the splash may be removed.
      finishBannerWait();
    } else {
      preloadPlayVideo();
      if (ad == null) {
        ad = new VibeBanner(this, this::finishBannerWait);
        // Hidden until the page positions it through banner().
        ad.view.setVisibility(View.INVISIBLE);
        // Index 0 before the WebView exists, 1 after; either way the banner ends up above the
        // WebView and below the splash. The size is 320 by 50 dp converted to pixels.
        root.addView(ad.view, web == null ? 0 : 1,
            new FrameLayout.LayoutParams(Math.round(320 * getResources().getDisplayMetrics().density),
                Math.round(50 * getResources().getDisplayMetrics().density)));
        ad.load();
        // Let the page position the banner.
        if (web != null) web.evaluateJavascript(
            "typeof placeBanner === 'function' && placeBanner()", null);
      }
    }
  }

  private void finishBannerWait() {
    bannerSettled = true;
    revealMenu();
  }

  private void revealMenu() {
    // Needs both the page load and the banner wait; clearing intro makes this run once.
    if (menuReady && bannerSettled && intro != null) {
      timer.removeCallbacks(stopWaitingForBanner);
      intro.dismiss();
      intro = null;
      Log.i("VibeAds", "Launcher revealed");
    }
  }

  @Override public void onPause() {
    // With foreground false, play and continuePlay refuse to launch.
    foreground = false;
    if (ad != null) ad.view.pause();
    super.onPause();
  }

  @Override public void onBackPressed() {
    if (waiting) {
      // Back cancels a pending game launch.
      cancelLaunch();
    } else super.onBackPressed();
  }

  @Override public void onDestroy() {
    if (billing != null) billing.close();
    if (ad != null) ad.destroy();
    // Unbinds and voids any launch callbacks still pending.
    cancelLaunch();
    // Removes every remaining posted runnable, including launch timeouts and the banner timeout.
    timer.removeCallbacksAndMessages(null);
    super.onDestroy();
  }

  /**
   * Bridge methods are called by page script off the main thread; those that touch views or launch
   * post their work to it.
   */
  public final class Controls {
    @JavascriptInterface public void action(String value) {
      runOnUiThread(() -> {
        try {
          if ("subscribe".equals(value)) billing.buy();
          else if ("restore".equals(value)) billing.refresh();
          else if ("manage".equals(value)) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                "https://play.google.com/store/account/subscriptions?sku="
                    + VibeBilling.PRODUCT + "&package=" + getPackageName())));
          } else if ("telegram".equals(value)) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://t.me/example_channel")));
          } else if ("pause".equals(value)) {
            GameFiles.pause();
          } else if (GameFiles.active) {
            // Ignore other actions while game files are busy.
            return;
          } else if ("download".equals(value) || "verify".equals(value)) {
            startForegroundService(new Intent(VibeLauncher.this, GameFiles.class)
                .setAction(value));
          } else {
            // Tools need the engine; play needs the game files.
            boolean tool = Arrays.asList("advanced", "friends", "mods")
                .contains(value);
            if (tool && !EnginePack.ready(VibeLauncher.this)) {
              Toast.makeText(VibeLauncher.this,
                  t("Download the engine to open game tools",
                      "Скачайте движок, чтобы открыть игровые инструменты"),
                  Toast.LENGTH_LONG).show();
              return;
            }
            // Unknown action values are ignored.
            if (!tool && !"play".equals(value)) return;
            if (!tool && !GameFiles.ready(VibeLauncher.this)) return;
            String mode = GameFiles.prefs(VibeLauncher.this)
                .getString("mode", "story");
            // Pending settings from preferences are sent with the launch, together with mode flags
            // derived from the stored mode.
            JSONObject settings = pending();
            settings.put("sandbox", "sandbox".equals(mode));
            settings.put("online", "online".equals(mode));
            settings.put("source", "folder");
            String language = GameFiles.russian(VibeLauncher.this) ? "ru" : "en";
            Intent game = new Intent(VibeLauncher.this, Glue5Activity.class)
                .putExtra("vibe_settings", settings.toString())
                .putExtra("GLUE5_PLAY", "1")
                .putExtra("GLUE5_MODE", mode)
                .putExtra("GLUE5_LANGUAGE",
                    language.equals("ru") ? "ru-RU" : "en-US")
                .putExtra("SDL_PREFERRED_LOCALES",
                    language.equals("ru") ? "ru_RU" : "en_US");
            if (GameFiles.prefs(VibeLauncher.this).getBoolean("compat", false)) {
              game.putExtra("GLUE5_LAZY_PIPELINES", "1");
            }
            // Tools start without an interstitial and without the play extra.
            if (tool) {
              game.removeExtra("GLUE5_PLAY");
              game.putExtra("GLUE5_TOOL", value);
              launchWhenReady(game,
                  GameFiles.prefs(VibeLauncher.this).getBoolean("spare", false), 0);
            }
            else play(game);
          }
        } catch (Exception e) {
          // Any failure in the action, including JSON errors, is shown as a toast.
          Toast.makeText(VibeLauncher.this,
              t("Could not open", "Не удалось открыть")
                  + " · " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
      });
    }
    @JavascriptInterface public void preparePlay() {
      runOnUiThread(VibeLauncher.this::preloadPlayVideo);
    }
    /**
     * Called synchronously by the page and returns a JSON snapshot of billing, file and transfer
     * state.
     */
    @JavascriptInterface public String state() {
      JSONObject state = new JSONObject();
      try {
        state.put("owned", VibeBilling.active(VibeLauncher.this));
        state.put("price", billing.price);
        state.put("billing", billing.status);
        state.put("ru", GameFiles.russian(VibeLauncher.this));
        state.put("ready", GameFiles.ready(VibeLauncher.this));
        state.put("mode", GameFiles.prefs(VibeLauncher.this).getString("mode", "story"));
        state.put("busy", GameFiles.active);
        String unsupported = EnginePack.unavailableReason(VibeLauncher.this);
        state.put("supported", unsupported.isEmpty());
        state.put("phase", GameFiles.phase);
        // A non-empty unavailability reason replaces the transfer status.
        state.put("status", unsupported.isEmpty() ? GameFiles.status(VibeLauncher.this) : unsupported);
        state.put("done", GameFiles.done);
        state.put("total", GameFiles.total);
      } catch (JSONException ignored) {}
      return state.toString();
    }

    @JavascriptInterface public void loaded() {
      runOnUiThread(() -> {
        menuReady = true;
        revealMenu();
      });
    }

    /**
     * The page gives the banner's slot index and the number of slots across the WebView height.
     */
    @JavascriptInterface public void banner(boolean visible, double index, double count) {
      runOnUiThread(() -> {
        if (isDestroyed() || isFinishing() || ad == null) return;
        if (!visible || count <= 0) {
          if (ad != null) ad.view.setVisibility(View.GONE);
          return;
        }
        float density = getResources().getDisplayMetrics().density;
        int width = Math.round(320 * density);
        int height = Math.round(50 * density);
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
            width, height, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // Example: index 2, count 5, WebView height 1000 px and density 2 give height 100 and
        // topMargin 400 − 50 = 350, centring the banner at two fifths of the height.
        layout.topMargin = Math.round((float) (index * web.getHeight() / count)) - height / 2;
        ad.view.setLayoutParams(layout);
        ad.view.setVisibility(View.VISIBLE);
      });
    }

    @JavascriptInterface public void setting(String key, String value) throws JSONException {
      // Language and mode are stored directly, and only when the value is one of the listed
      // options.
      if (("language".equals(key) || "mode".equals(key)) &&
          (("language".equals(key) && ("ru".equals(value) || "en".equals(value))) ||
           ("mode".equals(key) &&
            Arrays.asList("story", "sandbox", "online", "benchmark").contains(value)))) {
        GameFiles.prefs(VibeLauncher.this).edit().putString(key, value).commit();
      } else if ("compat".equals(key)) {
        GameFiles.prefs(VibeLauncher.this).edit().putBoolean(
            key, "true".equals(value)).commit();
      }
      else if (Arrays.asList("max_fps", "render_scale", "vsync", "low_memory",
          "upscaler", "sharpness", "overlay", "overlay_detail", "overlay_corner",
          "touch", "touch_opacity", "touch_size", "touch_camera", "touch_aim",
          "friend_notices", "online_name", "mods", "studio",
          "studio_lan").contains(key)) {
        JSONObject settings = pending();
        // The value is parsed as JSON, so "60" is stored as a number and "true" as a boolean;
        // unparsable text throws back to the page. Unlisted keys are ignored.
        settings.put(key, new JSONTokener(value).nextValue());
        GameFiles.prefs(VibeLauncher.this).edit().putString("pending",
            settings.toString()).commit();
      }
    }

    @JavascriptInterface public String settings() throws IOException, JSONException {
      // Values from the config file are overlaid by pending values, then compat is taken from
      // preferences.
      JSONObject settings = config();
      JSONObject prepared = pending();
      Iterator<String> names = prepared.keys();
      while (names.hasNext()) {
        String name = names.next();
        settings.put(name, prepared.get(name));
      }
      settings.put("compat",
          GameFiles.prefs(VibeLauncher.this).getBoolean("compat", false));
      return settings.toString();
    }
  }

  private JSONObject config() throws IOException, JSONException {
    File file = new File(getFilesDir(), "glue5.json");
    // A missing file yields an empty object.
    if (file.isFile()) {
      return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
    return new JSONObject();
  }
  private JSONObject pending() throws JSONException {
    // With no pending entry this parses "{}", giving an empty object.
    return new JSONObject(GameFiles.prefs(this).getString("pending", "{}"));
  }
  private String t(String english, String russian) {
    return GameFiles.tr(this, english, russian);
  }
}
