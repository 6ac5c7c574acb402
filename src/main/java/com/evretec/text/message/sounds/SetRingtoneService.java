/*
 * Handles one request at a time on the IntentService worker thread; each intent carries an
 * AudioItem, its asset folder and a RingtoneManager type. onHandleIntent maps the type to a public
 * directory and a label and copies the track there. It then replaces any media store row for that
 * path, inserts a new one and sets it as the default for the type. The result intent repeats the
 * request's extras and goes out through LocalBroadcastManager, so only receivers in this process
 * get it.
 */
package com.evretec.text.message.sounds;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.Collections;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies it into the shared folder for
 * that kind of sound, registers the copy with the media store and makes it the default. Broadcasts
 * RINGTONE_SET with a message for the user, or ERROR with an error message.
 */
public class SetRingtoneService extends IntentService {

    private static final String EXTRA_AUDIO_ITEM =
            "com.evretec.text.message.sounds.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER =
            "com.evretec.text.message.sounds.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE =
            "com.evretec.text.message.sounds.SetRingtoneService.RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET =
            "com.evretec.text.message.sounds.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR =
            "com.evretec.text.message.sounds.SetRingtoneService.ERROR";
    private static final String EXTRA_MESSAGE = "com.evretec.text.message.sounds.extra.MESSAGE";
    private static final String EXTRA_ERROR_MESSAGE = "com.evretec.text.message.sounds.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type means ringtone, and any value other than notification or alarm also takes
        // the ringtone branch.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String directoryType;
        int typeNameId;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directoryType = Environment.DIRECTORY_NOTIFICATIONS;
            typeNameId = R.string.notification_sound;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directoryType = Environment.DIRECTORY_ALARMS;
            typeNameId = R.string.alarm_sound;
        } else {
            directoryType = Environment.DIRECTORY_RINGTONES;
            typeNameId = R.string.ringtone;
        }
        // Resolved before the try so that the error message can also name the kind of sound.
        String typeName = getString(typeNameId);
        Intent result;
        try {
            File dir = Environment.getExternalStoragePublicDirectory(directoryType);
            // The result of mkdirs is not checked: it is false for a directory that already
            // exists, and a directory still missing makes the file write below throw.
            dir.mkdirs();
            // A null item fails here with NullPointerException, which the catch turns into the
            // error broadcast.
            File file = new File(dir, AudioItem.getBaseName(item.fileName));
            copy(item, folder, file);

            String path = file.getAbsolutePath();
            String mimeType = URLConnection.guessContentTypeFromName(file.getName());
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            // Each kind flag is set from the requested type, and the copy is never marked as
            // music.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // A copy registered before is replaced, so the media store holds the file once.
            Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
            getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            Uri uri = getContentResolver().insert(table, values);
            // A null URI from insert is treated as an I/O failure so that it reaches the same
            // error broadcast.
            if (uri == null) {
                throw new IOException("The media store did not take " + path);
            }
            // Any RuntimeException thrown here, as in the steps above, ends in the error broadcast
            // rather than escaping the service.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(BROADCAST_RINGTONE_SET);
            result.putExtra(EXTRA_MESSAGE, getString(R.string.sound_set_as, item.title, typeName));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = new Intent(BROADCAST_ERROR);
            result.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_set_sound, typeName));
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Carrying the request's extras lets a receiver tell which item and which type this result
        // belongs to.
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * A packaged sound comes from the assets, a remote file from the audio cache when it holds
     * the file, else from its URL.
     */
    private void copy(AudioItem item, String folder, File file) throws IOException {
        // The branch order decides the source: the packaged asset first, then the cached file, and
        // only then a download.
        File cached = new File(AudioCacheMap.DEFAULT_CACHE.getFilePath(item.fileName));
        if (item.isAsset()) {
            copy(getAssets().open(item.getAssetPath(folder)), file);
        } else if (cached.exists()) {
            copy(new FileInputStream(cached), file);
        } else {
            // The download writes straight to the target file, and its progress callbacks do
            // nothing with the values they receive.
            UrlDownloader.download(item.fileName, file, "audio/*",
                    Collections.singletonList("text/html"), new UrlDownloader.Listener() {
                        @Override
                        public int getProgressInterval() {
                            return Integer.MAX_VALUE;
                        }

                        @Override
                        public boolean onProgress(long progressBytes) {
                            return false;
                        }

                        @Override
                        public void setTotalBytes(long totalBytes) {
                        }
                    });
        }
    }

    private static void copy(InputStream from, File file) throws IOException {
        // Declaring the given stream as a resource closes it on every path, even when the output
        // file cannot be opened; FileOutputStream truncates an existing file before writing.
        try (InputStream in = from; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
        }
    }
}
