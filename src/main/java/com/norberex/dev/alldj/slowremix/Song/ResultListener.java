/*
 * Forwards metadata-fetch results for one item to an Audio485027 activity. Metadata goes to
 * showTrackInfo; on failure, the HTML is stored in lastBadHtml, but only for response codes -3 and
 * -1.
 */
package com.norberex.dev.alldj.slowremix.Song;

final class ResultListener implements MetadataFetchTask.ResultCallback {
    final Audio485027 activity;

    final AudioItem item;

    ResultListener(Audio485027 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata md) {
        activity.showTrackInfo(item, md);
    }

    @Override
    public final void onFailure(String html, int responseCode) {
        if (responseCode != -3 && responseCode != -1) {
            return;
        }
        activity.lastBadHtml = html;
    }
}
