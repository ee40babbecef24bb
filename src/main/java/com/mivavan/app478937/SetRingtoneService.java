/*
 * Each request runs on the IntentService's worker thread, one at a time. onHandleIntent reads the
 * track, its asset folder and the sound type from extras. copyToMediaStore then creates a media
 * store entry and copies the bytes into it, and only after that is the entry made the default. Any
 * IOException or RuntimeException along the way replaces the success broadcast with the ERROR one,
 * so one result is sent per request.
 */
package com.mivavan.app478937;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to the shared Ringtones, Notifications or Alarms folder, adds it to the media
 * store and makes it the default sound of that type (RingtoneManager.TYPE_RINGTONE,
 * TYPE_NOTIFICATION or TYPE_ALARM); reports RINGTONE_SET or ERROR by local broadcast.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.mivavan.app478937.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.mivavan.app478937.SetRingtoneService.AUDIO_FOLDER");
        // A request without a type extra is treated as a ringtone.
        int type = intent.getIntExtra("com.mivavan.app478937.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        Intent result = new Intent("com.mivavan.app478937.SetRingtoneService.RINGTONE_SET");
        try {
            Uri uri = copyToMediaStore(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            // Reached only after setActualDefaultRingtoneUri returned, so every success broadcast
            // carries the new entry's uri.
            result.putExtra("com.mivavan.app478937.SetRingtoneService.URI", uri.toString());
        } catch (IOException | RuntimeException e) {
            result = new Intent("com.mivavan.app478937.SetRingtoneService.ERROR");
            // String.valueOf turns a null message into "null", so the extra is always a string.
            result.putExtra("com.mivavan.app478937.SetRingtoneService.MESSAGE", String.valueOf(e.getMessage()));
        }
        // Added to both outcomes; a receiver's intent filter must list CATEGORY_DEFAULT to match.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private Uri copyToMediaStore(AudioItem item, String folder, int type) throws IOException {
        // NOTIFICATION goes to the Notifications folder and ALARM to Alarms; any other type goes
        // to Ringtones.
        String dir = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The file name is the url's last path segment, for example "sounds/bell.mp3" gives
        // "bell.mp3".
        String name = Uri.parse(item.url).getLastPathSegment();

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

        File file = null;
        // From Android 10 (Q) the media store places the file by RELATIVE_PATH and the bytes go
        // through the resolver. Before it, the file is written directly at the DATA path in the
        // public folder, which mkdirs creates first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
        } else {
            File target = Environment.getExternalStoragePublicDirectory(dir);
            target.mkdirs();
            file = new File(target, name);
            values.put(MediaStore.MediaColumns.DATA, file.getPath());
        }

        // The entry is inserted before copying; a null uri means the store made no entry, so
        // nothing is written.
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null)
            throw new IOException("The media store refused " + name);
        try (InputStream in = open(item, folder);
             OutputStream out = file != null ? new FileOutputStream(file) : getContentResolver().openOutputStream(uri)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
        }
        return uri;
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        // Assets are looked up under the folder, for example folder "tones" and url "bell.mp3"
        // give "tones/bell.mp3"; a null or empty folder uses the url alone.
        if (item.isAsset())
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
        // A url containing "://" is opened as a remote stream; anything else is read as a local
        // file path.
        if (item.url.contains("://"))
            return new URL(item.url).openStream();
        return new FileInputStream(item.url);
    }
}
