/*
 * Handles three request kinds in turn on one worker. LOAD reads a named playlist and may reject it
 * as stale. EXPAND rebuilds the shared loadedPlaylist from four string-array resources. SAVE
 * writes loadedPlaylist under a file name. Each step records its status through setStatus before
 * it broadcasts, because error and not-loaded broadcasts copy that status. CANCEL is handled on
 * the main thread in onStartCommand, which flags the loader and expander that the worker checks
 * afterwards.
 */
package com.norberex.dev.alldj.slowremix.Song;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves playlists one intent at a time on its worker thread.
 * It reports each outcome through local broadcasts. Status is kept in a field and also persisted
 * to shared preferences, so other components can read it with readStatus.
 */
public class Audio485094_PlaylistManager extends IntentService {
	private static final String ActionPrefix = "com.norberex.dev.alldj.slowremix.Song.Audio485094.PlaylistManager.";
	private static final String ExtraPrefix = "com.norberex.dev.alldj.slowremix.Song.PlaylistManager.extra.";

	/**
	 * LOAD, EXPAND and SAVE are carried out in onHandleIntent. CANCEL takes effect in
	 * onStartCommand.
	 */
	private static final String ACTION_LOAD = ActionPrefix + "action.LOAD";
	private static final String ACTION_EXPAND = ActionPrefix + "action.EXPAND";
	private static final String ACTION_SAVE = ActionPrefix + "action.SAVE";
	private static final String ACTION_CANCEL = ActionPrefix + "action.CANCEL";

	/**
	 * Broadcast actions sent through the local broadcaster, each with CATEGORY_DEFAULT added.
	 */
	private static final String Action_Saved = ActionPrefix + "broadcast.PLAYLIST_SAVED";
	private static final String Action_Error = ActionPrefix + "broadcast.ERROR";
	private static final String Action_Loaded = ActionPrefix + "broadcast.PLAYLIST_LOADED";
	private static final String Action_NotLoaded = ActionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String Action_Expanded = ActionPrefix + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * EXT_FILENAME and EXT_PLAYLIST_ID appear in both requests and broadcasts. EXT_STATUS appears
	 * only in the ERROR and NOT_LOADED broadcasts.
	 */
	private static final String EXT_FILENAME = ExtraPrefix + "FILENAME";
	private static final String EXT_MAX_AGE_MILLISECS = ExtraPrefix + "MAX_AGE_MILLISECS";
	private static final String EXT_STATUS = ExtraPrefix + "STATUS";
	private static final String EXT_PLAYLIST_ID = ExtraPrefix + "PLAYLIST_ID";
	/**
	 * These four resource-id extras are read only by EXPAND and default to 0 when absent.
	 */
	private static final String EXT_FILES_RES_ID = ExtraPrefix + "FILES_RES_ID";
	private static final String EXT_TITLES_RES_ID = ExtraPrefix + "TITLES_RES_ID";
	private static final String EXT_DESCRIPTIONS_RES_ID = ExtraPrefix + "DESCRIPTIONS_RES_ID";
	private static final String EXT_TRACK_TYPES_RES_ID = ExtraPrefix + "TRACK_TYPES_RES_ID";
	private static final String EXT_SAVE_AFTER_EXPANDING = ExtraPrefix + "SAVE_AFTER_EXPANDING";

	/**
	 * The status is stored as the enum constant's name under PreferenceKey, in this private
	 * preferences file.
	 */
	private static final String PreferencesName = "com.norberex.dev.alldj.slowremix.Song.Audio485094.PlaylistManager";
	private static final String PreferenceKey = "STATUS";

	/**
	 * Default staleness limit of one day (24 * 60 * 60 * 1000 = 86,400,000 ms), used when a load
	 * intent carries no max-age extra.
	 */
	private static final long DefaultMaxAgeMillis = 86400000L;

	/**
	 * Creates an intent that asks the {@link Audio485094_PlaylistManager} service to load
	 * the {@link Playlist} with the specified name from internal storage.
	 * The maximum age is 0, so the persisted copy is never treated as stale.
	 *
	 * @param context the application context
	 * @param name a name without extension
	 * @return the load intent
	 */
	static Intent createLoadIntent(Context context, String name) {
		// The intent names this service's class, so it is delivered to this service only.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio485094_PlaylistManager.class);
		intent.putExtra(EXT_FILENAME, name);
		intent.putExtra(EXT_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Loads the {@link Playlist} with the specified name. When maxAgeMillis is
	 * positive and the persisted version is older than that (or its timestamp
	 * lies in the future), the status becomes STALE and nothing is returned.
	 *
	 * @param name
	 * @param maxAgeMillis
	 * @return the {@link Playlist} with the specified name, or null
	 */
	private Playlist loadPlaylist(String name, long maxAgeMillis) {
		// A new loader is made for every call. It is kept in the field so that onStartCommand and
		// onDestroy can flag it for cancellation from the main thread.
		store = new Playlist.PlaylistLoader();
		if (null == store) {
			return null;
		}

	    Playlist playlist = null;

		try {
			// The time is taken before loading, so a slow read does not make the file look older
			// than it is.
			long now = System.currentTimeMillis();

			store.open(this, name);
			// Returns null; a cancel leaves the status at LOADING, as onHandleIntent checks for
			// cancellation afterwards, and a failure ends in ERROR_LOADING.
			if (store.isCancelled() || store.isFailed()) {
				if (store.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}

			// With maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms old, the playlist is
			// STALE. A negative duration, where the timestamp is ahead of the clock, is STALE too.
			// With maxAgeMillis 0 neither test applies.
			long durationMillis = now - store.lastModified;
			if (maxAgeMillis > 0L &&
				(durationMillis < 0L || durationMillis > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
			}
			else {
				playlist = store.readPlaylist(this);

				setStatus(PlaylistStatus.FRESH);

				// AudioService learns of the playlist here, before onHandleIntent stores it in
				// loadedPlaylist and broadcasts it.
				AudioService.onPlaylistLoaded(playlist);
			}
		}
		catch (FileNotFoundException ex) {
			// This catch must come before the IOException one, which would otherwise absorb it.
			// That is how a missing file gives NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		// Only the FRESH branch assigns a playlist; every other path returns null.
		return playlist;
	}

	/**
	 * Returns UNKNOWN when setStatus has never written a value. valueOf throws if the stored
	 * string names no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences =
				context.getSharedPreferences(PreferencesName,
					     					 Context.MODE_PRIVATE);

		// Example: a stored "SAVED" gives PlaylistStatus.SAVED, and a file with no stored key
		// gives UNKNOWN.
		if (null != preferences && preferences.contains(PreferenceKey)) {
			result = PlaylistStatus.valueOf(
				     preferences.getString(PreferenceKey,
				    		 			   PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	/**
	 * These checks read the persisted status, not the field, so callers in other components need
	 * no service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
	    return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.LOADING  ||
			   status == PlaylistStatus.EXPANDING;
	}

	/**
	 * True while a load or an expansion runs, whose broadcast then brings the playlist.
	 */
	static boolean isInitialized(ContextWrapper context) {
		return isLoadingOrExpanding(context);
	}

	/**
	 * As in the other managers, an expansion counts as saving, since it saves when it ends.
	 */
	static boolean isSaving(ContextWrapper context) {
		return isSavingOrExpanding(context);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns the intent action prefix used to construct actions when broadcasting
	 * or listening for messages from the {@link Audio485094_PlaylistManager} service.
	 */
	public static String getActionPrefix() {
		return ActionPrefix;
	}

	/**
	 * Static, so every service instance in the process shares it; EXPAND and SAVE both work on it.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * loadedPlaylist links the requests: LOAD and EXPAND set it, and EXPAND and SAVE read it.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Lets other code set the playlist that a later EXPAND or SAVE will use, without a LOAD.
	 */
	static void setLoadedPlaylist(Playlist value) {
		loadedPlaylist = value;
	}

	public Audio485094_PlaylistManager() {
		// The string names the worker thread.
		super("Audio485094_PlaylistManager");
	}

	/**
	 * A null playlist or a null or empty name gives ERROR_SAVING and an error broadcast. On
	 * success the status becomes SAVED and the broadcast carries the file name.
	 */
	private void savePlaylist(Playlist playlist, String name) {
		if (null == playlist || null == name || "".equals(name)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(name, null);

			return;
		}

		// set the appropriate status
		setStatus(PlaylistStatus.SAVING);

		// The loader built around the playlist is kept in store like a load's loader. onDestroy
		// leaves it uncancelled while the status is SAVING.
		store = new Playlist.PlaylistLoader(playlist);
		if (null == store) {
			return;
		}

		try {
			// If this throws, the status becomes ERROR_SAVING and no SAVED broadcast is sent.
			store.writePlaylist(this, name);
			setStatus(PlaylistStatus.SAVED);

			// tell listeners that saving the playlist is finished
			Intent saved = new Intent();
			saved.setAction(Action_Saved);
			saved.addCategory(Intent.CATEGORY_DEFAULT);
			saved.putExtra(EXT_FILENAME, name);

			broadcaster.sendBroadcast(saved);

		}
		catch (IOException ex) {
			ex.printStackTrace();

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(name, null);
		}
	}

	/**
	 * The broadcast carries the current status name, so setStatus must run first to report the
	 * right cause.
	 */
	private void broadcastError(String name, String id) {
		Intent error = new Intent();
		error.setAction(Action_Error);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXT_STATUS, status.name());

		// A null name or id is left out, so receivers find that extra missing.
		if (null != name) {
			error.putExtra(EXT_FILENAME, name);
		}

		if (null != id) {
			error.putExtra(EXT_PLAYLIST_ID, id);
		}

		broadcaster.sendBroadcast(error);
	}

	/**
	 * commit() writes synchronously, so readStatus in another component sees the value once this
	 * returns.
	 */
	private void setStatus(PlaylistStatus value) {
		// The field is set first because broadcastError and onDestroy read it on this instance.
		status = value;

		SharedPreferences preferences =
			getSharedPreferences(PreferencesName,
								 MODE_PRIVATE);

		if (null != preferences) {
			SharedPreferences.Editor editor = preferences.edit();
			if (null != editor) {
				editor.putString(PreferenceKey, value.name());
				editor.commit();
			}
		}

	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Created here so the broadcaster exists before the first onHandleIntent runs.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued. A CANCEL therefore
		// reaches a running loader or expander at once, rather than waiting behind it.
		if (null != intent) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Stays true for the rest of this instance; a later EXPAND then reports
				// CANCELLED_EXPANDING.
				cancelled = true;

				if (null != store) {
					store.action = Playlist.PlaylistLoader.LoaderAction.CANCEL;
				}

				if (null != expander) {
					expander.cancel();
				}

				// Stopping leads to onDestroy, which cancels again any loader or expander still
				// running or pending.
				this.stopSelf();
			}
		}

		// The CANCEL intent is still queued by super. onHandleIntent then matches no action and
		// ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// don't cancel the loader while a save is in progress
		if (status != PlaylistStatus.SAVING) {
			if (null != store) {
				if (store.isRunning() || store.isPending()) {
					store.action = Playlist.PlaylistLoader.LoaderAction.CANCEL;
				}
			}
		}

		// Unlike the loader, the expander is cancelled whatever the status is.
		if (null != expander) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored and the status is left unchanged.
		if (null == intent)
			return;

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is written before the name is checked, so isLoadingOrExpanding is true for
			// the whole request.
			setStatus(PlaylistStatus.LOADING);

			final String name = intent.getStringExtra(EXT_FILENAME);
			// Falls back to one day when the extra is missing; createLoadIntent passes 0.
			final long maxAgeMillis =
					intent.getLongExtra(EXT_MAX_AGE_MILLISECS, DefaultMaxAgeMillis);

			// Example: an empty name goes straight to ERROR_LOADING, with an error broadcast that
			// carries the empty name.
			if (null == name || "".equals(name)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(name, null);

				return;
			}

			Playlist playlist = loadPlaylist(name, maxAgeMillis);

			// Checked after loading because these flags can be set from the main thread while the
			// load runs.
			if (cancelled || (null != store && store.isCancelled()) ||
							 (null != expander && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(name, null);

				return;
			}

			// A non-null playlist here means the status is FRESH, since the cancel check above has
			// already run.
			if (null != playlist) {
				// broadcast the (new) playlist
				if (null != playlist) {
					Intent loaded = new Intent();
					loaded.setAction(Action_Loaded);
					loaded.addCategory(Intent.CATEGORY_DEFAULT);

					// Set before broadcasting, so receivers that call getLoadedPlaylist see the
					// new playlist.
					loadedPlaylist = playlist;

					loaded.putExtra(EXT_FILENAME, name);
					// The id lets receivers match the broadcast with the playlist returned by
					// getLoadedPlaylist.
					loaded.putExtra(EXT_PLAYLIST_ID, playlist.id);

					broadcaster.sendBroadcast(loaded);
				}

				return;
			}

			// Reached for stale, missing or failed loads; the status extra tells them apart.
			Intent notLoaded = new Intent();
			notLoaded.setAction(Action_NotLoaded);
			notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
			notLoaded.putExtra(EXT_STATUS, status.name());
			notLoaded.putExtra(EXT_FILENAME, name);

			broadcaster.sendBroadcast(notLoaded);

			return;
		}

		if (ACTION_EXPAND.equals(action)) {
			// With a save requested, the status goes from EXPANDING to EXPANDED and then to SAVING
			// and either SAVED or ERROR_SAVING.
			setStatus(PlaylistStatus.EXPANDING);

			// Needs a playlist loaded or expanded earlier in this process. Otherwise the result is
			// ERROR_EXPANDING, with no name or id.
			Playlist source = loadedPlaylist;
			if (null == source) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);

				return;
			}

			// The id is taken now so that cancel and error broadcasts can name the source playlist
			// even when no result is built.
			String id = source.id;

			// The caller must supply all four array resource ids.
			final int filesID = intent.getIntExtra(EXT_FILES_RES_ID, 0);
			final int titlesID = intent.getIntExtra(EXT_TITLES_RES_ID, 0);
			final int descriptionsID = intent.getIntExtra(EXT_DESCRIPTIONS_RES_ID, 0);
			final int typesId = intent.getIntExtra(EXT_TRACK_TYPES_RES_ID, 0);
			final String name = intent.getStringExtra(EXT_FILENAME);
			// A null name passes this test; savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(name) &&
									  intent.getBooleanExtra(EXT_SAVE_AFTER_EXPANDING, false);

			Playlist result = null;

			// A CANCEL received earlier in this instance's life stops the request before any
			// resources are read.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, source.id);

				return;
			}
			else {
				Resources resources = getResources();
				if (null != resources) {
					this.expander = new Playlist.PlaylistExpander(source.id, source.folder);
					if (null != expander) {
						String[] files = resources.getStringArray(filesID);
						String[] titles = resources.getStringArray(titlesID);
						String[] descriptions = resources.getStringArray(descriptionsID);
						String[] trackTypes = resources.getStringArray(typesId);

						// Copied from the source so the built playlist keeps these fields.
						expander.name   = source.name;
						expander.description = source.description;
						expander.category    = source.category;
						expander.author      = source.author;
						expander.language    = source.language;
						expander.ownerName   = source.ownerName;

						// build() on what expand returns gives the new playlist. A null result
						// falls through to ERROR_EXPANDING below.
						result =
			    				expander.expand(files, titles, descriptions, trackTypes)
			    						.build();
					}
				}
			}

			// Checked after the build because cancel() can be called from the main thread while
			// expand runs.
			if (null != expander && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, id);

				return;
			}

			if (null != result) {
				// AudioService is told before the broadcast, and loadedPlaylist is replaced before
				// receivers run.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(result);

				// broadcast the expanded playlist
				if (null != result) {
					Intent expanded = new Intent();
					expanded.setAction(Action_Expanded);
					expanded.addCategory(Intent.CATEGORY_DEFAULT);

					// Replaces the shared playlist, so a later SAVE writes the expanded list.
					loadedPlaylist = result;

					expanded.putExtra(EXT_PLAYLIST_ID, result.id);
					broadcaster.sendBroadcast(expanded);
				}

				// A failed save overwrites EXPANDED with ERROR_SAVING and sends its own error
				// broadcast after the EXPANDED one.
				if (saveAfterExpanding) {
					// save the expanded list
					savePlaylist(result, name);
				}
			}
			else {
				// Reached when getResources gave null or no playlist was built.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, id);
			}

			return;
		}

		if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again. With a null playlist or a bad name it switches
			// straight to ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);

			final String name = intent.getStringExtra(EXT_FILENAME);
			// Saves whatever loadedPlaylist holds; null gives ERROR_SAVING.
			savePlaylist(loadedPlaylist, name);

			return;
		}
	}

	/**
	 * Written on the main thread in onStartCommand and read on the worker, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * The worker replaces store and expander on each request, and onStartCommand and onDestroy
	 * read them on the main thread, so these are volatile too.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * UNKNOWN until this instance first calls setStatus. readStatus reads the persisted copy
	 * instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set in onCreate. Every broadcast goes through it, so broadcasts stay inside the app's own
	 * process.
	 */
	private LocalBroadcastManager broadcaster;
}
