package app.platform;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import ble.bridge.NotifyTask;

/** A WebViewClient whose visited-history callback goes to the Dart side. */
public final class WebViewClientBridge extends WebViewClient {
    public final PigeonApi api;

    public WebViewClientBridge(PigeonApi api) {
        this.api = api;
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        new NotifyTask(this, view, url, isReload, 2).run();
    }
}
