package app.platform;

/** An error that crosses the channels as [code, message, details]. */
public final class PlatformError extends RuntimeException {
    public final String code;
    public final String message;
    public final Object details;

    public PlatformError(String code, String message, Object details) {
        super(message);
        this.code = code;
        this.message = message;
        this.details = details;
    }
}
