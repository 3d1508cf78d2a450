package app.platform;

import messaging.Codec;
import messaging.Messenger;

/** The messenger and instance manager that the WebView proxies share. */
public final class ProxyRegistrar {
    public final Messenger messenger;
    public final InstanceManager instanceManager = new InstanceManager();

    public ProxyRegistrar(Messenger messenger) {
        this.messenger = messenger;
    }

    /** Writes an instance that the manager holds as its identifier. */
    public Codec codec() {
        return new Codec() {
            @Override
            protected Object toJson(Object value) {
                Long identifier = value == null ? null : instanceManager.identifiers.get(value);
                return identifier != null ? identifier : super.toJson(value);
            }
        };
    }
}
