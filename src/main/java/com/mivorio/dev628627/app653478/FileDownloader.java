/*
 * Runs queued download requests on the IntentService worker thread. onHandleIntent reads the
 * source URI, target path and options from the intent extras. downloadFile then fetches the file
 * while holding a Wi-Fi lock, and the result goes out as DOWNLOADING, PROGRESS, DOWNLOADED,
 * CANCELLED or ERROR broadcasts. A CANCEL intent is handled in onStartCommand on the main thread,
 * and onDestroy acts the same way: both set the volatile cancelled flags on the service and on the
 * current progress listener, so the download running on the worker thread can see them. currentUri
 * and progressListener are shared between the two threads and describe the download in progress.
 */
package com.mivorio.dev628627.app653478;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * {@link IntentService} that downloads files in the background and broadcasts
 * its progress, completion, cancellation and errors.
 */
public class FileDownloader extends IntentService {
	
    public FileDownloader() {
        // The name passed to IntentService names its worker thread.
        super("FileDownloader");
    }

    /**
     * A custom {@link HttpUtils.HttpListener} implementation for tracking
     * download progress and cancellation.  Broadcasts a progress message on
     * every progress update unless cancelled.
     */
    private final class DownloadProgressListener implements HttpUtils.HttpListener {
    	/**
    	 * One listener is made per download; it keeps the source URI for its progress broadcasts
    	 * and its own cancel flag.
    	 */
    	DownloadProgressListener(String fromUri) {
    		fromUri_ = fromUri;
    	}
    	
        private long downloadedBytes; // total bytes downloaded so far
        private String fromUri_;
        /**
         * Written from the main thread by onStartCommand or onDestroy and read on the worker
         * thread, hence volatile.
         */
        volatile boolean cancelled;
		@Override
		public boolean onProgress(long pos) {
			// While not cancelled, each progress call broadcasts the given position along with the
			// running byte sum. The return value hands the cancelled flag back to the caller in
			// HttpUtils.
			if (!cancelled) {
				FileDownloader.this.onProgress(fromUri_, pos, downloadedBytes);
			}
			return cancelled;
		}
		@Override
		public void addBytes(long bytes) {
			// Running sum of the chunk sizes reported so far, e.g. chunks of 4096 and 1024 give
			// 5120, sent as TOTAL_BYTES in the next progress broadcast.
			downloadedBytes += bytes;
		}
    }
	
    /**
     * Set on the main thread by a matching CANCEL or by onDestroy, and read by onHandleIntent on
     * the worker thread after downloadFile returns.
     */
    private volatile boolean cancelled;
    private volatile String currentUri;
    volatile DownloadProgressListener progressListener;
    
    /**
     * @return Returns {@link File} that was downloaded if successful, null
     * otherwise.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite) {
		// precondition checks
		if (fromUri == null || toPath == null) {
			return null;
		}
		// determine what file path we are downloading to
		File localFile = new File(toPath);
		// A directory target gets a name guessed from the URI, e.g. a directory Music and a URI
		// ending in /song.mp3 give Music/song.mp3.
		if (localFile.isDirectory()) {
			// append filename if target turned out to be directory
			String localFilename = URLUtil.guessFileName(fromUri, null, null);
			if (localFilename == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			localFile = new File(localFile, localFilename);
		}
		// With overwrite false, an existing file is returned untouched, without any DOWNLOADING
		// broadcast or network access, and onHandleIntent reports it as DOWNLOADED.
		if (!overwrite && localFile.exists()) {
			// don't overwrite
			return localFile;
		}
		// hold a wifi lock while downloading
		WifiManager wm = (WifiManager)getSystemService(WIFI_SERVICE);
		WifiManager.WifiLock lock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
		try {
			if (lock != null) {
				// The lock is not reference counted, so the single release in finally frees it
				// however many acquires were made.
				lock.setReferenceCounted(false);
				try {
					lock.acquire();
				} catch (UnsupportedOperationException e) {
					// A failed acquire is only logged, and the download goes on without the lock.
					e.printStackTrace();
				}
			}
			// start downloading
			String downloadedFilePath = localFile.getAbsolutePath();
			{
		    	// Sent before any network access, carrying the resolved absolute path so receivers
		    	// learn the final file name even when it was guessed.
		    	final Intent downloadingIntent = new Intent();
		        downloadingIntent.setAction("com.mivorio.dev628627.app653478.FileDownloader.broadcast.DOWNLOADING");
		        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        downloadingIntent.putExtra("com.mivorio.dev628627.app653478.extra.FROM_URI", fromUri);
		        downloadingIntent.putExtra("com.mivorio.dev628627.app653478.extra.TO_PATH", downloadedFilePath);
		        sendBroadcast(downloadingIntent);
			}
			// progress listener for this download
			progressListener = new DownloadProgressListener(fromUri);
			// The field is published so a CANCEL can flag this listener; the local copy keeps this
			// download bound to its own listener even if the field changes.
			DownloadProgressListener listener = progressListener;
			if (fromUri == null) {
				throw new IllegalArgumentException("spec cannot be null");
			}
			// attempt HTTP download 
			HttpURLConnection urlConnection = HttpUtils.openConnection(fromUri, acceptHeader, null, 30000, 60000);
			if (urlConnection != null) {
				// A listed content type raises FileNotFoundException, which is an IOException, so
				// the catch below sends ERROR with that message and returns null without saving
				// the file.
				if (unacceptableMimeTypes != null && HttpUtils.matchesContentType(urlConnection, unacceptableMimeTypes)) {
					throw new FileNotFoundException("Unacceptable content-type.");
				}
				HttpUtils.download(urlConnection, localFile, listener);
			}
			return localFile;
		} catch (IOException e) {
			e.printStackTrace();
			// Any I/O failure becomes one ERROR broadcast and a null result; onHandleIntent then
			// sends nothing further for it.
			broadcastError(fromUri, e.getMessage());
			return null;
		} finally {
			// Finally runs on every exit from the try block, so the lock is released after
			// success, after an I/O error and after a thrown exception alike.
			if (lock != null) {
				// unlock wifi
				if (lock.isHeld())
					lock.release();
			}
		}
    }
    
    /**
     * PROGRESS_BYTES carries the position given by the listener, and TOTAL_BYTES carries the
     * listener's running sum of added bytes.
     */
    private void onProgress(String fromUri, long progressPosition, long downloaded) {
    	final Intent progressIntent = new Intent();
        progressIntent.setAction("com.mivorio.dev628627.app653478.FileDownloader.broadcast.PROGRESS");
        progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
        progressIntent.putExtra("com.mivorio.dev628627.app653478.extra.FROM_URI", fromUri);
        progressIntent.putExtra("com.mivorio.dev628627.app653478.extra.PROGRESS_BYTES", progressPosition);
        progressIntent.putExtra("com.mivorio.dev628627.app653478.extra.TOTAL_BYTES", downloaded);
        sendBroadcast(progressIntent);
    }
    
    private void broadcastCancelled(String fromUri) {
    	final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev628627.app653478.FileDownloader.broadcast.CANCELLED");
        intent.putExtra("com.mivorio.dev628627.app653478.extra.FROM_URI", fromUri);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String error) {
    	final Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev628627.app653478.FileDownloader.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivorio.dev628627.app653478.extra.FROM_URI", fromUri);
        errorIntent.putExtra("com.mivorio.dev628627.app653478.extra.ERROR_MESSAGE", error);
        sendBroadcast(errorIntent);
    }
    
    @Override
    public void onDestroy() {
    	// Flags both the service and the active listener, so a download still running on the
    	// worker thread sees the cancel when the service is torn down.
    	cancelled = true;
    	if (progressListener != null) {
    		progressListener.cancelled = true;
    	}
    	super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL was acted on in onStartCommand and is no download.
        if ("com.mivorio.dev628627.app653478.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Kept in a field so onStartCommand, on another thread, can compare a CANCEL's FROM_URI
        // with the download in progress.
        currentUri = intent.getStringExtra("com.mivorio.dev628627.app653478.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.mivorio.dev628627.app653478.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev628627.app653478.extra.ACCEPT_HEADER");
        // get unacceptable types (if present)
        ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.mivorio.dev628627.app653478.extra.UNACCEPTABLE_MIME_TYPES");		
        // A missing OVERWRITE extra means replace; a missing AUTOPLAY below means false, and
        // AUTOPLAY is only echoed in DOWNLOADED.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev628627.app653478.extra.OVERWRITE", true);
		if (currentUri == null || toPath == null) {
			broadcastError(currentUri, getString(R.string.error_invalid_parameters));
			return;
		}
		
		final File outputFile = downloadFile(currentUri, toPath, acceptHeader, unacceptableTypes, overwrite);
		// The cancel flag takes precedence, so a download cut short reports CANCELLED rather than
		// DOWNLOADED. A null result without a cancel sends nothing here, because the error path in
		// downloadFile has already sent ERROR.
		if (cancelled) {
			// broadcast cancelled message
			broadcastCancelled(currentUri);
		} else if (outputFile != null) {
			boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev628627.app653478.extra.AUTOPLAY", false);
    		broadcastDownloaded(currentUri, outputFile.getAbsolutePath(), autoPlay);
		}
    }
    
    private void broadcastDownloaded(String fromUri, String path, boolean autoPlay) {
    	final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev628627.app653478.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev628627.app653478.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev628627.app653478.extra.TO_PATH", path);
    	intent.putExtra("com.mivorio.dev628627.app653478.extra.AUTOPLAY", autoPlay);
        sendBroadcast(intent);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // A CANCEL without FROM_URI stops whatever is running. One with a URI acts only when
            // it equals currentUri; a CANCEL naming some other queued URI leaves the current
            // download running.
            if (action != null && action.equals("com.mivorio.dev628627.app653478.FileDownloader.action.CANCEL")) {
            	String fromUri = intent.getStringExtra("com.mivorio.dev628627.app653478.extra.FROM_URI");
            	if (fromUri == null || fromUri.length() > 0) {
	            	if (fromUri == null || fromUri.equals(currentUri)) {
	            		// cancel task if it matches the item we are working on
	        	    	cancelled = true;
	        	    	if (progressListener != null) {
	        	    		progressListener.cancelled = true;
	        	    	}
	        	    	// The broadcast names the download in progress, not the URI given in the
	        	    	// CANCEL.
	        	    	broadcastCancelled(currentUri);
	        	    	stopSelf(); // stop the service once cancelled
	            	}
            	}
            }
        }
        // Every intent, CANCEL included, is also handed to IntentService, which queues it for
        // onHandleIntent (which skips a CANCEL), so the service still stops once its queue is empty.
        return super.onStartCommand(intent, flags, startId);
    }
}
