/*
 * Keeps a cache of audio downloads keyed by source URI, gives bound clients direct access to it
 * through the CacheStore methods, and coordinates three helper services by intents: FileDownloader
 * fetches files, AudioCacheSaver writes the map to a file and AudioCacheLoader reads one back.
 * Commands arrive through onStartCommand, and results come back as broadcasts to the three inner
 * receivers. Those receivers update item status in the shared cache field and rebroadcast
 * AudioCache events to clients. savingFileName and loadingFileName stop a repeated request for the
 * same file from starting while one is running, and pendingFileName is loaded once a save
 * finishes. onCreate must register the receivers before any helper reports back, and onDestroy
 * starts a save to loadedFileName and then drops the cache, after which the wrapper methods return
 * their fallbacks.
 */
package com.mivorio.dev628627.app653478;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
   An audio cache service. The audio cache keeps track of downloaded files
   and their locations. This service works with the downloading service.
   Most of the communication is done via broadcasts.

   <p>The service has to be declared in AndroidManifest.xml inside the
   application element:
   <pre>
   &lt;service android:name="AudioCacheService"&gt;&lt;/service&gt;
   </pre>
*/
public class AudioCacheService extends Service implements CacheStore
{	
	/**
	 * Name of the last cache file whose load completed; onDestroy saves the cache back to it, and
	 * while it is empty that save does nothing.
	 */
	String loadedFileName = "";
	/**
	 * A cache file to load after the running save ends, whether it succeeds, is cancelled or
	 * fails; empty means none.
	 */
	String pendingFileName = "";
	/**
	 * Backing map that every CacheStore method here delegates to; it is replaced by a loaded map
	 * and set to null in onDestroy.
	 */
	CacheStore cache = new AudioCacheMap();

	private final Handler handler = new Handler();
	/**
	 * File name of the save in progress; only saver broadcasts carrying this same name are
	 * handled, and startSaving skips a request that matches it.
	 */
	private String savingFileName;
	private boolean saving;
	/**
	 * File name of the load in progress; it plays the same gating role for loader broadcasts and
	 * startLoading.
	 */
	private String loadingFileName;
	private boolean loading;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	
	/**
	   Receives broadcasts from the file downloader.
	*/
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Each downloader broadcast is acted on only for a URI the cache already holds, so
			// downloads this cache did not record are ignored.
			String action = intent.getAction();
			
			if("com.mivorio.dev628627.app653478.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev628627.app653478.extra.FROM_URI");

				// An empty or missing URI is dropped before the cache lookup.
				if(fromUri != null && fromUri.length() > 0 && cache.containsItem(fromUri))
				{
					String toPath = intent.getStringExtra("com.mivorio.dev628627.app653478.extra.TO_PATH");

					// The status is set before the rebroadcast, so a client reacting to the
					// broadcast reads DOWNLOADING from the cache.
					cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
					
					Intent i = new Intent();
					i.setAction("com.mivorio.dev628627.app653478.AudioCache.broadcast.DOWNLOADING");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.mivorio.dev628627.app653478.extra.FROM_URI", fromUri);
					i.putExtra("com.mivorio.dev628627.app653478.extra.TO_PATH", toPath);
					sendBroadcast(i);
				}
			}
			// A DOWNLOADING intent also runs through this chain, but it matches none of the
			// actions in it.
			if("com.mivorio.dev628627.app653478.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev628627.app653478.extra.FROM_URI");

				if(fromUri != null && fromUri.length() > 0 && cache.containsItem(fromUri))
				{
					String toPath = intent.getStringExtra("com.mivorio.dev628627.app653478.extra.TO_PATH");

					// The downloaded flag is set before the status, so by the time the status
					// reads DOWNLOADED the flag already reads true.
					cache.setDownloaded(fromUri, true);
					cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
					// The autoplay flag set in downloadItem travels through the downloader and is
					// passed on here, so the client that asked for it can start playback.
					boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev628627.app653478.extra.AUTOPLAY", false);
					
					Intent i = new Intent();
					i.setAction("com.mivorio.dev628627.app653478.AudioCache.broadcast.DOWNLOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.mivorio.dev628627.app653478.extra.FROM_URI", fromUri);
					i.putExtra("com.mivorio.dev628627.app653478.extra.TO_PATH", toPath);
					i.putExtra("com.mivorio.dev628627.app653478.extra.AUTOPLAY", autoPlay);
					
					sendBroadcast(i);
				}
			}
			else if("com.mivorio.dev628627.app653478.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev628627.app653478.extra.FROM_URI");

				if(fromUri != null && fromUri.length() > 0 && cache.containsItem(fromUri))
				{
					// A cancel only changes the status; no AudioCache broadcast is sent beyond any
					// the status listener sends.
					cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
				}
			}
			else if("com.mivorio.dev628627.app653478.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev628627.app653478.extra.FROM_URI");
				
				if(fromUri != null && fromUri.length() > 0 && cache.containsItem(fromUri))
				{
					cache.setStatus(fromUri, CacheItem.Status.ERROR);

					String errorMsg = intent.getStringExtra("com.mivorio.dev628627.app653478.extra.ERROR_MESSAGE");

					// A non-empty message from the downloader is passed on with the item's URI as
					// FILE; otherwise a generic error with an empty FILE is sent.
					if(errorMsg != null && errorMsg.length() > 0)
					{
						Intent i = new Intent();
						i.setAction("com.mivorio.dev628627.app653478.AudioCache.broadcast.ERROR");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.mivorio.dev628627.app653478.extra.ERROR_MESSAGE", errorMsg);
						i.putExtra("com.mivorio.dev628627.app653478.extra.FILE", fromUri);
						sendBroadcast(i);
					}
					else
					{
						broadcastError();
					}
				}
			}
		}
	}
	/**
	   Receives broadcasts from the audio cache saver.
	*/
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.mivorio.dev628627.app653478.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev628627.app653478.extra.FILENAME");

				// Only the save this service started is handled; a SAVED broadcast for any other
				// file name leaves the saving state untouched.
				if(fileName != null && fileName.equals(savingFileName))
				{
					Intent i = new Intent();
					i.setAction("com.mivorio.dev628627.app653478.AudioCache.broadcast.SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.mivorio.dev628627.app653478.extra.FILENAME", fileName);
					sendBroadcast(i);
					// Clearing savingFileName lets a later save to the same file start again;
					// without it, startSaving would skip that name forever.
					saving = false;
					savingFileName = "";
					
					// A queued load starts only after the save ends, so the loader never reads a
					// file the saver is still writing.
					if(pendingFileName != null && pendingFileName.length() > 0)
					{
						startLoading(pendingFileName);
						// Cleared even when startLoading returned without starting, for example
						// when that name is already loading or the cache is null.
						pendingFileName = "";
					}
				}
			}
			else if("com.mivorio.dev628627.app653478.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev628627.app653478.extra.FILENAME");
				
				if(fileName != null && fileName.equals(savingFileName))
				{
					// Cancel and error end the save the same way as success, so a queued load is
					// not left waiting.
					broadcastCancelled(fileName);
					saving = false;
					savingFileName = "";
					
					if(pendingFileName != null && pendingFileName.length() > 0)
					{
						startLoading(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if("com.mivorio.dev628627.app653478.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev628627.app653478.extra.FILENAME");
				
				if(fileName != null && fileName.equals(savingFileName))
				{
					broadcastError();
					saving = false;
					savingFileName = "";
					
					if(pendingFileName != null && pendingFileName.length() > 0)
					{
						startLoading(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}
	/**
	   Receives broadcasts from the audio cache loader.
	*/
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.mivorio.dev628627.app653478.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev628627.app653478.extra.FILENAME");
				
				// Only the load this service started is applied; a LOADED broadcast for another
				// file name is ignored.
				if(fileName != null && fileName.equals(loadingFileName))
				{
					// Recorded so onDestroy writes the cache back to the same file it came from.
					loadedFileName = fileName;
					// The loaded map replaces the current one outright rather than being merged
					// into it; the parcelable must be an AudioCacheMap or the cast throws.
					cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev628627.app653478.extra.AUDIO_CACHE");
					
					// A load that finishes for the queued name clears the queue, so the same file
					// is not loaded twice.
					if(fileName.equals(pendingFileName))
					{
						pendingFileName = "";
					}
					
					// The map that replaced the old one has no listener attached, so the relay set
					// up in onCreate is attached again here; without it, status changes would no
					// longer reach clients.
					cache.setStatusListener(new StatusListener()
					{
						@Override
						public void onStatusChanged(String fromUri,
								CacheItem.Status status)
						{
							broadcastStatusChange(fromUri, status);
							
							if(statusListener != null)
							{
								statusListener.onStatusChanged(fromUri, status);
							}
						}
					});

					
					Intent i = new Intent();
					i.setAction("com.mivorio.dev628627.app653478.AudioCache.broadcast.LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.mivorio.dev628627.app653478.extra.FILENAME", fileName);
					sendBroadcast(i);
					// The flags are reset after the LOADED broadcast, so a load of the same name
					// requested from a receiver of that broadcast is still skipped.
					loading = false;
					loadingFileName = "";
				}
			}
			else if("com.mivorio.dev628627.app653478.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev628627.app653478.extra.FILENAME");
				
				if(fileName != null && fileName.equals(loadingFileName))
				{
					// A cancel or error leaves the current cache in place and only resets the
					// loading state.
					broadcastCancelled(fileName);
					loading = false;
					loadingFileName = "";
				}
			}
			else if("com.mivorio.dev628627.app653478.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev628627.app653478.extra.FILENAME");
				
				if(fileName != null && fileName.equals(loadingFileName))
				{
					broadcastError();
					loading = false;
					loadingFileName = "";
				}
			}
		}
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// give the service binder the service
		return new ServiceBinder<AudioCacheService>(this);
	}	

	@Override
	public void onCreate()
	{
		// A null map or the shared EMPTY map is swapped for a fresh one, so the listener below is
		// never attached to the shared instance.
		if(cache == null || cache == AudioCacheMap.EMPTY)
		{
			cache = new AudioCacheMap();
		}
		
		// start listening to status changes
		cache.setStatusListener(new StatusListener()
		{
			@Override
			public void onStatusChanged(String fromUri,
					CacheItem.Status status)
			{
				broadcastStatusChange(fromUri, status);
				
				if(statusListener != null)
				{
					statusListener.onStatusChanged(fromUri, status);
				}
			}
		});
		
		// Each receiver field stays null until it is registered here, so a second onCreate on the
		// same instance does not register twice.
		if(downloaderReceiver == null)
		{
			 // start listening to downloader broadcasts
			IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app653478.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev628627.app653478.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev628627.app653478.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev628627.app653478.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null)
			{
				registerAppReceiver(downloaderReceiver, filter);
			}
		}
		
		if(saverReceiver == null)
		{
			 // start listening to saving broadcasts
			IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app653478.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev628627.app653478.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev628627.app653478.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null)
			{
				registerAppReceiver(saverReceiver, filter);
				saving = false;
				savingFileName = "";
			}
		}
		
		if(loaderReceiver == null)
		{
			 // start listening to loading broadcasts
			IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app653478.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev628627.app653478.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev628627.app653478.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null)
			{
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFileName = "";
			}
		}
	}
	
	/** Registers a receiver for broadcasts sent from within this application. */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		// On Android 13 and later, a receiver registered at runtime must state whether it is
		// exported; RECEIVER_NOT_EXPORTED keeps other apps from delivering these actions.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			registerReceiver(receiver, filter);
		}
	}
	
	@Override
	public void onDestroy()
	{		
		// Each receiver is unregistered and set to null, so a second call does not unregister it
		// twice, which would throw.
		if(downloaderReceiver != null)
		{
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if(saverReceiver != null)
		{
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}
		
		if(loaderReceiver != null)
		{
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}
		
		// attempt to save the cache
		startSaving(loadedFileName);
		
		if(cache != null)
		{		
			// The listener is detached so the map no longer calls back into the destroyed service.
			cache.setStatusListener(null);
		}
		
		// With the map gone, each wrapper method returns its fallback, and a delete callback still
		// running exits early.
		cache = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{	
		// The action selects the command; START and SET_ITEM only keep the service started and do
		// nothing else.
		String action = intent.getAction();
		
		if(action.equals("com.mivorio.dev628627.app653478.AudioCache.action.START"))
		{
			// Do nothing
		}
		else if(action.equals("com.mivorio.dev628627.app653478.AudioCache.action.SAVE_CACHE"))
		{
			String fileName = intent.getStringExtra("com.mivorio.dev628627.app653478.extra.FILENAME");
			
			if(fileName == null || fileName.length() == 0)
			{
				// With no name given, the default is built from the package, giving
				// com.mivorio.dev628627.app653478_cache.dat.
				fileName = "com.mivorio.dev628627.app653478" + "_cache.dat";
			}
			
			startSaving(fileName);
		}
		else if(action.equals("com.mivorio.dev628627.app653478.AudioCache.action.LOAD_CACHE"))
		{
			String fileName = intent.getStringExtra("com.mivorio.dev628627.app653478.extra.FILENAME");
			
			if(fileName == null || fileName.length() == 0)
			{
				fileName = "com.mivorio.dev628627.app653478" + "_cache.dat";
			}
			
			startLoading(fileName);
		}
		else if(action.equals("com.mivorio.dev628627.app653478.AudioCache.action.SET_ITEM"))
		{

		}
		else if(action.equals("com.mivorio.dev628627.app653478.AudioCache.action.DOWNLOAD"))
		{
			String fromUri = intent.getStringExtra("com.mivorio.dev628627.app653478.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev628627.app653478.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev628627.app653478.extra.AUTOPLAY", false);
			
			downloadItem(fromUri, overwrite, autoPlay);
		}
		else if(action.equals("com.mivorio.dev628627.app653478.AudioCache.action.DELETE"))
		{
			String fromUri = intent.getStringExtra("com.mivorio.dev628627.app653478.extra.FROM_URI");
			
			deleteItem(fromUri);
		}

		// If the system kills the service, it is not restarted until a new command arrives.
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent)
	{			
		// Returning true makes the system call onRebind, rather than onBind, when a client binds
		// again later.
		return true; // allow rebinding
	}
		
	@Override
	public final CacheItem getItem(String fromUri)
	{
		if(cache != null)
		{
			return cache.getItem(fromUri);
		}
		else
		{
			// With no map, an empty item is returned instead of null.
			return CacheItem.empty();
		}
	}

	@Override
	public final String getCacheDirPath()
	{
		if(cache != null)
		{
			return cache.getCacheDirPath();
		}
		else
		{
			return "";
		}
	}
	
	// status listener for relaying status change events to our client
	private StatusListener statusListener;
	
	@Override
	public final void setStatusListener(StatusListener listener)
	{
		statusListener = listener;
	}
	
	@Override
	public final void setProgress(String fromUri, int progress)
	{
		if(cache != null)
		{
			cache.setProgress(fromUri, progress);
		}
	}

	@Override
	public final void setProgressAndStatus(String fromUri,
			int progress, CacheItem.Status status)
	{
		if(cache != null)
		{
			cache.setProgressAndStatus(fromUri, progress, status);
		}
	}

	@Override
	public final void setStatus(String fromUri, CacheItem.Status status)
	{
		if(cache != null)
		{
			cache.setStatus(fromUri, status);
		}
	}

	@Override
	public final void setFilePath(String fromUri, String toPath)
	{
		if(cache != null)
		{
			cache.setFilePath(fromUri, toPath);
		}
	}

	@Override
	public final void setDownloaded(String fromUri, boolean downloaded)
	{
		if(cache != null)
		{
			cache.setDownloaded(fromUri, downloaded);
		}
	}

	/** Downloads an item and adds it to the cache if the item is not there. 
	@param fromUri The URI of the file to download.
	@param overwrite Whether the download should happen even if the file already exist on device.
	@param autoPlay To tell clients to start playing the file automatically when it is done downloading.*/
	public final boolean downloadItem(String fromUri, boolean overwrite, boolean autoPlay)
	{
		// An empty URI or a missing map is rejected with false, and no status changes.
		if(cache == null || fromUri == null || fromUri.length() <= 0)
		{
			return false;
		}
		
		// An item marked cached but whose file no longer exists is downloaded again; with
		// overwrite true, the check is skipped and a fresh download is always requested.
		if(!overwrite && cache.isCached(fromUri))
		{
			String toPath = cache.getFilePath(fromUri);
						
			File f = new File(toPath);
			
			if(f.exists())
			{
				// mark the item ready and tell clients it is already cached
				cache.setStatus(fromUri, CacheItem.Status.READY);
				
				Intent intent = new Intent();
				intent.setAction("com.mivorio.dev628627.app653478.AudioCache.broadcast.ALREADY_IN_CACHE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mivorio.dev628627.app653478.extra.FROM_URI", fromUri);
				intent.putExtra("com.mivorio.dev628627.app653478.extra.TO_PATH", toPath);
				intent.putExtra("com.mivorio.dev628627.app653478.extra.AUTOPLAY", autoPlay);
				sendBroadcast(intent);
				
				return true;
			}
		}
		
		// With no connection, false is returned and the item keeps its previous status.
		if(ConnectivityChecker.isAvailable())
		{		
			// request a download
			
			if(cache != null)
			{
				cache.setStatus(fromUri, CacheItem.Status.QUEUED);
			}
			
			// The cache directory is created on demand before the downloader writes into it.
			File cacheDir = new File(cache.getCacheDirPath());
			
			if(!cacheDir.exists())
			{
				cacheDir.mkdirs();
			}
			
			// ensure that the file path is set when downloading
			cache.setFilePath(fromUri, cache.createFilePath(fromUri));
			
			Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
			intent.putExtra("com.mivorio.dev628627.app653478.extra.FROM_URI", fromUri);
			intent.putExtra("com.mivorio.dev628627.app653478.extra.TO_PATH", cache.getFilePath(fromUri));
			intent.putExtra("com.mivorio.dev628627.app653478.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra("com.mivorio.dev628627.app653478.extra.AUTOPLAY", autoPlay);
			// Existing files were already checked above, so the downloader is never told to
			// overwrite.
			intent.putExtra("com.mivorio.dev628627.app653478.extra.OVERWRITE", false); // existing files are checked above
			ArrayList<String> badMimeTypes = new ArrayList<String>();
			badMimeTypes.add("text/html");
			// HTML is listed as unacceptable to the downloader.
			intent.putStringArrayListExtra("com.mivorio.dev628627.app653478.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
			startService(intent);
			
			return true;
		}
		else
		{		
			return false;
		}
	}
	
	@Override
	public final boolean containsItem(String fromUri)
	{
		if(cache != null)
		{
			return cache.containsItem(fromUri);
		}
		
		return false;
	}

	@Override
	public final boolean isCached(String fromUri)
	{
		if(cache != null)
		{
			return cache.isCached(fromUri);
		}
		
		return false;
	}

	@Override
	public final CacheItem.Status getStatus(String fromUri)
	{
		if(cache != null)
		{
			return cache.getStatus(fromUri);
		}
		
		return CacheItem.Status.NONE;
	}

	@Override
	public final String getFilePath(String fromUri)
	{
		if(cache != null)
		{
			return cache.getFilePath(fromUri);
		}
		
		return "";
	}

	@Override
	public final String getFileName(String fromUri)
	{
		if(cache != null)
		{
			return cache.getFileName(fromUri);	
		}
		
		return "";
	}

	@Override
	public final String createFilePath(String fromUri)
	{
		if(cache != null)
		{
			return cache.createFilePath(fromUri);
		}
		
		return "";
	}
	
	/** Starts saving the audio cache.
		@param fileName The name/path of the file to save to. */
	final void startSaving(String fileName)
	{
		// A save runs only for a non-empty name, an existing map and a name different from the
		// save in progress; for example, two requests for a.dat before SAVED arrives start one
		// save.
		if(fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName))
		{	
			Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
			// The map is sent inside the intent, so it must be an AudioCacheMap for the cast to
			// succeed.
			intent.putExtra("com.mivorio.dev628627.app653478.extra.AUDIO_CACHE", (AudioCacheMap) cache);
			intent.putExtra("com.mivorio.dev628627.app653478.extra.FILENAME", fileName);
			saving = true;
			savingFileName = fileName;
			startService(intent);		
		}
	}
	
	/** Starts loading the audio cache. */
	final void startLoading(String fileName)
	{
		// The same gate as startSaving applies, checked against loadingFileName; it does not look
		// at whether a save is running.
		if(fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(loadingFileName))
		{	
			Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
			intent.putExtra("com.mivorio.dev628627.app653478.extra.FILENAME", fileName);
			loading = true;
			loadingFileName = fileName;
			startService(intent);
			
			// A load that starts for the queued name clears the queue.
			if(fileName.equals(pendingFileName))
			{
				pendingFileName = "";
			}
		}
	}
	
	/** Deletes the file associated with an item in the cache and, if the file was 
	deleted in the file system, marks the item as not downloaded. 
	@param fromUri The URI of the file to delete.*/
	public final boolean deleteItem(final String fromUri)
	{
		if(cache == null || fromUri == null || fromUri.length() <= 0)
		{
			return false;
		}
		
		// Deletion requires both a network connection and a cached item; otherwise false is
		// returned and nothing changes, even though the file is local.
		if(ConnectivityChecker.isAvailable() && cache.isCached(fromUri))
		{			
			final String toPath = cache.getFilePath(fromUri);
			
			// A cached item with no path leaves the cache unchanged but still returns true.
			if(toPath != null && toPath.length() > 0)				
			{
				File f = new File(toPath);
				
				if(f.exists())
				{
					// The file is deleted in FileDeleteTask, so this method returns before the
					// result is known, and the callback updates the cache later.
					new FileDeleteTask(new FileDeleteTask.DeleteCallback() 
					{
						@Override
						public void onDeleteFinished(boolean success)
						{
							// onDestroy cleared the cache while the file was being deleted.
							if(cache == null)
							{
								return;
							}
							if(success)
							{
								// A deleted item stays in the map as READY with its downloaded
								// flag cleared, so it can be downloaded again.
								cache.setDownloaded(fromUri, false);
								cache.setStatus(fromUri, CacheItem.Status.READY);
								
								Intent i = new Intent();
								i.setAction("com.mivorio.dev628627.app653478.AudioCache.broadcast.DELETED");
								i.addCategory(Intent.CATEGORY_DEFAULT);
								i.putExtra("com.mivorio.dev628627.app653478.extra.FROM_URI", fromUri);
								i.putExtra("com.mivorio.dev628627.app653478.extra.TO_PATH", toPath);
								sendBroadcast(i);
							}
							else
							{
								// The failure message is a localized string that includes the
								// path, and it is sent with the item's URI as FILE.
								String errorMsg = getString(R.string.unable_to_delete_file, toPath);
								
								Intent i = new Intent();
								i.setAction("com.mivorio.dev628627.app653478.AudioCache.broadcast.ERROR");
								i.addCategory(Intent.CATEGORY_DEFAULT);
								i.putExtra("com.mivorio.dev628627.app653478.extra.ERROR_MESSAGE", errorMsg);
								i.putExtra("com.mivorio.dev628627.app653478.extra.FILE", fromUri);
								sendBroadcast(i);
							}
						}
					}).execute(toPath);
				}
				else
				{
					// If the file is already gone, the cache state is corrected directly, and no
					// DELETED broadcast is sent.
					cache.setDownloaded(fromUri, false);
					cache.setStatus(fromUri, CacheItem.Status.READY);
				}
			}
			
			// True means the delete was accepted, not that the file is already gone.
			return true;
		}
		else
		{		
			return false;
		}
	}
	
	/** Broadcasts a status change for an item. */
	final void broadcastStatusChange(String fromUri, CacheItem.Status status)
	{
		Intent i = new Intent();
		i.setAction("com.mivorio.dev628627.app653478.AudioCache.broadcast.STATUS_CHANGE");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent as its enum constant name, so receivers can turn it back into the
		// enum with CacheItem.Status.valueOf.
		i.putExtra("com.mivorio.dev628627.app653478.extra.STATUS", status.name());
		i.putExtra("com.mivorio.dev628627.app653478.extra.FILE", fromUri);
		sendBroadcast(i);
	}
	
	/** Broadcasts a generic error. */
	final void broadcastError()
	{
		Intent i = new Intent();
		i.setAction("com.mivorio.dev628627.app653478.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// An empty FILE marks an error that is not tied to one item, unlike the item errors that
		// carry a URI.
		i.putExtra("com.mivorio.dev628627.app653478.extra.FILE", "");
		sendBroadcast(i);
	}
			
	/** Broadcasts a cancelled event for saving or loading the cache. 
	@param fileName The name of the cache file that was cancelled. */
	final void broadcastCancelled(String fileName)
	{
		// The same broadcast serves both a cancelled save and a cancelled load; only the file name
		// tells them apart.
		Intent i = new Intent();
		i.setAction("com.mivorio.dev628627.app653478.AudioCache.broadcast.CANCELLED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev628627.app653478.extra.FILENAME", fileName);
		sendBroadcast(i);
	}
}
