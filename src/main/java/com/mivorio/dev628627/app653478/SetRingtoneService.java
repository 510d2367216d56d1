/*
 * Copies an audio item into the public sound folder that matches the ringtone type, then makes the
 * copy the default sound of that type. The item, an optional asset folder and the type arrive as
 * intent extras. An asset item is read from the app's assets under the folder; any other item is
 * downloaded from its URL. The result is broadcast as an action named RINGTONE_SET or ERROR under
 * the same prefix.
 */
package com.mivorio.dev628627.app653478;

import android.app.IntentService;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies an item to the shared sound folder of a ringtone type and sets it as that sound.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Shared prefix for the extra names and the result broadcast actions.
     */
    private static final String BASE = "com.mivorio.dev628627.app653478.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(BASE + "AUDIO_ITEM");
        String folder = intent.getStringExtra(BASE + "AUDIO_FOLDER");
        // A missing type means ringtone; any type that is neither alarm nor notification is saved
        // under Ringtones.
        int type = intent.getIntExtra(BASE + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR, so a missing item and a failed copy both broadcast ERROR.
        String result = BASE + "ERROR";
        if (item != null) {
            String directory = (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
                    : (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The file is named after the URI's last segment, for example "songs/a.mp3" becomes
            // "a.mp3"; an existing file with that name is overwritten.
            File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
            // The folder prefix is used only for assets: folder "audio" and uri "a.mp3" open
            // "audio/a.mp3". A download always uses item.uri as is.
            String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + item.uri : item.uri;
            dir.mkdirs();
            try (InputStream in = item.isAsset() ? getAssets().open(path) : new URL(item.uri).openStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                // The default is set only after the whole stream has been copied.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, Uri.fromFile(file));
                result = BASE + "RINGTONE_SET";
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(result);
        // Adding CATEGORY_DEFAULT lets receivers that filter on the default category match the
        // broadcast.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcast);
    }
}
