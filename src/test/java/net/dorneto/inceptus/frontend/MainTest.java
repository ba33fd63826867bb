/*
 * Runs the whole game through Main.runInWindow on a separate thread, since that call returns only
 * once the window is closed, as the join below checks. Setup writes launch.json and frontend.json
 * into a temporary game directory; the first test then polls AWT frames for the LegendWindow and
 * checks its title, fullscreen state, first screen and seed against those files and the
 * command-line flags. The second test starts the crash handler, lets an uncaught exception end a
 * thread and reads the report it leaves in the same directory.
 */
package net.dorneto.inceptus.frontend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import net.dorneto.inceptus.frontend.util.CrashHandler;
import net.dorneto.inceptus.layer.ControlsLayer;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {
    @ClassRule
    public static TemporaryFolder gameDir = new TemporaryFolder();

    @BeforeClass
    public static void useGameDir() throws Exception {
        System.setProperty("inceptus.dir", gameDir.getRoot().getPath());
        // Supplies the window title that the test expects to see on the LegendWindow.
        Files.writeString(gameDir.newFile("launch.json").toPath(), "{\"title\": \"Test title\"}");
        // Asks for fullscreen, which the test confirms through the default screen device.
        Files.writeString(gameDir.newFile("frontend.json").toPath(), "{\"fullscreen\": true}");
    }

    /**
     * Polls up to 200 times at 50 ms, about ten seconds; a non-null top layer means the engine has
     * ticked at least once; returns null on timeout so assertNotNull reports the failure.
     */
    private static LegendWindow waitForWindow() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            for (Frame f : Frame.getFrames()) {
                if (f instanceof LegendWindow && f.isShowing() && ((LegendWindow) f).engine.getTopLayer() != null)
                    return (LegendWindow) f;
            }
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void windowOpensOnTheLastScreenFlagAndClosingEndsTheGame() throws Exception {
        // Two screen flags are given and the ControlsLayer assertion below shows the later one,
        // -keyboard-controls, picks the first screen.
        Thread game = new Thread(() -> Main.runInWindow(
                new String[] { "-credits", "-seed", "42", "-keyboard-controls", "-noexit" }));
        game.start();
        LegendWindow window = waitForWindow();
        assertNotNull(window);
        assertEquals("Test title", window.getTitle());
        assertTrue(window.engine.getTopLayer() instanceof ControlsLayer);
        assertEquals(42, window.engine.getConfig().getSeed());
        GraphicsDevice screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        // Fullscreen may be entered after the window shows, so it gets up to another five seconds.
        for (int i = 0; i < 100 && screen.getFullScreenWindow() != window; i++)
            Thread.sleep(50);
        assertEquals(window, screen.getFullScreenWindow());

        // Sends the close request on the Swing event thread, as a click on the close box would
        // arrive.
        SwingUtilities.invokeAndWait(() -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
        // The timeout keeps a loop that never ends from hanging the run; the isAlive assertion
        // reports it instead.
        game.join(10000);
        assertFalse("the GLFW loop ends with the window", game.isAlive());
        assertFalse(window.engine.isRunning());
    }

    @Test
    public void crashHandlerWritesTheReport() throws Exception {
        CrashHandler.getInstance().start();
        Thread t = new Thread(() -> {
            throw new IllegalStateException("test crash");
        });
        t.start();
        // An uncaught exception's handler runs on the dying thread before it ends, so once join
        // returns the report has been written.
        t.join();
        String report = Files.readString(new File(gameDir.getRoot(), "crash-report.txt").toPath());
        assertTrue(report.contains("IllegalStateException: test crash"));
    }
}
