/*
 * Exercises gamepad input without real hardware: the test writes a pad straight into GLFWHelper's
 * private static cache through reflection and queues a gamepad-change event, then each GameEngine
 * tick lets AWTGameControls pick up what the cache holds. One GLFWGamepadState object sits in the
 * cache, so changing its buttons and axes between ticks changes what the next tick sees. A key
 * listener records each press and release as sign, key name and player number, which shows both
 * how pad inputs map to keys and which player a pad feeds.
 */
package net.dorneto.inceptus.frontend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JPanel;

import net.dorneto.inceptus.GameConfig;
import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.IGameControls;
import net.dorneto.inceptus.util.Key;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWGamepadState;

/**
 * No joystick exists here, so GLFWHelper's cache is filled as its loop would fill it for a pad.
 */
public class GamepadTest {
    @ClassRule
    public static TemporaryFolder gameDir = new TemporaryFolder();

    /**
     * The device id the fake pad is cached under; the pad must later report it from getDevice.
     */
    private static final int PAD = GLFW.GLFW_JOYSTICK_3;
    /**
     * This very object is put in the cache, so the state.buttons and state.axes calls below act on
     * the pad the controls read, as the assertions after each tick rely on.
     */
    private static GLFWGamepadState state = GLFWGamepadState.create();

    @BeforeClass
    public static void useGameDir() {
        // Set before any test runs, so the game directory resolves to the class's temporary
        // folder.
        System.setProperty("inceptus.dir", gameDir.getRoot().getPath());
    }

    /**
     * Reads a private static field of GLFWHelper, hence get(null); the cast to the caller's type
     * is unchecked, so a wrong type argument only fails where the value is used.
     */
    @SuppressWarnings("unchecked")
    private static <T> T helperField(String name) throws Exception {
        Field f = GLFWHelper.class.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(null);
    }

    /**
     * Fills the four cache entries the helper's loop would fill for a connected pad: the connected
     * set, its name, its state and a pending change event.
     */
    private static void plugIn() throws Exception {
        GamepadTest.<Set<Integer>>helperField("connectedGamepads").add(PAD);
        GamepadTest.<Map<Integer, String>>helperField("gamepadNames").put(PAD, "Test pad");
        GamepadTest.<Map<Integer, GLFWGamepadState>>helperField("gamepadStates").put(PAD, state);
        GamepadTest.<List<Integer>>helperField("events").add(GLFWHelper.EVENT_GAMEPAD_CHANGE);
    }

    @Test
    public void padButtonsAndSticksReachListenersAndThePlayersScreen() throws Exception {
        AWTGameControls controls = new AWTGameControls(new JPanel());
        GameEngine engine = new GameEngine(controls, new GameConfig());
        // The first tick makes this screen the top layer, so the MENU_LEFT sent later reaches it.
        engine.setInitLayer("gamepad2Configure");
        engine.tick();
        List<String> events = new ArrayList<>();
        controls.addKeyListener(new IGameControls.GameKeyListener() {
            @Override
            public boolean onKeyDown(Key key, int player) {
                return events.add("+" + key + player);
            }

            @Override
            public boolean onKeyUp(Key key, int player) {
                return events.add("-" + key + player);
            }

            @Override
            public void onCheatCode(IGameControls.CheatCode code) {
            }
        });

        plugIn();
        // A pressed, left stick pushed up to -0.8 and the left trigger at 0.4; the expected events
        // show the trigger at that depth gives no key.
        state.buttons(GLFW.GLFW_GAMEPAD_BUTTON_A, (byte) 1);
        state.axes(GLFW.GLFW_GAMEPAD_AXIS_LEFT_Y, -0.8f);
        state.axes(GLFW.GLFW_GAMEPAD_AXIS_LEFT_TRIGGER, 0.4f);
        engine.tick();
        IGameControls.IGamepad pad = controls.getGamepads().get(0);
        assertEquals(PAD, pad.getDevice());
        assertEquals("Test pad", pad.getName());
        // Each entry is sign, key and player, so "+CONFIRM10" is CONFIRM1 pressed for player 0:
        // button A yields both ACTION_SWORD and CONFIRM1, the stick yields UP.
        assertEquals(List.of("+ACTION_SWORD0", "+CONFIRM10", "+UP0"), events);
        // The pad drives only the first player's controls until a screen assigns it elsewhere.
        assertTrue(controls.getPlayerControls().get(0).isControlDown(Key.UP));
        assertFalse(controls.getPlayerControls().get(1).isControlDown(Key.UP));

        // Player 2's screen picks the gamepad slot to the left of slot 2: the pad in slot 1.
        engine.onKeyDown(Key.MENU_LEFT, 0);
        // After the menu step player 2's controls hold the very pad object, not a copy.
        IGameControls.IPlayerControls player2 = controls.getPlayerControls().get(1);
        assertSame(pad, player2.getGamepad());
        events.clear();
        state.buttons(GLFW.GLFW_GAMEPAD_BUTTON_A, (byte) 0);
        engine.tick();
        // Only the keys A produced are released; UP stays down because the stick has not moved.
        assertEquals(List.of("-ACTION_SWORD0", "-CONFIRM10"), events);
        assertTrue(player2.isControlDown(Key.UP));
        assertFalse(player2.isControlDown(Key.ACTION_SWORD));
        // A control counts as changing only on the tick its state flipped.
        assertTrue(pad.isControlChanging(Key.ACTION_SWORD));
        assertFalse(pad.isControlChanging(Key.UP)); // held since the last tick

        // Unplugged with the stick still up: the pad lets go of UP.
        GamepadTest.<Set<Integer>>helperField("connectedGamepads").remove(PAD);
        engine.tick();
        assertNull(pad.getDevice());
        // The release of the still-held UP arrives as the newest event, for player 0.
        assertEquals("-UP0", events.get(events.size() - 1));
        assertFalse(controls.isControlDown(Key.UP));
    }
}
