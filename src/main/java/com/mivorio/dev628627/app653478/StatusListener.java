package com.mivorio.dev628627.app653478;

/**
   Told when the status of an item in an audio cache changes.
*/
public interface StatusListener
{
	void onStatusChanged(String fromUri, CacheItem.Status status);
}
