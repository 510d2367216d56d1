package com.mivorio.dev628627.app653478;

import android.os.AsyncTask;

import java.io.File;

/**
   Deletes files off the main thread, then tells its callback on the main thread whether every
   file was deleted.
*/
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteCallback
	{
		void onDeleteFinished(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean success = true;

		for(String path : paths)
		{
			success &= (path != null) && new File(path).delete();
		}

		return success;
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		if(callback != null)
		{
			callback.onDeleteFinished(success);
		}
	}
}
