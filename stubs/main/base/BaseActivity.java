// Stand-in for the embedding's Flutter activity: it starts the platform plugin on the engine.
package base;

import android.app.Activity;
import android.os.Bundle;

import app.textinput.InputHolder;
import io.flutter.plugin.platform.d_2;

public class BaseActivity extends Activity {
    public d_2 platform;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        platform = new d_2(this, InputHolder.getTextInput(this));
    }
}
