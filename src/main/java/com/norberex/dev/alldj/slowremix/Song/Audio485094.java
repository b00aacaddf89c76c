package com.norberex.dev.alldj.slowremix.Song;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * This activity is the click listener for the control buttons wired in onCreate, and it also
 * serves as the adapter's item-selection and context-menu listener: refreshList passes this three
 * times to the PlaylistAdapter constructor.
 */
public class Audio485094 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemSelectedListener, PlaylistAdapter.ContextMenuListener {
   private static boolean enabledByDefault = true;
   /**
    * A single checker held in a static field and shared by every instance of this screen;
    * isParentReachable asks it about the "material" key.
    */
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
   /**
    * Background colour from onToolbarSwatchReady, set only when that callback reports a colour
    * other than -1, and applied to the music controls bar.
    */
   private int toolbarColor;
   /**
    * The last text written by setTrackTitle, even when the title view could not be found. Other
    * methods compare it with the no_track string to decide whether a new title may replace it, and
    * it is saved and restored as "StatusText".
    */
   private String statusText;
   /**
    * Null until onServiceConnected and cleared again in onDestroy, so every use checks it first.
    * After onServiceDisconnected only the connected flag changes.
    */
   private AudioService audioService;
   private AudioServiceReceiver audioReceiver;
   private boolean audioCacheServiceConnected;
   private AudioCacheService audioCacheService;
   /**
    * Each receiver field is non-null only between onStart and onStop; the null checks in onStart
    * stop a second registration of the same receiver.
    */
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private LocalBroadcastManager broadcastManager;
   /**
    * At most one sync runs at a time: startCacheSync cancels the previous task before it creates a
    * new one, and onStop cancels and drops it.
    */
   private CacheSyncTask cacheSyncTask;
   private AudioCacheServiceReceiver cacheReceiver;
   /**
    * Inflated by onCreateDialog(2) and then reused. onPrepareDialog fills its rows, and
    * onSaveInstanceState reads the scroll position from it.
    */
   private View trackInfoView;
   /**
    * Vertical scroll offset of the track info dialog. It is reset to 0 for each new lookup and
    * restored by a posted scrollTo in onPrepareDialog.
    */
   int trackInfoScrollY;
   /**
    * The six track info strings are filled by showTrackInfo or by the tag listener in
    * onPrepareDialog(3), and onPrepareDialog(2) shows them. Each one also survives recreation
    * through its own bundle key.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * The item whose details are being looked up. It is set before showDialog(3), read by
    * onPrepareDialog(3), cleared when a lookup finishes or is cancelled, and saved as
    * "GettingTrackInfo" so a recreated screen can resume the lookup.
    */
   AudioItem pendingTrackItem;
   /**
    * The running lookup task. It is cancelled when the progress dialog is cancelled or the
    * activity is destroyed.
    */
   InfoTask metadataTask;
   /**
    * isNewHtml compares a live item's uri against this value. When they are equal,
    * onPrepareDialog(3) shows the dialog without stream statistics and starts no fetch. Being
    * volatile, a write from any thread is seen by the next read on another.
    */
   volatile String lastHtml;
   /**
    * True when the resource track list needs expanding by the playlist manager. It decides whether
    * onStop saves the playlist and whether onRestart loads or expands it again.
    */
   private boolean playlistExpandable;
   /**
    * When true, track 0 is played once both the playlist and the playback service exist. The flag
    * is cleared after that check in onServiceConnected or refreshList.
    */
   private boolean autoPlayPending;
   private boolean retainingConfig;
   /**
    * Both are created in onCreate. Methods that call recyclerView.getAdapter() rely on onCreate
    * having run first.
    */
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * Non-null only after onCreateOptionsMenu has kept the refresh item. The refresh animation
    * expands and collapses this item's action view.
    */
   private MenuItem refreshMenuItem;
   /**
    * True while refresh progress should show. When the menu item does not exist yet, it marks the
    * progress as owed until onCreateOptionsMenu starts it, and it survives recreation as
    * "StartProgressWhenActionReady".
    */
   private boolean refreshSpinning;
   /**
    * Whether the options menu keeps its refresh item. It is set when the resource list needs
    * expansion and saved as "NeedRefreshAction".
    */
   private boolean needRefreshAction;
   /**
    * True while the track info dialog is meant to be visible. The dialog's OK and cancel handlers
    * clear it, and it drives whether onSaveInstanceState records the dialog's scroll position.
    */
   boolean showingTrackInfo;
   /**
    * After onServiceConnected adopts the service's list, this can be the very object the service
    * plays. Index and shuffle changes made here then reach playback directly.
    */
   private Playlist playlist;
   private CacheStateListener cacheListener;
   /**
    * The view fields below are looked up lazily on first use. onStop nulls titleView and seekBar
    * so they are looked up again after a restart.
    */
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView titleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * -1 means no app title id has been chosen yet. onCreate then takes the default id, which share
    * falls back to when a track has no text.
    */
   int appNameId = -1;
   /**
    * -1 means nothing is pending. These two carry a ringtone request across the permission dialog
    * or the system settings screen, and every outcome path resets them to -1.
    */
   private int pendingPermissionType = -1;
   private int pendingTrackIndex = -1;
   private PlaylistSource playlistSource = PlaylistSource.STREAM;
   /**
    * One Toast is reused, so a new message replaces the shown text instead of queueing a second
    * toast.
    */
   private Toast toast = null;
   /**
    * Both colours start equal. applyTheme sets the active colour from the theme or the toolbar
    * swatch and derives the inactive colour from it.
    */
   private int activeColor = -536870913;
   private int inactiveColor = -536870913;
   private boolean audioServiceConnected = false;
   /**
    * True from bindService until onStop unbinds. It keeps onStart from binding a second time while
    * a connection is still pending, and it tells onStop that an unbind is owed.
    */
   private boolean audioBinding = false;
   /**
    * Each flag gates both the matching context-menu entry and its handler in
    * onContextItemSelected. shareOptionEnabled instead decides whether the options menu keeps its
    * share item.
    */
   private boolean ringtoneMenuEnabled = true;
   private boolean notificationMenuEnabled = true;
   private boolean alarmMenuEnabled = true;
   private boolean shareMenuEnabled = true;
   private boolean shareOptionEnabled = true;
   /**
    * Flips on every blinker tick, and decides whether that tick shows or hides the current time.
    */
   private boolean blinkVisible = false;
   /**
    * Created with the activity on the thread that constructs it. Dialog work from lookups is
    * posted here so it runs on that thread after the current message.
    */
   private final Handler handler = new Handler();
   private int displayRotation = -1;
   /**
    * Track index taken from the launching intent's "AutoPlayTrack" extra. -1 means none, and it
    * takes precedence over autoPlayPending.
    */
   private int autoPlayTrack = -1;
   /**
    * On connect, this activity either adopts the service's playlist object (same playlist) or
    * hands its own over (service has none or an empty one). A non-empty playlist belonging to
    * another owner is left in the service untouched. Any pending auto-play then starts, after the
    * two lists agree, so the index refers to the list the service will play; as in refreshList,
    * it does not while the service plays a track or is paused on this list.
    */
   private ServiceConnection audioServiceConnection = new ServiceConnection() {
      // Runs on each connection, including the one bindService makes from playTrack when the
      // screen was not yet connected.
      @Override
      public final void onServiceConnected(final ComponentName name, final IBinder binder) {
         // The binder must be an AudioServiceBinder, and the service object is read through its
         // serviceRef.
         Audio485094.this.audioService = (AudioService)((AudioServiceBinder)binder).serviceRef.get();
         Audio485094.this.audioServiceConnected = true;
         // The UI is refreshed against the service's list as it stands before the exchange below.
         // If the lists differ at this moment, the controls show no track until a later refresh.
         Audio485094.this.refreshPlaybackUi();
         // A service paused on this screen's list makes the elapsed time blink straight away, as
         // it does when a PAUSED state broadcast arrives.
         if(Audio485094.this.audioService != null && Audio485094.this.isPlayingCurrentPlaylist() && Audio485094.this.audioService.getState() == AudioService.State.Paused) {
            Audio485094.this.startBlinking();
         }
         if(Audio485094.this.playlist != null && Audio485094.this.audioService != null) {
            final Playlist servicePlaylist = Audio485094.this.audioService.getPlaylist();
            // The service counts as having no list when its list is null or has zero items. Only
            // then does this screen hand over its own list.
            if(servicePlaylist != null && servicePlaylist.size() != 0) {
               if(Audio485094.this.playlist.isSameAs(servicePlaylist)) {
                  // Adopting the service's object means the row highlight and current index follow
                  // the track the service is actually on. startIndex 0 and setAutoStart(false)
                  // keep the service from starting playback on its own.
                  Audio485094.this.playlist = servicePlaylist;
                  Audio485094.this.audioService.startIndex = 0;
                  Audio485094.this.audioService.setAutoStart(false);
                  // The adapter is rebound to the adopted object so rows are drawn from the same
                  // list the service plays.
                  final PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio485094.this.recyclerView.getAdapter();
                  if(playlistAdapter != null) {
                     playlistAdapter.setPlaylist(servicePlaylist);
                  }
               }
            }
            else {
               // The service gets this screen's list but is told not to auto-start, so playback
               // begins only through playTrack or the play button.
               Audio485094.this.audioService.setPlaylist(Audio485094.this.playlist);
               Audio485094.this.audioService.startIndex = 0;
               Audio485094.this.audioService.setAutoStart(false);
            }
            // A track index from the launching intent wins over the plain auto-play flag. Both are
            // cleared once used so a later reconnect does not restart playback. With no playlist
            // yet, both stay set and refreshList picks them up when the list arrives. As there,
            // auto-play starts only when the service is stopped, or paused on a different list.
            final boolean isCurrent = Audio485094.this.playlist.isSameAs(Audio485094.this.audioService.getPlaylist());
            final boolean mayPlay = Audio485094.this.audioService.isStopped() || (Audio485094.this.audioService.isPaused() && !isCurrent);
            if(Audio485094.this.autoPlayTrack >= 0) {
               if(mayPlay) {
                  Audio485094.this.playTrack(Audio485094.this.autoPlayTrack);
               }
               Audio485094.this.autoPlayTrack = -1;
               Audio485094.this.autoPlayPending = false;
            }
            else if(Audio485094.this.autoPlayPending) {
               if(mayPlay) {
                  Audio485094.this.playTrack(0);
               }
               Audio485094.this.autoPlayPending = false;
            }
         }
         // Indicators read the saved modes. The service is consulted only when preferences cannot
         // be read and the playlist is null.
         Audio485094.this.updateModeIndicators();
      }

      @Override
      public final void onServiceDisconnected(final ComponentName name) {
         // Only the flag is cleared. audioService keeps its last reference, and audioBinding stays
         // set until onStop unbinds.
         Audio485094.this.audioServiceConnected = false;
      }
   };
   private ServiceConnection cacheServiceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(final ComponentName name, final IBinder binder) {
         Audio485094.this.audioCacheService = (AudioCacheService)((AudioServiceBinder)binder).serviceRef.get();
         Audio485094.this.audioCacheServiceConnected = true;
         // The cache file is selected and this screen's own cache file merged before the sync
         // starts, so the sync reads the service's entries after both calls.
         Audio485094.this.audioCacheService.selectFile("audio_cache.dat");
         Audio485094.this.audioCacheService.mergeCache("Audio485094_cache.dat");
         Audio485094.this.startCacheSync();
      }

      @Override
      public final void onServiceDisconnected(final ComponentName name) {
         Audio485094.this.audioCacheServiceConnected = false;
         // Dropping the listener on disconnect leaves nothing of this screen attached to a service
         // that is gone.
         Audio485094.this.cacheListener = null;
      }
   };
   /**
    * Each tick toggles the elapsed-time label between visible and invisible. startBlinking runs it
    * while playback is paused, and stopBlinking leaves the label visible.
    */
   private Blinker blinkTimer = new Blinker(new Runnable() {
      @Override
      public final void run() {
         if(Audio485094.this.currentTimeView != null) {
            TextView v;
            int visibility;
            if(Audio485094.this.blinkVisible) {
               v = Audio485094.this.currentTimeView;
               visibility = View.VISIBLE;
            }
            else {
               v = Audio485094.this.currentTimeView;
               visibility = View.INVISIBLE;
            }
            v.setVisibility(visibility);
            Audio485094.this.blinkVisible = !Audio485094.this.blinkVisible;
         }
      }
   });
   /**
    * Polls the service's position once a second while it plays. It stops rescheduling itself once
    * the service is no longer playing, and it returns at once if the service or seek bar is gone.
    */
   private Runnable progressRunnable = new Runnable() {
      @Override
      public final void run() {
         if(Audio485094.this.audioService == null || Audio485094.this.seekBar == null) {
            return;
         }
         int positionMillisecs = Audio485094.this.audioService.getPosition();
         // -1 from getPosition means the position is unknown, so the label falls back to "0:00"
         // instead of a formatted time.
         if(positionMillisecs != -1) {
            Audio485094.this.seekBar.setProgress(positionMillisecs);
            Audio485094.this.setCurrentTimeText(TimeFormatter.format(positionMillisecs));
         }
         else {
            Audio485094.this.seekBar.setProgress(positionMillisecs);
            Audio485094.this.setCurrentTimeText("0:00");
         }
         // Rescheduled through the seek bar, so the next tick runs on the UI thread one second
         // later, and only while the service still reports playing.
         if(Audio485094.this.audioService.isPlaying()) {
            Audio485094.this.seekBar.postDelayed(Audio485094.this.progressRunnable, 1000L);
         }
      }
   };

   /**
    * Builds the share text for one item. A title with any of artist, album or year gains a
    * bracketed suffix, for example title "Song", album "LP", year "1999" and no artist give "Song
    * (LP, 1999)". An item with no title falls back to its uri, and a null item gives empty text
    * before formatting.
    */
   private String describeTrack(final AudioItem item) {
      String trackText = "";
      if(item != null) {
         String title = item.title;
         if(title != null && title.length() > 0) {
            final String artist = item.artist;
            final String album = item.album;
            final String year = item.year;
            final boolean hasArtist = artist != null && artist.length() > 0;
            final boolean hasAlbum = album != null && album.length() > 0;
            final boolean hasYear = year != null && year.length() > 0;
            // The parts are joined with ", " in the fixed order artist, album, year, and a missing
            // part is skipped without leaving an empty gap.
            if(hasArtist || hasAlbum || hasYear) {
               String details = title + " (";
               if(hasArtist) {
                  details = details + artist;
                  if(hasAlbum) {
                     details = details + ", " + album;
                  }
                  if(hasYear) {
                     details = details + ", " + year;
                  }
               }
               else if(hasAlbum) {
                  details = details + album;
                  if(hasYear) {
                     details = details + ", " + year;
                  }
               }
               else if(hasYear) {
                  details = details + year;
               }
               title = details + ")";
            }
            // Only an item whose uri may be shared has it appended, after a space, for example
            // "Song (LP, 1999) " followed by the uri. Otherwise the bare title is used.
            if(item.isUriShareable()) {
               trackText = (title.length() > 0 ? title + " " : title) + item.uri;
            }
            else {
               trackText = title;
            }
         }
         else {
            // With no usable title the uri alone is the text, even if the item's uri is not marked
            // shareable.
            if(item.uri != null && item.uri.length() > 0) {
               trackText = item.uri;
            }
         }
      }
      // The result is put into the listening_to format string, so the caller receives the
      // formatted sentence rather than the raw track text.
      return this.getString(R.string.listening_to, trackText);
   }

   /**
    * permissionType is the menu kind (1 ringtone, 2 notification, 3 alarm) and trackIndex the playlist index. Both are
    * stored because the permission answer arrives later, in onRequestPermissionsResult, which
    * reads them back. Passing permissionType as the request code is what lets that method's cases 1 to 3 match.
    */
   private void setSoundWithPermission(final int permissionType, final int trackIndex) {
      this.pendingPermissionType = permissionType;
      this.pendingTrackIndex = trackIndex;
      // When the storage permission is missing, this call ends here. The sound is then set later
      // from onRequestPermissionsResult with the stored index, or dropped if the user refuses.
      if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
         // When the platform says an explanation is due, the screen shows its own dialog first. OK
         // asks for the permission with the stored type as request code, and Cancel or dismissal
         // clears both pending values.
         if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(final DialogInterface dialogInterface, final int which) {
                  switch(which) {
                     case DialogInterface.BUTTON_POSITIVE: {
                        ActivityCompat.requestPermissions(Audio485094.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio485094.this.pendingPermissionType);
                        return;
                     }
                     default: {
                        Audio485094.this.pendingPermissionType = -1;
                        Audio485094.this.pendingTrackIndex = -1;
                        return;
                     }
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(final DialogInterface dialogInterface) {
                  Audio485094.this.pendingPermissionType = -1;
                  Audio485094.this.pendingTrackIndex = -1;
               }
            });
            return;
         }
         ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionType);
         return;
      }
      // The permission is already granted, so the sound is set at once. The type selects the
      // matching RingtoneManager constant, for example 2 selects TYPE_NOTIFICATION.
      if(permissionType == 1) {
         this.setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
      }
      else if(permissionType == 2) {
         this.setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
      }
      else if(permissionType == 3) {
         this.setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
      }
      // The pending values are cleared only on this granted path. The paths that request
      // permission keep them for the later callback.
      this.pendingPermissionType = -1;
      this.pendingTrackIndex = -1;
   }

   /**
    * maxAgeMillisecs is the maximum age, in milliseconds, of a saved playlist file the manager may use. 86400000
    * is 24 h; 0 is passed when track info was being restored.
    */
   private void loadPlaylist(final long maxAgeMillisecs) {
      // The LOAD request goes to the playlist manager service with the file name and age limit.
      // PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts
      // registered for this manager.
      final Intent service = new Intent("com.norberex.dev.alldj.slowremix.Song.Audio485094.PlaylistManager.action.LOAD", null, this, Audio485094_PlaylistManager.class);
      service.putExtra("com.norberex.dev.alldj.slowremix.Song.PlaylistManager.extra.FILENAME", "Audio485094_playlist.json");
      service.putExtra("com.norberex.dev.alldj.slowremix.Song.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
      this.startService(service);
   }

   /**
    * The lookup is marked finished at once, and the dialog work is posted to handler so it runs on
    * the handler's thread after the current message. Without metadata, the dialog shows only the
    * item's title and description.
    */
   void showTrackInfo(final AudioItem audioItem, final StreamMetadata streamMetadata) {
      this.metadataTask = null;
      this.pendingTrackItem = null;
      if(this.handler != null) {
         this.handler.post(new Runnable() {
            @Override
            public final void run() {
               // The progress dialog is removed rather than dismissed, so the next showDialog(3)
               // creates a fresh one and a new lookup can start.
               Audio485094.this.removeDialog(3);
               String shoutcastText;
               // With real metadata the title gains the stream's song title after a blank line,
               // for example title "Radio" and song "Tune" give "Radio", two line breaks, then
               // "Tune". Otherwise the item's title is used alone.
               if(streamMetadata != null && streamMetadata != StreamMetadata.empty()) {
                  final String lineSeparator = System.getProperty("line.separator");
                  if(streamMetadata.getSongTitle().length() > 0) {
                     Audio485094.this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + streamMetadata.getSongTitle();
                  }
                  else {
                     Audio485094.this.trackInfoTitle = audioItem.title;
                  }
                  String statusLabel;
                  // A nonzero online field selects the online label, and zero selects the offline
                  // label.
                  if(streamMetadata.online != 0) {
                     statusLabel = Audio485094.this.getString(R.string.metadata_status_online);
                  }
                  else {
                     statusLabel = Audio485094.this.getString(R.string.metadata_status_offline);
                  }
                  // Five lines are built in a fixed order: status, current and total listeners,
                  // peak, maximum and bitrate. The separator goes between them, with none after
                  // the last.
                  final StringBuilder sb = new StringBuilder();
                  sb.append(statusLabel);
                  sb.append(lineSeparator);
                  sb.append(Audio485094.this.getString(R.string.metadata_current_listeners, streamMetadata.currentListeners, streamMetadata.totalListeners));
                  sb.append(lineSeparator);
                  sb.append(Audio485094.this.getString(R.string.metadata_peak_listeners, streamMetadata.peakListeners));
                  sb.append(lineSeparator);
                  sb.append(Audio485094.this.getString(R.string.metadata_max_listeners, streamMetadata.maxListeners));
                  sb.append(lineSeparator);
                  sb.append(Audio485094.this.getString(R.string.metadata_bitrate, streamMetadata.bitrate));
                  shoutcastText = sb.toString();
               }
               else {
                  Audio485094.this.trackInfoTitle = audioItem.title;
                  shoutcastText = "";
               }
               Audio485094.this.trackInfoShoutcast = shoutcastText;
               // A stream lookup yields no artist, album or year, so they are blanked.
               // onPrepareDialog(2) then hides those three rows.
               Audio485094.this.trackInfoArtist = "";
               Audio485094.this.trackInfoAlbum = "";
               Audio485094.this.trackInfoYear = "";
               Audio485094.this.trackInfoDescription = audioItem.description;
               Audio485094.this.trackInfoScrollY = 0;
               Audio485094.this.showingTrackInfo = true;
               // The first showDialog(2) calls onCreateDialog to inflate the view, and every call
               // runs onPrepareDialog, which copies the fields above into it.
               Audio485094.this.showDialog(2);
               Audio485094.this.isNewHtml(audioItem.uri);
            }
         });
      }
   }

   // The steps of a finished lookup that the track info callbacks share: the task is done,
   void updateCurrentInfo() {
      this.metadataTask = null;
      this.pendingTrackItem = null;
   }

   // the new dialog opens at its top,
   void cleanUpTrackInfo() {
      this.trackInfoScrollY = 0;
   }

   // and nothing is added to the fields: onPrepareDialog(2) shows them as they are.
   void supplementCurrentInfo() {
   }

   /**
    * SEQUENTIAL resets the icon and dims it. SHUFFLE keeps the current icon and tints it with the
    * active colour, and any other value is drawn as inactive.
    */
   private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
      final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if(shuffleButton == null) {
         return;
      }
      int color;
      switch(shuffleMode) {
         case SEQUENTIAL:
            shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            color = this.inactiveColor;
            break;
         case SHUFFLE:
            color = this.activeColor;
            break;
         default:
            shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            return;
      }
      shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
   }

   /**
    * The mode is applied to this screen's list and to the service's list, the indicator is updated
    * and the choice is saved. A non-empty text is also shown as a toast, and the menu entries pass
    * null to stay silent.
    */
   private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String text) {
      if(this.playlist != null) {
         this.playlist.shuffleMode = shuffleMode;
         if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            this.playlist.shuffle();
         }
      }
      Playlist servicePlaylist;
      if(this.audioService != null) {
         servicePlaylist = this.audioService.getPlaylist();
      }
      else {
         servicePlaylist = null;
      }
      if(servicePlaylist != null) {
         servicePlaylist.shuffleMode = shuffleMode;
         // The service's list is shuffled only when this screen has no list or the two hold
         // different items. A list with the same items as this screen's is not shuffled a second
         // time here.
         if(shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameItems(this.playlist))) {
            servicePlaylist.shuffle();
         }
      }
      this.updateShuffleIndicator(shuffleMode);
      // The mode's enum name is stored under "PLAYLIST_MODE", where getShuffleMode reads it back
      // with valueOf. commit writes it synchronously before returning.
      final SharedPreferences prefs = this.getPrefs();
      if(prefs != null) {
         final SharedPreferences.Editor edit = prefs.edit();
         if(edit != null) {
            edit.putString("PLAYLIST_MODE", shuffleMode.name());
            edit.commit();
         }
      }
      if(text != null && text.length() > 0) {
         this.showToast(text);
      }
   }

   /**
    * OFF shows the plain repeat icon dimmed, ONE_TRACK shows the repeat-one icon and ALL_TRACKS
    * the plain icon, both in the active colour. Any other value is drawn as inactive.
    */
   private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
      final ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
      if(repeatView == null) {
         return;
      }
      int color;
      switch(repeatMode) {
         case OFF:
            repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            color = this.inactiveColor;
            break;
         case ONE_TRACK:
            repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            color = this.activeColor;
            break;
         case ALL_TRACKS:
            repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatView.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
            color = this.activeColor;
            break;
         default:
            repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            return;
      }
      repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
   }

   /**
    * The service is updated first, then the screen's list, the icon and the saved "REPEAT_MODE"
    * name. A non-empty text is shown as a toast, as onClick does when it cycles OFF, ONE_TRACK,
    * ALL_TRACKS and back to OFF.
    */
   private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String text) {
      if(this.audioService != null) {
         this.audioService.setRepeatMode(repeatMode);
      }
      if(this.playlist != null) {
         this.playlist.repeatMode = repeatMode;
      }
      this.updateRepeatIndicator(repeatMode);
      final SharedPreferences prefs = this.getPrefs();
      if(prefs != null) {
         final SharedPreferences.Editor edit = prefs.edit();
         if(edit != null) {
            edit.putString("REPEAT_MODE", repeatMode.name());
            edit.commit();
         }
      }
      if(text != null && text.length() > 0) {
         this.showToast(text);
      }
   }

   /**
    * The same listener handles both OK and Cancel, so it must switch on which. Back or an outside
    * tap goes to the cancel listener, where callers clear their pending state.
    */
   private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener onCancelListener) {
      new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(onCancelListener).create().show();
   }

   /**
    * Exactly one of play and pause is visible. Pause shows only when the service is playing and
    * its list is this screen's, so playback from another screen leaves the play button showing.
    */
   private void updatePlayPauseButtons(final boolean playing) {
      final boolean showPause = playing && this.isPlayingCurrentPlaylist();
      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }
      if(this.playButton != null) {
         if(showPause) {
            this.playButton.setVisibility(View.GONE);
         }
         else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }
      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }
      if(this.pauseButton != null) {
         if(showPause) {
            this.pauseButton.setVisibility(View.VISIBLE);
         }
         else {
            this.pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * A cached file counts only while the cache service is bound and the path is non-empty and
    * exists on disk. If any check fails, the sync treats the cached copy as unusable.
    */
   private boolean isCachedFileAvailable(final String path) {
      return this.audioCacheService != null && path != null && path.length() > 0 && new File(path).exists();
   }

   /**
    * A null uri is never new, so an item without a uri does not start a stream fetch.
    */
   private boolean isNewHtml(final String s) {
      return s != null && !s.equals(this.lastHtml);
   }

   /**
    * The type and index are stored because the answer arrives in onActivityResult. OK opens the
    * system screen where the user grants this package the right to change system settings, using
    * request code 50, which onActivityResult matches.
    */
   private void requestWriteSettingsPermission(final int permissionType, final int trackIndex) {
      this.pendingPermissionType = permissionType;
      this.pendingTrackIndex = trackIndex;
      this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(final DialogInterface dialogInterface, final int which) {
            switch(which) {
               case DialogInterface.BUTTON_POSITIVE: {
                  final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                  intent.setData(Uri.parse("package:com.norberex.dev.alldj.slowremix.Song"));
                  Audio485094.this.startActivityForResult(intent, 50);
                  return;
               }
               default: {
                  Audio485094.this.pendingPermissionType = -1;
                  Audio485094.this.pendingTrackIndex = -1;
                  return;
               }
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(final DialogInterface dialogInterface) {
            Audio485094.this.pendingPermissionType = -1;
            Audio485094.this.pendingTrackIndex = -1;
         }
      });
   }

   // Hands the playlist to the service, keeping the service's current track selected when it is in both lists
   private void syncServicePlaylist(final Playlist newPlaylist) {
      if(this.audioService != null && newPlaylist != null) {
         final Playlist current = this.audioService.getPlaylist();
         if(current != null) {
            Playlist.checkState();
            // The service's own list object needs no index remapping, but a reloaded copy does; a
            // service list for a different playlist makes the method return before setPlaylist, so
            // playback from another screen is left untouched.
            if(current != newPlaylist) {
               if(!current.isSameAs(newPlaylist)) {
                  return;
               }
               // The service list's current index is reused when it still points at the service's
               // current item. Otherwise the new list is searched for that item, first as an item
               // and then by its uri.
               int index = current.currentIndex();
               if(index == -1 || !AudioItem.isSameTrack(current.getItem(index), this.audioService.getCurrentItem())) {
                  final AudioItem currentItem = this.audioService.getCurrentItem();
                  if(currentItem != null) {
                     index = newPlaylist.indexOf(currentItem);
                     if(index == -1) {
                        index = newPlaylist.indexOf(currentItem.uri);
                     }
                  }
                  else {
                     index = -1;
                  }
               }
               // An index not found (-1) or out of range leaves the new list's own current index
               // unchanged.
               if(newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }
            // The service's player state is copied so savePlaybackState stores the state the
            // service really has.
            newPlaylist.playerState = this.audioService.getState();
         }
         // This runs when the service has no list or already holds this object as well. Only a
         // service list for a different playlist returns early above.
         this.audioService.setPlaylist(newPlaylist);
         this.audioService.startIndex = 0;
      }
   }

   /**
    * Null or empty text is ignored, and the Toast is created on first use.
    */
   private void showToast(final String text) {
      if(text == null) {
         return;
      }
      if(text.length() <= 0) {
         return;
      }
      if(this.toast == null) {
         this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if(this.toast != null) {
         this.toast.setText(text);
         this.toast.show();
      }
   }

   /**
    * color == -1 means "derive from the toolbar theme". If the theme attribute is missing (0),
    * activeColor keeps its previous value. The shuffle and repeat icons start in the dimmed
    * inactive colour until their indicators are updated.
    */
   private void applyTheme(int color) {
      if(color == -1) {
         final int toolbarThemeId = ThemeUtils.getThemeAttrId(this, R.attr.toolbar_theme);
         if(toolbarThemeId != 0) {
            color = ThemeUtils.getThemeColor(ThemeUtils.getThemeStyle(this, toolbarThemeId));
            this.activeColor = color;
         }
      }
      else {
         this.activeColor = color;
      }
      // The inactive colour starts equal to the active one and is replaced by a contrast colour
      // only when the toolbar theme attribute exists.
      this.inactiveColor = this.activeColor;
      final int toolbarThemeId = ThemeUtils.getThemeAttrId(this, R.attr.toolbar_theme);
      if(toolbarThemeId != 0) {
         this.inactiveColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeStyle(this, toolbarThemeId), this.activeColor);
      }
      // Playback controls and time labels take the active colour, while shuffle and repeat start
      // dimmed until updateModeIndicators tints them for their saved modes.
      final ImageView playView = (ImageView)this.findViewById(R.id.play);
      if(playView != null) {
         playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }
      final ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
      if(pauseView != null) {
         pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }
      final TextView trackTitleView = (TextView)this.findViewById(R.id.track_title);
      if(trackTitleView != null) {
         trackTitleView.setTextColor(this.activeColor);
      }
      final TextView currentTimeText = (TextView)this.findViewById(R.id.time_current);
      if(currentTimeText != null) {
         currentTimeText.setTextColor(this.activeColor);
      }
      final ImageView prevView = (ImageView)this.findViewById(R.id.prev);
      if(prevView != null) {
         prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }
      final ImageView nextView = (ImageView)this.findViewById(R.id.next);
      if(nextView != null) {
         nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }
      final ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
      if(shuffleView != null) {
         shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
      }
      final ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
      if(repeatView != null) {
         repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
      }
      final TextView totalTimeText = (TextView)this.findViewById(R.id.time_total);
      if(totalTimeText != null) {
         totalTimeText.setTextColor(this.activeColor);
      }
   }

   /**
    * trackIndex is the playlist index and ringtoneType the ringtone type (1, 2 or 4). External storage must be
    * mounted. Live streams are refused, and a phone ringtone is refused on devices without a phone
    * radio. The outcome comes back as a RINGTONE_SET or ERROR broadcast.
    */
   private void setRingtone(final int trackIndex, final int ringtoneType) {
      // "mounted" is the value Environment.MEDIA_MOUNTED has, so the sound is set only when
      // external storage is mounted.
      if("mounted".equals(Environment.getExternalStorageState())) {
         if(this.playlist != null) {
            AudioItem item;
            // An out-of-range index yields no item and ends in the could-not-get-item toast.
            if(this.playlist.isValidIndex(trackIndex)) {
               item = this.playlist.getItem(trackIndex);
            }
            else {
               item = null;
            }
            if(item != null) {
               if(item.source.isLive()) {
                  Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
               }
               else if(!this.hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               }
               else {
                  // SetRingtoneService receives the item, the playlist's asset folder and the
                  // type, and does the copying and registration itself.
                  final Intent service = new Intent(this, SetRingtoneService.class);
                  service.putExtra("com.norberex.dev.alldj.slowremix.Song.SetRingtoneService.AUDIO_ITEM", item);
                  service.putExtra("com.norberex.dev.alldj.slowremix.Song.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                  service.putExtra("com.norberex.dev.alldj.slowremix.Song.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                  this.startService(service);
               }
            }
            else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         }
         else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else {
         Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      }
   }

   private void setTotalTimeText(final String text) {
      if(this.totalTimeView == null) {
         this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
      }
      if(this.totalTimeView != null) {
         this.totalTimeView.setText(text);
      }
   }

   /**
    * Sets the list's current index, hands the list to the service with auto-start off, and sends
    * the play action with TRACK_INDEX. The adapter lookup only confirms that the index has an
    * item, and without a service only the index changes.
    */
   private void playTrack(final int index) {
      if(this.playlist != null) {
         this.playlist.setCurrentIndex(index);
      }
      final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      AudioItem audioItem;
      if(playlistAdapter != null) {
         audioItem = playlistAdapter.getItem(index);
      }
      else {
         audioItem = null;
      }
      if(audioItem != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.startIndex = 0;
         this.audioService.setAutoStart(false);
         final Intent service = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
         service.putExtra("com.norberex.dev.alldj.slowremix.Song.extra.TRACK_INDEX", index);
         // startService keeps playback running beyond this screen's binding. Nulling titleView
         // forces the next refresh to write the new track's title.
         this.startService(service);
         this.titleView = null;
         // When not yet connected, the screen binds with the same intent, and onServiceConnected
         // refreshes the controls once the connection arrives.
         if(!this.audioServiceConnected) {
            this.audioBinding = true;
            this.bindService(service, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
         }
         else {
            this.refreshPlaybackUi();
         }
      }
   }

   private void setCurrentTimeText(final String text) {
      if(this.currentTimeView == null) {
         this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
      }
      if(this.currentTimeView != null) {
         this.currentTimeView.setText(text);
      }
   }

   /**
    * Always returns "audio_event", the lower-cased type name followed by "_event".
    */
   private static String eventName() {
      final StringBuilder sb = new StringBuilder();
      sb.append("Audio".toLowerCase());
      sb.append("_event");
      return sb.toString();
   }

   /**
    * Maps TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM to their display names. Any other type
    * throws IllegalArgumentException, so callers pass only those three.
    */
   private String ringtoneTypeName(final int type) {
      int nameId;
      if(type != RingtoneManager.TYPE_RINGTONE) {
         if(type != RingtoneManager.TYPE_NOTIFICATION) {
            if(type != RingtoneManager.TYPE_ALARM) {
               throw new IllegalArgumentException("Invalid type: " + type);
            }
            nameId = R.string.alarm_sound;
         }
         else {
            nameId = R.string.notification_sound;
         }
      }
      else {
         nameId = R.string.ringtone;
      }
      return this.getString(nameId);
   }

   /**
    * The text is stored even when the view cannot be found, so it can still be saved and compared
    * against the no_track placeholder.
    */
   private void setTrackTitle(final String statusText) {
      this.statusText = statusText;
      if(this.titleView == null) {
         this.titleView = (TextView)this.findViewById(R.id.track_title);
      }
      if(this.titleView != null) {
         this.titleView.setText(statusText);
      }
   }

   /**
    * An empty AUTOMATIC list carrying this screen's id, saved modes and owner is set as the
    * manager's loaded playlist. The EXPAND request then passes the four resource array ids and the
    * file name with saving after expansion, and the refresh progress runs until PLAYLIST_EXPANDED
    * or an ERROR_EXPANDING status arrives.
    */
   private void expandPlaylist() {
      final Intent service = new Intent("com.norberex.dev.alldj.slowremix.Song.Audio485094.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio485094_PlaylistManager.class);
      final Playlist.Builder builder = new Playlist.Builder(this);
      builder.id = "Audio485094/playlist_916288_495624_485094";
      builder.type = Playlist.Type.AUTOMATIC;
      builder.shuffleMode = this.getShuffleMode();
      builder.repeatMode = this.getRepeatMode();
      builder.ownerName = this.getClass().getName();
      Audio485094_PlaylistManager.setLoadedPlaylist(builder.build());
      service.putExtra("com.norberex.dev.alldj.slowremix.Song.PlaylistManager.extra.FILES_RES_ID", R.array.Audio485094_track_files);
      service.putExtra("com.norberex.dev.alldj.slowremix.Song.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio485094_track_titles);
      service.putExtra("com.norberex.dev.alldj.slowremix.Song.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio485094_track_descriptions);
      service.putExtra("com.norberex.dev.alldj.slowremix.Song.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio485094_track_types);
      service.putExtra("com.norberex.dev.alldj.slowremix.Song.PlaylistManager.extra.FILENAME", "Audio485094_playlist.json");
      service.putExtra("com.norberex.dev.alldj.slowremix.Song.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(service);
      this.startRefreshAnimation();
   }

   /**
    * Binds the list to the adapter, creating it on the first call. It then scrolls to the saved
    * first row and carries out any auto-play request once the service is known, and it does
    * nothing before onCreate has created the list view.
    */
   private void refreshList() {
      if(this.recyclerView == null) {
         return;
      }
      if(this.recyclerView.getAdapter() == null) {
         this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio485094));
      }
      else {
         final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
         if(playlistAdapter != null) {
            playlistAdapter.setPlaylist(this.playlist);
         }
      }
      // "listIndex" is the first fully visible row that savePlaybackState stored in the activity's
      // private preferences, and it defaults to the top row.
      final SharedPreferences preferences = this.getPreferences(0);
      if(preferences != null) {
         final int listIndex = preferences.getInt("listIndex", 0);
         if(this.layoutManager != null) {
            this.layoutManager.scrollToPosition(listIndex);
         }
      }
      if(this.playlist != null && this.audioService != null) {
         // A track index from the intent takes precedence over the plain flag. For example, a
         // service paused on another screen's list starts this track, but one paused on this list
         // keeps its place for the user to resume.
         if(this.autoPlayTrack >= 0) {
            final boolean isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist());
            if(this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrent)) {
               this.playTrack(this.autoPlayTrack);
            }
            this.autoPlayTrack = -1;
         }
         else {
            if(!this.autoPlayPending) {
               return;
            }
            final boolean isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist());
            if(this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrent)) {
               this.playTrack(0);
            }
         }
         // The flag is cleared whether or not anything was played. The early return above covers
         // only the case where neither request was set.
         this.autoPlayPending = false;
      }
   }

   /**
    * Shuffle and repeat modes live in this named private preferences file, separate from the
    * activity preferences that hold the list position.
    */
   private SharedPreferences getPrefs() {
      return this.getSharedPreferences("com.norberex.dev.alldj.slowremix.Song.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * The saved name is read with valueOf, so the stored text must be a RepeatMode constant name,
    * and an absent key gives OFF. The playlist and then the service are consulted only when
    * preferences cannot be read.
    */
   private Playlist.RepeatMode getRepeatMode() {
      final SharedPreferences prefs = this.getPrefs();
      Playlist.RepeatMode repeatMode;
      if(prefs != null) {
         repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }
      else {
         repeatMode = null;
      }
      if(repeatMode == null) {
         if(this.playlist != null) {
            return this.playlist.repeatMode;
         }
         if(this.audioService != null) {
            return this.audioService.getRepeatMode();
         }
         repeatMode = Playlist.RepeatMode.OFF;
      }
      return repeatMode;
   }

   /**
    * The same lookup as getRepeatMode for the shuffle mode: the saved name under "PLAYLIST_MODE",
    * with SEQUENTIAL when the key is absent.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      final SharedPreferences prefs = this.getPrefs();
      Playlist.ShuffleMode shuffleMode;
      if(prefs != null) {
         shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      }
      else {
         shuffleMode = null;
      }
      if(shuffleMode == null) {
         if(this.playlist != null) {
            return this.playlist.shuffleMode;
         }
         if(this.audioService != null) {
            return this.audioService.getShuffleMode();
         }
         shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
      return shuffleMode;
   }

   /**
    * Stores the first fully visible row, or 0 when none is, and with a playlist also its player
    * state name and current index. refreshList reads the row back to restore the scroll position.
    */
   private void savePlaybackState() {
      if(this.layoutManager == null) {
         return;
      }
      int firstVisible;
      if((firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition()) == RecyclerView.NO_POSITION) {
         firstVisible = 0;
      }
      final SharedPreferences preferences = this.getPreferences(0);
      if(preferences == null) {
         return;
      }
      final SharedPreferences.Editor edit = preferences.edit();
      if(edit == null) {
         return;
      }
      edit.putInt("listIndex", firstVisible);
      if(this.playlist != null) {
         edit.putString("playerState", this.playlist.playerState.name());
         edit.putInt("currentTrack", this.playlist.currentIndex());
      }
      edit.commit();
   }

   /**
    * "Current" means the service's list is the same playlist as this screen's. It does not mean
    * anything is playing.
    */
   private boolean isPlayingCurrentPlaylist() {
      return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
   }

   /**
    * The write-settings right exists from API 23 (M) onward. Earlier versions grant it with no
    * prompt.
    */
   private boolean canWriteSettings() {
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         return Settings.System.canWrite(this);
      }
      return true;
   }

   /**
    * A missing telephony manager counts as having phone service, and only PHONE_TYPE_NONE counts
    * as having none.
    */
   private boolean hasPhoneService() {
      final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   // Without the refresh menu item yet, the progress is started once the menu is created
   private void startRefreshAnimation() {
      boolean pending;
      if(this.refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
         pending = false;
      }
      else {
         pending = true;
      }
      this.refreshSpinning = pending;
   }

   /**
    * Zeroes the seek bar and resets the elapsed label to "0:00" when playback stops.
    */
   private void resetProgress() {
      if(this.seekBar == null) {
         this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      }
      if(this.seekBar != null) {
         this.seekBar.setProgress(0);
      }
      this.setCurrentTimeText("0:00");
   }

   /**
    * Collapses the refresh item's action view if the menu exists, and clears the owed flag in
    * every case so a later menu creation does not start it again.
    */
   private void stopRefreshAnimation() {
      if(this.refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
      }
      this.refreshSpinning = false;
   }

   /**
    * Looks the seek bar up afresh and returns when the layout has none. When the service's list is
    * not this screen's, every control is reset to "no track"; otherwise the seek bar, title, times
    * and play or pause state are taken from the service.
    */
   private void refreshPlaybackUi() {
      this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      if(this.seekBar == null) {
         return;
      }
      if(this.audioService == null || !this.isPlayingCurrentPlaylist()) {
         this.seekBar.setEnabled(false);
         this.seekBar.setProgress(0);
         this.updatePlayPauseButtons(false);
         this.setCurrentTimeText("0:00");
         this.setTotalTimeText("0:00");
         this.setTrackTitle(this.getString(R.string.no_track));
         this.stopBlinking();
         final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
         if(adapter != null) {
            adapter.notifyDataSetChanged();
         }
      }
      else {
         this.seekBar.setEnabled(true);
         if(this.audioService.hasTrack()) {
            this.seekBar.setMax(this.audioService.getDuration());
            // The title is taken from the service only when no view or text is held yet, or when
            // the text is still the placeholder, so text received from a NOW_PLAYING broadcast is
            // not overwritten.
            if(this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
               this.setTrackTitle(this.audioService.getTrackTitle());
            }
            final int position = this.audioService.getPosition();
            if(position != -1) {
               this.seekBar.setProgress(position);
               this.setCurrentTimeText(TimeFormatter.format(position));
            }
            else {
               this.seekBar.setProgress(0);
               this.setCurrentTimeText("0:00");
            }
            final int duration = this.audioService.getDuration();
            String totalText;
            if(duration != -1) {
               totalText = TimeFormatter.format(duration);
            }
            else {
               totalText = "0:00";
            }
            this.setTotalTimeText(totalText);
            // Starts the once-a-second position updates only while the service is playing; a
            // paused track keeps its position still.
            if(this.audioService.isPlaying()) {
               this.seekBar.postDelayed(this.progressRunnable, 1000L);
            }
         }
         else {
            this.seekBar.setProgress(0);
         }
         this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
               // Programmatic setProgress calls also reach this listener, so only user drags seek
               // the service.
               if(!fromUser) {
                  return;
               }
               if(Audio485094.this.audioService == null) {
                  return;
               }
               // A drag always updates the label, but it seeks only when the service plays this
               // screen's list.
               if(Audio485094.this.isPlayingCurrentPlaylist()) {
                  Audio485094.this.audioService.seekTo(progress);
               }
               Audio485094.this.setCurrentTimeText(TimeFormatter.format(progress));
            }

            @Override
            public final void onStartTrackingTouch(final SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(final SeekBar seekBar) {
            }
         });
         this.updatePlayPauseButtons(this.audioService.isPlaying());
      }
   }

   /**
    * This screen's list becomes the manager's loaded playlist before the SAVE request, which
    * writes it to the same JSON file that loadPlaylist reads.
    */
   private void savePlaylist() {
      final Intent service = new Intent("com.norberex.dev.alldj.slowremix.Song.Audio485094.PlaylistManager.action.SAVE", null, this, Audio485094_PlaylistManager.class);
      service.putExtra("com.norberex.dev.alldj.slowremix.Song.PlaylistManager.extra.FILENAME", "Audio485094_playlist.json");
      Audio485094_PlaylistManager.setLoadedPlaylist(this.playlist);
      this.startService(service);
   }

   private void startBlinking() {
      if(this.blinkTimer != null) {
         this.blinkTimer.start();
      }
   }

   /**
    * Runs only if the time view has been looked up. It leaves the label visible, so stopping in
    * mid-blink does not hide the time.
    */
   private void stopBlinking() {
      if(this.blinkTimer != null && this.currentTimeView != null) {
         this.blinkTimer.stop();
         this.currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /** Starts the cache sync, in place of one still running. */
   private void startCacheSync() {
      if(this.cacheSyncTask != null) {
         this.cacheSyncTask.cancel(true);
      }
      this.cacheSyncTask = new CacheSyncTask();
      // The owner is set before execute, because doInBackground reads its playlist and services
      // from the owner.
      this.cacheSyncTask.owner = this;
      this.cacheSyncTask.execute();
   }

   private void updateModeIndicators() {
      this.updateShuffleIndicator(this.getShuffleMode());
      this.updateRepeatIndicator(this.getRepeatMode());
   }

   /**
    * Negative positions are ignored; any other position is played through playTrack.
    */
   @Override
   public final void onItemSelected(final int position) {
      if(position < 0) {
         return;
      }
      this.playTrack(position);
      eventName();
      this.getActivityTitleForAnalytics();
   }

   /**
    * The group id encodes the action and the item id the row position, as onContextItemSelected
    * expects. Rows outside the playlist get no entries.
    */
   @Override
   public final void onCreateContextMenu(final ContextMenu contextMenu, final int position) {
      if(this.playlist != null && this.playlist.isValidIndex(position)) {
         final AudioItem item = this.playlist.getItem(position);
         if(item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
         }
         else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         // The ringtone entry also requires a phone radio, matching the check setRingtone makes.
         if(this.ringtoneMenuEnabled && this.hasPhoneService()) {
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }
         if(this.notificationMenuEnabled) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }
         if(this.alarmMenuEnabled) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }
         if(this.shareMenuEnabled) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
         }
         // Playback entries follow the row's state on the service, cache entries its cache status.
         final boolean currentRow = this.isPlayingCurrentPlaylist() && this.playlist.isCurrentIndex(position);
         if(currentRow && this.audioService.isPlaying()) {
            contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
         }
         else if(currentRow && this.audioService.isPaused()) {
            contextMenu.add(15, position, 0, R.string.audio_context_menu_resume);
         }
         else {
            contextMenu.add(14, position, 0, R.string.audio_context_menu_play);
         }
         if(currentRow && this.audioService.hasTrack()) {
            contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
         }
         final CacheItem cacheItem = item != null && this.audioCacheService != null ? this.audioCacheService.getItem(item.uri) : null;
         // Reset is offered for the current row while the service holds a track, or for any row
         // whose cache entry saved a position greater than 0.
         if(currentRow && this.audioService.hasTrack() || cacheItem != null && cacheItem.position > 0) {
            contextMenu.add(18, position, 0, R.string.audio_context_menu_reset_position);
         }
         // Download entries need a cache entry and a downloadable, non-live item. A queued or
         // running download offers cancel, a file in use offers delete, and anything else offers
         // download, with or without playing afterwards.
         if(cacheItem != null && item.isDownloadable() && !item.source.isLive()) {
            if(cacheItem.status == CacheItem.Status.QUEUED || cacheItem.status == CacheItem.Status.DOWNLOADING) {
               contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            }
            else if(cacheItem.inUse) {
               contextMenu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
            else {
               contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
               contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
            }
         }
      }
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Audio485094_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   /**
    * Reachability of the parent screen is decided by the shared checker for the "material" key.
    */
   @Override
   protected boolean isParentReachable() {
      return Audio485094.parentChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * Code 50 is the return from the system write-settings screen. If the right was granted and a
    * request is still pending, the flow continues with the storage permission step; otherwise the
    * pending request is dropped.
    */
   @Override
   protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
      if(requestCode == 50) {
         if(this.canWriteSettings()) {
            if(this.pendingPermissionType != -1 && this.pendingTrackIndex != -1) {
               this.setSoundWithPermission(this.pendingPermissionType, this.pendingTrackIndex);
            }
         }
         else {
            this.pendingPermissionType = -1;
            this.pendingTrackIndex = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, intent);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Play hands the list to the service and plays the list's current index, or 0 without a list.
    * Pause and stop send their actions only when a service is known.
    */
   @Override
   public void onClick(final View view) {
      if(view == null) {
         return;
      }
      final int id = view.getId();
      if(id == R.id.play) {
         if(this.audioService == null) {
            return;
         }
         this.audioService.setPlaylist(this.playlist);
         this.audioService.startIndex = 0;
         final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
         int trackIndex;
         if(this.playlist != null) {
            trackIndex = this.playlist.currentIndex();
         }
         else {
            trackIndex = 0;
         }
         intent.putExtra("com.norberex.dev.alldj.slowremix.Song.extra.TRACK_INDEX", trackIndex);
         intent.putExtra("com.norberex.dev.alldj.slowremix.Song.extra.PLAYER_TYPE", 0);
         this.startService(intent);
         eventName();
         this.getActivityTitleForAnalytics();
      }
      else if(id == R.id.pause) {
         if(this.audioService == null) {
            return;
         }
         this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
      else if(id == R.id.stop) {
         if(this.audioService == null) {
            return;
         }
         this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      else if(id == R.id.prev) {
         // Previous and next drive the service only when it plays this screen's list. Otherwise
         // they just move the list's own current index and redraw the rows.
         if(this.isPlayingCurrentPlaylist()) {
            this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
         }
         else if(this.playlist != null) {
            this.playlist.previous();
            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
         else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else if(id == R.id.next) {
         if(this.isPlayingCurrentPlaylist()) {
            this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
         }
         else if(this.playlist != null) {
            this.playlist.advance(Playlist.AdvanceReason.MANUAL);
            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
         else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else if(id == R.id.indicator_shuffle) {
         // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the saved mode, with a toast
         // for the new state.
         if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
         }
         else {
            this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
         }
      }
      else if(id == R.id.indicator_repeat) {
         // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per tap.
         switch(this.getRepeatMode()) {
            case OFF:
               this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
               break;
            case ONE_TRACK:
               this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
               break;
            case ALL_TRACKS:
               this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
               break;
            default:
               break;
         }
      }
   }

   /**
    * The group id selects the action and the item id carries the playlist index, as set in
    * onCreateContextMenu. An item id of -1 has no index and goes to the superclass.
    */
   @Override
   public boolean onContextItemSelected(final MenuItem menuItem) {
      final int itemId = menuItem.getItemId();
      if(itemId == -1) {
         return super.onContextItemSelected(menuItem);
      }
      final int groupId = menuItem.getGroupId();
      // Track info stores the item and shows the progress dialog. onPrepareDialog(3) then starts
      // the lookup that suits the item.
      if(groupId == 6) {
         if(this.playlist != null) {
            final AudioItem item = this.playlist.getItem(itemId);
            if(item != null) {
               item.source.isLive();
               this.pendingTrackItem = item;
               this.showDialog(3);
            }
         }
         return true;
      }
      switch(groupId) {
         // Cases 1 to 3 check the write-settings right first. Without it, the system settings
         // screen is requested, and the storage permission step follows afterwards.
         case 1: {
            if(this.ringtoneMenuEnabled) {
               if(this.canWriteSettings()) {
                  this.setSoundWithPermission(1, itemId);
               }
               else {
                  this.requestWriteSettingsPermission(1, itemId);
               }
            }
            return true;
         }
         case 2: {
            if(this.notificationMenuEnabled) {
               if(this.canWriteSettings()) {
                  this.setSoundWithPermission(2, itemId);
               }
               else {
                  this.requestWriteSettingsPermission(2, itemId);
               }
            }
            return true;
         }
         case 3: {
            if(this.alarmMenuEnabled) {
               if(this.canWriteSettings()) {
                  this.setSoundWithPermission(3, itemId);
               }
               else {
                  this.requestWriteSettingsPermission(3, itemId);
               }
            }
            return true;
         }
         case 4: {
            if(this.shareMenuEnabled) {
               Intent intent = null;
               if(this.playlist != null) {
                  final AudioItem item = this.playlist.getItem(itemId);
                  if(item != null) {
                     // The share text is the formatted track description. If that text is empty,
                     // the app's title in the same format is shared instead.
                     final String description = this.describeTrack(item);
                     String shareText;
                     if(description.length() == 0) {
                        shareText = this.getString(R.string.listening_to, AppTitles.getTitle(this, this.appNameId));
                     }
                     else {
                        shareText = description;
                     }
                     intent = new Intent("android.intent.action.SEND");
                     intent.setType("text/plain");
                     intent.putExtra("android.intent.extra.TEXT", shareText);
                  }
                  else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               }
               else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               if(intent != null) {
                  this.startActivity(intent);
               }
            }
            return true;
         }
         // Builds a play PendingIntent that the cache service may fire after the download, using
         // request codes from PendingIntentIds.next(). FLAG_IMMUTABLE prevents the receiver from
         // changing its extras, and it carries the index, playlist id, manager prefix, title and a
         // nested intent that loads this screen's playlist file.
         case 11: {
            if(this.playlist == null) {
               return true;
            }
            final AudioItem item = this.playlist.getItem(itemId);
            if(item == null || !item.isDownloadable() || item.source.isLive()) {
               return true;
            }
            final int requestCode = PendingIntentIds.next();
            final Playlist playlist = this.playlist;
            final String title = item.title;
            final Intent playIntent = new Intent("com.norberex.dev.alldj.slowremix.Song.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.norberex.dev.alldj.slowremix.Song.extra.TRACK_INDEX", itemId);
            playIntent.putExtra("com.norberex.dev.alldj.slowremix.Song.extra.PLAYER_TYPE", 0);
            if(playlist != null) {
               playIntent.putExtra("com.norberex.dev.alldj.slowremix.Song.extra.PLAYLIST_ID", playlist.id);
            }
            playIntent.putExtra("com.norberex.dev.alldj.slowremix.Song.extra.PLAYLIST_MANAGER_PREFIX", Audio485094_PlaylistManager.getActionPrefix());
            if(title != null && !title.isEmpty()) {
               playIntent.putExtra("com.norberex.dev.alldj.slowremix.Song.extra.TITLE", title);
            }
            final Intent loadIntent = Audio485094_PlaylistManager.createLoadIntent(this, "Audio485094_playlist.json");
            playIntent.putExtra("com.norberex.dev.alldj.slowremix.Song.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, PendingIntentIds.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
            final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
            if(playPendingIntent == null) {
               Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
               return true;
            }
            // A bound cache service is called directly. Otherwise a DOWNLOAD intent with autoplay
            // starts it, and both paths break out to the shared ending below.
            if(this.audioCacheService != null) {
               this.audioCacheService.download(item.uri, false, true, playPendingIntent);
               break;
            }
            final Intent intent = new Intent("com.norberex.dev.alldj.slowremix.Song.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.norberex.dev.alldj.slowremix.Song.extra.FROM_URI", item.uri);
            intent.putExtra("com.norberex.dev.alldj.slowremix.Song.extra.AUTOPLAY", true);
            intent.putExtra("com.norberex.dev.alldj.slowremix.Song.extra.AUTOPLAY_INTENT", playPendingIntent);
            this.startService(intent);
            break;
         }
         // Download without playing: a direct call when the cache service is bound, otherwise a
         // DOWNLOAD intent with autoplay false.
         case 12: {
            if(this.playlist == null) {
               return true;
            }
            final AudioItem item = this.playlist.getItem(itemId);
            if(item == null || !item.isDownloadable() || item.source.isLive()) {
               return true;
            }
            if(this.audioCacheService != null) {
               this.audioCacheService.startDownload(item.uri);
               return true;
            }
            final Intent intent = new Intent("com.norberex.dev.alldj.slowremix.Song.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.norberex.dev.alldj.slowremix.Song.extra.FROM_URI", item.uri);
            intent.putExtra("com.norberex.dev.alldj.slowremix.Song.extra.AUTOPLAY", false);
            this.startService(intent);
            return true;
         }
         // Cancel needs the bound cache service; without it, the menu choice does nothing.
         case 13: {
            if(this.playlist == null || this.audioCacheService == null) {
               return true;
            }
            final AudioItem item = this.playlist.getItem(itemId);
            if(item != null) {
               this.audioCacheService.cancelDownload(item.uri);
            }
            return true;
         }
         // Play and resume both go through playTrack, which sends the play action with this row's
         // index.
         case 14:
         case 15: {
            this.playTrack(itemId);
            break;
         }
         // Pause and stop act only when the row is the current track of the service's list and
         // that list is this screen's; otherwise they are ignored.
         case 16: {
            if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
               this.audioService.startIndex = 0;
               this.audioService.setAutoStart(false);
               this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
            return true;
         }
         case 17: {
            if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
               this.audioService.startIndex = 0;
               this.audioService.setAutoStart(false);
               this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            return true;
         }
         // For the service's current row, reset seeks to 0 and clears the cached position. For
         // other rows only the cached position is cleared, and rows are redrawn when either
         // happened.
         case 18: {
            if(this.audioService != null && this.playlist != null) {
               boolean changed = false;
               if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                  this.audioService.startIndex = 0;
                  this.audioService.setAutoStart(false);
                  this.audioService.seekTo(0);
                  if(this.audioCacheService != null) {
                     this.audioCacheService.setPosition(this.playlist.uriAt(itemId), 0);
                  }
                  changed = true;
               }
               else if(this.audioCacheService != null) {
                  this.audioCacheService.setPosition(this.playlist.uriAt(itemId), 0);
                  changed = true;
               }
               if(changed) {
                  final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                  if(adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            return true;
         }
         case 19: {
            if(this.playlist == null) {
               return true;
            }
            final AudioItem item = this.playlist.getItem(itemId);
            if(item == null) {
               return true;
            }
            if(this.audioCacheService != null) {
               this.audioCacheService.deleteCachedFile(item.uri);
               return true;
            }
            final Intent intent = new Intent("com.norberex.dev.alldj.slowremix.Song.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.norberex.dev.alldj.slowremix.Song.extra.FROM_URI", item.uri);
            this.startService(intent);
            return true;
         }
         default: {
            return super.onContextItemSelected(menuItem);
         }
      }
      // Only cases 11, 14 and 15 break out of the switch and reach these lines; every other case
      // returns inside it.
      eventName();
      this.getActivityTitleForAnalytics();
      return true;
   }

   /**
    * The controls stub is inflated before any button is looked up, so the findViewById calls that
    * follow can find play, pause, prev, next, shuffle and repeat.
    */
   @Override
   public void onCreate(final Bundle bundle) {
      super.onCreate(bundle);
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
      this.setToolbarTitle(R.string.Audio485094_activity_title);
      final ViewStub musicControlsStub = (ViewStub)this.findViewById(R.id.music_controls);
      if(musicControlsStub != null) {
         musicControlsStub.setLayoutResource(R.layout.music_controls);
         // NO_ID lets the inflated view keep the id from its own layout instead of taking one from
         // the stub.
         musicControlsStub.setInflatedId(View.NO_ID);
         if(musicControlsStub.inflate() == null) {
            musicControlsStub.setVisibility(View.GONE);
         }
      }
      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }
      if(this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }
      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }
      if(this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }
      final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
      if(prevButton != null) {
         prevButton.setOnClickListener(this);
      }
      final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
      if(nextButton != null) {
         nextButton.setOnClickListener(this);
      }
      final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if(shuffleButton != null) {
         shuffleButton.setOnClickListener(this);
      }
      final ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
      if(repeatButton != null) {
         repeatButton.setOnClickListener(this);
      }
      (this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler)).setHasFixedSize(true);
      this.recyclerView.setLayoutManager(this.layoutManager = new LinearLayoutManager(this));
      if(this.appNameId == -1) {
         this.appNameId = AppTitles.getDefaultTitleId(this);
      }
      boolean trackInfoPending;
      // A restored screen gets back its track info fields, title text and refresh flags. A
      // restored pending item counts as track info in progress.
      if(bundle != null) {
         trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
         this.showingTrackInfo = trackInfoPending;
         this.lastHtml = bundle.getString("LastBad7Html");
         this.pendingTrackItem = bundle.getParcelable("GettingTrackInfo");
         if(this.pendingTrackItem != null) {
            trackInfoPending = true;
         }
         this.trackInfoTitle = bundle.getString("TrackInfoTitle");
         this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
         this.trackInfoArtist = bundle.getString("TrackInfoArtist");
         this.trackInfoYear = bundle.getString("TrackInfoYear");
         this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
         this.trackInfoDescription = bundle.getString("TrackInfoDescription");
         this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
         this.statusText = bundle.getString("StatusText");
         if(this.statusText != null) {
            this.setTrackTitle(this.statusText);
         }
         this.refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
         this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
         this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
      }
      else {
         trackInfoPending = false;
      }
      final Intent intent = this.getIntent();
      if(intent != null) {
         // -1 when the intent has no "AutoPlayTrack" extra, in which case no track is played
         // automatically.
         this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }
      this.autoPlayPending = false;
      // On the manager's first use, an expandable track list is loaded from the saved file, and
      // the refresh action is shown. Otherwise the playlist is built from resources at once and
      // shown.
      if(!Audio485094_PlaylistManager.isInitialized(this)) {
         this.playlistExpandable = Playlist.needsExpansion(this, R.array.Audio485094_track_types, R.array.Audio485094_track_files);
         if(this.playlistExpandable) {
            this.needRefreshAction = true;
            long maxAgeMillisecs;
            // A saved list up to a day old may be used, for example one saved twelve hours ago.
            // When track info was showing or pending, 0 is passed as the maximum age.
            if(!this.showingTrackInfo && !trackInfoPending) {
               maxAgeMillisecs = DateUtils.DAY_IN_MILLIS;
            }
            else {
               maxAgeMillisecs = 0L;
            }
            this.loadPlaylist(maxAgeMillisecs);
         }
         else {
            final Playlist.Builder builder = new Playlist.Builder(this);
            builder.id = "Audio485094/playlist_916288_495624_485094";
            final Playlist.Builder resourceBuilder = builder.fromResources(this, R.array.Audio485094_track_files, R.array.Audio485094_track_titles, R.array.Audio485094_track_descriptions, R.array.Audio485094_track_types);
            resourceBuilder.type = Playlist.Type.AUTOMATIC;
            resourceBuilder.shuffleMode = this.getShuffleMode();
            resourceBuilder.repeatMode = this.getRepeatMode();
            resourceBuilder.ownerName = this.getClass().getName();
            this.playlist = resourceBuilder.build();
            this.refreshList();
         }
      }
      else {
         // With the manager already initialized, expandability is recomputed only on a fresh
         // start; a restored screen keeps its saved flags.
         if(bundle == null) {
            this.playlistExpandable = Playlist.needsExpansion(this, R.array.Audio485094_track_types, R.array.Audio485094_track_files);
            this.needRefreshAction = this.playlistExpandable;
         }
         if(Audio485094_PlaylistManager.isExpanding(this)) {
            this.startRefreshAnimation();
         }
      }
      // The volume keys adjust the music stream while this screen is in front.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
      final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
      if(defaultDisplay != null) {
         this.displayRotation = defaultDisplay.getRotation();
      }
      // Colours come from the toolbar theme until onToolbarSwatchReady supplies a swatch colour.
      this.applyTheme(-1);
   }

   /**
    * Dialog 2 shows track details and clears showingTrackInfo when closed. Dialog 3 is the
    * indeterminate progress shown during a lookup.
    */
   @Override
   protected Dialog onCreateDialog(final int id) {
      switch(id) {
         case 2: {
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(final DialogInterface dialogInterface, final int which) {
                  Audio485094.this.showingTrackInfo = false;
               }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(final DialogInterface dialogInterface) {
                  Audio485094.this.showingTrackInfo = false;
               }
            }).create();
         }
         case 3: {
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress stops the lookup and removes the dialog, so the next
            // showDialog(3) builds a new one and prepares a new lookup.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(final DialogInterface dialogInterface) {
                  if(Audio485094.this.metadataTask != null) {
                     Audio485094.this.metadataTask.cancel(true);
                     Audio485094.this.metadataTask = null;
                     Audio485094.this.pendingTrackItem = null;
                     Audio485094.this.removeDialog(3);
                  }
               }
            });
            return progressDialog;
         }
         default: {
            return super.onCreateDialog(id);
         }
      }
   }

   /**
    * The share item is shown as an icon or removed. The refresh item is kept only when needed, and
    * progress owed from before the menu existed starts now.
    */
   @Override
   public boolean onCreateOptionsMenu(final Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      if (this.shareOptionEnabled) {
         final MenuItem shareMenuItem = menu.findItem(R.id.share);
         if (shareMenuItem != null) {
            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareMenuItem != null) {
               shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      if (this.needRefreshAction) {
         this.refreshMenuItem = menu.findItem(R.id.refresh);
         if (this.refreshSpinning) {
            this.startRefreshAnimation();
         }
      } else {
         this.refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * When a delayed ad load is signalled, AdHelper is asked again to load the content ad into the
    * same layout.
    */
   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
   }

   /**
    * A running lookup is cancelled and the references are dropped before the activity goes away.
    */
   @Override
   protected void onDestroy() {
      if(this.metadataTask != null) {
         this.metadataTask.cancel(true);
         this.metadataTask = null;
      }
      this.pendingTrackItem = null;
      this.audioService = null;
      super.onDestroy();
   }

   /**
    * Refresh saves the list position and re-expands the playlist. The three repeat entries need a
    * playlist, and stop is sent only when a service is known.
    */
   @Override
   public boolean onOptionsItemSelected(final MenuItem menuItem) {
      boolean handled;
      switch(menuItem.getItemId()) {
         case R.id.goto_current_track: {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
         }
         case R.id.refresh: {
            this.savePlaybackState();
            this.expandPlaylist();
            eventName();
            this.getActivityTitleForAnalytics();
            handled = true;
            break;
         }
         case R.id.repeat_mode_all: {
            if(this.playlist != null) {
               this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            else {
               handled = false;
            }
            break;
         }
         case R.id.repeat_mode_off: {
            if(this.playlist != null) {
               this.setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            }
            else {
               handled = false;
            }
            break;
         }
         case R.id.repeat_mode_single: {
            if(this.playlist != null) {
               this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            else {
               handled = false;
            }
            break;
         }
         case R.id.share: {
            String shareText = "";
            // Share prefers the service's track: the listening_to sentence with its title, then
            // its uri when the uri may be shared. Without a service track, the list's current item
            // is described, and with neither the app title is used.
            if(this.audioService != null && this.audioService.hasTrack()) {
               final String nowPlaying = this.audioService.getTrackTitle();
               if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                  shareText = this.getString(R.string.listening_to, nowPlaying);
               }
               final AudioItem currentItem = this.audioService.getCurrentItem();
               if(currentItem != null && currentItem.isUriShareable()) {
                  if(shareText.length() > 0) {
                     shareText = shareText + " ";
                  }
                  shareText = shareText + currentItem.uri;
               }
            }
            else if(this.playlist != null && this.playlist.currentIndex() != -1) {
               shareText = this.describeTrack(this.playlist.currentItem());
            }
            String text = shareText;
            if(shareText.length() == 0) {
               text = this.getString(R.string.listening_to, AppTitles.getTitle(this, this.appNameId));
            }
            final Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", text);
            this.startActivity(intent);
            handled = true;
            break;
         }
         case R.id.shuffle_mode_off: {
            this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
         }
         case R.id.shuffle_mode_on: {
            this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
         }
         case R.id.stop: {
            if(this.audioService != null) {
               this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            handled = true;
            break;
         }
         default: {
            handled = false;
            break;
         }
      }
      if(!handled) {
         return super.onOptionsItemSelected(menuItem);
      }
      return true;
   }

   /**
    * Saves the list position and player state every time the screen leaves the foreground.
    */
   @Override
   protected void onPause() {
      super.onPause();
      this.savePlaybackState();
      this.retainingConfig = false;
   }

   /**
    * Each of the five optional sections is shown only when its text is non-empty, and an empty
    * title shows the no-title string. The saved scroll offset is applied in a posted runnable
    * after the view is laid out.
    */
   @Override
   protected void onPrepareDialog(final int id, final Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if(id == 2) {
         if(this.showingTrackInfo && this.trackInfoView != null) {
            final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if(titleText != null) {
               String text;
               if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                  text = this.trackInfoTitle;
               }
               else {
                  text = this.getString(R.string.track_has_no_title);
               }
               titleText.setText(text);
            }
            final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
               if(artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }
               if(artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }
               if(artistText != null) {
                  artistText.setText(this.trackInfoArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            }
            else {
               if(artistHeading != null) {
                  artistHeading.setVisibility(View.GONE);
               }
               if(artistLine != null) {
                  artistLine.setVisibility(View.GONE);
               }
               if(artistText != null) {
                  artistText.setVisibility(View.GONE);
               }
            }
            final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
               if(albumHeading != null) {
                  albumHeading.setVisibility(View.VISIBLE);
               }
               if(albumLine != null) {
                  albumLine.setVisibility(View.VISIBLE);
               }
               if(albumText != null) {
                  albumText.setText(this.trackInfoAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            }
            else {
               if(albumHeading != null) {
                  albumHeading.setVisibility(View.GONE);
               }
               if(albumLine != null) {
                  albumLine.setVisibility(View.GONE);
               }
               if(albumText != null) {
                  albumText.setVisibility(View.GONE);
               }
            }
            final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
               if(yearHeading != null) {
                  yearHeading.setVisibility(View.VISIBLE);
               }
               if(yearLine != null) {
                  yearLine.setVisibility(View.VISIBLE);
               }
               if(yearText != null) {
                  yearText.setText(this.trackInfoYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            }
            else {
               if(yearHeading != null) {
                  yearHeading.setVisibility(View.GONE);
               }
               if(yearLine != null) {
                  yearLine.setVisibility(View.GONE);
               }
               if(yearText != null) {
                  yearText.setVisibility(View.GONE);
               }
            }
            final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
               if(shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }
               if(shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }
               if(shoutcastText != null) {
                  shoutcastText.setText(this.trackInfoShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            }
            else {
               if(shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.GONE);
               }
               if(shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.GONE);
               }
               if(shoutcastText != null) {
                  shoutcastText.setVisibility(View.GONE);
               }
            }
            final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
               if(descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }
               if(descriptionLine != null) {
                  descriptionLine.setVisibility(View.VISIBLE);
               }
               if(descriptionText != null) {
                  descriptionText.setText(this.trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);
                  final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                  if(scrollView != null) {
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                           scrollView.scrollTo(0, Audio485094.this.trackInfoScrollY);
                        }
                     });
                  }
               }
            }
            else {
               if(descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.GONE);
               }
               if(descriptionLine != null) {
                  descriptionLine.setVisibility(View.GONE);
               }
               if(descriptionText != null) {
                  descriptionText.setVisibility(View.GONE);
               }
            }
         }
      }
      else if(id == 3) {
         // The lookup is chosen by item kind. Live streams fetch metadata unless the uri equals
         // lastHtml, assets read tags from an asset file descriptor, and anything else reads tags
         // from its uri.
         final AudioItem track = this.pendingTrackItem;
         if(track != null) {
            if(track.source.isLive()) {
               if(this.isNewHtml(track.uri)) {
                  this.pendingTrackItem = track;
                  final MetadataFetchTask fetchTask = new MetadataFetchTask(new ResultListenerAlt(this, track));
                  this.metadataTask = fetchTask;
                  fetchTask.execute(new String[] { track.uri });
                  return;
               }
               this.showTrackInfo(track, StreamMetadata.empty());
               return;
            }
            this.pendingTrackItem = track;
            final TrackInfoListener trackInfoListener = new TrackInfoListener() {
               @Override
               public void onTrackInfo(final TrackInfo info) {
                  // Tags that can't be read (null) are blanked, and a missing title falls back to the item's.
                  final TrackInfo tags = info != null ? info : new TrackInfo(null, "", "", "");
                  Audio485094.this.metadataTask = null;
                  Audio485094.this.pendingTrackItem = null;
                  Audio485094.this.removeDialog(3);
                  // A missing or empty tag title falls back to the item's own title, and the
                  // description always comes from the item.
                  Audio485094.this.trackInfoTitle = tags.title != null && tags.title.length() > 0 ? tags.title : track.title;
                  Audio485094.this.trackInfoAlbum = tags.album;
                  Audio485094.this.trackInfoArtist = tags.artist;
                  Audio485094.this.trackInfoYear = tags.year;
                  Audio485094.this.trackInfoShoutcast = "";
                  Audio485094.this.trackInfoDescription = track.description;
                  Audio485094.this.trackInfoScrollY = 0;
                  Audio485094.this.showingTrackInfo = true;
                  Audio485094.this.showDialog(2);
               }
            };
            if(track.isAsset()) {
               final AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackInfoListener);
               this.metadataTask = assetTask;
               try {
                  final String uri = track.uri;
                  final String folder = this.playlist != null ? this.playlist.folder : null;
                  // The asset path joins the playlist folder and the uri, for example folder
                  // "tracks" and uri "a.mp3" give "tracks/a.mp3". An empty or missing folder
                  // leaves the uri alone.
                  final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                  assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                  return;
               }
               catch(IOException ex) {
                  ex.printStackTrace();
                  this.metadataTask = null;
                  this.pendingTrackItem = null;
                  if(this.handler != null) {
                     this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                           Audio485094.this.showTrackInfo(track, StreamMetadata.empty());
                        }
                     });
                  }
                  return;
               }
            }
            final TrackInfoTask infoTask = new TrackInfoTask(trackInfoListener);
            this.metadataTask = infoTask;
            infoTask.execute(new String[] { track.uri });
            return;
         }
         // No item to fetch, for example after a restore without one. The progress dialog is
         // removed, and a toast shown, on a later pass of the handler, not while it is prepared.
         if(this.handler != null) {
            this.handler.post(new UnableToGetTrackInfoRunnableAlt(this));
         }
      }
   }

   /**
    * Checks the menu entries that match the saved shuffle and repeat modes each time the menu
    * opens.
    */
   @Override
   public boolean onPrepareOptionsMenu(final Menu menu) {
      final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      if(shuffleItem != null) {
         final SubMenu subMenu = shuffleItem.getSubMenu();
         if(subMenu != null) {
            final MenuItem shuffleChoice = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if(shuffleChoice != null) {
               shuffleChoice.setChecked(true);
            }
         }
      }
      final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if(repeatItem != null) {
         final SubMenu repeatSubMenu = repeatItem.getSubMenu();
         if(repeatSubMenu != null) {
            final Playlist.RepeatMode repeatMode = this.getRepeatMode();
            int itemId = R.id.repeat_mode_off;
            switch(repeatMode) {
               case ONE_TRACK:
                  itemId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  itemId = R.id.repeat_mode_all;
                  break;
               default:
                  break;
            }
            final MenuItem repeatChoice = repeatSubMenu.findItem(itemId);
            if(repeatChoice != null) {
               repeatChoice.setChecked(true);
            }
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Request codes 1 to 3 are the sound types passed by setSoundWithPermission. A grant sets that
    * sound for the stored index, while a refusal or an empty result sets nothing, and the pending
    * values are cleared in every case.
    */
   @Override
   public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
      switch(requestCode) {
         case 1: {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         }
         case 2: {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         }
         case 3: {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         }
         default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
         }
      }
      this.pendingPermissionType = -1;
      this.pendingTrackIndex = -1;
   }

   /**
    * An expandable list is refreshed on return to this screen. An EXPANDED status triggers
    * expansion again, and a SAVED status loads the file if it is at most a day old.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if(this.playlistExpandable) {
         AdHelper.onActivityRestart();
         final PlaylistStatus status = Audio485094_PlaylistManager.readStatus(this);
         if(status == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
            return;
         }
         if(status == PlaylistStatus.SAVED) {
            this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(final Bundle bundle) {
      super.onRestoreInstanceState(bundle);
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      this.retainingConfig = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * The scroll offset is captured only while the info dialog is showing. The keys match those
    * onCreate reads back.
    */
   @Override
   public void onSaveInstanceState(final Bundle bundle) {
      super.onSaveInstanceState(bundle);
      if(this.pendingTrackItem != null) {
         bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
      }
      bundle.putString("LastBad7Html", this.lastHtml);
      bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      if(this.showingTrackInfo && this.trackInfoView != null) {
         final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
         if(scrollView != null) {
            this.trackInfoScrollY = scrollView.getScrollY();
            bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }
      bundle.putString("TrackInfoTitle", this.trackInfoTitle);
      bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
      bundle.putString("TrackInfoArtist", this.trackInfoArtist);
      bundle.putString("TrackInfoYear", this.trackInfoYear);
      bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      bundle.putString("TrackInfoDescription", this.trackInfoDescription);
      bundle.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
      bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
      bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      bundle.putString("StatusText", this.statusText);
   }

   /**
    * Binds the playback service with its START action unless connected or already binding, then
    * binds the cache service and registers the four receivers. The UI refresh at the end shows "no
    * track" until onServiceConnected refreshes it again.
    */
   @Override
   protected void onStart() {
      super.onStart();
      this.playlistSource = PodcastPreferences.getPlaylistSource(this);
      if(!this.audioServiceConnected && !this.audioBinding) {
         this.audioBinding = true;
         final Intent audioIntent = new Intent("com.norberex.dev.alldj.slowremix.Song.audio.action.START", null, this, AudioService.class);
         audioIntent.putExtra("com.norberex.dev.alldj.slowremix.Song.extra.PLAYER_TYPE", 0);
         this.bindService(audioIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
      if(!this.audioCacheServiceConnected) {
         this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
      }
      if(this.audioReceiver == null) {
         final IntentFilter filter = new IntentFilter("com.norberex.dev.alldj.slowremix.Song.broadcast.STATE_CHANGED");
         filter.addAction("com.norberex.dev.alldj.slowremix.Song.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.norberex.dev.alldj.slowremix.Song.broadcast.POSITION_CHANGED");
         filter.addAction("com.norberex.dev.alldj.slowremix.Song.broadcast.TRACK_CHANGED");
         filter.addAction("com.norberex.dev.alldj.slowremix.Song.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.audioReceiver = new AudioServiceReceiver();
         if(this.audioReceiver != null) {
            this.broadcastManager.registerReceiver(this.audioReceiver, filter);
         }
      }
      if(this.ringtoneReceiver == null) {
         final IntentFilter filter = new IntentFilter("com.norberex.dev.alldj.slowremix.Song.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.norberex.dev.alldj.slowremix.Song.SetRingtoneService.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.ringtoneReceiver = new SetRingtoneReceiver();
         if(this.ringtoneReceiver != null) {
            this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
         }
      }
      if(this.cacheReceiver == null) {
         final IntentFilter filter = new IntentFilter("com.norberex.dev.alldj.slowremix.Song.AudioCache.broadcast.STATUS_CHANGE");
         filter.addAction("com.norberex.dev.alldj.slowremix.Song.AudioCache.broadcast.LOADED");
         filter.addAction("com.norberex.dev.alldj.slowremix.Song.AudioCache.broadcast.DOWNLOADED");
         filter.addAction("com.norberex.dev.alldj.slowremix.Song.AudioCache.broadcast.DELETED");
         filter.addCategory("android.intent.category.DEFAULT");
         this.cacheReceiver = new AudioCacheServiceReceiver();
         this.broadcastManager.registerReceiver(this.cacheReceiver, filter);
      }
      if(this.playlistReceiver == null) {
         final IntentFilter filter = new IntentFilter("com.norberex.dev.alldj.slowremix.Song.Audio485094.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.norberex.dev.alldj.slowremix.Song.Audio485094.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.norberex.dev.alldj.slowremix.Song.Audio485094.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.norberex.dev.alldj.slowremix.Song.Audio485094.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.norberex.dev.alldj.slowremix.Song.Audio485094.PlaylistManager.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.playlistReceiver = new PlaylistManagerReceiver();
         if(this.playlistReceiver != null) {
            this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
         }
      }
      this.refreshPlaybackUi();
   }

   /**
    * Saves an expandable list unless a save is already running, and cancels the cache sync.
    * audioBinding rather than the connected flag decides the unbind, so a bind still pending is
    * undone too.
    */
   @Override
   protected void onStop() {
      super.onStop();
      if(this.playlistExpandable && !Audio485094_PlaylistManager.isSaving(this)) {
         this.savePlaylist();
      }
      if(this.cacheSyncTask != null) {
         this.cacheSyncTask.cancel(true);
         this.cacheSyncTask = null;
      }
      if(this.audioBinding) {
         this.unbindService(this.audioServiceConnection);
         this.audioServiceConnected = false;
         this.audioBinding = false;
      }
      if(this.audioCacheServiceConnected) {
         this.unbindService(this.cacheServiceConnection);
         this.audioCacheServiceConnected = false;
      }
      if(this.audioReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.audioReceiver);
         this.audioReceiver = null;
      }
      if(this.ringtoneReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
         this.ringtoneReceiver = null;
      }
      if(this.cacheReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.cacheReceiver);
         this.cacheReceiver = null;
      }
      if(this.playlistReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.playlistReceiver);
         this.playlistReceiver = null;
      }
      // Cached views are dropped so they are looked up again after a restart, and the refresh
      // animation is stopped along with its owed flag.
      this.titleView = null;
      this.seekBar = null;
      this.stopRefreshAnimation();
   }

   /**
    * A background of -1 means no swatch colour, so the bar keeps its colour; the active colour is
    * applied either way.
    */
   @Override
   protected void onToolbarSwatchReady(final int background, final int activeColor) {
      if(background != -1) {
         this.toolbarColor = background;
         final LinearLayout musicControlsLayout = (LinearLayout)this.findViewById(R.id.music_controls);
         if(musicControlsLayout != null) {
            musicControlsLayout.setBackgroundColor(this.toolbarColor);
         }
      }
      this.applyTheme(activeColor);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      public SetRingtoneReceiver() {
         super();
      }

      @Override
      public void onReceive(final Context context, final Intent intent) {
         final String action = intent.getAction();
         if(!"com.norberex.dev.alldj.slowremix.Song.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.norberex.dev.alldj.slowremix.Song.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   /**
    * Handles the playlist manager's broadcasts. A loaded or expanded list replaces this screen's
    * list, and a NOT_LOADED result starts expansion from resources.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      public PlaylistManagerReceiver() {
         super();
      }

      @Override
      public void onReceive(final Context context, final Intent intent) {
         final String action = intent.getAction();
         if("com.norberex.dev.alldj.slowremix.Song.Audio485094.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            boolean updateService = true;
            // updateService is decided against the old list before it is replaced. A service
            // holding another owner's list is left alone, while one with no list or the same list
            // is updated.
            if(Audio485094.this.audioService == null || (Audio485094.this.audioService.getPlaylist() != null && !Audio485094.this.audioService.getPlaylist().isSameAs(Audio485094.this.playlist))) {
               updateService = false;
            }
            // The saved modes are read before the list changes, so the new list takes them instead
            // of whatever modes the file held.
            final Playlist.RepeatMode repeatMode = Audio485094.this.getRepeatMode();
            final Playlist.ShuffleMode shuffleMode = Audio485094.this.getShuffleMode();
            final Playlist loaded = Audio485094_PlaylistManager.getLoadedPlaylist();
            if(loaded != null) {
               Audio485094.this.playlist = loaded;
               Audio485094.this.playlist.repeatMode = repeatMode;
               Audio485094.this.playlist.shuffleMode = shuffleMode;
               // The service is synced first, then the rows are rebound, which may auto-play, and
               // the list is saved.
               Audio485094.this.syncServicePlaylist(Audio485094.this.playlist);
               Audio485094.this.refreshList();
               Audio485094.this.updateModeIndicators();
               Audio485094.this.savePlaylist();
               if(updateService) {
                  Audio485094.this.audioService.setPlaylist(Audio485094.this.playlist);
                  Audio485094.this.audioService.startIndex = 0;
               }
               Audio485094.this.refreshPlaybackUi();
               if(Audio485094.this.audioService != null && Audio485094.this.isPlayingCurrentPlaylist() && Audio485094.this.audioService.getState() == AudioService.State.Paused) {
                  Audio485094.this.startBlinking();
               }
            }
            return;
         }
         if("com.norberex.dev.alldj.slowremix.Song.Audio485094.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            Audio485094.this.expandPlaylist();
            return;
         }
         // Same handling as for a loaded list but without saving, since expandPlaylist asked the
         // manager to save afterwards. The refresh progress stops even when no list came back.
         if("com.norberex.dev.alldj.slowremix.Song.Audio485094.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean updateService = true;
            if(Audio485094.this.audioService == null || (Audio485094.this.audioService.getPlaylist() != null && !Audio485094.this.audioService.getPlaylist().isSameAs(Audio485094.this.playlist))) {
               updateService = false;
            }
            final Playlist.RepeatMode repeatMode = Audio485094.this.getRepeatMode();
            final Playlist.ShuffleMode shuffleMode = Audio485094.this.getShuffleMode();
            final Playlist expanded = Audio485094_PlaylistManager.getLoadedPlaylist();
            if(expanded != null) {
               Audio485094.this.playlist = expanded;
               Audio485094.this.playlist.repeatMode = repeatMode;
               Audio485094.this.playlist.shuffleMode = shuffleMode;
               Audio485094.this.syncServicePlaylist(Audio485094.this.playlist);
               Audio485094.this.refreshList();
               Audio485094.this.updateModeIndicators();
               if(updateService) {
                  Audio485094.this.audioService.setPlaylist(Audio485094.this.playlist);
                  Audio485094.this.audioService.startIndex = 0;
               }
            }
            Audio485094.this.stopRefreshAnimation();
            return;
         }
         if(!"com.norberex.dev.alldj.slowremix.Song.Audio485094.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
               && "com.norberex.dev.alldj.slowremix.Song.Audio485094.PlaylistManager.broadcast.ERROR".equals(action)) {
            // The status extra names a PlaylistStatus constant, and valueOf throws for any other
            // text. Only ERROR_EXPANDING changes anything here, by stopping the refresh progress.
            final String statusName = intent.getStringExtra("com.norberex.dev.alldj.slowremix.Song.PlaylistManager.extra.STATUS");
            if(statusName != null) {
               switch(PlaylistStatus.valueOf(statusName)) {
                  case ERROR_SAVING:
                  case ERROR_LOADING:
                     break;
                  case ERROR_EXPANDING:
                     Audio485094.this.stopRefreshAnimation();
                     return;
                  default:
                     return;
               }
            }
         }
      }
   }

   /**
    * Any of the four cache broadcasts restarts the whole sync, which cancels the one still
    * running.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      public AudioCacheServiceReceiver() {
         super();
      }

      @Override
      public void onReceive(final Context context, final Intent intent) {
         // A cache entry changed: the rows' statuses are reconciled again.
         Audio485094.this.startCacheSync();
      }
   }

   /**
    * Ignores every broadcast while the service plays a list other than this screen's, so another
    * screen's playback never changes these controls.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      public AudioServiceReceiver() {
         super();
      }

      @Override
      public void onReceive(final Context context, final Intent intent) {
         final String action = intent.getAction();
         if(!Audio485094.this.isPlayingCurrentPlaylist()) {
            return;
         }
         if("com.norberex.dev.alldj.slowremix.Song.broadcast.STATE_CHANGED".equals(action)) {
            final String state = intent.getStringExtra("com.norberex.dev.alldj.slowremix.Song.extra.STATE");
            intent.getIntExtra("com.norberex.dev.alldj.slowremix.Song.extra.PLAYER_TYPE", 0);
            // State.valueOf requires the STATE extra to hold an enum name.
            switch(AudioService.State.valueOf(state)) {
               // Preparing shows the new title and the pause button, stops blinking and resets the
               // time. Playing refreshes the controls, and Paused shows play and starts blinking.
               case Preparing: {
                  if(Audio485094.this.audioService != null) {
                     Audio485094.this.setTrackTitle(Audio485094.this.audioService.getTrackTitle());
                  }
                  Audio485094.this.updatePlayPauseButtons(true);
                  Audio485094.this.stopBlinking();
                  if(Audio485094.this.seekBar != null) {
                     Audio485094.this.seekBar.setProgress(0);
                  }
                  Audio485094.this.setCurrentTimeText("0:00");
                  break;
               }
               // Stopped resets the progress and clears a real title to empty text, but leaves the
               // no_track placeholder as it is.
               case Stopped: {
                  Audio485094.this.resetProgress();
                  Audio485094.this.updatePlayPauseButtons(false);
                  Audio485094.this.stopBlinking();
                  if(Audio485094.this.statusText != null && !Audio485094.this.statusText.equals(Audio485094.this.getString(R.string.no_track))) {
                     Audio485094.this.setTrackTitle("");
                  }
                  break;
               }
               case Playing: {
                  Audio485094.this.refreshPlaybackUi();
                  Audio485094.this.updatePlayPauseButtons(true);
                  Audio485094.this.stopBlinking();
                  break;
               }
               case Paused: {
                  Audio485094.this.updatePlayPauseButtons(false);
                  Audio485094.this.startBlinking();
                  break;
               }
               default:
                  break;
            }
            // Rows are redrawn after each state change so the highlighted track and its status
            // follow the service.
            final RecyclerView.Adapter adapter = Audio485094.this.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
         else if("com.norberex.dev.alldj.slowremix.Song.broadcast.POSITION_CHANGED".equals(action)) {
            // The broadcast position moves the seek bar and label at once, without waiting for the
            // next poll.
            if(Audio485094.this.seekBar != null) {
               final int position = intent.getIntExtra("com.norberex.dev.alldj.slowremix.Song.extra.SEEK_POSITION", 0);
               Audio485094.this.seekBar.setProgress(position);
               Audio485094.this.setCurrentTimeText(TimeFormatter.format(position));
            }
         }
         else if("com.norberex.dev.alldj.slowremix.Song.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            // Empty text shows the placeholder. Non-empty text arriving while stopped with a real
            // title shown clears the title instead, so a stopped player does not keep a stale
            // name.
            String nowPlayingText = intent.getStringExtra("com.norberex.dev.alldj.slowremix.Song.extra.NOW_PLAYING_TEXT");
            if(nowPlayingText == null || nowPlayingText.length() == 0) {
               nowPlayingText = Audio485094.this.getString(R.string.no_track);
            }
            else if(Audio485094.this.audioService != null && Audio485094.this.audioService.getState() == AudioService.State.Stopped && Audio485094.this.statusText != null && !Audio485094.this.statusText.equals(Audio485094.this.getString(R.string.no_track))) {
               nowPlayingText = "";
            }
            Audio485094.this.setTrackTitle(nowPlayingText);
         }
         else if(!"com.norberex.dev.alldj.slowremix.Song.broadcast.TRACK_CHANGED".equals(action)) {
            // An error message replaces the title; TRACK_CHANGED and broadcasts without a message
            // leave it as it is.
            if("com.norberex.dev.alldj.slowremix.Song.broadcast.ERROR".equals(action)) {
               final String errorMessage = intent.getStringExtra("com.norberex.dev.alldj.slowremix.Song.extra.ERROR_MESSAGE");
               if(errorMessage != null) {
                  Audio485094.this.setTrackTitle(errorMessage);
               }
            }
         }
      }
   }

   /**
    * Reconciles each row's cache entry on a worker thread, reading the owner's playlist and both
    * services. It returns whether any entry changed, and onPostExecute then redraws the rows.
    */
   final class CacheSyncTask extends AsyncTask {
      Audio485094 owner;

      @Override
      protected final Object doInBackground(final Object[] array) {
         final Playlist playlist = this.owner.playlist;
         boolean changed = false;
         if(playlist != null && this.owner.audioCacheService != null) {
            final boolean cachingEnabled = CachePreferences.isCachingEnabled();
            final boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
            if(this.owner.audioService != null) {
               final boolean isCurrent = this.owner.playlist.isSameAs(this.owner.audioService.getPlaylist());
               // When the service plays another list, the current item is AudioItem.empty(), so no
               // row is treated as the playing track.
               final AudioItem currentItem = isCurrent ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
               final int count = this.owner.playlist.size();
               // The loop checks isCancelled before each row, so a cancel from startCacheSync or
               // onStop ends it between items.
               for(int i = 0; i < count && !this.isCancelled(); i++) {
                  final AudioItem track = this.owner.playlist.getItem(i);
                  if(track != null) {
                     final String uri = track.uri;
                     final boolean isCurrentTrack = track.isSameTrack(currentItem);
                     if(this.owner.audioCacheService.containsEntry(uri)) {
                        final CacheItem cacheItem = this.owner.audioCacheService.getItem(uri);
                        if(cacheItem.inUse) {
                           // A file marked in use is released when caching is off or the file is
                           // gone. A finished download becomes in use if its file is present, and
                           // otherwise its status is reset to NONE.
                           if(!(cachingEnabled && this.owner.isCachedFileAvailable(cacheItem.filePath))) {
                              this.owner.audioCacheService.setInUse(uri, false);
                              changed = true;
                           }
                        }
                        else if(cacheItem.status == CacheItem.Status.DOWNLOADED) {
                           if(cachingEnabled && this.owner.isCachedFileAvailable(cacheItem.filePath)) {
                              this.owner.audioCacheService.setInUse(uri, true);
                           }
                           else {
                              this.owner.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                           }
                           changed = true;
                        }
                        final CacheItem.Status status = cacheItem.status;
                        // With auto-download on, a queued downloadable non-live track starts
                        // downloading. Otherwise a PLAYING or STREAMING mark left on a track that
                        // is not current is set to STOPPED.
                        if(autoDownload && status == CacheItem.Status.QUEUED) {
                           if(track.isDownloadable() && !track.source.isLive()) {
                              this.owner.audioCacheService.startDownload(track.uri);
                           }
                        }
                        else if((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!isCurrent || !isCurrentTrack)) {
                           this.owner.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                           changed = true;
                        }
                     }
                     // The service's current track gets STREAMING, PLAYING or PAUSED to match the
                     // service. A current track in any other state keeps its entry unchanged.
                     if(isCurrent && isCurrentTrack) {
                        CacheItem.Status newStatus;
                        if(this.owner.audioService.isPlaying()) {
                           if(this.owner.audioService.isStreaming()) {
                              newStatus = CacheItem.Status.STREAMING;
                           }
                           else {
                              newStatus = CacheItem.Status.PLAYING;
                           }
                        }
                        else {
                           if(!this.owner.audioService.isPaused()) {
                              continue;
                           }
                           newStatus = CacheItem.Status.PAUSED;
                        }
                        this.owner.audioCacheService.setStatus(uri, newStatus);
                        changed = true;
                     }
                  }
               }
            }
            else {
               // Without a playback service, only the in-use and downloaded checks run, and no
               // play status is touched.
               final int count = this.owner.playlist.size();
               for(int i = 0; i < count && !this.isCancelled(); i++) {
                  final AudioItem track = this.owner.playlist.getItem(i);
                  if(track != null) {
                     final String uri = track.uri;
                     if(this.owner.audioCacheService.containsEntry(uri)) {
                        final CacheItem cacheItem = this.owner.audioCacheService.getItem(uri);
                        if(cacheItem.inUse) {
                           if(cachingEnabled && this.owner.isCachedFileAvailable(cacheItem.filePath)) {
                              continue;
                           }
                           this.owner.audioCacheService.setInUse(uri, false);
                        }
                        else {
                           if(cacheItem.status != CacheItem.Status.DOWNLOADED) {
                              continue;
                           }
                           if(cachingEnabled && this.owner.isCachedFileAvailable(cacheItem.filePath)) {
                              this.owner.audioCacheService.setInUse(uri, true);
                           }
                           else {
                              this.owner.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                           }
                        }
                        changed = true;
                     }
                  }
               }
            }
         }
         else if(this.owner.playlist != null) {
            final AudioCacheService service = this.owner.audioCacheService;
         }
         return new Boolean(changed);
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(final Object o) {
         final Boolean changed = (Boolean)o;
         // A cancelled task or one that changed nothing leaves the rows as drawn.
         if(!this.isCancelled() && changed && this.owner.recyclerView != null) {
            final RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }
}
