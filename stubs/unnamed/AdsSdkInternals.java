/*
 * Stand-ins for the Mobile Ads SDK internals that only MultiTaskCallable's ad kinds name. Nothing
 * in the app reaches those kinds: each type holds just the members they call, with plain bodies.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

class UnavailableException extends Exception {}

class RecoverableException extends Exception {}

class AdFetchException extends Exception {
    final int code;

    AdFetchException(int code, String message) {
        super(message);
        this.code = code;
    }

    AdFetchException(String message, Exception cause) {
        super(message, cause);
        this.code = 0;
    }
}

class ObjectTriple {
    Object first;
    Object second;
    Object third;

    static String fallbackId(Context context) {
        return "";
    }
}

class IdSettings {
    boolean isDisabled() { return true; }
    long timeoutMillis() { return 0L; }
    boolean skipFallback() { return true; }
}

class TaskRef {
    Object task;
}

interface ListenableTask extends Future<Object> {}

class SettableTask extends CompletableFuture<Object> implements ListenableTask {}

class ResultTask extends CompletableFuture<Object> {}

class IdResult {
    String id;
    boolean hasId() { return id != null; }
    String getId() { return id; }
}

class TaskUtils {
    static Future completed(String value) {
        return CompletableFuture.completedFuture(value);
    }
}

/** Base16, which the certificates in MultiTaskCallable are written in. */
class ByteEncoding {
    static final ByteEncoding standard = new ByteEncoding();

    ByteEncoding lowerCase() { return this; }

    /**
     * Odd-length text quietly loses its last character here, and both letter cases are accepted.
     * Guava's lower-case Base16 throws IllegalArgumentException in both cases.
     */
    byte[] decode(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int index = 0; index < bytes.length; index++) {
            bytes[index] = (byte) Integer.parseInt(text.substring(2 * index, 2 * index + 2), 16);
        }
        return bytes;
    }
}

class VerificationCallback {
    Object result;
}

class PackageVerifier {
    static void verify(PackageManager manager, String packageName, ArrayList<Certificate> certificates,
            VerificationCallback callback) {
        ResultTask task = new ResultTask();
        task.complete("");
        callback.result = task;
    }
}

class TextChecks {
    static boolean isNullOrEmpty(String text) {
        return text == null || text.isEmpty();
    }
}

class SignalBlob {
    byte[] bytes = new byte[0];
    byte[] toBytes() { return bytes; }
}

class SignalCollector {
    TaskRef taskRef;
    SettableTask pendingTask;
    SignalBlob latest;
    SignalBlob latestSignal() { return latest; }
}

class SignalFormat {
    static final SignalFormat raw = new SignalFormat();
}

class SignalWriteException extends Exception {}

interface SignalSink {
    void write(byte[] bytes, SignalFormat format) throws SignalWriteException;
}

class SignalSinkImpl implements SignalSink {
    @Override public void write(byte[] bytes, SignalFormat format) {}
}

class SignalsBridge {
    String getClickSignals(String url) { return ""; }
}

class ClientInfo {}

class InfoCache {
    Object entries = new WeakHashMap<>();
}

class CacheEntry {
    final long createdAt = System.currentTimeMillis();
    final ClientInfo info;

    CacheEntry(InfoCache cache, ClientInfo info) {
        this.info = info;
    }
}

class CacheFlags {
    static final CacheFlags ttlMillis = new CacheFlags(0L);
    final Object value;
    CacheFlags(Object value) { this.value = value; }
    Object value() { return value; }
}

class InfoBuilder {
    InfoBuilder(Context context, ClientInfo previous) {}
    InfoBuilder(Context context) {}
    ClientInfo build() { return new ClientInfo(); }
}

class StateListener {
    void onStateChanged(Object state) {}
}

class LoadState {
    final AtomicReference<Boolean> loadedFlag = new AtomicReference<>(false);
    StateListener listener = new StateListener();
}

class RequestState {
    boolean loaded;
    void setLoaded(boolean loaded) { this.loaded = loaded; }
    Object snapshot() { return loaded; }
}

class LoaderHolder {
    Object loader;
}

class LoaderRef {
    Object loader;
}

class AdRequestParams {}

class AdResponse {}

class LoadTracker {
    void onStarted() {}
}

class PendingLoad {}

class FutureDelegate {
    final CompletableFuture<Object> future = new CompletableFuture<>();

    void addListener(Runnable listener, Executor executor) {
        future.whenCompleteAsync((value, error) -> listener.run(), executor);
    }

    Object get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException {
        try {
            return future.get(timeout, unit);
        } catch (TimeoutException error) {
            throw new ExecutionException(error);
        }
    }
}

class ResultFuture extends PendingLoad {
    final FutureDelegate delegate = new FutureDelegate();
}

class AdLoader {
    final Object lock = new Object();
    boolean started;
    final ResultFuture result = new ResultFuture();
    AdRequestParams request;
    final LoadTracker tracker = new LoadTracker();
    Object logTarget;
    Object logContext;

    PendingLoad load(AdRequestParams params) { return result; }
}

class LoaderTask implements Runnable {
    final AdLoader loader;
    final byte kind;
    LoaderTask(AdLoader loader, byte kind) { this.loader = loader; this.kind = kind; }
    @Override public void run() {}
}

class ResultLogger {
    static void attach(Object target, ResultFuture result, Object context) {}
}

class FetcherConfig {
    String userAgent = "";
}

class AdFetcher {
    Context context;
    final FetcherConfig config = new FetcherConfig();
    final Map<String, String> params = new HashMap<>();
    void logEvent(int code) {}
}

class FetchRequest {}

class FetchResponse {
    int statusCode = -1;
    Object body;
}

class HttpFetcher {
    HttpFetcher(Context context, String userAgent, Map<String, String> headers) {}
    FetchResponse fetch(FetchRequest request) throws IOException {
        throw new IOException("No ad server in this build");
    }
}

class ResponseProvider {
    Future<Object> response = new CompletableFuture<>();
}

class ParsedHolder {
    Object value;
}

class AdMetadata {}

class ParsedAd {
    JSONObject json;
    AdMetadata metadata;
}

class AdResult {
    AdResult(FetchResponse response, JSONObject json, AdMetadata metadata) {}
}

class UrlLoader {
    Object load(String url, Map params) { return null; }
}

class SignalHolder {
    SignalBlob current;
}

class SignalUrlLoader {
    UrlLoader loader;
    final SignalHolder signals = new SignalHolder();
}

class UrlChecks {
    boolean matchesPrimary(String url) { return false; }
    boolean matchesSecondary(String url) { return false; }
}

class AdServices {
    static final AdServices instance = new AdServices();
    final UrlChecks urlUtils = new UrlChecks();
}

interface ValueSerializer {
    void writeTo(Object value, OutputStream stream) throws IOException;
}

class AtomicFileStore {
    File file;
    ValueSerializer serializer;
}

class NullChecks {
    static void checkNotNull(Object value) {
        if (value == null) throw new NullPointerException();
    }
}

class EncodedMethodLoader {
    ClassLoader classLoader;
    byte[] key;
}

class EncodedMethod {
    String className;
    String methodName;
    Class[] parameterTypes;
}

class DecodeException extends Exception {
    DecodeException(String message) { super(message); }
}

/** Decodes nothing in this build. */
class StringDecoder {
    static byte[] decode(String text, byte[] key) throws DecodeException {
        throw new DecodeException("Not decoded");
    }
}

class EventLogger {
    void logCode(int code) {}
}

class IdSource {
    String readId(Context context) { return null; }
}

class IdFetcher {
    EventLogger errorLogger = new EventLogger();
    Supplier<IdSource> provider = () -> null;
}

class EventTimer {
    void measure(int code, Runnable task) { task.run(); }
}

class SignalAggregator {
    final EventTimer timer = new EventTimer();
    String serialize(HashMap signals) { return new JSONObject(signals).toString(); }
}

class SignalTask implements Runnable {
    SignalTask(SignalAggregator aggregator, HashMap signals, Context context, byte kind, byte step) {}
    @Override public void run() {}
}

class DeviceInfo {
    Object collect(Context context) { return null; }
}

interface SnapshotWriter {
    void writeTo(OutputStream stream) throws IOException;
}

class FlagSnapshot implements SnapshotWriter {
    @Override public void writeTo(OutputStream stream) {}
}

class LazyValue {
    Object value;
    Object get() { return value; }
}

class FileChecks {
    static void validate(File file) {}
}

class LoggerProvider {
    Logger logger() { return Logger.getLogger("ads"); }
}

class LogUtil {
    static void log(Level level, Logger logger, Throwable error, String format, Object[] args) {
        logger.log(level, String.format(format, args), error);
    }
}
