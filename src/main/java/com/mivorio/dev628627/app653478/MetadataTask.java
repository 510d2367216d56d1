package com.mivorio.dev628627.app653478;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the Shoutcast v1 status page (scheme://host:port/7.html) of a live stream off the main
 * thread. The page body is CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
 * UNIQUELISTENERS,BITRATE,SONGTITLE, and the song title may hold commas. The listener hears back
 * on the main thread; on failure it gets onError with the stream URL it was executed with, then
 * onMetadata(TrackMetadata.empty()) so the dialog still opens.
 */
final class MetadataTask extends TrackInfoTask<String, TrackMetadata> {
    /** No connection, or the server answered with an HTTP error. */
    static final int ERROR_CONNECTION = -1;
    /** The stream URL can't be turned into an HTTP status page URL. */
    private static final int ERROR_URL = -2;
    /** The reply is not in 7.html form. */
    static final int ERROR_FORMAT = -3;

    private static final int TIMEOUT_MS = 15000;
    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    interface Listener {
        void onMetadata(TrackMetadata metadata);

        void onError(String url, int status);
    }

    private final Listener listener;
    private String url;
    private int status;

    MetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(url);
            if (!streamUrl.getProtocol().startsWith("http")) {
                status = ERROR_URL;
                return null;
            }
            // The status page is at the server's root, whatever mount the stream is on.
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            // Shoutcast servers send 7.html only to browsers; anything else gets the stream.
            connection = HttpUtils.openConnection(statusUrl.toString(), null,
                    Collections.singletonMap("User-Agent", "Mozilla/5.0 (Linux; Android)"), TIMEOUT_MS, TIMEOUT_MS);
            if (connection == null) {
                status = ERROR_URL;
                return null;
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                status = ERROR_CONNECTION;
                return null;
            }
            StringBuilder page = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    page.append(line);
                }
            } finally {
                reader.close();
            }
            TrackMetadata metadata = parse(page.toString());
            if (metadata == null) {
                status = ERROR_FORMAT;
            }
            return metadata;
        } catch (MalformedURLException e) {
            status = ERROR_URL;
        } catch (IOException e) {
            status = ERROR_CONNECTION;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    /** The metadata in a 7.html page, or null when the page is not in that form. */
    private static TrackMetadata parse(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return null;
        }
        // The limit keeps any commas of the song title in the last value.
        String[] values = body.group(1).split(",", 7);
        if (values.length < 7) {
            return null;
        }
        try {
            return new TrackMetadata(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                    Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (metadata != null) {
            listener.onMetadata(metadata);
        } else {
            listener.onError(url, status);
            listener.onMetadata(TrackMetadata.empty());
        }
    }
}
