package net.dorneto.inceptus.frontend;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsDevice;

import javax.swing.JPanel;
import javax.swing.Timer;

import net.dorneto.inceptus.GameConfig;
import net.dorneto.inceptus.GameEngine;

/**
 * The game's panel: it owns the controls and the engine, and runs the engine at about 60 ticks
 * a second on the event dispatch thread until the engine stops.
 */
public abstract class LegendApplet extends JPanel {
    private static final long serialVersionUID = 1L;

    GameEngine engine;
    protected AWTGameControls controls;
    private GameConfig config = new GameConfig();
    private Runnable exitListener;
    private Frame parentFrame;
    private Timer timer;

    public void setConfig(GameConfig config) {
        this.config = config;
    }

    public void setExitListener(Runnable exitListener) {
        this.exitListener = exitListener;
    }

    public void init() {
        setPreferredSize(new Dimension(640, 352));
        setFocusable(true);
        controls = new AWTGameControls(this);
        engine = new GameEngine(controls, config);
    }

    public GameEngine getEngine() {
        return engine;
    }

    public void start() {
        timer = new Timer(16, e -> {
            engine.tick();
            if (engine.isRunning()) {
                repaint();
            } else {
                timer.stop();
                controls.shutdown();
                if (exitListener != null)
                    exitListener.run();
            }
        });
        timer.start();
    }

    public void setParentFrame(Frame parentFrame) {
        this.parentFrame = parentFrame;
    }

    /**
     * Uses a full-screen window where the screen supports one, else maximises the window.
     */
    public void setFullscreen(boolean fullscreen) {
        GraphicsDevice device = parentFrame.getGraphicsConfiguration().getDevice();
        if (device.isFullScreenSupported())
            device.setFullScreenWindow(fullscreen ? parentFrame : null);
        else
            parentFrame.setExtendedState(fullscreen ? Frame.MAXIMIZED_BOTH : Frame.NORMAL);
    }
}
