package local.glue5;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;
import android.os.SystemClock;

import java.io.File;
import java.nio.file.Files;

/**
 * The stall watcher of Glue5Activity.watchPreparation. Its dialog buttons go through
 * DialogClickListener: kind 0 is Wait, kind 1 is Return.
 */
final class Glue5Activity$3 implements Runnable {
    final Glue5Activity activity;
    final File preparation;
    long last = -1;
    long changed = SystemClock.elapsedRealtime();
    boolean began;

    Glue5Activity$3(Glue5Activity activity, File preparation) {
        this.activity = activity;
        this.preparation = preparation;
    }

    public static void onWaitClicked(Glue5Activity$3 watcher, DialogInterface dialog, int option) {
        // Restarts the 90 s window before polling resumes.
        watcher.changed = SystemClock.elapsedRealtime();
        watcher.activity.watcher.postDelayed(watcher, 2_000);
    }

    public static void onOtherChoiceClicked(Glue5Activity$3 watcher, DialogInterface dialog, int option) {
        Glue5Activity activity = watcher.activity;
        // The marker write may fail silently; the return to the launcher and the process kill
        // still happen.
        try {
            Files.write(new File(activity.getFilesDir(), "vibe-recover").toPath(),
                    new byte[] { 1 });
        } catch (Exception ignored) {
        }
        activity.startActivity(new Intent(activity, VibeLauncher.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        Process.killProcess(Process.myPid());
    }

    @Override public void run() {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        long now = SystemClock.elapsedRealtime();
        long time = preparation.lastModified();
        // The file vanished after it had appeared: stop watching for good.
        if (time == 0 && began) return;
        // Time without window focus never counts toward a stall.
        if (time != last || !activity.hasWindowFocus()) {
            last = time;
            changed = now;
        }
        if (time > 0) began = true;
        if (!began || now - changed <= 90_000) {
            activity.watcher.postDelayed(this, 2_000);
            return;
        }

        boolean russian = "ru-RU".equals(activity.getIntent().getStringExtra("GLUE5_LANGUAGE"));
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
