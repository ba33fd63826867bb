package net.dorneto.spatial;

/**
 * Thrown when a generation attempt cannot finish; the generator starts the attempt over.
 */
public class RetryException extends Exception {
    private static final long serialVersionUID = 1L;
}
