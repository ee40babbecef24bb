package com.mivavan.app478937;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/** Fetches a URL into a file over HTTP, telling a listener of its progress; the listener can stop it. */
public final class DownloadHelper {

    public interface ProgressListener {
        /** Bytes between two onProgress calls. */
        int getProgressUpdateInterval();

        /** Returns true to stop the download. */
        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    private DownloadHelper() {
    }

    /**
     * Fails with an IOException on a non-2xx answer or an unacceptable content type. A download
     * that fails or is stopped leaves no file behind.
     */
    public static void download(String fromUrl, File target, String acceptHeader,
            Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        // Opened before the try: if opening fails, there is no connection to disconnect and no
        // file to delete.
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUrl).openConnection();
        boolean stopped = false;
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            // Only the media type is compared: "audio/mpeg; charset=x" is checked as "audio/mpeg".
            if (type != null && unacceptableMimeTypes != null && unacceptableMimeTypes.contains(type.split(";")[0].trim())) {
                throw new IOException("Unacceptable content type " + type);
            }
            // getContentLength() is -1 when the server sends no length; the listener gets it
            // unchanged.
            listener.setTotalBytes(connection.getContentLength());
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                long progress = 0;
                long reported = 0;
                int read;
                while (!stopped && (read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                    progress += read;
                    // With an interval of 65536 and full 8192-byte reads, every eighth read
                    // reports.
                    if (progress - reported >= listener.getProgressUpdateInterval()) {
                        reported = progress;
                        stopped = listener.onProgress(progress);
                    }
                }
                // A last call reports the final byte count, unless the listener has already
                // stopped the download.
                if (!stopped) {
                    stopped = listener.onProgress(progress);
                }
            }
        } catch (IOException e) {
            // Also runs for HTTP and content type failures, so a file already at target is removed
            // then.
            target.delete();
            throw e;
        } finally {
            connection.disconnect();
        }
        if (stopped) {
            // Deleted here, after the stream has been closed.
            target.delete();
        }
    }
}
