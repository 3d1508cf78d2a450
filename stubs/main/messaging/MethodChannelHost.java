// Stand-in for the engine's method channel: a method call crosses the messenger as
// {"method", "args"}; the answer is [value] on success, [code, message, details] on error, and
// nothing when the method is not implemented.
package messaging;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import methods.MethodResult;
import plugin.MethodCall;
import plugin.MethodCallHandler;

public final class MethodChannelHost {
    public final Messenger messenger;
    public final String name;
    public final int kind;
    public final Codec codec = new Codec();

    public MethodChannelHost(Messenger messenger, String name, int kind) {
        this.messenger = messenger;
        this.name = name;
        this.kind = kind;
    }

    /** Routes the calls on this channel to handler; null removes it. */
    public void setHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            Map<?, ?> call = (Map<?, ?>) codec.decode((byte[]) message);
            handler.onMethodCall(new MethodCall((String) call.get("method"), call.get("args")), new MethodResult() {
                @Override
                public void success(Object result) {
                    reply.handleNewInstanceReply(codec.encode(Arrays.asList(result)));
                }

                @Override
                public void error(String code, String message, Object details) {
                    reply.handleNewInstanceReply(codec.encode(Arrays.asList(code, message, details)));
                }

                @Override
                public void notImplemented() {
                    reply.handleNewInstanceReply(null);
                }
            });
        });
    }

    /** Calls method on the Dart side; callback, when it is a MethodResult, gets the answer. */
    public void invokeMethod(String method, Object arguments, Object callback) {
        Map<String, Object> call = new LinkedHashMap<>();
        call.put("method", method);
        call.put("args", arguments);
        messenger.send(name, codec.encode(call), !(callback instanceof MethodResult) ? null : bytes -> {
            MethodResult result = (MethodResult) callback;
            List<?> answer = (List<?>) codec.decode((byte[]) bytes);
            if (answer == null) {
                result.notImplemented();
            } else if (answer.size() == 1) {
                result.success(answer.get(0));
            } else {
                result.error((String) answer.get(0), (String) answer.get(1), answer.get(2));
            }
        });
    }
}
