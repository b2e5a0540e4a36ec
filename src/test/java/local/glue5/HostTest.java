/*
 * Base for the Robolectric tests. Before each test it makes the runtime look like a supported
 * 64-bit device and clears every static value that would otherwise carry over within the same JVM,
 * so each test starts as a fresh process would. It also holds shared helpers. until() polls the
 * main looper while background threads finish. runStartedService() runs GameFiles by hand, since
 * Robolectric only records started services. installEngine() goes through the normal download
 * path.
 */
package local.glue5;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ApplicationPackageManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import cdn.EngineCdn;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import unnamed.AdsSettingManager;
import unnamed.BillingServiceStub;

/**
 * The device the tests run on, as Android would give it: a 64-bit ABI named by the native
 * library directory, Vulkan 1.1, a fresh process for each test, and the stand-in CDN.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostTest.VulkanPackageManager.class)
public abstract class HostTest {
    /**
     * The host's architecture picks the engine ABI, so the archives under stubs/engine must exist
     * for that ABI.
     */
    static final String ABI = System.getProperty("os.arch").equals("aarch64") ? "arm64-v8a" : "x86_64";
    /**
     * Started once for the whole run and shared; device() only resets its settings for each test.
     */
    static EngineCdn cdn;
    Application app;

    /** Answers hasSystemFeature(name, version) from the Vulkan version a test gives the device. */
    @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class VulkanPackageManager extends ShadowApplicationPackageManager {
        /**
         * Reported feature version. device() sets a supported value, and a test sets 0 to remove
         * Vulkan.
         */
        static int vulkan;

        @Implementation
        protected boolean hasSystemFeature(String name, int version) {
            // Only the Vulkan hardware version feature is answered; every other feature reads as
            // absent.
            return android.content.pm.PackageManager.FEATURE_VULKAN_HARDWARE_VERSION.equals(name) && vulkan >= version;
        }
    }

    @Before
    public void device() throws Exception {
        app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().nativeLibraryDir = "/data/app/local.glue5/lib/" + ABI;
        VulkanPackageManager.vulkan = 0x401000;
        // A new process: no cached engine pack, Vulkan answer, transfer, store or ads state.
        for (String name : new String[] {"current", "hasVulkan"}) {
            Field field = EnginePack.class.getDeclaredField(name);
            field.setAccessible(true);
            // These static caches are reset by reflection, so a pack or Vulkan answer from an
            // earlier test is not reused.
            field.set(null, null);
        }
        // GameFiles keeps its state in static fields, so an earlier test's run would otherwise
        // show in this one.
        GameFiles.active = false;
        GameFiles.phase = "";
        GameFiles.done = GameFiles.total = 0;
        Field failure = GameFiles.class.getDeclaredField("failure");
        failure.setAccessible(true);
        failure.set(null, "");
        BillingServiceStub.reset();
        AdsSettingManager ads = AdsSettingManager.getInstance();
        ads.initializing = ads.initialized = false;
        ads.listeners.clear();
        AdsSettingManager.noFill = false;
        // The server is kept across tests; only its root, recorded ranges and hold latch are
        // reset.
        if (cdn == null) cdn = EngineCdn.start(new File("stubs/engine"));
        cdn.root = new File("stubs/engine");
        cdn.ranges.clear();
        cdn.hold = null;
        // Points the app at the server's address for this test.
        System.setProperty("vibe.cdn", cdn.url());
    }

    /** Changes one byte of a file in place, keeping its size. */
    static void flipByte(File target, long offset) throws java.io.IOException {
        // Makes sure the file can be opened for writing before it is changed.
        target.setWritable(true);
        try (java.io.RandomAccessFile file = new java.io.RandomAccessFile(target, "rw")) {
            file.seek(offset);
            int value = file.read();
            file.seek(offset);
            // XOR 1 flips the lowest bit. The offset must lie inside the file.
            file.write(value ^ 1);
        }
    }

    /** Runs the main looper until the condition holds, as background work finishes. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        // Polls every 5 ms for up to 30 s. Idling the looper on each turn runs the callbacks that
        // workers posted, which the condition may depend on.
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
        }
        fail("Timed out");
    }

    /** Runs the service the launcher started with startForegroundService, as Android would. */
    void runStartedService() throws InterruptedException {
        Intent started = shadowOf(app).getNextStartedService();
        // Flags 0 and start id 1, then waits for the worker thread to clear active.
        Robolectric.buildService(GameFiles.class, started).create().startCommand(0, 1);
        until(() -> !GameFiles.active);
    }

    /** Installs the engine as the launcher's "download" does. */
    void installEngine() throws InterruptedException {
        // Records the start as the menu would, and runStartedService then picks it up.
        app.startForegroundService(new Intent(app, GameFiles.class).setAction("download"));
        runStartedService();
    }

    /** The binder GameBootstrap's own onBind returns, registered for bindService. */
    void bootstrapAnswers(Class<? extends GameBootstrap> service) {
        // Registers the service's own binder, so bindService to it connects in the test.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, service),
                Robolectric.buildService(service).create().get().onBind(new Intent()));
    }
}
