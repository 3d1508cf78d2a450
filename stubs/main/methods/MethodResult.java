// Stand-in for the engine's answer to a method call.
package methods;

public interface MethodResult {
    void success(Object result);

    void error(String code, String message, Object details);

    void notImplemented();
}
