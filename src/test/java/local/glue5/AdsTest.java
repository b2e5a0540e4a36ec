/*
 * Drives the launcher's ad flow under Robolectric. Each test opens the activity, calls its
 * Controls methods, advances the main looper's clock and counts "VibeAds" log lines to see when
 * loads and reveals happened. The tests cover banner placement and lifecycle, the time gate on
 * retrying a failed interstitial, the age limit on a ready interstitial, and a subscriber getting
 * no ads.
 */
package local.glue5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import unnamed.AdsSettingManager;
import unnamed.BannerView;

public class AdsTest extends HostTest {
    ActivityController<VibeLauncher> controller;
    ViewGroup root;

    VibeLauncher open() {
        controller = Robolectric.buildActivity(VibeLauncher.class).setup();
        // The activity's own layout is the first child of the content frame, and the finders
        // search from it.
        root = (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        return controller.get();
    }

    static void idle(long millis) {
        // Advances the main looper's clock, running every delayed callback due within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static long logs(String text) {
        // Counts matching messages rather than testing for one, so tests can assert how often a
        // step happened.
        return ShadowLog.getLogsForTag("VibeAds").stream().filter(log -> log.msg.contains(text)).count();
    }

    @Test
    public void bannerLoadsSettlesAndIsPlacedOnItsSlot() throws Exception {
        VibeLauncher launcher = open();
        launcher.new Controls().loaded();
        // Lets the delayed reveal and load steps fire before polling for the reveal.
        idle(2500);
        until(() -> logs("Launcher revealed") == 1);
        assertTrue(AdsSettingManager.getInstance().initialized);
        BannerView banner = LauncherTest.find(root, BannerView.class);
        assertTrue(banner.isLoaded());

        launcher.new Controls().banner(true, 2, 4);
        WebView web = LauncherTest.find(root, WebView.class);
        FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) banner.getLayoutParams();
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, layout.gravity);
        // The banner is centred on the line at 2/4 of the web view's height. With a 1000 px web
        // view and a 100 px banner, the top margin is 500 - 50 = 450.
        assertEquals(Math.round(2 * web.getHeight() / 4f) - layout.height / 2, layout.topMargin);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // Hiding uses GONE, so the banner also takes no layout space.
        launcher.new Controls().banner(false, 2, 4);
        assertEquals(View.GONE, banner.getVisibility());

        controller.pause();
        // The banner follows the activity's pause and resume.
        assertTrue(banner.isPaused());
        controller.resume();
        assertFalse(banner.isPaused());
    }

    @Test
    public void failedLoadsStillRevealTheMenuAndTheInterstitialWaits60Seconds() throws Exception {
        installEngine();
        // With no fill the first interstitial load fails, yet the launcher must still reveal its
        // menu.
        AdsSettingManager.noFill = true;
        VibeLauncher launcher = open();
        launcher.new Controls().loaded();
        idle(2500);
        until(() -> logs("Launcher revealed") == 1);
        assertEquals(1, logs("Play interstitial unavailable"));

        AdsSettingManager.noFill = false;
        launcher.new Controls().preparePlay();
        // Right after the failure a new preparePlay must not load, so the retry is held back by
        // time.
        idle(0);
        assertEquals(0, logs("Play interstitial ready"));
        // After 60 s of looper time, the same call loads again.
        idle(60_000);
        launcher.new Controls().preparePlay();
        until(() -> logs("Play interstitial ready") == 1);
    }

    @Test
    public void interstitialOverAnHourOldIsDropped() throws Exception {
        installEngine();
        // The play action binds GameBootstrap, so its binder is registered first.
        bootstrapAnswers(GameBootstrap.class);
        VibeLauncher launcher = open();
        until(() -> logs("Play interstitial ready") == 1);
        // An hour of looper time makes the ready interstitial too old, so play goes straight to
        // the game with no dialog.
        idle(60 * 60_000);
        launcher.new Controls().action("play");
        until(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        assertNull("no interstitial shown", ShadowDialog.getLatestDialog());
    }

    @Test
    public void subscriberGetsNoBannerAndNoInterstitial() throws Exception {
        installEngine();
        // A cached access check one hour ahead, plus an owned purchase, marks the user as a
        // subscriber before the launcher opens.
        app.getSharedPreferences("play_access", Context.MODE_PRIVATE).edit()
                .putLong("checked_until", System.currentTimeMillis() + 3_600_000L).commit();
        unnamed.BillingServiceStub.addPurchase(BillingTest.purchase(1));
        VibeLauncher launcher = open();
        launcher.new Controls().loaded();
        idle(3000);
        until(() -> logs("Launcher revealed") == 1);
        assertNull(LauncherTest.find(root, BannerView.class));
        // "Play interstitial" matches every interstitial message, so none was even attempted.
        assertEquals(0, logs("Play interstitial"));
    }
}
