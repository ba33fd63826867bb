/*
 * Adapts one Steam Input controller to the game's gamepad interface by polling the Steam action
 * API and turning action states into a set of held Keys. The constructor resolves the action set
 * and the action handles by name once. processInputs then activates the action set, reads each
 * digital action and the analog move stick, and passes each result through setButtonState. That
 * method records the change, stamps the input time and forwards presses and releases to the owning
 * IGameControls. controlsDown and lastControlsDown hold the current and previous poll, which
 * isControlChanging compares, while getButtonName maps keys back to a short label for the bound
 * physical button.
 */
package platform;

import com.codedisaster.steamworks.SteamController;
import com.codedisaster.steamworks.SteamControllerActionSetHandle;
import com.codedisaster.steamworks.SteamControllerAnalogActionData;
import com.codedisaster.steamworks.SteamControllerAnalogActionHandle;
import com.codedisaster.steamworks.SteamControllerDigitalActionData;
import com.codedisaster.steamworks.SteamControllerDigitalActionHandle;
import com.codedisaster.steamworks.SteamControllerHandle;

import java.util.Date;
import java.util.EnumSet;
import java.util.Set;

import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.IGameControls;
import net.dorneto.inceptus.util.Key;

class SteamGamepad implements IGameControls.IGamepad {

    /**
     * A stick axis must strictly exceed this to count as a direction press; for example, y = 0.6
     * gives UP, but y = 0.5 gives nothing.
     */
    public static final double DEADZONE_MIN = 0.5;
    /**
     * Milliseconds without a key transition after which isInactive reports true, since now()
     * returns epoch milliseconds; 10000 is ten seconds.
     */
    public static final long DURATION_INACTIVE = 10000L;

    /**
     * Receiver of press and release events; when null, setButtonState only tracks local state.
     */
    private IGameControls controls;

    private SteamController api;
    private int padIndex;
    /**
     * Null while no pad is attached; every read path checks this first and falls back to an idle
     * result.
     */
    private SteamControllerHandle device;

    /**
     * Compared against each axis separately, not the stick's length, so a diagonal of (0.4, 0.4)
     * presses no direction.
     */
    private double deadzone = DEADZONE_MIN;

    private SteamControllerActionSetHandle gameActions;
    private SteamControllerDigitalActionHandle swordAction;
    private SteamControllerDigitalActionHandle item1Action;
    private SteamControllerDigitalActionHandle item2Action;
    private SteamControllerDigitalActionHandle item3Action;
    private SteamControllerDigitalActionHandle shieldAction;
    private SteamControllerDigitalActionHandle strafeAction;
    private SteamControllerDigitalActionHandle mapAction;
    private SteamControllerDigitalActionHandle pauseAction;
    private SteamControllerDigitalActionHandle upAction;
    private SteamControllerDigitalActionHandle downAction;
    private SteamControllerDigitalActionHandle leftAction;
    private SteamControllerDigitalActionHandle rightAction;
    private SteamControllerAnalogActionHandle moveAction;

    /**
     * Keys held as of the latest processInputs; getControlState hands out this set itself, so
     * callers see later updates.
     */
    protected EnumSet<Key> controlsDown;
    /**
     * Copy of controlsDown taken at the start of each poll.
     */
    protected EnumSet<Key> lastControlsDown;
    /**
     * Epoch milliseconds of the last press or release; it starts at 0 until the first transition.
     */
    protected long lastInputTime;

    /**
     * Reusable buffers for Steam reads, created on first use so that polling does not allocate
     * them each time.
     */
    private SteamControllerDigitalActionData digitalActionData;
    private SteamControllerAnalogActionData analogActionData;

    public SteamGamepad(IGameControls controls, SteamController api,
                        int padIndex, SteamControllerHandle handle) {
        this.controls = controls;
        this.api = api;
        this.padIndex = padIndex;

        // device is still null here, so a non-null handle logs an attach message.
        setDevice(handle);

        controlsDown = EnumSet.noneOf(Key.class);
        lastControlsDown = EnumSet.noneOf(Key.class);

        // These lookups take only names and no device, so they are done once and reused for every
        // poll.
        gameActions = api.getActionSetHandle("GameActions");

        swordAction = api.getDigitalActionHandle("Sword");
        item1Action = api.getDigitalActionHandle("Item1");
        item2Action = api.getDigitalActionHandle("Item2");
        item3Action = api.getDigitalActionHandle("Item3");
        shieldAction = api.getDigitalActionHandle("Shield");
        strafeAction = api.getDigitalActionHandle("Strafe");
        mapAction = api.getDigitalActionHandle("Map");
        pauseAction = api.getDigitalActionHandle("Pause");
        upAction = api.getDigitalActionHandle("Up");
        downAction = api.getDigitalActionHandle("Down");
        leftAction = api.getDigitalActionHandle("Left");
        rightAction = api.getDigitalActionHandle("Right");

        moveAction = api.getAnalogActionHandle("Move");
    }

    @Override
    public void setDevice(Object newDevice) {
        // Logs only on a change between attached and detached; swapping one non-null handle for
        // another logs nothing, and a non-handle argument fails the cast.
        boolean wasAttached = device != null;
        this.device = (SteamControllerHandle)newDevice;
        if (wasAttached && newDevice == null) {
            System.out.println("Steam Controller #" + padIndex + " removed.");
        } else if (!wasAttached && newDevice != null) {
            System.out.println("Steam Controller #" + padIndex + " attached.");
        }
    }

    @Override
    public Object getDevice() {
        return device;
    }

    @Override
    public boolean isAttached() {
        return device != null;
    }

    @Override
    public String getName() {
        return "Steam Controller #" + Integer.toString(padIndex);
    }

    /**
     * Returns false with no device; the state is read into the shared buffer and taken out
     * immediately, before the next read overwrites it.
     */
    private boolean getDigitalState(SteamControllerDigitalActionHandle handle) {
        if (device == null)
            return false;
        if (digitalActionData == null)
            digitalActionData = new SteamControllerDigitalActionData();

        api.getDigitalActionData(device, handle, digitalActionData);
        return digitalActionData.getState ();
    }

    /**
     * Returns Vec2D.ZERO with no device; otherwise it copies x and y out of the shared buffer into
     * a new vector.
     */
    private Vec2D getAnalogState(SteamControllerAnalogActionHandle handle) {
        if (device == null)
            return Vec2D.ZERO;
        if (analogActionData == null)
            analogActionData = new SteamControllerAnalogActionData();

        api.getAnalogActionData(device, handle, analogActionData);
        return new Vec2D(analogActionData.getX(), analogActionData.getY());
    }

    @Override
    public void processInputs() {
        // The snapshot must come before any setButtonState call so that isControlChanging compares
        // this poll with the previous one.
        lastControlsDown.clear();
        lastControlsDown.addAll(controlsDown);
        // A detached pad releases whatever was still held on it.
        if (device == null) {
            // Iterates over a copy because setButtonState removes keys from controlsDown, and
            // removing from the set during iteration would throw ConcurrentModificationException.
            for (Key key : EnumSet.copyOf(controlsDown))
                setButtonState(key, false);
            return;
        }
        // The game action set is activated on every poll before any action is read.
        api.activateActionSet(device, gameActions);

        // The stick is read once and shared by all four direction checks below.
        Vec2D v = getAnalogState(moveAction);

        setButtonState(Key.ACTION_SWORD, getDigitalState(swordAction));
        setButtonState(Key.ACTION_X, getDigitalState(item1Action));
        setButtonState(Key.ACTION_Y, getDigitalState(item2Action));
        setButtonState(Key.ACTION_B, getDigitalState(item3Action));
        setButtonState(Key.ACTION_SHIELD, getDigitalState(shieldAction));
        setButtonState(Key.STRAFE, getDigitalState(strafeAction));
        setButtonState(Key.MAP, getDigitalState(mapAction));
        setButtonState(Key.PAUSE1, getDigitalState(pauseAction));
        setButtonState(Key.TEXT_CONFIRM, getDigitalState(pauseAction));
        // A direction is held if its d-pad action or the stick reports it; positive y means up, so
        // v = (0, -0.7) sets DOWN only.
        setButtonState(Key.UP, getDigitalState(upAction) ||
                v.y > deadzone);
        setButtonState(Key.DOWN, getDigitalState(downAction) ||
                v.y < -deadzone);
        setButtonState(Key.LEFT, getDigitalState(leftAction) ||
                v.x < -deadzone);
        setButtonState(Key.RIGHT, getDigitalState(rightAction) ||
                v.x > deadzone);
        // Menu and text keys reuse the gameplay actions (strafe, shield, sword, item 3), so one
        // physical press sets both kinds of key.
        setButtonState(Key.TAB_LEFT, getDigitalState(strafeAction));
        setButtonState(Key.TAB_RIGHT, getDigitalState(shieldAction));
        setButtonState(Key.CONFIRM1, getDigitalState(swordAction));
        setButtonState(Key.CANCEL1, getDigitalState(item3Action));
        setButtonState(Key.TEXT_CANCEL, getDigitalState(item3Action));
    }

    private void setButtonState(Key key, boolean down) {
        // Returning when nothing changed means timestamps and events come only from transitions,
        // not from a button held across polls.
        if (controlsDown.contains(key) == down)
            return;
        // Past the early return the state always differs, so this stamps both presses and
        // releases.
        if (down || controlsDown.contains(key) != down)
            lastInputTime = now();
        if (down) controlsDown.add(key);
        else controlsDown.remove(key);
        // Events go out only when controls disagrees with the new state: if controls already
        // reports the key down, a press here sends nothing, and a release goes out only while
        // controls still reports it down.
        if (controls != null) {
            if (controls.isControlDown(key) && !down)
                controls.handleGamepadRelease(key, padIndex);
            else if (!controls.isControlDown(key) && down)
                controls.handleGamepadPress(key, padIndex);
        }
    }

    /**
     * Wall-clock time, so changes to the system clock shift inactivityDuration.
     */
    private static long now() {
        return new Date().getTime();
    }

    @Override
    public boolean isControlDown(Key key) {
        return controlsDown.contains(key);
    }

    @Override
    public boolean isControlChanging(Key key) {
        // True only on the poll where the key was pressed or released.
        return controlsDown.contains(key) != lastControlsDown.contains(
                key);
    }

    @Override
    public Set<Key> getControlState() {
        return controlsDown;
    }

    @Override
    public long inactivityDuration() {
        // Before any input lastInputTime is 0, so this equals the current epoch time and the pad
        // counts as inactive.
        return now() - lastInputTime;
    }

    @Override
    public boolean isInactive() {
        return inactivityDuration() > DURATION_INACTIVE;
    }

    @Override
    public String getButtonName(Key key) {
        // Direction keys get fixed glyphs. The other listed keys are named after the binding of
        // the action that drives them in processInputs, and any key not listed returns null.
        switch (key) {

            case UP:
            case MENU_UP:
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

            case CONFIRM1:
                return getOriginStr(gameActions, swordAction);
            case CONFIRM2:
                return getOriginStr(gameActions, swordAction);
            case CANCEL1:
                return getOriginStr(gameActions, item3Action);
            case CANCEL2:
                return getOriginStr(gameActions, item3Action);
            case PAUSE1:
                return getOriginStr(gameActions, pauseAction);
            case PAUSE2:
                return getOriginStr(gameActions, pauseAction);
            case PAUSE3:
                return getOriginStr(gameActions, pauseAction);

            case TEXT_CONFIRM:
                return getOriginStr(gameActions, pauseAction);
            case TEXT_CANCEL:
                return getOriginStr(gameActions, item3Action);

            case TAB_LEFT:
                return getOriginStr(gameActions, strafeAction);
            case TAB_RIGHT:
                return getOriginStr(gameActions, shieldAction);

            case ACTION_SWORD:
                return getOriginStr(gameActions, swordAction);
            case ACTION_X:
                return getOriginStr(gameActions, item1Action);
            case ACTION_Y:
                return getOriginStr(gameActions, item2Action);
            case ACTION_B:
                return getOriginStr(gameActions, item3Action);
            case ACTION_SHIELD:
                return getOriginStr(gameActions, shieldAction);
            case STRAFE:
                return getOriginStr(gameActions, strafeAction);
            case MAP:
                return getOriginStr(gameActions, mapAction);
        }
        return null;
    }

    /**
     * Returns null with no device, with no binding, or when the origin is not listed below.
     */
    public String getOriginStr(SteamControllerActionSetHandle setHandle,
                               SteamControllerDigitalActionHandle digHandle) {
        if (device == null)
            return null;

        // Room for eight origins; if the call throws ArrayIndexOutOfBoundsException, nOrigins
        // stays 0 and the method returns null.
        SteamController.ActionOrigin origins[] = new SteamController.ActionOrigin[8];
        int nOrigins = 0;
        try {
            nOrigins = api.getDigitalActionOrigins(device, setHandle, digHandle, origins);
        } catch (ArrayIndexOutOfBoundsException e) {}

        if (nOrigins <= 0)
            return null;

        // Only the first origin bound to the action is named
        switch (origins[0]) {
            case A: return "A";
            case B: return "B";
            case X: return "X";
            case Y: return "Y";
            case LeftBumper: return "LB";
            case RightBumper: return "RB";
            case LeftGrip: return "LG";
            case RightGrip: return "RG";
            case Start: return "Start";
            case Back: return "Back";
            // The pull and click origins of a trigger both give the same label.
            case LeftTrigger_Pull:
            case LeftTrigger_Click:
                return "LT";
            case RightTrigger_Pull:
            case RightTrigger_Click:
                return "RT";
            case LeftStick_Click:
                return "LS";
            case XBoxOne_A: return "A";
            case XBoxOne_B: return "B";
            case XBoxOne_X: return "X";
            case XBoxOne_Y: return "Y";
            case XBoxOne_LeftBumper: return "LB";
            case XBoxOne_RightBumper: return "RB";
            case XBoxOne_Menu: return "Start";
            case XBoxOne_View: return "Back";
            case XBoxOne_LeftTrigger_Pull: return "LT";
            case XBoxOne_LeftTrigger_Click: return "LT";
            case XBoxOne_RightTrigger_Pull: return "RT";
            case XBoxOne_RightTrigger_Click: return "RT";
            case XBoxOne_LeftStick_Click:
                return "LS";
            case XBoxOne_RightStick_Click:
                return "RS";
            case XBox360_A: return "A";
            case XBox360_B: return "B";
            case XBox360_X: return "X";
            case XBox360_Y: return "Y";
            case XBox360_LeftBumper: return "LB";
            case XBox360_RightBumper: return "RB";
            case XBox360_Start: return "Start";
            case XBox360_Back: return "Back";
            case XBox360_LeftTrigger_Pull: return "LT";
            case XBox360_LeftTrigger_Click: return "LT";
            case XBox360_RightTrigger_Pull: return "RT";
            case XBox360_RightTrigger_Click: return "RT";
            case XBox360_LeftStick_Click:
                return "LS";
            case XBox360_RightStick_Click:
                return "RS";
            case SteamV2_A: return "A";
            case SteamV2_B: return "B";
            case SteamV2_X: return "X";
            case SteamV2_Y: return "Y";
            case SteamV2_LeftBumper: return "LB";
            case SteamV2_RightBumper: return "RB";
            case SteamV2_Start: return "Start";
            case SteamV2_Back: return "Back";
            case SteamV2_LeftTrigger_Pull: return "LT";
            case SteamV2_LeftTrigger_Click: return "LT";
            case SteamV2_RightTrigger_Pull: return "RT";
            case SteamV2_RightTrigger_Click: return "RT";
            case SteamV2_LeftStick_Click:
                return "LS";
            // PlayStation face buttons are named by their shape, not by a letter position.
            case PS4_X:
                return "X";
            case PS4_Circle:
                return "Circle";
            case PS4_Triangle:
                return "Triangle";
            case PS4_Square:
                return "Square";
            case PS4_LeftBumper: return "LB";
            case PS4_RightBumper: return "RB";
            case PS4_LeftTrigger_Pull: return "LT";
            case PS4_LeftTrigger_Click: return "LT";
            case PS4_RightTrigger_Pull: return "RT";
            case PS4_RightTrigger_Click: return "RT";
            case PS4_LeftStick_Click:
                return "LS";
            case PS4_RightStick_Click:
                return "RS";
            case Switch_A: return "A";
            case Switch_B: return "B";
            case Switch_X: return "X";
            case Switch_Y: return "Y";
            case Switch_LeftBumper: return "LB";
            case Switch_RightBumper: return "RB";
            // Switch Plus and Minus get their own names rather than Start and Back.
            case Switch_Plus: return "Plus";
            case Switch_Minus: return "Minus";
            case Switch_LeftTrigger_Pull: return "LT";
            case Switch_LeftTrigger_Click: return "LT";
            case Switch_RightTrigger_Pull: return "RT";
            case Switch_RightTrigger_Click: return "RT";
            case Switch_LeftStick_Click:
                return "LS";
            case Switch_RightStick_Click:
                return "RS";
        }
        return null;
    }

    @Override
    public void clearState() {
        // Empties both sets without sending release events or touching lastInputTime, so controls
        // is not told that keys were let go.
        controlsDown.clear();
        lastControlsDown.clear();
    }
}
