/*
 * Exercises the engine install path end to end. The menu's actions start GameFiles, the tests run
 * it with runStartedService, and the archive comes from the CDN server set up in HostTest. That
 * server's recorded Range headers and hold latch let the tests check resuming, retries and
 * pausing. Results are read back from menu.state() and from files under the engine directory.
 */
package local.glue5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class EngineTest extends HostTest {
    VibeLauncher.Controls menu;

    /** Opens the launcher and sets its automatic start aside; returns that start's action. */
    String open() {
        VibeLauncher launcher = Robolectric.buildActivity(VibeLauncher.class).setup().get();
        menu = launcher.new Controls();
        android.content.Intent automatic = shadowOf(app).getNextStartedService();
        // Clearing the launcher's automatic start leaves the next started service as the one the
        // menu action asks for.
        shadowOf(app).clearStartedServices();
        return automatic == null ? null : automatic.getAction();
    }

    JSONObject state() throws Exception {
        return new JSONObject(menu.state());
    }

    File archive() throws Exception {
        EnginePack pack = EnginePack.get(app);
        // The archive file for this ABI and digest, under the same layout the server's root uses.
        return new File("stubs/engine/" + pack.abi + "/" + pack.digest + ".zip");
    }

    @Test
    public void downloadInstallsTheEngineIntoNoBackupStorage() throws Exception {
        assertEquals("auto", open());
        menu.action("download");
        runStartedService();
        JSONObject state = state();
        assertTrue(state.getBoolean("ready"));
        assertEquals("Engine ready", state.getString("status"));
        assertEquals("engine_install", state.getString("phase"));
        // The last report is the install stage, with done equal to total.
        assertEquals(state.getLong("total"), state.getLong("done"));
        EnginePack pack = EnginePack.get(app);
        // Installed in no-backup storage, in a folder named by the ABI and the digest.
        assertEquals(new File(app.getNoBackupFilesDir(), "engine/" + ABI + "-" + pack.digest), pack.directory);
        assertTrue(new File(pack.directory, "libglue5.so").isFile());
        // The partial download file is gone once the install succeeds.
        assertFalse(new File(pack.directory, "download.part").exists());
    }

    @Test
    public void partialDownloadResumesFromItsByte() throws Exception {
        open();
        EnginePack pack = EnginePack.get(app);
        pack.directory.mkdirs();
        byte[] whole = Files.readAllBytes(archive().toPath());
        // Leaves the first 1000 bytes of the archive as a partial download.
        Files.write(new File(pack.directory, "download.part").toPath(), java.util.Arrays.copyOf(whole, 1000));
        menu.action("download");
        runStartedService();
        // Only one request, for the rest of the file: with a 5000-byte archive it reads
        // "bytes=1000-4999".
        assertEquals(java.util.List.of("bytes=1000-" + (whole.length - 1)), cdn.ranges);
        assertTrue(state().getBoolean("ready"));
    }

    @Test
    public void wrongArchiveDigestFailsAfterItsRetries() throws Exception {
        open();
        File root = Files.createTempDirectory("cdn").toFile();
        File served = new File(root, ABI + "/" + archive().getName());
        served.getParentFile().mkdirs();
        Files.copy(archive().toPath(), served.toPath());
        // One changed byte in the served copy makes its digest differ while its size stays the
        // same.
        flipByte(served, 100);
        cdn.root = root;
        menu.action("download");
        runStartedService();
        // Four requests in all, the first plus its retries, before the install gives up.
        assertEquals(4, cdn.ranges.size());
        assertEquals("Engine checksum mismatch", state().getString("status"));
        assertFalse(state().getBoolean("ready"));
    }

    @Test
    public void pauseStopsTheTransferAndKeepsTheAutomaticDownloadOff() throws Exception {
        open();
        // The latch holds the transfer, so the pause arrives while it is still downloading.
        cdn.hold = new CountDownLatch(1);
        menu.action("download");
        // Started by hand rather than with runStartedService, which would wait for the run to end.
        Robolectric.buildService(GameFiles.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        until(() -> "engine_download".equals(GameFiles.phase));
        menu.action("pause");
        // Releases the held transfer, whose next progress report sees the pause and aborts.
        cdn.hold.countDown();
        until(() -> !GameFiles.active);
        assertFalse(state().getBoolean("ready"));
        assertEquals("Download paused", state().getString("status"));
        // The stored pause keeps the reopened launcher from starting the service again.
        assertNull("no automatic download after a pause", open());
    }

    @Test
    public void verifyFindsAChangedFile() throws Exception {
        open();
        installEngine();
        File library = new File(EnginePack.get(app).directory, "libSDL3.so");
        // Changes a byte in an installed library so that its hash no longer matches.
        flipByte(library, 64);
        menu.action("verify");
        runStartedService();
        assertEquals("engine_verify", GameFiles.phase);
        assertEquals("The engine is damaged: download it again", state().getString("status"));
        assertFalse(state().getBoolean("ready"));
    }

    @Test
    public void deviceWithoutVulkanShowsItsReason() throws Exception {
        // With no Vulkan feature on the device, the launcher starts nothing and explains why.
        VulkanPackageManager.vulkan = 0;
        assertNull("no automatic download", open());
        assertFalse(state().getBoolean("supported"));
        assertEquals("The game requires Vulkan 1.1 or newer", state().getString("status"));
    }
}
