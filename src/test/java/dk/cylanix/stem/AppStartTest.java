/*
 * Starts the app through Console and checks that both method channels answer an unknown method
 * with notImplemented and that system UI visibility changes are forwarded to Dart as
 * SystemChrome.systemUIChange calls.
 */
package dk.cylanix.stem;

import static org.junit.Assert.assertEquals;

import dart.Console;
import java.util.Arrays;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void channelsAnswerAndSystemUiChangesReachDart() throws Exception {
        Console console = Console.start(tmp.getRoot(), System.out);
        for (String line : new String[]{"call dk.cylanix.stem/settings nope", "call dk.cylanix.stem/fast_wifi nope",
                "system-ui 0", "system-ui 4", "system-ui 2"}) console.exec(line);
        String event = "invoke flutter/platform SystemChrome.systemUIChange ";
        // Visibility values 0 and 2 are expected to report [true] and 4 to report [false], one
        // line for each system-ui command.
        assertEquals(Arrays.asList("reply nope notImplemented", "reply nope notImplemented",
                event + "[true]", event + "[false]", event + "[true]"), console.lines);
    }
}
