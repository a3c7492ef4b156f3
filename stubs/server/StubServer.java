/*
 * StubServer: a stand-in for the remote audio hosts and the Shoutcast server that the app's remote
 * tracks point at (http://localhost:8000/). It serves the audio files of stubs/server/files, an .m3u
 * playlist of two of them, an endless Shoutcast-style live stream, and the stream's 7.html status
 * page, computed from the stream's own live connections. JDK only (com.sun.net.httpserver).
 *
 * Alone:    java stubs/server/StubServer.java [port]     (default 8000, binds 127.0.0.1)
 * In tests: StubServer server = StubServer.start(8000); ... server.stop();
 * The files are read from server/files under the stubs folder: "stubs" in the working directory,
 * or the folder named by the system property stubs.dir.
 */
package com.jalnobex.zance.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class StubServer {
    static final int DEFAULT_PORT = 8000;
    /** The stream's capacity: listeners past it are refused, as a full Shoutcast server does. */
    static final int MAX_LISTENERS = 32;
    static final int BITRATE = 128;
    static final String STREAM_NAME = "Stub Live Stream";
    static final String SONG_TITLE = "Live Loop";
    /** Stream pace: CHUNK bytes every PACE_MS, 16 KiB/s. */
    static final int CHUNK = 4096;
    static final long PACE_MS = 250;

    private final File files;
    private final HttpServer server;
    private final ExecutorService executor;
    private final AtomicInteger listeners = new AtomicInteger();
    private final AtomicInteger peak = new AtomicInteger();
    private final Set<String> clients = ConcurrentHashMap.newKeySet();

    private StubServer(int port) throws IOException {
        files = new File(System.getProperty("stubs.dir", "stubs"), "server/files");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // One thread per exchange, so an open stream never holds up other requests.
        executor = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "stub-server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/audio/", this::audio);
        server.createContext("/playlist.m3u", this::playlist);
        server.createContext("/stream", this::stream);
        server.createContext("/7.html", this::status);
        server.createContext("/page.html", this::page);
        server.start();
    }

    /** Starts serving on 127.0.0.1:port (0 picks a free port: see port()). */
    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Stops serving; open streams are cut. */
    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        StubServer stub = start((args.length > 0) ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("StubServer on http://localhost:" + stub.port() + "/ serving "
                + stub.files.getAbsolutePath() + " (Ctrl-C stops it)");
    }

    /** GET /audio/NAME: the bytes of files/NAME. */
    private void audio(HttpExchange ex) throws IOException {
        if (!isGet(ex)) {
            return;
        }
        String name = ex.getRequestURI().getPath().substring("/audio/".length());
        File file = new File(files, name);
        if (name.isEmpty() || name.contains("/") || name.startsWith(".") || !file.isFile()) {
            send(ex, 404, "text/plain", "no such file: " + name);
            return;
        }
        send(ex, 200, "audio/ogg", Files.readAllBytes(file.toPath()));
    }

    /** GET /playlist.m3u: two of the audio files, with titles. */
    private void playlist(HttpExchange ex) throws IOException {
        if (isGet(ex, "/playlist.m3u")) {
            String base = "http://localhost:" + port() + "/audio/";
            send(ex, 200, "audio/x-mpegurl", "#EXTM3U\n"
                    + "#EXTINF:2,List Song One\n" + base + "list_one.ogg\n"
                    + "#EXTINF:2,List Song Two\n" + base + "list_two.ogg\n");
        }
    }

    /** GET /stream: live_loop.ogg over and over, paced, until the listener goes away. */
    private void stream(HttpExchange ex) throws IOException {
        if (!isGet(ex, "/stream")) {
            return;
        }
        byte[] loop = Files.readAllBytes(new File(files, "live_loop.ogg").toPath());
        int now = listeners.incrementAndGet();
        try {
            if (now > MAX_LISTENERS) {
                send(ex, 503, "text/plain", "server full");
                return;
            }
            peak.accumulateAndGet(now, Math::max);
            clients.add(ex.getRemoteAddress().getAddress().getHostAddress());
            ex.getResponseHeaders().set("Content-Type", "audio/ogg");
            ex.getResponseHeaders().set("icy-name", STREAM_NAME);
            ex.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            for (int pos = 0; ; ) {
                for (int left = CHUNK; left > 0; ) {
                    int length = Math.min(left, loop.length - pos);
                    out.write(loop, pos, length);
                    pos = (pos + length) % loop.length;
                    left -= length;
                }
                out.flush();
                Thread.sleep(PACE_MS);
            }
        } catch (IOException | InterruptedException gone) {
            // The listener disconnected, or the server stops.
        } finally {
            listeners.decrementAndGet();
            ex.close();
        }
    }

    /** GET /7.html: CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE. */
    private void status(HttpExchange ex) throws IOException {
        if (isGet(ex, "/7.html")) {
            int current = Math.min(listeners.get(), MAX_LISTENERS);
            send(ex, 200, "text/html", "<html><body>" + current + ",1," + peak.get() + ","
                    + MAX_LISTENERS + "," + clients.size() + "," + BITRATE + "," + SONG_TITLE
                    + "</body></html>");
        }
    }

    /** GET /page.html: a web page, not audio. */
    private void page(HttpExchange ex) throws IOException {
        if (isGet(ex, "/page.html")) {
            send(ex, 200, "text/html", "<html><body><p>A web page, not audio.</p></body></html>");
        }
    }

    /** True for a GET of exactly this path; otherwise answers 404 or 405 and returns false. */
    private static boolean isGet(HttpExchange ex, String path) throws IOException {
        if (!ex.getRequestURI().getPath().equals(path)) {
            send(ex, 404, "text/plain", "not found");
            return false;
        }
        return isGet(ex);
    }

    private static boolean isGet(HttpExchange ex) throws IOException {
        if (!"GET".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Allow", "GET");
            send(ex, 405, "text/plain", "only GET");
            return false;
        }
        return true;
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, (body.length == 0) ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
