package com.norberex.dev.alldj.slowremix.Song;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MetadataFetchTaskTest {
    private final List<StreamMetadata> results = new ArrayList<>();
    private final List<String> failures = new ArrayList<>();
    private StubServer stub;

    @After
    public void stopServer() {
        if (stub != null) {
            stub.stop();
        }
    }

    private void fetch(String address) throws Exception {
        MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.ResultCallback() {
            @Override
            public void onMetadata(StreamMetadata md) {
                results.add(md);
            }

            @Override
            public void onFailure(String html, int responseCode) {
                failures.add(html + " " + responseCode);
            }
        });
        task.execute(address);
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deliversTheLiveStreamsStatus() throws Exception {
        stub = new StubServer(0, new File("src/main/assets/audio"));
        stub.start();
        String stream = "http://127.0.0.1:" + stub.getPort() + "/stream";
        try (InputStream listener = new URL(stream).openStream()) {
            listener.read();
            fetch(stream);
        }
        assertEquals(0, failures.size());
        StreamMetadata md = results.get(0);
        assertEquals(1, md.online);
        assertEquals(1, md.currentListeners);
        assertEquals(1, md.totalListeners);
        assertEquals(1, md.peakListeners);
        assertEquals(128, md.bitrate);
        assertEquals("slow_tone.wav", md.getSongTitle());
    }

    @Test
    public void reportsTheAddressWhenTheServerIsDown() throws Exception {
        stub = new StubServer(0, new File("src/main/assets/audio"));
        stub.start();
        String stream = "http://127.0.0.1:" + stub.getPort() + "/stream";
        stub.stop();
        stub = null;
        fetch(stream);
        assertEquals("[" + stream + " -1]", failures.toString());
        assertSame(StreamMetadata.empty(), results.get(0));
    }

    @Test
    public void reportsAPageWithoutAStatusLine() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>Not a status page</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        try {
            fetch(stream);
        } finally {
            server.stop(0);
        }
        assertEquals("[" + stream + " -3]", failures.toString());
        assertSame(StreamMetadata.empty(), results.get(0));
    }
}
