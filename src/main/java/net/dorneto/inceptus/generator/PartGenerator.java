package net.dorneto.inceptus.generator;

import java.util.Random;

import net.dorneto.inceptus.model.Scene;

/**
 * Base of the generators that fill a scene.
 */
public abstract class PartGenerator {
    /**
     * How a generator laid out its scene, for those that style it afterwards.
     */
    public interface IGenerationMethod {
    }

    private final Random random;

    protected PartGenerator(Random random) {
        this.random = random;
    }

    public Random getRandom() {
        return random;
    }

    public void generate(Scene scene) {
        generateMainImpl(scene);
    }

    protected abstract void generateMainImpl(Scene scene);
}
