/*
 * Connects two Dart-to-native WebView messages to handlers on the registrar's messenger; each
 * channel encodes with the registrar's codec, so cached instances travel as identifiers.
 */
package app.platform;

import channels.MessageChannel;

/** Registers the WebStorage and WebViewClient instance messages on the registrar's messenger. */
public final class PigeonApi {
    public final ProxyRegistrar registrar;

    public PigeonApi(ProxyRegistrar registrar) {
        this.registrar = registrar;
        // Kind 0 selects the storage-instance handling and kind 1 the client constructor; both
        // handlers receive this api.
        new MessageChannel(registrar.messenger, "dev.flutter.pigeon.webview_flutter_android.WebStorage.instance",
                registrar.codec(), null).setMessageHandler(new ChannelHandler(0, this));
        new MessageChannel(registrar.messenger, "dev.flutter.pigeon.webview_flutter_android.WebViewClient.pigeon_defaultConstructor",
                registrar.codec(), null).setMessageHandler(new ChannelHandler(1, this));
    }
}
