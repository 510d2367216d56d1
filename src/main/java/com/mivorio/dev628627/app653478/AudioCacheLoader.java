package com.mivorio.dev628627.app653478;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
   Reads an audio cache from the app's private file named by extra FILENAME, as
   {@link AudioCacheSaver} wrote it, and broadcasts LOADED with the cache in extra AUDIO_CACHE,
   or ERROR when the file cannot be read, each with that name. A file not written yet is an
   empty cache, so its name is taken on and the cache saved to it later.
*/
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra("com.mivorio.dev628627.app653478.extra.FILENAME");
		AudioCacheMap cache = null;

		if(fileName != null && fileName.length() > 0)
		{
			try
			{
				DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)));

				try
				{
					cache = AudioCacheMap.read(in);
				}
				finally
				{
					in.close();
				}
			}
			catch(FileNotFoundException e)
			{
				cache = getFileStreamPath(fileName).exists() ? null : new AudioCacheMap();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}

		Intent i = new Intent();
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev628627.app653478.extra.FILENAME", fileName);

		if(cache != null)
		{
			i.setAction("com.mivorio.dev628627.app653478.AudioCacheLoader.broadcast.LOADED");
			i.putExtra("com.mivorio.dev628627.app653478.extra.AUDIO_CACHE", cache);
		}
		else
		{
			i.setAction("com.mivorio.dev628627.app653478.AudioCacheLoader.broadcast.ERROR");
		}

		sendBroadcast(i);
	}
}
