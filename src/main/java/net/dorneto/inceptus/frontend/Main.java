/*
 * Starts the game. main() logs the version, class path and rendering properties, starts the crash
 * handler and platform layer, prepares OpenGL when it is configured, and then hands off to
 * runInWindow(). runInWindow() builds the window and an OpenGL or Java2D applet from the arguments
 * and shows the window on the Swing event thread. It then schedules fullscreen and finally turns
 * the calling thread into the GLFW loop. As a result, runInWindow() does not return until that
 * loop stops, or until GLFW turns out to be disabled.
 */
package net.dorneto.inceptus.frontend;

import assets.Assets;
import assets.LaunchConfig;

import com.jogamp.opengl.GLProfile;

import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Date;

import javax.swing.SwingUtilities;

import net.dorneto.gameutil.StringUtil;
import net.dorneto.inceptus.GameConfig;
import net.dorneto.inceptus.frontend.util.CrashHandler;
import net.dorneto.inceptus.util.Version;

import platform.PlatformAPI;

public class Main {
    public static void logSomeProperties() {
        // An unset property prints as (null) through the getProperty default.
        final String props[] = { "sun.java2d.opengl",
                                 "sun.java2d.d3d",
                                 "sun.java2d.noddraw" };
        for (String prop : props)
            System.out.println(prop + "=" + System.getProperty(prop, "(null)"));
        System.out.println("isFullScreenSupported=" +
                GraphicsEnvironment.getLocalGraphicsEnvironment()
                    .getDefaultScreenDevice().isFullScreenSupported());
        System.out.println();
    }

    public static void logVersion() {
        System.out.println("Lenna's Inception " + Version.getVersionString());
        System.out.println(new Date());
        System.out.println("Game folder: " +
                Assets.getInstance().getGameDirectory().getAbsolutePath());
        String officialMods = StringUtil.join(", ",
                Assets.getInstance().getLoadedPackageIds());
        String unofficialMods = StringUtil.join(", ",
                Assets.getInstance().getUnofficialModIds());
        String gameplayMods = StringUtil.join(", ",
                Assets.getInstance().getUnofficialGameplayModIds());
        if (officialMods.equals(""))
            officialMods = "(none)";
        if (unofficialMods.equals(""))
            unofficialMods = "(none)";
        System.out.println("Loaded packages: " + officialMods);
        System.out.println("Mods: " + unofficialMods);
        System.out.println("Gameplay-affecting mods: " + gameplayMods);
        System.out.println();
        System.out.println("Class path: ");
        ClassLoader cl = Main.class.getClassLoader();
        // A URLClassLoader exposes its entries directly; any other loader falls back to the
        // java.class.path property, split on the platform path separator.
        if (cl instanceof URLClassLoader) {
            for (URL url : ((URLClassLoader)cl).getURLs()) {
                System.out.println("    " + url.toExternalForm());
            }
        } else {
            String paths[] = System.getProperty("java.class.path").split(File.pathSeparator);
            for (String path : paths)
                System.out.println("    " + path);
        }
        System.out.println();
        // Dumps all system properties to standard output.
        System.getProperties().list(System.out);
        System.out.println();
    }
    
    private static LegendApplet createApplet(GameConfig config) {
        // Uses OpenGL when LaunchConfig enables it and Java2D otherwise.
        if (LaunchConfig.useOpenGL())
            return new OpenGLApplet();
        return new Java2DApplet();
    }
    
    public static void runInWindow(String args[]) {
        final LegendWindow frame = new LegendWindow(LaunchConfig.title());
        Container container = frame;
        
        GameConfig config = new GameConfig();
        // GameConfig receives the full argument list; the loop below scans the same list only for
        // start-screen and exit flags.
        config.parse(args);
        
        boolean _exitWhenDone = true;
        String initScreen = null;

        // A later flag overrides an earlier one, so "-credits -newgame" opens newgame; any other
        // argument is ignored by this loop.
        for (int i = 0; i < args.length; ++i) {
            if ("-newgame".equals(args[i])) {
                initScreen = "newgame";
            } else if ("-credits".equals(args[i])) {
                initScreen = "credits";
            } else if ("-noexit".equals(args[i])) {
                _exitWhenDone = false;
            } else if ("-gamepad-controls1".equals(args[i])) {
                initScreen = "gamepad1Configure";
            } else if ("-gamepad-controls2".equals(args[i])) {
                initScreen = "gamepad2Configure";
            } else if ("-keyboard-controls".equals(args[i])) {
                initScreen = "keyboardConfigure";
            }
        }
        
        // This final copy lets the anonymous exit listener capture the value.
        final boolean exitWhenDone = _exitWhenDone;
        final LegendApplet applet = createApplet(config);
        applet.setConfig(config);
        
        applet.setExitListener(new Runnable() {
            @Override
            public void run() {
                // With -noexit the listener does nothing, so the JVM keeps running after the game
                // ends.
                if (exitWhenDone)
                    System.exit(0);
            }
        });
        // The applet is set up and given its start layer, added to the container and validated,
        // and only then started.
        applet.init();
        applet.getEngine().setInitLayer(initScreen);
        frame.engine = applet.getEngine();
        container.add(applet);
        container.validate();
        applet.start();
        
        applet.requestFocus();
        
        if (container instanceof Frame) {
            try {
                // Window setup runs on the Swing event thread while this thread waits, so the
                // window is already packed and visible before fullscreen is queued.
                SwingUtilities.invokeAndWait(new Runnable() {
                    @Override
                    public void run() {
                        Frame f = (Frame) container;
                        f.addWindowListener(new WindowAdapter() {
                            @Override
                            public void windowClosing(WindowEvent e) {
                                // Closing the window pops every engine layer instead of calling
                                // System.exit here.
                                applet.engine.popAll();
                            }
                        });
                        f.pack();
                        f.setLocationRelativeTo(null);
                        f.setVisible(true);
                    }
                });
            } catch (InterruptedException | InvocationTargetException e) {
                // A failed or interrupted window setup is logged, and startup continues.
                e.printStackTrace();
            }
        }
        
        if (frame != null) {
            applet.setParentFrame(frame);
            
            SwingUtilities.invokeLater(new Runnable() { // after window pack()
                @Override
                public void run() {
                    // Fullscreen is applied only when the saved frontend option is set.
                    if (FrontendConfig.getConfig().get(FrontendConfig.BoolOption.FULLSCREEN))
                        applet.setFullscreen(true);
                }
            });
        }

        // Blocks here running the GLFW loop until GLFWHelper.shutdown() is called; returns at once
        // when GLFW is disabled.
        GLFWHelper.runMainThread();
    }
    
    public static void main(String[] args) {
        logVersion();
        logSomeProperties();
        // Started before the platform and window setup, so those steps run with it active.
        CrashHandler.getInstance().start();
        
        PlatformAPI.init();
        
        // Done before runInWindow() can create the OpenGL applet, so the profile is ready by then.
        if (LaunchConfig.useOpenGL())
            GLProfile.initSingleton();

        runInWindow(args);
    }
}
