package com.mivorio.dev628627.app653478;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
   An audio cache held in memory: maps each URI to its {@link CacheItem}. Downloaded files are
   kept in a folder under the app's external files directory. The methods are synchronized
   because the map is changed on the main thread and read by background tasks.
*/
public class AudioCacheMap implements CacheStore, Parcelable
{
	/** A shared map with no items. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	private static final String CACHE_FOLDER = "audio_cache";

	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	private StatusListener statusListener;

	public AudioCacheMap()
	{
	}

	/** Returns the item for the URI, creating it when absent. */
	private CacheItem obtainItem(String fromUri)
	{
		CacheItem item = items.get(fromUri);

		if(item == null)
		{
			item = new CacheItem();
			items.put(fromUri, item);
		}

		return item;
	}

	/** Tells the listener of a status that differs from the one before. */
	private void statusChanged(String fromUri, CacheItem.Status oldStatus, CacheItem.Status status)
	{
		StatusListener listener = statusListener;

		if(oldStatus != status && listener != null)
		{
			listener.onStatusChanged(fromUri, status);
		}
	}

	@Override
	public synchronized CacheItem getItem(String fromUri)
	{
		CacheItem item = items.get(fromUri);
		return (item != null) ? item : CacheItem.empty();
	}

	@Override
	public String getCacheDirPath()
	{
		Context context = MivorioApplication.getContext();
		File externalDir = context.getExternalFilesDir(null);
		// No external storage mounted: there is no folder to download to.
		return (externalDir != null) ? new File(externalDir, CACHE_FOLDER).getPath() : "";
	}

	@Override
	public void setStatusListener(StatusListener listener)
	{
		statusListener = listener;
	}

	@Override
	public synchronized void setProgress(String fromUri, int progress)
	{
		obtainItem(fromUri).progress = progress;
	}

	@Override
	public void setProgressAndStatus(String fromUri, int progress, CacheItem.Status status)
	{
		CacheItem.Status oldStatus;

		synchronized(this)
		{
			CacheItem item = obtainItem(fromUri);
			oldStatus = item.status;
			item.progress = progress;
			item.status = status;
		}

		statusChanged(fromUri, oldStatus, status);
	}

	@Override
	public void setStatus(String fromUri, CacheItem.Status status)
	{
		CacheItem.Status oldStatus;

		synchronized(this)
		{
			CacheItem item = obtainItem(fromUri);
			oldStatus = item.status;
			item.status = status;
		}

		statusChanged(fromUri, oldStatus, status);
	}

	@Override
	public synchronized void setFilePath(String fromUri, String toPath)
	{
		obtainItem(fromUri).filePath = toPath;
	}

	@Override
	public synchronized void setDownloaded(String fromUri, boolean downloaded)
	{
		obtainItem(fromUri).downloaded = downloaded;
	}

	@Override
	public synchronized boolean containsItem(String fromUri)
	{
		return items.containsKey(fromUri);
	}

	@Override
	public synchronized boolean isCached(String fromUri)
	{
		CacheItem item = items.get(fromUri);
		return (item != null) && item.downloaded;
	}

	@Override
	public synchronized CacheItem.Status getStatus(String fromUri)
	{
		CacheItem item = items.get(fromUri);
		return (item != null) ? item.status : CacheItem.Status.NONE;
	}

	@Override
	public synchronized String getFilePath(String fromUri)
	{
		CacheItem item = items.get(fromUri);
		return (item != null) ? item.filePath : "";
	}

	/** The file name is the URI's own file name, prefixed with the URI's hash so that files of
	the same name from different URIs do not overwrite each other. */
	@Override
	public String getFileName(String fromUri)
	{
		return Integer.toHexString(fromUri.hashCode()) + "_" + URLUtil.guessFileName(fromUri, null, null);
	}

	@Override
	public String createFilePath(String fromUri)
	{
		return new File(getCacheDirPath(), getFileName(fromUri)).getPath();
	}

	/** Writes the items: their count, then for each the URI, downloaded flag, status name,
	progress and file path. */
	public synchronized void write(DataOutputStream out) throws IOException
	{
		out.writeInt(items.size());

		for(Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeBoolean(item.downloaded);
			out.writeUTF(item.status.name());
			out.writeInt(item.progress);
			out.writeUTF(item.filePath);
		}
	}

	/** Reads a map in the form {@link #write} gives. */
	public static AudioCacheMap read(DataInputStream in) throws IOException
	{
		AudioCacheMap map = new AudioCacheMap();
		int count = in.readInt();

		for(int i = 0; i < count; i++)
		{
			String fromUri = in.readUTF();
			CacheItem item = new CacheItem();
			item.downloaded = in.readBoolean();
			String status = in.readUTF();

			try
			{
				item.status = CacheItem.Status.valueOf(status);
			}
			catch(IllegalArgumentException e)
			{
				throw new IOException("Unknown cache item status: " + status);
			}

			item.progress = in.readInt();
			item.filePath = in.readUTF();
			map.items.put(fromUri, item);
		}

		return map;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public synchronized void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(items.size());

		for(Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			CacheItem item = entry.getValue();
			dest.writeString(entry.getKey());
			dest.writeInt(item.downloaded ? 1 : 0);
			dest.writeString(item.status.name());
			dest.writeInt(item.progress);
			dest.writeString(item.filePath);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
	{
		@Override
		public AudioCacheMap createFromParcel(Parcel source)
		{
			AudioCacheMap map = new AudioCacheMap();
			int count = source.readInt();

			for(int i = 0; i < count; i++)
			{
				String fromUri = source.readString();
				CacheItem item = new CacheItem();
				item.downloaded = source.readInt() != 0;
				item.status = CacheItem.Status.valueOf(source.readString());
				item.progress = source.readInt();
				item.filePath = source.readString();
				map.items.put(fromUri, item);
			}

			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size)
		{
			return new AudioCacheMap[size];
		}
	};
}
