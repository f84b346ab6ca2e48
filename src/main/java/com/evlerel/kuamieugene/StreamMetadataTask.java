/*
 * Works as a MetadataTask. doInBackground derives the statistics URL from the stream URL, fetches
 * it and parses it. onPostExecute hands the result to the listener, and that result is null for a
 * status other than 200, any network error or a page that does not parse.
 */
package com.evlerel.kuamieugene;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a stream's statistics from the page 7.html at the root of the stream's server
 * (http://host:port/7.html for http://host:port/anything). The listener gets null when the page
 * can't be read or parsed.
 */
class StreamMetadataTask extends MetadataTask<String, StreamMetadata> {
    interface Listener {
        void onMetadataLoaded(StreamMetadata metadata);
    }

    /** Stream servers may answer 7.html only to a browser. */
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 15) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";

    private final Listener listener;

    StreamMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            // Only the first URL passed to the task is used.
            URL stream = new URL(urls[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            // A server that does not answer within 10 seconds ends in a SocketTimeoutException,
            // which is caught and returned as null.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            // The whole body is collected before decoding, so a multi-byte character split across
            // two reads decodes intact.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
            }
            // The page is always decoded as UTF-8, whatever charset the server declares.
            return StreamMetadata.parse(bytes.toString("UTF-8"));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // disconnect runs on every path, including the early return for a status other than
            // 200.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        listener.onMetadataLoaded(metadata);
    }
}
