/*
 * An unchecked exception carrying only a message, for failures during generation.
 */
package net.dorneto.inceptus.generator;

public class GeneratorException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public GeneratorException(String message) {
        super(message);
    }
}
