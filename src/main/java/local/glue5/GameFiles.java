/*
 * Runs the engine install or check as a foreground service, with a worker thread whose progress
 * goes into shared static fields that the menu reads through status(). onStartCommand posts the
 * notification and refuses a second run or a paused automatic one. Otherwise it resets the shared
 * fields and starts work(), which hands EnginePack a BillingListener for this service.
 * reportProgress() records each stage report and reposts the notification, and it throws once
 * pause() has asked for a stop. Whatever the outcome, work() clears active, removes the
 * notification and stops the service, so status() then falls back to the failure message,
 * readiness or the paused flag.
 */
package local.glue5;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.util.Log;

import java.io.InterruptedIOException;

/**
 * Foreground service that installs ("auto", "download") or re-hashes ("verify") the engine files
 * through EnginePack on a worker thread, then stops itself. The static fields are what the
 * launcher's menu shows; they are written only by the running worker.
 */
public final class GameFiles extends Service {
    private static final String CHANNEL = "engine";
    private static final int NOTIFICATION = 1;

    /** A transfer or check is running. */
    static volatile boolean active;
    /**
     * The last stage name reported. status() gives "engine_download", "engine_install" and
     * "engine_retry" their own labels and shows the check label for anything else, including the
     * empty starting value.
     */
    static volatile String phase = "";
    /**
     * Progress of the current stage as last reported. status() shows done * 100 / total, so 250 of
     * 1000 reads 25%, and a zero total shows the stage name alone.
     */
    static volatile long done;
    static volatile long total;
    /** The last failure's message, cleared when the next run starts. */
    private static volatile String failure = "";
    /**
     * Set by pause() and cleared at each start, then read on the worker thread at every progress
     * report.
     */
    private static volatile boolean pauseRequested;
    /**
     * The application context kept by prefs(), so that pause(), which takes no context, can store
     * the flag. Until prefs() has run once, pause() only sets the in-memory request.
     */
    private static Context application;

    /**
     * Last percentage put on the notification, where -1 means none yet or unknown. The
     * notification is reposted only when this changes, so there is at most one repost per percent
     * in each stage.
     */
    private int shownPercent = -1;

    /** The launcher's preferences: mode, language, compat, spare, pending and transferPaused. */
    static SharedPreferences prefs(Context context) {
        // Every preference read goes through here, which also records the application context that
        // pause() needs.
        application = context.getApplicationContext();
        return application.getSharedPreferences("vibe", Context.MODE_PRIVATE);
    }

    static boolean ready(Context context) {
        return EnginePack.ready(context);
    }

    /** The language preference, else the device's locale. */
    static boolean russian(Context context) {
        String language = prefs(context).getString("language", "");
        if (language.isEmpty()) {
            // With no stored choice the first locale's language decides, so any language other
            // than "ru" gives English.
            language = context.getResources().getConfiguration().getLocales().get(0).getLanguage();
        }
        return "ru".equals(language);
    }

    static String tr(Context context, String english, String russian) {
        return russian(context) ? russian : english;
    }

    /**
     * Stops a running transfer at its next progress report, and keeps the automatic download off
     * until a "download" action.
     */
    static void pause() {
        pauseRequested = true;
        // commit() writes synchronously, so the flag is already stored when pause() returns.
        if (application != null) prefs(application).edit().putBoolean("transferPaused", true).commit();
    }

    /** The line the menu shows: the running stage and its percentage, else the outcome. */
    static String status(Context context) {
        // Order matters: a running job outranks a stored failure, and a failure outranks
        // readiness. A failure therefore stays visible until the next run clears it, even when the
        // engine is ready.
        if (active) {
            String stage;
            switch (phase) {
                case "engine_download" -> stage = tr(context, "Downloading engine", "Загрузка движка");
                case "engine_install" -> stage = tr(context, "Installing engine", "Установка движка");
                case "engine_retry" -> stage = tr(context, "Retrying download", "Повтор загрузки");
                default -> stage = tr(context, "Checking engine", "Проверка движка");
            }
            // Integer division truncates, so 999 of 1000 shows 99%.
            return total > 0 ? stage + " · " + (done * 100 / total) + "%" : stage;
        }
        if (!failure.isEmpty()) return failure;
        if (ready(context)) return tr(context, "Engine ready", "Движок готов");
        if (prefs(context).getBoolean("transferPaused", false)) {
            return tr(context, "Download paused", "Загрузка приостановлена");
        }
        return tr(context, "Engine not downloaded", "Движок не загружен");
    }

    /**
     * BillingListener.set's target: records the stage for state(), and throws once a pause was
     * asked for, which aborts the install.
     */
    static void reportProgress(GameFiles files, String stage, long done, long total)
            throws InterruptedIOException {
        // Checked before anything is recorded, so after a pause the fields keep the last stage.
        // work() records no failure for an InterruptedIOException while a pause is requested.
        if (pauseRequested) throw new InterruptedIOException("Paused");
        phase = stage;
        GameFiles.done = done;
        GameFiles.total = total;
        // For example, 512 of 2048 gives 25. A zero total gives -1, which matches the starting
        // value and so posts nothing.
        int percent = total > 0 ? (int) (done * 100 / total) : -1;
        if (percent != files.shownPercent) {
            files.shownPercent = percent;
            // The rebuilt notification calls status(), so its text reads the fields just written.
            files.getSystemService(NotificationManager.class).notify(NOTIFICATION, files.notification());
        }
    }

    private Notification notification() {
        // The bar is indeterminate while shownPercent is -1 and otherwise runs from 0 to 100. The
        // text is the same line the menu shows.
        return new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.vibe_name))
                .setContentText(status(this))
                .setProgress(100, Math.max(shownPercent, 0), shownPercent < 0)
                .setOngoing(true)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Creating an existing channel again only updates its name, so doing it on every start
        // keeps the name in the current language.
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                CHANNEL, tr(this, "Engine download", "Загрузка движка"), NotificationManager.IMPORTANCE_LOW));
        // Called first, even for a start that is then refused, because a service started with
        // startForegroundService must promptly go to the foreground.
        startForeground(NOTIFICATION, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        // A restart with no intent counts as an automatic start. Any action other than "verify"
        // installs.
        String action = intent == null ? "auto" : intent.getAction();
        SharedPreferences preferences = prefs(this);
        // One run at a time; an automatic start respects a pause the user chose.
        if (active || ("auto".equals(action) && preferences.getBoolean("transferPaused", false))) {
            // When a run is active, its worker stops the service, so only a refused paused start
            // stops itself here.
            if (!active) stopSelf(startId);
            return START_NOT_STICKY;
        }
        // An explicit download lifts the user's pause, so later automatic starts proceed again.
        if ("download".equals(action)) preferences.edit().remove("transferPaused").commit();
        active = true;
        // The shared fields are reset before the thread starts, so status() never shows the
        // previous run's progress or failure.
        pauseRequested = false;
        failure = "";
        phase = "";
        done = total = 0;
        // Returning at once keeps the main thread free while the worker runs the blocking
        // transfer.
        new Thread(() -> work(action, startId), "GameFiles").start();
        return START_NOT_STICKY;
    }

    private void work(String action, int startId) {
        try {
            EnginePack pack = EnginePack.get(this);
            if (!"verify".equals(action)) {
                pack.install(this, new BillingListener(this));
            } else if (!pack.verify(new BillingListener(this))) {
                failure = tr(this, "The engine is damaged: download it again",
                        "Движок повреждён: скачайте его снова");
            }
        } catch (InterruptedIOException error) {
            // A pause ends here with no failure recorded, so status() falls through to ready or
            // "Download paused". Any other interruption shows its message.
            if (!pauseRequested) failure = String.valueOf(error.getMessage());
        } catch (Exception error) {
            Log.w("VibeEngine", "Engine " + action + " failed", error);
            // String.valueOf turns a null message into the text "null", so failure never becomes
            // null, which status() could not call isEmpty() on.
            failure = String.valueOf(error.getMessage());
        } finally {
            // Cleared in finally, so the menu and the next onStartCommand see the run as over on
            // every path.
            active = false;
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf(startId);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service: binding returns no binder.
        return null;
    }
}
