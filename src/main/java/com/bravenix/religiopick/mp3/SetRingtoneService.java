package com.bravenix.religiopick.mp3;

import android.app.IntentService;
import android.content.ContentResolver;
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
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the phone's ringtone, notification or alarm sound: copies it (a bundled asset, or
 * the file at its web address) into the public folder for that sound, adds it to the MediaStore
 * as such and sets it as the default. Broadcasts RINGTONE_SET when done, ERROR when it could not.
 * From Android 10 the MediaStore makes the file in that folder and the copy is written through it.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.bravenix.religiopick.mp3.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Any type other than notification or alarm is treated as a ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        String directory;
        String flag;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flag = MediaStore.Audio.Media.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                flag = MediaStore.Audio.Media.IS_ALARM;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                flag = MediaStore.Audio.Media.IS_RINGTONE;
                break;
        }

        // The file name is the address's last segment; for an asset, the url is a path relative to
        // the folder.
        String name = Uri.parse(item.url).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        values.put(flag, true);

        ContentResolver resolver = getContentResolver();
        Uri uri = null;
        try (InputStream in = open(item, folder)) {
            // DISPLAY_NAME and RELATIVE_PATH exist only from API 29; before that, the row points
            // at the file through DATA.
            if (Build.VERSION.SDK_INT >= 29) {
                // The store makes the file in the public folder and hands it out to be written
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = insert(values);
                copy(in, resolver.openOutputStream(uri));
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File file = new File(dir, name);
                copy(in, new FileOutputStream(file));
                // Before 29 the file is written first, and the row is added afterwards to point at
                // it.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = insert(values);
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (uri != null) {
                // A row whose file was not written in full
                resolver.delete(uri, null, null);
            }
            send("ERROR");
            return;
        }

        // uri is not null here, because insert throws on null.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        send("RINGTONE_SET");
    }

    /** The track's bytes: an asset lies under the playlist's folder when it has one. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // An empty folder counts as none, so the path does not start with "/".
            String path = folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url;
            return getAssets().open(path);
        }
        return new URL(item.url).openStream();
    }

    /** Adds a row to the store's audio, which lies on external storage like the public folders. */
    private Uri insert(ContentValues values) throws IOException {
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IOException("Not added to the media store: " + values);
        }
        return uri;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Closes the output even when a write fails; the input is closed by the caller's try.
        try (OutputStream output = out) {
            byte[] buffer = new byte[8192];
            // Stops at -1, the end of the stream. A read into a non-empty buffer blocks rather
            // than return 0.
            for (int n; (n = in.read(buffer)) > 0; ) {
                output.write(buffer, 0, n);
            }
        }
    }

    private void send(String action) {
        Intent intent = new Intent(PREFIX + action);
        // A receiver's filter must list this category, or the broadcast does not match it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
