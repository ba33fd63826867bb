/*
 * Builds one player's set of pressed controls once per tick. The set merges the assigned gamepad
 * with, for player 0 only, the keys the AWT controls report. isControlDown reads that set, so it
 * reflects the last tick. A player whose index had no gamepad slot at construction has none until
 * setGamepad is called.
 */
package net.dorneto.inceptus.frontend;

import java.util.EnumSet;
import java.util.List;

import net.dorneto.inceptus.IGameControls;
import net.dorneto.inceptus.util.Key;

/**
 * One player's controls: the gamepad the player uses and, for player 0, the keyboard.
 */
public class PlayerControls implements IGameControls.IPlayerControls {
    private final AWTGameControls controls;
    private final int player;
    private IGameControls.IGamepad gamepad;
    private final EnumSet<Key> state = EnumSet.noneOf(Key.class);

    /**
     * Player N starts on gamepad slot N.
     */
    public PlayerControls(AWTGameControls controls, int player) {
        this.controls = controls;
        this.player = player;
        List<IGameControls.IGamepad> gamepads = controls.getGamepads();
        if (player < gamepads.size())
            gamepad = gamepads.get(player);
    }

    public void tick() {
        // The set is rebuilt from nothing each tick, so a released control drops out at the next
        // tick.
        state.clear();
        if (gamepad != null)
            state.addAll(gamepad.getControlState());
        // Only player 0 merges the keyboard, so for that player a key and a gamepad button press
        // the same Key.
        if (player == 0) {
            for (Key key : Key.values()) {
                if (controls.isKeyDown(key))
                    state.add(key);
            }
        }
    }

    @Override
    public IGameControls.IGamepad getGamepad() {
        return gamepad;
    }

    @Override
    public void setGamepad(IGameControls.IGamepad gamepad) {
        this.gamepad = gamepad;
    }

    @Override
    public boolean isControlDown(Key key) {
        return state.contains(key);
    }

    @Override
    public void clearState() {
        // This lasts only until the next tick, which rebuilds the set from the devices.
        state.clear();
    }
}
