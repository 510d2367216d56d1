package com.mivorio.dev628627.app653478;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/**
   HTTP helpers for downloading files.
*/
public final class HttpUtils
{
	/** Told of each chunk a download writes. */
	public interface HttpListener
	{
		/** @param pos The number of bytes written to the file so far.
		@return true to stop the download. */
		boolean onProgress(long pos);

		void addBytes(long bytes);
	}

	private HttpUtils()
	{
	}

	/** Opens, without connecting, an HTTP connection to the URL.
	@param accept The Accept header to send, or null for none.
	@param headers Further request headers, or null for none.
	@return The connection, or null when the URL is not an HTTP URL that can be opened. */
	public static HttpURLConnection openConnection(String url, String accept, Map<String, String> headers,
			int connectTimeoutMs, int readTimeoutMs)
	{
		try
		{
			URLConnection connection = new URL(url).openConnection();

			if(!(connection instanceof HttpURLConnection))
			{
				return null;
			}

			HttpURLConnection httpConnection = (HttpURLConnection) connection;
			httpConnection.setConnectTimeout(connectTimeoutMs);
			httpConnection.setReadTimeout(readTimeoutMs);

			if(accept != null)
			{
				httpConnection.setRequestProperty("Accept", accept);
			}

			if(headers != null)
			{
				for(Map.Entry<String, String> header : headers.entrySet())
				{
					httpConnection.setRequestProperty(header.getKey(), header.getValue());
				}
			}

			return httpConnection;
		}
		catch(IOException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/** @return Whether the media type of the reply (its Content-Type without parameters) is one
	of the types, ignoring case. */
	public static boolean matchesContentType(HttpURLConnection connection, Collection<String> types)
	{
		String contentType = connection.getContentType();

		if(contentType == null)
		{
			return false;
		}

		int end = contentType.indexOf(';');
		String mediaType = (end >= 0 ? contentType.substring(0, end) : contentType).trim().toLowerCase(Locale.ROOT);

		for(String type : types)
		{
			if(type != null && mediaType.equals(type.trim().toLowerCase(Locale.ROOT)))
			{
				return true;
			}
		}

		return false;
	}

	/** Writes the body of the reply to the file. A file left incomplete, because the download
	failed or the listener stopped it, is deleted.
	@throws IOException when the reply has an HTTP error status or reading or writing fails. */
	public static void download(HttpURLConnection connection, File file, HttpListener listener) throws IOException
	{
		try
		{
			int status = connection.getResponseCode();

			if(status < 200 || status >= 300)
			{
				throw new IOException("HTTP " + status + " " + connection.getResponseMessage());
			}

			InputStream in = connection.getInputStream();
			boolean complete = false;

			try
			{
				OutputStream out = new FileOutputStream(file);

				try
				{
					byte[] buffer = new byte[16384];
					long pos = 0;
					int count;
					boolean stopped = false;

					while(!stopped && (count = in.read(buffer)) != -1)
					{
						out.write(buffer, 0, count);
						pos += count;
						listener.addBytes(count);
						stopped = listener.onProgress(pos);
					}

					complete = !stopped;
				}
				finally
				{
					out.close();
				}
			}
			finally
			{
				in.close();

				if(!complete)
				{
					file.delete();
				}
			}
		}
		finally
		{
			connection.disconnect();
		}
	}
}
