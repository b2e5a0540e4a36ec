/*
 * Stand-in for the engine CDN: a small HTTP server on this machine that serves
 * <root>/<abi>/<sha256>.zip, answering a byte range with 206 and its exact Content-Range.
 * EnginePack is pointed at it with the vibe.cdn system property.
 */
package cdn;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class EngineCdn implements AutoCloseable {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    public volatile File root;
    /** The Range header of each request, in order ("" when there was none). */
    public final List<String> ranges = new CopyOnWriteArrayList<>();
    /** Set by a test's own call: each reply waits until it opens, as over a slow network. */
    public volatile CountDownLatch hold;
    private final HttpServer server;

    private EngineCdn(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    public static EngineCdn start(File root) throws IOException {
        return new EngineCdn(root);
    }

    /** The base URL that EnginePack appends "<abi>/<sha256>.zip" to. */
    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
    }

    private void serve(HttpExchange exchange) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        ranges.add(range == null ? "" : range);
        File file = new File(root, exchange.getRequestURI().getPath());
        if (exchange.getRequestURI().getPath().contains("..") || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        int start = 0;
        int end = data.length - 1;
        int status = 200;
        Matcher matcher = range == null ? null : RANGE.matcher(range);
        // A suffix range such as bytes=-500 does not match RANGE, so it gets the whole file with
        // 200, where a server following the HTTP range standard answers 206.
        if (matcher != null && matcher.matches()) {
            start = Integer.parseInt(matcher.group(1));
            if (!matcher.group(2).isEmpty()) end = Math.min(end, Integer.parseInt(matcher.group(2)));
            // A range whose last byte is below its first, such as bytes=5-2, gets 416 here. The
            // range standard ignores such a header and sends the full file with 200.
            if (start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                exchange.sendResponseHeaders(416, -1);
                exchange.close();
                return;
            }
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
        }
        CountDownLatch gate = hold;
        if (gate != null) {
            try {
                gate.await();
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
            }
        }
        exchange.sendResponseHeaders(status, end - start + 1);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(data, start, end - start + 1);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
