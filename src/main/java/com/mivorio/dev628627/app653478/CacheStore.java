package com.mivorio.dev628627.app653478;

/**
   Keeps the cache records of audio URIs, each a {@link CacheItem}.
*/
public interface CacheStore
{
	/** @return The item for the URI, or an empty item when the URI is not in the cache. */
	CacheItem getItem(String fromUri);

	/** @return The folder that downloaded files are kept in. */
	String getCacheDirPath();

	void setStatusListener(StatusListener listener);

	// The setters create the item when the URI is not in the cache yet.
	void setProgress(String fromUri, int progress);

	void setProgressAndStatus(String fromUri, int progress, CacheItem.Status status);

	void setStatus(String fromUri, CacheItem.Status status);

	void setFilePath(String fromUri, String toPath);

	void setDownloaded(String fromUri, boolean downloaded);

	boolean containsItem(String fromUri);

	/** @return Whether the URI is in the cache and marked as downloaded. */
	boolean isCached(String fromUri);

	CacheItem.Status getStatus(String fromUri);

	String getFilePath(String fromUri);

	/** @return The name of the file the URI is downloaded to. */
	String getFileName(String fromUri);

	/** @return The path of the file in the cache folder that the URI is downloaded to. */
	String createFilePath(String fromUri);
}
