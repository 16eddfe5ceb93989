/*
 * Measures transfer speed over plain HTTP to host and port: download reads the body of /download,
 * and upload posts a zero-filled fixed-length body to /upload and then requires a 200 reply. Both
 * run on the caller's thread and time themselves from System.nanoTime. Each calls the listener
 * every time the bytes moved cross the next tenth of TRANSFER_BYTES, so setListener must be called
 * first.
 */
package speedtest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import transfer.TransferListener;

/**
 * Downloads and uploads a fixed amount of data over HTTP with the host, telling the listener the
 * rate so far in bits per second and the progress in percent, STEPS times a transfer.
 */
public class SpeedTestClient {
    public static final int TRANSFER_BYTES = 4 * 1024 * 1024;
    public static final int STEPS = 10;
    public String host;
    public int port;
    public TransferListener listener;

    public SpeedTestClient(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public void setListener(TransferListener listener) {
        this.listener = listener;
    }

    public void download() throws IOException {
        HttpURLConnection connection = open("/download?bytes=" + TRANSFER_BYTES);
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[16 * 1024];
            long start = System.nanoTime();
            long done = 0;
            int read;
            while ((read = in.read(buffer)) != -1) {
                // step is the tenth reached before this read, so the listener fires only when a
                // read crosses into a later one; the first call comes once done reaches 419,431 of
                // 4,194,304 bytes.
                long step = done * STEPS / TRANSFER_BYTES;
                done += read;
                if (done * STEPS / TRANSFER_BYTES > step) {
                    listener.onDownloadRate(rate(done, start));
                    listener.onDownloadProgress(done * 100 / TRANSFER_BYTES);
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    public void upload() throws IOException {
        HttpURLConnection connection = open("/upload");
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setFixedLengthStreamingMode(TRANSFER_BYTES);
        try {
            // A quarter of a step, 104,857 bytes: forty full writes reach 4,194,280, and Math.min
            // cuts the last one to 24 bytes.
            byte[] buffer = new byte[TRANSFER_BYTES / STEPS / 4];
            long start = System.nanoTime();
            long done = 0;
            try (OutputStream out = connection.getOutputStream()) {
                while (done < TRANSFER_BYTES) {
                    int length = (int) Math.min(buffer.length, TRANSFER_BYTES - done);
                    long step = done * STEPS / TRANSFER_BYTES;
                    out.write(buffer, 0, length);
                    done += length;
                    if (done * STEPS / TRANSFER_BYTES > step) {
                        listener.onUploadRate(rate(done, start));
                        listener.onUploadProgress(done * 100 / TRANSFER_BYTES);
                    }
                }
            }
            // Asking for the response code completes the request after the body stream is closed.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Upload refused: " + connection.getResponseCode());
            }
        } finally {
            connection.disconnect();
        }
    }

    public HttpURLConnection open(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http", host, port, path).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        return connection;
    }

    /**
     * Bits per second from the bytes moved since start, a System.nanoTime reading.
     */
    public static long rate(long bytes, long start) {
        // Example: 4,194,304 bytes in 2 seconds give 16,777,216 bits per second; Math.max stops a
        // zero elapsed time from dividing by zero.
        return bytes * 8 * 1000000000L / Math.max(1, System.nanoTime() - start);
    }
}
