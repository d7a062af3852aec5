/*
 * Opens an HTTP connection with timeouts and headers, checks the answer's content type and streams
 * its body to a file. A downloader calls openConnection, may reject the answer with
 * hasUnacceptableContentType, then passes the connection to saveToFile. saveToFile reports
 * progress through a Listener and disconnects in its finally block.
 */
package com.mivorio.dev476632.app654257;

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
 * HTTP download steps shared by the downloaders.
 */
public final class DownloadHelper
{
    /**
     * Told the total size, then the bytes saved so far after every chunk; answering true stops the
     * download.
     */
    public interface Listener
    {
        int getChunkSize();

        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    private DownloadHelper()
    {
    }

    /**
     * Connects to uri; an HTTP error status throws an IOException naming it.
     */
    public static HttpURLConnection openConnection(String uri, String acceptHeader, String userAgent, int connectTimeout, int readTimeout) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection)new URL(uri).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
        if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
        // getResponseCode sends the request; any code below 400 passes.
        int code = connection.getResponseCode();
        if (code >= 400)
        {
            connection.disconnect();
            throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
        }
        return connection;
    }

    /**
     * Whether the answer's media type, parameters left out, is one of the unacceptable ones.
     */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> unacceptableMimeTypes)
    {
        String contentType = connection.getContentType();
        if (contentType == null) return false;
        // "Audio/MPEG; charset=x" becomes "audio/mpeg", and each listed type is lowercased too
        // before comparing.
        String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
        for (String unacceptable : unacceptableMimeTypes)
            if (mimeType.equals(unacceptable.toLowerCase(Locale.ROOT))) return true;
        return false;
    }

    /**
     * Saves the answer's body to file. A download that fails or is stopped leaves no file behind.
     */
    public static void saveToFile(HttpURLConnection connection, File file, Listener listener) throws IOException
    {
        // getContentLength gives -1 when the server sends no length.
        listener.setTotalBytes(connection.getContentLength());
        boolean complete = false;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
        {
            byte[] buffer = new byte[8192];
            long saved = 0;
            long reported = 0;
            for (int n; (n = in.read(buffer)) > 0; )
            {
                out.write(buffer, 0, n);
                saved += n;
                // With a chunk size of 10000 and 8192-byte reads of a 25000-byte body, progress is
                // reported at 16384 only; the rest goes to the final report below.
                if (saved - reported >= listener.getChunkSize())
                {
                    reported = saved;
                    if (listener.onProgress(saved)) return;
                }
            }
            // The last bytes are reported unless the final read ended exactly on a report; a true
            // answer there still counts as stopped. An empty body gives 0 == 0 and counts as
            // complete.
            complete = saved == reported || !listener.onProgress(saved);
        }
        finally
        {
            connection.disconnect();
            // A stop, an exception or any other unfinished end deletes the partial file.
            if (!complete) file.delete();
        }
    }
}
