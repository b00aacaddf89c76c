/*
 * Downloads one URL into a file with HttpURLConnection. The status and MIME type are checked
 * before the file is opened, and the body is then copied in chunks of the listener's buffer size.
 * The listener is told the total size first, then the running byte count after each chunk, and it
 * may cancel. The connection is always disconnected, whether the fetch ends, fails or is
 * cancelled.
 */
package com.norberex.dev.alldj.slowremix.Song;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL over HTTP into a file.
 */
public final class FileFetcher {
    public interface FetchListener {
        /** Called after each read with the bytes so far; true cancels the fetch. */
        boolean onProgress(long bytesProgress);

        void setTotalBytes(long bytes);

        int getBufferSize();
    }

    /**
     * A response other than 200, or of a refused MIME type, throws. A failed or cancelled fetch
     * leaves no file behind.
     */
    public static void fetch(String url, File dest, String acceptHeader,
                             Collection<String> unacceptableMimeTypes, FetchListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            // Only the media type before any parameters counts, lower-cased: "text/HTML;
            // charset=utf-8" matches an entry "text/html".
            if (type != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable MIME type " + type);
            }
            // An unknown length (-1) is passed on as 0.
            listener.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(dest)) {
                byte[] buffer = new byte[listener.getBufferSize()];
                long bytes = 0;
                int n;
                // The cancel check runs before each read, so a true from onProgress stops the copy
                // without reading another chunk.
                while (!cancelled && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    cancelled = listener.onProgress(bytes);
                }
            } catch (IOException ex) {
                // Both streams are closed by the time this runs, so the partial file can be
                // removed before the error goes on.
                dest.delete();
                throw ex;
            }
            if (cancelled) {
                // A cancel returns normally, not by throwing; the caller learns of it only through
                // its own listener's answer.
                dest.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
