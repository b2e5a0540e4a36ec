/*
 * Runs Glue5Activity with the launcher's play intent and checks what surrounds the native game.
 * That covers merging settings into glue5.json and loading the installed engine library. It also
 * covers the splash that reads the vibe-prepare progress file and leaves once a vibe-frame-<pid>
 * file appears. Further tests cover the stall dialog and its recovery path, cutout and keyboard
 * insets, the broken-engine dialog, keeping the game across a rotation, and the periodic analytics
 * broadcast. Time is advanced on the main looper's clock rather than waited for.
 */
package local.glue5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.os.Looper;
import android.os.Process;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.LinearLayout;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

public class GameTest extends HostTest {
    ActivityController<Glue5Activity> game;

    /** Starts the game with the launcher's play intent. */
    Glue5Activity play(String settings) {
        // The same extras the launcher puts on its play intent. vibe_settings carries the JSON to
        // merge.
        Intent intent = new Intent(app, Glue5Activity.class)
                .putExtra("vibe_settings", settings)
                .putExtra("GLUE5_PLAY", "1")
                .putExtra("GLUE5_MODE", "story")
                .putExtra("GLUE5_LANGUAGE", "en-US")
                .putExtra("SDL_PREFERRED_LOCALES", "en_US");
        game = Robolectric.buildActivity(Glue5Activity.class, intent).setup();
        game.windowFocusChanged(true);
        return game.get();
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static <T> T child(Glue5Activity activity, Class<T> type) {
        // Searches only the direct children of the content frame, where the overlays are added. It
        // returns the first view of the type, or null.
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int index = 0; index < content.getChildCount(); index++) {
            if (type.isInstance(content.getChildAt(index))) return type.cast(content.getChildAt(index));
        }
        return null;
    }

    @Test
    public void settingsAreMergedIntoGlue5JsonAtomically() throws Exception {
        File config = new File(app.getFilesDir(), "glue5.json");
        // Existing settings that the merge must keep where the launcher sends no value.
        Files.write(config.toPath(), "{\"max_fps\": 30, \"gpu_driver\": \"\"}".getBytes(StandardCharsets.UTF_8));
        play("{\"max_fps\": 60, \"sandbox\": true}");
        JSONObject merged = new JSONObject(new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8));
        // The launcher's value wins, a new key is added, and an untouched key survives.
        assertEquals(60, merged.getInt("max_fps"));
        assertTrue(merged.getBoolean("sandbox"));
        assertEquals("", merged.getString("gpu_driver"));
        // The temporary file used for the write is gone afterwards.
        assertFalse(new File(app.getFilesDir(), "vibe-settings.tmp").exists());
    }

    @Test
    public void verifiedEngineLoadsAndTheOverlaysShow() throws Exception {
        installEngine();
        File preparation = new File(app.getFilesDir(), "vibe-prepare");
        File frame = new File(app.getFilesDir(), "vibe-frame-" + Process.myPid());
        // Stale progress and frame files from an earlier run, which the start must clear.
        Files.write(preparation.toPath(), "99 100".getBytes(StandardCharsets.UTF_8));
        Files.write(frame.toPath(), new byte[0]);
        Glue5Activity activity = play("{}");
        assertFalse(SDLActivity.mBrokenLibraries);
        // Deleted at start, so old progress is never shown.
        assertFalse("stale progress is deleted first", preparation.exists());
        // The native library comes from the installed pack's directory.
        assertTrue(activity.getMainSharedObject().endsWith(ABI + "-" + EnginePack.get(app).digest + "/libglue5.so"));
        assertNotNull("brand overlay", child(activity, LinearLayout.class));
        VibeSplash splash = child(activity, VibeSplash.class);
        idle(300);
        // With no fresh progress, the splash shows the generic loading text.
        assertEquals("Loading game world", splash.getContentDescription());

        Files.write(preparation.toPath(), "30 120".getBytes(StandardCharsets.UTF_8));
        idle(300);
        // Progress "30 120" means 30 of 120, so 30 * 100 / 120 = 25%.
        assertEquals("Preparing shaders  ·  25%", splash.getContentDescription());
        Files.write(frame.toPath(), new byte[0]);
        // The frame file makes the splash leave, and the file is deleted once seen.
        idle(1000);
        assertNull(splash.getParent());
        assertFalse(frame.exists());
    }

    @Test
    public void turningTheDeviceKeepsTheRunningGameAndItsProgressFile() throws Exception {
        installEngine();
        Glue5Activity activity = play("{}");
        File preparation = new File(app.getFilesDir(), "vibe-prepare");
        Files.write(preparation.toPath(), "30 120".getBytes(StandardCharsets.UTF_8));
        Configuration turned = new Configuration(activity.getResources().getConfiguration());
        // Swaps the orientation and the width and height in dp, as a real rotation would.
        turned.orientation = turned.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
        turned.screenWidthDp = activity.getResources().getConfiguration().screenHeightDp;
        turned.screenHeightDp = activity.getResources().getConfiguration().screenWidthDp;
        game.configurationChange(turned);
        // The activity handles the change itself, so the same instance stays and the game keeps
        // running.
        assertSame("the game is not restarted", activity, game.get());
        // A configuration change does not treat the progress file as stale.
        assertTrue(preparation.exists());
    }

    @Test
    public void loadScreenOffersTapToViewAfter45Seconds() throws Exception {
        installEngine();
        VibeSplash splash = child(play("{}"), VibeSplash.class);
        // After 45 s of loading, the splash adds the tap hint.
        idle(46_000);
        assertEquals("Loading game world  ·  Tap to view", splash.getContentDescription());
        // Tapping dismisses the splash early.
        splash.performClick();
        idle(1000);
        assertNull(splash.getParent());
    }

    @Test
    public void brandShiftsByTheCutoutInsets() {
        View brand = new View(app);
        // Cutout insets of left 0, top 40, right 30 and bottom 0.
        WindowInsets insets = new WindowInsets.Builder()
                .setDisplayCutout(new DisplayCutout(Insets.of(0, 40, 30, 0), null, null, null, null)).build();
        assertEquals(insets, Glue5Activity.applyCutoutInsets(brand, insets));
        // The brand moves left by the right inset and down by the top inset, and the insets are
        // returned unchanged.
        assertEquals(-30f, brand.getTranslationX(), 0f);
        assertEquals(40f, brand.getTranslationY(), 0f);
        Glue5Activity.applyCutoutInsets(brand, new WindowInsets.Builder().build());
        // Without a cutout, the shift goes back to zero.
        assertEquals(0f, brand.getTranslationX(), 0f);
    }

    @Test
    public void damagedEngineGivesBrokenLibrariesAndTheRepairMessage() throws Exception {
        installEngine();
        File library = new File(EnginePack.get(app).directory, "libglue5.so");
        // One changed byte in the main library makes the engine fail its check at start.
        flipByte(library, 200);
        Glue5Activity activity = play("{}");
        assertTrue(SDLActivity.mBrokenLibraries);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .contains("Use Download in the launcher to repair the engine"));
        // No brand overlay is added when the engine is refused, and the pack reports not ready.
        assertNull(child(activity, LinearLayout.class));
        assertFalse(EnginePack.ready(app));
    }

    @Test
    public void stallOpensTheDialogWhereWaitRestartsAndReturnGoesBack() throws Exception {
        installEngine();
        Glue5Activity activity = play("{}");
        // Progress stays at "1 10" with no change afterwards.
        Files.write(new File(app.getFilesDir(), "vibe-prepare").toPath(), "1 10".getBytes(StandardCharsets.UTF_8));
        idle(60_000);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The dialog comes after 90 s without progress: there is none at 60 s and one by 100 s.
        idle(40_000);
        AlertDialog stalled = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Shader preparation stalled", shadowOf(stalled).getTitle().toString());

        // The negative button is Wait: it closes the dialog and restarts the 90 s window.
        stalled.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        // Forgets the old dialog, so the next check sees only a new one.
        ShadowAlertDialog.reset();
        idle(60_000);
        assertNull("Wait restarts the 90 s window", ShadowAlertDialog.getLatestAlertDialog());
        idle(40_000);
        // The positive button returns to the launcher.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        // Return writes vibe-recover, opens the launcher with CLEAR_TOP, and then kills the game
        // process.
        assertTrue(new File(app.getFilesDir(), "vibe-recover").exists());
        Intent launcher = shadowOf(activity).getNextStartedActivity();
        assertEquals(VibeLauncher.class.getName(), launcher.getComponent().getClassName());
        assertTrue((launcher.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void keyboardCommandPansTheWindowAndTheSurfaceHandsOnTheInset() throws Exception {
        installEngine();
        Glue5Activity activity = play("{}");
        // Command 0x8000 with 1 switches the window to pan for the keyboard, and with 0 back to no
        // adjustment. Any other command is not handled and returns false.
        assertTrue(activity.onUnhandledMessage(0x8000, 1));
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN,
                activity.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);
        assertTrue(activity.onUnhandledMessage(0x8000, 0));
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING,
                activity.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);
        assertFalse(activity.onUnhandledMessage(0x8001, 1));

        Glue5Surface surface = (Glue5Surface) activity.createSDLSurface(activity);
        WindowInsets keyboard = new WindowInsets.Builder().setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300)).build();
        // The surface passes keyboard insets back as given.
        assertEquals(keyboard, surface.onApplyWindowInsets(surface, keyboard));
    }

    @Test
    public void resumedGameReportsActivityEveryFiveMinutesUntilPaused() throws Exception {
        installEngine();
        play("{}");
        // Resuming sends one report at once and another every five minutes.
        assertEquals(1, reports());
        idle(5 * 60_000);
        assertEquals(2, reports());
        // Delivering a report to GameAnalytics logs a game_active event.
        new GameAnalytics().onReceive(app, shadowOf(app).getBroadcastIntents().get(0));
        assertTrue(ShadowLog.getLogsForTag("FA").stream().anyMatch(log -> log.msg.contains("name=game_active")));
        // After the pause no more reports are sent, even ten minutes on.
        game.pause();
        idle(10 * 60_000);
        assertEquals(2, reports());
    }

    int reports() {
        // Counts the broadcasts addressed to GameAnalytics.
        return (int) shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> GameAnalytics.class.getName().equals(intent.getComponent().getClassName())).count();
    }
}
