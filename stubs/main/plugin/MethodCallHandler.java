// Stand-in for the engine's method call handler.
package plugin;

import methods.MethodResult;

public interface MethodCallHandler {
    void onMethodCall(MethodCall call, MethodResult result);
}
