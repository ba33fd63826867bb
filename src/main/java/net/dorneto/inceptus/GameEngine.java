/*
 * Runs the screens as a stack of layers; only the top layer is ticked, drawn and given key events,
 * which reach the engine because it registers itself with the controls. The first tick pushes the
 * layer named by setInitLayer. Before that tick isRunning is true even with an empty stack; after
 * it, isRunning turns false once the stack empties.
 */
package net.dorneto.inceptus;

import java.awt.Graphics2D;
import java.util.ArrayDeque;
import java.util.Deque;

import net.dorneto.inceptus.layer.ControlsLayer;
import net.dorneto.inceptus.layer.Layer;
import net.dorneto.inceptus.layer.NewGameLayer;
import net.dorneto.inceptus.layer.PagerLayer;
import net.dorneto.inceptus.layer.TitleLayer;
import net.dorneto.inceptus.util.Key;

/**
 * Runs the game's screens: a stack of layers whose top one is ticked, drawn and given the keys.
 * The engine runs while the stack is not empty.
 */
public class GameEngine implements IGameControls.GameKeyListener {
    private final IGameControls controls;
    private final GameConfig config;
    private final Deque<Layer> layers = new ArrayDeque<>();
    private String initLayer;
    /**
     * Guards the one-time push of the first layer and keeps isRunning true until that push has
     * happened.
     */
    private boolean started;
    /**
     * Turns true on the first cheat code and stays true for the run.
     */
    private boolean cheats;

    public GameEngine(IGameControls controls, GameConfig config) {
        this.controls = controls;
        this.config = config;
        // The controls hold listeners weakly; the engine itself keeps this one alive.
        controls.addKeyListener(this);
    }

    public IGameControls getControls() {
        return controls;
    }

    public GameConfig getConfig() {
        return config;
    }

    /**
     * Names the first screen, pushed on the first tick: "newgame", "credits",
     * "keyboardConfigure", "gamepad1Configure", "gamepad2Configure", or null for the title menu.
     */
    public void setInitLayer(String name) {
        initLayer = name;
    }

    /**
     * Each call builds a new layer: keyboardConfigure passes -1, and the two gamepad names pass 0
     * and 1.
     */
    public Layer createLayer(String name) {
        if (name == null)
            return new TitleLayer(this);
        switch (name) {
            case "newgame":
                return new NewGameLayer(this);
            case "credits":
                return PagerLayer.credits(this);
            case "keyboardConfigure":
                return new ControlsLayer(this, -1);
            case "gamepad1Configure":
                return new ControlsLayer(this, 0);
            case "gamepad2Configure":
                return new ControlsLayer(this, 1);
            default:
                throw new IllegalArgumentException("No screen " + name);
        }
    }

    public void pushLayer(Layer layer) {
        layers.push(layer);
    }

    /**
     * poll, unlike pop, does nothing on an empty stack.
     */
    public void popLayer() {
        layers.poll();
    }

    public void popAll() {
        layers.clear();
        // Marking the engine started means isRunning turns false at once, even before the first
        // tick, and tick then never pushes the first layer.
        started = true;
    }

    public Layer getTopLayer() {
        return layers.peek();
    }

    public boolean isRunning() {
        return !started || !layers.isEmpty();
    }

    public boolean isCheatsEnabled() {
        return cheats;
    }

    public void tick() {
        if (!started) {
            started = true;
            pushLayer(createLayer(initLayer));
        }
        controls.tick();
        Layer top = layers.peek();
        // With an empty stack, as after the last popLayer, the tick does nothing further.
        if (top != null)
            top.tick();
    }

    public void draw(Graphics2D g, int width, int height) {
        Layer top = layers.peek();
        if (top != null)
            top.draw(g, width, height);
    }

    @Override
    public boolean onKeyDown(Key key, int player) {
        Layer top = layers.peek();
        // With no layer the key counts as not eaten.
        return top != null && top.onKeyDown(key, player);
    }

    @Override
    public boolean onKeyUp(Key key, int player) {
        Layer top = layers.peek();
        return top != null && top.onKeyUp(key, player);
    }

    @Override
    public void onCheatCode(IGameControls.CheatCode code) {
        // Any code turns cheats on; which code it was is not kept.
        cheats = true;
    }
}
