package com.telnevel.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The start command (see README): launches the game under Robolectric and runs the user's
 * actions from -Dscript (a file, or actions separated by ';'). Not a test: the default test run
 * does not pick it up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Screen.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {
    @Test
    public void play() throws Exception {
        // With no -Dscript the value is empty and splits into one empty action.
        String script = System.getProperty("script", "");
        Path file = Path.of(script);
        // A value naming an existing file is replaced by that file's text; any other value is read
        // as the actions themselves.
        if (!script.isEmpty() && Files.isRegularFile(file)) script = Files.readString(file);
        Device device = new Device(System.out);
        System.out.println("> launch");
        device.launch();
        for (String action : script.split("[;\n]")) {
            // An action whose trimmed text starts with # is skipped.
            if (!action.trim().startsWith("#")) device.run(action);
        }
        device.close();
    }
}
