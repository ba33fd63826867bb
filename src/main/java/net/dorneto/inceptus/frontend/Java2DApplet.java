/*
 * Paints the engine's frame straight onto the Swing panel at its current size, after the panel's
 * own background painting.
 */
package net.dorneto.inceptus.frontend;

import java.awt.Graphics;
import java.awt.Graphics2D;

/**
 * Draws the game with Java2D.
 */
public class Java2DApplet extends LegendApplet {
    private static final long serialVersionUID = 1L;

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        engine.draw((Graphics2D) g, getWidth(), getHeight());
    }
}
