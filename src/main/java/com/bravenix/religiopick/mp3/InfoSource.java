package com.bravenix.religiopick.mp3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its SHOUTcast server: the page 7.html at the stream's host and
 * port holds one line "current,status,peak,max,unique,bitrate,song title". The listener gets it as
 * TrackData, or null when the page cannot be read or is not such a line.
 */
public class InfoSource extends TrackInfoTask<String, TrackData> {

    /** Receives the stream's status; null means it could not be read. */
    public interface Listener {
        void onInfoLoaded(TrackData trackData);
    }

    /**
     * The older form of the listener, which StreamInfoListener implements: the status, or the failed
     * page with an error code (the screen keeps the page for codes -1 and -3).
     */
    public interface InfoListener {
        void onTrackResult(TrackData data);

        void onLoadError(String html, int errorCode);
    }

    private final Listener listener;

    public InfoSource(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackData doInBackground(String... urls) {
        try {
            URL stream = new URL(urls[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            // SHOUTcast serves the stream itself, not the page, to clients that are not browsers
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                // ISO-8859-1 maps every byte to one char, so any bytes decode without error.
                return parse(out.toString("ISO-8859-1"));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // A malformed URL is an IOException too, so it also gives null.
            return null;
        }
    }

    /** The status line of the page, its HTML tags dropped; null if it is not one. */
    static TrackData parse(String html) {
        // The song title is last and may itself hold commas
        String[] values = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (values.length < 7) {
            return null;
        }
        try {
            // A count that is not an integer, a blank one included, gives null.
            return new TrackData(Integer.parseInt(values[0]), Integer.parseInt(values[1]),
                    Integer.parseInt(values[2]), Integer.parseInt(values[3]),
                    Integer.parseInt(values[4]), Integer.parseInt(values[5]), values[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackData trackData) {
        listener.onInfoLoaded(trackData);
    }
}
