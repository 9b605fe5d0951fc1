package com.jaltarex.agent.exceptions;

/**
 * Exception thrown when a file exceeds the allowed size limit.
 */
public class FileSizeExceededException extends RuntimeException {

    private final String message;

    /**
     * Constructs a new FileSizeExceededException with the provided error message.
     *
     * @param message The error message describing the file size violation
     */
    public FileSizeExceededException(String message) {
        super(message);
        this.message = message;
    }

    /**
     * Returns the custom error message stored in the specific property rather than using inherited one.
     *
     * @return The error message string
     */
    @Override
    public String getMessage() {
        // This returns the same value given to super, so it matches the inherited result.
        return message;
    }

}
