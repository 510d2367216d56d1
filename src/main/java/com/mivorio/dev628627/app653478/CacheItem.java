package com.mivorio.dev628627.app653478;

/**
   The cache record of one audio URI: whether its file is on the device, where, what is being
   done with it and how far it has been played.
*/
public class CacheItem
{
	public enum Status
	{
		NONE,
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR,
		PLAYING,
		STREAMING,
		PAUSED,
		STOPPED
	}

	public boolean downloaded;
	public Status status = Status.NONE;
	public int progress;
	public String filePath = "";

	/** A record for a URI the cache does not hold. */
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
