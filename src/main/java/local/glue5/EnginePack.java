/*
 * Downloads, verifies, unpacks and loads a per-ABI native engine described by the bundled
 * engine-catalog.json. get builds one cached instance per process after checking for a 64-bit ARM
 * or x86 process and Vulkan 1.1 support; the catalog entry for the ABI gives the archive SHA-256,
 * its byte size and a size and hash for each unpacked file. install resumes a ranged HTTP download
 * into download.part, checks the whole-archive hash with up to four attempts, extracts each listed
 * entry through a temporary file, and creates the .ready marker last. load requires verify to pass
 * before it loads the native libraries, and both rely on installed, the cheap marker-and-length
 * check.
 */
package local.glue5;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.Errors;

final class EnginePack {
    /**
     * The exception type is a subclass of IOException, so install treats it like any other I/O
     * failure and sends it through its retry path.
     */
    public interface Progress {
        void set(String stage, long done, long total) throws InterruptedIOException;
    }

    /**
     * Expected size and hex SHA-256 of one unpacked file, read from a two-element JSON array of
     * size then hash; it is compared against hex() output, which is lowercase.
     */
    public static final class Entry {
        final long size;
        final String sha256;

        public Entry(JSONArray values) throws JSONException {
            size = values.getLong(0);
            sha256 = values.getString(1);
        }
    }

    private static final int BUFFER = 256 * 1024;
    private static final String CDN = "https://downloads.example/releases/engine/";
    /**
     * Set only inside the synchronized get and never cleared, so every later caller shares the
     * same instance.
     */
    private static EnginePack current;
    /**
     * Stays null until the first unavailableReason call, then caches the PackageManager answer for
     * the life of the process.
     */
    private static Boolean hasVulkan;

    final String abi;
    /**
     * SHA-256 of the whole zip archive; it is also part of the directory name and the download
     * URL, so a catalog with a new hash installs into a fresh directory.
     */
    final String digest;
    final long packedSize;
    final File directory;
    /**
     * Insertion order keeps catalog order, so verify hashes the files and reports progress in that
     * order.
     */
    private final Map<String, Entry> entries = new LinkedHashMap<>();
    private final File marker;
    private final File partial;

    private EnginePack(Context context, String chosen, JSONObject descriptor) throws JSONException {
        abi = chosen;
        digest = descriptor.getString("sha256");
        packedSize = descriptor.getLong("bytes");
        // The directory name combines ABI and archive hash, so packs for different ABIs or archive
        // hashes never share files.
        directory = new File(new File(context.getNoBackupFilesDir(), "engine"), abi + "-" + digest);
        marker = new File(directory, ".ready");
        partial = new File(directory, "download.part");
        JSONObject files = descriptor.getJSONObject("files");
        for (Iterator<String> keys = files.keys(); keys.hasNext();) {
            String name = keys.next();
            entries.put(name, new Entry(files.getJSONArray(name)));
        }
    }

    /**
     * Streams the file through a DigestInputStream and returns its lowercase hex hash. Progress
     * starts from the caller's done and grows by each read, but only the local copy changes;
     * callers add the file size themselves.
     */
    private static String checksum(File file, byte[] buffer, Progress progress, String stage, long done,
            long total) throws IOException {
        MessageDigest hash = sha();
        try (InputStream in = new DigestInputStream(new FileInputStream(file), hash)) {
            int read;
            while ((read = in.read(buffer)) != -1) {
                progress.set(stage, done += read, total);
            }
        }
        return hex(hash.digest());
    }

    /**
     * Appends to download.part from its current length, so a later call continues where an earlier
     * one stopped.
     */
    private void download(Progress progress, byte[] buffer) throws IOException {
        long position = partial.length();
        progress.set("engine_download", position, packedSize);
        // An already complete file makes no request; if its content is wrong, install's archive
        // hash check catches it.
        if (position == packedSize) {
            return;
        }
        Log.i("VibeEngine", "Downloading " + abi + " from byte " + position + " of " + packedSize);
        // The vibe.cdn system property replaces the base URL; the path is abi, then the archive
        // hash with a .zip suffix.
        HttpURLConnection connection = (HttpURLConnection) new URL(
                System.getProperty("vibe.cdn", CDN) + abi + "/" + digest + ".zip")
                .openConnection();
        try {
            // Redirects are not followed, so a 3xx response fails the status check below.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(20_000);
            // Identity encoding keeps the transferred bytes equal to file bytes, which the range
            // arithmetic depends on.
            connection.setRequestProperty("Accept-Encoding", "identity");
            // With 1000 bytes kept and packedSize 5000 this asks for bytes=1000-4999.
            connection.setRequestProperty("Range", "bytes=" + position + "-" + (packedSize - 1L));
            int response = connection.getResponseCode();
            String expectedRange = "bytes " + position + "-" + (packedSize - 1L) + "/" + packedSize;
            // Only a 206 whose Content-Range is exactly, for that example, bytes 1000-4999/5000 is
            // accepted; a 200 with the whole body would otherwise be appended after the kept
            // bytes.
            if (response != HttpURLConnection.HTTP_PARTIAL
                    || !expectedRange.equals(connection.getHeaderField("Content-Range"))) {
                throw new IOException("HTTP " + response + " (Content-Range)");
            }
            try (InputStream input = new BufferedInputStream(connection.getInputStream(), BUFFER);
                    FileOutputStream output = new FileOutputStream(partial, true)) {
                for (int read; (read = input.read(buffer)) != -1;) {
                    position += read;
                    // Checked before writing, so an over-long body never lands in the file.
                    if (position > packedSize) {
                        throw new IOException("Invalid engine download length");
                    }
                    output.write(buffer, 0, read);
                    progress.set("engine_download", position, packedSize);
                }
                if (position != packedSize) {
                    throw new EOFException("Incomplete engine download");
                }
                // Syncing makes the length a later attempt resumes from reflect bytes that are on
                // disk.
                output.getFD().sync();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reuses the cached pack; otherwise checks support first, which also guarantees processAbi is
     * not null, then reads the catalog entry for that ABI. A missing ABI key or malformed JSON
     * becomes an IOException, and nothing is cached, so a later call retries.
     */
    public static synchronized EnginePack get(Context context) throws IOException {
        if (current != null) {
            return current;
        }
        String reason = unavailableReason(context);
        if (!reason.isEmpty()) {
            throw new IOException(reason);
        }
        String abi = processAbi(context);
        try {
            JSONObject catalog;
            try (InputStream in = context.getAssets().open("engine-catalog.json");
                    Scanner text = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
                catalog = new JSONObject(text.next());
            }
            current = new EnginePack(context, abi, catalog.getJSONObject(abi));
        } catch (JSONException error) {
            throw new IOException("Invalid engine catalog", error);
        }
        return current;
    }

    /**
     * Two lowercase digits per byte, e.g. -85 becomes 171 after the mask and then "ab".
     */
    private static String hex(byte[] bytes) {
        final char[] digits = "0123456789abcdef".toCharArray();
        StringBuilder text = new StringBuilder(bytes.length * 2);
        for (byte current : bytes) {
            int value = current & 0xff;
            text.append(digits[value >>> 4]).append(digits[value & 0x0f]);
        }
        return text.toString();
    }

    /**
     * Reads the last directory name of nativeLibraryDir, falling back to os.arch with aarch64 and
     * amd64 mapped to the Android names. Any other ABI, or a 32-bit process even on an arm64
     * device, gives null.
     */
    private static String processAbi(Context context) {
        String ndkName = new File(context.getApplicationInfo().nativeLibraryDir).getName();
        String abi;
        if ("arm64".equals(ndkName) || "arm64-v8a".equals(ndkName)) {
            abi = "arm64-v8a";
        } else if ("x86_64".equals(ndkName)) {
            abi = "x86_64";
        } else {
            abi = System.getProperty("os.arch", "");
            if ("aarch64".equals(abi)) {
                abi = "arm64-v8a";
            } else if ("amd64".equals(abi)) {
                abi = "x86_64";
            }
        }
        return Process.is64Bit() && ("arm64-v8a".equals(abi) || "x86_64".equals(abi)) ? abi : null;
    }

    /**
     * False when the device is unsupported or the catalog cannot be read; this does not hash any
     * file.
     */
    public static boolean ready(Context context) {
        try {
            return get(context).installed();
        } catch (IOException error) {
            return false;
        }
    }

    /**
     * Every Java platform must provide SHA-256, so the AssertionError marks a case that cannot
     * happen.
     */
    private static MessageDigest sha() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException error) {
            throw new AssertionError(error);
        }
    }

    /**
     * An empty string means supported; the ABI check comes first so the Vulkan query is skipped on
     * devices that fail it.
     */
    public static synchronized String unavailableReason(Context context) {
        if (processAbi(context) == null) {
            return GameFiles.tr(context, "A 64-bit ARM or x86 device is required",
                    "Требуется 64-битное устройство ARM или x86");
        }
        if (hasVulkan == null) {
            // 0x401000 is Vulkan 1.1
            hasVulkan = context.getPackageManager()
                    .hasSystemFeature(PackageManager.FEATURE_VULKAN_HARDWARE_VERSION, 0x401000);
        }
        return hasVulkan ? ""
                : GameFiles.tr(context, "The game requires Vulkan 1.1 or newer",
                        "Для игры требуется Vulkan 1.1 или новее");
    }

    /**
     * Sum of the catalog file sizes, used both as a progress total and in the free-space check.
     */
    private long unpackedSize() {
        long total = 0L;
        for (Entry value : entries.values()) {
            total += value.size;
        }
        return total;
    }

    public void install(Context context, Progress progress) throws IOException, InterruptedException {
        Files.createDirectories(directory.toPath());
        // Removing the marker first keeps installed() false until this run finishes.
        Files.deleteIfExists(marker.toPath());
        // A partial file longer than the archive cannot be resumed and would produce an invalid
        // Range.
        if (partial.length() > packedSize) {
            Files.delete(partial.toPath());
        }
        // With a 100 MB archive, 40 MB already downloaded and 250 MB unpacked, 310 MB plus the 8
        // MiB headroom must be free.
        long needed = packedSize - partial.length() + unpackedSize();
        // keep 8 MiB of headroom beyond the remaining download and the unpacked files
        if (directory.getUsableSpace() < needed + 8L * 1024L * 1024L) {
            Errors.fail(GameFiles.tr(context, "Not enough space for the engine",
                    "Недостаточно места для движка"));
            return;
        }
        byte[] buffer = new byte[BUFFER];
        // Up to four attempts, sleeping 1, 2 and 3 seconds between them; the fourth failure is
        // rethrown.
        for (int attempt = 1;; attempt++) {
            try {
                download(progress, buffer);
                // A hash mismatch deletes the partial file, so the next attempt downloads from
                // byte 0.
                if (!digest.equals(checksum(partial, buffer, progress, "engine_verify", 0L, packedSize))) {
                    Files.delete(partial.toPath());
                    throw new IOException(
                            GameFiles.tr(context, "Engine checksum mismatch",
                                    "Не совпала контрольная сумма движка"));
                }
                break;
            } catch (IOException failure) {
                // Other failures keep download.part, so the next attempt resumes from the reported
                // length.
                progress.set("engine_retry", partial.length(), packedSize);
                if (attempt >= 4) {
                    throw failure;
                }
                Thread.sleep(attempt * 1000L);
            }
        }
        // Tracks names already extracted, rejecting duplicates and, with the catalog lookup, any
        // name not listed.
        Set<String> seen = new HashSet<>();
        long totalSize = unpackedSize();
        long done = 0L;
        File temporary = new File(directory, "unpack.tmp");
        try (ZipInputStream zip = new ZipInputStream(
                new BufferedInputStream(new FileInputStream(partial), BUFFER))) {
            for (ZipEntry item; (item = zip.getNextEntry()) != null;) {
                String name = item.getName();
                Entry expected = entries.get(name);
                if (expected == null || !seen.add(name)) {
                    throw new IOException("Unexpected engine archive entry");
                }
                long entryDone = 0L;
                // Clears a temporary file left by an earlier entry or run.
                Files.deleteIfExists(temporary.toPath());
                MessageDigest hash = sha();
                try (FileOutputStream file = new FileOutputStream(temporary);
                        BufferedOutputStream output = new BufferedOutputStream(file, BUFFER)) {
                    // The already open stream keeps writing after the permission change, and the
                    // file stays read-only after the move.
                    if (!temporary.setReadOnly()) {
                        throw new IOException("Cannot protect engine file");
                    }
                    for (int read; (read = zip.read(buffer)) != -1;) {
                        entryDone += read;
                        // Stops as soon as an entry grows past its declared size instead of
                        // writing it all.
                        if (entryDone > expected.size) {
                            throw new IOException("Invalid engine entry length");
                        }
                        hash.update(buffer, 0, read);
                        output.write(buffer, 0, read);
                        progress.set("engine_install", done + entryDone, totalSize);
                    }
                    // Both the exact size and the hash must match before the file is moved into
                    // place.
                    if (entryDone != expected.size || !hex(hash.digest()).equals(expected.sha256)) {
                        throw new IOException("Invalid engine entry digest");
                    }
                    output.flush();
                    // Syncing before the rename puts the contents on disk before the final name
                    // refers to them.
                    file.getFD().sync();
                }
                // Replaces any earlier copy of the file in one atomic step.
                Files.move(temporary.toPath(), new File(directory, name).toPath(),
                        StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
                done += entryDone;
            }
            // Every catalog file must have appeared in the archive.
            if (seen.size() != entries.size()) {
                throw new IOException("Incomplete engine archive");
            }
        } finally {
            // The temporary file is removed whether extraction succeeded or failed.
            Files.deleteIfExists(temporary.toPath());
        }
        // The marker is created only after every file is in place; the archive is deleted only
        // afterwards.
        Files.createFile(marker.toPath());
        Files.deleteIfExists(partial.toPath());
        Log.i("VibeEngine", "Installed " + abi + " " + digest + " (" + packedSize + " bytes from CDN)");
    }

    /**
     * Checks the marker and each file's length, not its hash; a missing file has length 0 and
     * fails unless its expected size is 0.
     */
    public boolean installed() {
        if (!marker.isFile()) {
            return false;
        }
        for (Map.Entry<String, Entry> expected : entries.entrySet()) {
            if (new File(directory, expected.getKey()).length() != expected.getValue().size) {
                return false;
            }
        }
        return true;
    }

    /** The progress callback that discards its reports. */
    static void ignoreProgress(String stage, long done, long total) {}

    public void load(Context context) throws IOException {
        // verification progress is not reported while loading
        if (!verify(new BillingProgressListener())) {
            Errors.fail(GameFiles.tr(context, "Use Download in the launcher to repair the engine",
                    "Нажмите «Скачать» в лаунчере для восстановления движка"));
            return;
        }
        // The C++ runtime and SDL3 are loaded before libglue5.so, which is loaded last.
        System.load(new File(directory, "libc++_shared.so").getAbsolutePath());
        System.load(new File(directory, "libSDL3.so").getAbsolutePath());
        File settings = new File(context.getFilesDir(), "glue5.json");
        // libadrenotools.so is loaded only on arm64 and only when the settings name a non-empty
        // gpu_driver.
        if ("arm64-v8a".equals(abi) && settings.isFile()) {
            try {
                JSONObject options = new JSONObject(
                        new String(Files.readAllBytes(settings.toPath()), StandardCharsets.UTF_8));
                if (!options.isNull("gpu_driver") && !options.optString("gpu_driver").isEmpty()) {
                    System.load(new File(directory, "libadrenotools.so").getAbsolutePath());
                }
            } catch (JSONException error) {
                // Malformed settings are logged and loading continues without that library; read
                // errors still propagate as IOException.
                Log.w("VibeEngine", "Unreadable GPU settings", error);
            }
        }
        System.load(new File(directory, "libglue5.so").getAbsolutePath());
        Log.i("VibeEngine", "Loaded verified " + abi + " " + digest);
    }

    /**
     * Hashes every file in full; on a mismatch the marker is deleted, so installed() and ready()
     * stay false until install runs again.
     */
    public boolean verify(Progress progress) throws IOException {
        if (!installed()) {
            return false;
        }
        byte[] buffer = new byte[BUFFER];
        long done = 0L;
        long total = unpackedSize();
        for (Map.Entry<String, Entry> item : entries.entrySet()) {
            Entry expected = item.getValue();
            File file = new File(directory, item.getKey());
            if (!expected.sha256.equals(checksum(file, buffer, progress, "engine_verify", done, total))) {
                Files.deleteIfExists(marker.toPath());
                return false;
            }
            // Adding the expected size is exact here because installed() already matched each
            // file's length.
            done += expected.size;
        }
        return true;
    }
}
