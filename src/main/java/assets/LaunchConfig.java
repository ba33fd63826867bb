/*
 * Reads launch.json from the game directory the first time any setting is asked for, and keeps the
 * parsed result for the rest of the run. Every accessor goes through config(). A file that is
 * missing, or whose reading throws, leaves an empty object, so each setting falls back to its
 * default.
 */
package assets;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.dorneto.json.JSON;

/**
 * Start-up settings, read once from launch.json in the game directory when it is there.
 */
public class LaunchConfig {
    private static JSON config;

    private static synchronized JSON config() {
        if (config == null) {
            File file = new File(Assets.getInstance().getGameDirectory(), "launch.json");
            // This is set before the read so that a failed read still leaves an empty object and
            // the file is not tried again.
            config = JSON.parse("{}");
            if (file.isFile()) {
                try {
                    config = JSON.parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                } catch (IOException | RuntimeException e) {
                    System.err.println("Cannot read " + file + ": " + e);
                }
            }
        }
        return config;
    }

    public static String title() {
        return config().has("title") ? config().getString("title") : "Inceptus";
    }

    public static boolean useOpenGL() {
        return config().getBoolean("opengl", false);
    }

    public static boolean useGLFW() {
        return config().getBoolean("glfw", true);
    }

    public static boolean preferGLFWGamepad() {
        return config().getBoolean("preferGLFWGamepad", false);
    }
}
