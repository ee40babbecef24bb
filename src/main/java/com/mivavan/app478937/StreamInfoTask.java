package com.mivavan.app478937;

import android.os.AsyncTask;
import android.text.Html;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the statistics of a stream's server and hands them to the callback. The server (a
 * SHOUTcast-style one) serves them at /7.html as one line of an HTML body:
 * {@code currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle}.
 * On an error the callback gets onTrackError(stream url, code) and then StreamMetadata.empty().
 */
public class StreamInfoTask extends AsyncTask<String, Void, StreamMetadata> implements InfoLoadTask {
    /** The server can't be reached or read. */
    static final int ERROR_UNREACHABLE = -1;
    /** The server answered the statistics request with an HTTP error. */
    static final int ERROR_HTTP_STATUS = -2;
    /** The server's answer is not a statistics page. */
    static final int ERROR_NO_STATISTICS = -3;

    public interface Callback {
        void onTrackLoaded(StreamMetadata metaData);

        void onTrackError(String msg, int provider);
    }

    private final Callback callback;
    private String errorUrl;
    private int errorCode;

    public StreamInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(urls[0]), "/7.html").openConnection();
            // the server sends the stream itself, not the page, to clients that are not browsers
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return error(urls[0], ERROR_HTTP_STATUS);
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                StringBuilder page = new StringBuilder();
                for (String line; (line = reader.readLine()) != null; )
                    page.append(line).append('\n');
                StreamMetadata metadata = parse(page.toString());
                return metadata != null ? metadata : error(urls[0], ERROR_NO_STATISTICS);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return error(urls[0], ERROR_UNREACHABLE);
        }
    }

    private StreamMetadata error(String url, int code) {
        errorUrl = url;
        errorCode = code;
        return StreamMetadata.empty();
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (errorCode != 0)
            callback.onTrackError(errorUrl, errorCode);
        callback.onTrackLoaded(metadata);
    }

    /** Reads a statistics page; null when it is not one. The song title may hold commas. */
    static StreamMetadata parse(String page) {
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        if (fields.length < 7)
            return null;
        try {
            return new StreamMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
