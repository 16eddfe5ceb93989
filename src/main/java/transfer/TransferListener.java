/*
 * Called on whatever thread runs SpeedTestClient.download or upload, not necessarily the main
 * thread.
 */
package transfer;

/**
 * Called by SpeedTestClient during a transfer: rates in bits per second, progress in percent.
 */
public interface TransferListener {
    void onDownloadRate(long rate);

    void onDownloadProgress(long progress);

    void onUploadRate(long rate);

    void onUploadProgress(long progress);
}
