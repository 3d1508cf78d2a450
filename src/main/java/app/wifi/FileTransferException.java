package app.wifi;

/** A path that a transfer can't write without changing what is there. */
public final class FileTransferException extends Exception {
    public FileTransferException(String message) {
        super(message);
    }
}
