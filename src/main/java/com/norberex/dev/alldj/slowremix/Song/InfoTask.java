package com.norberex.dev.alldj.slowremix.Song;

import android.os.AsyncTask;

/**
 * The common type of the track info lookups (stream status, tags of a file or of an asset) that
 * the screens keep while one runs, so that they can cancel it.
 */
public abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
