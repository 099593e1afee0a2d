/*
 * Serialization error raised for an unknown field.
 */
package app.serialization;

public final class UnknownFieldException extends SerializationException {
    public UnknownFieldException(String mess) {
        super(mess);
    }

    /**
     * Builds the message from the index; for example, 3 gives "An unknown field for index 3".
     */
    public UnknownFieldException(int index) {
        this("An unknown field for index " + index);
    }
}
