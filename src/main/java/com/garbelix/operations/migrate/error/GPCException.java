package com.garbelix.operations.migrate.error;

/**
 * The error that the payment flow hands its listeners. noneException() stands for "no error", so
 * a listener always gets an instance and asks isOccurred().
 */
public class GPCException extends Exception {

    public final boolean occurred;

    public GPCException(String message, Throwable cause) {
        super(message, cause);
        occurred = true;
    }

    private GPCException() {
        occurred = false;
    }

    public static GPCException noneException() {
        return new GPCException();
    }

    public boolean isOccurred() {
        return occurred;
    }
}
