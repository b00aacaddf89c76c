/*
 * Asks a live stream's server for its status page in the background, strips the markup and splits
 * the single status line into numbers and a song title. The fields address and failureCode are
 * written in doInBackground and read in onPostExecute, which AsyncTask runs afterwards on the main
 * thread. The callback always gets onMetadata exactly once; when the lookup failed, onFailure
 * comes first.
 */
package com.norberex.dev.alldj.slowremix.Song;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status of a live stream's server in the background: the SHOUTcast v1 page
 * http://host:port/7.html of the stream's address, whose body is one line
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 * A failure is reported to {@link ResultCallback#onFailure} with the stream's address and a
 * code: -1 when the server cannot be reached or read, -3 when its page holds no status line, or
 * the HTTP status of any other answer than 200. The dialog then gets {@link StreamMetadata#empty()}.
 */
public class MetadataFetchTask extends InfoTask<String, StreamMetadata> {
    public interface ResultCallback {
        void onMetadata(StreamMetadata md);

        void onFailure(String html, int responseCode);
    }

    private static final int TIMEOUT_MILLIS = 10000;

    private final ResultCallback callback;
    private String address;
    private int failureCode;

    public MetadataFetchTask(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamMetadata doInBackground(String... addresses) {
        address = addresses[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(address);
            // The page keeps the stream's host and port but always uses http and drops the
            // stream's path. A port of -1 (none in the address) selects the default port.
            URL page = new URL("http", stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            // Both timeouts apply, so an unreachable or stalled server ends in an IOException and
            // code -1, each phase giving up after ten seconds.
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast servers answer the status page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                failureCode = status;
                return null;
            }
            StringBuilder html = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine drops line breaks, so a page spread over several lines is joined
                    // without separators.
                    html.append(line);
                }
            } finally {
                reader.close();
            }
            StreamMetadata metadata = parse(html.toString());
            if (metadata == null) {
                failureCode = -3;
            }
            return metadata;
        } catch (IOException e) {
            failureCode = -1;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** The status line of a 7.html page, or null when it holds none. */
    private static StreamMetadata parse(String html) {
        // Tags are removed, then the text is split into at most seven parts so that commas in the
        // song title stay in it. For example, <body>3,1,10,50,2,128,Band, Song</body> gives the
        // six numbers 3,1,10,50,2,128 and the title "Band, Song".
        String[] values = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (values.length < 7) {
            return null;
        }
        try {
            return new StreamMetadata(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                    Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6]);
        } catch (NumberFormatException e) {
            // Any non-number among the first six values counts as no status line.
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (metadata != null) {
            callback.onMetadata(metadata);
        } else {
            // onFailure gets the stream address given to execute. onMetadata then gets empty
            // metadata, so the dialog always has something to show.
            callback.onFailure(address, failureCode);
            callback.onMetadata(StreamMetadata.empty());
        }
    }
}
