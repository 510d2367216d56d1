/*
 * Drives a radio and podcast playlist screen. It builds or loads a Playlist, shows it in a
 * RecyclerView, and sends play, pause, stop and skip requests as Intents to AudioService, which it
 * also binds to so it can query player state directly. The playlist comes either straight from
 * resources or asynchronously through Radio185958_PlaylistManager, whose LOADED and EXPANDED
 * broadcasts hand over the shared playlist, reconcile it with the service and redraw the list. A
 * bound AudioCacheService loads the cache file, and CacheSyncTask matches each cache entry's
 * downloaded flag and playing status against the disk and the player. Receivers and service
 * bindings are set up in onStart and released in onStop, and broadcasts keep the title, elapsed
 * time and play/pause buttons current in between.
 */
package com.mivorio.dev628627.app653478;

import android.Manifest;
import android.app.Dialog;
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
import android.support.v4.view.MenuItemCompat;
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
 * Acts as click listener for the transport, shuffle and repeat views, and as both item-click and
 * context-menu listener for PlaylistAdapter. refreshPlaylistView passes this activity in all three
 * listener roles when it builds the adapter.
 */
public class Radio185958 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Name of the cache file the AudioCacheService is told to load once its connection comes up.
     * Because the constant is not empty, the length check in the connection callback always
     * passes.
     */
    private static final String CACHE_FILENAME = "Radio185958_cache.dat";
    /**
     * Position of this class in the activity_000_classes array, resolved once in onCreate. It
     * feeds ActivityTitles.getTitle when share text has to fall back to the screen title, and
     * stays -1 when the class is not listed.
     */
    int activityIndex = -1;
    private static boolean sFlag = true;
    /**
     * One checker shared by every instance of this class. isParentReachable asks it about the
     * "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * The load, expand and save requests to the playlist manager all carry this file name, so all
     * three work on one stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio185958_playlist.json";

    /**
     * Set as soon as a bind is issued, so a repeated onStart does not bind a second time before
     * onServiceConnected sets serviceBound. onStop clears it together with serviceBound after
     * unbinding.
     */
    private boolean bindRequested = false;
    /**
     * These flags control both whether the ringtone, notification, alarm and share entries are
     * added to the item context menu and whether onContextItemSelected acts on them. With the
     * values here only share, plus track info, appears. The ringtone entry also needs
     * hasTelephony.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share action from the inflated menu. When true,
     * it forces the action into the toolbar with a share icon.
     */
    private boolean shareActionVisible = false;

    /**
     * True between onServiceConnected and onServiceDisconnected or onStop. playTrackAt binds again
     * while it is false.
     */
    private boolean serviceBound = false;
    protected RecyclerView recyclerView;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private View trackInfoView;
    /**
     * True while the track info dialog is meant to be visible. The dialog's OK and cancel handlers
     * clear it, and it survives recreation through instance state. onPrepareDialog fills the
     * dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Saved scroll offset of the track info text. onSaveInstanceState captures it from the live
     * ScrollView, onPrepareDialog scrolls back to it, and showTrackInfo resets it to 0 for new
     * content.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are written by showTrackInfo or restored from state, and read by
     * onPrepareDialog. A null or empty value hides that section's heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(DIALOG_PROGRESS) so
     * onPrepareDialog can start the fetch. It is cleared when info arrives or the fetch is
     * cancelled, and saved as "GettingTrackInfo" so a recreated activity knows a fetch was under
     * way.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch. The progress dialog's cancel handler and onDestroy call cancel(true)
     * on it. The failure path of an asset open drops it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI compared in isDifferentFromLastBad. A live stream whose URI equals it skips the metadata
     * fetch, and the analytics label depends on it. It is volatile, so a write from any thread is
     * visible to main-thread reads, and it is carried through instance state.
     */
    volatile String lastBad7Html;
    /**
     * Display rotation recorded in onCreate from the default display; -1 until then.
     */
    private int lastRotation = -1;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * Chooses how onCreate obtains the playlist: from the playlist manager when true, straight
     * from resources when false. When true, onRestart also reloads or re-expands the playlist and
     * onStop saves it. It is saved in instance state as "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track starts once both the playlist and the audio service are
     * available. onServiceConnected and refreshPlaylistView each clear it after acting. onCreate
     * resets it to false.
     */
    private boolean playFirstTrackPending;
    /**
     * Records that the refresh spinner was requested before the refresh menu item existed.
     * onCreateOptionsMenu replays the request, and the flag is carried through instance state.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh action in the options menu. It is set for expandable playlists, and
     * onCreateOptionsMenu removes the item otherwise.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private AudioService audioService;

    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and list position remembered across the
     * permission dialogs, the system permission prompt and the write-settings screen. -1 in both
     * means nothing is pending. Every decline, cancel and completion path resets both.
     */
    private int pendingRequestType = -1;
    private int pendingRequestItem = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Runs off the main thread over every playlist item, comparing cache entries with the files on
     * disk and with the player, and returns whether any entry changed. onPostExecute then redraws
     * the list only in that case. refreshPlaylistView cancels any earlier instance before starting
     * a new one, and onStop cancels the current one.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {

        /**
         * With a bound audio service, it fixes both downloaded flags and playing statuses. Without
         * one, it only fixes downloaded flags. The result becomes true as soon as any
         * setDownloaded or setStatus call is made, and nothing happens when either the playlist or
         * the cache service is null.
         */
        @Override
        protected Boolean doInBackground(Object... params) {
            boolean cacheItemsDirty = false;
            if ((playlist != null) && (cacheService != null)) {
                // A read-only mount still counts as available, because the scan only checks
                // whether downloaded files exist.
                String state = Environment.getExternalStorageState();
                boolean externalStorageAvailable =
                        Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                boolean online = ConnectivityChecker.isOnline();
                if (audioService != null) {
                    // currentItem comes from the service only when the service plays this
                    // playlist. Otherwise AudioItem.none() stands in, so the service's track from
                    // another playlist is not used for matching.
                    boolean playingThisPlaylist = playlist.isSame(audioService.getPlaylist());
                    AudioItem currentItem = (playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.none());
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked on each item, so cancel(true) from refreshPlaylistView or onStop
                        // ends the scan early. Changes already written to the cache service stay
                        // in place.
                        if (isCancelled()) break;
                        AudioItem playlistItem = playlist.getItem(i);
                        if (playlistItem == null) continue;
                        String playlistItemUri = playlistItem.uri;
                        // Tracks match by URI after AudioItem.normalizeUri, ignoring case. A null
                        // URI on either side means no match.
                        boolean sameTrack = (currentItem != null) && (playlistItem.uri != null) &&
                                (currentItem.uri != null) && AudioItem.normalizeUri(playlistItem.uri)
                                .equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                        if (cacheService.containsItem(playlistItemUri)) {
                            // Item downloaded?
                            boolean downloadedFileExists = false;
                            CacheItem cacheItem = cacheService.getItem(playlistItemUri);
                            if (cacheItem.downloaded) {
                                // If external storage is not mounted, downloadedFileExists stays
                                // false, so every entry flagged as downloaded is marked not
                                // downloaded on this pass.
                                if (externalStorageAvailable) {
                                    downloadedFileExists = (cacheService != null) &&
                                            (playlistItemUri != null) && (playlistItemUri.length() > 0) &&
                                            (new File(cacheService.getFilePath(playlistItemUri)).exists());
                                }
                                if (!downloadedFileExists) {
                                    cacheService.setDownloaded(playlistItemUri, false);
                                    cacheItemsDirty = true;
                                }
                            }
                            // Queued to download and online now?
                            CacheItem.Status status = cacheItem.status;
                            // A queued entry is handed to downloadItem with the same arguments the
                            // download-only menu entry uses, but only while online and only for
                            // downloadable items that are not live streams. When offline it stays
                            // queued for a later pass.
                            if (online && (status == CacheItem.Status.QUEUED)) {
                                if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                    cacheService.downloadItem(playlistItem.uri, false, false);
                                }
                            }
                            // Marked as playing, but this playlist or track is no longer the one playing?
                            else if ((status == CacheItem.Status.PLAYING) || (status == CacheItem.Status.STREAMING)) {
                                // This else belongs to the QUEUED test. An entry still marked
                                // PLAYING or STREAMING is reset to STOPPED when the service plays
                                // another playlist or another track.
                                if (!playingThisPlaylist || !sameTrack) {
                                    cacheService.setStatus(playlistItemUri, CacheItem.Status.STOPPED);
                                    cacheItemsDirty = true;
                                }
                            }
                        }
                        // Runs after the stale-status reset and whether or not the cache already
                        // has an entry for the URI. The service's current track ends up STREAMING
                        // or PLAYING while it plays, or PAUSED while paused. A stopped current
                        // track keeps whatever status it had.
                        if (playingThisPlaylist && sameTrack) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    cacheService.setStatus(playlistItemUri, CacheItem.Status.STREAMING);
                                    cacheItemsDirty = true;
                                } else {
                                    cacheService.setStatus(playlistItemUri, CacheItem.Status.PLAYING);
                                    cacheItemsDirty = true;
                                }
                            }
                            // Is it paused?
                            else if (audioService.isPaused()) {
                                cacheService.setStatus(playlistItemUri, CacheItem.Status.PAUSED);
                                cacheItemsDirty = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service there is no player to compare against, so statuses
                    // are left alone and only the downloaded flags are verified against the disk.
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) break;
                        AudioItem playlistItem = playlist.getItem(i);
                        if (playlistItem == null) continue;
                        String playlistItemUri = playlistItem.uri;
                        if (cacheService.containsItem(playlistItemUri)) {
                            // Item downloaded?
                            boolean downloadedFileExists = false;
                            CacheItem cacheItem = cacheService.getItem(playlistItemUri);
                            if (cacheItem.downloaded) {
                                if (externalStorageAvailable) {
                                    downloadedFileExists = (cacheService != null) &&
                                            (playlistItemUri != null) && (playlistItemUri.length() > 0) &&
                                            (new File(cacheService.getFilePath(playlistItemUri)).exists());
                                }
                                if (!downloadedFileExists) {
                                    cacheService.setDownloaded(playlistItemUri, false);
                                    cacheItemsDirty = true;
                                }
                            }
                        }
                    }
                }
            }
            // True tells onPostExecute that at least one cache entry changed during the scan.
            return cacheItemsDirty;
        }

        @Override
        protected void onCancelled() {

        }

        /**
         * Runs on the main thread. The list redraws only if the task was not cancelled, something
         * changed, and the RecyclerView has an adapter.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            boolean cacheItemsDirty = result;
            if (!isCancelled() && cacheItemsDirty && (recyclerView != null)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private Toast toast = null;
    private final Handler handler = new Handler();

    /**
     * Obtains the AudioService through the ServiceBinder's reference. It then refreshes the
     * controls, restarts the time blink when this playlist is paused, and reconciles the
     * activity's playlist with the one the service holds.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // The binder must be a ServiceBinder, and the service's reference may already be null.
        // Every later step therefore checks audioService before using it.
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if ((audioService != null) && isPlayingCurrentPlaylist()
                    && (audioService.getState() == AudioService.PlayerState.Paused)) {
                startStatusBlink();
            }
            // Playlist may have loaded before we had a chance to connect to the audio
            // service
            if ((playlist != null) && (audioService != null)) {
                // Three cases. If the service holds a non-empty playlist that isSame ours, the
                // activity and adapter adopt the service's instance, so both share one object and
                // its current index. If the service holds nothing or an empty list, it is given
                // ours. If it holds a different non-empty playlist, neither side changes.
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if ((audioServicePlaylist != null) && (audioServicePlaylist.size() != 0)) {
                    if (playlist.isSame(audioServicePlaylist)) {
                        // Service already holds this playlist, use its instance
                        playlist = audioServicePlaylist;
                        // Every hand-off to the service in this class sets playerType to 3 and
                        // turns off cache use, the same value onClick sends as the PLAYER_TYPE
                        // extra.
                        audioService.playerType = 3;
                        audioService.setUseCache(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setUseCache(false);
                }
                // A first-track request deferred until the service connected is honoured here. The
                // flag is cleared so it runs only once.
                if (playFirstTrackPending) {
                    playTrackAt(0);
                    playFirstTrackPending = false;
                }
            }
        }

        // Only the flag is cleared. With serviceBound false, the next playTrackAt binds again.
        @Override
        public void onServiceDisconnected(final ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Loads the cache file into the service. If the service has none loaded, loading starts at
        // once. If it holds a different file, ours is queued as pendingFileName and the other file
        // is saved first. If the same file is already loaded, the pending name is cleared so no
        // reload follows.
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheServiceBound = true;
            String fname = CACHE_FILENAME;
            if (fname.length() > 0) {
                if ((cacheService.loadedFileName == null) || (cacheService.loadedFileName.length() == 0)) {
                    // Load requested new file
                    cacheService.startLoading(fname);
                } else {
                    // Another file loaded?
                    if (!fname.equals(cacheService.loadedFileName)) {
                        // Save currently loaded file and then load another
                        cacheService.pendingFileName = fname;
                        // Example: if another screen's cache file is loaded, that file is saved
                        // and pendingFileName holds Radio185958_cache.dat for the service to load
                        // next.
                        cacheService.startSaving(cacheService.loadedFileName);
                    } else {
                        cacheService.pendingFileName = "";
                    }
                }
            }
        }

        // Besides clearing the bound flag, it drops pendingTask, since it belongs to the lost
        // connection.
        @Override
        public void onServiceDisconnected(final ComponentName className) {
            cacheServiceBound = false;
            pendingTask = null;
        }
    };

    /**
     * Used directly by CacheSyncTask and the context menu. When it is null, the download and
     * delete entries fall back to sending Intents to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private CacheStore pendingTask;
    private SetRingtoneReceiver setRingtoneReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * Each tick toggles currentTimeView's visibility, so the elapsed time flashes while playback
     * is paused. startStatusBlink and stopStatusBlink drive its handler and running flag directly.
     */
    private RepeatingTask statusBlinker = new RepeatingTask(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (statusVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                statusVisible = !statusVisible;
            }
        }
    });
    /**
     * Read before being flipped. The first tick after a start, with the flag false, hides the time
     * view; the next shows it.
     */
    private boolean statusVisible = false;
    private int toolbarTextColor = -536870913;
    private int toolbarThemeColor = -536870913;
    private int toolbarSwatchColor;
    /**
     * Last text given to setTrackTitle. It is kept even when the title view is missing, saved as
     * "StatusText" and restored in onCreate. The receivers compare it with the no_track string.
     */
    private String statusText;

    /**
     * A textColor of -1 means "derive from the theme": the text color becomes the contrast to the
     * toolbar theme color. Any other value is used as is. toolbarThemeColor equals the text color
     * unless a theme attribute exists. Play, pause and stop icons are tinted with SRC_IN, which
     * keeps each icon's shape and replaces its colors. Title and time text take the same color,
     * and views missing from the layout are skipped.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                int themeColor = ThemeUtils.getThemeColor(this, themeAttr);
                toolbarTextColor = ThemeUtils.contrastingTextColor(themeColor);
            }
        } else {
            toolbarTextColor = textColor;
        }
        toolbarThemeColor = toolbarTextColor;
        // Tint normal player background with a potentially custom theme color, if any exists
        int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            int themeColor = ThemeUtils.getThemeColor(this, themeAttr);
            toolbarThemeColor = ThemeUtils.contrastingColor(themeColor, toolbarTextColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            // onCreate calls this with -1 and onToolbarSwatchReady calls it again later, so both
            // paths must tolerate the controls not being inflated.
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Setting a sound needs storage mounted read-write (a read-only
     * mount is refused), a non-live item, and, for ringtones only, a phone radio. Every failure is
     * reported with a toast. The work itself runs in SetRingtoneService.
     */
    private void setRingtoneFromItem(int position, int type) {
        // Storage is checked before the playlist, so with no storage the toast appears even when
        // there is no playlist.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            // type must be one of the three RingtoneManager types, because the failure toasts call
            // getRingtoneTypeName, which throws for anything else.
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            // An out-of-range position yields null and the could-not-get-item toast instead of an
            // exception.
            AudioItem item = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // Kick off set ringtone service
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    // The service receives the whole item, the playlist's folder and the
                    // RingtoneManager type as extras under these keys.
                    intent.putExtra("com.mivorio.dev628627.app653478.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev628627.app653478.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev628627.app653478.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Both buttons go to the same listener and are told apart by `which`. Callers treat anything
     * other than BUTTON_POSITIVE as a decline. Back or an outside touch reaches cancelListener
     * instead.
     */
    private void showConfirmDialog(final String msg, final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder confirmDialogBuilder = new AlertDialog.Builder(this).setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener);
        confirmDialogBuilder.setNegativeButton(android.R.string.cancel, listener);
        confirmDialogBuilder.setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pending type and position are recorded first. If storage permission is already granted,
     * the sound is set at once and the pending values are cleared. If a rationale is due, a
     * confirm dialog comes before the system prompt. Otherwise the prompt is shown straight away.
     * The request code is the type, 1 to 3, which onRequestPermissionsResult maps back. Example:
     * type 2 at position 5 with permission held calls setRingtoneFromItem(5, TYPE_NOTIFICATION).
     */
    private void requestStoragePermissionAndSet(final int type, final int position) {
        pendingRequestType = type;
        pendingRequestItem = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from the field when the button is
                                // pressed, which still holds the type recorded above.
                                ActivityCompat.requestPermissions(Radio185958.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;

                            default:
                                pendingRequestType = -1;
                                pendingRequestItem = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestItem = -1;
                    }
                };
                showConfirmDialog(msg, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Any type outside 1 to 3 sets nothing, but the pending values are still cleared.
            switch (type) {
                case 1:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingRequestItem = -1;
        }
    }

    /**
     * One Toast is reused, so quick successive messages replace its text instead of queueing. A
     * null or empty message shows nothing.
     */
    private void showToast(final String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display label and throws IllegalArgumentException for any
     * other value.
     */
    private String getRingtoneTypeName(int type) {
        String result;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }


    /**
     * Registered in onStart for the two SetRingtoneService results and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev628627.app653478.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev628627.app653478.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * True only when the service and playlist both exist and the service's playlist isSame this
     * one. Receivers and UI updates use it to ignore playback that belongs to another screen.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSame(audioService.getPlaylist());
    }

    /**
     * Applies the mode to the service and to this playlist, then stores its name under REPEAT_MODE
     * in the shared audio preferences with commit, which writes before returning. A non-empty
     * message is also shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences settings = getSharedPreferences(
                AUDIO_PREFERENCES, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor settingsEditor = settings.edit();
            if (settingsEditor != null) {
                settingsEditor.putString(PLAYER_REPEAT_MODE_PREFERENCE, mode.name());
                settingsEditor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on this playlist and on the service's playlist, which may be the same object,
     * and persists the name under PLAYLIST_MODE so getPlaylistMode returns it later.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences settings = getSharedPreferences(
                AUDIO_PREFERENCES, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor settingsEditor = settings.edit();
            if (settingsEditor != null) {
                settingsEditor.putString(PLAYER_SHUFFLE_MODE_PREFERENCE, mode.name());
                settingsEditor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * A stored preference takes precedence. Otherwise the mode comes from this playlist, then from
     * the service, and defaults to SEQUENTIAL. A stored name that is not a ShuffleMode constant
     * makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String storedMode = getSharedPreferences(AUDIO_PREFERENCES, Context.MODE_PRIVATE)
                .getString(PLAYER_SHUFFLE_MODE_PREFERENCE, null);
        Playlist.ShuffleMode mode = (storedMode != null) ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * May be called from a fetch callback. The fetch state is cleared at once, and the UI work is
     * posted to handler, which was created on the main thread. There it closes the progress
     * dialog, fills the trackInfo fields and shows the info dialog. Artist, album and year are
     * always blanked, so only title, metadata block and description can appear.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata meta) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    // TrackMetadata.empty() is compared by identity, so only that exact instance
                    // or null counts as no metadata. Then the title is just the item's title and
                    // the metadata section is hidden.
                    if ((meta == null) || (meta == TrackMetadata.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        if (meta.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + meta.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Example: a non-zero serverStatus gives the online label, followed by
                        // current/unique, peak and max listener lines and the bitrate, each on its
                        // own line.
                        trackInfoShoutcast = (meta.serverStatus != 0 ?
                                getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                                newline +
                                getString(R.string.metadata_current_listeners, meta.currentListeners, meta.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, meta.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, meta.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, meta.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The analytics label records whether the URI differs from lastBad7Html.
                    if (isDifferentFromLastBad(item.uri)) {
                        Analytics.trackEvent("Radio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackEvent("Radio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * True only for a non-null URL that differs from lastBad7Html. While lastBad7Html is null,
     * every non-null URL counts as different.
     */
    private boolean isDifferentFromLastBad(final String url) {
        // Null never counts as different, so a null URI is treated like the last bad one.
        return (url != null) && !url.equals(lastBad7Html);
    }

    /**
     * Records the pending type and position, then asks for confirmation. OK opens the system
     * write-settings screen for this package with REQUEST_WRITE_SETTINGS, and onActivityResult
     * resumes the flow. Declining or cancelling clears the pending values.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        pendingRequestType = type;
        pendingRequestItem = position;
        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI selects this app's entry in the settings screen.
                        intent.setData(Uri.parse("package:com.mivorio.dev628627.app653478"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        pendingRequestType = -1;
                        pendingRequestItem = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                pendingRequestType = -1;
                pendingRequestItem = -1;
            }
        };
        showConfirmDialog(msg, listener, cancelListener);
    }

    /**
     * Called with the playlist just loaded or expanded, after callers have already made it the
     * activity's playlist. If the service holds a different playlist that is not isSame the loaded
     * one, it returns early and the service keeps its own. Otherwise the loaded playlist gets the
     * service's current track and player state and is handed to the service. A service with no
     * playlist simply receives the loaded one.
     */
    private void syncServicePlaylist(final Playlist loadedPlaylist) {
        if ((audioService != null) && (loadedPlaylist != null)) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.contentMatcher();
                Playlist current = playlist;
                boolean samePlaylist;
                if (current == audioServicePlaylist) {
                    samePlaylist = true;
                } else if (current != null) {
                    // Equality here is field by field through ObjectUtils.areEqual: source, title,
                    // description, folder, the three modes, owner class, items and id. Identity is
                    // checked first.
                    samePlaylist = ObjectUtils.areEqual(audioServicePlaylist.source, current.source)
                            && ObjectUtils.areEqual(audioServicePlaylist.title, current.title)
                            && ObjectUtils.areEqual(audioServicePlaylist.description, current.description)
                            && ObjectUtils.areEqual(audioServicePlaylist.folder, current.folder)
                            && ObjectUtils.areEqual(audioServicePlaylist.shuffleMode, current.shuffleMode)
                            && ObjectUtils.areEqual(audioServicePlaylist.expandMode, current.expandMode)
                            && ObjectUtils.areEqual(audioServicePlaylist.repeatMode, current.repeatMode)
                            && ObjectUtils.areEqual(audioServicePlaylist.ownerClassName, current.ownerClassName)
                            && ObjectUtils.areEqual(audioServicePlaylist.items, current.items)
                            && ObjectUtils.areEqual(audioServicePlaylist.id, current.id);
                } else {
                    samePlaylist = false;
                }
                if (!samePlaylist) {
                    if (!audioServicePlaylist.isSame(loadedPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if its item at that index is still the
                    // service's current item. Index -1 or a mismatch starts a search in the loaded
                    // playlist.
                    int currentTrack = audioServicePlaylist.getCurrentIndex();
                    boolean currentTrackStillExists = (currentTrack != -1)
                            && AudioItem.areSame(audioServicePlaylist.getItem(currentTrack),
                            audioService.getCurrentItem());
                    if (!currentTrackStillExists) {
                        // Find the service's current item in the new playlist, by item first, then by URI
                        AudioItem currentItem = audioService.getCurrentItem();
                        // The search first looks for an equal item, then falls back to the first
                        // item whose URI matches ignoring case, so "A.mp3" finds "a.MP3". -1
                        // remains when neither matches or the service has no current item.
                        currentTrack = -1;
                        if (currentItem != null) {
                            if (loadedPlaylist.items != null) {
                                int size = loadedPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(loadedPlaylist.items.get(i))) {
                                        currentTrack = i;
                                        break;
                                    }
                                }
                            }
                            if (currentTrack == -1) {
                                String uri = currentItem.uri;
                                if ((loadedPlaylist.items != null) && (uri != null)) {
                                    int size = loadedPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (uri.equalsIgnoreCase(loadedPlaylist.items.get(i).uri)) {
                                            currentTrack = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // If no match was found, the loaded playlist keeps its own current index.
                    if (loadedPlaylist.isValidIndex(currentTrack)) {
                        loadedPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // Copy the player state of the service
                loadedPlaylist.playerState = audioService.getState();
            }
            // Both paths end with the service holding the loaded playlist; only the early return
            // skips this.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Removes the pending tick, marks the blinker stopped and forces the time visible, so stopping
     * mid-blink never leaves it hidden. It does nothing until currentTimeView has been looked up.
     */
    private void stopStatusBlink() {
        if ((statusBlinker != null) && (currentTimeView != null)) {
            RepeatingTask blinker = statusBlinker;
            blinker.handler.removeCallbacks(blinker.tickRunnable);
            blinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The running flag keeps repeated calls from posting a second tick. The first toggle comes
     * intervalMs after the start.
     */
    private void startStatusBlink() {
        if (statusBlinker != null) {
            RepeatingTask blinker = statusBlinker;
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.tickRunnable, blinker.intervalMs);
                blinker.running = true;
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            Analytics.logEvent("Radio", "Play", "Radio185958");
        }
    }

    /**
     * Each entry's item id is the list position and its group id is the action, which is how
     * onContextItemSelected reads both. Groups 1 to 4 match the sound type codes and share. The
     * track info entry is only added for a non-null item, while the other entries only need a
     * valid index.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(final Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * For the write-settings screen the decision rests on canWriteSettings, not on resultCode. If
     * writing is now allowed and a request is pending, the storage permission step follows;
     * otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if ((pendingRequestType != -1) && (pendingRequestItem != -1)) {
                        requestStoragePermissionAndSet(pendingRequestType, pendingRequestItem);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingRequestItem = -1;
                }
                break;

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Each time the screen leaves the foreground, the scroll position, player state and current
     * index are saved.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Inflates the radio controls into their stub, wires the buttons, sets up the list, resolves
     * activityIndex and restores saved state. It then obtains the playlist in one of three ways:
     * loading it through the manager, building it from resources, or waiting on a manager that is
     * already busy. Theme tinting comes last, once the controls exist.
     */
    @Override
    public void onCreate(final Bundle state) {
        super.onCreate(state);
        setToolbarTitle(R.string.Radio185958_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // NO_ID leaves the inflated root with the id from its own layout instead of overriding
            // it.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons live in the inflated controls, so they can only be found after the stub is
        // inflated.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        // Attach a RecyclerView.LayoutManager to the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip a full layout when only item contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // activityIndex is the position of this class in activity_000_classes, with entries stored
        // without the package prefix. For example, entry "Radio185958" matches
        // "com.mivorio.dev628627.app653478.Radio185958". It stays -1 when the class is not listed.
        if (activityIndex == -1) {
            String curClass = getClass().getName();
            String[] classNames = getResources()
                    .getStringArray(R.array.activity_000_classes);
            String packagePrefix = getPackageName() + ".";
            activityIndex = -1;
            for (int i = 0, len = classNames.length; i < len; ++i) {
                if (curClass.equals(packagePrefix + classNames[i])) {
                    activityIndex = i;
                    break;
                }
            }
        }
        boolean loadTrackInfo = false;
        boolean gettingMetadata = false;
        // Keys match onSaveInstanceState. loadTrackInfo becomes true if the info dialog was
        // showing or a fetch was under way, and that later disables the one-day refresh.
        if (state != null) {
            showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            loadTrackInfo = showingTrackInfo;
            lastBad7Html = state.getString("LastBad7Html");
            pendingTrackItem = state.getParcelable("GettingTrackInfo");
            gettingMetadata = (pendingTrackItem != null);
            loadTrackInfo = loadTrackInfo || gettingMetadata;
            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
            statusText = state.getString("StatusText");
            // A restored title is pushed to the view straight away, so it shows before the service
            // reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }

        // A fresh activity never starts playback on its own unless something sets this again.
        playFirstTrackPending = false;
        // A manager already loading or expanding, for example after a rotation, must not get a
        // second request.
        if (!Radio185958_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                // Load the saved playlist; refresh it when older than a day unless track info is shown
                needRefreshAction = true;
                // On a cold start all three flags are false, so maxAgeMillis is
                // DateUtils.DAY_IN_MILLIS, 86,400,000 ms.
                boolean refreshIfOlderThanOneDay =
                        !(showingTrackInfo || loadTrackInfo || gettingMetadata);
                // 0 is passed instead while track info is involved.
                long maxAgeMillis = (refreshIfOlderThanOneDay ? DateUtils.DAY_IN_MILLIS : 0);
                loadPlaylist(maxAgeMillis);
            } else {
                // Not expandable: build the playlist straight from the resources
                Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(this);
                // It uses the same id, expand mode, repeat mode and owner as expandPlaylist, and
                // the shuffle mode comes from preferences.
                builder.id = PODCAST_PLAYLIST_ID;
                builder = builder.loadResources(this);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // Playlist manager is busy loading or expanding
            if (state == null) {
                // Only a fresh start recomputes these. After recreation the restored values are
                // kept.
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            // The spinner is shown for expanding only, not for a plain load.
            if (Radio185958_PlaylistManager.isExpanding(this)) {
                showProgressIndicator();
            }
        }
        // Allow volume controls to adjust the music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout linearLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAds(this, linearLayout);
        // Initialize rotation tracker
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // The rotation is recorded only when a default display is returned.
            lastRotation = display.getRotation();
        }
        // -1 means the colors come from the theme until onToolbarSwatchReady supplies real ones.
        applyThemeColors(-1);
    }


    /**
     * The refresh item is kept in a field so showProgressIndicator can swap a spinner into it
     * later. A spinner requested before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Inflate the options menu from XML
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showProgressIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * These are managed dialogs: each id is created once and reused until removeDialog, and
     * onPrepareDialog runs on every showDialog. The inflated info view is kept in trackInfoView so
     * onPrepareDialog can fill it and onSaveInstanceState can read its scroll offset. Both OK and
     * cancel clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                result = builder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            // An indeterminate progress dialog. Cancelling it stops the fetch with cancel(true),
            // forgets the pending item and removes the dialog, so the next show builds a fresh
            // one. If no task is set, cancelling does nothing.
            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                result = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    /**
     * For track info, each section is filled only while showingTrackInfo is set and the view
     * exists. For progress, the fetch starts here, so showing DIALOG_PROGRESS with
     * pendingTrackItem set is what launches it. The path depends on the item: live streams get
     * metadata, assets are read from the APK, and anything else is fetched remotely.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // A missing or empty title shows the track_has_no_title string instead of a
                    // blank.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, metadata and description follow one pattern: heading,
                // divider and text become VISIBLE with non-empty text, and all three are GONE
                // otherwise. Because showTrackInfo blanks artist, album and year, those three stay
                // hidden for info that comes through it.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // Posting delays the scroll until the ScrollView has been laid out with
                        // the new text. Scrolling immediately could be clamped to zero.
                        if (scrollView != null) {
                            // Restore the saved scroll position once laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            // A live stream whose URI matches lastBad7Html gets empty metadata, showing its title
            // alone, without a network request.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose URI equals lastBad7Html is not fetched again. Empty
                    // metadata is shown straight away.
                    if (isDifferentFromLastBad(item.uri)) {
                        // Reassigning the same item keeps it pending while the task runs, and
                        // onSaveInstanceState relies on that.
                        pendingTrackItem = item;
                        MetadataTask task = new MetadataTask(new TrackInfoListener(this, item));
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    // Example: folder "radio" and uri "a.mp3" open "radio/a.mp3". A null or empty
                    // folder opens the uri alone. The task receives an asset file descriptor and
                    // gets two callbacks: one for success and one for info without metadata.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(new TrackInfoCallback(this, item), new TrackInfoWithoutMetadata(this, item));
                        trackInfoTask = task;
                        try {
                            String uri = item.uri;
                            String folder = playlist.folder;
                            // This reads playlist.folder, so a playlist must exist on this path.
                            String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + uri : uri;
                            task.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            // If openFd fails, the fetch state is dropped and the info is shown
                            // without metadata, posted so it runs after this prepare call returns.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoWithoutMetadata(this, item));
                            }
                        }
                    } else {
                        // Remote fetch failures are reported with a toast callback instead of an
                        // empty info dialog.
                        RemoteInfoTask task = new RemoteInfoTask(new TrackInfoCallback(this, item), new TrackInfoErrorToast(this));
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // With no item to fetch, the dialog is removed in a posted runnable, after the
                // current prepare call has finished.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_PROGRESS);
                        }
                    });
                }
                Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }


    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle cases leave handled false, so the base class also sees those selections. Repeat
     * cases count as handled only when a playlist exists. Refresh saves the list state and starts
     * an expansion.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.share: {
                String text = "";
                // Sharing prefers the service's now-playing text, prefixed through listening_to
                // unless it is empty or the no_track string, followed by the current item's URI
                // when it is a shareable link. Example: "X" plus link U gives the listening_to
                // text for "X", then a space, then U.
                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0)
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isShareableLink()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // buildNowPlayingText already wraps its result in listening_to, so nothing
                    // more is added here.
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                // With nothing to share, the screen title from activity_000_classes is used, so
                // the share text is never empty.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                Analytics.logEvent("Radio", "Refresh", "Radio185958");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Only shows a toast saying there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * The item id carries the list position and the group id the action. For the three sound
     * groups, write-settings permission comes first, then storage permission, then the setting
     * itself. Any group not listed, and any id of -1, goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        boolean handled = true;
        final int position = menuItem.getItemId();
        if (position != -1) {
            switch (menuItem.getGroupId()) {
                // Each sound group checks its allow flag again, so an entry that was not offered
                // does nothing even if selected.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                // Shares the pressed item rather than the playing one, falling back to the screen
                // title when the item yields no text. A missing item or playlist shows a toast and
                // starts nothing.
                case 4:
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                String text = buildNowPlayingText(item);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // pendingTrackItem must be set before showDialog, because onPrepareDialog reads it
                // to choose and start the fetch.
                case CONTEXT_MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            item.type.isLiveStream();
                            pendingTrackItem = item;
                            this.showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;
                // Groups 14 and 15 both start playback at the position, the same as tapping the
                // row.
                case 14:
                    playTrackAt(position);
                    Analytics.logEvent("Radio", "Play", "Radio185958");
                    break;
                case 15:
                    playTrackAt(position);
                    Analytics.logEvent("Radio", "Play", "Radio185958");
                    break;
                // Pause is only sent when the position is the current track of the playlist the
                // service is playing.
                case 16:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean playingThisPlaylist = playlist.isSame(audioService.getPlaylist());
                            boolean isCurrent = playingThisPlaylist && playlist.isCurrentIndex(position);
                            if (isCurrent) {
                                audioService.playerType = 3;
                                audioService.setUseCache(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null,
                                        this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Like pause: stop is sent only for the current track of this playlist.
                case 17:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean playingThisPlaylist = playlist.isSame(audioService.getPlaylist());
                            boolean isCurrent = playingThisPlaylist && playlist.isCurrentIndex(position);
                            if (isCurrent) {
                                audioService.playerType = 3;
                                audioService.setUseCache(false);
                                Intent intent = new Intent(audioService.getStopAction(), null,
                                        this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                // For the playing track, the service rewinds and the cached progress is reset to
                // 0. For any other track only the cached progress is reset, and only when the
                // cache service is bound. The list is redrawn whenever either happened. Cache
                // progress is keyed by getItemKey, not by the URI.
                case 18:
                    if (audioService != null) {
                        boolean needsRefresh = false;
                        if (playlist != null) {
                            boolean playingThisPlaylist = playlist.isSame(audioService.getPlaylist());
                            boolean isCurrent = playingThisPlaylist && playlist.isCurrentIndex(position);
                            if (isCurrent) {
                                audioService.playerType = 3;
                                audioService.setUseCache(false);
                                audioService.rewind();
                                needsRefresh = true;
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getItemKey(position), 0);
                                }
                            } else {
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getItemKey(position), 0);
                                    needsRefresh = true;
                                }
                            }
                            if (needsRefresh) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                // Only downloadable items that are not live streams qualify. A bound cache service
                // is called directly; otherwise a DOWNLOAD Intent with the URI and AUTOPLAY true
                // reaches the service by startService.
                case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.downloadItem(item.uri, false, true);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev628627.app653478.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev628627.app653478.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.mivorio.dev628627.app653478.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                Analytics.logEvent("Radio", "Play", "Radio185958");
                            }
                        }
                    }
                    break;
                // Same as download-and-play, but with AUTOPLAY false.
                case CONTEXT_MENU_DOWNLOAD_ONLY:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.downloadItem(item.uri, false, false);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev628627.app653478.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev628627.app653478.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.mivorio.dev628627.app653478.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                // Deleting has no downloadable or live-stream check. It goes straight to the bound
                // service, or to a DELETE Intent when unbound.
                case CONTEXT_MENU_DELETE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(item.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev628627.app653478.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev628627.app653478.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound service and its cache. The CANCEL Intent is sent
                // through the service's context, and only when the item's status is DOWNLOADING.
                case CONTEXT_MENU_CANCEL_DOWNLOAD:
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            AudioCacheService service = cacheService;
                            String uri = item.uri;
                            if ((service.cache != null) && (uri != null) && (uri.length() > 0)) {
                                CacheItem.Status status = service.cache.getStatus(uri);
                                if (status == CacheItem.Status.DOWNLOADING) {
                                    Intent intent = new Intent("com.mivorio.dev628627.app653478.FileDownloader.action.CANCEL",
                                            null,
                                            service.getApplicationContext(),
                                            FileDownloader.class);
                                    intent.putExtra("com.mivorio.dev628627.app653478.extra.FROM_URI", uri);
                                    service.startService(intent);
                                }
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(menuItem);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * The first call creates the adapter; later calls swap in the current playlist. Scroll
     * position comes from "listIndex", saved by savePlaylistState. A pending first-track play
     * happens only if the service is stopped, or paused on another playlist. When the cache
     * service is bound, a new CacheSyncTask replaces any running one.
     */
    void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this,
                        this, this, playlist);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                // Defaults to the top of the list when nothing was saved.
                int listIndex = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // The pending flag is cleared only once the service exists. Until then it waits for
            // onServiceConnected.
            if (playFirstTrackPending) {
                if ((playlist != null) && (audioService != null)) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean playingThisPlaylist = playlist.isSame(servicePlaylist);
                    if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                        playTrackAt(0);
                    }
                    playFirstTrackPending = false;
                }
            }
            // The earlier scan is cancelled first, so no more than one scan runs at a time.
            if (cacheServiceBound) {
                if (cacheSyncTask != null) {
                    cacheSyncTask.cancel(true);
                }
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.execute();
            }
        }
    }

    /**
     * Before Android 6.0 there is no runtime write-settings permission, so writing is treated as
     * allowed.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * A null TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE, as on a device
     * without a phone radio, returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The layout must contain the music_controls stub, the recycler and contentAdLayout, which
     * onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Before the menu exists, the request is recorded in progressPending so onCreateOptionsMenu
     * can replay it. Once the refresh item exists, the spinner layout replaces it directly.
     */
    private void showProgressIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem,
                    R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * statusText is set even when the view cannot be found, so saved state still holds the title.
     * The view is looked up lazily and cached.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The view is looked up once and cached, and onStop does not clear it.
     */
    private void setCurrentTimeText(final String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Acts only when the service is playing this playlist. The title is rewritten only while
     * trackTitleView is null, which happens after playTrackAt or onStop clear it. A position of -1
     * shows "0:00". While playing, seekUpdater is scheduled one second later to keep the time
     * moving.
     */
    void updatePlaybackUi() {
        if ((audioService != null) && isPlayingCurrentPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }
                int msec = audioService.getPosition();
                if (msec != -1) {
                    setCurrentTimeText(TimeFormatter.format(msec));
                } else {
                    setCurrentTimeText("0:00");
                }
                // Keep updating the elapsed time while playing
                if (audioService.isPlaying() && (currentTimeView != null)) {
                    currentTimeView.postDelayed(seekUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Reschedules itself every 1000 ms while the service reports playing, and stops after the
     * first tick that finds it not playing. The seek bar is only updated once it has been looked
     * up in the Stopped handler; otherwise only the time text changes.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int msec = audioService.getPosition();
                    if (msec != -1) {
                        seekBar.setProgress(msec);
                        setCurrentTimeText(TimeFormatter.format(msec));
                    } else {
                        seekBar.setProgress(msec);
                        setCurrentTimeText("0:00");
                    }
                    // Update seek bar position
                    if (audioService.isPlaying()) {
                        // Rescheduling through the view's postDelayed ties the ticks to the view's
                        // message queue.
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                } else {
                    int msec = audioService.getPosition();
                    if (msec != -1) {
                        setCurrentTimeText(TimeFormatter.format(msec));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(seekUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The result comes back by broadcast: PLAYLIST_LOADED hands over the playlist, and
     * PLAYLIST_NOT_LOADED makes the receiver expand from resources instead.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent(
                "com.mivorio.dev628627.app653478.Radio185958.PlaylistManager.action.LOAD",
                null, this, Radio185958_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev628627.app653478.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev628627.app653478.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, together with the player
     * state name and current index, in this activity's private preferences. Nothing is saved
     * before the layout manager exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) would make the saved scroll target invalid, so it is replaced by 0.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Seeds the manager's shared playlist with an empty builder carrying the id and modes, then
     * passes the resource ids of the files, titles, descriptions and track types arrays so the
     * manager can fill it. SAVE_AFTER_EXPANDING asks the manager to store the result under
     * PLAYLIST_FILENAME. The spinner starts at once and stops on PLAYLIST_EXPANDED or
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent(
                "com.mivorio.dev628627.app653478.Radio185958.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio185958_PlaylistManager.class);
        String playlistId = PODCAST_PLAYLIST_ID;
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = playlistId;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        // The manager gets the playlist through this static hand-off, not through the Intent.
        Radio185958_PlaylistManager.setSharedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev628627.app653478.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio185958_track_files);
        intent.putExtra("com.mivorio.dev628627.app653478.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio185958_track_titles);
        intent.putExtra("com.mivorio.dev628627.app653478.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio185958_track_descriptions);
        intent.putExtra("com.mivorio.dev628627.app653478.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio185958_track_types);
        intent.putExtra("com.mivorio.dev628627.app653478.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev628627.app653478.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showProgressIndicator();
    }

    /**
     * The current playlist object is handed over through the shared slot, and the SAVE request
     * names the file.
     */
    private void savePlaylist() {
        final Intent intent = new Intent(
                "com.mivorio.dev628627.app653478.Radio185958.PlaylistManager.action.SAVE", null,
                this, Radio185958_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev628627.app653478.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio185958_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Every broadcast is ignored unless the service is playing this playlist, so another screen's
     * playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev628627.app653478.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev628627.app653478.extra.STATE");
                intent.getIntExtra("com.mivorio.dev628627.app653478.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(stateName)) {
                    // Stopped resets the seek bar and time and shows play. It also clears the
                    // title unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopStatusBlink();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    // Preparing takes the title from the service and shows pause before audio
                    // starts.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        stopStatusBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Paused shows play and starts blinking the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startStatusBlink();
                        break;
                    case Playing:
                        // Set and show elapsed
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopStatusBlink();
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so per-item indicators follow the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev628627.app653478.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing SEEK_POSITION extra reads as 0 ms.
                if (seekBar != null) {
                    int msec = intent.getIntExtra("com.mivorio.dev628627.app653478.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(msec);
                    setCurrentTimeText(TimeFormatter.format(msec));
                } else {
                    int msec = intent.getIntExtra("com.mivorio.dev628627.app653478.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(msec));
                }
            } else if ("com.mivorio.dev628627.app653478.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track. With the service stopped and a real title
                // showing, the title is blanked instead. Example: stopped while showing "Song"
                // gives ""; stopped while showing no_track keeps the new text.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev628627.app653478.extra.NOW_PLAYING_TEXT");
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped)) {
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev628627.app653478.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev628627.app653478.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title.
                String errorMessage = intent.getStringExtra("com.mivorio.dev628627.app653478.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Receives the playlist manager's results. Loaded and expanded playlists become the activity's
     * playlist and go to the service. A missing saved playlist triggers an expansion, and an
     * expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            boolean audioServiceClean;
            if ("com.mivorio.dev628627.app653478.Radio185958.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked before the playlist is replaced, so it compares the service with the
                // previous playlist. True only when the service holds nothing or that same
                // playlist.
                audioServiceClean = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSame(playlist));
                // Apply the repeat and shuffle modes
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Repeat is forced to OFF on every load, while shuffle follows the stored
                // preference.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio185958_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order matters: syncServicePlaylist first aligns the current track with the
                    // service, the list is then redrawn, and the result is saved back through the
                    // manager.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    // The service is given the loaded playlist if it was clean before the swap,
                    // even when syncServicePlaylist returned early.
                    if (audioServiceClean) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if ((audioService != null) && isPlayingCurrentPlaylist()
                            && (audioService.getState() == AudioService.PlayerState.Paused)) {
                        startStatusBlink();
                    }
                }
            } else if ("com.mivorio.dev628627.app653478.Radio185958.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // With no saved playlist to load, the playlist is rebuilt from resources through
                // the manager.
                expandPlaylist();
            } else if ("com.mivorio.dev628627.app653478.Radio185958.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                audioServiceClean = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSame(playlist));
                // Apply the repeat and shuffle modes
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio185958_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (audioServiceClean) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even if no playlist was handed over.
                hideProgressIndicator();
            } else if ("com.mivorio.dev628627.app653478.Radio185958.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev628627.app653478.Radio185958.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has a visible effect, stopping the spinner. Other statuses
                // are ignored.
                String statusName = intent.getStringExtra("com.mivorio.dev628627.app653478.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideProgressIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Restores the plain refresh icon, if the item exists, and drops any spinner request not yet
     * replayed.
     */
    void hideProgressIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * Builds the share text. For example, title "Song", artist "A" and year "1999" give "Song (A,
     * 1999)", followed by the URI when the link can be shared. Without a title, the URI is used,
     * or an empty string. A non-empty result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                nowPlayingText = title;
                String artistTitle = item.artist;
                String albumTitle = item.album;
                String yearText = item.year;
                boolean hasArtist = (artistTitle != null) && (artistTitle.length() > 0);
                boolean hasAlbum = (albumTitle != null) && (albumTitle.length() > 0);
                boolean hasYear = (yearText != null) && (yearText.length() > 0);
                // Examples: artist only gives "Song (A)"; album and year give "Song (B, 1999)";
                // all three give "Song (A, B, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    String creds = nowPlayingText + " (";
                    if (hasArtist) {
                        creds += artistTitle;
                        if (hasAlbum) {
                            creds += ", " + albumTitle;
                        }
                        if (hasYear) {
                            creds += ", " + yearText;
                        }
                    } else if (hasAlbum) {
                        creds += albumTitle;
                        if (hasYear) {
                            creds += ", " + yearText;
                        }
                    } else if (hasYear) {
                        creds += yearText;
                    }
                    creds += ")";
                    nowPlayingText = creds;
                }
                // The link is appended only for items that report a shareable link, after a space.
                if (item.isShareableLink()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText = nowPlayingText + " ";
                    }
                    nowPlayingText = nowPlayingText + item.uri;
                }
            } else {
                // Without a title the URI stands in. Then the result is empty only when the URI is
                // empty too.
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    nowPlayingText = item.uri;
                } else {
                    nowPlayingText = "";
                }
            }
        }
        return (nowPlayingText.length() > 0) ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * Sets the index on the activity's playlist but reads the item from the adapter's playlist,
     * normally the same object. Nothing is sent unless that item exists and the service is known.
     * The play Intent carries TRACK_INDEX. trackTitleView is nulled so the next updatePlaybackUi
     * rewrites the title. If unbound, the same Intent is used to bind.
     */
    private void playTrackAt(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(index) : null) : null);
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setUseCache(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev628627.app653478.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Play hands the playlist to the service and plays its current index, or 0 without a playlist.
     * Prev and next go to the service when it plays this playlist; otherwise they only move this
     * playlist's index and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        int resId = view.getId();
        if (resId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                int index = (playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev628627.app653478.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivorio.dev628627.app653478.extra.PLAYER_TYPE", 3);
                startService(intent);
                Analytics.logEvent("Radio", "Play", "Radio185958");
            }
        } else if (resId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (resId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (resId == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (resId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (resId == R.id.indicator_shuffle) {
            // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
            Playlist.ShuffleMode oldMode = getPlaylistMode();
            if (oldMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (resId == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. Without a playlist the
            // cycle starts from OFF.
            Playlist.RepeatMode oldMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (oldMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service plays this playlist.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        boolean playingCurrentSong = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingCurrentSong) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingCurrentSong) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reload or re-expand the playlist when returning to the screen
        if (playlistExpandable) {
            AdHelper.refreshAds();
            // Back on screen, a playlist whose manager status is EXPANDED is expanded again, and a
            // SAVED one is loaded with a one-day maximum age. Any other status leaves it alone.
            PlaylistStatus status = Radio185958_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] classNames = getResources()
                .getStringArray(R.array.activity_000_classes);
        return classNames;
    }

    /**
     * Marks a configuration-change restart; onPause sets it back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. "GettingTrackInfo" is only written while a fetch is
     * pending, so a restored pendingTrackItem is null otherwise. The scroll offset is captured
     * from the live dialog only while it is showing; otherwise the last known value is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (pendingTrackItem != null) {
            state.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        state.putString("LastBad7Html", lastBad7Html);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", progressPending);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    /**
     * Request codes 1 to 3 are the sound types. A grant sets the sound for the remembered
     * position, and a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingRequestItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingRequestItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingRequestItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared in every case, including codes passed to the base class.
        pendingRequestType = -1;
        pendingRequestItem = -1;
    }

    /**
     * Binds the audio service once, with a START Intent carrying PLAYER_TYPE, and binds the cache
     * service. It registers the audio, ringtone and playlist-manager receivers only if they are
     * not already registered, then refreshes the controls. The refresh acts only if a service
     * reference is already held.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev628627.app653478.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev628627.app653478.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Set up receiver for broadcasts
        if (audioServiceReceiver == null) {
            // Each receiver is registered only when its field is null, and onStop nulls the fields
            // after unregistering, so registrations stay balanced.
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev628627.app653478.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev628627.app653478.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev628627.app653478.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev628627.app653478.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev628627.app653478.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev628627.app653478.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev628627.app653478.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev628627.app653478.Radio185958.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev628627.app653478.Radio185958.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev628627.app653478.Radio185958.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev628627.app653478.Radio185958.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev628627.app653478.Radio185958.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Brings the controls up to date with any playback that changed while the screen was
        // stopped.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Save playlist if needed
        if (playlistExpandable && !Radio185958_PlaylistManager.isSavingOrExpanding(this)) {
            // The playlist is saved only when it is expandable and the manager is not already
            // saving or expanding, so saves do not overlap.
            savePlaylist();
        }
        // Stop refresh cache task
        if (cacheSyncTask != null) {
            // The scan is cancelled before unbinding, since it calls into the cache service.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // After unbinding, both flags are cleared so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        // Stop synchronizing with audio service
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping the cached views makes them be looked up again. A null trackTitleView also lets
        // updatePlaybackUi rewrite the title.
        trackTitleView = null;
        seekBar = null;
        hideProgressIndicator();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A fetch still running is cancelled, and the item and service references are dropped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Shared by the resource-built playlist in onCreate and the builder in expandPlaylist, so both
     * produce playlists with the same id.
     */
    private static final String PODCAST_PLAYLIST_ID =
            "Radio185958/radio_playlist_653478_628627_185958";
    /**
     * Shared preferences file holding the repeat and shuffle mode names under the two keys that
     * follow.
     */
    private static final String AUDIO_PREFERENCES =
            "com.mivorio.dev628627.app653478.AudioActivity";
    private static final String PLAYER_REPEAT_MODE_PREFERENCE = "REPEAT_MODE";
    private static final String PLAYER_SHUFFLE_MODE_PREFERENCE = "PLAYLIST_MODE";
    /**
     * Context menu group ids. Groups 1 to 4, the sound types and share, and 14 to 18, play, pause,
     * stop and rewind, appear as literals in onContextItemSelected.
     */
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_ONLY = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_DELETE_DOWNLOAD = 19;

    /**
     * Ids for the managed dialogs handled in onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PROGRESS = 3;

    /**
     * Request code for the write-settings screen, distinct from the permission request codes 1 to
     * 3.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;


    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * A swatch of -1 means none was found: the controls keep their background, and only the text
     * color is applied. textColor is passed on, where -1 again means derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicLayout != null) {
                musicLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColors(textColor);
    }

}
