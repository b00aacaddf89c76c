/*
 * An IntentService, so onHandleIntent runs on a worker thread, one intent at a time. openAudio
 * picks the source stream, addSound inserts a media store row and yields its content Uri, copy
 * streams the bytes into that Uri, and only then is the Uri made the default for the type. Any
 * IOException or RuntimeException on that path ends in the error broadcast, otherwise the success
 * broadcast is sent. Extra and action names all share the class-name prefix, which is also how
 * callers build them.
 */
package com.norberex.dev.alldj.slowremix.Song;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to the shared folder of a sound type, registers it with the media store as that
 * kind of sound and makes it the default one. The screens get RINGTONE_SET or ERROR back as a
 * local broadcast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Set in onCreate, which runs before any onHandleIntent, so broadcast can always use it.
     */
    private LocalBroadcastManager broadcastManager;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing item is null here; openAudio then throws NullPointerException, which the catch
        // below turns into the error broadcast.
        AudioItem audioItem = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // 1 ringtone, 2 notification, 4 alarm (the RingtoneManager types).
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        try {
            // The source is opened before the row is inserted, so a source that cannot be read
            // fails without leaving a media store row behind.
            InputStream in = openAudio(audioItem, folder);
            try {
                Uri uri = addSound(audioItem, type);
                try {
                    // copy closes the output stream itself, on success and on failure.
                    copy(in, getContentResolver().openOutputStream(uri));
                } catch (IOException | RuntimeException ex) {
                    // The row of a partly written copy goes with it.
                    getContentResolver().delete(uri, null, null);
                    // Rethrown so the outer finally still closes the input and the outer catch
                    // sends the error broadcast.
                    throw ex;
                }

                // Reached only after the copy is complete, so the default never points at a partly
                // written file.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            } finally {
                // Runs on every path once the source is open, including a refused insert.
                in.close();
            }
        } catch (IOException | RuntimeException ex) {
            ex.printStackTrace();

            broadcast(BROADCAST_ERROR);
            // Returning here keeps the success broadcast from following the error one.
            return;
        }

        broadcast(BROADCAST_RINGTONE_SET);
    }

    /**
     * The asset under the folder, else the file cached for the address, else the remote file
     * itself.
     */
    private InputStream openAudio(AudioItem audioItem, String folder) throws IOException {
        if (audioItem.isAsset()) {
            // Null or empty folder means the uri is the asset path itself; folder "audio" with uri
            // "slow_tone.wav" opens "audio/slow_tone.wav".
            return getAssets().open(folder != null && !"".equals(folder)
                    ? folder + "/" + audioItem.uri : audioItem.uri);
        }
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILENAME);
        // Both the map entry and the file on disk are checked, since an entry can outlive its
        // file; in that case the remote address is read instead.
        if (cacheMap != null && cacheMap.hasFile(audioItem.uri)
                && new File(cacheMap.getFilePath(audioItem.uri)).exists()) {
            return new FileInputStream(cacheMap.getFilePath(audioItem.uri));
        }
        return new URL(audioItem.uri).openStream();
    }

    /**
     * Adds a media store row for a file of the track's name in the shared folder of the sound
     * type, flagged as that kind of sound. From Android 10 the media store places the file itself.
     */
    private Uri addSound(AudioItem audioItem, int type) throws IOException {
        String name = Uri.parse(audioItem.uri).getLastPathSegment();
        String directory = getSoundDirectory(type);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, audioItem.title);
        // MimeTypeMap returns null for an extension it does not know, and that null is stored in
        // the column.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        // For the three known types exactly one of these flags is true; IS_MUSIC is false for all
        // of them.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // From Q the provider places the file from RELATIVE_PATH; older versions need the absolute
        // DATA path built below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // mkdirs also returns false when the folder already exists, so its result is not
            // checked; a failed write surfaces later as an exception.
            dir.mkdirs();
            values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
        }

        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // insert returns null when the provider refuses the row; an IOException routes that into
        // the error broadcast.
        if (uri == null) {
            throw new IOException("Media store refused " + name);
        }
        return uri;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 only at end of stream and may fill less than the buffer, so exactly
            // count bytes are written each time.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // Only the output is closed here; the caller owns and closes the input.
            out.close();
        }
    }

    /**
     * Notification and alarm have their own public folders; every other value, ringtone included,
     * goes to the ringtones folder.
     */
    private static String getSoundDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    private void broadcast(String action) {
        Intent intent = new Intent(action);
        // A category on the intent must be listed in a receiver's IntentFilter for it to match, so
        // receivers must register CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /** The cache file that the screens share (AudioCacheService.selectFile). */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * The class's full name plus a dot; callers build the same keys, e.g. PREFIX + "AUDIO_ITEM".
     */
    private static final String PREFIX = "com.norberex.dev.alldj.slowremix.Song.SetRingtoneService.";

    /**
     * Package-private so screens in this package can fill the starting intent.
     */
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";

    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";
}
