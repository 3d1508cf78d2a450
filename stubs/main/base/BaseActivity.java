// Stand-in for the embedding's Flutter activity: it starts the platform plugin on the engine.
package base;

import android.app.Activity;
import android.os.Bundle;

import app.textinput.InputHolder;
import io.flutter.plugin.platform.PlatformPlugin;

public class BaseActivity extends Activity {
    public PlatformPlugin platform;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        platform = new PlatformPlugin(this, InputHolder.getEngine(this));
    }
}
