// Stand-in for the embedding's platform plugin: it holds the flutter/platform channel and reports
// changes of the window's system UI visibility on it.
package io.flutter.plugin.platform;

import android.app.Activity;

import ble.bridge.ErrorTask;
import messaging.MethodChannelHost;
import messaging.Messenger;

public final class PlatformPlugin {
    public final MethodChannelHost channel;

    public PlatformPlugin(Activity activity, Messenger messenger) {
        this.channel = new MethodChannelHost(messenger, "flutter/platform", 1);
        activity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                visibility -> new ErrorTask(this, visibility, 1).run());
    }
}
