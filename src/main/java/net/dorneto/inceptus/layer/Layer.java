package net.dorneto.inceptus.layer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;

import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.util.Key;

/**
 * One screen of the game. The engine keeps them in a stack and runs the top one.
 */
public abstract class Layer {
    protected final GameEngine engine;

    protected Layer(GameEngine engine) {
        this.engine = engine;
    }

    public void tick() {
    }

    public abstract void draw(Graphics2D g, int width, int height);

    /**
     * Returns true when the key is used up.
     */
    public boolean onKeyDown(Key key, int player) {
        return false;
    }

    public boolean onKeyUp(Key key, int player) {
        return false;
    }

    protected static void clear(Graphics2D g, int width, int height) {
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, width, height);
        g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 16));
    }

    protected static boolean isConfirm(Key key) {
        return key == Key.CONFIRM1 || key == Key.CONFIRM2;
    }

    protected static boolean isCancel(Key key) {
        return key == Key.CANCEL1 || key == Key.CANCEL2;
    }
}
