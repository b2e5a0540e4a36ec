/*
 * Robolectric tests that drive VibeLauncher through its inner Controls class and check what the
 * launcher does in response: prefs, files in the app's files dir, started intents, dialogs and
 * toasts. Most tests call open() first, which keeps the activity controller in the launcher field,
 * and then call Controls methods such as setting, settings, state and action on that activity.
 * Tests that start a game call installEngine and bootstrapAnswers from HostTest before they act.
 * The launch is asynchronous, so these tests wait with until on a condition rather than checking
 * right after the action. The last two tests read manifest process names and the WebView data
 * directory suffix that VibeApplication sets for a secondary process.
 */
package local.glue5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LauncherTest extends HostTest {
    /**
     * Holds the controller from the last buildActivity, so the activity it set up stays reachable
     * for the rest of the test.
     */
    ActivityController<VibeLauncher> launcher;

    /**
     * setup() takes the activity through create, start and resume. Files or prefs written before
     * open() are therefore already applied when this returns, which the hand-back test relies on.
     */
    VibeLauncher open() {
        launcher = Robolectric.buildActivity(VibeLauncher.class).setup();
        return launcher.get();
    }

    /**
     * Looks only at direct children, not deeper descendants, and returns the first match or null.
     * The splash and the WebView must therefore sit directly in the layout root that the callers
     * pass.
     */
    static <T> T find(ViewGroup root, Class<T> type) {
        for (int index = 0; index < root.getChildCount(); index++) {
            if (type.isInstance(root.getChildAt(index))) return type.cast(root.getChildAt(index));
        }
        return null;
    }

    @Test
    public void opensMenuOnceThePageHasLoadedAndTheBannerSettled() throws Exception {
        // Checks that the launch intent the package manager hands out for this package resolves to
        // VibeLauncher, so the test starts the activity the way the home screen would.
        Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(VibeLauncher.class.getName(), start.getComponent().getClassName());
        launcher = Robolectric.buildActivity(VibeLauncher.class, start).setup();
        VibeLauncher activity = launcher.get();
        ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
        // The activity's own layout is the first child of android.R.id.content, and the splash and
        // WebView are searched among that layout's children.
        root = (ViewGroup) root.getChildAt(0);
        assertNotNull("intro splash", find(root, VibeSplash.class));
        // root is reassigned above, so the lambdas cannot capture it. content is an effectively
        // final copy they can use.
        ViewGroup content = root;
        // The WebView need not exist right after setup, so the test waits for it instead of
        // looking it up at once.
        until(() -> find(content, WebView.class) != null);
        WebView web = find(root, WebView.class);
        assertEquals("file:///android_asset/launcher.html", shadowOf(web).getLastLoadedUrl());
        // Robolectric's WebView runs no page script, so the test calls loaded() itself, as the
        // page would. Only after that call is the splash expected to go away.
        activity.new Controls().loaded();
        until(() -> find(content, VibeSplash.class) == null);
        JSONObject state = new JSONObject(activity.new Controls().state());
        System.out.println("Launcher state: " + state.toString(2));
        assertTrue(state.getBoolean("supported"));
    }

    @Test
    public void stateAnswersEveryKey() throws Exception {
        // state() returns a JSON string. Only the presence of each key is checked here, not its
        // value.
        JSONObject state = new JSONObject(open().new Controls().state());
        for (String key : new String[] {"owned", "price", "billing", "ru", "ready", "mode", "busy", "supported",
                "phase", "status", "done", "total"}) {
            assertTrue(key, state.has(key));
        }
    }

    @Test
    public void settingsKeepOnlyListedKeysAndMergeOverGlue5Json() throws Exception {
        VibeLauncher activity = open();
        VibeLauncher.Controls menu = activity.new Controls();
        // glue5.json is written after open() and before any setting call, so settings() below must
        // read it at that time rather than at startup.
        Files.write(new File(activity.getFilesDir(), "glue5.json").toPath(),
                "{\"max_fps\": 30, \"vsync\": true}".getBytes(StandardCharsets.UTF_8));
        menu.setting("language", "ru");
        menu.setting("mode", "sandbox");
        // This later "arcade" does not replace "sandbox", as the assertion on mode below shows.
        menu.setting("mode", "arcade");
        menu.setting("compat", "true");
        menu.setting("max_fps", "60");
        menu.setting("cheats", "true");
        // "{" is parsed as JSON and fails, and setting lets the JSONException through. vsync
        // therefore keeps the true value from glue5.json.
        assertThrows(JSONException.class, () -> menu.setting("vsync", "{"));
        assertEquals("ru", GameFiles.prefs(app).getString("language", ""));
        assertEquals("sandbox", GameFiles.prefs(app).getString("mode", ""));
        // The pending string is compared exactly. It holds only max_fps, and as the number 60
        // rather than the text "60"; compat, cheats, language and mode never enter it.
        assertEquals("{\"max_fps\":60}", GameFiles.prefs(app).getString("pending", ""));
        // settings() lays pending values over glue5.json. max_fps comes out as 60 instead of the
        // file's 30, vsync comes from the file, and compat comes from its own setting.
        JSONObject settings = new JSONObject(menu.settings());
        assertEquals(60, settings.getInt("max_fps"));
        assertTrue(settings.getBoolean("vsync"));
        assertTrue(settings.getBoolean("compat"));
        // The state key ru follows the language setting made above.
        assertTrue(new JSONObject(menu.state()).getBoolean("ru"));
    }

    @Test
    public void playStartsTheGameWithItsSettings() throws Exception {
        installEngine();
        bootstrapAnswers(GameBootstrap.class);
        VibeLauncher activity = open();
        VibeLauncher.Controls menu = activity.new Controls();
        menu.setting("compat", "true");
        menu.setting("max_fps", "60");
        menu.action("play");
        // play shows a dialog first. The assertion below checks that no activity starts while it
        // is open.
        until(() -> ShadowDialog.getLatestDialog() != null);
        assertNull("the game waits for the interstitial", shadowOf(activity).peekNextStartedActivity());
        ShadowDialog.getLatestDialog().dismiss();
        until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent game = shadowOf(activity).getNextStartedActivity();
        assertEquals(Glue5Activity.class.getName(), game.getComponent().getClassName());
        // vibe_settings carries the merged settings. The other extras are the defaults for mode
        // and language, with the language given again in underscore form for
        // SDL_PREFERRED_LOCALES.
        assertEquals(60, new JSONObject(game.getStringExtra("vibe_settings")).getInt("max_fps"));
        assertEquals("1", game.getStringExtra("GLUE5_PLAY"));
        assertEquals("story", game.getStringExtra("GLUE5_MODE"));
        assertEquals("en-US", game.getStringExtra("GLUE5_LANGUAGE"));
        assertEquals("en_US", game.getStringExtra("SDL_PREFERRED_LOCALES"));
        assertEquals("1", game.getStringExtra("GLUE5_LAZY_PIPELINES"));
        // Starting the game clears pending and writes the spare key to prefs.
        assertNull(GameFiles.prefs(app).getString("pending", null));
        assertTrue(GameFiles.prefs(app).contains("spare"));
    }

    @Test
    public void processThatDoesNotComeUpIsRetriedOnTheOtherThenTheDialogShows() throws Exception {
        installEngine();
        // The main game process's bootstrap service cannot be bound, so the launcher falls back to
        // Spare. It then starts SpareGameActivity and records spare=true.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, GameBootstrap.class));
        bootstrapAnswers(GameBootstrap.Spare.class);
        VibeLauncher activity = open();
        // No dialog is dismissed here, so friends starts the game without waiting for an
        // interstitial as play does.
        activity.new Controls().action("friends");
        until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(SpareGameActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(GameFiles.prefs(app).getBoolean("spare", false));

        // Once both bootstrap services are unbindable, the launch fails with an alert dialog and
        // starts no activity. The intent checked above was already taken by
        // getNextStartedActivity.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, GameBootstrap.Spare.class));
        activity.new Controls().action("friends");
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backCancelsAWaitingLaunch() throws Exception {
        installEngine();
        bootstrapAnswers(GameBootstrap.class);
        VibeLauncher activity = open();
        activity.new Controls().action("mods");
        // Back is pressed before the bind answers. Idling the main looper for 15 seconds runs any
        // delayed launch or timeout, and the checks below require that neither a game start nor a
        // failure dialog came from it.
        activity.onBackPressed();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(15));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void toolsNeedTheEngineAndLaunchAsTools() throws Exception {
        VibeLauncher activity = open();
        activity.new Controls().action("advanced");
        // Without the engine, advanced only shows this toast and starts nothing.
        assertEquals("Download the engine to open game tools", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        installEngine();
        bootstrapAnswers(GameBootstrap.class);
        activity.new Controls().action("advanced");
        until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent tool = shadowOf(activity).getNextStartedActivity();
        // A tool launch names the action in GLUE5_TOOL and carries no GLUE5_PLAY, unlike the play
        // intent above.
        assertEquals("advanced", tool.getStringExtra("GLUE5_TOOL"));
        assertTrue(!tool.hasExtra("GLUE5_PLAY"));
    }

    @Test
    public void linksOpenWhatTheyName() {
        VibeLauncher activity = open();
        activity.new Controls().action("manage");
        assertEquals("https://play.google.com/store/account/subscriptions?sku=vibe_no_ads&package=local.glue5",
                shadowOf(activity).getNextStartedActivity().getDataString());
        activity.new Controls().action("telegram");
        assertEquals("https://t.me/example_channel", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void handBackFromTheGameIsAppliedOnResume() throws Exception {
        // vibe-recover's content is not read; its presence alone is checked here. vibe-language
        // holds the language text. open() must apply both to prefs and delete both files.
        Files.write(new File(app.getFilesDir(), "vibe-recover").toPath(), new byte[] {1});
        Files.write(new File(app.getFilesDir(), "vibe-language").toPath(), "ru".getBytes(StandardCharsets.UTF_8));
        open();
        assertTrue(GameFiles.prefs(app).getBoolean("compat", false));
        assertEquals("ru", GameFiles.prefs(app).getString("language", ""));
        assertTrue(!new File(app.getFilesDir(), "vibe-recover").exists());
        assertTrue(!new File(app.getFilesDir(), "vibe-language").exists());
    }

    @Test
    public void eachGameProcessAnswersABindWithItsOwnBinder() throws Exception {
        android.content.pm.PackageManager manager = app.getPackageManager();
        String game = manager.getServiceInfo(new ComponentName(app, GameBootstrap.class), 0).processName;
        String spare = manager.getServiceInfo(new ComponentName(app, GameBootstrap.Spare.class), 0).processName;
        // The two game processes must differ from each other and from the main process. Each game
        // activity must also share the process of its own bootstrap service.
        assertTrue(!game.equals(spare) && !game.equals(app.getPackageName()));
        assertEquals(game, manager.getActivityInfo(new ComponentName(app, Glue5Activity.class), 0).processName);
        assertEquals(spare, manager.getActivityInfo(new ComponentName(app, SpareGameActivity.class), 0).processName);
        // A bind to Spare must answer with a live binder even for an empty intent.
        assertTrue(Robolectric.buildService(GameBootstrap.Spare.class).create().get().onBind(new Intent()).isBinderAlive());
    }

    @Test
    public void secondaryProcessGetsItsOwnWebViewDirectory() throws Exception {
        // Only a process other than the package's own should get a WebView suffix, so the name is
        // set before attachBaseContext runs.
        ShadowApplication.setProcessName("local.glue5:game");
        new VibeApplication().attachBaseContext(app);
        // WebView offers a setter for this suffix but no getter, so the test reads it from
        // WebViewFactory by reflection.
        java.lang.reflect.Method read = Class.forName("android.webkit.WebViewFactory")
                .getDeclaredMethod("getDataDirectorySuffix");
        read.setAccessible(true);
        Object suffix = read.invoke(null);
        // The ':' in the process name becomes '_' in the suffix, so "local.glue5:game" gives
        // "local.glue5_game".
        assertEquals("local.glue5_game", suffix);
    }
}
