package com.norberex.dev.alldj.slowremix.Song;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A stand-in for the remote servers the app's tracks point at (audio files, a podcast feed, a
 * SHOUTcast live stream with its status page), for runs and tests. It listens on 127.0.0.1 and
 * serves one folder of audio files:
 * <ul>
 * <li>{@code GET /audio/<name>}: the file, typed by its extension (404 when missing);</li>
 * <li>{@code GET /feed.rss}: an RSS 2.0 podcast feed, one item per file of the folder;</li>
 * <li>{@code GET /stream}: a live stream (the folder's first file looped) while the client stays;
 * each open connection counts as a listener;</li>
 * <li>{@code GET /7.html}: the SHOUTcast v1 status line of that stream, from the server's state;</li>
 * <li>{@code GET /}: a text/html page; any other path is 404.</li>
 * </ul>
 * Run: {@code java -cp target/classes com.norberex.dev.alldj.slowremix.Song.StubServer [port] [audio-folder]}.
 */
public class StubServer {
    /**
     * MAX_LISTENERS only appears in the status line, and stream() admits any number of clients,
     * unlike a SHOUTcast server, which turns clients away past its limit.
     */
    private static final int MAX_LISTENERS = 32;
    private static final int BITRATE_KBPS = 128;

    private final File audioDir;
    private final HttpServer server;
    private final ExecutorService executor;
    private final Set<String> uniqueListeners = ConcurrentHashMap.newKeySet();
    private int currentListeners;
    private int peakListeners;

    public StubServer(int port, File audioDir) throws IOException {
        this.audioDir = audioDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "StubServer");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private File[] audioFiles() {
        File[] files = audioDir.listFiles(File::isFile);
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    private static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "wav": return "audio/wav";
            case "mp3": return "audio/mpeg";
            case "ogg": return "audio/ogg";
            case "m4a": case "mp4": case "aac": return "audio/mp4";
            case "flac": return "audio/flac";
            default: return "application/octet-stream";
        }
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/")) {
                send(exchange, 200, "text/html", "<html><body>Stand-in server</body></html>");
            } else if (path.equals("/feed.rss")) {
                send(exchange, 200, "application/rss+xml", feed(exchange));
            } else if (path.equals("/7.html")) {
                send(exchange, 200, "text/html", "<html><body>" + status() + "</body></html>");
            } else if (path.equals("/stream") && audioFiles().length > 0) {
                stream(exchange, audioFiles()[0]);
            } else if (path.startsWith("/audio/")) {
                String name = path.substring("/audio/".length());
                for (File file : audioFiles()) {
                    if (file.getName().equals(name)) {
                        exchange.getResponseHeaders().set("Content-Type", contentType(name));
                        exchange.sendResponseHeaders(200, file.length());
                        try (OutputStream out = exchange.getResponseBody()) {
                            Files.copy(file.toPath(), out);
                        }
                        return;
                    }
                }
                send(exchange, 404, "text/plain", "Not found");
            } else {
                send(exchange, 404, "text/plain", "Not found");
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String feed(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host != null ? host : "127.0.0.1:" + getPort()) + "/audio/";
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">\n"
                + "<channel>\n<title>Stand-in feed</title>\n<description>The stand-in server's audio files</description>\n"
                + "<category>Music</category>\n<language>en</language>\n<itunes:author>StubServer</itunes:author>\n");
        for (File file : audioFiles()) {
            String name = xml(file.getName());
            rss.append("<item>\n<title>").append(name).append("</title>\n<description>").append(name)
                    .append(", ").append(file.length()).append(" bytes</description>\n<enclosure url=\"")
                    .append(base).append(name).append("\" length=\"").append(file.length())
                    .append("\" type=\"").append(contentType(file.getName())).append("\"/>\n</item>\n");
        }
        return rss.append("</channel>\n</rss>\n").toString();
    }

    /** SHOUTcast v1: CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE. */
    private synchronized String status() {
        File[] files = audioFiles();
        int streamStatus = files.length > 0 ? 1 : 0;
        String songTitle = files.length > 0 ? files[0].getName() : "";
        return currentListeners + "," + streamStatus + "," + peakListeners + "," + MAX_LISTENERS + ","
                + uniqueListeners.size() + "," + BITRATE_KBPS + "," + songTitle;
    }

    private void stream(HttpExchange exchange, File file) throws IOException {
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            byte[] audio = Files.readAllBytes(file.toPath());
            // Each chunk is 128 * 1000 / 8 / 4 = 4000 bytes, sent every 250 ms, which is 16000
            // bytes a second to match the declared 128 kbps whatever the file's own bitrate is.
            int chunk = BITRATE_KBPS * 1000 / 8 / 4;
            // The stream is always labelled audio/mpeg, even when the looped file is WAV, OGG or
            // another format that contentType would label otherwise.
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE_KBPS));
            // A length of 0 makes the JDK server send a chunked HTTP/1.1 response, whereas a
            // SHOUTcast v1 server answers with an ICY 200 OK line and a raw body.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            for (int offset = 0; ; ) {
                int length = Math.min(chunk, audio.length - offset);
                out.write(audio, offset, length);
                out.flush();
                offset = (offset + length) % audio.length;
                Thread.sleep(250);
            }
        } catch (IOException | InterruptedException e) {
            // the listener left or the server stops
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File audioDir = new File(args.length > 1 ? args[1] : "src/main/assets/audio");
        StubServer server = new StubServer(port, audioDir);
        server.start();
        System.out.println("StubServer on http://127.0.0.1:" + server.getPort() + "/ serving " + audioDir.getAbsolutePath());
    }
}
