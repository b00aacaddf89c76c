/*
 * Holds an Audio485094 screen and one AudioItem, so that a metadata fetch's outcome lands on that
 * screen. Success goes to showTrackInfo, and a failure may store the page text in lastHtml.
 */
package com.norberex.dev.alldj.slowremix.Song;

/**
 * Result callback for one item's metadata fetch. A result shows the track info.
 */
final class Audio485113ResultListener
        implements MetadataFetchTask.ResultCallback {

    final Audio485094 audio;
    final AudioItem item;


    Audio485113ResultListener(Audio485094 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onMetadata(StreamMetadata icyMetadata) {
        audio.showTrackInfo(item, icyMetadata);
    }

    @Override
    public void onFailure(String lastHtml, int returnCode) {
        // Only return codes -3 and -1 keep the HTML in audio.lastHtml. Other codes are ignored.
        switch (returnCode) {
            case -3:
            case -1:
                audio.lastHtml = lastHtml;
                break;
        }
    }

}
