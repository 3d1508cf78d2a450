package app.platform;

import java.util.IdentityHashMap;
import java.util.Map;

/** The native instances that the Dart side knows, by identifier. */
public final class InstanceManager {
    public final Map<Object, Long> identifiers = new IdentityHashMap<>();

    public void cache(long identifier, Object instance) {
        identifiers.put(instance, identifier);
    }

    public boolean containsInstance(Object instance) {
        return identifiers.containsKey(instance);
    }
}
