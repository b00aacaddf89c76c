/*
 * Runs as an InfoTask whose input is an AssetFileDescriptor. The background step points a
 * MediaMetadataRetriever at the asset and leaves the tag reading to TrackInfoTask.readTags.
 * onPostExecute then hands the result to the listener on completion.
 */
package com.norberex.dev.alldj.slowremix.Song;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags (title, album, artist, year) of an asset in the background and hands them to its
 * listener, or null when they cannot be read. The asset's descriptor is closed afterwards.
 */
public class AssetTrackInfoTask extends InfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    public AssetTrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... assets) {
        // Only the first argument is used; any further assets are ignored.
        AssetFileDescriptor asset = assets[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length are passed because the descriptor may cover a larger
            // file than the asset itself.
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return TrackInfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // The finally block runs on success and on failure, so the retriever and the
            // descriptor are released even when setDataSource throws.
            TrackInfoTask.release(retriever);
            try {
                asset.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
