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

        void onLoadError(String s, int n);
    }

    TrackMetadataLoader(LoadListener loadlistener) {
        listener = loadlistener;
    }

    @Override
    protected final TrackMetadata doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection;
        try {
            URL stream = new URL(url);
            URLConnection urlconnection = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            if (!(urlconnection instanceof HttpURLConnection)) {
                errorCode = -1;
                return null;
            }
            connection = (HttpURLConnection) urlconnection;
            connection.setConnectTimeout(TIMEOUT_MILLISECS);
            connection.setReadTimeout(TIMEOUT_MILLISECS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.connect();
        } catch (IOException ioexception) {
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
        } catch (IOException ioexception) {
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
            for (String s : contentType.split(";")) {
                s = s.trim();
                if (s.regionMatches(true, 0, "charset=", 0, 8) && s.length() > 8)
                    charset = s.substring(8).replace("\"", "").trim();
            }
        }
        Reader reader = new InputStreamReader(connection.getInputStream(), charset);
        try {
            StringBuilder stringbuilder = new StringBuilder();
            char ac[] = new char[4096];
            int i;
            while (stringbuilder.length() < MAX_PAGE_CHARS && (i = reader.read(ac)) != -1)
                stringbuilder.append(ac, 0, i);
            return stringbuilder.toString();
        } finally {
            reader.close();
        }
    }
}
