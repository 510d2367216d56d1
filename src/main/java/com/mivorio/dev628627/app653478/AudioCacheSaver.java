package com.mivorio.dev628627.app653478;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
   Writes the audio cache in extra AUDIO_CACHE to the app's private file named by extra FILENAME,
   in the form {@link AudioCacheMap#write} gives, and broadcasts SAVED or ERROR with that name.
*/
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra("com.mivorio.dev628627.app653478.extra.FILENAME");
		AudioCacheMap cache = intent.getParcelableExtra("com.mivorio.dev628627.app653478.extra.AUDIO_CACHE");
		boolean saved = false;

		if(fileName != null && fileName.length() > 0 && cache != null)
		{
			try
			{
				DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));

				try
				{
					cache.write(out);
				}
				finally
				{
					out.close();
				}

				saved = true;
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}

		Intent i = new Intent();
		i.setAction(saved ? "com.mivorio.dev628627.app653478.AudioCacheSaver.broadcast.SAVED"
				: "com.mivorio.dev628627.app653478.AudioCacheSaver.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev628627.app653478.extra.FILENAME", fileName);
		sendBroadcast(i);
	}
}
