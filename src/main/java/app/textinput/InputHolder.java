/*
 * Keeps one process-wide FlutterEngine, created on the first getEngine call and returned unchanged
 * by every later call; the engine field stays null until then.
 */
package app.textinput;

public final class InputHolder {
    public io.flutter.embedding.engine.FlutterEngine engine = null;
    public static final InputHolder instance = new InputHolder();

    // Lazily creates the shared instance, bound to the application context when available.
    public static io.flutter.embedding.engine.FlutterEngine getEngine(android.content.Context context) {
        // Locking on the shared instance makes the null check and the creation one step, so two
        // threads calling at once cannot build two engines.
        synchronized (instance) {
            if (instance.engine == null) {
                android.content.Context appCtx =
                        context.getApplicationContext() != null
                                ? context.getApplicationContext()
                                : context;
                instance.engine =
                        new io.flutter.embedding.engine.FlutterEngine(14, appCtx);
            }
            return instance.engine;
        }
    }
}
