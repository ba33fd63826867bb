/*
 * Drives AWTGameControls with synthetic key events on a real, shown Swing panel and checks what
 * listeners, the engine and the saved config see afterwards. Before any test, the class points the
 * game at a temporary directory through the inceptus.dir property. Each test starts with a fresh
 * window and no frontend.json there, so it begins from default bindings. Key events are fed first
 * and assertions follow a tick of the controls or the engine. Recorder logs control events as
 * short strings, so each expectation reads as a list such as "+UP0".
 */
package net.dorneto.inceptus.frontend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JPanel;

import net.dorneto.inceptus.GameConfig;
import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.IGameControls;
import net.dorneto.inceptus.layer.ControlsLayer;
import net.dorneto.inceptus.util.Key;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Keyboard controls as the window runs them: key events on the game's panel, ticks, listeners.
 */
public class AWTGameControlsTest {
    /**
     * One temporary folder serves the whole class; it is created before the first test and deleted
     * after the last.
     */
    @ClassRule
    public static TemporaryFolder gameDir = new TemporaryFolder();

    static class Widget extends JPanel {
        private static final long serialVersionUID = 1L;

        /**
         * Calls processKeyEvent directly, so events reach the panel's listeners and key bindings
         * without needing keyboard focus or the system event queue.
         */
        void key(int id, int code, char c, int modifiers) {
            processKeyEvent(new KeyEvent(this, id, System.currentTimeMillis(), modifiers, code, c));
        }

        void press(int code, char c, int modifiers) {
            key(KeyEvent.KEY_PRESSED, code, c, modifiers);
        }

        void release(int code, char c, int modifiers) {
            key(KeyEvent.KEY_RELEASED, code, c, modifiers);
        }

        /**
         * A press and release with no character, as for arrows and function keys; the typing test
         * expects such a key to reach typing listeners as char 0.
         */
        void type(int code) {
            press(code, KeyEvent.CHAR_UNDEFINED, 0);
            release(code, KeyEvent.CHAR_UNDEFINED, 0);
        }
    }

    /**
     * Logs each down and up as a sign, the key name and the player number, for example "+UP0". On
     * key down it returns true only for the key held in eat, which ends that press's offer to this
     * listener.
     */
    static class Recorder implements IGameControls.GameKeyListener {
        final List<String> events = new ArrayList<>();
        Key eat;
        /**
         * Set when any cheat code arrives; the konami test checks that it stays false.
         */
        boolean cheat;

        @Override
        public boolean onKeyDown(Key key, int player) {
            events.add("+" + key + player);
            return key == eat;
        }

        @Override
        public boolean onKeyUp(Key key, int player) {
            events.add("-" + key + player);
            return false;
        }

        @Override
        public void onCheatCode(IGameControls.CheatCode code) {
            cheat = true;
        }
    }

    Widget widget;
    JFrame frame;

    @BeforeClass
    public static void useGameDir() {
        // Set before any AWTGameControls is built, so config reads and writes go to the temporary
        // folder.
        System.setProperty("inceptus.dir", gameDir.getRoot().getPath());
    }

    @Before
    public void makeWindow() {
        // Deleting the saved config gives each test default bindings, since the rebinding test
        // saves one.
        new File(gameDir.getRoot(), "frontend.json").delete();
        widget = new Widget();
        frame = new JFrame();
        frame.add(widget);
        frame.pack();
        // Swing fires window-wide key bindings only for components that are showing.
        frame.setVisible(true);
    }

    @After
    public void closeWindow() {
        frame.dispose();
    }

    @Test
    public void keyPressesBecomeControlEventsWithModifiersAndWithoutRepeats() {
        AWTGameControls controls = new AWTGameControls(widget);
        Recorder r = new Recorder();
        controls.addKeyListener(r);
        widget.press(KeyEvent.VK_W, 'w', 0);
        // The second press of W is a repeat: the log below holds only one +UP0.
        widget.press(KeyEvent.VK_W, 'w', 0);
        controls.tick();
        assertTrue(controls.isControlDown(Key.UP));
        // Player 0's own controls report the same state as the whole.
        assertTrue(controls.getPlayerControls().get(0).isControlDown(Key.UP));
        widget.release(KeyEvent.VK_W, 'w', 0);
        // With Shift and Ctrl held, D still yields plain RIGHT, and its 'D' character does not
        // matter.
        widget.press(KeyEvent.VK_D, 'D', InputEvent.SHIFT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK);
        controls.tick();
        assertEquals(List.of("+UP0", "-UP0", "+RIGHT0"), r.events);
        assertFalse(controls.isControlDown(Key.UP));
        // Released in this tick, UP is no longer down but still counts as changing.
        assertTrue(controls.isControlChanging(Key.UP));
    }

    @Test
    public void sharedKeysAreOfferedInKeyOrderUntilAListenerEatsOne() {
        AWTGameControls controls = new AWTGameControls(widget);
        Recorder first = new Recorder(), second = new Recorder();
        first.eat = Key.PAUSE1;
        controls.addKeyListener(first);
        controls.addKeyListener(second);
        // Enter is bound by default to CONFIRM2, PAUSE1 and TEXT_CONFIRM, which arrive in Key
        // order.
        widget.press(KeyEvent.VK_ENTER, '\n', 0);
        controls.tick();
        // Eating PAUSE1 ends the offer for first only: first never sees TEXT_CONFIRM, while
        // second, added after it, still gets all three.
        assertEquals(List.of("+CONFIRM20", "+PAUSE10"), first.events);
        assertEquals(List.of("+CONFIRM20", "+PAUSE10", "+TEXT_CONFIRM0"), second.events);
    }

    @Test
    public void frontendConfigOverridesDefaultsKeyByKey() throws Exception {
        // Only UP is overridden; the file holds AWT key codes.
        Files.writeString(new File(gameDir.getRoot(), "frontend.json").toPath(),
                "{\"input\": {\"keyboard\": {\"UP\": " + KeyEvent.VK_I + "}}}");
        AWTGameControls controls = new AWTGameControls(widget);
        assertEquals(KeyEvent.VK_I, (int) controls.getKeyboardTranslation().get(Key.UP));
        // RIGHT keeps its default D because the file names no other key.
        assertEquals(KeyEvent.VK_D, (int) controls.getKeyboardTranslation().get(Key.RIGHT));
        Recorder r = new Recorder();
        controls.addKeyListener(r);
        widget.press(KeyEvent.VK_W, 'w', 0);
        widget.press(KeyEvent.VK_I, 'i', 0);
        controls.tick();
        assertEquals(List.of("+UP0"), r.events);
    }

    @Test
    public void typingListenersGetEachReleasedCharacter() {
        AWTGameControls controls = new AWTGameControls(widget);
        List<String> typed = new ArrayList<>();
        // Logs each typed char as its int value together with its key code.
        controls.addTypingListener((c, code) -> typed.add((int) c + ":" + code));
        widget.press(KeyEvent.VK_Q, 'q', 0);
        widget.release(KeyEvent.VK_Q, 'q', 0);
        widget.type(KeyEvent.VK_F1);
        controls.tick();
        // q (113) arrives once, from its release rather than its press; F1 has no character and
        // arrives as char 0.
        assertEquals(List.of("113:" + KeyEvent.VK_Q, "0:" + KeyEvent.VK_F1), typed);
    }

    @Test
    public void konamiCodeTurnsCheatsOnUnlessARawListenerTakesTheKeys() {
        int[] code = { KeyEvent.VK_UP, KeyEvent.VK_UP, KeyEvent.VK_DOWN, KeyEvent.VK_DOWN, KeyEvent.VK_LEFT,
                KeyEvent.VK_RIGHT, KeyEvent.VK_LEFT, KeyEvent.VK_RIGHT, KeyEvent.VK_B, KeyEvent.VK_A };
        AWTGameControls controls = new AWTGameControls(widget);
        GameEngine engine = new GameEngine(controls, new GameConfig());
        Recorder r = new Recorder();
        controls.addKeyListener(r);
        // Any raw key listener takes the keys, so the code typed below does not reach cheat
        // detection.
        controls.addRawKeyListener(new IGameControls.RawKeyListener() {
            @Override
            public void onRawKeyDown(int keyCode) {
            }

            @Override
            public void onRawKeyUp(int keyCode) {
            }
        });
        for (int k : code)
            widget.type(k);
        engine.tick();
        // With the raw listener attached, the full sequence typed and ticked leaves cheats off.
        assertFalse(r.cheat);
        controls = new AWTGameControls(widget);
        controls.listeners.add(new WeakReference<>(null)); // a listener already collected
        engine = new GameEngine(controls, new GameConfig());
        engine.tick();
        // An extra UP before the code shows that the sequence is matched at the end of the typed
        // keys, not from the first key.
        widget.type(KeyEvent.VK_UP);
        for (int k : code)
            widget.type(k);
        engine.tick();
        // Checked through the engine, as r is attached only to the earlier controls.
        assertTrue(engine.isCheatsEnabled());
    }

    @Test
    public void keyboardScreenRebindsSavesAndRestoresDefaults() {
        AWTGameControls controls = new AWTGameControls(widget);
        GameEngine engine = new GameEngine(controls, new GameConfig());
        // Opens the keyboard configuration screen; after the first tick it is the top layer.
        engine.setInitLayer("keyboardConfigure");
        engine.tick();
        ControlsLayer screen = (ControlsLayer) engine.getTopLayer();
        // Enter on the first row starts capturing a new key for UP.
        widget.press(KeyEvent.VK_ENTER, '\n', 0);
        engine.tick();
        assertEquals(Key.UP, screen.getCapturing());
        widget.release(KeyEvent.VK_ENTER, '\n', 0);
        // The next key pressed and released, Down arrow, becomes UP's binding and ends capturing.
        widget.press(KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED, 0);
        widget.release(KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED, 0);
        engine.tick();
        assertNull(screen.getCapturing());
        assertEquals(KeyEvent.VK_DOWN, (int) controls.getKeyboardTranslation().get(Key.UP));
        // getRawKeyName gives readable names, such as "Down arrow" and "W".
        assertEquals("Down arrow", controls.getRawKeyName(KeyEvent.VK_DOWN));
        assertEquals("W", controls.getRawKeyName(KeyEvent.VK_W));

        // A new controls object on an unrelated panel reads the saved config, so the new binding
        // was stored, not just held in memory.
        AWTGameControls restarted = new AWTGameControls(new JPanel());
        assertEquals(KeyEvent.VK_DOWN, (int) restarted.getKeyboardTranslation().get(Key.UP));

        // Up and then Enter, each on its own tick, bring UP back to its default W.
        widget.type(KeyEvent.VK_UP);
        engine.tick();
        widget.type(KeyEvent.VK_ENTER);
        engine.tick();
        assertEquals(KeyEvent.VK_W, (int) controls.getKeyboardTranslation().get(Key.UP));
        // The restored binding is also what FrontendConfig now holds for UP in the keyboard input
        // section.
        assertEquals(KeyEvent.VK_W, (int) FrontendConfig.getConfig().getInputValue("keyboard", Key.UP));
    }
}
