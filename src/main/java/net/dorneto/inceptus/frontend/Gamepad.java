/*
 * Turns one GLFW gamepad's cached state into game Key presses for a numbered player slot.
 * setDevice() binds a joystick ID. Each processInputs() call saves the previous key set, reads the
 * state GLFWHelper cached, and maps buttons, triggers and the left stick onto Keys through
 * setButtonState(). setButtonState() forwards only real transitions to the owning AWTGameControls
 * and stamps lastInputTime. Callers read controlsDown and lastControlsDown through the query
 * methods, so isControlChanging() compares the latest processInputs() call with the one before it.
 */
package net.dorneto.inceptus.frontend;

import java.util.Date;
import java.util.EnumSet;
import java.util.Set;

import net.dorneto.inceptus.IGameControls;
import net.dorneto.inceptus.util.Key;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWGamepadState;

public class Gamepad implements IGameControls.IGamepad {
    /**
     * This is the axis threshold: a stick or trigger value must go strictly past 0.5 in magnitude
     * to count as pressed.
     */
    public static final float DEADZONE_MIN = 0.5f;
    /**
     * The value is in milliseconds, because now() uses Date.getTime(), so 10000 means ten seconds.
     */
    public static final long DURATION_INACTIVE = 10000;
    
    protected boolean configured = false;
    protected AWTGameControls controls;
    protected int padIndex;
    
    /**
     * Holds the GLFW joystick ID, or null while no device is bound.
     */
    protected Integer jid = null;
    /**
     * A reused buffer that GLFWHelper.getGamepadState() copies into on each poll.
     */
    protected GLFWGamepadState state;
    protected float deadzone = DEADZONE_MIN;

    protected EnumSet<Key> controlsDown = EnumSet.noneOf(Key.class);
    protected EnumSet<Key> lastControlsDown = EnumSet.noneOf(Key.class);

    /**
     * Starts at 0, so before any input inactivityDuration() equals the whole epoch time and
     * isInactive() is true.
     */
    protected long lastInputTime;

    public Gamepad(AWTGameControls controls, int padIndex) {
        this.padIndex = padIndex;
        this.controls = controls;
        state = GLFWGamepadState.create();
    }

    @Override
    public void setDevice(Object device) {
        if (device == null) {
            System.out.println("Gamepad " + padIndex + " device removed.");
            jid = null;
        } else if (device instanceof Integer) {
            jid = (Integer)device;
            System.out.println("Gamepad " + padIndex + " device attached: " + getName());
        } else {
            // Only an Integer joystick ID or null is accepted as a device.
            throw new IllegalArgumentException("Invalid gamepad device: " + device);
        }
    }

    @Override
    public Object getDevice() {
        return jid;
    }

    @Override
    public String toString() {
        return jid == null? "Gamepad: null" : "Gamepad: " + GLFWHelper.getGamepadName(jid);
    }

    private static long now() {
        return (new Date()).getTime();
    }

    @Override
    public long inactivityDuration() {
        return now() - lastInputTime;
    }

    @Override
    public boolean isInactive() {
        return inactivityDuration() > DURATION_INACTIVE;
    }
    
    @Override
    public boolean isAttached() {
        return jid != null;
    }
    
    @Override
    public void processInputs() {
        lastControlsDown.clear();
        // The snapshot is taken before any early return, so a detached pad reports no changes on
        // the next call.
        lastControlsDown.addAll(controlsDown);
        if (jid == null) return;
        // Detach as soon as GLFWHelper stops tracking this id, for example after a disconnect,
        // and release whatever was held on it.
        if (!GLFWHelper.isGamepadPresent(jid)) {
            setDevice(null);
            // Iterates over a copy because setButtonState() removes keys from controlsDown inside
            // the loop; each release is still dispatched to controls.
            for (Key key : EnumSet.copyOf(controlsDown)) setButtonState(key, false);
            return;
        }
        // This reads the snapshot from the GLFW loop's last pass, not the live device.
        GLFWHelper.getGamepadState(jid, state);

        // Update all key press/release states
        setButtonState(Key.TAB_LEFT,     state.buttons(GLFW.GLFW_GAMEPAD_BUTTON_LEFT_BUMPER) == 1);
        setButtonState(Key.TAB_RIGHT,    state.buttons(GLFW.GLFW_GAMEPAD_BUTTON_RIGHT_BUMPER) == 1);
        
        // One physical button can drive several Keys: A feeds ACTION_SWORD and CONFIRM1, B feeds
        // ACTION_B, CANCEL1 and TEXT_CANCEL, and Start feeds PAUSE1 and TEXT_CONFIRM.
        setButtonState(Key.ACTION_SWORD, state.buttons(GLFW.GLFW_GAMEPAD_BUTTON_A) == 1);
        setButtonState(Key.ACTION_X,     state.buttons(GLFW.GLFW_GAMEPAD_BUTTON_X) == 1);
        setButtonState(Key.ACTION_Y,     state.buttons(GLFW.GLFW_GAMEPAD_BUTTON_Y) == 1);
        setButtonState(Key.ACTION_B,     state.buttons(GLFW.GLFW_GAMEPAD_BUTTON_B) == 1);

        // Either the bumper or the trigger counts; for example, a right trigger at 0.7 exceeds 0.5
        // and holds ACTION_SHIELD while the bumper is up, and pressing RB sets TAB_RIGHT and
        // ACTION_SHIELD together.
        setButtonState(Key.ACTION_SHIELD,    state.buttons(GLFW.GLFW_GAMEPAD_BUTTON_RIGHT_BUMPER) == 1 ||
                                             state.axes(GLFW.GLFW_GAMEPAD_AXIS_RIGHT_TRIGGER) > deadzone);
        setButtonState(Key.STRAFE,           state.buttons(GLFW.GLFW_GAMEPAD_BUTTON_LEFT_BUMPER) == 1 ||
                                             state.axes(GLFW.GLFW_GAMEPAD_AXIS_LEFT_TRIGGER) > deadzone);


        setButtonState(Key.MAP,          state.buttons(GLFW.GLFW_GAMEPAD_BUTTON_BACK) == 1);

        setButtonState(Key.CONFIRM1,     state.buttons(GLFW.GLFW_GAMEPAD_BUTTON_A) == 1);
        setButtonState(Key.CANCEL1,      state.buttons(GLFW.GLFW_GAMEPAD_BUTTON_B) == 1);
        setButtonState(Key.PAUSE1,       state.buttons(GLFW.GLFW_GAMEPAD_BUTTON_START) == 1);
        
        setButtonState(Key.TEXT_CANCEL,  state.buttons(GLFW.GLFW_GAMEPAD_BUTTON_B) == 1);
        setButtonState(Key.TEXT_CONFIRM, state.buttons(GLFW.GLFW_GAMEPAD_BUTTON_START) == 1);
        
        // A stick Y value below -0.5 counts as UP and one above 0.5 counts as DOWN; any value from
        // -0.5 to 0.5 inclusive leaves both released unless the D-pad is pressed.
        setButtonState(Key.UP,           state.buttons(GLFW.GLFW_GAMEPAD_BUTTON_DPAD_UP) == 1 ||
                                         state.axes(GLFW.GLFW_GAMEPAD_AXIS_LEFT_Y) < -deadzone);
        setButtonState(Key.DOWN,         state.buttons(GLFW.GLFW_GAMEPAD_BUTTON_DPAD_DOWN) == 1 ||
                                         state.axes(GLFW.GLFW_GAMEPAD_AXIS_LEFT_Y) > deadzone);
        setButtonState(Key.LEFT,         state.buttons(GLFW.GLFW_GAMEPAD_BUTTON_DPAD_LEFT) == 1 ||
                                         state.axes(GLFW.GLFW_GAMEPAD_AXIS_LEFT_X) < -deadzone);
        setButtonState(Key.RIGHT,        state.buttons(GLFW.GLFW_GAMEPAD_BUTTON_DPAD_RIGHT) == 1 ||
                                         state.axes(GLFW.GLFW_GAMEPAD_AXIS_LEFT_X) > deadzone);
    }
    
    /**
     * Applies one Key's new state; apart from clearState(), this is the only place controlsDown
     * changes.
     */
    private void setButtonState(Key key, boolean pressed) {
        // Has this button just changed state?  Anything to do?
        if (controlsDown.contains(key) == pressed) return;

        // If either the request key is pressed or we are lifting a key that was down, then reset the inactivity timer
        if (pressed || controlsDown.contains(key) != pressed) {
            // Reaching this point means the key flipped, so every press and every release restarts
            // the inactivity timer.
            lastInputTime = now();
        }

        // Update state and dispatch events as appropriate
        if (pressed) controlsDown.add(key);
        else controlsDown.remove(key);

        if (controls != null) {
            // A press is forwarded only when controls does not already report the key down, and a
            // release only when it does, so controls never receives a repeated press or release
            // for the same key.
            if (controls.isControlDown(key) && !pressed) controls.handleGamepadRelease(key, padIndex);
            else if (!controls.isControlDown(key) && pressed) controls.handleGamepadPress(key, padIndex);
        }
    }

    @Override
    public Set<Key> getControlState() {
        // Returns the live set, so it reflects later processInputs() calls.
        return controlsDown;
    }

    @Override
    public boolean isControlDown(Key k) {
        return controlsDown.contains(k);
    }

    @Override
    public boolean isControlChanging(Key k) {
        // True when the key's state differs between the last two processInputs() calls.
        return controlsDown.contains(k) != lastControlsDown.contains(k);
    }

    @Override
    public String getName() {
        if (jid == null) return null;
        return GLFWHelper.getGamepadName(jid);
    }
    
    @Override
    public String getButtonName(Key key) {
        switch (key) {
        case UP:
        case MENU_UP:
            // Each direction and its MENU_ counterpart share a label.
            return "^";
        case RIGHT:
        case MENU_RIGHT:
            return ">";
        case DOWN:
        case MENU_DOWN:
            return "_";
        case LEFT:
        case MENU_LEFT:
            return "<";
        case TAB_LEFT:
            return "LB";
        case TAB_RIGHT:
            return "RB";
        case ACTION_SWORD:
            return "A";
        case ACTION_X:
            return "X";
        case ACTION_Y:
            return "Y";
        case ACTION_B:
            return "B";
        case ACTION_SHIELD:
            return "RB";
        case STRAFE:
            return "LB";
        case MAP:
            return "Back";
        case PAUSE1:
        case PAUSE2:
        case PAUSE3:
        case TEXT_CONFIRM:
            return "Start";
        case CONFIRM1:
        case CONFIRM2:
            return "A";
        case CANCEL1:
        case CANCEL2:
        case TEXT_CANCEL:
            return "B";
        default:
            // A Key with no gamepad binding has no label.
            return null;
        }
    }
    
    @Override
    public void clearState() {
        // Drops the held keys without calling controls, unlike the detach path in processInputs().
        controlsDown.clear();
        lastControlsDown.clear();
    }
}
