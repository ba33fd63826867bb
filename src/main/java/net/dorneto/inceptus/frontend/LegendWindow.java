package net.dorneto.inceptus.frontend;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

import net.dorneto.inceptus.GameEngine;

/**
 * The game's window. When it loses focus the controls forget what is held, so no key stays down.
 */
public class LegendWindow extends JFrame {
    private static final long serialVersionUID = 1L;

    public GameEngine engine;

    public LegendWindow(String title) {
        super(title);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowDeactivated(WindowEvent e) {
                if (engine != null)
                    engine.getControls().clearState();
            }
        });
    }
}
