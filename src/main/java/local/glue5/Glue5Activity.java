/*
 * Runs the SDL-based game activity. Before SDL's onCreate, it merges settings passed by the
 * launcher into glue5.json, exports selected intent extras and two status-file paths as
 * environment variables, and deletes stale status files. When launched with GLUE5_PLAY, it
 * overlays a brand badge and a splash that polls those files every 300 ms. It also starts a
 * StallWatcher that offers a return to the launcher if shader preparation stops changing for 90
 * seconds. One main-thread Handler, watcher, carries every delayed task and is emptied in
 * onDestroy; while resumed, the activity broadcasts to GameAnalytics every five minutes.
 */
package local.glue5;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;
import android.util.TypedValue;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;

import org.json.JSONObject;
import org.libsdl.app.SDLActivity;
import org.libsdl.app.SDLSurface;

import unnamed.Errors;

public class Glue5Activity extends SDLActivity {

    /**
     * Custom SDL command code handled in onUnhandledMessage; its Integer parameter says whether
     * the keyboard is shown.
     */
    private static final int COMMAND_KEYBOARD_PANS = 0x8000;

    /**
     * True between onResume and onPause, so a report that is already running stops instead of
     * rescheduling itself.
     */
    private boolean resumed;
    /**
     * All delayed work (splash refresh, stall checks, reports) goes through this main-thread
     * handler, so it runs on the UI thread and onDestroy can cancel all of it in one call.
     */
    private final Handler watcher = new Handler(Looper.getMainLooper());
    /**
     * onResume runs this once right away; after that it reposts itself every 300,000 ms (5 ×
     * 60,000) until onPause removes it.
     */
    private final Runnable reportGameActivity = new Runnable() {
        @Override public void run() {
            if (!resumed) return;

            sendBroadcast(new Intent(Glue5Activity.this, GameAnalytics.class));
            watcher.postDelayed(this, 5 * 60_000L);
        }
    };

    /**
     * Moves the view instead of changing its margins: left by the cutout's right safe inset and
     * down by its top safe inset, so a top-right view clears the cutout. For example, a right
     * inset of 80 px gives translationX -80. With no cutout, both translations go back to 0, and
     * the insets are returned unchanged.
     */
    static WindowInsets applyCutoutInsets(View view, WindowInsets insets) {
        DisplayCutout cutout = insets.getDisplayCutout();

        view.setTranslationX(cutout == null
                ? 0.0f
                : -cutout.getSafeInsetRight());
        view.setTranslationY(cutout == null
                ? 0.0f
                : cutout.getSafeInsetTop());

        return insets;
    }

    /**
     * Builds a translucent badge (logo, then a name line and a handle line) and pins it to the
     * top-right of the content frame; it is added after SDL's layout, so it draws over the game.
     */
    private void addGameplayBrand() {
        LinearLayout brand = new LinearLayout(this);
        brand.setOrientation(LinearLayout.HORIZONTAL);
        // Forced left-to-right so the logo stays left of the text even under right-to-left
        // locales.
        brand.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        brand.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout text = new LinearLayout(this);
        text.setOrientation(LinearLayout.VERTICAL);
        text.setGravity(Gravity.LEFT);
        // Hides the whole badge, text included, from accessibility services.
        brand.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

        ImageView icon = new ImageView(this);
        icon.setImageResource(R.drawable.vibe_logo);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Sizes are density-independent and go through dp; at density 2.75, 58 dp is 159.5, which
        // rounds to 160 px.
        brand.addView(icon, dp(58), dp(58));

        TextView name = new TextView(this);
        name.setText(R.string.vibe_name);
        name.setSingleLine();
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        name.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD_ITALIC));
        name.setTextColor(0xfff1f5e9);
        name.setLetterSpacing(0.045f);
        name.setShadowLayer(dp(2), 0, dp(1), 0xff101612);
        text.addView(name);

        LinearLayout telegram = new LinearLayout(this);
        telegram.setGravity(Gravity.CENTER_VERTICAL);

        ImageView telegramIcon = new ImageView(this);
        telegramIcon.setImageResource(R.drawable.vibe_telegram);
        telegram.addView(telegramIcon, dp(15), dp(15));

        TextView handle = new TextView(this);
        handle.setText("t.me/example_channel");
        handle.setSingleLine();
        handle.setPadding(dp(4), 0, 0, 0);
        handle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        handle.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        handle.setTextColor(0xfff4f7ef);
        handle.setShadowLayer(dp(2), 0, dp(1), 0xff101612);
        telegram.addView(handle);
        text.addView(telegram);
        brand.addView(text);
        // At 84% opacity, the game stays partly visible behind the badge.
        brand.setAlpha(0.84f);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.RIGHT);
        // These margins (8 dp top, 12 dp right) are applied first; the cutout translation then
        // adds on top of them.
        params.setMargins(0, dp(8), dp(12), 0);
        ((FrameLayout) findViewById(android.R.id.content)).addView(brand, params);
        // The inset listener is attached after the view is added, and requestApplyInsets forces a
        // first dispatch instead of waiting for an insets change.
        brand.setOnApplyWindowInsetsListener(Glue5Activity::applyCutoutInsets);
        brand.requestApplyInsets();
    }

    /**
     * Rounds to the nearest pixel: 15 dp at density 1.5 is 22.5, which gives 23.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Overlays a full-screen splash and polls every 300 ms. When the frame file appears, the
     * splash is dismissed. A preparation file holding "37 148" (done, total) shows "Preparing
     * shaders · 25%" with progress 0.25. If the preparation file never appears, the splash becomes
     * tap-to-dismiss after 45 s.
     */
    private void showLoadScreen(File preparation, File frame) {
        // Only the exact value ru-RU selects Russian; any other value, or a missing GLUE5_LANGUAGE
        // extra, gives English.
        boolean russian = "ru-RU".equals(getIntent().getStringExtra("GLUE5_LANGUAGE"));
        VibeSplash splash = new VibeSplash(this, false,
                russian ? "Запуск игры" : "Starting game");
        addContentView(splash, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        long started = SystemClock.elapsedRealtime();
        Runnable refresh = new Runnable() {
            @Override public void run() {
                // Polling ends once the activity is going away or the splash is no longer attached
                // to a parent.
                if (isDestroyed() || isFinishing() || splash.getParent() == null) return;
                if (frame.isFile()) {
                    // The file is deleted once seen; the pid in its name keeps it from matching a
                    // later process.
                    frame.delete();
                    splash.dismiss();
                    return;
                }

                String state = russian ? "Загрузка игрового мира" : "Loading game world";
                // Stays -1 whenever no percentage can be computed.
                float progress = -1;
                if (preparation.isFile()) {
                    state = russian ? "Подготовка шейдеров" : "Preparing shaders";
                    try {
                        String[] values = new String(
                                Files.readAllBytes(preparation.toPath()),
                                StandardCharsets.UTF_8).split(" ");
                        // A missing second value or non-numeric text throws and is ignored below;
                        // a total of 0 leaves progress at -1 instead of dividing by zero.
                        int done = Integer.parseInt(values[0]);
                        int total = Integer.parseInt(values[1]);
                        if (total > 0) {
                            progress = done / (float)total;
                            state += "  ·  " + Math.round(progress * 100) + "%";
                        }
                    } catch (Exception ignored) {
                        // Unreadable progress: show the state without a percentage.
                    }
                } else if (SystemClock.elapsedRealtime() - started > 45_000) {
                    // After 45 s with no preparation file, the splash offers tap-to-dismiss; later
                    // polls set the same listener again, which only replaces it.
                    state += russian ? "  ·  Коснитесь, чтобы посмотреть"
                            : "  ·  Tap to view";
                    splash.setOnClickListener(view -> splash.dismiss());
                }
                splash.update(state, progress);
                // The loop ends through the early return above, or when onDestroy clears the
                // handler.
                watcher.postDelayed(this, 300);
            }
        };
        watcher.post(refresh);
    }

    /**
     * The first check runs 2 s after launch; after that, the StallWatcher reposts itself.
     */
    private void watchPreparation(File preparation) {
        watcher.postDelayed(new StallWatcher(this, preparation), 2_000);
    }

    /**
     * The stall watcher of watchPreparation. Its dialog buttons go through
     * DialogClickListener: kind 0 is Wait, kind 1 is Return.
     */
    static final class StallWatcher implements Runnable {
        final Glue5Activity activity;
        final File preparation;
        /**
         * Last seen modification time of the preparation file; starting at -1 makes the first
         * check count as a change.
         */
        long last = -1;
        /**
         * Time of the last observed change or reset; stall duration is measured from here.
         */
        long changed = SystemClock.elapsedRealtime();
        /**
         * Set once the preparation file has existed at least once.
         */
        boolean began;

        StallWatcher(Glue5Activity activity, File preparation) {
            this.activity = activity;
            this.preparation = preparation;
        }

        /**
         * Wait restarts the 90 s stall window from now and resumes checks in 2 s.
         */
        public static void onWaitClicked(StallWatcher watcher, DialogInterface dialog, int option) {
            watcher.changed = SystemClock.elapsedRealtime();
            watcher.activity.watcher.postDelayed(watcher, 2_000);
        }

        /**
         * Return writes a one-byte vibe-recover marker to files storage (write failures are
         * ignored), starts VibeLauncher with CLEAR_TOP, then kills this process.
         */
        public static void onOtherChoiceClicked(StallWatcher watcher, DialogInterface dialog, int option) {
            Glue5Activity activity = watcher.activity;
            try {
                Files.write(new File(activity.getFilesDir(), "vibe-recover").toPath(),
                        new byte[] { 1 });
            } catch (Exception ignored) {
            }
            activity.startActivity(new Intent(activity, VibeLauncher.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            Process.killProcess(Process.myPid());
        }

        /**
         * A stall means the file has existed and its modification time stayed the same for over 90
         * s while the activity had focus. Example: a change first seen at 10 s, with focus
         * throughout, leaves 90 s at the 100 s check (not over the limit), so the dialog shows at
         * 102 s.
         */
        @Override public void run() {
            if (activity.isFinishing() || activity.isDestroyed()) return;
            long now = SystemClock.elapsedRealtime();
            long time = preparation.lastModified();
            // The file vanished after having existed, so preparation is over and the watcher stops
            // without rescheduling.
            if (time == 0 && began) return;
            // Losing focus also resets the timer, so time spent in the background or under another
            // window never counts as a stall.
            if (time != last || !activity.hasWindowFocus()) {
                last = time;
                changed = now;
            }
            // lastModified returns 0 while the file is missing, so began stays false until the
            // file first appears.
            if (time > 0) began = true;
            // Before the file appears there is no time limit.
            if (!began || now - changed <= 90_000) {
                activity.watcher.postDelayed(this, 2_000);
                return;
            }

            boolean russian = "ru-RU".equals(activity.getIntent().getStringExtra("GLUE5_LANGUAGE"));
            // The dialog can't be cancelled, so one of its two buttons decides; nothing is
            // reposted until Wait is chosen.
            new AlertDialog.Builder(activity)
                    .setTitle(russian
                            ? "Подготовка графики приостановилась"
                            : "Shader preparation stalled")
                    .setMessage(russian
                            ? "Вернуться в GTA VIBE и включить компиляцию во время игры?"
                            : "Return to GTA VIBE and compile shaders during play?")
                    .setPositiveButton(russian ? "В лаунчер" : "Return", new DialogClickListener(this, (byte)1))
                    .setNegativeButton(russian ? "Подождать" : "Wait", new DialogClickListener(this, (byte)0))
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * Uses Glue5Surface so the keyboard inset is reported on each insets dispatch.
     */
    @Override
    public SDLSurface createSDLSurface(Context context) {
        return new Glue5Surface(context);
    }

    /**
     * The engine library is resolved inside the EnginePack directory; on IOException, the error is
     * reported and null is returned.
     */
    @Override
    public String getMainSharedObject() {
        try {
            return new File(EnginePack.get(this).directory, "libglue5.so")
                    .getAbsolutePath();
        } catch (IOException exception) {
            Errors.report(exception);
            return null;
        }
    }

    /**
     * Loading is delegated to EnginePack; an IOException becomes an unchecked
     * IllegalStateException with the same message.
     */
    @Override
    public void loadLibraries() {
        try {
            EnginePack.get(this).load(this);
        } catch (IOException exception) {
            throw new IllegalStateException(exception.getMessage(), exception);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Launcher settings arrive as a JSON object string; its keys overwrite the same keys in
        // glue5.json, and other keys are kept.
        String settings = getIntent().getStringExtra("vibe_settings");
        if (settings != null) {
            try {
                File preferences = new File(getFilesDir(), "glue5.json");
                JSONObject values = preferences.isFile()
                        ? new JSONObject(new String(Files.readAllBytes(preferences.toPath()),
                                StandardCharsets.UTF_8))
                        : new JSONObject();
                JSONObject changed = new JSONObject(settings);
                Iterator<String> names = changed.keys();
                while (names.hasNext()) {
                    String name = names.next();
                    values.put(name, changed.get(name));
                }

                // Writing a temp file and then atomically moving it over glue5.json means a failed
                // write never leaves a half-written settings file; any failure is logged and the
                // old file stays.
                File staged = new File(getFilesDir(), "vibe-settings.tmp");
                Files.write(staged.toPath(), values.toString(2)
                        .getBytes(StandardCharsets.UTF_8));
                Files.move(staged.toPath(), preferences.toPath(),
                        StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception exception) {
                Log.e("GTA-VIBE", "Applying game settings", exception);
            }
        }

        BaseBundle extras = getIntent().getExtras();
        // Only string extras named SDL_PREFERRED_LOCALES or RUST_LOG, or starting with GLUE5_, are
        // exported; non-string extras give null from getString and are skipped. All of this
        // happens before super.onCreate loads the native library.
        if (extras != null) for (String name : extras.keySet()) {
            String value = extras.getString(name);
            if (value != null && (name.equals("SDL_PREFERRED_LOCALES")
                    || name.equals("RUST_LOG") || name.startsWith("GLUE5_"))) {
                try {
                    Os.setenv(name, value, true);
                } catch (ErrnoException ignored) {
                }
            }
        }

        // A device name passed as an extra wins; otherwise the global device_name setting is used,
        // falling back to Build.MODEL when that is missing or empty.
        if (Os.getenv("GLUE5_DEVICE_NAME") == null) {
            String name = Settings.Global.getString(getContentResolver(), "device_name");
            if (name == null || name.isEmpty())
                name = Build.MODEL;
            try {
                Os.setenv("GLUE5_DEVICE_NAME", name, true);
            } catch (ErrnoException ignored) {
            }
        }

        // Status files are deleted before the engine starts, so leftovers from an earlier run
        // can't show old progress or dismiss the splash early.
        File preparation = new File(getFilesDir(), "vibe-prepare");
        if (preparation.exists()) preparation.delete();
        try {
            Os.setenv("GLUE5_PREP_STATUS", preparation.getAbsolutePath(), true);
        } catch (ErrnoException ignored) {
        }
        File frame = new File(getFilesDir(), "vibe-frame-" + Process.myPid());
        if (frame.exists()) frame.delete();
        try {
            Os.setenv("GLUE5_FRAME_READY", frame.getAbsolutePath(), true);
        } catch (ErrnoException ignored) {
        }

        // SDL's onCreate loads the libraries through loadLibraries and sets mBrokenLibraries on
        // failure; in that case no overlay is added.
        super.onCreate(bundle);
        if (SDLActivity.mBrokenLibraries) return;

        if (getIntent().hasExtra("GLUE5_PLAY")) {
            addGameplayBrand();
            showLoadScreen(preparation, frame);
        }

        // The stall watcher runs only for a gameplay launch, alongside the splash.
        if (getIntent().hasExtra("GLUE5_PLAY"))
            watchPreparation(preparation);
        // On Android 11+, the window starts with no resize or pan for the keyboard;
        // onUnhandledMessage switches panning on while the keyboard shows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }

    @Override
    public void onDestroy() {
        // Cancels every pending splash, stall and report callback so none of them touches a
        // destroyed activity.
        watcher.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        resumed = false;
        watcher.removeCallbacks(reportGameActivity);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        // Reports immediately on each resume, which also restarts the five-minute chain.
        reportGameActivity.run();
    }

    @Override
    public boolean onUnhandledMessage(int command, Object param) {
        // On Android 11+, a nonzero Integer parameter pans the window for the keyboard, and
        // anything else, including null, sets no adjustment; the command counts as handled on
        // every version.
        if (command == COMMAND_KEYBOARD_PANS) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                boolean visible = param instanceof Integer && (int)param != 0;
                getWindow().setSoftInputMode(visible
                        ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                        : WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
            }
            return true;
        }

        return super.onUnhandledMessage(command, param);
    }
}
