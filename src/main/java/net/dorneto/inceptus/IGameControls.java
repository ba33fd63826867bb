/*
 * Declares what the engine needs from an input back end. It covers listeners for game keys, raw
 * key codes and typed characters, the gamepads, and per-player control sets. It also covers a
 * keyboard translation from each Key to an integer code, with its default and a save step. The
 * engine calls tick each frame, and the window calls clearState when it loses focus.
 */
package net.dorneto.inceptus;

import java.util.EnumMap;
import java.util.List;
import java.util.Set;

import net.dorneto.inceptus.util.Key;

/**
 * The player's input devices as the engine sees them: the keyboard, gamepads and the controls
 * of each player.
 */
public interface IGameControls {
    enum CheatCode { KONAMI }

    /**
     * GameEngine implements this and hands each event to its top layer.
     */
    interface GameKeyListener {
        /**
         * Returns true when the listener has eaten the key.
         */
        boolean onKeyDown(Key key, int player);

        boolean onKeyUp(Key key, int player);

        void onCheatCode(CheatCode code);
    }

    /**
     * Receives untranslated integer key codes; getRawKeyName gives their names.
     */
    interface RawKeyListener {
        void onRawKeyDown(int keyCode);

        void onRawKeyUp(int keyCode);
    }

    interface TypingListener {
        /**
         * c is '\0' for a key that types no printable character.
         */
        void onType(char c, int keyCode);
    }

    interface IGamepad {
        void setDevice(Object device);

        Object getDevice();

        long inactivityDuration();

        boolean isInactive();

        boolean isAttached();

        void processInputs();

        Set<Key> getControlState();

        boolean isControlDown(Key key);

        boolean isControlChanging(Key key);

        String getName();

        String getButtonName(Key key);

        void clearState();
    }

    /**
     * One player's view of input; PlayerControls merges the player's gamepad with, for player 0,
     * the keyboard.
     */
    interface IPlayerControls {
        IGamepad getGamepad();

        void setGamepad(IGamepad gamepad);

        boolean isControlDown(Key key);

        void clearState();
    }

    List<IGamepad> getGamepads();

    List<IPlayerControls> getPlayerControls();

    boolean isMultiplayerEnabled();

    void setMultiplayerEnabled(boolean multiplayerEnabled);

    /**
     * The built-in map from Key to integer code, beside the current map that
     * setKeyboardTranslation replaces.
     */
    EnumMap<Key, Integer> getDefaultKeyboardTranslation();

    EnumMap<Key, Integer> getKeyboardTranslation();

    void setKeyboardTranslation(EnumMap<Key, Integer> keyboardTranslation);

    void saveKeyboardTranslation();

    String getRawKeyName(int keyCode);

    void addKeyListener(GameKeyListener l);

    void removeKeyListener(GameKeyListener l);

    void addRawKeyListener(RawKeyListener l);

    void removeRawKeyListener(RawKeyListener l);

    void addTypingListener(TypingListener l);

    void removeTypingListener(TypingListener l);

    boolean isControlDown(Key key);

    boolean isControlChanging(Key key);

    void keyChangeHandled(Key key);

    void handleGamepadPress(Key key, int playerIndex);

    void handleGamepadRelease(Key key, int playerIndex);

    /**
     * GameEngine.tick calls this before ticking its top layer.
     */
    void tick();

    /**
     * LegendWindow calls this when the window is deactivated, so no key stays held.
     */
    void clearState();

    /**
     * The panel calls this once the engine has stopped running.
     */
    void shutdown();
}
