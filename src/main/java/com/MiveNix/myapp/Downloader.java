package com.MiveNix.myapp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL to a file over HTTP(S), reporting the progress to a {@link ProgressCallback}.
 */
public final class Downloader {

    public interface ProgressCallback {
        /** Size of the chunks read before each {@link #onProgress(long)}. */
        int getBufferSize();

        /** The length that the server announces, -1 when unknown. */
        void setTotalBytes(long totalBytes);

        /** Called after each chunk with the bytes written so far; true aborts the download. */
        boolean onProgress(long currentBytes);
    }

    private Downloader() {
    }

    /**
     * Throws an IOException, and writes no file, when the status is not 2xx or the Content-Type
     * is one of unacceptableMimeTypes. A transfer that the callback aborts, or that fails after
     * the file was opened, deletes that file.
     */
    public static void download(String url, File to, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + url);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + url);
                }
            }

            callback.setTotalBytes(connection.getContentLength());
            byte[] buffer = new byte[callback.getBufferSize()];
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(to);
            boolean complete = false;
            try {
                long currentBytes = 0;
                int filled;
                boolean aborted;
                do {
                    // fill a whole chunk unless the stream ends first
                    filled = 0;
                    int read;
                    while (filled < buffer.length && (read = in.read(buffer, filled, buffer.length - filled)) != -1) {
                        filled += read;
                    }
                    out.write(buffer, 0, filled);
                    currentBytes += filled;
                } while (!(aborted = callback.onProgress(currentBytes)) && filled == buffer.length);
                out.close();
                complete = !aborted;
            }
            finally {
                out.close();
                // A file at its path counts as a finished download, so an aborted or broken
                // transfer leaves none behind.
                if (!complete) to.delete();
                in.close();
            }
        }
        finally {
            connection.disconnect();
        }
    }
}
