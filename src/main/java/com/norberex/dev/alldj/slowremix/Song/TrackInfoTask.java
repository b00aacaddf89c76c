/*
 * Background work on a MediaMetadataRetriever. doInBackground picks the setDataSource form by
 * scheme, reads four tags through readTags and releases the retriever in finally. Any
 * RuntimeException yields null. onPostExecute then passes the result to the listener. readTags and
 * release are static and need no task instance.
 */
package com.norberex.dev.alldj.slowremix.Song;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags (title, album, artist, year) of a file path or a remote address in the
 * background and hands them to its listener, or null when they cannot be read.
 */
public class TrackInfoTask extends InfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    public TrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first argument is used; calling with none throws
            // ArrayIndexOutOfBoundsException, which the catch below turns into null.
            String uri = uris[0];
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                // A remote address needs the form with headers; the plain one takes a path.
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                // A path that cannot be opened makes setDataSource throw a RuntimeException, so
                // the listener gets null.
                retriever.setDataSource(uri);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on success and failure alike, so every retriever created here is released.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }

    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        // extractMetadata returns null for an absent tag, and TrackInfo keeps that null.
        return new TrackInfo(
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // A failure while releasing is printed and dropped, so it cannot replace the result
            // already computed.
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
