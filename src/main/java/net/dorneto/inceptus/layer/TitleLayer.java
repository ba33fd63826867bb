/*
 * Shows a fixed menu whose selection wraps with menu up and down. Confirm pops this layer on the
 * last entry. On any other entry it asks the engine for the screen named at the same index in
 * SCREENS and pushes that screen.
 */
package net.dorneto.inceptus.layer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;

import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.util.Key;

/**
 * The title menu.
 */
public class TitleLayer extends Layer {
    static final String[] ENTRIES = { "New game", "Credits", "Keyboard controls", "Gamepad 1 controls",
            "Gamepad 2 controls", "Quit" };
    /**
     * Matches ENTRIES index for index, except the last entry, Quit, which has no screen.
     */
    private static final String[] SCREENS = { "newgame", "credits", "keyboardConfigure", "gamepad1Configure",
            "gamepad2Configure" };

    private int selected;

    public TitleLayer(GameEngine engine) {
        super(engine);
    }

    @Override
    public boolean onKeyDown(Key key, int player) {
        if (key == Key.MENU_UP) {
            // Adding length - 1 steps back with wrap-around; from 0 with 6 entries it gives 5.
            selected = (selected + ENTRIES.length - 1) % ENTRIES.length;
        } else if (key == Key.MENU_DOWN) {
            selected = (selected + 1) % ENTRIES.length;
        } else if (isConfirm(key)) {
            if (selected == ENTRIES.length - 1)
                engine.popLayer();
            else
                engine.pushLayer(engine.createLayer(SCREENS[selected]));
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void draw(Graphics2D g, int width, int height) {
        clear(g, width, height);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SERIF, Font.BOLD, 36));
        g.drawString("Inceptus", 40, 70);
        g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 18));
        for (int i = 0; i < ENTRIES.length; i++) {
            g.setColor(i == selected ? Color.YELLOW : Color.LIGHT_GRAY);
            g.drawString((i == selected ? "> " : "  ") + ENTRIES[i], 40, 120 + 28 * i);
        }
        // A marker in the lower-right corner whenever the engine reports cheats on.
        if (engine.isCheatsEnabled()) {
            g.setColor(Color.RED);
            g.drawString("Cheats on", width - 140, height - 20);
        }
    }
}
