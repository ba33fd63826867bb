/*
 * Lists the bindings of every Key for one player and lets them be changed. Keyboard rebinding runs
 * in steps: confirm stores the selected Key in capturing and registers this layer as a raw key
 * listener. onRawKeyDown then stores and saves the pressed code, and the next tick clears
 * capturing and unregisters. Gamepad players only switch which gamepad they use.
 */
package net.dorneto.inceptus.layer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.EnumMap;
import java.util.List;

import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.IGameControls;
import net.dorneto.inceptus.util.Key;

/**
 * The controls of the keyboard (player -1), where a key is rebound by choosing it and pressing
 * the new key, or of player 0 or 1's gamepad, where left and right choose the gamepad.
 */
public class ControlsLayer extends Layer implements IGameControls.RawKeyListener {
    private static final Key[] KEYS = Key.values();

    /**
     * Negative for the keyboard, otherwise an index into the player controls list.
     */
    private final int player;
    private final IGameControls controls;
    /**
     * Row 0 to KEYS.length, the last being Defaults.
     */
    private int selected;
    private Key capturing;
    private boolean captured;

    public ControlsLayer(GameEngine engine, int player) {
        super(engine);
        this.player = player;
        this.controls = engine.getControls();
    }

    public Key getCapturing() {
        return capturing;
    }

    @Override
    public boolean onKeyDown(Key key, int player) {
        // While capturing, every key is consumed, so it neither moves the selection nor closes the
        // screen.
        if (capturing != null)
            return true;
        if (isCancel(key)) {
            engine.popLayer();
        } else if (this.player < 0) {
            if (key == Key.MENU_UP) {
                // Adding KEYS.length steps back one row modulo KEYS.length + 1; with 10 keys, row
                // 0 goes to 10, the Defaults row.
                selected = (selected + KEYS.length) % (KEYS.length + 1);
            } else if (key == Key.MENU_DOWN) {
                selected = (selected + 1) % (KEYS.length + 1);
            } else if (isConfirm(key) && selected == KEYS.length) {
                controls.setKeyboardTranslation(controls.getDefaultKeyboardTranslation());
                controls.saveKeyboardTranslation();
            } else if (isConfirm(key)) {
                capturing = KEYS[selected];
                controls.addRawKeyListener(this);
            } else {
                return false;
            }
        } else if (key == Key.MENU_LEFT || key == Key.MENU_RIGHT) {
            List<IGameControls.IGamepad> gamepads = controls.getGamepads();
            IGameControls.IPlayerControls pc = controls.getPlayerControls().get(this.player);
            if (!gamepads.isEmpty()) {
                // Next or previous pad with wrap-around: with 3 pads and the pad at index 2
                // chosen, right gives slot 3 and (3 + 3) % 3 = 0. A pad that is not in the list
                // has index -1, so right picks slot 0.
                int slot = gamepads.indexOf(pc.getGamepad()) + (key == Key.MENU_RIGHT ? 1 : -1);
                pc.setGamepad(gamepads.get((slot + gamepads.size()) % gamepads.size()));
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * The new key is taken on its press; capture ends on the next tick, so the press moves nothing
     * on this screen.
     */
    @Override
    public void onRawKeyDown(int keyCode) {
        // The code goes under the captured Key and is saved at once. A second raw press before the
        // next tick overwrites it, since the listener is still registered.
        EnumMap<Key, Integer> translation = controls.getKeyboardTranslation();
        translation.put(capturing, keyCode);
        controls.setKeyboardTranslation(translation);
        controls.saveKeyboardTranslation();
        captured = true;
    }

    @Override
    public void onRawKeyUp(int keyCode) {
    }

    @Override
    public void tick() {
        if (captured) {
            capturing = null;
            captured = false;
            controls.removeRawKeyListener(this);
        }
    }

    @Override
    public void draw(Graphics2D g, int width, int height) {
        clear(g, width, height);
        g.setColor(Color.YELLOW);
        IGameControls.IGamepad gamepad = null;
        IGameControls.IPlayerControls pc = null;
        if (player < 0) {
            g.drawString(capturing != null ? "Press the new key for " + capturing : "Keyboard controls", 20, 25);
        } else {
            pc = controls.getPlayerControls().get(player);
            gamepad = pc.getGamepad();
            String name = gamepad != null && gamepad.isAttached() ? gamepad.getName() : "none";
            g.drawString("Player " + (player + 1) + " gamepad " + (controls.getGamepads().indexOf(gamepad) + 1)
                    + ": " + name + "  (left/right)", 20, 25);
        }
        // Entries fill two columns, and the Defaults row is counted; e.g. 11 keys make 12 entries,
        // at 6 rows per column.
        int rows = (KEYS.length + 2) / 2;
        int rowHeight = Math.max(10, (height - 50) / rows);
        for (int i = 0; i <= KEYS.length; i++) {
            String text;
            if (i == KEYS.length) {
                if (player >= 0)
                    break;
                text = "Defaults";
            } else if (player < 0) {
                Integer code = controls.getKeyboardTranslation().get(KEYS[i]);
                text = KEYS[i] + ": " + (code == null ? "-" : controls.getRawKeyName(code));
            } else {
                String label = gamepad == null ? null : gamepad.getButtonName(KEYS[i]);
                text = KEYS[i] + ": " + (label == null ? "-" : label);
            }
            // pc is set only for gamepad players, so only they get the held-button marker.
            boolean down = pc != null && pc.isControlDown(KEYS[i]);
            g.setColor(player < 0 && i == selected ? Color.YELLOW : down ? Color.GREEN : Color.LIGHT_GRAY);
            g.drawString((down ? "* " : "  ") + text, 20 + (i / rows) * (width / 2), 50 + rowHeight * (i % rows));
        }
    }
}
