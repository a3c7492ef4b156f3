package com.jalnobex.zance;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Fetches the status page 7.html from the server of a live stream's URL and parses it into a
 * TrackMetadata. A failure is reported with its code (-1 no connection, -2 unparseable page, -3 IO
 * error or a non-200 answer) and followed by TrackMetadata.empty(), so the item is still shown.
 */
final class TrackMetadataLoader extends TrackInfoTask<String, TrackMetadata> {
    private static final int MAX_PAGE_CHARS = 65536;
    private static final int TIMEOUT_MILLISECS = 10000;
    /**
     * Shoutcast servers answer a client that doesn't look like a browser with the stream itself.
     */
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 9) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";
    final LoadListener listener;
    private String url;
    private int errorCode;

    /**
     * Called on the main thread; not called at all once the loader is cancelled.
     */
    interface LoadListener {
        void onMetadataLoaded(TrackMetadata metadata);

        void onLoadError(String url, int errorCode);
    }

    TrackMetadataLoader(LoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected final TrackMetadata doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection;
        try {
            URL stream = new URL(url);
            URLConnection urlConnection = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            if (!(urlConnection instanceof HttpURLConnection)) {
                errorCode = -1;
                return null;
            }
            connection = (HttpURLConnection) urlConnection;
            connection.setConnectTimeout(TIMEOUT_MILLISECS);
            connection.setReadTimeout(TIMEOUT_MILLISECS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.connect();
        } catch (IOException e) {
            errorCode = -1;
            return null;
        }
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = -3;
                return null;
            }
            TrackMetadata metadata = TrackMetadata.parse(readPage(connection));
            if (metadata == null)
                errorCode = -2;
            return metadata;
        } catch (IOException e) {
            errorCode = -3;
            return null;
        } finally {
            connection.disconnect();
        }
    }

    @Override
    protected final void onPostExecute(TrackMetadata metadata) {
        if (errorCode != 0) {
            listener.onLoadError(url, errorCode);
            listener.onMetadataLoaded(TrackMetadata.empty());
        } else {
            listener.onMetadataLoaded(metadata);
        }
    }

    /**
     * Reads at most MAX_PAGE_CHARS in the charset the server names, UTF-8 when it names none.
     */
    private static String readPage(HttpURLConnection connection) throws IOException {
        String charset = "UTF-8";
        String contentType = connection.getContentType();
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                part = part.trim();
                if (part.regionMatches(true, 0, "charset=", 0, 8) && part.length() > 8)
                    charset = part.substring(8).replace("\"", "").trim();
            }
        }
        Reader reader = new InputStreamReader(connection.getInputStream(), charset);
        try {
            StringBuilder page = new StringBuilder();
            char buffer[] = new char[4096];
            int count;
            while (page.length() < MAX_PAGE_CHARS && (count = reader.read(buffer)) != -1)
                page.append(buffer, 0, count);
            return page.toString();
        } finally {
            reader.close();
        }
    }
}
