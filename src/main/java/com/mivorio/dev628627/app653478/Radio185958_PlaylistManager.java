package com.mivorio.dev628627.app653478;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Android service that loads, expands and saves playlists on a background
 * worker thread.
 */
public class Radio185958_PlaylistManager extends IntentService {

	// Status of playlist manager:
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Flag controlling whether playlists should be cancelled or not:
	private volatile boolean cancelled;

	// Tasks used to handle loading and expanding playlists:
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.Expander playlistExpander;

	// Shared (static) playlist to be accessible to entire app:
	private static Playlist sharedPlaylist;

	/**
	 * The name is passed to IntentService as the name of its single worker thread. onHandleIntent
	 * handles queued intents one at a time on that thread.
	 */
	public Radio185958_PlaylistManager () {
		super ("Radio185958_PlaylistManager");
	}

	@Override
	public void onCreate () {
		super.onCreate();
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued. A CANCEL therefore
		// takes effect while an earlier LOAD or EXPAND is still running on the worker thread;
		// waiting for onHandleIntent would be too late.
		if ((intent != null) && (Radio185958_PlaylistManager.ACTION_CANCEL.equals(intent.getAction()))) {
			// This flag is never reset in this instance. Any later LOAD or EXPAND handled by the
			// same instance reports cancellation.
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// Stopping leads to onDestroy, which cancels any expander still pending or running.
			stopSelf ();
		}
		// The CANCEL intent still goes to super, so it is queued and later reaches onHandleIntent,
		// which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onHandleIntent (Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (Radio185958_PlaylistManager.ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String fileName = intent.getStringExtra(Radio185958_PlaylistManager.EXTRA_FILENAME);
			// A value of zero or less disables the age check in loadPlaylist.
			long maxAge = intent.getLongExtra(Radio185958_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			// A missing or empty filename is a load error. When the name is null, the error
			// broadcast carries no filename extra.
			if ((fileName == null) || ("".equals(fileName))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
			}
			else {
				Playlist playlist = loadPlaylist(fileName, maxAge);
				// Cancellation is checked after loading returns. A cancel that arrives during the
				// load gives CANCELLED_LOADING even if a playlist was read, and the shared
				// playlist is left unchanged.
				if ((cancelled) || ((playlistLoader != null) && (playlistLoader.isCancelled())) || ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				}
				else {
					// The NOT_LOADED broadcast carries whatever status loadPlaylist left: STALE,
					// NOT_FOUND or ERROR_LOADING. If the loader failed without throwing, the
					// status is still LOADING.
					if (playlist == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Radio185958_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(Radio185958_PlaylistManager.EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(Radio185958_PlaylistManager.EXTRA_FILENAME, fileName);
						sendBroadcast(broadcastIntent);
					}
					else {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Radio185958_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast is sent, so
							// receivers calling getSharedPlaylist() see the new one. The status
							// stays FRESH as set by loadPlaylist.
							sharedPlaylist = playlist;
							broadcastIntent.putExtra(Radio185958_PlaylistManager.EXTRA_FILENAME, fileName);
							sendBroadcast(broadcastIntent);
						}
					}
				}
			}
		}
		else if (Radio185958_PlaylistManager.ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion works on whatever the last load, expand or setSharedPlaylist left behind.
			// Without a shared playlist it fails at once.
			Playlist playlist = Radio185958_PlaylistManager.sharedPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
			else {
				String playlistId = playlist.id;
				// Each id defaults to 0 when the extra is absent. getStringArray throws
				// Resources.NotFoundException for an id that names no string array, including 0.
				int filesResId = intent.getIntExtra(Radio185958_PlaylistManager.EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(Radio185958_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(Radio185958_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(Radio185958_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
				String fileName = intent.getStringExtra(Radio185958_PlaylistManager.EXTRA_FILENAME);
				// A null filename passes this test. savePlaylist then rejects it with
				// ERROR_SAVING.
				boolean saveAfterExpanding = ((!"".equals(fileName)) && (intent.getBooleanExtra(Radio185958_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false)));
				// A cancel that arrived before this point skips expansion entirely.
				if (cancelled) {
					playlist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else {
					playlist = expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
				}
				// The expander's own flag catches a cancel that arrived while tracks were being
				// added or built.
				if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Radio185958_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the shared one before the broadcast, as
						// with loading.
						sharedPlaylist = playlist;
						broadcastIntent.putExtra(Radio185958_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
						sendBroadcast(broadcastIntent);
					}
					// Saving follows the EXPANDED broadcast, so the status then moves from
					// EXPANDED to SAVING to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, fileName);
					}
				}
				else if (!cancelled) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
		}
		else if (Radio185958_PlaylistManager.ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String fileName = intent.getStringExtra(Radio185958_PlaylistManager.EXTRA_FILENAME);
			// This saves the shared playlist as it stands. A null playlist or a null or empty
			// filename gives ERROR_SAVING.
			savePlaylist(sharedPlaylist, fileName);
		}
		else if (Radio185958_PlaylistManager.ACTION_CANCEL.equals(action)) {
			// Do nothing, intent will be handled by onStartCommand:
		}
	}

	@Override
	public void onDestroy () {
		// A save in progress is not interrupted. Only a load that is pending or running is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if ((playlistLoader.state == Playlist.PlaylistFile.State.PENDING) || (playlistLoader.state == Playlist.PlaylistFile.State.RUNNING)) {
					playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if ((playlistExpander.state == Playlist.Expander.State.PENDING) || (playlistExpander.state == Playlist.Expander.State.RUNNING)) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	private static final String ACTION_LOAD = "com.mivorio.dev628627.app653478.Radio185958.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev628627.app653478.Radio185958.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev628627.app653478.Radio185958.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev628627.app653478.Radio185958.PlaylistManager.action.CANCEL";

	private static final String EXTRA_STATUS = "com.mivorio.dev628627.app653478.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.mivorio.dev628627.app653478.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev628627.app653478.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev628627.app653478.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev628627.app653478.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev628627.app653478.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev628627.app653478.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev628627.app653478.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev628627.app653478.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev628627.app653478.Radio185958.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev628627.app653478.Radio185958.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev628627.app653478.Radio185958.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev628627.app653478.Radio185958.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev628627.app653478.Radio185958.PlaylistManager.broadcast.ERROR";

	/**
	 * The status is kept in a private preferences file as well as in the field. This lets the
	 * static checks read it from any ContextWrapper without the service instance.
	 */
	private static final String SHARED_PREFS_NAME = "com.mivorio.dev628627.app653478.Radio185958.PlaylistManager";
	private static final String SHARED_PREFS_STATUS = "STATUS";

	/**
	 * Return whether this playlist manager is currently expanding a playlist.
	 * @param contextWrapper Provides an android.content.ContextWrapper that can
	 * be used to access the shared preferences for this app.
	 * @return True if currently expanding a playlist and false otherwise.
	 */
	static boolean isExpanding (ContextWrapper contextWrapper) {
		return (Radio185958_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Return whether this playlist manager is currently loading or expanding a
	 * playlist.
	 * @param contextWrapper Provides an android.content.ContextWrapper that can
	 * be used to access the shared preferences for this app.
	 * @return True if currently loading or expanding a playlist and false
	 * otherwise.
	 */
	static boolean isLoadingOrExpanding (ContextWrapper contextWrapper) {
		PlaylistStatus status = Radio185958_PlaylistManager.getStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Return whether this playlist manager is currently saving or expanding a
	 * playlist.
	 * @param contextWrapper Provides an android.content.ContextWrapper that can
	 * be used to access the shared preferences for this app.
	 * @return True if currently saving or expanding a playlist and false
	 * otherwise.
	 */
	static boolean isSavingOrExpanding (ContextWrapper contextWrapper) {
		PlaylistStatus status = Radio185958_PlaylistManager.getStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * commit() writes synchronously on the calling thread. getStatus elsewhere therefore sees the
	 * new value as soon as this returns.
	 */
	private void setStatus (PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(Radio185958_PlaylistManager.SHARED_PREFS_NAME, android.content.Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(Radio185958_PlaylistManager.SHARED_PREFS_STATUS, status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Get the static shared playlist object that all parts of the app can make
	 * use of. It is the responsibility of the caller to ensure that this value
	 * is still relevant.
	 * @return Playlist object representing the shared playlist or null if no
	 * playlist has been loaded or is not available.
	 */
	static Playlist getSharedPlaylist () {
		// Every caller receives the same instance.
		return Radio185958_PlaylistManager.sharedPlaylist;
	}

	/**
	 * Replace the static shared playlist object used by all parts of the app.
	 * @param playlist The new shared playlist, or null to clear it.
	 */
	static void setSharedPlaylist (Playlist playlist) {
		Radio185958_PlaylistManager.sharedPlaylist = playlist;
	}

	/**
	 * Retrieves the current status of this playlist manager.
	 * @param contextWrapper Provides an android.content.ContextWrapper that can
	 * be used to access the shared preferences for this app.
	 * @return PlaylistStatus enum representing the current state of this
	 * playlist manager.
	 */
	static PlaylistStatus getStatus (ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(Radio185958_PlaylistManager.SHARED_PREFS_NAME, android.content.Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains(Radio185958_PlaylistManager.SHARED_PREFS_STATUS))) {
			// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
			// constant. Renaming a constant breaks reading a value written under the old name.
			status = PlaylistStatus.valueOf(prefs.getString(Radio185958_PlaylistManager.SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Loads the playlist from a local file with the specified filename. If the
	 * local file is older than "maxAgeMillis" then the status is set to STALE
	 * and no playlist is returned.
	 * @param filename Name of the file used to load the playlist.
	 * @param maxAgeMillis Maximum age (in milliseconds) for a playlist. A value
	 * of zero or less disables the age check.
	 * @return The loaded playlist, or null if the file was not found, was
	 * stale, could not be loaded or loading was cancelled. The status is set
	 * to FRESH, STALE, NOT_FOUND or ERROR_LOADING accordingly.
	 */
	private Playlist loadPlaylist (String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null) {
			try {
				// The time is taken before reading, so the file's age is measured from when
				// loading began.
				long timeNow = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled or failed load returns null without changing the status. The caller
				// decides what to report.
				if ((playlistLoader.isCancelled()) || (playlistLoader.state == Playlist.PlaylistFile.State.FAILED)) {
					playlist = null;
				}
				else {
					long fileAge = timeNow - playlistLoader.timestamp;
					// Example: with maxAgeMillis 86,400,000, a file stamped 90,000,000 ms ago is
					// stale. A negative age, meaning a timestamp later than now, also counts as
					// stale.
					if ((maxAgeMillis > 0) && ((fileAge < 0) || (fileAge > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
					else {
						playlist = new Playlist(playlistLoader, this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e) {
				// FileNotFoundException must be caught before IOException, its superclass. In the
				// reverse order this clause would be unreachable and would not compile.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist (Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		DataOutputStream os = null;
		playlistLoader = new Playlist.PlaylistFile(playlist);
		Playlist.PlaylistFile playlistFile = playlistLoader;
		try {
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistFile.State.RUNNING;
				try {
					// MODE_PRIVATE replaces any existing file of this name in the app's private
					// files directory.
					os = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, android.content.Context.MODE_PRIVATE)));
					playlistFile.write(os);
					playlistFile.state = Playlist.PlaylistFile.State.FINISHED;
				}
				catch (IOException e) {
					playlistFile.state = Playlist.PlaylistFile.State.FAILED;
					// The exception is rethrown after marking the writer FAILED, so the outer
					// catch reports ERROR_SAVING. An IOException from flush or close lands there
					// too.
					throw e;
				}
				finally {
					if (os != null) {
						try {
							os.flush();
						} finally {
							os.close();
						}
					}
				}
				// The stream is closed before SAVED is set and broadcast, so the file is complete
				// when receivers hear of it.
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(Radio185958_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(Radio185958_PlaylistManager.EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
			}
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Builds a new playlist that keeps the source's id, title, description, imageUrl, author and
	 * link and adds tracks from the four string arrays. Returns null if resources are unavailable.
	 */
	private Playlist expandPlaylist (Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
		if (playlist == null) {
			return null;
		}
		Playlist rv = null;
		Resources res = getResources();
		if (res != null) {
			// A new expander is created on each call. It is stored in the field so onStartCommand
			// and onDestroy can cancel it.
			playlistExpander = new Playlist.Expander(playlist.id, playlist.title);
			if (playlistExpander != null) {
				final String[] files = res.getStringArray(filesResId);
				final String[] titles = res.getStringArray(titlesResId);
				final String[] descriptions = res.getStringArray(descriptionsResId);
				final String[] trackTypes = res.getStringArray(trackTypesResId);
				playlistExpander.description = playlist.description;
				playlistExpander.imageUrl = playlist.imageUrl;
				playlistExpander.author = playlist.author;
				playlistExpander.link = playlist.link;
				rv = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
			}
		}
		return rv;
	}

	/**
	 * The status extra is always included. The filename and playlist id are added only when
	 * non-null, so receivers must allow either to be absent.
	 */
	private void broadcastError (String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Radio185958_PlaylistManager.BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Radio185958_PlaylistManager.EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(Radio185958_PlaylistManager.EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(Radio185958_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

}
