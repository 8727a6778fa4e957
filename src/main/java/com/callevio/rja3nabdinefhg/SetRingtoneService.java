/*
 * Handles one request per intent on the IntentService worker thread. onHandleIntent reads the
 * item, the assets folder and a RingtoneManager type from the extras and passes them to setSound,
 * and the outcome becomes one of two broadcasts. setSound maps the type to a public folder and a
 * media-store flag column, opens a source stream, copies it out through copy, and finally calls
 * RingtoneManager.setActualDefaultRingtoneUri. getMimeType supplies the MIME type stored with the
 * entry.
 */
package com.callevio.rja3nabdinefhg;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Sets a track as the default ringtone, notification or alarm sound. The track's audio (an asset,
 * the file the cache holds, or else the remote file at its address) is copied to the public
 * ringtones, notifications or alarms folder, registered with the media store and made the default
 * of its type. RINGTONE_SET is broadcast on success, ERROR when any step fails. Before Android 10
 * the file is written directly and registered by its path; from Android 10 on (scoped storage)
 * the media store entry is created first and the audio is written through it.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Extra keys and broadcast actions are prefixed with the class name to keep them distinct from
     * other intents' keys.
     */
    public static final String EXTRA_AUDIO_ITEM = "com.callevio.rja3nabdinefhg.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.callevio.rja3nabdinefhg.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.callevio.rja3nabdinefhg.SetRingtoneService.RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = "com.callevio.rja3nabdinefhg.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.callevio.rja3nabdinefhg.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean set = false;
        if (intent != null) {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            // A missing type gives -1, which matches no RingtoneManager type, so setSound returns
            // false and ERROR is broadcast.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
            if (item != null) {
                try {
                    set = setSound(item, folder, type);
                } catch (IOException | RuntimeException e) {
                    set = false;
                }
            }
        }
        Intent result = new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        // Every category of an intent has to appear in a receiver's filter, so receivers must list
        // CATEGORY_DEFAULT to get these broadcasts.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }

    /**
     * Copies the item's audio, registers it and makes it the default sound of the type.
     *
     * @return false when the type is unknown or the media store refused the file
     */
    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        String flagColumn;
        // The type picks both the target folder and the IS_* column that is set to true;
        // TYPE_ALARM, for example, gives the Alarms folder and IS_ALARM.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                flagColumn = MediaStore.Audio.Media.IS_RINGTONE;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flagColumn = MediaStore.Audio.Media.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                flagColumn = MediaStore.Audio.Media.IS_ALARM;
                break;
            default:
                return false;
        }

        // The stored file name is the uri's last path segment, so "shows/ep1.mp3" gives "ep1.mp3";
        // a uri with no path segment ends with false.
        String fileName = Uri.parse(item.uri).getLastPathSegment();
        if (fileName == null) {
            return false;
        }

        // The source is opened before anything is written, so a missing asset or an unreachable
        // address fails without creating a media entry; the finally below closes it.
        InputStream in;
        if (item.isAsset()) {
            // Folder "sounds" and uri "a.wav" give the asset "sounds/a.wav".
            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
            in = getAssets().open(assetPath);
        } else {
            // A remote track that the cache holds no file for is read from its address.
            File cached = new File(new AudioCacheMap().generatePath(item.uri));
            in = cached.exists() ? new FileInputStream(cached) : new URL(item.uri).openStream();
        }

        // Exactly one of the three flags is true, the one named by flagColumn; the others are
        // stored as false.
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(fileName));
        values.put(MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_RINGTONE.equals(flagColumn));
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_NOTIFICATION.equals(flagColumn));
        values.put(MediaStore.Audio.Media.IS_ALARM, MediaStore.Audio.Media.IS_ALARM.equals(flagColumn));
        ContentResolver resolver = getContentResolver();
        Uri uri;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the media store refuses a _data path and creates the file itself
                // in the public folder, e.g. Ringtones/a.wav; the audio is written through it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                // The inserted entry's content uri both receives the audio and becomes the default
                // sound.
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    return false;
                }
                try {
                    OutputStream out = resolver.openOutputStream(uri);
                    // openOutputStream can return null; that is turned into an IOException so the
                    // entry is deleted like on any other write failure.
                    if (out == null) {
                        throw new IOException("Cannot write " + uri);
                    }
                    copy(in, out);
                } catch (IOException e) {
                    // Leave no empty entry behind.
                    resolver.delete(uri, null, null);
                    throw e;
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The public folder is created when missing; only a failed mkdirs on a folder that
                // does not exist is an error.
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Cannot create " + dir);
                }
                File target = new File(dir, fileName);
                // A file of the same name already in the folder is overwritten; copy closes the
                // FileOutputStream.
                copy(in, new FileOutputStream(target));
                String path = target.getAbsolutePath();
                values.put(MediaStore.MediaColumns.DATA, path);
                // The file is registered by its absolute path, and the content uri is chosen for
                // the storage volume that path lies on.
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
                if (uri == null) {
                    return false;
                }
            }
        } finally {
            // Closes the source on every path, including the early returns when insert gives null.
            in.close();
        }
        // Reached only with a non-null uri; the same type constant that chose the folder selects
        // which default is replaced.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }

    /**
     * Copies in to out and closes out.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Only out is closed here; in belongs to the caller, which closes it in its own finally.
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    /**
     * The MIME type of an audio file name, from its extension: "a.wav" gives audio/x-wav and
     * "a.mp3" audio/mpeg.
     */
    static String getMimeType(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // The last dot is used, so "a.b.MP3" gives "mp3" after Locale.US lowercasing.
        String extension = dot >= 0 ? fileName.substring(dot + 1).toLowerCase(Locale.US) : "";
        // The common audio extensions are mapped directly, without consulting the platform table.
        switch (extension) {
            case "wav":
                return "audio/x-wav";
            case "mp3":
                return "audio/mpeg";
            case "ogg":
                return "audio/ogg";
            case "m4a":
                return "audio/mp4";
            default:
                // Other extensions go to the platform's MimeTypeMap; if it has no entry, the
                // result is "audio/" plus the extension, so "flac" without a mapping gives
                // "audio/flac".
                String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                return type != null ? type : "audio/" + extension;
        }
    }
}
